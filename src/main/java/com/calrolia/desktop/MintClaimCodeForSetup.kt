package com.calrolia.desktop

/**
 * Mints a companion claim code through the control plane for the setup wizard, using the app's account store.
 */
internal class MintClaimCodeForSetup : suspend () -> String {
    override suspend fun invoke(): String {
        // Failures from minting are not caught here and reach the caller.
        return CompanionClaimCode()
    }
}
