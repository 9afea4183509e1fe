/*
 * Reads the entitled flag from the first account state the store emits.
 */
package com.calrolia.desktop

import com.calrolia.tv.remote.AccountStore
import kotlinx.coroutines.flow.first

suspend fun factoryEntitled(accounts: AccountStore): Boolean = accounts.state.first().entitled
