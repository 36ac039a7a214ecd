package com.norriza.chat

import androidx.compose.runtime.MutableState

// Switches to the "dark" wallpaper preset and bumps the tick so the screen refreshes.
internal class WallpaperDarkAction(
    private val wallTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
                    // Changing wallTick makes composables that read it recompose with the preset.
                    Sound.play("tap"); Walls.set(null, Walls.DARK); wallTick.value += 1
    }
}
