/*
 * Renders one chat row from items[index]: call entries become a CallEntryRow, and every other
 * entry becomes a bubble that springs into view unless reduceMotion is set. The bubble parses the
 * media JSON to choose between a MediaBubble, whose tap opens the viewer through viewerState, and
 * plain body text. An optional reply quote sits above the content, and a footer shows reactions,
 * the edited mark, the star from starsState, the pending label, the time and, for own messages,
 * ticks. Spacing and the tail corner depend on whether the previous item has the same sender.
 */
package com.norriza.chat

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun LazyItemScope.ChatMessageItem(
    items: List<MessageEntity>,
    myId: String?,
    allItems: List<MessageEntity>,
    reduceMotion: Boolean,
    context: Context,
    viewerState: MutableState<MediaSpec?>,
    starsState: MutableState<Set<String>>,
    index: Int,
) {
    val m = items[index]
    // A null senderId never counts as mine, and neither does any message when myId is null.
    val mine = m.senderId != null && m.senderId == myId
    if (m.type == "call") {
        // Call entries return here, so they get no bubble, no entry animation and no run spacing.
        CallEntryRow(m, Modifier.padding(top = if (index > 0) 10.dp else 0.dp))
        return
    }
    val prev = items.getOrNull(index - 1)
    // A new run starts when the sender differs from the item just above. That row gets 8.dp top
    // padding instead of 2.dp, except at index 0.
    val firstOfRun = prev == null || prev.senderId != m.senderId

    // دخول الفقاعة (يُحترم تقليل الحركة)
    val appear = remember { Animatable(if (reduceMotion) 1f else 0f) }
    LaunchedEffect(m.id) {
        // With reduceMotion the Animatable was created at 1f, so the bubble is already fully shown
        // and there is nothing to animate. The effect is keyed on m.id, so it runs once per
        // message.
        if (reduceMotion) return@LaunchedEffect
        launch { appear.animateTo(1f, spring(stiffness = 420f, dampingRatio = 0.82f)) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (firstOfRun && index > 0) 8.dp else 2.dp)
            .graphicsLayer {
                // Worked values: at t=0 the scale is 0.78, alpha is 0 and the bubble sits 22px
                // lower. At t=0.5 the scale is 0.89, alpha is 0.7 and the offset is 11px. Alpha
                // reaches 1 once t is about 0.714. The underdamped spring can push t past 1, and
                // coerceAtMost keeps alpha at 1 when it does.
                val t = appear.value
                val s = 0.78f + 0.22f * t
                alpha = (t * 1.4f).coerceAtMost(1f)
                scaleX = s; scaleY = s
                translationY = (1f - t) * 22f
                // Scaling pivots on the right edge for own messages and the left edge for others,
                // 70% of the way down.
                transformOrigin = TransformOrigin(if (mine) 1f else 0f, 0.7f)
            },
        horizontalArrangement = if (mine) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        val corner = NovaDark.Radius19
        val tail = NovaDark.BubbleRunCorner
        // The smaller tail corner goes on the bottom edge at the sender's side.
        val shape = RoundedCornerShape(
            topStart = corner, topEnd = corner,
            bottomEnd = if (mine) corner else tail,
            bottomStart = if (mine) tail else corner,
        )
        // Null media parses as "{}", so md is non-null and any non-text type counts as media.
        // Malformed JSON gives null, and the bubble falls back to the text body.
        val md = remember(m.media) { runCatching { JSONObject(m.media ?: "{}") }.getOrNull() }
        val isMedia = m.type != "text" && md != null

        // Only own text bubbles get the glow shadow.
        val glow = if (mine && !isMedia) Modifier.shadow(
            elevation = NovaDark.GlowBlur, shape = shape,
            ambientColor = NovaDark.Glow, spotColor = NovaDark.Glow,
        ) else Modifier
        val bubbleBg = when {
            isMedia -> Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
            mine -> Brush.verticalGradient(listOf(OutA, OutB))
            else -> Brush.verticalGradient(listOf(NovaDark.BubbleIn, NovaDark.BubbleIn))
        }

        // The shadow is applied before clip so it is not cut off. Clip comes before background so
        // the fill follows the shape.
        Column(
            modifier = Modifier.then(glow)
                .clip(shape)
                .background(bubbleBg)
                .padding(
                    start = if (isMedia) 3.dp else 13.dp,
                    end = if (isMedia) 3.dp else 11.dp,
                    top = if (isMedia) 3.dp else 8.dp,
                    bottom = if (isMedia) 3.dp else 7.dp,
                ),
        ) {
            // الرد: اقتباس الرسالة الأصلية فوق النص.
            m.replyJson?.let { runCatching { JSONObject(it) }.getOrNull() }?.let { r ->
                Text("↩ ${r.optString("sender_name")}: ${r.optString("body")}", color = if (mine) Color.White.copy(alpha = 0.75f) else DInk2,
                    fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(bottom = 3.dp))
            }
            if (m.type != "text" && md != null) {
                MediaBubble(md, mine) { openMedia(md, context, viewerState) }
            } else {
                Text(m.body, color = if (mine) Color.White else DInk, fontSize = NovaDark.BubbleText, lineHeight = NovaDark.BubbleLine)
            }
            Spacer(Modifier.height(2.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (isMedia) Modifier.padding(top = 4.dp)
                            .background(Color(0x66000000), RoundedCornerShape(9.dp))
                            .padding(horizontal = 7.dp, vertical = 2.dp)
                        else Modifier
                    ),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val reacts = m.reactions?.let { runCatching { JSONArray(it) }.getOrNull() }
                if (reacts != null && reacts.length() > 0) {
                    // An object entry shows its emoji plus the count only when the count is above
                    // 1. For example, {"emoji":"👍","count":3} gives "👍3" and a count of 1 gives
                    // "👍". A non-object entry is shown as its raw string.
                    Text((0 until reacts.length()).joinToString(" ") { i ->
                        reacts.optJSONObject(i)?.let { it.optString("emoji") + (if (it.optInt("count") > 1) it.optInt("count") else "") } ?: reacts.optString(i)
                    }, fontSize = 12.sp)
                    Spacer(Modifier.width(5.dp))
                }
                if (m.editedAt > 0) { Text("معدّلة", color = if (mine) Color.White.copy(alpha = 0.72f) else DInk2, fontSize = 10.sp); Spacer(Modifier.width(4.dp)) }
                // Reading starsState.value during composition makes this row recompose whenever
                // the starred set changes.
                val starred = starsState.value.contains(m.id)
                if (starred) { Text("★", color = Color(0xFFFFC44D), fontSize = 10.sp); Spacer(Modifier.width(3.dp)) }
                if (m.state == "pending") {
                    Text("بيتبعت…", color = Color.White.copy(alpha = 0.72f), fontSize = 10.sp)
                    Spacer(Modifier.width(6.dp))
                }
                Text(clock(m.createdAt), color = if (mine) Color.White.copy(alpha = 0.8f) else DInk2, fontSize = 10.sp, textAlign = TextAlign.End)
                // Ticks receives true once the message has left the pending state.
                if (mine) { Spacer(Modifier.width(5.dp)); Ticks(m.state != "pending") }
            }
        }
    }
}
