/*
 * Shows the plans screen. PlansScreen loads the plan list and the current plan id once, falling
 * back to the user record when the plans reply names no current plan, then lists each plan,
 * highlighting the user's own and filtering benefit lines through Plans.deliveredByApp. Above the
 * list, TrialCard shows one of three free-month states, built from app config and the user's trial
 * timestamps. Starting the trial runs click, busy = true, the busy-keyed effect calling
 * Repo.startTrial, then busy = false; if the reply has no end date, bumping reload refetches the
 * user.
 */
package com.norriza.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Case-insensitive substring filter used by PlansScreen: a benefit line such as "Weekly
 * Scheduling" contains "schedul", so deliveredByApp returns false and the line is hidden.
 */
object Plans {

    /** أجزاء كلمات تدلّ على خطط لم تُبنَ بعد؛ الجزء يلتقط كلّ صيغ الكلمة. */
    private val notYet = listOf(
        "جدول", "schedul",
        "تحليل", "analytic",
        "زيار", "visit",
    )

    /** صحيح إن لم يذكر السطر أيّاً من هذه الخطط، دون اعتبار لحالة الأحرف. */
    fun deliveredByApp(line: String): Boolean = notYet.none { line.contains(it, ignoreCase = true) }
}

/**
 * The when below checks note first, so a failed plan request shows its message instead of the
 * loading text.
 */
