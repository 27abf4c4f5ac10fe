/*
 * Shows a full-screen parental-control overlay that first asks for a PIN, or creates one when none
 * exists, and then lets the user choose categories to hide in each section. ParentalControlScreen
 * asks the view model whether a PIN exists, then shows ParentalPinGate until it reports success,
 * and then ParentalSectionManager. The manager shows either the list of sections or
 * ParentalCategoryChecklist for one of them. The checklist loads a section's categories and hidden
 * set, edits a local copy, and writes the whole set back only when Guardar is pressed. The
 * unlocked flag lives only in remembered state, so the PIN is asked again each time the screen
 * enters composition.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvania.iptv.data.model.Category
import kotlinx.coroutines.launch

/**
 * Pairs of section key and visible label. The list order sets the row order, and the key is what
 * gets passed to getAllCategoriesFor, getHiddenCategoriesFor and setHiddenCategoriesFor.
 */
private val PARENTAL_SECTIONS = listOf(
    "live" to "Eventos Deportivos",
    "guide" to "TV en Vivo",
    "movie" to "Películas",
    "series" to "Series",
)

/**
 * Control parental: PIN de 4 dígitos y, una vez desbloqueado, checklist de
 * categorías ocultas por sección.
 */
@Composable
fun ParentalControlScreen(viewModel: BrowseViewModel, onClose: () -> Unit) {
    // Null means the view model has not answered yet and a spinner is shown; false sends the gate
    // into PIN-creation mode.
    var hasPin by remember { mutableStateOf<Boolean?>(null) }
    var unlocked by remember { mutableStateOf(false) }

    // Keyed on Unit, so the lookup runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { hasPin = viewModel.hasParentalPin() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.94f))
            .onPreviewKeyEvent {
                // A preview handler runs before the children see the event, so Back closes the
                // overlay even while the PIN field has focus. Only KeyDown is consumed; the
                // matching KeyUp returns false and passes through.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Back) {
                    onClose(); true
                } else false
            },
    ) {
        // return@Box skips the rest of the Box content, so neither the gate nor the manager is
        // built until hasPin is known.
        if (hasPin == null) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            return@Box
        }
        if (!unlocked) {
            // hasPin is non-null here, so creating is true only when the view model said no PIN is
            // stored.
            ParentalPinGate(
                creating = hasPin == false,
                viewModel = viewModel,
                onUnlocked = { unlocked = true },
                onClose = onClose,
                modifier = Modifier.align(Alignment.Center),
            )
        } else {
            ParentalSectionManager(
                viewModel = viewModel,
                onClose = onClose,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

@Composable
private fun ParentalPinGate(
    creating: Boolean,
    viewModel: BrowseViewModel,
    onUnlocked: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 1 when creating and 0 when a stored PIN must be entered; step 2 is reached only
    // from step 1.
    var step by remember { mutableStateOf(if (creating) 1 else 0) } // 0 ingresar, 1 crear, 2 confirmar
    var pin by remember { mutableStateOf("") }
    // Holds the first entry during creation so step 2 can compare against it; cleared when the two
    // entries differ.
    var firstPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }

    fun confirm() {
        when (step) {
            // The check runs in a coroutine. On failure the field is emptied and the error shown;
            // on success only onUnlocked is called.
            0 -> scope.launch {
                if (viewModel.checkParentalPin(pin)) onUnlocked()
                else { error = "PIN incorrecto."; pin = "" }
            }
            // Example: "123" leaves step at 1 with the length error, while "1234" is stored in
            // firstPin, the field is cleared and step moves to 2.
            1 -> if (pin.length == 4) { firstPin = pin; pin = ""; error = null; step = 2 }
            else error = "El PIN debe tener 4 dígitos."
            // Because firstPin always has 4 digits, equality here also ensures the confirmation
            // has 4 digits. A mismatch restarts creation at step 1 with both entries cleared.
            2 -> if (pin == firstPin) {
                // The PIN is saved before onUnlocked runs, in the same coroutine, so the manager
                // appears only after the save call returns.
                scope.launch { viewModel.setParentalPin(pin); onUnlocked() }
            } else {
                error = "Los PIN no coinciden, probá de nuevo."
                firstPin = ""
                pin = ""
                step = 1
            }
        }
    }

    // Re-runs on every step change, so the field gets focus again after moving from create to
    // confirm or back. runCatching keeps a failed focus request from ending the effect with an
    // exception.
    LaunchedEffect(step) {
        runCatching { requester.requestFocus() }
    }

    Column(
        modifier = modifier
            .widthIn(max = 420.dp)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            when (step) {
                0 -> "Ingresá el PIN de control parental"
                1 -> "Creá un PIN de 4 dígitos"
                else -> "Confirmá el PIN"
            },
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // Any edit that would give more than 4 characters or a non-digit is ignored. Example:
        // typing "a" after "12" leaves "12". Any accepted edit also clears the error.
        OutlinedTextField(
            value = pin,
            onValueChange = { v ->
                if (v.length <= 4 && v.all(Char::isDigit)) { pin = v; error = null }
            },
            modifier = Modifier
                .focusRequester(requester)
                .width(160.dp),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            // error is a delegated var and cannot be smart-cast, hence the fallback even inside
            // the null check.
            Text(error ?: "", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = { confirm() }) {
                Text("Aceptar")
            }
            OutlinedButton(onClick = onClose) { Text("Cancelar") }
        }
    }
}

@Composable
private fun ParentalSectionManager(
    viewModel: BrowseViewModel,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null shows the section list; a key opens that section's checklist.
    var section by remember { mutableStateOf<String?>(null) }
    if (section == null) {
        Column(
            modifier = modifier
                .widthIn(max = 460.dp)
                .padding(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Control parental", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Elegí una sección para ocultar categorías de la navegación normal.",
                color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp,
            )
            Spacer(Modifier.height(20.dp))
            // Each row sets section to its own key, so section only ever holds a key from
            // PARENTAL_SECTIONS.
            PARENTAL_SECTIONS.forEach { (key, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable { section = key }
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(label, color = Color.White, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
            OutlinedButton(onClick = onClose) { Text("Cerrar") }
        }
        // Ends this composable early so the checklist below is not built while the list is shown.
        return
    }
    // section is non-null past the early return, and the first lookup always finds a label because
    // section only holds keys from PARENTAL_SECTIONS.
    ParentalCategoryChecklist(
        viewModel = viewModel,
        sectionKey = section!!,
        title = PARENTAL_SECTIONS.first { it.first == section }.second,
        onBack = { section = null },
        modifier = modifier,
    )
}

@Composable
private fun ParentalCategoryChecklist(
    viewModel: BrowseViewModel,
    sectionKey: String,
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var allCategories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var hiddenIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on sectionKey, so opening another section reloads both lists. Categories are fetched
    // before the hidden set, and loading becomes false only after both arrive.
    LaunchedEffect(sectionKey) {
        allCategories = viewModel.getAllCategoriesFor(sectionKey)
        hiddenIds = viewModel.getHiddenCategoriesFor(sectionKey)
        loading = false
    }
    Column(
        modifier = modifier
            .widthIn(max = 520.dp)
            .heightIn(max = 560.dp)
            .padding(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back, whether with this arrow or after Guardar, resets section to null. Going
            // back here without pressing Guardar drops the local edits to hiddenIds.
            IconButton(onClick = onBack) { Text("←") }
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Tildá las categorías que querés ocultar. No afecta lo que ya sincronizaste, solo lo que se ve.",
            color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))

        if (loading) {
            Box(modifier = Modifier.fillMaxWidth().padding(24.dp)) { CircularProgressIndicator() }
        } else if (allCategories.isEmpty()) {
            Text("No hay categorías en esta sección todavía.", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        } else {
            // weight(1f) lets the list take the room left inside the height cap, keeping the
            // Guardar button below it on screen.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(
                    allCategories,
                    key = { it.id }
                ) { category ->
                    val isHidden = category.id in hiddenIds
                    // isHidden is read when the row is composed. Each toggle builds a new set,
                    // which triggers recomposition. Example: with hiddenIds {"7"}, tapping
                    // category "7" gives an empty set, and tapping it again gives {"7"}.
                    val toggleCategory = {
                        if (isHidden) {
                            hiddenIds = hiddenIds - category.id
                        } else {
                            hiddenIds = hiddenIds + category.id
                        }
                    }
                // Hidden categories get a tinted background as well as a checked box.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (isHidden) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                            else MaterialTheme.colorScheme.surface
                        )
                        .clickable {
                            toggleCategory()
                        }
                        .padding(vertical = 6.dp, horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox and the whole row call the same toggle, so clicking either
                    // flips the state once.
                    Checkbox(
                        checked = isHidden,
                        onCheckedChange = {
                            toggleCategory()
                        },
                    )
                    Text(
                        category.name, color = Color.White, fontSize = 14.sp,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                    )
                }
            }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Saves the whole set for this section, replacing it, then returns to the section list.
        // Enabled once the stored set has loaded, so an early press cannot save the empty one.
        Button(
            enabled = !loading,
            onClick = {
                viewModel.setHiddenCategoriesFor(sectionKey, hiddenIds)
                onBack()
            },
        ) { Text("Guardar") }
    }
}
