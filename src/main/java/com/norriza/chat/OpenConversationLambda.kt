/*
 * Callback that opens a conversation by storing it in shared state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal class OpenConversationLambda(private val open: MutableState<ConversationEntity?>) : (ConversationEntity) -> Unit {
    override fun invoke(conv: ConversationEntity) { open.value = conv }
}
