// STAND-IN for the chat backend (not the real server). Written from the app's own calls
// (Api.kt, Repo.kt, CallsApi.kt, GroupApi.kt, CallManager.kt and the top-level call files),
// for loopback use only. This file holds the in-memory state and the request handlers;
// NovaServer.kt holds the HTTP/WebSocket plumbing and the route table.
package stubs

import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private fun fail(code: Int, msg: String): Nothing = throw Nova.Fail(code, msg)
private fun obj(vararg kv: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((k, v) in kv) if (v != null) put(k, v) }
private fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
/** A trimmed, non-blank string, or null for a missing key, JSON null or blank text. */
private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).trim().ifEmpty { null }

/** One server's memory. All handlers run under `synchronized(this)` (see NovaServer). */
internal class Nova(private val base: String) {
    class Fail(val code: Int, msg: String) : Exception(msg)

    /** Raw bytes answered as-is (media served back for display). */
    class Bytes(val mime: String, val data: ByteArray)

    // ── Settings (system properties, read when used) ─────────────────────────
    object Cfg {
        private fun p(k: String, d: String) = System.getProperty(k)?.trim()?.takeIf { it.isNotEmpty() } ?: d
        private fun i(k: String, d: Int) = p(k, "$d").toIntOrNull() ?: d
        val admins get() = p("stub.admins", "").split(',').map { it.trim().lowercase().removePrefix("@") }.filter { it.isNotEmpty() }
        val codeLength get() = i("stub.phone.codeLength", 6).coerceIn(4, 10)
        val codeTtl get() = i("stub.phone.codeTtlSeconds", 600)
        val cooldown get() = i("stub.phone.cooldownSeconds", 60)
        val botLink get() = p("stub.phone.botLink", "tg://resolve?domain=nova_code_bot&start=%s")
        val minPassword get() = i("stub.password.minLength", 8)
        val trialEnabled get() = p("stub.trial.enabled", "true").toBoolean()
        val trialDays get() = i("stub.trial.days", 30)
        val ringSeconds get() = i("stub.call.ringSeconds", 45)
        val ice get() = p("stub.ice", "stun:127.0.0.1:3478").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val inviteBase get() = p("stub.inviteBase", "https://nova.example/invite/")
        /** Catalogue: entries "id|name|price_usd|benefit;benefit" separated by ','. */
        val plans get() = p("stub.plans", "free|مجاني|0|محادثات ومكالمات;حالات,plus|نوفا بلس|2.99|شارة مميزة;ملفات أكبر")
            .split(',').mapNotNull { e ->
                val f = e.split('|').map { it.trim() }
                if (f.size < 3 || f[0].isEmpty()) null
                else Plan(f[0], f[1], f[2].toDoubleOrNull() ?: 0.0, f.getOrNull(3)?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList())
            }
    }

    class Plan(val id: String, val name: String, val usd: Double, val benefits: List<String>)

    // ── State ────────────────────────────────────────────────────────────────
    class User(val id: String, var displayName: String) {
        var username: String? = null; var email: String? = null; var phone: String? = null
        var salt = ""; var pwHash: String? = null; var loginMode = "code"
        var about = ""; var avatar: String? = null; var isBot = false
        var phoneState = ""; var badgeState = ""; var reviewNote = ""
        var badgeText: String? = null; var badgeEmoji: String? = null
        var planId: String? = null; var trialStart = 0L; var trialEnd = 0L
        val settings = JSONObject(); val blocked = LinkedHashSet<String>()
    }
    class Session(val token: String, val userId: String, val deviceId: String, val name: String, val platform: String, val at: Long)
    class Code(val vid: String, val phone: String, val code: String, val sentAt: Long, val expiresAt: Long) { var used = false }
    class Member(val userId: String, var role: String, val joinedAt: Long) {
        var readSeq = 0L; var clearedSeq = 0L; var pinned = false; var pinnedAt = 0L
        var muted = false; var archived = false; var hidden = false
    }
    class Conv(val id: String, val kind: String, var title: String, val at: Long) {
        val members = LinkedHashMap<String, Member>(); val messages = ArrayList<Msg>(); var seq = 0L; var invite: String? = null
    }
    class Msg(val id: String, val convId: String, val seq: Long, val senderId: String, var body: String, val at: Long,
              val clientId: String?, val type: String, val mediaId: String?, val replyTo: Long?) {
        var editedAt = 0L; val reactions = LinkedHashMap<String, String>()
    }
    class Media(val id: String, val ownerId: String, val convId: String, val kind: String, val mime: String, val name: String,
                val data: ByteArray, val viewOnce: Boolean, val durationMs: Long) { var attached = false; val seenBy = HashSet<String>() }
    class Status(val id: String, val userId: String, val body: String, val at: Long) { val viewers = LinkedHashSet<String>() }
    class Bot(val id: String, val ownerId: String, val userId: String, var token: String)
    class Call(val id: String, val convId: String, val callerId: String, val calleeId: String, val kind: String, val at: Long) {
        var state = "ringing"; var acceptedAt = 0L; var endedAt = 0L; var endedBy: String? = null
        val signals = ArrayList<Signal>()
    }
    class Signal(val seq: Long, val from: String, val kind: String, val payload: Any?)

    /** One request as the handlers see it (built by NovaServer). */
    class Req(val method: String, val url: HttpUrl, val params: Map<String, String>, val raw: ByteArray, private val headers: Headers) {
        val token: String? = headers["Authorization"]?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
        val body: JSONObject by lazy {
            val text = String(raw, Charsets.UTF_8).trim()
            if (text.isEmpty()) JSONObject()
            else try { JSONObject(text) } catch (_: JSONException) { fail(400, "JSON مش صحيح.") }
        }
        fun p(name: String) = params.getValue(name)
        fun q(name: String): String? = url.queryParameter(name)
        fun header(name: String): String? = headers[name]
    }

    private val rnd = SecureRandom()
    private var nextId = 0L
    private fun id(prefix: String) = prefix + (++nextId)
    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis()

    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>()
    private val codes = ArrayList<Code>()
    private val convs = LinkedHashMap<String, Conv>()
    private val msgs = HashMap<String, Msg>()
    private val media = HashMap<String, Media>()
    private val statuses = ArrayList<Status>()
    private val bots = LinkedHashMap<String, Bot>()
    private val calls = LinkedHashMap<String, Call>()
    private val invites = HashMap<String, String>()
    val sockets = HashMap<String, MutableSet<WebSocket>>() // session token → open sockets

