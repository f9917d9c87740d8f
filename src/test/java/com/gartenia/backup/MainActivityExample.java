package com.gartenia.backup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// The start (README): launches MainActivity as Android does, with external storage present and
// all-files access granted, and prints what the main screen shows.
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {

    @Test
    public void start() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Toolbar: " + activity.getToolbar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ListView[] lists = {(ListView) activity.backupFragment.getView(),
                (ListView) activity.getSupportFragmentManager().getFragments().get(1).getView()};
        for (int t = 0; t < tabs.getTabCount(); t++) {
            System.out.println("Tab: " + tabs.getTabAt(t).getText());
            ListAdapter rows = lists[t].getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                System.out.println("  " + rows.getItem(i));
            }
        }
    }
}
