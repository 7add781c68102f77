package tv.seldevo.nativeplayer.data

import android.content.Context
import tv.seldevo.nativeplayer.model.Credentials

/**
 * The signed-in account, kept in its own preferences file so logout clears only this.
 */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("seldevo_credentials", Context.MODE_PRIVATE)

    /** Null until a login was saved, or when any of the three values is missing. */
    fun load(): Credentials? {
        val serverUrl = prefs.getString("serverUrl", null) ?: return null
        val username = prefs.getString("username", null) ?: return null
        val password = prefs.getString("password", null) ?: return null
        return Credentials(serverUrl, username, password)
    }

    fun save(credentials: Credentials) {
        prefs.edit()
            .putString("serverUrl", credentials.serverUrl)
            .putString("username", credentials.username)
            .putString("password", credentials.password)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
