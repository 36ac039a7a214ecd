/*
 * Shows one conversation and everything done inside it. Synced messages from Repo are merged with
 * call-history rows into one ordered list for the LazyColumn. Text goes through an edit call or
 * QueueOutgoingMessage. Every media source (pickers, camera, stickers, voice hold) ends in
 * `uploadAndSend`, which shares `pct`, `sending`, `status` and `lastTry` with the status line.
 * Effects sync on open, mark messages read, reload calls when a call ends, send typing signals and
 * scroll to the end. The long-press menu, forward sheet and media viewer are overlays driven by
 * `picked`, `forwarding` and `viewer`.
 */
package com.norriza.chat

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.ImageLoader
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.norriza.chat.editMessage as editMessageExt
import com.norriza.chat.syncMessages as syncMessagesExt
import com.norriza.chat.tellTyping as tellTypingExt

// ألوان الفقاعات: الصادرة بتدرّج أزرق، والواردة بحبر فاتح على BubbleIn.
val OutA = NovaDark.BlueLight
val OutB = NovaDark.Blue
val DInk = NovaDark.Ink
val DInk2 = NovaDark.TextDim

/**
 * "H:mm" is 24-hour without a leading zero on the hour, so 09:05 shows as "9:05" and 21:05 as
 * "21:05".
 */
private val clockFmt = SimpleDateFormat("H:mm", Locale.US)

fun clock(ms: Long): String = clockFmt.format(Date(ms))

/** Pending: one tick; sent: two. */
@Composable
fun Ticks(sent: Boolean) {
    // Shown on outgoing bubbles; `sent` picks between one and two check marks.
    Text(if (sent) "✓✓" else "✓", color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp)
}

/** What the full-screen viewer shows. */
data class MediaSpec(val url: String, val kind: String)

/**
 * Built on the first call and reused afterwards. It is built from the application context, so it
 * does not hold on to an Activity.
 */
private var loader: ImageLoader? = null

// Media is served behind the token, so images load through MediaLoaderClient.
fun mediaLoader(ctx: Context): ImageLoader =
    loader ?: ImageLoader.Builder(ctx.applicationContext).okHttpClient(MediaLoaderClient).build().also { loader = it }

/**
 * Routes a media payload by its `kind`. Viewable kinds go to the in-screen viewer, audio plays in
 * place, and anything else is handed to DownloadManager.
 */
fun openMedia(md: JSONObject, context: Context, viewerState: MutableState<MediaSpec?>) {
    val url = md.optString("url")
    // MediaPlayer needs the token as a header map, because the voice and audio URLs sit behind the
    // same bearer auth as images.
    val auth = mapOf("Authorization" to "Bearer ${Store.token}")
    when (val kind = md.optString("kind")) {
        "image", "sticker", "video" -> viewerState.value = MediaSpec(url, kind)
        "voice", "audio" -> MediaPlayer().apply {
            setDataSource(context, Uri.parse(url), auth)
            setOnPreparedListener { it.start() }
            setOnCompletionListener { it.release() }
            prepareAsync()
        }
        // الملفات بتتنزّل في Downloads وتتفتح من الإشعار.
        else -> (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(
            DownloadManager.Request(Uri.parse(url)).addRequestHeader("Authorization", "Bearer ${Store.token}")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, md.optString("name", "file"))
        )
    }
}

/**
 * Draws one media message inside a bubble and reports taps through `onOpen`. The caller decides
 * what opening means.
 */
