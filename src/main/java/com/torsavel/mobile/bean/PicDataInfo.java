package com.torsavel.mobile.bean;

import java.nio.ByteBuffer;

/**
 * One encoded video frame, pooled by ObjectPool: picData holds it, the frame is data_len bytes
 * from data_start; tag_exit 1 marks the entry that tells a consumer to stop.
 */
public class PicDataInfo {
    public final ByteBuffer picData;
    public int data_start;
    public int data_len;
    public int tag_exit;

    public PicDataInfo(int size) {
        picData = ByteBuffer.allocate(size);
    }

    public void init() {
        picData.clear();
        data_start = 0;
        data_len = 0;
        tag_exit = 0;
    }
}
