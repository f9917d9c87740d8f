/*
 * Drives MainActivity through Robolectric and checks its screen, dialogs, shared preferences and
 * the intents it starts. Before each test, grantStorage grants the storage permissions and
 * registers the external folder. idle runs posted main-looper work so fragments, dialogs and
 * results exist before asserting. started reads the next intent recorded for the activity. Helpers
 * install fake packages, read list rows as text and act on a selection mode as a tap on its menu
 * item would.
 */
package com.gartenia.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.gartenia.backup.data.ThisApp;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;

import fragment.RestoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both storage permissions: granted before every test and compared with what the Dexter
     * request asks for.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by name to seed values before launch and to read what the activity and rating dialog
     * wrote. Robolectric gives each test a fresh application, so values don't carry over.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);

    @Before
    public void grantStorage() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        shadowOf(app).grantPermissions(STORAGE);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper. Without it, posted work such as a
        // filter result or a dialog would not have happened yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        // setup drives create, start, post-create, resume and visible, so onResume and any dialog
        // it shows have already run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private void allFilesAccess(int mode) {
        // Sets the all-files access app-op for this app's uid. The tests pass MODE_ERRORED to deny
        // it and MODE_ALLOWED to grant it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", Process.myUid(), app.getPackageName(), mode);
    }

    private static ListView list(MainActivity activity, int tab) {
        // Tab 0 is the backup list and tab 1 the restore list. Each fragment's view is the
        // ListView built in SelectableListFragment.
        return (ListView) activity.getSupportFragmentManager().getFragments().get(tab).getView();
    }

    private static SearchView searchView(MainActivity activity) {
        // The search field is the action view of the toolbar's search menu item.
        return (SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
    }

    private static Intent started(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call gives the next one,
        // or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTitleAndTabsAndSeedsPreferencesOnce() {
        // A count already stored must survive launch. The activity adds rate_zumi, rate_time and
        // reviewtime2 but leaves the count at 1.
        prefs.edit().putInt("rate_request_count", 1).commit();
        MainActivity activity = launch();
        assertEquals("App Backup & Restore", activity.getToolbar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Backup", tabs.getTabAt(0).getText());
        assertEquals("Restore", tabs.getTabAt(1).getText());
        assertEquals(1, prefs.getInt("rate_request_count", -1));
        assertTrue(prefs.contains("rate_zumi") && prefs.contains("rate_time") && prefs.contains("reviewtime2"));
    }

    @Test
    public void withoutAllFilesAccessTheDialogLeadsToItsSettings() {
        // Denies all-files access so the activity shows its access dialog at launch.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A pause and resume while access is still missing must not stack a second dialog: the
        // latest dialog is still the first one, still showing.
        controller.pause().resume();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        // OK closes the dialog and opens the all-files access settings screen for this package.
        dialog.findViewById(R.id.ok_btn).performClick();
        assertFalse(dialog.isShowing());
        assertSettings("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", started(activity));
    }

    @Test
    public void withAccessTheDialogClosesAndAPermanentDenialLeadsToAppSettings() {
        // Both storage permissions are denied as well, so once all-files access is granted the
        // activity still has to ask for them.
        shadowOf(app).denyPermissions(STORAGE);
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        android.app.Dialog manageFiles = ShadowDialog.getLatestDialog();
        // Access is granted before the resume, so the resume closes the first dialog and goes on
        // to the permission request.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertFalse(manageFiles.isShowing());

        Intent dexter = started(activity);
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        // Dexter asks from its own activity, so the test builds that activity from the recorded
        // intent and answers its request by hand with two denials.
        DexterActivity request = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Lets the denial result reach MainActivity, which then shows the permission dialog
        // checked below.
        idle();

        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_title), shadowOf(denied).getTitle());
        // Drops any intents still queued, so the next one read is the positive button's.
        shadowOf(app).clearNextStartedActivities();
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertSettings("android.settings.APPLICATION_DETAILS_SETTINGS", started(activity));
    }

    private static void assertSettings(String action, Intent intent) {
        assertEquals(action, intent.getAction());
        // Both settings screens open for this app, named by its package URI.
        assertEquals("package:com.gartenia.backup", intent.getDataString());
    }

    private void install(String label) throws Exception {
        // Registers a fake package with label, version 1.0 and a source APK that is an empty temp
        // file, enough for a backup copy. The package name differs per label.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example." + label;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = File.createTempFile(label, ".apk").getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void choose(android.view.ActionMode mode, AbsListView.MultiChoiceModeListener listener) {
        // Calls the listener as a tap on the selection mode's only menu item would, then idles so
        // the toast and started intents settle.
        listener.onActionItemClicked(mode, mode.getMenu().getItem(0));
        idle();
    }

    @Test
    public void backUpTwoAppsThenRestoreOne() throws Exception {
        install("Alpha");
        install("Beta");
        MainActivity activity = launch();
        // Rows sort by label ignoring case, so this app's own entry, App Backup, falls between the
        // two fakes.
        assertEquals("[Alpha, App Backup, Beta]", rows(list(activity, 0)));
        // The flag is static and may carry over from earlier tests, so it is cleared before the
        // backup sets it again.
        ThisApp.needsRestoreRefresh = false;
        // Checking rows 0 and 2, Alpha and Beta, starts the selection mode and leaves this app's
        // own row out.
        list(activity, 0).setItemChecked(0, true);
        list(activity, 0).setItemChecked(2, true);
        choose(activity.backupFragment.getActionMode(), activity.backupFragment);
        // The action ends the mode, so no action mode is left.
        assertNull(activity.backupFragment.getActionMode());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        // The restore tab lists the two copies named label_version.apk, sorted by name.
        assertEquals("[Alpha_1.0.apk, Beta_1.0.apk]", rows(list(activity, 1)));
        list(activity, 1).setItemChecked(1, true);
        RestoreFragment restore = (RestoreFragment) activity.getSupportFragmentManager().getFragments().get(1);
        choose(restore.getActionMode(), restore);
        Intent install = started(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the FileProvider, with backups as the path segment
        // for the backup folder, rather than a file path.
        assertEquals("content://com.gartenia.backup.fileprovider/backups/Beta_1.0.apk", install.getDataString());
        assertTrue(ThisApp.needsBackupRefresh);
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
        }
        return "[" + rows + "]";
    }

    // The adapter filters on a thread of its own and then posts the result to the main thread.
    private static String filtered(MainActivity activity, String query, int count) throws InterruptedException {
        searchView(activity).setQuery(query, false);
        // Polls up to 200 times, 10 ms apart, about two seconds, until the row count matches. It
        // then returns the rows even if the count never matched.
        for (int i = 0; i < 200 && list(activity, 0).getCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        return rows(list(activity, 0));
    }

    @Test
    public void searchNarrowsTheListAndClearingShowsAll() throws Exception {
        install("Alpha");
        install("Beta");
        MainActivity activity = launch();
        // ArrayAdapter's filter matches a prefix of the label or of a word in it, ignoring case,
        // so bet leaves only Beta. An empty query restores all three rows.
        assertEquals("[Beta]", filtered(activity, "bet", 1));
        assertEquals("[Alpha, App Backup, Beta]", filtered(activity, "", 3));
    }

    @Test
    public void hintFollowsTheTabAndChangingTabsEndsTheSelection() {
        MainActivity activity = launch();
        // The search hint follows the tab that is shown.
        assertEquals(activity.getString(R.string.hint_backup_search), searchView(activity).getQueryHint());
        // Checking a row starts the selection mode, so an action mode exists.
        list(activity, 0).setItemChecked(0, true);
        assertNotNull(activity.backupFragment.getActionMode());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        // Switching tabs ends the backup selection and swaps in the restore hint.
        assertNull(activity.backupFragment.getActionMode());
        assertEquals(activity.getString(R.string.hint_restore_search), searchView(activity).getQueryHint());
    }

    @Test
    public void rateOpensTheStorePageAndStopsThePrompt() {
        MainActivity activity = launch();
        // The rate menu item shows a dialog. Its positive button opens this package's store page
        // and stores rate_zumi as true, which the prompt test shows stops later prompts.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        idle();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.gartenia.backup", started(activity).getDataString());
        assertTrue(prefs.getBoolean("rate_zumi", false));
    }

    @Test
    public void menuActionsStartTheirIntents() {
        MainActivity activity = launch();
        // Each menu item starts one intent, read in turn: the feedback mail, the privacy page from
        // a string resource, a store search and a share text carrying the store link.
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        Intent mail = started(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("App Backup"));
        shadowOf(activity).clickMenuItem(R.id.action_privacy);
        assertEquals(activity.getString(R.string.privacy), started(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_hdm);
        assertEquals("market://search?q=pub:Sample Apps Studio", started(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals("App Backup\nhttps://play.google.com/store/apps/details?id=com.gartenia.backup \n",
                started(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratePromptComesAfterTwoDaysAtMostTwiceAndNeverOnceRated() {
        // Three days back is past the two-day wait: 3 × 86,400,000 ms = 259,200,000 ms before now.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
        prefs.edit().putLong("rate_time", threeDaysAgo).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The prompt shows as a fragment tagged dialog, and the request count goes from 0 to 1.
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(1, prefs.getInt("rate_request_count", 0));

        // Resuming again at once leaves the count at 1, so the prompt is not shown again.
        controller.pause().resume();
        assertEquals(1, prefs.getInt("rate_request_count", 0));

        // At a count of 2 the elapsed wait no longer prompts, and the count stays at 2.
        prefs.edit().putLong("rate_time", threeDaysAgo).putInt("rate_request_count", 2).commit();
        controller.pause().resume();
        assertEquals(2, prefs.getInt("rate_request_count", 0));

        // rate_zumi set to true stops the prompt even with the count back at 0 and the wait over.
        prefs.edit().putLong("rate_time", threeDaysAgo).putInt("rate_request_count", 0).putBoolean("rate_zumi", true).commit();
        controller.pause().resume();
        assertEquals(0, prefs.getInt("rate_request_count", 0));
    }
}
