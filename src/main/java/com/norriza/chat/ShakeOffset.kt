/*
 * Turns an error message into a brief sideways shake: keyframes drive a remembered value, and the
 * returned modifier scales it into a pixel translation.
 */
package com.norriza.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * The value is multiplied by 10.dp, so the box swings 10 dp left, 10 dp right, 6 dp left and 3.5
 * dp right, then rests at 260 ms.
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

/** A sideways shake each time a new [error] shows; no offset while there is none. */
@Composable
fun shakeOffset(error: String?): Modifier {
    val shake = remember { Animatable(0f) }
    // Keyed on the message, so only a different error restarts the shake.
    LaunchedEffect(error) {
        if (error != null) shake.animateTo(0f, keyframes(ShakeOffsetKeyframes))
    }
    return Modifier.graphicsLayer { translationX = shake.value * 10.dp.toPx() }
}
