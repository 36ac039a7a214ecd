package com.norriza.chat

internal suspend fun startDmAction(h: String) {
    // Failures are discarded, so the caller cannot tell if startDm failed.
    runCatching { Repo.startDm(h) }
}
