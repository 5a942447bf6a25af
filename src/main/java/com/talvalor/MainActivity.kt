/*
 * Hosts a single WebView page behind an optional biometric check at startup. onCreate finds the
 * views, builds the managers and hands WebViewManager callbacks that drive the loading, error and
 * fullscreen UI. It then either shows the biometric prompt or loads the home page straight away.
 * Both prompt outcomes load the page. startupAuthHandled is saved in the instance state, so a
 * recreated activity skips startup auth and the WebView restores its own state. While the activity
 * is resumed, a main-thread Handler reloads the page every minute, and onResume adds a reload on
 * return, except right after the camera permission dialog.
 */
package com.talvalor

import android.Manifest
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * One minute between automatic reloads, also used as the first delay posted in onResume.
         */
        private const val AUTO_REFRESH_INTERVAL_MS = 60_000L
        /**
         * Bundle key that carries startupAuthHandled across activity recreation.
         */
        private const val KEY_STARTUP_AUTH_HANDLED = "startup_auth_handled"
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var retryButton: Button
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var fullscreenContainer: FrameLayout

    private lateinit var sessionManager: SessionManager
    private lateinit var biometricHelper: BiometricHelper
    private lateinit var webViewManager: WebViewManager
    /**
     * Bound to the main looper, so the runnable touches the WebView on the UI thread.
     */
    private val autoRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run, reloading or not, so the loop lasts until removeCallbacks in
     * onPause or onResume. It skips the reload in fullscreen or before any URL has loaded.
     */
    private val autoRefreshRunnable = object : Runnable {
        override fun run() {
            if (::webView.isInitialized && !webViewManager.isInFullscreen() && webView.url != null) {
                webView.reload()
            }
            autoRefreshHandler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS)
        }
    }

    /**
     * Registered as a field initializer, before the activity starts. The grant result is passed on
     * to WebViewManager.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        webViewManager.onCameraPermissionResult(isGranted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A missing bundle or key yields false, which means a fresh start that runs startup auth.
        startupAuthHandled = savedInstanceState?.getBoolean(KEY_STARTUP_AUTH_HANDLED, false) ?: false

        initializeViews()
        initializeManagers()
        // cameraPermissionAsked is set before the dialog opens, so the onResume that follows it
        // skips its reload.
        webViewManager.setupWebView(
            webView,
            fullscreenContainer,
            onPageLoaded = ::onPageLoaded,
            onError = ::onError,
            onEnterFullscreen = ::enterFullscreenMode,
            onExitFullscreen = ::exitFullscreenMode,
            requestCameraPermission = {
                cameraPermissionAsked = true
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        )
        setupSwipeRefresh()
        setupBackPressed()

        // When the restored flag is true, loadWebView is not called and the page comes back
        // through onRestoreInstanceState.
        if (!startupAuthHandled) {
            checkBiometricAndStart()
        }
    }

    private fun initializeViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        errorText = findViewById(R.id.errorText)
        retryButton = findViewById(R.id.retryButton)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)

        retryButton.setOnClickListener { retryLoad() }
    }

    private fun initializeManagers() {
        sessionManager = SessionManager(this)
        biometricHelper = BiometricHelper(this)
        webViewManager = WebViewManager(this)
    }

    private fun setupSwipeRefresh() {
        // Returning true while scrollY > 0 tells the layout the page can still scroll up, so
        // pull-to-refresh starts only at the top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            webView.scrollY > 0
        }

        swipeRefresh.setOnRefreshListener {
            webView.reload()
            // The spinner is cleared right away instead of waiting for the reload.
            swipeRefresh.isRefreshing = false
        }
    }

    private fun setupBackPressed() {
        // Back presses are handled in this order: leave fullscreen, then go back in the WebView
        // history, then close the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    webViewManager.isInFullscreen() -> {
                        // The optional calls evaluate to undefined when a method is absent, so the
                        // script tries the webkit name first and then the standard one.
                        webView.evaluateJavascript(
                            "document.webkitExitFullscreen?.() || document.exitFullscreen?.()", null)
                    }
                    webView.canGoBack() -> webView.goBack()
                    else -> finish()
                }
            }
        })
    }

    private var startupAuthHandled = false
    private var cameraPermissionAsked = false

    private fun checkBiometricAndStart() {
        // The prompt appears only if biometrics are enabled in the session and BiometricManager
        // reports BIOMETRIC_SUCCESS. In every other case the page loads with no prompt.
        if (sessionManager.isBiometricEnabled()) {
            if (biometricHelper.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                showBiometricPrompt()
            } else {
                loadWebView()
            }
        } else {
            loadWebView()
        }
    }

    private fun showBiometricPrompt() {
        biometricHelper.showBiometricPrompt(
            activity = this,
            onSuccess = {
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.biometric_success), Toast.LENGTH_SHORT).show()
                    // WebViewManager is told the startup result. The error path passes false but
                    // still loads the page, so a cancelled or failed prompt does not block it.
                    webViewManager.setStartupBiometricAuthenticated(true)
                    loadWebView()
                }
            },
            onError = { _ ->
                runOnUiThread {
                    webViewManager.setStartupBiometricAuthenticated(false)
                    loadWebView()
                }
            },
            onFailed = {}
        )
    }

    private fun loadWebView() {
        // Set once startup auth is over, so a recreation during the prompt prompts again and a
        // later one skips startup auth.
        startupAuthHandled = true
        // Anything thrown while starting the load is printed and turned into the error screen
        // instead of crashing the activity.
        try { showLoading(); webViewManager.loadHomePage(webView) }
        catch (e: Throwable) { e.printStackTrace(); onError() }
    }

    private fun onPageLoaded() { hideLoading(); hideError(); swipeRefresh.isRefreshing = false }
    private fun onError() { hideLoading(); showError() }
    /**
     * Reuses loadWebView, which shows the spinner again before loading.
     */
    private fun retryLoad() { hideError(); loadWebView() }

    /**
     * The loading and error states both hide the WebView, and only hideLoading shows it again.
     */
    private fun showLoading() { progressBar.visibility = View.VISIBLE; webView.visibility = View.GONE }
    private fun hideLoading() { progressBar.visibility = View.GONE; webView.visibility = View.VISIBLE }
    private fun showError() { errorText.visibility = View.VISIBLE; retryButton.visibility = View.VISIBLE; webView.visibility = View.GONE }
    private fun hideError() { errorText.visibility = View.GONE; retryButton.visibility = View.GONE }

    private fun enterFullscreenMode() {
        // Fullscreen locks the screen to landscape, either way round by sensor. API 30 and up hide
        // the bars through insetsController, where a swipe brings them back briefly; older
        // versions use the deprecated immersive-sticky flags.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else { @Suppress("DEPRECATION") window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun exitFullscreenMode() {
        // Hands the orientation choice back to the system.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else { @Suppress("DEPRECATION") window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE }
    }

    override fun onResume() {
        super.onResume()
        // The first onResume after startup does not reload because url is still null. Later
        // resumes refresh a page that is already showing, except the one after the camera
        // permission dialog, so that the page keeps the request it just had answered.
        if (startupAuthHandled && ::webView.isInitialized &&
            webView.url != null &&
            !webViewManager.isInFullscreen() &&
            !cameraPermissionAsked
        ) {
            webView.reload()
        }
        // Reset on every resume, so only the single resume after the dialog skips the reload.
        cameraPermissionAsked = false
        // Removing before posting keeps repeated resumes from stacking parallel refresh loops.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        autoRefreshHandler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_INTERVAL_MS)
    }

    override fun onPause() {
        super.onPause()
        // Stops the refresh loop while the activity is not in the foreground.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag goes into the same bundle as the WebView history, and onCreate reads it back on
        // recreation.
        outState.putBoolean(KEY_STARTUP_AUTH_HANDLED, startupAuthHandled)
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (::webView.isInitialized) {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onDestroy() {
        // The isInitialized guards let onDestroy run even if onCreate ended before these fields
        // were set. The manager is cleaned up before the WebView is destroyed.
        if (::webViewManager.isInitialized) {
            webViewManager.cleanup()
        }
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }
}
