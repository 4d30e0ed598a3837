package com.video.bean;

/**
 * One entry of a media or document list as Flutter gets it (JSON).
 */
public class MediaBean {
    public String url;
    public String fileName;
    public long videoDuration;
    public String videoThumbnailPath;
    public long docSize;
    public long docModifiedDate;
    public String docType;
}
