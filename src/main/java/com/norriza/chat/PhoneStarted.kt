/*
 * Immutable result of starting a verification: its id, optional link, code limits, timing and
 * login defaults.
 */
package com.norriza.chat

data class PhoneStarted(
    val verificationId: String,
    val link: String?,
    val codeLength: Int,
    val cooldownSeconds: Int,
    val codeTtlSeconds: Int,
    val loginMode: String = "code",
    val setupNeeded: Boolean = false,
    val minLength: Int = 8,
)
