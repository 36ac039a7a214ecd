/*
 * Drives the app's sign-in screens against the stub server at base, through Compose test actions
 * and direct Api calls. Every test starts signed out and past onboarding. start launches
 * MainActivity, field picks the i-th editable node, and tap clicks by visible text. Accounts and
 * admin state are prepared over HTTP, and NovaServer.codeFor reads the code the stub issued for a
 * phone. System properties tune the stub during a test and are cleared in finally, so later tests
 * see its defaults.
 */
package com.norriza.chat

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import stubs.NovaServer

/** Start-up, the crash card, phone (code and password) and email sign-in, sign-out. */
class AuthFlowTest : TestBase() {
    private val api get() = Api(base)
    /**
     * floorMod keeps n between 0 and 99,999,999, so names and phone numbers built from it differ
     * from test to test on the shared server.
     */
    private val n = Math.floorMod(System.nanoTime(), 100_000_000L)
    /**
     * Zero-padded to eight digits, the number is always ten digits long. For example, n = 1234
     * gives "1000001234", and phone becomes "+201000001234".
     */
    private val number = "10" + "%08d".format(n)
    private val phone = "+20$number"
    /**
     * Held so that start can close the previous scenario before launching a new one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // Store and Repo outlive a test: start each one signed out, past the onboarding.
    @Before fun signedOut() = runBlocking { Repo.logout(this); Store.welcomed = true }

    /**
     * Matches by substring, so a node whose text merely contains the given text is counted too.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * The index follows the order of editable-text nodes on the current screen, so each caller's
     * index depends on that screen's layout.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /** Clicks [text], scrolled into view first where it sits in a scrolling column. */
    private fun tap(text: String) { val n = compose.onNodeWithText(text); runCatching { n.performScrollTo() }; n.performClick() }
    /**
     * Closing first means only one MainActivity is running when waits and taps look for text.
     */
    private fun start() { scenario?.close(); scenario = launch() }
    /** Signs out as the app does on a new start, then opens it again at sign-in. */
    private fun restart() { runBlocking { Repo.logout(this) }; start(); waitText("رقم الموبايل") }
    /**
     * Types the number without "+20" and presses continue, on whichever screen is showing the
     * phone field.
     */
    private fun enterPhone() { field(1).performTextInput(number); tap("متابعة") }

    @Test fun startShowsSplashThenOnboardingThenSignIn() {
        Store.welcomed = false
        // With the clock paused, the first frame can be checked for the splash's "Nova" before
        // anything moves on. Auto-advance is then turned back on.
        compose.mainClock.autoAdvance = false
        start()
        compose.mainClock.advanceTimeByFrame()
        assertEquals(1, count("Nova"))
        compose.mainClock.autoAdvance = true
        waitText("تخطي")
        // Three taps step through the onboarding pages. The last tap must set Store.welcomed.
        tap("التالي"); tap("التالي"); tap("يلا نبدأ")
        waitText("رقم الموبايل")
        assertTrue(Store.welcomed)
    }

    @Test fun crashCardShowsTheLastCrashUntilHidden() {
        // Passes the exception straight to the default uncaught handler, as a thread's crash
        // would. The message includes n, so the card must show this test's crash.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom at $n"))
        start()
        waitText("قفلت آخر مرة"); waitText("boom at $n")
        tap("إخفاء")
        compose.waitUntil(15_000) { count("قفلت آخر مرة") == 0 }
        // Hiding the card must also clear the stored crash.
        assertNull(CrashLog.last())
    }

    @Test fun phoneCodeWrongThenResentThenRightReachesHome() {
        // A one-second cooldown lets the resend button become available quickly.
        System.setProperty("stub.phone.cooldownSeconds", "1")
        try {
            start()
            waitText("رقم الموبايل")
            enterPhone()
            waitText("أدخل الكود")
            val first = assertNotNull(NovaServer.codeFor(phone))
            // Builds a wrong code by raising each digit by one, with 9 wrapping to 0, so every
            // digit differs. For example, "1239" becomes "2340".
            field(0).performTextInput(first.map { if (it == '9') '0' else it + 1 }.joinToString(""))
            tap("تأكيد")
            waitText("الكود غلط.")
            Thread.sleep(1100) // the server's cooldown runs on the wall clock
            waitText("ابعت الكود تاني")
            tap("ابعت الكود تاني")
            // waitForIdle inside the condition lets the resend request finish. The loop ends once
            // the stub holds a different code.
            compose.waitUntil(15_000) { compose.waitForIdle(); NovaServer.codeFor(phone) != first }
            field(0).performTextInput(NovaServer.codeFor(phone)!!)
            tap("تأكيد")
            waitText("تم التأكيد")
            waitText("تحرير")
            assertNotNull(Store.token)
        } finally {
            System.clearProperty("stub.phone.cooldownSeconds")
        }
    }

