package com.video.decoder.media_codec

import android.util.Log
import java.net.URI
import java.nio.ByteBuffer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * The WebSocket connection of a WebSocketDataProvider: binary messages are its frames; a close
 * reconnects unless the provider was stopped for good (a stop for a rebuild reconnects).
 */
class ProviderSocketClient(
    headers: Map<String, String>,
    private val provider: WebSocketDataProvider,
    private val url: String,
    uri: URI
) : WebSocketClient(uri, headers) {

    override fun onOpen(handshakedata: ServerHandshake?) {
        Log.i(provider.TAG, "onOpen:url=$url")
        provider.checkWsData()
    }

    override fun onMessage(message: String?) {
    }

    override fun onMessage(bytes: ByteBuffer) {
        if (!provider.stopped) {
            provider.receiveMessage(bytes)
        }
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Log.i(provider.TAG, "onClose:code=$code,reason=$reason,needRebuild=${provider.needRebuild},url=$url")
        if (provider.needRebuild) {
            provider.needRebuild = false
            provider.stopped = false
        }
        provider.tryReconnect()
    }

    override fun onError(ex: Exception?) {
        Log.e(provider.TAG, "onError:url=$url", ex)
    }
}
