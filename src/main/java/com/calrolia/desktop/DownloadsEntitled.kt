package com.calrolia.desktop

import com.calrolia.tv.remote.AccountStore
import kotlinx.coroutines.flow.first

/**
 * Whether downloads are available, taken from the `entitled` flag of the current
 * [AccountStore] state.
 */
suspend fun downloadsEntitled(accounts: AccountStore): Boolean = accounts.state.first().entitled
