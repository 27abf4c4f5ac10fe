package com.elvania.iptv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elvania.iptv.data.repository.AudioSubtitlePrefsRepository
import com.elvania.iptv.data.repository.CatalogSyncRepository
import com.elvania.iptv.data.repository.DeviceCodeRepository
import com.elvania.iptv.data.repository.FavoritesRepository
import com.elvania.iptv.data.repository.LastLiveChannelRepository
import com.elvania.iptv.data.repository.ParentalControlRepository
import com.elvania.iptv.data.repository.PlaybackProgressRepository
import com.elvania.iptv.data.repository.SessionRepository
import com.elvania.iptv.ui.browse.BrowseViewModel
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import com.elvania.iptv.data.local.CatalogDatabase
import com.elvania.iptv.data.model.LoginData
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A server from stubs/, started on a free port. */
class StubServer(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", *args)).redirectErrorStream(true).start()
    val port = process.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim().toInt()
    val url = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** The Xtream and panel stand-ins, shared by the tests of one test class (each class has its own JVM). */
object Stubs {
    private val state = File.createTempFile("panel-state", ".json").also { it.delete() }
    val xtream = StubServer("stubs/xtream_server.py", "--port", "0")
    var panel = startPanel()
        private set
    val login get() = LoginData(xtream.url, "demo", "demo123")

    init {
        Runtime.getRuntime().addShutdownHook(Thread { xtream.close(); panel.close() })
    }

    private fun startPanel() = StubServer("stubs/panel_server.py", "--state", state.path, "serve", "--port", "0")
        .also { System.setProperty("iptv.panel.url", it.url) }

    fun stopPanel() = panel.close()

    fun restartPanel() {
        panel = startPanel()
    }

    /** The panel's operator command. */
    fun operator(vararg args: String) {
        val process = ProcessBuilder(listOf("python3", "stubs/panel_server.py", "--state", state.path, *args)).start()
        check(process.waitFor() == 0) { process.errorStream.bufferedReader().readText() }
    }
}

/** Runs the main looper, advancing its clock, until [condition] holds. */
fun waitFor(what: String, timeoutMs: Long = 30_000, step: () -> Unit = {}, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        step()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Advances the main looper's clock by [ms] in small steps. */
fun pump(ms: Long) {
    repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(2)
    }
}

/** Lets the app run for [realMs] of real time, the main looper's and Compose's clocks advancing. */
fun ComposeTestRule.runFor(realMs: Long) {
    val end = System.currentTimeMillis() + realMs
    while (System.currentTimeMillis() < end) {
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Waits as [waitFor] does, Compose's clock advancing too. */
fun ComposeTestRule.waitFor(what: String, condition: () -> Boolean) =
    waitFor(what, 30_000, { mainClock.advanceTimeBy(50) }, condition)

fun ComposeTestRule.onAllNodesWithContentDescription(description: String) =
    onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).fetchSemanticsNodes()

fun ComposeTestRule.hasText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30_000, substring: Boolean = false) = try {
    waitFor("\"$text\"", timeoutMs, { mainClock.advanceTimeBy(50) }) { hasText(text, substring) }
} catch (e: IllegalStateException) {
    println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    throw e
}

/** A BrowseViewModel as AppRoot builds it, for the demo account on the Xtream stand-in. */
fun newBrowseViewModel(login: LoginData = Stubs.login): BrowseViewModel {
    val context = ApplicationProvider.getApplicationContext<Context>()
    return BrowseViewModel(
        login,
        PlaybackProgressRepository(context),
        FavoritesRepository(context),
        CatalogSyncRepository(context),
        ParentalControlRepository(context),
        LastLiveChannelRepository(context),
        AudioSubtitlePrefsRepository(context),
    )
}

/** Selects a section by key and waits for its categories. */
fun BrowseViewModel.openSection(key: String) {
    selectSection(sections.indexOfFirst { it.key == key })
    waitFor("categories of $key") { !categoriesLoading && categories.isNotEmpty() }
}

/** Selects a category and waits for its items. */
fun BrowseViewModel.openCategory(id: String) {
    selectCategory(id)
    waitFor("items of $id") { !itemsLoading }
}

/**
 * Robolectric gives each test a new app and data folder but keeps the classes' static state: the
 * database and the DataStores would stay bound to the previous test's deleted folder. Each test
 * starts them afresh.
 */
fun resetAppSingletons() {
    CatalogDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    listOf("AudioSubtitlePrefs", "CatalogSync", "DeviceCode", "Favorites", "LastLiveChannel", "ParentalControl",
        "PlaybackProgress", "Session").forEach { name ->
        Class.forName("com.elvania.iptv.data.repository.${name}RepositoryKt").declaredFields
            .filter { it.name.endsWith("\$delegate") }
            .forEach { field ->
                field.isAccessible = true
                val delegate = field.get(null)
                delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            }
    }
}

/** A fresh app with a saved session whose device code the panel has activated. */
fun activatedSession() {
    resetAppSingletons()
    val context = ApplicationProvider.getApplicationContext<Context>()
    val code = runBlocking { DeviceCodeRepository(context).getOrCreate() }
    runBlocking { SessionRepository(context).save(Stubs.login) }
    Stubs.operator("activate", code, Stubs.xtream.url, "demo", "demo123")
}

/** Starts MainActivity, in the TV layout when [tv], and waits for browsing. */
fun ComposeTestRule.launchBrowsing(tv: Boolean): ActivityScenario<MainActivity> {
    if (tv) {
        val uiMode = ApplicationProvider.getApplicationContext<Context>().getSystemService(UiModeManager::class.java)
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }
    return ActivityScenario.launch(MainActivity::class.java).also { waitForText("Eventos Deportivos", timeoutMs = 60_000) }
}
