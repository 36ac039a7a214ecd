/*
 * Builds a group of settings sub-screens on the shared SubScreen/SettingsCard scaffolding: account
 * verification with a reviewer panel and reviewer tools, a chat wallpaper picker, an about page,
 * account deletion and help. Each screen keeps its state in remembered MutableState holders and
 * starts server calls in a coroutine scope tied to the composition. Results and error messages are
 * written back into those holders, which recomposes the screen. The two Repo extensions run their
 * request on Dispatchers.IO with the current Store.token. Every reviewer tool goes through
 * runAdminAction, which shares one busy flag and one pair of success and error notes across all of
 * them.
 */
package com.norriza.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Asks the server to check the account's phone number ("request", then "verify"); returns {profile}. */
suspend fun Repo.phoneVerify(action: String): JSONObject = withContext(Dispatchers.IO) {
    // withContext(Dispatchers.IO) keeps the network call off the main thread, so composables can
    // call this straight from their coroutine scope. The token is read at call time, not captured
    // earlier.
    api.post("/api/profile/phone/verify", JSONObject().put("action", action), Store.token)
}

/** Deletes the signed-in account on the server. */
suspend fun Repo.deleteAccount(): JSONObject = withContext(Dispatchers.IO) {
    // Same IO pattern as phoneVerify. The response JSON is returned unchanged, and callers treat
    // any thrown exception as a failed delete.
    api.delete("/api/me", Store.token)
}

/**
 * parseColor throws for strings it can't read, and runCatching turns that into the fallback. For
 * example, "#EAF1FF" becomes a light color, while a malformed value gives back the fallback.
 */
private fun hexToColor(hex: String, fallback: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)

/** Arabic label for a verification state returned by the server. */
internal fun stateLabel(state: String): String = when (state) {
    "approved" -> "مقبول"
    "pending" -> "تحت المراجعة"
    "rejected" -> "مرفوض"
    else -> "مش مطلوب"
}

