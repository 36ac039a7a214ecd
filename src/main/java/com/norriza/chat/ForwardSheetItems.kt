package com.norriza.chat

import androidx.compose.foundation.lazy.LazyListScope

private class ForwardSheetItems(
    private val conversations: List<ConversationEntity>,
    private val onPick: (ConversationEntity) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        list.items(conversations.size) { index ->
            val c = conversations[index]
            // Each row's click passes its own captured conversation, so picks never depend on
            // index.
            ForwardConversationRow(conversation = c, onClick = { onPick(c) })
        }
    }
}
