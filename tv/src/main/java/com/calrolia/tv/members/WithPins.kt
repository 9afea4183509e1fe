package com.calrolia.tv.members

import com.calrolia.tv.settings.HouseholdMember

/** Overlays the members door's PIN info on the roster; without a door read ([pins] null) it stays unknown. */
fun List<HouseholdMember>.withPins(pins: List<HouseholdMemberRow>?): List<HouseholdMember> {
    val locks = pins?.associate { it.id to it.locked }
    return map { it.copy(locked = locks?.get(it.id)) }
}
