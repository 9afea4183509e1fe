package com.calrolia.desktop

/** Read the remembered "who-am-I" member. */
internal class RememberedMemberId {
    /**
     * A null result is handed back to the caller as is.
     */
    suspend operator fun invoke(): String? = deps.prefs.rememberedMemberId()
}
