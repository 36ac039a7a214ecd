package com.norriza.chat

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// Singleton holding the one active call. Drives the signaling poll + the WebRTC
// PeerConnection, and exposes [state] to the UI.
object CallManager {
    val state = MutableStateFlow(CallState())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var pc: PeerConnection? = null
    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var remoteVideo: VideoTrack? = null
    private var renderer: SurfaceViewRenderer? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var pollJob: Job? = null
    private var lastSignalAt = 0L
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    private var pendingOffer: SessionDescription? = null
    private var isCaller = false
    private var audio: AudioManager? = null
    // One EGL context for the camera's texture helper and the call screen's renderers; both live as
    // long as the app, like the factory (a disposed capturer leaves the helper free for the next one).
    private val egl: EglBase by lazy { EglBase.create() }
    private val textures by lazy { SurfaceTextureHelper.create("nova-camera", egl.eglBaseContext) }

    // ── Incoming-call discovery ────────────────────────────────────────────────
    fun watchIncoming(ctx: Context) {
        // Keeps a single incoming-call poll alive however often this is called.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (true) {
                try {
                    val r = CallsApi.incoming()
                    iceServers = iceFrom(r.optJSONArray("ice"))
                    val arr = r.optJSONArray("incoming")
                    // Only the first pending call is shown, and only while idle, so a second
                    // caller never replaces an active or ringing call.
                    if (state.value.phase == "idle" && arr != null && arr.length() > 0) {
                        val c = CallInfo.of(arr.optJSONObject(0))
                        val callers = r.optJSONObject("callers")
                        if (c != null) {
                            val name = callers?.optJSONObject(c.callerId)?.optString("display_name").orEmpty()
                            state.value = CallState(phase = "incoming", call = c, peerName = name)
                        }
                    }
                    // A ringing call that the server no longer lists (the caller hung up, or it was
                    // missed) stops ringing.
                    val ids = arr?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.optString("id") } }.orEmpty()
                    if (state.value.phase == "incoming" && state.value.call?.id !in ids) state.value = CallState()
                } catch (_: Throwable) {}
                // Errors are swallowed so one failed request never stops the 4-second poll.
                delay(4_000)
            }
        }
    }
    fun stopWatching() { pollJob?.cancel(); pollJob = null }

    // ── Outgoing ───────────────────────────────────────────────────────────────
    fun place(ctx: Context, conversationId: String, video: Boolean, title: String = "") {
        if (state.value.phase != "idle") return
        // Outgoing from the tap on, so a second tap while the call is being started starts nothing.
        state.value = CallState(phase = "outgoing", peerName = title)
        scope.launch {
            try {
                val (call, ice) = CallsApi.start(conversationId, if (video) "video" else "audio")
                // A failed start leaves the phase idle with only an error message set.
                if (call == null) { state.value = CallState(error = "مقدرناش نبدأ المكالمة"); return@launch }
                isCaller = true
                iceServers = iceFrom(ice.optJSONArray("ice"))
                state.value = CallState(phase = "outgoing", call = call, cameraOn = video, peerName = title)
                buildPeer(ctx, video)
                sendOffer()
                pollSignals()
            } catch (e: Exception) { state.value = CallState(error = e.message ?: "فشلت المكالمة") }
        }
    }

    // ── Incoming ───────────────────────────────────────────────────────────────
    fun answer(ctx: Context) {
        // Only a ringing call is answered, so a second tap builds no second connection.
        val call = state.value.call?.takeIf { state.value.phase == "incoming" } ?: return
        scope.launch {
            try {
                // Connecting before the accept, so the incoming poll can't take the answered call for a dropped one.
                state.value = state.value.copy(phase = "connecting", startedAt = System.currentTimeMillis())
                CallsApi.accept(call.id)
                isCaller = false
                buildPeer(ctx, call.isVideo)
                // Applies an offer that arrived while the call was still ringing; if none has
                // arrived yet, the "offer" branch of handleSignal handles it when it comes.
                pendingOffer?.let { setRemote(it); answerWith(it) }
                pollSignals()
            } catch (e: Exception) { state.value = state.value.copy(error = e.message) }
        }
    }

    fun decline() {
        val call = state.value.call ?: return
        scope.launch { try { CallsApi.decline(call.id) } catch (_: Throwable) {} }
        // A decline also goes through a local hang-up, so the server receives both decline and
        // end.
        hangUp(local = true)
    }

    fun hangUp(local: Boolean = false) {
        val call = state.value.call
        // The server-side end is only requested when this side initiated the hang-up.
        if (call != null && local) scope.launch { try { CallsApi.end(call.id) } catch (_: Throwable) {} }
        // "bye" is sent on every hang-up of a call, local or not, so the peer's poll tears down too.
        if (call != null) scope.launch { try { CallsApi.signal(call.id, "bye", null) } catch (_: Throwable) {} }
        teardown()
        state.value = CallState()
    }

    // ── Controls ───────────────────────────────────────────────────────────────
    fun toggleMute() {
        val m = !state.value.muted
        audioTrack?.setEnabled(!m)
        state.value = state.value.copy(muted = m)
    }
    fun toggleSpeaker(ctx: Context) {
        val s = !state.value.speaker
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try { am.isSpeakerphoneOn = s } catch (_: Throwable) {}
        state.value = state.value.copy(speaker = s)
    }
    // A renderer takes init on the call's EGL before any frame; detaching releases it.
    fun attachRenderer(v: SurfaceViewRenderer) { v.init(egl.eglBaseContext, null); renderer = v; remoteVideo?.addSink(v) }
    fun detachRenderer() { renderer?.let { runCatching { remoteVideo?.removeSink(it) }; it.release() }; renderer = null }
    fun attachLocalRenderer(v: SurfaceViewRenderer) { v.init(egl.eglBaseContext, null); localRenderer = v; videoTrack?.addSink(v) }
    fun detachLocalRenderer() { localRenderer?.let { runCatching { videoTrack?.removeSink(it) }; it.release() }; localRenderer = null }
    fun toggleCamera(ctx: Context) {
        val on = !state.value.cameraOn
        if (on) { startCamera(ctx); state.value = state.value.copy(cameraOn = true) }
        else { runCatching { capturer?.stopCapture() }; runCatching { capturer?.dispose() }; capturer = null
            state.value = state.value.copy(cameraOn = false) }
    }

    // ── WebRTC ─────────────────────────────────────────────────────────────────
    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate?) {
            c ?: return; val id = state.value.call?.id ?: return
            scope.launch { try { CallsApi.signal(id, "candidate", JSONObject()
                .put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)) } catch (_: Throwable) {} }
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
            // Reaching ICE CONNECTED marks the call active for either side. The callback's thread
            // updates in one step, and a call already reset stays reset.
            if (s == PeerConnection.IceConnectionState.CONNECTED) state.update { if (it.call == null) it else it.copy(phase = "active") }
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(r: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
        override fun onAddStream(s: MediaStream?) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onDataChannel(d: DataChannel?) {}
        // A track added while the call is up (the camera turned on) goes to the peer in a new offer.
        override fun onRenegotiationNeeded() { if (state.value.phase == "active") sendOffer() }
        override fun onAddTrack(r: RtpReceiver?, st: Array<out MediaStream>?) {
            val t = r?.track()
            // The remote track is kept so a renderer attached later through attachRenderer still
            // receives frames.
            if (t is VideoTrack) { remoteVideo = t; renderer?.let { t.addSink(it) } }
        }
    }

    private fun buildPeer(ctx: Context, video: Boolean) {
        // The factory is created once and reused across calls; teardown never disposes it. Only
        // the PeerConnection and media are rebuilt per call.
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                .setEnableInternalTracer(false).createInitializationOptions())
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        }
        val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified Plan is the mode in which addTrack with stream ids and onAddTrack are used
            // below.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        pc = factory!!.createPeerConnection(cfg, observer)

        audioSource = factory!!.createAudioSource(MediaConstraints())
        audioTrack = factory!!.createAudioTrack("nova-audio", audioSource)
        // Carries over a mute set before the peer existed.
        audioTrack?.setEnabled(!state.value.muted)
        pc?.addTrack(audioTrack, listOf("nova-stream"))

        if (video) startCamera(ctx)

        // communication audio mode for the call; teardown sets it back
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio = am
        try { am.mode = AudioManager.MODE_IN_COMMUNICATION; am.isSpeakerphoneOn = state.value.speaker } catch (_: Throwable) {}
    }

    private fun startCamera(ctx: Context) {
        val enumerator = Camera2Enumerator(ctx)
        // Prefers a front-facing camera, falls back to the first device, and with no camera the
        // call continues audio-only.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return
        // A camera turned on again replaces the source it had before.
        runCatching { videoSource?.dispose() }
        videoSource = factory?.createVideoSource(false) ?: return
        videoTrack = factory?.createVideoTrack("nova-video", videoSource)
        pc?.addTrack(videoTrack, listOf("nova-stream"))
        capturer = enumerator.createCapturer(name, null)
        // The capturer gets its texture helper and the source's observer before capture, which is
        // requested at 640x480 and 24 fps.
        capturer?.initialize(textures, ctx.applicationContext, videoSource?.capturerObserver)
        capturer?.startCapture(640, 480, 24)
        // The sink for a local renderer attached before the camera started is added here, since
        // attachLocalRenderer found no track then.
        localRenderer?.let { videoTrack?.addSink(it) }
    }

    private fun sendOffer() {
        pc?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc?.setLocalDescription(this, sdp)
                scope.launch { try { val id = state.value.call!!.id
                    CallsApi.signal(id, "offer", JSONObject().put("sdp", sdp.description).put("type", "offer")) } catch (_: Throwable) {} }
            }
            override fun onCreateFailure(error: String?) {}; override fun onSetSuccess() {}; override fun onSetFailure(error: String?) {}
        }, MediaConstraints())
    }

    private fun answerWith(offer: SessionDescription) {
        pc?.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc?.setLocalDescription(this, sdp)
                scope.launch { try { val id = state.value.call!!.id
                    CallsApi.signal(id, "answer", JSONObject().put("sdp", sdp.description).put("type", "answer")) } catch (_: Throwable) {} }
            }
            override fun onCreateFailure(error: String?) {}; override fun onSetSuccess() {}; override fun onSetFailure(error: String?) {}
        }, MediaConstraints())
    }

    private fun setRemote(desc: SessionDescription) {
        pc?.setRemoteDescription(object : SdpObserver {
            // Once a remote description is set, the call becomes active and the call timer is
            // restarted (in one step, and not for a call already reset).
            override fun onSetSuccess() { state.update { if (it.call == null) it else it.copy(phase = "active", startedAt = System.currentTimeMillis()) } }
            override fun onCreateSuccess(sdp: SessionDescription?) {}; override fun onCreateFailure(error: String?) {}; override fun onSetFailure(error: String?) {}
        }, desc)
    }

    // ── Signaling poll ─────────────────────────────────────────────────────────
    private fun pollSignals() {
        val id = state.value.call?.id ?: return
        scope.launch {
            // Runs while its call is the current one: ending it (hangUp, "bye", or a terminal server
            // state) or a newer call ends this loop, even when the answer comes back after that.
            while (state.value.call?.id == id) {
                try {
                    val r = CallsApi.signals(id, lastSignalAt)
                    if (state.value.call?.id != id) break
                    // Cursor into the signal stream: the server's "after" becomes the next
                    // request's lower bound, so each signal is handled once. A missing "after"
                    // keeps the old cursor.
                    lastSignalAt = r.optLong("after", lastSignalAt)
                    val arr = r.optJSONArray("signals") ?: JSONArray()
                    val st = r.optString("state")
                    // The phase check keeps teardown from running twice when a local hang-up
                    // already reset state. A call that is over is ended before its last signals
                    // (the peer's "bye"), so the decline message is kept.
                    if (st in setOf("ended", "declined", "missed") && state.value.phase != "idle") {
                        teardown(); state.value = CallState(error = if (st == "declined") "الطرف التاني رفض" else null)
                    } else for (i in 0 until arr.length()) handleSignal(arr.optJSONObject(i) ?: continue)
                } catch (_: Throwable) {}
                // Signals are polled every 900 ms while the call lasts.
                delay(900)
            }
        }
    }

    private fun handleSignal(s: JSONObject) {
        val payload = s.optJSONObject("payload")
        when (s.optString("kind")) {
            "offer" -> { val d = SessionDescription(SessionDescription.Type.OFFER, payload?.optString("sdp").orEmpty())
                // The offer is always kept so answer() can apply it later; while the phase is
                // "incoming" it is only stored, otherwise it is applied and answered at once.
                pendingOffer = d
                if (state.value.phase != "incoming") { setRemote(d); answerWith(d) } }
            "answer" -> { val d = SessionDescription(SessionDescription.Type.ANSWER, payload?.optString("sdp").orEmpty()); setRemote(d) }
            "candidate" -> {
                // Accepts both camelCase and snake_case payload keys. An empty mid falls back to
                // "0", and a missing index falls back to 0.
                val c = IceCandidate(
                    payload?.optString("sdpMid")?.takeIf { it.isNotEmpty() }
                        ?: payload?.optString("sdp_mid")?.takeIf { it.isNotEmpty() } ?: "0",
                    payload?.optInt("sdpMLineIndex", payload.optInt("sdp_mline_index", 0)) ?: 0,
                    payload?.optString("candidate").orEmpty())
                pc?.addIceCandidate(c)
            }
            "bye" -> { teardown(); state.value = CallState() }
        }
    }

    private fun teardown() {
        // Each release is wrapped separately so one failing dispose cannot skip the rest.
        runCatching { capturer?.stopCapture() }; runCatching { capturer?.dispose() }; capturer = null
        runCatching { videoSource?.dispose() }; videoSource = null; videoTrack = null
        runCatching { audioSource?.dispose() }; audioSource = null; audioTrack = null
        runCatching { pc?.close() }; runCatching { pc?.dispose() }; pc = null
        runCatching { renderer?.let { remoteVideo?.removeSink(it) } }; remoteVideo = null
        audio?.let { runCatching { it.mode = AudioManager.MODE_NORMAL; it.isSpeakerphoneOn = false } }; audio = null
        // Resetting the cursor to 0 makes the next call's poll start from the beginning of its own
        // signals.
        pendingOffer = null; lastSignalAt = 0L; isCaller = false
    }

    private fun iceFrom(arr: JSONArray?): List<PeerConnection.IceServer> {
        if (arr == null) return listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        val out = mutableListOf<PeerConnection.IceServer>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without a "urls" array are skipped. An empty username or credential is never
            // set on the builder.
            val urls = o.optJSONArray("urls") ?: continue
            val list = (0 until urls.length()).map { urls.optString(it) }
            val b = PeerConnection.IceServer.builder(list)
            o.optString("username").takeIf { it.isNotEmpty() }?.let { b.setUsername(it) }
            o.optString("credential").takeIf { it.isNotEmpty() }?.let { b.setPassword(it) }
            out.add(b.createIceServer())
        }
        // A public STUN server is used when the list is absent or yields no usable entry.
        return out.ifEmpty { listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()) }
    }
}
