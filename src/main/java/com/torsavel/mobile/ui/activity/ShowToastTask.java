/*
 * Runnable that acts only if mirroring or casting is still active when it runs: it clears the
 * current toast, shows the success message and passes 1 to refreshScreenSharedUi.
 */
package com.torsavel.mobile.ui.activity;

import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppStatusManager;

class ShowToastTask implements Runnable {
    final MainActivityNew activity;
    ShowToastTask(MainActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (AppStatusManager.isMirroring() || AppStatusManager.isCasting()) {
            this.activity.clearToast();
            this.activity.showToast(R.string.touping_success);
            this.activity.refreshScreenSharedUi(1);
        }
    }
}
