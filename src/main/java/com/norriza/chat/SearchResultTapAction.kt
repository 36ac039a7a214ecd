/*
 * Click handler for one search result. It closes the search and empties the query before handing
 * the conversation to onOpen.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

// Closes the search and opens the tapped conversation.
internal class SearchResultTapAction(
    private val onOpen: (ConversationEntity) -> Unit,
    private val conv: ConversationEntity,
    private val searchOpen: MutableState<Boolean>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        searchOpen.value = false
        query.value = ""
        // Called last, so onOpen runs with the search state already reset.
        onOpen(conv)
    }
}
