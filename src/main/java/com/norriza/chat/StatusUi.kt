/*
 * Draws the status feature in Compose: a horizontally scrolling strip of circles, a dialog that
 * lists one person's statuses, and a dialog for writing a new status. The only state held here is
 * the composer's draft text. Every action goes back to the caller through callbacks, so the caller
 * decides which dialog is open and what gets recorded. Statuses arrive as org.json arrays and are
 * read with opt accessors, so entries that are not objects are skipped and missing fields read as
 * empty strings.
 */
package com.norriza.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONArray

/**
 * Lays out the user's own slot first, then one tappable circle per StatusPerson in list order.
 * Tapping the own slot calls onAdd and tapping a person calls onOpen with that person.
 */
@Composable
fun StatusStrip(
    mine: JSONArray?,
    others: List<StatusPerson>,
    dark: Boolean,
    ink: Color,
    sub: Color,
    blue: Color,
    onAdd: () -> Unit,
    onOpen: (StatusPerson) -> Unit,
) {
    // Horizontal scrolling lets any number of people fit in one row. The spacing is applied
    // between items only, not at the edges.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // خانة قصتي
        Column(Modifier.clickable { onAdd() }, horizontalAlignment = Alignment.CenterHorizontally) {
            // BottomEnd alignment places the second, smaller circle over the lower corner of the
            // first, so it reads as a plus badge.
            Box(Modifier, contentAlignment = Alignment.BottomEnd) {
                Box(
                    Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color(0xFF4AA8FF), Color(0xFF0A84FF)))),
                    contentAlignment = Alignment.Center,
                ) { Text("أنا", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(blue),
                    contentAlignment = Alignment.Center,
                ) { Text("+", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(4.dp))
            // A null mine and an empty array both count as zero. The label therefore changes only
            // when mine has at least one element; its contents are not otherwise read here.
            Text(if ((mine?.length() ?: 0) > 0) "قصتي" else "أضف حالة", color = ink, fontSize = 11.sp, maxLines = 1)
        }
        others.forEach { p ->
            Column(Modifier.clickable { onOpen(p) }, horizontalAlignment = Alignment.CenterHorizontally) {
                // When the person has no unseen status, both gradient stops use the same color.
                // This draws a flat ring while keeping the Brush type that border needs.
                val ring = if (p.unseen) Brush.linearGradient(listOf(Color(0xFF29B6F6), Color(0xFF0A84FF)))
                else Brush.linearGradient(listOf(Color(0xFFB9C0C7), Color(0xFFB9C0C7)))
                // Modifier order matters here. The 2dp border is drawn on the full 50dp box, then
                // 3dp of padding leaves a 44dp inner area (50 − 2×3). The clip and background
                // apply only to that inner area, so a gap shows between the ring and the avatar.
                // The 44dp also matches the size passed to Avatars.View.
                Box(
                    Modifier
                        .size(50.dp)
                        .border(2.dp, ring, CircleShape)
                        .padding(3.dp)
                        .clip(CircleShape)
                        .background(if (dark) Color(0xFF25313C) else Color(0xFFDDE3E9)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The name is trimmed before taking its first character, so "  Sara" gives
                    // "S". An empty or all-space name gives "?".
                    val initial = p.name.trim().take(1).ifBlank { "?" }
                    Avatars.View(p.avatarUrl, initial, 44.dp)
                }
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(p.name, color = ink, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (p.badge != null) { Spacer(Modifier.width(3.dp)); BadgeChip(p.badge, true, blue) }
                }
            }
        }
    }
}

/** عارض قصص واحد */
@Composable
fun StatusViewer(
    person: StatusPerson,
    onClose: () -> Unit,
    onViewed: (String) -> Unit,
) {
    // Dismissing by back press or an outside tap calls the same onClose as the text button in the
    // header.
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(19.dp))
                .background(Color(0xFF11161D))
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Passes the first character of the untrimmed name as the initial.
                Avatars.View(person.avatarUrl, person.name.take(1), 34.dp)
                Spacer(Modifier.width(8.dp))
                Text(person.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The weighted spacer takes up the leftover width, which pushes the close text to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                Text("إغلاق", color = Color(0xFF8FB6FF), fontSize = 13.sp,
                    modifier = Modifier.clickable { onClose() })
            }
            Spacer(Modifier.height(12.dp))
            val list = person.statuses
            // Each status is drawn as tappable text. onViewed fires only when a row is tapped, not
            // when the row is shown.
            for (i in 0 until list.length()) {
                val st = list.optJSONObject(i) ?: continue
                // A status without an id reads as an empty string, and that empty string is still
                // passed to onViewed on tap.
                val sid = st.optString("id")
                Text(
                    st.optString("body"),
                    color = Color(0xFFEDF3FB),
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable { onViewed(sid) },
                )
            }
            // The empty message depends only on the array's length. An array whose entries are all
            // non-objects shows neither rows nor this message.
            if (list.length() == 0) {
                Text("مفيش حالة ظاهرة.", color = novaInk3, fontSize = 13.sp)
            }
        }
    }
}

/** جلسة نشر حالة جديدة */
@Composable
fun StatusComposer(onClose: () -> Unit, onPost: (String) -> Unit, error: String? = null) {
    // The draft is remembered outside the Dialog, so it survives recomposition. It starts blank
    // again once the composer leaves composition.
    var text by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(19.dp))
                .background(Color(0xFF11161D))
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("حالة جديدة", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF1A2230))
                    .padding(12.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                decorationBox = { inner -> inner() },
            )
            // The error text, supplied by the caller, appears under the field without clearing the
            // draft, so the user can edit and retry.
            error?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Posting is blocked for empty or whitespace-only drafts: the label dims and taps
                // are ignored. Other text is passed untrimmed, and the dialog does not close
                // itself after posting.
                Text("نشر",
                    color = if (text.isBlank()) Color(0xFF5A6472) else Color(0xFF7FB6FF),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(8.dp).clickable { if (text.isNotBlank()) onPost(text) },
                )
                // Cancel only calls onClose. The draft is discarded only if the caller then
                // removes the composer.
                Text("إلغاء",
                    color = novaInk3, fontSize = 14.sp,
                    modifier = Modifier.padding(8.dp).clickable { onClose() },
                )
            }
        }
    }
}