    /** The system bot behind the app's "NovaFather" row (Repo.startDm("novafather")). */
    private val father = newUser("NovaFather").apply { username = "novafather"; isBot = true; badgeState = "approved" }

    // ── helpers ──────────────────────────────────────────────────────────────
    private fun newUser(name: String) = User(id("u"), name).also { users[it.id] = it }
    private fun hash(u: User, pw: String): String =
        MessageDigest.getInstance("SHA-256").digest((u.salt + pw).toByteArray()).joinToString("") { "%02x".format(it) }
    private fun setPassword(u: User, pw: String) { u.salt = hex(8); u.pwHash = hash(u, pw) }
    private fun checkPassword(u: User, pw: String) = u.pwHash != null && u.pwHash == hash(u, pw)
    private fun handle(s: String) = s.trim().removePrefix("@").lowercase()
    private fun byUsername(s: String): User? = handle(s).let { h -> users.values.firstOrNull { it.username == h } }
    private fun byPhone(p: String) = users.values.firstOrNull { it.phone == p }
    private fun validUsername(s: String): String {
        val h = handle(s)
        if (!Regex("[a-z0-9_]{3,32}").matches(h)) fail(400, "اسم المستخدم لازم يكون من 3 لـ 32 حرف إنجليزي صغير أو رقم أو _")
        return h
    }
    private fun phoneOf(s: String?): String {
        val d = s.orEmpty().filter { it.isDigit() }
        if (d.length !in 8..15) fail(400, "اكتب رقم موبايل صحيح.")
        return "+$d"
    }
    private fun userOr404(id: String?) = users[id ?: ""] ?: fail(404, "المستخدم مش موجود.")
    fun auth(r: Req): Session {
        val t = r.token ?: fail(401, "لازم تسجل دخول الأول")
        return sessions[t] ?: fail(401, "الجلسة انتهت، سجّل دخول تاني.")
    }
    private fun me(r: Req) = users[auth(r).userId]!!
    private fun isAdmin(u: User) = Cfg.admins.any { a ->
        a == u.id.lowercase() || a == u.username || a == u.email || (u.phone != null && a.filter { it.isDigit() } == u.phone!!.drop(1))
    }
    private fun requireAdmin(u: User) { if (!isAdmin(u)) fail(403, "الصفحة دي للمراجعين بس.") }

    // ── JSON views ───────────────────────────────────────────────────────────
    private fun pub(u: User, avatar: Boolean = false) = obj(
        "id" to u.id, "display_name" to u.displayName, "username" to u.username,
        "verified" to (u.badgeState == "approved"), "badge_text" to u.badgeText, "badge_emoji" to u.badgeEmoji,
        "avatar_url" to if (avatar) u.avatar else null,
    )
    private fun meJson(u: User): JSONObject {
        val plan = effectivePlan(u)
        return obj(
            "id" to u.id, "display_name" to u.displayName, "username" to u.username,
            "about" to u.about, "bio" to u.about, // SettingsTab reads bio, ProfileScreen reads about
            "avatar" to u.avatar, "phone_number" to u.phone, "restriction" to "normal",
            "plan" to plan?.let { obj("id" to it.id, "name" to it.name) }, "plan_id" to plan?.id,
            "trial_started_at" to u.trialStart, "trial_ends_at" to u.trialEnd,
            "verified" to (u.badgeState == "approved"), "badge_text" to u.badgeText, "badge_emoji" to u.badgeEmoji,
        )
    }
    private fun sessionJson(u: User, r: Req): JSONObject {
        val s = Session(hex(24), u.id, id("d"), r.body.str("device_name") ?: "", r.body.str("platform") ?: "", now())
        sessions[s.token] = s
        return obj("token" to s.token, "user" to meJson(u))
    }
    private fun peerOf(c: Conv, u: User) =
        if (c.kind == "group") null else c.members.keys.firstOrNull { it != u.id }?.let { users[it] }
    private fun preview(m: Msg): String = m.body.ifBlank {
        when (m.type) { "image" -> "📷 صورة"; "video" -> "🎬 فيديو"; "voice" -> "🎤 رسالة صوتية"; "audio" -> "🎵 صوت"; "text" -> ""; else -> "📎 ملف" }
    }
    private fun memberList(c: Conv) = arr(c.members.values.mapNotNull { m ->
        users[m.userId]?.let { obj("id" to it.id, "display_name" to it.displayName, "username" to it.username, "role" to m.role) }
    })
    private fun convJson(c: Conv, u: User): JSONObject {
        val m = c.members[u.id]!!
        val shown = c.messages.filter { it.seq > m.clearedSeq }
        val last = shown.lastOrNull()
        val peer = peerOf(c, u)
        return obj(
            "id" to c.id, "kind" to c.kind,
            "title" to if (peer != null) peer.displayName.ifBlank { peer.username ?: "" } else c.title,
            "unread" to shown.count { it.seq > m.readSeq && it.senderId != u.id },
            "last_message" to last?.let { obj("id" to it.id, "body" to preview(it), "created_at" to it.at, "sender_id" to it.senderId) },
            "last_message_at" to (last?.at ?: c.at),
            "peer" to peer?.let { pub(it) }, "peer_blocked" to (peer != null && peer.id in u.blocked),
            "pinned" to m.pinned, "pinned_at" to m.pinnedAt, "muted" to m.muted, "archived" to m.archived,
            "my_role" to m.role, "member_count" to c.members.size,
            "member_list" to if (c.kind == "group") memberList(c) else null,
        )
    }
    private fun mediaJson(x: Media, viewer: User) = obj(
        "id" to x.id, "kind" to x.kind, "mime" to x.mime, "name" to x.name, "size" to x.data.size,
        "view_once" to x.viewOnce, "duration_ms" to x.durationMs, "url" to "$base/api/media/${x.id}",
        "viewed" to if (x.viewOnce && viewer.id != x.ownerId) viewer.id in x.seenBy else null,
    )
    private fun msgJson(x: Msg, viewer: User): JSONObject {
        val c = convs[x.convId]!!
        val reply = x.replyTo?.let { s -> c.messages.firstOrNull { it.seq == s } }
        return obj(
            "id" to x.id, "conversation_id" to x.convId, "seq" to x.seq, "sender_id" to x.senderId,
            "sender_name" to users[x.senderId]?.displayName, "body" to x.body, "created_at" to x.at,
            "client_id" to x.clientId, "type" to x.type, "edited_at" to x.editedAt, "reply_to" to x.replyTo,
            "media" to x.mediaId?.let { media[it] }?.let { mediaJson(it, viewer) },
            "reactions" to arr(x.reactions.values.groupingBy { it }.eachCount().map { (e, n) -> obj("emoji" to e, "count" to n) }),
            "my_reaction" to x.reactions[viewer.id],
            "reply" to reply?.let { obj("id" to it.id, "seq" to it.seq, "sender_id" to it.senderId, "sender_name" to users[it.senderId]?.displayName, "body" to preview(it)) },
        )
    }

