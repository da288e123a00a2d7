/*
 * Keeps strings under names in a private preferences file, each as Base64 of a 12-byte GCM IV
 * followed by ciphertext and tag. Ordinary values use a keystore key created on first use under
 * the alias "store". The biometric secret uses a second key that requires user authentication, so
 * callers must pass in a Cipher already unlocked for it. To set up that decrypt cipher before
 * prompting, biometricIv reads the IV back from the stored secret.
 */
package network.rhchain.wallet

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Values AES/GCM-encrypted under Android keystore keys, in the app's private preferences. */
class SecureStore(context: Context) {

    private val prefs = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)
    private val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun get(name: String): String? {
        val sealed = sealed(name) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag, with the IV read from the first 12 stored bytes. An absent name returns
        // null before any key is looked up.
        cipher.init(Cipher.DECRYPT_MODE, storeKey(), GCMParameterSpec(128, sealed, 0, 12))
        return open(cipher, sealed)
    }

    fun put(name: String, value: String): Boolean {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given here, so the provider picks a fresh one for each put, and seal stores it
        // in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, storeKey())
        return seal(name, cipher, value)
    }

    /**
     * This uses apply, not commit, so unlike put it cannot report whether the write reached disk.
     */
    fun remove(name: String) = prefs.edit().remove(name).apply()

    fun has(name: String): Boolean = prefs.contains(name)

    fun hasBiometricSecret(): Boolean = has(SECRET)

    fun createBiometricKey(): SecretKey = newKey(BIOMETRIC, true)

    fun biometricKey(): SecretKey? = keys.getKey(BIOMETRIC, null) as SecretKey?

    fun biometricIv(): ByteArray? = sealed(SECRET)?.copyOf(12)

    fun storeBiometricSecret(cipher: Cipher, password: String): Boolean = seal(SECRET, cipher, password)

    /**
     * Any failure becomes null: a missing secret (the !! throws), a wrong or invalidated key, or a
     * tag mismatch.
     */
    fun readBiometricSecret(cipher: Cipher): String? =
        runCatching { open(cipher, sealed(SECRET)!!) }.getOrNull()

    /**
     * Both the sealed secret and its key go, so the next enrol must call createBiometricKey again.
     */
    fun clearBiometric() {
        remove(SECRET)
        keys.deleteEntry(BIOMETRIC)
    }

    /**
     * Reuses the "store" key if it exists, otherwise generates it; this key never asks for
     * authentication.
     */
    private fun storeKey() = keys.getKey("store", null) as SecretKey? ?: newKey("store", false)

    private fun newKey(alias: String, biometric: Boolean): SecretKey =
        KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(biometric)
                    .build()
            )
            generateKey()
        }

    /** Keeps the cipher's 12-byte IV, then what it encrypts. */
    private fun seal(name: String, cipher: Cipher, value: String) = prefs.edit()
        .putString(name, Base64.encodeToString(cipher.iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP))
        .commit()

    /**
     * Skips the 12 IV bytes. For example, a 5-byte value is stored as 12 + 5 + 16 = 33 bytes, and
     * the last 21 of them are decrypted.
     */
    private fun open(cipher: Cipher, sealed: ByteArray) = String(cipher.doFinal(sealed, 12, sealed.size - 12))

    private fun sealed(name: String) = prefs.getString(name, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    private companion object {
        /**
         * This keystore alias belongs to the authentication-bound key only; it is distinct from
         * the "store" alias.
         */
        const val BIOMETRIC = "biometric"
        // ':' never survives the bridge's sanitise, so no name from the page reaches it.
        const val SECRET = "biometric:secret"
    }
}
