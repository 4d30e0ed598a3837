/*
 * Click listener that dismisses the dialog it was built with on each click; the activity argument
 * is not kept.
 */
package com.torsavel.mobile.ui.activity;

import android.view.View;

import com.torsavel.mobile.component.view.dialog.BaseDialog;

class DismissOnClick implements View.OnClickListener {

    final BaseDialog dialog;

    DismissOnClick(MainActivityNew activity, BaseDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
