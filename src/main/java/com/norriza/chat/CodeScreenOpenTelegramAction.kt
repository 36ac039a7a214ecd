/*
 * Opens the current session's Telegram link with an ACTION_VIEW intent; the action class only
 * forwards its three inputs to openTelegram.
 */
package com.norriza.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

class CodeScreenOpenTelegramAction(private val session: MutableState<PhoneStarted?>, private val error: MutableState<String?>, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        openTelegram(session, error, ctx)
    }
}

/** Opens the session's Telegram link, reporting a missing link or a
 *  missing app as an error. */
fun openTelegram(session: MutableState<PhoneStarted?>, error: MutableState<String?>, ctx: Context) {
    val url = session.value?.link
    // A missing session, a null link and a blank link all stop here, before any intent is built.
    if (url.isNullOrBlank()) {
        error.value = "لسه مفيش لينك تليجرام من السيرفر."
        return
    }
    // runCatching turns an exception from startActivity, such as no activity handling the link,
    // into a failure flag instead of a crash.
    val ok = runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess
    if (!ok) error.value = "مفيش تطبيق على الموبايل يفتح اللينك ده."
}
