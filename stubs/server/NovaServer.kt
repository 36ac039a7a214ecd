// STAND-IN for the chat backend (not the real server). Written from the app's own calls
// (Api.kt, Repo.kt, CallsApi.kt, GroupApi.kt, CallManager.kt and the top-level call files),
// for loopback use only: it binds 127.0.0.1. OkHttp's mockwebserver does the HTTP and the
// WebSocket work; the state and the logic are in Nova.kt.
//
// Start alone:  mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.NovaServerKt (port 8787)
// From a test:  val base = NovaServer.start()   // "http://127.0.0.1:PORT"; WebSocket at base + "/ws?token=…"
package stubs

import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

private class Route(val method: String, pattern: String, val handler: (Nova, Nova.Req) -> Any) {
    val parts = pattern.trim('/').split('/')
    fun match(method: String, segs: List<String>): Map<String, String>? {
        if (method != this.method || segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) { if (segs[i].isEmpty()) return null; out[p.trim('{', '}')] = segs[i] }
            else if (p != segs[i]) return null
        }
        return out
    }
}

private fun r(spec: String, h: (Nova, Nova.Req) -> Any) = spec.split(' ').let { Route(it[0], it[1], h) }

/**
 * Where the app has two versions of a call, the primary line is the one its callers use after the
 * the same handler, so unused ones can be pruned later.
 */
private val routes = listOf(
    // auth
    r("POST /api/auth/signup", Nova::signup),                      // Signup.kt {identifier}; Repo.signup {email}
    r("POST /api/auth/login", Nova::login),                        // Login.kt
    r("POST /api/auth/logout", Nova::logout),                      // Logout.kt
    r("POST /api/auth/tg/start", Nova::phoneStart),                // StartPhone.kt
    r("POST /api/auth/tg/verify", Nova::phoneVerify),              // VerifyPhone.kt
    r("POST /api/auth/password/login", Nova::passwordLogin),       // PasswordLogin.kt
    r("POST /api/auth/password/set", Nova::passwordSet),           // SetPasswordCall.kt
    // me, profile, settings, storage, plans, trial
    r("GET /api/me", Nova::getMe),
    r("PATCH /api/me", Nova::patchMe),
    r("DELETE /api/me", Nova::deleteMe),                           // Repo.deleteAccount
    r("POST /api/profile/phone/verify", Nova::phoneReview),        // Repo.phoneVerify
    r("PATCH /api/me/phone", Nova::setPhone),                      // Repo.setPhone
    r("GET /api/profile", Nova::profile),
    r("POST /api/badge/apply", Nova::applyBadge),
    r("GET /api/settings", Nova::getSettings),                     // Repo.settings
    r("PATCH /api/settings", Nova::patchSettings),                 // Repo.patchSettings
    r("GET /api/storage", Nova::storage),                          // Repo.storage
    r("GET /api/plans", Nova::plans),
    r("GET /api/config", Nova::config),
    r("POST /api/trial", Nova::startTrial),                        // Repo.startTrial (Plans.kt)
    // devices, blocks, users, bots
    r("GET /api/devices", Nova::devices),                          // Repo.devices
    r("DELETE /api/devices/{id}", Nova::revokeDevice),             // Repo.revokeDevice
    r("GET /api/blocks", Nova::blocked),
    r("POST /api/blocks", Nova::block),
    r("DELETE /api/blocks/{id}", Nova::unblock),                   // Repo.unblock / unblockPeer
    r("GET /api/users/search", Nova::searchUsers),
    r("GET /api/bots", Nova::listBots),
    r("POST /api/bots", Nova::createBot),                          // Repo.createBot
    r("DELETE /api/bots/{id}", Nova::revokeBot),                   // Repo.revokeBot (answers the new token)
    // conversations and messages
    r("GET /api/conversations", Nova::listConvs),                  // SyncConversations.kt, GroupApi.load
    r("POST /api/conversations/dm", Nova::startDm),                // StartDm.kt (and Repo.startDm)
    r("PATCH /api/conversations/{id}", Nova::patchConv),           // Repo.setArchived / setMuted / setPinned
    r("DELETE /api/conversations/{id}", Nova::deleteConv),
    r("POST /api/conversations/{id}/read", Nova::markRead),        // MarkRead.kt {seq}; Repo.markRead {}
    r("POST /api/conversations/{id}/typing", Nova::typing),
    r("GET /api/conversations/{id}/members", Nova::members),       // GroupApi.load
    r("GET /api/conversations/{id}/messages", Nova::listMessages), // SyncMessages.kt
    r("POST /api/conversations/{id}/messages", Nova::sendMessage), // Flush.kt, UploadMedia.kt
    r("PATCH /api/messages/{id}", Nova::editMessage),
    r("DELETE /api/messages/{id}", Nova::deleteMessage),
    r("PUT /api/messages/{id}/reaction", Nova::react),             // React.kt
    r("DELETE /api/messages/{id}/reaction", Nova::react),          // React.kt (null emoji)
    r("POST /api/media", Nova::upload),                            // UploadMedia.kt
    r("GET /api/media/{id}", Nova::download),                      // media.url, fetched with MediaLoaderClient (Bearer)
    // statuses
    r("GET /api/statuses", Nova::feed),                            // StatusFeed.kt / Statuses.kt
    r("POST /api/statuses", Nova::postStatus),                     // PostStatus.kt / PublishStatus.kt
    r("POST /api/statuses/{id}/view", Nova::viewStatus),           // ViewStatus.kt
    // groups
    r("POST /api/groups/{id}/members", Nova::addMember),
    r("DELETE /api/groups/{id}/members/{uid}", Nova::removeMember), // kick, or leave when uid is me
    r("POST /api/groups/{id}/admins", Nova::setAdmin),
    r("PATCH /api/groups/{id}", Nova::renameGroup),
    r("POST /api/groups/{id}/invites", Nova::createInvite),
    r("GET /api/groups/{id}/invites", Nova::listInvites),
    r("POST /api/invites/{code}/join", Nova::join),
    // calls
    r("POST /api/calls", Nova::startCall),
    r("GET /api/calls/incoming", Nova::incoming),
    r("GET /api/calls/{id}", Nova::getCall),
    r("POST /api/calls/{id}/accept", Nova::accept),
    r("POST /api/calls/{id}/decline", Nova::decline),
    r("POST /api/calls/{id}/end", Nova::endCallReq),
    r("POST /api/calls/{id}/signal", Nova::signal),
    r("GET /api/calls/{id}/signals", Nova::signals),
    r("GET /api/conversations/{id}/calls", Nova::history),         // CallsApi.history (call rows)
    // admin
    r("GET /api/admin/reviews", Nova::reviews),
    r("POST /api/admin/users/{id}/review", Nova::review),          // Repo.review
    r("POST /api/admin/users/{id}/badge", Nova::setBadge),         // SetBadgeCall {badge_text,badge_emoji} | Repo {text,emoji}
    r("POST /api/admin/users/{id}/login-mode", Nova::setLoginMode),// SetLoginModeCall {login_mode} | Repo {mode}
    r("POST /api/admin/users/{id}/plan", Nova::setPlan),
    r("POST /api/admin/replace-password-number", Nova::replacePasswordNumber),
)

