/*
 * Base class for the app's activities. It keeps lifecycle flags, listens for Wi-Fi and
 * connectivity broadcasts, and offers a lazily created message handler, toasts and one shared
 * loading dialog. onCreate finds the subclass name for logging, calls the subclass's initHandler,
 * registers the network receiver and pushes the activity into AppUtils. onDestroy drops the
 * handler, unregisters the receiver and removes the activity from AppUtils. The receiver turns
 * Wi-Fi state changes into calls to the networkChanged, networkOnConnection and wifiOn hooks,
 * which subclasses override. Messages sent with the sendHandler methods reach handleMessages only
 * after getHandler has created the handler.
 */
package com.torsavel.mobile.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torsavel.mobile.R;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.AppUtils;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.dialog.LoadingDialog;
import com.torsavel.mobile.utils.DeviceUtils;
import com.torsavel.mobile.utils.LogS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity基类
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Simple class name of the concrete subclass. It is used only in log lines.
     */
    private String childName;
    /**
     * True from onResume until onPause. It is public so other code can test whether this activity
     * is in the foreground.
     */
    public boolean isInFront = false;
    /**
     * Set in onDestroy and cleared again in onResume. While it is true, the receiver drops every
     * broadcast.
     */
    private boolean isDestroy;
    /**
     * Last value given to networkChanged. The same value is copied into
     * GlobalData.isWiFiConnected.
     */
    protected boolean isWifiConnected;
    /**
     * This class only reads it, so it stays 0 unless a subclass sets it. While it is 0, a Wi-Fi
     * enabled broadcast shows no toast and does not call wifiOn.
     */
    protected long wifiOpenTime = 0;

    /**
     * Becomes true after super.onStop returns and false again in onStart.
     */
    public boolean isStoped;
    protected LoadingDialog progressDialog;

    /**
     * The three states that networkOnConnection receives from the receiver.
     */
    public static final int NETWORK_CONNECTING = 1;
    public static final int NETWORK_COMPLETED = 2;
    public static final int NETWORK_UNCONNECTED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Frame 0 is this method and frame 1 is its caller. When a subclass overrides onCreate and
        // calls super, frame 1 is that subclass, so "x.y.LoginActivity" is trimmed to
        // "LoginActivity".
        childName = new Throwable().getStackTrace()[1].getClassName();
        int dot = childName.lastIndexOf(".");
        // With no dot, lastIndexOf gives -1 and the whole name is kept.
        childName = childName.substring(dot < 0 ? 0 : dot + 1);
        LogS.d("childName=" + childName);

        // initHandler and registerReceiver run before super.onCreate, so the subclass's
        // initHandler executes before the framework's own onCreate work.
        initHandler();
        registerReceiver();
        // Pairs with AppUtils.removeActivity in onDestroy.
        AppUtils.pushActivity(this);

        super.onCreate(savedInstanceState);
    }

    public abstract void initHandler();

    @Override
    protected void onStart() {
        LogS.d("childName=" + childName);
        isStoped = false;
        super.onStart();
    }

    @Override
    protected void onResume() {
        LogS.d("childName=" + childName);
        isDestroy = false;
        // Points at the most recently resumed activity. Nothing here clears it on pause.
        GlobalData.AliveActivity = this;
        isInFront = true;

        super.onResume();
    }

    @Override
    protected void onPause() {
        LogS.d("childName=" + childName);
        isInFront = false;

        super.onPause();
    }

    /**
     * Default hook for Wi-Fi connection changes. Overrides should call super so that
     * isWifiConnected and GlobalData stay in step.
     */
    protected void networkChanged(boolean isConnected) {
        this.isWifiConnected = isConnected;
        GlobalData.isWiFiConnected = isConnected;
        LogS.d("isWifiConnected=" + isConnected);
    }

    /**
     * Called only when a WIFI_STATE_ENABLED broadcast arrives while wifiOpenTime is above 0.
     */
    protected void wifiOn() {

    }

    /**
     * Receives NETWORK_CONNECTING, NETWORK_COMPLETED or NETWORK_UNCONNECTED. The default does
     * nothing.
     */
    protected void networkOnConnection(int state) {

    }

    /**
     * Anonymous inner receiver. It reads and updates the activity's fields and calls its hooks
     * directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Starts false and holds only the latest getNetworkStatus result, which is used in the log
        // line.
        boolean lastNetworkStatus;
        // Previous DetailedState seen in a NETWORK_STATE_CHANGED broadcast. It starts null.
        NetworkInfo.DetailedState lastDetailedState;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts delivered after onDestroy has begun are ignored.
            if (isDestroy) {
                return;
            }

            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                // A CONNECTIVITY_ACTION broadcast only refreshes lastNetworkStatus and logs. It
                // calls no hook.
                boolean networkStatus = getNetworkStatus();
                Log.i("network_receiver", "onReceive() case1 action=" + action + ", wifiConnectState="
                        + lastNetworkStatus + ", state=" + networkStatus);
                if (networkStatus != lastNetworkStatus) {
                    lastNetworkStatus = networkStatus;
                }

            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Log.i("network_receiver", "onReceive() case2 action=" + action);
                // When the extra is missing, nothing happens and lastDetailedState keeps its old
                // value.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    DetailedState detailedState = info.getDetailedState();
                    Log.i("network_receiver", "onReceive() case2.1 getDetailedState()=" + detailedState);

                    // DISCONNECTED calls networkChanged(false) and then reports UNCONNECTED.
                    // CONNECTING reports only CONNECTING. CONNECTED calls networkChanged(true) and
                    // then reports COMPLETED. Other states, such as AUTHENTICATING or
                    // OBTAINING_IPADDR, call no hook but are still recorded below.
                    if (detailedState == DetailedState.DISCONNECTED) {
                        // network disconnected.
                        networkChanged(false);
                        networkOnConnection(NETWORK_UNCONNECTED);

                    } else if (detailedState == DetailedState.CONNECTING) {
                        // network connecting... wait connection

                        networkOnConnection(NETWORK_CONNECTING);

                    } else if (detailedState == DetailedState.CONNECTED) {

                        // network connected
                        networkChanged(true);
                        networkOnConnection(NETWORK_COMPLETED);
                    } else if (detailedState == DetailedState.DISCONNECTED) {

                        if (lastDetailedState == DetailedState.AUTHENTICATING) {

                            networkOnConnection(NETWORK_UNCONNECTED);
                        }
                    }
                    // Recorded for every non-null info, so the next broadcast can compare against
                    // it.
                    lastDetailedState = detailedState;
                }

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra reads as 0, which matches neither case below.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.i("network_receiver", "onReceive() case3 action=" + action + ", wifiState=" + wifiState
                        + ", wifiOpenTime=" + wifiOpenTime);
                // Only DISABLED and ENABLED act. ENABLING, DISABLING and UNKNOWN pass silently.
                switch (wifiState) {

                case WifiManager.WIFI_STATE_DISABLED:
                    showToast(getString(R.string.wifi_state_disabled));
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    if (wifiOpenTime > 0) {
                        showToast(getString(R.string.wifi_state_enabled));
                        wifiOn();
                    }

                    break;
                }

            } else {
                Log.i("network_receiver", "onReceive() case4 action=" + action + ", childName=" + childName);
            }

        }
    };

    /**
     * Listens for connectivity, Wi-Fi on/off and Wi-Fi network-state broadcasts. onDestroy
     * unregisters the receiver.
     */
    private void registerReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        /** 注册监听网络链接 */
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(this.mReceiver, intentFilter);

    }

    @Override
    protected void onStop() {
        LogS.d("childName=" + childName);
        super.onStop();
        // The flag is set only after the framework's onStop has finished.
        isStoped = true;
    }

    @Override
    protected void onDestroy() {
        LogS.d("childName=" + childName);

        // Set first so the receiver ignores any broadcast delivered from this point on.
        isDestroy = true;
        if (this.mHandler != null) {
            LogS.d("removeCallbacksAndMessages && removeHandler");
            // Drops every pending message and runnable so none reach handleMessages after
            // destruction. This is the same teardown as the ACTIVITY_GONE case.
            this.mHandler.removeCallbacksAndMessages(null);
            HandlerManager.getInstance().removeHandler(mHandler);
            this.mHandler = null;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Swallowing it lets onDestroy still reach super.onDestroy.
        try {
            if (this.mReceiver != null) {
                unregisterReceiver(this.mReceiver);
            }
        } catch (IllegalArgumentException e) {
        }

        AppUtils.removeActivity(this);

        super.onDestroy();
    }

    /**
     * Null until getHandler runs. It is nulled again by onDestroy or by ACTIVITY_GONE.
     */
    private ActivityHandler mHandler;

    /**
     * Creates the handler on first use and registers it with HandlerManager, so later teardown can
     * remove it there. Every send method below does nothing until this has run.
     */
    protected Handler getHandler() {
        if (null == this.mHandler) {
            this.mHandler = new ActivityHandler(this);

            // The handler is stored under the key returned by getClazzHashCode.
            int hash = HandlerManager.getInstance().getClazzHashCode(2);
            HandlerManager.getInstance().addHandler(hash, mHandler);
        }
        return this.mHandler;
    }

    protected void sendHandlerMessage(Message msg) {
        sendHandlerMessageDelayed(msg, 0);
    }

    /**
     * When there is no handler, for example before getHandler or after teardown, the message is
     * dropped without error.
     */
    protected void sendHandlerMessageDelayed(Message msg, long delayMillis) {
        if (null != mHandler) {
            this.mHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    protected void sendHandlerEmptyMessage(int what) {
        sendHandlerEmptyMessageDelayed(what, 0);
    }

    protected void sendHandlerEmptyMessageDelayed(int what, long delayMillis) {
        if (null != this.mHandler) {
            this.mHandler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    /** 在这个runnable 中不要做耗时操作, 否则会阻塞后续的runnable的执行. */
    protected void sendHandlerPost(Runnable r) {
        // A delay of 0 queues the runnable behind whatever is already pending on the handler.
        sendHandlerPostDelayed(r, 0);
    }

    protected void sendHandlerPostDelayed(Runnable r, long delayMillis) {
        if (null != this.mHandler) {
            this.mHandler.postDelayed(r, delayMillis);
        }
    }

    protected void sendHandlerMessage(int what, Object obj) {
        // Message.obtain takes a message from the shared pool instead of allocating one.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        sendHandlerMessage(msg);

    }

    /**
     * Passes each message, with its what code, on to the activity's handleMessages.
     */
    private final class ActivityHandler extends BaseHandler {

        public ActivityHandler(Activity activity) {
            super(activity);

        }

        @Override
        public void handleMessage(Message msg, int what) {

            handleMessages(msg, what);
        }

    }

    /**
     * EXIT_APP finishes the activity. ACTIVITY_GONE removes the handler, after which every send
     * call is ignored until getHandler creates a new one. Other codes are left to overrides.
     */
    public void handleMessages(Message msg, int what) {
        // Overrides should call super to keep the EXIT_APP and ACTIVITY_GONE handling.
        switch (what) {

        case What.EXIT_APP:
            this.finish();
            break;
        case What.ACTIVITY_GONE:

            if (this.mHandler != null) {
                LogS.d("removeCallbacksAndMessages && removeHandler");
                this.mHandler.removeCallbacksAndMessages(null);
                HandlerManager.getInstance().removeHandler(mHandler);
                this.mHandler = null;
            }

            break;
        default:
            break;

        }
    }

    /**
     * Each toast is kept in toastList so clearToast can cancel it. The list grows until clearToast
     * empties it.
     */
    protected void showToast(String msg) {

        mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        mToast.show();
        toastList.add(mToast);
    }

    private List<Toast> toastList = new ArrayList<Toast>();
    private Toast mToast;

    /**
     * Cancels every recorded toast, including ones already gone from the screen, then empties the
     * list.
     */
    public void clearToast() {

        Iterator<Toast> iter = toastList.iterator();
        while (iter.hasNext()) {
            Toast mToast = iter.next();
            if (mToast != null) {
                mToast.cancel();
            }
        }
        toastList.clear();
    }

    public void showToast(int resId) {

        mToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        mToast.show();
        toastList.add(mToast);
    }

    /**
     * All showProgressDialog variants share one LoadingDialog, created on the first call with mode
     * 0. The dismiss listener reads progressDialog.mode when it fires, so loadingDialogOnDismiss
     * gets the dialog's mode at that moment.
     */
    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, R.style.dialogTheme);
            progressDialog.mode = 0;
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    loadingDialogOnDismiss(progressDialog.mode);

                }
            });
        }
        progressDialog.show();
    }

    /**
     * Default hook with an empty body. It is called from the dismiss listener with the dialog's
     * mode and from cancelProgressDialog with 0.
     */
    protected void loadingDialogOnDismiss(int mode) {

    }

    protected void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, R.style.dialogTheme);
            progressDialog.mode = 0;

            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadingDialogOnDismiss(progressDialog.mode);

                }
            });
        }
        // Replaces any earlier message. cancelProgressDialog resets it to null.
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    protected void showProgressDialog(int resId) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, R.style.dialogTheme);
            progressDialog.mode = 0;
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadingDialogOnDismiss(progressDialog.mode);

                }
            });
        }
        progressDialog.setMessage(resId);
        progressDialog.show();
    }

    /**
     * The mode is applied only when this call creates the dialog. If showProgressDialog() created
     * it first with mode 0, a later showProgressDialog(id, 2) still dismisses with mode 0.
     */
    protected void showProgressDialog(int resId, int mode) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, R.style.dialogTheme);
            progressDialog.mode = 0;
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadingDialogOnDismiss(progressDialog.mode);

                }
            });
            progressDialog.mode = mode;
        }
        progressDialog.setMessage(resId);
        progressDialog.show();
    }

    /**
     * dismiss current progressDialog
     */
    protected void cancelProgressDialog() {
        // Does nothing when the dialog is absent or not showing. Otherwise
        // loadingDialogOnDismiss(0) runs first, then dismiss fires the listener, which calls it
        // again with the dialog's mode, so overrides see two calls.
        if (progressDialog != null && progressDialog.isShowing()) {
            loadingDialogOnDismiss(0);
            progressDialog.setMessage(null);

            progressDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        LogS.d("childName=" + this.childName);
        // Hides the soft keyboard for the focused view before the activity finishes.
        DeviceUtils.hideKeyboard(this, getCurrentFocus());
        super.finish();

    }

    /**
     * Returns true only when there is an active network and its type is Wi-Fi. Mobile data or no
     * network at all gives false.
     */
    protected boolean getNetworkStatus() {

        ConnectivityManager cmManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cmManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return false;
        }
    }
}
