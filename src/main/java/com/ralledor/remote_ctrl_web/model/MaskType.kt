/*
 * Holds one mask setting: a display index, a mark status and a float terminus.
 */
package com.ralledor.remote_ctrl_web.model

data class MaskType(
    val displayIndex: Int,
    val markStatus: Int,
    val markTerminus:Float){
    override fun toString(): String {
        return "MaskType(displayIndex=$displayIndex, markStatus=$markStatus, markTerminus=$markTerminus)"
    }

}
