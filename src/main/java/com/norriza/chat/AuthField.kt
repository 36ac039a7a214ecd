/*
 * Draws the labelled single-line inputs of the sign-in screens. AuthField picks a layout direction
 * and overrides LocalLayoutDirection only for the rounded input row, so the label keeps the
 * screen's direction. Input is filtered before it reaches the caller. The caller owns `value`; the
 * field only reports edits through `onValueChange`, so it shows whatever the caller passes back.
 */
package com.norriza.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Calls content directly, adding no layout, padding or modifiers around it.
 */
@Composable
private fun AuthFieldSlot(content: @Composable () -> Unit) {
    content()
}

/**
 * Labelled text field of the auth screens. [leading] is a fixed prefix (e.g. "+"); [secure] hides
 * the text; [ltr]/[rtl] fix the field's direction; [requireEnglish] drops non-ASCII input.
 */
@Composable
fun AuthField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    leading: String? = null,
    secure: Boolean = false,
    rtl: Boolean = false,
    ltr: Boolean = false,
    requireEnglish: Boolean = false,
    focus: FocusRequester? = null,
) {
    // `ltr` is checked first, so it wins when both flags are set. With neither flag, the
    // surrounding direction is kept.
    val direction = when {
        ltr -> LayoutDirection.Ltr
        rtl -> LayoutDirection.Rtl
        else -> LocalLayoutDirection.current
    }
    Column(modifier) {
        // The label sits outside the CompositionLocalProvider, so it follows the screen's
        // direction even when the field is forced left to right.
        Text(label, color = novaInk2, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 6.dp))
        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            // A fixed 52 dp row with 14 dp rounded corners. The same shape is used for the
            // background and the border, so the outline matches the fill.
            Row(
                Modifier.fillMaxWidth().height(52.dp)
                    .background(novaSurface, RoundedCornerShape(14.dp))
                    .border(1.dp, novaLine, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The prefix is drawn as separate text, never part of `value`, so the caller never
                // receives the "+" in its string.
                if (leading != null) {
                    AuthFieldSlot { Text(leading, color = novaInk2, fontSize = 16.sp) }
                    Spacer(Modifier.width(4.dp))
                }
                // `weight(1f)` gives the text whatever width the prefix leaves. With
                // `requireEnglish`, every character with code 128 or above is dropped, so typing
                // "abcé1" reports "abc1". With `secure`, the text is masked and the keyboard is
                // forced to Password, overriding the `keyboard` argument.
                BasicTextField(
                    value = value,
                    onValueChange = { v -> onValueChange(if (requireEnglish) v.filter { it.code < 128 } else v) },
                    modifier = Modifier.weight(1f).then(if (focus != null) Modifier.focusRequester(focus) else Modifier),
                    singleLine = true,
                    textStyle = TextStyle(color = novaInk, fontSize = 16.sp),
                    cursorBrush = SolidColor(novaBlue),
                    visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = if (secure) KeyboardType.Password else keyboard),
                )
            }
        }
    }
}
