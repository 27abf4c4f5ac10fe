/*
 * Builds a BrowseViewModel from one login and six repositories, so the lifecycle provider can
 * create it despite its constructor taking arguments.
 */
package com.elvania.iptv.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.repository.AudioSubtitlePrefsRepository
import com.elvania.iptv.data.repository.CatalogSyncRepository
import com.elvania.iptv.data.repository.FavoritesRepository
import com.elvania.iptv.data.repository.LastLiveChannelRepository
import com.elvania.iptv.data.repository.ParentalControlRepository
import com.elvania.iptv.data.repository.PlaybackProgressRepository

/**
 * Each create call builds a new BrowseViewModel that shares these same login and repository
 * instances; the ViewModelProvider decides when to call create and when to reuse a cached model.
 */
class BrowseViewModelFactory(
    private val login: LoginData,
    private val progressRepository: PlaybackProgressRepository,
    private val favoritesRepository: FavoritesRepository,
    private val syncRepository: CatalogSyncRepository,
    private val parentalRepository: ParentalControlRepository,
    private val lastLiveChannelRepository: LastLiveChannelRepository,
    private val audioSubtitlePrefsRepository: AudioSubtitlePrefsRepository,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never read: any requested class gets a BrowseViewModel, and the cast to T is
     * unchecked at runtime because of erasure, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = BrowseViewModel(
        login = login,
        progressRepository = progressRepository,
        favoritesRepository = favoritesRepository,
        syncRepository = syncRepository,
        parentalRepository = parentalRepository,
        lastLiveChannelRepository = lastLiveChannelRepository,
        audioSubtitlePrefsRepository = audioSubtitlePrefsRepository,
    ) as T
}
