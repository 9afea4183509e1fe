/*
 * Suspends for the first account state emission and returns its entitled flag.
 */
package com.calrolia.desktop

import com.calrolia.tv.remote.AccountStore
import kotlinx.coroutines.flow.first

suspend fun providerEntitled(accounts: AccountStore): Boolean = accounts.state.first().entitled
