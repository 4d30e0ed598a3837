package com.example.nova_video;

import com.video.entry.PlayerEntry;
import com.video.entry.VideoViewEntry;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * The video plug-in: the "nova_video" channel drives the players (PlayerEntry), the
 * "nova_video/video_view" channel their views on Flutter textures (VideoViewEntry).
 */
public class NovaVideoPlugin implements FlutterPlugin {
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
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        playerChannel.setMethodCallHandler(null);
        videoViewChannel.setMethodCallHandler(null);
    }
}
