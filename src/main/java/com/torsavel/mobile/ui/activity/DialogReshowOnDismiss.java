/*
 * Holds the activity and, on any dismiss, reads its deviceSelectDialog field at that moment, so
 * the field only needs to be set by the time the dismiss fires.
 */
package com.torsavel.mobile.ui.activity;

import android.content.DialogInterface;

// Shows the device select dialog again once this dialog is dismissed
class DialogReshowOnDismiss implements DialogInterface.OnDismissListener {
    final MainActivityNew activity;

    DialogReshowOnDismiss(MainActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Nothing happens while the field is null, and a dialog that is already visible is not
        // shown again; otherwise its contents are refreshed before it is shown.
        if (this.activity.deviceSelectDialog != null && !this.activity.deviceSelectDialog.isShowing()) {
            this.activity.deviceSelectDialog.refresh();
            this.activity.deviceSelectDialog.show();
        }
    }
}
