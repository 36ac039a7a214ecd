/*
 * Drives peer profile actions, group administration and calls through the UI, with two or three
 * users signed up on NovaServer, and checks each UI step against the server's REST API. @Before
 * stops CallManager's watch, resets its state and logs out, so no call or session carries over
 * between tests. It runs on a 400dp by 2000dp screen. The helpers wrap Compose queries: tap waits
 * for text and clicks the first match, dialogTap clicks only inside a dialog, and until polls a
 * check that may throw. chat() signs in, launches the app and opens a chat by its title.
 */
package com.norriza.chat

import android.content.Context
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.NovaServer

/** Peer profile, group info and calls, two or three users on the stand-in server. */
@Config(qualifiers = "w400dp-h2000dp")
class PeerGroupCallTest : TestBase() {
    /**
     * A new Api on each access, built from the current base.
     */
    private val api get() = Api(base)
    /**
     * Incremented for each user, so names such as "me_123456" and "peer_123457" differ within a
     * test and, through nanoTime, across runs.
     */
    private var n = Math.floorMod(System.nanoTime(), 1_000_000L)
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A minimal SDP offer with a single audio media section, sent as the caller's offer in the
     * call test.
     */
    private val sdp = "v=0\r\no=- 9 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:peer peer-audio\r\n"

    // As a sign-out does: no call watch or call left over from an earlier test.
    @Before fun clean() = runBlocking { CallManager.stopWatching(); CallManager.state.value = CallState(); Repo.logout(this) }
    @After fun close() { scenario?.close() }

    private fun user(tag: String) = signUp("${tag}_${n++}")
    /**
     * These read signUp's response: the token sits at the top level, while id and username sit
     * under "user".
     */
    private val JSONObject.token get() = getString("token")
    private val JSONObject.id get() = getJSONObject("user").getString("id")
    private val JSONObject.handle get() = getJSONObject("user").getString("username")
    /**
     * Substring matching, so a text counts wherever it appears inside a longer node text.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * runCatching makes a check that throws, such as a missing node or a failed request, count as
     * not yet true, so polling goes on instead of failing.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) { runCatching(check).getOrDefault(false) }
    /**
     * Clicks the first match, since the same text can show on more than one node.
     */
    private fun tap(text: String) { waitText(text); compose.onAllNodesWithText(text).onFirst().performClick() }
    /**
     * Matches the text only inside a dialog, so the confirm button is chosen over a same-text
     * button on the screen behind it, as with the block action below.
     */
    private fun dialogTap(text: String) = (hasText(text) and hasAnyAncestor(isDialog())).let { m ->
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // onNode requires exactly one match inside the dialog.
        compose.onNode(m).performClick()
    }
    private fun members(gid: String, t: String) = api.get("/api/conversations/$gid/members", t).getJSONArray("members")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Signs [s] in, starts the app and opens the chat titled [title]. */
    private fun chat(s: JSONObject, title: String) {
        signIn(s)
        scenario = launch()
        waitText(title)
        tap(title)
        // The chat counts as open once exactly one node shows that text, the same sign the other
        // tests use.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("رسالة").fetchSemanticsNodes().size == 1 }
    }

    @Test fun muteAndBlockFromTheProfile() {
        val me = user("me"); val peer = user("peer")
        // The DM is made through the API, so it exists before the app starts; its id is used later
        // to post as the peer.
        val conv = api.post("/api/conversations/dm", JSONObject().put("username", peer.handle), me.token).getString("conversation_id")
        // A DM is titled with the peer's username.
        chat(me, peer.handle)
        // Tapping the title in the open chat opens the peer's profile.
        tap(peer.handle)
        waitText("كتم الإشعارات")
        tap("كتم الإشعارات")
        waitText("مكتوم")
        tap("حظر")
        // The block needs confirming in a dialog.
        dialogTap("حظر")
        waitText("إلغاء الحظر")
        // The server's block list for the user has the peer as its first entry.
        assertEquals(peer.id, api.get("/api/blocks", me.token).getJSONArray("blocked").getJSONObject(0).getString("id"))
        // The blocked peer's send is refused with an ApiException, whose message carries the
        // server's text checked next.
        val refused = assertFailsWith<ApiException> {
            api.post("/api/conversations/$conv/messages", JSONObject().put("text", "hi").put("client_id", "x1"), peer.token)
        }
        assertTrue(refused.message!!.contains("حاظرك"))
        val c = api.get("/api/conversations", me.token).getJSONArray("conversations").getJSONObject(0)
        // The server reports this DM as both muted and with the peer blocked.
        assertTrue(c.getBoolean("muted") && c.getBoolean("peer_blocked"))
    }

