/*
 * Runs the main screen: it follows Wi-Fi state, finds receivers through UdpService, lets the user
 * pick one, and starts or stops mirroring or switches the receiver's modes. Credentials from a
 * scanned code or an NFC tag go into scanQrSsid and scanQrPassword; startConnectSsid and
 * connectSsid join that network, and checkTargetWifiState judges the result after onWifiConnected
 * or a 20 s timeout. handleMessages turns messages from other components into updates of the
 * device tip, both grids and the start/stop item. Shared state lives in GlobalData,
 * AppStatusManager and AppUtils, and most paths hold back while the "is_first_launch" preference
 * is true.
 */
package com.torsavel.mobile.ui.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.FuncMode;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.AppUtils;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.view.dialog.IKnowDialog;
import com.torsavel.mobile.component.view.dialog.QrCodeErrorDialog;
import com.torsavel.mobile.component.view.dialog.SelectDeviceDialog;
import com.torsavel.mobile.component.view.dialog.WifiInfoDialog;
import com.torsavel.mobile.nfc.NfcCallBack;
import com.torsavel.mobile.nfc.NfcUtils;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.function.FunctionItemAdapter;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.DeviceUtils;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.SpUtils;
import com.torsavel.mobile.utils.TFFLogUtil;
import com.torsavel.mobile.utils.WifiAdmin;
import com.torsavel.mobile.utils.WifiUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as click listener for the header, device tip and connect views (onClick), as ItemCallback
 * for taps in both function grids (onFuncModeClick), and as NfcCallBack for the two results
 * nfcUtils reports after onNewIntent hands it a tag intent.
 */
public class MainActivityNew extends BaseActivity implements View.OnClickListener, FunctionItemAdapter.ItemCallback, NfcCallBack {

    public static final String TAG = "MainActivityNew";
    /**
     * Timeout in ms for the 4253 Wi-Fi check posted by connectSsid.
     */
    private static final int WIFI_OPEN_TIMEOUT = 20000;
    /**
     * Static and shared, created lazily by startConnectSsid and by the 1002 result.
     */
    public static WifiAdmin wifiAdmin;
    /**
     * Last SSID recorded by onWifiConnected, in the form getWifiSsid returns it (quoted, bare or
     * "NULL"); networkChanged sets it to null on disconnect. It feeds the device dialog's tip line
     * and the 2 s SSID-change test in onWifiConnected, and being static it outlives a single
     * activity instance.
     */
    private static String wifiSsid;
    /**
     * Requested with code 1001 from networkChanged, and the answer arrives in
     * onRequestPermissionsResult case 1001. The same number is also the overlay-settings request
     * code in onActivityResult; the two never meet because they come back through different
     * callbacks.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Becomes true 400 ms after connectSsid starts a connect and is consumed by onWifiConnected,
     * which then checks the SSID once and cancels the pending timeout message.
     */
    private boolean isCalledConnectSsid = false;
    private WifiManager wifiManager;
    private MediaProjectionManager mediaProjectionManager;
    private ImageView settingImageView;
    private ImageView backImageView;
    private TextView backTextView;
    private TextView titleTextView;
    private ImageView arrowImageView;
    private LinearLayout connectWifiLayout;
    private TextView intelligentConnectText;
    private TextView scanConnectText;
    private RelativeLayout deviceTipLayout;
    private TextView deviceTipText;
    private TextView tipClickText;
    private GridView screenProjectionGrid;
    private GridView mediaFuncGrid;

    /**
     * Backing lists of the two grid adapters. refreshFuncModes clears and refills these same list
     * objects instead of replacing them, because each adapter got the reference once in onCreate
     * and only notifyDataSetChanged tells it about new content.
     */
    private List<FuncMode> screenFuncModes = new ArrayList<>();
    private List<FuncMode> mediaFuncModes = new ArrayList<>();
    /**
     * Local copy of GlobalData.getDevices(), refilled before it is shown or searched;
     * getDefaultDeviceIp and the compatibleId lookups read it, so it must be refreshed before
     * those calls.
     */
    private List<DeviceInfo> deviceList = new ArrayList<>();

    private FunctionItemAdapter screenFuncAdapter;
    private FunctionItemAdapter mediaFuncAdapter;

    /**
     * Each dialog is created on first use and then reused; later calls only update and reshow the
     * same instance.
     */
    WifiInfoDialog connectWifiDialog;
    SelectDeviceDialog deviceSelectDialog;
    QrCodeErrorDialog qrResultDialog;

    /**
     * The one item that toggles between start and stop labels. It stays at index 0 of
     * screenFuncModes across every rebuild, refreshScreenSharedUi changes its text and state in
     * place, and onFuncModeClick recognises it by that text together with state 0 (start) or 1
     * (stop).
     */
    private FuncMode startScreenMode;
    /**
     * Grid alpha doubles as a readiness flag: refreshDeviceTip sets fullAlpha only for the DEVICE
     * and DEVICES states, and onFuncModeClick starts mirroring only when the projection grid's
     * alpha equals fullAlpha exactly, so a dimmed grid ignores the start item.
     */
    private float dimAlpha = 0.3f;
    private float fullAlpha = 1f;
    /**
     * START_MIRROR holds its toast until at least this long after startMirrorSession: a message
     * 300 ms after the play request waits another 700 ms, one after 1200 ms shows at once.
     */
    private int mirrorDelayMs = 1000;

    /**
     * Set by the first back press and cleared by a runnable 3 s later; a second press while it is
     * set finishes the activity.
     */
    private boolean exitPending;
    /**
     * True from the start of a device search until GET_DEVICE_LIST_OK or the first
     * GET_DEVICE_LIST_TIMEOUT; the timeout case acts only while it is set, so a timeout after a
     * finished search changes nothing.
     */
    private boolean waitingDeviceList;
    /**
     * Limits the automatic opening of the device dialog from refreshDeviceTip to one time; it is
     * set even when the app status is not 0 and no dialog opens, and nothing in this class sets it
     * back to false.
     */
    private boolean deviceDialogShown = false;
    /**
     * Time of the last mirror play request, written by startMirrorSession and read by the
     * START_MIRROR case.
     */
    private long lastPlayTime = 0;
    /**
     * Throttles the reshowing of an open device dialog at the end of refreshDeviceTip to once
     * every 2000 ms.
     */
    private long lastDialogShowTime = 0;
    /**
     * Lets a tap on the device tip start a manual search at most once every 2000 ms.
     */
    private long lastDeviceTipClickTime = 0;
    /**
     * Set when the user asks to mirror while a movie plays; the STOP_MOVIE message then reaches
     * resumeMovieMirror(false), which clears it and starts mirroring. A runnable clears it after
     * 10 s, so a stop arriving later does not start mirroring.
     */
    private boolean movieMirrorPending;
    /**
     * Static so the 5 s limit on the location warning in the static getWifiSsid holds across
     * callers and instances.
     */
    private static long lastGpsToastTime;
    /**
     * Last result of GlobalData.checkHasCanDrawOverlaysPermission; every caller in this class
     * treats 0 as granted and any other value as missing.
     */
    int overlayPermissionState = 0;

    /**
     * Assigned in initHandler; onCreate, networkChanged, networkOnConnection and connectSsid use
     * it without a null check, so initHandler must have run before they do.
     */
    private Handler handler = null;
    /**
     * Set to 1 by a tap on the device tip; the next GET_DEVICE_LIST_OK, or GET_DEVICE_LIST_TIMEOUT
     * while a search is pending, shows the refresh toast once and sets it back to 0.
     */
    private int refreshDeviceConfigFlag = 0;  //手动刷新设备配置列表
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Set by an NFC read during first launch. While true, onWifiConnected stops after saving the
     * SSID, networkChanged and the delayed device-list message return early, the battery request
     * is skipped, and finish neither moves the task back nor exits the process. A later NFC read
     * with every check passed, or onDestroy outside first launch, sets it to false.
     */
    private boolean firstLaunchByNfc = false;  //NFC第一次启动标志
    /**
     * Counts networkOnConnection calls outside first launch; only the first one (count 1) is
     * passed to the open device dialog as a connect state.
     */
    private int networkConnectCount = 0;
    /**
     * Marks a connect started from an NFC tag: refreshDeviceTip and connectSsid then pick the
     * default device themselves, and MOBILE_DEV_CONNECT_SUCCESS starts mirroring 1 s later.
     * Connect failures, unreadable SSID results and the mirroring runnables set it back to false.
     */
    private boolean isConnectByNfc = false;
    /**
     * Debounce pair for readyToPlay: lastTouchingClickTime holds every call's time,
     * lastTouchingTime only the last accepted one.
     */
    private long lastTouchingTime = 0;
    private long lastTouchingClickTime = 0;
    /**
     * Target network from the last QR code or NFC tag. dealWithQrResult clears both before
     * parsing; a failed or mismatched attempt clears both again, while a matching SSID clears only
     * the password so refreshDeviceTip can still compare the SSID when devices arrive.
     */
    String scanQrSsid = null;
    String scanQrPassword = null;
    /**
     * Set up in onCreate with this activity as callback; foreground dispatch is enabled in
     * onResume and disabled in onPause, and onNewIntent passes tag intents to readNfcTag.
     */
    final NfcUtils nfcUtils = new NfcUtils();

    /**
     * Compares the current SSID with scanQrSsid after a connect attempt; it runs from
     * onWifiConnected when isCalledConnectSsid is set and from the MOBILE_DEV_WIFI_CONNECT_TIMEOUT
     * case. Quoted and bare forms both count because getWifiSsid strips quotes only on some
     * platform levels. On a mismatch the credentials are shown in a WifiInfoDialog and through
     * udpService so the user can join by hand.
     */
    private void checkTargetWifiState() {
        // No target set, as after a finished check, so there is nothing to compare.
        if (TextUtils.isEmpty(scanQrSsid)) {
            return;
        }

        String ssid = getWifiSsid(this);
        Log.i(TAG, "checkTargetWifiState() wifi_ssid=" + ssid + ", ssid(NFC) = " + scanQrSsid);
        // For these two values (the platform's placeholder when the SSID may not be read, and no
        // network) the outcome is unknown. Neither success nor failure is reported, the NFC flag is
        // dropped, and the scanned credentials stay set.
        if (ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.equals("NULL")) {
            isConnectByNfc = false;
            return;
        }
        // For target "Lab", both "\"Lab\"" and "Lab" count as a match; anything else, such as
        // "Guest", takes the failure branch.
        if (!ssid.equals("\"" + scanQrSsid + "\"") && !ssid.equals(scanQrSsid)) {
            showToast(scanQrSsid + " " + getString(R.string.connect_failed_need_manual_connect));
            if(!TextUtils.isEmpty(scanQrSsid)){
                // Created once; cancel and dismiss go to the same listener classes as the QR error
                // dialog.
                if (connectWifiDialog == null) {
                    connectWifiDialog = new WifiInfoDialog(this);
                    connectWifiDialog.setOnCancelListener(new DialogReshowOnCancel(this));
                    connectWifiDialog.setOnDismissListener(new DialogReshowOnDismiss(this));
                }

                connectWifiDialog.showWifiInfo(scanQrSsid, scanQrPassword);

                if (!connectWifiDialog.isShowing()) {
                    connectWifiDialog.show();
                }

                // Closed so the credentials dialog is not covered by the device list.
                if (deviceSelectDialog != null && deviceSelectDialog.isShowing()) {
                    deviceSelectDialog.dismiss();
                }

                // udpService can be null, so the second copy of the credentials appears only when
                // the service exists.
                if(ClientApplication.getInstance().udpService != null){
                    ClientApplication.getInstance().udpService.showWifiInfoWindow(scanQrSsid, scanQrPassword);
                }

                //复位
                scanQrSsid = null;
                scanQrPassword = null;
            }
        } else {
            // Success keeps scanQrSsid so that refreshDeviceTip, during an NFC connect, can still
            // see that the phone is on the target network when the device list arrives.
            showToast(scanQrSsid + " " + getString(R.string.connect_ok));
            scanQrPassword = null;
        }
    }

