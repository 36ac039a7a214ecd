/*
 * Draws the composed content, then on Android 12 and later a white top-to-bottom sheen, then on
 * every version a 1dp white gradient border.
 */
package com.norriza.chat

import android.os.Build
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Blur (RenderEffect) exists from Android 12.
private val canBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * sheen is the alpha at the top: with sheen 0.5 the overlay fades to 0.08 at 42% of the height and
 * to transparent at the bottom.
 */
private class LiquidGlassDrawLambda(
    private val sheen: Float,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        scope.drawContent()
        if (canBlur) {
            scope.drawRect(
                brush = Brush.verticalGradient(
                    0.00f to Color.White.copy(alpha = sheen),
                    0.42f to Color.White.copy(alpha = sheen * 0.16f),
                    1.00f to Color.Transparent,
                )
            )
        }
        // Drawn last and outside the canBlur check, so the border sits above both the content and
        // the sheen on every API level.
        scope.drawRect(
            brush = Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = 0.32f),
                    Color.White.copy(alpha = 0.07f),
                )
            ),
            style = Stroke(width = scope.run { 1.dp.toPx() }),
        )
    }
}
