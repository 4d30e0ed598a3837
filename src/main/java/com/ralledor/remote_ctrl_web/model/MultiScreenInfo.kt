/*
 * Pairs an rfbport with its list of monitors, each described by a ScreenInfo.
 */
package com.ralledor.remote_ctrl_web.model

data class MultiScreenInfo(
    val rfbport: Int,
    val monitors:MutableList<ScreenInfo>
){
    override fun toString(): String {
        return "MultiScreenInfo:{rfbport:$rfbport,monitors:$monitors}"
    }
}
