/*
 * A stateless draw callback, usable as any (DrawScope) -> Unit, that strokes novaLine across the
 * full width.
 */
package com.norriza.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// One 1dp line along the bottom edge.
internal object NovaLineDrawer : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // toPx needs the scope's density, hence scope.run.
        scope.drawLine(
            novaLine,
            Offset(0f, scope.size.height),
            Offset(scope.size.width, scope.size.height),
            strokeWidth = scope.run { 1.dp.toPx() },
        )
    }
}
