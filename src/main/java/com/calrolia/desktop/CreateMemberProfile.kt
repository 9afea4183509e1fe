/*
 * Delegates profile creation for the given name to the member door.
 */
package com.calrolia.desktop

private suspend fun createMemberProfile(name: String) = deps.memberDoor.createProfile(name)
