/*
 * Checks a cold start end to end under Robolectric. The launcher activity is looked up from the
 * package manager rather than named, so the test follows whatever the manifest registers. The main
 * looper's clock is then advanced so the splash's delayed task runs, and MainActivity is built
 * from the very intent the splash started.
 */
package com.zenvavio.siglabs

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app as a launcher does: the activity registered for MAIN/LAUNCHER, then the splash's
 * 3000 ms, then the main screen with the restaurant's site loaded.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsSplashThenMainScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails unless exactly one activity answers the launcher intent.
        val info = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        val splashClass = Class.forName(info.name).asSubclass(android.app.Activity::class.java)
        val splash = Robolectric.buildActivity(splashClass, Intent(launch).setClassName(context, info.name)).setup().get()

        // Tasks posted with a delay of up to 3000 ms run here; one posted later would leave the
        // splash unfinished.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)

        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("https://restaurant-site.example/restaurant/", shadowOf(main.webView).lastLoadedUrl)
    }
}
