package com.norriza.chat

/**
 * Any failure from Repo.viewStatus is discarded, so callers never learn the outcome.
 */
private suspend fun markStatusViewed(id: String) { runCatching { Repo.viewStatus(id) } }
