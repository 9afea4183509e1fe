package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.withPins
import com.calrolia.tv.settings.HouseholdMember
import com.calrolia.tv.settings.PasswordCopy
import com.calrolia.tv.source.jellyfin.classifyMemberFailure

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
