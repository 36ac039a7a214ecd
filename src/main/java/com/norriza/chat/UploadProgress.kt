/*
 * Stores the progress fraction as a 0–100 percent; for example, 0.456 becomes 45.
 */
package com.norriza.chat

import java.util.concurrent.atomic.AtomicInteger

class UploadProgress(private val pct: AtomicInteger) : (Float) -> Unit { override fun invoke(progress: Float) { pct.set((100 * progress).toInt().coerceIn(0, 100)) } }
