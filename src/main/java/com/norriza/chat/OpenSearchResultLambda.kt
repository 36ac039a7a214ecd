/*
 * Search-result callback: selecting a conversation stores it in the open-conversation state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal class OpenSearchResultLambda(private val open: MutableState<ConversationEntity?>) : (ConversationEntity) -> Unit {
    override fun invoke(conv: ConversationEntity) { open.value = conv }
}