@Composable
fun PlansScreen(onBack: () -> Unit) {
    // null means still loading; an empty array means the reply had no "plans" array or an empty
    // one.
    var plans by remember { mutableStateOf<JSONArray?>(null) }
    // Plan id to highlight, compared with each plan's id, or its code when the id is blank; null
    // highlights nothing.
    var current by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once while the screen stays composed; the two try blocks are
    // separate so a failed plan request still lets the user lookup fill current.
    LaunchedEffect(Unit) {
        try {
            val o = Repo.plans()
            plans = o.optJSONArray("plans") ?: JSONArray()
            // Use current first, then plan.id. A null or blank value becomes null so the fallbacks
            // below still get tried.
            current = o.optString("current").takeIf { it.isNotBlank() && !o.isNull("current") }
                ?: o.optJSONObject("plan")?.let { p -> p.optString("id").takeIf { it.isNotBlank() && !p.isNull("id") } }
        } catch (e: Throwable) {
            // Uses the exception message when it has one, otherwise the fixed fallback text.
            note = e.message ?: "معرفناش نجيب الخطط."
        }
        // لو السيرفر مرجعش الخطة الحالية، ناخدها من بيانات المستخدم.
        try {
            // This lookup always runs but only writes current when the plans reply gave none; a
            // missing user object leaves current null.
            val u = Repo.me().optJSONObject("user")
            val sub = u?.optJSONObject("plan")
            if (current == null) {
                // optString turns a JSON null into the text "null", which passes isNotBlank, so
                // isNull is checked too; {"id": null} would otherwise highlight a plan with id
                // "null". plan.id is preferred over plain plan_id.
                current = sub?.optString("id")?.takeIf { it.isNotBlank() && !sub.isNull("id") }
                    ?: u?.optString("plan_id")?.takeIf { it.isNotBlank() && !u.isNull("plan_id") }
            }
        } catch (_: Throwable) {}
    }

    SubScreen("الخطط", onBack) {
        // While plans is still null, paidPlanName returns null and the card title carries no plan
        // name.
        TrialCard(paidPlanName(plans))
        Text(
            "الخطة بتتحدد من لوحة الأدمن. Nova مش بتاخد كروت ولا فيه دفع في التطبيق.",
            Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = novaInk2, fontSize = 12.5.sp
        )
        // Copied into a local so the when branches can smart-cast it; a delegated state property
        // cannot be smart-cast.
        val list = plans
        when {
            note != null -> Text(note ?: "", Modifier.padding(20.dp), color = Color(0xFFB3261E), fontSize = 12.5.sp)
            list == null -> Text("بنجيب الخطط…", Modifier.padding(20.dp), color = novaInk2, fontSize = 13.sp)
            list.length() == 0 -> Text("مفيش خطط على السيرفر لسه.", Modifier.padding(20.dp), color = novaInk2, fontSize = 13.sp)
            else -> Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // Entries that are not JSON objects are skipped without a placeholder.
                for (i in 0 until list.length()) {
                    val p = list.optJSONObject(i) ?: continue
                    // Falls back from id to code, and the name falls back to that pid:
                    // {"code":"pro"} shows as "pro" and can still match current.
                    val pid = p.optString("id").ifBlank { p.optString("code") }
                    val name = p.optString("name").ifBlank { pid }
                    // The isNotBlank check keeps a plan with neither id nor code from matching a
                    // blank current.
                    val yours = pid.isNotBlank() && pid == current
                    Column(
                        Modifier.fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .background(if (yours) novaBlue.copy(alpha = 0.12f) else NovaDark.Card, RoundedCornerShape(19.dp))
                            .padding(16.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(name, color = novaInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            if (yours) {
                                Spacer(Modifier.padding(horizontal = 4.dp))
                                Text("خطتك", color = novaBlue, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Spacer(Modifier.weight(1f))
                            // Shown as the server sends it, falling back to price_label; unlike
                            // paidPlanName, no number is parsed here.
                            val price = p.optString("price").ifBlank { p.optString("price_label") }
                            if (price.isNotBlank()) {
                                Text(price, color = novaInk2, fontSize = 13.sp)
                            }
                        }
                        // features is read only when benefits is missing or not an array.
                        val benefits = p.optJSONArray("benefits") ?: p.optJSONArray("features")
                        if (benefits != null) {
                            Spacer(Modifier.height(8.dp))
                            for (b in 0 until benefits.length()) {
                                // نعرض بس المزايا اللي التطبيق فعلا
                                // بينفذها.
                                val raw = benefits.optString(b)
                                // Blank lines and lines naming a not-yet-built plan are dropped,
                                // so a plan can end up with no visible benefits.
                                if (raw.isNotBlank() && Plans.deliveredByApp(raw)) {
                                    Text("· $raw", color = novaInk2, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 1.dp))
                                }
                            }
                        }
                    }
                }
                // Shown after the list whether or not any line was hidden.
                Text(
                    "الميزات اللي التطبيق لسه مش بينفذها مش معروضة هنا.",
                    Modifier.padding(vertical = 12.dp),
                    color = novaInk2, fontSize = 11.5.sp
                )
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

// اسم أول خطة مدفوعة (price_usd > 0) في القايمة، عشان نعرضه في
// كرت الشهر المجاني.
private fun paidPlanName(plans: JSONArray?): String? {
    // Returns null before plans have loaded, so the trial card's plain title is used.
    if (plans == null) return null
    for (i in 0 until plans.length()) {
        val p = plans.optJSONObject(i) ?: continue
        // A missing or non-numeric price_usd counts as 0.0 (free);
        // [{"price_usd":0},{"name":"Pro","price_usd":4.99}] gives "Pro".
        if (p.optDouble("price_usd", 0.0) > 0.0) {
            val name = p.optString("name").ifBlank { p.optString("id") }
            // Returns null when the first paid plan has neither name nor id, without going on to
            // later paid plans.
            return name.ifBlank { null }
        }
    }
    return null
}

// بنقرا بداية ونهاية التجربة (ms) من user - بنسيبهم 0 لو مفيش.
private fun trialDates(me: JSONObject): Pair<Long, Long> {
    // Accepts either a reply wrapping the user under "user" or a bare user object.
    val u = me.optJSONObject("user") ?: me
    fun read(key: String): Long {
        // isNull is also true for a missing key, so missing, null and non-numeric values all read
        // as 0.
        return if (!u.isNull(key)) u.optLong(key, 0L) else 0L
    }
    return Pair(read("trial_started_at"), read("trial_ends_at"))
}

private fun dateOf(ms: Long): String {
    // A zero date renders as an empty string, so a message can show a blank date.
    if (ms <= 0L) return ""
    // Formatted in an Arabic locale and the device's default time zone.
    return SimpleDateFormat("d MMM yyyy", Locale("ar")).format(Date(ms))
}

@Composable
private fun TrialCard(paidName: String?) {
    // Milliseconds in one day: 86,400,000.
    val day = 24L * 60 * 60 * 1000
    // These defaults (shown, 30 days) hold until the config arrives or when the request fails.
    var enabled by remember { mutableStateOf(true) }
    var days by remember { mutableStateOf(30) }
    var started by remember { mutableStateOf(0L) }
    var ends by remember { mutableStateOf(0L) }
    var busy by remember { mutableStateOf(false) }
    var cardNote by remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the LaunchedEffect keyed on it, refetching config and trial
    // dates.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        try {
            val ac = Repo.appConfig().optJSONObject("free_month")
            if (ac != null) {
                // Fields change only when a free_month object exists; missing fields inside it
                // fall back to true and 30.
                enabled = ac.optBoolean("enabled", true)
                days = ac.optInt("days", 30)
            }
        } catch (_: Throwable) {}
        try {
            val d = trialDates(Repo.me())
            started = d.first
            ends = d.second
        } catch (_: Throwable) {}
    }

    // Returning here also leaves the busy-keyed effect below uncomposed while the card is
    // disabled.
    if (!enabled) return
    val now = System.currentTimeMillis()
    // ends of 0 (unknown) is never active; now is read only when the card recomposes.
    val trialActive = ends > now
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(novaBlue.copy(alpha = 0.10f), RoundedCornerShape(19.dp))
            .padding(16.dp)
    ) {
        val tag = paidName?.let { "شهر مجاني على خطة $it" } ?: "شهر مجاني"
        when {
            trialActive -> {
                // Whole days left, rounded up: 36 hours remaining gives 1 + 1 = 2, and 1 ms
                // remaining gives 0 + 1 = 1.
                val left = ((ends - now) / day).toInt() + 1
                Text(tag, color = novaInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "التجربة شغالة على حسابك، باقي $left يوم، لحد ${dateOf(ends)}. " +
                        "مفيش كارت ومفيش دفع في الآخر.",
                    color = novaInk2, fontSize = 12.5.sp, lineHeight = 19.sp
                )
            }
            // Started but no end in the future; if ends is 0 the end date prints blank.
            started > 0L -> {
                Text("الشهر المجاني خلص", color = novaInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "خلص في ${dateOf(ends)}. مفيش أي مبلغ مستحق عليك ومفيش حاجة هتتطلب منك تدفعها.",
                    color = novaInk2, fontSize = 12.5.sp, lineHeight = 19.sp
                )
            }
            else -> {
                Text(tag, color = novaInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "$days يوم على حسابك، بلا كارت. مش هنطلب منك أي بيانات دفع، " +
                        "ومش هيتخصم منك أي مبلغ في آخر المدة.",
                    color = novaInk2, fontSize = 12.5.sp, lineHeight = 19.sp
                )
                Spacer(Modifier.height(12.dp))
                // The button only exists before a trial has started; a click just sets busy, and
                // the request runs in the busy-keyed effect.
                Box(
                    Modifier.fillMaxWidth().height(44.dp)
                        .background(if (busy) novaBlue.copy(alpha = 0.5f) else novaBlue, RoundedCornerShape(14.dp))
                        .clickable {
                            // Ignores taps while a request is running, so repeated taps send one
                            // request.
                            if (!busy) {
                                Sound.play("tap"); busy = true; cardNote = null
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (busy) "بنفعّلها…" else "ابدأ الشهر المجاني",
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // Shown under whichever of the three states is active.
        cardNote?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFFFF8A80), fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
    // Launches when busy becomes true; the reset to false at the end restarts it, and that run
    // returns at once.
    LaunchedEffect(busy) {
        if (!busy) return@LaunchedEffect
        runCatching { Repo.startTrial() }
            .onSuccess {
                // Read from the reply's top level, not from a nested user as trialDates does;
                // missing fields become 0.
                started = it.optLong("trial_started_at", 0L)
                ends = it.optLong("trial_ends_at", 0L)
                // لو السيرفر مرجعش تاريخ النهاية، نعيد التحميل من
                // Repo.me().
                if (ends <= 0L) reload++
            }
            .onFailure { cardNote = it.message ?: "معرفناش نفعّل الشهر المجاني." }
        // Runs after success and failure alike, re-enabling the button; after success the started
        // state hides it anyway.
        busy = false
    }
}

/**
 * GET /api/plans through Repo.api, sending Store.token.
 */
internal suspend fun plans(): JSONObject = Repo.api.get("/api/plans", Store.token)
