package com.video.player;

/**
 * How a player's frames are shown: drawn with OpenGL, drawn on a Surface with a Canvas, or handed
 * to a platform view.
 */
public enum PlayerViewType {
    OpenGL,
    Surface,
    Platform
}
