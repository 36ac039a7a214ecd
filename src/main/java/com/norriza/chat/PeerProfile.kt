/*
 * Shows a chat peer's profile: a coloured circle with the first letter of the name, the name, an
 * optional badge, verified pill and @username, and a settings card for wallpaper, mute and block.
 * Three local states drive it: pick opens WallpaperPicker, confirm opens the block dialog, and
 * tick forces the stored wallpaper to be read again. Mute, block and unblock are passed to the
 * caller's callbacks, so muted and blocked change only when the caller recomposes with new values.
 */
package com.norriza.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PInk = Color(0xFFE6ECF8)
private val PInk2 = novaInk2
private val PBlue = novaAccent

/**
 * بروفايل الشخص — صورة/حرف أنيق + الاسم (+ شارة المستخدم المميز + توثيق) + قسم إعدادات
 * (خلفية المحادثة، كتم الإشعارات، حظر/إلغاؤه).
 */
@Composable
fun PeerProfileScreen(
    name: String, username: String?, verified: Boolean, badge: Badge? = null,
    convId: String, blocked: Boolean, muted: Boolean,
    onMute: (Boolean) -> Unit, onBlock: () -> Unit, onUnblock: () -> Unit,
    onBack: () -> Unit,
) {
    // True while WallpaperPicker is shown; set by the wallpaper row and cleared by the picker's
    // onDismiss.
    var pick by remember { mutableStateOf(false) }
    // True while the block confirmation dialog is shown; only the block path sets it, so
    // unblocking needs no confirmation.
    var confirm by remember { mutableStateOf(false) }
    // Used only as a remember key for wall; its value has no other meaning.
    var tick by remember { mutableStateOf(0) }
    // يُعاد القراءة عند تغيّر الخلفية من المنتقي
    val wall = remember(tick, convId) { Store.wall(convId) }
    // Maps the stored wallpaper to the row's subtitle, with three cases: nothing stored, the dark
    // colour, or anything else.
    val wallLabel = when {
        wall == null -> "افتراضي"
        // The picker stores Walls.DARK for the dark colour; any other non-null value is a gallery image.
        wall == Walls.DARK -> "لون غامق"
        else -> "صورة من المعرض"
    }
    SubScreen(name, onBack) {
        Spacer(Modifier.height(18.dp))
        // صورة بحرف أنيق
        val letter = name.trim().take(1).ifBlank { "?" }
        Box(
            Modifier.align(Alignment.CenterHorizontally).size(104.dp).clip(CircleShape)
                .background(avatarBrush(name.ifBlank { "?" })),
            contentAlignment = Alignment.Center,
        ) { Text(letter, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(14.dp))
        Text(name, color = PInk, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        // شارة المستخدم المميز
        if (badge != null) {
            Spacer(Modifier.height(8.dp))
            Row(Modifier.align(Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                BadgeChip(badge, tint = Color(0xFFBFDCFF))
            }
        }
        if (verified) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(20.dp))
                    .background(Color(0x332C97FF)).padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(14.dp).clip(CircleShape).background(PBlue), contentAlignment = Alignment.Center) {
                    Text("✓", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(6.dp))
                Text("موثّق", color = Color(0xFFBFDCFF), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The handle line is skipped for both null and blank usernames, and "@" is added here, so
        // the value is passed without it.
        if (!username.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("@$username", color = PInk2, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(26.dp))
        // قسم الإعدادات
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0x1AFFFFFF)),
        ) {
            SettingRow("خلفية المحادثة", wallLabel) { pick = true }

            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x14FFFFFF)))
            // Passes the opposite of the current flag, so one tap mutes and the next unmutes,
            // provided the caller passes back the updated muted.
            SettingRow("كتم الإشعارات", if (muted) "مكتوم" else null) { onMute(!muted) }

            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x14FFFFFF)))
            // Unblocking calls onUnblock straight away, while blocking only sets confirm and waits
            // for the dialog.
            if (blocked) {
                SettingRow("إلغاء الحظر", "محظور") { onUnblock() }
            } else {
                Box(Modifier.fillMaxWidth()) {
                    SettingRow("حظر") { confirm = true }
                }
            }
        }
    }
    // Both buttons and dismissal clear confirm; only the confirm button also calls onBlock, after
    // hiding the dialog.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text("حظر $name؟") },
        text = { Text("لن تصلك رسائل منه، وسيحوي الحظر اعتراضًا إلكترونيًا. يمكنك إلغاؤه لاحقًا من هنا.") },
        confirmButton = { TextButton(onClick = { confirm = false; onBlock() }) { Text("حظر", color = Color(0xFFfca5a5)) } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("إلغاء", color = PInk2) } },
    )
    // onChanged bumps tick so wall and wallLabel show the new choice; onDismiss only hides the
    // picker.
    if (pick) WallpaperPicker(convId, onDismiss = { pick = false }, onChanged = { tick++ })
}
