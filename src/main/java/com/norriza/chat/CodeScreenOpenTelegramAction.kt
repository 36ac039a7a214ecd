package com.norriza.chat

import android.content.Context
import androidx.compose.runtime.MutableState

class CodeScreenOpenTelegramAction(private val session: MutableState<PhoneStarted?>, private val error: MutableState<String?>, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // Delegates entirely to openTelegram with the same session, error and context.
        openTelegram(session, error, ctx)
    }
}
