package com.video.bean;

/**
 * A picture of the media store.
 */
public class PhotoBean {
    public String image_path;
    public String image_name;
}
