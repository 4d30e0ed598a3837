package com.ralledor.remote_ctrl_web.util

import android.content.Context
import android.util.TypedValue

object UxUtil {
    /** Density-independent pixels to pixels on this screen. */
    fun dp2px(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
