/*
 * Runs the app's data layer end to end against the test server. The tests build a version-1 SQLite
 * file and lift it through Repo's Room migrations, hold a refused message as pending until
 * OutboxWorker sends it, drop the socket and wait for it to reopen, upload media with progress,
 * and log in and out. Every test starts signed out through the @Before hook. Most tests call dm(),
 * which signs up two users, launches MainActivity, waits for Repo to be online and opens a DM.
 * until() polls suspend checks, and the launched scenario stays in a field so @After can close it.
 */
package com.norriza.chat

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Test
import stubs.NovaServer

/** The data layer (Room migrations, outbox, the socket, session, upload) as the app runs it. */
class DataLayerTest : TestBase() {
    /**
     * "b" followed by the last nine digits of System.nanoTime(), so each run's usernames are
     * unlikely to clash with earlier ones on the server. A second name is made by swapping the
     * first letter, e.g. "b123456789" gives "a123456789".
     */
    private val peerName = "b" + System.nanoTime().toString().takeLast(9)

    // No session, socket or rows left over from an earlier test; runBlocking waits for logout's work.
    @Before fun signedOut() = runBlocking { Repo.logout(this) }
    /**
     * Set only by tests that launch the activity; it stays null for the migration test, so close()
     * does nothing there.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() { scenario?.close() }

    /**
     * Runs the suspend check under runBlocking inside compose.waitUntil, which polls it until it
     * returns true and throws if 15,000 ms pass first.
     */
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(15_000) { runBlocking { check() } }

    /** Signs a user in, starts the app and opens a DM with a second user; returns the peer's token and the DM id. */
    private fun dm(): Pair<String, String> {
        // The peer only signs up. Its token is returned so tests can act as the peer through Api
        // (block, unblock).
        val peer = signUp(peerName).getString("token")
        // The signed-in user is the "a" variant of peerName, so the DM below is between these two
        // accounts.
        signIn(signUp("a" + peerName.drop(1)))
        scenario = launch()
        // Waits for Repo to report online before startDm, so later steps run with a live
        // connection.
        until { Repo.isOnline() }
        return peer to runBlocking { Repo.startDm(peerName) }
    }

