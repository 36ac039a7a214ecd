package com.norriza.chat

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The same seed always picks the same pair; "ab" sums 97+98=195, 195 % 4 = 3, the last pair.
 */
fun avatarBrush(seed: String): Brush {
    val palette = listOf(
        Color(0xFF4AA8FF) to Color(0xFF0A84FF),
        Color(0xFF7BD0B4) to Color(0xFF12A87B),
        Color(0xFFFFB27A) to Color(0xFFF2743C),
        Color(0xFFB8A6FF) to Color(0xFF7A5CF0),
    )
    // Character-code sum picks the palette entry; the double modulo keeps it non-negative on overflow.
    val idx = (seed.sumOf { it.code } % palette.size + palette.size) % palette.size
    return Brush.linearGradient(listOf(palette[idx].first, palette[idx].second))
}
