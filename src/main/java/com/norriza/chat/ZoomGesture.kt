/*
 * Multiplies scale by zoom, clamped to 1–5, so 4 × 1.5 gives 5; pan resets to zero at scale ≤
 * 1.001 and otherwise accumulates delta.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class ZoomGesture(private val scale: MutableState<Float>, private val pan: MutableState<Offset>) : (Offset, Offset, Float, Float) -> Unit { override fun invoke(centroid: Offset, delta: Offset, zoom: Float, rotation: Float) { scale.value = (scale.value * zoom).coerceIn(1f, 5f); pan.value = if (scale.value <= 1.001f) Offset.Zero else pan.value + delta } }
