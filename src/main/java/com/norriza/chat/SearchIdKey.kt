/*
 * Maps a search result conversation to its id, for use as a list item key.
 */
package com.norriza.chat

internal val searchIdKey: (ConversationEntity) -> Any? = { it.id }