object NovaServer {
    private var server: MockWebServer? = null
    @Volatile private var nova: Nova? = null

    /** Starts on 127.0.0.1 (port 0 = any free port) with empty memory; returns the base URL. */
    @Synchronized fun start(port: Int = 0): String {
        server?.let { return base(it) }
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                while (s.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep no copies of requests
                return handle(nova ?: return err(503, "السيرفر لسه بيبدأ."), request)
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        nova = Nova(base(s))
        server = s
        return base(s)
    }

    @Synchronized fun shutdown() {
        dropSockets()
        nova = null
        runCatching { server?.shutdown() }
        server = null
    }

    private fun base(s: MockWebServer) = "http://127.0.0.1:${s.port}"

    // ── Seeding for tests (no app call creates a group or reads the printed code) ──
    /** Creates a group titled [title] with [ownerUsername] as admin; returns its conversation id. */
    fun createGroup(title: String, ownerUsername: String, vararg memberUsernames: String): String {
        val n = nova ?: error("server not started")
        synchronized(n) {
            fun u(h: String) = n.users.values.firstOrNull { it.username == h.removePrefix("@").lowercase() }
                ?: throw IllegalArgumentException("no user @$h")
            return n.createGroup(title, u(ownerUsername), memberUsernames.map { u(it) }).id
        }
    }
    /** Closes every open socket from the server's side, as a server that goes down does. */
    fun dropSockets() { nova?.let { n -> synchronized(n) { n.sockets.values.flatten().forEach { it.close(1001, "server stopping") } } } }
    /** The live phone code last printed for [phone], if any. */
    fun codeFor(phone: String): String? { val n = nova ?: return null; synchronized(n) { return runCatching { n.codeFor(phone) }.getOrNull() } }

    private fun handle(n: Nova, req: RecordedRequest): MockResponse {
        val url = ("http://127.0.0.1" + (req.path ?: "/")).toHttpUrl()
        val segs = url.pathSegments.let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }
        val method = req.method ?: "GET"
        if (method == "GET" && segs == listOf("ws")) return upgrade(n, url.queryParameter("token"))
        var params: Map<String, String>? = null
        val route = routes.firstOrNull { rt -> rt.match(method, segs)?.also { params = it } != null }
            ?: return err(404, "المسار ده مش موجود: $method ${url.encodedPath}")
        val r = Nova.Req(method, url, params!!, req.body.readByteArray(), req.headers)
        return try {
            when (val out = synchronized(n) { route.handler(n, r) }) {
                is Nova.Bytes -> MockResponse().setHeader("Content-Type", out.mime).setBody(Buffer().write(out.data))
                else -> json(200, out.toString())
            }
        } catch (e: Nova.Fail) {
            err(e.code, e.message ?: "")
        } catch (e: Exception) {
            System.err.println("[stub-server] $method ${url.encodedPath} failed: $e")
            err(500, "خطأ في السيرفر.")
        }
    }

    /** /ws?token=… — frames go out from Nova.push; nothing is read from the client. */
    private fun upgrade(n: Nova, token: String?): MockResponse {
        val ok = token != null && synchronized(n) { n.sessions.containsKey(token) }
        if (!ok) return err(401, "الجلسة انتهت، سجّل دخول تاني.")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(n) {
                    if (n.sessions.containsKey(token)) n.sockets.getOrPut(token) { LinkedHashSet() }.add(webSocket)
                    else webSocket.close(1000, "session ended")
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(webSocket) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
            private fun drop(ws: WebSocket) = synchronized(n) { n.sockets[token]?.remove(ws); Unit }
        })
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)
    private fun err(code: Int, message: String) = json(code, JSONObject().put("error", JSONObject().put("message", message)).toString())
}

/** Runs the stand-in alone: args[0] = port (default 8787). Prints the base URL and blocks. */
fun main(args: Array<String>) {
    val base = NovaServer.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("[stub-server] listening on $base (WebSocket ${base.replace("http", "ws")}/ws?token=…)")
    Runtime.getRuntime().addShutdownHook(Thread { NovaServer.shutdown() })
    CountDownLatch(1).await()
}
