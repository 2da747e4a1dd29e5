/*
 * Lists the DLNA media servers found on the network, as read from DlnaViewModel's uiState, and
 * lets the user open one or repeat the search. DlnaScreen picks one of four bodies with a when
 * whose order matters. While the device list is empty, a running search wins over an error, and an
 * error wins over the plain empty message. Once any device is known, the list is shown whatever
 * the search or error state. DeviceRow draws one server and decides whether it can be tapped, and
 * CenterMessage draws the three empty-list bodies. The screen keeps no state of its own: every
 * retry goes to viewModel.retry and every open goes to onBrowserContainer with the device's udn.
 */
package ru.minevo.ui.dlna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minevo.core.model.DlnaDevice
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.R
import ru.minevo.ui.theme.EdgeToEdgeTopBar
import ru.minevo.ui.theme.LocalAppColors

/**
 * DLNA media servers found on the local network. A server with a content directory opens its
 * browser through onBrowserContainer with the server's udn.
 */
@Composable
fun DlnaScreen(
    onBack: () -> Unit,
    onBrowserContainer: (String) -> Unit,
    viewModel: DlnaViewModel = hiltViewModel(),
) {
    val c = LocalAppColors.current
    // collectAsStateWithLifecycle collects uiState only while the screen's lifecycle is at least
    // started, and each read of state below sees the value collected last.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = c.background) {
                // With WindowInsets(0) the TopAppBar adds no system-bar padding of its own, so any
                // such spacing is left to the EdgeToEdgeTopBar around it, which gets the same
                // background colour.
                TopAppBar(
                    title = { Text("DLNA", fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.dlna_back))
                        }
                    },
                    actions = {
                        // A search already running is not restarted from the bar.
                        if (!state.isSearching) {
                            // retry is passed as a method reference, the same callback the empty
                            // and error bodies receive, so every retry path goes through one view
                            // model entry point.
                            IconButton(onClick = viewModel::retry) {
                                Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.dlna_retry_search))
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = c.background, titleContentColor = c.onSurface),
                    windowInsets = WindowInsets(0),
                )
            }
        },
        containerColor = c.background,
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            // Found servers stay listed while a new search runs or after an error.
            when {
                // For example, with no devices and isSearching true the spinner shows even if
                // error is still set from an earlier search; the error body appears only once the
                // search stops.
                state.devices.isEmpty() && state.isSearching -> CenterMessage(
                    title = stringResource(R.string.dlna_searching),
                    hint = stringResource(R.string.dlna_wifi_hint),
                    progress = true,
                )
                // The !! cannot fail here because this branch is reached only when error is not
                // null; the raw error text becomes the hint under the title.
                state.devices.isEmpty() && state.error != null -> CenterMessage(
                    title = stringResource(R.string.dlna_search_error),
                    hint = state.error!!,
                    onRetry = viewModel::retry,
                )
                // Reached with no devices, no search running and no error, such as a finished
                // search that found nothing.
                state.devices.isEmpty() -> CenterMessage(
                    title = stringResource(R.string.dlna_no_devices),
                    hint = stringResource(R.string.dlna_no_devices_hint),
                    onRetry = viewModel::retry,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = MiniPlayerClearance),
                ) {
                    // The progress row is a keyed item placed above the servers, so a repeated
                    // search adds a small indicator without replacing the list; its key
                    // "searching" must not equal any device udn.
                    if (state.isSearching) {
                        item(key = "searching") {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = c.primary)
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.dlna_searching_ongoing), color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // Rows are keyed by udn, so each udn must be unique in the list, since
                    // LazyColumn rejects duplicate keys; the key also lets a row keep its identity
                    // when the list changes order.
                    items(state.devices, key = { it.udn }) { device ->
                        DeviceRow(device, onClick = { onBrowserContainer(device.udn) })
                    }
                }
            }
        }
    }
}

/**
 * A server without a content directory is listed but cannot be opened.
 */
@Composable
private fun DeviceRow(device: DlnaDevice, onClick: () -> Unit) {
    val c = LocalAppColors.current
    // Only the clickable modifier is gated by hasContentDirectory; the row is still drawn and
    // padded the same way, so a server that cannot be opened keeps its place in the list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = device.hasContentDirectory, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon box keeps its primary-tinted background in both cases; only the icon tint
            // switches to emptyIcon when the server has no content directory.
            Icon(Icons.Rounded.Dns, contentDescription = null, tint = if (device.hasContentDirectory) c.primary else c.emptyIcon)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                device.friendlyName,
                color = if (device.hasContentDirectory) c.onSurface else c.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                if (device.hasContentDirectory) {
                    // An openable server shows its modelDescription, or the generic media-server
                    // label when that is null; a server without a content directory shows a fixed
                    // explanation instead.
                    device.modelDescription ?: stringResource(R.string.dlna_media_server)
                } else {
                    stringResource(R.string.dlna_no_content_directory)
                },
                color = c.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Empty, searching and error states. The retry button shows only where onRetry is given.
 */
@Composable
private fun CenterMessage(
    title: String,
    hint: String,
    progress: Boolean = false,
    onRetry: (() -> Unit)? = null,
) {
    val c = LocalAppColors.current
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // progress swaps the WifiOff icon for a larger spinner; only the searching state passes
        // true, and it passes no onRetry, so a search in progress offers no retry button here.
        if (progress) {
            CircularProgressIndicator(Modifier.size(36.dp), strokeWidth = 3.dp, color = c.primary)
        } else {
            Icon(Icons.Rounded.WifiOff, contentDescription = null, tint = c.emptyIcon, modifier = Modifier.size(48.dp))
        }
        Spacer(Modifier.height(10.dp))
        Text(title, color = c.onSurface, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(hint, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        if (onRetry != null) {
            Spacer(Modifier.height(12.dp))
            // The button runs the given onRetry, and its label comes from retryButtonContent.
            TextButton(onClick = onRetry, content = ComposableSingletonsDlnaScreen.retryButtonContent)
        }
    }
}
