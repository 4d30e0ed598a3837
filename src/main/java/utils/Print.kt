package utils

import java.nio.ByteBuffer

import timber.log.Timber

/** Logs this message with the current thread's name. */
fun String.printThread() {
    Timber.d("$this [thread ${Thread.currentThread().name}]")
}

/** Logs this message, the buffer's size and its first bytes in hex; the buffer's position is left where it was. */
fun String.printData(data: ByteBuffer) {
    val bytes = ByteArray(Math.min(data.remaining(), 64))
    data.duplicate().get(bytes)
    Timber.d("$this ${data.remaining()} bytes: ${bytes.joinToString(" ") { "%02x".format(it) }}")
}
