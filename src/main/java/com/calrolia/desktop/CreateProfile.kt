package com.calrolia.desktop

import com.calrolia.tv.members.ProfileAddResult

/** Create a member profile with the given name. */
internal class CreateProfile {
    /**
     * The name is passed as given, and the result is returned unchanged.
     */
    suspend operator fun invoke(name: String): ProfileAddResult = deps.memberDoor.createProfile(name)
}
