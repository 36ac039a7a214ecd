/*
 * Renders the account verification section from status strings passed in by the caller: the badge
 * status, an optional reviewer note, a hint that depends on the phone status, and a button that
 * requests verification. The caller owns the busy, note and profile states. Clicking the button
 * marks busy, clears note, then calls Repo.applyBadge and reloads the profile in a coroutine. Any
 * exception's message goes into note, which is drawn under the button.
 */
package com.norriza.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared on ColumnScope, so it can only be called inside a Column; all its content sits in its
 * own padded Column.
 */
@Composable
fun ColumnScope.VerificationContent(
    reviewNote: String,
    phone: String,
    badge: String,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    note: MutableState<String?>,
    profile: MutableState<JSONObject?>,
    reviews: MutableState<JSONArray?>
) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(44.dp)
                    .background(novaBlue.copy(.12f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                MIcon(Ico.Check, 20.dp, novaBlue)
            }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text("حالة الحساب", color = novaInk, fontSize = 15.sp)
                // Only "approved", "pending" and "rejected" have their own labels; any other badge
                // value is shown as not verified, and only "approved" is drawn in blue.
                Text(
                    when (badge) {
                        "approved" -> "موثّق"
                        "pending" -> "طلبك تحت المراجعة"
                        "rejected" -> "الطلب اترفض"
                        else -> "مش موثّق"
                    },
                    color = if (badge == "approved") novaBlue else novaInk2,
                    fontSize = 13.sp
                )
            }
        }
        // The reviewer note is shown only when it has non-whitespace characters.
        if (reviewNote.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                "ملاحظة المراجع: $reviewNote",
                color = Color(0xFFB3261E),
                fontSize = 12.5.sp
            )
        }
        Spacer(Modifier.height(12.dp))

        // Any phone status other than "approved" or "pending" gets the third message.
        val helper = when {
            phone == "approved" -> "رقمك مقبول، وينفع تقدم على التوثيق."
            phone == "pending" -> "رقمك لسه تحت المراجعة. التوثيق بيحتاج رقم مقبول الأول."
            else -> "لازم رقم موبايل مقبول الأول عشان تقدم على التوثيق."
        }
        Text(
            helper,
            color = novaInk2,
            fontSize = 12.5.sp,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(12.dp))

        // A request needs an approved phone and no existing or pending verification.
        val verifyEnabled = !busy.value &&
                phone == "approved" &&
                badge != "approved" &&
                badge != "pending"

        // Example: a phone of "approved" with a badge of "rejected" enables the button and labels
        // it as a resubmission. A badge of "pending" disables it whatever the phone status is.
        Button(
            onClick = {
                busy.value = true
                note.value = null
                scope.launch {
                    try {
                        Repo.applyBadge()
                        // On success, the "profile" object of the fresh response replaces the
                        // profile state. optJSONObject yields null if that key is missing.
                        profile.value = Repo.profile().optJSONObject("profile")
                    } catch (e: Exception) { note.value = e.message }
                    // Runs after both success and a caught exception, so the button enables again
                    // after a failure.
                    busy.value = false
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            enabled = verifyEnabled,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = novaBlue
            )
        ) { Text(if (badge == "rejected") "أعد تقديم الطلب" else if (badge == "approved") "أنت موثّق بالفعل" else "وثّق حسابي") }

        // Null when there is no error. An exception with no message also leaves nothing shown
        // here.
        note.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFFB3261E), fontSize = 12.5.sp)
        }
    }
}
