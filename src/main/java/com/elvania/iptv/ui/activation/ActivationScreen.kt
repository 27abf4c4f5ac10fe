/*
 * Shows a device activation code, registers it with the activation panel and keeps asking the
 * panel for status until credentials arrive, which are passed to the caller. One LaunchedEffect
 * does the slow work and writes three remembered state values, and the layout below reads them, so
 * each write recomposes the visible code and status line. Order matters: the code is loaded before
 * registering and polling, because both calls need it. isTv picks the reported device type and
 * larger sizes, and an optional notice appears above the instructions.
 */
package com.elvania.iptv.ui.activation

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvania.iptv.R
import com.elvania.iptv.data.remote.ActivationClient
import com.elvania.iptv.data.repository.DeviceCodeRepository
import kotlinx.coroutines.delay

/**
 * Pantalla de activación por código de dispositivo.
 *
 * Muestra el código del dispositivo y consulta al panel cada 5s hasta que
 * se active. Al activarse, invoca [onActivated] con las credenciales recibidas.
 */
@Composable
fun ActivationScreen(
    onActivated: (server: String, username: String, password: String) -> Unit,
    isTv: Boolean,
    notice: String? = null,
) {
    val context = LocalContext.current
    // Stays empty until the repository returns a code; while it is empty the code box shows "...".
    var deviceCode by remember { mutableStateOf("") }
    // Error results never overwrite this value. If the first check fails, "Preparando..." stays
    // stored behind the error text.
    var statusMessage by remember { mutableStateOf("Preparando...") }
    // Null means there is no error. A non-null value replaces statusMessage in the bottom line and
    // turns it the error colour. Only a Pending result clears it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the effect starts when the screen enters composition and is cancelled when
    // it leaves. A later change to isTv does not re-register the device.
    LaunchedEffect(Unit) {
        // Receives the application context, which outlives this composable, rather than the
        // composition's own context.
        val repository = DeviceCodeRepository(context.applicationContext)
        val code = repository.getOrCreate()
        // Published before registering, so the user already sees the code while the register call
        // runs.
        deviceCode = code

        // Falls back to "Android" when the platform model string is null.
        val deviceName = Build.MODEL ?: "Android"
        val deviceType = if (isTv) "android-tv" else "android"
        ActivationClient.register(code, deviceName, deviceType)

        // Ends only on cancellation. Errors never stop polling; they are retried on the same 5 s
        // schedule.
        while (true) {
            // The when covers all three results; in the Activated branch status is smart-cast, so
            // its credentials can be read.
            when (val status = ActivationClient.checkStatus(code)) {
                is ActivationClient.StatusResult.Activated -> {
                    // The login usually takes this screen away, which cancels the loop. A login
                    // refused before the next frame leaves the screen composed, so polling goes on
                    // and the panel's next credentials are tried.
                    onActivated(status.server, status.username, status.password)
                }
                ActivationClient.StatusResult.Pending -> {
                    // Clearing here lets a recovered connection switch the bottom line back, e.g.
                    // an Error followed by a Pending replaces the red retry text with "Esperando
                    // activación...".
                    errorMessage = null
                    statusMessage = "Esperando activación..."
                }
                ActivationClient.StatusResult.Error -> {
                    // statusMessage is left as it was, so that text comes back once a later
                    // Pending clears this error.
                    errorMessage = "No se pudo conectar con el panel. Reintentando..."
                }
            }
            // The delay follows every result, Activated included. It is a cancellable suspension
            // point, so leaving composition stops the loop here.
            delay(5_000)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The 480 dp width cap is applied before the padding, so the 24 dp padding sits inside
        // that cap on wide TV screens.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.logo_app),
                contentDescription = "Dyx Player",
                modifier = Modifier.size(if (isTv) 72.dp else 64.dp),
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = "Activar dispositivo",
                fontSize = if (isTv) 28.sp else 24.sp,
                fontWeight = FontWeight.Bold,
            )

            Spacer(Modifier.height(12.dp))

            // Rendered only when notice is non-null. Its bottom padding stands in for a Spacer
            // before the instructions.
            notice?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }

            Text(
                text = "Ingresá este código en tu panel para activar este dispositivo:",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(24.dp))

            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 32.dp, vertical = 20.dp),
            ) {
                // Letter spacing spreads out the characters; the font is larger on TV, 44 sp
                // against 34 sp.
                Text(
                    text = deviceCode.ifEmpty { "..." },
                    fontSize = if (isTv) 44.sp else 34.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 4.sp,
                )
            }

            Spacer(Modifier.height(32.dp))

            // The indicator is indeterminate and keeps spinning during errors, since polling never
            // stops.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 3.dp,
            )

            Spacer(Modifier.height(12.dp))

            // The colour test uses the same null check as the text, so error text is always drawn
            // in the error colour.
            Text(
                text = errorMessage ?: statusMessage,
                color = if (errorMessage != null)
                    MaterialTheme.colorScheme.error
                else
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
