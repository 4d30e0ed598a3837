/*
 * Hosts a remote-control web page in an HtmlWebView and pairs it with HTTP calls to the same
 * remote host. onCreate reads a RemoteCtrlData extra and derives the host, port and session id
 * from the page URL's query string to build endpoint URLs. It then loads the page and fetches
 * monitor info on a background thread, rebuilding the screen-tab list on the UI thread when that
 * info arrives. Key events go to the page's JavaScript sendKey and, on non-release actions, are
 * also posted to the host as Base64 text. Network calls run on new threads and only print their
 * exceptions.
 */
package com.ralledor.remote_ctrl_web.view

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralledor.nova_remote_ctrl.R
import com.ralledor.remote_ctrl_web.adapter.ScreenPageAdapter
import com.ralledor.remote_ctrl_web.model.MaskType
import com.ralledor.remote_ctrl_web.model.MediaUpdateEnable
import com.ralledor.remote_ctrl_web.model.MultiScreenInfo
import com.ralledor.remote_ctrl_web.model.RemoteCtrlData
import com.ralledor.remote_ctrl_web.model.SwitchScreenModel
import com.ralledor.remote_ctrl_web.model.TextBody
import com.ralledor.remote_ctrl_web.util.AssetsUtil
import com.ralledor.remote_ctrl_web.util.HttpUtil
import com.ralledor.remote_ctrl_web.util.UxUtil
import com.ralledor.vicp.util.KeyBoardUtil
import java.util.Base64

class WebViewActivity : Activity() {
    private val tag = "NovaWebViewActivity"

    /**
     * Parsed by initAddress, and loaded again after every screen switch.
     */
    private var webViewUrl: String = ""
    /**
     * Stays empty when the query has fewer than four parameters; getMultiScreenInfo and
     * switchScreen then return early.
     */
    private var remoteUrl: String = ""
    private var sourceName: String = ""
    private var sessionId: String = ""
    private var bigBgUrl: String = ""

    private lateinit var webView: HtmlWebView
    private lateinit var txtName: TextView
    private lateinit var textHide: TextView
    private var isHide: Boolean = false
    private lateinit var textClose: TextView
    /**
     * Sent as the mask status inside each MaskType body posted by postMarkType.
     */
    private var maskType: Int = 1
    /**
     * Written on a background thread by getMultiScreenInfo and read on the UI thread; while null,
     * the tab list has zero items.
     */
    private var multiScreenInfo: MultiScreenInfo? = null
    private var screenStr: String = "屏幕"
    private var themeName: String = "h"
    private var language: String = "zh"
    private lateinit var rlMain: RelativeLayout
    private var isDisplayTitle: Boolean = true
    private  lateinit var recyclerView: RecyclerView
    private lateinit var dragImageView: DragImageView

    /**
     * All five endpoints are filled only by initAddress and stay empty strings otherwise.
     */
    private var multiScreenInfoUrl = ""
    private var switchMonitorUrl = ""
    private var postTextUrl = ""
    private var postMarkUrl = ""
    private var putUpdateScreenEnableUrl = ""

