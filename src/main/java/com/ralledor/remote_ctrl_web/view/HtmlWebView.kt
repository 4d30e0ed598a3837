package com.ralledor.remote_ctrl_web.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The web view that shows the remote-control page (the receiver's VNC page).
 */
class HtmlWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
