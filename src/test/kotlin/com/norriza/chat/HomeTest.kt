package com.norriza.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import stubs.NovaServer

/** Home: chat list, selection actions, search, statuses, new DM and joining by invite link. */
class HomeTest : TestBase() {
    private val api get() = Api(base)
    private var n = Math.floorMod(System.nanoTime(), 1_000_000L)
    private val sessions = HashMap<String, JSONObject>()
    private var scenario: ActivityScenario<MainActivity>? = null

    /** A new user on the server: (username, token). */
    private fun user(tag: String): Pair<String, String> {
        val name = "${tag}_${n++}"
        val s = signUp(name)
        sessions[s.getString("token")] = s
        return name to s.getString("token")
    }
    /** Opens a DM; the short pause keeps each new chat's time after the previous one's. */
    private fun dm(token: String, with: String) =
        api.post("/api/conversations/dm", JSONObject().put("username", with), token).getString("conversation_id")
            .also { Thread.sleep(20) }
    private fun patch(token: String, id: String, body: JSONObject) = api.patch("/api/conversations/$id", body, token)
    private fun conv(token: String, id: String): JSONObject {
        val all = api.get("/api/conversations", token).getJSONArray("conversations")
        return (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("id") == id }
    }
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top
    private fun waitGone(text: String) = compose.waitUntil(15_000) { count(text) == 0 }
    private fun waitExact(text: String) = compose.waitUntil(15_000) { count(text) > 0 }
    /** Signs [token]'s user in and starts the app (closing any earlier run) at the home. */
    private fun home(token: String, intent: Intent? = null) {
        scenario?.close()
        // Repo lives on across the tests of this class, so the last user's chats are cleared as a sign-out does.
        runBlocking { Repo.wipeLocal() }
        signIn(sessions.getValue(token))
        scenario = if (intent == null) launch() else ActivityScenario.launch<MainActivity>(intent)
        waitText("تحرير")
    }

    @Test fun listShowsPinnedFirstAndHidesArchived() {
        val (_, t) = user("me")
        val (b, _) = user("bee"); val (c, _) = user("cee"); val (d, _) = user("dee")
        val cb = dm(t, b); dm(t, c); val cd = dm(t, d)
        patch(t, cb, JSONObject().put("pinned", true))
        patch(t, cd, JSONObject().put("archived", true))
        home(t)
        waitExact(b); waitExact(c)
        assertEquals(0, count(d))
        // bee's chat is older than cee's but pinned, so it sits on top.
        assertTrue(top(b) < top(c))
    }

    @Test fun selectionArchivesAndPins() {
        val (_, t) = user("sel")
        val (e, _) = user("eee"); val (f, _) = user("eff"); val (g, _) = user("gee")
        // Newest on top: e, g, f (the floating bars cover a third row on this small screen).
        val cf = dm(t, f); dm(t, g); val ce = dm(t, e)
        home(t)
        waitExact(e)
        compose.onNodeWithText("تحرير").performClick()
        compose.onNodeWithText(e).performClick()
        compose.onNodeWithText("أرشفة").performClick()
        waitGone(e)
        assertTrue(conv(t, ce).getBoolean("archived"))
        compose.onNodeWithText("تحرير").performClick()
        compose.onNodeWithText(f).performClick()
        compose.onNodeWithText("تثبيت").performClick()
        compose.waitUntil(15_000) { count("تم") == 0 && top(f) < top(g) }
        assertTrue(conv(t, cf).getBoolean("pinned"))
        // The archived chat, found by search, is brought back from its own header.
        compose.onNodeWithText("\ue8b6").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(e.uppercase())
        waitExact(e)
        compose.onNodeWithText(e).performClick()
        waitExact("إلغاء الأرشفة")
        compose.onNodeWithText("إلغاء الأرشفة").performClick()
        compose.waitUntil(15_000) { !conv(t, ce).getBoolean("archived") }
    }

    @Test fun searchFindsByLastMessage() {
        val (_, t) = user("srch")
        val (h, _) = user("aitch"); val (i, _) = user("eye")
        val ch = dm(t, h); dm(t, i)
        api.post("/api/conversations/$ch/messages", JSONObject().put("text", "kiwi pie").put("client_id", "k1"), t)
        home(t)
        waitText("kiwi pie")
        compose.onNodeWithText("\ue8b6").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("KIWI")
        // The hit is listed over the chat list: h's title shows twice, i's only in the list.
        compose.waitUntil(15_000) { count(h) == 2 }
        assertEquals(1, count(i))
        compose.onAllNodesWithText(h)[1].performClick()
        compose.waitUntil(15_000) { count("رسالة") == 1 }
    }

    @Test fun statusPostedByOneIsSeenAndMarkedViewedByAnother() {
        // A publish that fails (the session ended) keeps the composer open with its text and the reason.
        val (_, tx) = user("expired")
        home(tx)
        api.post("/api/auth/logout", JSONObject(), tx)
        compose.onNodeWithText("أضف حالة").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kept text")
        compose.onNodeWithText("نشر").performClick()
        waitText("الجلسة انتهت")
        assertEquals(1, count("kept text"))
        val (j, tj) = user("jay")
        val (k, tk) = user("kay")
        // A shared group makes them contacts without a chat titled with either name.
        NovaServer.createGroup("Porch", j, k)
        home(tj)
        compose.onNodeWithText("أضف حالة").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("sunny day")
        compose.onNodeWithText("نشر").performClick()
        waitText("قصتي")
        home(tk)
        waitExact(j)
        compose.onNodeWithText(j).performClick()
        waitText("sunny day")
        compose.waitUntil(15_000) {
            api.get("/api/statuses", tj).getJSONArray("mine").getJSONObject(0).getInt("views") == 1
        }
    }

    @Test fun dmStartedByUsernameOpens() {
        val (_, t) = user("dmr")
        val (l, _) = user("ell")
        home(t)
        compose.onNodeWithText("⊕").performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("@$l")
        compose.onNodeWithText("متابعة").performClick()
        waitExact(l)
        compose.onNodeWithText(l).performClick()
        compose.waitUntil(15_000) { count("رسالة") == 1 }
    }

    @Test fun inviteLinkJoinsTheGroup() {
        val (m, tm) = user("own")
        val (_, t) = user("joiner")
        val title = "Walkers $n"
        val gid = NovaServer.createGroup(title, m)
        val url = api.post("/api/groups/$gid/invites", JSONObject(), tm).getJSONObject("invite").getString("share_url")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
        home(t, intent)
        compose.onNodeWithText("متابعة").performClick()
        waitExact(title)
        assertEquals("group", conv(t, gid).getString("kind"))
    }
}
