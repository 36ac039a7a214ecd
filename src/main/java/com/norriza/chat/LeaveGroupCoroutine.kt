/*
 * Suspend step for leaving a group. It picks the member id to remove and calls
 * GroupApi.removeMember. It then clears busy and reports success through onLeft or failure through
 * the error state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

// Removes the current user from the group, then calls onLeft
internal suspend fun leaveGroupCoroutine(
    infoState: MutableState<GroupInfo?>,
    convId: String,
    busy: MutableState<Boolean>,
    onLeft: () -> Unit,
    error: MutableState<String?>,
) {
    val myMember = infoState.value?.members?.firstOrNull { it.id == Store.myId }
    // If the loaded members have no entry for Store.myId, the id falls back to Store.myId, or to
    // an empty string when that is null.
    val targetId = myMember?.id ?: Store.myId ?: ""
    val result = runCatching { GroupApi.removeMember(convId, targetId) }
    // Busy is cleared before either outcome, so a failed attempt can be retried.
    busy.value = false
    result.onSuccess { onLeft() }
    result.onFailure { error.value = it.message ?: "تعذر الخروج" }
}
