package com.elvania.iptv.ui.browse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elvania.iptv.R

/** Navegación para TV: secciones, categorías y contenido lado a lado. */
@Composable
fun BrowseScreenTv(browseViewModel: BrowseViewModel) {
    val viewModel = browseViewModel
    var showParental by remember { mutableStateOf(false) }
    val selectedCategoryFocus = remember { FocusRequester() }
    val firstCategoryFocus = remember { FocusRequester() }
    val firstItemFocus = remember { FocusRequester() }
    val focusedGridIndex = remember { mutableStateOf(0) }
    val focusedLiveEventName = remember { mutableStateOf("") }
    val section = viewModel.sections[viewModel.selectedSectionIndex]

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        if (viewModel.warmingUp) {
            WarmupLoadingScreen()
            return@Box
        }
        Row(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.width(190.dp).fillMaxHeight().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val sections = viewModel.sections
                items(
                    sections.size,
                    key = SectionItemKey({ _, item -> item.key }, sections),
                    contentType = SectionItemContentType(sections),
                ) { index -> SectionItemContent(sections, viewModel::selectSection)(this, index) }
                item { SideItem("Control parental", false, { showParental = true }) }
                item { SideItem(if (viewModel.syncing) "Sincronizando..." else "Actualizar catálogo", false, viewModel::forceSyncNow) }
            }
            if (section.key in CATALOG_SECTIONS) {
                val categories = viewModel.categories
                LazyColumn(
                    modifier = Modifier.width(220.dp).fillMaxHeight().padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(
                        categories.size,
                        key = BrowseScreenTvCategoryKey({ _, category -> category.id }, categories),
                        contentType = BrowseScreenTvCategoryContentType(categories),
                    ) { index ->
                        BrowseScreenTvCategoryItemContent(
                            categories, viewModel, selectedCategoryFocus, firstCategoryFocus, false,
                        )(this, index)
                    }
                }
            }
            Column(modifier = Modifier.weight(1f).fillMaxHeight().padding(12.dp)) {
                when {
                    section.key == "guide" -> GuideScreenTv(viewModel)
                    viewModel.openSeries != null -> SeriesPane(viewModel)
                    else -> {
                        if (section.key == "search") SearchBar(viewModel)
                        if (section.key in CATALOG_SECTIONS && viewModel.selectedCategoryId == null) {
                            PromoPanel(viewModel)
                        }
                        if (section.key == "live" && focusedLiveEventName.value.isNotEmpty()) {
                            Text(focusedLiveEventName.value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                        ItemsState(viewModel) {
                            val items = viewModel.items
                            LazyVerticalGrid(columns = GridCells.Adaptive(120.dp), modifier = Modifier.fillMaxSize()) {
                                items(
                                    items.size,
                                    key = BrowseScreenTvGridKey({ _, item -> "${item.kind}:${item.id}" }, items),
                                    span = BrowseScreenTvGridSpan({ _, _, item -> GridItemSpan(if (item.isWidePoster()) 2 else 1) }, items),
                                    contentType = BrowseScreenTvGridContentType(items),
                                ) { index ->
                                    BrowseScreenTvGridItemContent(
                                        items, viewModel, firstItemFocus, focusedGridIndex, focusedLiveEventName,
                                    )(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
        Overlays(viewModel, showParental) { showParental = false }
    }
}

/** Navegación para teléfono: inicio, categorías y contenido, con Atrás paso a paso. */
@Composable
fun BrowseScreenMobile(browseViewModel: BrowseViewModel) {
    val viewModel = browseViewModel
    var screen by remember { mutableStateOf(MobileScreen.HOME) }
    var showParental by remember { mutableStateOf(false) }
    val section = viewModel.sections[viewModel.selectedSectionIndex]

    BackHandler(enabled = screen != MobileScreen.HOME) {
        when {
            viewModel.openSeries != null -> viewModel.closeSeriesDetail()
            screen == MobileScreen.CONTENT && section.key in CATALOG_SECTIONS -> screen = MobileScreen.CATEGORIES
            else -> screen = MobileScreen.HOME
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        if (viewModel.warmingUp) {
            WarmupLoadingScreen()
            return@Box
        }
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            when (screen) {
                MobileScreen.HOME -> {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { PromoPanel(viewModel) }
                        items(viewModel.sections.size) { index ->
                            SectionCard(viewModel.sections[index], onClick = {
                                viewModel.selectSection(index)
                                screen = if (viewModel.sections[index].key in CATALOG_SECTIONS) {
                                    MobileScreen.CATEGORIES
                                } else {
                                    MobileScreen.CONTENT
                                }
                            })
                        }
                        item { SideItem("Control parental", false, { showParental = true }) }
                        item { SideItem(if (viewModel.syncing) "Sincronizando..." else "Actualizar catálogo", false, viewModel::forceSyncNow) }
                    }
                }
                MobileScreen.CATEGORIES -> {
                    Text(section.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    val categories = viewModel.categories
                    val onSelect: (String) -> Unit = remember(viewModel) {
                        { id -> viewModel.selectCategory(id); screen = MobileScreen.CONTENT }
                    }
                    if (viewModel.categoriesLoading) CircularProgressIndicator()
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(categories.size, contentType = CategoryContentTypeAt(CategoryNullContentType, categories)) { index ->
                            CategoryRowItem(categories, onSelect)(this, index)
                        }
                    }
                }
                MobileScreen.CONTENT -> when {
                    viewModel.openSeries != null -> SeriesPane(viewModel)
                    else -> {
                        Text(section.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        if (section.key == "search") SearchBar(viewModel)
                        ItemsState(viewModel) {
                            val items = viewModel.items
                            if (section.key == "guide") {
                                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    items(
                                        items.size,
                                        key = ChannelItemKey({ _, item -> item.id }, items),
                                        contentType = ChannelItemContentType(items),
                                    ) { index -> MobileChannelItems(items, viewModel)(this, index) }
                                }
                            } else {
                                LazyVerticalGrid(columns = GridCells.Adaptive(110.dp)) {
                                    items(
                                        items.size,
                                        span = ContentSpanAt({ _, _ -> GridItemSpan(1) }, items),
                                        contentType = ContentTypeAt(DefaultContentType, items),
                                    ) { index -> MobileContentGridItems(items, viewModel)(this, index) }
                                }
                            }
                        }
                    }
                }
            }
        }
        Overlays(viewModel, showParental) { showParental = false }
    }
}

/** Sections whose categories and items come from the synced catalog. */
private val CATALOG_SECTIONS = setOf("live", "guide", "movie", "series")

/** Detail, parental control and the player, over whichever screen is below. */
@Composable
private fun Overlays(viewModel: BrowseViewModel, showParental: Boolean, onCloseParental: () -> Unit) {
    viewModel.detailTarget?.let { target ->
        DetailScreen(viewModel = viewModel, target = target, onClose = viewModel::closeDetail)
    }
    if (showParental) ParentalControlScreen(viewModel = viewModel, onClose = onCloseParental)
    viewModel.fullScreenPlayback?.let { request ->
        // A channel switch opens the next URL; the list stepped through and the channel info stay.
        val channelListState = remember { mutableStateOf(viewModel.items) }
        val showChannelInfo = remember { mutableStateOf(false) }
        androidx.compose.runtime.key(request.url) {
            FullScreenPlayer(viewModel, request, channelListState, showChannelInfo)
        }
    }
}

@Composable
private fun WarmupLoadingScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Image(painterResource(R.drawable.mascot_movies), contentDescription = null, modifier = Modifier.size(72.dp))
            Image(painterResource(R.drawable.mascot_sports), contentDescription = null, modifier = Modifier.size(72.dp))
        }
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator()
        Spacer(Modifier.height(12.dp))
        Text("Cargando catálogo…", fontSize = 16.sp)
    }
}

/** The loading spinner or the empty message instead of [content] when there is nothing to list. */
@Composable
private fun ColumnScope.ItemsState(viewModel: BrowseViewModel, content: @Composable () -> Unit) {
    when {
        viewModel.itemsLoading || viewModel.searchLoading || viewModel.categoriesLoading ->
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        viewModel.emptyMessage != null ->
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(viewModel.emptyMessage.orEmpty(), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
        else -> content()
    }
}

@Composable
private fun SearchBar(viewModel: BrowseViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
        OutlinedTextField(
            value = viewModel.searchQuery,
            onValueChange = viewModel::onSearchQueryChange,
            placeholder = { Text("Buscar películas y series") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.runSearch() }),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        Button(onClick = viewModel::runSearch) { Text("Buscar") }
    }
}

/** The "Estrenos" hero with its backdrop, the promo posters and the panel's banners. */
@Composable
private fun PromoPanel(viewModel: BrowseViewModel) {
    val promos = viewModel.promoItems
    promos.firstOrNull()?.let { hero ->
        val info = resolveMovieHeroInfo(
            hero.kind, hero.id, hero.backdropUrl, hero.durationMinutes, hero.plot, hero.cast, hero.director,
            hero.genre, viewModel.movieBackdropCache,
        )
        HeroInfoCard(
            title = hero.name,
            plot = info.plot,
            cast = info.cast,
            director = info.director,
            genre = info.genre,
            year = hero.year,
            durationMinutes = info.durationMinutes,
            backdropUrl = info.backdropUrl ?: hero.posterUrl.takeIf { it.isNotBlank() },
            modifier = Modifier.fillMaxWidth().height(180.dp),
        )
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.heightIn(max = 170.dp)) {
            items(promos, key = { "${it.kind}:${it.id}" }) { item ->
                Box(Modifier.width(90.dp)) { PosterCell(item, onClick = ContentItemAction(item, viewModel)) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    if (viewModel.banners.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(viewModel.banners, key = { it.id }) { banner ->
                AsyncImage(
                    model = banner.url,
                    contentDescription = "Banner ${banner.id}",
                    modifier = Modifier.width(240.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)),
                    placeholder = painterResource(R.drawable.poster_placeholder_wide),
                    error = painterResource(R.drawable.poster_placeholder_wide),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** A series: its plot, resume, seasons and the chosen season's episodes. */
@Composable
private fun SeriesPane(viewModel: BrowseViewModel) {
    val series = viewModel.openSeries ?: return
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(series.name, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            SideItem("Volver", false, viewModel::closeSeriesDetail, modifier = Modifier.width(120.dp))
        }
        LazyColumn(modifier = Modifier.heightIn(max = 120.dp)) { item { SeriesPlotText(viewModel)(this) } }
        when {
            viewModel.seasonsLoading -> CircularProgressIndicator()
            viewModel.seriesErrorMessage != null -> Text(viewModel.seriesErrorMessage.orEmpty())
            else -> {
                viewModel.resolveSeriesResumeTarget()?.let { resume ->
                    SideItem(
                        (if (resume.isContinue) "Continuar " else "Reproducir ") + resume.episode.label,
                        false,
                        viewModel::playSeriesResume,
                        modifier = Modifier.autoFocus(),
                    )
                }
                Spacer(Modifier.height(8.dp))
                val seasons = viewModel.seasons
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        seasons.size,
                        key = SeasonItemKey({ it.seasonNumber }, seasons),
                        contentType = SeasonItemContentType(SeasonNullContentType, seasons),
                    ) { index ->
                        val season = seasons[index]
                        SideItem(
                            "${season.name} (${season.episodeCount})",
                            season.seasonNumber == viewModel.selectedSeason?.seasonNumber,
                            SeasonSelectAction(viewModel, season),
                            modifier = Modifier.width(170.dp),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                val episodes = viewModel.episodes
                if (viewModel.selectedSeason == null) {
                    Text("Elige una temporada.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
                LazyVerticalGrid(columns = GridCells.Adaptive(160.dp), modifier = Modifier.fillMaxSize()) {
                    items(
                        episodes.size,
                        span = EpisodeSpanAt({ _, _ -> GridItemSpan(1) }, episodes),
                        contentType = EpisodeTypeAt(DefaultEpisodeContentType, episodes),
                    ) { index -> EpisodeGridItemContent(episodes, viewModel)(this, index) }
                }
            }
        }
    }
}
