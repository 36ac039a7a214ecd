package com.norriza.chat

/**
 * The in-app call lifecycle state; [phase] starts as "idle".
 */
data class CallState(
    val call: CallInfo? = null,
    val phase: String = "idle",
    val muted: Boolean = false,
    val speaker: Boolean = true,
    val cameraOn: Boolean = false,
    val startedAt: Long = 0L,
    val peerName: String = "",
    val error: String? = null,
)
