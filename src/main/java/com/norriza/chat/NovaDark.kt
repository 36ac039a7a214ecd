package com.norriza.chat

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * NovaDark — dark design tokens: colours, motion durations, type sizes,
 * shapes, depth and sizing.
 */
object NovaDark {

    // ── Surfaces & ink ──────────────────────────────────────────────────────
    val Ground          = Color(0xFF040918)
    val BubbleIn        = Color(0xFF18202F)
    val Card            = Color(0xFF0D1426)
    val Hairline        = Color(0xFF1A2340)
    val Ink             = Color(0xFFF3F7FF)
    val TextSecondary   = Color(0xFF98ABE3)
    val TextDim         = Color(0xFF8B98AE)
    val TextFaint       = Color(0xFF66738C)

    // ── Brand ───────────────────────────────────────────────────────────────
    val Blue            = Color(0xFF126BFF)
    val BlueLight       = Color(0xFF2C97FF)
    val BlueDeep        = Color(0xFF0B4BE0)
    val OnBlue          = Color(0xFFF6FAFF)

    // ── Status ──────────────────────────────────────────────────────────────
    val Success         = Color(0xFF2FD16B)
    val Danger          = Color(0xFFFF5A4D)

    // ── Effects & overlays ──────────────────────────────────────────────────
    val Scrim           = Color(0xB303060C)
    val Glow            = Color(0x472C97FF)   // BlueLight @ 28%

    // ── Motion (durations in ms) ────────────────────────────────────────────
    const val PillSlideMs    = 250            // every pill slider
    const val ToastInMs      = 400
    const val ToastOutMs     = 180
    const val BubbleInMs     = 250
    const val SheetOpenMs    = 250
    const val SheetCloseMs   = 150
    const val ScreenPushMs   = 400
    const val ScreenCloseMs  = 350
    const val BadgeInMs      = 250

    // ── Typography scale (sp) ───────────────────────────────────────────────
    val MetaText: TextUnit       = 10.5.sp
    val PreviewText: TextUnit    = 12.5.sp
    val BubbleText: TextUnit     = 14.5.sp
    val NameText: TextUnit       = 15.sp
    /**
     * 21sp over 14.5sp text gives a line height about 1.45 times the font size.
     */
    val BubbleLine: TextUnit     = 21.sp      // line height for bubble text

    // ── Shape: interactive elements are full pills; nav bar = 26 radius ─────
    val Pill                     = RoundedCornerShape(50)
    val Radius10: Dp             = 10.dp
    val Radius14: Dp             = 14.dp
    val Radius19: Dp             = 19.dp      // bubble main corner
    val BubbleRunCorner: Dp      = 6.dp       // tail corner inside a run
    val Radius26: Dp             = 26.dp
    // Asymmetric bubble shape: the bottom-end corner is the tail.
    val BubbleShape              = RoundedCornerShape(
        Radius19, Radius19, BubbleRunCorner, Radius19
    )

    // ── Depth: shadow offset/blur/alpha + tinted glow ───────────────────────
    val ElevationOffsetY: Dp     = 4.dp
    val ElevationBlur: Dp        = 16.dp
    val ElevationAlpha           = 0.35f
    val GlowOffsetY: Dp          = 6.dp
    val GlowBlur: Dp             = 20.dp
    /**
     * GlowAlpha matches the alpha byte of Glow (0x47 = 71/255 ≈ 0.28), so change both together.
     */
    val GlowAlpha                = 0.28f

    // ── Sizing tokens ───────────────────────────────────────────────────────
    val Avatar: Dp               = 50.dp      // list rows
    val IconButton: Dp           = 42.dp      // composer/header buttons
    val SendButton: Dp           = 46.dp
    /**
     * Alias of Radius26, so changing that token also reshapes the nav bar.
     */
    val NavRadius: Dp            = Radius26
    val NavPillRadius: Dp        = 22.dp
}

// Short names for the tokens above, as the screens read them.
val novaInk = NovaDark.Ink
val novaInk2 = NovaDark.TextSecondary
val novaInk3 = NovaDark.TextDim
val novaMuted = NovaDark.TextFaint
val novaBlue = NovaDark.Blue
val novaAccent = NovaDark.BlueLight
val novaAccentInk = NovaDark.BlueLight
val novaDanger = NovaDark.Danger
val novaSurface = NovaDark.Card
val novaSurfaceAlt = NovaDark.BubbleIn
val novaLine = NovaDark.Hairline
val glassFill = Color(0x14FFFFFF)
