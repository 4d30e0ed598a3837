package com.ralledor.remote_ctrl_web.model

/**
 * Body of PUT /update/enable: whether the receiver's screen may be updated by the page.
 */
data class MediaUpdateEnable(
    val enable: Boolean
)
