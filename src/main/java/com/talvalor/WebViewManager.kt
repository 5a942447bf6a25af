/*
 * Sets up a WebView for the app's site and coordinates its page, pop-up, media, fullscreen,
 * download and video-share behaviour. setupWebView applies settings, registers the JavaScript
 * bridge and download listener, and installs a page client and a chrome client; the other public
 * methods depend on the views and callbacks it stores. The page client tracks login and home pages
 * to update the logged-in flag and offer biometrics once, and it injects scripts after every load.
 * The injected share hook calls the bridge, which downloads the video into the cache on a single
 * background thread and then opens a share chooser. onCameraPermissionResult finishes a media
 * request parked by onPermissionRequest, and cleanup stops the background thread.
 */
package com.talvalor

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class WebViewManager(
    private val context: Context
) {
    /**
     * Set the first time the biometric dialog is offered, so this instance offers it at most once.
     */
    private var hasShownBiometricDialog = false
    /**
     * Becomes true only after a login page finishes loading. A session that opens straight on the
     * home page therefore never triggers the biometric offer.
     */
    private var hasSeenLoginPage = false
    /**
     * While true, the first login page to load triggers one reload of HOME_URL instead of clearing
     * the session. It is cleared by that retry or by reaching the home page.
     */
    private var retryHomeAfterBiometric = false

    /**
     * A non-null value means fullscreen is active, which is what isInFullscreen reports.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var fullscreenContainer: FrameLayout? = null
    /**
     * Stays null until setupWebView runs. Pop-up handling, sharing and the bridge read the user
     * agent and current URL from it.
     */
    private var webViewRef: WebView? = null

    private var onEnterFullscreen: (() -> Unit)? = null
    private var onExitFullscreen: (() -> Unit)? = null

    /**
     * Holds only one parked request, so a second video request made before the permission result
     * arrives replaces the first.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Uses one thread, so share downloads run one at a time in submission order.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * Must run before pages load, because it stores the fullscreen container and callbacks that
     * the chrome client and public methods use later.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(
        webView: WebView,
        fullscreenContainer: FrameLayout,
        onPageLoaded: () -> Unit,
        onError: () -> Unit,
        onEnterFullscreen: () -> Unit,
        onExitFullscreen: () -> Unit,
        requestCameraPermission: () -> Unit
    ) {
        // Created once here and captured by the page client for every later page load.
        val sessionManager = SessionManager(context)

        this.fullscreenContainer = fullscreenContainer
        this.onEnterFullscreen = onEnterFullscreen
        this.onExitFullscreen = onExitFullscreen
        webViewRef = webView

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false

        // 🔥 SUPORTE PARA POP-UPS/JANELAS
        settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows enabled, window.open and target links go through onCreateWindow
        // instead of replacing the current page.
        settings.setSupportMultipleWindows(true)

        settings.allowFileAccess = true
        settings.allowContentAccess = true

        // The injected share hook looks for window.AndroidReplay.shareVideo and does nothing if it
        // is missing.
        webView.addJavascriptInterface(AndroidReplayBridge(), "AndroidReplay")

        // The content length argument is ignored, and each download is handed to the system
        // DownloadManager.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(url, userAgent, contentDisposition, mimeType)
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are enabled only for this WebView instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false for a null request lets the WebView load it normally.
                val url = request?.url ?: return false
                val scheme = url.scheme?.lowercase().orEmpty()

                // Only http and https stay inside the WebView. Every other scheme is offered to an
                // external app, and true is returned even when no app handles it, so the WebView
                // never tries to load that scheme itself.
                if (scheme == "http" || scheme == "https") {
                    return false
                }

                // Evita ActivityNotFoundException para schemes não suportados (ex.: fb://)
                return try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, url))
                    true
                } catch (_: Throwable) {
                    true
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The host callback runs first, then both scripts are injected on every finished
                // load, including reloads of the same document.
                onPageLoaded()
                injectReplayShareHook(view)
                injectHideAppDownloadBlocks(view)

                val currentUrl = url.orEmpty()
                // This is a substring match, so any URL containing login.php or /user/login
                // counts. A login.php under the home prefix is excluded from isHomePage even
                // though it starts with HOME_URL.
                val isLoginPage = currentUrl.contains("/user/login") || currentUrl.contains("login.php")
                val isHomePage = currentUrl.startsWith(HOME_URL) && !isLoginPage

                if (isLoginPage) {
                    // The reload is delayed by 250 ms, and the early return skips clearing the
                    // logged-in flag and marking hasSeenLoginPage for this single retry.
                    if (retryHomeAfterBiometric) {
                        retryHomeAfterBiometric = false
                        view?.postDelayed({
                            view.loadUrl(HOME_URL)
                        }, 250)
                        return
                    }
                    hasSeenLoginPage = true
                    sessionManager.setUserLoggedIn(false)
                }

                if (isHomePage) {
                    retryHomeAfterBiometric = false
                    // Reaching the home page marks the session as logged in, and the cookie flush
                    // persists the session cookies to disk right away.
                    sessionManager.setUserLoggedIn(true)

                    // 🔥 FORÇA FLUSH DOS COOKIES PARA O DISCO
                    CookieManager.getInstance().flush()

                    // Example: on a fresh login the page order is login then home, so both flags
                    // allow the offer. On a restored session with only the home page loaded,
                    // hasSeenLoginPage stays false and no dialog is shown.
                    if (hasSeenLoginPage && !hasShownBiometricDialog && !sessionManager.isBiometricEnabled()) {
                        hasShownBiometricDialog = true
                        showBiometricActivationDialog()
                    }
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures reach onError, so a failed image or script on the page
                // does not trigger the error UI.
                if (request?.isForMainFrame == true) {
                    onError()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            // Pop-ups abrem numa WebView temporária que só repassa a URL pedida
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Without a transport, returning false declines the pop-up. Otherwise an
                // unattached WebView receives the pop-up's first navigation, passes its URL to
                // handlePopupUrl, and is then destroyed.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                val popupWebView = WebView(context)
                popupWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean {
                        val popupUrl = req?.url?.toString().orEmpty()
                        if (popupUrl.isNotBlank()) {
                            handlePopupUrl(popupUrl)
                        }
                        // The temporary view is destroyed after its first navigation, so later
                        // navigations from the same pop-up are never seen.
                        popupWebView.destroy()
                        return true
                    }
                }
                transport.webView = popupWebView
                resultMsg.sendToTarget()
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                // Only the app's own pages get media. Other origins are denied.
                if (!isAppPage(request.origin?.toString())) {
                    request.deny()
                    return
                }

                // Requests without video, such as audio only, are granted without a runtime
                // permission check. Video needs the CAMERA permission; if it is missing, the
                // request is parked and the host is asked to request the permission.
                val requestingVideo = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                if (!requestingVideo) {
                    request.grant(request.resources)
                    return
                }

                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED

                if (granted) {
                    request.grant(request.resources)
                } else {
                    pendingPermissionRequest = request
                    requestCameraPermission()
                }
            }

            // If a second fullscreen view arrives while one is already shown, it is dismissed
            // immediately instead of stacking.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }

                customView = view
                customViewCallback = callback
                // INVISIBLE keeps the WebView's layout while the container covers it.
                webViewRef?.visibility = View.INVISIBLE
                fullscreenContainer?.addView(view)
                fullscreenContainer?.visibility = View.VISIBLE
                onEnterFullscreen?.invoke()
            }

            override fun onHideCustomView() {
                // This guard keeps repeated hide calls from invoking the callback or
                // onExitFullscreen more than once.
                if (customView == null) return

                fullscreenContainer?.visibility = View.GONE
                fullscreenContainer?.removeAllViews()
                webViewRef?.visibility = View.VISIBLE
                customViewCallback?.onCustomViewHidden()

                customView = null
                customViewCallback = null
                onExitFullscreen?.invoke()
            }

            override fun getDefaultVideoPoster(): Bitmap? {
                // Supplies a blank 50x50 bitmap as the poster for video elements that have none.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
            }
        }
    }

    fun isInFullscreen(): Boolean = customView != null

    fun setStartupBiometricAuthenticated(value: Boolean) {
        // The host calls this after biometric authentication at startup, which arms the one-time
        // home retry in onPageFinished.
        retryHomeAfterBiometric = value
    }

    /**
     * This does nothing when no request is pending. A grant passes every originally requested
     * resource, and a denial rejects the whole request; either way the slot is cleared.
     */
    fun onCameraPermissionResult(granted: Boolean) {
        val request = pendingPermissionRequest ?: return
        if (granted) {
            request.grant(request.resources)
        } else {
            request.deny()
        }
        pendingPermissionRequest = null
    }

    // ====================
    // LOAD URLS DIRETO
    // ====================
    fun loadLoginPage(webView: WebView) {
        // Without a network, nothing is loaded and onError is not called, so the host must handle
        // the offline case itself.
        if (isNetworkAvailable()) {
            webView.loadUrl(LOGIN_URL)
        }
    }

    fun loadHomePage(webView: WebView) {
        if (isNetworkAvailable()) {
            webView.loadUrl(HOME_URL)
        }
    }

    // ==========================================
    // HOOK DE COMPARTILHAR MP4 DO REPLAY
    // ==========================================
    private fun injectReplayShareHook(view: WebView?) {
        // The script marks the document with a window flag so repeated injections in the same page
        // attach only once. It builds the download link from the page's download.php anchor and,
        // if that link has no code parameter, appends the code taken from the copy-link button.
        // Example: a data-copy value of ...?code=ab12 and an href of download.php?id=5 give
        // download.php?id=5&code=ab12. navigator.share is replaced, falling back to data.url only
        // there, and the share button is intercepted in the capture phase.
        view ?: return

        val js = """
(function() {
  if (window.__androidReplayHooked) return;
  window.__androidReplayHooked = true;

  if (!window.AndroidReplay || !AndroidReplay.shareVideo) return;

  // Monta URL de download incluindo o public_code do botão "Copiar link",
  // assim a autenticação não depende de cookie de sessão
  function buildDownloadUrl() {
    var copyBtn = document.getElementById('btnCopyLink');
    var shareHref = copyBtn ? (copyBtn.getAttribute('data-copy') || '') : '';
    var codeMatch = shareHref.match(/[?&]code=([^&]+)/);
    var publicCode = codeMatch ? codeMatch[1] : '';

    var anchor = document.querySelector('a[href*="download.php"]');
    var dlUrl = anchor ? anchor.href : '';
    if (!dlUrl) return '';

    if (publicCode && dlUrl.indexOf('code=') === -1) {
      dlUrl += (dlUrl.indexOf('?') === -1 ? '?' : '&') + 'code=' + publicCode;
    }
    return dlUrl;
  }

  // Sobrescreve navigator.share para sempre usar bridge nativa
  try {
    Object.defineProperty(navigator, 'share', {
      value: function(data) {
        var url = buildDownloadUrl();
        if (!url && data && data.url) url = data.url;
        if (url) {
          AndroidReplay.shareVideo(url);
          return Promise.resolve();
        }
        return Promise.reject(new Error('no_url'));
      },
      writable: true,
      configurable: true
    });
  } catch(e) {}

  // Intercepta o clique em fase de captura (antes do handler do site)
  var btn = document.getElementById('btnShareVideo');
  if (!btn) return;
  btn.addEventListener('click', function(ev) {
    var url = buildDownloadUrl();
    if (!url) return;
    ev.preventDefault();
    ev.stopImmediatePropagation();
    AndroidReplay.shareVideo(url);
  }, true);
})();
        """.trimIndent()

        // No result callback is used; script errors inside the try block are swallowed by the
        // page.
        view.evaluateJavascript(js, null)
    }

    /**
     * The script hides every element matching either class and tags it with an attribute; it is
     * re-run after each page load.
     */
    private fun injectHideAppDownloadBlocks(view: WebView?) {
        view ?: return

        val js = """
(function() {
    var selectors = ['.app-download', '.auth-app-download'];
    selectors.forEach(function(sel) {
        var nodes = document.querySelectorAll(sel);
        if (!nodes || !nodes.length) return;
        nodes.forEach(function(node) {
            node.style.display = 'none';
            node.setAttribute('data-hidden-in-android-app', '1');
        });
    });
})();
        """.trimIndent()

        view.evaluateJavascript(js, null)
    }

    /**
     * Download links are queued as mp4 files with the main view's user agent, and other web URLs
     * load in the main WebView. Any remaining scheme goes to an external app, and a failure is
     * ignored.
     */
    private fun handlePopupUrl(url: String) {
        if (url.contains("/user/download.php")) {
            val ua = webViewRef?.settings?.userAgentString
            enqueueDownload(url, ua, null, "video/mp4")
            return
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            webViewRef?.loadUrl(url)
            return
        }

        // Deep links (ex.: fb://...) vão para app externo, sem crashar se não existir app para o scheme.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        } catch (_: Throwable) {
            // ignora, manter fluxo estável
        }
    }

    /**
     * The main WebView's cookies and user agent are copied onto the request so the server sees the
     * same session. Any exception while building or enqueuing the request shows the failure toast
     * instead of crashing.
     */
    private fun enqueueDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        try {
            val request = DownloadManager.Request(url.toUri())
            if (!mimeType.isNullOrBlank()) {
                request.setMimeType(mimeType)
            }

            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrBlank()) {
                request.addRequestHeader("cookie", cookies)
            }

            if (!userAgent.isNullOrBlank()) {
                request.addRequestHeader("User-Agent", userAgent)
            }

            // When the MIME type is null, mp4 is assumed for guessing the file extension.
            val fileName = URLUtil.guessFileName(
                url,
                contentDisposition,
                mimeType ?: "video/mp4"
            )

            request.setTitle(fileName)
            request.setDescription("Baixando replay")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // If the public Downloads directory cannot be used, the file goes to the app-specific
            // Downloads directory instead.
            try {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            } catch (_: Throwable) {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
            }

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)

            Toast.makeText(context, context.getString(R.string.download_started), Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
            Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This needs an activity context and does nothing otherwise. The user agent and cookies are
     * read on the calling UI thread before the background download starts, and the chooser is
     * started back on the UI thread with read permission granted for the provider URI.
     */
    private fun shareVideoFromUrl(url: String) {
        val activity = context as? AppCompatActivity ?: return
        val ua = webViewRef?.settings?.userAgentString.orEmpty()
        val cookies = CookieManager.getInstance().getCookie(url).orEmpty()

        Toast.makeText(context, context.getString(R.string.share_preparing), Toast.LENGTH_LONG).show()

        ioExecutor.execute {
            try {
                val uri = downloadVideoToCache(url, ua, cookies)
                activity.runOnUiThread {
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "video/mp4"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(
                        Intent.createChooser(sendIntent, context.getString(R.string.share_video_title))
                    )
                }
            } catch (_: Throwable) {
                activity.runOnUiThread {
                    Toast.makeText(context, context.getString(R.string.share_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Redirects are followed by hand so the cookies and headers can be recomputed for each hop.
     * The loop allows up to eight redirects; if the eighth response is still a redirect, the loop
     * ends with that 3xx connection, and the status check after it throws http_3xx.
     */
    private fun downloadVideoToCache(initialUrl: String, ua: String, cookies: String): Uri {
        var currentUrl = initialUrl
        var connection: HttpURLConnection? = null

        var redirectCount = 0
        while (redirectCount < 8) {
            connection?.disconnect()
            val c = URL(currentUrl).openConnection() as HttpURLConnection
            connection = c

            c.requestMethod = "GET"
            // The connect timeout is 20 seconds and the read timeout is 5 minutes, which leaves
            // room for large video bodies.
            c.connectTimeout = 20000
            c.readTimeout = 300000
            c.instanceFollowRedirects = false

            if (ua.isNotBlank()) c.setRequestProperty("User-Agent", ua)

            // Mescla cookies: usa os passados + CookieManager para o domínio atual
            val cmCookies = CookieManager.getInstance().getCookie(currentUrl) ?: ""
            // The passed cookies belong to the first URL's host and are not sent to another host.
            val hopCookies = if (c.url.host.equals(URL(initialUrl).host, ignoreCase = true)) cookies else ""
            // Example: passed cookies a=1 and CookieManager cookies b=2 on the first host give
            // "a=1; b=2". Identical strings are sent once, and on another host only the
            // CookieManager cookies are sent.
            val merged = when {
                hopCookies.isNotBlank() && cmCookies.isNotBlank() && hopCookies != cmCookies ->
                    "$hopCookies; $cmCookies"
                cmCookies.isNotBlank() -> cmCookies
                hopCookies.isNotBlank() -> hopCookies
                else -> ""
            }
            if (merged.isNotBlank()) c.setRequestProperty("Cookie", merged)
            c.setRequestProperty("Referer", "https://www.arena-replay.example/")

            c.setRequestProperty("Accept", "video/mp4,video/*,*/*")

            c.connect()
            val code = c.responseCode
            // A 2xx response ends the loop with its connection left open so the body can be read
            // below.
            if (code in 200 until 300) break
            if (code !in intArrayOf(301, 302, 303, 307, 308)) {
                c.disconnect()
                throw IllegalStateException("http_$code")
            }
            val location = c.getHeaderField("Location")
                ?: run { c.disconnect(); throw IllegalStateException("redirect_no_location") }
            currentUrl = if (location.startsWith("http")) {
                location
            } else {
                URL(URL(currentUrl), location).toString()
            }
            redirectCount++
        }

        val finalConnection = connection ?: throw IllegalStateException("no_connection")
        val code = finalConnection.responseCode
        if (code !in 200..299) {
            finalConnection.disconnect()
            throw IllegalStateException("http_$code")
        }

        // The millisecond timestamp keeps names distinct between shares; nothing here deletes
        // older files.
        val shareFile = File(context.cacheDir, "replay_share_${System.currentTimeMillis()}.mp4")
        try {
            // The body is copied with a 128 KiB buffer, and the connection is closed in finally
            // even if the copy fails.
            finalConnection.inputStream.use { input ->
                shareFile.outputStream().use { output ->
                    input.copyTo(output, 131072)
                }
            }
        } finally {
            finalConnection.disconnect()
        }

        // getUriForFile needs a provider registered under this authority whose paths cover the
        // cache directory; otherwise it throws, and the caller reports a share failure.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            shareFile
        )
    }

    fun cleanup() {
        // shutdownNow interrupts a running share download, and the executor cannot accept new
        // tasks afterwards, so sharing stops working on this instance.
        ioExecutor.shutdownNow()
    }

    /**
     * Only the scheme and host are compared with HOME_URL; the path and port are ignored. For
     * example, any https page on the same host passes, while http on that host or https on another
     * host fails.
     */
    private fun isAppPage(pageUrl: String?): Boolean {
        if (pageUrl.isNullOrBlank()) return false
        val page = pageUrl.toUri()
        val home = HOME_URL.toUri()
        return page.scheme.equals(home.scheme, ignoreCase = true) &&
            page.host != null && page.host.equals(home.host, ignoreCase = true)
    }

    /**
     * Only the INTERNET capability is checked, not whether the network is validated, and any
     * exception is treated as offline.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Throwable) {
            false
        }
    }

    // ====================
    // BIOMETRIA
    // ====================
    private fun showBiometricActivationDialog() {
        // The biometric flag is checked again before showing the dialog. Choosing yes enables
        // biometrics; choosing no leaves the setting unchanged, and because
        // hasShownBiometricDialog is already set, the dialog is not offered again in this
        // instance.
        val sessionManager = SessionManager(context)
        if (sessionManager.isBiometricEnabled()) return

        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.enable_biometric_title))
            .setMessage(context.getString(R.string.enable_biometric_message))
            .setPositiveButton(context.getString(R.string.yes)) { _, _ ->
                sessionManager.setBiometricEnabled(true)
            }
            .setNegativeButton(context.getString(R.string.no), null)
            .show()
    }

    /**
     * HOME_URL is both the prefix for detecting the home page and the scheme and host reference
     * used by isAppPage.
     */
    companion object {
        // ====================
        // URLs
        // ====================
        private const val HOME_URL = "https://www.arena-replay.example/user/"
        private const val LOGIN_URL = "https://www.arena-replay.example/user/login.php"
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so the call moves to the UI
     * thread before checking state. It shares only when the current page passes isAppPage and the
     * requested URL is http or https.
     */
    private inner class AndroidReplayBridge {
        @JavascriptInterface
        fun shareVideo(url: String?) {
            val clean = url?.trim().orEmpty()
            if (clean.isBlank()) return

            val activity = context as? AppCompatActivity ?: return
            activity.runOnUiThread {
                if (!isAppPage(webViewRef?.url)) return@runOnUiThread
                val scheme = clean.toUri().scheme?.lowercase().orEmpty()
                if (scheme != "http" && scheme != "https") return@runOnUiThread
                shareVideoFromUrl(clean)
            }
        }
    }
}
