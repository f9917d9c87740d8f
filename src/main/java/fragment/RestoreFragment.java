/*
 * Lists the .apk files in the backup folder and hands each selected one to the system installer.
 * reloadList reads the folder BackupFragment writes, and act sets ThisApp.needsBackupRefresh so
 * the backup list reloads.
 */
package fragment;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.gartenia.backup.R;
import com.gartenia.backup.data.ThisApp;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class RestoreFragment extends SelectableListFragment<String> {

    @Override
    int actionTitle() {
        return R.string.action_restore;
    }

    @Override
    void reload() {
        reloadList();
    }

    public void reloadList() {
        String[] names = BackupFragment.backupFolder().list((dir, name) -> name.endsWith(".apk"));
        listAdapter.clear();
        // list gives null when the folder is missing or unreadable, which leaves the list empty.
        if (names != null) {
            Arrays.sort(names);
            listAdapter.addAll(names);
        }
    }

    @Override
    void act(List<String> selected) {
        for (String name : selected) {
            // Each file is shared as a content URI from the app's FileProvider, with read
            // permission granted to the installer. One install screen starts per selected file.
            Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider",
                    new File(BackupFragment.backupFolder(), name));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        ThisApp.needsBackupRefresh = true;
    }
}
