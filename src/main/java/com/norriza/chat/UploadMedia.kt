/*
 * Uploads the bytes first, then posts a message with the returned media id. A failed upload, or
 * one with no id, stops before any message is sent.
 */
package com.norriza.chat

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ارفع ميديا للخادم ثم أرسلها كرسالة.
suspend fun Repo.uploadMedia(
    bytes: ByteArray,
    mime: String,
    name: String,
    progress: ((Float) -> Unit)?,
    convId: String,
    caption: String? = null,
    kind: String = "file",
    durationMs: Int = 0,
    // تُعرض مرة واحدة فقط.
    viewOnce: Boolean = false,
): JSONObject = withContext(Dispatchers.IO) {
    // A missing token throws with status 401 instead of returning quietly.
    val token = Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401)
    // Example: convId "c1", kind "voice" and durationMs 4200 give
    // /api/media?conversation_id=c1&kind=voice&duration_ms=4200.
    val query = buildString {
        append("/api/media?conversation_id=").append(convId)
        append("&kind=").append(kind)
        if (viewOnce) append("&view_once=1")
        // مدة التشغيل للرسالة الصوتية أو الفيديو.
        if (durationMs > 0) append("&duration_ms=").append(durationMs)
    }
    // The filename is URL-encoded so that non-ASCII names fit in a header.
    val up = api.postBytes(
        path = query,
        bytes = bytes,
        mime = mime,
        headers = mapOf("x-filename" to URLEncoder.encode(name, "UTF-8")),
        token = token,
        onProgress = progress,
    )
    val mediaId = up.optString("id")
    // optString returns "" when the id is absent, so that case also throws 500.
    if (mediaId.isBlank()) throw ApiException("الرفع رجع من غير معرّف", 500)
    val body = JSONObject().put("media_id", mediaId)
    if (!caption.isNullOrBlank()) body.put("text", caption)
    // The duration goes with the message as well as with the upload.
    if (durationMs > 0) body.put("duration_ms", durationMs)
    api.post("/api/conversations/$convId/messages", body, token)
}
