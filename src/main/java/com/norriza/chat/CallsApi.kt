/*
 * Wraps the call endpoints of the HTTP API for the chat code. Each function moves to the IO
 * dispatcher, reads the session token from Store, and sends one get or post through Repo.api. The
 * functions hand back the server's JSON as they receive it, except start and history, which parse
 * call records with CallInfo.of. A call is created with start. It then moves through accept,
 * decline or end. Signalling goes out through signal and is polled back through signals.
 */
package com.norriza.chat

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CallsApi {
    /**
     * URL-encoding keeps a slash or space in an id inside a single path segment.
     */
    private fun enc(id: String) = URLEncoder.encode(id, "UTF-8")
    /**
     * Runs inside each withContext block, so a missing token throws ApiException with code 401
     * before any request goes out.
     */
    private fun token() = Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401)

    // بدء مكالمة؛ الخادم يردّ ببيانات المكالمة وإعدادات ICE
    suspend fun start(conversationId: String, kind: String): Pair<CallInfo?, JSONObject> =
        withContext(Dispatchers.IO) {
            // The first element of the pair is nullable because it is whatever CallInfo.of makes
            // of the response's "call" object.
            val r = Repo.api.post("/api/calls",
                JSONObject().put("conversation_id", conversationId).put("kind", kind), token())
            // The second is the whole response: its "ice" array is read like the incoming poll's.
            CallInfo.of(r.optJSONObject("call")) to r
        }

    suspend fun incoming(): JSONObject =
        withContext(Dispatchers.IO) { Repo.api.get("/api/calls/incoming", token()) }

    suspend fun get(id: String): JSONObject =
        withContext(Dispatchers.IO) { Repo.api.get("/api/calls/${enc(id)}", token()) }

    suspend fun accept(id: String): JSONObject =
        withContext(Dispatchers.IO) { Repo.api.post("/api/calls/${enc(id)}/accept", JSONObject(), token()) }

    suspend fun decline(id: String): JSONObject =
        withContext(Dispatchers.IO) { Repo.api.post("/api/calls/${enc(id)}/decline", JSONObject(), token()) }

    suspend fun end(id: String): JSONObject =
        withContext(Dispatchers.IO) { Repo.api.post("/api/calls/${enc(id)}/end", JSONObject(), token()) }

    suspend fun signal(id: String, kind: String, payload: Any?): JSONObject =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("kind", kind)
            // A null payload leaves the key out of the body entirely, instead of sending a JSON
            // null.
            if (payload != null) body.put("payload", payload)
            Repo.api.post("/api/calls/${enc(id)}/signal", body, token())
        }

    suspend fun signals(id: String, after: Long): JSONObject =
        withContext(Dispatchers.IO) { Repo.api.get("/api/calls/${enc(id)}/signals?after=$after", token()) }

    suspend fun history(conversationId: String): List<CallInfo> =
        withContext(Dispatchers.IO) {
            // A response with no "calls" array gives an empty list. Entries that are not JSON
            // objects, or that CallInfo.of turns into null, are dropped by mapNotNull.
            val arr = Repo.api.get("/api/conversations/${enc(conversationId)}/calls", token())
                .optJSONArray("calls") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { CallInfo.of(arr.optJSONObject(it)) }
        }
}
