// Part of the stand-in for the phone's video codecs (codec.ShadowPhoneCodec): the H.264 decoding.
// Reads Annex-B units (several a buffer): the SPS (size, cropping), the PPS and I slices whose
// macroblocks are all I_PCM (what h264.PcmH264 writes), whose samples are the picture itself. A unit
// it can't read (other profiles, CABAC, interlace, other macroblock types) is dropped.
package codec;

import java.nio.ByteBuffer;

final class AvcReader {
    /** The picture size from the last SPS (cropped), 0 until one is read. */
    int width;
    int height;
    private int mbWidth;
    private int mbHeight;
    private int cropLeft;
    private int cropTop;
    private int log2MaxFrameNum;
    private int pocType;
    private int log2MaxPocLsb;
    private boolean ppsRead;
    private boolean bottomFieldPicOrder;
    private boolean deblockingControl;
    private boolean redundantPicCnt;
    /** The picture being filled: whole macroblocks, Y then U then V planes. */
    private byte[] samples;

    private byte[] rbsp;
    private int pos;
    private int end;

    /** Reads the units in data; returns the last picture it completed (NV21, width x height) or null. */
    byte[] read(ByteBuffer data) {
        byte[] all = new byte[data.remaining()];
        data.get(all);
        byte[] picture = null;
        int start = -1;
        for (int i = 0; i <= all.length; i++) {
            boolean startCode = i + 2 < all.length && all[i] == 0 && all[i + 1] == 0 && all[i + 2] == 1;
            if (startCode || i == all.length) {
                byte[] p = start < 0 ? null : unit(all, start, i);
                picture = p != null ? p : picture;
                start = i + 3;
                i += 2;
            }
        }
        return picture;
    }

    private byte[] unit(byte[] all, int from, int to) {
        while (to > from && all[to - 1] == 0) {
            to--; // trailing zeros (the next start code's leading zero)
        }
        if (to - from < 2) {
            return null;
        }
        // The RBSP without its emulation prevention bytes (00 00 03).
        rbsp = new byte[to - from - 1];
        int n = 0;
        for (int i = from + 1, zeros = 0; i < to; i++) {
            if (zeros >= 2 && all[i] == 3) {
                zeros = 0;
                continue;
            }
            rbsp[n++] = all[i];
            zeros = all[i] == 0 ? zeros + 1 : 0;
        }
        while (n > 0 && rbsp[n - 1] == 0) {
            n--;
        }
        if (n == 0) {
            return null;
        }
        pos = 0;
        end = n * 8 - 1 - Integer.numberOfTrailingZeros(rbsp[n - 1]); // the stop bit
        int type = all[from] & 0x1f;
        try {
            if (type == 7) {
                sps();
            } else if (type == 8) {
                pps();
            } else if (type == 1 || type == 5) {
                return slice(type == 5, (all[from] >> 5) & 3);
            }
        } catch (IllegalStateException e) {
            // a unit it can't read is dropped
        }
        return null;
    }

    private void sps() {
        int profile = u(8);
        if (profile != 66 && profile != 77 && profile != 88) {
            throw new IllegalStateException("profile " + profile);
        }
        u(16); // constraint flags, level
        ue(); // seq_parameter_set_id
        int log2Frame = ue() + 4;
        int poc = ue();
        int log2Poc = poc == 0 ? ue() + 4 : 0;
        if (poc == 1) {
            throw new IllegalStateException("pic_order_cnt_type 1");
        }
        ue(); // max_num_ref_frames
        u(1); // gaps_in_frame_num_value_allowed_flag
        int mbW = ue() + 1, mbH = ue() + 1;
        if (u(1) == 0) {
            throw new IllegalStateException("fields");
        }
        u(1); // direct_8x8_inference_flag
        int[] crop = new int[4];
        if (u(1) == 1) {
            for (int i = 0; i < 4; i++) {
                crop[i] = ue() * 2;
            }
        }
        log2MaxFrameNum = log2Frame;
        pocType = poc;
        log2MaxPocLsb = log2Poc;
        mbWidth = mbW;
        mbHeight = mbH;
        cropLeft = crop[0];
        cropTop = crop[2];
        width = mbW * 16 - crop[0] - crop[1];
        height = mbH * 16 - crop[2] - crop[3];
        samples = null;
    }

