/*
 * Renders a group's details screen that loads the group for convId and reloads it whenever a
 * counter changes, then lists the members. Admins also get controls to rename the group, change
 * roles, remove and add members, and create an invite link, and every member gets a leave button
 * with a confirmation dialog. All changes go through GroupApi in coroutines launched from the
 * composition's scope, and a shared busy flag lets only one call run at a time. A successful admin
 * action bumps the counter, which reruns the load so the list matches the server. Failures put the
 * exception message, or a fixed fallback, into the error text near the top.
 */
package com.norriza.chat

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * شاشة معلومات المجموعة: الأعضاء، تغيير الاسم، إضافة عضو، رابط الدعوة، والمغادرة.
 * الأدمن فقط يدير الأعضاء وينشئ رابط الدعوة، وأي عضو يستطيع مغادرة المجموعة.
 */
@Composable
fun GroupInfoScreen(
    convId: String,
    fallbackTitle: String,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onTitleChanged: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // info stays null until the first load succeeds. While it is null, only the loading line and
    // any error are drawn, with no member or leave controls.
    var info by remember { mutableStateOf<GroupInfo?>(null) }
    // act, the invite button and the leave confirm button all check and set busy, so taps made
    // while a call is in flight are dropped, not queued.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var addName by remember { mutableStateOf("") }
    var newTitle by remember { mutableStateOf("") }
    var inviteLink by remember { mutableStateOf<String?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    // tick carries no data. It is a key of the LaunchedEffect below, so changing it restarts the
    // load.
    var tick by remember { mutableStateOf(0) }

    // Because this is keyed on convId and tick, switching conversations or a successful act
    // cancels any running load and starts a fresh one.
    LaunchedEffect(convId, tick) {
        runCatching { GroupApi.load(convId) }
            .onSuccess { g ->
                info = g
                // The title field is seeded only while it is blank, so a reload after an admin
                // action keeps text the user is typing. A blank server title falls back to
                // fallbackTitle.
                if (newTitle.isBlank()) newTitle = g.title.ifBlank { fallbackTitle }
                // A successful reload also clears an error left by an earlier failed action.
                error = null
            }
            .onFailure { error = it.message ?: "تعذر تحميل الأعضاء" }
    }

    // عملية إدارية واحدة في كل مرة، ونجاحها يعيد تحميل الأعضاء عبر tick
    fun act(what: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            val r = runCatching { what() }
            // busy is reset before the result is checked, so both outcomes release the lock. For
            // example, a failed removeMember sets error and leaves tick unchanged, so no reload
            // runs.
            busy = false
            r.onFailure { error = it.message ?: "حصلت مشكلة" }
                .onSuccess { error = null; tick++ }
        }
    }

    SubScreen("معلومات المجموعة", onBack = onBack) {
        val g = info
        // Until info loads, this placeholder takes the place of every group section.
        if (g == null) {
            Text("بنجيب الأعضاء…", color = novaInk2, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 12.dp))
        }
        val err = error
        if (err != null) {
            Text(err, color = Color(0xFFFF8A80), fontSize = 12.5.sp,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp))
        }
        // Save calls act only when the trimmed text is non-empty and differs from the loaded
        // title. With the title "Team", typing "  Team " does nothing.
        if (g != null && g.amAdmin) {
            SectionLabel("اسم المجموعة")
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = newTitle, onValueChange = { newTitle = it }, singleLine = true,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = {
                    val t = newTitle.trim()
                    if (t.isNotEmpty() && t != g.title) act {
                        GroupApi.rename(convId, t)
                        // onTitleChanged runs inside the action after rename returns without
                        // throwing, so the caller learns only of a title the server call accepted.
                        onTitleChanged(t)
                    }
                }) { Text("حفظ") }
            }
        }
        if (g != null) {
            // The heading shows memberCount from the loaded info, not the size of the members
            // list.
            SectionLabel("الأعضاء (${g.memberCount})")
            for (m in g.members) {
                // mine compares the row's id with Store.myId. That row shows a fixed label instead
                // of the name and never gets role or remove controls.
                val mine = m.id == Store.myId
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The avatar colour is derived from the name, or from "?" when the name is
                    // blank. The letter is the first character of the trimmed name.
                    Box(Modifier.size(38.dp).clip(CircleShape).background(avatarBrush(m.name.ifBlank { "?" })),
                        contentAlignment = Alignment.Center) {
                        Text(m.name.trim().take(1).ifBlank { "?" }, color = Color.White,
                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // For other members, a blank display name falls back to the username.
                            Text(if (mine) "أنا" else m.name.ifBlank { m.username },
                                color = novaInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            if (m.role == "admin") {
                                Spacer(Modifier.width(6.dp))
                                Text("مشرف",
                                    color = novaBlue, fontSize = 10.5.sp,
                                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                        .background(Color(0x332C97FF)).padding(horizontal = 5.dp, vertical = 1.dp))
                            }
                        }
                        if (m.username.isNotBlank()) Text("@${m.username}",
                            color = novaInk3, fontSize = 11.5.sp)
                    }
                    // The role call takes a username, so rows without one get no controls.
                    // The admin's own row gets none either.
                    if (g.amAdmin && !mine && m.username.isNotBlank()) {
                        TextButton(onClick = {
                            act {
                                // The flag is the inverse of the current role, so the same button
                                // demotes an admin and promotes any other role.
                                GroupApi.setAdmin(convId, m.username, m.role != "admin")
                            }
                        }) { Text(if (m.role == "admin") "إلغاء الإشراف" else "مشرف", color = novaBlue) }
                        TextButton(onClick = {
                            act { GroupApi.removeMember(convId, m.id) }
                        }) { Text("حذف", color = Color(0xFFFF8A80)) }
                    }
                }
            }
            if (g.amAdmin) {
                SectionLabel("ضيف عضو")
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = addName, onValueChange = { addName = it },
                        label = { Text("اسم المستخدم") }, singleLine = true,
                        modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = {
                        val u = addName.trim()
                        if (u.isNotEmpty()) act {
                            // addName is cleared only after addMember returns. If it throws, the
                            // typed username stays in the field for another try.
                            GroupApi.addMember(convId, u); addName = ""
                        }
                    }) { Text("إضافة") }
                }
                SectionLabel("رابط دعوة")
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Unlike act, this stores the returned link and does not bump tick, so the
                    // member list is not reloaded. It handles busy by hand with the same guard.
                    TextButton(onClick = {
                        if (busy) return@TextButton; busy = true
                        scope.launch {
                            runCatching { GroupApi.invite(convId) }
                                .onSuccess { inviteLink = it; busy = false }
                                .onFailure { error = it.message ?: "الرابط غير مدعوم"; busy = false }
                        }
                    }) { Text("إنشاء رابط دعوة") }
                    val link = inviteLink
                    // Copy and share appear only after a non-blank link has been returned. A later
                    // failed request leaves the previous link on screen.
                    if (!link.isNullOrBlank()) {
                        Text(link, color = novaInk2, fontSize = 11.5.sp, maxLines = 2,
                            modifier = Modifier.weight(1f).padding(horizontal = 4.dp))
                        TextButton(onClick = {
                            val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                            clip.setPrimaryClip(android.content.ClipData.newPlainText("دعوة", link))
                        }) { Text("نسخ") }
                        TextButton(onClick = {
                            val i = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                // The shared text is a fixed message with the link appended, sent
                                // through a chooser so the user picks the target app.
                                putExtra(Intent.EXTRA_TEXT, "تعال ضمن مجموعتي: $link")
                            }
                            context.startActivity(Intent.createChooser(i, "مشاركة رابط الدعوة"))
                        }) { Text("مشاركة") }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // Once info is loaded, every member sees this button, admin or not. Tapping it only
            // opens the confirmation dialog.
            Button(onClick = { confirmLeave = true },
                modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FF8A80),
                    contentColor = Color(0xFFFF8A80))) { Text("مغادرة المجموعة") }
        }
        Spacer(Modifier.height(30.dp))
    }
    // The dialog is declared outside the SubScreen content, so it is drawn over the screen.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                TextButton(onClick = {
                    if (busy) return@TextButton; busy = true
                    scope.launch {
                        // Leaving calls removeMember with the current user's id. On success, busy
                        // and the dialog are reset and info is cleared before onLeft runs. On
                        // failure, the dialog stays open and the error is written behind it.
                        runCatching { GroupApi.removeMember(convId, Store.myId ?: "") }
                            .onSuccess { busy = false; confirmLeave = false; info = null; onLeft() }
                            .onFailure { busy = false; error = it.message ?: "فشل" }
                    }
                }) { Text("مغادرة") }
            },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("إلغاء") } },
            title = { Text("مغادرة المجموعة") },
            text = { Text("مغادرة المجموعة الآن؟") },
        )
    }
}
