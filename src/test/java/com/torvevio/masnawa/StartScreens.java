package com.torvevio.masnawa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Starts each launcher screen of the app under
 * Robolectric, plays the host's part (Host), and prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

    @Test
    public void startEachScreen() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screenClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Host host = new Host();
            PlayerScreen screen = (PlayerScreen) Robolectric.buildActivity(screenClass, new Intent(launcher)).setup().get();
            host.runStartedServices();
            System.out.println("== " + screen.getTitle() + " (" + screenClass.getSimpleName() + ")");
            ListAdapter tracks = screen.getListAdapter();
            for (int i = 0; tracks != null && i < tracks.getCount(); i++) {
                System.out.println("   " + tracks.getItem(i));
            }
        }
    }
}