    private void pps() {
        ue(); // pic_parameter_set_id
        ue(); // seq_parameter_set_id
        if (u(1) == 1) {
            throw new IllegalStateException("CABAC");
        }
        boolean bottomField = u(1) == 1;
        if (ue() != 0) {
            throw new IllegalStateException("slice groups");
        }
        ue(); // num_ref_idx_l0_default_active_minus1
        ue(); // num_ref_idx_l1_default_active_minus1
        u(3); // weighted_pred_flag, weighted_bipred_idc
        se(); // pic_init_qp_minus26
        se(); // pic_init_qs_minus26
        se(); // chroma_qp_index_offset
        deblockingControl = u(1) == 1;
        u(1); // constrained_intra_pred_flag
        redundantPicCnt = u(1) == 1;
        bottomFieldPicOrder = bottomField;
        ppsRead = true;
    }

    private byte[] slice(boolean idr, int nalRefIdc) {
        if (width == 0 || !ppsRead) {
            throw new IllegalStateException("no SPS or PPS yet");
        }
        int mb = ue(); // first_mb_in_slice
        if (ue() % 5 != 2) {
            throw new IllegalStateException("not an I slice");
        }
        ue(); // pic_parameter_set_id
        u(log2MaxFrameNum); // frame_num
        if (idr) {
            ue(); // idr_pic_id
        }
        if (pocType == 0) {
            u(log2MaxPocLsb);
            if (bottomFieldPicOrder) {
                se();
            }
        }
        if (redundantPicCnt) {
            ue();
        }
        if (nalRefIdc != 0 && u(idr ? 2 : 1) == 1 && !idr) {
            throw new IllegalStateException("memory management operations");
        }
        se(); // slice_qp_delta
        if (deblockingControl && ue() != 1) {
            se();
            se();
        }
        int w = mbWidth * 16, h = mbHeight * 16, count = mbWidth * mbHeight;
        if (samples == null || mb == 0) {
            samples = new byte[w * h * 3 / 2];
        }
        for (boolean more = true; more && mb < count; mb++) {
            if (ue() != 25) {
                throw new IllegalStateException("not I_PCM");
            }
            pos = (pos + 7) & ~7;
            int p = pos / 8, x = mb % mbWidth, y = mb / mbWidth;
            if (pos + 384 * 8 > end) {
                throw new IllegalStateException("short I_PCM macroblock");
            }
            for (int r = 0; r < 16; r++) {
                System.arraycopy(rbsp, p + r * 16, samples, (y * 16 + r) * w + x * 16, 16);
            }
            for (int plane = 0; plane < 2; plane++) {
                for (int r = 0; r < 8; r++) {
                    System.arraycopy(rbsp, p + 256 + plane * 64 + r * 8, samples,
                            w * h + plane * w * h / 4 + (y * 8 + r) * w / 2 + x * 8, 8);
                }
            }
            pos += 384 * 8;
            more = pos < end;
        }
        return mb == count ? crop(w, h) : null;
    }

    /** The picture's visible part, as NV21: the Y plane, then V and U interleaved. */
    private byte[] crop(int w, int h) {
        byte[] out = new byte[width * height * 3 / 2];
        for (int r = 0; r < height; r++) {
            System.arraycopy(samples, (cropTop + r) * w + cropLeft, out, r * width, width);
        }
        for (int plane = 0; plane < 2; plane++) {
            for (int r = 0; r < height / 2; r++) {
                int from = w * h + plane * w * h / 4 + (cropTop / 2 + r) * w / 2 + cropLeft / 2;
                for (int x = 0; x < width / 2; x++) {
                    out[width * height + r * width + x * 2 + 1 - plane] = samples[from + x];
                }
            }
        }
        return out;
    }

    private int u(int bits) {
        int value = 0;
        for (int i = 0; i < bits; i++, pos++) {
            if (pos >= end) {
                throw new IllegalStateException("past the end of the unit");
            }
            value = value << 1 | (rbsp[pos >> 3] >> (7 - (pos & 7))) & 1;
        }
        return value;
    }

    private int ue() {
        int zeros = 0;
        while (u(1) == 0) {
            zeros++;
        }
        return (1 << zeros) - 1 + u(zeros);
    }

    private int se() {
        int k = ue();
        return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
    }
}
