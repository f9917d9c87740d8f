/*
 * Lists installed apps by label and copies the chosen ones' APK files into a shared backup folder.
 * reloadList queries the package manager, sorts by label and refills the inherited adapter. act
 * runs from the selection mode, copies each selected app, then sets ThisApp.needsRestoreRefresh so
 * the restore tab reloads. RestoreFragment reads the same folder, so both tabs see the same files.
 */
package fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.gartenia.backup.R;
import com.gartenia.backup.data.ThisApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackupFragment extends SelectableListFragment<BackupFragment.App> {

    // The one folder that backups are written to and restored from.
    static File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AppBackup");
    }

    /**
     * Pairs the shown label with its PackageInfo. toString gives the label, which is what the
     * ArrayAdapter shows and filters on.
     */
    static class App {
        final String label;
        final PackageInfo info;

        App(String label, PackageInfo info) {
            this.label = label;
            this.info = info;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    int actionTitle() {
        return R.string.action_backup;
    }

    @Override
    void reload() {
        reloadList(false);
    }

    public void reloadList(boolean includeSystemApps) {
        PackageManager pm = requireContext().getPackageManager();
        List<App> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // System apps are skipped unless asked for. reload always passes false, so only user
            // apps are listed.
            if (includeSystemApps || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(new App(info.applicationInfo.loadLabel(pm).toString(), info));
            }
        }
        // Sorting ignores case, so a label starting with a lowercase letter sorts among the
        // uppercase ones.
        Collections.sort(apps, (a, b) -> a.label.compareToIgnoreCase(b.label));
        listAdapter.clear();
        listAdapter.addAll(apps);
    }

    @Override
    void act(List<App> selected) {
        File folder = backupFolder();
        folder.mkdirs();
        int count = 0;
        for (App app : selected) {
            try {
                // Names are label_version.apk, e.g. Alpha_1.0.apk. Backing up the same version
                // again overwrites the file, and a failed copy is left out of the count.
                Files.copy(new File(app.info.applicationInfo.sourceDir).toPath(),
                        new File(folder, app.label + "_" + app.info.versionName + ".apk").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                count++;
            } catch (IOException e) {
                e.getStackTrace();
            }
        }
        Toast.makeText(getContext(), getString(R.string.backed_up, count), Toast.LENGTH_SHORT).show();
        ThisApp.needsRestoreRefresh = true;
    }
}
