/*
 * Answers Flutter calls on the nova_device_cbbs channel with the platform version, the Android ID,
 * the app version name, or a JSON snapshot of device state. onAttachedToEngine must run first,
 * since it stores the channel and the application context that the queries read. For
 * getDeviceInfo, onMethodCall gathers CPU figures through private helpers that read /proc and /sys
 * files. It then adds RAM, internal storage and Wi-Fi link speed, and returns the whole object as
 * one JSON string. The helpers return 0 or -1 instead of failing when a file is missing or a read
 * throws an exception they catch.
 */
package com.ralledor.nova_device_cbbs

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

import org.json.JSONObject

/** NovaDeviceCbbsPlugin */
class NovaDeviceCbbsPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Application context, not the activity, set in onAttachedToEngine; reading it before that
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var context: Context;

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nova_device_cbbs");
    context = flutterPluginBinding.applicationContext;
    channel.setMethodCallHandler(this);
  }

  /**
   * Dispatches on the method name; each branch answers once through result, and unknown names get
   * notImplemented.
   */
  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    }else if (call.method == "getDeviceId"){
      val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
      Log.e("NovaDeviceCbbsPlugin", "getDeviceId: " + androidId);
      result.success(androidId);
    }else if (call.method == "getAppVersion"){
      // Stays "0.0.0" only when the package lookup throws NameNotFoundException; otherwise it
      // takes versionName as PackageInfo gives it, which may be null.
      var versionName: String? = "0.0.0"
      try {
        val packageManager: PackageManager = context.packageManager
        val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
        versionName = packageInfo.versionName
      } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
      }
      Log.e("NovaDeviceCbbsPlugin", "getAppVersion: " + versionName);
      result.success(versionName);
    } else if(call.method == "getDeviceInfo"){
      var deviceInfo = JSONObject();
      // getCpuUsage sleeps 100 ms between its two samples, so this branch holds the calling thread
      // for at least that long.
      val numCores = getNumberOfCores();
      val usage = getCpuUsage();
      val temp = getCpuTemperature();
      // Only core 0 is queried for frequencies, in MHz; min comes back as -1 and max as 0 when the
      // cpufreq file is absent.
      val min = getMinCPUFreq(0);
      val max = getMaxCPUFreq(0);
      deviceInfo.put("cpuBoard", Build.BOARD)
      deviceInfo.put("cpuCores", numCores.toString());
      deviceInfo.put("cpuUsage", usage.toString());
      deviceInfo.put("cpuTemperature", temp.toString());
      deviceInfo.put("minCPUFreq", min.toString());
      deviceInfo.put("maxCPUFreq", max.toString());
      //ram
      val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val memInfo = ActivityManager.MemoryInfo()
      activityManager.getMemoryInfo(memInfo)
      var totalMemory = memInfo.totalMem;
      var availMemory = memInfo.availMem;

      // Used RAM is derived, not reported: with totalMem 4,000,000,000 and availMem 1,500,000,000
      // the stored value is 2,500,000,000 bytes.
      var usedMemory = totalMemory - availMemory;
      deviceInfo.put("ramUsedMemory", usedMemory.toString());
      deviceInfo.put("ramAvailMemory", availMemory.toString());
      deviceInfo.put("ramTotalMemory", totalMemory.toString());
      //interstorage
      val filesDir: File = File(context.filesDir?.absoluteFile.toString())
      // totalSpace and freeSpace describe the whole partition holding filesDir, not only this
      // app's files, so the used figure is partition-wide.
      totalMemory = filesDir.totalSpace;
      availMemory = File(context.filesDir?.absoluteFile.toString()).freeSpace;
      usedMemory = totalMemory - availMemory;
      deviceInfo.put("internalUsedMemory", usedMemory.toString());
      deviceInfo.put("internalAvailMemory", availMemory.toString());
      deviceInfo.put("internalTotalMemory", totalMemory.toString());

      val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
      val wifiInfo = wifiManager.connectionInfo
      // linkSpeed is read from the current Wi-Fi connection info and is in Mbps.
      val linkSpeed = wifiInfo.linkSpeed
      deviceInfo.put("wifiSpeed", linkSpeed.toString());

      Log.e("NovaDeviceCbbsPlugin", "onMethodCall readLine getDeviceInfo: " + deviceInfo);
      // Dart receives a string it must decode, and every value in it, numbers included, was put in
      // as a string.
      result.success(deviceInfo.toString());
    }else {
      result.notImplemented()
    }
  }

  /**
   * Samples the aggregate cpu line of /proc/stat twice, 100 ms apart, and returns the busy share
   * of the ticks in between as a whole percent; an IOException gives 0.
   */
  private fun getCpuUsage(): Int {
    try {
      val reader = RandomAccessFile("/proc/stat", "r")
      var load = reader.readLine()
      Log.e("NovaDeviceCbbsPlugin", "onMethodCall readLine load1: " + load);
      //cpu  96147 439 40407 1707214 12582 0 2538 0  0 0
      var toks = load.split((" ").toRegex()).dropLastWhile { it.isEmpty() }
        .toTypedArray();

      // Splitting on single spaces leaves an empty token after "cpu" because of the double space,
      // so index 2 is user, 5 is idle, and 6 to 8 are iowait, irq and softirq.
      val idle1 = toks[5].toLong();
      // Total ticks are the sum of these seven counters, idle included.
      var cpu1 =
        toks[2].toLong() + toks[3].toLong() + toks[4].toLong() + idle1 + toks[6].toLong() + toks[7].toLong() + toks[8].toLong();
      try {
        Thread.sleep(100)
      } catch (e: java.lang.Exception) {
        e.printStackTrace()
      }
      // seek(0) rereads the same open file, so the second line reflects the counters after the
      // sleep.
      reader.seek(0)
      load = reader.readLine()
      Log.e("NovaDeviceCbbsPlugin", "onMethodCall readLine load2: " + load);
      reader.close()
      toks = load.split((" ").toRegex()).dropLastWhile { it.isEmpty() }
        .toTypedArray();

      var idle2 = toks[5].toLong();
      var cpu2 =
        toks[2].toLong() + toks[3].toLong() + toks[4].toLong() + idle2 + toks[6].toLong() + toks[7].toLong() + toks[8].toLong();
      // Example: if total ticks rise by 40 and idle by 30, the result is 100 * (40 - 30) / 40 =
      // 25; long division truncates before toInt.
      return (100 * (cpu2 - cpu1 - (idle2 - idle1)) / (cpu2 - cpu1)).toInt()
    } catch (ex: IOException) {
      ex.printStackTrace()
    }
    return 0
  }

  private fun getCpuTemperature(): Int {
    var temp = 0.0
    try {
      // The file value is divided by 1000, so 45000 becomes 45; any exception, including a missing
      // file or unparsable text, returns 0.
      val reader = RandomAccessFile("sys/class/thermal/thermal_zone0/temp", "r");
      val load = reader.readLine()
      temp = load.toDouble() / 1000;
      reader.close()
    }catch (e: Exception){
      e.printStackTrace();
      return 0
    }

    return temp.toInt()
  }

  private fun getNumberOfCores(): Int {
    return Runtime.getRuntime().availableProcessors()
  }

  //获取最低频率
  private fun getMinCPUFreq(core: Int): Int {
    // -1 marks a missing file and is returned unchanged when no line holds a positive value.
    var result = -1
    val cpuInfoMinFreqPath = "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_min_freq"
    if (File(cpuInfoMinFreqPath).exists()) {
      try {
        val br = RandomAccessFile(cpuInfoMinFreqPath, "r")
        var text: String?
        while (br.readLine().also { text = it } != null) {
          val freqValue = text!!.toInt()
          if (freqValue > 0) {
            val freqMhz = freqValue / 1000
            if (freqMhz > result) {
              result = freqMhz
            }
          }
        }
      } catch (ex: IOException) {
        ex.printStackTrace()
      }
    }
    return result
  }

  //获取最高频率
  private fun getMaxCPUFreq(core: Int): Int {
    // Stays 0.0 if the file is absent; any exception while reading also returns 0.
    var result = 0.0
    val cpuInfoMaxFreqPath = "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq"
    if (File(cpuInfoMaxFreqPath).exists()) {
      try {
        val reader = RandomAccessFile(cpuInfoMaxFreqPath, "r");
        val load = reader.readLine()
        // The same kHz to MHz division is done in double and truncated by toInt at the end:
        // 2016000 gives 2016.
        result = load.toDouble() / 1000
        reader.close()
      }catch (e: Exception){
        e.printStackTrace();
        return 0
      }
    }
    return result.toInt()
  }

  /**
   * Builds the same RAM figures as getDeviceInfo, under keys without the ram prefix, as a
   * standalone JSON string.
   */
  private fun getRamInfo(): String{
    var ramInfos = JSONObject();
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memInfo)
    val totalMemory = memInfo.totalMem;
    val availMemory = memInfo.availMem;

    val usedMemory = totalMemory - availMemory;
    ramInfos.put("usedMemory", usedMemory.toString());
    ramInfos.put("availMemory", availMemory.toString());
    ramInfos.put("totalMemory", totalMemory.toString());
    return ramInfos.toString();
  }

  /**
   * Gives the same partition totals as the internal storage part of getDeviceInfo, keyed
   * usedMemory, availMemory and totalMemory.
   */
  private fun getInternalStrorageInfo(): String{
    var internalInfos = JSONObject();
    val filesDir: File = File(context.filesDir?.absoluteFile.toString());
    var totalMemory = filesDir.totalSpace;
    var availMemory = File(context.filesDir?.absoluteFile.toString()).freeSpace;

    var usedMemory = totalMemory - availMemory;
    internalInfos.put("usedMemory", usedMemory.toString());
    internalInfos.put("availMemory", availMemory.toString());
    internalInfos.put("totalMemory", totalMemory.toString());
    return internalInfos.toString();
  }

  /**
   * Returns the current Wi-Fi SSID and link speed as a JSON string; the SSID is stored in the form
   * WifiInfo gives it.
   */
  private fun getWifiInfo(): String{
    var wifiInfos = JSONObject();
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo = wifiManager.connectionInfo
    var ssid = wifiInfo.ssid;
    val linkSpeed = wifiInfo.linkSpeed
    wifiInfos.put("wifiName", ssid.toString());
    wifiInfos.put("wifiSpeed", linkSpeed.toString())
    return  wifiInfos.toString();
  }

  /**
   * Estimates this app's CPU share from its own /proc/<pid>/stat line; only IOException is caught,
   * which returns 0f.
   */
  fun getAppCpuUsage(): Float {
    try {
      var pid = -1;
      val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val appProcesses = activityManager.runningAppProcesses;

      // pid stays -1 if no running process has the package name; opening /proc/-1/stat then throws
      // FileNotFoundException, an IOException, which ends in 0f.
      for (processInfo in appProcesses) {
        if (processInfo.processName == context.packageName) {
          pid = processInfo.pid;
          break;
        }
      }
      val reader = RandomAccessFile("/proc/" + pid + "/stat", "r")
      val load = reader.readLine()
      reader.close()
      Log.e("NovaDeviceCbbsPlugin", "onMethodCall readLine line: " + load);
      val toks = load.split(" ");
      // Fields 13 and 14 of the space-split line are summed as process time, and field 21 is
      // subtracted from elapsedRealtime times 10 to give totalTime.
      val processTime = java.lang.Long.parseLong(toks[13]) + java.lang.Long.parseLong(toks[14]);
      val totalTime =
        SystemClock.elapsedRealtime() * 10 - java.lang.Long.parseLong(toks[21]);
      // processTime / 100 is long division before the double conversion, so 250 becomes 2; with
      // totalTime 1000 the method returns 100 * 2 / 1000 = 0.2.
      val cpuPercent = (processTime / 100).toDouble() / totalTime
      return (100 * cpuPercent).toFloat()
    } catch (ex: IOException) {
      ex.printStackTrace()
    }
    return 0f
  }

  /**
   * Only the handler is cleared; the stored context stays referenced by this plugin.
   */
  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