@Composable
fun MediaBubble(md: JSONObject, mine: Boolean, onOpen: () -> Unit) {
    val ctx = LocalContext.current
    val kind = md.optString("kind")
    val name = md.optString("name")
    // Integer seconds, used for the voice label. For example, 65400 ms gives 65 seconds, shown as
    // "1:05".
    val secs = md.optInt("duration_ms") / 1000
    // A tap opens the viewer without taking the touch, so a long press still reaches the message's menu.
    Box(Modifier.clip(RoundedCornerShape(16.dp)).pointerInput(onOpen) {
        awaitEachGesture {
            awaitFirstDown()
            // If the finger lifts before the long-press timeout, the up event is consumed and
            // `onOpen` runs. If the timeout passes, the result is null and nothing happens here,
            // leaving the long press to the row's detectTapGestures.
            withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation() }?.let { it.consume(); onOpen() }
        }
    }) {
        when {
            // الصورة اللي بتتعرض مرة واحدة مش بتتحمّل في الفقاعة؛ بتتفتح في العارض بس.
            md.optBoolean("view_once") -> MediaLabel(if (md.optBoolean("viewed")) "◉ اتفتحت" else "◉ تتعرض مرة واحدة", mine)
            // The sticker check comes before `kind`, so a sticker file shows as a sticker image
            // whatever kind it carries. The path drops the "sticker-" prefix and ".webp" suffix,
            // so "sticker-cat.webp" looks up "cat".
            Stickers.isSticker(name) -> AsyncImage(
                Stickers.path(name.removePrefix("sticker-").removeSuffix(".webp")), null, Modifier.size(140.dp),
            )
            // Goes through `mediaLoader` so the token reaches the image request. The bubble is
            // capped at 240×300 dp and cropped to fit.
            kind == "image" -> AsyncImage(
                md.optString("url"), null, mediaLoader(ctx), Modifier.widthIn(max = 240.dp).heightIn(max = 300.dp),
                contentScale = ContentScale.Crop,
            )
            kind == "video" -> MediaLabel("▶ فيديو", mine)
            kind == "voice" -> MediaLabel("🎤 رسالة صوتية ${secs / 60}:${"%02d".format(secs % 60)}", mine)
            kind == "audio" -> MediaLabel("🎵 $name", mine)
            else -> MediaLabel("📄 $name", mine)
        }
    }
}

