/*
 * Shows the moderator queue of verification requests held in a MutableState JSONArray, with
 * approve and reject buttons on each entry. A button's action launches on the given scope and
 * calls Repo.review with the target "badge" and its action string. It then reloads the profile and
 * the queue into the shared states, and writing reviews.value redraws this list. Any exception
 * from those calls ends up in note as its message.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Moderator list of open verification requests: one entry per account with its
// name, phone and badge state, and two review actions.
@Composable
internal fun ColumnScope.VerificationReviewsContent(
    reviews: MutableState<JSONArray?>,
    scope: CoroutineScope,
    profile: MutableState<JSONObject?>,
    note: MutableState<String?>,
) {
      // The !! throws if the queue has not been loaded yet, so callers must show this content only
      // after reviews.value is set.
      val entries = reviews.value!!
      if (entries.length() == 0) {
        SettingRow("مفيش طلبات مفتوحة")
      } else {
        // getJSONObject throws if an element is not a JSON object.
        for (i in 0 until entries.length()) {
          val r = entries.getJSONObject(i)
          // optString gives an empty string when user_id is missing, so the buttons would then
          // send an empty uid.
          val uid = r.optString("user_id")
          Column(
            modifier = Modifier.padding(
              horizontal = 16.dp,
              vertical = 12.dp
            )
          ) {
            // A blank display name falls back to the username; for example, display_name " " with
            // username "sara" shows "sara".
            val name = r.optString("display_name").ifBlank { r.optString("username") }
            Text(text = name, color = novaInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            val uname = r.optString("username")
            // Both raw state strings pass through stateLabel before display.
            val phoneLabel = stateLabel(r.optString("phone_state"))
            val badgeLabel = stateLabel(r.optString("badge_state"))
            Text(text = "@" + uname + " · الموبايل: " + phoneLabel + " · التوثيق: " + badgeLabel, color = novaInk2, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each recomposition builds new action objects that capture this entry's uid and
                // the same shared states.
                TextButton(onClick = VerificationReviewAction(scope, uid, profile, note, reviews)) { Text("قبول") }
                TextButton(onClick = VerificationRejectAction(scope, uid, profile, note, reviews)) { Text("رفض") }
            }
          }
        }
      }
}

/** Approves the badge request of [uid] (VerificationRejectAction rejects it), then reloads the profile and the queue. */
internal open class VerificationReviewAction(
    private val scope: CoroutineScope,
    private val uid: String,
    private val profile: MutableState<JSONObject?>,
    private val note: MutableState<String?>,
    private val reviews: MutableState<JSONArray?>,
    private val action: String = "approve",
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // The steps run in order, so if the review call throws, neither reload runs; if
                // the profile reload throws, the queue keeps its old entries.
                Repo.review(uid, "badge", action, null)
                profile.value = Repo.profile().optJSONObject("profile")
                reviews.value = Repo.adminReviews().optJSONArray("reviews")
            } catch (e: Exception) { note.value = e.message }
        }
    }
}

/**
 * Differs from approval only by passing "reject" as the action string.
 */
internal class VerificationRejectAction(
    scope: CoroutineScope, uid: String, profile: MutableState<JSONObject?>, note: MutableState<String?>, reviews: MutableState<JSONArray?>,
) : VerificationReviewAction(scope, uid, profile, note, reviews, "reject")