    @Test fun groupIsRenamedGrowsByAddAndInviteAndIsLeft() {
        val me = user("adm"); val m1 = user("mem"); val m2 = user("new"); val m3 = user("inv")
        val title = "Club $n"
        // The group is made on the server with the admin and one member, which gives the member
        // count of two the screen waits for.
        val gid = NovaServer.createGroup(title, me.handle, m1.handle)
        chat(me, title)
        tap(title)
        waitText("الأعضاء (2)")
        // The first text field on the group info screen holds the title.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Renamed $n")
        tap("حفظ")
        // Checked through the other member's token, so the rename is known to have reached the
        // server.
        until { api.get("/api/conversations/$gid/members", m1.token).getString("title") == "Renamed $n" }
        // The second text field takes the username to add.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(m2.handle)
        // A tap while the previous action still finishes is ignored (busy), so these tap until they show.
        until { if (!shows("@${m2.handle}")) tap("إضافة"); shows("@${m2.handle}") }
        // The newest member's row is the last one with a make-admin button.
        compose.onAllNodes(hasText("مشرف") and hasClickAction()).onLast().performClick()
        // Polls the server until the added member's role is admin.
        until { members(gid, me.token).first { it.getString("id") == m2.id }.getString("role") == "admin" }
        // The same tap-until-shown loop as the add, here for the invite link.
        until { if (!shows("https://nova.example/invite/")) tap("إنشاء رابط دعوة"); shows("https://nova.example/invite/") }
        // Reads the link's full text from the semantics of the first node that contains the link
        // prefix.
        val link = compose.onAllNodesWithText("https://nova.example/invite/", substring = true).fetchSemanticsNodes()
            .first().config[SemanticsProperties.Text].first().text
        // The last path segment of the link is used as the invite code; the third user joins
        // through the API.
        api.post("/api/invites/${link.substringAfterLast('/')}/join", JSONObject(), m3.token)
        // Four members: the admin, the first member, the added one and the invited one.
        assertEquals(4, members(gid, m3.token).size)
        tap("مغادرة المجموعة")
        // Leaving needs confirming in a dialog.
        dialogTap("مغادرة")
        // Back on the home list after leaving.
        waitText("تحرير")
        until { runBlocking { Repo.conversationsOnce() }.none { it.id == gid } } // and leaves the local list
        // The server no longer lists the admin among the group's members.
        assertTrue(members(gid, m1.token).none { it.getString("id") == me.id })
    }

