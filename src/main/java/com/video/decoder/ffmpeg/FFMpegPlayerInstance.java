/*
 * Runs one native VideoPlayer stream for Flutter. init creates the player, registers this object
 * for its events and starts a reconnect timer; startTask reads url, size, row and column and
 * starts playback; stopTask stops it in a way that depends on the current status. OnEvent delivers
 * each received frame to every registered callback in the form the view type needs: the raw
 * buffer, a decoded Bitmap, or a duplicate view. Connection events move the status. Every 3
 * seconds the timer checks for DisConnected or LoopEnd and, on the main thread, stops without the
 * manual flag and then re-runs init and the inner startTask after 2 seconds. A manual stop sets
 * stopped, which blocks that restart and later frames and also removes views and notifies
 * callbacks.
 */
package com.video.decoder.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.nova_video.NovaVideoPlugin;
import com.video.PlayerCallBack;
import com.video.decoder.PlayerInstance;
import com.video.modle.CutParam;
import com.video.util.ByteBufferInputStream;
import com.video.util.RenderThread;
import com.video.view.BaseVideoView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import video.VideoPlayer;

public class FFMpegPlayerInstance extends PlayerInstance implements VideoPlayer.ICallBack{

    private final Timer timerTestReCon = new Timer();

    private VideoPlayer player;

    /**
     * Quit and joined during the deferred teardown of a Connected player, before release runs.
     */
    private final RenderThread renderThread = new RenderThread();

    private Timer timerReCon;
    private final boolean log = true;
    /**
     * Bound to the main looper, so reconnects, the loop-end teardown and the Flutter failure
     * notice all run on the main thread rather than the thread that raised them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final int RECONNECT_PERIOD_MILLISECONDS = 3000;
    private String url;
    private int videoW;
    private int videoH;
    private int rowNum;
    private int colNum;
    /**
     * Set by stopTask while Connected and run once the native side reports VideoEvenLoopEnd. This
     * way the render thread is quit and the Flutter result is answered only after playback has
     * really ended.
     */
    private LoopEndRun loopEndTeardown;
    public FFMpegPlayerInstance(int playerViewType) {
        super(playerViewType);
    }

    /**
     * 初始化
     */
    @Override
    public void init(MethodCall methodCall, MethodChannel.Result result) {
        // When result is null, as on the reconnect path, this check only logs and initialisation
        // goes on to create another native player.
        if (getStatus().ordinal() >= Status.Init.ordinal()) {
            Log.i(TAG, "error:already init(" + getStatus() + ")");
            if(result != null) {
                result.success(-1);
                return;
            }
        }
        Log.i(TAG, "init.player view type=" + playerViewType);
        // Status is set before creation, so if creation fails it stays Init and a later init call
        // is refused.
        setStatus(Status.Init);
        VideoPlayer.Init();
        player = VideoPlayer.CreateVideoPlayer();
        if (player == null) {
            Log.i(TAG, "create native player return failed");
            if(result != null)
            result.success(-1);
            return;
        }
        player.SetEventCallBack(this);
        printNativePlayerAddr();
        // Starting the poll here means it runs from the first successful init; calling init again
        // replaces it, and stopTask cancels it.
        startReConTimer();

        if(result != null)
            result.success(0);
    }

    /**
     * 开启任务
     */
    @Override
    public void startTask(MethodCall methodCall, MethodChannel.Result result) {
        // Start, Connected, DisConnected and LoopEnd all reject a second start. Status is set
        // before the null-player check, so even the null-player failure leaves Start.
        if (getStatus().ordinal() >= Status.Start.ordinal()) {
            Log.i(TAG, "error:already startTask(" + getStatus() + ")");
            result.success(-1);
            return;
        }
        setStatus(Status.Start);
        if (player == null) {
            Log.i(TAG, "error:startTask player is null");
            result.success(-1);
            return;
        }
        int code = 0;
        url = methodCall.argument("url");
        // These unbox, so a missing w, h, row or column argument throws NullPointerException.
        videoW = methodCall.argument("w");
        videoH = methodCall.argument("h");
        rowNum = methodCall.argument("row");
        colNum = methodCall.argument("column");
        cutParam = new CutParam(videoW,videoH,rowNum,colNum,0);
        Log.i(TAG, "startTask url:" + this.url +",videoW="+videoW+",videoH="+videoH);

        // A missing or empty url is answered with code 1, not -1, and the status remains Start
        // with nothing playing.
        if (this.url != null && !"".equals(this.url)) {
            startTask(this.url, videoW, videoH, rowNum, colNum);
        } else {
            code = 1;
            Log.e(TAG, "视频打开-失败：url为空!");
        }
        result.success(code);
    }

