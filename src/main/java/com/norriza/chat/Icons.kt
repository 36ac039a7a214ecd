package com.norriza.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Icon font from res/font/material_symbols; glyphs are drawn as Text in this family,
 *  sized by the requested Dp and coloured by the tint. */
val NovaIconFont = FontFamily(Font(R.font.material_symbols))

/**
 * The box is in dp but the font size is in sp, so a system font scale above 1 draws the glyph
 * larger than its box. At scale 1, 24.dp gives 24sp.
 */
@Composable
fun MIcon(glyph: String, size: Dp = 24.dp, tint: Color = Color(0xFFE6ECF8), modifier: Modifier = Modifier) {
    // Centred glyph at the requested size.
    Text(glyph, modifier = modifier.size(size), color = tint, fontSize = size.value.sp, fontFamily = NovaIconFont, textAlign = TextAlign.Center)
}
