package com.norriza.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Transient full-screen success beat. The brand lockup sits at the top;
 * below it a success disc scales in and a checkmark draws on top.
 *
 * After a short hold the screen hands off via [onFinished]; a tap hands
 * off immediately, and the handoff only ever happens once.
 */
@Composable
fun SuccessScreen(onFinished: () -> Unit) {
    val reduce = reduceMotion()
    // Checkmark draw progress; reduce-motion → end state, no animation.
    val draw = remember { Animatable(0f) }
    // Disc scale/alpha, starting at 0.6; reduce-motion → end state with no
    // animation.
    val disc = remember { Animatable(0.6f) }
    // Guards the handoff so either the auto-advance timeout or a user tap
    // can win, never both.
    val handedOff = remember { mutableStateOf(false) }

    // Both the timeout and the tap call this. The remembered flag makes the first caller win, so
    // onFinished runs at most once while this composition lives.
    fun finish() {
        if (handedOff.value) return
        handedOff.value = true
        onFinished()
    }

    // The Unit key means the effect runs once when the screen enters composition. reduce is read
    // only on that run, so a later change does not restart or alter the sequence.
    LaunchedEffect(Unit) {
        Sound.play("chime", 0.5f)
        if (reduce) {
            disc.snapTo(1f)
            draw.snapTo(1f)
        } else {
            // Fire-and-forget: the checkmark starts drawing 120ms in, while
            // the disc may still be settling.
            launch { disc.animateTo(1f, tween(260)) }
            // The disc tween (0–260ms) and the checkmark (120–520ms) overlap by about 140ms.
            delay(120)
            draw.animateTo(1f, tween(400))
        }
        // The hold starts only after the checkmark finishes: about 120 + 400 + 1000 = 1520ms to
        // handoff with motion on, and 1000ms with reduce-motion on. If the user already tapped,
        // finish() returns without doing anything.
        delay(1000)
        finish()
    }

    AuthBackdrop {
        val source = remember { MutableInteractionSource() }
        // The whole screen is the tap target. With indication = null, no ripple appears on tap.
        Column(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = { finish() },
                ),
        ) {
            // weight(1f) takes up all leftover height, which keeps AuthFootnote pinned to the
            // bottom.
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 26.dp),
            ) {
                Spacer(Modifier.height(56.dp))
                // Brand lockup — static here, not re-animated.
                BrandLockup()

                Spacer(Modifier.height(56.dp))

                // The disc's scale/alpha use graphicsLayer (draw-phase only).
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Canvas(
                        modifier = Modifier
                            .size(88.dp)
                            .graphicsLayer {
                                // One value drives both opacity and size, so the disc fades in
                                // from 0.6 to 1 as it grows.
                                alpha = disc.value
                                scaleX = disc.value
                                scaleY = disc.value
                            },
                        onDraw = {
                            // Solid success disc, with the checkmark drawn
                            // over it at the current progress.
                            val c = Offset(this.size.width / 2f, this.size.height / 2f)
                            val r = this.size.minDimension / 2f
                            drawSuccessDisc(c, r, novaBlue)
                            drawNovaCheck(draw.value, 38.dp.toPx(), success = true)
                        },
                    )
                }

                Spacer(Modifier.height(26.dp))
                Text(
                    "تم التأكيد",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color = novaInk,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "بنفتح محادثاتك…",
                    fontSize = 14.sp,
                    color = novaInk2,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                )
            }

            AuthFootnote()
        }
    }
}

fun DrawScope.drawSuccessDisc(center: Offset, radius: Float, color: Color) {
    drawCircle(color, radius, center)
}

/** A check mark of width [size] centred in the canvas, drawn up to [progress] (0..1) of its
 *  length; white on success, the danger colour otherwise. */
fun DrawScope.drawNovaCheck(progress: Float, size: Float, success: Boolean) {
    val c = center
    val path = Path().apply {
        moveTo(c.x - size * 0.5f, c.y)
        lineTo(c.x - size * 0.14f, c.y + size * 0.34f)
        lineTo(c.x + size * 0.5f, c.y - size * 0.32f)
    }
    val part = Path()
    PathMeasure().apply {
        setPath(path, false)
        getSegment(0f, length * progress.coerceIn(0f, 1f), part, true)
    }
    drawPath(
        part, if (success) NovaDark.OnBlue else novaDanger,
        style = Stroke(width = size * 0.12f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
