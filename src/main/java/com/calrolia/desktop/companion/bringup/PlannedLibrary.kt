package com.calrolia.desktop.companion.bringup

import org.jellyfin.sdk.model.api.CollectionTypeOptions

/**
 * Which media folder becomes which Jellyfin library, under what name and type,
 * and why.
 */
data class PlannedLibrary(
    val folder: MediaFolder,
    val name: String,
    val type: CollectionTypeOptions,
    val why: String,
) {
    /** The path of the folder the library points at. */
    val path: String get() = folder.path

    /** The plan line shown to the human: what we intend, before we do it. */
    fun render(): String = "${folder.name} -> \"$name\" (${type.serialName})"
}
