/*
 * Hosts the backup and restore tabs in a ViewPager and drives the toolbar search, the menu
 * actions, the storage-access prompts and a recurring rating request. onCreate seeds the rating
 * preference keys and builds the pager and toolbar. Each onResume then checks storage access and
 * may show the rating dialog. On Android 11 and later, all-files access is asked for through a
 * custom dialog before the read/write permissions are requested with Dexter; earlier versions go
 * straight to the Dexter request. Tab changes and search queries go to the fragment at the pager's
 * current position.
 */
package com.gartenia.backup;

import adapter.TabPagerAdapter;
import fragment.BackupFragment;
import fragment.RestoreFragment;
import util.ActivityHelper;
import util.StorageAccess;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.gartenia.backup.data.ThisApp;

import jp.gartenia.android.my_rate_recommend.dialog.RateDialogFragment;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    public BackupFragment backupFragment;
    private RestoreFragment restoreFragment;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SearchView searchView;
    private ActionBar actionBar;

    private ActivityHelper helper;

    /**
     * Points to this activity so anonymous listeners, where this means the listener, can still
     * pass the activity as a Context.
     */
    MainActivity mainActivity;
    AlertDialog.Builder dialogBuilder;
    /**
     * Kept so a second permission request is skipped while this dialog is still on screen.
     */
    AlertDialog permissionDialog;

    /**
     * Kept after creation so later onResume checks can see whether it is showing and dismiss it
     * once access has been granted.
     */
    androidx.appcompat.app.AlertDialog mangeFilesDialog;
    Button okBtn;
    /**
     * Static, so it is shared by every instance; onResume reads it and depends on onCreate having
     * assigned it first in the lifecycle.
     */
    private static SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity =this;
        setContentView(R.layout.activity_main);

        // The file name "app" is also passed as pref_name to the rating dialog, so both use the
        // same preferences file.
        prefs = getSharedPreferences("app", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each key is written only when absent, so values saved on later runs are never reset to
        // their defaults.
        if (!prefs.contains("rate_request_count")) {
            editor.putInt("rate_request_count", 0);
        }
        if (!prefs.contains("rate_zumi")) {
            editor.putBoolean("rate_zumi", false);
        }
        if (!prefs.contains("rate_time")) {
            // Seeding rate_time with the first-launch time means the first rating prompt cannot
            // appear until two days after install.
            editor.putLong("rate_time", System.currentTimeMillis());
        }
        if (!prefs.contains("reviewtime2")) {
            editor.putLong("reviewtime2", System.currentTimeMillis());
        }

        editor.apply();


        helper = new ActivityHelper(this);



        // The pager and toolbar are set up in separate try blocks, so a failure in one does not
        // stop the other from being built.
        try {
            setupViewPager();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            setupToolbar();
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());

        // Existing fragment instances are reused and only missing ones are created.
        if (backupFragment == null) {
            backupFragment = new BackupFragment();
        }
        if (restoreFragment == null) {
            restoreFragment = new RestoreFragment();
        }

        tabPagerAdapter.addFragment(backupFragment, getString(R.string.tab_title_backup));
        tabPagerAdapter.addFragment(restoreFragment, getString(R.string.tab_title_restore));
        viewPager.setAdapter(tabPagerAdapter);
        // With two pages, a limit of 2 keeps both fragments attached, so their lists and adapters
        // survive tab switches.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                try {
                    // Any open action mode on either tab is ended, so a selection from the old tab
                    // cannot carry over into the new one.
                    if(backupFragment.getActionMode() != null){
                        backupFragment.getActionMode().finish();
                    }
                    if(restoreFragment.getActionMode() != null){
                        restoreFragment.getActionMode().finish();
                    }
                    if(position == 0){
                        // A tab reloads only when its static flag was set elsewhere, and only if
                        // storage access is granted. The flag is cleared before the check, so a
                        // refresh skipped for lack of access is not retried later.
                        if(ThisApp.needsBackupRefresh){
                            ThisApp.needsBackupRefresh = false;
                            if(StorageAccess.isGranted(mainActivity)) {
                                backupFragment.reloadList(false);
                            }
                        }
                    }
                    if(position == 1) {
                        if (ThisApp.needsRestoreRefresh) {
                            ThisApp.needsRestoreRefresh = false;
                            if(StorageAccess.isGranted(mainActivity)) {
                                restoreFragment.reloadList();
                            }

                        }
                    }
                    // Collapsing the search and rebuilding the menu makes onCreateOptionsMenu run
                    // again, which sets the query hint for the newly selected tab.
                    searchView.onActionViewCollapsed();
                    supportInvalidateOptionsMenu();
                }catch (Exception e){
                    e.getStackTrace();
                }

            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupToolbar(){
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.toolbar_title));
            toolbar.setTitleTextAppearance(this, R.style.toolbar_title_text);

            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);


            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // A status bar colour only takes effect when the window draws system bar backgrounds
            // and the translucent-status flag is cleared, hence the two flag changes above.
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }catch (Exception e){e.getStackTrace();}
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The SearchView is recreated each time the menu is invalidated, so this field always
        // holds the latest one.
        searchView = (SearchView) item.getActionView();
        searchView.setIconified(false);

        // The hint depends on the tab: position 0 is backup, anything else is restore.
        if (viewPager.getCurrentItem() == 0) {
            searchView.setQueryHint(getString(R.string.hint_backup_search));
        }else{
            searchView.setQueryHint(getString(R.string.hint_restore_search));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                try {
                    if (viewPager.getCurrentItem() == 0) {
                        backupFragment.listAdapter.getFilter().filter(query);
                    } else {
                        restoreFragment.listAdapter.getFilter().filter(query);
                    }
                }catch (Exception e){ }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView perform its default submit handling.
                return false;
            }
        });
        // Un-iconifying first and then collapsing leaves the view collapsed, so the search starts
        // as an icon.
        searchView.onActionViewCollapsed();

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView carry out its usual clearing and collapsing
                // after the title is shown again.
                actionBar.setDisplayShowTitleEnabled(true);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_rate:
                try {
                    RateDialogFragment rateDialog = new RateDialogFragment();
                    Bundle bundle = new Bundle();
                    // The arguments give the dialog the app name and the preferences file where
                    // the rating state is kept.
                    bundle.putString("app_name", getString(R.string.app_name));
                    bundle.putString("pref_name", "app");
                    rateDialog.setArguments(bundle);
                    rateDialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return true;

            case R.id.action_privacy:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy)));
                    startActivity(intent);
                } catch (Exception e) {}
                return true;

            case R.id.action_feedback:
                try {
                    feedback.FeedbackUtils.send(getApplicationContext(),this, getString(R.string.app_name));
                } catch (Exception e) {}
                return true;

            case R.id.action_hdm:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Apps Studio"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return true;

            case R.id.action_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is the app name, a newline, and then the store page address
                // built from this package's id.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) +"\n" +  "https://play.google.com/store/apps/details?id=" + getPackageName() +" " + "\n");
                startActivity(intent);
                return true;

            case R.id.action_search:
                // Rebuilding the menu re-runs onCreateOptionsMenu and so resets the search view.
                this.supportInvalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A null dialog counts as not showing, so callers need no null check of their own.
     */
    public boolean isDialogShowing(Dialog dialog) {
        return dialog != null ? dialog.isShowing() : false;
    }

    private void requestStoragePermissions() {
        // Runtime permissions exist only from Android 6 onward; on earlier versions the manifest
        // grant is enough and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isDialogShowing(permissionDialog)) {
                return;
            }

            Dexter.withContext(this)
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(
                    new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // When every permission is granted, nothing more is done.
                            if (report.areAllPermissionsGranted()) {
                            } else if (report.isAnyPermissionPermanentlyDenied()) {
                                try {
                                    dialogBuilder = new AlertDialog.Builder(mainActivity);
                                    dialogBuilder.setTitle(MainActivity.this.getString(R.string.permission_title));
                                    dialogBuilder.setMessage(MainActivity.this.getString(R.string.permission_message));
                                    dialogBuilder.setCancelable(false);
                                    dialogBuilder.setPositiveButton(MainActivity.this.getString(R.string.open_settings), (dialog, which) -> {
                                        openAppSettings(dialog, which);
                                    });
                                    permissionDialog = dialogBuilder.create();
                                    permissionDialog.show();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // The request continues without showing any explanation first.
                            token.continuePermissionRequest();
                        }

                        private void openAppSettings(DialogInterface dialog, int dialogButtonAction) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package","com.gartenia.backup", null);
                            intent.setData(uri);
                            // The settings page is started for a result with request code 102, and
                            // the dialog is cancelled beforehand so it does not remain behind.
                            startActivityForResult(intent, 102);
                        }
                    }).withErrorListener(
                    error -> showPermissionError(error)
            ).onSameThread().check();
        }
    }

    private void showPermissionError(DexterError dexterError) {
        Toast.makeText(this, "Error occurred! ", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkStorageAccess();

        // Ask for a rating at most twice, at least two days apart, unless already rated
        int count = prefs.getInt("rate_request_count",0);
        // Skips the prompt if it was already shown twice, if the user has already rated, or if
        // less than 172,800,000 ms (2 × 24 × 60 × 60 × 1000, within int range) have passed since
        // rate_time. For example, count 0 leads to a prompt and sets the count to 1; two days
        // later count 1 prompts again and becomes 2, after which the prompt never returns.
        if (count >= 2 || prefs.getBoolean("rate_zumi", false) || prefs.getLong("rate_time", 0) >= System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The count and time are saved before the dialog is shown, so a failure while showing it
        // still uses up one of the two attempts.
        editor.putInt("rate_request_count", prefs.getInt("rate_request_count",0) + 1);
        editor.putLong("rate_time", System.currentTimeMillis());
        editor.apply();
        try {
            RateDialogFragment rateDialog = new RateDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("app_name", getString(R.string.app_name));
            bundle.putString("pref_name", "app");
            rateDialog.setArguments(bundle);
            rateDialog.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    void checkStorageAccess() {
        // From Android 11 the app asks for all-files access. Without it the method returns early,
        // and the legacy permissions are requested only after access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(!Environment.isExternalStorageManager()){
                // A dialog still open from before is kept rather than stacked under a new one.
                if (!isDialogShowing(mangeFilesDialog)) {
                    showManageFilesDialog(this);
                }
                return;
            } else{
                // Once access is granted, any manage-files dialog still on screen is closed. If
                // none was ever built, the exception from the null field is caught here.
                try {
                    mangeFilesDialog.dismiss();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
        requestStoragePermissions();
    }

    void showManageFilesDialog(Context context) {
        View dialog = LayoutInflater.from(context).inflate(R.layout.mange_file_dialog, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        okBtn = dialog.findViewById(R.id.ok_btn);
        builder.setView(dialog);
        mangeFilesDialog = builder.create();
        // A transparent window background lets the inflated layout's own shape and colours show
        // through.
        mangeFilesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog cannot be cancelled, so the OK button is the only way out of it.
        mangeFilesDialog.setCancelable(false);
        mangeFilesDialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button opens the system screen for this package's all-files access.
                // Returning from it triggers onResume, which checks the access again.
                mangeFilesDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
    }
}
