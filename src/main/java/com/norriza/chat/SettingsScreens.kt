/*
 * Defines the settings tab's screens and the helpers they share. The dotted-path helpers read
 * values from the server's nested settings JSON and build the nested patch that `save` sends.
 * SettingsTab holds a nullable page string: null shows the main list, and any other value swaps in
 * one sub-screen whose back action resets it to null. SettingsTab loads one settings object and
 * one error state and passes them as MutableState to each card. Each change goes through `save`,
 * which replaces the whole settings object with the server's reply. The devices, blocked and bots
 * screens each load their own list into local state.
 */
package com.norriza.chat

import java.util.Locale
import org.json.JSONObject
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.ColumnScope
import org.json.JSONArray
import androidx.compose.foundation.clickable

// Reads a string from nested JSON objects along a path, falling back to def.
fun sStr(o: JSONObject?, path: String, def: String = ""): String {
    // A null object yields def at once, before the path is split.
    if (o == null) return def
    // For example, "notifications.sounds" splits into ["notifications", "sounds"]; a path with no
    // dot is a single key.
    val parts = path.split('.')
    var cur: JSONObject = o
    // Walks every part but the last as an object key, so a missing or non-object step returns def
    // instead of throwing; a one-part path does no steps.
    for (i in 0 until parts.size - 1) cur = cur.optJSONObject(parts[i]) ?: return def
    // The last part is the leaf key, and org.json's optString returns def when that key is absent.
    return cur.optString(parts.last(), def)
}
// Reads a boolean from nested JSON objects along a path, falling back to def.
fun sBool(o: JSONObject?, path: String, def: Boolean): Boolean {
    // Same walk as sStr, but the leaf is read as a boolean.
    if (o == null) return def
    val parts = path.split('.')
    var cur: JSONObject = o
    // Any missing step in the path gives def rather than an exception.
    for (i in 0 until parts.size - 1) cur = cur.optJSONObject(parts[i]) ?: return def
    // optBoolean returns def when the leaf key is absent.
    return cur.optBoolean(parts.last(), def)
}
// بناء شجرة JSON متداخلة من أجزاء المسار، والقيمة في أعمق مستوى
fun nest(path: String, value: Any): JSONObject {
    // For example, "chat.autoDownload.photos" with true becomes
    // {"chat":{"autoDownload":{"photos":true}}}, the shape `save` sends as a patch.
    val parts = path.split('.')
    // Starts from the innermost object, holding the leaf key and the value.
    var inner = JSONObject().put(parts.last(), value)
    // Wraps outward from the second-to-last part down to the first; for a one-part path the loop
    // does not run.
    for (i in parts.size - 2 downTo 0) inner = JSONObject().put(parts[i], inner)
    return inner
}
// Returns the entry after current in order, wrapping around; unknown values start at the first entry.
fun cycle(current: String, order: List<String>): String {
    // With order [a, b, c]: current "c" has index 2, and (2+1) % 3 = 0 gives "a"; an unknown value
    // has index -1, which maps to 0. An empty order makes the modulo divide by zero and throw.
    val i = order.indexOf(current); return order[(if (i < 0) 0 else i + 1) % order.size]
}
/**
 * Maps stored setting values to their Arabic display labels; any value not listed is shown
 * unchanged.
 */
fun labelOf(value: String): String = when (value) {
    "everyone" -> "الكل"; "contacts" -> "جهات الاتصال"; "nobody" -> "محدش"
    "default" -> "الافتراضي"; "none" -> "بدون"; "system" -> "زي النظام"
    "light" -> "فاتح"; "dark" -> "داكن"; "chime" -> "رنة"; "note" -> "نغمة"
    else -> value
}
/**
 * Uses 1024-based units. For example, 1,572,864 bytes is 1536.0 KB, which is not under 1024, so it
 * shows "1.5 MB". Locale.US keeps a dot as the decimal separator.
 */
