/*
 * Initialises Repo, stores any invite code from the launching or a later deep-link intent in
 * Store.pendingInvite, darkens the window, then composes App().
 */
package com.norriza.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    /** Stores the code from an .../invite/<code> link as the pending invite. */
    private fun takeInvite(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.host != "nova.example") return
        val seg = data.pathSegments ?: return
        if (seg.firstOrNull() != "invite") return
        // For /invite/abc the segments are [invite, abc], giving "abc"; a bare /invite gives
        // "invite", which the next line rejects.
        val code = seg.lastOrNull().orEmpty()
        if (code.isNotBlank() && code != "invite") Store.pendingInvite = code
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeInvite(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Repo.init(this)
        takeInvite(intent)
        // Any failure while styling the window is swallowed, so setContent still runs.
        runCatching {   // dark page background, light status-bar icons
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
            window.decorView.setBackgroundColor(NovaDark.Ground.toArgb())
        }
        setContent { App() }
    }
}
