package com.norriza.chat

// Hands the tapped color's hex value to the picker callback.
internal class WallpaperColorAction(
    private val onPick: (String?) -> Unit,
    private val hex: String,
) : () -> Unit {
    override fun invoke() {
                    // The tap sound plays first, then onPick receives this swatch's hex unchanged.
                    Sound.play("tap"); onPick(hex)
    }
}
