/*
 * Runs one conversation sync, silently ignoring any failure.
 */
package com.norriza.chat

import kotlinx.coroutines.CoroutineScope

class SyncConversationsTask() { suspend operator fun invoke(scope: CoroutineScope) { runCatching { Repo.syncConversations() } } }
