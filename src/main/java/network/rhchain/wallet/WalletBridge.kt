package network.rhchain.wallet

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * The bridge between the wallet page and the parts only a native app has: persistent secure
 * storage, and the device's biometrics.
 *
 * The biometric calls return immediately, do their work on the UI thread and hand their result
 * back through `window.RHBridge.resolve`.
 *
 * @JavascriptInterface methods are callable by ANY page loaded in the WebView.
 */
class WalletBridge(
    private val activity: AppCompatActivity,
    val store: SecureStore,
    private val webView: () -> WebView?,
) {

    // ─── Secure storage ────────────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun secureGet(name: String): String? = store.get(sanitise(name))

    @JavascriptInterface
    fun secureSet(name: String, value: String): Boolean = store.put(sanitise(name), value)

    @JavascriptInterface
    fun secureRemove(name: String) {
        store.remove(sanitise(name))
    }

    @JavascriptInterface
    fun secureHas(name: String): Boolean = store.has(sanitise(name))

    @JavascriptInterface
    fun platform(): String = "android"

    @JavascriptInterface
    fun appVersion(): String = "1.0.0"

    // ─── Biometrics ────────────────────────────────────────────────────────────────────────

    /** Whether the device can use a strong (fingerprint / face) unlock at all. */
    @JavascriptInterface
    fun hasBiometric(): Boolean {
        val mgr = BiometricManager.from(activity)
        return mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /** Whether fingerprint unlock has been turned on for this wallet. Synchronous, no prompt. */
    @JavascriptInterface
    fun hasBiometricSecret(): Boolean = store.hasBiometricSecret()

    /** Store the wallet password, wrapped by a key that only a biometric prompt unlocks. */
    @JavascriptInterface
    fun biometricEnrol(requestId: Int, password: String) {
        runOnUi {
            val key = runCatching { store.createBiometricKey() }.getOrNull()
            if (key == null) {
                resolve(requestId, false, "this device would not create a secure key")
                return@runOnUi
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            runCatching { cipher.init(Cipher.ENCRYPT_MODE, key) }.onFailure {
                resolve(requestId, false, it.message ?: "could not prepare the key")
                return@runOnUi
            }
            prompt(
                "Confirm it is you",
                "So this phone can unlock your wallet with your fingerprint",
                cipher,
                onSuccess = { authed ->
                    val saved = store.storeBiometricSecret(authed, password)
                    resolve(requestId, saved, if (saved) "enrolled" else "could not save it")
                },
                onError = { resolve(requestId, false, it) },
            )
        }
    }

    /** Unlock behind a fingerprint, resolving with the wallet password. Never returns it on failure. */
    @JavascriptInterface
    fun biometricUnlock(requestId: Int, reason: String) {
        runOnUi {
            val key = store.biometricKey()
            val iv = store.biometricIv()
            if (key == null || iv == null) {
                resolve(requestId, false, "fingerprint unlock is not set up on this device")
                return@runOnUi
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A key that can no longer be opened (e.g. after the phone's biometrics changed) makes
            // this init throw. Treat that as "set it up again", not an error.
            val opened = runCatching {
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            }
            if (opened.isFailure) {
                // Destroy what we can no longer read, so the app stops offering a dead option.
                store.clearBiometric()
                resolve(
                    requestId,
                    false,
                    "fingerprint unlock was reset because the phone's biometrics changed. " +
                        "Unlock with your password and turn it on again.",
                )
                return@runOnUi
            }
            prompt(
                "Unlock your wallet",
                reason.ifBlank { "RH Chain Wallet" },
                cipher,
                onSuccess = { authed ->
                    val pw = store.readBiometricSecret(authed)
                    if (pw == null) resolve(requestId, false, "could not read the stored password")
                    else resolve(requestId, true, pw)
                },
                onError = { resolve(requestId, false, it) },
            )
        }
    }

    /** Turn fingerprint unlock off. */
    @JavascriptInterface
    fun biometricForget() {
        store.clearBiometric()
    }

    // ─── Internals ─────────────────────────────────────────────────────────────────────────

    private fun prompt(
        title: String,
        subtitle: String,
        cipher: Cipher,
        onSuccess: (Cipher) -> Unit,
        onError: (String) -> Unit,
    ) {
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The cipher handed back is the one the authentication unlocked.
                val unlocked = result.cryptoObject?.cipher
                if (unlocked == null) onError("the prompt returned no key") else onSuccess(unlocked)
            }

            // Fires for cancel, lockout and hardware error alike. Either way: no secret escapes.
            override fun onAuthenticationError(code: Int, msg: CharSequence) =
                onError(msg.toString())

        }
        val prompt = BiometricPrompt(activity, executor, callback)
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText("Use password")
                .setConfirmationRequired(false)
                .build(),
            BiometricPrompt.CryptoObject(cipher),
        )
    }

    private fun runOnUi(block: () -> Unit) = activity.runOnUiThread(block)

    /** Resolve the page's pending Promise. Every biometric result, success or not, goes back through here. */
    internal fun resolve(requestId: Int, ok: Boolean, payload: String) {
        val js = "window.RHBridge && window.RHBridge.resolve($requestId, $ok, ${jsString(payload)})"
        runOnUi { webView()?.evaluateJavascript(js, null) }
    }

    private fun jsString(payload: String): String = JSONObject.quote(payload)

    /** Keys keep only letters, digits, '.', '-' and '_', at most 120 of them — the page computes them, but do not trust it. */
    private fun sanitise(name: String): String =
        name.filter { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }.take(120)
            .ifBlank { "unnamed" }
}
