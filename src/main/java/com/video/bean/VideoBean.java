package com.video.bean;

/**
 * A video of the media store; the duration is in milliseconds.
 */
public class VideoBean {
    public String video_path;
    public String video_displayName;
    public long video_duration;
    public String video_thumb_path;
}
