package com.elvania.iptv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.elvania.iptv.data.repository.AudioSubtitlePrefsRepository
import com.elvania.iptv.data.repository.CatalogSyncRepository
import com.elvania.iptv.data.repository.DeviceCodeRepository
import com.elvania.iptv.data.repository.FavoritesRepository
import com.elvania.iptv.data.repository.LastLiveChannelRepository
import com.elvania.iptv.data.repository.ParentalControlRepository
import com.elvania.iptv.data.repository.PlaybackProgressRepository
import com.elvania.iptv.data.repository.SessionRepository
import com.elvania.iptv.ui.theme.IPTVPlayerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is visible, so long playback without touch or
        // remote input does not let the screen dim or sleep.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val isTv = isTelevision(applicationContext)

        // Built from applicationContext, so none of these holds this Activity. They are created
        // fresh in each onCreate, so a configuration change that recreates the Activity also
        // replaces them.
        val sessionRepository = SessionRepository(applicationContext)
        val progressRepository = PlaybackProgressRepository(applicationContext)
        val favoritesRepository = FavoritesRepository(applicationContext)
        val syncRepository = CatalogSyncRepository(applicationContext)
        val deviceCodeRepository = DeviceCodeRepository(applicationContext)
        val parentalRepository = ParentalControlRepository(applicationContext)
        val lastLiveChannelRepository = LastLiveChannelRepository(applicationContext)
        val audioSubtitlePrefsRepository = AudioSubtitlePrefsRepository(applicationContext)

        // The composition gets these instances for this Activity's lifetime, alongside isTv, which
        // is evaluated once per onCreate.
        setContent {
            IPTVPlayerTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppRoot(
                        isTv = isTv,
                        sessionRepository = sessionRepository,
                        progressRepository = progressRepository,
                        favoritesRepository = favoritesRepository,
                        syncRepository = syncRepository,
                        deviceCodeRepository = deviceCodeRepository,
                        parentalRepository = parentalRepository,
                        lastLiveChannelRepository = lastLiveChannelRepository,
                        audioSubtitlePrefsRepository = audioSubtitlePrefsRepository
                    )
                }
            }
        }
    }
}
