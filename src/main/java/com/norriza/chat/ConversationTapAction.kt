/*
 * Click handler for one conversation row. It calls Sound.play with "tap", then checks the shared
 * selecting flag to either toggle this conversation in the selection or pass it to onOpen.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

// Toggles the conversation in selection mode, otherwise opens it.
internal class ConversationTapAction(
    private val conv: ConversationEntity,
    private val onOpen: (ConversationEntity) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        Sound.play("tap")
        if (selecting.value) {
            // A new set is assigned rather than changed in place: {a} tapped on b becomes {a, b},
            // and tapped again returns to {a}.
            selected.value =
                if (selected.value.contains(conv.id)) selected.value - conv.id else selected.value + conv.id
        } else {
            onOpen(conv)
        }
    }
}
