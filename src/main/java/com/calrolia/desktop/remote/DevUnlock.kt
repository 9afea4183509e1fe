package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountStore

/**
 * Development switch read from the `CALROLIA_DEV_UNLOCKED` environment variable.
 * On a build without an app version it writes a simulated entitlement into the
 * cached [AccountStore] state; on a packaged build it is ignored.
 */
object DevUnlock {
  /** The environment variable this switch is read from. */
  const val ENV = "CALROLIA_DEV_UNLOCKED"

  /**
   * Interprets [envValue] only when [appVersion] is null. Returns true or false
   * for a recognised word, null when ignored, unset, blank or unrecognised.
   */
  fun resolve(
    envValue: String?,
    appVersion: String?,
  ): Boolean? {
    // This is checked before parsing, so on a packaged build even a recognised word is ignored.
    if (appVersion != null) return null // packaged build — ignore entirely
    // " Yes " resolves to true because of the trim and lowercase.
    val v = envValue?.trim()?.lowercase() ?: return null
    return when (v) {
      "1", "true", "on", "yes" -> true
      "0", "false", "off", "no" -> false
      "" -> null
      else -> null
    }
  }

  /**
   * Caches the resolved value through [AccountStore.saveEntitled] and logs it.
   * Returns the cached value, or null when nothing was written.
   */
  suspend fun apply(
    accounts: AccountStore,
    envValue: String? = System.getenv(ENV),
    appVersion: String? = RemoteConfig.APP_VERSION,
    log: (String) -> Unit = ::println,
  ): Boolean? {
    // Unset or blank values return here and log nothing; raw keeps the untrimmed text for the log
    // message.
    val raw = envValue?.takeIf { it.isNotBlank() } ?: return null // unset — out of scope entirely
    val value = resolve(envValue, appVersion)
    if (value == null) {
      // raw is non-blank here, so null means either a packaged build or an unknown word.
      val why = if (appVersion != null)
        "this is a packaged build (${appVersion})"
      else
        "not a word this knob knows (1/true/on/yes, 0/false/off/no)"
      log("[dev] $ENV=$raw was IGNORED - $why")
      return null
    }
    accounts.saveEntitled(value)
    log("[dev] $ENV=$raw - cached entitlement set to $value (simulated)")
    return value
  }
}
