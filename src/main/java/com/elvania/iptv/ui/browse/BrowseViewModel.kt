/*
 * Holds the browse screen's state as Compose snapshot state and fills it from the local Room
 * catalog, a few remote loaders and several small repositories. Construction selects the first
 * section, preloads progress, favorites and hidden categories, resumes the saved live channel, and
 * starts the startup sync, the periodic sync and a banner refresh loop. Selecting a section or a
 * category cancels and replaces the category and item jobs, so only the newest selection writes
 * categories and items. Playback methods publish a PlaybackRequest through fullScreenPlayback and
 * record history or progress in background coroutines. The series methods keep seasons,
 * selectedSeason and episodes in step with episodesBySeason.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.elvania.iptv.data.local.ItemEntity
import com.elvania.iptv.data.local.MovieHistoryEntity
import com.elvania.iptv.data.local.SeriesHistoryEntity
import com.elvania.iptv.data.model.BannerUi
import com.elvania.iptv.data.model.CATEGORY_HISTORY
import com.elvania.iptv.data.model.CATEGORY_RECENT
import com.elvania.iptv.data.model.Category
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.DetailTarget
import com.elvania.iptv.data.model.EpgProgram
import com.elvania.iptv.data.model.EpisodeUi
import com.elvania.iptv.data.model.FavoriteEntry
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.model.MovieBackdropInfo
import com.elvania.iptv.data.model.PlaybackRequest
import com.elvania.iptv.data.model.ProgressEntry
import com.elvania.iptv.data.model.SECTIONS
import com.elvania.iptv.data.model.SeasonUi
import com.elvania.iptv.data.remote.BannerClient
import com.elvania.iptv.data.remote.CatalogClient
import com.elvania.iptv.data.remote.CatalogResult
import com.elvania.iptv.data.remote.XtreamClient
import com.elvania.iptv.data.remote.loadMovieBackdrop
import com.elvania.iptv.data.remote.loadSeriesInfo
import com.elvania.iptv.data.remote.loadShortEpg
import com.elvania.iptv.data.repository.AudioSubtitlePrefs
import com.elvania.iptv.data.repository.AudioSubtitlePrefsRepository
import com.elvania.iptv.data.repository.CatalogSyncRepository
import com.elvania.iptv.data.repository.FavoritesRepository
import com.elvania.iptv.data.repository.LastLiveChannelRepository
import com.elvania.iptv.data.repository.ParentalControlRepository
import com.elvania.iptv.data.repository.PlaybackProgressRepository
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Used as the delay after each banner load, so the first load happens right away and later ones
 * follow every 15 minutes.
 */
private const val BANNER_REFRESH_INTERVAL_MS = 900000L
/**
 * Serves two roles: the wait between periodic syncs, and the age limit that startupSync compares
 * against the last sync time.
 */
private const val SYNC_INTERVAL_MS = 7200000L

/**
 * Trims the name, lowercases it with Locale.ROOT so the device locale cannot change the casing,
 * and collapses each run of whitespace to one space, for example "  Star   Wars " becomes "star
 * wars".
 */
internal fun normalizeTitle(name: String): String =
    name.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

/**
 * login supplies the server, username and password for every stream URL and remote load made here.
 * Each repository is used only through the suspend calls shown, launched in viewModelScope.
 */
