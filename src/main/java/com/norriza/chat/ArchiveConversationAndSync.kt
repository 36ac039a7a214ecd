/*
 * Sets the conversation's archived flag to want, then syncs conversations; a failed update is
 * swallowed and the sync still runs.
 */
package com.norriza.chat

import kotlinx.coroutines.CoroutineScope

class ArchiveConversationAndSync(private val live: ConversationEntity, private val want: Boolean) { suspend operator fun invoke(scope: CoroutineScope) { runCatching { Repo.setArchived(live.id, want) }; runCatching { Repo.syncConversations() } } }
