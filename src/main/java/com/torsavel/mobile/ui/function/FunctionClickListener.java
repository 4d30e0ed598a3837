/*
 * Listener made per bound item that forwards that item's FuncMode to the adapter's callback.
 */
package com.torsavel.mobile.ui.function;

import android.view.View;

import com.torsavel.mobile.bean.FuncMode;
import com.torsavel.mobile.ui.activity.MainActivityNew;

class FunctionClickListener implements View.OnClickListener {
    final FuncMode mode;
    final FunctionItemAdapter owner;

    FunctionClickListener(FunctionItemAdapter adapter, FuncMode mode) {
        this.owner = adapter;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        // The callback is read at click time, so one set after binding still applies; with none
        // set the click is ignored. It must be a MainActivityNew, as it is cast to reach
        // onFuncModeClick.
        if (this.owner.callback != null) {
            ((MainActivityNew) this.owner.callback).onFuncModeClick(mode);
        }
    }
}
