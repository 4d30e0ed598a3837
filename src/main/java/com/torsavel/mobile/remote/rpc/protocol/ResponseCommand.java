package com.torsavel.mobile.remote.rpc.protocol;

/** A response to a remote request: its result code. */
public class ResponseCommand {
    public int code;
}
