/*
 * Turns a list of conversations into lazy-list rows for picking where to forward; each row shows
 * one title and passes its conversation to onPick when tapped.
 */
package com.norriza.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ForwardSheetItems(
    private val conversations: List<ConversationEntity>,
    private val onPick: (ConversationEntity) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        list.items(conversations.size) { index ->
            val c = conversations[index]
            // The lambda captures c, so onPick gets the tapped row's conversation rather than its
            // index.
            ForwardConversationRow(conversation = c, onClick = { onPick(c) })
        }
    }
}

@Composable
fun ForwardConversationRow(conversation: ConversationEntity, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole padded, full-width row takes taps.
    Text(
        conversation.title, color = novaInk, fontSize = 16.sp, maxLines = 1,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
    )
}
