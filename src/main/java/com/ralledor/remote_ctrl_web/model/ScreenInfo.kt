/*
 * Describes one monitor by port, position, size and id. toString shows only the port and the id.
 */
package com.ralledor.remote_ctrl_web.model

data class ScreenInfo(
    val port:Int,
    val x:Int,
    val y:Int,
    val width:Int,
    val height:Int,
    val screenId:Int
){
    override fun toString(): String{
        return "ScreenInfo:{port:$port,screenId:$screenId}"
    }
}
