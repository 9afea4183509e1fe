/*
 * Mints a companion claim code from deps.control and deps.accounts; the nullable wrapper simply
 * invokes it.
 */
package com.calrolia.desktop

import com.calrolia.tv.remote.mintCompanionClaimCode

internal val CompanionClaimCode: suspend () -> String = { mintCompanionClaimCode(deps.control, deps.accounts) }

internal suspend fun companionClaimCode(): String? =
    CompanionClaimCode()
