/*
 * Keeps MainActivity running for launch.seconds of wall time, 30 by default, advancing Compose one
 * second at a time. After each second it compares the printed semantics tree of all roots with the
 * last tree shown. Only on a change does it print the tree and draw the window's decor view to a
 * PNG, overwriting the previous image. System properties choose the duration and whether
 * Robolectric's UiModeManager reports a television.
 */
package com.elvania.iptv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Starts the app under Robolectric, against the stand-ins already running from stubs/ (see the
 * README): mvn -q test -Dtest=AppLauncher -Dlaunch.seconds=60 [-Dlaunch.tv=true]
 * Prints the log and, whenever it changes, what the screen shows; saves it as target/app-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        // Robolectric's Android log goes to standard output, so app logging appears between the
        // printed screens.
        ShadowLog.stream = System.out
        PassThroughDecoders.install()
        if (System.getProperty("launch.tv") == "true") {
            val uiMode = ApplicationProvider.getApplicationContext<Context>().getSystemService(UiModeManager::class.java)
            shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        val seconds = System.getProperty("launch.seconds", "30").toLong()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var shown = ""
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                compose.runFor(1_000)
                // Int.MAX_VALUE as the depth prints the whole tree, so a change anywhere in it
                // counts.
                val tree = compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
                if (tree != shown) {
                    shown = tree
                    println("=== screen ===\n$tree")
                    scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        // The NATIVE graphics mode on the class is what makes drawing the decor
                        // view into this bitmap produce real pixels.
                        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(image))
                        File("target/app-screen.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                }
            }
        }
    }
}
