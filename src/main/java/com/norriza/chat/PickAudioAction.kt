package com.norriza.chat

/**
 * Accepts any audio MIME type; the resulting Uri is null when cancelled.
 */
class PickAudioAction(private val audio: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>) : () -> Unit { override fun invoke() { audio.launch("audio/*") } }
