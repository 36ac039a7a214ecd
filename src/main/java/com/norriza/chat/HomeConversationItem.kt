/*
 * Draws one conversation row of a lazy list: the class carries the conversation list, the open
 * callback, the search state and two text colors, and its invoke extension renders the row at a
 * given index. Tapping a row runs a SearchResultTapAction built from the callback, that
 * conversation and the search state.
 */
package com.norriza.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class HomeConversationItem(
    private val items: List<ConversationEntity>,
    private val onOpen: (ConversationEntity) -> Unit,
    private val searchOpen: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val ink: Color,
    private val sub: Color
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val conv = items[index]
        // The action is rebuilt only when onOpen or conv changes.
        val onClick = remember(onOpen, conv) { SearchResultTapAction(onOpen, conv, searchOpen, query) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The initial is the title's first character, or an empty string when the title is
            // empty.
            Avatars.View(null, conv.title.take(1), 44.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(conv.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // A null last message shows as blank, and longer text is cut to one line with an
                // ellipsis.
                Text(conv.lastBody ?: "", color = sub, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
