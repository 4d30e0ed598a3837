package com.torsavel.mobile.remote.future;

/** Called once a ResponseFuture completes: the response's code (1000/1002 without one). */
public interface InvokeCallback {
    void operationComplete(int code, Object result);
}
