package com.torsavel.mobile.bean;

/** A packet being built: data of mem_len bytes, data_len of them in use. */
public class MemData {
    public final byte[] data;
    public final int mem_len;
    public int data_len;

    public MemData(int size) {
        data = new byte[size];
        mem_len = size;
    }
}