    @Test fun migrationsLiftAVersion1Database() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // delete() removes a file left by an earlier run so the v1 schema is built fresh, and
        // mkdirs() makes sure the database directory exists before SQLite opens the path.
        val file = ctx.getDatabasePath("v1.db").apply { parentFile?.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE conversations (id TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, lastBody TEXT, last_at INTEGER NOT NULL, unread INTEGER NOT NULL, peerId TEXT, peerUsername TEXT, peerVerified INTEGER NOT NULL, peerBlocked INTEGER NOT NULL, muted INTEGER NOT NULL, archived INTEGER NOT NULL)")
            // The v1 messages table has a status column and no editedAt, replyJson or state
            // column; the assertions below check what the migrations add.
            db.execSQL("CREATE TABLE messages (id TEXT NOT NULL PRIMARY KEY, conversation_id TEXT NOT NULL, seq INTEGER NOT NULL, senderId TEXT, senderName TEXT, body TEXT NOT NULL, sent_at INTEGER NOT NULL, status TEXT NOT NULL, client_id TEXT, type TEXT NOT NULL, media TEXT)")
            // One conversation, c1, with unread 2 and one message, so each table must come out of
            // the migrations with exactly one row.
            db.execSQL("INSERT INTO conversations VALUES ('c1', 'old', 'hey', 5, 2, NULL, NULL, 0, 0, 0, 0)")
            db.execSQL("INSERT INTO messages VALUES ('m1', 'c1', 1, 'u1', 'U', 'hey', 5, 'sent', NULL, 'text', NULL)")
            // Sets SQLite's user_version to 1, which Room reads to decide which migrations to run.
            db.version = 1
        }
        // Reads Repo's private MIGRATION_n_n+1 fields by reflection; it=1 gives "MIGRATION_1_2"
        // and it=4 gives "MIGRATION_4_5", so the four steps chain 1→2→3→4→5.
        val steps = (1..4).map { Repo::class.java.getDeclaredField("MIGRATION_${it}_${it + 1}").apply { isAccessible = true }.get(Repo) as Migration }
        // Same file name as the prepared database, so Room opens that file and migrates it on
        // first access rather than creating a new one.
        val db = Room.databaseBuilder(ctx, AppDb::class.java, "v1.db").addMigrations(*steps.toTypedArray()).build()
        runBlocking {
            val c = db.chat().conversations().first().single()
            // Defaults the migrations give the old row: kind "direct", pinnedAt 0 and pinned
            // false.
            assertEquals(listOf("direct", 0L, false), listOf(c.kind, c.pinnedAt, c.pinned))
            val m = db.chat().messages("c1").first().single()
            // The new state column carries the v1 status value "sent", while editedAt defaults to
            // 0 and replyJson to null.
            assertEquals(listOf(0L, null, "sent"), listOf(m.editedAt, m.replyJson, m.state))
        }
        db.close()
    }

    @Test fun refusedMessageStaysPendingAndFlushSendsItLater() {
        val (peer, conv) = dm()
        // The peer blocks the signed-in user (Store.myId) using the peer's own token, so the
        // server refuses the user's sends to this DM.
        Api(base).post("/api/blocks", JSONObject().put("user_id", Store.myId), peer)
        runBlocking { queue(conv, "hello", null) }
        // single() fails unless exactly one local row exists for the DM, the queued message.
        val pending = runBlocking { Repo.messages(conv).first() }.single()
        assertEquals("pending", pending.state)
        // A pending row is no read cursor, and the 403 is published as a restriction with the server's text.
        assertEquals(0L, runBlocking { Repo.db.chat().lastSentSeq(conv) })
        assertEquals("limited", Repo.restriction.value?.optString("restriction"))
        assertTrue(Repo.restriction.value!!.optString("restriction_message").contains("حاظرك"))
        // While it is still refused, the worker asks WorkManager to run it again.
        val worker = TestListenableWorkerBuilder<OutboxWorker>(ApplicationProvider.getApplicationContext()).build()
        // The worker is built directly and run in the test; while the block stands it returns
        // retry rather than failure.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
        // The peer lifts the block, so the same pending row can now go through.
        Api(base).delete("/api/blocks/${Store.myId}", peer)
        // WorkManager starts from NovaApp's configuration; the worker then sends what is pending.
        OutboxWorker.schedule(ApplicationProvider.getApplicationContext())
        // The same worker instance, run again, now returns success.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // Polls until the only row is sent and carries seq 1, the first message the server stored
        // in this DM.
        until { Repo.messages(conv).first().singleOrNull()?.let { it.state == "sent" && it.seq == 1L } == true }
        assertEquals(1L, runBlocking { Repo.db.chat().lastSentSeq(conv) })
    }

    @Test fun socketClosedByTheServerIsOpenedAgain() {
        dm()
        // The server closes every open socket.
        NovaServer.dropSockets()
        // Waiting for offline first proves the next online state comes from a reopened socket, not
        // the old one.
        until { !Repo.isOnline() }
        until { Repo.isOnline() }
    }

    @Test fun uploadReportsProgressAndTheMediaMessageArrives() {
        val (_, conv) = dm()
        val seen = mutableListOf<Float>()
        // 40,000 zero bytes; each progress fraction the upload reports is appended to seen.
        val out = runBlocking { Repo.uploadMedia(ByteArray(40_000), "image/png", "a.png", { seen += it }, conv, kind = "image") }
        // Exactly three progress reports, the last one being 1f.
        assertEquals(listOf(3, 1f), listOf(seen.size, seen.last()))
        assertEquals("image", out.getJSONObject("message").getString("type"))
        // Polls the local message list until the image message, with its media set, has arrived.
        until { Repo.messages(conv).first().any { it.type == "image" && it.media != null } }
    }

    @Test fun loginKeepsTheSessionAndLogoutClearsIt() {
        signUp(peerName)
        scenario = launch()
        // The address carries leading and trailing spaces; the test then expects a token and user
        // id, so login accepts it in that form.
        runBlocking { login(" $peerName@test.example ", "secret123") }
        // Kept so it can be tried against the server after logout.
        val token = Store.token!!
        assertTrue(Store.myId != null)
        signUp("c" + peerName.drop(1))
        // Opens a DM with a third user, queues a message in it and syncs, so the local list then
        // holds exactly that one conversation.
        val conv = runBlocking { Repo.startDm("c" + peerName.drop(1)).also { queue(it, "bye", null); Repo.syncConversations() } }
        assertEquals(1, runBlocking { Repo.conversationsOnce().size })
        // A PATCH with no body goes out with an empty one.
        assertTrue(Api(base).patch("/api/settings", null, token).has("settings"))
        runBlocking { Repo.logout(this) }
        assertNull(Store.token)
        // After logout, neither the conversation list nor the DM's messages has any local rows.
        assertEquals(listOf(0, 0), runBlocking { listOf(Repo.conversationsOnce().size, Repo.messages(conv).first().size) })
        // The token kept from before logout is refused by the server with status 401.
        assertEquals(401, (runCatching { Api(base).get("/api/me", token) }.exceptionOrNull() as ApiException).status)
    }
}
