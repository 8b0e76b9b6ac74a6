/*
 * Process-wide static state and helpers shared by the activities: the current user, the image to
 * display, the dialogs SplashActivity creates, server base addresses, a sorted country list and
 * input checks. The check methods return 1 for acceptable input and 0 or -1 otherwise, so callers
 * compare the result with 1. alert depends on alertDialog having been created first. showOkAlert
 * chooses what OK does by comparing the dialog's title string.
 */
package com.torvonix.tataji.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.View;

import com.torvonix.tataji.CustomActivity;
import com.torvonix.tataji.LoginActivity;
import com.torvonix.tataji.R;

import java.util.Locale;
import java.util.TreeSet;

public class Session {
    public static ProgressDialog dialog;
    public static AlertDialog alertDialog;
    public static Children children;
    public static ImageInfo imageInfo;
    public static boolean isTestEnvironment = false;
    /**
     * recentRecordId1 and recentRecordId2 are shared slots that nothing in this class reads or
     * writes.
     */
    public static String recentRecordId1;
    public static String recentRecordId2;
    public static String[] countryNames;

    /**
     * Server addresses, each read from a system property so a run can point it elsewhere.
     */
    public static String portal() {
        return System.getProperty("tataji.portal", "https://www.portal.example");
    }

    public static String backend() {
        return System.getProperty("tataji.backend", "https://www.app-backend.example");
    }

    public static String push() {
        return System.getProperty("tataji.push", "https://push.example:8080");
    }

    static {
        // The TreeSet sorts the English country names and drops duplicates, so two codes with the
        // same display name appear only once.
        TreeSet<String> names = new TreeSet<String>();
        for (String code : Locale.getISOCountries()) {
            names.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        }
        countryNames = names.toArray(new String[names.size()]);
    }

    /**
     * 1 valid, 0 empty, -1 malformed; an empty value counts as valid when allowEmpty is set.
     */
    public static int checkEmail(String email, boolean allowEmpty) {
        // Blank input, including whitespace-only text, returns 1 when allowEmpty is set and 0
        // otherwise. Anything else is trimmed and matched against Android's email pattern.
        if (email == null || email.trim().isEmpty()) {
            return allowEmpty ? 1 : 0;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() ? 1 : -1;
    }

    public static int checkPhone(String phone, boolean allowEmpty) {
        if (phone == null || phone.trim().isEmpty()) {
            return allowEmpty ? 1 : 0;
        }
        // Accepts an optional leading + followed by 10 to 13 digits and nothing else. For example,
        // "+1234567890" returns 1, while "123-4567890" returns -1 because of the hyphen.
        return phone.trim().matches("\\+?[0-9]{10,13}") ? 1 : -1;
    }

    public static int checkValue(String value) {
        // Whitespace-only text counts as empty and returns 0.
        return (value == null || value.trim().isEmpty()) ? 0 : 1;
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        // When there is no connection, the shared alert is shown here before returning false, so
        // callers need no message of their own.
        alert(true, "Please check your internet connection");
        return false;
    }

    public static void progress(Activity activity, boolean show) {
        progress(activity, show, "Please wait...");
    }

    public static void progress(Activity activity, boolean show, String message) {
        // Shows or hides the view with id progressLayout, so every activity that calls this needs
        // a view with that id in its layout.
        activity.findViewById(R.id.progressLayout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void alert(boolean show, String message) {
        if (show) {
            // The single shared dialog is reused, so each call replaces the previous message.
            // Calling with show set to false dismisses it.
            alertDialog.setMessage(message);
            // With a null listener, OK only closes the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
            alertDialog.show();
        } else {
            alertDialog.dismiss();
        }
    }

    /**
     * Asks OK/Cancel; OK acts by title: "Logout" clears the saved login, "Confirmation" leaves
     * profile editing, "Tataji" (outdated saved login) opens the login screen.
     */
    public static void showOkAlert(final Activity activity, final String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (title.equals("Logout")) {
                            new SQLiteDB(activity.getApplicationContext()).deleteUser();
                            isTestEnvironment = false;
                            // NEW_TASK combined with CLEAR_TASK removes the task's existing
                            // activities, so Back cannot return to the logged-in screens after
                            // logout.
                            activity.startActivity(new Intent(activity, LoginActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            activity.finish();
                        } else if (title.equals("Confirmation")) {
                            ((CustomActivity) activity).stopProfileEditing(false);
                        } else if (title.equals("Tataji")) {
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        }
                    }
                });
        // Only the "Tataji" title gets no Cancel button. Because the dialog cannot be cancelled
        // either, OK is the only way to leave it.
        if (!title.equals("Tataji")) {
            builder.setNegativeButton("Cancel", null);
        }
        builder.show();
    }
}
