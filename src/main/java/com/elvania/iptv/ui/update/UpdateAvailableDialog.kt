/*
 * Shows the prompt for an available app update, and its one confirm button either opens the
 * install-permission setting or starts the download, depending on needsInstallPermission. While
 * isDownloading is true, the user cannot dismiss the dialog and cannot press Actualizar, so the
 * caller owns the download state and must clear it before the user can leave.
 */
package com.elvania.iptv.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvania.iptv.data.model.AppUpdateInfo

/**
 * Ofrece la versión nueva. Sin permiso de instalación, el botón lleva al ajuste del sistema.
 */
@Composable
fun UpdateAvailableDialog(
    update: AppUpdateInfo,
    isDownloading: Boolean,
    needsInstallPermission: Boolean,
    onUpdate: () -> Unit,
    onAllowInstallPermission: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Outside taps and back are ignored during a download, in the same way as the disabled "Ahora
    // no" button.
    AlertDialog(
        onDismissRequest = { if (!isDownloading) onDismiss() },
        title = { Text("Nueva versión ${update.versionName}") },
        text = {
            Column {
                // A blank changelog adds no text, so the body may show only the permission note or
                // the progress.
                if (update.changelog.isNotBlank()) Text(update.changelog)
                if (needsInstallPermission) {
                    Spacer(Modifier.height(8.dp))
                    Text("Para actualizar, permití instalar apps desde esta aplicación.")
                }
                if (isDownloading) {
                    Spacer(Modifier.height(12.dp))
                    Text("Descargando...")
                    LinearProgressIndicator()
                }
            }
        },
        confirmButton = {
            if (needsInstallPermission) {
                Button(onClick = onAllowInstallPermission) { Text("Permitir instalación") }
            } else {
                Button(onClick = onUpdate, enabled = !isDownloading) { Text("Actualizar") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isDownloading) { Text("Ahora no") }
        },
    )
}
