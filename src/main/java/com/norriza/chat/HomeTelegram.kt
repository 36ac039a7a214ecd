/*
 * Draws the chat home screen: a top bar with edit and compose buttons, a status strip, filter
 * chips, a pin-sorted conversation list, and a floating bottom tab bar with a search button.
 * Conversations arrive in items and user choices leave through the onOpen, onTab and onCompose
 * callbacks, while all screen state lives in remembered MutableState inside HomeScreen. Statuses
 * are fetched on an IO coroutine when the screen first composes and again each time the status
 * viewer closes. Search, the status viewer, the status composer and the selection action bar are
 * stacked in one Box and drawn over the list in that order. Each batch action copies the selected
 * ids, passes them with the selection state holders to a suspend helper, and then leaves selection
 * mode.
 */
package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private val clockFmt = SimpleDateFormat("H:mm", Locale.US)

// ── الشاشة الرئيسية بستايل Telegram ──────────────────
@Composable
fun HomeScreen(
    items: List<ConversationEntity>,
    onOpen: (ConversationEntity) -> Unit,
    onTab: (String) -> Unit,
    onCompose: () -> Unit,
    onStory: () -> Unit
) {
    // Colours follow the theme setting (App gives the night bit) and are chosen again on every recomposition.
    val dark = isSystemInDarkTheme()
    val bg = if (dark) Tg.bgDark else Tg.bgLight
    val ink = if (dark) Tg.inkDark else Tg.inkLight
    val sub = if (dark) Tg.subDark else Tg.subLight
    val timeInk = if (dark) Tg.timeDark else Tg.timeLight
    val line = if (dark) Tg.lineDark else Tg.lineLight
    val pill = if (dark) Tg.pillDark else Tg.pillLight
    // The accent blue is the only colour whose light value is not named with a Light suffix. Every
    // icon and label that marks a selected or active element uses it.
    val blue = if (dark) Tg.blueDark else Tg.blue

    // Holds one of the keys all, unread, direct, group, channel or bot. These are the same keys
    // the chips set and the shown block and empty-text block branch on, and any other value falls
    // to their else branches.
    var filter by remember { mutableStateOf("all") }
    // The MutableState object is kept next to the delegated var because the batch helpers further
    // down need the holder itself so they can change it. Both names read and write the same state.
    val selectingState = remember { mutableStateOf(false) }
    var selecting by selectingState
    val selectedState = remember { mutableStateOf(emptySet<String>()) }
    var selected by selectedState
    val scope = rememberCoroutineScope()
    // The raw holders for the own statuses, the other people and the composer flag are also passed
    // to publishStatusAndReload, which updates them from its own coroutine.
    val mineState = remember { mutableStateOf<JSONArray?>(null) }
    var mineStatuses by mineState
    val peopleState = remember { mutableStateOf<List<StatusPerson>>(emptyList()) }
    var people by peopleState
    var openPerson by remember { mutableStateOf<StatusPerson?>(null) }
    val composingState = remember { mutableStateOf(false) }
    var composing by composingState
    // Holds the error text that the composer shows. The composer's dismiss callback resets it to
    // null, so an old error does not come back the next time the composer opens.
    val statusErrorState = remember { mutableStateOf<String?>(null) }
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // Runs fetchStatuses on the IO dispatcher and writes both results into state. A failed fetch
    // sets mineStatuses to null and people to whatever StatusPerson.list returns for null, so it
    // replaces what was shown before.
    fun loadStatuses() {
        scope.launch(Dispatchers.IO) {
            val (mine, others) = fetchStatuses()
            mineStatuses = mine
            people = others
        }
    }

    // The Unit key runs this once when HomeScreen enters composition. The only later reload comes
    // from the status viewer's dismiss callback.
    LaunchedEffect(Unit) { loadStatuses() }

    // المثبّتة أولاً (الأحدث تثبيتاً فوق)، وبعدها الفلتر المختار من غير المؤرشفة.
    val shown = remember(items, filter) {
        // Sorting by a Boolean in descending order puts pinned rows first, and among them the
        // larger pinnedAt comes first. For example, pinned A with pinnedAt 5, pinned B with 9 and
        // unpinned C become B, A, C. The block reruns only when the items list or the filter
        // changes.
        val sorted = items.sortedWith(
            compareByDescending<ConversationEntity> { it.pinned }
                .thenByDescending { it.pinnedAt }
        )
        // Every branch drops archived rows, so none of the chips shows an archived conversation.
        when (filter) {
            "unread" -> sorted.filter { it.unread > 0 && !it.archived }
            "direct" -> sorted.filter { it.kind == "direct" && !it.archived }
            "group" -> sorted.filter { it.kind == "group" && !it.archived }
            "channel" -> sorted.filter { it.kind == "channel" && !it.archived }
            "bot" -> sorted.filter { it.kind == "bot" && !it.archived }
            else -> sorted.filter { !it.archived }
        }
    }

    // Children of this Box are drawn in order, so each overlay further down covers the ones before
    // it. The selection bar comes last so it can sit over the tab bar.
    Box(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // تحرير: لما يدوس بندخل وضع الاختيار، ولما يدوس تمام بنخرج منه.
                Box(
                    Modifier.size(54.dp, 40.dp).clip(RoundedCornerShape(20.dp))
                        .background(pill)
                        .clickable {
                            Sound.play("tap")
                            // Leaving selection mode also empties the set, so the next edit
                            // session starts with nothing checked.
                            if (selecting) {
                                selecting = false
                                selected = emptySet()
                            } else {
                                selecting = true
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (selecting) "تم" else "تحرير",
                        color = blue,
                        fontSize = 15.sp
                    )
                }
                Spacer(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "المحادثات",
                        color = ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(5.dp))
                    Text("★", color = blue, fontSize = 13.sp)
                }
                Spacer(Modifier.weight(1f))
                // كبسولة فيها زرين، والضغط على أي منهم بيفتح المحرر.
                Row(
                    Modifier.size(86.dp, 40.dp).clip(RoundedCornerShape(20.dp))
                        .background(pill),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    Text("⊕", Modifier.clickable { onCompose() }, color = ink, fontSize = 20.sp)
                    Text("✎", Modifier.clickable { onCompose() }, color = ink, fontSize = 18.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The arguments are positional: the own statuses, the people, the colours, a callback
            // that opens the composer, and a callback that opens one person's statuses.
            StatusStrip(
                mineStatuses, people, dark, ink, sub, blue,
                { composing = true },
                { person ->
                    openPerson = person
                    // كل حالة لسه متشافتش بتتعلّم إنها اتشافت
                    for (i in 0 until person.statuses.length()) {
                        // optJSONObject gives null for a missing or non-object entry, and
                        // optString gives an empty string when there is no id. Both cases are
                        // skipped, so only real unviewed ids are sent, each in its own coroutine.
                        val st = person.statuses.optJSONObject(i)
                        if (st != null && !st.optBoolean("viewed", false)) {
                            val id = st.optString("id")
                            if (id.isNotBlank()) scope.launch { markStatusViewed(id) }
                        }
                    }
                }
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .height(38.5.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(pill)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Counted over all items, not the shown list, so the badge stays the same
                // whichever chip is active.
                val unreadCount = items.count { it.unread > 0 && !it.archived }
                // Each entry is a pair of the filter key and label, paired again with a badge
                // count. Every chip except unread passes 0, which hides its badge.
                val chips = listOf(
                    ("all" to "الكل") to 0,
                    ("unread" to "غير مقروءة") to unreadCount,
                    ("direct" to "شخصية") to 0,
                    ("group" to "مجموعات") to 0,
                    ("channel" to "قنوات") to 0,
                    ("bot" to "بوتات") to 0
                )
                for (chip in chips) {
                    val key = chip.first.first
                    val label = chip.first.second
                    val count = chip.second
                    val on = filter == key
                    // تبويب كبسولة: اللي مختار بخلفية، والباقي شفاف.
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(15.5.dp))
                            .background(if (on) (if (dark) Tg.bgDark else Tg.chipIdleLight) else Color.Transparent)
                            .clickable { Sound.play("tap"); filter = key }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            label,
                            color = if (on) ink else sub,
                            fontSize = 14.sp,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal
                        )
                        if (count > 0) {
                            Spacer(Modifier.width(5.dp))
                            // العداد دايري فيه رقم أبيض زي تليجرام.
                            Box(
                                Modifier.size(20.dp).clip(CircleShape).background(Tg.badgeGrey),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    count.toString(),
                                    color = Color.White,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The message appears above the LazyColumn, which is still composed and simply has no
            // rows.
            if (shown.isEmpty()) {
                val msg = when (filter) {
                    "unread" -> "مفيش محادثات غير مقروءة."
                    "group" -> "مفيش مجموعات لسه."
                    "channel" -> "مفيش قنوات لسه."
                    "bot" -> "مفيش بوتات لسه."
                    "direct" -> "مفيش محادثات شخصية لسه."
                    else -> "مفيش محادثات لسه."
                }
                Text(
                    msg,
                    Modifier.padding(20.dp, 24.dp),
                    sub,
                    fontSize = 14.sp
                )
            }
            // The bottom padding lets the last rows scroll up clear of the floating tab bar, which
            // overlaps the list.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 132.dp)
            ) {
                // Keying by id keeps each row's state with its conversation when the sort order
                // changes. LazyColumn throws if two items share an id.
                items(shown, key = { it.id }) { c ->
                    val checked = c.id in selected
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable {
                                if (selecting) {
                                    // checked is read when the row composes, and each toggle
                                    // builds a new Set. Assigning a new Set triggers
                                    // recomposition, while changing the old one in place would
                                    // not.
                                    selected = if (checked) selected - c.id else selected + c.id
                                } else {
                                    onOpen(c)
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (selecting) {
                            // The hollow or filled circle is the only sign a row is selected, and
                            // it appears only in selection mode.
                            Text(if (checked) "●" else "○", color = if (checked) blue else sub, fontSize = 18.sp)
                            Spacer(Modifier.width(10.dp))
                        }
                        Column(Modifier.weight(1f)) {
                            Text(c.title, color = ink, fontSize = 16.sp, maxLines = 1)
                            Text(c.lastBody ?: "", color = sub, fontSize = 14.sp, maxLines = 1)
                        }
                        // Only a positive unread count is shown, in the time colour.
                        if (c.unread > 0) {
                            Text(c.unread.toString(), color = timeInk, fontSize = 12.sp)
                        }
                    }
                    Box(Modifier.fillMaxWidth().height(0.5.dp).background(line))
                }
            }
        }
        // شريط التنقل السفلي + زر البحث جنبه
        Row(
            Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 26.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The alpha byte F2 leaves the tab bar slightly translucent over the list. The
            // selection bar that replaces it uses FF and is fully opaque.
            Row(
                Modifier.weight(1f).height(53.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color(if (dark) 0xF225313C else 0xF2F2F2F2))
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                listOf(
                    Triple("contacts", "جهات الاتصال", Ico.Person),
                    Triple("statuses", "الحالة", Ico.Status),
                    Triple("chats", "المحادثات", Ico.Chat),
                    Triple("settings", "الحساب", Ico.Settings)
                ).forEach { tabItem ->
                    val sel = tabItem.first == "chats"
                    Column(
                        Modifier.size(65.dp, 51.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                if (sel) (if (dark) Tg.pillDark else Tg.pillLight)
                                else Color.Transparent
                            )
                            .clickable { Sound.play("tap"); onTab(tabItem.first) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each icon and label switch to blue together only for the highlighted
                        // tab.
                        MIcon(tabItem.third, 22.dp, if (sel) blue else sub)
                        Text(
                            tabItem.second,
                            color = if (sel) blue else sub,
                            fontSize = 10.sp,
                            maxLines = 1
                        )
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier.size(60.dp).clip(CircleShape)
                    .background(Color(if (dark) 0xF225313C else 0xF2F2F2F2))
                    .clickable { Sound.play("tap"); searchOpen = true },
                contentAlignment = Alignment.Center
            ) { MIcon(Ico.Search, 24.dp, sub) }
        }
        // البحث بيغطي الشاشة كلها ويفلتر بالعنوان أو آخر رسالة.
        if (searchOpen) {
            // Recomputed on every recomposition while search is open. A blank query matches
            // nothing because the && stops early. Matching ignores case and includes archived
            // conversations, so "ali" matches the title "Alice".
            val hits = items.filter {
                query.isNotBlank() &&
                    (it.title.contains(query, true) || (it.lastBody ?: "").contains(query, true))
            }
            // Drawn with the screen background and at full size, so it hides the list and tab bar
            // behind it.
            Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The hint is drawn before inner() so it sits under the typed text, and it
                    // shows only while the query is empty.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f).height(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (dark) Tg.pillDark else Tg.pillLight)
                            .padding(12.dp, 8.dp),
                        textStyle = TextStyle(color = ink, fontSize = 16.sp),
                        singleLine = true,
                        decorationBox = { inner ->
                            if (query.isEmpty()) {
                                Text("بحث", color = sub, fontSize = 16.sp)
                            }
                            inner()
                        }
                    )
                    Spacer(Modifier.width(10.dp))
                    // Cancel also clears the query, so the next search opens blank.
                    Text(
                        "إلغاء",
                        Modifier.clickable { searchOpen = false; query = "" },
                        color = blue,
                        fontSize = 15.sp
                    )
                }
                // A blank query shows the hint and no results, and a query with no match shows the
                // no-result text. The LazyColumn below is composed in both cases.
                if (query.isBlank()) {
                    Text(
                        "اكتب اسم أو كلمة من آخر رسالة.",
                        Modifier.padding(20.dp),
                        color = sub,
                        fontSize = 13.sp
                    )
                } else if (hits.isEmpty()) {
                    Text(
                        "مفيش نتيجة للبحث.",
                        Modifier.padding(20.dp),
                        color = sub,
                        fontSize = 13.sp
                    )
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(hits, key = { it.id }) { c ->
                        Column(
                            Modifier.fillMaxWidth()
                                .clickable {
                                    // Closing the overlay and clearing the query before onOpen
                                    // means that returning to this screen shows the list, not the
                                    // old search.
                                    searchOpen = false
                                    query = ""
                                    onOpen(c)
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        ) {
                            Text(c.title, color = ink, fontSize = 16.sp, maxLines = 1)
                            Text(c.lastBody ?: "", color = sub, fontSize = 14.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
        // Copied to a local val because a delegated var cannot be smart-cast to non-null.
        val viewerPerson = openPerson
        if (viewerPerson != null) {
            // Closing the viewer clears openPerson and reloads the feed, so the viewed marks set
            // while it was open appear in the strip.
            StatusViewer(
                viewerPerson,
                { openPerson = null; loadStatuses() },
                { id -> scope.launch { markStatusViewed(id) } }
            )
        }
        if (composing) {
            // The first callback closes the composer and clears its error. The second publishes on
            // the IO dispatcher, and the third is the current error text.
            StatusComposer(
                { composing = false; statusErrorState.value = null },
                { text ->
                    scope.launch(Dispatchers.IO) {
                        // The composer stays open until publishing returns, and only then is the
                        // strip reloaded.
                        publishStatusAndReload(text, composingState, scope, mineState, peopleState, statusErrorState)
                    }
                },
                statusErrorState.value,
            )
        }
        // شريط أوامر الاختيار بيغطي شريط التنقل وقت التحرير.
        if (selecting) {
            // Same place and shape as the tab bar, and because it is drawn after it, this bar
            // covers it for as long as selection mode lasts.
            Row(
                Modifier.align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 26.dp)
                    .height(53.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color(if (dark) 0xFF25313C else 0xFFF2F2F2))
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Counts every selected id, including rows that the current chip hides.
                Text("${selected.size} محدد", color = sub, fontSize = 13.sp)
                Text(
                    "أرشفة",
                    Modifier.clickable {
                        if (selected.isNotEmpty()) {
                            // The ids are copied before launching, so taps during the call do not
                            // change the batch. The selection is cleared only after archiveSelected
                            // returns.
                            val ids = selected.toList()
                            scope.launch {
                                // archiveSelected also receives the selection holders. The two
                                // assignments after it leave selection mode no matter what the
                                // helper did with them.
                                archiveSelected(ids, selectingState, selectedState)
                                selecting = false
                                selected = emptySet()
                            }
                        }
                    },
                    color = if (selected.isEmpty()) sub else blue,
                    fontSize = 14.sp
                )
                // لو كل المختار مثبّت الزر بيلغي التثبيت، غير كده بيثبّت.
                // Judged from every selected row, those a chip hides included; the click acts on
                // the same value the label shows.
                val allPinned = selected.isNotEmpty() && items.filter { selected.contains(it.id) }.all { it.pinned }
                // For example, if every selected row is pinned the label offers to unpin, and if
                // any selected row is unpinned it offers to pin.
                val pinLabel =
                    if (allPinned) {
                        "إلغاء التثبيت"
                    } else {
                        "تثبيت"
                    }
                Text(
                    pinLabel,
                    Modifier.clickable {
                        if (selected.isNotEmpty()) {
                            // The ids are copied here for the same reason as in the archive
                            // action.
                            val ids = selected.toList()
                            // If two of three selected rows are pinned, toPin is true and all
                            // three are sent to be pinned.
                            val toPin = !allPinned
                            scope.launch {
                                // The direction is fixed before the coroutine starts, so a change
                                // in the selection during the call does not change what is sent.
                                pinSelected(ids, toPin, selectingState, selectedState)
                                selecting = false
                                selected = emptySet()
                            }
                        }
                    },
                    color = if (selected.isEmpty()) sub else blue,
                    fontSize = 14.sp
                )
                // Drawn in red only when something is selected, and grey otherwise like the other
                // actions.
                Text(
                    "حذف",
                    Modifier.clickable {
                        if (selected.isNotEmpty()) {
                            val ids = selected.toList()
                            scope.launch {
                                // Selection mode ends only after deleteSelected returns. The list
                                // changes only when the caller supplies new items.
                                deleteSelected(ids, selectingState, selectedState)
                                selecting = false
                                selected = emptySet()
                            }
                        }
                    },
                    color = if (selected.isEmpty()) sub else Color(0xFFE5484D),
                    fontSize = 14.sp
                )
                Text(
                    "تعليم كمقروء",
                    Modifier.clickable {
                        if (selected.isNotEmpty()) {
                            val ids = selected.toList()
                            scope.launch {
                                // The same copy, call and reset sequence as the other three
                                // actions, with markSelectedRead as the helper.
                                markSelectedRead(ids, selectingState, selectedState)
                                selecting = false
                                selected = emptySet()
                            }
                        }
                    },
                    color = if (selected.isEmpty()) sub else blue,
                    fontSize = 14.sp
                )
            }
        }
    }
}

private var filter by androidx.compose.runtime.mutableStateOf("all")
private var selecting by androidx.compose.runtime.mutableStateOf(false)
private var selected by androidx.compose.runtime.mutableStateOf<Set<String>>(emptySet())
private var mineStatuses by androidx.compose.runtime.mutableStateOf<JSONArray?>(null)
private var people by androidx.compose.runtime.mutableStateOf<List<StatusPerson>>(emptyList())
private var openPerson by androidx.compose.runtime.mutableStateOf<StatusPerson?>(null)
private var composing by androidx.compose.runtime.mutableStateOf(false)
private var searchOpen by androidx.compose.runtime.mutableStateOf(false)
private var query by androidx.compose.runtime.mutableStateOf("")

// Fetches the status feed and fills the own statuses and the other people's list; a failed fetch is ignored.
internal fun loadStatuses(scope: CoroutineScope, mineStatuses: MutableState<JSONArray?>, people: MutableState<List<StatusPerson>>) {
    // Unlike the local loadStatuses in HomeScreen, a failed statusFeed call here leaves both
    // holders unchanged, because only onSuccess writes to them.
    scope.launch(Dispatchers.IO) {
        runCatching { statusFeed() }.onSuccess { out ->
            mineStatuses.value = out.optJSONArray("mine")
            // A missing or non-array entry under mine or others comes back as null from
            // optJSONArray. mine is stored as null, and others passes null into StatusPerson.list.
            people.value = StatusPerson.list(out.optJSONArray("others"))
        }
    }
}

/** The feed's own statuses and the other people; a failed fetch gives neither. */
internal suspend fun fetchStatuses(): Pair<JSONArray?, List<StatusPerson>> =
    runCatching { statusFeed() }.getOrNull().let { out -> out?.optJSONArray("mine") to StatusPerson.list(out?.optJSONArray("others")) }
