/*
 * Runs the conversation screen against the stub server with two fresh accounts per test: "me",
 * signed in inside the app, and a peer driven over REST. openChat has the peer open a DM with me
 * and optionally post messages first, then signs the app in and opens that chat. Actions are taken
 * through the UI. Results are checked both on screen and from the peer's side through peerSees,
 * polled by waitPeer. Media pickers are answered by feeding results back to the activity through
 * Robolectric shadows, and a WebSocket opened as the peer records typing frames.
 */
package com.norriza.chat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The conversation screen, with the app's user ("me") and a peer driven through the server. */
class ChatTest : TestBase() {
    /**
     * Six characters of a random UUID keep usernames apart between tests sharing the server.
     */
    private val n = UUID.randomUUID().toString().take(6)
    private lateinit var peer: String
    private lateinit var conv: String
    private lateinit var me: String
    private lateinit var scenario: ActivityScenario<MainActivity>

    // A socket left open by an earlier test belongs to another user; sign that session out first.
    @Before fun fresh() { if (Store.token != null) Repo.logout(CoroutineScope(Dispatchers.IO)) }

    /**
     * The peer's messages are posted before the app signs in, so they are already on the server
     * when the chat opens.
     */
    private fun openChat(vararg fromPeer: String) {
        val session = signUp("me$n", "Me $n").also { me = it.getString("token") }
        peer = signUp("peer$n", "Peer $n").getString("token")
        // The peer opens the DM by naming me's username. The returned conversation id is used in
        // every later peer call.
        conv = Api(base).post("/api/conversations/dm", JSONObject().put("username", "me$n"), peer).getString("conversation_id")
        fromPeer.forEach { peerSend(it) }
        // Setting welcomed skips onboarding, so the launch lands on the chat list.
        signIn(session); Store.welcomed = true
        scenario = launch()
        waitText("Peer $n")
        // Tapping the peer's name in the chat list opens the conversation.
        compose.onNodeWithText("Peer $n").performClick()
    }

    /**
     * Each call posts with a new random client_id.
     */
    private fun peerSend(text: String) =
        Api(base).post("/api/conversations/$conv/messages", JSONObject().put("text", text).put("client_id", UUID.randomUUID()), peer)

    /**
     * Returns the peer's view of the conversation as a list of message objects.
     */
    private fun peerSees(): List<JSONObject> = Api(base).get("/api/conversations/$conv/messages", peer)
        .getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Polls the peer's view for up to 15 seconds until cond holds.
     */
    private fun waitPeer(cond: (List<JSONObject>) -> Boolean) = compose.waitUntil(15_000) { cond(peerSees()) }

    private fun typeAndSend(text: String) {
        // Replacement overwrites whatever the field already holds rather than appending to it.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithText(Ico.Send).performClick()
    }

    /**
     * Matches exact text only, since substring defaults to false.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // A long press while the list reloads can be lost, or find the row between two layouts: press again until the menu shows.
    private fun menu(onText: String, label: String) =
        compose.waitUntil(15_000) { if (!shows(label)) runCatching { compose.onNodeWithText(onText).performTouchInput { longClick() } }; shows(label) }

    /**
     * Opens the row's menu, then clicks the chosen entry.
     */
    private fun action(onText: String, label: String) {
        menu(onText, label)
        compose.onNodeWithText(label).performClick()
    }

    @Test fun openSendAndReceiveLive() {
        openChat("hello from peer")
        waitText("hello from peer")
        typeAndSend("hi peer")
        // Waits for the double check on the sent message.
        waitText("✓✓")
        // Exactly one copy must reach the server.
        waitPeer { l -> l.count { it.optString("body") == "hi peer" } == 1 }
        peerSend("live one")
        waitText("live one")
        // After the live message arrives, each text must appear on a single node. The local copy
        // of "hi peer" must not remain beside the stored one.
        assertEquals(1, compose.onAllNodesWithText("live one").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("hi peer").fetchSemanticsNodes().size)
        // What lands while the chat is open is read: the server counts nothing unread.
        compose.waitUntil(15_000) { Api(base).get("/api/conversations", me).getJSONArray("conversations").getJSONObject(0).getInt("unread") == 0 }
        // ...and the chat list's row, once back, shows no count either.
        compose.waitUntil(15_000) { runBlocking { Repo.conversationsOnce() }.first { it.id == conv }.unread == 0 }
    }

