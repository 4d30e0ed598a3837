package com.torsavel.mobile.utils;

import android.view.Surface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the video players (HardVideoPlay): the surface it draws on and the locks a restart
 * waits on.
 */
public abstract class VideoPlayerBase {
	/** Where the decoded pictures go; null until the player is given one. */
	protected Surface surface;

	public final Lock firstInvalidateLock = new ReentrantLock();
	public final Lock preDataTimeLock = new ReentrantLock();

	/** The start size and colour are not kept: a player takes its size when it starts playing. */
	public VideoPlayerBase(int initPlayerWidth, int initPlayerHeight, int color) {
	}

	/** Starts the player's own thread; 0 on success. */
	public abstract int init();
}
