package com.torsavel.mobile.sdk;

/** What the SDK's caller registers (registerServerExtendCmd) for the receiver's extended commands. */
public interface ServerExtendCmdListener {
}
