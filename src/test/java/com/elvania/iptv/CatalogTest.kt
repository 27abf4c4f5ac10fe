/*
 * Checks that a BrowseViewModel built over the Xtream server in Stubs syncs the catalog into Room,
 * and that sections, categories, search, promos, detail screens, the guide and favorites read back
 * what was stored. Each test starts from synced(), which clears the app's static holders, builds a
 * view model and waits for the first sync, so every test has a freshly filled catalog. Most steps
 * go through openSection and openCategory, which select something and then run the main looper
 * until the loading flags drop. A later app start is modelled by building a second view model over
 * the same stored data.
 */
package com.elvania.iptv

import androidx.test.core.app.ApplicationProvider
import com.elvania.iptv.data.model.FavoriteEntry
import com.elvania.iptv.data.repository.FavoritesRepository
import com.elvania.iptv.data.repository.ParentalControlRepository
import com.elvania.iptv.ui.browse.resolveMovieHeroInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Catalog sync into Room and everything browsing reads from it, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * Rebuilt before every test; the tests read its repositories, caches and loading flags
     * directly rather than through any screen.
     */
    private lateinit var viewModel: com.elvania.iptv.ui.browse.BrowseViewModel

    @Before
    fun synced() {
        // Must come before the view model is built, so that the database and DataStores it opens
        // belong to this test's data folder.
        resetAppSingletons()
        viewModel = newBrowseViewModel()
        // Sixty seconds rather than waitFor's default of thirty, because the first sync fetches
        // every section from the local server.
        waitFor("the first sync", 60_000) { !viewModel.warmingUp }
    }

    @Test
    fun firstSyncStoresEverySectionAndLaterStartsShowItAtOnce() = runBlocking {
        val dao = viewModel.syncRepository.dao
        assertEquals(8, dao.countItems("live"))
        assertEquals(8, dao.countItems("guide"))
        // A movie listed in two categories is stored once for each.
        assertEquals(5, dao.countItems("movie"))
        assertEquals(3, dao.countItems("series"))
        // A forced sync runs even though the catalog is already stored; the check below, that the
        // last sync time is under a minute old, shows it ran and recorded its time.
        viewModel.forceSyncNow()
        waitFor("the forced sync", 60_000) { !viewModel.syncing }
        assertTrue(System.currentTimeMillis() - viewModel.syncRepository.getLastSyncTime() < 60_000)
        // A second view model over the same database leaves warmingUp from the stored rows, and
        // syncing stays false, so no new sync held up the start.
        val restarted = newBrowseViewModel()
        waitFor("the stored catalog") { !restarted.warmingUp }
        assertFalse(restarted.syncing)
    }

    @Test
    fun sectionsListTheirCategoriesAndItemsInOrder() {
        viewModel.openSection("live")
        // With no category chosen, items stay empty and the message asks for one.
        assertEquals(listOf("Fútbol", "Tenis"), viewModel.categories.map { it.name })
        assertEquals("Elige una categoría.", viewModel.emptyMessage)
        viewModel.openCategory("10")
        assertEquals(listOf("Final de Copa", "Clásico del Domingo", "Liga Nocturna"), viewModel.items.map { it.name })

        viewModel.openSection("guide")
        assertEquals(listOf("Noticias", "Infantil"), viewModel.categories.map { it.name })

        viewModel.openSection("movie")
        assertEquals(listOf("Recién agregadas", "Estrenos", "Acción", "Terror"), viewModel.categories.map { it.name })
        viewModel.openCategory("31")
        assertEquals(setOf("El Último Viaje", "Fuga en la Ciudad"), viewModel.items.map { it.name }.toSet())
        // "__recent__" is the id of the first movie category, "Recién agregadas"; its first item,
        // "El último viaje" with a lower-case ú, is a different movie from "El Último Viaje" in
        // category 31, and search later finds both.
        viewModel.openCategory("__recent__")
        assertEquals("El último viaje", viewModel.items.first().name)
        assertEquals(3, viewModel.items.size)
    }

    @Test
    fun hiddenCategoriesLeaveBrowsingSearchAndPromos() {
        viewModel.openSection("movie")
        // The open category is read again without the newly hidden one.
        viewModel.openCategory("__recent__")
        viewModel.setHiddenCategoriesFor("movie", setOf("32"))
        // Hiding re-reads the open category in the background, hence the wait on itemsLoading.
        waitFor("recent items again") { !viewModel.itemsLoading }
        assertFalse(viewModel.items.any { it.name == "Noche Roja" })
        // An open category that becomes hidden is closed, and its items go.
        viewModel.openCategory("30")
        // Of the four movie categories, hiding 30 and 32 leaves two, so 30 is "Estrenos" and 32 is
        // "Terror"; the category list updates in the background, hence the wait on its size.
        viewModel.setHiddenCategoriesFor("movie", setOf("32", "30"))
        waitFor("categories without the hidden ones") { viewModel.categories.size == 2 }
        assertEquals(listOf("Recién agregadas", "Acción"), viewModel.categories.map { it.name })
        assertEquals(null to "Elige una categoría.", viewModel.selectedCategoryId to viewModel.emptyMessage)
        assertTrue(viewModel.items.isEmpty())
        // Search skips hidden categories too: "Noche Roja" belongs only to hidden ones here, so
        // the query finds nothing.
        viewModel.onSearchQueryChange("noche")
        viewModel.runSearch()
        waitFor("search") { !viewModel.searchLoading }
        assertEquals("Sin resultados para \"noche\".", viewModel.emptyMessage)

        // The hidden set persists to a new start; promos come from "Estrenos", so with 30 hidden
        // only the series remains of the two promos seen by the next test.
        val restarted = newBrowseViewModel()
        waitFor("promos") { restarted.promoItems.isNotEmpty() }
        assertEquals(listOf("La Casa del Río"), restarted.promoItems.map { it.name })
    }

    @Test
    fun categoriesHiddenBeforeAStartAreHiddenOnItsFirstSection() {
        // Saved straight to disk before any view model exists, so the new one must load it itself.
        runBlocking { ParentalControlRepository(ApplicationProvider.getApplicationContext()).setHiddenCategories("live", setOf("10")) }
        val restarted = newBrowseViewModel()
        // With the main looper held, the categories' query lands before the hidden set, which
        // takes several turns of the looper.
        Thread.sleep(500)
        // All three conditions are needed: the hidden set loaded, and a finished, non-empty
        // category list; only then does "Tenis" alone prove the filter reached a list that was
        // already shown.
        waitFor("the first section's categories") {
            restarted.isHidden("live", "10") && !restarted.categoriesLoading && restarted.categories.isNotEmpty()
        }
        assertEquals(listOf("Tenis"), restarted.categories.map { it.name })
    }

    @Test
    fun searchFindsMoviesAndSeriesOnceWithItsMessages() {
        viewModel.selectSection(viewModel.sections.indexOfFirst { it.key == "search" })
        viewModel.runSearch()
        // An empty query searches nothing, so the message is set at once and no wait is needed.
        assertEquals("Escribe algo para buscar.", viewModel.emptyMessage)
        // The query is trimmed and matched without regard to case, so "  VIAJE " finds both
        // movies; each appears once, although a movie listed in two categories is stored twice.
        viewModel.onSearchQueryChange("  VIAJE ")
        viewModel.runSearch()
        waitFor("search") { !viewModel.searchLoading }
        assertEquals(listOf("El Último Viaje", "El último viaje"), viewModel.items.map { it.name }.sorted())
        viewModel.onSearchQueryChange("río")
        viewModel.runSearch()
        waitFor("search") { !viewModel.searchLoading }
        // "río" matches the series by name, accent included, and gives one result.
        assertEquals(listOf("series" to "5001"), viewModel.items.map { it.kind to it.id })
    }

    @Test
    fun promosAreTheDedupedEstrenosWithTheirBackdrops() {
        // Promos fill on their own after the sync, one movie and one series.
        waitFor("promos") { viewModel.promoItems.size == 2 }
        assertEquals(setOf("movie", "series"), viewModel.promoItems.map { it.kind }.toSet())
        val movie = viewModel.promoItems.first { it.kind == "movie" }
        // The movie promo's backdrop arrives separately, keyed by its id in movieBackdropCache.
        waitFor("backdrop") { viewModel.movieBackdropCache.containsKey(movie.id) }
    }

    @Test
    fun movieDetailReadsItsInfo() {
        viewModel.openSection("movie")
        viewModel.openCategory("31")
        val movie = viewModel.items.first { it.id == "3001" }
        viewModel.openMovieDetail(movie)
        // Opening the detail fetches the VOD info; its arrival is seen when the cache gains the
        // id.
        waitFor("vod info") { viewModel.movieBackdropCache.containsKey("3001") }
        val target = viewModel.detailTarget!!
        // Merges the target's own fields with the cached info; the assertions show the backdrop
        // URL built on the server's base URL.
        val hero = resolveMovieHeroInfo(
            target.kind, target.id, target.backdropUrl, target.durationMinutes, target.plot, target.cast,
            target.director, target.genre, viewModel.movieBackdropCache,
        )
        assertEquals("${Stubs.xtream.url}/images/b3001.png", hero.backdropUrl)
        assertEquals(90, hero.durationMinutes)
        assertEquals("Un piloto retirado emprende el último viaje de su vida.", hero.plot)
        assertEquals("Ana Paz, Luis Mar", hero.cast)
        assertEquals("Marta Sol", hero.director)
    }

    @Test
    fun seriesShowSeasonsEpisodesAndResume() {
        viewModel.openSection("series")
        viewModel.openCategory("41")
        viewModel.openSeriesDetail(viewModel.items.first { it.id == "5001" })
        waitFor("seasons") { !viewModel.seasonsLoading }
        assertEquals("Tres hermanos heredan una casa junto al río.", viewModel.seriesPlot)
        // Each season carries its episode count: two in the first, one in the second.
        assertEquals(listOf("Temporada 1" to 2, "Temporada 2" to 1), viewModel.seasons.map { it.name to it.episodeCount })
        viewModel.selectSeason(viewModel.seasons[0])
        assertEquals(listOf("S1E1 - Llegada", "S1E2 - La tormenta"), viewModel.episodes.map { it.label })
        // With no progress at all, the resume target is the first episode of the first season.
        assertEquals("60011", viewModel.resolveSeriesResumeTarget()!!.episode.id)

        // Watching both season-1 episodes to their full 60 000 ms moves the target across seasons
        // to 60021, and isContinue is false because that episode was never started.
        viewModel.trackProgress("episode:60011", 60_000, 60_000)
        viewModel.trackProgress("episode:60012", 60_000, 60_000)
        val next = viewModel.resolveSeriesResumeTarget()!!
        assertEquals("60021" to false, next.episode.id to next.isContinue)
        // 20 000 of 60 000 ms, written at once, makes 60011 partly watched; it is chosen again,
        // ahead of 60021, as a continue.
        viewModel.trackProgress("episode:60011", 20_000, 60_000, forcePersist = true)
        assertEquals("60011" to true, viewModel.resolveSeriesResumeTarget()!!.let { it.episode.id to it.isContinue })

        viewModel.openSeriesDetail(viewModel.items.first { it.id == "5002" })
        waitFor("seasons") { !viewModel.seasonsLoading }
        // A series without seasons gives this message instead of an empty list.
        assertEquals("Esta serie no tiene temporadas disponibles.", viewModel.seriesErrorMessage)
    }

    @Test
    fun guideChannelsLoadTheirShortEpg() {
        viewModel.openSection("guide")
        viewModel.openCategory("20")
        assertEquals(listOf("Noticias 24", "Canal Mundo", "Economía Hoy"), viewModel.items.map { it.name })
        // Focusing a channel fetches its EPG, which is cached under the stream id, 2001 for the
        // first item.
        viewModel.onChannelFocused(viewModel.items[0])
        waitFor("epg") { viewModel.epgCache.containsKey("2001") }
        val programs = viewModel.epgCache.getValue("2001")
        assertEquals(listOf("Informativo Mañana", "Debate Abierto", "Resumen"), programs.map { it.title })
        // Times are epoch seconds, hence now divided by 1000; the first program is on now and
        // lasts 3600 s, one hour.
        assertTrue(programs[0].isNow && programs[0].startEpoch <= System.currentTimeMillis() / 1000)
        assertEquals(3600, programs[0].stopEpoch - programs[0].startEpoch)
        assertEquals("Las noticias de la mañana.", programs[0].description)
    }

    @Test
    fun favoritesAreListedByNameAndKept() {
        // Toggling twice adds and then removes "Noche Roja", leaving no favorites.
        viewModel.toggleFavorite(FavoriteEntry("movie:3002", "movie", "3002", "Noche Roja", ""))
        viewModel.toggleFavorite(FavoriteEntry("movie:3002", "movie", "3002", "Noche Roja", ""))
        listOf("3003" to "Fuga en la Ciudad", "3001" to "El Último Viaje").forEach { (id, name) ->
            viewModel.toggleFavorite(FavoriteEntry("movie:$id", "movie", id, name, ""))
        }
        // Favorites are saved in the background; waiting until a fresh repository reads two makes
        // sure the last write landed before the restart.
        waitFor("the last save") { runBlocking { FavoritesRepository(ApplicationProvider.getApplicationContext()).loadAll() }.size == 2 }
        val restarted = newBrowseViewModel()
        waitFor("favorites") { restarted.favorites.size == 2 }
        restarted.selectSection(restarted.sections.indexOfFirst { it.key == "favorites" })
        // Listed by name, so "El Último Viaje" comes first although it was added last.
        assertEquals(listOf("El Último Viaje", "Fuga en la Ciudad"), restarted.items.map { it.name })
        assertTrue(restarted.isFavorite("movie:3001"))
    }
}
