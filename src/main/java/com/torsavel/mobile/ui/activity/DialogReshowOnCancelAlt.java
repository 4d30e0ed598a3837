package com.torsavel.mobile.ui.activity;

import android.content.DialogInterface;

/**
 * Cancel listener that refreshes and shows the device select dialog again, unless absent or
 * already showing.
 */
class DialogReshowOnCancelAlt implements DialogInterface.OnCancelListener {
    final MainActivityNew activity;

    DialogReshowOnCancelAlt(MainActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.activity.deviceSelectDialog != null && !this.activity.deviceSelectDialog.isShowing()) {
            this.activity.deviceSelectDialog.refresh();
            this.activity.deviceSelectDialog.show();
        }
    }
}