    /**
     * initData must run before initView, because settingView and settingWebView read sourceName,
     * themeName and webViewUrl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        initData()
        initView()
        setListener()
    }

    private fun initData() {
        // The launching intent must carry a RemoteCtrlData under "remote"; a missing or
        // differently typed extra makes this cast throw.
        val data = intent.getSerializableExtra("remote") as RemoteCtrlData
        Log.d(tag, data.toString())
        webViewUrl = data.url
        sourceName = data.sourceName
        bigBgUrl = data.bigBg
        this.maskType = data.markStatus
        screenStr = data.screenStr
        themeName = data.themeName
        language = data.language
        isDisplayTitle = data.isDisplayTitle
        initAddress()
    }

    private fun initView() {
        webView = findViewById(R.id.wv_remote_ctrl)
        txtName = findViewById(R.id.txt_name)
        textHide = findViewById(R.id.btn_hide)
        textClose = findViewById(R.id.btn_close)
        rlMain = findViewById(R.id.rl_main)
        recyclerView = findViewById(R.id.lv_screen)
        dragImageView = findViewById(R.id.img_view_drag)
        settingView()
        settingWebView()
        initTitleView()
        // The first initTitleView call has already built an empty tab list; the fetch runs off the
        // main thread, where Android disallows network access.
        Thread {
            getMultiScreenInfo()
        }.start()
    }

    private fun settingView() {
        val fontFace = Typeface.createFromAsset(assets, "iconfont.ttf")
        textHide.typeface = fontFace
        textClose.typeface = fontFace
        txtName.text = sourceName
        val imgName = "images/$themeName/bg_remote_ctrl_bar.png"
        // If the image cannot be loaded, the method returns here, so the bar's background and
        // visibility stay as the layout defines them.
        val bgDrawable = AssetsUtil.getImageFromAssetsFile(this, imgName)?: return
        rlMain.background = BitmapDrawable(resources, bgDrawable)
        rlMain.visibility = if (isDisplayTitle) View.VISIBLE else View.INVISIBLE
    }

    private fun settingWebView() {
        //配置权限
        webView.settings.javaScriptEnabled = true
        //配置可以被调用的类
        webView.addJavascriptInterface(this, "androidObject")
        //背景设为深灰色
        webView.setBackgroundColor(Color.DKGRAY)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.loadUrl(webViewUrl)
    }

    private fun initTitleView() {
        // Falls back to zero tabs when no monitor info has been fetched yet.
        val monitorSize = multiScreenInfo?.monitors?.size ?: 0
        val linearLayoutManager = LinearLayoutManager(applicationContext)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = linearLayoutManager
        val adapter = ScreenPageAdapter(applicationContext, monitorSize, themeName, screenStr, language)
        adapter.setOnItemClickListener { _, pos ->
            Log.d(tag, "setOnItemClick pos:$pos")
            multiScreenInfo?.run {
                // pos indexes the same monitors list whose size built this adapter.
                val screenData = monitors[pos]
                val port = screenData.port
                val screenId = screenData.screenId
                // The mask and switch requests block, so they run on their own thread.
                Thread {
                    switchScreen(port, screenId)
                }.start()
            }
        }
        recyclerView.adapter = adapter
    }

    private fun setListener() {
        textHide.setOnClickListener {
            expandHideButton()
        }
        textClose.setOnClickListener {
            finish()
        }
        dragImageView.setOnClickListener {
           evoKeyboard()
        }
    }

    private fun expandHideButton() {
        val relativeParams = rlMain.layoutParams as FrameLayout.LayoutParams
        // Toggles between the expanded and hidden bar; the two icon-font glyphs mark the current
        // state.
        isHide = if(isHide) {
            // 展开
            textHide.text = "\ue679"
            relativeParams.topMargin = 0
            false
        } else {
            // 隐藏
            textHide.text = "\ue676"
            // Shifts the bar up by 38 dp, converted to pixels, so that it slides above the screen
            // edge.
            relativeParams.topMargin = -UxUtil.dp2px(applicationContext, 38f).toInt()
            true
        }
        // The margin is changed in place on the existing params, so a layout pass has to be
        // requested for it to take effect.
        rlMain.requestLayout()
    }

    private fun evoKeyboard() {
        val main = Handler(mainLooper)
        val r = Runnable {
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
        // Toggles the soft keyboard 100 ms later on the main looper instead of straight away
        // inside the click handler.
        main.postDelayed(r, 100)
    }

    /**
     * 重写Activity的dispatchKeyEvent，实现对按键事件的处理。
     * 触屏虚拟键盘和外接键盘都可以触发。
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Backspace is sent as 65288; other keys send unicodeChar, which is 0 for keys that
        // produce no character.
        val unicodeStr = if(event.keyCode == KeyEvent.KEYCODE_DEL) {
            "65288"
        } else {
            event.unicodeChar.toString()
        }
        // 安卓端输入特殊键值无字符,unicodeChar为0, 退格键位65288
        Log.d(tag," dispatchKeyEvent event:$event  event.getUnicodeChar()：${event.unicodeChar}   $unicodeStr")
        // 按键抬起
        if(event.action == KeyEvent.ACTION_UP) {
            // Back finishes the activity on release, but the release is still forwarded to the
            // page below.
            if(event.keyCode == KeyEvent.KEYCODE_BACK) {
                Log.d(tag,"KEYCODE_BACK to destroy activity")
                finish()
            }
            // The third sendKey argument is 0 for a release and 1 for a press.
            webView.loadUrl("javascript:sendKey($unicodeStr,'',0)")
        } else {
            // Any action other than ACTION_UP lands here, so the text post and the page call
            // happen side by side.
            val s = KeyBoardUtil.keyCode2Str(event)
            val isSpecialKey = if(KeyBoardUtil.isSpecialKey(event.keyCode)) 1 else 0
            Thread{
                sendText(s, isSpecialKey)
            }.start()
            webView.loadUrl("javascript:sendKey($unicodeStr,'',1)")
        }
        // The default handling still runs for every key, including the Back key.
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, while webView is still set.
        destroyRemote()
    }

    private fun destroyRemote() {
        webView.loadUrl("javascript:vncDisconnect()")
        Thread {
            updateScreenEnable()
        }.start()
    }

    private fun initAddress() {
        val params = webViewUrl.split("?").last().split("&")
        if (params.size < 4) return
        val host = params[0].split("=").last()
        val port = params[1].split("=").last()
        remoteUrl = "http://$host:$port"
        sessionId = params.last().split("=").last()
        multiScreenInfoUrl = "$remoteUrl/monitors"
        switchMonitorUrl = "$remoteUrl/switchMonitor?gfsessionid=$sessionId"
        postTextUrl = "$remoteUrl/writeStrScreen"
        postMarkUrl = "$remoteUrl/markProgramStart"
        putUpdateScreenEnableUrl = "$remoteUrl/update/enable"
    }

    private fun getMultiScreenInfo() {
        if(remoteUrl.isEmpty()) return
        try {
            val multiInfoResult = HttpUtil.sendGetRequest(multiScreenInfoUrl)
            // After parsing, initTitleView runs again on the UI thread to rebuild the adapter with
            // the new monitor count.
            multiScreenInfo = Gson().fromJson(multiInfoResult, MultiScreenInfo::class.java)
            Log.d(tag, "multiScreenInfo:$multiScreenInfo")
            runOnUiThread {
                initTitleView()
            }
        } catch (e: Exception) {
            // On failure, multiScreenInfo keeps its old value, so the tab list stays as it was.
            e.printStackTrace()
        }
    }

    private fun switchScreen(port: Int, screenId: Int) {
        // A port of -1 skips both the mask request and the switch request.
        if(remoteUrl.isEmpty() || port == -1) return
        // 先发送画面遮罩，再切换屏幕
        postMarkType(screenId)
        try {
            val json = Gson().toJson(SwitchScreenModel(port))
            val info = HttpUtil.sendPostRequest(json, switchMonitorUrl)
            Log.d(tag, "switchScreen info:${info}")
            runOnUiThread {
                // Reloads the original page URL only after the switch request has returned.
                webView.loadUrl(webViewUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun postMarkType(screenId: Int) {
        Log.d(tag, "postMarkType screenId:$screenId")
        try {
            val json = Gson().toJson(MaskType(screenId, maskType, 1.5f))
            HttpUtil.sendPostRequest(json, postMarkUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendText(str: String, typeKey: Int = 0) {
        try {
            // Kotlin's toByteArray uses UTF-8, so the host receives UTF-8 bytes in Base64.
            val textByte = Base64.getEncoder().encodeToString(str.toByteArray())
            val body = TextBody(textByte, typeKey)
            val json = Gson().toJson(body)
            val result = HttpUtil.sendPostRequest(json, postTextUrl)
            Log.d(tag,"sendText: $result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * destroyRemote calls this with the default false when the activity is torn down.
     */
    private fun updateScreenEnable(enable: Boolean = false) {
        try {
            val json = Gson().toJson(MediaUpdateEnable(enable))
            val result = HttpUtil.sendPutRequest(json, putUpdateScreenEnableUrl)
            Log.d(tag,"updateScreenEnable result: $result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
