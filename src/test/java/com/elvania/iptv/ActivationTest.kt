/*
 * Runs MainActivity under Robolectric against the Stubs panel and Xtream server to check device
 * activation end to end. The operator activates, revokes or changes credentials for the device
 * code through Stubs.operator. Each test then waits for the resulting screen text and checks the
 * session stored by SessionRepository. fresh must run first, so that Stubs is started and the app
 * singletons are reset before the code is created; every test then reads the same code the app
 * shows. Some tests drive Compose's main clock by hand, either to reach the hourly re-check or to
 * pin the timing of a refused login.
 */
package com.elvania.iptv

import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.repository.DeviceCodeRepository
import com.elvania.iptv.data.repository.SessionRepository
import com.elvania.iptv.ui.login.LoginViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, device activation, the saved session, login and the hourly re-check, with the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * These are getters, so each use reads the current application context, and sessions builds a
     * new SessionRepository on every access.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val sessions get() = SessionRepository(context)
    private lateinit var code: String

    @Before
    fun fresh() {
        Stubs.panel // starts the stand-ins, so the app asks this test's panel from its first poll
        resetAppSingletons()
        // The code is created before launch so the test knows what the app will display; the first
        // test checks that getOrCreate returns the same code after login.
        code = runBlocking { DeviceCodeRepository(context).getOrCreate() }
    }

    /**
     * Each launch closes its scenario when check returns, so a test can launch again for a fresh
     * start of the app.
     */
    private fun launch(check: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use(check)

    @Test
    fun activationCodeLogsInAndOpensTheCatalog() = launch {
        compose.waitForText("Esperando activación...")
        assertTrue(code.matches(Regex("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")))
        compose.waitForText(code)
        // The app's polling picks up this activation and logs in with the demo credentials.
        Stubs.operator("activate", code, Stubs.xtream.url, "demo", "demo123")
        compose.waitForText("Cargando catálogo…", substring = true)
        compose.waitForText("Eventos Deportivos", timeoutMs = 60_000)
        assertEquals(Stubs.login, runBlocking { sessions.get() })
        assertEquals(code, runBlocking { DeviceCodeRepository(context).getOrCreate() })
    }

    @Test
    fun startKeepsTheScreenOn() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            }
        }
    }

    @Test
    fun savedSessionIsRecheckedWithThePanelAtEachStart() {
        // First start: there is a saved session, but the panel holds demo2 for this code, and the
        // start replaces the session with demo2.
        runBlocking { sessions.save(Stubs.login) }
        Stubs.operator("activate", code, Stubs.xtream.url, "demo2", "demo456")
        launch { compose.waitForText("Eventos Deportivos", timeoutMs = 60_000) }
        assertEquals("demo2", runBlocking { sessions.get() }?.username)

        // Second start: after a revoke, the app shows the deactivated message and removes the
        // saved session.
        Stubs.operator("revoke", code)
        launch { compose.waitForText("Este dispositivo ya no está activado. Volvé a activarlo desde el panel.") }
        assertNull(runBlocking { sessions.get() })

        runBlocking { sessions.save(Stubs.login) }
        // Third and fourth starts, with the panel stopped: a saved session still opens the
        // catalog, and no session leaves the app retrying. The finally block restarts the panel
        // for later tests.
        Stubs.stopPanel()
        try {
            launch { compose.waitForText("Eventos Deportivos", timeoutMs = 60_000) }
            runBlocking { sessions.clear() }
            launch { compose.waitForText("No se pudo conectar con el panel. Reintentando...") }
        } finally {
            Stubs.restartPanel()
        }
    }

    @Test
    fun hourlyRecheckAdoptsNewCredentialsOnlyAfterTheyLogIn() {
        runBlocking { sessions.save(Stubs.login) }
        Stubs.operator("activate", code, Stubs.xtream.url, "demo", "demo123")
        launch {
            compose.waitForText("Eventos Deportivos", timeoutMs = 60_000)
            // The panel now holds a wrong password for demo2. Advancing Compose's clock by one
            // hour triggers the re-check, whose login fails, so the stored username stays demo.
            Stubs.operator("activate", code, Stubs.xtream.url, "demo2", "wrong")
            compose.mainClock.advanceTimeBy(60 * 60 * 1000L, ignoreFrameDuration = true)
            pump(2_000)
            assertEquals("demo", runBlocking { sessions.get() }?.username)
            // With correct demo2 credentials, the next hour's re-check logs in, and only then is
            // the session replaced.
            Stubs.operator("activate", code, Stubs.xtream.url, "demo2", "demo456")
            compose.mainClock.advanceTimeBy(60 * 60 * 1000L, ignoreFrameDuration = true)
            waitFor("the new session") { runBlocking { sessions.get() }?.username == "demo2" }
            compose.waitForText("Eventos Deportivos", timeoutMs = 60_000)
        }
    }

    @Test
    fun refusedLoginPollsOnAndTakesTheCorrectedCredentials() {
        Stubs.operator("activate", code, Stubs.xtream.url, "demo", "nope")
        // Compose's clock is held from the frame that shows the activation screen until the login is refused,
        // so no frame falls between them: the case of a refusal that comes back at once.
        compose.mainClock.autoAdvance = false
        launch { scenario ->
            lateinit var loginViewModel: LoginViewModel
            scenario.onActivity { loginViewModel = ViewModelProvider(it)[LoginViewModel::class.java] }
            // Frames are stepped one at a time until the activation screen appears. After that, no
            // frame runs while waiting for the refusal.
            waitFor("the activation screen", step = { compose.mainClock.advanceTimeByFrame() }) { compose.hasText("Activar dispositivo") }
            waitFor("the refused login") { !loginViewModel.isLoading && loginViewModel.errorMessage == "Usuario o contraseña incorrectos." }
            // Releasing the clock lets the error render. Polling continues, and the corrected
            // password is adopted without a new launch.
            compose.mainClock.autoAdvance = true
            compose.waitForText("Usuario o contraseña incorrectos.")
            Stubs.operator("activate", code, Stubs.xtream.url, "demo", "demo123")
            compose.waitForText("Eventos Deportivos", timeoutMs = 60_000)
        }
        assertEquals(Stubs.login, runBlocking { sessions.get() })
    }

    @Test
    fun loginGivesTheServersErrors() {
        launch { scenario ->
            compose.waitForText("Esperando activación...")
            lateinit var loginViewModel: LoginViewModel
            scenario.onActivity { loginViewModel = ViewModelProvider(it)[LoginViewModel::class.java] }
            // The app tries refused credentials again at once; a revoke ends that, and the message stays.
            fun refused(username: String, password: String, message: String) {
                Stubs.operator("activate", code, Stubs.xtream.url, username, password)
                // Waiting for either loading or the message also covers a refusal that finishes
                // before this check first runs.
                compose.waitFor("a login as $username") { loginViewModel.isLoading || loginViewModel.errorMessage == message }
                Stubs.operator("revoke", code)
                compose.waitFor("\"$message\" while waiting") {
                    compose.hasText(message) && compose.hasText("Esperando activación...")
                }
            }
            refused("demo", "nope", "Usuario o contraseña incorrectos.")
            refused("expired", "expired1", "Cuenta con estado: Expired")
        }
        // Outside any activity, a LoginViewModel is driven directly, and errorMessage is read once
        // isLoading has fallen.
        val login = LoginViewModel(sessions, DeviceCodeRepository(context))
        fun attempt(server: String, username: String, password: String): String? {
            login.loginWithReceivedCredentials(server, username, password)
            waitFor("login") { !login.isLoading }
            return login.errorMessage
        }
        // An unreachable server gives the connection message as a prefix, followed by more text.
        assertTrue(attempt("http://127.0.0.1:9", "demo", "demo123")!!.startsWith("No se pudo conectar: revisa el servidor."))
        // A blank password fails the field check before any request is made.
        assertEquals("Completa servidor, usuario y contraseña.", attempt(Stubs.xtream.url, "demo", " "))
        // A server given without the scheme and with a trailing slash still logs in, and it is
        // saved exactly as typed.
        assertNull(attempt(Stubs.xtream.url.removePrefix("http://") + "/", "demo", "demo123"))
        assertEquals(LoginData(Stubs.xtream.url.removePrefix("http://") + "/", "demo", "demo123"), login.loginSuccess)
        assertEquals(login.loginSuccess, runBlocking { sessions.get() })
    }
}
