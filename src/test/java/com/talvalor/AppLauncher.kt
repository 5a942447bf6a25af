package com.talvalor

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, with Robolectric as the Android host: launches the activity that the manifest names
 * for MAIN/LAUNCHER, as Android would, on a device that reports a network with internet, then
 * prints what the screen shows. An example run by the README's start command, not a test: its
 * name keeps it out of surefire's default test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher : MainActivityTestBase() {
    @Test
    fun launch() {
        setInternet(true)

        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launchIntent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launchIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("Started ${activity.javaClass.name}")
        printViews(activity.findViewById(android.R.id.content), "  ")
    }

    private fun printViews(view: View, indent: String) {
        if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) {
            val name = view.resources.getResourceEntryName(view.id)
            val shown = if (view.isShown) "visible" else "not visible"
            val detail = when (view) {
                is WebView -> ", loading: ${shadowOf(view).lastLoadedUrl}"
                is TextView -> if (view.isShown) ", text: ${view.text}" else ""
                else -> ""
            }
            println("$indent$name (${view.javaClass.simpleName}): $shown$detail")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printViews(view.getChildAt(i), indent)
        }
    }
}
