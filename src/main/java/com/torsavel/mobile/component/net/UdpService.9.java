package com.torsavel.mobile.component.net;
import android.app.Service;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.AppDataInfo;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.component.play.PlayController;
import com.torsavel.mobile.sdk.TFFLiveDataBus;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

public class UdpService extends Service {

    static final String TAG;

    private boolean running = true;

    private float touchX;

    private PlayController playController = new PlayController();


    public static BlockingQueue<CmdInfo> connectCmdQueue;
    public static BlockingQueue<CmdInfo> ackCmdQueue;
    public static BlockingQueue<CmdInfo> connectReplyQueue;
    public static BlockingQueue<CmdInfo>  sendCmdQueue;
    public static BlockingQueue<MouseTouchInfo> mouseTouchQueue;
    public static BlockingQueue<CmdInfo> fileQueue;
    public static BlockingQueue<CmdInfo> appQueue;
    public static BlockingQueue<CmdInfo> sendQueue;

    private static volatile int connectStatus;
    private static volatile long lastActivityTime2;

    private byte cmdIndexSeed = 0;
    private int connectState;
    int mode;


    /**
     * 电影播放类型
     */
    public enum EnumMovieType{
        nothing(0),
        video(1),
        music(2),
        photo(3);

        public int value;
        EnumMovieType(int value){
            this.value = value;
        }
    }

    //虚拟屏
    private MediaProjectionManager mediaProjectionManager;




    public class LocalBinder extends Binder {
    }


    class AppListFetchThread extends Thread{

        Socket socket = null;
        InputStream socketInput = null;
        int i = 0;
        @Override
        public void run() {
            try {
                socket = new Socket(GlobalData.CURRENT_SELECTED_IP, 10013);
                socketInput = socket.getInputStream();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            i++;
            TFFLogUtil.w(TAG, "start  get apps ,  count = " + i);
            byte[] cache = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try{
                int len = -1;
                while( (len = socketInput.read(cache))!=-1 ){
                    bos.write(cache, 0, len);
                }

                TFFLogUtil.w(TAG, "read finish ---- ");
                byte[] b = bos.toByteArray();
                TFFLogUtil.w(TAG, "get apps , length = " + b.length);
                parseAppList(b);
                //这个线程就干到这里吧
                socketInput.close();
                return;
            }catch(Exception e){
                e.printStackTrace();
                TFFLogUtil.w(TAG, "get apps , ERROR!!!= " );
                HandlerManager.getInstance().sendEmptyMessage(4259);
            }

        }

        public void parseAppList(byte[] b){
            ArrayList<AppDataInfo> data = new ArrayList<AppDataInfo>();
            int pos = 0;
            int length = ByteUtils.byte2Int(b, pos) ;
            pos += 4;

            while(pos < length){
                AppDataInfo info = new AppDataInfo();
                //app's name
                int strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                byte[] sub_b = new byte[strlen];
                System.arraycopy(b, pos, sub_b, 0, strlen);
                pos += strlen;
                info.appName = new String(sub_b);
                //pkgName
                strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                sub_b = new byte[strlen];
                System.arraycopy(b, pos, sub_b, 0, strlen);
                pos += strlen;
                info.pkgName = new String(sub_b);
                //version name
                strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                sub_b = new byte[strlen];
                System.arraycopy(b, pos, sub_b, 0, strlen);
                pos += strlen;
                info.versionName = new String(sub_b);
                //version code
                strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                info.versionCode = ByteUtils.byte2Int(b, pos) ;
                pos += strlen;
                //bitmap
                strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                sub_b = new byte[strlen];
                System.arraycopy(b, pos, sub_b, 0, strlen);
                pos += strlen;
                info.iconBytes = sub_b;
                if(GlobalData.appFilterList==null ||
                        !GlobalData.appFilterList.contains(info.pkgName)){
                    data.add(info);
                }
            }

            Message msg = Message.obtain();
            msg.what = 4260;
            msg.arg1 = 2;
            msg.obj = data;
            HandlerManager.getInstance().sendMessageDelayed(msg, 0);
            Thread.interrupted();
        }

        private void checkFieldLength(byte[] b, int pos, int strlen) {
            if (strlen < 0 || pos < 0 || pos > b.length || strlen > b.length - pos) {
                throw new IllegalArgumentException("invalid field length: " + strlen);
            }
        }
    }



