/*
 * Wires two channels and a platform-view factory to shared static entries. Attach replaces
 * playerEntry and videoViewEntry with ones bound to this engine, and the factory reads both each
 * time Flutter creates a view. A created view is recorded in videoViewEntry under its videoId.
 * When playerEntry already holds a player with that id, the view is also added as that player's
 * callback.
 */
package com.example.nova_video;

import android.content.Context;

import com.video.decoder.PlayerInstance;
import com.video.entry.PlayerEntry;
import com.video.entry.VideoViewEntry;
import com.video.view.PlatformVideoView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * The video plug-in: the "nova_video" channel drives the players (PlayerEntry), the
 * "nova_video/video_view" channel their views on Flutter textures (VideoViewEntry). A Platform-type
 * player's view is the platform view "platform_video_view" made for {videoId, videoViewId}.
 */
public class NovaVideoPlugin implements FlutterPlugin {
    /**
     * Non-null placeholders until attach replaces them; this playerEntry has no channel.
     */
    public static PlayerEntry playerEntry = new PlayerEntry(null);
    public static VideoViewEntry videoViewEntry = new VideoViewEntry();
    private MethodChannel playerChannel;
    private MethodChannel videoViewChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        playerChannel = new MethodChannel(binding.getBinaryMessenger(), "nova_video");
        playerEntry = new PlayerEntry(playerChannel);
        playerChannel.setMethodCallHandler(playerEntry);

        videoViewChannel = new MethodChannel(binding.getBinaryMessenger(), "nova_video/video_view");
        videoViewEntry = new VideoViewEntry();
        videoViewEntry.textureRegistry = binding.getTextureRegistry();
        videoViewChannel.setMethodCallHandler(videoViewEntry);

        binding.getPlatformViewRegistry().registerViewFactory("platform_video_view", new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                // Flutter decodes args with StandardMessageCodec; args that are missing or not a
                // map, or ids that are not Strings, throw in these casts.
                Map<?, ?> params = (Map<?, ?>) args;
                String videoId = (String) params.get("videoId");
                PlatformVideoView view = new PlatformVideoView(context, videoId, (String) params.get("videoViewId"));
                videoViewEntry.addVideoViewInstance(videoId, view);
                // With no player yet under videoId, the view is only recorded and no callback is
                // added here.
                PlayerInstance player = playerEntry.getPlayers().get(videoId);
                if (player != null) {
                    player.addCallBack(view);
                }
                return view;
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handlers are cleared; the static entries keep their last values.
        playerChannel.setMethodCallHandler(null);
        videoViewChannel.setMethodCallHandler(null);
    }
}
