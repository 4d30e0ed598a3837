/*
 * Carries the launch settings that NovaRemoteCtrlPlugin reads from the Dart argument map. It is
 * Serializable so that it can travel in an Intent extra to WebViewActivity.
 */
package com.ralledor.remote_ctrl_web.model

import java.io.Serializable

data class RemoteCtrlData(
    val url: String,
    val sourceName: String,
    val bigBg: String,
    val markStatus:Int,
    val screenStr:String,
    val themeName:String,
    val language:String,
    val isDisplayTitle: Boolean
):Serializable{
    override fun toString(): String{
        return "RemoteCtrlData:{url:$url,sourceName:$sourceName,bigBg:$bigBg,markStatus:$markStatus}," +
                "screenStr: $screenStr,themeName:$themeName,language:$language,isDisplayTitle:$isDisplayTitle"
    }
}
