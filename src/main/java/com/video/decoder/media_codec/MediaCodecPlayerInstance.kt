/*
 * Receives decoded frames through onData, queues them, and runs one render thread that drains the
 * queue and passes frames to every registered callback. Flutter method calls drive the lifecycle:
 * init, then startTask, with pauseTask and stopTask afterwards; status ordinals reject repeated
 * init or start. decodeFrameQueue is shared between the onData caller and the render thread, and
 * the stopped flag ends the loop. Once per second the thread samples how many frames it handled
 * and sets its sleep interval from that count; it also runs queued jobs on each pass.
 */
package com.video.decoder.media_codec

import android.os.SystemClock
import android.util.Log
import com.example.nova_video.NovaVideoPlugin
import com.video.decoder.DecodeFrameConsumer
import com.video.decoder.DecoderManager
import com.video.decoder.PlayerInstance
import com.video.modle.CutParam
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

class MediaCodecPlayerInstance constructor(playerViewType: Int) : PlayerInstance(playerViewType), DecodeFrameConsumer {
  /**
   * Filled by onData and drained only by the render thread.
   */
  private val decodeFrameQueue = ConcurrentLinkedQueue<ByteBuffer>()
  private var renderThread: Thread? = null
  /**
   * Frames polled since the last sample, dropped ones included; reset at each sample.
   */
  private var renderFrameCountPerSecond = 0
  private var lastRenderTime: Long = 0
  private var lastSamplingRenderTime: Long = 0
  /**
   * Recomputed once per second; it starts at 0, so the first second runs without sleeping.
   */
  private var renderSleepMills: Long = 0
  override var url: String = ""
  override val muxId: String = ""
  private var frameRate: Int = 0

  override fun init(call: MethodCall?, result: MethodChannel.Result?) {
    // Relies on the declaration order of Status: any status at or past Init is rejected with -1.
    if (status.ordinal >= Status.Init.ordinal) {
      Log.i(TAG, "error:already init($status)")
      result?.success(-1)
      return
    }
    Log.i(TAG, "init.player view type=$playerViewType")
    status = Status.Init
    result?.success(0)
  }

  override fun startTask(call: MethodCall?, result: MethodChannel.Result?) {
    if (status.ordinal >= Status.Start.ordinal) {
      Log.i(TAG, "error:already startTask($status)")
      result!!.success(-1)
      return
    }
    // Missing url, w or h throws here before status changes; row and column default to 1 and
    // frameRate to 0.
    this.url = call?.argument("url")!!
    this.cutParam = CutParam(
      videoWidth = call.argument("w")!!,
      videoHeight = call.argument("h")!!,
      row = call.argument("row") ?: 1,
      column = call.argument("column") ?: 1,
      frameRate = call.argument("frameRate") ?: 0,
    )
    frameRate = cutParam.frameRate

    DecoderManager.instance.onNewPlayerInstance(this)
    startRenderThread()
    Log.i(
      TAG,
      "startTask url:$url,videoW=${cutParam.videoWidth},videoH=${cutParam.videoHeight}"
    )
    status = Status.Start
    result!!.success(0)
  }

  override fun pauseTask(call: MethodCall?, result: MethodChannel.Result?) {
    // The argument must be present; while paused, onData drops new frames but the render thread
    // still drains what is already queued.
    paused = call?.argument("paused")!!
    result?.success(0)
  }

  override fun stopTask(call: MethodCall?, result: MethodChannel.Result?) {
    Log.i(TAG, "stopTask! muxId=$muxId,id=$id, url=$url")
    NovaVideoPlugin.videoViewEntry.removeAllVideoView(id)
    Log.i(TAG, "stopTask! job size=${jobs.size}")
    DecoderManager.instance.onStopPlayerInstance(this)
    stopped = true
    // Waits for the loop to exit and run its final doJobs, so queued jobs finish before the result
    // is sent.
    this.renderThread?.join()
    Log.i(TAG, "render thread thread was died!")
    result?.success(0)
  }

  override fun onData(buffer: ByteBuffer?, w: Int, h: Int) {
    // Size is recorded even when the frame itself is dropped for pause or stop.
    this.cutParam.width = w;
    this.cutParam.height = h;
    if (paused)
      return
    if (stopped)
      return
    if (buffer != null) {
      decodeFrameQueue.offer(buffer)
    }
  }

  private fun doJobs() {
    // Runs each job and then its callback on the render thread, then empties the list.
    if (jobs.size > 0) {
      Log.i(TAG, "do destroy surface job! jobs size =${jobs.size}")
      jobs.forEach { job ->
        job.job?.run()
        job.callback?.run()
      }
      clearJobs()
    }
  }

  private fun startRenderThread() {
    // For example, frameRate 25 gives a 40 ms minimum gap; zero or negative gives 0, so only
    // frames polled in the same millisecond as the last callback are dropped.
    val frameGap = if (frameRate <= 0) 0 else 1000 / frameRate
    renderThread = Thread {
      while (!stopped) {
        doJobs()

        // 按抽样得到的渲染间隔休眠
        if (renderSleepMills > 0) {
          SystemClock.sleep(renderSleepMills)
        }

        // 将队列中的数据取出并回调出去
        val buffer = decodeFrameQueue.poll()
        buffer?.let {
          // frameGap is a minimum gap in ms between callbacks. A frame polled inside the
          // gap is dropped without a callback but is still counted below.
          if (System.currentTimeMillis() - lastRenderTime > frameGap) {
            callBacks.forEach { it.onData(buffer) }
            lastRenderTime = System.currentTimeMillis()
          }
          renderFrameCountPerSecond++
        }

        // 每秒抽样
        val now = System.currentTimeMillis()
        if (now - lastSamplingRenderTime > 1000) {
          // Counts handled frames plus backlog: 20 polled and 5 queued gives 25, so the sleep
          // becomes 1000 / 25 = 40 ms; with no frames the sleep is 300 ms.
          val calcFps = renderFrameCountPerSecond + decodeFrameQueue.size
          // A backlog above 20 is discarded, but it was already counted in calcFps.
          if (decodeFrameQueue.size > 20) {
            Log.i(TAG, "渲染性能不足,无法处理剩余的帧,未处理帧数=${decodeFrameQueue.size}")
            decodeFrameQueue.clear()
          }

          renderSleepMills = when (calcFps) {
            0 -> 300
            else -> (1000 / calcFps).toLong()
          }
          renderFrameCountPerSecond = 0
          lastSamplingRenderTime = now
        }
      }

      // 执行剩余任务
      doJobs()

    }
    // Sampling is timed from thread start, so the first sample comes about one second later.
    lastSamplingRenderTime = System.currentTimeMillis()
    renderThread?.start()
  }
}
