/*
 * Renders the call layer straight from `CallManager.state`, collected as Compose state, so every
 * phase change redraws it. When there is no call, it shows at most a bottom banner with the last
 * error. Otherwise it covers the screen with the peer's name, a phase line, optional video and the
 * controls. Every button only calls CallManager, and the next state emission updates the screen.
 */
package com.norriza.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.SurfaceViewRenderer

/**
 * شاشة المكالمة فوق التطبيق: الواردة (رد/رفض)، والصادرة والجارية (إنهاء، كتم، سماعة، كاميرا، الفيديو).
 * لا ترسم شيئًا بدون مكالمة، إلا رسالة خطأ آخر مكالمة لحد ما تتقفل.
 */
@Composable
fun CallScreen() {
    val ctx = LocalContext.current
    val s by CallManager.state.collectAsState()
    val call = s.call
    // An "idle" phase and a missing call are both treated as no call. Only the error banner can
    // show then.
    if (s.phase == "idle" || call == null) {
        // With no error either, the function returns without drawing anything.
        val err = s.error ?: return
        Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.BottomCenter) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(novaSurface)
                .padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(err, color = novaInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Dismissing replaces the whole state with a new CallState(), not just the error
                // field.
                TextButton(onClick = { CallManager.state.value = CallState() }) { Text("تمام") }
            }
        }
        return
    }
    Column(Modifier.fillMaxSize().background(Color(0xF20B1020)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(60.dp))
        // A blank peer name falls back to the generic word for the header and avatar.
        val name = s.peerName.ifBlank { "مكالمة" }
        Avatars.View(null, name, 96.dp)
        Spacer(Modifier.height(14.dp))
        Text(name, color = novaInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Any phase not listed shows the connecting text.
        Text(when (s.phase) {
            "incoming" -> if (call.isVideo) "مكالمة فيديو واردة" else "مكالمة صوتية واردة"
            "outgoing" -> "بنتصل…"
            "active" -> "مكالمة جارية"
            else -> "بيتوصل…"
        }, color = novaInk2, fontSize = 13.sp)
        // An error can also appear during a live call, under the phase line.
        s.error?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 12.5.sp) }
        Spacer(Modifier.height(20.dp))
        // الفيديو: الطرف التاني كبير وصورتي صغيرة
        if (s.phase != "incoming" && (call.isVideo || s.cameraOn)) {
            // The video row appears for video calls, or once the camera is turned on during a
            // voice call. It never appears while a call is still incoming. The remote view takes
            // the free width beside a fixed 96×128 dp self view.
            Row(Modifier.fillMaxWidth().weight(1f)) {
                // Each renderer is handed to CallManager when AndroidView first creates it.
                AndroidView({ c -> SurfaceViewRenderer(c).also { CallManager.attachRenderer(it) } }, Modifier.weight(1f))
                AndroidView({ c -> SurfaceViewRenderer(c).also { CallManager.attachLocalRenderer(it) } }, Modifier.size(96.dp, 128.dp))
            }
            // Because this effect sits inside the `if`, leaving the video branch (camera off, or a
            // phase change) disposes it and detaches both renderers.
            DisposableEffect(Unit) { onDispose { CallManager.detachRenderer(); CallManager.detachLocalRenderer() } }
        } else Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An incoming call offers only answer and decline. Every other phase gets the in-call
            // controls.
            if (s.phase == "incoming") {
                TextButton(onClick = { CallManager.answer(ctx) }) { Text("رد", color = Color(0xFF7EE2A8)) }
                TextButton(onClick = { CallManager.decline() }) { Text("رفض", color = Color(0xFFFF8A80)) }
            } else {
                TextButton(onClick = { CallManager.toggleMute() }) { Text(if (s.muted) "إلغاء الكتم" else "كتم") }
                TextButton(onClick = { CallManager.toggleSpeaker(ctx) }) { Text(if (s.speaker) "السماعة ✓" else "السماعة") }
                TextButton(onClick = { CallManager.toggleCamera(ctx) }) { Text(if (s.cameraOn) "قفل الكاميرا" else "الكاميرا") }
                // `local = true` marks the hang-up as coming from this device.
                TextButton(onClick = { CallManager.hangUp(local = true) }) { Text("إنهاء", color = Color(0xFFFF8A80)) }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}
