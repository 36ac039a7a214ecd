package com.norriza.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.NovaRunner
import stubs.NovaServer

/**
 * Starts the stand-in server on loopback and points the app's setting at it; each test then launches
 * the program as Android does (NovaApp, then MainActivity) with [launch].
 */
@RunWith(NovaRunner::class)
abstract class TestBase {
    // v2: the composition's coroutines resume on the test thread, not on the I/O thread that resumed them.
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        lateinit var base: String

        @JvmStatic @BeforeClass fun startServer() {
            base = System.getProperty("nova.api") ?: NovaServer.start().also {
                System.setProperty("nova.api", it)
                System.setProperty("nova.ws", it.replaceFirst("http", "ws") + "/ws")
            }
        }
    }

    /** Signs a new user up on the server (not in the app); returns the session {token, user}. */
    fun signUp(username: String, name: String = username): JSONObject =
        Api(base).post("/api/auth/signup", JSONObject().put("identifier", "$username@test.example")
            .put("password", "secret123").put("display_name", name).put("username", username), null)

    /** Keeps [session] in the app the way a sign-in does. */
    fun signIn(session: JSONObject) = Repo.keepSession(session)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitText(text: String, timeoutMs: Long = 15_000) = try {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("\"$text\" not shown; the screen shows: " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }, e)
    }
}
