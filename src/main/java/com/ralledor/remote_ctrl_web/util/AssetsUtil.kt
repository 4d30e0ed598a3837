package com.ralledor.remote_ctrl_web.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

object AssetsUtil {
    /** The image at this path in the app's assets, or null when it is missing or unreadable. */
    fun getImageFromAssetsFile(context: Context, fileName: String): Bitmap? = try {
        context.assets.open(fileName).use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        Log.e("AssetsUtil", "no image $fileName", e)
        null
    }
}
