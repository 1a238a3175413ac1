package app.valrodex.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.valrodex.core.model.UserDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Encrypted store of the session tokens. [session] is read synchronously at construction, so the
 * first screen knows at once whether someone is signed in.
 */
class TokenStore(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        PREFS_NAME,
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    private val mutable = MutableStateFlow(read())
    val session: StateFlow<SessionSnapshot?> = mutable.asStateFlow()

    fun saveSession(accessToken: String, refreshToken: String, user: UserDto) {
        // commit(): a process killed right after login must still find the tokens.
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .putString(KEY_USER_ID, user.id)
            .putString(KEY_EMAIL, user.email)
            .putString(KEY_ROLE, user.role)
            .commit()
        mutable.value = SessionSnapshot(user.id, user.email, user.role, accessToken, refreshToken)
    }

    fun peekAccessToken(): String? = mutable.value?.accessToken

    fun peekRefreshToken(): String? = mutable.value?.refreshToken

    fun clear() {
        prefs.edit().clear().commit()
        mutable.value = null
    }

    private fun read(): SessionSnapshot? {
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null) ?: return null
        val userId = prefs.getString(KEY_USER_ID, null) ?: return null
        return SessionSnapshot(
            userId = userId,
            email = prefs.getString(KEY_EMAIL, null).orEmpty(),
            role = prefs.getString(KEY_ROLE, null).orEmpty(),
            accessToken = access,
            refreshToken = refresh,
        )
    }

    private companion object {
        const val PREFS_NAME = "valrodex_session"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_EMAIL = "email"
        const val KEY_ROLE = "role"
    }
}
