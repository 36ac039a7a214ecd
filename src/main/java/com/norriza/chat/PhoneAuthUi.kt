/*
 * Runs the phone sign-in flow as a small string-keyed state machine. AuthFlow owns the current
 * step, the displayed phone and the server's PhoneStarted reply, and it swaps one screen in at a
 * time. The phone screen calls AuthApi.phoneStart, and the reply's loginMode picks either the
 * Telegram code screen or the password screen. Each of those screens calls its own AuthApi method
 * and reports success back, which moves the flow to the success screen. Each screen keeps its own
 * remembered input, busy and error state, and the shared auth kit below draws the titles, buttons,
 * links and code boxes.
 */
package com.norriza.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Entry point for a fresh app instance: enter a phone number, verify the
 *  login code, then continue to the main app. */
@Composable
fun AuthFlow(onDone: () -> Unit) {
    // Any value other than the four named steps falls to the else branch, so "email" (and any
    // typo) shows AuthScreen. Leaving a step removes its screen from composition, so going back to
    // "phone" starts a fresh PhoneEntryScreen with its defaults.
    var step by remember { mutableStateOf("phone") }          // phone | code | password | email | done
    var phone by remember { mutableStateOf("") }
    // Set together with phone before the step changes to "code" or "password", so those screens
    // normally receive a non-null value; they still fall back to defaults if it is null.
    var started by remember { mutableStateOf<PhoneStarted?>(null) }

    // Success and back callbacks only rewrite step. Only the success screen and AuthScreen receive
    // onDone, so leaving the flow always passes through one of them.
    when (step) {
        "phone" -> PhoneEntryScreen(
            onStarted = { entered, data ->
                phone = entered; started = data
                step = if (data.loginMode == "password") "password" else "code"
            },
            onEmail = { step = "email" },
        )
        "done" -> SuccessScreen(onDone)
        "code" -> CodeScreen(
            phone = phone,
            started = started,
            onBack = { step = "phone" },
            onVerified = { step = "done" },
        )
        "password" -> PasswordScreen(
            phone = phone,
            started = started,
            onBack = { step = "phone" },
            onVerified = { step = "done" },
        )
        else -> AuthScreen(onDone = onDone, onBack = { step = "phone" })
    }
}

// ─── Screen 1 · Phone entry ────────────────────────────────────────────────

@Composable
private fun PhoneEntryScreen(onStarted: (String, PhoneStarted) -> Unit, onEmail: () -> Unit) {
    // Country code digits without the plus sign; the field is prefilled with "20".
    var country by remember { mutableStateOf("20") }
    var number by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Attached to the number field, not the country field, so the automatic focus lands on the
    // number.
    val numberFocus = remember { FocusRequester() }

    // Open straight onto the number field so the keyboard comes up without
    // an extra tap.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once per time the screen enters composition,
        // after a quarter-second wait.
        kotlinx.coroutines.delay(250)
        // requestFocus can throw when the requester is not attached to a node; runCatching keeps
        // that from failing the effect.
        runCatching { numberFocus.requestFocus() }
    }

    AuthBackdrop {
        // The scrolling part takes the remaining height (weight 1f) so the footnote stays pinned
        // below it, and imePadding lifts both above the keyboard.
        Column(Modifier.fillMaxSize().imePadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 26.dp),
            ) {
                Spacer(Modifier.height(56.dp))
                BrandLockup()
                AuthTitle("رقم الموبايل", "هنبعتلك كود على تليجرام عشان نتأكد إن الرقم بتاعك.")

                Spacer(Modifier.height(30.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    // Keeps digits only and at most three of them, e.g. pasting "+2 0a" leaves
                    // "20".
                    AuthField(
                        label = "الكود",
                        value = country,
                        onValueChange = { country = it.filter { c -> c.isDigit() }.take(3) },
                        modifier = Modifier.width(104.dp),
                        keyboard = KeyboardType.Number,
                        leading = "+",
                        rtl = true,
                    )
                    Spacer(Modifier.width(10.dp))
                    // Keeps digits only, capped at 11, so spaces or dashes typed on the phone
                    // keyboard are dropped.
                    AuthField(
                        label = "رقم الموبايل",
                        value = number,
                        onValueChange = { number = it.filter { c -> c.isDigit() }.take(11) },
                        modifier = Modifier.weight(1f),
                        keyboard = KeyboardType.Phone,
                        rtl = true,
                        focus = numberFocus,
                    )
                }
                // Shows only while error is non-null; a new tap clears it first.
                error?.let { AuthError(it) }

                Spacer(Modifier.height(24.dp))
                // BlueButton ignores taps while loading, so a second tap during a request does not
                // start another phoneStart.
                BlueButton(
                    text = if (busy) "بنجهّز الكود…" else "متابعة",
                    loading = busy,
                ) {
                    error = null; busy = true
                    scope.launch {
                        // Runs in the screen's composition scope, so the request is cancelled if
                        // the screen leaves composition.
                        val outcome = AuthApi.phoneStart(country, number)
                        // Cleared before branching so the button is usable again whatever the
                        // outcome.
                        busy = false
                        // The displayed phone is built as "+country number" with one space;
                        // CodeScreen's resend splits it back at that space. A failure whose
                        // message is null leaves error null, so no error line appears.
                        outcome.fold(
                            onSuccess = { onStarted("+$country $number", it) },
                            onFailure = { error = it.message },
                        )
                    }
                }

                QuietLine("الدخول بالبريد الإلكتروني", onEmail)
                Spacer(Modifier.height(24.dp))
            }
            // Sits outside the scrolling column, under the weighted part.
            AuthFootnote()
        }
    }
}

