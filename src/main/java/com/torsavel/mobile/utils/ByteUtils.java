package com.torsavel.mobile.utils;

import java.nio.ByteOrder;

/** The casting protocol's byte conversions: every number is little-endian (low byte first). */
public class ByteUtils {

    /** The first 4 bytes as an int. */
    public static int bytes2Int(byte[] b) {
        return byteToInt(b, 0, 4);
    }

    /** The first 2 bytes as a short. */
    public static short bytes2Short(byte[] b) {
        return (short) byteToInt(b, 0, 2);
    }

    /** The first 4 bytes as a float (its IEEE bits). */
    public static float bytes2Float(byte[] b) {
        return Float.intBitsToFloat(bytes2Int(b));
    }

    /** The 4 bytes from pos as an int. */
    public static int byte2Int(byte[] b, int pos) {
        return byteToInt(b, pos, 4);
    }

    /** len bytes (at most 4) from off as an unsigned number. */
    public static int byteToInt(byte[] b, int off, int len) {
        int v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    public static byte[] float2Bytes(float f) {
        return int2Bytes(Float.floatToIntBits(f));
    }

    public static byte[] int2Bytes(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    public static byte[] long2Byte(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }

    /** The string's bytes in a field of len bytes: cut at len, zero padded. A null gives zeros. */
    public static byte[] stringToBytes(String s, int len) {
        byte[] field = new byte[len];
        if (s != null) {
            byte[] b = s.getBytes();
            System.arraycopy(b, 0, field, 0, Math.min(b.length, len));
        }
        return field;
    }

    /** The configuration byte a client sends when nothing asks for another. */
    public static int getConfigByteDefault() {
        return 1;
    }

    /** Logs the platform's native byte order next to the protocol's little-endian. */
    public static void testBufferOrder() {
        TFFLogUtil.d("ByteUtils", "native order=" + ByteOrder.nativeOrder() + ", protocol order=LITTLE_ENDIAN");
    }

    /** Both null, or the same length and bytes. */
    public static boolean isTheSame(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }
}
