/*
 * Acts on the first network result only. The shared handled flag lets just one of onAvailable or
 * onUnavailable take effect, and whichever does cancels the pending timeout task on mainHandler.
 * UI changes are posted to mainHandler and applied only while the activity is still on the NETWORK
 * screen.
 */
package com.caldavia.catalog

import android.net.ConnectivityManager
import android.net.Network
import kotlin.jvm.internal.Ref

/**
 * Network callback that binds the process to the available network and loads the
 * login portal (10.0.0.1), or shows the offline state when no network is available.
 */
class WifiBindCallback(
    private val handled: Ref.BooleanRef,
    private val mainActivity: MainActivity,
    private val timeoutTask: Runnable,
    private val connectivityManager: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // handled is shared with the caller's timeout path, so later callbacks return at once.
        if (handled.element) return
        handled.element = true
        mainActivity.mainHandler.removeCallbacks(timeoutTask)

        try {
            // Binding routes later process traffic, including the WebView load, over this network.
            // Errors are swallowed.
            connectivityManager.bindProcessToNetwork(network)
        } catch (e: Exception) {
            // Binding failures are ignored; the portal is loaded regardless
        }

        mainActivity.mainHandler.post {
            // The screen check skips the update if the user left the network screen before the
            // post ran.
            if (mainActivity.currentScreen == MainActivity.Screen.NETWORK) {
                mainActivity.txtNetStatus.text = "جاري فتح صفحة تسجيل الدخول..."
                mainActivity.networkWebView.loadUrl(System.getProperty("caldavia.url.portal", "http://10.0.0.1"))
            }
        }
    }

    override fun onUnavailable() {
        if (handled.element) return
        handled.element = true
        mainActivity.mainHandler.removeCallbacks(timeoutTask)

        mainActivity.mainHandler.post {
            if (mainActivity.currentScreen == MainActivity.Screen.NETWORK) {
                mainActivity.showNetworkOffline("الواي فاي غير متصل حالياً. افتح إعدادات الواي فاي واتصل بشبكة واحة النخيل.")
            }
        }
    }
}
