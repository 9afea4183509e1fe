package com.calrolia.tv.source

/** Names why a scoped token is minted; each purpose gets its own server session. */
object ScopedAuthPurpose {
    fun pairing(nonce: String): String = "pairing-$nonce"
}
