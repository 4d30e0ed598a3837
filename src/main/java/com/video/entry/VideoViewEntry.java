/*
 * Bridges Flutter method-channel calls to per-player video views, keeping a map from a video id to
 * the list of views rendering that player. A "getTextureId" call reuses a matching view or builds
 * one whose class depends on the player's view type and decoder, gives it a new Flutter
 * SurfaceTexture and an optional sub-rectangle, and registers it as a callback on the player from
 * NovaVideoPlugin.playerEntry. "paused" toggles one view, and "removeTextureId" takes a view out
 * of the map, unregisters it and stops it. The add, remove and remove-all helpers keep the map and
 * the player callbacks in step.
 */
package com.video.entry;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.example.nova_video.NovaVideoPlugin;
import com.video.decoder.PlayerInstance;
import com.video.decoder.ffmpeg.FFMpegPlayerInstance;
import com.video.decoder.media_codec.MediaCodecPlayerInstance;
import com.video.modle.TextureInfo;
import com.video.view.BaseVideoView;
import com.video.view.OpenGLVideoView;
import com.video.view.OpenGLVideoViewYUV;
import com.video.view.PlatformVideoView;
import com.video.view.SurfaceVideoView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoViewEntry implements MethodChannel.MethodCallHandler {
    public String TAG = "VideoViews";
    /**
     * Source of SurfaceTextures for new views; it must be assigned before the first "getTextureId"
     * call, which dereferences it.
     */
    public TextureRegistry textureRegistry;

    /**
     * list of VideoViews<br>
     * key: playerId
     */
    private Map<String, List<BaseVideoView>> views = new HashMap<>();

    /**
     * Replies through result.success in every handled branch, with 0 or false for an empty view id
     * or an unknown view; method names not listed here get no reply at all.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The same videoId keys both the local views map and the player lookup in playerEntry, so
        // a view is only found or built for a player that is registered under that id.
        String videoId = call.argument("videoId");
        if ("getTextureId".equals(call.method)) {
            String videoViewId = call.argument("videoViewId");
            int index;
            // The index argument is optional; when absent it defaults to 0 and is stored in the
            // TextureInfo of a newly created view.
            if (call.argument("index") == null) {
                index = 0;
            } else {
                index = call.argument("index");
            }

            if (TextUtils.isEmpty(videoViewId)) {
                Log.i(TAG, "getTextureId video view id is empty!!!");
                result.success(0);
                return;
            }

            // A view that already has TextureInfo is returned as is, so repeated calls with the
            // same ids yield the same texture id instead of allocating another SurfaceTexture.
            BaseVideoView view = findVideoViewByPlayerIdAndViewId(videoId, videoViewId);
            if (view != null && view.getTextureInfo() != null) {
                //alreay exist
                long textureId = view.getTextureInfo().textureId;
                Log.i(TAG, "getTextureId exist:videoViewId=" + videoViewId + ",index=" + index + ",textureId=" + textureId);
                result.success(textureId);
                return;
            }

            // This call also adds the view to the map before its TextureInfo exists; until
            // setTextureInfo below runs, the lookup skips it unless it is a PlatformVideoView.
            BaseVideoView baseVideoView = newVideoViewInstance(videoId,videoViewId);
            if(baseVideoView == null){
                result.success(0);
                return;
            }

            //not exist
            RectF showRect=null;
            double subLeft = call.argument("sub_left");
            double subTop = call.argument("sub_top");
            double subWidth = call.argument("sub_width");
            double subHeight = call.argument("sub_height");
            // The sub-rectangle is used only when both sizes are positive; for example left 0.1,
            // top 0.2, width 0.5, height 0.4 gives RectF(0.1, 0.2, 0.6, 0.6), while a zero width
            // leaves showRect null.
            if (subWidth > 0 && subHeight > 0) {
                showRect = new RectF((float) subLeft, (float) subTop, (float) (subLeft + subWidth), (float) (subTop + subHeight));
            }
            TextureRegistry.SurfaceTextureEntry textureEntry = textureRegistry.createSurfaceTexture();
            long texId = textureEntry.id();

            baseVideoView.setTextureInfo(new TextureInfo(index, texId, textureEntry));
            baseVideoView.getTextureInfo().showRect=showRect;

            // Registering the view as a player callback is what connects decoded frames to this
            // texture.
            PlayerInstance playerInstance=NovaVideoPlugin.playerEntry.getPlayers().get(videoId);
            if(playerInstance!=null){
                playerInstance.addCallBack(baseVideoView);
            }

            Log.i(TAG, "getTextureId new create:videoViewId=" + videoViewId + ",index=" + index + ",textureId=" + baseVideoView.getTextureInfo().textureId+",playerInstance="+playerInstance);
            result.success(texId);
        } else if ("paused".equals(call.method)) {
            String videoViewId = call.argument("videoViewId");
            boolean paused = call.argument("paused");

            if (TextUtils.isEmpty(videoViewId)) {
                Log.i(TAG, "paused: videoViewId is empty!!!");
                result.success(false);
                return;
            }

            // Only a view already in the map can be paused; an unknown id answers false rather
            // than creating a view.
            BaseVideoView videoView = findVideoViewByPlayerIdAndViewId(videoId,videoViewId);
            if(videoView!=null){
                videoView.setPaused(paused);
            }else{
                result.success(false);
                return;
            }
            Log.i(TAG, "paused:videoViewId=" + videoViewId + ",paused=" + paused);
            result.success(true);
        } else if ("removeTextureId".equals(call.method)) {
            String videoViewId = call.argument("videoViewId");
            if (TextUtils.isEmpty(videoViewId)) {
                Log.i(TAG, "removeTextureId: videoViewId is empty!!!");
                result.success(false);
                return;
            }

            BaseVideoView videoView = findVideoViewByPlayerIdAndViewId(videoId,videoViewId);
            if(videoView!=null){
                // The texture id is read before removal so it can still be logged after the view
                // has been stopped.
                long texId =videoView.getTextureId();
                removeVideoViewInstance(videoId, videoView);
                Log.i(TAG, "removeTextureId success,video id="+videoId+",videoViewId="+videoViewId+",textureId="+texId);
                result.success(true);
            }else{
                result.success(false);
                return;
            }
        }
    }

    /**
     * 创建VideoView实例
     */
    private BaseVideoView newVideoViewInstance(String videoId,String videoViewId) {
        // With no player registered for videoId no view is built and the caller answers 0.
        PlayerInstance playerInstance=NovaVideoPlugin.playerEntry.getPlayers().get(videoId);
        if(playerInstance==null){
            return null;
        }
        BaseVideoView view=null;
        // OpenGL players get an RGB view for the FFmpeg decoder and a YUV view for MediaCodec; any
        // other combination leaves view null, which is neither stored nor used.
        switch (playerInstance.getPlayerViewType()){
            case OpenGL:
                if(playerInstance instanceof FFMpegPlayerInstance){
                    //ffmpeg解码
                    view=new OpenGLVideoView(videoId,videoViewId);
                }else if(playerInstance instanceof MediaCodecPlayerInstance){
                    view = new OpenGLVideoViewYUV(videoId,videoViewId);
                }
                break;
            case Surface:
                view = new SurfaceVideoView(videoId,videoViewId);
                break;
        }
        if(view!=null){
            addVideoViewInstance(videoId,view);
        }
        return view;
    }

    /**
     * 根据Video Id和 view id 获取VideoView的实例
     */
    private BaseVideoView findVideoViewByPlayerIdAndViewId(String videoId,String videoViewId){
        // Views are searched only within the list of the given player, so equal view ids under
        // different players never collide.
        List<BaseVideoView> playerViews=views.get(videoId);
        if(playerViews==null||playerViews.size()==0){
            return null;
        }

        for(BaseVideoView baseVideoView:playerViews){
            // Platform views match on id alone, but other views match only once TextureInfo has
            // been set, so a half-built view is invisible here.
            if (baseVideoView instanceof PlatformVideoView && videoViewId.equals(baseVideoView.videoViewId)) {
                return baseVideoView;
            }else if(baseVideoView.getTextureInfo()!=null
                    && baseVideoView.videoViewId!=null
                    && baseVideoView.videoViewId.equals(videoViewId)){
                return baseVideoView;
            }
        }
        return null;
    }

    /**
     * Creates the player's list on first use and appends without checking for duplicates.
     */
    public void addVideoViewInstance(String playerId,BaseVideoView baseVideoView){
        if(views.get(playerId)==null){
            views.put(playerId,new ArrayList<>());
        }

        views.get(playerId).add(baseVideoView);
    }

    /**
     * Removes the given object by identity, not equals; if the player is no longer registered, the
     * view leaves the list but is neither unregistered nor stopped.
     */
    public void removeVideoViewInstance(String playerId,BaseVideoView baseVideoView){
        List<BaseVideoView> baseVideoViews = views.get(playerId);
        if(baseVideoViews==null){
            return;
        }

        Iterator<BaseVideoView> iterator = baseVideoViews.iterator();
        while (iterator.hasNext()) {
            // The loop keeps going after a match, so the same instance added twice is removed in
            // full.
            if (iterator.next() == baseVideoView) {
                iterator.remove();

                PlayerInstance playerInstance=NovaVideoPlugin.playerEntry.getPlayers().get(playerId);
                if(playerInstance!=null){
                    playerInstance.removeCallBack(baseVideoView);
                    //destroy curr open gl resource
                    baseVideoView.onStop(true);
                }
            }
        }
    }


    /**
     * Empties the player's list through the iterator while stopping each view, then drops the key
     * so a later add starts a fresh list.
     */
    public void removeAllVideoView(String playerId){
        final List<BaseVideoView> baseVideoViews = views.get(playerId);
        if(baseVideoViews==null){
            return;
        }

        Log.i(TAG, "removeAllVideoView:baseVideoViews size="+baseVideoViews.size());

        Iterator<BaseVideoView> iterator = baseVideoViews.iterator();
        while (iterator.hasNext()) {
            BaseVideoView baseVideoView = iterator.next();
            iterator.remove();

            PlayerInstance playerInstance=NovaVideoPlugin.playerEntry.getPlayers().get(playerId);
            if(playerInstance!=null){
                playerInstance.removeCallBack(baseVideoView);

                //destroy curr open gl resource
                Log.i(TAG, "removeAllVideoView:call curr stop,baseVideoViews size="+baseVideoViews.size());
                baseVideoView.onStop(true);
            }
        }
        views.remove(playerId);
    }

    /**
     * Logs one line per player key, or only the map size when no player has views.
     */
    public void logStatus(){
        if(views.size()==0){
            Log.i("logStatus","video view size="+views.size());
            return;
        }

        for(String playerId:views.keySet()){
            printViewId(playerId);
        }
    }

    /**
     * Joins the texture ids of one player's views with "---" separators for a single log line.
     */
    public void printViewId(String playerId){
        List<BaseVideoView> videoViews = views.get(playerId);
        if(videoViews==null){
            Log.i("logStatus","player videoViews is empty!");
            return;
        }

        StringBuilder sBuild=new StringBuilder();
        for (BaseVideoView videoView:videoViews){
            sBuild.append(videoView.getTextureId());
            sBuild.append("---");
        }
        Log.i("logStatus","playerId:"+playerId+",videoViews:"+sBuild);
    }
}
