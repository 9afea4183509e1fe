package com.calrolia.desktop

import com.calrolia.tv.members.MemberRead

/**
 * No error handling here; exceptions from list() reach the caller directly.
 */
private suspend fun listMembers() = deps.memberDoor.list()

/** Read the household's member list. */
internal class ListMembers {
    /**
     * Any exception from the list call reaches the caller uncaught.
     */
    suspend operator fun invoke(): MemberRead = deps.memberDoor.list()
}
