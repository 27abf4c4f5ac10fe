/*
 * Drives MainActivity through Compose test rules to check the full-screen player: a live channel
 * restored at the next start, reconnecting on stream errors, movie resume, the next-episode offer,
 * saved audio and subtitle choices, and the TV guide preview under remote keys. Before each test,
 * activatedSession() resets static state, saves a session and has the panel activate the device
 * code, and decoders registered with Robolectric let media reach its playing states. start()
 * launches the activity and fetches its BrowseViewModel; player() finds the Player by walking the
 * view tree. The helpers advance both the Compose clock and the main looper, since the screens are
 * in Compose while playback and view-model work run on the looper.
 */
package com.elvania.iptv

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click as tap
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.repository.AudioSubtitlePrefsRepository
import com.elvania.iptv.data.repository.LastLiveChannelRepository
import com.elvania.iptv.ui.browse.BrowseViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The full-screen player, with pass-through decoders standing in for the device's. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by each start(); every test closes it at the end, and a second start() replaces it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun loggedIn() {
        activatedSession()
        PassThroughDecoders.install()
    }

    /**
     * With tv, the UI mode becomes television before launch, which gives the layout with the guide
     * preview.
     */
    private fun start(tv: Boolean = false): BrowseViewModel {
        scenario = compose.launchBrowsing(tv)
        lateinit var viewModel: BrowseViewModel
        scenario.onActivity {
            // ViewModelProvider returns the instance already stored under this key, or creates a
            // separate one; the tests rely on getting the one the screens use, so the key must
            // match what the app builds from user, server URL and password.
            viewModel = ViewModelProvider(it)["demo${Stubs.xtream.url}demo123", BrowseViewModel::class.java]
        }
        return viewModel
    }

    /** The player of the newest PlayerView on screen. */
    private fun player(): Player? {
        var player: Player? = null
        // Views are read on the activity's thread; each match overwrites the previous, so the last
        // PlayerView with a player in depth-first order wins, and none gives null.
        scenario.onActivity { activity ->
            fun visit(view: View) {
                if (view is PlayerView && view.player != null) player = view.player
                if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
            }
            visit(activity.window.decorView)
        }
        return player
    }

    /**
     * The Compose clock advances on every step as well, so that the player's screen keeps
     * recomposing while playback starts.
     */
    private fun waitPlaying() = waitFor("playback", step = { compose.mainClock.advanceTimeBy(50) }) {
        player()?.isPlaying == true
    }

    private fun press(key: Key) {
        // Sent to the first root node, from which Compose routes the key to whatever holds focus;
        // the 100 ms afterwards let its effect settle.
        compose.onAllNodes(isRoot()).onFirst().performKeyInput { pressKey(key) }
        compose.runFor(100)
    }

    /** Clicks the clickable node showing [text] (the guide's header may show a channel's name too). */
    private fun click(text: String) {
        // Requiring a click action skips text that merely shows the same words; the first
        // clickable match is clicked once it appears, then the app runs for 200 ms.
        val clickable = hasText(text) and hasClickAction()
        compose.waitFor("\"$text\" to click") { compose.onAllNodes(clickable).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(clickable).onFirst().performClick()
        compose.runFor(200)
    }

    @Test
    fun liveChannelPlaysFullScreenAndComesBackAtTheNextStart() {
        start()
        click("Eventos Deportivos")
        click("Fútbol")
        // Posters show as images, so they are found by content description.
        compose.waitFor("posters") { compose.onAllNodesWithContentDescription("Final de Copa").isNotEmpty() }
        compose.onNodeWithContentDescription("Final de Copa").performClick()
        waitPlaying()
        // Live URLs follow base/live/user/password/id.ts, here for stream 1003.
        assertEquals("${Stubs.xtream.url}/live/demo/demo123/1003.ts", player()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Starting a live channel saves it as the last channel.
        assertEquals("1003", runBlocking { LastLiveChannelRepository(context).load() }?.id)
        scenario.close()

        val restarted = start()
        // The next start plays the saved channel full screen without any click.
        waitPlaying()
        assertEquals("Final de Copa", restarted.fullScreenPlayback!!.title)
        press(Key.Back) // hides the controls
        press(Key.Back) // closes the player
        assertNull(restarted.fullScreenPlayback)
        // Closing the player clears the saved channel in the background, so this waits for it.
        waitFor("the saved channel to clear") { runBlocking { LastLiveChannelRepository(context).load() } == null }
        scenario.close()
    }

    @Test
    fun streamErrorsReconnectUntilTheyGiveUp() {
        val viewModel = start()
        // Stream 9999 fails to play; the player first shows that it is reconnecting, then gives up
        // after its retries, hence the sixty-second timeout.
        viewModel.playLive(ContentItem("live", "9999", "Canal caído", ""))
        compose.waitForText("Reconectando...")
        compose.waitForText("No se pudo reproducir este contenido.", timeoutMs = 60_000)
        scenario.close()
    }

    @Test
    fun movieResumesFromItsProgressOrStartsOver() {
        val viewModel = start()
        // 20 s of 30 s, written at once, so the detail screen offers to continue.
        viewModel.trackProgress("movie:3001", 20_000, 30_000, forcePersist = true)
        click("Películas")
        click("Acción")
        click("El Último Viaje")
        click("Continuar viendo")
        waitPlaying()
        // At least 19 s leaves a second of slack under the saved 20 s.
        assertTrue(player()!!.currentPosition >= 19_000)
        assertEquals("movie:3001", viewModel.fullScreenPlayback!!.contentId)
        press(Key.Back)
        press(Key.Back)
        // The kept position is not below 20 s, because playback only went on from there.
        assertTrue(viewModel.progressCache.getValue("movie:3001").positionMs >= 20_000)
        // The system back leaves the detail screen; the movie is then found again under
        // "Historial".
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Historial")
        click("El Último Viaje")
        click("Ver desde el principio")
        waitPlaying()
        // Starting over puts the position under 5 s.
        assertTrue(player()!!.currentPosition < 5_000)
        scenario.close()
    }

    @Test
    fun episodeEndOffersTheNextOneAcrossSeasons() {
        val viewModel = start()
        click("Series")
        click("Drama")
        click("La Casa del Río")
        // A season's label carries its episode count in parentheses.
        click("Temporada 1 (2)")
        compose.waitForText("S1E2 - La tormenta")
        // Opens the second and last episode of season 1, so the next one lies in season 2.
        viewModel.openEpisodeDetail(viewModel.episodes[1])
        click("Reproducir")
        // Playback runs to the end as the Compose clock advances, and the end screen offers the
        // first episode of season 2.
        waitFor("the episode to end", 60_000, { compose.mainClock.advanceTimeBy(50) }) {
            compose.hasText("Siguiente: S2E1 - Regreso")
        }
        click("Ver siguiente episodio")
        // Series URLs follow base/series/user/password/id.mp4, and the selected season moves to 2
        // along with the episode.
        assertEquals("${Stubs.xtream.url}/series/demo/demo123/60021.mp4", viewModel.fullScreenPlayback!!.url)
        assertEquals("2", viewModel.selectedSeason!!.seasonNumber)
        waitPlaying()
        scenario.close()
    }

    @Test
    fun audioAndSubtitleChoicesAreSavedAndApplied() {
        val viewModel = start()
        click("Películas")
        click("Terror")
        click("Noche Roja")
        click("Reproducir")
        waitPlaying()
        // The controls hide by themselves; waiting for that makes the tap below show them rather
        // than hide them.
        compose.waitFor("the controls to hide") { !compose.hasText("Audio") }
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { tap(center) }
        click("Audio")
        click("en")
        click("Subtítulos")
        click("es")
        // Choices are saved as soon as they are made; picking a subtitle language also turns
        // subtitles on.
        val prefs = runBlocking { AudioSubtitlePrefsRepository(context).load() }
        assertEquals(Triple("en", true, "es"), Triple(prefs.audioLanguage, prefs.subtitlesEnabled, prefs.subtitleLanguage))
        press(Key.Back)
        press(Key.Back)

        click("Noche Roja")
        click("Reproducir")
        waitPlaying()
        // The saved choices are applied only after playback starts, hence this wait.
        compose.waitFor("the saved choices to apply") { player()!!.trackSelectionParameters.preferredAudioLanguages.isNotEmpty() }
        val parameters = player()!!.trackSelectionParameters
        assertEquals(listOf("en"), parameters.preferredAudioLanguages)
        assertEquals(listOf("es"), parameters.preferredTextLanguages)
        // Subtitles are on: the text track type is not disabled.
        assertTrue(C.TRACK_TYPE_TEXT !in parameters.disabledTrackTypes)
        assertEquals(prefs, viewModel.audioSubtitlePrefs)
        scenario.close()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun guidePreviewGoesFullScreenWithTheSamePlayerAndTheRemoteDrivesIt() {
        val viewModel = start(tv = true)
        click("TV en Vivo")
        click("Noticias")
        // In the guide, picking a channel plays it in the preview rather than full screen.
        click("Noticias 24")
        waitPlaying()
        val preview = player()
        compose.onNodeWithContentDescription("Pantalla completa").performClick()
        compose.runFor(500)
        // Full screen takes over the preview's Player instead of building a new one.
        assertSame(preview, player())
        assertEquals("Noticias 24", viewModel.fullScreenPlayback!!.title)

        // Down and Up step through the category's three channels; Up from the first wraps round to
        // the last, "Economía Hoy".
        press(Key.DirectionDown)
        assertEquals("Canal Mundo", viewModel.playingChannel!!.name)
        press(Key.DirectionUp)
        assertEquals("Noticias 24", viewModel.playingChannel!!.name)
        // The channel info's line of the program now ("HH:MM – HH:MM  title"), shown after the switch.
        compose.waitFor("the channel info") { compose.hasText("  Informativo Mañana", substring = true) }
        press(Key.DirectionUp)
        assertEquals("Economía Hoy", viewModel.playingChannel!!.name)

        press(Key.DirectionLeft)
        // Left opens the category overlay; "Infantil" then shows twice, and the last match is the
        // overlay's.
        compose.waitFor("the category overlay") { compose.onAllNodesWithText("Infantil").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Infantil").onLast().performClick()
        compose.waitFor("the overlay's channels") { compose.onAllNodesWithContentDescription("Dibujos TV").isNotEmpty() }
        compose.onNodeWithContentDescription("Dibujos TV").performClick()
        compose.runFor(300)
        assertEquals("${Stubs.xtream.url}/live/demo/demo123/2101.ts", viewModel.fullScreenPlayback!!.url)
        press(Key.DirectionDown) // within the picked category: its only channel, not the guide's Noticias
        assertEquals("Dibujos TV", viewModel.playingChannel!!.name)

        // Center brings up the channel info with the channel's name.
        press(Key.DirectionCenter)
        compose.waitForText("Dibujos TV")
        press(Key.Back) // channel info
        waitPlaying()
        val fullScreen = player()
        press(Key.Back) // back into the preview, handing the player over
        // Full screen must clear, and the preview's PlayerView must hold the very Player that
        // played full screen.
        compose.waitFor("the same player in the preview") { viewModel.fullScreenPlayback == null && player() === fullScreen }
        scenario.close()
    }
}
