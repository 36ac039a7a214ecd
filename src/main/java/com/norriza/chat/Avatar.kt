package com.norriza.chat

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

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

object Avatars {
    /** صورة دائرية: الصورة (رابط أو data URL) فوق أول حرف من الاسم على تدرّج avatarBrush. */
    @Composable
    fun View(src: String?, name: String, size: Dp) {
        Box(
            Modifier.size(size).clip(CircleShape).background(avatarBrush(name.ifBlank { "?" })),
            contentAlignment = Alignment.Center,
        ) {
            Text(name.trim().take(1).ifBlank { "?" }, color = Color.White,
                fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
            if (!src.isNullOrBlank()) {
                // A data URL is handed to Coil as its decoded bytes.
                val model: Any = if (src.startsWith("data:")) Base64.decode(src.substringAfter(','), Base64.DEFAULT) else src
                AsyncImage(model, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
    }

    /** الصورة المختارة كـ data URL، أو null لو مش مقروءة أو أكبر من 1.5 ميجا. */
    fun fromUri(ctx: Context, uri: Uri): String? {
        val bytes = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null || bytes.isEmpty() || bytes.size > 1_500_000) return null
        val type = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        return "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
