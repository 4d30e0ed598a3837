package com.torsavel.mobile.bean;

/**
 * One command packet, pooled by ObjectPool. data holds the whole packet, the 13-byte header
 * (byte 0, movieType 1-2, cmdId 3-4, cmdIndex 5-6, data length 7-10, result 11, reserve 12)
 * included, so the payload starts at data_start and is data_len bytes long.
 */
public class CmdInfo {
    public static final int HEADER_LEN = 13;

    public short cmdId;
    public short cmdIndex;
    public int movieType;
    public final StringBuilder dst_ip = new StringBuilder();
    public int dst_port;
    public int stop_type;
    public byte result;
    public byte reserve;
    public final byte[] data = new byte[2048];
    public int data_len;
    public int pack_len;
    public int data_start = HEADER_LEN;
    public int obj_id;
    public int stop_tag;

    /** Clears what the last user left, so a pooled object starts like a new one. */
    public void init() {
        cmdId = 0;
        cmdIndex = 0;
        movieType = 0;
        dst_ip.setLength(0);
        dst_port = 0;
        stop_type = 0;
        result = 0;
        reserve = 0;
        data_len = 0;
        pack_len = 0;
        data_start = HEADER_LEN;
        stop_tag = 0;
    }

    @Override
    public String toString() {
        return "CmdInfo{cmdId=" + cmdId + ", cmdIndex=" + cmdIndex + ", movieType=" + movieType + ", dst_ip=" + dst_ip
                + ", result=" + result + ", data_len=" + data_len + ", obj_id=" + obj_id + "}";
    }
}
