/*
 * Wires the press-and-hold record gesture into a pointer input block. recordHold loops over
 * gestures with awaitEachGesture, and for each one builds a fresh RecordGestureHandler from the
 * same shared states and callbacks and runs its awaitGesture.
 */
package com.norriza.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import kotlinx.coroutines.CoroutineScope

class RecordHoldPointerHandler(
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
     * Extension on PointerInputScope, so it runs from a pointerInput block and suspends until that
     * block is cancelled.
     */
    suspend fun androidx.compose.ui.input.pointer.PointerInputScope.recordHold() {
        awaitEachGesture {
            // with brings the handler into scope, so its member extension awaitGesture can run on
            // the AwaitPointerEventScope receiver.
            with(RecordGestureHandler(
                ctx, status, recorder, recFile, secs, recording, pct, scope, sending, lastTry,
                conversationId, viewOnce, onSent, onDismiss
            )) { awaitGesture() }
        }
    }
}
