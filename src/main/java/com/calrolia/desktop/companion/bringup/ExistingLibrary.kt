package com.calrolia.desktop.companion.bringup

import org.jellyfin.sdk.model.api.CollectionTypeOptions

/**
 * An already-configured library (virtual folder): its name, optional collection type, media paths and
 * optional item id.
 */
data class ExistingLibrary(
    val name: String,
    val type: CollectionTypeOptions?,
    val paths: List<String>,
    val itemId: String?,
)
