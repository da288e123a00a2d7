// Stand-in for the phone's Android keystore: AES keys kept in memory under their KeyGenParameterSpec's alias.
package network.rhchain.wallet

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore2.AndroidKeyStoreKeyGeneratorSpi
import android.security.keystore2.AndroidKeyStoreSpi
import java.io.InputStream
import java.security.Key
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.spec.SecretKeySpec

class FakeKeystore : Provider("AndroidKeyStore", "1", "stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Generator : AndroidKeyStoreKeyGeneratorSpi.AES() {
        private lateinit var alias: String
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias is read, so keys built with setUserAuthenticationRequired work
            // without any prompt, unlike the Android keystore, which refuses them until the user
            // authenticates.
            alias = (spec as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey() =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    class Store : AndroidKeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
    }

    companion object {
        val keys = mutableMapOf<String, Key>()
    }
}
