@file:JvmName("ApiKt")

package com.norriza.chat

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/** OkHttp RequestBody that reports upload progress (0f→1f) while writing, when a callback is given. */
internal fun ByteArray.toRequestBody(mime: MediaType, onProgress: ((Float) -> Unit)?): RequestBody {
    // Without a callback, the plain OkHttp body is used.
    if (onProgress == null) return toRequestBody(mime)
    // Avoids dividing by zero.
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
                // Called after each 16 KiB chunk: 40000 bytes reports about 0.41, then 0.82, then
                // exactly 1.0.
                onProgress(off.toFloat() / total)
            }
            sink.flush()
        }
    }
}
