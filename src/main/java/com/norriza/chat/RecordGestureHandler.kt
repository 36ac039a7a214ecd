package com.norriza.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class RecordGestureHandler(
    private val ctx: android.content.Context,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val recorder: androidx.compose.runtime.MutableState<android.media.MediaRecorder?>,
    private val recFile: androidx.compose.runtime.MutableState<java.io.File?>,
    private val secs: androidx.compose.runtime.MutableState<Int>,
    private val recording: androidx.compose.runtime.MutableState<Boolean>,
    private val pct: java.util.concurrent.atomic.AtomicInteger,
    private val scope: CoroutineScope,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val lastTry: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val conversationId: String,
    private val viewOnce: androidx.compose.runtime.MutableState<Boolean>,
    private val onSent: () -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * Recording starts on the first press. Releasing the finger finishes it, and whether it is
     * sent depends on the finger ever straying too far.
     */
    suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitGesture() {
        val down = awaitFirstDown()
        startRec(ctx, status, recorder, recFile, secs, recording)
        // Once set, abort stays set: moving back to the press point still cancels.
        var abort = false

        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull()
            // Only the first pointer is tracked; lifting it, or an event with no changes, ends the
            // gesture.
            if (ch == null || !ch.pressed) break
            // Sliding the finger more than 90dp away from the press point cancels the recording
            if ((ch.position - down.position).getDistance() > 90.dp.toPx()) abort = true
        }

        if (abort) abortRec(recording, recorder, recFile, secs, status)
        else stopRec(recording, recorder, recFile, status, secs, pct, scope, sending, lastTry, conversationId, viewOnce, onSent, onDismiss)
    }
}
