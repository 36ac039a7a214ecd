package com.norriza.chat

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
import org.json.JSONObject

/** Settings tab: the main list, or the sub-screen chosen in `page`. */
@Composable
fun SettingsTab(hazeState: HazeState, onSignOut: () -> Unit, onOpenNovaFather: () -> Unit) {
    // Holds the key of the open sub-screen, such as "privacy" or "storage". Every onBack sets it
    // to null to return to the list.
    val pageState = remember { mutableStateOf<String?>(null) }
    var page by pageState
    val settingsState = remember { mutableStateOf<JSONObject?>(null) }
    var settings by settingsState
    var me by remember { mutableStateOf<JSONObject?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Runs once when SettingsTab enters composition. Only the settings fetch is inside
    // runCatching, so loadMe still runs after that fetch fails. The failure message goes to
    // `error`.
    LaunchedEffect(Unit) {
        runCatching {
            // optJSONObject yields null when "settings" is missing, and the rows below then
            // receive a null `settings`.
            settings = Repo.settings().optJSONObject("settings")
            // مزامنة فورية لإعداد الصوت من السيرفر
            Sound.enabled = sBool(settings, "notifications.sounds", Store.sounds)
        }.onFailure { error = it.message }
        // Delegated state can't be passed by reference, so loadMe gets a getter and setters for
        // `me` and `error`.
        loadMe(scope, { me }, { me = it }, { error = it })
    }

    // A null page shows the main list. A string that matches no branch renders nothing, because
    // this `when` has no else.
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
            SettingsCard { PrivacySettingsCard(settingsState, scope, errorState) }
            SectionLabel("الرسايل")
            // Messaging rows can switch the page themselves by passing a target key back.
            SettingsCard { PrivacySettingsCardContent(settingsState, scope, errorState, pageState) }
            Text("إشعارات القراءة وآخر الظهور والصورة والنبذة بيتطبقوا فعلاً على السيرفر.",
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp), color = novaInk2, fontSize = 12.sp)
        }
        "chats" -> SubScreen("المحادثات", onBack = { page = null }) {
            SectionLabel("الشكل")
            SettingsCard { ThemeAndWallpaperRows(settingsState, scope, errorState) { page = "wallpaper" } }
            SectionLabel("النسخ الاحتياطي")
            SettingsCard { SettingRow("نسخة احتياطية للمحادثات", soon = true) }
        }
        "notifications" -> SubScreen("الإشعارات", onBack = { page = null }) {
            SectionLabel("الرسايل")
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
            var files by remember { mutableStateOf<Int?>(null) }
            var bytes by remember { mutableStateOf<Long?>(null) }
            var failed by remember { mutableStateOf<String?>(null) }
            // This state and effect live inside the "storage" branch, so they are dropped when the
            // page is left. Every visit starts again from "…" and fetches Repo.storage() once
            // more.
            LaunchedEffect(Unit) {
                runCatching { Repo.storage() }
                    .onSuccess { files = it.optInt("files"); bytes = it.optLong("bytes") }
                    .onFailure { failed = it.message }
            }
            SubScreen("البيانات والتخزين", onBack = { page = null }) {
                SectionLabel("الاستخدام")
                SettingsCard {
                    // 1048576.0 is 1024 × 1024, so bytes become MB with one decimal, e.g. 5242880
                    // bytes gives "5.0". Dividing by a Double keeps the fraction. Until the bytes
                    // arrive the row shows "…".
                    val mb = bytes?.let { "%.1f".format(it / 1048576.0) } ?: "…"
                    PlainRow(Icons.Default.Storage, "مساحة الوسائط المحفوظة", bytes?.let { "$mb MB" } ?: "…")
                    RowDivider()
                    PlainRow(Icons.Default.AttachFile, "عدد الملفات", files?.toString() ?: "…")
                    // Storage load errors appear in this card. The shared `error` is shown only on
                    // the main list.
                    failed?.let {
                        Text(it, modifier = Modifier.padding(horizontal = 28.dp), color = novaDanger, fontSize = 12.sp)
                    }
                }
                SectionLabel("التحميل التلقائي")
                SettingsCard {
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
            // org.json's optString returns "" for a missing key, and a null `me` also gives "", so
            // these are never null.
            val displayName = me?.optString("display_name") ?: ""
            val username = me?.optString("username") ?: ""
            // The list is attached to hazeState through haze(), and the same state object is
            // shared with the caller.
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
                    // Before `me` loads, or when username is empty, this reads just "@".
                    Text("@$username", color = novaAccent, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 2.dp))
                    // A missing or empty about shows the placeholder text instead.
                    Text(me?.optString("about")?.ifEmpty { null } ?: "لا توجد نبذة",
                        color = novaInk2, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp))
                    // Errors raised by settings rows inside sub-screens go to this state, so they
                    // only appear here after returning to the main list.
                    error?.let { Text(it, color = novaDanger, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 4.dp)) }
                    SectionLabel("إجراءات سريعة")
                }
                item {
                    // Both callbacks open the same "profile" page.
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
                        // Shows an empty value until `me` loads. The same phone_number is handed
                        // to AccountScreen.
                        PlainRow(Icons.Default.Phone, "رقم الموبايل", me?.optString("phone_number") ?: "") { page = "account" }
                        RowDivider()
                        PlainRow(Icons.AutoMirrored.Filled.Logout, "تسجيل الخروج") { onSignOut() }
                        RowDivider()
                        PlainRow(Icons.Default.Delete, "حذف الحساب") { page = "delete" }
                    }
                }
                item {
                    Text("Nova", color = novaInk2, fontSize = 12.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 18.dp))
                }
                item {
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
