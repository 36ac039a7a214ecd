/*
 * Draws two small Compose badges: a tinted pill that shows a Badge's optional emoji and label, and
 * a blue scalloped verified seal with a white check painted on a Canvas. Neither holds state. The
 * chip takes its background and text colour from one tint, and the seal scales every shape from
 * the canvas size.
 */
package com.norriza.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Small pill showing a badge's emoji + short label. Background and label
 * color both come from [tint]; nothing is drawn when [badge] is null.
 */
@Composable
fun BadgeChip(badge: Badge?, compact: Boolean = false, tint: Color = NovaDark.BlueLight) {
    // A null badge emits no layout at all, so callers need no guard; a badge with both fields
    // blank still draws an empty tinted pill.
    if (badge == null) return
    val emoji = badge.emoji
    val label = badge.text
    Row(
        Modifier
            .background(tint.copy(alpha = 0.16f), NovaDark.Pill)
            .padding(horizontal = if (compact) 5.dp else 7.dp, vertical = if (compact) 1.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (!emoji.isNullOrBlank()) {
            Text(emoji, fontSize = if (compact) 9.sp else 11.sp, maxLines = 1)
            // The 3 dp gap is added only when a label follows, so an emoji-only chip has no
            // trailing space.
            if (!label.isNullOrBlank()) Spacer(Modifier.width(3.dp))
        }
        if (!label.isNullOrBlank()) {
            Text(
                text = label,
                color = tint,
                fontSize = if (compact) 9.sp else 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

/**
 * Verified mark: a 12-point scalloped "seal" with a white check on a blue
 * fill, drawn with canvas shapes rather than an emoji.
 */
@Composable
fun VerifiedMark(size: Dp = 14.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        // The seal's radii come from the width alone while the centre uses both axes, so a
        // non-square modifier stretches only the check.
        val w = this.size.width
        val h = this.size.height
        val centre = Offset(w / 2f, h / 2f)
        val outer = w / 2f
        val lobes = 12
        val lobeR = outer * 0.26f
        // Lobe centres sit on a ring of radius outer minus lobeR, so each lobe's outer edge just
        // reaches the canvas edge; for a 14 dp mark, outer is 7, lobeR 1.82 and ringR 5.18.
        val ringR = outer - lobeR
        val blue = Color(0xFF1877F2)

        // Centre disc + 12 surrounding lobe circles → scalloped seal.
        drawCircle(blue, radius = ringR, center = centre)
        for (i in 0 until lobes) {
            // Angles step by 2π/12, or 30 degrees, starting at the positive x axis.
            val a = (2 * Math.PI * i / lobes).toFloat()
            drawCircle(
                color = blue,
                radius = lobeR,
                center = Offset(
                    centre.x + cos(a) * ringR,
                    centre.y + sin(a) * ringR
                )
            )
        }

        // White check stroke, proportional to the mark's size.
        val check = Path().apply {
            // Points are fractions of the canvas, so the tick keeps its shape at any size.
            moveTo(0.30f * w, 0.52f * h)
            lineTo(0.44f * w, 0.66f * h)
            lineTo(0.71f * w, 0.35f * h)
        }
        drawPath(
            path = check,
            color = Color.White,
            style = Stroke(width = w * 0.13f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}
