/*
 * Dismiss listener that finishes the activity it was built with whenever the attached dialog is
 * dismissed, whatever closed it.
 */
package com.torsavel.mobile.ui.activity;

import android.content.DialogInterface;

class FinishOnDismiss implements DialogInterface.OnDismissListener {
    final MainActivityNew activity;

    FinishOnDismiss(MainActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.activity.finish();
    }
}
