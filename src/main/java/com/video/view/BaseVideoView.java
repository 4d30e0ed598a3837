/*
 * Shared base for views that draw one player's frames onto one texture. It holds the player and
 * view ids, the texture state and the pause flag that subclasses consult in their frame callbacks.
 * It resolves the player lazily from the plugin's player registry by id.
 */
package com.video.view;

import android.text.TextUtils;

import com.example.nova_video.NovaVideoPlugin;
import com.video.PlayerCallBack;
import com.video.decoder.PlayerInstance;
import com.video.modle.TextureInfo;

import java.util.Map;

public abstract class BaseVideoView implements PlayerCallBack {

    public String videoPlayerId;
    public String videoViewId;
    public String TAG;
    protected PlayerInstance mPlayer;
    protected boolean log = false;
    protected boolean paused = false;
    protected TextureInfo textureInfo;

    public BaseVideoView(String videoPlayerId, String videoViewId) {
        TAG = getClass().getSimpleName();
        this.videoPlayerId = videoPlayerId;
        this.videoViewId = videoViewId;
    }

    public long getTextureId() {
        if (null == textureInfo) {
            // Zero is returned while no texture info has been assigned.
            return 0;
        }
        return textureInfo.textureId;
    }

    protected PlayerInstance getPlayer() {
        // Without a player id there is nothing to look up.
        if (TextUtils.isEmpty(videoPlayerId)) {
            return null;
        }
        // A found player is cached; a failed lookup leaves mPlayer null, so the next call searches
        // the registry again.
        if (null != mPlayer) return mPlayer;
        Map<String, PlayerInstance> players = NovaVideoPlugin.playerEntry.getPlayers();
        if (null != players && players.containsKey(videoPlayerId)) {
            mPlayer = players.get(videoPlayerId);
        }
        return mPlayer;
    }

    public TextureInfo getTextureInfo() {
        return textureInfo;
    }

    public void setTextureInfo(TextureInfo textureInfo) {
        this.textureInfo = textureInfo;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

}
