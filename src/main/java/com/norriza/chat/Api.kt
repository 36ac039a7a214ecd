/*
 * Sends blocking HTTP requests to a configurable base URL through one shared OkHttp client and
 * returns each response body as a JSONObject. The verb helpers all go through call, which attaches
 * a bearer token, ensures a JSON body for POST, PATCH and PUT, and turns non-2xx responses into
 * ApiException with the server's error.message or a fallback. postBytes handles responses the same
 * way for raw uploads with caller headers, optionally wrapping the bytes in a body that reports
 * progress. Base and WebSocket URLs come from system properties.
 */
package com.norriza.chat

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Worker HTTP client: JSON helpers and a raw binary sender, with fixed timeouts. */
class Api(val base: String = BASE_URL) {
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by every request this instance makes; pingInterval only affects HTTP/2
     * and WebSocket connections.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * The default token is read from Store.token on each call, and passing null sends no
     * Authorization header.
     */
    fun get(path: String, token: String? = Store.token): JSONObject = call("GET", path, null, token)
    fun post(path: String, body: JSONObject?, token: String? = Store.token): JSONObject = call("POST", path, body, token)
    fun patch(path: String, body: JSONObject?, token: String? = Store.token): JSONObject = call("PATCH", path, body, token)
    fun put(path: String, body: JSONObject?, token: String? = Store.token): JSONObject = call("PUT", path, body, token)
    fun delete(path: String, token: String? = Store.token): JSONObject = call("DELETE", path, null, token)

    /** Upload raw bytes with extra headers. */
    fun postBytes(path: String, bytes: ByteArray, mime: String, headers: Map<String, String>, token: String?,
                  onProgress: ((Float) -> Unit)? = null): JSONObject {
        val b = Request.Builder().url(base + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        for ((k, v) in headers) b.header(k, v)
        b.post(bytes.toRequestBody(mime.toMediaType(), onProgress))
        http.newCall(b.build()).execute().use { res ->
            val text = res.body?.string() ?: ""
            // A blank or non-JSON body becomes an empty object, so a failed response then falls
            // back to the message containing the status code.
            val js = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (!res.isSuccessful) {
                val msg = js.optJSONObject("error")?.optString("message").orEmpty().ifBlank { "الرفع فشل (${res.code})" }
                throw ApiException(msg, res.code)
            }
            return js
        }
    }

    private fun call(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        val b = Request.Builder().url(base + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        if (body != null) b.method(method, body.toString().toRequestBody(json))
        else b.method(method, if (method == "POST" || method == "PATCH" || method == "PUT") "{}".toRequestBody(json) else null)
        // execute() blocks the calling thread, and use closes the response even when an exception
        // is thrown.
        http.newCall(b.build()).execute().use { res ->
            val text = res.body?.string() ?: ""
            val js = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (!res.isSuccessful) {
                val msg = js.optJSONObject("error")?.optString("message").orEmpty().ifBlank { "الطلب فشل (${res.code})" }
                throw ApiException(msg, res.code)
            }
            return js
        }
    }

    companion object {
        /**
         * These getters read the system property on every access and fall back to a built-in
         * default.
         */
        val BASE_URL: String get() = System.getProperty("nova.api", "https://chat-api.example")
        val WS_URL: String get() = System.getProperty("nova.ws", "wss://chat-api.example/ws")
    }
}

/** OkHttp RequestBody that reports upload progress (0f→1f) while writing, when a callback is given. */
internal fun ByteArray.toRequestBody(mime: MediaType, onProgress: ((Float) -> Unit)?): RequestBody {
    if (onProgress == null) return toRequestBody(mime)
    // The total is at least 1, which avoids dividing by zero. An empty array never enters the
    // loop, so no progress is reported.
    val total = size.coerceAtLeast(1)
    return object : RequestBody() {
        override fun contentType() = mime
        override fun contentLength() = size.toLong()
        override fun writeTo(sink: BufferedSink) {
            var off = 0
            val chunk = 16 * 1024
            while (off < size) {
                val n = minOf(chunk, size - off)
                sink.write(this@toRequestBody, off, n)
                off += n
                // For 40000 bytes, the chunks are 16384, 16384 and 7232, which report about 0.41,
                // 0.82 and 1.0.
                onProgress(off.toFloat() / total)
            }
            sink.flush()
        }
    }
}
