/*
 * Wraps a single port number, and toString prints it as port=value.
 */
package com.ralledor.remote_ctrl_web.model

data class SwitchScreenModel(
    val port: Int
){
    override fun toString(): String {
        return "SwitchScreenModel(port=$port)"
    }
}
