/*
 * Maps a conversation to its id, for use as a list item key.
 */
package com.norriza.chat

internal val conversationIdKey: (ConversationEntity) -> Any? = { it.id }