    class CmdDispatchThread extends Thread {

        @Override
        public void run() {
            int priority = -8;
            int tid = Process.myTid();
            Process.setThreadPriority(tid, priority);

            while (running) {

                CmdInfo cmdInfo = null;
                try {
                    cmdInfo = sendQueue.take();
                }catch (Exception e){e.printStackTrace();}

                if(sendQueue.size()>120){
                    while(sendQueue.size()>0){
                        ObjectPool.freeCmdInfo( sendQueue.poll() );
                    }
                }
                switch (cmdInfo.cmdId) {
                    case 4:
                        dealMirrorPlay2(cmdInfo);
                        break;

                    case 5:
                        dealMirrorStop(cmdInfo);
                        break;

                    case 8:
                        dealServerScreenPlay2(cmdInfo);
                        break;

                    case 19:
                        dealCmd19(cmdInfo);
                        break;

                    case 39:
                        dealCmd39(cmdInfo);
                        break;

                    case 48:
                        dealCmd48(cmdInfo);
                        break;

                    case 51:
                        dealCmd51(cmdInfo);
                        break;

                    case 68:
                        dealCmd68(cmdInfo);
                        break;

                    case 179:
                        dealCmd179(cmdInfo);
                        break;

                    case 180:
                        dealCmd180(cmdInfo);
                        break;

                    case 198:
                        dealCameraStatusChange2(cmdInfo);
                        break;

                    case 199:
                        dealCmd199(cmdInfo);
                        break;

                    case 21:
                        dealMoviePlay(cmdInfo);
                        break;

                    case 22:
                        dealMovieStop(cmdInfo);
                        break;

                    case 23: {
                        CmdInfo ackCmdInfo = blockTakeAfterSendCmd2(cmdInfo, connectReplyQueue);
                        if(ackCmdInfo==null){
                            HandlerManager.getInstance().sendMessage(4300, false);
                        }else{
                            HandlerManager.getInstance().sendMessage(4300, true);
                            ObjectPool.freeCmdInfo(ackCmdInfo);
                        }
                        break;
                    }

                    case 24: {
                        CmdInfo ackCmdInfo = blockTakeAfterSendCmd2(cmdInfo, connectReplyQueue);
                        if(ackCmdInfo==null){
                            HandlerManager.getInstance().sendMessage(4299, false);
                        }else{
                            HandlerManager.getInstance().sendMessage(4299, true);
                            ObjectPool.freeCmdInfo(ackCmdInfo);
                        }
                        break;
                    }

                    case 26:
                    case 27:
                    case 33:
                        try{sendCmdQueue.put(cmdInfo);
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            ObjectPool.freeCmdInfo(cmdInfo);
                        }
                        break;

                    case 28:
                        dealCmd28(cmdInfo);
                        break;

                    case 35:
                        try{fileQueue.put(cmdInfo);
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            ObjectPool.freeCmdInfo(cmdInfo);
                        }
                        break;

                    case 36:
                        dealCmd36(cmdInfo);
                        break;

                    case 37:
                        dealCmd37(cmdInfo);
                        break;

                    default:
                        LogS.e(TAG, "DispatchCmdThread() info: sorry, I forget send cmd=" + cmdInfo);
                        ObjectPool.freeCmdInfo(cmdInfo);
                        break;
                }
            }
        }
    }

