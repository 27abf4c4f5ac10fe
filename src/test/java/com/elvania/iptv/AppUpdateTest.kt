/*
 * Publishes a version to the Stubs panel with Stubs.operator, launches MainActivity and checks the
 * update dialog from the user's side. Robolectric's package manager decides whether installs from
 * unknown sources are allowed. The shadow application's queue of started activities shows which
 * intent the app handed off: the package installer or the unknown-sources setting. Each test
 * resets the app singletons first, so that a dismissed version or other earlier state does not
 * carry over.
 */
package com.elvania.iptv

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The update check against the panel stand-in: dialog, download, installer and permission. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun fresh() = resetAppSingletons()

    /**
     * This sets the package manager's answer to canRequestPackageInstalls, which decides which
     * confirm button the dialog shows.
     */
    private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        allowInstalls(true)
        Stubs.operator("publish", "2", "2.0", "Mejoras de estabilidad")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Nueva versión 2.0")
            assertTrue(compose.hasText("Mejoras de estabilidad"))
            compose.onNodeWithText("Actualizar").performClick()
            var started: Intent? = null
            // The check polls because the download runs after the click, and the installer intent
            // is expected only once the file is saved.
            waitFor("the installer") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            assertEquals("application/vnd.android.package-archive", started!!.type)
            assertTrue(started!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val apk = File(app.filesDir, "updates/update-2.apk")
            // The saved file holds exactly what Stubs serves for published number 2, under a name
            // built from that number.
            assertEquals("stand-in update package /updates/app-2.apk", apk.readText())
            waitFor("the dialog to close") { !compose.hasText("Nueva versión 2.0") }
        }
    }

    @Test
    fun dismissingHidesThatVersionAndAnEqualVersionShowsNothing() {
        Stubs.operator("publish", "2", "2.0", "")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Nueva versión 2.0")
            compose.onNodeWithText("Ahora no").performClick()
            // The dialog must be gone after this short run, without waiting.
            compose.runFor(300)
            assertFalse(compose.hasText("Nueva versión 2.0"))
        }
        // Version 1 is published next. Half a second after the activation screen appears, no
        // update dialog of any version has shown.
        Stubs.operator("publish", "1", "1.0", "")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Esperando activación...")
            compose.runFor(500)
            assertFalse(compose.hasText("Nueva versión", substring = true))
        }
    }

    @Test
    fun withoutInstallPermissionThePromptOpensTheSystemSettingAndTheDialogFollowsOnReturn() {
        allowInstalls(false)
        Stubs.operator("publish", "3", "3.0", "")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Permitir instalación")
            compose.onNodeWithText("Permitir instalación").performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
            assertEquals("package:com.elvania.iptv", started.dataString)
            allowInstalls(true)
            // Going to CREATED and back to RESUMED plays the return from the setting. With
            // installs now allowed, the dialog is expected to offer Actualizar.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("Actualizar")
        }
    }
}
