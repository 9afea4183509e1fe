package com.calrolia.tv.members

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrolia.tv.source.jellyfin.MemberSwitchController

/**
 * "Who's watching": the household's tiles, the PIN or password a locked tile asks for, and the add-profile
 * name being typed. A pick of a free tile switches at once; a locked tile waits for [submit].
 */
class ProfileFlow(private val door: MemberSession, private val switcher: MemberSwitchController) {
    /** The tiles, in the order the server lists its members. */
    var rows: List<HouseholdMemberRow> by mutableStateOf(emptyList())
        private set

    /** The locked tile waiting for its PIN or password; null while choosing. */
    var asking: HouseholdMemberRow? by mutableStateOf(null)
        private set

    /** The add-profile name typed so far. */
    var name: String by mutableStateOf("")
        private set

    /** The last verdict to show, if any. */
    var line: String? by mutableStateOf(null)
        private set

    /** Whether the last pick or secret switched this app to another member. */
    var switched: Boolean by mutableStateOf(false)
        private set

    /** The row switched to. */
    var switchedTo: HouseholdMemberRow? by mutableStateOf(null)
        private set

    /** Re-reads the household; throws when the door cannot be read. */
    suspend fun refresh() {
        val read = door.list()
        rows = read.household?.members ?: listOfNotNull(read.you)
    }

    /** Opens the flow afresh on the owner's behalf (from Settings): nothing picked or typed yet. */
    suspend fun openOnOwner() {
        asking = null
        name = ""
        line = null
        switched = false
        switchedTo = null
        refresh()
    }

    /** A tile was chosen: the member signed in now goes straight on, a free profile switches, a locked one asks. */
    suspend fun pick(row: HouseholdMemberRow) {
        switched = false
        switchedTo = null
        line = null
        when {
            row.isYou -> done(row)
            row.locked -> asking = row
            else -> switch(row, "")
        }
    }

    /** The PIN or password for the tile that asked. */
    suspend fun submit(secret: String) {
        switch(asking ?: return, secret)
    }

    fun typeName(text: String) {
        name = text
    }

    /** Makes a profile from the typed name and lists it. */
    suspend fun submitAdd() {
        val typed = name
        val result = door.createProfile(typed)
        line = MemberCopy.addLine(result, typed)
        if (result is ProfileAddResult.Added) {
            name = ""
            rows = rows + result.row
        }
    }

    private suspend fun switch(row: HouseholdMemberRow, secret: String) {
        when (val outcome = switcher.switchTo(row, secret)) {
            is MemberSwitchOutcome.Switched -> done(outcome.row)
            is MemberSwitchOutcome.NotSwitched -> line = MemberCopy.switchRefusal(outcome.answer, row.name ?: "That profile")
        }
    }

    private fun done(row: HouseholdMemberRow) {
        asking = null
        switchedTo = row
        switched = true
    }
}
