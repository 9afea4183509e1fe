package com.calrolia.desktop.rescue

/** Auto-start plan for the restored entity. */
sealed interface AutostartPlan {
    /** Service set to start automatically; [elevated] tells whether the rescue runs elevated. */
    data class ServiceAutomatic(val serviceName: String, val elevated: Boolean) : AutostartPlan
    /** "Run at logon" shortcut. */
    data class ShortcutAtLogon(val exePath: String, val dataDir: String) : AutostartPlan
}
