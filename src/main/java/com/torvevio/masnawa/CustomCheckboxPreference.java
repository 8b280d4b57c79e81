/*
 * Check box preference that, every time its row is bound, turns off single-line mode on the
 * standard title view, so long titles wrap over several lines instead of being cut to one.
 */
package com.torvevio.masnawa;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Check box preference whose title may span several lines.
 */

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, so the change below is applied on top of it.
        super.onBindViewHolder(holder);

        //
        // Return multiline support to this preference
        //

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A layout without an android.R.id.title view is left unchanged.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
