package com.norriza.chat

import androidx.compose.animation.core.KeyframesSpec

/**
 * Alternating offsets shrink from 1 to 0.35, then settle at 0 at durationMillis.
 */
private val ShakeOffsetKeyframes: KeyframesSpec.KeyframesSpecConfig<Float>.() -> Unit = {
    durationMillis = 260
    0f at 0
    -1f at 40
    1f at 100
    -0.6f at 160
    0.35f at 210
    0f at 260
}
