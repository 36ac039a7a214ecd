/*
 * Saves the stack trace of an uncaught exception to private SharedPreferences and shows it on a
 * later launch as a full-screen card. CrashLog.init must run first to open the preferences and
 * install the handler; until then last() returns null and CrashCard draws nothing. From the card,
 * the user can share the trace as plain text through a chooser, or hide it, which deletes the
 * stored entry.
 */
package com.norriza.chat

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Captures the last unhandled crash to SharedPreferences synchronously so the
 * stack trace can be read on next launch, then hands the crash on to the
 * previously installed handler.
 */
object CrashLog {
    /**
     * Null until init runs; every accessor uses safe calls, so using it before init does nothing.
     */
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("nova_crash", Context.MODE_PRIVATE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val trace = Log.getStackTraceString(throwable)
                // commit() writes synchronously because the process is about to end, and an
                // asynchronous apply() may never reach disk.
                prefs?.edit()?.putString("last", "thread ${thread.name}\n$trace")?.commit()
            }
            // The runCatching above means a failed write still lets the crash pass on to the
            // handler that was installed before.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * An empty or blank stored value counts as no crash.
     */
    fun last(): String? = prefs?.getString("last", null)?.takeIf { it.isNotBlank() }
    /**
     * Asynchronous apply() is enough here because the app keeps running.
     */
    fun clear() { prefs?.edit()?.remove("last")?.apply() }
}

/** بيعرض آخر كراش متسجل، مع زرار لإرساله وزرار لإخفائه. */
@Composable
fun CrashCard() {
    // With no recorded crash this composable emits nothing; hiding clears it and takes it away.
    var shown by remember { mutableStateOf(CrashLog.last()) }
    // remember reads the log only on first composition; after hiding sets shown to null, the next
    // recomposition returns here.
    val trace = shown ?: return
    val ctx = LocalContext.current

    Column(
        Modifier.fillMaxSize().background(Color(0xFF0A0F1C)).padding(20.dp)
    ) {
        Text(
            "قفلت آخر مرة",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 19.sp
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "ده نص الخطأ. ابعتهولي وأنا أصلحه بالظبط بدل التخمين.",
            color = Color(0xFF9AA7BE),
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(12.dp))

        // weight(1f) gives the trace all height left by the header and buttons, and verticalScroll
        // lets long traces scroll inside that box rather than pushing the buttons off screen.
        Text(
            trace,
            color = Color(0xFFFFB4AB),
            fontFamily = FontFamily.Monospace,
            fontSize = 10.5.sp,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFF111A2C), RoundedCornerShape(14.dp))
                .padding(12.dp)
                .verticalScroll(rememberScrollState())
        )

        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CrashButton("ابعت الخطأ", Color(0xFF2F6BFF), Modifier.weight(1f)) {
                // Any exception from building or starting the share intent is swallowed, leaving
                // the card as it was.
                runCatching {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, trace)
                    }
                    ctx.startActivity(Intent.createChooser(send, "ابعت الخطأ"))
                }
            }
            Spacer(Modifier.padding(horizontal = 5.dp))
            // Clearing storage before nulling shown means the card disappears now and does not
            // come back on the next launch.
            CrashButton("إخفاء", Color(0xFF16203A), Modifier.weight(1f)) {
                CrashLog.clear()
                shown = null
            }
        }
    }
}

@Composable
private fun CrashButton(label: String, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The whole 46dp box is the click target; callers pass weight through modifier so the two
    // buttons split the row evenly.
    Box(
        modifier
            .height(46.dp)
            .background(tint, RoundedCornerShape(14.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp)
    }
}
