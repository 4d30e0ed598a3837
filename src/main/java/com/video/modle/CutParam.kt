package com.video.modle

/**
 * The size asked for a stream (0 means the stream's own size: see isDefaultSize), cut into row x
 * column parts; width and height hold the size of the frames drawn.
 */
data class CutParam(
    val videoWidth: Int,
    val videoHeight: Int,
    val row: Int = 1,
    val column: Int = 1,
    val frameRate: Int = 0
) {
    @JvmField
    var width: Int = videoWidth

    @JvmField
    var height: Int = videoHeight

    fun isDefaultSize(): Boolean = videoWidth <= 0 || videoHeight <= 0
}
