package com.calrolia.desktop.companion.bringup

import java.security.MessageDigest

/** Lowercase hex SHA-256 digest of the UTF-8 bytes of [s]. */
private fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
