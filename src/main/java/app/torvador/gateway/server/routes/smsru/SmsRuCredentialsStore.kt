package app.torvador.gateway.server.routes.smsru

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Local credential store for the SMS.ru compatibility layer.
 *
 * Keeps the device's `api_id` and a login with a salted password hash in encrypted
 * shared preferences.
 */
class SmsRuCredentialsStore(context: Context) {

    /**
     * Opened lazily, so master-key and keystore work happen on first access rather than at
     * construction.
     */
    private val prefs: SharedPreferences by lazy { openEncryptedPrefs(context) }

    /** Returns the local api_id, generating one on first use. */
    @Synchronized
    fun ensureApiId(): String {
        prefs.getString(KEY_API_ID, null)?.let { return it }
        // 20 random bytes become 40 hex chars, so the id is 43 characters including the prefix.
        val apiId = "tb_" + randomHex(20)
        prefs.edit().putString(KEY_API_ID, apiId).apply()
        return apiId
    }

    /** Sets (or replaces) the username + password pair for login auth. */
    @Synchronized
    fun setLoginPassword(login: String, plaintextPassword: String): Boolean {
        if (login.isBlank() || plaintextPassword.isBlank()) return false
        // A fresh 32-hex-char salt on every change, so the same password stored twice yields
        // different hashes.
        val salt = randomHex(16)
        prefs.edit()
            .putString(KEY_LOGIN, login)
            .putString(KEY_PWD_SALT, salt)
            .putString(KEY_PWD_HASH, sha256Hex(salt + plaintextPassword))
            .apply()
        return true
    }

    fun storedLogin(): String? = prefs.getString(KEY_LOGIN, null)

    /**
     * Authenticates a request using api_id or login+password.
     * Returns false when the matching credentials have not been stored.
     */
    fun authenticate(apiId: String?, login: String?, password: String?): Boolean {
        // Fast path: api_id match.
        if (!apiId.isNullOrEmpty()) {
            // A supplied api_id with none stored rejects outright, without falling through to
            // login+password.
            val expected = prefs.getString(KEY_API_ID, null) ?: return false
            if (constantTimeEquals(apiId.toByteArray(), expected.toByteArray())) return true
        }
        // Login+password path.
        if (!login.isNullOrEmpty() && !password.isNullOrEmpty()) {
            val storedLogin = prefs.getString(KEY_LOGIN, null) ?: return false
            val salt = prefs.getString(KEY_PWD_SALT, null) ?: return false
            val hash = prefs.getString(KEY_PWD_HASH, null) ?: return false
            // On a login mismatch the hash is still computed, so both rejection paths do similar
            // work.
            if (!constantTimeEquals(login.toByteArray(), storedLogin.toByteArray())) {
                // still run the hash to keep timing roughly constant
                sha256Hex(salt + password)
                return false
            }
            // Both sides are 64-char hex strings from SHA-256 over salt + password.
            return constantTimeEquals(sha256Hex(salt + password).toByteArray(), hash.toByteArray())
        }
        return false
    }

    // --- internals -------------------------------------------------------

    private fun openEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context.applicationContext,
            PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte, negative ones included, formats as exactly two lowercase hex digits.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun randomHex(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        // Inputs of differing length return immediately; only equal-length inputs go through the
        // timing-safe comparison.
        if (a.size != b.size) return false
        // MessageDigest.isEqual is a timing-safe comparison.
        return MessageDigest.isEqual(a, b)
    }

    companion object {
        const val PREFS_FILE = "torvador_smsru_prefs"
        const val KEY_API_ID = "api_id"
        const val KEY_LOGIN = "login"
        const val KEY_PWD_SALT = "pwd_salt"
        const val KEY_PWD_HASH = "pwd_hash"
        const val DEFAULT_BALANCE = 9999.99
    }
}