fun humanSize(bytes: Long): String {
    val kb = bytes / 1024.0
    return if (kb < 1024) "%.1f KB".format(java.util.Locale.US, kb)
    else "%.1f MB".format(java.util.Locale.US, kb / 1024.0)
}

/** Settings tab: the main list, or the sub-screen chosen in `page`. */
@Composable
fun SettingsTab(hazeState: HazeState, onSignOut: () -> Unit, onOpenNovaFather: () -> Unit) {
    // Kept as a MutableState so the privacy card can change the page itself; null means the main
    // list.
    val pageState = remember { mutableStateOf<String?>(null) }
    var page by pageState
    // The single settings object that every card reads; `save` overwrites it with the server's
    // reply.
    val settingsState = remember { mutableStateOf<JSONObject?>(null) }
    var settings by settingsState
    var me by remember { mutableStateOf<JSONObject?>(null) }
    // One shared error slot: failed loads and failed saves from any card write their message here.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // With a Unit key, this runs each time the tab enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        runCatching {
            // Keeps only the "settings" member of the reply; if that member is missing, settings
            // becomes null and readers fall back to their defaults.
            settings = Repo.settings().optJSONObject("settings")
            // مزامنة فورية لإعداد الصوت من السيرفر
            Sound.enabled = sBool(settings, "notifications.sounds", Store.sounds)
        }.onFailure { error = it.message }
        // Runs after the settings block finishes or fails, and launches the user fetch as a
        // separate coroutine, so a settings failure does not block it.
        loadMe(scope, { me }, { me = it }, { error = it })
    }

    // Exactly one branch renders per composition. The wallpaper branch applies the choice locally
    // before saving, and a null choice is saved as an empty string.
    when (page) {
        "profile" -> ProfileScreen(me, onBack = { page = null }, onSaved = { me = it; page = null })
        "wallpaper" -> WallpaperScreen(
            Store.wallpaper,
            onPick = { hex ->
                Store.wallpaper = hex
                Walls.set(null, hex)
                save(scope, settingsState, errorState, "chat.wallpaper", hex ?: "")
                page = null
            },
            onBack = { page = null }
        )
        "privacy" -> SubScreen("الخصوصية", onBack = { page = null }) {
            SectionLabel("مين يشوف")
            // Both privacy cards get the shared settings and error states; only the second also
            // gets pageState, so it can move to another page.
            SettingsCard { PrivacySettingsCard(settingsState, scope, errorState) }
            SectionLabel("الرسايل")
            SettingsCard { PrivacySettingsCardContent(settingsState, scope, errorState, pageState) }
            // Fixed footnote under the privacy cards, shown whatever the settings are.
            Text("إشعارات القراءة وآخر الظهور والصورة والنبذة بيتطبقوا فعلاً على السيرفر.",
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp), color = novaInk2, fontSize = 12.sp)
        }
        "chats" -> SubScreen("المحادثات", onBack = { page = null }) {
            SectionLabel("الشكل")
            // The trailing lambda opens the wallpaper picker page.
            SettingsCard { ThemeAndWallpaperRows(settingsState, scope, errorState) { page = "wallpaper" } }
            SectionLabel("النسخ الاحتياطي")
            // The backup row is marked soon and has no click action.
            SettingsCard { SettingRow("نسخة احتياطية للمحادثات", soon = true) }
        }
        "notifications" -> SubScreen("الإشعارات", onBack = { page = null }) {
            SectionLabel("الرسايل")
            // The notifications card is the only one here that receives the Android context.
            SettingsCard { NotificationsCardContent(settingsState, ctx, scope, errorState) }
            Text("الإعدادات دي بتتحفظ على حسابك. الإشعارات الفعلية على الموبايل لسه مش متوصلة، فهي مش بتغيّر حاجة دلوقتي.",
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp), color = novaInk2, fontSize = 12.sp)
        }
        "plans" -> PlansScreen(onBack = { page = null })
        "verify" -> VerificationScreen(onBack = { page = null })
        "help" -> HelpScreen(onBack = { page = null })
        "about" -> AboutScreen(onBack = { page = null })
        "bots" -> BotsScreen(onBack = { page = null }, onOpenNovaFather = onOpenNovaFather)
        "account" -> AccountScreen(
            onBack = { page = null },
            phone = me?.optString("phone_number") ?: "",
            onSignOut = onSignOut
        )
        "storage" -> {
            // These states are remembered inside this branch, so leaving the storage page drops
            // them and returning fetches again.
            var files by remember { mutableStateOf<Int?>(null) }
            var bytes by remember { mutableStateOf<Long?>(null) }
            var failed by remember { mutableStateOf<String?>(null) }
            // Fires each time the storage branch enters composition; both values stay null on
            // failure.
            LaunchedEffect(Unit) {
                runCatching { Repo.storage() }
                    .onSuccess { files = it.optInt("files"); bytes = it.optLong("bytes") }
                    .onFailure { failed = it.message }
            }
            SubScreen("البيانات والتخزين", onBack = { page = null }) {
                SectionLabel("الاستخدام")
                SettingsCard {
                    // Divides by 1,048,576 (1024 × 1024); for example, 5,242,880 bytes gives
                    // "5.0". It shows "…" until the bytes arrive.
                    val mb = bytes?.let { "%.1f".format(it / 1048576.0) } ?: "…"
                    // The row shows "…" until bytes are loaded, and keeps showing it if the fetch
                    // fails.
                    PlainRow(Icons.Default.Storage, "مساحة الوسائط المحفوظة", bytes?.let { "$mb MB" } ?: "…")
                    RowDivider()
                    PlainRow(Icons.Default.AttachFile, "عدد الملفات", files?.toString() ?: "…")
                    // The storage fetch keeps its own error text, apart from the shared
                    // errorState.
                    failed?.let {
                        Text(it, modifier = Modifier.padding(horizontal = 28.dp), color = novaDanger, fontSize = 12.sp)
                    }
                }
                SectionLabel("التحميل التلقائي")
                SettingsCard {
                    // Each auto-download row writes under its own dotted key in chat.autoDownload,
                    // so each `save` patches only that leaf.
                    AutoDlRow(settingsState, Icons.Default.Image, "الصور", "chat.autoDownload.photos", scope, errorState)
                    RowDivider()
                    AutoDlRow(settingsState, Icons.Default.VideoFile, "الفيديو", "chat.autoDownload.videos", scope, errorState)
                    RowDivider()
                    AutoDlRow(settingsState, Icons.Default.AudioFile, "الصوت", "chat.autoDownload.audio", scope, errorState)
                    RowDivider()
                    AutoDlRow(settingsState, Icons.Default.Description, "الملفات", "chat.autoDownload.files", scope, errorState)
                }
            }
        }
        "devices" -> DevicesScreen(onBack = { page = null })
        "blocked" -> BlockedScreen(onBack = { page = null })
        "delete" -> DeleteAccountScreen(
            onBack = { page = null }, onWiped = onSignOut
        )
        null -> {
            // optString returns "" for a missing key, and a null user also gives "", so the header
            // never shows null.
            val displayName = me?.optString("display_name") ?: ""
            val username = me?.optString("username") ?: ""
            // haze marks this list as the blur source for hazeState. The content padding keeps the
            // first item 82dp from the top and the last 104dp from the bottom.
            LazyColumn(
                Modifier.fillMaxSize().haze(hazeState),
                contentPadding = PaddingValues(top = 82.dp, bottom = 104.dp)
            ) {
                item {
                    // الصورة الرمزية
                    Box(Modifier.fillMaxWidth().padding(18.dp), contentAlignment = Alignment.Center) {
                        // An empty name falls back to "?". An empty avatar is passed as
                        // null rather than "".
                        Avatars.View(me?.optString("avatar")?.ifEmpty { null }, displayName.ifEmpty { "?" }, 86.dp)
                    }
                    Text(displayName, fontWeight = FontWeight.Black, fontSize = 19.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 32.dp))
                    // An empty username still renders as a bare "@".
                    Text("@$username", color = novaAccent, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 2.dp))
                    // A missing or empty about shows the placeholder text instead.
                    Text(me?.optString("about")?.ifEmpty { null } ?: "لا توجد نبذة",
                        color = novaInk2, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp))
                    // Any load or save failure from this tab appears under the profile header.
                    error?.let { Text(it, color = novaDanger, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 4.dp)) }
                    SectionLabel("إجراءات سريعة")
                }
                item {
                    // Both callbacks open the same profile page.
                    AccountActionsCard(me, onEdit = { page = "profile" }, onProfile = { page = "profile" })
                }
                item {
                    SectionLabel("الإعدادات")
                    SettingsCard {
                        PlainRow(Icons.Default.Lock, "الخصوصية") { page = "privacy" }
                        RowDivider()
                        PlainRow(Icons.Default.Devices, "الأجهزة المرتبطة") { page = "devices" }
                        RowDivider()
                        PlainRow(Icons.Default.Storage, "البيانات والتخزين") { page = "storage" }
                        RowDivider()
                        PlainRow(Icons.Default.Notifications, "الإشعارات") { page = "notifications" }
                        RowDivider()
                        PlainRow(Icons.Default.ChatBubble, "المحادثات") { page = "chats" }
                    }
                }
                item {
                    SectionLabel("المحفظة والبوتات")
                    SettingsCard {
                        PlainRow(Icons.Default.Bolt, "الأرصدة والمكافآت") { page = "plans" }
                        RowDivider()
                        PlainRow(Icons.Default.CheckCircle, "التوثيق") { page = "verify" }
                        RowDivider()
                        // The row is labelled as coming soon but still opens the bots page.
                        PlainRow(Icons.Default.AutoAwesome, "بوتاتي", trailing = "قريباً") { page = "bots" }
                    }
                    SectionLabel("الدعم")
                    SettingsCard {
                        PlainRow(Icons.AutoMirrored.Filled.HelpOutline, "مساعدة") { page = "help" }
                        RowDivider()
                        PlainRow(Icons.Default.Info, "حول Nova") { page = "about" }
                    }
                    SectionLabel("الحساب")
                    SettingsCard {
                        // Shows the current number as trailing text, or an empty string before the
                        // user loads.
                        PlainRow(Icons.Default.Phone, "رقم الموبايل", me?.optString("phone_number") ?: "") { page = "account" }
                        RowDivider()
                        // Sign-out calls the callback directly and does not pass through a page.
                        PlainRow(Icons.AutoMirrored.Filled.Logout, "تسجيل الخروج") { onSignOut() }
                        RowDivider()
                        PlainRow(Icons.Default.Delete, "حذف الحساب") { page = "delete" }
                    }
                }
                item {
                    Text("Nova", color = novaInk2, fontSize = 12.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 18.dp))
                }
                // Bottom spacing after the footer, on top of the list's content padding.
                item {
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

// The single settings hub's loaders. All pages share the same settings object + patcher.

// Fetches the signed-in user; a failure is shown through the error state.
fun loadMe(scope: CoroutineScope, me: () -> JSONObject?, setMe: (JSONObject?) -> Unit, setError: (String?) -> Unit) {
    // Keeps only the "user" member of the reply, so a reply without it sets the user to null.
    scope.launch {
        runCatching {
            setMe(Repo.me().optJSONObject("user"))
        }.onFailure { setError(it.message) }
    }
}

/**
 * Sends only the changed leaf, wrapped by `nest`, so the server can merge it into the stored
 * settings.
 */
fun save(scope: CoroutineScope, settings: MutableState<JSONObject?>, error: MutableState<String?>, path: String, value: Any) {
    scope.launch {
        runCatching {
            // A failure leaves the current settings unchanged and puts the message in the shared
            // error state.
            val res = Repo.patchSettings(nest(path, value))
            // Replaces the whole object with the server's copy; when several saves overlap, the
            // reply that arrives last wins.
            settings.value = res.optJSONObject("settings")
        }.onFailure { error.value = it.message }
    }
}

/* ---------------- الملف الشخصي ---------------- */

@Composable
fun ProfileScreen(me: JSONObject?, onBack: () -> Unit, onSaved: (JSONObject) -> Unit) {
    // The fields are seeded once from `me`; remember has no key, so a later change to `me` does
    // not reset the text being edited.
    var name by remember { mutableStateOf(me?.optString("display_name") ?: "") }
    var username by remember { mutableStateOf(me?.optString("username") ?: "") }
    var about by remember { mutableStateOf(me?.optString("about") ?: "") }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // الصورة الحالية: من السيرفر، ولو فاضية نستخدم الكاش المحلي.
    val avatarState = remember {
        // A blank server avatar falls back to the locally cached Store.myAvatar, and then to "".
        val a = me?.optString("avatar") ?: ""
        mutableStateOf(if (a.isBlank()) (Store.myAvatar ?: "") else a)
    }
    var avatar by avatarState
    val photoNoteState = remember { mutableStateOf<String?>(null) }
    var photoNote by photoNoteState
    val ctx = LocalContext.current

    // مُنتقي الصور.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            // Clears the previous photo message before a new upload starts.
            photoNote = null
            // The upload runs in this screen's scope and reports back into photoNote and avatar.
            scope.launch { saveProfilePhoto(ctx, uri, photoNoteState, onSaved, avatarState) }
        }
    }

    SubScreen("الملف الشخصي", onBack) {
        SettingsCard {
            // ===== الصورة الشخصية =====
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Both gradient stops are novaBlue, so the circle is filled with one color behind
                // the avatar or initial.
                Box(Modifier.size(96.dp).clip(CircleShape).background(Brush.linearGradient(listOf(novaBlue, novaBlue))).border(2.dp, novaAccent, CircleShape), contentAlignment = Alignment.Center) {
                    // A blank name falls back to "أ", which is both the avatar's name and the
                    // single letter shown when there is no photo.
                    if (avatar.isNotBlank()) Avatars.View(avatar, name.ifBlank { "أ" }, 92.dp)
                    else Text((name.ifBlank { "أ" }).take(1), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.height(10.dp))
                Button(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    colors = ButtonDefaults.buttonColors(containerColor = novaBlue), shape = RoundedCornerShape(12.dp)) {
                    Text(if (avatar.isBlank()) "إضافة صورة" else "تغيير الصورة", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
                photoNote?.let { Text(it, color = novaInk2, fontSize = 12.sp) }
            }
            // ===== الاسم/اليوزر/النبذة =====
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("الاسم الظاهر") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Keeps only ASCII letters, digits and '_', then lowercases. For example, "Ali.K_9"
            // becomes "alik_9"; Arabic letters are dropped because their code is 128 or above.
            OutlinedTextField(value = username, onValueChange = { username = it.filter { c -> c.code < 128 && (c.isLetterOrDigit() || c == '_') }.lowercase() }, label = { Text("اسم المستخدم (إنجليزي)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = about, onValueChange = { about = it }, label = { Text("نبذة (اختياري)") }, singleLine = false, maxLines = 4, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            note?.let { Text(it, color = novaDanger, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp)) }
            // While busy is true the button is disabled, which stops a second patch from being
            // sent during a save.
            Button(
                onClick = {
                    busy = true; note = null; scope.launch {
                    try {
                        // Sends all three fields together; a reply without "user" passes an empty
                        // JSONObject to onSaved.
                        onSaved(Repo.patchMe(JSONObject().put("display_name", name).put("username", username).put("about", about)).optJSONObject("user") ?: JSONObject())
                    } catch (t: Throwable) {
                        // Any error shows the same fixed message, not the exception's text.
                        note = "تعذر تحديث الملف"
                    } finally { busy = false }
                }
                },
                enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = novaBlue),
                shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) { Text("حفظ", color = Color.White, fontWeight = FontWeight.Bold) }
        }
    }
}

// ═══════════════════════════ الحساب: رقم الموبايل ═══════════════════════════
@Composable fun AccountScreen(onBack: () -> Unit, phone: String, onSignOut: () -> Unit) {
    // The new number starts empty each time the screen opens; the current number comes from the
    // phone parameter.
    val number = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    SubScreen("الحساب", onBack) {
        SectionLabel("رقم الموبايل")
        // The phone card writes to busy and note, which this screen owns and passes down.
        SettingsCard { accountPhoneSettings(phone, number, busy, scope, note) }
        SectionLabel("الحساب")
        SettingsCard { accountSignOutSettings(onSignOut) }
    }
}

// Current number, a field for a new one and its save row; the result goes to note.
@Composable
private fun ColumnScope.accountPhoneSettings(
    phone: String,
    number: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    note: MutableState<String?>,
) {
    // A blank current number shows "—".
    SettingRow("الرقم الحالي", phone.ifBlank { "—" })
    // Keeps only digits and '+'; for example, "+20 100-123" becomes "+20100123".
    OutlinedTextField(number.value, { number.value = it.filter { c -> c.isDigit() || c == '+' } },
        label = { Text("رقم جديد") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
    SettingRow(if (busy.value) "بنحفظ…" else "حفظ الرقم", note.value) {
        // Ignores taps while a save is running or when the field is blank.
        if (!busy.value && number.value.isNotBlank()) {
            busy.value = true; note.value = null
            scope.launch {
                // On success the note confirms the save; on failure it shows the exception
                // message. The typed number is not cleared in either case.
                runCatching { Repo.setPhone(number.value) }
                    .onSuccess { note.value = "اتحفظ الرقم." }
                    .onFailure { note.value = it.message }
                // Resets busy after either outcome, so the row becomes tappable again.
                busy.value = false
            }
        }
    }
}

/**
 * A single row that calls onSignOut with no confirmation step.
 */
@Composable
private fun ColumnScope.accountSignOutSettings(onSignOut: () -> Unit) = SettingRow("تسجيل الخروج", onClick = onSignOut)

// Fetches the bot list into rows; on failure the error message goes to note.
fun loadBots(
    scope: CoroutineScope,
    rows: MutableState<JSONArray?>,
    note: MutableState<String?>,
) {
    scope.launch {
        // On failure rows keeps its old value, and the message goes to note.
        runCatching { Repo.bots() }
            .onSuccess { rows.value = it }
            .onFailure { note.value = it.message }
    }
}

fun loadBlocked(scope: CoroutineScope, rows: MutableState<JSONArray?>, error: MutableState<String?>) {
    // Goes through the setBlocked helpers: rows are set only on success, and the error only on
    // failure.
    scope.launch { runCatching { Repo.blocked() }.onSuccess { setBlockedRows(rows, it) }.onFailure { setBlockedError(error, it.message) } }
}

// ═══ الأجهزة المرتبطة ═══
@Composable
fun DevicesScreen(onBack: () -> Unit) {
    // Rows, error and busy are owned here and shared with the list content, so its actions can
    // update them.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The fetch is launched in this screen's scope from a Unit-keyed effect, so it runs once each
    // time the screen opens.
    LaunchedEffect(Unit) { loadDevices(scope, rows, error) }
    SubScreen("الأجهزة المرتبطة", onBack) {
        // The list content gets the same rows, busy and error states that loadDevices fills.
        SettingsCard { with(DevicesListContent(rows, busy, scope, error)) { invoke() } }
        val errorText = devicesErrorValue(error)
        // Any error is shown below the list in a fixed red color.
        if (errorText != null) Text(errorText, color = Color(0xFFB3261E), fontSize = 12.5.sp, modifier = Modifier.padding(16.dp))
        // A fixed note saying that linking a new device is done from the web page.
        Text("ربط جهاز جديد بيتم من صفحة الويب بكود QR، ولسه مش مبني في التطبيق.", color = novaInk2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp))
    }
}

/**
 * Plain read and write wrappers for the devices and blocked states; they only read or assign the
 * value.
 */
private fun devicesRowsValue(rows: MutableState<JSONArray?>): JSONArray? = rows.value

fun setDevicesRows(rows: MutableState<JSONArray?>, value: JSONArray?) {
    rows.value = value
}

private fun devicesErrorValue(error: MutableState<String?>): String? = error.value

fun setDevicesError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun devicesBusyValue(busy: MutableState<String?>): String? = busy.value

private fun setDevicesBusy(busy: MutableState<String?>, value: String?) {
    busy.value = value
}

fun setBlockedRows(rows: MutableState<JSONArray?>, value: JSONArray?) {
    rows.value = value
}

fun setBlockedError(error: MutableState<String?>, value: String?) {
    error.value = value
}

fun setBlockedHandle(handle: MutableState<String>, value: String) {
    handle.value = value
}

// ═══ المحظورين ═══
@Composable
fun BlockedScreen(onBack: () -> Unit) {
    // Null rows mean still loading; the handle field blocks a user by their exact @username.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val handle = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { loadBlocked(scope, rows, error) }
    SubScreen("المحظورين", onBack) {
        // Each content builder returns a function that is applied to this card's column scope; the
        // first card gets the handle field's state.
        SettingsCard { BlockedColumnContent(handle, scope, rows, error)(this) }
        SettingsCard { BlockedRowContent(rows, scope, error)(this) }
        // Errors from loading or from the cards' actions share this one line.
        error.value?.let { Text(it, color = Color(0xFFB3261E), fontSize = 12.5.sp, modifier = Modifier.padding(16.dp)) }
    }
}

// Loads the device list; on success it fills the rows, on failure it stores the error message.
fun loadDevices(scope: CoroutineScope, rows: MutableState<JSONArray?>, error: MutableState<String?>) {
    // On failure rows keeps its previous value.
    scope.launch {
        runCatching { Repo.devices() }
            .onSuccess { setDevicesRows(rows, it) }
            .onFailure { setDevicesError(error, it.message) }
    }
}

@Composable
fun BotsScreen(onBack: () -> Unit, onOpenNovaFather: () -> Unit) {
    // token holds a newly issued bot token; it is null until the row content sets it.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val token = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Loads the bot list once each time the screen opens; a failure is shown through note.
    LaunchedEffect(Unit) {
        loadBots(scope, rows, note)
    }

    SubScreen("\u0627\u0644\u0628\u0648\u062a\u0627\u062a", onBack) {
        SectionLabel("\u0627\u0639\u0645\u0644 \u0628\u0648\u062a")
        SettingsCard {
            // Tapping the NovaFather entry leaves this screen through the callback.
            Text(
                "NovaFather",
                modifier = Modifier.clickable(onClick = onOpenNovaFather).padding(16.dp)
            )
        }

        // A freshly issued token is only shown once.
        if (token.value != null) {
            SectionLabel("\u0627\u0644\u062a\u0648\u0643\u0646 \u2014 \u0647\u064a\u0638\u0647\u0631 \u0645\u0631\u0629 \u0648\u0627\u062d\u062f\u0629 \u0628\u0633")
            SettingsCard {
                // The token card shows only while token is non-null.
                Text(token.value ?: "", modifier = Modifier.padding(16.dp))
            }
        }

        SectionLabel("\u0628\u0648\u062a\u0627\u062a\u0643")
        // The row content gets the token and note states, so a row action can show a new token or
        // an error on this screen.
        SettingsCard { with(BotsScreenRowsContent(rows, busy, scope, token, note)) { Content() } }

        // The check just above guarantees note is non-null where it is read.
        if (note.value != null) {
            Text(
                note.value!!,
                modifier = Modifier.padding(16.dp),
                color = Color(0xFFB3261E),
                fontSize = 12.5.sp
            )
        }

        // A static hint listing the NovaFather commands.
        Text(
            "\u0623\u0648\u0627\u0645\u0631 NovaFather: /newbot \u00b7 /mybots \u00b7 /token <username> \u00b7 /delete <username>",
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp),
            color = novaInk3,
            fontSize = 12.sp
        )
    }
}
