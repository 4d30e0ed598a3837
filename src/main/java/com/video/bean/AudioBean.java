package com.video.bean;

/**
 * An audio file of the media store.
 */
public class AudioBean {
}
