package com.torsavel.mobile.component.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.component.play.PlayController;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;

public class UdpService extends Service
{

	WindowManager.LayoutParams layoutParams ;
	WindowManager floatWindowManager ;
	RelativeLayout floatLayout ;

  private static volatile int connectStatus;

  private DatagramSocket cmdSendSocket;
  private DatagramSocket audioSocket;
  DatagramSocket broadcastSendSocket;
  private DatagramSocket audioSocket2;
  private DatagramSocket clipboardSocket;
  private DatagramSocket fileSocket ;
  private DatagramSocket broadcastReceiveSocket;
  private DatagramSocket heartbeatSocket;
  private DatagramSocket controlSocket;
  public ClientCmdTcpManager callback;
  public TcpClient clientCmdTcpThreadMgr;
  private final IBinder binder = new LocalBinder();

  private MediaProjection mediaProjection;

  private boolean running = true;

  private int connectState;

  private int cmdTimeout;

  int screenHeight;

  private long lastActivityTime;

  public static BlockingQueue<CmdInfo> sendQueue;
  public static BlockingQueue<CmdInfo> sendCmdQueue;
  public static BlockingQueue<CmdInfo> cameraPhotoQueue ;//相关消息队列

  public static BlockingQueue<MouseTouchInfo> mouseTouchQueue ;//鼠标消息队列
  private Lock lock;

  private VideoRecordThread videoRecordThread = new VideoRecordThread();

  static final String TAG;

  private PlayController playController = new PlayController();


  public void refreshActivityTime() {
    // Writes to lastActivityTime go through lock.
    this.lock.lock();
    this.lastActivityTime = System.currentTimeMillis();
    this.lock.unlock();
  }


  public void dealRemoteControlStart2(CmdInfo cmdInfo) {
	    TFFLogUtil.e(TAG,"dealRemoteControlStart() ");
	    // Sends the command and waits for the reply on cameraPhotoQueue. A null reply is handled
	    // as a timeout with message 4098, and nothing is freed on that path.
	    cmdInfo = blockTakeAfterSendCmd2( cmdInfo, cameraPhotoQueue );
	    TFFLogUtil.e(TAG,"dealRemoteControlStart()  cmdInfo = null is "+(cmdInfo==null) );
        if( cmdInfo == null ){
        	Message message = Message.obtain();
    	    message.what = 4098 ;
	        message.arg1 = 0 ;
	        procTimeoutWait2(message);
        	return ;
        }

    	TFFLogUtil.e( TAG, "dealRemoteControlStart() cmdInfo.result="+cmdInfo.result ) ;

    // Result codes 3, 4, 5, 6 and 10 each map to their own UI message; any other value is the
    // accepted path.
    if( cmdInfo.result == 3 ){
      Message message = Message.obtain();
      message.what = 4102;
      message.obj = getText(R.string.airplay_playing);
      GlobalData.gHandler.sendMessage(message);
    }
    else if( cmdInfo.result == 4 ){
    	HandlerManager.getInstance().sendEmptyMessage(4211);
    }
    else if( cmdInfo.result == 5 ){
	  HandlerManager.getInstance().sendEmptyMessage(4229);
	}
    else if( cmdInfo.result == 6 ){
	  HandlerManager.getInstance().sendEmptyMessage(4230);
	}
    else if( cmdInfo.result == 10 ){
      Message message = Message.obtain();
      message.what = 4256;
      message.obj = getText(R.string.is_one_cast_multi_mode);
      HandlerManager.getInstance().sendMessage(message);
    }
    else {
	    DeviceInfo deviceInfo = GlobalData.getDevice( cmdInfo.dst_ip.toString() );
	    if( deviceInfo != null ){
		    // Once a device accepts, its pin code state and the global PINCODE are cleared.
		    if( deviceInfo.isUsePinCode == 1  ){
		    	deviceInfo.INI_PINCODE = 0 ;
		    	deviceInfo.PINCODE = 0 ;
		    	deviceInfo.isUsePinCode = 0 ;
		    	GlobalData.PINCODE = 0 ;
		    }
	    }

      // Reply payload: byte 12 is the power-off flag, bytes 13-14 max volume, 15-16 current
      // volume, 17-18 screen width and 19-20 screen height, each pair read as a short. data must
      // hold at least 21 bytes.
      short max_vol_value = ByteUtils.bytes2Short( new byte[]{ cmdInfo.data[13] , cmdInfo.data[14] } ) ;
      short cur_vol_value = ByteUtils.bytes2Short( new byte[]{ cmdInfo.data[15] , cmdInfo.data[16] } ) ;
      short screen_width = ByteUtils.bytes2Short( new byte[]{ cmdInfo.data[17] , cmdInfo.data[18] } ) ;
      short screen_height = ByteUtils.bytes2Short( new byte[]{ cmdInfo.data[19] , cmdInfo.data[20] } ) ;
      byte support_poweroff = cmdInfo.data[12] ;
      GlobalData.SERVER_REMOTE_WIDTH = screen_width ;
      GlobalData.SERVER_REMOTE_HEIGHT = screen_height ;
      TFFLogUtil.e( TAG, "dealRemoteControlStart() max_vol_value = "+max_vol_value +" , cur_vol_value = "+cur_vol_value 
    		  + " , screen_width = "+screen_width + " , screen_height = " + screen_height
    		  +",support_poweroff = "+support_poweroff
    		  );

      Message message = Message.obtain();
      message.what = 4219;
      Bundle bundle = new Bundle();
      bundle.putInt("max_vol_value",max_vol_value );
      bundle.putInt("cur_vol_value",cur_vol_value  );
      bundle.putInt("screen_width",screen_width  );
      bundle.putInt("screen_height",screen_height  );
      bundle.putInt("support_poweroff",support_poweroff  );
      message.setData(bundle);
      HandlerManager.getInstance().sendMessage(message);
    }
    // Every non-null reply goes back to the pool here, whichever branch ran.
    ObjectPool.freeCmdInfo(cmdInfo);
  }


