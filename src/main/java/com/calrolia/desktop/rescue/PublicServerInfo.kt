package com.calrolia.desktop.rescue

/** Public information a server reports about itself. */
data class PublicServerInfo(
    val id: String?,
    val serverName: String?,
    val startupWizardCompleted: Boolean?,
)
