package app.torvador.gateway.server.auth

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Basic-auth credentials of the native API. Only a salted SHA-256 hash of the password is kept, so
 * the generated password can be shown once, on the first start, and never again.
 */
class CredentialsStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * Returns (user, password). On the first call a random password is generated, its hash stored
     * and the password returned; every later call returns "" as the password.
     */
    @Synchronized
    fun ensureInitialized(): Pair<String, String> {
        val user = prefs.getString(KEY_USER, null) ?: DEFAULT_USER
        if (prefs.getString(KEY_PWD_HASH, null) != null) return user to ""
        val password = randomHex(12)
        val salt = randomHex(16)
        prefs.edit()
            .putString(KEY_USER, user)
            .putString(KEY_PWD_SALT, salt)
            .putString(KEY_PWD_HASH, sha256Hex(salt + password))
            .commit()
        return user to password
    }

    /** True when both match the stored user and password hash; false before ensureInitialized. */
    fun verify(user: String, password: String): Boolean {
        val storedUser = prefs.getString(KEY_USER, null) ?: return false
        val salt = prefs.getString(KEY_PWD_SALT, null) ?: return false
        val hash = prefs.getString(KEY_PWD_HASH, null) ?: return false
        val userOk = MessageDigest.isEqual(user.toByteArray(), storedUser.toByteArray())
        val pwdOk = MessageDigest.isEqual(sha256Hex(salt + password).toByteArray(), hash.toByteArray())
        return userOk && pwdOk
    }

    private fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun randomHex(byteCount: Int): String =
        ByteArray(byteCount).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        const val PREFS_FILE = "torvador_server_auth"
        const val KEY_USER = "user"
        const val KEY_PWD_SALT = "pwd_salt"
        const val KEY_PWD_HASH = "pwd_hash"
        const val DEFAULT_USER = "torvador"
    }
}
