/*
 * Opens a WebSocket to url, checks each binary message for a 00 00 01 or 00 00 00 01 start code,
 * detects H.264 or H.265 from the header bytes, and queues accepted frames for a decoder that
 * pulls them through getNextFrame. When the detected type changes, callback receives the new type
 * and this provider. stop(rebuild) closes the socket and records whether a rebuild is wanted, for
 * up to 10 attempts. checkWsData schedules a 5 s watchdog on the main looper that calls stop(true)
 * if no message arrived, and tryReconnect closes and reconnects after 1 s unless stopped.
 * Consumers are counted against a muxId or url pair.
 */
package com.video.decoder.media_codec

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.video.decoder.DecodeFrameConsumer
import com.video.decoder.FrameDataProvider
import java.net.URI
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.java_websocket.client.WebSocketClient

class WebSocketDataProvider(
  muxId: String?,
  url: String,
  private val callback: (DecoderType, WebSocketDataProvider) -> Unit
) :
  FrameDataProvider(muxId = muxId, url = url) {
  private var webSocketClient: WebSocketClient? = null
  internal val TAG = "WebSocketDataProvider"
  /**
   * Filled by receiveMessage, drained by getNextFrame, and emptied by stop and clear.
   */
  private val frameQueue = java.util.concurrent.ConcurrentLinkedQueue<ByteBuffer>()
  override var decoder: Decoder? = null
  override val consumerList: ConcurrentLinkedQueue<DecodeFrameConsumer> = ConcurrentLinkedQueue()

  /**
   * Written by isValidFrame and read by getFrameDecoderType for the same buffer, so that order
   * must stay fixed in receiveMessage.
   */
  private var shortStartCode = false
  /**
   * Last detected type; callback fires only when a frame's type differs. A rebuild stop resets it
   * to null, so the next frame fires callback again.
   */
  private var videoDecoderType: DecoderType? = null

  private var findSecondKeyFrame = false
  private var keyFrameCount = 0


  /**
   * Incremented by each rebuild stop up to 10, and reset only by a non-rebuild stop.
   */
  internal var rebuildCount = 0
  internal var needRebuild = false

  internal var stopped: Boolean = false
  private var checkDataReceived: Boolean = false

  override fun addDecoder(decoder: Decoder) {
    this.decoder = decoder
  }

  override fun addConsumer(consumer: DecodeFrameConsumer) {
    consumerList.add(consumer)
  }

  override fun removeConsumer(consumer: DecodeFrameConsumer) {
    consumerList.remove(consumer)
  }

  override fun getConsumerSize(muxId: String?, url: String): Int {
    var count = 0;
    consumerList.forEach {
      // A consumer without a muxId matches by url alone; one with a muxId matches by muxId alone.
      // For example, consumer (null, "a") is counted for url "a" whatever muxId is passed.
      if ((it.muxId == null && it.url == url) || (it.muxId != null && it.muxId == muxId)) {
        count++
      }
    }
    return count
  }

  private val checkDataReceiveRunnable = Runnable {
    val startTime = System.currentTimeMillis()
    Log.i(
      TAG,
      "webSocketClient after ${System.currentTimeMillis() - startTime} checkWsData, stopped $stopped checkDataReceived $checkDataReceived url $url"
    );
    if (stopped) {
      return@Runnable
    }
    // No message since the last reset means stop(true), which requests a rebuild.
    if (!checkDataReceived) {
      stop(true)
    }
  }

  override fun find(newMuxId: String?, newUrl: String): Boolean {
    Log.i(
      TAG,
      "find: new(muxId:$newMuxId,url:$newUrl) old(muxId:$muxId,url:$url)"
    )
    // A null or empty muxId never matches here, so the check falls through to url equality.
    if (newMuxId != null && newMuxId.isNotEmpty() && newMuxId == muxId) {
      return true
    }
    if (newUrl == url) {
      return true
    }
    return false
  }

  override fun start() {
    if ("" != url) {
      connectToServer(url)
    } else {
      Log.e(TAG, "视频打开-失败：url为空!")
    }
  }

  override fun stop(rebuild: Boolean) {
    Log.e(TAG, "stop rebuild $rebuild, rebuildCount $rebuildCount,  url $url")
    if (rebuild) {
      // Allows 10 rebuild stops; the 11th leaves needRebuild false. Detection state is cleared so
      // the next stream is detected from scratch.
      if (rebuildCount < 10) {
        needRebuild = true
        rebuildCount++;
        videoDecoderType = null
        findSecondKeyFrame = false
        keyFrameCount = 0
        checkDataReceived = false
      } else {
        needRebuild = false
      }
    } else {
      needRebuild = false
      rebuildCount = 0
      checkDataReceived = false
    }
    // Set in every branch; pending reconnect and watchdog runnables check it and exit.
    stopped = true
    webSocketClient?.close()
    frameQueue.clear()
  }

  /**
   * 连接服务端
   *
   * @param mUrl 服务端的地址
   */
  private fun connectToServer(mUrl: String) {
    Log.i(TAG, "connectToServer:url=$mUrl")
    val urlParts = mUrl.split("//").toTypedArray()
    val hostAndPath = urlParts[1].split("/").toTypedArray()
    val origin = "http://" + hostAndPath[0]
    val headers: MutableMap<String, String> = HashMap()
    headers["Origin"] = origin
    Log.i(TAG, "connectToServer:origin=$origin")
    try { // 创建与服务端的通信的socket
      // A construction failure is only printed; connect below then runs on whatever
      // webSocketClient holds, and does nothing when it is null.
      webSocketClient = ProviderSocketClient(headers, this, mUrl, URI(mUrl))
    } catch (e: Exception) {
      e.printStackTrace()
    }
    webSocketClient?.connect()

  }

  internal fun tryReconnect() {
    val handler = Handler(Looper.getMainLooper())
    handler.removeCallbacks(checkDataReceiveRunnable)
    // Runs on the main thread after 1 s: closes the socket, blocking until it is closed, then
    // reconnects the same client, unless stop ran first.
    handler.postDelayed(Runnable {
      if (stopped) {
        return@Runnable
      }
      if (webSocketClient != null) {
        webSocketClient?.let {
          try {
            it.closeBlocking()
          } catch (e: InterruptedException) {
            e.printStackTrace()
          }
        }
        webSocketClient?.reconnect()
      }
    }, 1000)
  }

  internal fun checkWsData() {
    val handler = Handler(Looper.getMainLooper())
    // Watchdog fires 5 s after this call on the main looper.
    handler.postDelayed(checkDataReceiveRunnable, 5 * 1000)
  }

  /**
   * Serializes messages, so the shortStartCode set by isValidFrame is the value
   * getFrameDecoderType reads for the same buffer.
   */
  @Synchronized
  internal fun receiveMessage(bytes: ByteBuffer) {
    checkDataReceived = true
    if (!isValidFrame(bytes)) {
      Log.i(TAG, "bytes " + bytes.limit() + ",frame is invalid, url " + url)
      if (webSocketClient != null && webSocketClient!!.isOpen) {
        // Every message, valid or not, is answered with an empty text frame while the socket is
        // open.
        webSocketClient!!.send("")
      }
      return
    }
    val decoderType: DecoderType = getFrameDecoderType(bytes)
    if (videoDecoderType !== decoderType) {
      videoDecoderType = decoderType
      Log.i(
        TAG,
        "decoderType=" + videoDecoderType!!.name + ",  url " + url
      )
      callback.invoke(decoderType, this);
    }
    frameQueue.offer(bytes);
    Log.i(
      TAG,
      "bytes " + bytes.limit() + ",frameQueue offer size: " + frameQueue.size + ", url " + url
    )
    if (webSocketClient != null && webSocketClient!!.isOpen) {
      webSocketClient!!.send("")
    }
  }

  /**
   * 判断当前的包是否是视频帧，并记录起始码类型
   *
   * @param frameHeaderBuffer
   * @return 是否以有效的起始码开头
   */
  private fun isValidFrame(frameHeaderBuffer: ByteBuffer): Boolean {
    // Buffers shorter than 5 bytes are rejected before any index is read.
    if (frameHeaderBuffer.limit() < 5) {
      return false
    }
    frameHeaderBuffer.position(0)
    // Only 00 00 00 01 or 00 00 01 is accepted. The second sets shortStartCode, so header bytes
    // are read one index earlier. Position is reset so later readers start at byte 0.
    if (frameHeaderBuffer.get(0).toInt() == 0 && frameHeaderBuffer[1].toInt() == 0 && frameHeaderBuffer[2].toInt() == 0 && frameHeaderBuffer[3].toInt() == 1) {
      shortStartCode = false
    } else if (frameHeaderBuffer.get(0).toInt() == 0 && frameHeaderBuffer[1].toInt() == 0 && frameHeaderBuffer[2].toInt() == 1) {
      shortStartCode = true
    } else {
      return false
    }
    frameHeaderBuffer.position(0)
    return true
  }

  private fun isKeyFrame(frameHeaderBuffer: ByteBuffer): Boolean {
    return if (shortStartCode) {
      frameHeaderBuffer[3].toInt() and 0x1F == 7
    } else {
      frameHeaderBuffer[4].toInt() and 0x1F == 7
    }
  }

  /**
   * The byte pair right after the start code is compared with the listed pairs; any other pair
   * means H264. For example, with a short start code, bytes[3]=64 and bytes[4]=1 give H265; with
   * the long start code, bytes[4] and bytes[5] are checked instead.
   */
  private fun getFrameDecoderType(bytes: ByteBuffer): DecoderType {
    if (shortStartCode) {
      return if (bytes[3].toInt() == 64 && bytes[4].toInt() == 1 //vps
        || bytes[3].toInt() == 66 && bytes[4].toInt() == 1 //sps
        || bytes[3].toInt() == 68 && bytes[4].toInt() == 1 //pps
        || bytes[3].toInt() == 78 && bytes[4].toInt() == 1 //sei
        || bytes[3].toInt() == 38 && bytes[4].toInt() == 1 //key
        || bytes[3].toInt() == 2 && bytes[4].toInt() == 1 //normal
      ) DecoderType.H265 else DecoderType.H264
    }
    return if (bytes[4].toInt() == 64 && bytes[5].toInt() == 1 //vps
      || bytes[4].toInt() == 66 && bytes[5].toInt() == 1 //sps
      || bytes[4].toInt() == 68 && bytes[5].toInt() == 1 //pps
      || bytes[4].toInt() == 78 && bytes[5].toInt() == 1 //sei
      || bytes[4].toInt() == 38 && bytes[5].toInt() == 1 //key
      || bytes[4].toInt() == 2 && bytes[5].toInt() == 1 //normal
    ) DecoderType.H265 else DecoderType.H264
  }

  /**
   * Returns null when the queue is empty.
   */
  override fun getNextFrame(): ByteBuffer? {
    return frameQueue.poll();
  }

  override fun getRemainFrameCount(): Int {
    return frameQueue.size
  }

  override fun clear() {
    frameQueue.clear()
  }

  override fun logStatus() {
    Log.i("logStatus", "\n")
    Log.i("logStatus", "provider:url=$url")
    Log.i("logStatus", "provider:muxId=$muxId")
    Log.i("logStatus", "provider:remain frame count=${getRemainFrameCount()}")
    Log.i("logStatus", "\n")
    Log.i("logStatus", "consumer size:" + consumerList.size)
    consumerList.forEach {
      Log.i("logStatus", "consumer:url=${it.url}")
      Log.i("logStatus", "consumer:muxId=${it.muxId}")
      Log.i("logStatus", "consumer:instance=$it")
    }
  }
}
