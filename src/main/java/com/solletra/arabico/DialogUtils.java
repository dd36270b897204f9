/*
 * Wraps an AlertDialog.Builder for the given activity with the view already set as its content.
 */
package com.solletra.arabico;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

public class DialogUtils {

    public static AlertDialog.Builder CustomAlertDialog(View view, Activity activity) {
        return new AlertDialog.Builder(activity).setView(view);
    }
}
