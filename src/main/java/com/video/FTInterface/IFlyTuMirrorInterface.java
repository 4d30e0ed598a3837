/*
 * Casting to the receiver: start and stop the screen mirror, play and control a local media file,
 * open a document, and page through the phone's media and document lists, which come back as
 * strings.
 */
package com.video.FTInterface;

/**
 * Casting to the receiver: the screen mirror, media files and documents.
 */
public interface IFlyTuMirrorInterface {
    void startMirror();
    void stopMirror();
    int getMirrorStatus();
    int startMedia(int type, String local_path);
    void stopMedia();
    void seek(int offset);
    void pause();
    void resume();
    void setMediaVol(int vol);
    void scalePhoto(float scale, float dx, float dy);
    int startDocument(String path, long size, long modifiedDate);
    String getMediaFiles(int mediaType, int pageNo, int maxCount);
    String getDocFiles(int pageNo, int maxCount);
}
