package com.calrolia.desktop

import com.calrolia.tv.remote.mintCompanionClaimCode

internal class CompanionClaimCodeMinter {
    /**
     * Mints a claim code from the shared control and accounts dependencies.
     */
    suspend operator fun invoke(): String = mintCompanionClaimCode(deps.control, deps.accounts)
}
