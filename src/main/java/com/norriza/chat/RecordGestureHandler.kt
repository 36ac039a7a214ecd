/*
 * Runs press-and-hold voice recording: the first touch starts a MediaRecorder writing AAC audio to
 * a temp .m4a file in the cache directory, and release either sends or drops it. awaitGesture
 * picks the outcome from the pointer's path. startRec, abortRec and stopRec pass the recorder,
 * file, seconds and recording flag through shared MutableStates, and the last two act only on what
 * startRec stored.
 */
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
     * Recording starts on the first down with no hold delay, and the loop below only decides how
     * it ends.
     */
    suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitGesture() {
        val down = awaitFirstDown()
        startRec(ctx, status, recorder, recFile, secs, recording)
        // Once set, abort stays true even if the finger slides back within 90dp before release.
        var abort = false

        while (true) {
            val ev = awaitPointerEvent()
            // Only the first pointer change is followed; a missing change or a lifted finger ends
            // the gesture.
            val ch = ev.changes.firstOrNull()
            if (ch == null || !ch.pressed) break
            // Sliding the finger more than 90dp away from the press point cancels the recording
            if ((ch.position - down.position).getDistance() > 90.dp.toPx()) abort = true
        }

        if (abort) abortRec(recording, recorder, recFile, secs, status)
        else stopRec(recording, recorder, recFile, status, secs, pct, scope, sending, lastTry, conversationId, viewOnce, onSent, onDismiss)
    }
}

/** Starts recording a voice note into a temp file; a recorder that can't start leaves a note. */
internal fun startRec(
    ctx: android.content.Context,
    status: androidx.compose.runtime.MutableState<String>,
    recorder: androidx.compose.runtime.MutableState<android.media.MediaRecorder?>,
    recFile: androidx.compose.runtime.MutableState<java.io.File?>,
    secs: androidx.compose.runtime.MutableState<Int>,
    recording: androidx.compose.runtime.MutableState<Boolean>,
) {
    val f = java.io.File.createTempFile("voice", ".m4a", ctx.cacheDir)
    @Suppress("DEPRECATION") val r = android.media.MediaRecorder()
    // Setup runs in the order MediaRecorder requires; any failure releases the recorder, deletes
    // the file and returns before any state is stored.
    runCatching {
        r.setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(f.absolutePath)
        r.prepare()
        r.start()
    }.onFailure { r.release(); f.delete(); status.value = "مش قادر أسجّل"; return }
    // State is published only after start succeeds, and secs restarts at 0 for the duration count.
    recorder.value = r; recFile.value = f; secs.value = 0; recording.value = true; status.value = ""
}

/** Slid away: the recording is dropped. */
internal fun abortRec(
    recording: androidx.compose.runtime.MutableState<Boolean>,
    recorder: androidx.compose.runtime.MutableState<android.media.MediaRecorder?>,
    recFile: androidx.compose.runtime.MutableState<java.io.File?>,
    secs: androidx.compose.runtime.MutableState<Int>,
    status: androidx.compose.runtime.MutableState<String>,
) {
    recording.value = false
    // stop() can throw for a very short recording, so its failure is ignored and release() still
    // runs.
    recorder.value?.let { runCatching { it.stop() }; it.release() }
    recorder.value = null
    recFile.value?.delete(); recFile.value = null
    secs.value = 0
    status.value = "اتلغى التسجيل"
}

/** Released: the recording is uploaded and sent as a voice message. */
internal fun stopRec(
    recording: androidx.compose.runtime.MutableState<Boolean>,
    recorder: androidx.compose.runtime.MutableState<android.media.MediaRecorder?>,
    recFile: androidx.compose.runtime.MutableState<java.io.File?>,
    status: androidx.compose.runtime.MutableState<String>,
    secs: androidx.compose.runtime.MutableState<Int>,
    pct: java.util.concurrent.atomic.AtomicInteger,
    scope: CoroutineScope,
    sending: androidx.compose.runtime.MutableState<Boolean>,
    lastTry: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    conversationId: String,
    viewOnce: androidx.compose.runtime.MutableState<Boolean>,
    onSent: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returns without effect when no recorder or file is stored.
    val r = recorder.value ?: return
    val f = recFile.value ?: return
    // Clearing the states before stopping ends the recording UI at once and makes a repeated call
    // return early.
    recording.value = false; recorder.value = null; recFile.value = null
    // stop() throws when nothing usable was recorded (a very short press).
    val ok = runCatching { r.stop() }.isSuccess
    r.release()
    // onDismiss runs whether or not the recording was usable.
    onDismiss()
    if (!ok) { f.delete(); status.value = "التسجيل قصير"; return }
    // The whole file is read into memory before deletion; f.name stays valid afterward because it
    // comes from the File object.
    val bytes = f.readBytes()
    f.delete()
    // The duration is sent as milliseconds from whole seconds, e.g. secs 7 gives 7000.
    uploadAndSend(scope, conversationId, bytes, "audio/mp4", f.name, "voice", secs.value * 1000, viewOnce, pct, sending, status, lastTry, onSent)
}
