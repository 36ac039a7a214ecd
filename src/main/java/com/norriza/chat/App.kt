/*
 * Builds the whole app from a few remembered states. `splash`, `welcomed` and `signedIn` choose
 * the gate screen. After that, `open`, `info` and `tab` choose between the conversation info
 * pages, the chat and the home tabs. One conversation-list flow from Repo feeds both the home list
 * and the refreshed copy of the open conversation. The join dialog's four MutableStates are owned
 * here, so the invite effect and the dialog share them. Setting `signedIn` starts the socket and
 * the incoming-call watch, and `signOut` resets navigation before clearing it.
 */
package com.norriza.chat

import android.content.res.Configuration
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Root of the app: splash, the onboarding once, then sign-in or the home with its tabs, the open
 *  conversation and its info page. The join dialog, the call screen and the crash card sit on top. */
@Composable
fun App() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The splash starts true and is cleared once by the 1200 ms effect below, so every cold start
    // shows it for that long before any gate is chosen.
    var splash by remember { mutableStateOf(true) }
    // `welcomed` and `signedIn` are read from Store only on first composition. After that they
    // change only through the setters in this function.
    var welcomed by remember { mutableStateOf(Store.welcomed) }
    var signedIn by remember { mutableStateOf(Store.token != null) }
    var tab by remember { mutableStateOf("chats") }
    // Held as a MutableState object rather than a delegated var, so OpenNovaFatherAction can set
    // the open conversation from outside this function.
    val open = remember { mutableStateOf<ConversationEntity?>(null) }
    var info by remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    val invite = remember { mutableStateOf("") }
    val handle = remember { mutableStateOf("") }
    val joinNote = remember { mutableStateOf<String?>(null) }
    val hazeState = remember { HazeState() }
    // `remember` keeps one flow across recompositions. The list is empty until the first emission,
    // so `conv` below falls back to the tapped entity until then.
    val items by remember { Repo.conversations() }.collectAsState(initial = emptyList())

    LaunchedEffect(Unit) { delay(1200); splash = false }
    // The socket and the incoming-call watch run while signed in; signOut stops both.
    LaunchedEffect(signedIn) {
        // When `signedIn` turns false the effect restarts and returns at once; stopping the socket
        // and the call watch is left to `signOut`.
        if (!signedIn) return@LaunchedEffect
        Repo.startSocket(scope)
        CallManager.watchIncoming(ctx)
        // A failed sync is swallowed, and the list keeps whatever Repo already holds.
        runCatching { Repo.syncConversations() }
    }
    // An invite link taken by MainActivity opens the join dialog, once signed in.
    LifecycleResumeEffect(signedIn) {
        // This runs on each resume and whenever `signedIn` changes. A link that arrives while
        // signed out therefore waits in Store until sign-in.
        val code = Store.pendingInvite
        if (signedIn && code != null) {
            // The code is cleared before the dialog opens, so a later resume does not reopen it
            // with the same code. The handle and the old note are reset for a fresh start.
            Store.pendingInvite = null
            invite.value = code; handle.value = ""; joinNote.value = null; asking.value = true
        }
        // Nothing needs undoing on pause, but the block must still end with an `onPauseOrDispose`
        // result.
        onPauseOrDispose { }
    }

    // The order is: stop the call watch, log out, reset navigation, then set `signedIn = false`,
    // which switches the gate to the auth flow.
    fun signOut() {
        CallManager.stopWatching()
        Repo.logout(scope)
        // Resetting `open`, `info` and `tab` makes the next sign-in land on the chats tab, not on
        // a stale conversation.
        open.value = null; info = false; tab = "chats"
        signedIn = false
    }

    // The open conversation as last synced, so mute/block show their new state.
    val conv = open.value?.let { o -> items.firstOrNull { it.id == o.id } ?: o }
    // Back is handled here only when there is somewhere inside the app to go. With the info page
    // open it closes info; with a chat open it closes the chat; on any other tab it returns to
    // chats. On the chats tab with nothing open, the system handles Back.
    BackHandler(enabled = signedIn && (conv != null || tab != "chats")) {
        when {
            conv != null && info -> info = false
            conv != null -> open.value = null
            else -> tab = "chats"
        }
    }

    // The theme setting gives the night bit that isSystemInDarkTheme() reads; "system" keeps the phone's.
    val base = LocalConfiguration.current; val theme = Store.theme
    // `Configuration(base)` works on a copy, leaving the platform's object untouched. For example,
    // theme "dark" clears the night bits and sets UI_MODE_NIGHT_YES, and "light" sets
    // UI_MODE_NIGHT_NO.
    val conf = remember(base, theme) { Configuration(base).apply {
        if (theme != "system") uiMode = (uiMode and UI_MODE_NIGHT_MASK.inv()) or (if (theme == "dark") UI_MODE_NIGHT_YES else UI_MODE_NIGHT_NO)
    } }
    CompositionLocalProvider(LocalConfiguration provides conf) { Box(Modifier.fillMaxSize()) {
        // The first matching branch wins. The splash hides everything, and the info pages take
        // precedence over the chat only while `info` is true.
        when {
            splash -> NovaSplash()
            !signedIn && !welcomed -> WelcomeScreen { Store.welcomed = true; welcomed = true }
            !signedIn -> AuthFlow { signedIn = true }
            // Only "group" and "channel" kinds get GroupInfoScreen. Every other kind with `info`
            // set falls through to the peer profile.
            conv != null && info && (conv.kind == "group" || conv.kind == "channel") -> GroupInfoScreen(
                convId = conv.id,
                fallbackTitle = conv.title,
                onBack = { info = false },
                onLeft = { info = false; open.value = null; scope.launch { runCatching { Repo.syncConversations() } } },
                onTitleChanged = { scope.launch { runCatching { Repo.syncConversations() } } },
            )
            // Mute, block and unblock each launch a sync action in this scope. Block and unblock
            // do nothing when the conversation has no `peerId`.
            conv != null && info -> PeerProfileScreen(
                name = conv.title, username = conv.peerUsername, verified = conv.peerVerified,
                badge = Badge.of(conv.peerBadgeText, conv.peerBadgeEmoji),
                convId = conv.id, blocked = conv.peerBlocked, muted = conv.muted,
                onMute = { m -> scope.launch { MuteConversationAndSync(conv, m)(this) } },
                onBlock = { conv.peerId?.let { pid -> scope.launch { BlockPeerAndSync(pid)(this) } } },
                onUnblock = { conv.peerId?.let { pid -> scope.launch { UnblockPeerAndSync(pid)(this) } } },
                onBack = { info = false },
            )
            conv != null -> ChatScreen(
                conv.id, onBack = { open.value = null }, onOpenInfo = { info = true },
                onArchive = { a -> scope.launch { ArchiveConversationAndSync(conv, a)(this) } },
            )
            // Any tab other than "settings" renders HomeScreen. Picking "contacts" there opens the
            // join dialog instead of switching tabs.
            tab == "settings" -> SettingsTab(
                hazeState,
                onSignOut = { signOut() },
                onOpenNovaFather = OpenNovaFatherAction(scope, open),
            )
            // "statuses" stays here: the status strip, viewer and composer live on the home.
            else -> HomeScreen(
                items,
                onOpen = { open.value = it; info = false },
                onTab = { t -> if (t == "contacts") asking.value = true else tab = t },
                onCompose = { asking.value = true },
                onStory = {},
            )
        }
        // These three come after the `when` inside the same Box, so they draw above whichever
        // screen is shown.
        if (asking.value) JoinDialog(scope, invite, handle, asking, joinNote)
        CallScreen()
        CrashCard()
    } }
}

