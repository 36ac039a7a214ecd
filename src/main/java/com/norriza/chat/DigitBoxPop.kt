/*
 * Shrinks the pop scale to 0.55, then springs it back to 1; a damping ratio below 1 makes it
 * overshoot before it settles.
 */
package com.norriza.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun digitBoxPop(pop: Animatable<Float, AnimationVector1D>) {
    pop.snapTo(0.55f)
    pop.animateTo(1f, animationSpec = spring(dampingRatio = 0.55f, stiffness = 900f))
}
