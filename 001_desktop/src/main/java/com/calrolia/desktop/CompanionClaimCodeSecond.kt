package com.calrolia.desktop

import com.calrolia.tv.remote.mintCompanionClaimCode

/**
 * Same minter and same deps as companionClaimCode; each call mints separately.
 */
internal suspend fun companionClaimCodeSecond(): String? =
    mintCompanionClaimCode(deps.control, deps.accounts)
