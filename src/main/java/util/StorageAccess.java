/*
 * Tells whether backups may be read and written, choosing the check by the running Android
 * version.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

public class StorageAccess {

    // True when the app may read and write its backups: all-files access from Android R on,
    // the storage permission before.
    public static boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From R on, the storage permission alone gives false here; only all-files access
            // counts.
            return Environment.isExternalStorageManager();
        }
        // Below R only the write permission is checked, not the read one.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
