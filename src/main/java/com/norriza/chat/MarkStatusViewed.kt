package com.norriza.chat

/**
 * Any failure from viewStatus is discarded, so callers never learn the outcome.
 */
internal suspend fun markStatusViewed(id: String) { runCatching { viewStatus(id) } }
