/*
 * Draws a thin track with a 72 dp bar that loops from left to right while busy is true.
 * CheckingBar owns one Animatable, and its LaunchedEffect drives it from 0 to 1 every 900 ms for
 * as long as busy holds. checkingBarLayer turns that value into a horizontal offset using the
 * track's measured maxWidth. Because the value is read inside the graphics layer block, each frame
 * moves the bar at the layer stage.
 */
package com.norriza.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sweep 0 puts the bar just off the left edge at -barWidth; sweep 1 puts it just past maxWidth.
 */
fun BoxWithConstraintsScope.checkingBarLayer(
    sweep: Animatable<Float, AnimationVector1D>,
    barWidth: Dp,
): GraphicsLayerScope.() -> Unit = {
    translationX = sweep.value * (maxWidth.toPx() + barWidth.toPx()) - barWidth.toPx()
}

/** Thin track with a bar sweeping across it while [busy]; empty otherwise. */
@Composable
fun CheckingBar(busy: Boolean) {
    // remember keeps a single Animatable across recompositions, so the loop and the layer read the
    // same value.
    val sweep = remember { Animatable(0f) }
    // Keyed on busy. When busy turns false, the running effect and its animateTo are cancelled.
    // When it turns true again, a new loop starts.
    LaunchedEffect(busy) {
        while (busy) {
            // Each pass restarts at 0, so the bar jumps back to the left edge rather than sweeping
            // back.
            sweep.snapTo(0f)
            // Worked example: on a 360 dp track, a value of 0.5 gives 0.5 × (360 + 72) − 72 = 144
            // dp for the bar's left edge.
            sweep.animateTo(1f, tween(900, easing = LinearEasing))
        }
    }
    // BoxWithConstraints supplies maxWidth to the layer. The clip to the pill shape hides the bar
    // while it lies partly outside the track.
    BoxWithConstraints(Modifier.fillMaxWidth().height(3.dp).clip(NovaDark.Pill)) {
        // When not busy, only the empty track is drawn, and the Animatable keeps whatever value it
        // last reached.
        if (busy) {
            val barWidth = 72.dp
            Box(
                Modifier.width(barWidth).fillMaxHeight()
                    .graphicsLayer(checkingBarLayer(sweep, barWidth))
                    .background(novaBlue, NovaDark.Pill),
            )
        }
    }
}
