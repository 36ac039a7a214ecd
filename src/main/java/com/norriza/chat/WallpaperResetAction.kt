package com.norriza.chat

import androidx.compose.runtime.MutableState

// Clears the wallpaper setting and bumps the tick so the screen refreshes.
internal class WallpaperResetAction(
    private val wallTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
                    // Both arguments null clears the wallpaper; the tick bump forces
                    // recomposition.
                    Sound.play("tap"); Walls.set(null, null); wallTick.value += 1
    }
}