    @Test fun passwordModeSetsUpThenSignsInWithThePassword() {
        // A phone account moved to password sign-in by an admin, with no password yet.
        val st = api.post("/api/auth/tg/start", JSONObject().put("phone", phone), null)
        val uid = api.post("/api/auth/tg/verify", JSONObject().put("verification_id", st.getString("verification_id"))
            .put("code", NovaServer.codeFor(phone)), null).getJSONObject("user").getString("id")
        val admin = "adm_$n"
        val adminToken = signUp(admin).getString("token")
        // stub.admins names the admin account only for the login-mode call.
        System.setProperty("stub.admins", admin)
        try {
            api.post("/api/admin/users/$uid/login-mode", JSONObject().put("mode", "password"), adminToken)
        } finally {
            System.clearProperty("stub.admins")
        }
        start()
        waitText("رقم الموبايل")
        enterPhone()
        // A password-mode account with no password yet is asked to choose one. Both fields get the
        // same value.
        waitText("اختار كلمة سر")
        field(0).performTextInput("secret123"); field(1).performTextInput("secret123")
        tap("حفظ الكلمة")
        waitText("تحرير")
        assertEquals(uid, Store.myId)

        // The second entry of the same number must lead to the password prompt. A wrong password
        // is tried first, then the right one.
        restart()
        enterPhone()
        waitText("الرقم ده بيدخل بكلمة سر بدل الكود.")
        field(0).performTextInput("wrongpass")
        tap("دخول")
        waitText("كلمة السر غلط.")
        field(0).performTextClearance(); field(0).performTextInput("secret123")
        tap("دخول")
        waitText("تحرير")
        assertEquals(uid, Store.myId)
    }

    @Test fun emailSignUpThenSignIn() {
        val user = "mail_$n"
        start()
        waitText("رقم الموبايل")
        tap("الدخول بالبريد الإلكتروني")
        tap("معندكش حساب؟ اعمل واحد")
        // The sign-up fields are filled in order: name, username, email, password.
        field(0).performTextInput("Mona"); field(1).performTextInput(user)
        field(2).performTextInput("$user@test.example"); field(3).performTextInput("secret123")
        tap("إنشاء الحساب")
        waitText("تحرير")
        assertEquals("Mona", Store.myName)

        restart()
        tap("الدخول بالبريد الإلكتروني")
        field(0).performTextInput("$user@test.example"); field(1).performTextInput("secret123")
        tap("تسجيل الدخول")
        waitText("تحرير")
        assertEquals("Mona", Store.myName)
    }

    @Test fun signOutReturnsToSignInAndClearsTheSession() {
        val peer = "peer_$n"
        // A peer and a DM are set up first, so the chat list shows the peer's name once the app is
        // signed in.
        signUp(peer)
        val session = signUp("out_$n")
        val token = session.getString("token")
        api.post("/api/conversations/dm", JSONObject().put("username", peer), token)
        signIn(session)
        start()
        waitText(peer)
        // Waiting for online first means the sign-out below must also take the app offline.
        compose.waitUntil(15_000) { Repo.isOnline() }
        tap("الحساب")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("تسجيل الخروج"))
        tap("تسجيل الخروج")
        waitText("رقم الموبايل")
        assertNull(Store.token)
        assertTrue(!Repo.isOnline())
        // After sign-out, the local conversations must empty, and the server must reject the old
        // token with 401.
        compose.waitUntil(15_000) { runBlocking { Repo.conversationsOnce() }.isEmpty() }
        compose.waitUntil(15_000) { (runCatching { api.get("/api/me", token) }.exceptionOrNull() as? ApiException)?.status == 401 }
    }
}
