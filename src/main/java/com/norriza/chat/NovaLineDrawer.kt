package com.norriza.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// One 1dp line along the bottom edge.
internal object NovaLineDrawer : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        // The line sits at y = size.height, so half the stroke falls below the drawn bounds.
        drawBehind.drawLine(
            novaLine,
            Offset(0f, drawBehind.size.height),
            Offset(drawBehind.size.width, drawBehind.size.height),
            strokeWidth = drawBehind.run { 1.dp.toPx() },
        )
    }
}
