package com.calrolia.desktop.remote

/**
 * The two kinds of hub a household's home server can have. [wire] is the value carried in
 * `hub_kind`.
 */
enum class HubKind(val wire: String) {
    /**
     * Keep these lowercase, because hubKindOf lowercases its input before comparing.
     */
    Desktop("desktop"),
    Companion("companion"),
}
