/*
 * Ties local Room storage, the HTTP API and a live WebSocket together in one app-wide object.
 * init() must run first, because it fills db and api, which most other calls use, and it returns
 * early on every later call. Most calls move to the IO dispatcher, send one request through api
 * and return its JSON. Sync calls copy server lists into db for the Flow readers. Outgoing text is
 * written to db as pending by queue() and posted by flush(). startSocket() opens the socket, whose
 * events update the typing map or stored messages, and it reconnects with a growing delay for as
 * long as the same token stays in Store.
 */
package com.norriza.chat

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import com.norriza.chat.flush as flushExt
import com.norriza.chat.syncMessages as syncMessagesExt

object Repo {
    /**
     * Holds the application context rather than the caller's, so the singleton keeps no Activity
     * alive; it is set once in init().
     */
    private lateinit var appCtx: Context
    /**
     * Set only in init(); reading it earlier throws UninitializedPropertyAccessException, and that
     * is also the flag init() checks.
     */
    lateinit var db: AppDb
        private set
    lateinit var api: Api
        private set
    /**
     * Set true in onOpen and false in dropped() or logout(); isOnline() reports it without probing
     * the network.
     */
    private var connected = false
    /**
     * The current socket, or null when none is open. connect() stores it under the Repo lock, and
     * dropped() compares by identity so a listener of an older socket cannot clear a newer one.
     */
    private var socket: WebSocket? = null
    /**
     * Scope from the latest startSocket() call; reconnects launch in it rather than in the scope
     * the dropped socket was opened with.
     */
    private var socketScope: CoroutineScope? = null

