package server

import java.nio.ByteBuffer

/** A source of binary data: start hands data and status codes to the receiver. */
interface IDataProvider {
    fun start(receiver: (ByteBuffer, Int) -> Unit)
    fun send(data: ByteArray)
    fun stop()
    fun close()
}
