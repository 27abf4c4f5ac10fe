package com.elvania.iptv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvania.iptv.data.model.AppUpdateInfo
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.remote.ActivationClient
import com.elvania.iptv.data.remote.AppUpdateClient
import com.elvania.iptv.data.remote.LoginResult
import com.elvania.iptv.data.remote.XtreamClient
import com.elvania.iptv.data.repository.AudioSubtitlePrefsRepository
import com.elvania.iptv.data.repository.CatalogSyncRepository
import com.elvania.iptv.data.repository.DeviceCodeRepository
import com.elvania.iptv.data.repository.FavoritesRepository
import com.elvania.iptv.data.repository.LastLiveChannelRepository
import com.elvania.iptv.data.repository.ParentalControlRepository
import com.elvania.iptv.data.repository.PlaybackProgressRepository
import com.elvania.iptv.data.repository.SessionRepository
import com.elvania.iptv.data.update.AppUpdateManager
import com.elvania.iptv.ui.activation.ActivationScreen
import com.elvania.iptv.ui.browse.BrowseScreenMobile
import com.elvania.iptv.ui.browse.BrowseScreenTv
import com.elvania.iptv.ui.browse.BrowseViewModel
import com.elvania.iptv.ui.browse.BrowseViewModelFactory
import com.elvania.iptv.ui.login.LoginViewModel
import com.elvania.iptv.ui.login.LoginViewModelFactory
import com.elvania.iptv.ui.theme.IPTVPlayerTheme
import com.elvania.iptv.ui.update.UpdateAvailableDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Intervalo del check de actualizaciones (6 horas). */
private const val UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

/**
 * Returns true only when the system UI mode reports a television; if the service is missing or is
 * not a UiModeManager, the safe cast yields null and the comparison gives false.
 */
fun Context.isTelevision(): Boolean {
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * Single activity that builds the shared repositories and hands them to AppRoot, which decides
 * between the login flow and browsing.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake as long as this window is visible, whichever screen is on top.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Evaluated once per onCreate and passed down as a plain Boolean, so the TV or mobile
        // layout is fixed for the life of this activity instance.
        val isTv = applicationContext.isTelevision()

        // Each repository is created once per onCreate with the application context, so these
        // instances are not tied to the activity and are shared by everything AppRoot composes.
        val sessionRepository = SessionRepository(applicationContext)
        val progressRepository = PlaybackProgressRepository(applicationContext)
        val favoritesRepository = FavoritesRepository(applicationContext)
        val syncRepository = CatalogSyncRepository(applicationContext)
        val deviceCodeRepository = DeviceCodeRepository(applicationContext)
        val parentalRepository = ParentalControlRepository(applicationContext)
        val lastLiveChannelRepository = LastLiveChannelRepository(applicationContext)
        val audioSubtitlePrefsRepository = AudioSubtitlePrefsRepository(applicationContext)

        setContent {
            IPTVPlayerTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppRoot(
                        isTv = isTv,
                        sessionRepository = sessionRepository,
                        playbackProgressRepository = progressRepository,
                        favoritesRepository = favoritesRepository,
                        catalogSyncRepository = syncRepository,
                        deviceCodeRepository = deviceCodeRepository,
                        parentalControlRepository = parentalRepository,
                        lastLiveChannelRepository = lastLiveChannelRepository,
                        audioSubtitlePrefsRepository = audioSubtitlePrefsRepository
                    )
                }
            }
        }
    }
}

/**
 * Chooses between the activation and login flow and the browse screens based on loggedIn, and runs
 * the periodic update check and activation re-check as effects tied to its composition.
 */
