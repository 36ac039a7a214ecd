/*
 * Each test signs up fresh users on the server through Api, signs one into the app, launches
 * MainActivity and drives the settings pages by the text they show. Most tests then check the
 * result twice: once on screen and once straight from the server. The result is read through
 * until, because the app saves asynchronously. settings() must be called again whenever a test
 * switches user, since it closes the running activity before starting the next one. Handles come
 * from user(), so each one gets a unique numeric suffix from n.
 */
package com.norriza.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.NovaServer

/** Settings: the settings tab and its pages, plans and the trial, verification and admin tools. */
@Config(qualifiers = "w400dp-h2000dp")
class SettingsTest : TestBase() {
    /**
     * A new Api is built on each access from TestBase's base URL, so it can only be read after the
     * class-level startServer has run.
     */
    private val api get() = Api(base)
    /**
     * Sets the start of the suffix counter: floorMod of the nanosecond clock gives a value in
     * 0..999999 that is never negative. This makes handles from separate runs against one kept
     * server unlikely to clash.
     */
    private var n = Math.floorMod(System.nanoTime(), 1_000_000L)
    /**
     * Holds the activity started by settings(), so the next settings() call can close it first.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * For example, with n = 42, user("prof") signs up prof_42 and leaves n at 43.
     */
    private fun user(tag: String) = signUp("${tag}_${n++}")
    /**
     * Reads the session JSON that signUp returns: the token is at the top level, while id and
     * username sit under user.
     */
    private val JSONObject.token get() = getString("token")
    private val JSONObject.id get() = getJSONObject("user").getString("id")
    private val JSONObject.handle get() = getJSONObject("user").getString("username")
    /**
     * Reads from the server directly rather than from the app, so the assertions see what was
     * actually stored.
     */
    private fun me(t: String) = api.get("/api/me", t).getJSONObject("user")
    private fun settingsOf(t: String) = api.get("/api/settings", t).getJSONObject("settings")
    /**
     * Matches by substring and does not wait; 0 means the text is shown nowhere right now.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * Polls for up to 15 s. An exception inside check, such as a missing node or a refused
     * request, counts as false instead of ending the wait; waitUntil throws once the time runs
     * out.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) { runCatching(check).getOrDefault(false) }

    /** Signs [s] in, starts the app and opens the settings tab. */
    private fun settings(s: JSONObject) {
        // Closing first means two MainActivity instances never run at once when a test changes
        // user.
        scenario?.close()
        // The session is kept before launch, so the app starts already signed in.
        signIn(s)
        scenario = launch()
        waitText("تحرير")
        // onFirst is used because the same text can appear on more than one node.
        compose.onAllNodesWithText("الحساب").onFirst().performClick()
        waitText("إجراءات سريعة")
    }
    private fun tap(text: String) {
        val node = compose.onAllNodesWithText(text).onFirst()
        // performScrollTo fails when the node has no scrollable parent; that failure is ignored
        // and the click still goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    /** Taps an admin tool until its note shows: taps while the previous action still syncs are ignored. */
    private fun press(button: String, done: String) = until { if (count(done) == 0) tap(button); count(done) > 0 }
    private fun open(row: String, shows: String) { tap(row); waitText(shows) }
    private fun back() = tap("›")
    /** Flips the switch that sits in the row titled [title] (the clickable at the title's height). */
    private fun flip(title: String) {
        // Takes the title's vertical centre. The first clickable node in semantics order whose top
        // and bottom strictly enclose that y gets the click; for example, a title centred at y=310
        // picks a switch spanning 290..330.
        val y = compose.onAllNodesWithText(title).onFirst().fetchSemanticsNode().boundsInRoot.center.y
        val all = compose.onAllNodes(hasClickAction())
        all[all.fetchSemanticsNodes().indexOfFirst { y > it.boundsInRoot.top && y < it.boundsInRoot.bottom }].performClick()
    }
    /**
     * i counts editable fields in semantics order on the current page, so the indexes depend on
     * that page's layout.
     */
    private fun field(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(text)

    @Test fun profileIsSavedAndAccountShowsPhoneThenSignsOut() {
        val s = user("prof")
        // The number is padded to seven digits, so n = 1234 gives +20100001234.
        val phone = "+2010" + "%07d".format(n)
        api.patch("/api/me/phone", JSONObject().put("phone", phone), s.token)
        settings(s)
        waitText(phone)
        open("تعديل الملف الشخصي", "الاسم الظاهر")
        val handle = compose.onNode(hasSetTextAction() and hasText("اسم المستخدم (إنجليزي)"))
        // The handle belongs to a user created just for this step, so it is already taken and the
        // save must be refused.
        handle.performTextReplacement(user("taken").handle)
        compose.onNode(hasSetTextAction() and hasText("الاسم الظاهر")).performTextReplacement("Nour Hassan")
        tap("حفظ")
        waitText("تعذر تحديث الملف")
        assertEquals(s.handle, me(s.token).getString("display_name")) // the refused save renamed no one
        // Restoring the user's own handle lets the second save pass.
        handle.performTextReplacement(s.handle)
        compose.onNode(hasSetTextAction() and hasText("نبذة (اختياري)")).performTextReplacement("بحب القهوة")
        tap("حفظ")
        waitText("بحب القهوة")
        assertEquals("Nour Hassan", me(s.token).getString("display_name"))
        assertEquals("بحب القهوة", me(s.token).getString("about"))
        settings(s) // a new start loads the profile from the server
        waitText("Nour Hassan"); waitText("بحب القهوة")
        open(phone, "الرقم الحالي")
        tap("تسجيل الخروج")
        // The token is cleared after the sign-out request, so the test polls for it instead of
        // checking once.
        until { Store.token == null }
    }

    /**
     * Native graphics is needed so that captureToImage at the end of this test yields real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun switchesAndChoicesAreSavedNestedOnTheServer() {
        val s = user("prefs")
        settings(s)
        open("الإشعارات", "الاهتزاز")
        flip("الاهتزاز")
        // Settings come back nested by section, so the switch is read as notifications.vibration.
        until { !settingsOf(s.token).getJSONObject("notifications").getBoolean("vibration") }
        back()
        open("الخصوصية", "آخر ظهور")
        waitText("الكل")
        // One tap on the row must move last seen to contacts, and the new label must then show.
        tap("آخر ظهور")
        until { settingsOf(s.token).getJSONObject("privacy").getString("last_seen") == "contacts" }
        waitText("جهات الاتصال")
        flip("إشعارات القراءة")
        until { !settingsOf(s.token).getJSONObject("privacy").getBoolean("read_receipts") }
        back()
        open("المحادثات", "المظهر")
        // The first tap stores light. The second tap must leave the dark choice shown, which the
        // home colour check after the restart relies on.
        tap("المظهر")
        until { settingsOf(s.token).getString("theme") == "light" }
        waitText("فاتح")
        tap("المظهر")
        waitText("داكن")
        open("خلفية المحادثة", "أو لون")
        tap("أزرق فاتح")
        until { settingsOf(s.token).getJSONObject("chat").getString("wallpaper") == "#EAF1FF" }
        // Walls.spec(null), the wallpaper for a chat without its own choice, must already give the
        // saved colour inside the app's process.
        assertEquals("#EAF1FF", Walls.spec(null))
        // The DM is created through the API before the restart, so the home lists a chat to open.
        val peer = user("wall"); api.post("/api/conversations/dm", JSONObject().put("username", peer.handle), s.token)
        scenario?.close(); scenario = launch() // the dark theme holds at the next start and colours the home
        waitText("تحرير")
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the label's layout; the colour of its text style
        // shows which theme is in force.
        compose.onAllNodesWithText("تحرير").onFirst().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(Tg.blueDark, layout.first().layoutInput.style.color)
        // A chat with no wallpaper of its own is drawn on the chosen colour.
        tap(peer.handle)
        waitText("رسالة")
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        // 0xFFEAF1FF is #EAF1FF at full alpha. The centre pixel of the chat must show exactly that
        // colour, with nothing drawn over it.
        assertEquals(0xFFEAF1FF.toInt(), shot.getPixel(shot.width / 2, shot.height / 2))
    }

    @Test fun storageShowsSizesAndAutoDownloadSaves() {
        val s = user("store"); val b = user("peer")
        val conv = api.post("/api/conversations/dm", JSONObject().put("username", b.handle), s.token).getString("conversation_id")
        // Uploads 3 × 1,048,576 = 3,145,728 bytes, which the storage page must show as 3.0 MB.
        api.postBytes("/api/media?conversation_id=$conv&kind=document", ByteArray(3 * 1048576), "application/octet-stream",
            mapOf("x-filename" to "a.bin"), s.token)
        settings(s)
        open("البيانات والتخزين", "3.0 MB")
        flip("الصور")
        until { !settingsOf(s.token).getJSONObject("chat").getJSONObject("autoDownload").getBoolean("photos") }
    }

    @Test fun linkedDeviceIsRevoked() {
        val s = user("dev")
        // A second sign-in with the same password creates a session named Laptop, so the list
        // holds two devices until the revoke leaves one.
        api.post("/api/auth/login", JSONObject().put("identifier", s.handle).put("password", "secret123")
            .put("device_name", "Laptop").put("platform", "web"), null)
        settings(s)
        open("الأجهزة المرتبطة", "Laptop")
        tap("إلغاء الربط")
        until { api.get("/api/devices", s.token).getJSONArray("devices").length() == 1 }
        until { count("Laptop") == 0 }
    }

    @Test fun blockByExactHandleThenUnblock() {
        val s = user("blk")
        val target = "tgt_${n++}"
        signUp(target + "x") // a fuzzy hit for the handle, before the user named exists
        settings(s)
        open("الخصوصية", "جهات محظورة")
        open("جهات محظورة", "مفيش حد محظور")
        // The handle is typed with @ while only the longer handle exists. The block must be
        // refused, and the server must list nothing.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("@$target")
        tap("حظر")
        waitText("مفيش مستخدم بالاسم ده")
        assertEquals(0, api.get("/api/blocks", s.token).getJSONArray("blocked").length())
        val t = signUp(target)
        // The same field text is submitted again, now that a user with exactly that handle exists.
        tap("حظر")
        waitText("فك الحظر")
        assertEquals(0, count("مفيش مستخدم بالاسم ده"))
        val blocked = api.get("/api/blocks", s.token).getJSONArray("blocked")
        // Exactly one id, the new user's, shows that the fuzzy match was never blocked.
        assertEquals(listOf(t.id), (0 until blocked.length()).map { blocked.getJSONObject(it).getString("id") })
        tap("فك الحظر")
        until { api.get("/api/blocks", s.token).getJSONArray("blocked").length() == 0 }
    }

    @Test fun botTokenIsRevokedAndNovaFatherOpens() {
        val s = user("bots")
        // The full token is returned only here, at creation; the listings give just its first 10
        // characters.
        val old = api.post("/api/bots", JSONObject().put("name", "Helper").put("username", "hb_${n++}"), s.token).getString("token")
        settings(s)
        open("بوتاتي", "Helper")
        tap("إبطال التوكن")
        until { api.get("/api/bots", s.token).getJSONArray("bots").getJSONObject(0).getString("token_prefix") != old.take(10) }
        val prefix = api.get("/api/bots", s.token).getJSONArray("bots").getJSONObject(0).getString("token_prefix")
        // The page must show a new full token: it starts with the new prefix, has the old token's
        // length, and differs from the old text.
        until {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
                .any { it.startsWith(prefix) && it.length == old.length && it != old }
        }
        tap("NovaFather")
        // Opening NovaFather must leave the bots page, so its revoke button is gone while the name
        // stays shown.
        until { count("إبطال التوكن") == 0 && count("NovaFather") > 0 }
    }

    @Test fun deleteAccountRemovesItAndSignsOut() {
        // A delete the server refuses (its session ended meanwhile) keeps the user signed in, with the reason.
        val kept = user("kept")
        settings(kept)
        open("حذف الحساب", "قبل ما تمسح")
        tap("أنا عايز أفهم القصد، متابعة")
        // Logging out through the API ends the session the app still holds, so the delete that
        // follows is refused.
        api.post("/api/auth/logout", JSONObject(), kept.token)
        tap("حذف الحساب نهائياً")
        waitText("الجلسة انتهت")
        // The refused delete must leave the stored token in place.
        assertEquals(kept.token, Store.token)
        val s = user("del")
        settings(s)
        open("حول Nova", "نسخة 1.0")
        back()
        open("حذف الحساب", "قبل ما تمسح")
        tap("أنا عايز أفهم القصد، متابعة")
        tap("حذف الحساب نهائياً")
        until { Store.token == null }
        // Signing in with the deleted handle and the password that signUp used must now fail.
        assertTrue(runCatching { api.post("/api/auth/login", JSONObject().put("identifier", s.handle).put("password", "secret123"), null) }.isFailure)
    }

    @Test fun plansMarkTheCurrentOneAndTheTrialStartsOnce() {
        val s = user("plan")
        settings(s)
        open("الأرصدة والمكافآت", "خطتك")
        // Exactly one plan card is marked as the current one.
        assertEquals(1, count("خطتك"))
        Thread.sleep(1000); compose.waitForIdle() // the card reads the user's trial dates first
        tap("ابدأ الشهر المجاني")
        waitText("التجربة شغالة")
        assertTrue(me(s.token).getLong("trial_ends_at") > System.currentTimeMillis())
        // A second trial start sent straight to the API must be refused.
        assertTrue(runCatching { api.post("/api/trial", JSONObject(), s.token) }.isFailure)
        back()
        open("الأرصدة والمكافآت", "التجربة شغالة")
        assertEquals(0, count("ابدأ الشهر المجاني"))
    }

    @Test fun verificationIsRequestedAndTheAdminApprovesAndSetsBadgePlanAndLoginMode() {
        val admin = user("adm")
        // Makes this user a reviewer. The server reads the property each time it checks for an
        // admin, so setting it during the run takes effect.
        System.setProperty("stub.admins", admin.handle)
        val phone = "+2011" + "%07d".format(n)
        // Phone sign-in works in two steps: start gives a verification id, codeFor reads the code
        // the server issued, and verify returns a session for that phone.
        val vid = api.post("/api/auth/tg/start", JSONObject().put("phone", phone), null).getString("verification_id")
        val req = api.post("/api/auth/tg/verify", JSONObject().put("verification_id", vid).put("code", NovaServer.codeFor(phone)), null)
        settings(req)
        open("التوثيق", "طلب توثيق شامل")
        tap("طلب توثيق شامل")
        until { api.get("/api/profile", req.token).getJSONObject("profile").getString("badge_state") == "pending" }
        waitText("تحت المراجعة")

        // Switching to the admin closes the requester's activity and opens a new one.
        settings(admin)
        open("التوثيق", "موافقة هوية")
        tap("موافقة هوية")
        until { api.get("/api/profile", req.token).getJSONObject("profile").getString("badge_state") == "approved" }
        // The id is padded with spaces, and the badge must still reach the requester.
        field(0, " ${req.id} ")
        field(1, "VIP")
        press("إصدار الشارة", "الشارة اتحفظت.")
        assertEquals("VIP", me(req.token).optString("badge_text"))
        tap("ضبط الخطة") // no plan id yet: its note replaces the success note
        waitText("اكتب آي دي الخطة.")
        assertEquals(0, count("الشارة اتحفظت."))
        // Index 3 is the plan id field on this page.
        field(3, "plus")
        press("ضبط الخطة", "الخطة اتظبطت.")
        assertEquals("plus", me(req.token).optString("plan_id"))
        press("كلمة سر", "بقى بيدخل بكلمة سر.")
        // A fresh phone start must now report password as the login mode for that number.
        assertEquals("password", api.post("/api/auth/tg/start", JSONObject().put("phone", phone), null).getString("login_mode"))
    }
}
