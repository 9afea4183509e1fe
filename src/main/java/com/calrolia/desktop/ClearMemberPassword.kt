package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.tv.members.MemberCopy
import com.calrolia.tv.members.ProfilePasswordClearOutcome

/**
 * Clear a member profile's password, then show the outcome in [line].
 *
 * Any failure reaching the server reads as [ProfilePasswordClearOutcome.UNREACHABLE]; the message
 * comes from [MemberCopy.freeProfileRefusal].
 */
internal suspend fun clearMemberPassword(
    memberId: String,
    displayName: String,
    line: MutableState<String>,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    // Any exception from clearPassword becomes UNREACHABLE, so no failure escapes to the caller.
    val verdict = runCatching { deps.memberDoor.clearPassword(memberId) }
        .getOrDefault(ProfilePasswordClearOutcome.UNREACHABLE)
    // Every verdict, DONE included, is worded by freeProfileRefusal.
    line.value = MemberCopy.freeProfileRefusal(verdict, displayName)
    // Busy clears on every path before any reload, so a refusal never leaves the form stuck.
    busy.value = false
    // Reload only on success, so a refusal leaves the list exactly as it was.
    if (verdict == ProfilePasswordClearOutcome.DONE) reload.value += 1
}