// ─── Screen 2 · Telegram code ──────────────────────────────────────────────

@Composable
private fun CodeScreen(
    phone: String,
    started: PhoneStarted?,
    onBack: () -> Unit,
    onVerified: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts as the session from the phone screen and is replaced by each successful resend; the
    // key-less remember keeps it across recompositions.
    var session by remember { mutableStateOf(started) }
    // Seconds until resend is allowed, from the server's cooldown or 60 if there is no session.
    var left by remember { mutableStateOf(started?.cooldownSeconds ?: 60) }
    var resending by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // Box count follows the current session, so a resend that returns a different codeLength
    // redraws the boxes; 6 when there is no session.
    val digits = session?.codeLength ?: 6
    val shake = shakeOffset(error) // shakes the code boxes when an error shows

    // Summon the keyboard into the code entry when the screen opens.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(250)
        runCatching { focus.requestFocus() }
    }
    // Resend cooldown countdown.
    LaunchedEffect(left) {
        // Keyed on left, so each decrement restarts the effect and it counts down one per second,
        // e.g. 3 → 2 → 1 → 0, then stops at 0. Setting left again after a resend starts it anew.
        if (left > 0) {
            kotlinx.coroutines.delay(1000)
            left -= 1
        }
    }

    /** Opens the session's Telegram link, reporting a missing link or a
     *  missing app as an error. */
    fun openTelegram() {
        // Read from the current session, so after a resend the newest link is used.
        val url = session?.link
        if (url.isNullOrBlank()) {
            error = "لسه مفيش لينك تليجرام من السيرفر."
            return
        }
        // Any exception from startActivity (for example no app to handle the link) counts as
        // failure and sets the no-app error.
        val ok = runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess
        if (!ok) error = "مفيش تطبيق على الموبايل يفتح اللينك ده."
    }

    AuthBackdrop {
        Column(Modifier.fillMaxSize().imePadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 26.dp),
            ) {
                Spacer(Modifier.height(56.dp))
                BrandLockup()
                AuthTitle("أدخل الكود", "بعتنالك كود على تليجرام للرقم")
                Text(
                    phone,
                    color = novaInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )

                Spacer(Modifier.height(30.dp))
                // The shake modifier wraps the boxes and the checking bar so they move together.
                Column(modifier = shake) {
                    // The lambda filters again after CodeBoxes, which already keeps digits and
                    // trims to the box count.
                    CodeBoxes(code, digits, { v -> code = v.filter { c -> c.isDigit() } }, focus)
                    Spacer(Modifier.height(10.dp))
                    // Thin progress bar while a verify is in flight.
                    CheckingBar(busy)
                }
                // Error crossfades in/out in place instead of popping.
                AnimatedVisibility(
                    visible = error != null,
                    enter = fadeIn(tween(160)),
                    exit = fadeOut(tween(120)),
                ) { error?.let { AuthError(it) } }

                Spacer(Modifier.height(24.dp))
                // Only enabled once every box is filled, e.g. 6 digits for the default length.
                BlueButton(
                    text = if (busy) "بنتأكد…" else "تأكيد",
                    enabled = code.length == digits,
                    loading = busy,
                ) {
                    error = null; busy = true
                    scope.launch {
                        // Sends the current session, which may be a resent one, together with the
                        // typed code.
                        val outcome = AuthApi.phoneVerify(session, code)
                        busy = false
                        // A failed verify empties the boxes, which disables the button until the
                        // code is typed in full again.
                        outcome.fold(
                            onSuccess = { onVerified() },
                            onFailure = { error = it.message; code = "" },
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Goes through openTelegram, which sets error rather than throwing when the link
                // is missing or cannot be opened.
                GhostButton("افتح تليجرام") { openTelegram() }

                Spacer(Modifier.height(14.dp))
                // Resend countdown: while it runs, a faint mm:ss line; once it
                // hits 0, a link that requests another code.
                if (left > 0) {
                    // mmss formats the remaining seconds, e.g. 75 shows as "1:15".
                    Text(
                        "تقدر تطلب كود جديد بعد ${mmss(left)}",
                        color = novaInk2,
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Appears only once left reaches 0; the label switches to the sending text
                    // while a resend is running.
                    SwitchLink(if (resending) "بيبعت…" else "ابعت الكود تاني") {
                        // The resending flag stops repeated taps from starting parallel phoneStart
                        // calls.
                        if (resending) return@SwitchLink
                        resending = true
                        error = null
                        scope.launch {
                            // Splits the displayed phone back into digits. The part before the
                            // space is the country code entered on the first screen ("20" if there
                            // is none), and the rest become the number.
                            val countryDigits = phone.substringBefore(' ').filter { c -> c.isDigit() }
                                .take(3).ifEmpty { "20" }
                            // For "+20 1012345678" the country part is "20", all digits give
                            // "201012345678", and dropping two leaves "1012345678".
                            val numberDigits = phone.filter { c -> c.isDigit() }
                                .drop(countryDigits.length)
                            // Repeats the first screen's request with the recovered digits to get
                            // a new session.
                            val outcome = AuthApi.phoneStart(countryDigits, numberDigits)
                            resending = false
                            // On success the new session, a fresh cooldown and empty boxes replace
                            // the old ones, which also restarts the countdown effect.
                            outcome.fold(
                                onSuccess = {
                                    session = it
                                    left = it.cooldownSeconds
                                    code = ""
                                },
                                onFailure = { error = it.message },
                            )
                        }
                    }
                }

                // Calls onBack, which returns AuthFlow to the phone step.
                QuietLine("غيّر الرقم", onBack)
                Spacer(Modifier.height(24.dp))
            }
            AuthFootnote()
        }
    }
}

// ─── Screen 2b · Password login ────────────────────────────────────────────

@Composable
private fun PasswordScreen(
    phone: String,
    started: PhoneStarted?,
    onBack: () -> Unit,
    onVerified: () -> Unit,
) {
    // Two modes, same screen:
    //  • first-time: no password yet — pick one + confirm (setupNeeded)
    //  • normal: enter the existing password
    val firstTime = started?.setupNeeded == true
    // Minimum length shown in the hint and checked only in first-time mode; 8 if there is no
    // session.
    val minLength = started?.minLength ?: 8
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val shake = shakeOffset(error) // shakes the fields when an error shows

    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(250)
        runCatching { focus.requestFocus() }
    }

    AuthBackdrop {
        Column(Modifier.fillMaxSize().imePadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 26.dp),
            ) {
                Spacer(Modifier.height(56.dp))
                BrandLockup()
                AuthTitle(
                    if (firstTime) "اختار كلمة سر" else "كلمة السر",
                    if (firstTime)
                        "أول دخول للرقم ده. الكلمة دي هي اللي هتدخل بيها بعد كده، من غير كود."
                    else "الرقم ده بيدخل بكلمة سر بدل الكود.",
                )
                Text(
                    phone,
                    color = novaInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )

                Spacer(Modifier.height(26.dp))
                Column(modifier = shake) {
                    // The password is stored as typed, unfiltered, and secure = true is passed to
                    // AuthField.
                    AuthField(
                        label = "كلمة السر",
                        value = password,
                        onValueChange = { password = it },
                        secure = true,
                        focus = focus,
                    )
                    // The confirm field and the length hint are composed only when a password is
                    // being chosen.
                    if (firstTime) {
                        Spacer(Modifier.height(12.dp))
                        AuthField(
                            label = "تأكيد كلمة السر",
                            value = confirm,
                            onValueChange = { confirm = it },
                            secure = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "$minLength حروف على الأقل.",
                            color = novaInk2, fontSize = 12.sp,
                        )
                    }
                }
                error?.let { AuthError(it) }

                Spacer(Modifier.height(22.dp))
                // The busy label wins over the mode label, so it shows in both modes during a
                // request.
                BlueButton(
                    text = when {
                        busy -> "بنتأكد…"
                        firstTime -> "حفظ الكلمة"
                        else -> "دخول"
                    },
                    loading = busy,
                ) {
                    error = null
                    // Checked before anything is sent; with minLength 8, a 6-character password
                    // sets the error and returns.
                    if (firstTime && password.length < minLength) {
                        error = "$minLength حروف على الأقل."
                        return@BlueButton
                    }
                    // Runs after the length check, so a short password reports length first even
                    // if confirm differs.
                    if (firstTime && password != confirm) {
                        error = "التأكيد مش مطابق لكلمة السر."
                        return@BlueButton
                    }
                    // In normal mode no local check runs, so any entry, even an empty one, goes to
                    // passwordLogin.
                    busy = true
                    scope.launch {
                        // Both calls get the displayed phone string ("+country number"), not
                        // separate digits.
                        val r = if (firstTime) AuthApi.passwordSetup(phone, password)
                        else AuthApi.passwordLogin(phone, password)
                        busy = false
                        r.fold(
                            onSuccess = { onVerified() },
                            onFailure = { error = it.message },
                        )
                    }
                }

                QuietLine("غيّر الرقم", onBack)
                Spacer(Modifier.height(24.dp))
            }
            AuthFootnote()
        }
    }
}

