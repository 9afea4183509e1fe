/*
 * Makes one call to the member door, then updates three shared Compose states in a fixed order:
 * the message, the busy flag, then the reload counter.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.MemberCopy
import com.calrolia.tv.members.ProfilePasswordClearOutcome

/** Clears a profile's password and reports the outcome on the household line. */
internal suspend fun clearMemberPassword(
    name: String,
    id: String,
    householdLine: MutableState<String>,
    householdBusy: MutableState<Boolean>,
    householdReloads: MutableState<Int>,
) {
    val outcome = try {
        deps.memberDoor.clearPassword(id)
    } catch (_: Throwable) {
        // Any thrown error becomes UNREACHABLE, so the message and busy flag below are still set.
        ProfilePasswordClearOutcome.UNREACHABLE
    }
    householdLine.value = MemberCopy.freeProfileRefusal(outcome, name)
    householdBusy.value = false
    // Only DONE bumps the counter, for example from 4 to 5.
    if (outcome == ProfilePasswordClearOutcome.DONE) householdReloads.value += 1
}
