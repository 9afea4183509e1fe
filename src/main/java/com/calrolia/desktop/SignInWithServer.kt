package com.calrolia.desktop

import androidx.compose.foundation.layout.BoxScope

import com.calrolia.tv.source.MediaSourceBundle

/**
 * Select the chosen server and sign in to it with a user name and password.
 * Returns whether both steps succeeded.
 */
internal class SignInWithServer(
    private val boxScope: BoxScope,
    private val wizardSource: MediaSourceBundle,
) : suspend (String, String, String) -> Boolean {
    override suspend fun invoke(address: String, user: String, password: String): Boolean {
        // An exception from either step is swallowed and reported only as false, so the cause is
        // lost.
        val outcome = boxScope.runCatching {
            // Sign-in depends on this selection; if selecting throws, sign-in is never attempted.
            wizardSource.setupFlow.selectServer(address)
            wizardSource.setupFlow.signInWithPassword(user, password)
        }
        // The account surface is "not signed in" until a sign-in actually succeeds.
        return outcome.isSuccess
    }
}
