package com.calrolia.desktop

import com.calrolia.desktop.remote.DevUnlock
import com.calrolia.tv.remote.AccountStore

/**
 * Dev build hook, delegated to [DevUnlock] with its default options;
 * returns the result of [DevUnlock.apply].
 */
internal suspend fun devUnlockBuild(accounts: AccountStore): Boolean? = DevUnlock.apply(accounts)