    /**
     * Handles a Wi-Fi connection once location and overlay permissions are granted, reached from
     * networkChanged and from the 1001 and 1003 results. It settles a pending connect check,
     * records the SSID, derives the local IPv4 address and its last octet into GlobalData, updates
     * an open device dialog, and after 2 s opens the device dialog if the network changed.
     */
    private void onWifiConnected() {
        TFFLogUtil.e(TAG, "dosthWhenWifiConnected() wifi_ssid=" + wifiSsid + ", isCalledConnectSsid=" + isCalledConnectSsid + ", who=" + LogS.whoCalledMe(2));
        // isCalledConnectSsid is only set by connectSsid, 400 ms after it starts. Removing 4253
        // here keeps the SSID check from running a second time when the timeout fires.
        if (isCalledConnectSsid) {
            handler.removeMessages(What.MOBILE_DEV_WIFI_CONNECT_TIMEOUT);
            isCalledConnectSsid = false;
            checkTargetWifiState();
        }

        // During first launch the method stops here, before wifiSsid or any GlobalData value
        // changes.
        if (SpUtils.getParam("is_first_launch", true)) {
            return;
        }

        // Captured before wifiSsid is overwritten, for the change test in the delayed runnable.
        final String previousSsid = wifiSsid;
        String ssid = getWifiSsid(MainActivityNew.this);
        wifiSsid = ssid;
        //NFC第一次启动不执行以下操作
        if (firstLaunchByNfc) {
            // By this point wifiSsid has already been updated, but GlobalData, the local IP and
            // the dialog are left untouched.
            TFFLogUtil.e(TAG, "dosthWhenWifiConnected() return by isFirstLaunchByNFC=true");
            return;
        }

        GlobalData.CURRENT_WIFI_SSID = ssid;

        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        String ip = (ipAddress & 0xFF) + "."
                + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "."
                + (ipAddress >> 24 & 0xFF);

        String localIp = ip;
        if (ip == null) {
            localIp = ssid;
        }
        GlobalData.LOCAL_IP = localIp;
        if (localIp != null) {
            int last_indexof = localIp.lastIndexOf(".");
            GlobalData.LOCAL_IP_SUFFIX = Integer.parseInt(GlobalData.LOCAL_IP.substring(last_indexof + 1));
        }
        // An open device dialog gets a fresh tip line at once; its list is reshown only by the
        // delayed runnable or by refreshDeviceTip.
        if (deviceSelectDialog != null && deviceSelectDialog.isShowing()) {
            String tip = TextUtils.isEmpty(wifiSsid) ? getText(R.string.wifi_disconnected).toString()
                    : String.format(getText(R.string.tip_connect).toString(), wifiSsid);
            deviceSelectDialog.setTipText(tip);
        }

        // The test reads wifiSsid when it runs, 2 s later. && binds tighter than ||, so the dialog
        // opens when the previous SSID was empty, or when the new one is non-empty and differs,
        // and only while AppUtils.getStatus() is 0. Examples: null to "\"Lab\"" opens it, "Lab" to
        // "Lab" does not, "Lab" to "Home" does.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 仅在SSID发生变化时显示设备选择框
                if ((TextUtils.isEmpty(previousSsid) || !TextUtils.isEmpty(wifiSsid) && !previousSsid.equals(wifiSsid))
                        && AppUtils.getStatus() == 0) {
                    showSelectDeviceDialog();
                }
            }
        }, 2000L);
    }

    /**
     * Handles an SSID and key read from an NFC tag. During first launch it only shows a notice
     * whose dismissal finishes the activity. Otherwise it checks the background-start setting and
     * the overlay, location and Wi-Fi-change permissions, and one long toast lists what is
     * missing; with all passed it stops a busy movie or camera session, refuses while a server
     * function is connected, or else stores the credentials and starts connecting.
     */
    @Override
    public void NFCReadSuccess(final String ssid, final String key) {
        //NFC扫描NFC卡片之后的回调
        boolean isFirstLaunch = SpUtils.getParam("is_first_launch", true);

        TFFLogUtil.e(TAG, "NFCReadSuccess : ssid = " + ssid + ", key = ***, is_first_launch = " + isFirstLaunch);
        if (isFirstLaunch) {
            // Marks the run as NFC-started, which holds back the search and Wi-Fi handling until
            // the activity is finished.
            firstLaunchByNfc = true;

            final IKnowDialog iKnowDialog = new IKnowDialog(this, R.style.dialogTheme);

            iKnowDialog.setOnDismissListener(new FinishOnDismiss(this));

            iKnowDialog.setMessage(getText(R.string.nfc_need_permission).toString());

            iKnowDialog.setIKnowListener(new DismissOnClick(this, iKnowDialog));

            iKnowDialog.show();

        } else {
            final String packageName = getPackageName();
            boolean autoStartAllowed = false;
            try {
                // Reflection reads a vendor setting for starting in the background; a return value
                // of 0 is treated as allowed.
                Class<?> clazz = Class.forName("android.miui.AppOpsUtils");
                Method method = clazz.getMethod("getApplicationAutoStart", new Class[]{Context.class, String.class});
                Object ret = method.invoke(null, new Object[]{this, packageName});
                autoStartAllowed = (((Integer) ret).intValue() == 0);
            } catch (Exception e) {
                // Any failure, including the class not existing on the device, counts as allowed,
                // so such devices are not held back by this check.
                e.printStackTrace();
                autoStartAllowed = true;
            }
            final int overlayPermission = GlobalData.checkHasCanDrawOverlaysPermission();
            final int fineLocationPermission = ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
            final int coarseLocationPermission = ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
            final int wifiStatePermission = ContextCompat.checkSelfPermission(this, "android.permission.CHANGE_WIFI_STATE");
            TFFLogUtil.e(TAG, "isBgStart = " + autoStartAllowed + ", f_permission =" + overlayPermission + ", permission1 = " + fineLocationPermission + ", permission3 = " + wifiStatePermission);
            // Four values decide whether to connect; coarseLocationPermission only adds text to
            // the message when one of them already fails.
            if (!autoStartAllowed || overlayPermission != 0 || fineLocationPermission != 0 || wifiStatePermission != 0) {
                final StringBuffer sb = new StringBuffer(getString(R.string.toast_permission_title) + " ");
                if (!autoStartAllowed) {
                    sb.append(getString(R.string.toast_permission_backgroundstart));
                }
                if (overlayPermission != 0) {
                    sb.append((autoStartAllowed ? "" : "、") + getString(R.string.toast_permission_alertwindow));
                }
                if (fineLocationPermission != 0) {
                    sb.append(((overlayPermission == 0) ? "" : "、") + getString(R.string.toast_permission_gps));
                }
                if (coarseLocationPermission != 0) {
                    sb.append(((fineLocationPermission == 0) ? "" : "、") + getString(R.string.toast_permission_wifilocation));
                }
                if (wifiStatePermission != 0) {
                    sb.append(((coarseLocationPermission == 0) ? "" : "、") + getString(R.string.toast_permission_wifistate));
                }
                Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
            } else {
                firstLaunchByNfc = false;
                // While a movie or camera session is busy, only a stop is sent with the
                // nfc_onemore_time toast and nothing is stored, so a connect needs another tag
                // read after the session ends.
                if (AppStatusManager.isCameraConnecting() ||
                        AppStatusManager.isCameraPlaying() ||
                        AppStatusManager.isMovieConnecting() ||
                        AppStatusManager.isMovieActive()) {
                    ClientApplication.getInstance().udpService.sendMovieStop();
                    showToast(this.getString(R.string.nfc_onemore_time));
                } else {
                    // Other screens are closed first, so this one stays in front for the connect
                    // steps.
                    AppUtils.finishOtherActivities(this);
                    // Changing network while a server function is connected or active is refused
                    // with a toast.
                    if (AppStatusManager.isServerConnected() || AppStatusManager.isServerActive()) {
                        showToast(this.getString(R.string.refuse_switch_wifi));
                    } else {
                        // Flag and credentials are set before startConnectSsid, because
                        // connectSsid, refreshDeviceTip and MOBILE_DEV_CONNECT_SUCCESS read them
                        // to select the default device and start mirroring without more input.
                        isConnectByNfc = true;
                        scanQrSsid = ssid;
                        scanQrPassword = key;
                        startConnectSsid();
                    }
                }
            }
        }
    }

    /**
     * Handles a tap on any grid item by comparing item.text with the localized label strings, so
     * these labels must match those used when the items are built. Mode changes go out as
     * DIALOG_CHANGE_MODE with arg1 the target (0 media, 1 image, 2 server screen, 3 document, 4
     * camera, 5 snapshot, 6 remote, 7 microphone) and arg2 the active function (1 mirror, 2
     * document, 3 server screen, 4 camera, 0 none).
     */
    public void onFuncModeClick(FuncMode item) {
        Message msg = Message.obtain();
        TFFLogUtil.e(TAG, "FuncModeClick enter, app status info, AppStatus=" + AppStatusManager.getStatusCode() + ", ip=" + AppStatusManager.getCurrentIp());

        int from_wnd_id = 0;
        if (AppStatusManager.isMirrorPlaying() || AppStatusManager.isMirrorConnecting()) {
            from_wnd_id = 1;
        } else if (AppStatusManager.isDocumentPlaying() || AppStatusManager.isDocumentConnecting()) {
            from_wnd_id = 2;
        } else if (AppStatusManager.isServerScreenPlaying() || AppStatusManager.isServerScreenConnecting()) {
            from_wnd_id = 3;
        } else if (AppStatusManager.isCameraPlaying() || AppStatusManager.isCameraConnecting()) {
            from_wnd_id = 4;
        }

        // Runs before the selected-IP test, so an incompatible receiver gets its tip on every tap;
        // clearing isTipedIncompatible lets the tip appear again.
        if (GlobalData.getIsIncompatible()) {
            GlobalData.isTipedIncompatible = false;
            HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, Integer.valueOf(0));
            return;
        }

        //未选IP则不向下执行
        String selectedIp = GlobalData.CURRENT_SELECTED_IP;

        // With no device chosen every item is ignored, the stop item included.
        if (TextUtils.isEmpty(selectedIp)) {
            return;
        }

        if (getText(R.string.start_screen).toString().equals(item.text) && item.state == 0) {
            if (GlobalData.getIsIncompatible()) {
                GlobalData.isTipedIncompatible = false;
                HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, Integer.valueOf(0));
                return;
            }

            // Only after refreshDeviceTip has shown a device list at full alpha; a dimmed grid
            // ignores the start item.
            if (screenProjectionGrid.getAlpha() == fullAlpha) {
                //播放电影时先停止电影再镜像
                if (AppStatusManager.isMovieActive() || AppStatusManager.isMovieConnecting()) {
                    // The movie is stopped first and mirroring waits for STOP_MOVIE, whose
                    // resumeMovieMirror(false) starts it; resumeMovieMirror(true) here changes
                    // nothing. If no stop comes within 10 s the runnable clears the flag first, so
                    // its own resumeMovieMirror(false) call does nothing.
                    showToast(R.string.movie2mirror);
                    movieMirrorPending = true;
                    resumeMovieMirror(true);
                    sendHandlerPostDelayed(new Runnable() {
                        public void run() {
                            movieMirrorPending = false;
                            resumeMovieMirror(false);
                        }
                    }, 10000L);
                    ClientApplication.getInstance().udpService.sendMovieStop();
                } else if (AppStatusManager.isStandby()) {
                    // From standby only; in any other state the tap has no effect. Without overlay
                    // permission the settings screen opens with code 1001, whose result leads
                    // straight to the screen-capture consent.
                    overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
                    if (overlayPermissionState == 0) {
                        readyToPlay();
                    } else {
                        requestOverlayPermission(1001);
                        Toast.makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (getText(R.string.stop_screen).toString().equals(item.text) && item.state == 1) {
            // Stop item (state 1): asks the receiver to end mirroring; this method leaves the
            // label as it is.
            ClientApplication.getInstance().udpService.sendMirrorStop();
        } else if (getText(R.string.function_media).toString().equals(item.text)) {
            // Media and image switch only while mirroring is playing or connecting; otherwise the
            // tap does nothing.
            if (AppStatusManager.isMirrorPlaying() || AppStatusManager.isMirrorConnecting()) {
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 0;
                msg.arg2 = from_wnd_id;
                HandlerManager.getInstance().sendMessage(msg);
            }
        } else if (getText(R.string.function_image).toString().equals(item.text)) {
            if (AppStatusManager.isMirrorPlaying() || AppStatusManager.isMirrorConnecting()) {
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 1;
                msg.arg2 = from_wnd_id;
                HandlerManager.getInstance().sendMessage(msg);
            }
        } else if (getText(R.string.function_server_screen).toString().equals(item.text)) {
            // The server-side modes switch only while a server session is connected or active.
            if (AppStatusManager.isServerConnected() || AppStatusManager.isServerActive()) {
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 2;
                msg.arg2 = from_wnd_id;
                HandlerManager.getInstance().sendMessage(msg);
            }
        } else if (getText(R.string.function_document).toString().equals(item.text)) {
            if (AppStatusManager.isServerConnected() || AppStatusManager.isServerActive()) {
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 3;
                msg.arg2 = from_wnd_id;
                HandlerManager.getInstance().sendMessage(msg);
            }
        } else if (getText(R.string.function_carema).toString().equals(item.text)) {
            if (AppStatusManager.isServerConnected() || AppStatusManager.isServerActive()) {
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 4;
                msg.arg2 = from_wnd_id;
                HandlerManager.getInstance().sendMessage(msg);
            }
        } else if (getText(R.string.function_server_snapshoot).toString().equals(item.text)) {
            if (AppStatusManager.isServerConnected() || AppStatusManager.isServerActive()) {
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 5;
                msg.arg2 = from_wnd_id;
                HandlerManager.getInstance().sendMessage(msg);
            }
        } else if (getText(R.string.function_remote).toString().equals(item.text)) {
            if (AppStatusManager.isServerConnected() || AppStatusManager.isServerActive()) {
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 6;
                msg.arg2 = from_wnd_id;
                HandlerManager.getInstance().sendMessage(msg);
            }
        } else if (getText(R.string.function_microphone).toString().equals(item.text)) {
            if (AppStatusManager.isServerConnected() || AppStatusManager.isServerActive()) {
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 7;
                msg.arg2 = from_wnd_id;
                HandlerManager.getInstance().sendMessage(msg);
            }
        } else if (getText(R.string.speech_tool).toString().equals(item.text)) {
            // 语音工具在此不做处理
        }
    }

    /**
     * On API 23 and later, when the app is not yet exempt from battery optimization, opens either
     * the system list of high-power apps, when DeviceUtils reports it supported, or the per-app
     * exemption request. Any exception, such as no activity for the intent, is only logged. Posted
     * 250 ms after onCreate and skipped for an NFC first launch.
     */
    public void requestIgnoreBatteryOptimization() {
        if (firstLaunchByNfc) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                Intent intent;
                if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    boolean f_xiaomi = false;
                    if (DeviceUtils.isHighPowerSupported()) {
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Names the settings activity directly by its flattened package/class
                        // string.
                        ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
                        intent.setComponent(cn);
                    } else {
                        f_xiaomi = Build.BRAND != null && Build.BRAND.toLowerCase().equals("xiaomi");
                        if (f_xiaomi) {
                            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                        } else {
                            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                        }
                    }

                    // Reached only while the app is not exempt, so after an exemption no launch
                    // opens anything here.
                    startActivity(intent);
                }
            } catch (Exception e) {
                TFFLogUtil.e("ex", e.getMessage());
            }
        }
    }

    /**
     * Outside first launch it also shuts the session down: the task moves back unless NFC started
     * the run, the receiver is told to stop everything and disconnect, the receiver and UdpService
     * are stopped, other activities close, and the process exits unless firstLaunchByNfc is set.
     */
    @Override
    public void finish() {
        LogS.e(TAG, "finish -- next onDestroy");

        // Cleared before the first-launch return, so no path leaves the application pointing at a
        // finishing activity.
        ClientApplication.getInstance().mainActivity = null;

        if (SpUtils.getParam("is_first_launch", true)) {
            super.finish();
            return;
        }

        if (!firstLaunchByNfc) {
            moveTaskToBack(true);
        }

        if (ClientApplication.getInstance().udpService != null) {
            // A stop-all goes out only while a function runs; the disconnect request is queued in
            // every case.
            if (!AppStatusManager.isStandby()) {
                ClientApplication.getInstance().udpService.sendStopAll(AppStatusManager.getCurrentIp());
            }
            ClientApplication.getInstance().udpService.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
        }
        // 停止广播服务,udp服务,清空状态数据 等
        if (ClientApplication.getInstance().udpService != null) {
            ClientApplication.getInstance().udpService.stopReceiver();
        }

        ClientApplication application = ClientApplication.getInstance();
        Intent intent = new Intent(application.getApplicationContext(), UdpService.class);
        // Stops the service that onCreate started.
        application.getApplicationContext().stopService(intent);

        AppUtils.finishOtherActivities(this);
        super.finish();

        if (!firstLaunchByNfc) {
            // System.exit ends the process right after super.finish, so onDestroy and any handler
            // work still queued may never run.
            System.exit(0);
        }
    }

    /**
     * Dispatches messages from the activity handler and HandlerManager on msg.what. Several cases
     * end by setting flag 1 on a lock singleton and calling notify on it, which wakes one thread
     * waiting on that object after the UI work here is done.
     */
    @Override
    public void handleMessages(Message msg, int what) {
        super.handleMessages(msg, what);
        switch (msg.what) {
            case What.STOP_MOVIE: {
                // Clears the play state and hides the progress bar, then lets a pending
                // movie-to-mirror request start mirroring.
                GlobalData.playAVEntity.init();
                if (screenFuncAdapter != null) {
                    screenFuncAdapter.setProgressVisibility(View.GONE);
                }
                resumeMovieMirror(false);

                // notify needs the object's monitor, so flag and notify run inside synchronized;
                // without it notify throws IllegalMonitorStateException.
                synchronized (StopLockObject.getInstance()) {
                    LogS.e(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
                    StopLockObject.getInstance().setLockFlag(1);
                    StopLockObject.getInstance().notify();
                }

                break;
            }

            // A timed-out request ends the mirror session and releases the thread waiting on
            // TimeoutLockObject.
            case What.REQUEST_TIMEOUT: {
                showToast(R.string.request_timeout);
                stopMirrorSession();

                synchronized (TimeoutLockObject.getInstance()) {
                    LogS.e(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
                    TimeoutLockObject.getInstance().setLockFlag(1);
                    TimeoutLockObject.getInstance().notify();
                }

                break;
            }

            // The worker's timeout shows whatever number of devices was found so far.
            case What.GET_DEVICE_LIST_TIMEOUT_BY_THREAD: {
                TFFLogUtil.e(TAG, "GET_DEVICE_LIST_TIMEOUT_BY_THREAD call showTipContent()");
                refreshDeviceTipByCount(GlobalData.getDeviceSize());
                break;
            }

            // A lost receiver closes the other screens and returns the start item to its start
            // label.
            case What.MSG_DEV_DISCONNECTED: {
                LogS.e(TAG, "deal case What.MSG_DEV_DISCONNECTED , finish other activities !");
                AppUtils.finishOtherActivities(this);
                refreshScreenSharedUi(2);
                break;
            }

            // Confirms mirroring: with the status still mirroring the item switches to stop,
            // otherwise it returns to start.
            case What.MASTERCTL_CALL_MIRROR: { // 投屏成功
                if (AppStatusManager.isMirrorPlaying() || AppStatusManager.isMirrorConnecting()) {
                    clearToast();
                    showToast(R.string.touping_success);
                    refreshScreenSharedUi(1);
                } else {
                    refreshScreenSharedUi(2);
                }
                break;
            }

            // msg.obj must be an Integer position; the bar hides when it reaches posend, for
            // example pos 300 of posend 300.
            case What.UPDATE_POS_UI: { // 播放进度
                if (screenFuncAdapter != null) {
                    screenFuncAdapter.setProgressVisibility(View.VISIBLE);
                    screenFuncAdapter.setMaxProgress(GlobalData.playAVEntity.posend);
                    GlobalData.playAVEntity.pos = (int) msg.obj;
                    screenFuncAdapter.setProgress(GlobalData.playAVEntity.pos);
                    if (GlobalData.playAVEntity.pos == GlobalData.playAVEntity.posend) {
                        screenFuncAdapter.setProgressVisibility(View.GONE);
                    }
                }
                break;
            }

            // The PIN was accepted; mirroring starts only if this screen is in front.
            case What.PIN_CODE_INPUT_OK: {
                TFFLogUtil.e(TAG, "handleMessage PIN_CODE_INPUT_OK , isInFront = " + isInFront);
                if (isInFront) {
                    startMirrorSession();
                }
                break;
            }

            case What.PIN_CODE_INPUT_ERROR: {
                TFFLogUtil.e(TAG, "handleMessage PIN_CODE_INPUT_ERROR , isInFront = " + isInFront);
                if (isInFront) {
                    showToast(R.string.pincode_input_error);
                }
                break;
            }

            // Example: play sent 300 ms ago with a receiver type other than 0 gives a 700 ms
            // delay; with type 0, or after 1000 ms, the toast runs at once. The waiting thread is
            // released right away, not after the toast.
            case What.START_MIRROR: {
                LogS.d("MainActivity -- startScreencap--");
                long deltaMs = System.currentTimeMillis() - lastPlayTime;
                long delayMs = 0;
                if (deltaMs <= mirrorDelayMs && GlobalData.getReceiverType() != 0) {
                    delayMs = mirrorDelayMs - deltaMs;
                }
                sendHandlerPostDelayed(new ShowToastTask(this), delayMs);

                synchronized (PlayLockObject.getInstance()) {
                    LogS.e(TAG, TAG + " handleMessages() case What.START_MIRROR");
                    PlayLockObject.getInstance().setLockFlag(1);
                    PlayLockObject.getInstance().notify();
                }
                break;
            }

            case What.STOP_MIRROR: {
                stopMirrorSession();

                synchronized (StopLockObject.getInstance()) {
                    LogS.e(TAG, TAG + " handleMessages() case What.STOP_MIRROR");
                    StopLockObject.getInstance().setLockFlag(1);
                    StopLockObject.getInstance().notify();
                }
                break;
            }

            // Arrives 20 s after connectSsid unless onWifiConnected removed it first; the SSID
            // check then decides success or failure.
            case What.MOBILE_DEV_WIFI_CONNECT_TIMEOUT: {
                LogS.e(TAG, "case What.MOBILE_DEV_WIFI_CONNECT_TIMEOUT:");
                if (deviceSelectDialog != null) {
                    deviceSelectDialog.hideWaitingView();
                }
                checkTargetWifiState();
                break;
            }

            // Tag 1 marks this loading dialog; when it is dismissed, loadingDialogOnDismiss sets
            // AppUtils.appState to 1.
            case What.MOBILE_DEV_CONNECT_LOADING: {
                LogS.e(TAG, "deal case What.MOBILE_DEV_CONNECT_LOADING, tag=" + 1);
                showProgressDialog(R.string.mobile_dev_connect_loading, 1);
                break;
            }

            case What.MOBILE_DEV_CONNECT_FAILED2: {
                LogS.e(TAG, "deal case What.MOBILE_DEV_CONNECT_FAILED2");
                break;
            }

            // arg1 1 shows the plain failure toast, 2 the PIN error with it, any other value none.
            // The selection and NFC flag are cleared in every case.
            case What.MOBILE_DEV_CONNECT_FAILED: {
                cancelProgressDialog();
                if (msg.arg1 == 1) {
                    showToast(R.string.mobile_dev_connect_failed);
                } else if (msg.arg1 == 2) {
                    showToast(getString(R.string.pincode_input_error) + ", " + getString(R.string.mobile_dev_connect_failed));
                }

                GlobalData.setCurrentSelectedIp(null);
                isConnectByNfc = false;
                String ip = msg.obj + "";
                LogS.e(TAG, "deal case What.MOBILE_DEV_CONNECT_FAILED temp_ip = " + ip);
                // msg.obj as text ("null" when absent) must be a valid IPv4 address before the
                // device list is touched.
                if (!AppUtils.isValidIpv4(ip)) {
                    LogS.e(TAG, "deal case What.MOBILE_DEV_CONNECT_FAILED break, isIPv4Address=false");
                    break;
                }

                // The list is cleared only once the connect-loading dialog has been dismissed
                // (appState 1).
                int beforeAppState = AppUtils.appState;
                if (beforeAppState == 1) {
                    deviceList.clear();
                    GlobalData.clearDevices();
                    refreshDeviceTipByCount(0);
                    AppUtils.syncMonitor(0);
                    refreshScreenSharedUi(2);
                }
                break;
            }

            // Selects the device only when msg.obj is a valid IPv4 address; the tip then names
            // whatever is selected, which otherwise is the old selection. With arg1 1 the loading
            // dialog closes with a success toast.
            case What.MOBILE_DEV_CONNECT_SUCCESS: {
                String ip = msg.obj + "";
                LogS.e(TAG, "deal case What.MOBILE_DEV_CONNECT_SUCCESS GlobalData.CURRENT_SELECTED_IP = " + GlobalData.CURRENT_SELECTED_IP + ", temp_ip = " + ip);
                if (AppUtils.isValidIpv4(ip)) {
                    GlobalData.setCurrentSelectedIp(ip);
                    refreshFuncModes();
                    deviceList.clear();
                    deviceList.addAll(GlobalData.getDevices());
                }

                String deviceName = GlobalData.getDeviceName(GlobalData.CURRENT_SELECTED_IP);
                deviceTipText.setText(String.format(getText(R.string.tip_connect_device).toString(), deviceName));

                if (msg.arg1 == 1) {
                    cancelProgressDialog();
                    showToast(R.string.mobile_dev_connect_success);
                }

                if (deviceSelectDialog != null && deviceSelectDialog.isShowing()) {
                    deviceSelectDialog.showDevices(deviceList, GlobalData.CURRENT_SELECTED_IP, 1);
                }

                AppUtils.syncMonitor(0);

                final boolean isFirstLaunch = SpUtils.getParam("is_first_launch", true);
                LogS.e(TAG, "deal case What.MOBILE_DEV_CONNECT_SUCCESS isConnectByNFC = " + isConnectByNfc + ", is_first_launch = " + isFirstLaunch);
                // For an NFC connect outside first launch, mirroring starts 1 s later, after the
                // device dialog closes and the overlay permission is checked.
                if (isConnectByNfc && !isFirstLaunch) {
                    //NFC连接上后直接投屏
                    sendHandlerPostDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceSelectDialog != null && deviceSelectDialog.isShowing()) {
                                deviceSelectDialog.dismiss();
                            }

                            overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
                            if (overlayPermissionState == 0) {
                                readyToPlay();
                            } else {
                                requestOverlayPermission(1001);
                                Toast.makeText(MainActivityNew.this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
                            }

                            isConnectByNfc = false;
                        }
                    }, 1000l);
                }
                break;
            }

            // Drops every device and the selection and resets the tip, start item and grids.
            case What.MOBILE_DEV_CONNECT_CLEAR: {
                LogS.e(TAG, "deal case What.MOBILE_DEV_CONNECT_CLEAR");
                deviceList.clear();
                GlobalData.clearDevices();
                GlobalData.setCurrentSelectedIp(null);
                refreshDeviceTipByCount(0);
                refreshScreenSharedUi(2);
                refreshFuncModes();
                if (deviceSelectDialog != null && deviceSelectDialog.isShowing()) {
                    deviceSelectDialog.dismiss();
                }
                cancelProgressDialog();
                break;
            }

            case What.REFRESH_FUNC_MODES_UI: { // 刷新功能列表
                refreshFuncModes();
                if (screenFuncAdapter != null) {
                    screenFuncAdapter.setProgressVisibility(View.GONE);
                }
                break;
            }

            // Ignored without Wi-Fi or when the chosen device is already selected. Otherwise any
            // running function is stopped, the old link is closed and reset toward the new IP, and
            // the new device is connected according to its compatibleId.
            case What.DIALOG_SWITCH_DEVICE: { // 切换设备
                if (!isWifiConnected) {
                    break;
                }

                DeviceInfo device = (DeviceInfo) msg.obj;
                String ip = device.ip;
                byte cid = device.compatibleId;

                if (!ip.equals(GlobalData.CURRENT_SELECTED_IP)) {
                    GlobalData.isTipedIncompatible = false;
                    if (ClientApplication.getInstance().udpService != null) {
                        if (!AppStatusManager.isStandby()) {
                            ClientApplication.getInstance().udpService.sendStopAll(AppStatusManager.getCurrentIp());
                            stopMirrorSession();
                        }

                        ClientApplication.getInstance().udpService.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
                    }
                    // count is reset under its lock; refreshFuncModes shows the count-based remote
                    // and speech items only when it is 1.
                    AppUtils.countLock.lock();
                    AppUtils.count = 0;
                    AppUtils.countLock.unlock();
                    refreshScreenSharedUi(2);

                    Log.i(TAG, "case What.DIALOG_SWITCH_DEVICE: releaseOldConnect() ip=" + GlobalData.CURRENT_SELECTED_IP);
                    ClientApplication.getInstance().udpService.resetConnectToIp(GlobalData.CURRENT_SELECTED_IP, ip);
                    refreshFuncModes();
                    // compatibleId decides how to connect: 6 and up opens TCP, 5 sends a connect
                    // that needs a reply, and below 5 the IP is selected here and a connect is
                    // queued. For 5 and up, selection is left to MOBILE_DEV_CONNECT_SUCCESS. The
                    // same rule is used in refreshDeviceTip and connectSsid.
                    if (cid >= 6) {
                        ClientApplication.getInstance().udpService.connectTcp(ip, "");
                    } else if (cid >= 5) {
                        ClientApplication.getInstance().udpService.sendConnectNeedReply(ip, 1);
                    } else {
                        GlobalData.setCurrentSelectedIp(ip);
                        ClientApplication.getInstance().udpService.queueConnectRequest(ip);
                    }
                }
                break;
            }

            // Both delayed codes share this case, so removing the plain one before sending the
            // tips one leaves a single search. In status 0 a new search starts; in status 1 the
            // known devices are shown.
            case What.MSG_GET_DEVICE_LIST_DELAYED:
            case What.MSG_GET_DEVICE_LIST_DELAYED_NEED_TIPS: {
                TFFLogUtil.e(TAG, "case What.MSG_GET_DEVICE_LIST_DELAYED or _NEED_TIPS");
                if (firstLaunchByNfc) {
                    return;
                }

                int beforeAppState = AppUtils.getStatus();
                if (beforeAppState == 0) {
                    ClientApplication.getInstance().udpService.startBackgroundTasks();
                    refreshDeviceTip(TipStatus.SEARCHING);
                    waitingDeviceList = true;
                } else if (1 == beforeAppState) {
                    refreshDeviceTip(TipStatus.DEVICES);
                }
                break;
            }

            // A manual refresh sent from the device tip; it does nothing while udpService is null.
            case What.GET_DEVICE_LIST: {
                if (ClientApplication.getInstance().udpService != null) {
                    TFFLogUtil.e("broadcast_debug", "case What.GET_DEVICE_LIST before call udpService.getDeviceList()");
                    ClientApplication.getInstance().udpService.startBackgroundTasks();
                    refreshDeviceTip(TipStatus.SEARCHING);
                    waitingDeviceList = true;
                }
                break;
            }

            // Also clears the thread-timeout marker, so the search counts as finished.
            case What.GET_DEVICE_LIST_OK: { // 设备列表获取完成
                if (1 == refreshDeviceConfigFlag) {
                    refreshDeviceConfigFlag = 0;
                    showToast(R.string.refresh_device_config);
                }
                GlobalData.isGetDeviceTimeoutByThread = false;
                waitingDeviceList = false;
                refreshDeviceTipByCount(GlobalData.getDeviceSize());
                break;
            }

            // Acts only while a search is pending, so it cannot overwrite the result of a finished
            // search.
            case What.GET_DEVICE_LIST_TIMEOUT: { // 设备列表获取超时
                if (waitingDeviceList) {
                    waitingDeviceList = false;
                    refreshDeviceTipByCount(GlobalData.getDeviceSize());
                    TFFLogUtil.e(TAG, "---- Get device list timeout ----");
                    if (1 == refreshDeviceConfigFlag) {
                        refreshDeviceConfigFlag = 0;
                        showToast(R.string.refresh_device_config);
                    }
                }
                break;
            }

            case What.APP_UPDATE_SUCCESS: {
                showToast(getResources().getString(R.string.app_update_success));
                break;
            }

            case What.APP_UPDATE_FAILED: {
                showToast(getResources().getString(R.string.app_update_failed));
                break;
            }

            // isClickedCheckUpdate ties the "no update" and "network unusable" toasts below to a
            // check the user asked for; an update tip ends that check without a toast here.
            case What.APP_HAS_UPDATE_TIPS: {
                GlobalData.isClickedCheckUpdate = false;
                break;
            }

            case What.APP_UPDATE_NO_TIPS: {
                if (GlobalData.isClickedCheckUpdate) {
                    GlobalData.isClickedCheckUpdate = false;
                    showToast(getString(R.string.updtae_no));
                }
                break;
            }

            case What.NETWORK_CANT_USE: {
                if (GlobalData.isClickedCheckUpdate) {
                    GlobalData.isClickedCheckUpdate = false;
                    showToast(getString(R.string.network_cant_use));
                }
                break;
            }
        }

    }

    /**
     * 网络切换变化回调函数
     *
     * @param isConnected 网络是否连接
     */
    @Override
    protected void networkChanged(boolean isConnected) {
        // Connected: location permission is requested with 1001 when missing; with it granted,
        // onWifiConnected runs once overlay permission is granted, else overlay settings open with
        // 1003. Either way a device search is scheduled at once. Disconnected: SSID, devices and
        // selection are dropped and the tip shows UNCONNECTED.
        super.networkChanged(isConnected);
        // 在首次暂未使用的情况下，不发起UDP请求
        if (firstLaunchByNfc) {
            return;
        }
        if (SpUtils.getParam("is_first_launch", true)) {
            return;
        }

        // During an NFC connect the dialog keeps its own waiting view, so the searching state is
        // not pushed to it.
        if (deviceSelectDialog !=null && deviceSelectDialog.isShowing() && !isConnectByNfc) {
            deviceSelectDialog.setSearching( isConnected );
        }

        if (isConnected) {
            int permission = ActivityCompat.checkSelfPermission(MainActivityNew.this, "android.permission.ACCESS_FINE_LOCATION");
            //权限尚未获取到

            if (permission != PackageManager.PERMISSION_GRANTED) {
                LogS.e("We don't have permission so prompt the user");
                ActivityCompat.requestPermissions(this, locationPermissions, 1001);
            } else {
                LogS.e("We have permission so try again");
                overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
                if (overlayPermissionState == 0) {
                    onWifiConnected();
                } else {
                    requestOverlayPermission(1003);
                }
            }

            TFFLogUtil.e(TAG, "networkChanged() before call sendHandlerEmptyMessage(What.GET_DEVICE_LIST) isWifiConnected=" + isConnected);
            TFFLogUtil.e("broadcast_debug", "before call MSG_GET_DEVICE_LIST_DELAYED_NEED_TIPS by networkChanged() isWifiConnected=" + isConnected);
            // A pending plain delayed search is removed and the tips variant sent with delay 0;
            // handleMessages treats both codes alike.
            handler.removeMessages(What.MSG_GET_DEVICE_LIST_DELAYED);
            handler.sendEmptyMessageDelayed(What.MSG_GET_DEVICE_LIST_DELAYED_NEED_TIPS, 0);
        } else {
            TFFLogUtil.e(TAG, "dosthWhenWifiDisconnected() set wifi_ssid=null, who=" + LogS.whoCalledMe(2));
            wifiSsid = null;
            GlobalData.CURRENT_WIFI_SSID = null;

            deviceList.clear();
            GlobalData.clearDevices();
            GlobalData.setCurrentSelectedIp(null);
            refreshDeviceTip(TipStatus.UNCONNECTED);
        }
    }

    /**
     * Order matters: mainActivity and NFC are set before the layout, UdpService is started, views
     * and listeners are bound, the three base screen items and both adapters exist before
     * refreshScreenSharedUi uses them, a wake lock is taken, and the device search and battery
     * request are posted for 1 s and 250 ms later.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        LogS.d();
        super.onCreate(savedInstanceState);
        float ds = getResources().getDimension(R.dimen.xbase);
        float ys = getResources().getDimension(R.dimen.ybase);
        TFFLogUtil.e(TAG, "res-values:xbase=" + ds + ",ybase=" + ys);
        ByteUtils.testBufferOrder();
        ClientApplication.getInstance().mainActivity = this;
        nfcUtils.init(this, MainActivityNew.class);
        nfcUtils.setCallBack(this);

        setContentView(R.layout.activity_main_new);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent serviceIntent = new Intent(this, UdpService.class);
        // 启动Service
        startService(serviceIntent);

        backImageView = (ImageView) findViewById(R.id.back_imageView);
        backTextView = (TextView) findViewById(R.id.back_textView);
        backImageView.setVisibility(View.GONE);
        backTextView.setVisibility(View.VISIBLE);
        backTextView.setOnClickListener(this);

        titleTextView = (TextView) findViewById(R.id.title_textView);
        connectWifiLayout = (LinearLayout) findViewById(R.id.ll_layout_connect_wifi);
        intelligentConnectText = (TextView) findViewById(R.id.txt_intelligent_connect_wifi);
        scanConnectText = (TextView) findViewById(R.id.txt_scan_connect_wifi);

        scanConnectText.setOnClickListener(this);
        // Intelligent connect is enabled only on API 29 and later; onResume applies the same rule
        // again.
        intelligentConnectText.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        intelligentConnectText.setOnClickListener(this);
        titleTextView.setText(R.string.app_name);

        settingImageView = (ImageView) findViewById(R.id.setting_imageView);
        settingImageView.setVisibility(View.VISIBLE);

        deviceTipLayout = (RelativeLayout) findViewById(R.id.rl_device_tip);
        arrowImageView = (ImageView) findViewById(R.id.iv_arrow);
        deviceTipText = (TextView) findViewById(R.id.tv_device_tip);
        tipClickText = (TextView) findViewById(R.id.tv_tip_click);
        screenProjectionGrid = (GridView) findViewById(R.id.screen_projection_function_gridView);
        mediaFuncGrid = (GridView) findViewById(R.id.screen_media_function_gridView);

        settingImageView.setOnClickListener(this);
        deviceTipLayout.setOnClickListener(this);
        deviceTipText.setOnClickListener(this);
        tipClickText.setOnClickListener(this);

        // Kept as a field so refreshScreenSharedUi and refreshFuncModes reuse this exact object.
        startScreenMode = new FuncMode(getText(R.string.start_screen).toString(), R.drawable.bg_function_start_screen_normal);
        screenFuncModes.add(startScreenMode);
        screenFuncModes.add(new FuncMode(getText(R.string.function_media).toString(), R.drawable.bg_function_audio_video));
        screenFuncModes.add(new FuncMode(getText(R.string.function_image).toString(), R.drawable.bg_function_photo));

        screenFuncAdapter = new FunctionItemAdapter(this, screenFuncModes, R.layout.item_function);
        screenFuncAdapter.setCallback(this);

        mediaFuncAdapter = new FunctionItemAdapter(this, mediaFuncModes, R.layout.item_function);
        mediaFuncAdapter.setCallback(this);

        screenProjectionGrid.setAdapter(screenFuncAdapter);
        mediaFuncGrid.setAdapter(mediaFuncAdapter);

        // Needs startScreenMode and screenFuncAdapter, so it must come after both are set.
        refreshScreenSharedUi(2);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while held; it is acquired without a
        // timeout and released in onDestroy.
        if (powerManager == null || wakeLock == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "socketServer");
        }
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                TFFLogUtil.e("hb_test", "onCreate() CALL mWakeLock.acquire()");
            }
        }

        TFFLogUtil.e("broadcast_debug", "before call MSG_GET_DEVICE_LIST_DELAYED by onCreate()");
        // handler must have been set by initHandler by this point, or this call throws
        // NullPointerException.
        handler.removeMessages(What.MSG_GET_DEVICE_LIST_DELAYED);
        handler.sendEmptyMessageDelayed(What.MSG_GET_DEVICE_LIST_DELAYED, 1000l);

        sendHandlerPostDelayed(new Runnable() {
            @Override
            public void run() {
                requestIgnoreBatteryOptimization();
            }
        }, 250l);
    }

    /**
     * Releases the wake lock taken in onCreate, drops the application's reference, and outside
     * first launch ends the NFC first-launch state.
     */
    @Override
    protected void onDestroy() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        ClientApplication.getInstance().mainActivity = null;
        super.onDestroy();

        boolean isFirstLaunch = SpUtils.getParam("is_first_launch", true);
        if (isFirstLaunch) {
            return;
        }
        firstLaunchByNfc = false;
        LogS.e("onDestroy");
    }

    /**
     * Parses scanned text into target credentials and a result code: 0 means usable and starts the
     * connect; 1 is an unknown or empty format, 2 a router code without usable SSID, 3 a qc=2
     * code. Non-zero codes go to QrCodeErrorDialog.showStatus with the text, and the credentials
     * are cleared again.
     */
    private void dealWithQrResult(final String url) {
        showProgressDialog();
        scanQrSsid = null;
        scanQrPassword = null;
        //以新的标准格式去解析
        int resultCode = 1;
        // Three layouts are tried in order: parameters with qc, parameters ssid and pwd, then a
        // text starting with "WIFI:".
        Map<String, String> paramsMap = DeviceUtils.parseQueryParams(url);
        Log.i(TAG, "dealWithQRResult() result=" + url + ", params=" + paramsMap);
        if (paramsMap.containsKey("qc")) {
            // A qc value that is not a decimal integer makes Integer.valueOf throw
            // NumberFormatException, which is not caught here.
            int qrCode = Integer.valueOf(paramsMap.get("qc")).intValue();
            if (qrCode == 1) {  //连接路由器
                // "n" is checked before "s", and both need "p"; an empty SSID under either key
                // gives code 2.
                if (paramsMap.containsKey("n") && paramsMap.containsKey("p")) {
                    resultCode = 0;
                    scanQrSsid = paramsMap.get("n");

                    try {
                        // The whole text was already URL-decoded once in onActivityResult. The "n"
                        // value gets a second decode (kept as it is when a stray '%' makes that
                        // impossible); "s" and "ssid" do not.
                        scanQrSsid = URLDecoder.decode(scanQrSsid, "utf-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    scanQrPassword = paramsMap.get("p");
                    if (TextUtils.isEmpty(scanQrSsid)) {
                        resultCode = 2;
                    }
                    Log.i(TAG, "dealWithQRResult() n&p ssid=" + scanQrSsid + ", pwd=***, resultCode=" + resultCode);
                } else if (paramsMap.containsKey("s") && paramsMap.containsKey("p")) {
                    resultCode = 0;
                    scanQrSsid = paramsMap.get("s");
                    scanQrPassword = paramsMap.get("p");
                    if (TextUtils.isEmpty(scanQrSsid)) {
                        resultCode = 2;
                    }
                    Log.i(TAG, "dealWithQRResult() s&p ssid=" + scanQrSsid + ", pwd=***, resultCode=" + resultCode);
                } else {
                    resultCode = 2;
                    Log.i(TAG, "dealWithQRResult() qc=1, unknown resultCode=" + resultCode);
                }
            } else if (qrCode == 2) {
                // qc=2 is reported as code 3 without reading credentials; any other qc keeps code
                // 1.
                resultCode = 3;
                Log.i(TAG, "dealWithQRResult() qc=2, unknown resultCode=" + resultCode);
            } else {
                Log.i(TAG, "dealWithQRResult() qc=else, unknown resultCode=" + resultCode);
            }
        } else if (paramsMap.containsKey("ssid") && paramsMap.containsKey("pwd")) {
            //兼容旧版格式,只取SSID和PASSWORD
            scanQrSsid = paramsMap.get("ssid");
            scanQrPassword = paramsMap.get("pwd");
            // The legacy layout reports an empty SSID as code 1, not 2.
            resultCode = TextUtils.isEmpty(scanQrSsid) ? 1 : 0;

            Log.i(TAG, "dealWithQRResult() old ssid=" + scanQrSsid + ", pwd=***, resultCode=" + resultCode);
        } else {
            Log.i(TAG, "dealWithQRResult() before call parseStandardWiFiQR() result=" + url);
            //再尝试标准的wifi格式
            if (TextUtils.isEmpty(url)) {
                resultCode = 1;
                TFFLogUtil.e(TAG, "parseStandardWiFiQR() failed_1, url=" + url);
            } else if (url.startsWith("WIFI:")) {
                // Example "WIFI:T:WPA;S:Lab;P:pw1;;": "S:" sits at 11, so the SSID runs from 13 to
                // the ';' at 16, giving "Lab"; the first "P:" (the P in WPA is followed by 'A')
                // gives "pw1". A missing key yields -1 + 2 = 1, which fails the "> 2" test.
                int index_S = url.indexOf("S:") + 2;
                int end_S = url.indexOf(";", index_S);
                int index_P = url.indexOf("P:") + 2;
                int end_P = url.indexOf(";", index_P);

                // index_S equal to end_S, as in "S:;", passes and yields an empty SSID with code
                // 0.
                if (index_S > 2 && index_S <= end_S && index_P > 2 && index_P <= end_P) {
                    resultCode = 0;
                    scanQrSsid = url.substring(index_S, end_S);
                    scanQrPassword = url.substring(index_P, end_P);
                    TFFLogUtil.e(TAG, "parseStandardWiFiQR() ok, url=" + url + ", ssid=" + scanQrSsid + ", pwd=***");
                } else {
                    resultCode = 1;
                    TFFLogUtil.e(TAG, "parseStandardWiFiQR() failed_3, url=" + url + ",index_S=" + index_S + ",end_S=" + end_S + ",index_P=" + index_P + ",end_P=" + end_P);
                }
            } else {
                resultCode = 1;
                TFFLogUtil.e(TAG, "parseStandardWiFiQR() failed_2, url=" + url);
            }

            Log.i(TAG, "dealWithQRResult() after call parseStandardWiFiQR() resultCode=" + resultCode);
        }

        // The progress dialog closes on both branches before any follow-up UI.
        if (resultCode == 0) {
            cancelProgressDialog();
            startConnectSsid();
        } else {
            cancelProgressDialog();
            // Created once and reused; its cancel and dismiss listeners are the same helper
            // classes as the Wi-Fi info dialog's.
            if (qrResultDialog == null) {
                qrResultDialog = new QrCodeErrorDialog(this);
                qrResultDialog.setOnCancelListener(new DialogReshowOnCancel(this));
                qrResultDialog.setOnDismissListener(new DialogReshowOnDismiss(this));
            }

            qrResultDialog.showStatus(resultCode, url);
            if (!qrResultDialog.isShowing()) {
                qrResultDialog.show();
            }

            if (deviceSelectDialog != null && deviceSelectDialog.isShowing()) {
                deviceSelectDialog.dismiss();
            }

            //复位
            scanQrSsid = null;
            scanQrPassword = null;
        }
    }

    /**
     * 获取wifi的ssid
     */
    public static String getWifiSsid(Context context) {
        // Returns the current SSID, or "NULL" when none can be read. Its form depends on platform
        // level: API 27 reads the active network's extra info with quotes removed; API 29 and
        // later return WifiInfo.getSSID as is, quotes included; API 28 and 19 to 26 strip the
        // quotes; levels below 19 keep them. Callers therefore compare against both "\"name\"" and
        // "name".
        String ssid = null;
        TFFLogUtil.e(TAG, "getWIFISSID() enter. who=" + LogS.whoCalledMe(2));

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A disabled network location provider, or no LocationManager, triggers the gps_unable
        // toast; the SSID is still read afterwards.
        boolean locationDisabled = locationManager == null || !locationManager.isProviderEnabled("network");
        if (locationDisabled) {
            // uptimeMillis limits the toast to one per 5000 ms; a call 3 s after the last toast
            // shows nothing.
            if (SystemClock.uptimeMillis() - lastGpsToastTime > 5000L) {
                lastGpsToastTime = SystemClock.uptimeMillis();
                Toast.makeText(context, context.getString(R.string.gps_unable), Toast.LENGTH_SHORT).show();
            }
        }

        WifiInfo curWifiInfo = null;

        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.O) && Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                TFFLogUtil.e(TAG, "getWIFISSID() SDK_INT==27");
                ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                assert connManager != null;
                NetworkInfo netInfo = connManager.getActiveNetworkInfo();

                // With no connected active network or no extra info, ssid stays null and becomes
                // "NULL".
                if (netInfo != null && netInfo.isConnected()
                        && netInfo.getExtraInfo() != null) {
                    String extra_ssid = netInfo.getExtraInfo();
                    extra_ssid = extra_ssid.replace("\"", "");
                    ssid = extra_ssid;
                }

            } else {
                TFFLogUtil.e(TAG, "getWIFISSID() SDK_INT(else)==" + Build.VERSION.SDK_INT);
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                curWifiInfo = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
                if (curWifiInfo != null) {
                    ssid = curWifiInfo.getSSID();
                }
            }
        } else {
            TFFLogUtil.e(TAG, "getWIFISSID() SDK_INT<=26 || SDK_INT==28, SDK_INT=" + Build.VERSION.SDK_INT);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            curWifiInfo = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                if (curWifiInfo != null) {
                    String oldName = curWifiInfo.getSSID();
                    ssid = oldName.replace("\"", "");

                }
            } else {
                if (curWifiInfo != null) {
                    ssid = curWifiInfo.getSSID();
                }
            }
        }

        // "NULL" 表示没连接任何网络
        if (ssid == null) ssid = "NULL";
        TFFLogUtil.e(TAG, "getWIFISSID() exit, ssid=" + ssid);
        return ssid;
    }

    /**
     * 获取第pos位二进制数的值
     */
    public static byte getBitOfByte(byte b, int pos) {
        // Returns bit pos of b, 0 or 1, and 0 for pos outside 0..7. The shift sign-extends a
        // negative byte, but masking with 1 keeps only the wanted bit: for 0x26 (0010 0110) pos 5
        // gives 1 and pos 3 gives 0, and for (byte) 0x80 pos 7 gives 1.
        byte outOfRange = (byte) ((pos > 7 || pos < 0) ? 1 : 0);
        if (outOfRange != 0) {
            return 0;
        }

        return (byte) ((b >> pos) & 0x1);
    }

    /**
     * Prepares Wi-Fi for connectSsid. On API 29 and later, Wi-Fi that is off is not switched on:
     * cannot_open_wifi shows and nothing else happens. Without CHANGE_WIFI_STATE the permission is
     * requested with code 1002, unless the platform wants a rationale shown, in which case nothing
     * happens. With it, Wi-Fi is switched on with wifiOpenTime set, or connectSsidAfterWifiOpen
     * runs at once.
     */
    private void startConnectSsid() {
        if (wifiAdmin == null) {
            wifiAdmin = new WifiAdmin(this);
        }
        int wifi_state = wifiAdmin.checkState();
        if (wifi_state != WifiManager.WIFI_STATE_ENABLED) {
            TFFLogUtil.e(TAG, "startConnectSsid() to openWifi() by wifiAdmin.checkState()=" + wifi_state + ", android version = " + Build.VERSION.SDK_INT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Toast.makeText(this, getString(R.string.cannot_open_wifi), Toast.LENGTH_LONG).show();
                return;
            }
        }

        int wifiGrantedState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CHANGE_WIFI_STATE);
        Log.d(TAG, "checkChangeWifiPermission wifiGrantedState = " + wifiGrantedState);
        if (wifiGrantedState != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CHANGE_WIFI_STATE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CHANGE_WIFI_STATE},
                        1002);
            }
        } else {
            if (wifi_state != WifiManager.WIFI_STATE_ENABLED) {
                TFFLogUtil.e(TAG, "startConnectSsid() to openWifi() by wifiAdmin.checkState()=" + wifi_state + ", android version = " + Build.VERSION.SDK_INT);
                wifiAdmin.openWifi();
                // Outside first launch, wifiOn calls connectSsid only while a target is set and
                // wifiOpenTime is above 0.
                wifiOpenTime = SystemClock.uptimeMillis();
            } else {
                TFFLogUtil.e(TAG, "startConnectSsid() to connectSsid() by wifiAdmin.checkState()=" + wifi_state);
                connectSsidAfterWifiOpen();
            }
        }
    }

    /**
     * Sets the start item for a mirroring state: 0 (play requested) and 2 (idle) show the start
     * label with state 0, 1 (mirroring) shows the stop label with state 1 and focus; other values
     * change nothing. Only 1 and 2 call resumeMovieMirror(false), which can start a pending
     * movie-to-mirror request; 0 passes true, which leaves it pending.
     */
    void refreshScreenSharedUi(int op) {
        LogS.d("refreshScreenSharedUi state=" + op);
        switch (op) {
            case 0: {
                startScreenMode.isFocus = false;
                startScreenMode.text = getText(R.string.start_screen).toString();
                startScreenMode.state = 0;
                screenFuncAdapter.notifyDataSetChanged();
                resumeMovieMirror(true);
                break;
            }

            case 1: {
                resumeMovieMirror(false);
                startScreenMode.isFocus = true;
                startScreenMode.text = getText(R.string.stop_screen).toString();
                startScreenMode.state = 1;
                screenFuncAdapter.notifyDataSetChanged();
                break;
            }

            case 2: {
                resumeMovieMirror(false);
                startScreenMode.isFocus = false;
                startScreenMode.text = getText(R.string.start_screen).toString();
                startScreenMode.state = 0;
                screenFuncAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Brings the device tip and grids in line with a TipStatus. Synchronized on the activity, so
     * two calls of this method cannot run at the same time. After the switch, an open device
     * dialog is reshown with the new list at most every 2 s, except during an NFC connect or when
     * the app status is not 0.
     */
    private synchronized void refreshDeviceTip(TipStatus status) {
        switch (status) {
            case UNCONNECTED:
            case NODEVICE:
                // No device and no connection are handled alike: devices and selection are dropped
                // and the grids dimmed.
                deviceList.clear();
                GlobalData.clearDevices();
                GlobalData.setCurrentSelectedIp(null);

                deviceTipLayout.setClickable(true);
                deviceTipText.setText(getResources().getText(R.string.tip_disconnect_device));
                deviceTipText.setTextColor(getResources().getColor(R.color.red));
                tipClickText.setText(AppUtils.getStatus() == 0 ? R.string.tip_select_device : R.string.across_ip_connect);
                tipClickText.setVisibility(View.VISIBLE);
                arrowImageView.setVisibility(View.VISIBLE);
                screenProjectionGrid.setAlpha(dimAlpha);
                mediaFuncGrid.setAlpha(dimAlpha);
                deviceTipLayout.setBackgroundResource(R.color.device_connected);
                // WiFi信息框未显示时,显示SelectDeviceDialog
                if ((connectWifiDialog == null || !connectWifiDialog.isShowing()) && !deviceDialogShown) {
                    // Opened automatically at most once, and not while the Wi-Fi info dialog is
                    // up; the flag is set even when status is not 0 and nothing opens.
                    deviceDialogShown = true;
                    if (AppUtils.getStatus() == 0) {
                        showSelectDeviceDialog();
                    }
                }
                break;
            // While connecting or searching the tip cannot be tapped and the grids stay dimmed;
            // only the tip text differs.
            case CONNECTING:
                deviceTipLayout.setClickable(false);
                deviceTipText.setText(getResources().getText(R.string.tip_network_connecting));
                deviceTipText.setTextColor(getResources().getColor(R.color.text_devices));
                tipClickText.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.GONE);
                screenProjectionGrid.setAlpha(dimAlpha);
                mediaFuncGrid.setAlpha(dimAlpha);
                deviceTipLayout.setBackgroundResource(R.color.device_connected);
                break;
            case SEARCHING:
                deviceTipLayout.setClickable(false);
                deviceTipText.setText(getResources().getText(R.string.tip_network_searching));
                deviceTipText.setTextColor(getResources().getColor(R.color.text_devices));
                tipClickText.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.GONE);
                screenProjectionGrid.setAlpha(dimAlpha);
                mediaFuncGrid.setAlpha(dimAlpha);
                deviceTipLayout.setBackgroundResource(R.color.device_connected);
                break;
            case DEVICE:
            case DEVICES:
                deviceList.clear();
                // Refilled first, because getDefaultDeviceIp and the compatibleId lookup below
                // read deviceList.
                deviceList.addAll(GlobalData.getDevices());
                if (GlobalData.CURRENT_SELECTED_IP == null) {
                    String def_ip = getDefaultDeviceIp();
                    // An NFC connect whose target matches the current network selects the default
                    // device by itself: the old session is stopped and disconnected, the link
                    // reset toward def_ip, and the device connected according to its compatibleId.
                    if (isConnectByNfc && !TextUtils.isEmpty(scanQrSsid)) {
                        String ssid = getWifiSsid(this);
                        if (ssid.equals("\"" + scanQrSsid + "\"") || ssid.equals(scanQrSsid)) {
                            if (ClientApplication.getInstance().udpService != null) {
                                if (!AppStatusManager.isStandby()) {
                                    ClientApplication.getInstance().udpService.sendStopAll(AppStatusManager.getCurrentIp());
                                }
                                ClientApplication.getInstance().udpService.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
                            }
                            AppUtils.countLock.lock();
                            AppUtils.count = 0;
                            AppUtils.countLock.unlock();
                            refreshScreenSharedUi(2);

                            ClientApplication.getInstance().udpService.resetConnectToIp(GlobalData.CURRENT_SELECTED_IP, def_ip);
                            // Sleeps 100 ms on the calling thread between the reset and the new
                            // connect.
                            SystemClock.sleep(100L);
                            refreshFuncModes();
                            // cid stays 0 when def_ip is not in deviceList, which leads to the
                            // direct queueConnectRequest branch; with duplicate IPs the last match
                            // wins.
                            byte cid = 0;
                            for (DeviceInfo device : deviceList) {
                                if (device.ip.equals(def_ip)) {
                                    cid = device.compatibleId;
                                }
                            }
                            if (cid >= 6) {
                                ClientApplication.getInstance().udpService.connectTcp(def_ip, "");
                            } else if (cid >= 5) {
                                ClientApplication.getInstance().udpService.sendConnectNeedReply(def_ip, 1);
                            } else {
                                GlobalData.setCurrentSelectedIp(def_ip);
                                ClientApplication.getInstance().udpService.queueConnectRequest(def_ip);
                            }
                        }
                    }
                }

                deviceTipLayout.setClickable(true);
                // The grids reach full alpha below even when nothing is selected; only the tip
                // text turns red.
                if (TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP)) {
                    deviceTipText.setText(getResources().getText(R.string.tip_disconnect_device));
                    deviceTipText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    refreshFuncModes();
                    String deviceName = GlobalData.getDeviceName(GlobalData.CURRENT_SELECTED_IP);
                    deviceTipText.setText(String.format(getText(R.string.tip_connect_device).toString(), deviceName));
                    deviceTipText.setTextColor(getResources().getColor(R.color.text_devices));
                }

                tipClickText.setText(AppUtils.getStatus() == 0 ? R.string.tip_select_device : R.string.across_ip_connect);
                tipClickText.setVisibility(View.VISIBLE);
                arrowImageView.setVisibility(View.VISIBLE);
                screenProjectionGrid.setAlpha(fullAlpha);
                mediaFuncGrid.setAlpha(fullAlpha);
                deviceTipLayout.setBackgroundResource(R.color.transparent);

                // Opened automatically only when nothing is selected, this screen is in front and
                // the run is not an NFC first launch; the once-only flag applies here too.
                if (!deviceDialogShown && TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) && isInFront && !firstLaunchByNfc) {
                    Log.d(TAG, "show the SelectDeviceDialog");
                    deviceDialogShown = true;
                    if (AppUtils.getStatus() == 0) {
                        showSelectDeviceDialog();
                    }
                }
                break;
        }

        // A call 1500 ms after the last reshow skips it; one 2100 ms after reshows and stores the
        // new time.
        if (!isConnectByNfc && deviceSelectDialog !=null && deviceSelectDialog.isShowing() && AppUtils.getStatus() == 0 && (System.currentTimeMillis() - lastDialogShowTime) > 2000) {
            lastDialogShowTime = System.currentTimeMillis();
            showSelectDeviceDialog();
        }
    }

    /**
     * Starts a deferred movie-to-mirror request: it acts only when movieMirrorPending is set and
     * stop is false, clearing the flag first so it runs once. With overlay permission it waits 200
     * ms on the calling thread and calls readyToPlay; without it overlay settings open with code
     * 1001.
     */
    private void resumeMovieMirror(boolean stop) {
        if (movieMirrorPending && (!stop)) {
            movieMirrorPending = false;
            overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
            if (overlayPermissionState == 0) {
                SystemClock.sleep(200L);
                readyToPlay();
            } else {
                requestOverlayPermission(1001);
                Toast.makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Joins the scanQrSsid network with scanQrPassword unless the phone is already on it. It
     * schedules isCalledConnectSsid for 400 ms later, tries connectWithPassword and, if that
     * fails, enables a saved configuration for the SSID, resetting Wi-Fi when WifiUtils asks for
     * it; then it posts MOBILE_DEV_WIFI_CONNECT_TIMEOUT 20 s ahead, so either onWifiConnected or
     * the timeout ends in checkTargetWifiState.
     */
    private void connectSsid() {
        String currentSsid = getWifiSsid(this);

        // wifiSsid is copied only for the log line.
        String ssid = wifiSsid;
        String scanqr_pwd = scanQrPassword;

        Log.i(TAG, "connectSsid() enter, wifi_ssid=" + ssid
                + ", scanqr_ssid=" + scanQrSsid
                + ", currentSsid=" + currentSsid
                + ", who=" + LogS.whoCalledMe(2));
        // Example: current "\"Lab\"" or "Lab" with target "Lab" takes the already-connected
        // branch; "NULL" or "Home" starts a connect.
        if (currentSsid.equals("NULL") || (!currentSsid.equals("\"" + scanQrSsid + "\"") && !currentSsid.equals(scanQrSsid))) {
            // A connect event in the first 400 ms therefore does not run the SSID check; the
            // timeout still does.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCalledConnectSsid = true;
                }
            }, 400L);

            boolean isConnectSuccess = wifiAdmin.connectWithPassword(scanQrSsid, scanqr_pwd);
            if (!isConnectSuccess) {
                // A single pass with i = 0, which appears only in the log text.
                for (int i = 0; i < 1; i++) {
                    WifiConfiguration configuration = wifiAdmin.getConfiguration(scanQrSsid);
                    if (configuration != null) {
                        isConnectSuccess = wifiAdmin.enableConfiguration(configuration);
                        if (WifiUtils.isReconnectRequired()) {
                            wifiAdmin.resetWifi();
                        }

                        Log.i(TAG, "reconnect_" + i + ", ssid=" + scanQrSsid
                                + ", config.networkId=" + configuration.networkId
                                + ", isConnectSuccess=" + isConnectSuccess);
                    }
                }

            }
            // Posted whatever the connect result, and removed only by onWifiConnected once
            // isCalledConnectSsid is set.
            handler.sendEmptyMessageDelayed(What.MOBILE_DEV_WIFI_CONNECT_TIMEOUT, WIFI_OPEN_TIMEOUT);
            Log.i(TAG, "connectSsid() exit, isConnectSuccess=" + isConnectSuccess);
        } else {
            // Already on the target, so no connect. After an NFC read outside first launch: if the
            // default device is selected, mirroring starts 1 s later; otherwise, once a device is
            // listed, the app switches to the default device by its compatibleId rule.
            if (deviceSelectDialog != null) {
                deviceSelectDialog.hideWaitingView();
            }

            showToast(scanQrSsid + " " + getString(R.string.already_connect));
            TFFLogUtil.e(TAG, "connectSsid() already connect!");

            boolean isFirstLaunch = SpUtils.getParam("is_first_launch", true);
            if (isConnectByNfc && !isFirstLaunch) {
                String def_ip = getDefaultDeviceIp();
                // def_ip is never null: it falls back to the stored value or "".
                if (def_ip.equals(GlobalData.CURRENT_SELECTED_IP)) {
                    Log.i(TAG, "connectSsid() def_ip=CURRENT_SELECTED_IP=" + def_ip + ", will be to call readyToPlay() after 1s when f_permission==0");
                    sendHandlerPostDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceSelectDialog != null && deviceSelectDialog.isShowing()) {
                                deviceSelectDialog.dismiss();
                            }

                            overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
                            if (overlayPermissionState == 0) {
                                readyToPlay();  //当连接路由器类NFC，直接投屏
                            } else {
                                requestOverlayPermission(1001);
                                Toast.makeText(MainActivityNew.this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
                            }

                            isConnectByNfc = false;
                        }
                    }, 1000l);
                } else if (!deviceList.isEmpty()) {
                    // With no device found yet, refreshDeviceTip connects once one is listed.
                    Log.i(TAG, "connectSsid() def_ip!=CURRENT_SELECTED_IP=" + def_ip + ", will be to call openTcpSocketAndTryConnect()");
                    if (ClientApplication.getInstance().udpService != null) {
                        if (!AppStatusManager.isStandby()) {
                            ClientApplication.getInstance().udpService.sendStopAll(AppStatusManager.getCurrentIp());
                        }
                        ClientApplication.getInstance().udpService.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
                    }
                    AppUtils.countLock.lock();
                    AppUtils.count = 0;
                    AppUtils.countLock.unlock();
                    refreshScreenSharedUi(2);

                    ClientApplication.getInstance().udpService.resetConnectToIp(GlobalData.CURRENT_SELECTED_IP, def_ip);
                    refreshFuncModes();
                    byte cid = 0;
                    for (DeviceInfo device : deviceList) {
                        if (device.ip.equals(def_ip)) {
                            cid = device.compatibleId;
                        }
                    }
                    if (cid >= 6) {
                        ClientApplication.getInstance().udpService.connectTcp(def_ip, "");
                    } else if (cid >= 5) {
                        ClientApplication.getInstance().udpService.sendConnectNeedReply(def_ip, 1);
                    } else {
                        GlobalData.setCurrentSelectedIp(def_ip);
                        ClientApplication.getInstance().udpService.queueConnectRequest(def_ip);
                    }
                }
            }
            Log.i(TAG, "connectSsid() exit.");
        }
    }

    /**
     * Maps a device count to a tip state: 0 gives NODEVICE with Wi-Fi or UNCONNECTED without, 1
     * gives DEVICE, any other value DEVICES.
     */
    private void refreshDeviceTipByCount(int count) {
        TipStatus s;
        switch (count) {
            case 0:
                s = isWifiConnected ? TipStatus.NODEVICE : TipStatus.UNCONNECTED;
                break;
            case 1:
                s = TipStatus.DEVICE;
                break;
            default:
                s = TipStatus.DEVICES;
                break;
        }
        refreshDeviceTip(s);
    }

    /**
     * Shows the device dialog with a freshly copied list, the selected IP and a tip naming
     * wifiSsid or saying Wi-Fi is off. The dialog is created once; its listeners are set again on
     * every call and replace the earlier ones. Closing it reports to udpService only while a Wi-Fi
     * info dialog exists and is hidden.
     */
    private void showSelectDeviceDialog() {
        String caller = LogS.whoCalledMe(2);
        deviceList.clear();
        deviceList.addAll(GlobalData.getDevices());

        Log.i(TAG, "dealSelectDeviceClick -- " + caller + ", deviceList.size = " + deviceList.size());

        // During an NFC connect the waiting view is hidden before the list is shown.
        if (deviceSelectDialog != null && deviceSelectDialog.isShowing() && isConnectByNfc) {
            deviceSelectDialog.hideWaitingView();
        }

        if (deviceSelectDialog == null) {
            deviceSelectDialog = new SelectDeviceDialog(this);
        }

        String wf_tips = "";
        if (wifiSsid == null) {
            wf_tips = getText(R.string.wifi_disconnected).toString();
        } else {
            wf_tips = String.format(getText(R.string.tip_connect).toString(), wifiSsid);
        }
        deviceSelectDialog.setTipText(wf_tips);
        deviceSelectDialog.showDevices(deviceList, GlobalData.CURRENT_SELECTED_IP, 0);
        deviceSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deviceSelectDialog.resetTipColor();

                if (connectWifiDialog != null && !connectWifiDialog.isShowing()) {
                    ClientApplication.getInstance().udpService.onDeviceDialogClosed();
                }
            }
        });

        deviceSelectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deviceSelectDialog.resetTipColor();
                if (connectWifiDialog != null && !connectWifiDialog.isShowing()) {
                    ClientApplication.getInstance().udpService.onDeviceDialogClosed();
                }
            }
        });

        if (!deviceSelectDialog.isShowing()) {
            deviceSelectDialog.show();
        }
    }

    /**
     * Sends the play request once screen capture is ready. With no device record for the selected
     * IP it gives up and lets a pending movie-to-mirror request run; a device whose PIN can be
     * skipped starts at once; one with isUsePinCode 1 opens the PIN dialog, and PIN_CODE_INPUT_OK
     * later calls startMirrorSession. Other cases send nothing.
     */
    private void readyToSendMirrorPlay() {
        DeviceInfo deviceInfo = GlobalData.getDevice(GlobalData.CURRENT_SELECTED_IP);
        if (deviceInfo == null) {
            resumeMovieMirror(false);
            return;
        }

        if (GlobalData.isIgnorePincode(deviceInfo)) {
            startMirrorSession();
        } else if (deviceInfo.isUsePinCode == 1) {
            TFFLogUtil.e("pincode", "deviceInfo.isUsePinCode == 1,todo sendEmptyMessage(),What.DIALOG_INPUT_PINCODE=4105");
            HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_INPUT_PINCODE);
            resumeMovieMirror(false);
        }
    }

    /**
     * Rebuilds both grids for the selected device. With no selection only the three base screen
     * items remain and count is reset. Otherwise g_compatibleId is refreshed and a missing device
     * record leaves the lists unchanged. For compatibleId 4 and up, receiverConfig bits 1 to 7
     * choose extra items: for 0x26 (bits 1, 2, 5) that is document, camera and server screen, plus
     * remote when count is 1 and protocol position 3 is not 1.
     */
    private void refreshFuncModes() {
        if (screenFuncAdapter == null || screenFuncModes == null) {
            return;
        }

        if (TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP)) {
            screenFuncModes.clear();
            mediaFuncModes.clear();
            screenFuncModes.add(startScreenMode);
            screenFuncModes.add(new FuncMode(getText(R.string.function_media).toString(), R.drawable.bg_function_audio_video));
            screenFuncModes.add(new FuncMode(getText(R.string.function_image).toString(), R.drawable.bg_function_photo));
            screenFuncAdapter.notifyDataSetChanged();
            mediaFuncAdapter.notifyDataSetChanged();

            AppUtils.countLock.lock();
            AppUtils.count = 0;
            AppUtils.countLock.unlock();
            return;
        }

        DeviceInfo deviceInfo = GlobalData.getDevice(GlobalData.CURRENT_SELECTED_IP);
        GlobalData.g_compatibleId = GlobalData.getCompatibleId();

        if (deviceInfo == null || screenFuncAdapter == null || screenFuncModes == null) {
            return;
        }

        GlobalData.getProtocolConfigOfPos(deviceInfo.protocolConfig, 1);
        // A value of 1 at position 2 keeps out the speech tool, and a 1 at position 3 keeps out
        // the remote item.
        byte protocolConfigPos2 = GlobalData.getProtocolConfigOfPos(deviceInfo.protocolConfig, 2);
        byte protocolConfigPos3 = GlobalData.getProtocolConfigOfPos(deviceInfo.protocolConfig, 3);

        screenFuncModes.clear();
        mediaFuncModes.clear();
        screenFuncModes.add(startScreenMode);
        screenFuncModes.add(new FuncMode(getText(R.string.function_media).toString(), R.drawable.bg_function_audio_video));
        screenFuncModes.add(new FuncMode(getText(R.string.function_image).toString(), R.drawable.bg_function_photo));

        boolean f_compatible = (GlobalData.g_compatibleId >= 4);
        if (f_compatible) {
            byte receiverConfig = deviceInfo.receiverConfig;
            byte doc_bit = getBitOfByte(receiverConfig, 1);
            byte camera_bit = getBitOfByte(receiverConfig, 2);
            byte photo_bit = getBitOfByte(receiverConfig, 3);//相机快照
            byte remote_bit = getBitOfByte(receiverConfig, 4);
            byte touping = getBitOfByte(receiverConfig, 5);
            byte mode_bit6 = getBitOfByte(receiverConfig, 6);
            byte support_audio = getBitOfByte(receiverConfig, 7);

            // Bit 6 is copied into AppUtils.mode.
            if (mode_bit6 != AppUtils.mode) {
                AppUtils.mode = mode_bit6;
            }
            // A receiver reporting bit 5 as 0 resets count, which removes the count-based remote
            // and speech items.
            if (touping == 0) {
                AppUtils.countLock.lock();
                AppUtils.count = 0;
                AppUtils.countLock.unlock();
            }

            // The server screen item is added for every device with compatibleId 4 or more.
            mediaFuncModes.add(new FuncMode(getText(R.string.function_server_screen).toString(), R.drawable.bg_function_serverscreen));

            if (doc_bit == 1) {
                screenFuncModes.add(new FuncMode(getText(R.string.function_document).toString(), R.drawable.bg_function_document));
            }

            if (camera_bit == 1) {
                mediaFuncModes.add(new FuncMode(getText(R.string.function_carema).toString(), R.drawable.bg_function_microphone));
            }

            if (photo_bit == 1) {
                mediaFuncModes.add(new FuncMode(getText(R.string.function_server_snapshoot).toString(), R.drawable.bg_function_camera));
            }

            if (1 != protocolConfigPos3 && (remote_bit == 1 || (1 == AppUtils.getCount() && 1 == touping))) {
                mediaFuncModes.add(new FuncMode(getText(R.string.function_remote).toString(), R.drawable.bg_function_controller));
            }
            if (1 != protocolConfigPos2 && support_audio == 1 && ((1 == AppUtils.getCount() && 1 == touping))) {
                mediaFuncModes.add(new FuncMode(getText(R.string.speech_tool).toString(), R.drawable.bg_function_speech_tool));
            }
        } else {
            TFFLogUtil.e(TAG, "refreshFuncModes(), GlobalData.g_compatibleId < 4, do nothing !! GlobalData.g_compatibleId = " + GlobalData.g_compatibleId);
        }

        screenFuncAdapter.notifyDataSetChanged();
        mediaFuncAdapter.notifyDataSetChanged();
    }

    /**
     * Requests mirroring on the selected IP. The start item keeps its start label; the stop label
     * appears only when MASTERCTL_CALL_MIRROR confirms. lastPlayTime feeds the START_MIRROR delay.
     */
    private void startMirrorSession() {
        refreshScreenSharedUi(0);

        ClientApplication.getInstance().udpService.sendMirrorPlay(GlobalData.CURRENT_SELECTED_IP);
        if (GlobalData.getReceiverType() == 1) {
            clearToast();
            showToast(R.string.ready_touping);
        }
        lastPlayTime = System.currentTimeMillis();
    }

    /**
     * Shows the dialog's waiting view and sets wifiOpenTime to 0 before connecting, so outside
     * first launch a later wifiOn does not run connectSsid again.
     */
    private void connectSsidAfterWifiOpen() {
        TFFLogUtil.e(TAG, "startConnectSsid() called by who=" + LogS.whoCalledMe(2) + ", isConnectByNFC=" + isConnectByNfc);

        if (deviceSelectDialog != null && deviceSelectDialog.isShowing()) {
            deviceSelectDialog.showWaitingView();
        }

        wifiOpenTime = 0L;
        connectSsid();
    }

    /**
     * Always stops the local screen projection through udpService; the start item is reset only
     * when the status is standby or waiting for authorization.
     */
    private void stopMirrorSession() {
        clearToast();

        if (AppStatusManager.isWaitingAuth() || AppStatusManager.isStandby()) {
            refreshScreenSharedUi(2);
        }
        ClientApplication.getInstance().udpService.stopMediaProjection();
    }

    /**
     * Shows the error code in a toast; no state changes.
     */
    @Override
    public void NFCReadError(int code) {
        Log.d(TAG, "NFCReadError : code = " + code);
        showToast("NFC data error : code = " + code);
    }

    /**
     * DEVICE and DEVICES are handled alike in refreshDeviceTip, as are UNCONNECTED and NODEVICE;
     * CONNECTING and SEARCHING differ only in the tip text.
     */
    public enum TipStatus {
        UNCONNECTED, CONNECTING, SEARCHING, NODEVICE, DEVICE, DEVICES
    }

    /**
     * 获取默认IP
     */
    public String getDefaultDeviceIp() {
        String lastSelectedIp = SpUtils.getParam("spkey_last_selected_ip", "");
        String defaultIp = lastSelectedIp;
        for (int i = 0; i < deviceList.size(); i++) {
            if (lastSelectedIp.equals(deviceList.get(i).ip)) {
                return defaultIp;
            }
        }

        if (deviceList.size() > 0) {
            defaultIp = deviceList.get(0).ip;
        }
        return defaultIp;
    }

    /**
     * 申请悬浮窗权限
     */
    public void requestOverlayPermission(int requestCode) {
        // Opens the overlay permission screen and delivers its return to onActivityResult under
        // requestCode (1001 leads to screen capture, 1003 to onWifiConnected). For one board and
        // brand combination read from system properties, the app details screen opens instead.
        String board = DeviceUtils.getSystemProperty("ro.product.board");
        String brand = DeviceUtils.getSystemProperty("ro.product.brand");
        boolean isMeizuPhone = board != null && board.toLowerCase().contains("m5s") &&
                brand != null && brand.toLowerCase().contains("meizu");
        TFFLogUtil.e(TAG, "requestAlertWindowPermission() brand=" + brand + ", board=" + board + "; isMeizuPhone=" + isMeizuPhone);
        Intent intent;

        if (isMeizuPhone) {
            final Uri uri = Uri.parse("package:" + getPackageName());
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivityForResult(intent, requestCode);
    }


    /**
     * Entry point for starting mirroring. Calls less than 1200 ms after the last accepted one are
     * ignored without moving that time: with an accepted call at 10 000 ms, one at 10 800 is
     * dropped and one at 11 300 accepted. If udpService reports 0 from initMediaProjection, the
     * RECORD_AUDIO check (API 29+) or readyToSendMirrorPlay follows; otherwise the system
     * screen-capture consent opens with request 17.
     */
    public void readyToPlay() {
        LogS.d("click touping...");
        lastTouchingClickTime = System.currentTimeMillis();

        long space_time = lastTouchingClickTime - lastTouchingTime;
        if (space_time < 1200) {
            LogS.e("-----你点击过快-----,space_time=" + space_time);
            return;
        }

        lastTouchingTime = lastTouchingClickTime;

        if (ClientApplication.getInstance().udpService != null && ClientApplication.getInstance().udpService.initMediaProjection() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 301);
            } else {
                Log.i(TAG, "readyToPlay() to call readyToSendMirrorPlay()");
                readyToSendMirrorPlay();
            }
        } else {
            Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, 17);
        }
    }

    /**
     * Stores the base class handler in the field the rest of this class posts to.
     */
    @Override
    public void initHandler() {
        LogS.d();
        handler = getHandler();
    }

    /**
     * Tag 1 is the connect-loading dialog from MOBILE_DEV_CONNECT_LOADING; its dismissal sets
     * AppUtils.appState to 1, which MOBILE_DEV_CONNECT_FAILED checks before clearing the device
     * list.
     */
    @Override
    protected void loadingDialogOnDismiss(int tag) {
        super.loadingDialogOnDismiss(tag);
        TFFLogUtil.e(TAG, "loadingDialogOnDismiss() loadingDialog.tag=" + tag);
        if (1 == tag) {
            AppUtils.appState = 1;
        }
    }

    /**
     * Maps a network state outside first launch: 1 shows CONNECTING, 3 UNCONNECTED, 2 schedules a
     * device search 1 s later without changing the tip, and other values do nothing.
     */
    @Override
    protected void networkOnConnection(int state) {
        boolean firstLaunch = SpUtils.getParam("is_first_launch", true);
        if (firstLaunch) {
            return;
        }

        networkConnectCount++;
        if (deviceSelectDialog != null && deviceSelectDialog.isShowing() && !isConnectByNfc && networkConnectCount < 2) {
            deviceSelectDialog.showConnectState(state);
        }

        TipStatus tipStatus;
        switch (state) {
            case 1:
                tipStatus = TipStatus.CONNECTING;
                break;
            case 2:
                TFFLogUtil.e("broadcast_debug", "before call MSG_GET_DEVICE_LIST_DELAYED by networkOnConnection() NETWORK_COMPLETED");
                handler.removeMessages(What.MSG_GET_DEVICE_LIST_DELAYED);
                handler.sendEmptyMessageDelayed(What.MSG_GET_DEVICE_LIST_DELAYED, 1000l);
                return;
            case 3:
                tipStatus = TipStatus.UNCONNECTED;
                break;
            default:
                return;
        }

        refreshDeviceTip(tipStatus);

    }

    /**
     * Handles returns by request code: 0 scanned text, 17 screen-capture consent, 1001 overlay
     * settings for mirroring, 1002 Wi-Fi handling (RESULT_OK only), 1003 overlay settings for
     * Wi-Fi handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 carries the scanned text in the "result" extra, which is URL-decoded once
        // here; the standard "WIFI:" text is not URL-encoded and goes on as scanned, and so does
        // a text that is no valid URL encoding (a stray '%').
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            // The "result" extra must be present; a null value throws NullPointerException, which
            // the catch does not cover.
            String url = data.getStringExtra("result");
            String text = url;
            try {
                text = url.startsWith("WIFI:") ? url : URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            dealWithQrResult(text);
        } else if (requestCode == 17 && resultCode == RESULT_OK) {
            // The consent data goes to udpService before the audio check, so the 301 path can send
            // play later.
            ClientApplication.getInstance().udpService.setProjectionResult(data);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 301);
            } else {
                Log.i(TAG, "onActivityResult() PROJECTION permission is ok, to call readyToSendMirrorPlay()");
                readyToSendMirrorPlay();
            }
        } else if (1001 == requestCode) {      //悬浮窗授权
            overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
            LogS.e("before f_permission=" + overlayPermissionState);

            if (handler == null) {
                return;
            }
            // When the first read is not 0 the state is read again after 500 ms, and only that
            // second read decides; granted opens the screen-capture consent next.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
                    LogS.e("after f_permission=" + overlayPermissionState);
                    if (overlayPermissionState == 0) {
                        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                        startActivityForResult(captureIntent, 17);
                    } else {
                        HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
                    }
                }
            }, overlayPermissionState == 0 ? 0 : 500);
        } else if (1002 == requestCode
                && resultCode == RESULT_OK) {
            // Creates the shared WifiAdmin if none exists yet, then follows the same Wi-Fi-on or
            // connect rule as startConnectSsid.
            if (wifiAdmin == null) {
                wifiAdmin = new WifiAdmin(this);
            }
            int wifi_state = wifiAdmin.checkState();
            if (wifi_state != WifiManager.WIFI_STATE_ENABLED) {
                TFFLogUtil.e(TAG, "onActivityResult 1002 to openWifi() by wifiAdmin.checkState()=" + wifi_state);
                wifiAdmin.openWifi();
                wifiOpenTime = SystemClock.uptimeMillis();
            } else {
                TFFLogUtil.e(TAG, "startConnectSsid() to connectSsid() by wifiAdmin.checkState()=" + wifi_state);
                connectSsidAfterWifiOpen();
            }
        } else if (1003 == requestCode) {
            overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
            LogS.e("before f_permission=" + overlayPermissionState);

            if (handler == null) {
                return;
            }
            // Same two-step read as for code 1001; granted leads to onWifiConnected, missing to
            // the float-permission dialog.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
                    LogS.e("after f_permission=" + overlayPermissionState);

                    if (overlayPermissionState != 0) {  //没有悬浮窗权限，走提示逻辑
                        HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
                    } else {
                        onWifiConnected();
                    }
                }
            }, overlayPermissionState == 0 ? 0 : 500);
        }
    }

    /**
     * The first press shows exit_tip and arms exitPending for 3 s; a second press within that time
     * stops and disconnects the receiver and calls finish.
     */
    @Override
    public void onBackPressed() {
        if (exitPending) {
            if (ClientApplication.getInstance().udpService != null) {
                if (!AppStatusManager.isStandby()) {
                    ClientApplication.getInstance().udpService.sendStopAll(AppStatusManager.getCurrentIp());
                }
                ClientApplication.getInstance().udpService.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
            }

            finish();

        } else {
            showToast(getString(R.string.exit_tip));
            exitPending = true;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3000L);
            }
        }
    }

    /**
     * Dispatches view clicks by id; the back text shuts down like a confirmed back press.
     */
    @Override
    public void onClick(View view) {
        Message msg;
        switch (view.getId()) {
            case R.id.back_textView: {
                if (ClientApplication.getInstance().udpService != null) {
                    if (!AppStatusManager.isStandby()) {
                        ClientApplication.getInstance().udpService.sendStopAll(AppStatusManager.getCurrentIp());

                    }
                    ClientApplication.getInstance().udpService.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
                }

                finish();
                break;
            }

            case R.id.setting_imageView:
                break;

            // With Wi-Fi, a tap at most every 2 s marks a manual refresh and, in status 0, starts
            // a device search; without Wi-Fi it only shows a toast.
            case R.id.rl_device_tip:
                if (isWifiConnected) {
                    long sinceLastClick = System.currentTimeMillis() - lastDeviceTipClickTime;
                    if (sinceLastClick > 2000) {
                        lastDeviceTipClickTime = System.currentTimeMillis();

                        TFFLogUtil.e(TAG, "onClick(rl_device_tip) before call sendHandlerEmptyMessage(What.GET_DEVICE_LIST)");

                        refreshDeviceConfigFlag = 1;  //手动刷新设备配置列表
                        int stateNow = AppUtils.getStatus();
                        if (stateNow == 0) {
                            sendHandlerEmptyMessage(What.GET_DEVICE_LIST);
                        } else if (1 == stateNow) {
                            UdpService udpService = ClientApplication.getInstance().udpService;
                        }
                    }
                } else {
                    showToast(R.string.please_choose_device);
                }

                break;

            // In status 0 the device dialog opens; otherwise the cross-IP connect dialog is
            // requested with arg1 0.
            case R.id.tv_tip_click: {
                if (AppUtils.getStatus() == 0) {
                    showSelectDeviceDialog();
                    break;
                }

                msg = Message.obtain();
                msg.what = What.DIALOG_ACROSS_IP_CONNECT;
                msg.arg1 = 0;
                HandlerManager.getInstance().sendMessage(msg);
                break;
            }

            // Acts only while a function runs, sending a mode change with arg1 8 and the active
            // function as arg2; when idle the tap does nothing here.
            case R.id.txt_scan_connect_wifi: {
                int from_wnd_id=0;
                if (AppStatusManager.isMirrorPlaying() || AppStatusManager.isMirrorConnecting()) {
                    from_wnd_id = 1;
                } else if (AppStatusManager.isDocumentPlaying() || AppStatusManager.isDocumentConnecting()) {
                    from_wnd_id = 2;
                } else if (AppStatusManager.isServerScreenPlaying() || AppStatusManager.isServerScreenConnecting()) {
                    from_wnd_id = 3;
                } else if (AppStatusManager.isCameraPlaying() || AppStatusManager.isCameraConnecting()) {
                    from_wnd_id = 4;
                }
                if(from_wnd_id!=0){
                    msg = Message.obtain();
                    msg.what = What.DIALOG_CHANGE_MODE;
                    msg.arg1 = 8;
                    msg.arg2 = from_wnd_id;
                    HandlerManager.getInstance().sendMessage(msg);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Tag intents arrive here through foreground dispatch; readNfcTag reports back through
     * NFCReadSuccess or NFCReadError.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogS.d("-- onNewIntent --");

        super.onNewIntent(intent);
        SpUtils.getParam("is_first_launch", true);
        nfcUtils.readNfcTag(intent);
    }

    /**
     * Case 301 calls readyToSendMirrorPlay whether or not audio was granted; the grant is only
     * logged. Case 1001 is the location request from networkChanged, and a denial only shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogS.d("mRequestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults);
        boolean f_granted;
        switch (requestCode) {

            case 301: //录音权限
                f_granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                Log.i(TAG, "onRequestPermissionsResult() 301 permission is " + (f_granted ? "ok" : "no ok") + ", to call readyToSendMirrorPlay()");
                readyToSendMirrorPlay();
                break;


            case 1001: //位置权限
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    LogS.e("获得位置权限，继续对应的操作");
                    overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
                    if (overlayPermissionState == 0) {
                        onWifiConnected();
                    } else {
                        requestOverlayPermission(1003);
                    }
                } else {
                    LogS.e("未能获得位置权限，取消该操作但不要让应用退出");
                    showToast(getString(R.string.permission_deny_cause_wifi_err));
                }
                break;


        }

    }

    /**
     * NFC dispatch is enabled before the first-launch return, so tags are read in that phase too.
     * After it, the progress bar follows whether a function is active, the connect controls are
     * enabled only in status 0, and the start item follows the mirror status.
     */
    @Override
    protected void onResume() {
        LogS.d();

        super.onResume();
        LogS.e(TAG, "-- onResume --");
        nfcUtils.enableForegroundDispatch();
        boolean isFirstLaunch = SpUtils.getParam("is_first_launch", true);
        if (isFirstLaunch) {
            return;
        }
        if (AppStatusManager.isFuncActive() || AppStatusManager.isOtherFuncActive()) {
            if (screenFuncAdapter != null)
                screenFuncAdapter.setProgressVisibility(View.VISIBLE);
        } else {
            if (screenFuncAdapter != null)
                screenFuncAdapter.setProgressVisibility(View.GONE);
        }

        if (AppUtils.getStatus() == 0) {
            connectWifiLayout.setAlpha(fullAlpha);
            intelligentConnectText.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? true : false);
            scanConnectText.setEnabled(true);
            tipClickText.setText(R.string.tip_select_device);
        } else {
            connectWifiLayout.setAlpha(dimAlpha);
            intelligentConnectText.setEnabled(false);
            scanConnectText.setEnabled(false);
            tipClickText.setText(R.string.across_ip_connect);
        }

        if (AppStatusManager.isMirrorPlaying() || AppStatusManager.isMirrorConnecting()) {
            refreshScreenSharedUi(1);
        } else {
            refreshScreenSharedUi(2);
        }
    }


    /**
     * Paired with onResume, so dispatch is off whenever the screen is not in front.
     */
    @Override
    protected void onPause() {
        nfcUtils.disableForegroundDispatch();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The first stop of the activity ends first launch: from here on "is_first_launch" reads false
     * and the full behavior applies.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SpUtils.setParam("is_first_launch", false);
    }


    /**
     * This path calls connectSsid directly, not through connectSsidAfterWifiOpen, so wifiOpenTime
     * stays set and a later Wi-Fi-on event with the same target runs it again.
     */
    @Override
    protected void wifiOn() {
        super.wifiOn();
        // Reads as (target SSID set and wifiOpenTime > 0) or first launch, so during first launch
        // every Wi-Fi-on event runs connectSsid.
        if (TextUtils.isEmpty(scanQrSsid) == false && wifiOpenTime > 0 || SpUtils.getParam("is_first_launch", true)) {
            this.connectSsid();
        }
    }


}