@Composable
private fun MediaLabel(text: String, mine: Boolean) {
    // Your own media labels are white on the outgoing blue; others are light ink on the incoming
    // bubble colour.
    Text(
        text, color = if (mine) Color.White else DInk, fontSize = 14.sp,
        modifier = Modifier.background(if (mine) OutB else NovaDark.BubbleIn).padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

/** A call in the conversation's timeline (CallInfo.asMessage). */
@Composable
fun CallEntryRow(m: MessageEntity, modifier: Modifier = Modifier) {
    // A body that is not JSON becomes an empty object. That renders as a voice call with no state
    // and no duration, rather than failing.
    val c = runCatching { JSONObject(m.body) }.getOrNull() ?: JSONObject()
    val video = c.optString("kind") == "video"
    val dur = c.optInt("duration")
    val label = when (c.optString("state")) {
        "missed" -> "مكالمة فايتة"
        "declined" -> "مكالمة مرفوضة"
        else -> if (video) "مكالمة فيديو" else "مكالمة صوتية"
    }
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        // The duration part appears only for a positive value. For example, 125 seconds adds " ·
        // 2:05" before the time of day.
        Text(
            (if (video) "🎥 " else "📞 ") + label + (if (dur > 0) " · ${dur / 60}:${"%02d".format(dur % 60)}" else "") +
                " · " + clock(m.createdAt),
            color = DInk2, fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x33000000))
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
}

/** Frosted panel over the chat (sticker and emoji panels). */
fun Modifier.liquidGlass(state: HazeState, shape: Shape, tint: Color, blur: Dp): Modifier =
    clip(shape).hazeEffect(state, HazeStyle(tint = HazeTint(tint), blurRadius = blur))

/** Uploads one media item and posts it as a message; [lastTry] keeps a retry while it fails. */
internal fun uploadAndSend(
    scope: CoroutineScope, conversationId: String, bytes: ByteArray, mime: String, name: String, kind: String,
    durationMs: Int, viewOnce: MutableState<Boolean>, pct: AtomicInteger, sending: MutableState<Boolean>,
    status: MutableState<String>, lastTry: MutableState<(() -> Unit)?>, onSent: () -> Unit,
) {
    // Stored before the launch: a closure that repeats this exact call with the same bytes. A
    // retry resends without reading the source again, and each retry stores a fresh closure.
    lastTry.value = {
        uploadAndSend(scope, conversationId, bytes, mime, name, kind, durationMs, viewOnce, pct, sending, status, lastTry, onSent)
    }
    // The counter, flag and status text are reset before each attempt, so the status line starts
    // at 0% with no old error.
    sending.value = true; pct.set(0); status.value = ""
    scope.launch {
        runCatching {
            // `pct` is passed into UploadProgress; the 100 ms loop in ChatScreen reads it to
            // update the shown percentage.
            Repo.uploadMedia(bytes, mime, name, UploadProgress(pct), conversationId, null, kind, durationMs, viewOnce.value)
        }.onSuccess {
            // Success clears the retry and turns off the view-once switch, so the next attachment
            // is a normal one unless the switch is set again.
            lastTry.value = null; viewOnce.value = false
            runCatching { Repo.syncMessagesExt(conversationId) }
            onSent()
        }.onFailure { status.value = it.message ?: "الرفع فشل" }
        // Runs after both outcomes, ending the progress display and letting the retry link appear.
        sending.value = false
    }
}

/** The picked file's own name, or null where the provider gives none. */
private fun displayName(ctx: Context, uri: Uri): String? = runCatching {
    // The cursor is closed by `use`. A null cursor, no first row or any exception yields null, and
    // the caller falls back to another name.
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
}.getOrNull()

@Composable
fun ChatScreen(convId: String, onBack: () -> Unit, onOpenInfo: () -> Unit, onArchive: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The full conversation list is collected so `conv` tracks title, kind and archive changes,
    // and so the forward sheet can list targets.
    val convs by remember { Repo.conversations() }.collectAsState(initial = emptyList())
    val conv = convs.firstOrNull { it.id == convId }
    // Keyed on `convId`, so switching conversations subscribes to the new conversation's messages.
    val rows by remember(convId) { Repo.messages(convId) }.collectAsState(initial = emptyList())
    // Call rows are not in the message flow; they are loaded separately by the call-phase effect
    // below.
    var calls by remember { mutableStateOf(emptyList<MessageEntity>()) }
    // ترتيب اليوم: باليوم، وجوّه اليوم بالتسلسل ثم الوقت (المعلّقة seq بتاعها الأكبر فبتيجي آخر).
    // المكالمة بتاخد seq آخر رسالة قبلها، فتيجي بين الرسايل في وقتها.
    val list = remember(rows, calls) {
        // Worked example: messages with seq 4 at 10:00 and seq 5 at 10:05, plus a call at 10:02.
        // The call gets seq 4 and sorts after message 4 by time, then before message 5. A call
        // older than every message gets seq 0. The day key divides epoch ms by one day, so days
        // split at UTC midnight.
        val timed = calls.map { c -> c.copy(seq = rows.filter { it.createdAt <= c.createdAt }.maxOfOrNull { it.seq } ?: 0) }
        (rows + timed).sortedWith(compareBy({ it.createdAt / 86_400_000L }, { it.seq }, { it.createdAt }))
    }
    val typing by Repo.typing.collectAsState()
    val callPhase = CallManager.state.collectAsState().value.phase
    // Assumed online until the DisposableEffect reads the real network state.
    val online = remember { mutableStateOf(true) }
    val viewer = remember { mutableStateOf<MediaSpec?>(null) }
    val stars = remember { mutableStateOf(Store.starred) }
    var text by remember { mutableStateOf("") }
    var replyTo by remember { mutableStateOf<MessageEntity?>(null) }
    var editing by remember { mutableStateOf<MessageEntity?>(null) }
    var picked by remember { mutableStateOf<MessageEntity?>(null) }
    var forwarding by remember { mutableStateOf<MessageEntity?>(null) }
    var panel by remember { mutableStateOf("") }
    val attach = remember { mutableStateOf(false) }
    val viewOnce = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recFile = remember { mutableStateOf<File?>(null) }
    val secs = remember { mutableStateOf(0) }
    val recording = remember { mutableStateOf(false) }
    // An AtomicInteger because the upload coroutine writes progress while the UI loop reads it.
    val pct = remember { AtomicInteger(0) }
    val sending = remember { mutableStateOf(false) }
    // Holds the closure that repeats the last failed upload, or null when there is nothing to
    // retry.
    val lastTry = remember { mutableStateOf<(() -> Unit)?>(null) }
    // A Compose-visible copy of `pct`, refreshed by the polling loop, so the status line
    // recomposes as the upload advances.
    var shownPct by remember { mutableStateOf(0) }
    val glass = remember { HazeState() }
    val listState = rememberLazyListState()
    val onSent: () -> Unit = { Sound.play("whoosh") }

    DisposableEffect(Unit) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // `activeNetwork` gives the starting value; the registered callback updates it afterwards.
        online.value = cm.activeNetwork != null
        val cb = OnlineCallback(online)
        cm.registerDefaultNetworkCallback(cb)
        // The result of NetworkCallbackDisposable, built from this scope, `cm` and `cb`, is what
        // the effect runs when the screen leaves.
        NetworkCallbackDisposable(this, cm, cb)
    }
    // A failed sync is swallowed; the screen shows whatever is already stored locally.
    LaunchedEffect(convId) { runCatching { Repo.syncMessagesExt(convId) } }
    // markRead and the call history do their requests on the calling thread.
    // A message that lands while the chat is open is read too; the call rows load again when a call ends.
    LaunchedEffect(convId, rows.lastOrNull()?.id) { if (rows.isNotEmpty()) withContext(Dispatchers.IO) { markRead(convId) } }
    LaunchedEffect(convId, callPhase == "idle") {
        // The key is the boolean, so this reruns when the phase enters or leaves "idle", but only
        // loads on entering it. A failed request leaves an empty call list.
        if (callPhase == "idle") calls = withContext(Dispatchers.IO) { runCatching { callMessages(convId) }.getOrDefault(emptyList()) }
    }
    // "on" again every 3 s while the text keeps changing, so the peer's header goes on showing it.
    var toldOn by remember { mutableStateOf(0L) }
    // Trace: "h" at 0 s sends "on"; "he" at 1 s is inside 3 s and is skipped; "hel" at 3.5 s sends
    // "on" again. Clearing the text sends "off" and resets `toldOn` to 0, so the next keystroke
    // sends "on" at once.
    LaunchedEffect(text) {
        val on = text.isNotBlank()
        if (on && System.currentTimeMillis() - toldOn < 3_000) return@LaunchedEffect
        toldOn = if (on) System.currentTimeMillis() else 0L
        Repo.tellTypingExt(convId, on)
    }
    // The peer's latest "on" shows for 6 s.
    val typingAt = typing[convId]
    var peerTyping by remember { mutableStateOf(false) }
    // Each new `typingAt` restarts the effect. The loop checks every 500 ms, so the indicator goes
    // off between 6 and 6.5 s after the peer's last signal.
    LaunchedEffect(typingAt) {
        peerTyping = typingAt != null
        while (typingAt != null && System.currentTimeMillis() < typingAt + 6_000) delay(500)
        peerTyping = false
    }
    // Keyed on the list size, so it scrolls to the end on first load and whenever a row is added
    // or removed. Edits or reactions that keep the size do not scroll.
    LaunchedEffect(list.size) { if (list.isNotEmpty()) listState.animateScrollToItem(list.size - 1) }
    // While recording, counts whole seconds for the status line.
    LaunchedEffect(recording.value) { while (recording.value) { delay(1000); secs.value++ } }
    // Copies `pct` into `shownPct` every 100 ms while an upload is running.
    LaunchedEffect(sending.value) { while (sending.value) { shownPct = pct.get(); delay(100) } }

    // A null uri (picker cancelled) does nothing. An unreadable stream returns before the attach
    // panel closes. The MIME type falls back to "application/octet-stream". The name falls back
    // from the display name to the last path segment, then to the kind.
    fun sendUri(uri: Uri?, kind: String) {
        if (uri == null) return
        val bytes = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return
        attach.value = false
        uploadAndSend(
            scope, convId, bytes, ctx.contentResolver.getType(uri) ?: "application/octet-stream",
            displayName(ctx, uri) ?: uri.lastPathSegment ?: kind, kind, 0, viewOnce, pct, sending, status, lastTry, onSent,
        )
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) {
            // The preview bitmap is compressed to JPEG at quality 88 and always sent as
            // "camera.jpg".
            val out = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            attach.value = false
            uploadAndSend(scope, convId, out.toByteArray(), "image/jpeg", "camera.jpg", "image", 0, viewOnce, pct, sending, status, lastTry, onSent)
        }
    }
    // Image and video use separate launchers so each result already knows its kind.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { sendUri(it, "image") }
    val video = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { sendUri(it, "video") }
    val audio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { sendUri(it, "audio") }
    val docs = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { sendUri(it, "file") }
    // Read once when first composed; `askMic` updates it after the permission prompt.
    var micOk by remember {
        mutableStateOf(ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micOk = it }

    // Trims the text, and does nothing if it is empty. `editing` and `replyTo` are captured before
    // the fields are cleared, so the coroutine uses the values from the moment of sending. An edit
    // goes through editMessage and a resync; a new message goes through QueueOutgoingMessage with
    // the replied-to message's seq. The sent sound plays right away, without waiting for either
    // path.
    fun send() {
        val t = text.trim()
        if (t.isEmpty()) return
        val e = editing
        val r = replyTo
        text = ""; editing = null; replyTo = null
        scope.launch(Dispatchers.IO) {
            if (e != null) runCatching { Repo.editMessageExt(e.id, t); Repo.syncMessagesExt(convId) }
            else if (conv != null) QueueOutgoingMessage(conv, t, r?.seq, ctx, online)(scope)
        }
        onSent()
    }

    Box(Modifier.fillMaxSize().background(NovaDark.Ground)) {
        // خلفية المحادثة: صورة من المعرض، أو داكنة سادة، أو الافتراضية بالنقوش.
        val wall = Walls.spec(convId)
        // The background is the haze source, so the sticker and emoji panels blur the wallpaper
        // behind them.
        Box(Modifier.matchParentSize().hazeSource(glass)) {
            when {
                wall == Walls.DARK -> {}
                // A value starting with "#" is parsed as a colour string; one starting with "/" is
                // an image file path.
                wall?.startsWith("#") == true -> Box(Modifier.matchParentSize().background(Color(android.graphics.Color.parseColor(wall))))
                wall?.startsWith("/") == true ->
                    AsyncImage(File(wall), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                else -> Canvas(Modifier.matchParentSize(), onDraw = DoodlesDrawer)
            }
        }
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // الهيدر: رجوع، العنوان (بيفتح البروفايل أو معلومات الجروب)، أزرار المكالمات.
            Row(
                Modifier.fillMaxWidth().background(NovaDark.Card).padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MIcon(Ico.Back, 24.dp, DInk, Modifier.clickable { onBack() })
                Spacer(Modifier.width(8.dp))
                // Tapping the title area calls `onOpenInfo`. The app shell decides between the
                // peer profile and group info.
                Column(Modifier.weight(1f).clickable { onOpenInfo() }) {
                    Text(conv?.title ?: "", color = DInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    val sub = when {
                        peerTyping -> "بيكتب…"
                        !online.value -> "مستني الشبكة…"
                        else -> null
                    }
                    if (sub != null) Text(sub, color = NovaDark.BlueLight, fontSize = 12.sp)
                }
                // Shown only once the conversation is loaded. Tapping passes the opposite of the
                // current archive state.
                if (conv != null) Text(
                    if (conv.archived) "إلغاء الأرشفة" else "أرشفة", Modifier.clickable { onArchive(!conv.archived) }.padding(end = 10.dp),
                    color = NovaDark.BlueLight, fontSize = 13.sp,
                )
                // Voice and video call buttons appear only for "direct" conversations.
                if (conv?.kind == "direct") {
                    MIcon(Ico.Call, 22.dp, DInk, Modifier.clickable { CallManager.place(ctx, convId, false, conv.title) })
                    Spacer(Modifier.width(14.dp))
                    MIcon(Ico.Video, 22.dp, DInk, Modifier.clickable { CallManager.place(ctx, convId, true, conv.title) })
                    Spacer(Modifier.width(6.dp))
                }
            }
            val reduce = reduceMotion()
            LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)) {
                // Rows are keyed by id, and LazyColumn requires unique keys, so message ids and
                // call ids must not collide. A long press anywhere on the row opens the message
                // menu for that entry.
                items(list.size, key = { list[it].id }) { i ->
                    Box(Modifier.fillMaxWidth().pointerInput(list[i].id) { detectTapGestures(onLongPress = { picked = list[i] }) }) {
                        ChatMessageItem(list, Store.myId, list, reduce, ctx, viewer, stars, i)
                    }
                }
            }
            // شريط الحالة: رفع، تسجيل، خطأ مع إعادة المحاولة.
            val line = when {
                // While recording, this shows the elapsed time. For example, 75 seconds shows as
                // "1:15".
                recording.value -> "● ${secs.value / 60}:${"%02d".format(secs.value % 60)}  اسحب بعيد للإلغاء"
                sending.value -> "بيرفع… $shownPct%"
                else -> status.value
            }
            if (line.isNotBlank()) Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)) {
                Text(line, color = DInk2, fontSize = 12.sp, modifier = Modifier.weight(1f))
                val retry = lastTry.value
                // Retry appears only when a failed upload left a closure and nothing is uploading.
                if (retry != null && !sending.value) Text("إعادة", Modifier.clickable(onClick = RetryAction(retry)), color = NovaDark.BlueLight, fontSize = 12.sp)
            }
            // `editing` takes precedence; the menu actions keep it and `replyTo` from being set
            // together.
            val quoted = editing ?: replyTo
            if (quoted != null) Row(
                Modifier.fillMaxWidth().background(NovaDark.Card).padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    (if (editing != null) "تعديل: " else "رد على ${quoted.senderName ?: ""}: ") + quoted.body,
                    color = DInk2, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f),
                )
                // Closing an edit also clears the prefilled text. Closing a reply keeps whatever
                // was typed.
                Text("✕", Modifier.clickable { if (editing != null) text = ""; editing = null; replyTo = null }, color = DInk2, fontSize = 14.sp)
            }
            if (attach.value) Row(
                Modifier.fillMaxWidth().background(NovaDark.Card).padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("كاميرا", Modifier.clickable(onClick = LaunchCameraAction(this, camera)), color = DInk, fontSize = 13.sp)
                Text("صورة", Modifier.clickable(onClick = PickImageAction(gallery)), color = DInk, fontSize = 13.sp)
                Text("فيديو", Modifier.clickable(onClick = PickVideoAction(video)), color = DInk, fontSize = 13.sp)
                Text("صوت", Modifier.clickable(onClick = PickAudioAction(audio)), color = DInk, fontSize = 13.sp)
                Text("ملف", Modifier.clickable(onClick = PickDocumentAction(docs)), color = DInk, fontSize = 13.sp)
                Text("استيكر", Modifier.clickable { attach.value = false; panel = "sticker" }, color = DInk, fontSize = 13.sp)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The switch applies to the next upload from any source and is turned off
                    // again after a successful upload.
                    Switch(viewOnce.value, ViewOnceToggle(viewOnce))
                    Text("مرة واحدة", color = DInk2, fontSize = 10.sp)
                }
            }
            // شريط الكتابة
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Opens the attach row of camera, pickers, sticker and the view-once switch.
                MIcon(Ico.Attach, 24.dp, DInk2, Modifier.clickable(onClick = PickOpenAction(attach)))
                Spacer(Modifier.width(6.dp))
                // Tapping again closes the emoji panel. Choosing a sticker from the attach row
                // switches the panel to stickers.
                MIcon(Ico.Emoji, 24.dp, if (panel == "emoji") NovaDark.BlueLight else DInk2,
                    Modifier.clickable { panel = if (panel == "emoji") "" else "emoji" })
                Spacer(Modifier.width(6.dp))
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(NovaDark.BubbleIn)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = DInk, fontSize = 15.sp),
                    cursorBrush = SolidColor(NovaDark.BlueLight),
                    decorationBox = { inner ->
                        if (text.isEmpty()) Text("رسالة", color = DInk2, fontSize = 15.sp)
                        inner()
                    },
                )
                Spacer(Modifier.width(6.dp))
                // While there is non-blank text the round button sends; otherwise it becomes the
                // voice-note button.
                if (text.isNotBlank()) {
                    Box(
                        Modifier.size(NovaDark.SendButton).clip(CircleShape).background(OutB).clickable { send() },
                        contentAlignment = Alignment.Center,
                    ) { MIcon(Ico.Send, 22.dp, Color.White) }
                } else {
                    // تسجيل صوتي: اضغط مطوّل وسيب للإرسال، واسحب بعيد للإلغاء.
                    val hold = remember(convId) {
                        // Remembered per `convId`, so `pointerInput(hold)` keeps the same handler
                        // across recompositions. It gets the same upload states as
                        // `uploadAndSend`, plus a callback that closes the attach row.
                        RecordHoldPointerHandler(
                            ctx, status, recorder, recFile, secs, recording, pct, scope, sending, lastTry,
                            convId, viewOnce, onSent, { attach.value = false },
                        )
                    }
                    // With mic permission, the hold gesture records. Without it, a tap asks for
                    // RECORD_AUDIO, and the gesture is only attached once `micOk` becomes true.
                    Box(
                        Modifier.size(NovaDark.SendButton).clip(CircleShape)
                            .background(if (recording.value) NovaDark.Danger else OutB)
                            .then(
                                if (micOk) Modifier.pointerInput(hold) { with(hold) { recordHold() } }
                                else Modifier.clickable { askMic.launch(Manifest.permission.RECORD_AUDIO) }
                            ),
                        contentAlignment = Alignment.Center,
                    ) { MIcon(Ico.Mic, 22.dp, Color.White) }
                }
            }
            // The picked emoji is appended to the end of the text, not at the cursor.
            if (panel == "emoji") EmojiPanel(glass) { text += it }
            if (panel == "sticker") StickerPanel(glass) { code ->
                panel = ""
                // The panel closes first. If the sticker bytes cannot be loaded, nothing is sent.
                StickerBytesLoader.load(ctx, code)?.let {
                    uploadAndSend(scope, convId, it, "image/webp", Stickers.fileName(code), "sticker", 0, viewOnce, pct, sending, status, lastTry, onSent)
                }
            }
        }
        // أوامر الرسالة بالضغط المطوّل: تفاعل، رد، تعديل، حذف، تحويل، نجمة.
        picked?.let { m ->
            val mine = m.senderId != null && m.senderId == Store.myId
            // Tapping the scrim outside the card closes the menu without acting.
            Column(
                Modifier.fillMaxSize().background(NovaDark.Scrim).clickable { picked = null },
                verticalArrangement = Arrangement.Bottom,
            ) {
                Column(Modifier.fillMaxWidth().background(NovaDark.Card).navigationBarsPadding().padding(16.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        listOf("👍", "❤", "😂", "😮", "😢", "🙏").forEach { e ->
                            Text(e, Modifier.clickable {
                                picked = null
                                // Tapping your current reaction sends null and removes it. Tapping
                                // another replaces it. The list is resynced afterwards.
                                scope.launch(Dispatchers.IO) { runCatching { react(m.id, if (m.myReaction == e) null else e); Repo.syncMessagesExt(convId) } }
                            }, fontSize = 24.sp)
                        }
                    }
                    Spacer(Modifier.size(12.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        Text("رد", Modifier.clickable { replyTo = m; editing = null; picked = null }, color = DInk, fontSize = 14.sp)
                        // Only your own text messages can be edited; the body is loaded into the
                        // input for changing.
                        if (mine && m.type == "text") Text("تعديل", Modifier.clickable {
                            editing = m; replyTo = null; text = m.body; picked = null
                        }, color = DInk, fontSize = 14.sp)
                        if (mine) Text("حذف", Modifier.clickable {
                            // Delete is offered only for your own messages and runs off the main
                            // thread.
                            picked = null; scope.launch(Dispatchers.IO) { deleteMessageJob(m) }
                        }, color = NovaDark.Danger, fontSize = 14.sp)
                        // Forward is offered only when the message has a body to send on.
                        if (m.body.isNotBlank()) Text("تحويل", Modifier.clickable { forwarding = m; picked = null }, color = DInk, fontSize = 14.sp)
                        val starred = m.id in stars.value
                        Text(if (starred) "شيل النجمة" else "نجمة", Modifier.clickable {
                            // The starred id set is written to Store at once, so it survives
                            // leaving the chat.
                            stars.value = if (starred) stars.value - m.id else stars.value + m.id
                            Store.starred = stars.value
                            picked = null
                        }, color = DInk, fontSize = 14.sp)
                    }
                }
            }
        }
        forwarding?.let { m ->
            Column(Modifier.fillMaxSize().background(NovaDark.Ground).statusBarsPadding()) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("تحويل إلى", color = DInk, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("إلغاء", Modifier.clickable { forwarding = null }, color = NovaDark.BlueLight, fontSize = 15.sp)
                }
                // Lists every conversation, including this one. Choosing one closes the sheet and
                // forwards on the IO dispatcher.
                LazyColumn(Modifier.fillMaxSize(), content = ForwardSheetItems(convs) { c ->
                    forwarding = null
                    scope.launch(Dispatchers.IO) { forwardMessage(c, m) }
                })
            }
        }
        viewer.value?.let { spec ->
            val scale = remember(spec) { mutableStateOf(1f) }
            // Zoom and pan are keyed on the spec, so opening another item starts at 1× with no
            // offset.
            val pan = remember(spec) { mutableStateOf(Offset.Zero) }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // Video plays in a VideoView with the token header and starts as soon as it is
                // created. Images take pinch and drag gestures through ZoomGesture and are drawn
                // through `graphicsLayer`.
                if (spec.kind == "video") AndroidView(
                    { VideoView(it).apply { setVideoURI(Uri.parse(spec.url), mapOf("Authorization" to "Bearer ${Store.token}")); start() } },
                    Modifier.fillMaxSize(),
                ) else AsyncImage(
                    spec.url, null, mediaLoader(ctx),
                    Modifier.fillMaxSize()
                        .pointerInput(spec) { detectTransformGestures(onGesture = ZoomGesture(scale, pan)) }
                        .graphicsLayer {
                            scaleX = scale.value; scaleY = scale.value
                            translationX = pan.value.x; translationY = pan.value.y
                        },
                    contentScale = ContentScale.Fit,
                )
                // Closing sets the viewer state to null, which removes the whole overlay.
                Text(
                    "✕", Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).clickable { viewer.value = null },
                    color = Color.White, fontSize = 22.sp,
                )
            }
        }
    }
}