class BrowseViewModel(
    private val login: LoginData,
    private val progressRepository: PlaybackProgressRepository,
    private val favoritesRepository: FavoritesRepository,
    internal val syncRepository: CatalogSyncRepository,
    private val parentalRepository: ParentalControlRepository,
    private val lastLiveChannelRepository: LastLiveChannelRepository,
    private val audioSubtitlePrefsRepository: AudioSubtitlePrefsRepository,
) : ViewModel() {

    val sections = SECTIONS
    // Index into sections. Only selectSection changes it, and selectSection ignores indices out of
    // range.
    var selectedSectionIndex by mutableStateOf(0)
        private set

    var categories by mutableStateOf<List<Category>>(emptyList())
        internal set
    // Reset to null on every section change. selectCategory compares against it to decide whether
    // anything changed.
    var selectedCategoryId by mutableStateOf<String?>(null)
        private set
    var categoriesLoading by mutableStateOf(false)
        internal set

    // The grid for the current section: favorites built in memory, search results, or the list
    // collected from Room for the chosen category.
    var items by mutableStateOf<List<ContentItem>>(emptyList())
        internal set
    var itemsLoading by mutableStateOf(false)
        internal set
    // Null means the grid renders normally. A non-null text replaces it with a message.
    var emptyMessage by mutableStateOf<String?>(null)
        internal set

    // Secciones que participan en la sincronización del catálogo
    private val syncableSections = listOf("live", "guide", "movie", "series")
    // Cache de categorías ocultas por sección
    private val hiddenCategoriesCache = mutableStateMapOf<String, Set<String>>()

    /** Pantalla "Cargando catálogo…" al abrir, mientras se comprueba o descarga
     *  el catálogo inicial. */
    var warmingUp by mutableStateOf(true)
        private set

    /** Indica si hay una sincronización en progreso. */
    var syncing by mutableStateOf(false)
        private set

    // Keyed by movie id. Only successful loads are stored, so a failed load is tried again on the
    // next ensureMovieBackdropLoaded call.
    val movieBackdropCache = mutableStateMapOf<String, MovieBackdropInfo>()
    // Ids with a load in flight. Together with the cache, this blocks duplicate requests for the
    // same movie.
    private val movieBackdropLoadingIds = mutableStateListOf<String>()

    /** Canal con foco. */
    var focusedChannel by mutableStateOf<ContentItem?>(null)
        private set
    /** Último canal seleccionado. */
    var playingChannel by mutableStateOf<ContentItem?>(null)
        private set

    // Keyed by channel id. A failed load is stored as an empty list, so it is not retried until
    // selectSection clears the cache.
    val epgCache = mutableStateMapOf<String, List<EpgProgram>>()
    private val epgLoadingIds = mutableStateListOf<String>()

    var fullScreenPlayback by mutableStateOf<PlaybackRequest?>(null)
        private set

    // A plain field rather than snapshot state, so writing it never triggers recomposition.
    var guidePreviewBounds: Rect? = null

    /** ExoPlayer del preview de guía que puede reutilizarse en pantalla completa. */
    var previewPlayer: ExoPlayer? = null
        // Set by registerPreviewPlayer. Cleared when the player is claimed or forgotten.
        private set
    var previewPlayerUrl: String? = null
        private set
    /** ExoPlayers de preview que ya fueron reclamados por la pantalla completa
     *  (comparados por identidad). */
    private val claimedPreviewPlayers = java.util.Collections.newSetFromMap(
        java.util.IdentityHashMap<ExoPlayer, Boolean>()
    )

    // Replaces any earlier registration without releasing the earlier player. That player simply
    // stops being reachable through previewPlayer.
    fun registerPreviewPlayer(player: ExoPlayer, url: String) {
        previewPlayer = player
        previewPlayerUrl = url
    }

    // Clears the registration only when it still points at this exact instance, so releasing an
    // old player cannot wipe out a newer registration.
    fun forgetPreviewPlayer(player: ExoPlayer) {
        if (previewPlayer === player) {
            previewPlayer = null
            previewPlayerUrl = null
        }
        // El player fue liberado o re-asignado: quitar también su marca de reclamado.
        claimedPreviewPlayers.remove(player)
    }

    // True from the moment claimPreviewPlayerIfMatching hands this instance to full screen until
    // forgetPreviewPlayer is called for it.
    fun wasPreviewPlayerClaimed(player: ExoPlayer): Boolean =
        player in claimedPreviewPlayers

    // Hands over the registered player only when the requested URL equals the registered one
    // exactly. It then clears the registration, so a player can be claimed only once. With no
    // player registered, or a different URL, it returns null and changes nothing.
    fun claimPreviewPlayerIfMatching(url: String): ExoPlayer? {
        val p = previewPlayer ?: return null
        if (previewPlayerUrl != url) return null
        claimedPreviewPlayers.add(p)
        previewPlayer = null
        previewPlayerUrl = null
        return p
    }

    /** Cache de canales por categoría para el overlay. */
    val overlayChannelsCache = mutableStateMapOf<String, List<ContentItem>>()
    private val overlayChannelsLoadingIds = mutableStateListOf<String>()

    // Keyed by content ids such as "movie:<id>" or "episode:<id>", built by the *ContentId
    // methods. Filled from the repository in init and updated by trackProgress.
    val progressCache = mutableStateMapOf<String, ProgressEntry>()
    // Plain map holding the time each content id was last written to the repository. It exists
    // only to throttle saves in trackProgress.
    private val lastPersistedAt = mutableMapOf<String, Long>()

    // Placeholder values until init finishes loading the stored preferences.
    var audioSubtitlePrefs by mutableStateOf(AudioSubtitlePrefs(null, false, null))
        private set

    // Keyed by FavoriteEntry.contentId. Preloaded in init and changed only through toggleFavorite.
    val favorites = mutableStateMapOf<String, FavoriteEntry>()

    var searchQuery by mutableStateOf("")
        private set
    var searchResults by mutableStateOf<List<ContentItem>>(emptyList())
        private set
    var searchLoading by mutableStateOf(false)
        private set

    var detailTarget by mutableStateOf<DetailTarget?>(null)
        private set

    var openSeries by mutableStateOf<ContentItem?>(null)
        private set
    var seasons by mutableStateOf<List<SeasonUi>>(emptyList())
        private set
    var seasonsLoading by mutableStateOf(false)
        private set
    var selectedSeason by mutableStateOf<SeasonUi?>(null)
        private set
    var episodes by mutableStateOf<List<EpisodeUi>>(emptyList())
        private set
    var seriesErrorMessage by mutableStateOf<String?>(null)
        private set
    var seriesPlot by mutableStateOf("")
        private set

    // Season number mapped to that season's episodes. Replaced on each successful openSeriesDetail
    // load. closeSeriesDetail does not clear it.
    private var episodesBySeason: Map<String, List<EpisodeUi>> = emptyMap()

    var banners by mutableStateOf<List<BannerUi>>(emptyList())
        private set

    /** Películas y series de la categoría "Estrenos", observadas desde Room. */
    var promoItems by mutableStateOf<List<ContentItem>>(emptyList())
        internal set

    // Each new category listing cancels this job first, so results from an earlier section cannot
    // overwrite the current ones.
    private var categoriesJob: Job? = null
    // Cancelled by loadCategories and selectCategory before any new item collection starts.
    private var itemsJob: Job? = null

    // selectSection(0) lists categories right away, before the coroutine below has preloaded the
    // hidden categories. That is why the coroutine lists them again.
    init {
        selectSection(0)

        // These steps run one after another in a single coroutine. The hidden-category cache must
        // be filled before loadCategories and observePromoItems, so that both filter with it.
        viewModelScope.launch {
            progressCache.putAll(progressRepository.loadAll())
            for (favorite in favoritesRepository.loadAll()) {
                favorites[favorite.contentId] = favorite
            }
            // Precarga la cache de categorías ocultas
            val hiddenMap = parentalRepository.getAllHidden(syncableSections)
            hiddenCategoriesCache.putAll(hiddenMap)
            // selectSection(0) may have listed its categories before this preload: list them again.
            loadCategories()
            // Observar Estrenos reactivamente, ya con las categorías ocultas cargadas.
            observePromoItems()

            audioSubtitlePrefs = audioSubtitlePrefsRepository.load()
        }

        // Starts independently of the preload coroutine above, so banners can arrive before
        // favorites or progress have loaded.
        schedulePeriodicBannerRefresh()

        // Reanudar el último canal en vivo guardado, si lo hay.
        viewModelScope.launch {
            // playLive also sets fullScreenPlayback, so a saved channel opens straight into
            // full-screen playback at launch.
            lastLiveChannelRepository.load()?.let { playLive(it) }
        }

        // The periodic loop starts at the same time. Its first run comes only after a full
        // SYNC_INTERVAL_MS.
        startupSync()
        schedulePeriodicSync()
    }

    /** Verifica si una categoría está oculta (consulta de forma síncrona al cache). */
    internal fun isHidden(sectionKey: String, categoryId: String): Boolean =
        hiddenCategoriesCache[sectionKey]?.contains(categoryId) == true

    suspend fun hasParentalPin(): Boolean = parentalRepository.hasPin()

    suspend fun checkParentalPin(pin: String): Boolean =
        parentalRepository.getPin() == pin

    suspend fun setParentalPin(pin: String) {
        parentalRepository.setPin(pin)
    }

    suspend fun getHiddenCategoriesFor(sectionKey: String): Set<String> =
        hiddenCategoriesCache[sectionKey] ?: parentalRepository.getHiddenCategories(sectionKey)

    /**
     * Obtiene todas las categorías de una sección leyendo de Room a través del DAO.
     * No usa CatalogClient ni llama a la API.
     */
    suspend fun getAllCategoriesFor(sectionKey: String): List<Category> =
        syncRepository.dao.observeCategories(sectionKey).first().map { entity ->
            Category(id = entity.categoryId, name = entity.name)
        }

    /**
     * The cache is updated before persisting, so the loadCategories call below already filters
     * with the new set. loadCategories cancels the items job, so the selected category is opened
     * again (closing series detail), or left when it is now hidden.
     */
    fun setHiddenCategoriesFor(sectionKey: String, ids: Set<String>) {
        hiddenCategoriesCache[sectionKey] = ids
        // Persistence runs in the background. The cache was updated synchronously, so the filters
        // below already use the new set before the save finishes.
        viewModelScope.launch {
            parentalRepository.setHiddenCategories(sectionKey, ids)
        }
        // Recargar categorías si estamos en esa sección
        val currentSection = sections.getOrNull(selectedSectionIndex)
        if (currentSection?.key == sectionKey) {
            loadCategories()
            val current = selectedCategoryId
            // Clearing this first makes selectCategory see a change and reopen the same id,
            // because it returns early when the id is unchanged.
            selectedCategoryId = null
            current?.let { if (isHidden(sectionKey, it)) closeSeriesDetail() else selectCategory(it) }
        }
    }

    // kind comes from the entity's section key. Entity fields not listed here do not reach the
    // ContentItem.
    internal fun itemEntityToContentItem(e: ItemEntity): ContentItem = ContentItem(
        kind = e.sectionKey,
        id = e.itemId,
        name = e.name,
        posterUrl = e.posterUrl,
        containerExtension = e.containerExtension,
        plot = e.plot,
        cast = e.cast,
        director = e.director,
        genre = e.genre,
        year = e.year,
        backdropUrl = e.backdropUrl,
        durationMinutes = e.durationMinutes,
    )

    // The cache check and the in-flight check together make repeat calls cheap no-ops. The id goes
    // into movieBackdropLoadingIds before launching, so a second call made before the coroutine
    // runs is also skipped.
    fun ensureMovieBackdropLoaded(movie: ContentItem) {
        if (movieBackdropCache.containsKey(movie.id) || movieBackdropLoadingIds.contains(movie.id)) {
            return
        }
        movieBackdropLoadingIds.add(movie.id)
        viewModelScope.launch {
            // The network load runs on Dispatchers.IO. The state writes after it run on the
            // scope's own dispatcher.
            val result = withContext(Dispatchers.IO) { loadMovieBackdrop(movie.id, login) }
            movieBackdropLoadingIds.remove(movie.id)
            if (result is CatalogResult.Success) {
                movieBackdropCache[movie.id] = result.data
            }
        }
    }

    // Sets syncing around one repository sync of the synced sections. It does not check syncing
    // itself; only forceSyncNow does.
    private fun runSync() {
        viewModelScope.launch {
            syncing = true
            // filter keeps the order of SECTIONS.
            val syncSections = sections.filter { it.key in syncableSections }
            syncRepository.sync(login, syncSections)
            syncing = false
        }
    }

    /** Fuerza una sincronización completa del catálogo. */
    fun forceSyncNow() {
        if (syncing) return  // evitar sync doble
        runSync()
    }

    private fun schedulePeriodicSync() {
        viewModelScope.launch {
            // Loops until viewModelScope is cancelled when the ViewModel is cleared.
            while (true) {
                // Actualizar cada 2 horas (7.200.000 ms)
                delay(SYNC_INTERVAL_MS)
                runSync()
            }
        }
    }

    /**
     * Gestiona la carga inicial del catálogo.
     * - Con datos: muestra la UI al instante y sincroniza en background si el caché
     *   expiró (>2 h).
     * - Sin datos (1.ª ejecución): mantiene la pantalla de espera mientras se
     *   ejecuta una sync obligatoria; al terminar la pantalla de espera desaparece.
     */
    private fun startupSync() {
        viewModelScope.launch {
            val syncSections = sections.filter { it.key in syncableSections }

            // With an empty database, warmingUp stays true until this first sync returns. This is
            // the only path that keeps the waiting screen up.
            if (!syncRepository.hasAnyData(syncSections)) {
                // 1.ª ejecución: la DB está vacía → sync obligatoria.
                // La pantalla WarmupLoadingScreen se muestra mientras esperamos.
                syncing = true
                syncRepository.sync(login, syncSections)
                syncing = false
                warmingUp = false
                return@launch
            }

            // Ya hay datos cacheados: quitar el spinner de inmediato (el usuario ve
            // el catálogo sin esperar la red).
            warmingUp = false

            // Example: a last sync 3 hours ago gives 10,800,000 ms, which is more than 7,200,000,
            // so a background sync starts. At 1 hour it does not.
            val syncExpired = System.currentTimeMillis() - syncRepository.getLastSyncTime() > SYNC_INTERVAL_MS
            if (syncExpired) {
                runSync()   // re-sync en background, sin monopolizar la navegación
            }
        }
    }

    fun isEpgLoading(channelId: String): Boolean = epgLoadingIds.contains(channelId)

    // Always builds a live-section URL with the "ts" extension, whatever the item's kind.
    fun buildPlaybackUrl(item: ContentItem): String {
        return XtreamClient.buildMediaStreamUrl(
            serverUrl = login.server,
            username = login.username,
            password = login.password,
            sectionKey = "live",
            itemId = item.id,
            extension = "ts"
        )
    }

    fun ensureEpgLoaded(channel: ContentItem) {
        // Returns early when the channel is already cached or already loading, so focus changes
        // never stack up requests.
        if (epgCache.containsKey(channel.id) || epgLoadingIds.contains(channel.id)) return

        epgLoadingIds.add(channel.id)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { loadShortEpg(channel.id, 8, login) }
            epgLoadingIds.remove(channel.id)
            // An Error result becomes an empty list, which is still cached, so that channel is not
            // requested again until selectSection clears epgCache.
            val programs = when (result) {
                is CatalogResult.Success -> result.data
                is CatalogResult.Error   -> emptyList()
            }
            epgCache[channel.id] = programs
        }
    }

    // Focusing a channel only updates focus and its EPG. It does not change playingChannel.
    fun onChannelFocused(channel: ContentItem) {
        focusedChannel = channel
        ensureEpgLoaded(channel)
    }

    /** The guide's inline preview runs while a channel is chosen. */
    val inlinePlaying: Boolean get() = playingChannel != null

    /** Stops the inline preview, or starts it again on the focused channel. */
    fun toggleInlinePlayback() {
        // When playback is off and nothing has focus, this leaves playingChannel null, so the
        // toggle has no effect.
        playingChannel = if (playingChannel != null) null else focusedChannel
    }

    // Unlike playLive, this starts only the inline preview and never opens full screen.
    fun onChannelSelected(channel: ContentItem) {
        focusedChannel = channel
        playingChannel = channel
        ensureEpgLoaded(channel)
    }

    // Resets the category, items, channel focus and playback, EPG cache and series detail before
    // listing the new section's categories.
    fun selectSection(index: Int) {
        if (index !in sections.indices) return

        selectedSectionIndex = index
        selectedCategoryId = null
        items = emptyList()
        emptyMessage = null
        focusedChannel = null
        playingChannel = null
        epgCache.clear()
        closeSeriesDetail()
        loadCategories()
    }

    // Cancels both jobs before branching, so even the favorites and search branches stop a
    // collection still running for the previous section.
    private fun loadCategories() {
        val section = sections[selectedSectionIndex]
        categoriesJob?.cancel()
        itemsJob?.cancel()

        if (section.key == "favorites") {
            categories = emptyList()
            categoriesLoading = false
            // Favorites have no categories. The grid is built from the in-memory favorites map.
            refreshFavoritesGrid()
            return
        }

        if (section.key == "search") {
            categories = emptyList()
            categoriesLoading = false
            // Shows the last search results again, so returning to the search section keeps the
            // previous results.
            items = searchResults
            emptyMessage = if (searchResults.isEmpty()) "Escribe algo para buscar." else null
            return
        }

        // Canales, Películas y Series leen 100% desde Room (nunca toca la red).
        categoriesLoading = true
        categories = emptyList()
        categoriesJob = viewModelScope.launch {
            LoadCategoriesAction(section, this@BrowseViewModel)()
        }
    }

    // closeSeriesDetail runs even when the id is unchanged, so choosing the current category again
    // only closes series detail.
    fun selectCategory(categoryId: String) {
        val changed = categoryId != selectedCategoryId
        closeSeriesDetail()
        if (!changed) return

        selectedCategoryId = categoryId
        emptyMessage = null
        itemsJob?.cancel()

        val section = sections[selectedSectionIndex]

        // Canales, Películas y Series: observan Room al instante (nunca llaman a la API).
        itemsLoading = true
        items = emptyList()
        // Live y Guide: canales en orden de más antiguos primero; resto con el orden por defecto.
        val preserveProviderOrder = section.key == "live" || section.key == "guide"
        // Branches are tried in order. History applies only to movie and series, so live with
        // CATEGORY_HISTORY falls through to the oldest-first query with that id. CATEGORY_RECENT
        // matches in any section.
        val flow: Flow<List<ContentItem>> = when {
            categoryId == CATEGORY_HISTORY && section.key == "movie" ->
                MovieHistoryFlow(syncRepository.dao.observeMovieHistory())
            categoryId == CATEGORY_HISTORY && section.key == "series" ->
                SeriesHistoryFlow(syncRepository.dao.observeSeriesHistory())
            categoryId == CATEGORY_RECENT ->
                FilteredItemsFlow(syncRepository.dao.observeRecentlyAdded(section.key), this, section)
            preserveProviderOrder ->
                ItemContentFlow(syncRepository.dao.observeItemsOldestFirst(section.key, categoryId), this)
            else -> ItemContentFlow(syncRepository.dao.observeItems(section.key, categoryId), this)
        }
        // The new collection is stored so that the next selection or section change can cancel it.
        itemsJob = viewModelScope.launch {
            collectCategoryItems(flow, categoryId)
        }
    }

    // Opens full screen and saves the channel as the last live channel, which init resumes on the
    // next launch.
    fun playLive(item: ContentItem) {
        focusedChannel = item
        playingChannel = item
        ensureEpgLoaded(item)
        fullScreenPlayback = PlaybackRequest(
            url = buildPlaybackUrl(item),
            title = item.name,
        )
        viewModelScope.launch { lastLiveChannelRepository.save(item) }
    }

    // Clearing playingChannel stops the guide preview, and closePlayer then leaves the saved live
    // channel alone.
    fun playMovieFromDetail(target: DetailTarget, fromStart: Boolean = false) {
        playingChannel = null
        // A blank container extension falls back to "mp4".
        val extension = target.containerExtension.takeIf { it.isNotBlank() } ?: "mp4"
        val streamUrl = XtreamClient.buildMediaStreamUrl(
            serverUrl = login.server,
            username = login.username,
            password = login.password,
            sectionKey = "movie",
            itemId = target.id,
            extension = extension
        )
        // Resumes only from an entry that is in progress. Example: a saved position of 120000 ms
        // that is in progress starts there, while fromStart or a finished entry starts at 0.
        val startMs = if (fromStart) 0L else {
            val saved = progressCache[target.contentId]
            if (saved != null && saved.isInProgress) saved.positionMs else 0L
        }
        fullScreenPlayback = PlaybackRequest(streamUrl, target.title, target.contentId, resumePositionMs = startMs)
        detailTarget = null
        // The upsert and the trim run in sequence in one coroutine, so trimming always sees the
        // new entry.
        viewModelScope.launch {
            syncRepository.dao.upsertMovieHistory(
                MovieHistoryEntity(
                    movieId = target.id,
                    name = target.title,
                    posterUrl = target.posterUrl,
                    containerExtension = target.containerExtension,
                    watchedAt = System.currentTimeMillis(),
                )
            )
            syncRepository.dao.trimMovieHistory()
        }
    }

    // Builds the stream the same way as playMovieFromDetail, but with the series section.
    fun playEpisodeFromDetail(target: DetailTarget, fromStart: Boolean = false) {
        playingChannel = null
        val extension = target.containerExtension.takeIf { it.isNotBlank() } ?: "mp4"
        val streamUrl = XtreamClient.buildMediaStreamUrl(
            serverUrl = login.server,
            username = login.username,
            password = login.password,
            sectionKey = "series",
            itemId = target.id,
            extension = extension
        )
        val startMs = if (fromStart) 0L else {
            val saved = progressCache[target.contentId]
            if (saved != null && saved.isInProgress) saved.positionMs else 0L
        }
        fullScreenPlayback = PlaybackRequest(streamUrl, target.title, target.contentId, resumePositionMs = startMs)
        detailTarget = null
        // History is recorded for the open series, not for the episode. With no series open,
        // playback still starts but no history is written.
        val series = openSeries ?: return
        viewModelScope.launch {
            syncRepository.dao.upsertSeriesHistory(
                SeriesHistoryEntity(
                    seriesId = series.id,
                    name = series.name,
                    posterUrl = series.posterUrl,
                    watchedAt = System.currentTimeMillis(),
                )
            )
            syncRepository.dao.trimSeriesHistory()
        }
    }

    /**
     * Devuelve el próximo episodio (en la temporada actual o la primera de la
     * siguiente) sin reproducirlo.
     */
    fun peekNextEpisode(currentContentId: String): EpisodeUi? {
        // Relies on the "episode:" prefix that episodeContentId produces. Any other id has no next
        // episode.
        if (!currentContentId.startsWith("episode:")) return null
        val currentEpisodeId = currentContentId.removePrefix("episode:")
        val currentIndexInSeason = episodes.indexOfFirst { it.id == currentEpisodeId }
        // Example: on episode index 1 of 3 in the shown season, it returns index 2. On the last
        // one, or on an id not found in episodes, it moves on to the next season in seasons order.
        if (currentIndexInSeason != -1 && currentIndexInSeason < episodes.size - 1) {
            return episodes[currentIndexInSeason + 1]
        }
        val currentSeason = selectedSeason ?: return null
        val currentSeasonIndex = seasons.indexOfFirst { it.seasonNumber == currentSeason.seasonNumber }
        if (currentSeasonIndex == -1) return null
        val nextSeason = seasons.getOrNull(currentSeasonIndex + 1) ?: return null
        // A next season without an entry in episodesBySeason, or with an empty list, yields null.
        val nextEpisodes = episodesBySeason[nextSeason.seasonNumber] ?: return null
        return nextEpisodes.firstOrNull()
    }

    fun hasNextEpisode(currentContentId: String): Boolean = peekNextEpisode(currentContentId) != null

    // Follows the same selection rules as peekNextEpisode and must stay in step with it. It also
    // calls selectSeason when crossing into the next season, so episodes and selectedSeason match
    // what is now playing.
    fun playNextEpisode(currentContentId: String) {
        if (!currentContentId.startsWith("episode:")) return
        val currentEpisodeId = currentContentId.removePrefix("episode:")
        val currentIndexInSeason = episodes.indexOfFirst { it.id == currentEpisodeId }
        val nextEpisode: EpisodeUi
        if (currentIndexInSeason != -1 && currentIndexInSeason < episodes.size - 1) {
            nextEpisode = episodes[currentIndexInSeason + 1]
        } else {
            val currentSeason = selectedSeason ?: return
            val currentSeasonIndex = seasons.indexOfFirst { it.seasonNumber == currentSeason.seasonNumber }
            if (currentSeasonIndex == -1) return
            val nextSeason = seasons.getOrNull(currentSeasonIndex + 1) ?: return
            val nextEpisodes = episodesBySeason[nextSeason.seasonNumber] ?: return
            nextEpisode = nextEpisodes.firstOrNull() ?: return
            selectSeason(nextSeason)
        }
        val target = DetailTarget(
            kind = "episode",
            id = nextEpisode.id,
            contentId = episodeContentId(nextEpisode),
            title = nextEpisode.label,
            posterUrl = nextEpisode.posterUrl,
            plot = nextEpisode.plot,
            containerExtension = nextEpisode.containerExtension,
            canFavorite = false,
        )
        // Goes through playEpisodeFromDetail, so the next episode resumes from its saved progress
        // when that progress is in progress.
        playEpisodeFromDetail(target)
    }

    fun expandGuidePreview() {
        // Uses the channel actually playing, not the focused one. Without a playing channel
        // nothing opens.
        val channel = playingChannel ?: return
        fullScreenPlayback = PlaybackRequest(
            url = buildPlaybackUrl(channel),
            title = channel.name,
        )
    }

    // Like playLive, but it does not save the channel as the last live channel.
    fun switchToChannel(channel: ContentItem) {
        focusedChannel = channel
        playingChannel = channel
        ensureEpgLoaded(channel)
        fullScreenPlayback = PlaybackRequest(
            url = buildPlaybackUrl(channel),
            title = channel.name,
        )
    }

    fun isOverlayChannelsLoading(categoryId: String): Boolean =
        overlayChannelsLoadingIds.contains(categoryId)

    suspend fun resolveCategoryIdForChannel(channelId: String): String? {
        // Falls back to "guide" only when the selected index has no section.
        val sectionKey = sections.getOrNull(selectedSectionIndex)?.key ?: "guide"
        return syncRepository.dao.getCategoryIdForItem(sectionKey, channelId)
    }

    fun ensureOverlayChannelsLoaded(categoryId: String) {
        // A category loads only once per ViewModel. Later changes in Room are not reflected,
        // because only the first emission is read.
        if (overlayChannelsCache.containsKey(categoryId)) return
        if (overlayChannelsLoadingIds.contains(categoryId)) return
        val sectionKey = sections.getOrNull(selectedSectionIndex)?.key ?: "guide"
        overlayChannelsLoadingIds.add(categoryId)
        viewModelScope.launch {
            val channels = syncRepository.dao.observeItems(sectionKey, categoryId)
                .first()
                .map { itemEntityToContentItem(it) }
            overlayChannelsLoadingIds.remove(categoryId)
            overlayChannelsCache[categoryId] = channels
        }
    }

    fun closePlayer() {
        // Only a session with a live channel clears the saved channel. playingChannel itself stays
        // as it is.
        if (playingChannel != null) {
            viewModelScope.launch { lastLiveChannelRepository.clear() }
        }
        fullScreenPlayback = null
    }

    // These prefixes are the keys of progressCache and favorites. peekNextEpisode and
    // playNextEpisode depend on the "episode:" form.
    fun movieContentId(item: ContentItem): String = "movie:${item.id}"

    fun episodeContentId(ep: EpisodeUi): String = "episode:${ep.id}"

    fun seriesContentId(item: ContentItem): String = "series:${item.id}"

    fun channelContentId(item: ContentItem): String = "live:${item.id}"

    fun trackProgress(contentId: String, positionMs: Long, durationMs: Long, forcePersist: Boolean = false) {
        // Blank ids and zero or negative durations are ignored entirely.
        if (contentId.isBlank() || durationMs <= 0L) return

        // The cache is updated on every call. Only repository writes are throttled.
        progressCache[contentId] = ProgressEntry(positionMs, durationMs)
        val now = System.currentTimeMillis()
        val lastSavedAt = lastPersistedAt[contentId] ?: 0L
        // At most one save per id every 5 seconds unless forced. Example: calls at 0 s, 3 s and 6
        // s after the last save skip the 3 s call and save at 6 s. The very first call always
        // saves, because the default time is 0.
        if (forcePersist || now - lastSavedAt > 5_000L) {
            lastPersistedAt[contentId] = now
            viewModelScope.launch {
                progressRepository.save(contentId, positionMs, durationMs)
            }
        }
    }

    fun saveAudioSubtitlePrefs(audioLanguage: String?, subtitlesEnabled: Boolean, subtitleLanguage: String?) {
        // State changes immediately. The repository write follows in the background.
        audioSubtitlePrefs = AudioSubtitlePrefs(audioLanguage, subtitlesEnabled, subtitleLanguage)
        viewModelScope.launch {
            audioSubtitlePrefsRepository.save(audioLanguage, subtitlesEnabled, subtitleLanguage)
        }
    }

    fun isFavorite(contentId: String): Boolean = favorites.containsKey(contentId)

    // Adds or removes by contentId. The whole favorites list is then saved, not just the changed
    // entry.
    fun toggleFavorite(entry: FavoriteEntry) {
        if (favorites.containsKey(entry.contentId)) {
            favorites.remove(entry.contentId)
        } else {
            favorites[entry.contentId] = entry
        }
        viewModelScope.launch {
            favoritesRepository.saveAll(favorites.values.toList())
        }
        // Rebuilds the grid only while the favorites section is showing. Otherwise the next visit
        // rebuilds it.
        if (sections[selectedSectionIndex].key == "favorites") {
            refreshFavoritesGrid()
        }
    }

    private fun refreshFavoritesGrid() {
        // Sorted by name with plain string ordering, so uppercase names come before lowercase
        // ones.
        items = favorites.values.map { favorite ->
            ContentItem(
                kind = favorite.kind,
                id = favorite.itemId,
                name = favorite.name,
                posterUrl = favorite.posterUrl,
                containerExtension = favorite.containerExtension,
            )
        }.sortedBy { it.name }
        emptyMessage = if (items.isEmpty()) "Todavía no agregaste nada a favoritos." else null
    }

    // Only stores the text. Nothing searches until runSearch is called.
    fun onSearchQueryChange(value: String) {
        searchQuery = value
    }

    // Cancels any search still running, so only the newest query writes results.
    fun runSearch() {
        searchJob?.cancel()
        val normalized = searchQuery.trim()
        if (normalized.isEmpty()) {
            searchLoading = false
            searchResults = emptyList()
            items = emptyList()
            emptyMessage = "Escribe algo para buscar."
            return
        }

        searchResults = emptyList()
        items = emptyList()
        emptyMessage = null
        searchLoading = true
        // Buscar en la base de datos local (instantaneo, sin bloquear)
        searchJob = viewModelScope.launch {
            // Searches only the movie and series sections of the local database.
            val entities = syncRepository.dao.searchItems(
                sectionKeys = listOf("movie", "series"),
                query = normalized
            )
            // Drops items from hidden categories, then keeps one row per section and item id,
            // since the same item can appear under several categories.
            val filtered = entities
                .filterNot { entity -> isHidden(entity.sectionKey, entity.categoryId) }
                .distinctBy { it.sectionKey + ":" + it.itemId }
            val results = filtered.map { item -> itemEntityToContentItem(item) }
            searchLoading = false
            // Results are kept in searchResults so that loadCategories can show them again when
            // the search section is reselected.
            searchResults = results
            items = results
            if (results.isEmpty()) {
                emptyMessage = "Sin resultados para \"$normalized\"."
            }
        }
    }

    // A blank plot is replaced with a placeholder. Starting the backdrop load here means it is
    // usually cached by the time the detail renders.
    fun openMovieDetail(item: ContentItem) {
        detailTarget = DetailTarget(
            kind = "movie",
            id = item.id,
            contentId = movieContentId(item),
            title = item.name,
            posterUrl = item.posterUrl,
            plot = item.plot.ifBlank { "Sin sinopsis disponible." },
            containerExtension = item.containerExtension,
            canFavorite = true,
            cast = item.cast,
            director = item.director,
            genre = item.genre,
            year = item.year,
            backdropUrl = item.backdropUrl,
            durationMinutes = item.durationMinutes,
        )
        ensureMovieBackdropLoaded(item)
    }

    fun openEpisodeDetail(ep: EpisodeUi, season: SeasonUi? = null) {
        // Switches season only when a different one is passed, so episodes follows the season of
        // the opened episode.
        if (season != null && selectedSeason?.seasonNumber != season.seasonNumber) {
            selectSeason(season)
        }
        detailTarget = DetailTarget(
            kind = "episode",
            id = ep.id,
            contentId = episodeContentId(ep),
            title = ep.label,
            posterUrl = ep.posterUrl,
            plot = ep.plot.ifBlank { "Sin sinopsis disponible." },
            containerExtension = ep.containerExtension,
            canFavorite = false,
        )
    }

    fun closeDetail() {
        detailTarget = null
    }

    // Resets every piece of series state and raises seasonsLoading before the remote load, so
    // nothing from a previous series stays visible.
    fun openSeriesDetail(series: ContentItem) {
        openSeries = series
        selectedSeason = null
        episodes = emptyList()
        seasons = emptyList()
        seriesErrorMessage = null
        seriesPlot = ""
        seasonsLoading = true

        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { loadSeriesInfo(series.id, login) }
            // A series opened or closed meanwhile keeps its own state.
            if (openSeries != series) return@launch
            when (result) {
                is CatalogResult.Success -> {
                    seasonsLoading = false
                    episodesBySeason = result.data.episodesBySeason
                    seasons = result.data.seasons
                    seriesPlot = result.data.plot
                    // A successful load with no seasons is shown as an error message.
                    if (seasons.isEmpty()) {
                        seriesErrorMessage = "Esta serie no tiene temporadas disponibles."
                    }
                }
                is CatalogResult.Error -> {
                    seasonsLoading = false
                    seriesErrorMessage = result.message
                }
            }
        }
    }

    fun selectSeason(season: SeasonUi) {
        selectedSeason = season
        // A season with no entry in episodesBySeason shows an empty list.
        episodes = episodesBySeason[season.seasonNumber] ?: emptyList()
    }

    fun episodesForSeason(season: SeasonUi): List<EpisodeUi> =
        episodesBySeason[season.seasonNumber] ?: emptyList()

    fun backToSeasons() {
        selectedSeason = null
        episodes = emptyList()
    }

    // isContinue is true when the episode has progress in progress, and false when it is the next
    // one to start.
    data class SeriesResumeInfo(
        val episode: EpisodeUi,
        val season: SeasonUi,
        val isContinue: Boolean,
    )

    fun resolveSeriesResumeTarget(): SeriesResumeInfo? {
        /**
         * Flattens every season's episodes in the order of seasons, keeping each episode's season
         * alongside it.
         */
        val allEpisodes = buildList {
            seasons.forEach { season ->
                episodesBySeason[season.seasonNumber].orEmpty().forEach { episode ->
                    add(episode to season)
                }
            }
        }
        if (allEpisodes.isEmpty()) return null

        /**
         * The last episode in this order that has progress in progress takes priority.
         */
        val inProgress = allEpisodes.lastOrNull { (episode, _) ->
            progressCache[episodeContentId(episode)]?.isInProgress == true
        }
        if (inProgress != null) {
            val (episode, season) = inProgress
            return SeriesResumeInfo(episode, season, true)
        }

        /**
         * Otherwise it looks for the episode after the last watched one. Example: with six
         * episodes and index 2 watched, it returns index 3.
         */
        val lastWatchedIndex = allEpisodes.indexOfLast { (episode, _) ->
            progressCache[episodeContentId(episode)]?.isWatched == true
        }
        /**
         * When nothing is watched, or the last watched episode is the final one, it starts again
         * from the first episode.
         */
        val next = when {
            lastWatchedIndex >= 0 && lastWatchedIndex < allEpisodes.lastIndex ->
                allEpisodes[lastWatchedIndex + 1]
            lastWatchedIndex < 0 ->
                allEpisodes.first()
            else -> allEpisodes.first()
        }
        val (episode, season) = next
        return SeriesResumeInfo(episode, season, false)
    }

    fun playSeriesResume() {
        val target = resolveSeriesResumeTarget() ?: return
        // Selects the target's season first, so episodes and next-episode lookups match what
        // starts playing.
        if (selectedSeason?.seasonNumber != target.season.seasonNumber) {
            selectSeason(target.season)
        }
        playEpisodeFromDetail(
            DetailTarget(
                kind = "episode",
                id = target.episode.id,
                contentId = episodeContentId(target.episode),
                title = target.episode.label,
                posterUrl = target.episode.posterUrl,
                plot = target.episode.plot,
                containerExtension = target.episode.containerExtension,
                canFavorite = false,
            ),
        )
    }

    // Does not reset seasonsLoading or episodesBySeason. Setting openSeries to null makes any
    // pending openSeriesDetail load drop its result.
    fun closeSeriesDetail() {
        openSeries = null
        seasons = emptyList()
        selectedSeason = null
        episodes = emptyList()
        seriesErrorMessage = null
        seriesPlot = ""
    }

    private var searchJob: Job? = null

    private fun schedulePeriodicBannerRefresh() {
        viewModelScope.launch {
            while (true) {
                // A null result keeps the banners already shown.
                BannerClient.loadBanners()?.let { banners = it }
                // Actualizar cada 15 minutos (900.000 ms)
                delay(BANNER_REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * Collects for the whole ViewModel lifetime, so promoItems follows every catalog sync and every
     * change of the hidden categories without reloading.
     */
    private fun observePromoItems() {
        viewModelScope.launch {
            // Only movie and series items in the category named "Estrenos" are observed.
            syncRepository.dao.observeItemsByCategoryName(
                sectionKeys = listOf("movie", "series"),
                categoryName = "Estrenos",
            ).combine(snapshotFlow { hiddenCategoriesCache.toMap() }) { items, _ -> items }
                .collect(PromoItemsCollector(this@BrowseViewModel))
        }
    }
}
