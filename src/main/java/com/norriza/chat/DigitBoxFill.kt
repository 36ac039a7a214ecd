/*
 * Flashes a digit box's fill to full, then fades it over 220 ms to 0.22.
 */
package com.norriza.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun digitBoxFill(fill: Animatable<Float, AnimationVector1D>) {
    fill.snapTo(1f)
    fill.animateTo(0.22f, animationSpec = tween(220))
}
