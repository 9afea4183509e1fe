package com.calrolia.desktop

/**
 * Mints a companion claim code through the control plane for the Add Device flow, using the app's account store.
 */
internal class MintClaimCodeForAccount : suspend () -> String {
    override suspend fun invoke(): String {
        // This is the same call as the setup wizard uses, and errors reach the caller.
        return CompanionClaimCode()
    }
}
