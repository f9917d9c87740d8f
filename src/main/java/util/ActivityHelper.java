/*
 * Its constructor ignores the Activity and keeps no state.
 */
package util;

import android.app.Activity;

public class ActivityHelper {

    // MainActivity only creates it.
    public ActivityHelper(Activity activity) {
    }
}
