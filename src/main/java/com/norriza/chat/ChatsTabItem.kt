/*
 * Draws a row of three filter chips for a lazy list item, each pairing a label with a count: the
 * non-archived conversations in items, the given unread number and the given archivedCount. The
 * chip whose index equals filter.value is highlighted. A tap plays a sound and stores that chip's
 * index in filter, so composables that read filter recompose.
 */
package com.norriza.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * filter holds the selected chip's position in chips (0, 1 or 2); any other value leaves every
 * chip unhighlighted.
 */
private class ChatsTabItem(
    private val items: List<ConversationEntity>,
    private val unread: Int,
    private val archivedCount: Int,
    private val filter: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Archived entries are skipped here, and an empty list gives 0.
            val allCount = items.count { !it.archived }
            // A chip's position in this list is the value written to filter, so reordering changes
            // what each stored filter value selects.
            val chips = listOf(
                "\u0627\u0644\u0643\u0644" to allCount,
                "\u063a\u064a\u0631 \u0645\u0642\u0631\u0648\u0621" to unread,
                "\u0627\u0644\u0645\u0624\u0631\u0634\u0641\u0629" to archivedCount
            )
            chips.forEachIndexed { idx, (label, count) ->
                val on = filter.value == idx
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .background(if (on) novaBlue else glassFill)
                        .clickable {
                            Sound.play("tap")
                            // Tapping the chip that is already selected writes the same index, so
                            // the selection stays.
                            filter.value = idx
                        }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label,
                        color = if (on) Color.White else novaInk2,
                        fontSize = 12.5.sp,
                        fontWeight = if (on) FontWeight.SemiBold
                        else FontWeight.Normal,
                    )
                    // only the unread chip shows its count
                    if (idx == 1 && count > 0) {
                        // For index 1 with unread = 3 the badge reads "3"; a zero or negative
                        // unread hides it.
                        Spacer(Modifier.width(6.dp))
                        Text(
                            count.toString(),
                            color = if (on) Color.White.copy(alpha = 0.85f)
                            else novaBlue,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
