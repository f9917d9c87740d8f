/*
 * Runs MainActivity under Robolectric and prints the toolbar title, then each tab's title and
 * rows. It asserts nothing and only shows what the main screen holds.
 */
package com.gartenia.backup;

import android.os.Environment;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// The start (README): launches MainActivity with storage granted and prints the main screen.
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {

    @Test
    public void start() {
        // Registers the external storage folder with Robolectric's environment before launch. The
        // backup folder path is built under it.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Toolbar: " + activity.getToolbar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int t = 0; t < tabs.getTabCount(); t++) {
            System.out.println("Tab: " + tabs.getTabAt(t).getText());
            // Fragments are read in the fragment manager's order, which the loop expects to match
            // the tab order: backup first, restore second.
            ListView rows = (ListView) activity.getSupportFragmentManager().getFragments().get(t).getView();
            for (int i = 0; i < rows.getCount(); i++) {
                System.out.println("  " + rows.getItemAtPosition(i));
            }
        }
    }
}
