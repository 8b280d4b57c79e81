/*
 * Binds CustomCheckboxPreference to a hand-built PreferenceViewHolder and checks that a title
 * asked to be single-line comes out wrapping, with its text set. It also checks that binding a
 * layout with no title view completes without throwing.
 */
package com.torvevio.masnawa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CustomCheckboxPreference bound through the support library's PreferenceViewHolder. */
@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void titleWrapsOnceBound_aLayoutWithoutTitleBindsToo() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // Asks for a single-line title, so that the assertion below shows the binding overrides
        // it.
        preference.setSingleLineTitle(true);
        LinearLayout layout = new LinearLayout(context);
        TextView title = new TextView(context);
        // The holder looks the title up by android.R.id.title, so the view must carry exactly this
        // id to be bound.
        title.setId(android.R.id.title);
        layout.addView(title);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertFalse(title.isSingleLine());
        assertTrue(title.getText().toString().startsWith("A title"));

        // There is no assertion here: the test fails only if binding throws when the layout has no
        // title view.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(context)));
    }
}
