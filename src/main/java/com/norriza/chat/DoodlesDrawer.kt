package com.norriza.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import java.util.Random

/**
 * Subtle background doodles. Pure Compose — no assets.
 * Faint line art (circles, arcs, hearts) scattered over the canvas; keep alpha low.
 * The fixed seed keeps the pattern the same on every draw.
 */
val DoodlesDrawer: DrawScope.() -> Unit = {
    val r = Random(7L)
    val ink = Color.White.copy(alpha = 0.06f)
    val stroke = Stroke(width = 2f)
    repeat(14) {
        // Each doodle takes x, y, size and kind from the seeded stream in this order, so
        // reordering or adding calls changes the whole pattern.
        val x = r.nextFloat() * size.width
        val y = r.nextFloat() * size.height
        // Size spans 44 to 120 px.
        val s = 44f + r.nextFloat() * 76f
        when (r.nextInt(3)) {
            0 -> drawCircle(ink, radius = s * 0.5f, center = Offset(x, y), style = stroke)
            // Here (x, y) is the bounding box corner, not the centre; 200 to 340 degrees is the
            // upper arc.
            1 -> drawArc(
                ink,
                startAngle = 200f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(x, y),
                size = Size(s, s),
                style = stroke
            )
            else -> {
                val path = Path().apply {
                    moveTo(x, y + s * 0.32f)
                    // Mirrored curves run from the bottom tip (x, y + 0.32s) up to the notch (x, y
                    // - 0.18s) and back.
                    cubicTo(x - s * 0.5f, y - s * 0.28f, x - s * 0.12f, y - s * 0.62f, x, y - s * 0.18f)
                    cubicTo(x + s * 0.12f, y - s * 0.62f, x + s * 0.5f, y - s * 0.28f, x, y + s * 0.32f)
                    close()
                }
                drawPath(path, ink, style = stroke)
            }
        }
    }
}
