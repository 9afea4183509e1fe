package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.MemberCopy
import com.calrolia.tv.members.MemberPinOutcome

/** Sets a profile's PIN (or clears it when [pin] is null) and reports the outcome on the household line. */
internal suspend fun setMemberPin(
    pin: String?,
    name: String,
    id: String,
    currentPassword: String,
    householdLine: MutableState<String>,
    householdBusy: MutableState<Boolean>,
    householdReloads: MutableState<Int>,
) {
    // Any thrown failure becomes UNREACHABLE, so the busy flag below is always reset.
    val outcome = try {
        deps.memberDoor.setPin(id, pin, currentPassword)
    } catch (_: Throwable) {
        MemberPinOutcome.UNREACHABLE
    }
    // A cleared PIN gets its own message; a set PIN and every refusal go through pinRefusal.
    householdLine.value = if (outcome == MemberPinOutcome.DONE && pin == null) {
        "Done. That profile no longer asks for anything."
    } else {
        MemberCopy.pinRefusal(outcome, name)
    }
    householdBusy.value = false
    if (outcome == MemberPinOutcome.DONE) householdReloads.value += 1
}