    @Test fun callRingsIsAnsweredAndEndsOnBoth() {
        val me = user("callee"); val peer = user("caller")
        // The caller opens the DM, so the callee first sees the call and not the chat.
        val conv = api.post("/api/conversations/dm", JSONObject().put("username", me.handle), peer.token).getString("conversation_id")
        signIn(me)
        scenario = launch()
        waitText("تحرير")
        // A call the caller ends before it is answered stops ringing.
        val gone = api.post("/api/calls", JSONObject().put("conversation_id", conv).put("kind", "audio"), peer.token)
            .getJSONObject("call").getString("id")
        // The ringing UI shows for the first call.
        waitText("مكالمة صوتية واردة")
        // The caller ends this call before it is answered.
        api.post("/api/calls/$gone/end", JSONObject(), peer.token)
        until { count("مكالمة صوتية واردة") == 0 }
        val id = api.post("/api/calls", JSONObject().put("conversation_id", conv).put("kind", "audio"), peer.token)
            .getJSONObject("call").getString("id")
        // The caller's offer carries the audio-only SDP above.
        api.post("/api/calls/$id/signal", JSONObject().put("kind", "offer").put("payload", JSONObject().put("sdp", sdp).put("type", "offer")), peer.token)
        waitText("مكالمة صوتية واردة")
        // The ringing UI names the caller.
        assertTrue(count(peer.handle) > 0)
        tap("رد")
        waitText("مكالمة جارية")
        // A second answer (a double tap) builds no second connection, so one answer goes out.
        scenario!!.onActivity { CallManager.answer(it) }
        // after=0 returns every signal the caller can fetch for this call.
        val got = api.get("/api/calls/$id/signals?after=0", peer.token)
        assertEquals("active", got.getString("state"))
        assertEquals("answer", got.getJSONArray("signals").getJSONObject(0).getString("kind"))
        // The camera turned on mid-call captures into the call's renderer and reaches the peer in a new offer.
        tap("الكاميرا")
        // Polls until any fetched signal's SDP contains a video section.
        until { api.get("/api/calls/$id/signals?after=0", peer.token).getJSONArray("signals").let { a ->
            (0 until a.length()).any { a.getJSONObject(it).optJSONObject("payload")?.optString("sdp")?.contains("m=video") == true } } }
        tap("إنهاء")
        until { count("مكالمة جارية") == 0 }
        // The server marks the call ended after the callee hangs up.
        until { api.get("/api/calls/$id", peer.token).getJSONObject("call").getString("state") == "ended" }
        val sent = api.get("/api/calls/$id/signals?after=0", peer.token).getJSONArray("signals")
        // After the repeated answer and the camera's new offer, the signal list still holds
        // exactly one answer.
        assertEquals(1, (0 until sent.length()).count { sent.getJSONObject(it).getString("kind") == "answer" })
        // The phone's audio leaves the call's mode with the call.
        assertEquals(AudioManager.MODE_NORMAL, ApplicationProvider.getApplicationContext<Context>().getSystemService(AudioManager::class.java)!!.mode)
        // A ringing call's JSON null ended_by and direction are no text.
        val ringing = CallInfo.of(JSONObject("""{"id":"c1","ended_by":null,"direction":null}"""))!!
        assertEquals(listOf(null, null), listOf(ringing.endedBy, ringing.direction))
    }

    @Test fun declinedCallEndsForTheCallerWithTheMessage() {
        val me = user("dialer"); val peer = user("decliner")
        val conv = api.post("/api/conversations/dm", JSONObject().put("username", peer.handle), me.token).getString("conversation_id")
        // The peer's message gives the chat a row to compare against the call row's position.
        api.post("/api/conversations/$conv/messages", JSONObject().put("text", "before the call").put("client_id", "bc1"), peer.token)
        chat(me, peer.handle)
        // A double tap places one call, named by the chat's title.
        waitText(Ico.Call)
        // Two clicks in a row on the call button.
        compose.onAllNodesWithText(Ico.Call).onFirst().performClick().performClick()
        waitText("بنتصل…")
        // Exact match: no node's whole text is that string while the call is dialing.
        assertEquals(0, compose.onAllNodesWithText("مكالمة").fetchSemanticsNodes().size)
        var id = ""
        // Keeps fetching the callee's incoming list until the call appears, and records its id.
        until { api.get("/api/calls/incoming", peer.token).getJSONArray("incoming").getJSONObject(0).getString("id").also { id = it }.isNotEmpty() }
        // What the callee's CallManager.decline sends: the decline, then its hang-up's "bye".
        api.post("/api/calls/$id/decline", JSONObject(), peer.token)
        api.post("/api/calls/$id/signal", JSONObject().put("kind", "bye"), peer.token)
        // The caller's screen shows the decline text.
        waitText("الطرف التاني رفض")
        // The ended call's row shows in the open chat, below the message sent before it.
        waitText("مكالمة مرفوضة")
        // Top edge of the first node containing the text, used to compare row positions.
        val top = { t: String -> compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().first().boundsInRoot.top }
        assertTrue(top("before the call") < top("مكالمة مرفوضة"))
        // The dialing text is gone once the call has ended.
        assertEquals(0, count("بنتصل…"))
    }
}
