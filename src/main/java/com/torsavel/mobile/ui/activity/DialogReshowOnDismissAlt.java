package com.torsavel.mobile.ui.activity;

import android.content.DialogInterface;

/**
 * Dismiss listener that refreshes and reshows the device select dialog when it exists and is
 * hidden.
 */
class DialogReshowOnDismissAlt implements DialogInterface.OnDismissListener {
    final MainActivityNew activity;

    DialogReshowOnDismissAlt(MainActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.activity.deviceSelectDialog != null && !this.activity.deviceSelectDialog.isShowing()) {
            this.activity.deviceSelectDialog.refresh();
            this.activity.deviceSelectDialog.show();
        }
    }
}
