/*
 * Provides two picker panels for the chat composer: a sticker grid built from a fixed code list,
 * and an emoji panel with category tabs plus a recents tab. Stickers maps each code to an asset
 * URL that Coil loads, and to a file name whose "sticker-" prefix isSticker recognizes later.
 * EmojiPanel reads its recents from Store, and each tap writes the emoji back through
 * Store.pushEmoji before bumping a counter so that the remembered list reloads. Both panels share
 * the same 232dp height and liquidGlass backdrop driven by the caller's HazeState, and both report
 * a choice only through onPick.
 */
package com.norriza.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState

/** Sticker codes; each one is a WebP asset at stickers/<code>.webp. */
object Stickers {
    /**
     * Order here is the display order of the sticker grid, four per row, so 60 codes fill 15 rows.
     */
    val CODES = listOf(
        "1f600","1f603","1f604","1f601","1f606","1f605","1f923","1f602",
        "1f642","1f643","1f609","1f60a","1f60d","1f970","1f618","1f617",
        "1f61b","1f61c","1f92a","1f928","1f610","1f636","1f60f","1f612",
        "1f644","1f62c","1f62f","1f632","1f634","1f637","1f60e","1f913",
        "1f9d0","1f615","1f61f","1f641","2639","1f971","1f624","1f621",
        "1f620","1f92c","1f608","1f47f","1f480","2620","1f921","1f479",
        "1f47b","1f44d","1f44e","1f44f","1f64c","1f64f","1f44a","270c",
        "1f91d","2764","1f525","1f389",
    )

    fun path(code: String) = "file:///android_asset/stickers/$code.webp"
    /**
     * fileName and isSticker form a pair: fileName("1f525") gives "sticker-1f525.webp", which
     * isSticker accepts.
     */
    fun fileName(code: String) = "sticker-$code.webp"
    /**
     * Only the prefix is checked, so any name beginning with "sticker-" counts as a sticker, and
     * null gives false.
     */
    fun isSticker(name: String?) = name != null && name.startsWith("sticker-")
}

/**
 * لوحة الاستكرز + الإيموجي:
 *  - الإيموجي: جدول رموز مجمّع في فئات، مع تبويب "حديث" للمستخدم مؤخراً.
 *  - الاستكرز: صور بتتعرض بـ Coil في جدول من 4 أعمدة.
 */

// ======================= الاستكرز =======================

@Composable
fun StickerPanel(glassState: HazeState, onPick: (String) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier
            .fillMaxWidth()
            .height(232.dp)
            .liquidGlass(
                glassState,
                RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                Color(0x400A101D),
                28.dp,
            ),
        contentPadding = PaddingValues(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // onPick gets the raw code rather than the path or file name, so the caller decides how to
        // turn it into a message.
        items(Stickers.CODES) { code ->
            AsyncImage(
                model = Stickers.path(code),
                contentDescription = null,
                modifier = Modifier
                    .aspectRatio(1f)
                    .clickable { onPick(code) },
            )
        }
    }
}

// ======================= إيموجي =======================

val EMOJI_GROUPS: List<Pair<String, List<String>>> = listOf(
    "وجوه" to listOf(
        "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🙂", "😉", "😊",
        "😍", "🥰", "😘", "😛", "😜", "🤪", "😐", "😶", "😏", "😒",
        "🙄", "😬", "😯", "😲", "😴", "😷", "😎", "🤓", "😕", "😟",
        "😤", "😡"
    ),
    "إيدين" to listOf(
        "👍", "👎", "👌", "👏", "🙌", "🙏", "✌", "🤝", "👋",
        "🤟", "✊", "👊", "👉", "👈", "👆", "👇", "🤏", "💪", "👀",
        "🧠", "💃", "🖐", "🤲", "🙋"
    ),
    "قلوب" to listOf(
        "❤", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "💔",
        "💕", "💞", "💓", "💗", "💖", "💘", "💋"
    ),
    "حاجات" to listOf(
        "🔥", "⭐", "🎉", "🎁", "💯", "👌", "🌟", "⚡", "💥", "🎈",
        "🎊", "💎", "📷", "🎵", "☕", "🍕", "🍎", "🎂", "🚀", "✈",
        "🌍", "🌙", "☀", "🌈"
    ),
)

@Composable
fun EmojiPanel(glassState: HazeState, onPick: (String) -> Unit) {
    // تبويب "حديث" (index 0) بيعرض مستودع الاستخدام المؤخر بدل جروب ثابت
    var tab by remember { mutableStateOf(0) } // 0 = حديث, 1..n = فئات
    // نقراة بترفع الـ tick ← تعيد قراءة الإيموجهات المؤخرة فوراً (recomposition)
    var tick by remember { mutableStateOf(0) }
    // Because remember is keyed on tick, recentEmoji runs only on first composition and again
    // after each tap in this panel, so the list is a snapshot between those points.
    val recents = remember(tick) { Store.recentEmoji() }
    // Label index i maps to EMOJI_GROUPS[i - 1], so a new group needs a matching label here, and a
    // label without a group would index past the end of the list.
    val labels = listOf("حديث", "وجوه", "إيدين", "قلوب", "حاجات")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(232.dp)
            .liquidGlass(
                glassState,
                RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                Color(0x400A101D),
                28.dp,
            )
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            labels.forEachIndexed { i, lb ->
                Text(
                    lb,
                    color = if (tab == i) Color(0xFF4C8DFF) else novaInk2,
                    fontSize = 12.5.sp,
                    modifier = Modifier.clickable { tab = i },
                )
            }
        }
        // For example, tab 2 selects EMOJI_GROUPS[1], the "إيدين" list.
        val emojis = if (tab == 0) recents else EMOJI_GROUPS[tab - 1].second
        // Only the recents tab can be empty, because every fixed group has entries; this happens
        // before any emoji has been picked.
        if (emojis.isEmpty()) {
            Text("لسه مفيش إيموجي مستخدم", color = Color(0xFF5C659E), fontSize = 12.5.sp,
                modifier = Modifier.padding(16.dp))
        } else {
            // Eight fixed columns scroll inside whatever height the 232dp column leaves after the
            // tab row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(8),
                contentPadding = PaddingValues(8.dp),
            ) {
                items(emojis) { e ->
                    Text(
                        e,
                        fontSize = 22.sp,
                        modifier = Modifier
                            .padding(6.dp)
                            .clickable {
                                // The push runs before tick++ so that the reread sees this emoji
                                // at the front, with any older copy removed and the list cut to
                                // 24. On the recents tab, the grid reorders straight away.
                                Store.pushEmoji(e)
                                tick++ // لإعادة قراءة "حديث"
                                onPick(e)
                            },
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
