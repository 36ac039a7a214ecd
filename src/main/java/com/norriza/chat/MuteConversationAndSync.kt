/*
 * Sets the conversation's muted flag to want, then syncs; failures of either step are silently
 * swallowed.
 */
package com.norriza.chat

import kotlinx.coroutines.CoroutineScope

class MuteConversationAndSync(private val live: ConversationEntity, private val want: Boolean) { suspend operator fun invoke(scope: CoroutineScope) { runCatching { Repo.setMuted(live.id, want) }; runCatching { Repo.syncConversations() } } }
