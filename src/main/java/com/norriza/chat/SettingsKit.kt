/*
 * Provides the shared Compose pieces of the settings screens: a glass card surface, tappable rows,
 * an animated switch, section labels, dividers and a sliding sub-screen shell. The icon rows
 * (PlainRow, SettingsRow, AutoDlRow) wrap SettingRow or SettingSwitch behind a leading icon, so
 * the tap sound, chevron and "soon" badge are handled in one place. AutoDlRow reads its switch
 * state from a settings JSON object through sBool and hands every change to save together with the
 * caller's scope and error holder. Screen motion is switched off when reduceMotion sees the system
 * animator scale set to zero.
 */
package com.norriza.chat

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private val shellCard = NovaDark.Card
/**
 * Translucent white, alpha 0x1F of 0xFF or about 12%, shared by the raised card rim and every
 * divider, so changing it restyles both.
 */
private val shellLine = Color(0x1FFFFFFF)

/**
 * Adds 16dp side and 8dp vertical margins around a raised glass surface; callers stack SettingRow
 * and RowDivider inside it.
 */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        .glass(RoundedCornerShape(20.dp), Color(0xF20D1426), true)) { content() }

@Composable
fun SettingRow(title: String, value: String? = null, soon: Boolean = false, onClick: (() -> Unit)? = null) {
    // The chevron nudges sideways while the row is pressed
    val src = remember { MutableInteractionSource() }
    // Pressed state comes from the same interaction source given to clickable, so it follows this
    // row's touches.
    val pressed by src.collectIsPressedAsState()
    // Moves from 0 to 4 over 120ms while pressed and back on release.
    val nudge by animateFloatAsState(if (pressed) 4f else 0f, animationSpec = tween(120), label = "chevronNudge")
    // indication is null, so there is no ripple and the chevron nudge is the only press feedback.
    // When onClick is null, clickable is disabled, so the row plays no tap sound.
    Row(Modifier.fillMaxWidth()
        .clickable(interactionSource = src, indication = null, enabled = onClick != null) { Sound.play("tap"); onClick?.invoke() }
        .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = novaInk, fontSize = 15.sp)
            if (value != null) Text(value, color = novaInk2, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp))
        }
        when {
            // soon is checked first, so a row marked soon shows the badge and no chevron even when
            // it has an onClick, and it stays tappable.
            soon -> Text("قريب", color = novaInk3, fontSize = 11.sp,
                modifier = Modifier.background(Color(0x0DFFFFFF), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
            // The negative translation moves the chevron left by up to 4dp. Reading nudge inside
            // the graphicsLayer block means the animation only updates the layer and does not
            // recompose the row.
            onClick != null -> Text("‹", color = novaInk3, fontSize = 18.sp, modifier = Modifier.graphicsLayer { translationX = -nudge.dp.toPx() })
        }
    }
}

/**
 * Holds no state of its own: the switch shows the caller's checked value and passes the negated
 * value to onChange, so the caller must update its state for the knob to move.
 */
@Composable
fun SettingSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically
) { Text(title, color = novaInk, fontSize = 15.sp, modifier = Modifier.weight(1f)); InkSwitch(checked, onChange) }

@Composable
private fun InkSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // Spring knob slide plus a fading ring that spreads out from the knob on each toggle
    val slide by animateFloatAsState(if (checked) 1f else 0f, animationSpec = spring(dampingRatio = 0.6f, stiffness = 620f), label = "inkSlide")
    // Ring progress: 1 just after a toggle, fading to 0.
    val spread = remember { Animatable(0f) }
    // Keyed on checked, so it runs on each toggle and also once when the switch first enters
    // composition.
    LaunchedEffect(checked) { spread.snapTo(1f); spread.animateTo(0f, tween(300)) }
    // A 50x30dp pill whose colour blends from light grey to novaBlue as slide goes from 0 to 1.
    // The pill clip also crops the spreading ring.
    Box(Modifier.size(50.dp, 30.dp).clip(NovaDark.Pill)
        .background(lerp(Color(0xFFD3D9E2), novaBlue, slide))
        .clickable { Sound.play("tap"); onChange(!checked) }) {
        // Knob travel is 20dp, which is 50 minus the 24dp knob minus two 3dp insets. At slide 1
        // the knob spans 23 to 47dp, leaving 3dp on the right. The spring's 0.6 damping can
        // briefly push it past that.
        val x = (20f * slide).dp
        // The ring sits at the knob's position and is drawn first, so it stays underneath the
        // knob.
        Box(Modifier.offset(x = 3.dp + x, y = 3.dp).size(24.dp)
            .graphicsLayer {
                // At spread 1 the ring has scale 1.9 and alpha 0.45. At 0.5 it has scale 1.45 and
                // alpha 0.225. At 0 it matches the knob's size with alpha 0, so it is invisible.
                val s = 1f + spread.value * 0.9f; scaleX = s; scaleY = s; alpha = spread.value * 0.45f
            }
            .clip(CircleShape).background(Color.White))
        // The solid knob is drawn last, so it covers the ring's centre.
        Box(Modifier.offset(x = 3.dp + x, y = 3.dp).size(24.dp).clip(CircleShape).background(Color.White))
    }
}

