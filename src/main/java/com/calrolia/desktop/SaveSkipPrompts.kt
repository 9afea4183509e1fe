/*
 * Persists the skip-prompts toggle; errors propagate, unlike saveRemoteControlAllowed.
 */
package com.calrolia.desktop

suspend fun saveSkipPrompts(on: Boolean) = deps.prefs.saveSkipPromptsEnabled(on)