    @Test fun replyEditReactDelete() {
        openChat("question")
        waitText("question")
        action("question", "رد")
        typeAndSend("answer")
        // The question's seq is what the answer's reply_to must carry.
        val q = peerSees().first { it.optString("body") == "question" }
        waitPeer { l -> l.any { it.optString("body") == "answer" && it.optLong("reply_to") == q.getLong("seq") } }
        waitText("✓✓")
        // The reply's quote is shown as the peer's name and the quoted body.
        waitText("↩ Peer $n: question")
        action("answer", "تعديل")
        typeAndSend("answer 2")
        // An edit must set edited_at above zero on the server.
        waitPeer { l -> l.any { it.optString("body") == "answer 2" && it.optLong("edited_at") > 0 } }
        waitText("معدّلة")
        action("question", "👍")
        // The reaction is checked through the first entry of the question's reactions array.
        waitPeer { l -> l.first { it.optString("body") == "question" }.optJSONArray("reactions")?.optJSONObject(0)?.optString("emoji") == "👍" }
        waitText("👍")
        action("answer 2", "حذف")
        waitPeer { l -> l.none { it.optString("body") == "answer 2" } }
        // The deleted message must also leave the screen.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("answer 2").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun imageUploadViewOnce() {
        openChat()
        compose.onNodeWithText(Ico.Attach).performClick()
        // The toggle is switched on before the image is chosen. The upload is later checked as
        // view-once from the peer's side.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("صورة").performClick()
        // Writes 40,000 bytes, the size the server must later report.
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "pic.jpg").apply { writeBytes(ByteArray(40_000) { it.toByte() }) }
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            // Answers the picker's pending request with the file's URI.
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        waitText("تتعرض مرة واحدة")
        // A long press on the media bubble opens the menu, with no forward for a message without text.
        menu("◉ تتعرض مرة واحدة", "رد")
        assertFalse(shows("تحويل"))
        compose.onNodeWithText("رد").performClick()
        waitPeer { l -> l.any { it.optString("type") == "image" } }
        val media = peerSees().first { it.optString("type") == "image" }.getJSONObject("media")
        assertTrue(media.getBoolean("view_once"))
        assertEquals(40_000, media.getInt("size"))
        // Fetches the media URL with the peer's token and returns only the HTTP status. The first
        // fetch must succeed, and the second must get 410.
        val get = { OkHttpClient().newCall(Request.Builder().url(media.getString("url")).header("Authorization", "Bearer $peer").build()).execute().use { it.code } }
        assertEquals(200, get())
        assertEquals(410, get())
        // A document goes out under the name its provider gives.
        val doc = Uri.parse("content://docs.test/42")
        // Registering the provider under "docs.test" lets the app's query for the display name
        // resolve. The shadow resolver supplies the 900 bytes to read.
        Robolectric.setupContentProvider(DocProvider::class.java, "docs.test")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(doc, ByteArrayInputStream(ByteArray(900) { 1 }))
        compose.onNodeWithText(Ico.Attach).performClick()
        compose.onNodeWithText("ملف").performClick()
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(doc))
        }
        // The sent file's name must be the one DocProvider returns.
        waitPeer { l -> l.any { it.optJSONObject("media")?.optString("name") == "budget-plan.pdf" } }
    }

    /** A document picker's provider: the file's name under DISPLAY_NAME. */
    class DocProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the projection and selection and always returns a single row with the name.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("budget-plan.pdf")) }
        override fun getType(uri: Uri) = "application/pdf"
        /**
         * The write methods do nothing and report no rows changed.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun stickerSent() {
        openChat()
        compose.onNodeWithText(Ico.Attach).performClick()
        compose.onNodeWithText("استيكر").performClick()
        // Sticker tiles are taken to be clickable nodes without text, and the first one is tapped.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).onFirst().performClick()
        waitPeer { l -> l.any { it.optString("type") == "sticker" && it.getJSONObject("media").optString("name") == "sticker-1f600.webp" } }
    }

    @Test fun voiceNoteSent() {
        // The permission is granted before the chat opens, so pressing the mic can record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        // Pressing starts the recording, and the release below sends it.
        compose.onNodeWithText(Ico.Mic).performTouchInput { down(center) }
        compose.waitForIdle()
        // Robolectric's recorder writes nothing: put the recorded bytes in its file.
        RuntimeEnvironment.getApplication().cacheDir.listFiles()!!.first { it.name.startsWith("voice") }.writeBytes(ByteArray(3000) { 7 })
        compose.onNodeWithText(Ico.Mic).performTouchInput { up() }
        waitPeer { l -> l.any { it.optString("type") == "voice" } }
    }

    @Test fun typingBothWays() {
        openChat("hey")
        waitText("hey")
        // The listener adds from OkHttp's thread while the test reads, so a thread-safe list is
        // used.
        val frames = CopyOnWriteArrayList<JSONObject>()
        val ws = OkHttpClient().newWebSocket(Request.Builder().url(base.replaceFirst("http", "ws") + "/ws?token=$peer").build(),
            object : WebSocketListener() {
                // An empty object marks that the socket opened, which the next wait relies on.
                override fun onOpen(webSocket: WebSocket, response: Response) { frames += JSONObject() }
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
            })
        compose.waitUntil(10_000) { frames.isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("typ")
        // The app's typing frame must reach the peer's socket with t "typing" and on true.
        compose.waitUntil(10_000) { frames.any { it.optString("t") == "typing" && it.optBoolean("on") } }
        // The peer reports typing over REST, and the app must show the typing label.
        Api(base).post("/api/conversations/$conv/typing", JSONObject().put("on", true), peer)
        waitText("بيكتب…")
        // The peer's "on" fades after a few seconds; typing on after that tells "on" again.
        compose.waitUntil(15_000) { !shows("بيكتب…") }
        compose.onNode(hasSetTextAction()).performTextInput("ing")
        // At least two "on" frames prove that typing after the label faded sent "on" again.
        compose.waitUntil(10_000) { frames.count { it.optString("t") == "typing" && it.optBoolean("on") } >= 2 }
        // Closes with the normal-closure code.
        ws.close(1000, null)
    }
}
