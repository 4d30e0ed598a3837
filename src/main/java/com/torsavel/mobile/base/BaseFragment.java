/*
 * Base class for the app's fragments, built in parallel with BaseActivity. It finds the subclass
 * name for logs, lets the subclass create a handler, registers a connectivity and Wi-Fi supplicant
 * receiver on the host activity, and offers toasts and a loading dialog. The receiver ignores
 * everything until a subclass sets isNeedReceiveNetworkStatus; after that it maps broadcasts to
 * networkChanged and networkOnConnection. Sends reach handleMessages only after getHandler has
 * created the handler. onDestroy removes the handler and unregisters the receiver through the
 * activity.
 */
package com.torsavel.mobile.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.dialog.LoadingDialog;
import com.torsavel.mobile.utils.LogS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseFragment extends Fragment {

    /**
     * Set by setRootView. This class never reads it.
     */
    public View root;
    protected boolean isWifiConnected;
    /**
     * False by default, so the receiver drops every broadcast until a subclass sets it to true.
     */
    protected boolean isNeedReceiveNetworkStatus;
    private String childName;
    public static final int NETWORK_CONNECTING = 1;
    public static final int NETWORK_COMPLETED = 2;
    public static final int NETWORK_UNCONNECTED = 3;
    /**
     * Mirrors the last value passed to onHiddenChanged.
     */
    protected boolean isHiden;
    protected LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Frame 1 is the caller of this method, normally the subclass's onCreate calling super.
        // That name is then trimmed after its last dot.
        childName = new Throwable().getStackTrace()[1].getClassName();
        int dot = childName.lastIndexOf(".");
        childName = childName.substring(dot < 0 ? 0 : dot + 1);
        LogS.d("childName=" + childName);

        initHandler();
        // Registration goes through getActivity(), so this needs the fragment to be attached, as
        // it is during onCreate.
        registerReceiver();
        super.onCreate(savedInstanceState);
    }

    public abstract void initHandler();

    @Override
    public void onResume() {
        LogS.d("childName=" + childName);

        super.onResume();
    }

    public void onPause() {
        LogS.d("childName=" + childName);

        super.onPause();
    }

    /**
     * Default hook. Unlike the activity version, it does not write GlobalData.
     */
    protected void networkChanged(boolean isConnect) {
        this.isWifiConnected = isConnect;
        LogS.d("isWifiConnected=" + isConnect);
    }

    protected void networkOnConnection(int state) {

    }

    /**
     * Registered on the host activity, not on the fragment itself.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isNeedReceiveNetworkStatus) {
                return;
            }

            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                // The result is true only when the active network is Wi-Fi. It is passed straight
                // to networkChanged with no change check.
                boolean state = getNetworkStatus();
                networkChanged(state);

            } else if (intent.getAction().equals("android.net.wifi.supplicant.STATE_CHANGE")) {
                // A missing extra gives null, which matches none of the branches, so no hook is
                // called.
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                LogS.d("SUPPLICANT_STATE_CHANGED_ACTION:state=" + state);
                // ASSOCIATING, ASSOCIATED and FOUR_WAY_HANDSHAKE report CONNECTING.
                // GROUP_HANDSHAKE and COMPLETED report COMPLETED. DISCONNECTED and SCANNING report
                // UNCONNECTED. Any other state, such as AUTHENTICATING or INACTIVE, calls nothing.
                if (state == SupplicantState.ASSOCIATING || state == SupplicantState.ASSOCIATED
                        || state == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    networkOnConnection(BaseFragment.NETWORK_CONNECTING);
                } else if (state == SupplicantState.GROUP_HANDSHAKE || state == SupplicantState.COMPLETED) {
                    networkOnConnection(BaseFragment.NETWORK_COMPLETED);

                } else if (state == SupplicantState.DISCONNECTED || state == SupplicantState.SCANNING) {
                    networkOnConnection(BaseFragment.NETWORK_UNCONNECTED);

                }

            }

        }
    };

    /**
     * Filters on the connectivity-change and supplicant state-change actions. onDestroy
     * unregisters from the same activity.
     */
    private void registerReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        /** 注册监听网络链接 */
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");

        getActivity().registerReceiver(this.mReceiver, intentFilter);

    }

    protected boolean getNetworkStatus() {
        ConnectivityManager cmManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cmManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void onDestroy() {
        LogS.d("childName=" + childName);

        // Clears pending messages and runnables, and removes the handler from HandlerManager, so
        // nothing reaches handleMessages after destruction.
        if (this.mHandler != null) {
            LogS.d("removeCallbacksAndMessages && removeHandler");
            this.mHandler.removeCallbacksAndMessages(null);
            HandlerManager.getInstance().removeHandler(mHandler);
            this.mHandler = null;
        }

        // An IllegalArgumentException from unregistering a receiver that is not registered is
        // swallowed, so super.onDestroy still runs.
        try {
            if (this.mReceiver != null) {
                getActivity().unregisterReceiver(this.mReceiver);
            }
        } catch (IllegalArgumentException e) {
        }

        super.onDestroy();

    }

    /**
     * Null until getHandler runs, and nulled again by onDestroy or ACTIVITY_GONE.
     */
    private FragmentHandler mHandler;

    /**
     * Creates and registers the handler on first use. Every send method is a no-op until then.
     */
    protected Handler getHandler() {
        if (null == this.mHandler) {
            this.mHandler = new FragmentHandler(this);

            int hash = HandlerManager.getInstance().getClazzHashCode(2);
            HandlerManager.getInstance().addHandler(hash, mHandler);
        }
        return this.mHandler;
    }

    protected void sendHandlerMessage(Message msg) {
        sendHandlerMessageDelayed(msg, 0);
    }

    /**
     * When there is no handler, the message is dropped without error.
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

    protected void sendHandlerPost(Runnable r) {
        sendHandlerPostDelayed(r, 0);
    }

    protected void sendHandlerPostDelayed(Runnable r, long delayMillis) {
        if (null != this.mHandler) {
            this.mHandler.postDelayed(r, delayMillis);
        }
    }

    protected void sendHandlerMessage(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        sendHandlerMessage(msg);

    }

    /**
     * Hands every message, with its what code, to the fragment's handleMessages.
     */
    private final class FragmentHandler extends BaseHandler {

        public FragmentHandler(Fragment fragment) {
            super(fragment);
        }

        @Override
        public void handleMessage(Message msg, int what) {

            handleMessages(msg, what);
        }

    }

    protected void handleMessages(Message msg, int what) {
        // Only ACTIVITY_GONE is handled here, which tears the handler down as onDestroy does.
        // There is no EXIT_APP case as in BaseActivity.
        switch (what) {

        case What.ACTIVITY_GONE:

            if (mHandler != null) {
                LogS.d("removeCallbacksAndMessages && removeHandler");
                this.mHandler.removeCallbacksAndMessages(null);
                HandlerManager.getInstance().removeHandler(mHandler);
                this.mHandler = null;
            }

            break;

        }
    }

    public void setRootView(View rootView) {
        this.root = rootView;
    }

    /**
     * Every toast shown is recorded here until clearToast or hiding the fragment cancels them.
     */
    private List<Toast> toastList = new ArrayList<Toast>();

    protected void showToast(String msg) {

        mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        mToast.show();
        toastList.add(mToast);
    }

    private Toast mToast;

    /**
     * Cancels each recorded toast and empties the list.
     */
    protected void clearToast() {

        Iterator<Toast> iter = toastList.iterator();
        while (iter.hasNext()) {
            Toast mToast = iter.next();
            if (mToast != null) {
                mToast.cancel();
            }
        }
        toastList.clear();
    }

    protected void showToast(int resId) {

        mToast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        mToast.show();
        toastList.add(mToast);
    }

    /**
     * The fragment's dialog is built with only the activity: no theme and no dismiss listener, and
     * its mode is left as LoadingDialog sets it.
     */
    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity());
        }

        progressDialog.show();
    }

    protected void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity());
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    protected void showProgressDialog(int resId) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity());
        }
        // The message replaces any earlier one on the shared dialog.
        progressDialog.setMessage(resId);
        progressDialog.show();
    }

    /**
     * dismiss current progressDialog
     */
    protected void cancelProgressDialog() {
        // Does nothing when the dialog is absent or not showing. The message is reset to null
        // before dismissing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(null);
            progressDialog.dismiss();
        }
    }

    /**
     * Hiding the fragment cancels its recorded toasts. Showing it again restores none of them.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.isHiden = hidden;
        if (hidden) {
            clearToast();
        }
    }

    /**
     * Adds nothing beyond the framework's onStop.
     */
    public void onStop() {
        super.onStop();

    }

    public void onStart() {

        super.onStart();

    }
}
