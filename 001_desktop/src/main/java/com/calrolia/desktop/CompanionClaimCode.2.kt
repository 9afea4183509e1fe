package com.calrolia.desktop

import com.calrolia.tv.remote.mintCompanionClaimCode

/**
 * Returns the mintCompanionClaimCode result as is, including null; exceptions are not caught.
 */
internal suspend fun companionClaimCode(): String? =
    mintCompanionClaimCode(deps.control, deps.accounts)
