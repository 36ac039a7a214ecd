/*
 * Paints the auth screens' backdrop, a solid ground colour with two soft radial glows, and pads
 * the content clear of the status and navigation bars. The glows are drawn before the padding is
 * applied, so they span the whole screen.
 */
package com.norriza.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Both gradients scale with the canvas. On a 1000×2000 px screen, the top glow centres at (820,
 * 80) with radius 900 and the bottom glow at (80, 1920) with radius 750, each fading to
 * transparent.
 */
private val AuthBackdropBackground: DrawScope.() -> Unit = {
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(novaBlue.copy(alpha = 0.160f), Color.Transparent),
            center = Offset(size.width * 0.82f, size.height * 0.04f),
            radius = size.width * 0.9f,
        ),
    )
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(novaBlue.copy(alpha = 0.070f), Color.Transparent),
            center = Offset(size.width * 0.08f, size.height * 0.96f),
            radius = size.width * 0.75f,
        ),
    )
}

/** Full-screen dark ground with the two glows behind the auth screens. */
@Composable
fun AuthBackdrop(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(NovaDark.Ground).drawBehind(AuthBackdropBackground)
            .statusBarsPadding().navigationBarsPadding(),
    ) { content() }
}
