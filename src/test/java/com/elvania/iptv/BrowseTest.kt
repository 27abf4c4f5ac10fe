/*
 * Drives the browse screens of MainActivity with a session already activated, on a TV layout and a
 * phone layout chosen through launchBrowsing. Each step clicks visible text and waits for the next
 * screen's text. This ties the tests to the catalog served by Stubs: its sections, categories,
 * titles, descriptions and episodes. The parental test also swaps Room's disk executor through
 * ArchTaskExecutor to hold queries, and it restores the default before releasing them.
 */
package com.elvania.iptv

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The browse screens on TV and phone layouts, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * This runs before each test, so every launch starts signed in and goes to browsing instead of
     * activation.
     */
    @Before
    fun loggedIn() = activatedSession()

    private fun start(tv: Boolean) {
        scenario = compose.launchBrowsing(tv)
    }

    /** Clicks the last node with [text]: the one on top when an overlay repeats a label. */
    private fun click(text: String) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text).onLast().performClick()
        // The short run lets the click's effects recompose before the next wait.
        compose.runFor(200)
    }

    private fun type(text: String) {
        // Clearing first makes each call replace the field's text instead of appending to it. Both
        // calls expect exactly one editable node on screen.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun tvShowsCatalogDetailFavoritesAndSearch() {
        start(tv = true)
        click("Películas")
        compose.waitForText("Recién agregadas")
        compose.waitForText("El último viaje")
        // Banners are matched by content description because they carry no text.
        compose.waitFor("banners") { compose.onAllNodesWithContentDescription("Banner 2").isNotEmpty() }
        click("Acción")
        compose.waitForText("Fuga en la Ciudad")
        click("El Último Viaje")
        compose.waitForText("Un piloto retirado emprende el último viaje de su vida.")
        assertTrue(compose.hasText("2024  ·  90 min  ·  Aventura"))
        assertTrue(compose.hasText("Reparto: Ana Paz, Luis Mar"))
        click("Agregar a Favoritos")
        compose.waitForText("Quitar de Favoritos")
        click("Cancelar")
        click("Favoritos")
        compose.waitForText("El Último Viaje")
        // Only the movie added to favorites is listed under Favoritos.
        assertFalse(compose.hasText("Fuga en la Ciudad"))

        click("Buscador")
        compose.waitForText("Escribe algo para buscar.")
        type("zzz")
        click("Buscar")
        compose.waitForText("Sin resultados para \"zzz\".")
        type("casa")
        click("Buscar")
        compose.waitForText("La Casa del Río")
        scenario.close()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun parentalPinHidesCategoriesAndRefusesAWrongPin() {
        start(tv = true)
        compose.waitForText("El último viaje")
        click("Control parental")
        compose.waitForText("Creá un PIN de 4 dígitos")
        // A two-digit PIN is refused. Then 1234 is typed twice, once to create the PIN and once to
        // confirm it.
        type("12")
        click("Aceptar")
        compose.waitForText("El PIN debe tener 4 dígitos.")
        type("1234")
        click("Aceptar")
        compose.waitForText("Confirmá el PIN")
        type("1234")
        click("Aceptar")
        // Marks Terror and Estrenos under Películas as hidden, then saves and closes the parental
        // screen.
        click("Películas")
        click("Terror")
        click("Estrenos")
        click("Guardar")
        click("Cerrar")
        click("Películas")
        compose.waitForText("Acción")
        assertFalse(compose.hasText("Terror"))
        // The hidden "Estrenos" movie leaves the promos at once; the series' promo stays.
        compose.waitForText("La Casa del Río")
        assertFalse(compose.hasText("El último viaje"))

        // Reopening parental control now asks for the PIN; a wrong one is refused before 1234 is
        // accepted.
        click("Control parental")
        compose.waitForText("Ingresá el PIN de control parental")
        type("9999")
        click("Aceptar")
        compose.waitForText("PIN incorrecto.")
        type("1234")
        click("Aceptar")
        compose.waitForText("Elegí una sección para ocultar categorías de la navegación normal.")
        // Guardar pressed while Room's queries are held, before the stored set has loaded, saves nothing.
        val held = mutableListOf<Runnable>()
        // Room's disk tasks are queued here instead of being run, so the stored hidden set has not
        // loaded when Guardar is clicked.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) {
                synchronized(held) { held += runnable }
            }
        })
        click("Películas")
        click("Guardar")
        // The default executor is restored before the queued tasks are rerun, so they and every
        // later query run normally.
        ArchTaskExecutor.getInstance().setDelegate(null)
        synchronized(held) { held.forEach(ArchTaskExecutor.getInstance()::executeOnDiskIO) }
        // Terror is listed once the queued queries run. Saving now, with the set loaded, leaves
        // Terror hidden in Películas, as the following checks show.
        compose.waitForText("Terror")
        click("Guardar")
        click("Cerrar")
        click("Películas")
        compose.waitForText("Acción")
        assertFalse(compose.hasText("Terror"))
        scenario.close()
    }

    @Test
    fun phoneStepsThroughCategoriesSeriesAndBack() {
        start(tv = false)
        click("Series")
        click("Drama")
        click("La Casa del Río")
        compose.waitForText("Tres hermanos heredan una casa junto al río.")
        compose.waitForText("Reproducir S1E1 - Llegada")
        click("Temporada 2 (1)")
        compose.waitForText("S2E1 - Regreso")
        // Back goes through the activity's back dispatcher and then lets the UI settle. Three
        // presses climb from the series detail to the Drama list, then the Series section, then
        // the main menu.
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.runFor(200) }
        back()
        compose.waitForText("Tiempos Difíciles")
        back()
        compose.waitForText("Recién agregadas")
        back()
        compose.waitForText("Buscador")
        assertFalse(compose.hasText("Recién agregadas"))
        scenario.close()
    }
}