    class UnactiveCmdThread extends Thread {
        @Override
        public void run() {
            int priority = -8;
            int tid = Process.myTid();
            Process.setThreadPriority(tid, priority);
            CmdInfo cmdInfo;

            while (running) {
                try {
                    cmdInfo = UdpService.ackCmdQueue.take();
                    if(cmdInfo==null) continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                AppStatusManager.EnumAppStatus tempAppStatusManager = AppStatusManager.getAppStatus();
                boolean isMoviePlaying = AppStatusManager.isMoviePlaying();
                boolean isMoviePlayed = AppStatusManager.isMoviePlayed();
                GlobalData.g_compatibleId = GlobalData.getCompatibleId();

                TFFLogUtil.e(TAG, "DealUnactiveCmdThread received CMD, " +
                        "cmdId=" + cmdInfo.cmdId +
                        "; isMoviePlaying=" + isMoviePlaying+
                        "; isMoviePlayed=" + isMoviePlayed +
                        "; tempAppStatusManager=" + tempAppStatusManager +
                        "; g_compatibleId=" + GlobalData.g_compatibleId);

                //STOP MIRROR
                if ((cmdInfo.cmdId == 5)
                        && (AppStatusManager.isMirrorPlaying() || AppStatusManager.isMirrorPaused())){
                    if(cmdInfo.stop_type!=10){
                        cmdInfo.stop_type = 100;
                    }
                    sendMirrorStop3(cmdInfo.stop_type);
                } else if(cmdInfo.cmdId == 22) {
                    //stop movie
                    if( GlobalData.g_compatibleId>=4 ){
                        if( isMoviePlaying || isMoviePlayed ) {//is_playing || is_playing_paused
                            cmdInfo.stop_type = 101;
                            sendMovieStop3(101);
                        }
                    }else{
                        TFFLogUtil.e(TAG, "DealUnactiveCmdThread received CMD, AppStatusManager.isMoviePlayed()=" + AppStatusManager.isMoviePlayed());
                        if( AppStatusManager.isMoviePlayed() ){
                            boolean ret = false;//stop or not
                            if( AppStatusManager.isVideoPlaying() && cmdInfo.movieType == EnumMovieType.video.value) {
                                AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.stoping_video);
                                ret = true;
                            }else if( AppStatusManager.isMusicPlaying() && cmdInfo.movieType == EnumMovieType.music.value){
                                AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.stoping_music);
                                ret = true;
                            }else if(AppStatusManager.isPhotoPlaying() && cmdInfo.movieType == EnumMovieType.photo.value){
                                AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.stoping_photo);
                                ret = true;
                            }else{
                                ret = false;
                            }

                            if(ret){
                                Message msg = Message.obtain();
                                msg.what = 4298;
                                msg.arg1 = 0;
                                sendHandlerMessage(msg);
                                WebServerManager.getInstance().stopServer(TAG+" case What.STOP_MOVIE");
                                AppStatusManager.setAppStatusWithIp(AppStatusManager.EnumAppStatus.free, "0.0.0.0");
                            }
                        }
                    }

                }else if(cmdInfo.cmdId == 241){
                    String supportInfo = null;
                    for(int i=0;i<cmdInfo.data_len;i++){
                        byte[] data = new byte[cmdInfo.data_len];
                        System.arraycopy(cmdInfo.data, cmdInfo.data_start, data,0, cmdInfo.data_len);
                        supportInfo = new String(data).trim();
                    }

                    if(supportInfo!=null && !supportInfo.isEmpty()){
                        Message msg = Message.obtain();
                        msg.what = 4106;
                        msg.obj = supportInfo;
                        GlobalData.gHandler.sendMessage(msg);
                    }
                }
                else if(cmdInfo.cmdId == 242) {
                    String supportInfo = null;
                    for(int i=0;i<cmdInfo.data_len;i++){
                        byte[] data = new byte[cmdInfo.data_len];
                        System.arraycopy(cmdInfo.data, cmdInfo.data_start, data,0, cmdInfo.data_len);
                        supportInfo = new String(data).trim();
                    }

                    if(supportInfo!=null && !supportInfo.isEmpty()){
                        Message msg = Message.obtain();
                        msg.what = 4102;
                        msg.obj = supportInfo;
                        GlobalData.gHandler.sendMessage(msg);
                    }
                }
                else if(cmdInfo.cmdId == 23) {
                    HandlerManager.getInstance().sendMessage(4300, true);
                }else if(cmdInfo.cmdId == 24) {
                    HandlerManager.getInstance().sendMessage(4299, true);
                }
                else if(cmdInfo.cmdId == 195) {
                    if(playController != null && GlobalData.g_server_screen_play_by_sdk==1){
                        playController.onStatusChanged();
                    }
                }
                else if(cmdInfo.cmdId == 8) { //中控播放手机屏幕
                    byte ui_format = cmdInfo.data[26];//ui格式
                    byte mode_format= cmdInfo.data[27];//方案格式
                    byte status = cmdInfo.data[28];//当前状态

                    Message reMsg = Message.obtain();
                    reMsg.what = 4214;
                    Bundle data = new Bundle();
                    data.putInt("ui_format", ui_format);
                    data.putInt("mode_format", mode_format);
                    data.putInt("status_format", status);
                    reMsg.setData(data);
                    HandlerManager.getInstance().sendMessage(reMsg);
                }
                else if(cmdInfo.cmdId == 9) { //中控播放手机屏幕
                    TFFLogUtil.e(TAG, "DealUnactiveCmdThread() CMD_SERVER_SCREEN_STOP");
                    HandlerManager.getInstance().sendMessage(4224, true);
                }
                else if(cmdInfo.cmdId == 41){
                    TFFLogUtil.e(TAG, "DealUnactiveCmdThread() CMD_MICROPHONE_STATUS_CHANGE");
                    HandlerManager.getInstance().sendMessage(4224, true);
                }
                else if(cmdInfo.cmdId == 198) {
                    TFFLogUtil.e(TAG, "DealUnactiveCmdThread() CMD_CAMERA_STATUS_CHANGE, cmdInfo.result=" + cmdInfo.result);
                    if(cmdInfo.result==0x02){
                        HandlerManager.getInstance().sendMessage(4227, false);
                    }else {
                        HandlerManager.getInstance().sendMessage(4227, true);
                    }
                }
                else if(cmdInfo.cmdId == 201) {
                    TFFLogUtil.e(TAG, "DealUnactiveCmdThread() CMD_STOP_CAMERA_PHOTO");
                    HandlerManager.getInstance().sendMessage(4249, true);
                }
                else if(cmdInfo.cmdId == 202){
                    //断开连接
                    String connected_ip = GlobalData.CURRENT_SELECTED_IP;
                    TFFLogUtil.d(TAG, "DealUnactiveCmdThread() CMD_DISCONNECT to call manualSendMobileDevDisonnect() " +
                            "connected_ip=" + connected_ip);

                    if(!AppStatusManager.isFree()){
                        sendStopAll(AppStatusManager.getStatusIp());
                        Message msg = Message.obtain();
                        msg.what = 4206;
                        msg.arg1 = 0;
                        sendHandlerMessage(msg);
                    }

                    queueDisconnectRequest(connected_ip);

                    SystemClock.sleep(100);
                    resetConnectToIp(connected_ip, "");
                    HandlerManager.getInstance().sendEmptyMessageDelayed(4241,0);
                    GlobalData.isDeviceConnected = false;
                    HandlerManager.getInstance().sendEmptyMessageDelayed(4255,20);
                    TFFLiveDataBus.getInstance().with("MSG_DEV_DISCONNECTED", Integer.class).
                            postValue(1);
                }
                else if(cmdInfo.cmdId == 4) { //接收反向镜像请求
                    TFFLogUtil.e(TAG, "CMD_MIRROR_PLAY from receiver, " +
                            "result=" + cmdInfo.result);
                    if(cmdInfo.result == 7
                            && GlobalData.isUserAcceptPullPlay()){
                        GlobalData.last_action_type = 1;
                        sendPullPlayDialog(1);
                        GlobalData.gHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TFFLiveDataBus.getInstance().with("PULL_PLAY_CMD", Integer.class).
                                        setValue(1);
                            }
                        });
                        GlobalData.pullPlayMirrorDialogActivity(0);
                        GlobalData.gHandler.removeMessages(4257);
                        GlobalData.gHandler.sendEmptyMessageDelayed(4257,15000);
                    }else{
                        resetPincodeAndStart();
                    }
                }else if(cmdInfo.cmdId == 12){//拉动播放摇动弹框
                    byte status = cmdInfo.reserve;
                    GlobalData.gHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TFFLiveDataBus.getInstance().with("CMD_PULLPLAY_DIALOG", Integer.class).
                                    setValue((int) status);
                        }
                    });

                }

                ObjectPool.freeCmdInfo(cmdInfo);
            }
        }
    }
}
