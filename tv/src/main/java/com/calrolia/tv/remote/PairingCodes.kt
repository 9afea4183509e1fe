package com.calrolia.tv.remote

/** A typed pairing code as the control plane compares it: letters and digits only, upper case ("ab3k-7qx9" → "AB3K7QX9"). */
fun normalizePairingCode(code: String): String = code.filter { it.isLetterOrDigit() }.uppercase()

/**
 * Mints a one-time claim code with which a companion on the server box signs in to this device's account.
 * Throws when no account is signed in or the control plane refuses; the message is fit to show.
 */
suspend fun mintCompanionClaimCode(control: ControlPlaneClient, accounts: AccountStore): String {
    val token = accounts.sessionToken() ?: throw IllegalStateException("Sign in to your Calrolia account first.")
    return when (val r = control.mintClaimCode(token)) {
        is CpResult.Ok -> r.value.code
        is CpResult.Error -> throw IllegalStateException(r.message)
    }
}
