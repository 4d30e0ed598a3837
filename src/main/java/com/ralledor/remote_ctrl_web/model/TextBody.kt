/*
 * Pairs a text value with an integer key, which defaults to 0 and can be changed.
 */
package com.ralledor.remote_ctrl_web.model

data class TextBody(
    val contents: String,//value
    var typeKey: Int = 0//key
) {
    override fun toString(): String {
        return "TextBody(contents=$contents, typeKey=$typeKey)"
    }
}