    /**
     * Shared by the Flutter call and the reconnect path. rowNum and colNum are only written to the
     * log; the native player is always given 1 by 1.
     */
    private void startTask(String url, int videoW, int videoH, int rowNum, int colNum) {
        if (player == null) {
            Log.i(TAG, "error:startTask inner player is null");
            return;
        }
        setStatus(Status.Start);
        player.SetOutSize(videoW, videoH);
        player.SetUrl(url);
        //固定按1行1列切割
        player.SetRowCol(1, 1);
        // A failed Play is only logged; status stays Start, so the reconnect poll will not retry
        // it.
        if (player.Play() != 0) {
            Log.i(TAG, "开启切割任务-失败! url:" + url + ", videoW:" + videoW + ", videoH:" + videoH + ", rowNum:" + rowNum + ", colNum:" + colNum);
        } else {
            Log.i(TAG, "开启切割任务-成功! url:" + url + ", videoW:" + videoW + ", videoH:" + videoH + ", rowNum:" + rowNum + ", colNum:" + colNum);
        }
    }

    /**
     * 暂停任务
     */
    @Override
    public void pauseTask(MethodCall methodCall, MethodChannel.Result result) {
        // Unboxes the argument, so a missing paused value throws. While paused is true, OnEvent
        // drops every frame.
        paused = methodCall.argument("paused");
        result.success(0);
    }

