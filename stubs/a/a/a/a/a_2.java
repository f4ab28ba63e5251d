/*
 * Working replacement for the what's-new dialog: a() is true while this version of the app has not
 * shown its notes; c() makes the dialog with the version name and the notes (the app's string
 * resource "whats_new"), which marks the version as seen once it is closed.
 */
package a.a.a.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class a_2 {

    private final Context context;
    private final SharedPreferences prefs;
    private final PackageInfo version;

    public a_2(Context context) {
        this.context = context;
        prefs = context.getApplicationContext().getSharedPreferences("whats_new", 0);
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether this version has not shown its notes yet. */
    public boolean a() {
        return prefs.getInt("seenVersion", -1) != version.versionCode;
    }

    public Dialog c() {
        int notes = context.getResources().getIdentifier("whats_new", "string", context.getPackageName());
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle("What's new in version " + version.versionName)
                .setMessage(notes == 0 ? "" : context.getString(notes))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                prefs.edit().putInt("seenVersion", version.versionCode).apply();
            }
        });
        return dialog;
    }
}
