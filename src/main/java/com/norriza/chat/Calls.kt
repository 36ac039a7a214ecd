package com.norriza.chat

import org.json.JSONObject

/**
 * تحويل سجل مكالمة إلى رسالة مدمَجة تظهر في مسار المحادثة.
 */
fun CallInfo.asMessage(): MessageEntity {
    // الطوابع الزمنية بالثواني تُحوَّل إلى ملّي ثانية
    val ts = if (startedAt > 0 && startedAt < 10_000_000_000L) startedAt * 1000L else startedAt
    // A null direction is written as an empty string, so the body always carries all four keys.
    val body = JSONObject()
        .put("kind", kind)
        .put("state", state)
        .put("direction", direction ?: "")
        .put("duration", durationSeconds)
        .toString()
    // The "call-" prefix keeps these ids apart from message ids; seq 0 never raises lastSentSeq.
    return MessageEntity(
        id = "call-$id", conversationId = conversationId, seq = 0,
        senderId = callerId, senderName = null, body = body, createdAt = ts,
        state = "sent", reactions = null, type = "call", replyTo = null, clientId = null,
    )
}

/** سجل مكالمات المحادثة كرسائل مدمجة تُعرض بين الرسائل. */
suspend fun callMessages(conversationId: String): List<MessageEntity> =
    CallsApi.history(conversationId).map { it.asMessage() }
