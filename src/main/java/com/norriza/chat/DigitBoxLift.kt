/*
 * Snaps the lift to 1, then eases it back to 0 over 200 ms on every call.
 */
package com.norriza.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun digitBoxLift(lift: Animatable<Float, AnimationVector1D>) {
    lift.snapTo(1f)
    lift.animateTo(0f, animationSpec = tween(200))
}
