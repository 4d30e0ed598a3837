/*
 * Every call goes through onMethodCall, which reads "videoId" and looks up that player. On a first
 * "init" it builds the player through newPlayerInstance and registers it before handing the call
 * over. The player itself answers the result of each call. For stopTask the result is wrapped, so
 * the map entry is dropped only after a successful reply.
 */
package com.video.entry;

import android.util.Log;

import com.video.decoder.PlayerInstance;
import com.video.decoder.ffmpeg.FFMpegPlayerInstance;
import com.video.decoder.media_codec.MediaCodecPlayerInstance;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the players by id and answers the Flutter channel calls "init", "startTask", "pauseTask"
 * and "stopTask" for the player named by "videoId". init makes the player: "playerType" 0 is
 * FFMpegPlayerInstance, 1 MediaCodecPlayerInstance; "viewType" is its PlayerViewType (0 OpenGL,
 * 1 Surface, 2 Platform). A stopped player leaves the map once its stop is answered.
 */
public class PlayerEntry implements MethodChannel.MethodCallHandler {
    public static final int PLAYER_TYPE_FFMPEG = 0;
    public static final int PLAYER_TYPE_MEDIA_CODEC = 1;
    public String TAG = "Players";
    private final MethodChannel methodChannel;
    /**
     * Keyed by videoId; getPlayers hands out this live map itself.
     */
    private final Map<String, PlayerInstance> players = new ConcurrentHashMap<>();

    public PlayerEntry(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
    }

    public Map<String, PlayerInstance> getPlayers() {
        return players;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String videoId = call.argument("videoId");
        if (videoId == null) {
            result.error("-1", "videoId is empty", null);
            return;
        }
        PlayerInstance player = players.get(videoId);
        // Only the first init for an id makes a player; a repeated init reuses the existing player
        // and runs its init again.
        if ("init".equals(call.method) && player == null) {
            player = newPlayerInstance(call);
            player.id = videoId;
            player.TAG = player.getClass().getSimpleName() + "-" + videoId;
            player.muxId = call.argument("muxId");
            player.methodChannel = methodChannel;
            players.put(videoId, player);
        }
        // Any other method for an unknown id answers with -1 as a success, not with an error.
        if (player == null) {
            Log.i(TAG, call.method + ":no player " + videoId);
            result.success(-1);
            return;
        }
        switch (call.method) {
            case "init":
                player.init(call, result);
                break;
            case "startTask":
                player.startTask(call, result);
                break;
            case "pauseTask":
                player.pauseTask(call, result);
                break;
            case "stopTask":
                player.stopTask(call, removeOnReply(videoId, player, result));
                break;
            default:
                result.notImplemented();
        }
    }

    private PlayerInstance newPlayerInstance(MethodCall call) {
        Integer playerType = call.argument("playerType");
        Integer viewType = call.argument("viewType");
        // A missing viewType defaults to 1 (Surface). A missing or unrecognised playerType, such
        // as 2, gives FFMpegPlayerInstance.
        int type = viewType == null ? 1 : viewType;
        if (playerType != null && playerType == PLAYER_TYPE_MEDIA_CODEC) {
            return new MediaCodecPlayerInstance(type);
        }
        return new FFMpegPlayerInstance(type);
    }

    private MethodChannel.Result removeOnReply(String videoId, PlayerInstance player, MethodChannel.Result result) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                // remove(key, value) drops the entry only while the id still maps to this same
                // player, so any other player stored under that id is left in place.
                players.remove(videoId, player);
                result.success(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // On an error the player stays registered.
                result.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                result.notImplemented();
            }
        };
    }
}
