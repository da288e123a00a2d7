// Stand-in for the phone's fingerprint sensor: a prompt waits for a test's answer(), a success or a cancel.
package network.rhchain.wallet

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class)
class ShadowFingerprint {

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        // The CancellationSignal is ignored here, unlike on the platform, where cancelling it ends
        // the prompt.
        pending = { success ->
            executor.execute {
                if (success) callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, 1))
                else callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            }
        }
    }

    companion object {
        private lateinit var pending: (Boolean) -> Unit

        fun answer(success: Boolean) = pending(success)
    }
}