    /**
     * Cancels any earlier timer first, so repeated init calls leave a single poll. The first check
     * runs at once and then every 3000 ms.
     */
    private synchronized void startReConTimer() {
        if (timerReCon != null) {
            timerReCon.cancel();
            timerReCon = null;
        }
        timerReCon = new Timer();
        timerReCon.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        if(getStatus().ordinal() >= Status.DisConnected.ordinal()) {
                                            Log.i(TAG,"**************************************进入重连*******************");
                                            // stopTask(false) cancels this timer and leaves
                                            // stopped unset. The delayed step then restarts only
                                            // if no manual stop arrived during the 2 seconds.
                                            mainHandler.post(()->{
                                                stopTask(false, null);
                                                mainHandler.postDelayed(()-> {
                                                    if(stopped)
                                                    {
                                                        return;
                                                    }
                                                    // Passing a null result skips every reply. init
                                                    // builds a new native player and a new poll, and the
                                                    // inner startTask reuses the url, size, row and
                                                    // column saved from the last Flutter start.
                                                    init(null, null);
                                                    startTask(url, videoW,videoH, rowNum, colNum);
                                                }, 2000);
                                            });


                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "重连时-出现异常:{}", e);
                                    }

                                }
                            }, 0L,RECONNECT_PERIOD_MILLISECONDS);
    }

    /**
     * 停止任务
     */
    @Override
    public void stopTask(MethodCall methodCall, MethodChannel.Result result) {
        // A stop requested from Flutter always counts as manual.
        stopTask(true,result);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Ten seconds after scheduling, and then about every 11.6 days, forces a Connected player into
     * DisConnected so that the reconnect poll acts.
     */
    private void testReconnect() {
        timerTestReCon.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (getStatus() != Status.Connected)
                                            return;
                                        Log.e(TAG, "模拟重连...");
                                        setStatus(Status.DisConnected);
                                    }
                                }, 10000L,999999999L);
    }

    /**
     * Synchronized together with startReConTimer on this instance. A manual stop marks the
     * instance stopped for good; the reconnect path passes false so the restart can still happen.
     */
    public synchronized void stopTask(boolean isManualStop,MethodChannel.Result result) {
        if(isManualStop)
        {
            stopped = true;
        }
        if(log)Log.i(TAG,"stopTask:start="+System.currentTimeMillis());
        Log.i(TAG,"stop reconnect timer");
        if(timerReCon!=null)
        {
            timerReCon.cancel();
            timerReCon = null;
        }
        Log.i(TAG, "*************** 停止切割任务,status=" + getStatus() );
        // Connected defers the teardown until loop end. Start and DisConnected stop and release at
        // once. LoopEnd drops the native player. Init and Created answer -1 and keep their status.
        switch (getStatus()) {
            case Connected: {
                if(player!=null)
                {
                    player.Stop();
                }
                // result is captured here and answered in the finally block, so the Flutter caller
                // waits for loop end even if the join is interrupted.
                loopEndTeardown = new LoopEndRun() {
                    @Override
                    public void run() {
                        renderThread.quit(()-> Log.i(TAG,"quit renderThread now..."));
                        try {
                            // Waits for the render thread to finish before release touches views
                            // and callbacks.
                            renderThread.join();
                            Log.i(TAG,"renderThread was quit!destroy surface and surfaceEntry now...");
                            release(isManualStop);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        finally {
                            if (result != null)
                                result.success(1);
                            if(log)Log.i(TAG,"stopTask:end="+System.currentTimeMillis());
                        }

                    }
                };
                break;
            }
            case Start:
            case DisConnected:
            {
                if(player!=null)
                {
                    player.Stop();
                }
                release(isManualStop);
                if (result != null)
                    result.success(1);
                break;
            }
            case LoopEnd: {
                // Clearing and detaching the buffer makes OnEvent skip frames with a log. Nulling
                // the player means a later startTask needs a fresh init first.
                if (this.player != null) {
                    Log.i(TAG, "stopTask because loop end,clear buffer");
                    if (this.player.buffer != null) {
                        this.player.buffer.clear();
                        this.player.buffer = null;
                    }
                    this.player = null;
                }
                if (result != null)
                    result.success(1);
                break;
            }
            case Init:
            case Created: {
                Log.i(TAG, "error:not startTask(" + player + "),status="+getStatus()+",manual="+isManualStop);
                if (result != null)
                    result.success(-1);
                return;
            }
        }
        // Every branch except Init and Created ends here, so init accepts the instance again. For
        // Connected this happens before the deferred teardown has run and before the result is
        // answered.
        setStatus(Status.Created);
        return;
    }

    /**
     * Only a manual stop removes the views registered under id and drains the callbacks, calling
     * onStop on each one after removing it. An automatic stop keeps them, so the restarted player
     * feeds the same views.
     */
    private void release(boolean isManualStop) {

        //只有手动停止的时候，才清空推流容器
        if(isManualStop) {
            NovaVideoPlugin.videoViewEntry.removeAllVideoView(id);
            synchronized (callBacks) {
                Iterator<PlayerCallBack> iteratorPlayerCallback = callBacks.iterator();
                while (iteratorPlayerCallback.hasNext()) {
                    PlayerCallBack videoCallBack = iteratorPlayerCallback.next();
                    iteratorPlayerCallback.remove();
                    videoCallBack.onStop(isManualStop);
                }
            }
        }
        printCallBackTextureId();
    }

    /**
     * Holds the teardown deferred by stopTask until the loop-end event runs it on the main thread.
     */
    abstract static class LoopEndRun{
        abstract void run();
    }

    /**
     * Handles four event kinds: a received frame is fanned out to callbacks, connect success sets
     * Connected, connect failure sets DisConnected and may notify Flutter, and loop end sets
     * LoopEnd and runs any deferred teardown.
     */
    @Override
    public void OnEvent(VideoPlayer videoPlayer, VideoPlayer.VideoEvent videoEvent, Object o) {

        if(videoPlayer==null)
        {
            Log.i(TAG, "error:OnEvent player is null");
            return;
        }
        if (videoEvent == VideoPlayer.VideoEvent.VideoEvenRecvData) {
            try {
                if (paused|| stopped) {
                    return;
                }
                ByteBuffer buffer = videoPlayer.buffer;
                if (buffer == null) {
                    Log.d(TAG, "byteBuffer not init!");
                    return;
                }

                // Holding this lock makes addCallBack, removeCallBack and release wait until every
                // callback has had this frame.
                synchronized (callBacks) {
                    switch (this.playerViewType) {
                        case OpenGL: {
                            //opengl ffmpeg render
                            Iterator<PlayerCallBack> iterator = callBacks.iterator();
                            while (iterator.hasNext()) {
                                // Every callback receives the same buffer instance.
                                PlayerCallBack callBack = iterator.next();
                                callBack.onData(buffer);
                            }
                            break;
                        }
                        case Surface: {
                            //canvas render
                            Iterator<PlayerCallBack> iterator = callBacks.iterator();
                            while (iterator.hasNext()) {
                                PlayerCallBack callBack = iterator.next();
                                // Rewinds before each decode so every callback's decode starts
                                // from the first byte. The bitmap is decoded once per callback, so
                                // two views mean two decodes.
                                buffer.position(0);
                                InputStream inputStream = new ByteBufferInputStream(buffer);
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                callBack.onData(bitmap);
                            }
                            break;
                        }
                        case Platform:{
                            //platform render
                            Iterator<PlayerCallBack> iterator = callBacks.iterator();
                            while (iterator.hasNext()) {
                                PlayerCallBack callBack = iterator.next();
                                // duplicate() shares the bytes but gives each callback its own
                                // position and limit.
                                ByteBuffer copyBuffer = buffer.duplicate();
                                callBack.onData(copyBuffer);
                            }
                            break;
                        }
                    }
                }

            } catch (Throwable tr) {
                // Any error while handling a frame is logged here and does not reach the caller of
                // OnEvent.
                Log.d(TAG, "catch a throwable=" + tr);
                tr.printStackTrace();
            }
        } else if(videoEvent == VideoPlayer.VideoEvent.VideoEvenConnectSuccess){
            setStatus(Status.Connected);
            Log.i(TAG, "eeeeeeeeeeeeeeee VideoEvenConnectSuccess链接成功" + videoEvent.name());
            // Re-arms the notice, so Flutter hears about the first failure after each successful
            // connection but not about the repeated failures that follow.
            needCallConnectFailedCallback = true;
        }
        else if(videoEvent == VideoPlayer.VideoEvent.VideoEvenConnectFailure){

            // DisConnected satisfies the reconnect poll's check, so the next 3-second tick
            // schedules a stop and restart.
            setStatus(Status.DisConnected);
            Log.i(TAG, "eeeeeeeeeeeeeeee VideoEvenConnectFailure链接失败" + videoEvent.name()+",obj="+o);
            if(needCallConnectFailedCallback) {
                needCallConnectFailedCallback = false;
                mainHandler.post(() -> {
                    methodChannel.invokeMethod("onVideoStreamConnectFailed", null);
                });
            }

        }
        else if(videoEvent == VideoPlayer.VideoEvent.VideoEvenLoopEnd){
                // LoopEnd also passes the poll's ordinal check, so if the timer is still running
                // it restarts playback.
                setStatus(Status.LoopEnd);
                // Runs the deferred Connected teardown on the main thread, only once, because
                // loopEndTeardown is cleared afterwards.
                mainHandler.post(()->{
                    if(loopEndTeardown!=null)
                    {
                        loopEndTeardown.run();
                        loopEndTeardown = null;
                    }
                });
                Log.i(TAG, "eeeeeeeeeeeeeeee VideoEvenLoopEnd切割任务结束" + videoEvent.name());

        }
    }

    /**
     * Starts true, so the very first failure before any connection is also reported.
     */
    private boolean needCallConnectFailedCallback = true;
    /**
     * Reads the player's private long field by reflection for the log; any failure is printed and
     * ignored.
     */
    private void printNativePlayerAddr() {
        try {
            Field field = player.getClass().getDeclaredField("m_cVideoPlayer");//获取player的属性字段
            field.setAccessible(true);
            long nativePlayerAddr = (long)field.get(player);
            Log.i(TAG,"PlayerSDK.player="+player+",nativePlayerAddr="+nativePlayerAddr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RenderThread getRenderThread() {
        return renderThread;
    }

    /**
     * Logs the texture ids of callbacks that are BaseVideoView instances, joined with "---"; other
     * callbacks are skipped. The plugin's view ids for this id are printed in both the empty and
     * non-empty cases.
     */
    private void printCallBackTextureId() {
        synchronized (callBacks){
            if(callBacks.size()==0)
            {
                Log.i(TAG,"player callBacks is empty!");
                NovaVideoPlugin.videoViewEntry.printViewId(id);
                return;
            }
            StringBuilder sb = new StringBuilder();
            Iterator<PlayerCallBack> iterator = callBacks.iterator();
            while (iterator.hasNext())
            {
                PlayerCallBack callBack = iterator.next();
                if(callBack instanceof BaseVideoView)
                {
                    BaseVideoView videoView = (BaseVideoView) callBack;
                    sb.append(videoView.getTextureId());
                    sb.append("---");
                }
            }
            Log.i(TAG,"player callBacks:"+sb);
            NovaVideoPlugin.videoViewEntry.printViewId(id);
        }
    }
}
