/*
 * Unblocks the peer, then syncs conversations; each step's failure is swallowed independently.
 */
package com.norriza.chat

import kotlinx.coroutines.CoroutineScope

class UnblockPeerAndSync(private val pid: String) { suspend operator fun invoke(scope: CoroutineScope) { runCatching { Repo.unblockPeer(pid) }; runCatching { Repo.syncConversations() } } }
