package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.withPins
import com.calrolia.tv.settings.HouseholdMember
import com.calrolia.tv.settings.PasswordCopy
import com.calrolia.tv.source.jellyfin.classifyMemberFailure

/** Mirror the household membership read into local state. A successful member read is
 *  overlaid with the per-user PIN info from the members door via [withPins]; a failed
 *  door read leaves the pins unknown. A failed member read clears the list and shows
 *  one line from [PasswordCopy] for the classified failure, never the raw exception. */
suspend fun loadHouseholdMembers(
    householdError: MutableState<String?>,
    householdMembers: MutableState<List<HouseholdMember>?>,
) {
    // Cleared first so an earlier error never outlives a successful reload.
    setHouseholdError(householdError, null)
    val names = runCatching { deps.members.members() }
    // Runs even when the member read failed; any failure here only yields null pins.
    val pins = runCatching { deps.memberDoor.list() }.getOrNull()?.household?.members
    // Null when the member read failed, which clears the shown list.
    setHouseholdMembers(householdMembers, names.getOrNull()?.withPins(pins))
    names.exceptionOrNull()?.let {
        setHouseholdError(householdError, PasswordCopy.lineFor(classifyMemberFailure(it)))
    }
}

/**
 * Re-read the household roster and cache it, merged with the PINs from the member
 * list. A failure to read the roster rides `householdError`.
 */
internal class LoadHouseholdMembers(
    private val householdError: MutableState<String?>,
    private val householdMembers: MutableState<List<HouseholdMember>?>,
) {
    suspend operator fun invoke() {
        // Cleared first so an error from an earlier load never sits beside a fresh roster.
        householdError.value = null
        val read = runCatching { deps.members.members() }
        // A failed PIN lookup only leaves pins null; the roster is still shown.
        val pins = runCatching { deps.memberDoor.list().household?.members }.getOrNull()
        // If the roster read fails, the cached list becomes null rather than keeping stale
        // members.
        householdMembers.value = read.getOrNull()?.withPins(pins)
        // Only a roster failure is reported; PIN lookup failures stay silent.
        read.onFailure { e ->
            householdError.value = PasswordCopy.lineFor(e.classifyMemberFailure())
        }
    }
}

private fun setHouseholdError(householdError: MutableState<String?>, value: String?) {
    householdError.value = value
}

private fun setHouseholdMembers(
    householdMembers: MutableState<List<HouseholdMember>?>,
    value: List<HouseholdMember>?,
) {
    householdMembers.value = value
}
