/*
 * Blocks the peer, then syncs conversations even if blocking throws.
 */
package com.norriza.chat

import kotlinx.coroutines.CoroutineScope

class BlockPeerAndSync(private val pid: String) { suspend operator fun invoke(scope: CoroutineScope) { runCatching { Repo.blockPeer(pid) }; runCatching { Repo.syncConversations() } } }
