/*
 * Runs heal() on the healer handle and returns its Boolean unchanged.
 */
package com.calrolia.desktop

import com.calrolia.tv.remote.ScopedAccessHealerHandle

suspend fun factoryHeal(healing: ScopedAccessHealerHandle): Boolean = healing.heal()
