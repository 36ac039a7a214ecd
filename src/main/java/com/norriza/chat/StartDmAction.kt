package com.norriza.chat

/** The join dialog's @handle path (AppShellJoinAction); HomeScreen's compose button opens that dialog. */
internal suspend fun startDmAction(h: String) {
    // Failures are discarded, so the caller cannot tell if startDm failed.
    runCatching { startDm(h) }
}
