/*
 * Tests how the app answers what a page asks of it: media permissions, downloads, popup windows,
 * links to other apps and the "AndroidReplay" share bridge. A local HttpServer on a free loopback
 * port serves replay paths. /replay redirects to /file, which returns the video bytes only with
 * the cookie sid=abc and 403 otherwise; /missing, /lost and /away give a 404, a redirect without
 * Location and a redirect to another host name. Share calls run on their own thread, and
 * awaitOnMainThread drives the main looper until their result shows.
 */
package com.talvalor

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PageRequestsTest : MainActivityTestBase() {
    /**
     * The values cycle through 0 to 250, so a truncated or shifted copy fails the byte comparison.
     */
    private val video = ByteArray(4096) { (it % 251).toByte() }
    /**
     * Port 0 lets the system pick a free port; base reads the real port back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    @Volatile private var fileCookie: String? = null
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /** A page's request for media; records how the app answered it. */
    private class PageRequest(private vararg val asked: String, private val origin: String = HOME_URL) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<out String>?) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Before
    fun startApp() {
        server.createContext("/replay") { it.responseHeaders.add("Location", "/file"); it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/file") { exchange ->
            val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty().also { fileCookie = it }
            val body = if (cookie == "sid=abc") video else ByteArray(0)
            exchange.sendResponseHeaders(if (cookie == "sid=abc") 200 else 403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        server.createContext("/lost") { it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/away") { it.responseHeaders.add("Location", "http://localhost:${server.address.port}/file"); it.sendResponseHeaders(302, -1); it.close() }
        server.start()
        setInternet(true)
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun cameraIsGrantedToTheAppsPagesForNonVideoOrWhenAlreadyHeld() {
        val audio = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // From the app's own origin, audio is granted without asking, and video too once CAMERA is
        // already held; any other origin is denied both.
        chrome.onPermissionRequest(audio)
        assertEquals("granted", audio.answer)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        assertEquals("granted", camera.answer)

        for (asked in listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            val otherSite = PageRequest(asked, origin = "https://other.example/")
            chrome.onPermissionRequest(otherSite)
            assertEquals("denied", otherSite.answer)
        }
    }

    @Test
    fun cameraIsAskedForThenGrantedOrDenied() {
        for ((result, answer) in listOf(PackageManager.PERMISSION_GRANTED to "granted", PackageManager.PERMISSION_DENIED to "denied")) {
            // Each outcome gets a fresh start. Without CAMERA, the request stays unanswered while
            // the app asks Android for the permission.
            start()
            val camera = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            chrome.onPermissionRequest(camera)
            assertNull(camera.answer)
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
            val reloads = shadowOf(webView).reloadInvocations
            // The result arrives while paused, as it does behind the system dialog. The resume
            // that follows must not reload, but a later pause and resume does.
            controller.pause()
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
            controller.resume()
            assertEquals(answer, camera.answer)
            assertEquals(reloads, shadowOf(webView).reloadInvocations)
            controller.pause().resume()
            assertEquals(reloads + 1, shadowOf(webView).reloadInvocations)
        }
    }

    @Test
    fun downloadGoesToDownloadManagerWithCookieAndUserAgent() {
        val url = "https://www.arena-replay.example/user/download.php?id=7"
        // The WebView's cookie for the URL and the listener's user agent are copied onto the
        // DownloadManager request.
        CookieManager.getInstance().setCookie(url, "sid=abc")
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent", "attachment; filename=\"r7.mp4\"", "video/mp4", 4096)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertTrue(request.requestHeaders.any { it.first == "cookie" && it.second == "sid=abc" })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // A non-http URL is not enqueued and shows the failure toast.
        shadowOf(webView).downloadListener.onDownloadStart("ftp://host/r8.mp4", "TestAgent", null, "video/mp4", 1)
        assertEquals(1, downloads.requestCount)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popupsDownloadLoadInTheMainWebViewOrOpenAnotherApp() {
        val download = "https://www.arena-replay.example/user/download.php?id=3"
        // A download link from a popup goes to DownloadManager as video/mp4, an app page loads in
        // the main WebView, and another scheme opens with ACTION_VIEW.
        openPopup(download)
        assertEquals(Uri.parse(download), shadowOf(downloads.getRequest(0)).uri)
        assertEquals("video/mp4", shadowOf(downloads.getRequest(0)).mimeType)

        openPopup("https://www.arena-replay.example/user/replay.php?id=3")
        assertEquals("https://www.arena-replay.example/user/replay.php?id=3", loadedUrl)

        openPopup("fb://page/1")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("fb://page/1"), started.data)
        // checkActivities(true) makes startActivity throw when nothing handles the intent, so the
        // last popup completing shows the app copes with that.
        shadowOf(app).checkActivities(true)
        openPopup("fb://page/2")
    }

    @Test
    fun onlyWebLinksStayInTheWebViewOthersOpenAnotherApp() {
        // http and https return false, so the WebView loads them itself; other schemes return true
        // and go to another app.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.arena-replay.example/user/x")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://www.arena-replay.example/user/x")))

        assertTrue(client.shouldOverrideUrlLoading(webView, request("whatsapp://send?text=oi")))
        assertEquals(Uri.parse("whatsapp://send?text=oi"), shadowOf(app).nextStartedActivity.data)
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://nothing")))
    }

    @Test
    fun replayShareFetchesTheVideoAndSharesItThroughTheFileProvider() {
        CookieManager.getInstance().setCookie("$base/", "sid=abc")
        // share shows the preparing toast at once. The fetch follows the redirect to /file with
        // the cookie, and the chooser arrives later on the main thread.
        share("$base/replay")
        assertEquals(app.getString(R.string.share_preparing), ShadowToast.getTextOfLatestToast())

        val chooser = awaitOnMainThread { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The video is written into cacheDir as replay_share_* and shared through the FileProvider
        // authority as a content URI.
        assertEquals("com.talvalor.fileprovider", uri.authority)
        val shared = File(app.cacheDir, uri.lastPathSegment!!)
        assertTrue(shared.name.startsWith("replay_share_"))
        assertArrayEquals(video, shared.readBytes())
    }

    @Test
    fun replayShareFailsOnHttpErrorsAndIgnoresOtherPagesAndSchemes() {
        val failed = app.getString(R.string.share_failed)
        // No cookie is set yet, so /file answers 403; /missing is a 404 and /lost a redirect
        // without Location. Each must end in the failure toast, and reset lets the next wait see a
        // fresh one.
        for (path in listOf("/missing", "/lost", "/file")) {
            share("$base$path")
            awaitOnMainThread { ShadowToast.getTextOfLatestToast().takeIf { it == failed } }
            ShadowToast.reset()
        }
        CookieManager.getInstance().setCookie("$base/", "sid=abc")
        share("$base/away")
        awaitOnMainThread { ShadowToast.getTextOfLatestToast().takeIf { it == failed } }
        assertEquals("", fileCookie)
        ShadowToast.reset()

        // A non-http URL, and any share while the WebView shows another site, are ignored without
        // a toast.
        share("ftp://127.0.0.1/replay.mp4")
        webView.loadUrl("https://other.example/")
        share("$base/replay")
        assertEquals(0, ShadowToast.shownToastCount())
    }

    private fun openPopup(url: String) {
        // The Message carries a WebViewTransport, as for window.open. onCreateWindow must return
        // true and fill it with a popup WebView, whose client then decides where the URL goes.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        val popup = (message.obj as WebView.WebViewTransport).webView
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(url))
    }

    /** Calls the page's "AndroidReplay" bridge from another thread, as the WebView does. */
    private fun share(url: String) {
        // Gets the object registered under that name; shareVideo is looked up by name, as the page
        // calls it.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidReplay")
        val shareVideo = bridge.javaClass.getMethod("shareVideo", String::class.java).apply { isAccessible = true }
        // join waits for the bridge call to return, and idle then runs what it posted to the main
        // looper.
        thread { shareVideo.invoke(bridge, url) }.join()
        idle()
    }

    private fun <T : Any> awaitOnMainThread(result: () -> T?): T {
        // Polls for up to 10 s, every 20 ms, idling the main looper each round so results posted
        // from background work are delivered.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            result()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came back to the main thread")
    }
}
