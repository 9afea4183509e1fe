package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.MemberSession
import com.calrolia.tv.members.MemberSwitchAnswer
import com.calrolia.tv.members.MemberSwitchOutcome

/** Switches this app to another household member; after a switch every new session acts as that member. */
class MemberSwitchController(private val clients: JellyfinClientProvider) {

    suspend fun switchTo(row: HouseholdMemberRow, secret: String): MemberSwitchOutcome {
        val answer = MemberSession(clients.prefs).switchTo(row, secret)
        if (answer != MemberSwitchAnswer.SWITCHED) return MemberSwitchOutcome.NotSwitched(answer)
        // The cached session still holds the previous member's sign-in.
        clients.reset()
        return MemberSwitchOutcome.Switched(row)
    }
}
