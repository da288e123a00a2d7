/*
 * Robolectric tests that start MainActivity, take the WalletBridge from the WebView's registered
 * interfaces and call it as the page would. They check stored values, sensor reporting, and the
 * fingerprint enrol, unlock and forget flow. Each setup registers FakeKeystore as the
 * "AndroidKeyStore" provider. Its keys live in a static map, so they outlive a second start()
 * inside the same test. Fingerprint prompts are answered through ShadowFingerprint, and replies
 * are read from the last JavaScript the WebView evaluated.
 */
package network.rhchain.wallet

import android.hardware.biometrics.BiometricManager
import android.view.ViewGroup
import android.webkit.WebView
import java.security.KeyStore
import java.security.Security
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WalletBridgeTest {

    private lateinit var webView: WebView
    private lateinit var bridge: WalletBridge

    @Before
    fun start() {
        Security.addProvider(FakeKeystore())
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // The WebView is the whole content view, so it is the first child of android.R.id.content.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("RHNative") as WalletBridge
    }

    /**
     * Only the newest evaluated script is visible, so each check must follow the call whose reply
     * it expects.
     */
    private fun js() = shadowOf(webView).lastEvaluatedJavascript

    /**
     * Runs queued main-thread work so the prompt is pending, answers it, then runs the work the
     * answer queued, and returns the resulting reply.
     */
    private fun fingerprint(success: Boolean): String {
        ShadowLooper.idleMainLooper()
        ShadowFingerprint.answer(success)
        ShadowLooper.idleMainLooper()
        return js()
    }

    @Test
    fun startsThePageWithTheBridge() {
        assertEquals(MainActivity.WALLET_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals("android", bridge.platform())
        assertEquals("1.0.0", bridge.appVersion())
    }

    @Test
    fun storesValuesEncryptedAcrossRestarts() {
        assertTrue(bridge.secureSet("wallet.seed", "one two"))
        assertTrue(bridge.secureSet("pin", "1234"))
        // This reads under a different spelling than the one written, so it passes only if the
        // bridge maps both names to the same key.
        assertEquals("one two", bridge.secureGet("wallet/.seed"))
        // No stored preference text contains the plain PIN, which shows values are kept encrypted.
        assertFalse(webView.context.getSharedPreferences("secure_store", 0).all.values.any { "1234" in "$it" })
        // A second start() builds a new activity, bridge and store. The PIN survives because both
        // the preferences and FakeKeystore's static key map persist.
        start()
        assertEquals("1234", bridge.secureGet("pin"))
        bridge.secureRemove("pin")
        assertFalse(bridge.secureHas("pin"))
        assertTrue(bridge.secureHas("wallet.seed"))
        assertNull(bridge.secureGet("never"))
    }

    @Test
    fun hasBiometricFollowsTheSensor() {
        val sensor: ShadowBiometricManager =
            Shadow.extract(webView.context.getSystemService(BiometricManager::class.java))
        sensor.setCanAuthenticate(false)
        assertFalse(bridge.hasBiometric())
        sensor.setCanAuthenticate(true)
        assertTrue(bridge.hasBiometric())
    }

    @Test
    fun enrolUnlockAndForget() {
        // With nothing enrolled, unlock replies at once without a prompt, so js() already holds
        // the failure.
        bridge.biometricUnlock(1, "")
        assertTrue(js().contains("(1, false, \"fingerprint unlock is not set up"))
        // The quote checks escaping: the unlock reply must carry it back as \" inside the
        // JavaScript string.
        bridge.biometricEnrol(2, "pa\"ss")
        assertTrue(fingerprint(true).endsWith("(2, true, \"enrolled\")"))
        bridge.biometricUnlock(3, "")
        assertTrue(fingerprint(true).endsWith("(3, true, \"pa\\\"ss\")"))
        bridge.biometricForget()
        assertFalse(bridge.hasBiometricSecret())
    }

    @Test
    fun cancelOrDeadKeyKeepsNothing() {
        bridge.biometricEnrol(1, "pass")
        // A cancelled prompt during enrol must leave no secret behind.
        assertTrue(fingerprint(false).contains("(1, false, "))
        assertFalse(bridge.hasBiometricSecret())
        bridge.biometricEnrol(1, "pass")
        // A successful enrol here puts a secret in place before its key is broken.
        fingerprint(true)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A 3-byte key is not a valid AES key, so setting up the unlock cipher fails. The bridge
        // must then report a reset and clear the secret.
        keyStore.setKeyEntry("biometric", SecretKeySpec(ByteArray(3), "AES"), null, null)
        bridge.biometricUnlock(2, "")
        assertTrue(js().contains("(2, false, \"fingerprint unlock was reset"))
        assertFalse(bridge.hasBiometricSecret())
    }
}
