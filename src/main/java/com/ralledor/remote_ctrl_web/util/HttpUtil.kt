package com.ralledor.remote_ctrl_web.util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking HTTP calls with a JSON body; call them off the main thread. Each answers the response
 * body and throws IOException on a failed connection or a status other than 2xx.
 */
object HttpUtil {
    private const val TIMEOUT_MS = 5000

    fun sendGetRequest(url: String): String = request("GET", url, null)

    fun sendPostRequest(json: String, url: String): String = request("POST", url, json)

    fun sendPutRequest(json: String, url: String): String = request("PUT", url, json)

    private fun request(method: String, url: String, json: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (json != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(json.toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("$method $url: HTTP $code")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}
