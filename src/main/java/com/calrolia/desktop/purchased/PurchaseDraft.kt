package com.calrolia.desktop.purchased

import kotlinx.serialization.Serializable

/**
 * The desktop's on-disk review draft for a purchased-content import, so a long
 * review can be paused and resumed.
 *
 * [include], [exclude], [titles], and [kinds] mirror
 * [com.calrolia.tv.purchased.ingest.PurchasedImport.Choices]. [version] lets the
 * store discard a draft written in an unrecognized format instead of failing
 * the load.
 */
@Serializable
data class PurchaseDraft(
    val version: Int = CURRENT_VERSION,
    val include: Set<String> = emptySet(),
    val exclude: Set<String> = emptySet(),
    val titles: Map<String, String> = emptyMap(),
    val kinds: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * Any stored version other than this one, older or newer, makes load() return null, so the
         * draft is dropped rather than migrated.
         */
        const val CURRENT_VERSION = 1

        val FIELDS = listOf("version", "include", "exclude", "titles", "kinds")
    }
}
