package com.norriza.chat

import org.json.JSONObject

// Mark read.  The clear is local and unconditional; the acknowledgement sent
// to the server is best-effort and needs a token and a last sent seq.
suspend fun markRead(convId: String): Unit {
        // Cleared before the token check, so this works even when signed out.
        Repo.db.chat().clearUnread(convId)
        val t = Store.token ?: return
        // No sent message means nothing to acknowledge.
        val seq = Repo.db.chat().lastSentSeq(convId).takeIf { it > 0 } ?: return
        runCatching {
            Repo.api.post(
                "/api/conversations/$convId/read",
                JSONObject().put("seq", seq), t)
        }
    }
