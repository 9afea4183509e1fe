package com.calrolia.desktop

import com.calrolia.tv.source.MediaSourceBundle

// Selects the server, then signs in; true only if both steps succeed.
internal fun PasswordSignIn(wizardSource: MediaSourceBundle): suspend (String, String, String) -> Boolean =
    { address, user, password ->
        runCatching {
            // Throwing here skips sign-in.
            wizardSource.setupFlow.selectServer(address)
            // Its return value is discarded; only an exception yields false.
            wizardSource.setupFlow.signInWithPassword(user, password)
        }.isSuccess
    }
