package com.calrolia.desktop.companion.bringup

/**
 * Observed host facts for the GPU/VAAPI surfacing: whether /dev/dri is present, the render nodes found,
 * and the host OS name (empty when the property is unset).
 */
data class HostVideoFacts(
    val devDriPresent: Boolean,
    val renderNodes: List<String> = emptyList(),
    val osName: String = System.getProperty("os.name").orEmpty(),
)
