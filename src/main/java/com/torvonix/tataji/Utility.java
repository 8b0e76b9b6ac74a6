/*
 * Helpers for a blocking progress dialog. generateProgressDialog shows a title-less spinner that
 * cannot be cancelled and returns it, and closeProgressDialog takes it down again.
 */
package com.torvonix.tataji;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class Utility {

    public static Dialog generateProgressDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void closeProgressDialog(Dialog dialog) {
        // A null or already hidden dialog is ignored, so calling this twice does no harm.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
