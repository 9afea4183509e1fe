package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.tv.members.MemberCopy
import com.calrolia.tv.members.MemberPinOutcome

/**
 * Set this profile's PIN (or take it away with a null [pin]), then show the outcome in [line].
 *
 * Any failure reaching the server reads as [MemberPinOutcome.UNREACHABLE]; refusals are worded
 * via [MemberCopy.pinRefusal].
 */
internal suspend fun setMemberPin(
    memberId: String,
    displayName: String,
    pin: String?,
    currentPassword: String?,
    line: MutableState<String>,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    // Any exception from setPin, whatever its cause, becomes UNREACHABLE, so this function never
    // throws from that call.
    val verdict = runCatching { deps.memberDoor.setPin(memberId, pin, currentPassword) }
        .getOrDefault(MemberPinOutcome.UNREACHABLE)
    line.value = when {
        // Only a successful removal gets its own wording; every other verdict, including a
        // successful set, is worded by pinRefusal.
        verdict == MemberPinOutcome.DONE && pin == null ->
            "Done. That profile no longer asks for anything."
        else -> MemberCopy.pinRefusal(verdict, displayName)
    }
    // Busy clears on every outcome, so the form is usable again after a refusal.
    busy.value = false
    // Reload only on success, so a refusal leaves the list exactly as it was.
    if (verdict == MemberPinOutcome.DONE) reload.value += 1
}
