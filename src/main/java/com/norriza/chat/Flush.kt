package com.norriza.chat

import org.json.JSONObject

/** يرسل قائمة الانتظار. true لو راحت كلها. */
suspend fun Repo.flush(convId: String? = null) : Boolean {
    val t = Store.token ?: return false
    var all = true
    for (p in db.chat().pending()) {
        if (convId != null && p.conversationId != convId) continue
        // The same item always yields the same client_id, across every flush attempt.
        val cid = p.clientId ?: p.id
        try {
            val body = JSONObject().put("text", p.body).put("client_id", cid)
            p.replyTo?.let { body.put("reply_to", it) }
            val r = api.post("/api/conversations/${p.conversationId}/messages", body, t)
            val m = r.getJSONObject("message")
            // The queued row is replaced by the whole server copy (reply, type, media…), with local
            // body and time as fallbacks.
            db.chat().delete(p.id)
            db.chat().putMessages(listOf(MessageEntity.from(m, p.conversationId).copy(
                body = m.optString("body", p.body), createdAt = m.optLong("created_at", p.createdAt), clientId = cid,
            )))
        } catch (e: Exception) {
            // A failed item stays queued as pending; a 403 also publishes a limited restriction.
            db.chat().setState(p.id, "pending"); all = false
            if (e is ApiException && e.status == 403) {
                _restriction.value = JSONObject().put("restriction", "limited")
                    .put("restriction_message", e.message ?: "")
            }
        }
    }
    // Resync only when every item considered, after the convId filter, was sent.
    if (all) syncConversationsQuiet()
    return all
}
