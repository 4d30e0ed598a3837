/*
 * Moves itself with translationX/Y while dragged, kept inside its parent, and clicks when the
 * touch never passed the touch slop. Down stores the raw point minus the current translation, so
 * each move sets translation to the finger's offset from that origin.
 */
package com.ralledor.remote_ctrl_web.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView

/**
 * An image button that can be dragged about its parent; a touch that does not move takes a click.
 */
class DragImageView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Example: translationX 40 and a finger at rawX 300 give downX 260; at rawX 310,
                // dx is 50, so the view moves 10 px with the finger.
                downX = event.rawX - translationX
                downY = event.rawY - translationY
                dragging = false
                isPressed = true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                if (!dragging && Math.hypot((dx - translationX).toDouble(), (dy - translationY).toDouble()) > touchSlop) {
                    dragging = true
                    isPressed = false
                }
                if (dragging) {
                    val parent = parent as? android.view.View
                    // The clamp keeps the view's edges within the parent: left 100, right 200 and
                    // parent width 500 allow translationX from -100 to 300.
                    translationX = if (parent == null) dx else dx.coerceIn(-left.toFloat(), (parent.width - right).toFloat())
                    translationY = if (parent == null) dy else dy.coerceIn(-top.toFloat(), (parent.height - bottom).toFloat())
                }
            }
            MotionEvent.ACTION_UP -> {
                isPressed = false
                if (!dragging) performClick()
            }
            MotionEvent.ACTION_CANCEL -> isPressed = false
        }
        return true
    }
}
