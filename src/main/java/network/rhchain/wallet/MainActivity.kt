/*
 * Builds the screen as a single JavaScript-enabled WebView, exposes a WalletBridge backed by a
 * SecureStore to the page as RHNative, then loads the wallet page.
 */
package network.rhchain.wallet

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** The wallet page in a WebView, with [WalletBridge] attached as `RHNative`. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The interface is added before loadUrl because a WebView only exposes injected objects
        // from the next page load onward; the bridge reaches the WebView through the lambda.
        webView.addJavascriptInterface(WalletBridge(this, SecureStore(this)) { webView }, "RHNative")
        setContentView(webView)
        webView.loadUrl(WALLET_URL)
    }

    companion object {
        const val WALLET_URL = "https://wallet.rhchain.network/"
    }
}