/** Account verification: phone and badge state, plus the review queue when it is available. */
@Composable
fun VerificationScreen(onBack: () -> Unit) {
    // Stays null until the first load finishes. The labels derived below fall back to "" while it
    // is null, which stateLabel maps to its else branch.
    val profile = remember { mutableStateOf<JSONObject?>(null) }
    val reviews = remember { mutableStateOf<JSONArray?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // Shared by the phone and badge buttons, so only one of those two requests can run at a time.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Launches instead of suspending, so callers return before the reload finishes. The profile
    // load and the review load run one after the other in one coroutine. A profile failure sets
    // the note but still goes on to try the review queue.
    fun load() {
        scope.launch {
            try {
                profile.value = Repo.profile().optJSONObject("profile")
            } catch (e: Throwable) {
                note.value = e.message
            }
            // The review queue only shows when it loads; on any failure it stays hidden.
            try {
                // optJSONArray returns null when the key is missing, so a reply without "reviews"
                // also hides the reviewer panel.
                reviews.value = Repo.adminReviews().optJSONArray("reviews")
            } catch (e: Throwable) {
                reviews.value = null
            }
        }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    // org.json optString gives "" for a missing key. A missing field therefore shows the same
    // label as a profile that hasn't loaded yet.
    val badge = profile.value?.optString("badge_state") ?: ""
    val phone = profile.value?.optString("phone_state") ?: ""
    val reviewNote = profile.value?.optString("review_note") ?: ""

    SubScreen("التوثيق", onBack) {
        SectionLabel("علامة التوثيق")
        SettingsCard {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                Text("التوثيق الشامل", color = novaAccentInk, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(
                    "التوثيق الشامل بيعتمد مراجعة رقم الهاتف والهوية على حد سواء. التخزين في قاعدة البيانات بس — رفع صورة البطاقة/الباسبور لسه مبقالهاش مكان داخل التطبيق.",
                    color = novaInk2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp).padding(bottom = 14.dp)
                )
                Text("رقم الهاتف: ${stateLabel(phone)}", color = novaInk, fontSize = 13.sp)
                Text("الحالة العامة: ${stateLabel(badge)}", color = novaInk, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
                // isNotBlank hides the row both when the note is empty and when it is whitespace
                // only.
                if (reviewNote.isNotBlank()) {
                    Text("ملاحظة الإدارة: $reviewNote", color = novaInk2, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 12.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Runs "request" and then "verify" back to back in one coroutine. If request
                    // throws, verify is skipped and the message goes to note. Only the verify
                    // reply replaces the shown profile.
                    TextButton(
                        onClick = {
                            if (!busy.value) {
                                // busy is set before the launch, and the button is disabled while
                                // busy, so a second tap can't start another pair of calls.
                                busy.value = true
                                note.value = null
                                scope.launch {
                                    try {
                                        Repo.phoneVerify(action = "request")
                                        val res = Repo.phoneVerify(action = "verify")
                                        profile.value = res.optJSONObject("profile")
                                        note.value = null
                                    } catch (e: Exception) {
                                        // Falls back to a fixed message when the exception carries
                                        // no message.
                                        note.value = e.message ?: "تعذّر توثيق الرقم."
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            }
                        },
                        enabled = !busy.value
                    ) { Text("توثيق رقم الهاتف", color = novaAccentInk, fontWeight = FontWeight.SemiBold) }
                    TextButton(
                        onClick = {
                            if (!busy.value) {
                                busy.value = true
                                note.value = null
                                scope.launch {
                                    try {
                                        // After the badge request succeeds, load() refreshes the
                                        // profile and the queue. Because load launches its own
                                        // coroutine, busy is reset before the reload finishes, and
                                        // reload errors land in note through load's own catch.
                                        Repo.applyBadge()
                                        load()
                                    } catch (e: Exception) {
                                        note.value = e.message ?: "تعذّر إرسال طلب التوثيق."
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            }
                        },
                        enabled = !busy.value
                    ) { Text("طلب توثيق شامل", color = novaAccentInk, fontWeight = FontWeight.SemiBold) }
                }
                // One error line serves the initial load, the phone and badge actions, and the
                // review approve and reject buttons.
                note.value?.let {
                    Text(it, color = novaDanger, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }

        // Reviewer panel: shown only when the review queue loaded.
        if (reviews.value != null) {
            SectionLabel("طلبات محتاجة مراجعة (انت مراجع)")
            SettingsCard {
                val list = reviews.value!!
                if (list.length() == 0) {
                    Text("مفيش طلبات معلّقة.", color = novaInk2, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                } else {
                    Column(Modifier.fillMaxWidth()) {
                        for (i in 0 until list.length()) {
                            // Entries that are not JSON objects are skipped without a row.
                            val r = list.optJSONObject(i) ?: continue
                            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                                Text("${r.optString("name")} (${r.optString("user_id")})", color = novaInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                Text("رقم: ${stateLabel(r.optString("phone_state"))} · هوية: ${stateLabel(r.optString("badge_state"))}", color = novaInk2, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                                // has() checks only that the key exists, so the image rows appear
                                // even when the value is empty.
                                if (r.has("id_image_url")) {
                                    Text("صورة الهوية: متاحة للمراجعة الإدارية في صفحة الأدمن الويب.", color = novaAccentInk, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                                    Text("رابط الصورة: ${r.optString("id_image_url")}", color = novaInk2, fontSize = 11.sp, modifier = Modifier.padding(top = 1.dp))
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                                    TextButton(onClick = {
                                        scope.launch {
                                            // Approves the "badge" review for this entry's user_id
                                            // with a fixed note. On success, load() reloads both
                                            // the profile and the queue, so the handled entry
                                            // drops out if the server no longer lists it. A
                                            // failure goes to the shared note.
                                            try { Repo.review(r.optString("user_id"), "badge", "approve", "Approved from verified account screen."); load() } catch (e: Exception) { note.value = e.message }
                                        }
                                    }) { Text("موافقة هوية", color = novaAccentInk, fontWeight = FontWeight.SemiBold) }
                                    TextButton(onClick = {
                                        scope.launch {
                                            // Same call as approve, but with "reject" and its own
                                            // fixed note.
                                            try { Repo.review(r.optString("user_id"), "badge", "reject", "Needs a clearer ID image."); load() } catch (e: Exception) { note.value = e.message }
                                        }
                                    }) { Text("رفض هوية", color = novaDanger, fontWeight = FontWeight.SemiBold) }
                                }
                            }
                            // Dividers go only between rows. For three entries, dividers follow i
                            // = 0 and i = 1, not the last row.
                            if (i < list.length() - 1) SettingsDivider()
                        }
                    }
                }
            }
            Text(
                "المراجع مش يقدر يوافق على رقمه أو توثيقه بنفسه، والسيرفر بيرفض ده.",
                color = novaInk2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp)
            )

            // Reviewer tools: custom badge, login plan and sign-in mode per account.
            AdminAccountTools()
        }
    }
}

/**
 * Gives a reviewer a form for one target account: badge text and emoji, a plan ID, a sign-in
 * method, and a move of password sign-in from one ID to another. Each button gets a callback built
 * from the same state holders, so every action shares busy, note and okNote. It emits its section
 * as siblings inside the caller's SubScreen content.
 */
@Composable
private fun AdminAccountTools() {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val okNote = remember { mutableStateOf<String?>(null) }
    // Holds the raw field text. The actions read these holders when they run, so the latest typed
    // values are used.
    val targetId = remember { mutableStateOf("") }
    val badgeText = remember { mutableStateOf("") }
    val badgeEmoji = remember { mutableStateOf("") }
    val fromId = remember { mutableStateOf("") }
    val toId = remember { mutableStateOf("") }
    val planId = remember { mutableStateOf("") }

    SectionLabel("شارة مخصصة ودخول بكلمة سر")
    SettingsCard {
        Column(Modifier.padding(16.dp)) {
            // Each AuthField gets the current value plus a change handler built around its holder.
            // ltr = true is passed for ID-style input.
            AuthField("آي دي المستخدم", targetId.value, AdminUserIdChange(targetId), ltr = true)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AuthField("نص الشارة", badgeText.value, AdminBadgeTextChange(badgeText), modifier = Modifier.weight(1f))
                AuthField("إيموجي", badgeEmoji.value, AdminBadgeEmojiChange(badgeEmoji), modifier = Modifier.width(88.dp))
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Both badge actions target the user ID field.
                TextButton(onClick = AdminBadgeSaveAction(targetId, badgeText, badgeEmoji, scope, busy, fromId, note, okNote)) { Text("إصدار الشارة", color = novaAccentInk, fontWeight = FontWeight.SemiBold) }
                // Clearing needs only the target and the shared status holders, so the badge text
                // and emoji fields are not passed.
                TextButton(onClick = AdminBadgeClearAction(targetId, scope, busy, fromId, note, okNote)) { Text("إلغاء الشارة", color = novaDanger, fontWeight = FontWeight.SemiBold) }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AuthField("آي دي الخطة", planId.value, AdminPlanIdInput(planId), modifier = Modifier.weight(1f), ltr = true)
                // The plan action receives the plan ID along with the same target and status
                // holders used by the other tools.
                TextButton(onClick = AdminPlanAction(planId, note, targetId, scope, busy, fromId, okNote)) { Text("ضبط الخطة", color = novaAccentInk, fontWeight = FontWeight.SemiBold) }
            }
            Spacer(Modifier.height(10.dp))
            Text("طريقة الدخول للرقم ده", color = novaInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The two sign-in buttons take the same arguments and differ only in the action
                // type built for them.
                TextButton(onClick = AdminCodeLoginAction(targetId, scope, busy, fromId, note, okNote)) { Text("رمز تحقق", color = novaAccentInk, fontWeight = FontWeight.SemiBold) }
                TextButton(onClick = AdminPasswordLoginAction(targetId, scope, busy, fromId, note, okNote)) { Text("كلمة سر", color = novaAccentInk, fontWeight = FontWeight.SemiBold) }
            }
            Spacer(Modifier.height(10.dp))
            Text("تنقيل وضع كلمة السر لرقم تاني", color = novaInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AuthField("من", fromId.value, AdminFromIdInput(fromId), modifier = Modifier.weight(1f), ltr = true)
                AuthField("إلى", toId.value, AdminToIdInput(toId), modifier = Modifier.weight(1f), ltr = true)
            }
            Row {
                // Both IDs are passed as entered (trimmed), with no fallback to the user ID field.
                TextButton(onClick = { runAdminAction(scope, busy, targetId, fromId, note, okNote, "تم نقل وضع الدخول.") { adminReplacePasswordNumber(fromId, toId) } }) { Text("نقل وضع الدخول", color = novaAccentInk, fontWeight = FontWeight.SemiBold) }
            }
            // Success and error can't both be set, because runAdminAction() clears both first and
            // then sets only one, and the input checks clear okNote when they set note.
            if (okNote.value != null) { Spacer(Modifier.height(6.dp)); Text(okNote.value!!, color = Color(0xFF1B7F3B), fontSize = 12.5.sp) }
            // Fixed green and red colors are used here instead of theme colors, and the error line
            // sits below the success line.
            if (note.value != null) { Spacer(Modifier.height(6.dp)); Text(note.value!!, color = Color(0xFFB3261E), fontSize = 12.5.sp) }
        }
    }
    // Sits outside the card, under the tools section.
    Text(
        "الشارة ووضع الدخول بيتخزنوا على السيرفر. لو السيرفر لسه مش مدعّمهم، الطلب بيرجع بخطأ هنا وبيتقوله.",
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp), color = novaInk2, fontSize = 12.sp
    )
}

/**
 * Ignores taps while a previous action is running. It then refuses to start unless targetId or
 * fromId holds something. For example, an empty target with fromId "42" passes, because the check
 * needs only one of the two. It then clears both notes, runs work, and on success sets okNote.
 * Only Exception from work is caught and shown, falling back to a fixed message, and busy is reset
 * in finally on every path.
 */
internal fun runAdminAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, targetId: MutableState<String>, fromId: MutableState<String>,
    note: MutableState<String?>, okNote: MutableState<String?>, success: String, work: suspend () -> Unit,
) {
    // A tap while busy returns silently, with no message.
    if (busy.value) return
    if (targetId.value.isBlank() && fromId.value.isBlank()) { okNote.value = null; note.value = "اكتب آي دي المستخدم الأول."; return }
    busy.value = true; note.value = null; okNote.value = null
    scope.launch {
        try {
            // okNote is set before the sync, so the success message stands even if the sync that
            // follows fails.
            work(); okNote.value = success
            // Any Throwable from the sync is swallowed, so it can never turn a successful action
            // into an error.
            try { Repo.syncConversations() } catch (_: Throwable) {}
        } catch (e: Exception) {
            note.value = e.message ?: "السيرفر رفض الطلب."
        } finally { busy.value = false }
    }
}

/** Chat wallpaper picker: a photo from the gallery or a preset color. */
@Composable
fun WallpaperScreen(current: String?, onPick: (String?) -> Unit, onBack: () -> Unit) {
    // A null value means no wallpaper. Each hex string is both the value passed to onPick and the
    // swatch color.
    val presets = listOf<Pair<String?, String>>(
        null to "بدون", "#F5F6F8" to "رمادي فاتح", "#EAF1FF" to "أزرق فاتح",
        "#EAF6F1" to "أخضر فاتح", "#FBF3E7" to "بيج", "#F3EEFB" to "بنفسجي فاتح", "#FFF0F0" to "وردي فاتح"
    )
    val ctx = LocalContext.current
    // A counter whose only job is to change the remember key below, forcing Walls.spec to be read
    // again.
    val tick = remember { mutableStateOf(0) }
    // Re-read the photo spec whenever a new photo was saved.
    val photoSpec = remember(tick.value) { Walls.spec(null) }
    // The callback receives null when the user cancels the picker. tick is bumped only when
    // saveImage returns non-null, so a failed save leaves the subtitle as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && Walls.saveImage(ctx, null, uri) != null) tick.value++
    }
    SubScreen("خلفية المحادثة", onBack) {
        SectionLabel("كل المحادثات")
        SettingsCard {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MIcon(Ico.Photo, 22.dp, novaAccentInk)
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text("صورتك", color = novaInk, fontSize = 15.sp)
                    // The subtitle depends only on whether Walls.spec(null) returned a spec, not
                    // on what it contains.
                    Text(if (photoSpec != null) "من معرض الجهاز" else "بدون صورة", color = novaInk2, fontSize = 12.sp)
                }
            }
        }
        SectionLabel("أو لون")
        SettingsCard {
            presets.forEachIndexed { i, (value, name) ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onPick(value) }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "none" entry uses novaSurfaceAlt. A hex string that can't be parsed
                    // falls back to novaSurface.
                    Box(
                        modifier = Modifier.size(34.dp).clip(CircleShape)
                            .background(if (value == null) novaSurfaceAlt else hexToColor(value, novaSurface)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Checked by equality with current. A null current marks the "none" row,
                        // and a value not in the list marks no row.
                        if (current == value) MIcon(Ico.Check, 16.dp, novaAccentInk)
                    }
                    Text(name, color = novaInk, fontSize = 15.sp, modifier = Modifier.weight(1f).padding(start = 16.dp))
                }
                // Dividers go only between preset rows, so six dividers for seven presets.
                if (i < presets.size - 1) SettingsDivider()
            }
        }
        Text(
            "الخلفية بتتحفظ في إعداداتك على السيرفر وفي الجهاز.",
            color = novaInk2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp)
        )
    }
}

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Read once for the life of this composition. A failed lookup or a null versionName both give
    // "".
    val version = remember {
        // Flag 0 requests only the basic package info.
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
            .getOrNull().orEmpty()
    }
    // Which legal document, if any, is currently open on this screen.
    val legal = remember { mutableStateOf<String?>(null) }

    SubScreen("عن التطبيق", onBack) {
        SectionLabel("Nova")
        SettingsCard {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AppLogo(size = 64.dp)
                Spacer(Modifier.height(12.dp))
                AboutVersionSection(version)
            }
        }

        SectionLabel("قانوني")
        SettingsCard {
            // Selecting a document replaces any other open one. Nothing on this screen sets the
            // choice back to null, so once opened, a document stays shown while the screen is
            // composed.
            SettingsRow(
                title = "الشروط والأحكام",
                subtitle = "قواعد استخدام Nova",
                icon = Ico.At,
                onClick = { legal.value = "terms" }
            )
            SettingsDivider()
            SettingsRow(
                title = "سياسة الخصوصية",
                subtitle = "نجمع إيه وإزاي نحميه",
                icon = Ico.Lock,
                onClick = { legal.value = "privacy" }
            )
        }
        // Copied to a local val so the null check smart-casts it for the call below.
        val openLegal = legal.value
        if (openLegal != null) {
            SettingsCard {
                AboutLegalContent(openLegal)
            }
        }
    }
}

/** Permanently deletes the account, then hands off to [onWiped]. */
@Composable
fun DeleteAccountScreen(onBack: () -> Unit, onWiped: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Deletion takes two steps: the first button only flips this flag, and the delete itself sits
    // behind the second step.
    val confirming = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    SubScreen("حذف الحساب", onBack) {
        SectionLabel("قبل ما تمسح")
        SettingsCard {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "لما تحذف حسابك هيتمسحوا كل المحادثات والرسايل والقنوات والحالات والمجموعات اللي انت فيها، وكمان هتمشي من كل الأجهزة المربوطة. ده إجراء نهائي ومفيش تراجع منه.",
                    color = novaInk2, fontSize = 12.5.sp, lineHeight = 21.sp,
                    modifier = Modifier.padding(bottom = 14.dp)
                )
                if (!confirming.value) {
                    TextButton(onClick = { confirming.value = true }) {
                        Text("أنا عايز أفهم القصد، متابعة", color = novaDanger, fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    Text(
                        "متأكّد؟ الإجراء ده هيمسح حسابك نهائياً.",
                        color = novaDanger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    // Its label and enabled state both follow busy, so the button shows progress
                    // and can't be pressed twice.
                    DangerButton(
                        text = if (busy.value) "جاري حذف الحساب..." else "حذف الحساب نهائياً",
                        enabled = !busy.value,
                        modifier = Modifier.padding(top = 6.dp)
                    ) {
                        // Checked again inside the click handler, in case a tap arrives before the
                        // recomposition that disables the button.
                        if (!busy.value) {
                            busy.value = true
                            scope.launch {
                                // Only a delete the server took leaves the signed-in UI; a failed
                                // one stays here with its reason. busy is reset either way.
                                val done = runCatching { Repo.deleteAccount() }
                                // busy is reset before the outcome is handled, so it is already
                                // false when onWiped runs.
                                busy.value = false
                                // On success, exceptionOrNull() is null, which clears any earlier
                                // error. A failure with a null message shows a short fixed text.
                                error.value = done.exceptionOrNull()?.let { it.message ?: "فشل" }
                                if (done.isSuccess) onWiped()
                            }
                        }
                    }
                    // Disabled while busy, so the confirmation can't be dismissed while a delete
                    // is in flight.
                    TextButton(
                        onClick = { confirming.value = false },
                        enabled = !busy.value,
                        modifier = Modifier.padding(top = 6.dp)
                    ) {
                        Text("لأ، سيبني أفكر تاني", color = novaInk2)
                    }
                    error.value?.let { Text(it, color = novaDanger, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp)) }
                }
            }
        }
    }
}

/** Clear explanation of the app + how to get help with it. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    SubScreen("المساعدة", onBack) {
        // Read inside the content lambda, which is composable, so the current handler is picked up
        // there.
        val uriHandler = LocalUriHandler.current
        SectionLabel("عن Nova")
        SettingsCard {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "Nova تطبيق رسايل مصري بيتكلم جوه مصر بالعربي. رقمك بيتحوّل لهوية مستخدم — يعني مفيش اسم مستعار، مفيش سيرفر تاني، ومفيش حد غريب يحفظ بياناتك برا. إحكي باللهجة، ابعت صوت، استخدم القالب المحلي، وحوّل عربي↔إنجليزي بدقة.",
                    color = novaInk2, fontSize = 12.5.sp, lineHeight = 21.sp
                )
            }
        }
        SectionLabel("الدعم")
        SettingsCard {
            SettingsRow(
                title = "بلّغ عن مشكلة",
                subtitle = "مراسلة دعم Nova على إيميل",
                icon = Ico.Mail,
                onClick = { runCatching { uriHandler.openUri("mailto:support@nova.example") } }
            )
            SettingsDivider()
            SettingsRow(
                title = "جرّب الويب",
                subtitle = "Nova ويب أبداله لا يتحمّل، وتقدر تستخدمه من أي متصفح",
                icon = Ico.Web,
                onClick = { runCatching { uriHandler.openUri("https://nova.example") } }
            )
        }
        // A closing note under the support card, with no action attached.
        Text(
            "لو لقيت حاجة باظت أو عندك طلب ميزة، ابعتلنا وحنشتغل عليها على طول.",
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
            color = novaInk2, fontSize = 12.sp
        )
    }
}
