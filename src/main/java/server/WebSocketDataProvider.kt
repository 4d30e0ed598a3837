/*
 * Wraps a java-websocket client as an IDataProvider: start stores the receiver and opens a
 * connection, send forwards bytes only while the socket is usable, and every connection event
 * reaches the same receiver as a buffer plus a status code. The open and stopped flags are shared
 * between the caller's methods and the client callbacks running on the socket's thread. start must
 * run before send, stop or close, because the client and the receiver are lateinit and reading
 * them earlier throws.
 */
package server

import java.net.URI
import java.nio.ByteBuffer
import java.util.HashMap

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

import timber.log.Timber

import utils.printData
import utils.printThread

class WebSocketDataProvider(private val url: String) : IDataProvider {
    lateinit var onReceiver: (ByteBuffer, Int) -> Unit
    var open = false
    override fun start(receiver: (ByteBuffer, Int) -> Unit) {
        onReceiver = receiver
        stopped = false
        connect()
    }

    override fun send(data: ByteArray) {
        "websocket send webSocketClient $webSocketClient, open $open, stopped $stopped, webSocketClient.isOpen ${webSocketClient.isOpen}, webSocketClient.isClosed ${webSocketClient.isClosed}".printThread()
        // All four checks must pass; otherwise nothing is sent and the caller learns of the
        // failure only through the receiver, with an empty buffer and code 2.
        if (open && !stopped && webSocketClient.isOpen && !webSocketClient.isClosed)
            webSocketClient.send(data)
        else
            onReceiver(ByteBuffer.allocate(0), 2) //2 错误
    }

    /**
     * stop and close set this so binary messages that arrive while the socket shuts down are
     * dropped and send refuses; only start clears it.
     */
    var stopped = true
    override fun stop() {
        stopped = true
        webSocketClient.close()
    }

    override fun close() {
        Timber.d("webSocketClient isOpen: ${webSocketClient.isOpen}, isClosed: ${webSocketClient.isClosed}")
        stopped = true
        webSocketClient.close()
    }

    private lateinit var webSocketClient: WebSocketClient
    private fun connect() {
        val uri = URI(url)

        webSocketClient = object : WebSocketClient(uri, headers()) {

            override fun onOpen(handshakedata: ServerHandshake?) {
                "websocket onOpen".printThread()
                open = true
                // Open shares code 1 with incoming data, but it always comes with an empty buffer.
                onReceiver(ByteBuffer.allocate(0), 1) //1 open
            }

            override fun onMessage(message: String?) {
                "websocket onMessage $message".printThread()
            }

            override fun onMessage(bytes: ByteBuffer?) {
                "websocket onMessage ${bytes?.limit()}, stopped $stopped".printThread()
                if (!stopped) {
                    bytes?.let {
                        "websocket onMessage ".printData(it)
                        onReceiver(it, 1)
                    }
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                "websocket onClose $code, $reason, $remote".printThread()
                open = false
                onReceiver(ByteBuffer.allocate(0), 3) //3错误
            }

            override fun onError(ex: Exception?) {
                "websocket onError ${ex?.printStackTrace()}".printThread()
                // The receiver runs before open is cleared here, unlike onClose, so a send from
                // inside this callback still sees open as true.
                onReceiver(ByteBuffer.allocate(0), 4) //4错误
                open = false
            }
        }
        webSocketClient.connect()

    }

    private fun reConnect() {
    }

    private fun headers(): HashMap<String, String> {
        val map = HashMap<String, String>()
        val origin = "http://" + url.split("//")[1].split("/")[0]
        map["Origin"] = origin
        return map
    }

}
