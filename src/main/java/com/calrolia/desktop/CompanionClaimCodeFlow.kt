package com.calrolia.desktop

/** Mint the pairing code via [CompanionClaimCode]. */
internal suspend fun companionClaimCodeFlow(): String = CompanionClaimCode()
