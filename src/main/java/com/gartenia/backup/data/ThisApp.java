/*
 * Static flags shared by both tabs, lasting as long as the process.
 */
package com.gartenia.backup.data;

public class ThisApp {
    // Set when one tab changes what the other lists; MainActivity reloads that tab when it is shown.
    public static boolean needsBackupRefresh;
    public static boolean needsRestoreRefresh;
}