@Composable
fun SectionLabel(text: String) = Text(
    text, color = novaInk2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    modifier = Modifier.fillMaxWidth().padding(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 4.dp)
)

@Composable
fun SubScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Starts hidden and targets visible so the enter transition runs on first composition
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // When true, every duration below becomes 0, so the slide and fade finish at once.
    val reduce = reduceMotion()
    // The offset lambda returns the full width, so the screen slides in from one whole width along
    // positive x.
    AnimatedVisibility(
        visibleState = visible,
        enter = slideInHorizontally(tween(if (reduce) 0 else NovaDark.ScreenPushMs)) { it } + fadeIn(tween(if (reduce) 0 else NovaDark.ScreenPushMs)),
        exit = slideOutHorizontally(tween(if (reduce) 0 else NovaDark.ScreenCloseMs)) { it } + fadeOut(tween(if (reduce) 0 else NovaDark.ScreenCloseMs)),
    ) {
        Box(Modifier.fillMaxSize()) {
            NovaBackdrop()
            Column(Modifier.fillMaxSize()) {
                // Top bar with the back button and title on a translucent glass strip.
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)
                        .glass(RoundedCornerShape(22.dp), Color(0x990D1426))
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The back glyph points the opposite way from the row chevron.
                    TextButton(onClick = onBack) { Text("›", color = novaInk, fontSize = 26.sp) }
                    Text(title, color = novaInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                // All content sits in a single item, so it is composed in one piece rather than
                // lazily, but it still scrolls.
                LazyColumn(Modifier.fillMaxSize()) {
                    item { Column { content() } }
                }
            }
        }
    }
}

/** Card surface: the fill in the shape, with a faint light rim when raised. */
fun Modifier.glass(shape: Shape, fill: Color, raised: Boolean = false): Modifier =
    background(fill, shape).then(if (raised) Modifier.border(1.dp, shellLine, shape) else Modifier)

/**
 * Fills the screen with the ground colour beneath the sub-screen content.
 */
@Composable
fun NovaBackdrop() = Box(Modifier.fillMaxSize().background(NovaDark.Ground))

/**
 * Inset 16dp on each side to line up with the row padding.
 */
@Composable
fun SettingsDivider() = HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = shellLine)

@Composable
fun RowDivider() = SettingsDivider()

/** A SettingRow with a leading icon; `trailing` marks the row as coming soon. */
@Composable
fun PlainRow(icon: ImageVector, title: String, value: String? = null, trailing: String? = null, onClick: (() -> Unit)? = null) =
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative (no content description), so accessibility reads only the row's
        // title.
        Icon(icon, null, tint = novaInk2, modifier = Modifier.size(22.dp))
        // Only whether trailing is null matters. Its text is never displayed.
        Box(Modifier.weight(1f)) { SettingRow(title, value, trailing != null, onClick) }
    }

/** A SettingRow with a leading icon-font glyph (Ico) and a subtitle. */
@Composable
fun SettingsRow(title: String, subtitle: String, icon: String, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        MIcon(icon, 22.dp, novaAccentInk)
        // The subtitle goes in SettingRow's value slot, shown smaller under the title.
        Box(Modifier.weight(1f)) { SettingRow(title, subtitle, onClick = onClick) }
    }

/** Auto-download switch for one media kind, saved under `path`. */
@Composable
fun AutoDlRow(settings: MutableState<JSONObject?>, icon: ImageVector, title: String, path: String, scope: CoroutineScope, error: MutableState<String?>) =
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = novaInk2, modifier = Modifier.size(22.dp))
        // Reads the value at path with true passed as the fallback. Each toggle sends the new
        // Boolean to save with the same path.
        Box(Modifier.weight(1f)) { SettingSwitch(title, sBool(settings.value, path, true)) { save(scope, settings, error, path, it) } }
    }

/** Quick actions under the profile header. */
@Composable
fun AccountActionsCard(me: JSONObject?, onEdit: () -> Unit, onProfile: () -> Unit) = SettingsCard {
    // With a null me, the second row gets a null value and shows only its title.
    SettingRow("تعديل الملف الشخصي", onClick = onEdit)
    RowDivider()
    SettingRow("ملفك الشخصي", me?.optString("display_name"), onClick = onProfile)
}

/**
 * The caller's modifier comes first, then full width and a 46dp height are added after it.
 */
@Composable
fun DangerButton(text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) = Button(
    onClick, modifier.fillMaxWidth().height(46.dp), enabled, shape = RoundedCornerShape(14.dp),
    colors = ButtonDefaults.buttonColors(containerColor = novaDanger)
) { Text(text, fontWeight = FontWeight.SemiBold) }

/**
 * A decorative square image with no content description.
 */
@Composable
fun AppLogo(size: Dp) = Image(painterResource(R.drawable.nova_mark), null, Modifier.size(size))

/** True when the system's animator duration scale is 0 (animations off), so motion is skipped. */
@Composable
fun reduceMotion(): Boolean {
    val ctx = LocalContext.current
    // remember has no keys, so the scale is read once per call site. A change to the system
    // setting is not seen until that composable leaves and re-enters composition.
    return remember { Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f }
}
