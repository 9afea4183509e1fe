package com.calrolia.desktop

/**
 * No error handling here; exceptions from list() reach the caller directly.
 */
private suspend fun listMembers() = deps.memberDoor.list()
