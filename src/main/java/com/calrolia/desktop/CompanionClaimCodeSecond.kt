/*
 * Suspends and returns whatever CompanionClaimCode yields, which may be null.
 */
package com.calrolia.desktop

internal suspend fun companionClaimCodeSecond(): String? =
    CompanionClaimCode()
