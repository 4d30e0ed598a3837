package com.video;

/**
 * Receives what a player decodes: onData gets each frame (a ByteBuffer or a Bitmap, by view type),
 * onStop tells that the player stops (closePlayer is true for a manual stop).
 */
public interface PlayerCallBack {
    void onData(Object object);

    void onStop(boolean closePlayer);
}
