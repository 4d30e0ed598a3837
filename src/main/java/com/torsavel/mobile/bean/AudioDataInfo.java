package com.torsavel.mobile.bean;

/** One block of audio, pooled by ObjectPool: data_len bytes of data. */
public class AudioDataInfo {
    public final byte[] data;
    public int data_len;

    public AudioDataInfo(int size) {
        data = new byte[size];
    }

    public void init() {
        data_len = 0;
    }
}
