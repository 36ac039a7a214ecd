/*
 * Renders the body of a delete-account card as a two-step flow driven by state that the caller
 * owns and passes in. The confirming flag switches between a single delete button and a
 * confirm-or-cancel row. The busy flag disables the confirm button and changes its label while the
 * caller's onWiped callback runs in the given coroutine scope. Because both flags are MutableState
 * from the caller, the caller sets their starting values and decides when to reset them.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so the content can be placed inside a caller's Column; the weight
 * modifiers further down come from the inner Row's scope.
 */
@Composable
internal fun ColumnScope.DeleteAccountCardContent(
    confirming: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    onWiped: () -> Unit
) {
    Column(Modifier.padding(16.dp)) {
        // The Arabic text tells the user that the server has no account-deletion command, so the
        // only action offered is wiping local data and signing out.
        Text(
            text = "السيرفر لسه مفيهوش أمر لحذف الحساب، فمش هنقولك إننا حذفناه وهو موجود. اللي تقدر تعمله دلوقتي هو مسح كل حاجة على الجهاز وتسجيل الخروج.",
            color = novaInk2,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        // In the first step, tapping the button only sets confirming; nothing is wiped yet.
        if (!confirming.value) {
            Button(
                onClick = { confirming.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFB3261E)
                )
            ) {
                Text("حذف الحساب")
            }
        } else {
            Text(
                text = "متأكد؟ الرسايل المحفوظة على الجهاز هتتمسح ومش هترجع.",
                color = novaInk,
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // busy is set before the launch, so the next recomposition disables this button
                // and shows "..." and repeat taps are blocked while onWiped runs; nothing in this
                // code clears busy again.
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            onWiped()
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp),
                    enabled = !busy.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFB3261E)
                    )
                ) {
                    Text(if (busy.value) "..." else "امسح")
                }
                // Cancel only clears confirming, which returns the card to the single delete
                // button; it has no enabled check, so it stays tappable while busy is true.
                TextButton(
                    onClick = { confirming.value = false },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("إلغاء")
                }
            }
        }
    }
}
