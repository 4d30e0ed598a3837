package com.torsavel.mobile.feature.cmd;

import android.os.Message;

import com.torsavel.mobile.base.HandlerManager;

import java.util.Arrays;

/**
 * Hands the receiver's extended commands (TCP codes 301..309) to the screens: a message whose what
 * is the code, obj a copy of the frame and data's "ip" the sender.
 */
public class CmdDispatcher {
    private static final CmdDispatcher instance = new CmdDispatcher();

    public static CmdDispatcher getInstance() {
        return instance;
    }

    public void dispatch(int code, byte[] payload, String ip) {
        // The read loop reuses its buffer, so the message carries a copy.
        Message msg = Message.obtain(null, code, Arrays.copyOf(payload, payload.length));
        msg.getData().putString("ip", ip);
        HandlerManager.getInstance().sendMessage(msg);
    }
}
