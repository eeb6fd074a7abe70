/*
 * Wraps a non-cancelable, indeterminate spinner dialog with a fixed loading message. It tracks
 * whether the dialog was dismissed, so repeated dismiss calls do nothing.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.app.ProgressDialog;
import android.content.Context;

public class SLProgressDialog {

    boolean bDismissed = false;
    ProgressDialog ringProgressDialog;

    SLProgressDialog(Context context) {
        ringProgressDialog = new ProgressDialog (
                context,R.style.StyledDialog);
        ringProgressDialog.setMessage("Daten werden geladen ...");
        ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setIndeterminate(true);
    }

    public void show(){
        bDismissed =false;
        ringProgressDialog.show();
    }
    /**
     * The flag makes dismiss a no-op after the first call, until the next show resets it.
     */
    public void dismiss(){
        if(!bDismissed) {
            ringProgressDialog.dismiss();
            bDismissed = true;
        }
    }
}
