package com.video.decoder

/**
 * Work for a player's render thread: job runs there, then callback.
 */
class Job(val job: Runnable?, val callback: Runnable?)
