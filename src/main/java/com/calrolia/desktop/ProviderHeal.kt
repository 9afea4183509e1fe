/*
 * Calls heal() on the scoped-access healer handle and returns its Boolean result.
 */
package com.calrolia.desktop

import com.calrolia.tv.remote.ScopedAccessHealerHandle

suspend fun providerHeal(healing: ScopedAccessHealerHandle): Boolean = healing.heal()
