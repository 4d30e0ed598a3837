/*
 * Holds one outstanding request. A caller blocks in waitResponse until putResponse delivers a
 * ResponseCommand or the timeout passes. executeCallback reports a result code to the
 * InvokeCallback at most once. A latch with a count of one links the two sides.
 */
package com.torsavel.mobile.remote.future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResponseFuture {
    private final int opaque;
    private final String processChannel;
    private final long timeoutMillis;
    private final InvokeCallback invokeCallback;
    private final long beginTimestamp = System.currentTimeMillis();
    /**
     * Count of one, so the first putResponse releases every thread waiting in waitResponse.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * Flipped once by compareAndSet, so the callback runs at most once even if several threads
     * call executeCallback.
     */
    private final AtomicBoolean callbackExecuted = new AtomicBoolean(false);

    /**
     * Volatile so a response written by one thread is visible to the waiting or callback thread.
     */
    private volatile com.torsavel.mobile.remote.rpc.protocol.ResponseCommand responseCommand;
    private volatile boolean sendRequestOK = true;

    /**
     * With no callback, nothing happens. With a response, its code is reported. Without one, the
     * elapsed time is compared strictly: begin 1000 and timeout 3000 gives 1002 when called at
     * 4001 and 1000 when called at exactly 4000.
     */
    public void executeCallback() {
        if (invokeCallback != null && this.callbackExecuted.compareAndSet(false, true)) {

            if (responseCommand != null) {
                invokeCallback.operationComplete(responseCommand.code, null);
            } else {
                // no response: 1002 once the timeout has passed, 1000 otherwise
                if (System.currentTimeMillis() - this.beginTimestamp > this.timeoutMillis) {
                    invokeCallback.operationComplete(1002, null);
                } else {
                    invokeCallback.operationComplete(1000, null);
                }
            }
        }
    }

    public ResponseFuture(String processChannel, int opaque, long timeoutMillis, InvokeCallback invokeCallback) {
        this.opaque = opaque;
        this.processChannel = processChannel;
        this.timeoutMillis = timeoutMillis;
        this.invokeCallback = invokeCallback;
    }

    public com.torsavel.mobile.remote.rpc.protocol.ResponseCommand waitResponse(final long timeoutMillis) throws InterruptedException {
        // The timeout result of await is ignored. If nothing has arrived, the method returns null.
        // The parameter hides the timeoutMillis field, which only executeCallback uses.
        this.countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        return this.responseCommand;
    }

    public InvokeCallback getInvokeCallback() {
        return invokeCallback;
    }

    /**
     * The response is stored before the latch is released, so a woken waiter reads it.
     */
    public void putResponse(final com.torsavel.mobile.remote.rpc.protocol.ResponseCommand responseCommand) {
        this.responseCommand = responseCommand;
        this.countDownLatch.countDown();
    }

    /**
     * Stores the response without releasing the latch, so threads in waitResponse keep waiting
     * until their timeout.
     */
    public void setResponseCommand(com.torsavel.mobile.remote.rpc.protocol.ResponseCommand responseCommand) {
        this.responseCommand = responseCommand;
    }

    @Override
    public String toString() {
        return "ResponseFuture [responseCommand=" + responseCommand
                + ", sendRequestOK=" + sendRequestOK
                + ", cause=" + null
                + ", opaque=" + opaque
                + ", processChannel=" + processChannel
                + ", timeoutMillis=" + timeoutMillis
                + ", invokeCallback=" + invokeCallback
                + ", beginTimestamp=" + beginTimestamp + ", countDownLatch="
                + countDownLatch + "]";
    }
}
