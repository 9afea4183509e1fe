package com.calrolia.tv.remote

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** How the stored account session was opened. */
enum class SessionOrigin {
    /** Signed in with an e-mailed code (or adopted from the server's own session). */
    SIGN_IN,

    /** Minted by redeeming a pairing code: a remote viewer of someone's home server. */
    PAIRING,
}

/** A snapshot of the Calrolia account on this device; signed out, everything is empty. */
data class AccountState(
    val signedIn: Boolean = false,
    /** The plan is paid, as the control plane last said. */
    val entitled: Boolean = false,
    val origin: SessionOrigin = SessionOrigin.SIGN_IN,
    val email: String = "",
)

/**
 * The Calrolia account session, kept in the app's DataStore beside [com.calrolia.tv.data.AppPrefs] (the same
 * instance: one active DataStore per file).
 */
class AccountStore(private val dataStore: DataStore<Preferences>) {

    val state: Flow<AccountState> = dataStore.data.map { p ->
        val signedIn = p[TOKEN] != null
        AccountState(
            signedIn = signedIn,
            entitled = signedIn && p[ENTITLED] == true,
            origin = p[ORIGIN]?.let { o -> SessionOrigin.entries.firstOrNull { it.name == o } } ?: SessionOrigin.SIGN_IN,
            email = p[EMAIL].orEmpty(),
        )
    }.distinctUntilChanged()

    suspend fun sessionToken(): String? = dataStore.data.first()[TOKEN]

    suspend fun saveSession(
        accountId: String,
        sessionToken: String,
        email: String,
        entitled: Boolean,
        origin: SessionOrigin = SessionOrigin.SIGN_IN,
    ) {
        dataStore.edit {
            it[ACCOUNT_ID] = accountId
            it[TOKEN] = sessionToken
            it[EMAIL] = email
            it[ENTITLED] = entitled
            it[ORIGIN] = origin.name
        }
    }

    /** Caches the plan's state as the control plane (or a dev build's switch) gave it. */
    suspend fun saveEntitled(value: Boolean) {
        dataStore.edit { it[ENTITLED] = value }
    }

    /** Forgets the session and everything cached with it. */
    suspend fun clear() {
        dataStore.edit { p -> listOf(ACCOUNT_ID, TOKEN, EMAIL, ORIGIN).forEach { p.remove(it) }; p.remove(ENTITLED) }
    }

    private companion object {
        val ACCOUNT_ID = stringPreferencesKey("account_id")
        val TOKEN = stringPreferencesKey("account_session_token")
        val EMAIL = stringPreferencesKey("account_email")
        val ORIGIN = stringPreferencesKey("account_session_origin")
        val ENTITLED = booleanPreferencesKey("account_entitled")
    }
}