    /**
     * Existing rows get null in the nullable columns and 0 in editedAt through its NOT NULL
     * default.
     */
    private val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE messages ADD COLUMN reactions TEXT")
            db.execSQL("ALTER TABLE messages ADD COLUMN myReaction TEXT")
            db.execSQL("ALTER TABLE messages ADD COLUMN editedAt INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE messages ADD COLUMN replyTo INTEGER")
            db.execSQL("ALTER TABLE messages ADD COLUMN replyJson TEXT")
        }
    }
    /**
     * Existing conversations start unpinned with pinnedAt 0 through the column defaults.
     */
    private val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE conversations ADD COLUMN pinnedAt INTEGER NOT NULL DEFAULT 0")
        }
    }
    /**
     * Every conversation already stored becomes 'direct' through the column default.
     */
    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN kind TEXT NOT NULL DEFAULT 'direct'")
        }
    }
    /**
     * Both badge columns are nullable, so rows from version 1 read null.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN peerBadgeText TEXT")
            db.execSQL("ALTER TABLE conversations ADD COLUMN peerBadgeEmoji TEXT")
        }
    }

    /**
     * Only refreshMe() writes it here; it holds the restriction object from /api/me, or null when
     * that key is absent or not an object.
     */
    val _restriction = MutableStateFlow<JSONObject?>(null)
    val restriction: StateFlow<JSONObject?> = _restriction
    /**
     * Maps a conversation id to the time in ms of its last typing "on" event. Entries leave only
     * on an "off" event, so readers that want expiry have to compare the timestamp themselves.
     */
    val typing = MutableStateFlow<Map<String, Long>>(emptyMap())

    /**
     * Store.init runs before the database is opened and before Api() is built; a second call with
     * any context changes nothing.
     */
    fun init(ctx: Context) {
        if (::db.isInitialized) return
        appCtx = ctx.applicationContext
        Store.init(appCtx)
        db = openDb()
        api = Api()
        Sound.init(appCtx)
    }

    // A database that cannot be opened (e.g. after a failed migration) is deleted and recreated.
    private fun openDb(): AppDb {
        // Room opens lazily, so the file is opened on purpose on the next line; otherwise a failed
        // migration would only surface at the first query.
        val upgraded = Room.databaseBuilder(appCtx, AppDb::class.java, "nova.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5).build()
        // Only an SQLiteException leads to the reset; success or any other exception returns the
        // first instance as it is.
        val failure = runCatching { upgraded.openHelper.writableDatabase }.exceptionOrNull()
        if (failure !is SQLiteException) return upgraded
        // The instance is closed before the file is deleted, and both steps are wrapped so that a
        // failure in either still reaches the rebuild below.
        runCatching { upgraded.close() }
        runCatching { appCtx.deleteDatabase("nova.db") }
        // The file is gone, so on first open Room creates it fresh at the current schema and no
        // migration runs.
        return Room.databaseBuilder(appCtx, AppDb::class.java, "nova.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5).build()
    }

    /**
     * Returns the /api/me JSON, or null on any failure; after a failure _restriction keeps its
     * earlier value because the assignment is skipped.
     */
    suspend fun refreshMe(): Any? = withContext(Dispatchers.IO) {
        runCatching {
            val me = api.get("/api/me")
            _restriction.value = me.optJSONObject("restriction")
            me
        }.getOrNull()
    }

    fun conversations(): Flow<List<ConversationEntity>> = db.chat().conversations()

    /**
     * Takes just the first list the DAO Flow emits and then stops collecting.
     */
    suspend fun conversationsOnce(): List<ConversationEntity> = db.chat().conversations().first()

    fun messages(convId: String): Flow<List<MessageEntity>> = db.chat().messages(convId)

    suspend fun messagesByIds(ids: List<String>): List<MessageEntity> = withContext(Dispatchers.IO) {
        db.chat().byIds(ids)
    }

    /**
     * Reports the socket flag only; it can be false while plain HTTP calls still work.
     */
    fun isOnline() = connected

    /**
     * Any error from api.post reaches the caller and nothing is stored; on success keepSession
     * saves the token and user.
     */
    suspend fun login(identifier: String, password: String) {
        withContext(Dispatchers.IO) {
            keepSession(
                api.post("/api/auth/login", JSONObject().put("identifier", identifier).put("password", password))
            )
        }
    }

    suspend fun signup(name: String, username: String, email: String, password: String) {
        withContext(Dispatchers.IO) {
            keepSession(
                api.post(
                    "/api/auth/signup",
                    JSONObject()
                        .put("email", email)
                        .put("password", password)
                        .put("display_name", name)
                        .put("username", username)
                )
            )
        }
    }

    /**
     * getString throws when "token" is missing, before Store is touched. A response without a user
     * object leaves myId and myName null.
     */
    internal fun keepSession(out: JSONObject) {
        Store.token = out.getString("token")
        val user = out.optJSONObject("user")
        Store.myId = user?.optString("id")
        Store.myName = user?.optString("display_name")
    }

    /**
     * Only verification_id is required. If the other fields are absent, the code length falls back
     * to 6, the resend cooldown to 60 s and the code lifetime to 600 s.
     */
    suspend fun startPhone(phone: String): PhoneStarted = withContext(Dispatchers.IO) {
        val out = api.post("/api/auth/phone/start", JSONObject().put("phone", phone))
        PhoneStarted(out.getString("verification_id"), out.optString("link"), out.optInt("code_length", 6), out.optInt("resend_cooldown_seconds", 60), out.optInt("code_ttl_seconds", 600))
    }

    suspend fun verifyPhone(verificationId: String, code: String) {
        withContext(Dispatchers.IO) {
            keepSession(
                api.post(
                    "/api/auth/phone/verify",
                    JSONObject().put("verification_id", verificationId).put("code", code)
                )
            )
        }
    }

    suspend fun passwordLogin(phone: String, password: String) {
        withContext(Dispatchers.IO) {
            keepSession(
                api.post("/api/auth/phone/password", JSONObject().put("phone", phone).put("password", password))
            )
        }
    }

    /**
     * Unlike the other phone calls, no session is kept from this response.
     */
    suspend fun setPassword(phone: String, password: String) {
        withContext(Dispatchers.IO) {
            api.post("/api/auth/phone/set-password", JSONObject().put("phone", phone).put("password", password))
        }
    }

    /**
     * Form-encodes the id so it stays one path segment; userId "a b/c" with leaf "plan" gives
     * /api/admin/users/a+b%2Fc/plan.
     */
    internal fun adminUserPath(userId: String, leaf: String): String =
        "/api/admin/users/" + URLEncoder.encode(userId, "UTF-8") + "/" + leaf

    suspend fun setBadge(userId: String, text: String, emoji: String): JSONObject = withContext(Dispatchers.IO) {
        api.post(adminUserPath(userId, "badge"), JSONObject().put("text", text).put("emoji", emoji))
    }

    suspend fun setLoginMode(userId: String, mode: String): JSONObject = withContext(Dispatchers.IO) {
        api.post(adminUserPath(userId, "login-mode"), JSONObject().put("mode", mode))
    }

    suspend fun statusFeed(): JSONObject = withContext(Dispatchers.IO) {
        api.get("/api/status/feed")
    }

    suspend fun publishStatus(text: String): JSONObject = withContext(Dispatchers.IO) {
        api.post("/api/status", JSONObject().put("text", text))
    }

    suspend fun viewStatus(id: String): JSONObject = withContext(Dispatchers.IO) {
        api.post("/api/status/" + URLEncoder.encode(id, "UTF-8") + "/view", JSONObject())
    }

    suspend fun plans(): JSONObject = withContext(Dispatchers.IO) {
        api.get("/api/plans")
    }

    suspend fun setPlan(userId: String, plan: String): JSONObject = withContext(Dispatchers.IO) {
        api.post(adminUserPath(userId, "plan"), JSONObject().put("plan", plan))
    }

    suspend fun replacePasswordNumber(fromUserId: String, toUserId: String): JSONObject =
        withContext(Dispatchers.IO) {
            api.post(
                "/api/admin/replace-password-number",
                JSONObject().put("from_user_id", fromUserId).put("to_user_id", toUserId)
            )
        }

    /**
     * The token is read before Store.clear() so the server call still has it. socket is nulled
     * before the close callbacks arrive, so dropped() finds a different value and schedules no
     * reconnect.
     */
    fun logout(scope: CoroutineScope) {
        val token = Store.token
        socket?.close(1000, "bye")
        socket = null
        connected = false
        Store.clear()
        // Runs in the caller's scope, and any failure of the server logout is discarded.
        scope.launch(Dispatchers.IO) {
            runCatching { com.norriza.chat.logout(token) }
        }
    }

    suspend fun appConfig(): JSONObject = withContext(Dispatchers.IO) {
        api.get("/api/config")
    }

    suspend fun startTrial(): JSONObject = withContext(Dispatchers.IO) {
        api.post("/api/trial", JSONObject())
    }

    suspend fun me(): JSONObject = withContext(Dispatchers.IO) {
        api.get("/api/me")
    }

    suspend fun settings(): JSONObject = withContext(Dispatchers.IO) {
        api.get("/api/settings")
    }

    suspend fun patchSettings(body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        api.patch("/api/settings", body)
    }

    suspend fun storage(): JSONObject = withContext(Dispatchers.IO) {
        api.get("/api/storage")
    }

    suspend fun devices(): JSONArray = withContext(Dispatchers.IO) {
        api.get("/api/devices").optJSONArray("devices") ?: JSONArray()
    }

    suspend fun revokeDevice(id: String): JSONObject = withContext(Dispatchers.IO) {
        api.delete("/api/devices/" + URLEncoder.encode(id, "UTF-8"))
    }

    suspend fun statuses(): JSONArray = withContext(Dispatchers.IO) {
        api.get("/api/statuses").optJSONArray("statuses") ?: JSONArray()
    }

    suspend fun postStatus(text: String): JSONObject = withContext(Dispatchers.IO) {
        api.post("/api/statuses", JSONObject().put("text", text))
    }

    suspend fun searchUsers(q: String): JSONArray = withContext(Dispatchers.IO) {
        api.get("/api/users/search?q=" + URLEncoder.encode(q, "UTF-8")).optJSONArray("users") ?: JSONArray()
    }

    suspend fun setPhone(phone: String): JSONObject = withContext(Dispatchers.IO) {
        api.patch("/api/me/phone", JSONObject().put("phone", phone))
    }

    suspend fun profile(): JSONObject = withContext(Dispatchers.IO) {
        api.get("/api/profile")
    }

    suspend fun applyBadge(): JSONObject = withContext(Dispatchers.IO) {
        api.post("/api/badge/apply", JSONObject())
    }

    suspend fun adminReviews(): JSONObject = withContext(Dispatchers.IO) {
        api.get("/api/admin/reviews")
    }

    suspend fun review(userId: String, kind: String, action: String, note: String?): JSONObject =
        withContext(Dispatchers.IO) {
            api.post(
                adminUserPath(userId, "review"),
                JSONObject().put("kind", kind).put("action", action).put("note", note)
            )
        }

    /**
     * Empties every Room table but leaves Store, the socket and the typing map as they are.
     */
    suspend fun wipeLocal() {
        withContext(Dispatchers.IO) {
            db.clearAllTables()
        }
    }

    suspend fun blockPeer(peerId: String) {
        withContext(Dispatchers.IO) {
            api.post("/api/blocks", JSONObject().put("user_id", peerId))
        }
    }

    suspend fun unblockPeer(peerId: String) {
        withContext(Dispatchers.IO) {
            api.delete("/api/blocks/" + URLEncoder.encode(peerId, "UTF-8"))
        }
    }

    /**
     * The server is changed first; if the PATCH throws, the local muted flag stays as it was and
     * the error reaches the caller.
     */
    suspend fun setMuted(convId: String, muted: Boolean) {
        withContext(Dispatchers.IO) {
            api.patch("/api/conversations/" + URLEncoder.encode(convId, "UTF-8"), JSONObject().put("muted", muted))
            db.chat().setMuted(convId, muted)
        }
    }

    /**
     * Errors come back inside the Result, and the local row is removed only after the server
     * delete succeeds.
     */
    suspend fun deleteConversation(convId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            api.delete("/api/conversations/" + URLEncoder.encode(convId, "UTF-8"))
            db.chat().deleteConversation(convId)
        }
    }

    /**
     * Changes only the server, and db is left untouched here.
     */
    suspend fun setPinned(convId: String, pinned: Boolean): JSONObject = withContext(Dispatchers.IO) {
        api.patch("/api/conversations/" + URLEncoder.encode(convId, "UTF-8"), JSONObject().put("pinned", pinned))
    }

    suspend fun setArchived(convId: String, archived: Boolean) {
        withContext(Dispatchers.IO) {
            api.patch(
                "/api/conversations/" + URLEncoder.encode(convId, "UTF-8"),
                JSONObject().put("archived", archived)
            )
        }
    }

    suspend fun patchMe(body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        api.patch("/api/me", body)
    }

    suspend fun revokeBot(id: String): JSONObject = withContext(Dispatchers.IO) {
        api.delete("/api/bots/" + URLEncoder.encode(id, "UTF-8"))
    }

    suspend fun blocked(): JSONArray = withContext(Dispatchers.IO) {
        api.get("/api/blocks").optJSONArray("blocked") ?: JSONArray()
    }

    suspend fun block(userId: String): JSONObject = withContext(Dispatchers.IO) {
        api.post("/api/blocks", JSONObject().put("user_id", userId))
    }

    suspend fun unblock(id: String): JSONObject = withContext(Dispatchers.IO) {
        api.delete("/api/blocks/" + URLEncoder.encode(id, "UTF-8"))
    }

    suspend fun bots(): JSONArray = withContext(Dispatchers.IO) {
        api.get("/api/bots").optJSONArray("bots") ?: JSONArray()
    }

    suspend fun createBot(name: String, username: String): JSONObject = withContext(Dispatchers.IO) {
        api.post("/api/bots", JSONObject().put("name", name).put("username", username))
    }

    /**
     * putConversations runs before keepConversations, which gets every id the server returned; a
     * missing array sends an empty list to both.
     */
    suspend fun syncConversations() {
        withContext(Dispatchers.IO) {
            val items = api.get("/api/conversations").optJSONArray("conversations") ?: JSONArray()
            val list = (0 until items.length()).map { ConversationEntity.from(items.getJSONObject(it)) }
            db.chat().putConversations(list)
            db.chat().keepConversations(list.map { it.id })
        }
    }

    /**
     * Writes what the server returns, and no keep step follows as it does in syncConversations.
     */
    suspend fun syncMessages(convId: String) {
        withContext(Dispatchers.IO) {
            val items = api.get("/api/conversations/" + URLEncoder.encode(convId, "UTF-8") + "/messages")
                .optJSONArray("messages") ?: JSONArray()
            val list = (0 until items.length()).map { MessageEntity.from(items.getJSONObject(it)) }
            db.chat().putMessages(list)
        }
    }

    suspend fun startDm(username: String): String = withContext(Dispatchers.IO) {
        api.post("/api/conversations/dm", JSONObject().put("username", username)).getString("conversation_id")
    }

    /**
     * Returns false on any failure, including a local delete that fails after the server delete
     * succeeded.
     */
    suspend fun deleteMessage(messageId: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            api.delete("/api/messages/" + URLEncoder.encode(messageId, "UTF-8"))
            db.chat().delete(messageId)
            true
        }.getOrDefault(false)
    }

    suspend fun react(messageId: String, emoji: String): JSONObject = withContext(Dispatchers.IO) {
        api.post("/api/messages/" + URLEncoder.encode(messageId, "UTF-8") + "/react", JSONObject().put("emoji", emoji))
    }

    suspend fun editMessage(messageId: String, text: String): JSONObject = withContext(Dispatchers.IO) {
        api.patch("/api/messages/" + URLEncoder.encode(messageId, "UTF-8"), JSONObject().put("text", text))
    }

    /**
     * Failures are swallowed and give null, so callers can fire this without handling errors.
     */
    suspend fun tellTyping(convId: String, on: Boolean): Any? = withContext(Dispatchers.IO) {
        runCatching {
            api.post(
                "/api/conversations/" + URLEncoder.encode(convId, "UTF-8") + "/typing",
                JSONObject().put("on", on)
            )
        }.getOrNull()
    }

    /**
     * The local unread count is cleared before the request, so it drops even when the post fails;
     * the result is null on failure.
     */
    suspend fun markRead(convId: String): Any? = withContext(Dispatchers.IO) {
        runCatching {
            db.chat().clearUnread(convId)
            api.post("/api/conversations/" + URLEncoder.encode(convId, "UTF-8") + "/read", JSONObject())
        }.getOrNull()
    }

    suspend fun uploadMedia(
        convId: String,
        bytes: ByteArray,
        mime: String,
        name: String,
        kind: String,
        viewOnce: Boolean = false,
        durationMs: Int = 0,
        caption: String? = null,
        progress: ((Float) -> Unit)? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // The arguments start with bytes, so this call cannot bind to this member and resolves to
        // a different uploadMedia.
        uploadMedia(bytes, mime, name, progress, convId, caption, kind, durationMs, viewOnce)
    }

    /**
     * The random UUID is both returned and stored. flush() sends it as client_id, and handleEvent
     * passes an incoming message's client_id to storeLiveMessage.
     */
    suspend fun queue(convId: String, text: String, replyTo: Long? = null): String = withContext(Dispatchers.IO) {
        val clientId = UUID.randomUUID().toString()
        db.chat().insertPending(convId, clientId, text, replyTo)
        clientId
    }

    // Sends pending messages; true when none failed.
    suspend fun flush(convId: String? = null): Boolean = withContext(Dispatchers.IO) {
        // Every pending row is tried even after a failure: with three pending rows where the
        // second throws, the third is still posted and the result is false.
        var ok = true
        for (pending in db.chat().pending(convId)) {
            val sent = runCatching {
                api.post(
                    "/api/conversations/" + URLEncoder.encode(pending.conversationId, "UTF-8") + "/messages",
                    JSONObject()
                        .put("client_id", pending.clientId)
                        .put("text", pending.body)
                        .put("reply_to", pending.replyTo)
                )
            }.isSuccess
            if (!sent) ok = false
        }
        ok
    }

    /**
     * Wraps the sync so that a failure cannot escape the coroutine launched in onOpen.
     */
    internal suspend fun syncConversationsQuiet() {
        runCatching { syncConversations() }
    }

    /**
     * The scope is saved before the null check, so a call while a socket exists only changes where
     * later retries launch. Without a token nothing happens.
     */
    fun startSocket(scope: CoroutineScope) {
        val token = Store.token ?: return
        socketScope = scope
        if (socket != null) return
        connect(token, scope, 0)
    }

    /**
     * attempt seeds the listener's tries, so each reconnect waits one second longer than the one
     * before.
     */
    internal fun connect(token: String, scope: CoroutineScope, attempt: Int) {
        // The token travels in the query string of Api.WS_URL.
        val request = Request.Builder().url("${Api.WS_URL}?token=$token").build()
        val listener = object : WebSocketListener() {
            // The retry delay starts again from the first step once a connection opens.
            private var tries = attempt

            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
                tries = 0
                // On each open, the conversations are re-synced and then flushExt is called, with
                // failures ignored.
                scope.launch(Dispatchers.IO) {
                    syncConversationsQuiet()
                    runCatching { flushExt() }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleEvent(text, scope)
            }

            // The server's close is answered at once, so the socket counts as dropped from then on.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                dropped(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                dropped(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                dropped(webSocket)
            }

            // Reconnects while the same session is still active. The check waits for connect() to
            // store the socket, so a failure that comes before that assignment still finds it.
            private fun dropped(webSocket: WebSocket) {
                // Locks on the Repo object, the same lock connect() takes when storing the socket.
                synchronized(this@Repo) {
                    // A socket already replaced or cleared by logout() is ignored, so each socket
                    // schedules at most one reconnect.
                    if (socket !== webSocket) return
                    connected = false
                    socket = null
                }
                val retryScope = socketScope ?: scope
                retryScope.launch {
                    // The delays grow linearly: the first drop waits 1 s and reconnects with tries
                    // 1, the next drop waits 2 s, then 3 s, and onOpen resets this to 1 s.
                    delay((tries + 1) * 1000L)
                    // Skipped if another connect has stored a socket in the meantime or the token
                    // has changed through logout or a new login.
                    if (socket == null && Store.token == token) connect(token, retryScope, tries + 1)
                }
            }
        }
        // newWebSocket can start callbacks at once; holding the lock makes an early dropped() wait
        // until this assignment is visible.
        synchronized(this) { socket = api.http.newWebSocket(request, listener) }
    }

    internal fun handleEvent(text: String, scope: CoroutineScope) {
        // Text that is not JSON, and any "t" value not listed below, is ignored.
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (obj.optString("t")) {
            "typing" -> {
                val convId = obj.optString("conversation_id")
                if (convId.isNotBlank()) {
                    val on = obj.optBoolean("on", false)
                    // With {c1: 100}, an "on" for c2 at 200 gives {c1: 100, c2: 200}, and an "off"
                    // for c1 then gives {c2: 200}. Each change builds a new map so that the
                    // StateFlow emits.
                    typing.value = if (on) {
                        typing.value + (convId to System.currentTimeMillis())
                    } else {
                        typing.value - convId
                    }
                }
            }
            "message" -> {
                val m = obj.optJSONObject("message") ?: return
                val convId = m.optString("conversation_id")
                // An explicit JSON null becomes Kotlin null, because optString would return the
                // text "null" for it.
                val clientId = if (m.isNull("client_id")) null else m.optString("client_id")
                scope.launch(Dispatchers.IO) {
                    // A failing store is dropped silently, and that message stays missing until
                    // some later sync.
                    runCatching {
                        storeLiveMessage(clientId, m, convId)
                    }
                }
            }
            // Reactions and edits are picked up by re-syncing the conversation.
            "reaction", "edit" -> {
                val convId = obj.optString("conversation_id")
                // Events without a conversation id are skipped, since nothing could be re-synced
                // for them.
                if (convId.isNotBlank()) {
                    scope.launch(Dispatchers.IO) {
                        runCatching { syncMessagesExt(convId) }
                    }
                }
            }
        }
    }
}
