/*
 * Base for a player driven by Flutter method calls. Subclasses implement init, startTask,
 * pauseTask and stopTask, and they share four things: a status, a view type chosen once in the
 * constructor, a callback set without duplicates, and a job queue. Once the stopped flag is set,
 * new callbacks and jobs are dropped, while removing a callback and clearing jobs still work.
 */
package com.video.decoder;

import com.video.PlayerCallBack;
import com.video.modle.CutParam;
import com.video.player.PlayerViewType;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class PlayerInstance {

    protected CutParam cutParam;
    public String id;
    public TextureRegistry textureRegistry;
    public MethodChannel methodChannel;
    public String muxId;


    /**
     * Declared order matters because subclasses compare ordinal() values. Init and later count as
     * initialised, Start and later as started, and both DisConnected and LoopEnd count as at or
     * past disconnection.
     */
    public enum Status{
        Created,
        Init,
        Start,
        Connected,
        DisConnected,
        LoopEnd;
    }
    public String TAG;
    private Status status = Status.Created;

    /**
     * Stays Surface when the constructor gets a number outside 0 to 2.
     */
    protected PlayerViewType playerViewType = PlayerViewType.Surface;


    public CutParam getCutParam() {
        return cutParam;
    }



    public Status getStatus() {
        return status;
    }



    public void setStatus(Status status) {
        this.status = status;
    }

    public PlayerViewType getPlayerViewType() {
        return playerViewType;
    }

    /**
     * Maps 0 to OpenGL, 1 to Surface and 2 to Platform. Any other value, for example 5, matches no
     * case and leaves the default Surface.
     */
    private void setPlayerViewType(int type){
        switch (type){
            case 0:{
                playerViewType = PlayerViewType.OpenGL;
                break;
            }
            case 1:{
                playerViewType = PlayerViewType.Surface;
                break;
            }
            case 2:{
                playerViewType = PlayerViewType.Platform;
                break;
            }
        }
    }
    public PlayerInstance(int playerViewType) {
        setPlayerViewType(playerViewType);
    }



    protected final ConcurrentLinkedQueue<PlayerCallBack> callBacks = new ConcurrentLinkedQueue<>();
    /**
     * 解码视频数据的回调
     */
    public void addCallBack(PlayerCallBack callBack){
        if(stopped) {
            return;
        }
        // The contains check and the add are done under one lock, so two threads cannot both add
        // the same callback; the queue by itself would accept duplicates.
        synchronized (callBacks) {
            if (callBacks.contains(callBack)) {
                return;
            }
            callBacks.add(callBack);
        }
    }

    public void removeCallBack(PlayerCallBack callBack){
        synchronized (callBacks) {
            if (!callBacks.contains(callBack)) {
                return;
            }
            callBacks.remove(callBack);
        }
    }

    /**
     * 是否暂停解码
     */
    protected boolean paused = false;
    /**
     * Once true, addCallBack and addJob silently ignore their input; the subclass sets it on a
     * manual stop.
     */
    protected boolean stopped = false;

    protected final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    public void addJob(Job job){
        if(stopped) {
            return;
        }
        synchronized (jobs)
        {
            jobs.add(job);
        }
    }
    public void clearJobs(){
        synchronized (jobs)
        {
            jobs.clear();
        }
    }

    /**
     * 初始化
     */
    public abstract void init(MethodCall methodCall, MethodChannel.Result result);
    public abstract void startTask(MethodCall methodCall, MethodChannel.Result result);
    public abstract void pauseTask(MethodCall methodCall, MethodChannel.Result result);
    public abstract void stopTask(MethodCall methodCall, MethodChannel.Result result);

}
