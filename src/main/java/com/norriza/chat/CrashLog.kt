package com.norriza.chat

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Captures the last unhandled crash to SharedPreferences synchronously so the
 * stack trace can be read on next launch, then hands the crash on to the
 * previously installed handler.
 */
object CrashLog {
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("nova_crash", Context.MODE_PRIVATE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val trace = Log.getStackTraceString(throwable)
                prefs?.edit()?.putString("last", "thread ${thread.name}\n$trace")?.commit()
            }
            // With no previous handler, nothing runs after saving.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * A blank stored value counts as no crash.
     */
    fun last(): String? = prefs?.getString("last", null)?.takeIf { it.isNotBlank() }
    fun clear() { prefs?.edit()?.remove("last")?.apply() }
}