/** Start a chat: an invite link or code joins a group, otherwise an @handle starts a DM. */
@Composable
private fun JoinDialog(
    scope: CoroutineScope,
    invite: MutableState<String>,
    handle: MutableState<String>,
    asking: MutableState<Boolean>,
    joinNote: MutableState<String?>,
) {
    // Tapping outside and the cancel button both close through AppShellCloseAsking(asking). The
    // confirm button hands all four states to AppShellJoinAction.
    AlertDialog(
        onDismissRequest = AppShellCloseAsking(asking),
        containerColor = novaSurface,
        title = { Text("محادثة جديدة", color = novaInk) },
        text = {
            Column {
                // `ltr` keeps links, codes and handles reading left to right inside the
                // right-to-left layout.
                AuthField("رابط الدعوة أو الكود", invite.value, AppShellInviteChanged(invite), ltr = true)
                Spacer(Modifier.height(12.dp))
                AuthField("أو اسم المستخدم", handle.value, AppShellHandleChanged(handle), leading = "@", ltr = true)
                // The note appears under the fields only while `joinNote` is non-null.
                joinNote.value?.let { AuthError(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = AppShellJoinAction(scope, invite, handle, asking, joinNote)) {
                Text("متابعة", color = novaAccent)
            }
        },
        dismissButton = {
            TextButton(onClick = AppShellCloseAsking(asking)) { Text("إلغاء", color = novaInk2) }
        },
    )
}