    // ── WebSocket push ───────────────────────────────────────────────────────
    private fun push(userIds: Collection<String>, frame: (User) -> JSONObject) {
        for (uid in userIds) {
            val u = users[uid] ?: continue
            val text = frame(u).toString()
            sessions.values.filter { it.userId == uid }.forEach { s -> sockets[s.token]?.forEach { it.send(text) } }
        }
    }
    private fun endSession(token: String) {
        sessions.remove(token)
        sockets.remove(token)?.forEach { it.close(1000, "session ended") }
    }

    // ── Auth: email ──────────────────────────────────────────────────────────
    fun signup(r: Req): JSONObject {
        val b = r.body
        val email = b.str("identifier")?.lowercase() ?: fail(400, "اكتب البريد الإلكتروني.")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "البريد الإلكتروني مش صحيح.")
        val pw = if (b.isNull("password")) "" else b.optString("password")
        if (pw.length < Cfg.minPassword) fail(400, "كلمة السر ${Cfg.minPassword} حروف على الأقل.")
        val uname = validUsername(b.str("username") ?: fail(400, "اختار اسم مستخدم."))
        if (users.values.any { it.email == email }) fail(409, "البريد ده مسجّل قبل كده.")
        if (byUsername(uname) != null) fail(409, "اسم المستخدم ده محجوز.")
        val u = newUser(b.str("display_name") ?: uname).apply { this.email = email; username = uname }
        setPassword(u, pw)
        return sessionJson(u, r)
    }
    fun login(r: Req): JSONObject {
        val id = handle(r.body.str("identifier") ?: "")
        val u = users.values.firstOrNull { !it.isBot && (it.email == id || it.username == id) }
        if (u == null || !checkPassword(u, r.body.optString("password"))) fail(401, "البريد أو كلمة السر غلط.")
        return sessionJson(u, r)
    }
    fun logout(r: Req): JSONObject { endSession(auth(r).token); return obj("ok" to true) }

    // ── Auth: phone (StartPhone.kt / VerifyPhone.kt / PasswordLogin.kt / SetPasswordCall.kt) ──
    fun phoneStart(r: Req): JSONObject {
        val phone = phoneOf(r.body.str("phone"))
        val u = byPhone(phone)
        val mode = u?.loginMode ?: "code"
        val out = obj(
            "code_length" to Cfg.codeLength, "resend_cooldown_seconds" to Cfg.cooldown, "code_ttl_seconds" to Cfg.codeTtl,
            "login_mode" to mode, "password_set" to (u?.pwHash != null),
            "setup_needed" to (mode == "password" && u?.pwHash == null), "min_length" to Cfg.minPassword,
        )
        if (mode == "password") return out.put("verification_id", "")
        val last = codes.lastOrNull { it.phone == phone }
        if (last != null) {
            val wait = Cfg.cooldown - (now() - last.sentAt) / 1000
            if (wait > 0) fail(429, "استنى $wait ثانية قبل ما تطلب كود جديد.")
        }
        codes.filter { it.phone == phone }.forEach { it.used = true }
        val code = (1..Cfg.codeLength).map { rnd.nextInt(10) }.joinToString("")
        val c = Code(hex(12), phone, code, now(), now() + Cfg.codeTtl * 1000L)
        codes += c
        println("[stub-server] code for $phone: $code")
        return out.put("verification_id", c.vid).put("link", Cfg.botLink.replace("%s", c.vid))
    }
    fun phoneVerify(r: Req): JSONObject {
        val c = codes.firstOrNull { it.vid == r.body.str("verification_id") && !it.used }
            ?: fail(400, "الطلب ده مش صالح، اطلب كود جديد.")
        if (now() > c.expiresAt) { c.used = true; fail(400, "الكود انتهى، اطلب كود جديد.") }
        if (r.body.str("code") != c.code) fail(400, "الكود غلط.")
        c.used = true
        val u = byPhone(c.phone) ?: newUser(c.phone).apply { phone = c.phone }
        u.phoneState = "approved"
        return sessionJson(u, r)
    }
    fun passwordLogin(r: Req): JSONObject {
        val u = byPhone(phoneOf(r.body.str("phone")))
        if (u == null || u.loginMode != "password") fail(400, "الرقم ده مش متفعّل له الدخول بكلمة سر.")
        if (u.pwHash == null) fail(400, "لسه مفيش كلمة سر للرقم ده، اختار واحدة الأول.")
        if (!checkPassword(u, r.body.optString("password"))) fail(401, "كلمة السر غلط.")
        return sessionJson(u, r)
    }
    fun passwordSet(r: Req): JSONObject {
        val u = byPhone(phoneOf(r.body.str("phone")))
        if (u == null || u.loginMode != "password") fail(400, "الرقم ده مش متفعّل له الدخول بكلمة سر.")
        if (u.pwHash != null) fail(409, "كلمة السر متسجلة قبل كده، ادخل بيها.")
        val pw = r.body.optString("password")
        if (pw.length < Cfg.minPassword) fail(400, "${Cfg.minPassword} حروف على الأقل.")
        setPassword(u, pw)
        return sessionJson(u, r)
    }

    // ── Me, profile, settings, storage ───────────────────────────────────────
    fun getMe(r: Req) = obj("user" to meJson(me(r)))
    fun patchMe(r: Req): JSONObject {
        val u = me(r); val b = r.body
        // Every check runs before any field is set (the username's last), so a refused save changes nothing.
        val name = if (b.has("display_name")) (b.str("display_name") ?: fail(400, "الاسم مينفعش يبقى فاضي.")).take(64) else u.displayName
        if (b.str("avatar")?.startsWith("data:image/") == false) fail(400, "الصورة مش مقروءة.")
        if (b.has("username") && b.str("username") == null) u.username = null // a blank field leaves no handle
        else if (b.has("username")) {
            val h = validUsername(b.optString("username"))
            if (byUsername(h)?.let { it !== u } == true) fail(409, "اسم المستخدم ده محجوز.")
            u.username = h
        }
        u.displayName = name
        if (b.has("about")) u.about = (b.str("about") ?: "").take(140)
        if (b.has("avatar")) u.avatar = b.str("avatar")
        return obj("ok" to true, "user" to meJson(u))
    }
    fun setPhone(r: Req): JSONObject {
        val u = me(r); val p = phoneOf(r.body.str("phone"))
        if (byPhone(p)?.let { it !== u } == true) fail(409, "الرقم ده مستخدم في حساب تاني.")
        if (u.phone != p) { u.phone = p; u.phoneState = "" }
        return obj("ok" to true, "user" to meJson(u))
    }
    private fun profileJson(u: User) = obj("profile" to obj("phone_state" to u.phoneState, "badge_state" to u.badgeState, "review_note" to u.reviewNote))
    fun profile(r: Req) = profileJson(me(r))
    fun applyBadge(r: Req): JSONObject {
        val u = me(r)
        when {
            u.badgeState == "approved" -> fail(409, "حسابك موثّق بالفعل.")
            u.badgeState == "pending" -> fail(409, "طلبك تحت المراجعة.")
            u.phoneState != "approved" -> fail(400, "لازم رقمك يكون موثّق الأول.")
        }
        u.badgeState = "pending"; u.reviewNote = ""
        return profileJson(u)
    }
    /** The verification page's phone button: "request" puts a phone that no code sign-in proved up for review. */
    fun phoneReview(r: Req): JSONObject {
        val u = me(r)
        if (u.phone == null) fail(400, "ضيف رقم تليفونك الأول.")
        if (r.body.str("action") == "request" && u.phoneState != "approved") u.phoneState = "pending"
        return profileJson(u)
    }
    /** Deletes the account: its sessions end and it leaves every conversation. */
    fun deleteMe(r: Req): JSONObject {
        val u = me(r)
        sessions.values.filter { it.userId == u.id }.map { it.token }.forEach(::endSession)
        convs.values.forEach { it.members.remove(u.id) }
        users.remove(u.id)
        return obj("ok" to true)
    }
    fun getSettings(r: Req) = obj("settings" to JSONObject(me(r).settings.toString()))
    fun patchSettings(r: Req): JSONObject { val u = me(r); merge(u.settings, r.body); return getSettings(r) }
    private fun merge(dst: JSONObject, src: JSONObject) {
        for (k in src.keys()) {
            val v = src.get(k)
            val d = dst.optJSONObject(k)
            when {
                v == JSONObject.NULL -> dst.remove(k)
                v is JSONObject && d != null -> merge(d, v)
                v is JSONObject -> dst.put(k, JSONObject(v.toString()))
                else -> dst.put(k, v)
            }
        }
    }
    fun storage(r: Req): JSONObject {
        val u = me(r); val mine = media.values.filter { it.ownerId == u.id }
        return obj("files" to mine.size, "bytes" to mine.sumOf { it.data.size.toLong() })
    }

    // ── Plans and the free-month trial ───────────────────────────────────────
    private fun effectivePlan(u: User): Plan? {
        val all = Cfg.plans
        val assigned = all.firstOrNull { it.id == u.planId }
        if (assigned != null && assigned.usd > 0) return assigned
        if (u.trialEnd > now()) all.firstOrNull { it.usd > 0 }?.let { return it }
        return assigned ?: all.firstOrNull()
    }
    fun plans(r: Req): JSONObject {
        val cur = effectivePlan(me(r))
        return obj("plans" to arr(Cfg.plans.map {
            obj("id" to it.id, "name" to it.name, "price_usd" to it.usd,
                "price" to if (it.usd > 0) "$" + "%.2f".format(it.usd) + " / شهر" else "مجاناً", "benefits" to arr(it.benefits))
        }), "current" to cur?.id, "plan" to cur?.let { obj("id" to it.id) })
    }
    fun config(r: Req) = obj("free_month" to obj("enabled" to Cfg.trialEnabled, "days" to Cfg.trialDays))
    fun startTrial(r: Req): JSONObject {
        val u = me(r)
        if (!Cfg.trialEnabled) fail(403, "الشهر المجاني مش متاح دلوقتي.")
        if (u.trialStart > 0) fail(409, "استخدمت الشهر المجاني قبل كده.")
        u.trialStart = now(); u.trialEnd = u.trialStart + Cfg.trialDays * 86_400_000L
        return obj("trial_started_at" to u.trialStart, "trial_ends_at" to u.trialEnd, "user" to meJson(u))
    }

    // ── Devices, blocks, users, bots ─────────────────────────────────────────
    fun devices(r: Req): JSONObject {
        val cur = auth(r)
        return obj("devices" to arr(sessions.values.filter { it.userId == cur.userId }.map {
            obj("id" to it.deviceId, "name" to it.name, "platform" to it.platform, "current" to (it === cur), "created_at" to it.at)
        }))
    }
    fun revokeDevice(r: Req): JSONObject {
        val cur = auth(r)
        val s = sessions.values.firstOrNull { it.userId == cur.userId && it.deviceId == r.p("id") } ?: fail(404, "الجهاز مش موجود.")
        endSession(s.token)
        return obj("ok" to true)
    }
    fun blocked(r: Req): JSONObject = obj("blocked" to arr(me(r).blocked.mapNotNull { users[it] }.map {
        obj("id" to it.id, "display_name" to it.displayName, "username" to it.username)
    }))
    fun block(r: Req): JSONObject {
        val u = me(r); val t = userOr404(r.body.str("user_id"))
        if (t === u) fail(400, "مينفعش تحظر نفسك.")
        u.blocked += t.id
        return obj("ok" to true)
    }
    fun unblock(r: Req): JSONObject { me(r).blocked -= r.p("id"); return obj("ok" to true) }
    fun searchUsers(r: Req): JSONObject {
        val u = me(r); val q = handle(r.q("q") ?: "")
        if (q.isEmpty()) return obj("users" to JSONArray())
        val hits = users.values.filter { it !== u && ((it.username ?: "").contains(q) || it.displayName.lowercase().contains(q)) }
            .sortedBy { if (it.username == q) 0 else 1 }.take(20)
        return obj("users" to arr(hits.map { pub(it) }))
    }
    private fun botJson(b: Bot): JSONObject {
        val bu = users[b.userId]!!
        return obj("id" to b.id, "name" to bu.displayName, "username" to bu.username, "token_prefix" to b.token.take(10))
    }
    private fun newBot(owner: User, name: String?, username: String?): Bot {
        val h = validUsername(username ?: fail(400, "اختار اسم مستخدم للبوت."))
        if (byUsername(h) != null) fail(409, "اسم المستخدم ده محجوز.")
        val bu = newUser(name ?: h).apply { this.username = h; isBot = true }
        return Bot(id("b"), owner.id, bu.id, "").also { it.token = it.id + ":" + hex(16); bots[it.id] = it }
    }
    private fun ownBot(u: User, key: String) =
        bots.values.firstOrNull { it.ownerId == u.id && (it.id == key || users[it.userId]?.username == handle(key)) } ?: fail(404, "البوت مش موجود.")
    fun listBots(r: Req): JSONObject { val u = me(r); return obj("bots" to arr(bots.values.filter { it.ownerId == u.id }.map { botJson(it) })) }
    fun createBot(r: Req): JSONObject {
        val b = newBot(me(r), r.body.str("name"), r.body.str("username"))
        return obj("bot" to botJson(b), "token" to b.token)
    }
    fun revokeBot(r: Req): JSONObject {
        val b = ownBot(me(r), r.p("id")); b.token = b.id + ":" + hex(16)
        return obj("bot" to botJson(b), "token" to b.token)
    }
    /** NovaFather's answers to the commands the app lists: /newbot /mybots /token /delete. */
    private fun fatherReply(u: User, text: String): String = try {
        val a = text.trim().split(Regex("\\s+"))
        when (a[0].lowercase()) {
            "/newbot" -> if (a.size < 2) "اكتب: /newbot <username> <الاسم>"
                else newBot(u, a.drop(2).joinToString(" ").ifBlank { null }, a[1]).let { "اتعمل البوت @${users[it.userId]!!.username}\nالتوكن: ${it.token}" }
            "/mybots" -> bots.values.filter { it.ownerId == u.id }.joinToString("\n") { "@" + users[it.userId]!!.username }.ifEmpty { "مفيش بوتات لسه." }
            "/token" -> if (a.size < 2) "اكتب: /token <username>"
                else ownBot(u, a[1]).let { it.token = it.id + ":" + hex(16); "التوكن الجديد: ${it.token}" }
            "/delete" -> if (a.size < 2) "اكتب: /delete <username>"
                else ownBot(u, a[1]).let { bots.remove(it.id); users[it.userId]!!.username = null; "اتمسح البوت." }
            else -> "الأوامر: /newbot <username> <الاسم> · /mybots · /token <username> · /delete <username>"
        }
    } catch (e: Fail) { e.message ?: "" }

    // ── Conversations ────────────────────────────────────────────────────────
    private fun conv(r: Req, u: User, key: String = "id"): Pair<Conv, Member> {
        val c = convs[r.p(key)] ?: fail(404, "المحادثة مش موجودة.")
        return c to (c.members[u.id] ?: fail(403, "انت مش عضو في المحادثة دي."))
    }
    fun listConvs(r: Req): JSONObject {
        val u = me(r)
        return obj("conversations" to arr(convs.values.filter { c -> c.members[u.id]?.hidden == false }
            .map { convJson(it, u) }.sortedByDescending { it.optLong("last_message_at") }))
    }
    fun startDm(r: Req): JSONObject {
        val u = me(r)
        val p = byUsername(r.body.str("username") ?: "") ?: fail(404, "مفيش مستخدم بالاسم ده.")
        if (p === u) fail(400, "مينفعش تفتح محادثة مع نفسك.")
        val c = convs.values.firstOrNull { it.kind != "group" && it.members.keys == setOf(u.id, p.id) }
            ?: Conv(id("c"), if (p.isBot) "bot" else "direct", "", now()).also { c ->
                convs[c.id] = c
                listOf(u, p).forEach { c.members[it.id] = Member(it.id, "member", now()) }
            }
        c.members[u.id]!!.hidden = false
        // Repo.startDm reads conversation_id, StartDm.kt reads conversation.id: both are sent.
        return obj("conversation_id" to c.id, "conversation" to convJson(c, u))
    }
    fun patchConv(r: Req): JSONObject {
        val u = me(r); val (c, m) = conv(r, u); val b = r.body
        if (b.has("archived")) m.archived = b.optBoolean("archived")
        if (b.has("muted")) m.muted = b.optBoolean("muted")
        if (b.has("pinned")) { m.pinned = b.optBoolean("pinned"); m.pinnedAt = if (m.pinned) now() else 0L }
        return obj("conversation" to convJson(c, u))
    }
    fun deleteConv(r: Req): JSONObject {
        val u = me(r); val (c, m) = conv(r, u)
        m.hidden = true; m.clearedSeq = c.seq; m.readSeq = c.seq; m.pinned = false; m.pinnedAt = 0L
        return obj("ok" to true)
    }
    fun markRead(r: Req): JSONObject {
        val u = me(r); val (c, m) = conv(r, u)
        val s = if (r.body.has("seq")) r.body.optLong("seq").coerceIn(0L, c.seq) else c.seq
        if (s > m.readSeq) m.readSeq = s
        return obj("ok" to true, "read_seq" to m.readSeq)
    }
    fun typing(r: Req): JSONObject {
        val u = me(r); val (c, _) = conv(r, u); val on = r.body.optBoolean("on")
        push(c.members.keys - u.id) { obj("t" to "typing", "conversation_id" to c.id, "on" to on, "user_id" to u.id) }
        return obj("ok" to true)
    }
    fun members(r: Req): JSONObject {
        val u = me(r); val (c, m) = conv(r, u)
        return obj("members" to memberList(c), "my_role" to m.role, "member_count" to c.members.size, "title" to convJson(c, u).optString("title"))
    }

    // ── Messages ─────────────────────────────────────────────────────────────
    fun listMessages(r: Req): JSONObject {
        val u = me(r); val (c, m) = conv(r, u)
        val limit = (r.q("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
        return obj("messages" to arr(c.messages.filter { it.seq > m.clearedSeq }.takeLast(limit).map { msgJson(it, u) }))
    }
    fun sendMessage(r: Req): JSONObject {
        val u = me(r); val (c, _) = conv(r, u); val b = r.body
        peerOf(c, u)?.let { p ->
            if (u.id in p.blocked) fail(403, "الشخص ده حاظرك، الرسالة مش هتوصل.")
            if (p.id in u.blocked) fail(403, "انت حاظر الشخص ده، فك الحظر الأول.")
        }
        val cid = b.str("client_id")
        if (cid != null) c.messages.firstOrNull { it.senderId == u.id && it.clientId == cid }?.let { return obj("message" to msgJson(it, u)) }
        val text = b.str("text") ?: ""
        val md = b.str("media_id")?.let { media[it] ?: fail(400, "الملف مش موجود.") }
        if (md != null && (md.ownerId != u.id || md.convId != c.id || md.attached)) fail(400, "الملف ده مينفعش يتبعت هنا.")
        if (md == null && text.isEmpty()) fail(400, "الرسالة فاضية.")
        val reply = if (b.isNull("reply_to")) null else b.optLong("reply_to").takeIf { s -> c.messages.any { it.seq == s } }
        md?.attached = true
        val msg = post(c, u, text, cid, md, reply)
        if (c.kind == "bot" && peerOf(c, u) === father) post(c, father, fatherReply(u, text), null, null, null)
        return obj("message" to msgJson(msg, u))
    }
    private fun post(c: Conv, u: User, text: String, cid: String?, md: Media?, reply: Long?): Msg {
        val m = Msg(id("m"), c.id, ++c.seq, u.id, text, now(), cid, md?.kind ?: "text", md?.id, reply)
        c.messages += m; msgs[m.id] = m
        c.members.values.forEach { it.hidden = false }
        c.members[u.id]!!.readSeq = m.seq
        push(c.members.keys) { v -> obj("t" to "message", "message" to msgJson(m, v)) }
        return m
    }
    private fun msg(r: Req, u: User): Pair<Msg, Conv> {
        val m = msgs[r.p("id")] ?: fail(404, "الرسالة مش موجودة.")
        val c = convs[m.convId]!!
        if (!c.members.containsKey(u.id)) fail(403, "انت مش عضو في المحادثة دي.")
        return m to c
    }
    fun editMessage(r: Req): JSONObject {
        val u = me(r); val (m, c) = msg(r, u)
        if (m.senderId != u.id) fail(403, "تقدر تعدّل رسايلك بس.")
        val t = r.body.str("text") ?: ""
        if (t.isEmpty() && m.type == "text") fail(400, "الرسالة فاضية.")
        m.body = t; m.editedAt = now()
        push(c.members.keys) { obj("t" to "edit", "conversation_id" to c.id, "message_id" to m.id) }
        return obj("message" to msgJson(m, u))
    }
    fun deleteMessage(r: Req): JSONObject {
        val u = me(r); val (m, c) = msg(r, u)
        if (m.senderId != u.id) fail(403, "تقدر تمسح رسايلك بس.")
        c.messages.remove(m); msgs.remove(m.id)
        push(c.members.keys) { obj("t" to "edit", "conversation_id" to c.id, "message_id" to m.id) }
        return obj("ok" to true)
    }
    fun react(r: Req): JSONObject {
        val u = me(r); val (m, c) = msg(r, u)
        if (r.method == "DELETE") m.reactions.remove(u.id)
        else m.reactions[u.id] = (r.body.str("emoji") ?: fail(400, "اختار إيموجي.")).take(16)
        push(c.members.keys) { obj("t" to "reaction", "conversation_id" to c.id, "message_id" to m.id) }
        return obj("message" to msgJson(m, u))
    }

    // ── Media ────────────────────────────────────────────────────────────────
    fun upload(r: Req): JSONObject {
        val u = me(r)
        val c = convs[r.q("conversation_id") ?: ""] ?: fail(404, "المحادثة مش موجودة.")
        if (!c.members.containsKey(u.id)) fail(403, "انت مش عضو في المحادثة دي.")
        if (r.raw.isEmpty()) fail(400, "الملف فاضي.")
        val kind = r.q("kind")?.lowercase()?.takeIf { Regex("[a-z_]{1,16}").matches(it) } ?: "file"
        val vo = r.q("view_once").let { it == "1" || it == "true" }
        val name = r.header("x-filename")?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() } ?: "file"
        val mime = r.header("Content-Type")?.substringBefore(';')?.trim()?.ifEmpty { null } ?: "application/octet-stream"
        val x = Media(id("f"), u.id, c.id, kind, mime, name, r.raw, vo, r.q("duration_ms")?.toLongOrNull() ?: 0L)
        media[x.id] = x
        return mediaJson(x, u)
    }
    fun download(r: Req): Bytes {
        val u = me(r); val x = media[r.p("id")] ?: fail(404, "الملف مش موجود.")
        if (x.ownerId != u.id && convs[x.convId]?.members?.containsKey(u.id) != true) fail(403, "مش مسموح.")
        if (x.viewOnce && x.ownerId != u.id && !x.seenBy.add(u.id)) fail(410, "الرسالة دي بتتشاف مرة واحدة بس.")
        return Bytes(x.mime, x.data)
    }

    // ── Statuses ─────────────────────────────────────────────────────────────
    private fun contacts(u: User): List<User> = convs.values.filter { it.members.containsKey(u.id) }
        .flatMap { it.members.keys }.toSet().mapNotNull { users[it] }
        .filter { it !== u && it.id !in u.blocked && u.id !in it.blocked }
    fun feed(r: Req): JSONObject {
        val u = me(r)
        val mine = statuses.filter { it.userId == u.id }.map { obj("id" to it.id, "body" to it.body, "created_at" to it.at, "views" to it.viewers.size) }
        val others = contacts(u).mapNotNull { p ->
            val ss = statuses.filter { it.userId == p.id }
            if (ss.isEmpty()) null else Triple(p, ss, ss.any { u.id !in it.viewers })
        }.sortedWith(compareBy<Triple<User, List<Status>, Boolean>> { !it.third }.thenByDescending { it.second.last().at })
        val flat = mine + others.flatMap { (p, ss, _) -> ss.map { obj("id" to it.id, "user_id" to p.id, "body" to it.body, "created_at" to it.at, "viewed" to (u.id in it.viewers)) } }
        return obj("mine" to arr(mine), "statuses" to arr(flat), "others" to arr(others.map { (p, ss, unseen) ->
            obj("user" to pub(p, avatar = true), "unseen" to unseen, "count" to ss.size,
                "statuses" to arr(ss.map { obj("id" to it.id, "body" to it.body, "created_at" to it.at, "viewed" to (u.id in it.viewers)) }))
        }))
    }
    fun postStatus(r: Req): JSONObject {
        val u = me(r); val t = r.body.str("text") ?: fail(400, "الحالة فاضية.")
        val s = Status(id("s"), u.id, t.take(700), now()); statuses += s
        return obj("status" to obj("id" to s.id, "body" to s.body, "created_at" to s.at))
    }
    fun viewStatus(r: Req): JSONObject {
        val u = me(r); val s = statuses.firstOrNull { it.id == r.p("id") } ?: fail(404, "الحالة مش موجودة.")
        if (s.userId != u.id) {
            if (contacts(u).none { it.id == s.userId }) fail(404, "الحالة مش موجودة.")
            s.viewers += u.id
        }
        return obj("ok" to true)
    }

    // ── Groups ───────────────────────────────────────────────────────────────
    private fun group(r: Req, u: User, admin: Boolean): Pair<Conv, Member> {
        val (c, m) = conv(r, u)
        if (c.kind != "group") fail(400, "دي مش مجموعة.")
        if (admin && m.role != "admin") fail(403, "الخطوة دي للأدمن بس.")
        return c to m
    }
    private fun keepAnAdmin(c: Conv) {
        if (c.members.isNotEmpty() && c.members.values.none { it.role == "admin" }) c.members.values.minByOrNull { it.joinedAt }!!.role = "admin"
    }
    fun createGroup(title: String, owner: User, others: List<User>): Conv {
        val c = Conv(id("c"), "group", title, now()); convs[c.id] = c
        c.members[owner.id] = Member(owner.id, "admin", now())
        others.forEach { c.members.getOrPut(it.id) { Member(it.id, "member", now()) } }
        return c
    }
    fun addMember(r: Req): JSONObject {
        val u = me(r); val (c, _) = group(r, u, true)
        val t = byUsername(r.body.str("username") ?: "") ?: fail(404, "مفيش مستخدم بالاسم ده.")
        if (c.members.containsKey(t.id)) fail(409, "العضو ده موجود بالفعل.")
        c.members[t.id] = Member(t.id, "member", now())
        return obj("ok" to true, "members" to memberList(c))
    }
    fun removeMember(r: Req): JSONObject {
        val u = me(r); val key = r.p("uid")
        val t = users[key] ?: byUsername(key) ?: fail(404, "المستخدم مش موجود.")
        val (c, _) = group(r, u, admin = t !== u)
        if (c.members.remove(t.id) == null) fail(404, "المستخدم مش عضو في المجموعة.")
        keepAnAdmin(c)
        return obj("ok" to true)
    }
    fun setAdmin(r: Req): JSONObject {
        val u = me(r); val (c, _) = group(r, u, true)
        val t = byUsername(r.body.str("username") ?: "")?.let { c.members[it.id] } ?: fail(404, "المستخدم مش عضو في المجموعة.")
        t.role = if (r.body.optBoolean("make")) "admin" else "member"
        if (c.members.values.none { it.role == "admin" }) { t.role = "admin"; fail(400, "لازم يفضل أدمن واحد على الأقل.") }
        return obj("ok" to true, "members" to memberList(c))
    }
    fun renameGroup(r: Req): JSONObject {
        val u = me(r); val (c, _) = group(r, u, true)
        c.title = (r.body.str("title") ?: fail(400, "اكتب اسم المجموعة.")).take(64)
        return obj("conversation" to convJson(c, u))
    }
    private fun inviteJson(code: String) = obj("code" to code, "share_url" to Cfg.inviteBase + code)
    fun createInvite(r: Req): JSONObject {
        val u = me(r); val (c, _) = group(r, u, true)
        val code = c.invite ?: hex(5).also { c.invite = it; invites[it] = c.id }
        return obj("invite" to inviteJson(code))
    }
    fun listInvites(r: Req): JSONObject {
        val u = me(r); val (c, _) = group(r, u, true)
        return obj("invites" to arr(listOfNotNull(c.invite).map { inviteJson(it) }))
    }
    fun join(r: Req): JSONObject {
        val u = me(r)
        val c = invites[r.p("code").trim()]?.let { convs[it] } ?: fail(404, "الكود مش صح أو الرابط انتهى.")
        c.members.getOrPut(u.id) { Member(u.id, "member", now()) }.hidden = false
        return obj("conversation_id" to c.id, "conversation" to convJson(c, u))
    }

    // ── Calls (CallsApi.kt / CallManager.kt) ─────────────────────────────────
    private fun iceJson() = arr(listOf(obj("urls" to arr(Cfg.ice))))
    private fun tick(k: Call) {
        if (k.state == "ringing" && now() - k.at > Cfg.ringSeconds * 1000L) { k.state = "missed"; k.endedAt = now() }
    }
    private fun live(uid: String) = calls.values.any { tick(it); (it.state == "ringing" || it.state == "active") && (it.callerId == uid || it.calleeId == uid) }
    private fun callJson(k: Call, v: User): JSONObject {
        tick(k)
        return obj(
            "id" to k.id, "conversation_id" to k.convId, "caller_id" to k.callerId, "callee_id" to k.calleeId,
            "kind" to k.kind, "state" to k.state, "started_at" to k.at, "accepted_at" to k.acceptedAt, "ended_at" to k.endedAt,
            "duration_seconds" to if (k.acceptedAt > 0 && k.endedAt > 0) (k.endedAt - k.acceptedAt) / 1000 else 0,
            "ended_by" to k.endedBy, "direction" to if (v.id == k.callerId) "outgoing" else "incoming",
        )
    }
    private fun call(r: Req, u: User): Call {
        val k = calls[r.p("id")] ?: fail(404, "المكالمة مش موجودة.")
        if (u.id != k.callerId && u.id != k.calleeId) fail(403, "المكالمة دي مش ليك.")
        tick(k); return k
    }
    private fun endCall(k: Call, u: User) {
        k.state = when (k.state) { "ringing" -> if (u.id == k.calleeId) "declined" else "missed"; "active" -> "ended"; else -> return }
        k.endedAt = now(); k.endedBy = u.id
    }
    fun startCall(r: Req): JSONObject {
        val u = me(r)
        val c = convs[r.body.str("conversation_id") ?: ""] ?: fail(404, "المحادثة مش موجودة.")
        if (!c.members.containsKey(u.id)) fail(403, "انت مش عضو في المحادثة دي.")
        if (c.kind != "direct") fail(400, "المكالمات في المحادثات الفردية بس.")
        val p = peerOf(c, u) ?: fail(400, "مفيش طرف تاني.")
        if (u.id in p.blocked || p.id in u.blocked) fail(403, "مينفعش تتصل بالشخص ده.")
        val kind = r.body.str("kind") ?: "audio"
        if (kind != "audio" && kind != "video") fail(400, "نوع المكالمة مش معروف.")
        if (live(u.id)) fail(409, "انت في مكالمة تانية.")
        if (live(p.id)) fail(409, "الطرف التاني في مكالمة تانية.")
        val k = Call(id("k"), c.id, u.id, p.id, kind, now()); calls[k.id] = k
        // CallManager.place reads ice{ice[]}; watchIncoming reads a top-level ice[] (see incoming()).
        return obj("call" to callJson(k, u), "ice" to iceJson())
    }
    fun incoming(r: Req): JSONObject {
        val u = me(r)
        val list = calls.values.filter { tick(it); it.calleeId == u.id && it.state == "ringing" }
        val callers = JSONObject()
        list.forEach { k -> users[k.callerId]?.let { callers.put(it.id, obj("display_name" to it.displayName, "username" to it.username)) } }
        return obj("incoming" to arr(list.map { callJson(it, u) }), "callers" to callers, "ice" to iceJson())
    }
    fun getCall(r: Req): JSONObject { val u = me(r); return obj("call" to callJson(call(r, u), u)) }
    fun history(r: Req): JSONObject {
        val u = me(r); val (c, _) = conv(r, u)
        return obj("calls" to arr(calls.values.filter { it.convId == c.id }.map { callJson(it, u) }))
    }
    fun accept(r: Req): JSONObject {
        val u = me(r); val k = call(r, u)
        if (u.id != k.calleeId) fail(403, "بس اللي بيتصل بيه يقدر يرد.")
        when (k.state) { "ringing" -> { k.state = "active"; k.acceptedAt = now() }; "active" -> {}; else -> fail(409, "المكالمة خلصت.") }
        return obj("call" to callJson(k, u))
    }
    fun decline(r: Req): JSONObject {
        val u = me(r); val k = call(r, u)
        if (u.id != k.calleeId) fail(403, "بس اللي بيتصل بيه يقدر يرفض.")
        if (k.state == "active") fail(409, "المكالمة اترد عليها خلاص.")
        endCall(k, u)
        return obj("call" to callJson(k, u))
    }
    fun endCallReq(r: Req): JSONObject { val u = me(r); val k = call(r, u); endCall(k, u); return obj("call" to callJson(k, u)) }
    fun signal(r: Req): JSONObject {
        val u = me(r); val k = call(r, u)
        val kind = r.body.str("kind")
        if (kind !in setOf("offer", "answer", "candidate", "bye")) fail(400, "نوع الإشارة مش معروف.")
        k.signals += Signal((k.signals.lastOrNull()?.seq ?: 0L) + 1, u.id, kind!!, if (r.body.isNull("payload")) null else r.body.get("payload"))
        if (kind == "bye") endCall(k, u)
        return obj("ok" to true, "seq" to k.signals.last().seq)
    }
    fun signals(r: Req): JSONObject {
        val u = me(r); val k = call(r, u)
        val after = r.q("after")?.toLongOrNull() ?: 0L
        val list = k.signals.filter { it.seq > after && it.from != u.id }
        return obj("after" to maxOf(after, k.signals.lastOrNull()?.seq ?: 0L), "state" to k.state,
            "signals" to arr(list.map { obj("seq" to it.seq, "kind" to it.kind, "payload" to it.payload) }))
    }

    // ── Admin (reviewers are listed in -Dstub.admins) ────────────────────────
    fun reviews(r: Req): JSONObject {
        requireAdmin(me(r))
        return obj("reviews" to arr(users.values.filter { it.phoneState == "pending" || it.badgeState == "pending" }.map {
            obj("user_id" to it.id, "name" to it.displayName, "display_name" to it.displayName, "username" to it.username,
                "phone_state" to it.phoneState, "badge_state" to it.badgeState)
        }))
    }
    fun review(r: Req): JSONObject {
        val u = me(r); requireAdmin(u)
        val t = userOr404(r.p("id"))
        if (t === u) fail(403, "مينفعش تراجع طلبك بنفسك.")
        val state = when (r.body.str("action")?.lowercase()) {
            "approve", "approved", "accept" -> "approved"; "reject", "rejected", "deny" -> "rejected"
            else -> fail(400, "الإجراء لازم يكون approve أو reject.")
        }
        when (r.body.str("kind")) {
            "badge" -> { if (t.badgeState != "pending") fail(409, "مفيش طلب توثيق معلّق."); t.badgeState = state }
            "phone" -> { if (t.phoneState != "pending") fail(409, "مفيش طلب رقم معلّق."); t.phoneState = state }
            else -> fail(400, "النوع لازم يكون badge أو phone.")
        }
        t.reviewNote = r.body.str("note") ?: ""
        return obj("ok" to true)
    }
    private fun target(r: Req): User { requireAdmin(me(r)); return userOr404(r.p("id")) }
    fun setBadge(r: Req): JSONObject {
        val t = target(r); val b = r.body
        t.badgeText = b.str("badge_text")?.also { if (it.length > 24) fail(400, "نص الشارة طويل.") }
        t.badgeEmoji = b.str("badge_emoji")?.also { if (it.length > 8) fail(400, "الإيموجي طويل.") }
        return obj("ok" to true, "user" to pub(t))
    }
    fun setLoginMode(r: Req): JSONObject {
        val t = target(r)
        val mode = r.body.str("mode")?.lowercase()
        if (mode != "code" && mode != "password") fail(400, "طريقة الدخول لازم تكون code أو password.")
        if (t.phone == null) fail(400, "الحساب ده مالوش رقم.")
        t.loginMode = mode
        return obj("ok" to true, "login_mode" to mode)
    }
    fun setPlan(r: Req): JSONObject {
        val t = target(r); val p = r.body.str("plan")
        t.planId = Cfg.plans.firstOrNull { it.id == p }?.id ?: fail(400, "الخطة دي مش معروفة.")
        return obj("ok" to true, "plan_id" to t.planId)
    }
    fun replacePasswordNumber(r: Req): JSONObject {
        requireAdmin(me(r))
        val from = userOr404(r.body.str("from_user_id")); val to = userOr404(r.body.str("to_user_id"))
        if (from.phone == null || to.phone == null) fail(400, "الحسابين لازم يكون ليهم أرقام.")
        from.loginMode = "code"; to.loginMode = "password"
        return obj("ok" to true)
    }

    // ── for tests / seeding (no app call creates a group) ────────────────────
    fun codeFor(phone: String): String? = codes.lastOrNull { it.phone == phoneOf(phone) && !it.used }?.code
}