  @Override
  public IBinder onBind(Intent intent) {
    return this.binder;
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // 获取屏幕信息
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);  
    windowManager.getDefaultDisplay().getMetrics(dm);
    Point realSize = new Point();
    windowManager.getDefaultDisplay().getRealSize(realSize);
    int realWidth = dm.widthPixels ;
    int realHeight = dm.heightPixels;
    TFFLogUtil.e(TAG,"onConfigurationChanged() info:"+"newConfig.orientation="+newConfig.orientation+",realw = "+realWidth+", realh = "+realHeight);
    // screenHeight takes the DisplayMetrics height, not the real size read above.
    screenHeight = realHeight;

    // When the floating window is showing, it is moved back to the top edge after a configuration
    // change.
    if (layoutParams != null && floatLayout.isShown()) {
      layoutParams.y = 0 ;
      floatWindowManager.updateViewLayout(
          floatLayout,
          layoutParams
      );
    }
    if( videoRecordThread != null ){
      // Flags the recording thread so it can react to the new configuration.
      videoRecordThread.configChanged = true ;
    }

  }


  /**
   * value matches the movieType field carried in CmdInfo.
   */
  public enum EnumMovieType{
    nothing(0),video(1),music(2),photo(3)
    ;
    public int value ;
    EnumMovieType(int value){
      this.value = value ;
    }
  }

  public void dealMovieStop(CmdInfo cmdInfo) {
    int stop_type = cmdInfo.stop_type ;
    TFFLogUtil.e(TAG,"dealMovieStop enter,stop_type="+stop_type+"; AppStatus="+AppStatusManager.getAppStatus());

    // Stop type 101 acts only when the current status matches the command's movie type; otherwise
    // nothing is stopped.
    if( stop_type == 101 ){
      int action = 0 ;//0=ignore 1=停止视频，2，音乐 3=停止图片
      if( AppStatusManager.isPlayingVideo() && cmdInfo.movieType == EnumMovieType.video.value ){
        action = 1 ;
        AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_video ) ;
      }
      else if( AppStatusManager.isPlayingMusic() && cmdInfo.movieType == EnumMovieType.music.value ){
        action = 2 ;
        AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_music ) ;
      }
      else if( AppStatusManager.isPlayingPhoto() && cmdInfo.movieType == EnumMovieType.photo.value ){
        action = 3 ;
        AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_photo ) ;
      }
      // Status is set to the matching stopping state before the wait. Then the web server is
      // stopped and status is reset to free with address 0.0.0.0.
      if( action != 0 ){
	    Message message = Message.obtain();
	    message.what = 4298 ;
	    message.arg1 = 0 ;
	    procStopWait2(message);
        WebServerManager.getInstance().stopServer(TAG+" case What.STOP_MOVIE" );
	    TFFLogUtil.e(TAG,"dealMovieStop accept CMD_MOVIE_STOP,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    AppStatusManager.setAppStatusIP( AppStatusManager.EnumAppStatus.free,"0.0.0.0" ) ;
	    TFFLogUtil.e(TAG,"dealMovieStop accept CMD_MOVIE_STOP,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
      }
    }
    else {
      // Any other stop type forwards the command through the send queue, which takes it over, and
      // then stops unconditionally.
      queueStopCommand(cmdInfo);
	  Message message = Message.obtain();
	  message.what = 4298 ;
	  message.arg1 = 0 ;
	  procStopWait2(message);
      WebServerManager.getInstance().stopServer(TAG+" case What.STOP_MOVIE" );
	  TFFLogUtil.e(TAG,"dealMovieStop exit,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	  AppStatusManager.setAppStatusIP( AppStatusManager.EnumAppStatus.free,"0.0.0.0" ) ;
	  TFFLogUtil.e(TAG,"dealMovieStop exit,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
    }
  }


  @Override
  public void onDestroy()
  {
    LogS.e("lifecycle");
    TFFLogUtil.e(TAG,"----onDestroy----");
    // Worker resources are released before the service leaves the foreground state.
    if(this.videoRecordThread!=null)
    {
      this.videoRecordThread.release();
    }
    if( this.playController != null ){
      this.playController.release();
    }
    this.stopForeground(true);
    super.onDestroy();
  }


  public void dealSnapShot2(CmdInfo cmdInfo) {
	    TFFLogUtil.e(TAG,"dealSnapShot() ");
	    cmdInfo = blockTakeAfterSendCmd2( cmdInfo, cameraPhotoQueue );
	    TFFLogUtil.e(TAG,"dealSnapShot()  cmdInfo = null is "+(cmdInfo==null) );
	    if( cmdInfo == null ){
        	Message message = Message.obtain();
    	    message.what = 4098 ;
	        message.arg1 = 0 ;
	        procTimeoutWait2(message);
	        return ;
	    }
	  TFFLogUtil.e(TAG,"dealSnapShot()  cmdInfo.result "+cmdInfo.result);

	  // Result codes 3, 4 and 17 each map to their own UI message; any other value is the accepted
	  // path and clears the pin code state.
	  if( cmdInfo.result == 3 ){
	    Message message = Message.obtain();
	    message.what = 4102;
	    message.obj = getText(R.string.airplay_playing);
	    GlobalData.gHandler.sendMessage(message);
	  }
	  else if( cmdInfo.result == 4 ){
	    HandlerManager.getInstance().sendEmptyMessage(4211);
	  }
	  else if( cmdInfo.result == 17 ){
	    HandlerManager.getInstance().sendEmptyMessage(4225);
	  }
	  else {
	    DeviceInfo deviceInfo = GlobalData.getDevice( cmdInfo.dst_ip.toString() );
	    if( deviceInfo != null ){
	      if( deviceInfo.isUsePinCode == 1 ){
	    	deviceInfo.INI_PINCODE = 0 ;
	    	deviceInfo.PINCODE = 0 ;
	    	deviceInfo.isUsePinCode = 0 ;
	    	GlobalData.PINCODE = 0 ;
	      }
	    }
	  }
	  // Every non-null reply goes back to the pool here, whichever branch ran.
	  ObjectPool.freeCmdInfo(cmdInfo);
	}


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
	LogS.d();

    // Registers this instance on the application so other components can reach it.
    ClientApplication.getInstance().udpService = this;

    // Android O and later need a notification channel for a foreground notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      startForegroundLegacy();
    } else {
      startForegroundChannel();
    }
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }


  public class LocalBinder extends Binder {

  }


  public void stopMediaProjection() {
    // MediaProjection exists only from API 21.
    if (Build.VERSION.SDK_INT >= 21) {
      LogS.d( "mediaProjection.stop()");
      if (this.mediaProjection != null) {
        this.mediaProjection.stop();
        this.mediaProjection = null;
      }
    }
  }

  public void stopRecording()
  {
    if (this.videoRecordThread != null) {
      this.videoRecordThread.stopEncode();
    }
  }

  // 将停止命令放入发送队列，被中断时释放该命令
  public void queueStopCommand(CmdInfo cmdInfo)
  {
    try
    {
    	sendCmdQueue.put(cmdInfo);
    }
    catch (InterruptedException localInterruptedException) {

      localInterruptedException.printStackTrace();
      ObjectPool.freeCmdInfo(cmdInfo);
    }
  }

  public void stopReceiver()
  {
    LogS.d();
    // Clearing running lets the mouse and connect-check loops exit after their current iteration.
    this.running = false;
    if (this.cmdSendSocket != null)
    {
      // Each socket is closed and then set to null, so a repeated call skips it.
      this.cmdSendSocket.close();
      this.cmdSendSocket.disconnect();
      this.cmdSendSocket = null;
    }
    if (this.clipboardSocket != null)
    {
      this.clipboardSocket.close();
      this.clipboardSocket.disconnect();
      this.clipboardSocket = null;
    }
    if (this.audioSocket != null)
    {
      this.audioSocket.close();
      this.audioSocket.disconnect();
      this.audioSocket = null;
    }
    if (this.fileSocket != null)
    {
      this.fileSocket.close();
      this.fileSocket.disconnect();
      this.fileSocket = null;
    }
    if (this.broadcastSendSocket != null)
    {
      this.broadcastSendSocket.close();
      this.broadcastSendSocket.disconnect();
      this.broadcastSendSocket = null;
    }
    if (this.broadcastReceiveSocket != null)
    {
      this.broadcastReceiveSocket.close();
      this.broadcastReceiveSocket.disconnect();
      this.broadcastReceiveSocket = null;
    }
    if (this.heartbeatSocket != null)
    {
      this.heartbeatSocket.close();
      this.heartbeatSocket.disconnect();
      this.heartbeatSocket = null;
    }
    if( this.audioSocket2 != null ){
      this.audioSocket2.close();
      this.audioSocket2.disconnect();
      this.audioSocket2 = null ;
    }
    if (this.controlSocket != null)
    {
      this.controlSocket.close();
      this.controlSocket.disconnect();
      this.controlSocket = null;
    }
    if( clientCmdTcpThreadMgr != null ){
      TFFLogUtil.e(TAG," stopReceiver call mClientHeartBeatTcpThreadMgr.exit()");
      clientCmdTcpThreadMgr.disconnect();
    }
    //退出TCP连接
    if (this.callback != null )
    {
      TFFLogUtil.e(TAG," stopReceiver call mClientCmdTcpThreadMgr.exit()");
      this.callback.exitConnected();
    }

  }


  class MouseEventThread extends Thread{

	    private float lastDownX;

	    private float lastDownY;

	    private boolean clickDetected = false ;
	    private long downTime = 0L;
	    private DatagramSocket sendSocket ;
	    InetAddress targetAddress ;
	    private String lastTargetIp = "";

	  @Override
	  public void run() {

		  MouseTouchInfo mouseTouchInfo = null ;
		  // Runs until stopReceiver clears running; a thread blocked in take() only sees that
		  // after one more event arrives.
		  while( running ){
			try {
			  mouseTouchInfo = mouseTouchQueue.take();
			} catch (InterruptedException e) {
			  e.printStackTrace();
			}
			// 队列中还有更新的事件时跳过当前事件
			if( mouseTouchQueue.size() > 0 ){
			  mouseTouchInfo = null ;
			  continue ;
			}
			//1.click.
			if( mouseTouchInfo != null ){

			  // Action 0 starts a gesture: the time and point are recorded so the matching action
			  // 1 can be tested as a click.
			  if (mouseTouchInfo.action == 0) {
				this.downTime = SystemClock.uptimeMillis();
				this.lastDownX = mouseTouchInfo.x;
				this.lastDownY = mouseTouchInfo.y;
				this.clickDetected = false ;
			  } else if (mouseTouchInfo.action == 1) {

			    // A click is an up event at most 400 ms after the down that moved less than 10
			    // units on each axis; down at (100, 100) and up 300 ms later at (105, 96) counts.
			    if(
			        SystemClock.uptimeMillis() - downTime <= 400
			            && Math.abs(mouseTouchInfo.x - this.lastDownX) < 10.0F
			            && Math.abs(mouseTouchInfo.y - this.lastDownY) < 10.0F
			        ){
			      clickDetected = true ;
			    }
			  }
			  // The flag is cleared only by the next down, so events after a click still report 1
			  // until then. The payload is a header line and four CRLF-terminated fields. x is
			  // scaled by 1920 * 1.3 / 1080 and y by 1.6, so a touch at (540, 540) is sent as
			  // 1248.0 and 864.0.
			  int clickDetected2 = clickDetected ? 1 : 0 ;
              //转换坐标
              String s = new StringBuilder()
                .append("AIRMOUSEEVNET\r\n")
                .append( mouseTouchInfo.x * 1920f * 1.3f / 1080f ).append("\r\n")
                .append( mouseTouchInfo.y * 1080f * 1.6f / 1080f ).append("\r\n")
                .append( mouseTouchInfo.action ).append("\r\n")
                .append( clickDetected2 ).append("\r\n")
                .toString()
                ;
              // The pooled touch object is not read after the string is built, so it goes back to
              // the pool before the send.
              ObjectPool.freeMouseTouchInfo(mouseTouchInfo);

			  byte[] bytes = s.toString().getBytes();
			  try
              {
                try {
                  // The target is resolved again only when the selected IP changes; if resolution
                  // fails, the previous address is kept.
                  if( targetAddress == null || ! GlobalData.CURRENT_SELECTED_IP.equals(lastTargetIp) ){
                    targetAddress = InetAddress.getByName( GlobalData.CURRENT_SELECTED_IP );
                    lastTargetIp = GlobalData.CURRENT_SELECTED_IP ;
                  }
                } catch (UnknownHostException e) {
                  e.printStackTrace();
                }
                // The socket is created once and reused for every event, with a 1024-byte send
                // buffer.
                if( sendSocket == null ){
                  try {
                    sendSocket = new DatagramSocket();
                    sendSocket.setSendBufferSize(1024);
                  } catch (SocketException e) {
                    e.printStackTrace();
                  }
                }

                DatagramPacket packet = new DatagramPacket(
                  bytes,
                  bytes.length,
                  targetAddress,
                  10016
                );
                sendSocket.send(packet);
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }


			}
		  }

	  }

  }


  class ConnectCheckThread extends Thread
  {

    @Override
    public void run()
    {
    	// Polls every 3 seconds. It skips while a device is selected but not connected, so a
    	// request is queued only when nothing is selected or the device is connected.
    	while( running ){
    		SystemClock.sleep(3000) ;
    		if( !TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) && !GlobalData.isDeviceConnected ){
    			continue ;
    		}
    		queueConnectRequest(GlobalData.CURRENT_SELECTED_IP);
    	}
    }

  }


  public void dealMirrorStop(CmdInfo cmdInfo) {
	    int stop_type = cmdInfo.stop_type ;
	    TFFLogUtil.e(TAG,"dealMirrorStop enter. stop_type="+stop_type);

	    // Stop type 100 is handled locally: the encoder is stopped and the command is not
	    // forwarded.
	    boolean bReplay = ( 100 == stop_type );
	    if( bReplay ){
	        if( videoRecordThread != null ){//取消RecordThread视频编码线程。
	        	videoRecordThread.stopEncode();
	        }
	    	TFFLogUtil.e(TAG,"dealMirrorStop accept CMD_MIRROR_STOP,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    	AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_mirror ) ;
	    	TFFLogUtil.e(TAG,"dealMirrorStop accept CMD_MIRROR_STOP,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
		    Message message = Message.obtain();
		    message.what = 4206;
		    message.arg1 = 0 ;
		    procStopWait2(message);
	    	TFFLogUtil.e(TAG,"dealMirrorStop accept CMD_MIRROR_STOP,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    	AppStatusManager.setAppStatusIP( AppStatusManager.EnumAppStatus.free,"0.0.0.0" ) ;
	    	TFFLogUtil.e(TAG,"dealMirrorStop accept CMD_MIRROR_STOP,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    } else {
	    	// Other stop types mark the mirror as stopping before the encoder stops, then forward
	    	// the command to the send queue before waiting.
	    	TFFLogUtil.e(TAG,"dealMirrorStop enter. before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"; stop_type="+stop_type) ;
		    AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_mirror ) ;
	    	TFFLogUtil.e(TAG,"dealMirrorStop enter. after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"; stop_type="+stop_type) ;
	        if( videoRecordThread != null ){//取消RecordThread视频编码线程。
	        	videoRecordThread.stopEncode();
	        }
		    queueStopCommand(cmdInfo);

		    Message message = Message.obtain();
		    message.what = 4206;
		    message.arg1 = 0 ;
		    procStopWait2(message);

	    	TFFLogUtil.e(TAG,"dealMirrorStop exit. before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    	AppStatusManager.setAppStatusIP( AppStatusManager.EnumAppStatus.free,"0.0.0.0" ) ;
	    	TFFLogUtil.e(TAG,"dealMirrorStop exit. after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    }
  }


}
