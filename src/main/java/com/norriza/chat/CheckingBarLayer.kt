package com.norriza.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp

/**
 * Sweep 0 puts the bar just off the left edge at -barWidth; sweep 1 puts it just past maxWidth.
 */
fun BoxWithConstraintsScope.checkingBarLayer(
    sweep: Animatable<Float, AnimationVector1D>,
    barWidth: Dp,
): GraphicsLayerScope.() -> Unit = {
    translationX = sweep.value * (maxWidth.toPx() + barWidth.toPx()) - barWidth.toPx()
}
