/*
 * Bridges a Flutter plugin to the TFFMobileApi casting SDK through one process-wide singleton that
 * implements the device, mirroring, screen-play and remote-control interfaces. Most calls from
 * Flutter are forwarded to the SDK. Asynchronous SDK events arrive as messages on
 * FlyTuActivityHandler, which turns them into JSON strings pushed through
 * NovaFlytuavPlugin.flyTuChannel or into results passed to ChannelSyncTask. The singleton holds
 * the shared state: the Context saved by initTffSdk, a merged list of discovered devices, cached
 * media lists and a mirror view container that is built on first use. initTffSdk must run before
 * anything that uses the Context, and doActivityCreate must run before doActivityResume registers
 * the handler.
 */
package com.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.example.nova_flytuav.NovaFlytuavPlugin;
import com.torsavel.mobile.base.FTActivityHandler;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.MousePadView;
import com.torsavel.mobile.component.view.TouchPadView;
import com.torsavel.mobile.sdk.TFFMobileApi;
import com.video.FTInterface.IFlyTuCtrlInterface;
import com.video.FTInterface.IFlyTuDeviceInterface;
import com.video.FTInterface.IFlyTuMirrorInterface;
import com.video.FTInterface.IFlyTuRemoteCtrlInterface;
import com.video.FTInterface.IFlyTuScreenPlayInterface;
import com.video.bean.AudioBean;
import com.video.bean.DocumentFile;
import com.video.bean.MediaBean;
import com.video.bean.PhotoBean;
import com.video.bean.VideoBean;
import com.video.util.MediaFileUtil;
import com.video.view.EmptyActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FlyTuManager implements
        IFlyTuCtrlInterface,
        IFlyTuDeviceInterface,
        IFlyTuMirrorInterface,
        IFlyTuScreenPlayInterface,
        IFlyTuRemoteCtrlInterface {

    static String TAG = "FlyTuManager";
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares the same
     * instance along with its lists, Context and handler fields.
     */
    private static final FlyTuManager sFlyTuManager = new FlyTuManager();
    public static  FlyTuManager getInstance(){
        return sFlyTuManager;
    }

    /**
     * Created once by doActivityCreate and then reused, so it stays bound to the first Activity
     * passed in, even across later create calls.
     */
    private FlyTuActivityHandler ftActivityHandler;
    /**
     * Grows through the GET_DEVICE_LIST_OK merge, which adds devices only. Nothing in this class
     * removes entries, so devices that are no longer reported stay listed and can still be
     * connected to by IP.
     */
    private final List<DeviceInfo> deviceInfoList = new ArrayList<>();
    /**
     * Returns the live list rather than a copy, so callers see later merges and any change they
     * make affects connectPost's lookup.
     */
    public List<DeviceInfo> getDeviceInfoList(){
        return deviceInfoList;
    }

    /**
     * Null until initTffSdk runs. The overlay check, startMirror, media queries and view factories
     * all dereference it.
     */
    private Context context;

    /**
     * The SDK is initialised before its service is started, and the Context is stored only after
     * both calls.
     */
    @Override
    public void initTffSdk(final Context context) {
        Log.d(TAG, " initTffSdk() enter: VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        TFFMobileApi.getInstance().init(context);
        TFFMobileApi.getInstance().startTffMobileService(context);
        this.context=context;
        Log.d(TAG, " initTffSdk() context = " + this.context);

        Log.d(TAG, " initTffSdk() exit");
    }
    /**
     * Stops only the SDK service. The saved Context, device list and handler are kept, because the
     * singleton outlives the call.
     */
    @Override
    public void stopTffSdk(final Context context) {
        Log.d(TAG, " stopTffSdk() enter");
        TFFMobileApi.getInstance().stopTffMobileService(context);

        Log.d(TAG, "stopTffSdk() exit.");
    }

    /**
     * The WindowManager argument is not used here. Only the first Activity is wrapped, because the
     * null check skips later calls.
     */
    @Override
    public void doActivityCreate(Activity activity, WindowManager windowManager) {
        Log.d(TAG, " doActivityCreate() enter");


        if(ftActivityHandler == null) {
            ftActivityHandler = new FlyTuActivityHandler(activity);
        }
    }

    /**
     * Static so it holds no reference to the manager. It reaches shared state through
     * FlyTuManager.getInstance() and the static send helpers.
     */
    static class FlyTuActivityHandler extends FTActivityHandler {

        public FlyTuActivityHandler(Activity activity) {
            super(activity);
        }

        /**
         * A REQUEST_TIMEOUT message ends handling early. Every other message is offered to all
         * four handlers in turn, and each one switches on what and ignores codes it does not list.
         */
        @Override
        public void handleMessage(Message msg, final int what) {

            // Reports -1 with a timeout message to ChannelSyncTask instead of pushing an event to
            // Flutter.
            if(what == What.REQUEST_TIMEOUT){//请求超时
                ChannelSyncTask.onResult(-1, "请求超时");
                return;
            }


            //设备消息的处理
            handleDeviceMsg(msg, what);

            //服务端镜像视频
            handleScreenMsg(msg, what);

            //客户端投屏视频
            handleMirrorMsg(msg, what);

            //控制无线遥控器
            handleRemoteControlMsg(msg, what);
        }

        private void handleRemoteControlMsg(Message msg, int what) {
            switch (what) {
                case What.REMOTE_CONTROL_READY: {//REMOTE_CONTROL_READY
                    Log.i(TAG, "handleMessage REMOTE_CONTROL_READY , 发起无线遥控器请求成功");
                    // The bundle values are only logged. Flutter receives just the code and
                    // message, with obj as the string "{}".
                    Bundle bundle = msg.getData();
                    if (bundle != null){
                        // The defaults apply when the key is absent: a max volume of 10, and 0 for
                        // the current volume and the screen size.
                        int maxVolValue = bundle.getInt("max_vol_value", 10);
                        int curVolValue = bundle.getInt("cur_vol_value", 0);
                        int serverScreenWidth = bundle.getInt("screen_width", 0);
                        int serverScreenHeight = bundle.getInt("screen_height", 0);
                        Log.i(TAG, "REMOTE_CONTROL_READY maxVolValue = " + maxVolValue + " , curVolValue = " + curVolValue
                                + ", serverScreenWidth = " + serverScreenWidth + " , serverScreenHeight = "+ serverScreenHeight );
                    }

                    sendMessageToFlutter(what, "REMOTE_CONTROL_READY");
                    break;
                }
                case What.REFUSE_PLAY_BY_SOME_REASON: //REFUSE_PLAY_BY_SOME_REASON
                {
                    Log.i(TAG, "handleMessage REFUSE_PLAY_BY_SOME_REASON , 未知错误");
                    sendMessageToFlutter(what, "REFUSE_PLAY_BY_SOME_REASON");
                    break;
                }

            }
        }

        private void handleMirrorMsg(Message msg, int what) {
            switch (what) {
                // The SDK's media projection is stopped before Flutter is told, whether the mirror
                // ended normally or failed.
                case What.STOP_MIRROR://结束投屏
                    Log.e(TAG, TAG + " handleMessages() STOP_MIRROR: 投屏结束/失败");
                    TFFMobileApi.getInstance().stopMediaProjection();
                    sendMessageToFlutter(what, "STOP_MIRROR");
                    break;
                case What.START_MIRROR: //开始投屏
                    sendMessageToFlutter(what, "START_MIRROR");
                    break;
                case What.START_MOVIE://开始播放
                    sendMessageToFlutter(what, "START_MOVIE");
                    break;
                // Reuses the progress event shape. For example, a STOP_MOVIE message produces code
                // STOP_MOVIE, message "UPDATE_POS_UI" and obj {"progress":-10000}, so Flutter can
                // treat -10000 as the end marker.
                case What.STOP_MOVIE://进度通知为 -10000
                    sendMessageToFlutter(what, "UPDATE_POS_UI", "progress", -10000);
                    break;
                case What.UPDATE_POS_UI://更新视频或音频播放进度
                {
                    // Requires msg.obj to be an Integer. Unboxing a null obj throws a
                    // NullPointerException, and any other type throws a ClassCastException.
                    int progress = (int) msg.obj;
                    Log.e(TAG, "handleMessage() UPDATE_POS_UI, progress=" + progress);
                    sendMessageToFlutter(what, "UPDATE_POS_UI", "progress", progress);
                    break;
                }
                case What.RESUME_MOVIE: //继续播放
                {
                    // The boolean here is only logged and is not forwarded, so Flutter cannot tell
                    // whether the resume succeeded. The PAUSE_MOVIE case below behaves the same
                    // way.
                    boolean isResumeOk = (boolean) msg.obj;
                    Log.e(TAG, "handleMessage() RESUME_MOVIE,继续播放音视频: isResumeOk=" + isResumeOk);
                    sendMessageToFlutter(what, "RESUME_MOVIE");
                    break;
                }
                case What.PAUSE_MOVIE://暂停播放
                {
                    boolean isPauseOk = (boolean) msg.obj;
                    Log.e(TAG, "handleMessage() PAUSE_MOVIE, isPauseOk=" + isPauseOk);
                    sendMessageToFlutter(what, "PAUSE_MOVIE");
                    break;
                }
                case What.DOCUMENT_PLAY_READY: //投送文档成功
                    Log.e(TAG, "handleMessage() DOCUMENT_PLAY_READY,投送文档成功");
                    sendMessageToFlutter(what, "DOCUMENT_PLAY_READY");
                    break;
                case What.DOCUMENT_PLAY_NO_WPS://接收端未安装 WPS
                    Log.e(TAG, "handleMessage() DOCUMENT_PLAY_NO_WPS,接收端未安装 WPS");
                    sendMessageToFlutter(what, "DOCUMENT_PLAY_NO_WPS");
                    break;
                case What.DOCUMENT_PLAY_NO_MEMORY://接收端内存不足
                    Log.e(TAG, "handleMessage() DOCUMENT_PLAY_NO_MEMORY,接收端内存不足");
                    sendMessageToFlutter(what, "DOCUMENT_PLAY_NO_MEMORY");
                    break;
                case What.DOCUMENT_PLAY_CREATE_ERROR://创建文件失败
                    Log.e(TAG, "handleMessage() DOCUMENT_PLAY_CREATE_ERROR,创建文件失败");
                    sendMessageToFlutter(what, "DOCUMENT_PLAY_CREATE_ERROR");
                    break;

                case What.DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR://文件解析失败
                    Log.e(TAG, "handleMessage() DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR,文件解析失败");
                    sendMessageToFlutter(what, "DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR");
                    break;

                case What.REFUSE_PLAY_BY_MASTER_PAPA_MODE://主发射器模式拒绝投文档
                    Log.e(TAG, "handleMessage() REFUSE_PLAY_BY_MASTER_PAPA_MODE,主发射器模式拒绝投文档");
                    sendMessageToFlutter(what, "REFUSE_PLAY_BY_MASTER_PAPA_MODE");
                    break;
                case What.REFUSE_PLAY_BY_LOCK_MODE://锁定模式拒绝投文档
                    Log.e(TAG, "handleMessage() REFUSE_PLAY_BY_LOCK_MODE,锁定模式拒绝投文档");
                    sendMessageToFlutter(what, "REFUSE_PLAY_BY_LOCK_MODE");
                    break;
                case What.VIDEONAME_TOO_LONG://文件名过长
                    Log.e(TAG, "handleMessage() VIDEONAME_TOO_LONG,文件名过长");
                    sendMessageToFlutter(what, "VIDEONAME_TOO_LONG");
                    break;
            }
        }

        /**
         * None of these cases notifies Flutter. Two of them stop server screen play at the SDK
         * directly rather than through the manager's stopServerScreenPlay, which would also empty
         * the mirror container.
         */
        private void handleScreenMsg(Message msg, int what) {
            switch (what) {
                case What.SERVER_SCREEN_READY://镜像反控准备就绪
                    Log.i(TAG, "handleMessage What.SERVER_SCREEN_READY , 镜像反控准备就绪");
                    break;
                case What.STOP_HEARTBIT_TIMEOUT://镜像反控心跳超时
                    Log.i(TAG, "handleMessage What.STOP_HEARTBIT_TIMEOUT , 镜像反控心跳超时");
                    TFFMobileApi.getInstance().stopServerScreenPlay();
                    break;
                case What.MSG_DISABLE_SERVER_SCREEN://没有权限使用此功能
                    Log.e(TAG, "have no permission to use this SERVER_SCREEN function!");
                    TFFMobileApi.getInstance().stopServerScreenPlay();
                    break;
            }
        }

        /**
         * The literal 10032 is the code that doActivityResume sends right after registering this
         * handler, and here it is only logged.
         */
        private void handleDeviceMsg(Message msg, int what) {
            switch (what) {
                case 10032:
                    Log.i(TAG, "MSG_REFRESH_DEVICE_ON_RESUME");
                    break;
                case 10004:
                    Log.i(TAG, "MSG_READY_TO_REFRESH_DEVICE");
                    break;
                // Merges by IP. Devices whose IP is already listed are skipped, and existing
                // entries are never replaced. For example, if the list holds A and the SDK reports
                // A and B, the list becomes [A, B].
                case What.GET_DEVICE_LIST_OK://获取设备列表成功
                    Log.i(TAG, "GET_DEVICE_LIST_OK." + "搜到设备：" + TFFMobileApi.getInstance().getDevices().size());

                    Collection<DeviceInfo> devices = TFFMobileApi.getInstance().getDevices();
                    List<String> ips = new ArrayList<>();

                    // The known IPs are collected once before the merge loop, so the check
                    // compares only against the list as it stood before this message.
                    for (DeviceInfo device : FlyTuManager.getInstance().deviceInfoList) {
                        ips.add(device.ip);
                        Log.i(TAG, "deviceInfoList before:" + device.ip + " " + device.devname);
                    }

                    for (DeviceInfo device : devices) {
                        if (!ips.contains(device.ip)) {
                            FlyTuManager.getInstance().deviceInfoList.add(device);
                        }
                        Log.i(TAG, "device:" + device.ip + " " + device.devname);
                    }

                    for (DeviceInfo device : FlyTuManager.getInstance().deviceInfoList) {
                        Log.i(TAG, "deviceInfoList after:" + device.ip + " " + device.devname);
                    }
                    break;
                case What.GET_DEVICE_LIST_TIMEOUT_BY_THREAD:
                    Log.i(TAG, "GET_DEVICE_LIST_TIMEOUT_BY_THREAD");
                    break;
                // These three outcomes answer the asynchronous connect started in connectPost. The
                // codes passed on are the What constants themselves.
                case What.MOBILE_DEV_CONNECT_SUCCESS:

                    Log.i(TAG, "MOBILE_DEV_CONNECT_SUCCESS");
                    ChannelSyncTask.onResult(What.MOBILE_DEV_CONNECT_SUCCESS, "连接设备成功");
                    break;
                case What.MOBILE_DEV_CONNECT_FAILED:
                    Log.e(TAG, "MOBILE_DEV_CONNECT_FAILED");
                    ChannelSyncTask.onResult(What.MOBILE_DEV_CONNECT_FAILED, "连接设备失败");
                    break;
                case What.MOBILE_DEV_CONNECT_NEED_PINCODE:
                    Log.e(TAG, "MOBILE_DEV_CONNECT_NEED_PINCODE");
                    ChannelSyncTask.onResult(What.MOBILE_DEV_CONNECT_NEED_PINCODE, "连接设备投屏码错误");
                    break;
            }
        }
    }

    /**
     * Registers the handler before sending 10032 and starting a scan, so the refresh message and
     * any later device-list result can reach it. ftActivityHandler must already exist, which
     * doActivityCreate ensures.
     */
    @Override
    public void doActivityResume() {
        Log.d(TAG, " doActivityResume() enter");
        HandlerManager.getInstance().addHandler(HandlerManager.getInstance().getClazzHashCode(2),ftActivityHandler);
        HandlerManager.getInstance().sendEmptyMessage(10032);

        //扫描设备
        scanDevices();

    }

    /**
     * Unregisters the handler, so SDK events after a pause are not turned into Flutter messages
     * until the next resume.
     */
    @Override
    public void doActivityPause() {
        Log.d(TAG, " doActivityPause() enter");
        HandlerManager.getInstance().removeHandler(ftActivityHandler);
    }

    /**
     * Stops an active mirror, stops server screen play (a no-op returning -1 if no mirror view was
     * built), clears the cached lists and finally stops the SDK service. The device list and
     * handler are left in the singleton.
     */
    @Override
    public void doActivityDestroy(Context context) {

        if (1 == TFFMobileApi.getInstance().getMirrorStatus()) {         //正在镜像投屏,停止投屏
            TFFMobileApi.getInstance().stopMirror();
        }

        stopServerScreenPlay();
        // Clears only the audio, video and photo lists, so documentFileList keeps its entries
        // across a destroy.
        clearBeanList();
        stopTffSdk(context);
    }

    @Override
    public void scanDevices() {
        TFFMobileApi.getInstance().scanDevices();
    }

    @Override
    public Collection<DeviceInfo> getDevices() {
        return TFFMobileApi.getInstance().getDevices();
    }

    @Override
    public String getCurrentIp() {
        return GlobalData.CURRENT_SELECTED_IP;
    }

    /**
     * Bound to the main looper, so the delayed connect runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable connectRunnable = null;
    /**
     * The Flutter result of the connect call still waiting in the 500 ms delay. It is cleared when
     * that call's runnable starts, so a later call never answers it a second time.
     */
    MethodChannel.Result connectResult = null;
    @Override
    public void connectDevice(String ip, MethodChannel.Result result) {

        // An empty or null IP is answered at once with code 1 and leaves any pending delayed
        // connect untouched.
        if(ip == null || ip.isEmpty()){
            Log.i(TAG, "ip为空，无法连接设备");
            sendMethodSuccessObj(result,"connectDevice",1,"ip为空，无法连接设备");
            return;
        }

        // Only the most recent connectDevice call within 500 ms runs. A pending earlier runnable
        // is removed before the new one is posted, and its call is answered with code 3.
        if(connectRunnable != null){
            handler.removeCallbacks(connectRunnable);
        }
        if(connectResult != null){
            sendMethodSuccessObj(connectResult,"connectDevice",3,"连接请求已被新的请求取代");
        }
        // The runnable captures this call's own result parameter, so the answer goes to the right
        // caller even after connectResult is replaced.
        connectResult = result;
        final String deviceIp = ip;

        connectRunnable = new Runnable() {

            @Override
            public void run() {
                // Cleared before connecting, so a call that arrives while this one is running does
                // not send code 3 to a result that already has an answer.
                connectResult = null;
                connectPost(deviceIp,result,"connectDevice");
            }
        };
        handler.postDelayed(connectRunnable,500);
    }

    /**
     * Code 0 here means only that the SDK connect was issued. The real outcome comes later as one
     * of the MOBILE_DEV_CONNECT messages in handleDeviceMsg.
     */
    private void connectPost(String deviceIp, MethodChannel.Result result,String method)
    {
        Log.d(TAG, "ssss connectDevice() enter deviceIp=" + deviceIp);

        // If the IP is already the selected one, no connect is attempted and code 0 is sent.
        if(Objects.equals( deviceIp, getCurrentIp())){
            Log.i(TAG, "ip已连接");
            sendMethodSuccessObj(result,method,0,"ip已连接");
            return;
        }

        // Stays null when no listed entry matches, which selects the code 2 reply below.
        DeviceInfo dev = null;
        // Looks only in the merged deviceInfoList, so the device must have been reported by an
        // earlier GET_DEVICE_LIST_OK (4208). Result codes are 0 when a connect was issued (or the
        // device is already the selected one), 1 for an empty IP, 2 when the IP is not in the list
        // and 3 when a later connectDevice call replaced this one.
        for(DeviceInfo deviceInfo:FlyTuManager.getInstance().getDeviceInfoList()){
            if(deviceInfo.ip.equals(deviceIp)){
                TFFMobileApi.getInstance().connect(deviceInfo);
                dev = deviceInfo;
                break;

            }
        }

        if (dev == null) {
            Log.i(TAG, "未搜索到设备");
            sendMethodSuccessObj(result,method,2,"未搜索到设备");
            return;
        }else{
            sendMethodSuccessObj(result,method,0,"飞图异步连接成功：deviceIp="+deviceIp);
        }
    }

    /**
     * The IP is only logged. Mirroring and server screen play are stopped before the SDK link is
     * dropped, and the SDK disconnect takes no device argument.
     */
    @Override
    public void disconnect(String deviceIp) {
        Log.d(TAG, "ssss disconnect() deviceIp=" + deviceIp);

        stopMirror();//停止镜像

        stopServerScreenPlay();     //停止镜像反控 功能
        TFFMobileApi.getInstance().disconnect();
    }



    /**
     * Returns 1 only on API 23 or later when the overlay permission is missing. On older versions
     * it always returns 0, and it never opens a permission dialog.
     */
    public int checkHasCanDrawOverlaysPermission(){
        int result = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)){
            //没有悬浮窗权限
            result = 1;
        }else{
            result = 0;
        }
        return result; //check without popup overlaydialog
    }



    /**
     * Mirror status 1 means a mirror is already running, and the call returns. A status above 1
     * first stops the media that is playing. Any other status goes straight to the overlay check.
     */
    @Override
    public void startMirror() {

        int mirrorStatus = TFFMobileApi.getInstance().getMirrorStatus();

        if (1 == mirrorStatus) {//正在镜像投屏
            Log.d(TAG, "startMirror() 正在投屏");
            return;
        }else if (mirrorStatus > 1) {          //其他操作uri投屏...
            TFFMobileApi.getInstance().stopMedia();
        }

        // Without overlay permission the mirror is not started and only a log line is written.
        // Flutter gets no reply from this method.
        if(checkHasCanDrawOverlaysPermission()==0){
            boolean isUsable = TFFMobileApi.getInstance().isMediaprojectionUsable();
            Log.d(TAG, "startMirror() isUsable = " + isUsable);
            if(isUsable){
                TFFMobileApi.getInstance().startMirror();
            }else{
                //没有获取过mediaprojection权限
                // When projection is not yet usable, EmptyActivity asks for screen-capture consent;
                // FlyTuChannel.onActivityResult hands the grant to the SDK and starts mirroring.
                context.startActivity(new Intent(context, EmptyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }else{
            Log.d(TAG,"startMirror() checkHasCanDrawOverlaysPermission failed");
        }
    }

    /**
     * Acts only when the status is 1. Media playback (status above 1) is left running and needs
     * stopMedia.
     */
    @Override
    public void stopMirror() {
        Log.d(TAG, "stopMirror() enter.");
        int status;
        status = TFFMobileApi.getInstance().getMirrorStatus();
        Log.d(TAG, "stopMirror() status=" + status);

        if (1 == status) {         //正在镜像投屏,停止投屏
            TFFMobileApi.getInstance().stopMirror();
        }
    }

    /**
     * A null local_path throws a NullPointerException from equals. The SDK's int result is
     * returned unchanged.
     */
    @Override
    public int startMedia(int type, String local_path) {
        Log.i(TAG, "startMedia() enter!");
		// The path "test" is replaced by the first cached entry: the first video path for type 1
		// and the first photo path for type 3. If that list is empty, "test" is passed through as
		// is.
		if (local_path.equals("test")) {
			if (1 == type) {
				if (null != videoBeanList && !videoBeanList.isEmpty()) {
					local_path = videoBeanList.get(0).video_path;
				}
			} else if (3 == type) {
				if (null != photoBeanList && !photoBeanList.isEmpty()) {
					local_path = photoBeanList.get(0).image_path;
				}
			}
		}

        Log.i(TAG, "startMedia(): mediaType=" + type + ", path=" + local_path);
        return TFFMobileApi.getInstance().startMedia(type, local_path);
    }

    @Override
    public void stopMedia() {
        Log.i(TAG, "stopMedia() enter!");
        TFFMobileApi.getInstance().stopMedia();
    }

    @Override
    public void seek(int offset) {
        TFFMobileApi.getInstance().seek(offset);
    }

    @Override
    public void pause() {
        TFFMobileApi.getInstance().pause();
    }

    @Override
    public void resume() {
        TFFMobileApi.getInstance().resume();
    }

    @Override
    public void setMediaVol(int vol) {
        TFFMobileApi.getInstance().setMediaVol(vol);
    }

    @Override
    public void scalePhoto(float scale, float dx, float dy) {
        TFFMobileApi.getInstance().scalePhoto(scale, dx, dy);
    }

    @Override
    public int getMirrorStatus() {
        return TFFMobileApi.getInstance().getMirrorStatus();
    }

    /**
     * As with startMedia, a null path throws a NullPointerException, and the SDK's return value is
     * passed through.
     */
    @Override
    public int startDocument(String path, long size, long modifiedDate) {
        Log.i(TAG, "startDocument() enter!");
		// The "test" path takes its path, size and modified date together from the first cached
		// document, so the three values always describe the same file.
		if (path.equals("test")) {
			if (null != documentFileList && !documentFileList.isEmpty()) {
				path = documentFileList.get(0).path;
				size = documentFileList.get(0).size;
				modifiedDate = documentFileList.get(0).modified_date;
			}
		}

		Log.i(TAG, "startDocument(): path=" + path + ", size=" + size + ", modifiedDate=" + modifiedDate);
        return TFFMobileApi.getInstance().startDocument(path, size, modifiedDate);
    }

    /**
     * Public lists read by the file getters and by the "test" shortcuts above. clearBeanList
     * empties the first three but not documentFileList.
     */
    public List<PhotoBean> photoBeanList = new ArrayList<>();
    public List<VideoBean> videoBeanList = new ArrayList<>();
    public List<AudioBean> audioBeanList = new ArrayList<>();
    public List<DocumentFile> documentFileList = new ArrayList<>();
    /**
     * Only media type 1 (videos) and 3 (images) are supported. Any other type returns a plain
     * error string instead of JSON, so callers must check the type before parsing.
     */
    @Override
    public String getMediaFiles(int mediaType, int pageNo, int maxCount) {
        Log.i(TAG, "getMediaFiles() enter!");

		if (1 == mediaType) {
			return getVideoFiles(pageNo, maxCount);
		} else if (3 == mediaType) {
			return getImgFiles(pageNo, maxCount);
		}else {
			Log.e(TAG, "getMediaFiles(): mediaType unsupported!!!");
			return "mediaType unsupported!!!";
		}
    }

    /**
     * The query runs first and the list is read afterwards. pageNo and maxCount are used only by
     * the query, and every entry currently in videoBeanList goes into the output.
     */
    private String getVideoFiles(int pageNo, int maxCount) {
        Log.i(TAG, "getVideoFiles() enter!");
        MediaFileUtil.queryVideos(context, pageNo, maxCount);

        Map<String, Object> resultObj = new HashMap<>();

        List<MediaBean> element = new ArrayList<>();
        String resultStr = null;
        if (null != videoBeanList && !videoBeanList.isEmpty()) {
            Log.d(TAG, "getVideoFiles: videoBeanList's size = " + videoBeanList.size());

            // Total is the size of the whole list, not of a page. With two cached videos the
            // output is a JSON object with total 2 and a data array of two entries.
            resultObj.put("total", videoBeanList.size());
            for (int i = 0; i < videoBeanList.size(); i++) {
                Log.i(TAG, "getVideoFiles: video video_displayName = " + videoBeanList.get(i).video_displayName);
                MediaBean mediaBean = new MediaBean();
                mediaBean.url = videoBeanList.get(i).video_path;
                mediaBean.fileName = videoBeanList.get(i).video_displayName;
                mediaBean.videoDuration = videoBeanList.get(i).video_duration;
                mediaBean.videoThumbnailPath = videoBeanList.get(i).video_thumb_path;
                element.add(mediaBean);
            }
        } else {
            resultObj.put("total", 0);
            Log.i(TAG, "getVideoFiles: empty video data");
        }
        resultObj.put("data", element);

        // Even with no data the result is valid JSON, holding total 0 and an empty data array.
        resultStr = JSON.toJSONString(resultObj);
        Log.i(TAG, "getVideoFiles: resultStr = " + resultStr);
        return resultStr;
    }

    /**
     * Follows the same steps as getVideoFiles but fills only url and fileName, because images have
     * no duration or thumbnail fields here.
     */
    private String getImgFiles(int pageNo, int maxCount) {
        Log.e(TAG, "getImgFiles() enter!");
        MediaFileUtil.queryImages(context, pageNo, maxCount);

        Map<String, Object> resultObj = new HashMap<>();

        List<MediaBean> element = new ArrayList<>();
        String resultStr = null;
        if (null != photoBeanList && !photoBeanList.isEmpty()) {
            Log.d(TAG, "getImgFiles: photoBeanList's size = " + photoBeanList.size());

            resultObj.put("total", photoBeanList.size());
            for (int i = 0; i < photoBeanList.size(); i++) {
                Log.i(TAG, "getImgFiles: photo image_path = " + photoBeanList.get(i).image_path);
                MediaBean mediaBean = new MediaBean();
                mediaBean.url = photoBeanList.get(i).image_path;
                mediaBean.fileName = photoBeanList.get(i).image_name;
                element.add(mediaBean);
            }
        } else {
            resultObj.put("total", 0);
            Log.d(TAG, "getImgFiles: empty photo data");
        }
        resultObj.put("data", element);

        resultStr = JSON.toJSONString(resultObj);
        Log.i(TAG, "getImgFiles: resultStr = " + resultStr);
        return resultStr;
    }

    /**
     * Follows the same steps as the media getters and adds the size, modified date and type of
     * each document to its entry.
     */
    @Override
    public String getDocFiles(int pageNo, int maxCount) {
        Log.e(TAG, "getDocFiles() enter!");
        MediaFileUtil.queryDocuments(context, pageNo, maxCount);

        Map<String, Object> resultObj = new HashMap<>();

        List<MediaBean> element = new ArrayList<>();
        String resultStr = null;
        if (null != documentFileList && !documentFileList.isEmpty()) {
            Log.d(TAG, "getMediaFiles: photoBeanList's size = " + documentFileList.size());

            resultObj.put("total", documentFileList.size());
            for (int i = 0; i < documentFileList.size(); i++) {
                Log.i(TAG, "getDocFiles: doc url = " + documentFileList.get(i).displayName);
                MediaBean mediaBean = new MediaBean();
                mediaBean.url = documentFileList.get(i).path;
                mediaBean.fileName = documentFileList.get(i).displayName;
                mediaBean.docSize = documentFileList.get(i).size;
                mediaBean.docModifiedDate = documentFileList.get(i).modified_date;
                mediaBean.docType = documentFileList.get(i).doc_type;

                element.add(mediaBean);
            }
        } else {
            resultObj.put("total", 0);
            Log.i(TAG, "getDocFiles:  empty doc data");
        }
        resultObj.put("data", element);

        resultStr = JSON.toJSONString(resultObj);
        Log.i(TAG, "getDocFiles: resultStr = " + resultStr);
        return resultStr;
    }

    // 镜像反控start
    @Override
    public int startServerScreenPlay() {
        // Returns -1 when getMirrorView has not built the container yet, so a Flutter view must
        // exist before screen play can start.
        Log.i(TAG, "ssss startServerScreenPlay:mirrorViewContainer=" + mirrorViewContainer);

        if (mirrorViewContainer == null) {
            return -1;
        }
        // Sets the surface type before starting, so the SDK renders into the container with that
        // type.
        TFFMobileApi.getInstance().setServerScreenSurfaceType(1);

        return TFFMobileApi.getInstance().startServerScreenPlay(mirrorViewContainer);
    }

    /**
     * The container's child views are removed before the SDK stops, so no stale frame stays
     * visible. It returns -1 without calling the SDK if no container exists.
     */
    @Override
    public int stopServerScreenPlay() {

        if (mirrorViewContainer == null) {
            return -1;
        }
        mirrorViewContainer.removeAllViews();

        return TFFMobileApi.getInstance().stopServerScreenPlay();
    }

    @Override
    public int setServerScreenPlayMode(int mode) {
        return TFFMobileApi.getInstance().setServerScreenPlayMode(mode);
    }

    @Override
    public void startRemoteControl() {
        Log.i(TAG, "startRemoteControl enter");
        TFFMobileApi.getInstance().startRemoteControl();
    }

    @Override
    public void sendRemoteCmd(int cmd) {
        Log.i(TAG, "sendRemoteCmd cmdValue = " + cmd);
        TFFMobileApi.getInstance().sendRemoteCmd(cmd);
    }

    @Override
    public void requestServerAppList(List<String> intentCategoryList) {
        TFFMobileApi.getInstance().requestServerAppList(intentCategoryList);
    }

    @Override
    public void startServerApp(String pkgName) {
        TFFMobileApi.getInstance().startServerApp(pkgName);
    }

    /**
     * Called only from doActivityDestroy, and it leaves documentFileList as it is.
     */
    private void clearBeanList() {

        audioBeanList.clear();
        videoBeanList.clear();
        photoBeanList.clear();
    }
    /**
     * Built together on the first getMirrorView call and kept for the singleton's lifetime. The
     * parent is the view handed to Flutter, and the child is the surface given to the SDK.
     */
    private RelativeLayout mirrorViewContainerParent=null;
    private LinearLayout mirrorViewContainer=null;
    /**
     * Doubles are truncated by the int casts, so x = 10.7 gives a 10-pixel left margin. Later
     * calls only resize and move the existing child and return the same parent.
     */
    public RelativeLayout getMirrorView(double x,double y,double w,double h){

        // Needs the Context from initTffSdk, because both layouts are created with it.
        if(mirrorViewContainer==null){
            mirrorViewContainer = new LinearLayout(context);
            mirrorViewContainer.setOrientation(LinearLayout.VERTICAL);

            mirrorViewContainerParent = new RelativeLayout(context);
            mirrorViewContainerParent.setGravity(Gravity.CLIP_HORIZONTAL);



            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams((int)w,(int)h);
            childParams.setMargins((int)x,(int)y,0,0);

            mirrorViewContainer.setLayoutParams(childParams);


            mirrorViewContainerParent.addView(mirrorViewContainer);
            Log.e(TAG, "mirrorViewContainer.childView offset:x"+x+",y="+y+",w="+w+",h="+h);

        }

        // Runs on every call, including the first, so the latest position and size always win.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int)w,(int)h);
        containerParams.setMargins((int)x,(int)y,0,0);
        mirrorViewContainer.setLayoutParams(containerParams);

        return mirrorViewContainerParent;
    }

    /**
     * Each call creates a new view, and none is cached in the manager. getTouchPadView below works
     * the same way.
     */
    public View getMousePadView(){
        return new MousePadView(context);
    }
    public View getTouchPadView(){
        return new TouchPadView(context);
    }

    /**
     * The Flutter reply is a JSON string rather than a map. For example, code 2 gives keys code
     * and errorCode both set to 2, plus errorMessage. A Result should be answered only once, which
     * is why connectDevice tracks the pending one.
     */
    private static  void sendMethodSuccessObj(MethodChannel.Result result,String methodName,int code, String message) {
        Map<String,Object> resultObj = new HashMap<>();

        resultObj.put("code",code);
        resultObj.put("errorCode",code);
        resultObj.put("errorMessage",message);

        String resultStr = JSON.toJSONString(resultObj);
        result.success(resultStr);
        io.flutter.Log.i(TAG, "ssss sendMethodSuccessObj: methodName = " + methodName +",resultStr="+resultStr);
    }

    /**
     * The numeric code becomes the error code string, and the same JSON goes out as the error
     * details.
     */
    private static  void sendMethodErrorObj(MethodChannel.Result result,String methodName,int code, String message) {
        Map<String,Object> resultObj = new HashMap<>();

        resultObj.put("code",code);
        resultObj.put("errorCode",code);
        resultObj.put("errorMessage",message);
        String resultStr = JSON.toJSONString(resultObj);

        result.error(String.valueOf(code),message,resultStr);
        io.flutter.Log.i(TAG, "sendMethodErrorObj: methodName = " + methodName +",resultStr="+resultStr);
    }

    /**
     * Static so the handler can call it. It depends on NovaFlytuavPlugin.flyTuChannel being set,
     * and obj is sent as the literal string "{}" rather than a nested object.
     */
    private static void sendMessageToFlutter(int code, String msg){
        Map<String, Object> resultObj = new HashMap<>();
        resultObj.put("code", code);
        resultObj.put("message", msg);
        resultObj.put("obj", "{}");

        String resultStr = JSON.toJSONString(resultObj);

        NovaFlytuavPlugin.flyTuChannel.sendMessageToFlutter(resultStr);
    }

    /**
     * Wraps a single key-value pair as a nested obj object, so Flutter receives, for example, obj
     * {"progress":35} instead of a string.
     */
    private static void sendMessageToFlutter(int code, String msg, String key, Object obj ){
        Map<String, Object> resultObj = new HashMap<>();
        resultObj.put("code", code);
        resultObj.put("message", msg);
        Map<String, Object> objMap = new HashMap<>() ;
        objMap.put(key,obj);
        resultObj.put("obj",objMap);

        String resultStr = JSON.toJSONString(resultObj);

        NovaFlytuavPlugin.flyTuChannel.sendMessageToFlutter(resultStr);
    }
}
