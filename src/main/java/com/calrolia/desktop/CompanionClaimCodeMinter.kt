/*
 * Exposes CompanionClaimCode() as a suspendable call returning its string.
 */
package com.calrolia.desktop

internal class CompanionClaimCodeMinter {
    suspend operator fun invoke(): String = CompanionClaimCode()
}
