// Part of the stand-ins (stubs/): the H.264 stream the stand-in devices send (the RTSP player's
// raw units, the casting receiver's server screen): SPS, PPS and IDR pictures of raw I_PCM
// macroblocks, which any H.264 decoder takes without an encoder.
package h264;

import java.io.ByteArrayOutputStream;

public final class PcmH264 {
    /** Baseline SPS of the size (cropped to it from whole macroblocks). */
    public static byte[] sps(int w, int h) {
        int mbW = (w + 15) / 16, mbH = (h + 15) / 16;
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xc0).u(8, 30).ue(0); // Baseline, level 3, sps 0
        b.ue(0).ue(2).ue(0).u(1, 0); // log2_max_frame_num 4, poc type 2, no references
        b.ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1); // size in macroblocks, frames only, direct 8x8
        boolean crop = mbW * 16 != w || mbH * 16 != h;
        b.u(1, crop ? 1 : 0);
        if (crop) {
            b.ue(0).ue((mbW * 16 - w) / 2).ue(0).ue((mbH * 16 - h) / 2);
        }
        b.u(1, 0); // no VUI
        return nal(0x67, b);
    }

    public static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0); // CAVLC, one slice group
        b.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0); // qp 26, deblocking control present
        return nal(0x68, b);
    }

    /** An IDR picture whose macroblocks are all I_PCM: the samples are the colour itself. */
    public static byte[] idr(int w, int h, int color, int n) {
        int[] yuv = yuv(color);
        int y = yuv[0], u = yuv[1], v = yuv[2];
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(n & 0xffff); // first mb, I slice, pps 0, frame_num, idr_pic_id
        b.u(1, 0).u(1, 0).se(0).ue(1); // ref pic marking, qp delta, deblocking off
        for (int mb = ((w + 15) / 16) * ((h + 15) / 16); mb > 0; mb--) {
            b.ue(25).align(); // I_PCM
            for (int i = 0; i < 384; i++) {
                b.u(8, i < 256 ? y : i < 320 ? u : v);
            }
        }
        return nal(0x65, b);
    }

    /** The colour's Y, U and V samples (BT.601, studio range), as the pictures carry them. */
    public static int[] yuv(int color) {
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        return new int[]{16 + ((66 * r + 129 * g + 25 * b + 128) >> 8), 128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8),
                128 + ((112 * r - 94 * g - 18 * b + 128) >> 8)};
    }

    /** Start code, NAL header, then the RBSP with its stop bit and emulation prevention bytes. */
    private static byte[] nal(int header, Bits rbsp) {
        byte[] data = rbsp.u(1, 1).align().out.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte d : data) {
            if (zeros >= 2 && (d & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(d);
            zeros = d == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current;
        int count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (value >> i) & 1;
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }
    }
}
