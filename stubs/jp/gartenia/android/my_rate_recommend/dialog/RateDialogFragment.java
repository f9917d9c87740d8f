// Stand-in for the maker's rating library, which no registry serves: asks the user to rate the app.
package jp.gartenia.android.my_rate_recommend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class RateDialogFragment extends DialogFragment {

    // Arguments: app_name, the name shown; pref_name, the preferences where rate_zumi is stored.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Context context = requireContext();
        return new AlertDialog.Builder(context)
                .setMessage("Do you like " + args.getString("app_name") + "? Please rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    context.getSharedPreferences(args.getString("pref_name"), Context.MODE_PRIVATE)
                            .edit().putBoolean("rate_zumi", true).apply();
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNegativeButton("Later", null)
                .create();
    }
}
