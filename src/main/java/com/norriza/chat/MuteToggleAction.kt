package com.norriza.chat

/** Toggles mute on tap by passing the inverse of the current [muted] flag to [onMute]. */
internal class MuteToggleAction(private val onMute: (Boolean) -> Unit, private val muted: Boolean) : () -> Unit {
    /**
     * Uses the muted value captured at construction, so a stale instance resends it.
     */
    override fun invoke() = onMute(!muted)
}
