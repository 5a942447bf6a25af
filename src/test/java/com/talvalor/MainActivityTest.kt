/*
 * Checks MainActivity from the outside: each test starts the activity, plays the page's part by
 * calling the installed WebViewClient and WebChromeClient, and reads the outcome from shadows of
 * the WebView, views, toasts, dialogs, preferences and the biometric prompt. The biometric tests
 * turn the lock on before start(), which is when they expect the prompt. The prompt holds back the
 * home page until it succeeds, ends in an error or cannot be shown.
 */
package com.talvalor

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MainActivityTestBase() {
    /**
     * Reads the raw stored value, so null means the login state was never written, unlike false;
     * mode 0 is MODE_PRIVATE.
     */
    private val loggedIn: Any? get() = app.getSharedPreferences("session", 0).all["user_logged_in"]

    @Before
    fun withInternet() = setInternet(true)

    @Test
    fun startShowsLoadingUntilHomePageFinishes() {
        start()
        assertEquals(HOME_URL, loadedUrl)
        // Until onPageFinished arrives, the progress bar shows and the WebView stays GONE.
        assertEquals(View.VISIBLE, view(R.id.progressBar).visibility)
        assertEquals(View.GONE, webView.visibility)

        client.onPageFinished(webView, HOME_URL)
        assertEquals(View.GONE, view(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun biometricLockPromptsAlsoAfterRotationAndSuccessLoadsHome() {
        SessionManager(app).setBiometricEnabled(true)
        start()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertNull(loadedUrl)

        // recreate() runs the destroy-and-create path of a rotation; the prompt must come back
        // without the home page loading behind it.
        controller.recreate()
        idle()
        assertNull(loadedUrl)

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(app.getString(R.string.biometric_success), ShadowToast.getTextOfLatestToast())
        assertEquals(HOME_URL, loadedUrl)
    }

    @Test
    fun biometricErrorOrUnavailableLoadsHome() {
        SessionManager(app).setBiometricEnabled(true)
        start()
        // An error such as a user cancel does not keep the app locked: the home page loads anyway.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x")
        idle()
        assertEquals(HOME_URL, loadedUrl)

        // Clears the earlier prompt, so getCurrentPrompt below reports only what the second start
        // showed.
        ShadowBiometricPrompt.reset()
        // With the platform manager reporting no biometrics, the app skips the prompt and loads
        // home directly.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        start()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertEquals(HOME_URL, loadedUrl)
    }

    @Test
    fun offerAfterLoginTurnsTheLockOnForTheNextStart() {
        start()
        // A login page followed by the home page brings up the offer; the second such pair must
        // not show a new dialog, hence assertSame.
        client.onPageFinished(webView, LOGIN_URL)
        client.onPageFinished(webView, HOME_URL)
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        client.onPageFinished(webView, LOGIN_URL)
        client.onPageFinished(webView, HOME_URL)
        assertSame(offer, ShadowDialog.getLatestDialog())

        // Accepting stores the lock, so the next start prompts and loads nothing yet.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        start()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertNull(loadedUrl)
    }

    @Test
    fun offerNeedsALoginPageAndNoStoresNothing() {
        start()
        // The home page alone, with no login page before it, offers nothing.
        client.onPageFinished(webView, HOME_URL)
        assertNull(ShadowDialog.getLatestDialog())

        client.onPageFinished(webView, LOGIN_URL)
        client.onPageFinished(webView, HOME_URL)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(SessionManager(app).isBiometricEnabled())
    }

    @Test
    fun loginAndHomePagesStoreTheLoginState() {
        start()
        // The login page stores false; reaching the home page afterwards stores true.
        client.onPageFinished(webView, LOGIN_URL)
        assertEquals(false, loggedIn)
        client.onPageFinished(webView, HOME_URL)
        assertEquals(true, loggedIn)
    }

    @Test
    fun afterBiometricSuccessTheFirstLoginPageGoesBackHomeOnce() {
        SessionManager(app).setBiometricEnabled(true)
        start()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()

        webView.loadUrl(LOGIN_URL)
        client.onPageFinished(webView, LOGIN_URL)
        // The return home is not immediate, so the clock moves 250 ms before the check.
        idle(Duration.ofMillis(250))
        assertEquals(HOME_URL, loadedUrl)
        assertNull(loggedIn)

        webView.loadUrl(LOGIN_URL)
        client.onPageFinished(webView, LOGIN_URL)
        idle(Duration.ofMillis(250))
        assertEquals(LOGIN_URL, loadedUrl)
        assertEquals(false, loggedIn)
    }

    @Test
    fun mainFrameErrorShowsRetryThatLoadsHomeAgain() {
        start()
        client.onPageFinished(webView, HOME_URL)
        webView.loadUrl("https://www.arena-replay.example/user/replays.php")
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subresource failure (mainFrame false) leaves the error view hidden. Only the main
        // frame's failure swaps the WebView for the error text and the retry button.
        client.onReceivedError(webView, request("https://cdn.example/app.js", mainFrame = false), error)
        assertEquals(View.GONE, view(R.id.errorText).visibility)

        client.onReceivedError(webView, request("https://www.arena-replay.example/user/replays.php"), error)
        assertEquals(View.VISIBLE, view(R.id.errorText).visibility)
        assertEquals(View.VISIBLE, view(R.id.retryButton).visibility)
        assertEquals(View.GONE, webView.visibility)

        // Retry loads HOME_URL, not the page that failed, and goes back to the loading state.
        view(R.id.retryButton).performClick()
        assertEquals(HOME_URL, loadedUrl)
        assertEquals(View.GONE, view(R.id.errorText).visibility)
        assertEquals(View.VISIBLE, view(R.id.progressBar).visibility)
    }

    @Test
    fun pullToRefreshReloadsAndStartsOnlyAtTheTop() {
        start()
        val swipe = view(R.id.swipeRefresh) as SwipeRefreshLayout
        // canChildScrollUp decides whether a pull may start a refresh: it is false at the top and
        // true once the WebView is scrolled 300 px down.
        assertFalse(swipe.canChildScrollUp())
        webView.scrollTo(0, 300)
        assertTrue(swipe.canChildScrollUp())

        val reloads = shadowOf(webView).reloadInvocations
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection to
        // fire a refresh without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        swipe.isRefreshing = true
        listener.onRefresh()
        assertEquals(reloads + 1, shadowOf(webView).reloadInvocations)
        // The spinner is already off when onRefresh returns.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun autoRefreshEveryMinuteAndOnResumeButNotInFullscreenOrPaused() {
        start()
        val shadow = shadowOf(webView)
        val reloads = shadow.reloadInvocations
        // The timer reloads once per 60 s of looper time, counted from the value right after
        // start.
        idle(Duration.ofSeconds(60))
        assertEquals(reloads + 1, shadow.reloadInvocations)
        idle(Duration.ofSeconds(60))
        assertEquals(reloads + 2, shadow.reloadInvocations)

        // While a custom view (fullscreen video) is shown, a due reload is skipped.
        chrome.onShowCustomView(View(activity)) {}
        idle(Duration.ofSeconds(60))
        assertEquals(reloads + 2, shadow.reloadInvocations)
        chrome.onHideCustomView()

        // While paused, no reload happens even over 120 s, and resume() reloads once straight
        // away.
        controller.pause()
        idle(Duration.ofSeconds(120))
        assertEquals(reloads + 2, shadow.reloadInvocations)
        controller.resume()
        assertEquals(reloads + 3, shadow.reloadInvocations)
    }

    @Test
    fun backLeavesFullscreenThenGoesBackThenFinishes() {
        start()
        val shadow = shadowOf(webView)
        // With fullscreen up, back runs a script containing exitFullscreen and does not go back in
        // history.
        chrome.onShowCustomView(View(activity)) {}
        shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadow.lastEvaluatedJavascript.contains("exitFullscreen"))
        assertEquals(0, shadow.goBackInvocations)

        chrome.onHideCustomView()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadow.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullscreenVideoShowsInItsContainerInLandscapeAndHideRestores() {
        start()
        val container = view(R.id.fullscreenContainer) as android.widget.FrameLayout
        val video = View(activity)
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        // The video goes into fullscreenContainer, the WebView turns INVISIBLE rather than GONE,
        // and the orientation is set to sensor landscape.
        chrome.onShowCustomView(video, callback)
        assertSame(video, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        // A second show while one is already up calls the callback once and still leaves a single
        // child in the container.
        chrome.onShowCustomView(View(activity), callback)
        assertEquals(1, hidden)
        assertEquals(1, container.childCount)

        // The two hides raise the count only from 1 to 2, so the callback runs once for both
        // together; the container, WebView and orientation are then restored.
        chrome.onHideCustomView()
        chrome.onHideCustomView()
        assertEquals(2, hidden)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun hideAppDownloadBlocksScriptRunsOnEveryFinishedPage() {
        start()
        client.onPageFinished(webView, HOME_URL)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(".app-download"))
        // Overwrites the last evaluated script, so the second check proves the hiding script ran
        // again for the next page.
        webView.evaluateJavascript("1", null)
        client.onPageFinished(webView, "https://www.arena-replay.example/user/replays.php")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(".app-download"))
    }

    @Test
    fun recreatedActivityRestoresThePageWithoutPromptingOrLoadingAgain() {
        start()
        val replays = "https://www.arena-replay.example/user/replays.php"
        // Gives the WebView a history entry other than home, so the saved state restores that
        // page. The lock, turned on after start, brings no prompt on this recreate.
        shadowOf(webView).pushEntryToHistory(replays)
        SessionManager(app).setBiometricEnabled(true)
        controller.recreate()
        idle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertEquals(replays, loadedUrl)
        assertEquals(replays, webView.url)
    }

    @Test
    fun loadLoginPageNeedsInternet() {
        // loadLoginPage loads the login page only while the network has internet; offline, the
        // current URL stays as it was.
        val manager = WebViewManager(start())
        manager.loadLoginPage(webView)
        assertEquals(LOGIN_URL, loadedUrl)

        setInternet(false)
        webView.loadUrl(HOME_URL)
        manager.loadLoginPage(webView)
        assertEquals(HOME_URL, loadedUrl)
    }

    @Test
    fun destroyShutsDownTheShareExecutorAndDestroysTheWebView() {
        start()
        val destroyed = webView
        // webViewManager and ioExecutor are private, so they are read by reflection. destroy()
        // must shut the executor down as well as destroy the WebView captured before teardown.
        val manager = MainActivity::class.java.getDeclaredField("webViewManager")
            .apply { isAccessible = true }.get(activity)
        val executor = WebViewManager::class.java.getDeclaredField("ioExecutor")
            .apply { isAccessible = true }.get(manager) as ExecutorService
        controller.pause().stop().destroy()
        assertTrue(executor.isShutdown)
        assertTrue(shadowOf(destroyed).wasDestroyCalled())
    }
}