@Composable
private fun AppRoot(
    isTv: Boolean,
    sessionRepository: SessionRepository,
    playbackProgressRepository: PlaybackProgressRepository,
    favoritesRepository: FavoritesRepository,
    catalogSyncRepository: CatalogSyncRepository,
    deviceCodeRepository: DeviceCodeRepository,
    parentalControlRepository: ParentalControlRepository,
    lastLiveChannelRepository: LastLiveChannelRepository,
    audioSubtitlePrefsRepository: AudioSubtitlePrefsRepository
) {
    // Null means no session yet, which shows the login branch; it is held with remember, not
    // rememberSaveable, so a recreated activity starts at null again and goes back through
    // loadSavedSession.
    var loggedIn by remember { mutableStateOf<LoginData?>(null) }

    // --- Actualizador OTA ---
    // Preguntamos al servidor si hay una versión nueva y ofrecemos descargarla
    // e instalarla desde dentro de la propia app. Se consulta al abrir y luego
    // cada 6 horas, mientras la app está abierta.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Holds the versionCode of the last offered update that was dismissed or installed, and -1
    // before any. Example: installed 10, server 12, so the dialog shows; after dismissal
    // dismissedCode is 12, so a later check returning 12 is skipped while 13 would show again.
    var dismissedCode by remember { mutableStateOf(-1) }
    var isDownloading by remember { mutableStateOf(false) }
    // Decides whether the dialog asks for the install permission instead of offering the download.
    var canInstallPackages by remember { mutableStateOf(AppUpdateManager.canInstallPackages(context)) }
    // Read again at each resume, so a permission granted in the system settings shows on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { canInstallPackages = AppUpdateManager.canInstallPackages(context) }
    // The first check runs right away and the following ones after each delay; the loop stops only
    // when AppRoot leaves composition and the effect is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            // A null result leaves updateInfo as it is, so an open dialog stays open until the
            // next non-null answer.
            AppUpdateClient.checkLatestVersion()?.let { update ->
                if (update.versionCode > AppUpdateManager.currentVersionCode(context) &&
                    update.versionCode != dismissedCode
                ) {
                    updateInfo = update
                }
            }
            delay(UPDATE_CHECK_INTERVAL_MS)
        }
    }
    // The dialog appears whenever updateInfo is non-null, and its callbacks act on this exact
    // update value.
    updateInfo?.let { update ->
        UpdateAvailableDialog(
            update = update,
            isDownloading = isDownloading,
            needsInstallPermission = !canInstallPackages,
            onUpdate = {
                isDownloading = true
                scope.launch {
                    // Runs in the composition-bound scope, so leaving AppRoot cancels the download
                    // along with the rest of this block.
                    AppUpdateManager.downloadAndInstall(context, update)
                    isDownloading = false
                    // Si el instalador se abrió, ya no conviene insistir con este diálogo.
                    dismissedCode = update.versionCode
                    updateInfo = null
                }
            },
            onAllowInstallPermission = { AppUpdateManager.openUnknownSourcesSettings(context) },
            onDismiss = {
                dismissedCode = update.versionCode
                updateInfo = null
            }
        )
    }

    if (loggedIn != null) {
        // The value is copied to a local val because Kotlin cannot smart-cast a delegated
        // property, and it gives the effect below a stable key.
        val currentLogin = loggedIn!!
        // El key forza un ViewModel nuevo si cambian las credenciales (p.ej. tras
        // recibirlas del servidor de activación).
        val sessionKey = "${currentLogin.username}${currentLogin.server}${currentLogin.password}"
        val browseViewModel: BrowseViewModel = viewModel(
            key = sessionKey,
            factory = BrowseViewModelFactory(
                currentLogin,
                playbackProgressRepository,
                favoritesRepository,
                catalogSyncRepository,
                parentalControlRepository,
                lastLiveChannelRepository,
                audioSubtitlePrefsRepository
            )
        )
        when {
            // The choice follows the isTv value computed in onCreate, not the current window size.
            isTv -> BrowseScreenTv(browseViewModel = browseViewModel)
            else -> BrowseScreenMobile(browseViewModel = browseViewModel)
        }

        // Re-check periódico: cada hora consultamos al servidor de activación el
        // estado de este equipo.
        LaunchedEffect(currentLogin) {
            // Because the effect is keyed on currentLogin, it restarts whenever the session
            // changes, and the first check runs only after a full hour.
            while (true) {
                // 60 * 60 * 1000 is 3,600,000 ms, one hour.
                delay(60 * 60 * 1000)
                val code = deviceCodeRepository.getOrCreate()
                // Only the Activated result is handled here; any other status leaves the current
                // session unchanged in this loop.
                val status = ActivationClient.checkStatus(code)
                // Seguimos autorizados: si las credenciales del panel difieren de las
                // actuales, las validamos y, si funcionan, las guardamos.
                if (status is ActivationClient.StatusResult.Activated) {
                    if (status.server != currentLogin.server ||
                        status.username != currentLogin.username ||
                        status.password != currentLogin.password
                    ) {
                        // The new credentials are tested before anything is replaced; if the login
                        // does not return Success, nothing is saved and the current session stays.
                        val refreshed = XtreamClient.login(status.server, status.username, status.password)
                        if (refreshed is LoginResult.Success) {
                            val newLogin = LoginData(
                                status.server.trim(),
                                status.username.trim(),
                                status.password.trim()
                            )
                            // Saved before loggedIn changes, because the new value becomes a new
                            // currentLogin key, which cancels and relaunches this effect on the
                            // next recomposition.
                            sessionRepository.save(newLogin)
                            loggedIn = newLogin // cambia la key → recarga con las credenciales nuevas
                        }
                    }
                }
            }
        }
    } else {
        // No key is given here, so the same LoginViewModel is reused while this branch is shown.
        val loginViewModel: LoginViewModel = viewModel(
            factory = LoginViewModelFactory(sessionRepository, deviceCodeRepository)
        )
        // Runs once each time the logged-out branch enters composition.
        LaunchedEffect(Unit) {
            loginViewModel.loadSavedSession()
        }
        // Restarts whenever loginSuccess changes; a non-null value moves the UI to the browse
        // branch on the next recomposition.
        LaunchedEffect(loginViewModel.loginSuccess) {
            loginViewModel.loginSuccess?.let { success ->
                loggedIn = success
            }
        }
        // The activation screen stays hidden until the stored session has been checked and no
        // login is running, so a saved session does not briefly show it.
        if (loginViewModel.checkedSavedSession && !loginViewModel.isLoading) {
            // When both messages are set, errorMessage takes priority over revokedMessage as the
            // notice.
            ActivationScreen(
                onActivated = { server, username, password ->
                    loginViewModel.loginWithReceivedCredentials(server, username, password)
                },
                isTv = isTv,
                notice = loginViewModel.errorMessage ?: loginViewModel.revokedMessage
            )
        }
    }
}
