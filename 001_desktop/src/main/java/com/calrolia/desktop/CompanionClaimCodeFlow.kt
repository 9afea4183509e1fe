package com.calrolia.desktop

import com.calrolia.tv.remote.mintCompanionClaimCode

/** Mint the pairing code via [mintCompanionClaimCode]. */
internal suspend fun companionClaimCodeFlow(): String = mintCompanionClaimCode(deps.control, deps.accounts)
