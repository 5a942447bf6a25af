/*
 * Gives the Robolectric tests a running MainActivity: start() builds it through setup() and drains
 * the main looper, and the properties read the current activity, its WebView, the clients the app
 * set on it and the last loaded URL through shadows. The tests then act as the page by calling
 * those clients directly. Every property reads through controller, so it follows the newest
 * activity after start() or recreate(). Touching one before start() throws, because controller is
 * still unset.
 */
package com.talvalor

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Starts MainActivity as the app runs it; the tests play the page's part through its clients. */
abstract class MainActivityTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val webView: WebView get() = activity.findViewById(R.id.webView)
    protected val client: WebViewClient get() = shadowOf(webView).webViewClient
    protected val chrome: WebChromeClient get() = shadowOf(webView).webChromeClient
    /**
     * The latest URL the shadow recorded as loaded; null while nothing has been loaded.
     */
    protected val loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl

    protected fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Robolectric's default network has no internet capability. */
    protected fun setInternet(available: Boolean) {
        // Replaces the capabilities of the active network, so the app sees internet only when
        // available is true.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (available) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Advances the paused main looper's clock by time and runs every task due by then; with ZERO
     * it runs only what is already due.
     */
    protected fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    protected fun view(id: Int): View = activity.findViewById(id)

    protected fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        // mainFrame lets a test tell a failure of the page itself from a failure of one of its
        // subresources.
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    companion object {
        const val HOME_URL = "https://www.arena-replay.example/user/"
        const val LOGIN_URL = "https://www.arena-replay.example/user/login.php"
    }
}