/** "mm:ss" from seconds, for the resend countdown. */
private fun mmss(seconds: Int): String {
    // Minutes are not padded and seconds are padded to two digits, e.g. 5 → "0:05", 600 → "10:00".
    val m = seconds / 60
    val s = seconds % 60
    return "$m:" + (if (s < 10) "0$s" else "$s")
}

// ─── Auth kit · shared by the phone, email and success screens ─────────────

/** The mark and the name, centred at the top of each auth screen. */
@Composable
fun BrandLockup() {
    // The row is centred horizontally, so the mark and the name stay together in the middle.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // A null content description marks the image as decorative for accessibility.
        Image(painterResource(R.drawable.nova_mark), null, Modifier.size(40.dp))
        Spacer(Modifier.width(10.dp))
        Text("Nova", color = novaInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Title and subtitle, both centred; it adds its own 26 dp spacer above, so callers put none before
 * it.
 */
@Composable
fun AuthTitle(title: String, sub: String) {
    Spacer(Modifier.height(26.dp))
    Text(title, color = novaInk, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
    Text(sub, color = novaInk2, fontSize = 14.sp, lineHeight = 21.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
}

/**
 * Red centred message with 12 dp of space above it, used under fields for any failure text.
 */
@Composable
fun AuthError(text: String) {
    Text(text, color = novaDanger, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
}

/** Full-width blue pill; taps are ignored while disabled or [loading]. */
@Composable
fun BlueButton(text: String, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    // Disabled and loading look the same (45% alpha blue) and both block clicks.
    val on = enabled && !loading
    // The clip comes before background and clickable, so the fill and the touch ripple keep the
    // rounded shape.
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(16.dp))
            .background(if (on) novaBlue else novaBlue.copy(alpha = 0.45f))
            .clickable(enabled = on) { Sound.play("tap"); onClick() },
        contentAlignment = Alignment.Center,
    ) { Text(text, color = NovaDark.OnBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/** Outlined pill for the secondary action. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    // Has no enabled flag, so it always plays the tap sound and calls onClick.
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(16.dp))
            .border(1.dp, novaLine, RoundedCornerShape(16.dp))
            .clickable { Sound.play("tap"); onClick() },
        contentAlignment = Alignment.Center,
    ) { Text(text, color = novaInk, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold) }
}

/** Faint centred link, e.g. "change the number". */
@Composable
fun QuietLine(text: String, onClick: () -> Unit) {
    // The first padding is outside clickable, so the 16 dp gap above is not tappable; the 6 dp
    // after it enlarges the touch area.
    Text(
        text, color = novaInk2, fontSize = 13.5.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).clickable(onClick = onClick).padding(6.dp),
    )
}

/** Accent centred link that switches mode or resends. */
@Composable
fun SwitchLink(text: String, onClick: () -> Unit) {
    // Its 8 dp padding sits inside the clickable area, so the whole padded row responds.
    Text(
        text, color = novaAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp),
    )
}

/**
 * Consent line shown at the bottom of each auth screen, outside its scrolling content.
 */
@Composable
fun AuthFootnote() {
    // Horizontal padding matches the 26 dp of the screens' scrolling columns.
    Text(
        "بالمتابعة إنت موافق على شروط Nova وسياسة الخصوصية.",
        color = novaMuted, fontSize = 11.5.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 14.dp),
    )
}

/** One box per code digit over a hidden field that takes the typing; each new digit pops,
 *  lifts and flashes its box. */
@Composable
fun CodeBoxes(code: String, digits: Int, onChange: (String) -> Unit, focus: FocusRequester) {
    // Each change keeps digits only and cuts to the box count, e.g. pasting "12-34-567" into 6
    // boxes gives "123456".
    BasicTextField(
        value = code,
        onValueChange = { onChange(it.filter { c -> c.isDigit() }.take(digits)) },
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = { inner ->
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Layout direction is forced to LTR so the first digit fills the leftmost box even
                // in a right-to-left UI.
                Box {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // getOrNull gives null for unfilled boxes; the box at index code.length is
                        // active, so when every box is full none is highlighted.
                        repeat(digits) { i -> DigitBox(code.getOrNull(i), i == code.length, Modifier.weight(1f)) }
                    }
                    // The real text field covers the whole row but is fully transparent, so a tap
                    // anywhere focuses it and it receives the typing.
                    Box(Modifier.matchParentSize().alpha(0f)) { inner() }
                }
            }
        },
    )
}

@Composable
private fun DigitBox(ch: Char?, active: Boolean, modifier: Modifier) {
    // Each box keeps its own animation values, remembered for as long as that box stays in
    // composition.
    val pop = remember { Animatable(1f) }
    val lift = remember { Animatable(0f) }
    val fill = remember { Animatable(0f) }
    // Keyed on the character, so each new digit in this box starts all three animations at once;
    // clearing it to null starts none.
    LaunchedEffect(ch) {
        if (ch != null) {
            launch { digitBoxPop(pop) }
            launch { digitBoxLift(lift) }
            launch { digitBoxFill(fill) }
        }
    }
    // Lift moves the box up by lift times 4 dp, and the blue fill layer only shows while the box
    // holds a digit.
    Box(
        modifier.height(56.dp)
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value; translationY = -lift.value * 4.dp.toPx() }
            .background(novaSurface, RoundedCornerShape(14.dp))
            .background(novaBlue.copy(alpha = if (ch != null) fill.value else 0f), RoundedCornerShape(14.dp))
            .border(1.dp, if (active) novaBlue else novaLine, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center,
    ) { Text(ch?.toString() ?: "", color = novaInk, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
}
