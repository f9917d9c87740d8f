/*
 * Starts an e-mail composer for feedback, reading the installed version name from the package
 * manager.
 */
package feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class FeedbackUtils {

    // Opens an e-mail composer whose subject names the app and whose body gives the versions.
    public static void send(Context context, Activity activity, String appName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException to the caller if the app's own package is not found, before
        // any intent is built.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // ACTION_SENDTO with a bare mailto: URI offers only e-mail apps and sets no recipient.
        // startActivity throws if no such app exists.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + appName);
        intent.putExtra(Intent.EXTRA_TEXT, "App version: " + version + "\nAndroid: " + Build.VERSION.RELEASE + "\n\n");
        activity.startActivity(intent);
    }
}
