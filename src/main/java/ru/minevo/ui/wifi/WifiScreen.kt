/*
 * Shows casting targets from WifiViewModel's state and routes every action back to it. Refresh and
 * the empty-state button start discovery, tapping a row connects, and the connection card toggles
 * play/pause or disconnects. The list is built in a fixed order: a connection card unless the
 * state is Disconnected, a header with a spinner while searching, then either the empty-state
 * block or one row per device. ConnectionCard, DeviceRow and EmptyDevices hold no state; they draw
 * only what WifiScreen passes in, so all changes flow through the view model's state.
 */
package ru.minevo.ui.wifi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.CastConnected
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minevo.core.model.CastingConnectionState
import ru.minevo.core.model.CastingDevice
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.R
import ru.minevo.ui.source.SectionTitle
import ru.minevo.ui.theme.EdgeToEdgeTopBar
import ru.minevo.ui.theme.LocalAppColors

/**
 * Casting targets on the local network (Google Cast and DLNA renderers): connect, play/pause
 * remotely, disconnect.
 */
@Composable
fun WifiScreen(
    onBack: () -> Unit,
    viewModel: WifiViewModel = hiltViewModel(),
) {
    val c = LocalAppColors.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Read into a local so every check below and the row loop see the same connection value.
    val connection = state.connectionState

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = c.background) {
                TopAppBar(
                    title = { Text(stringResource(R.string.wifi_title), fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.wifi_back))
                        }
                    },
                    actions = {
                        IconButton(onClick = viewModel::startDiscovery, enabled = !state.isSearching) {
                            // The enclosing button is disabled while isSearching, so
                            // startDiscovery cannot be triggered again from here during a scan.
                            Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.wifi_refresh))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = c.background, titleContentColor = c.onSurface),
                    windowInsets = WindowInsets(0),
                )
            }
        },
        containerColor = c.background,
    ) { inner ->
        LazyColumn(
            modifier = Modifier.padding(inner).fillMaxSize(),
            contentPadding = PaddingValues(top = 8.dp, bottom = MiniPlayerClearance),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The connection card shows the connected device with its remote controls, or the
            // attempt in progress, or why the last attempt failed.
            if (connection !is CastingConnectionState.Disconnected) {
                // The fixed keys of the connection, header and empty items share one key space
                // with the device ids, and LazyColumn rejects duplicate keys.
                item(key = "connection") {
                    // connectingDevice supplies the name while connecting and after an error,
                    // since only the Connected state carries a device.
                    ConnectionCard(
                        connection = connection,
                        connectingDevice = state.connectingDevice,
                        isPlaying = state.isPlaying,
                        onTogglePlay = viewModel::togglePlayPause,
                        onDisconnect = viewModel::disconnect,
                    )
                }
            }
            item(key = "header") {
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SectionTitle(stringResource(R.string.wifi_available_devices), Modifier.weight(1f))
                    // The header spinner shows whenever a search runs, even when devices are
                    // already listed.
                    if (state.isSearching) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = c.primary)
                    }
                }
            }
            // With no devices, EmptyDevices chooses between the searching text, the error and the
            // no-devices hint.
            if (state.devices.isEmpty()) {
                item(key = "empty") {
                    EmptyDevices(
                        isSearching = state.isSearching,
                        error = state.error,
                        onSearch = viewModel::startDiscovery,
                    )
                }
            } else {
                items(state.devices, key = { it.id }) { device ->
                    val connected = (connection as? CastingConnectionState.Connected)?.device?.id == device.id
                    // Only a Connected state whose device id matches marks a row; while
                    // Connecting, no row is highlighted.
                    DeviceRow(device, connected, onClick = { viewModel.connect(device) })
                }
            }
        }
    }
}

/**
 * Draws the current connection state on one card. Connected adds play/pause and disconnect
 * buttons, and Connecting adds a spinner.
 */
@Composable
private fun ConnectionCard(
    connection: CastingConnectionState,
    connectingDevice: String?,
    isPlaying: Boolean,
    onTogglePlay: () -> Unit,
    onDisconnect: () -> Unit,
) {
    val c = LocalAppColors.current
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = RoundedCornerShape(16.dp),
        color = c.surface,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.padding(16.dp)) {
            // Maps each state to a status line and an optional name. Connected uses the device's
            // own name, while Connecting and Error fall back to connectingDevice, and Error puts
            // its message in the status line. The Disconnected branch is required because the when
            // is an expression on the connection type, but WifiScreen never shows the card in that
            // state.
            val (status, name) = when (connection) {
                is CastingConnectionState.Connected -> stringResource(R.string.wifi_connected) to connection.device.name
                CastingConnectionState.Connecting -> stringResource(R.string.wifi_connecting) to connectingDevice
                is CastingConnectionState.Error -> connection.message to connectingDevice
                CastingConnectionState.Disconnected -> "" to null
            }
            // Errors use the Material error colour; other states use the scheme's primary.
            Text(
                status,
                color = if (connection is CastingConnectionState.Error) MaterialTheme.colorScheme.error else c.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // A null name, for example Connecting with no connectingDevice, leaves only the status
            // line and the spinner.
            if (name != null) {
                Text(name, color = c.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            }
            if (connection is CastingConnectionState.Connecting) {
                Spacer(Modifier.height(8.dp))
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = c.primary)
            }
            // The remote controls exist only in the Connected state, so play/pause and disconnect
            // are never offered while connecting or after an error.
            if (connection is CastingConnectionState.Connected) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Icon and label follow isPlaying together: while playing the button shows
                    // Pause, otherwise Play, and either way it calls onTogglePlay.
                    FilledTonalButton(onClick = onTogglePlay) {
                        Icon(
                            if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(if (isPlaying) R.string.wifi_pause else R.string.wifi_play))
                    }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = onDisconnect) {
                        Text(stringResource(R.string.wifi_disconnect))
                    }
                }
            }
        }
    }
}

/**
 * A clickable row for one casting device; the connected device's icon and name are tinted with
 * primary.
 */
@Composable
private fun DeviceRow(device: CastingDevice, connected: Boolean, onClick: () -> Unit) {
    val c = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Being connected wins over the device kind. A connected device of either kind gets
        // CastConnected, an unconnected Google Cast device gets Cast, and any other device gets
        // Speaker.
        Icon(
            when {
                connected -> Icons.Rounded.CastConnected
                device is CastingDevice.GoogleCast -> Icons.Rounded.Cast
                else -> Icons.Rounded.Speaker
            },
            contentDescription = null,
            tint = if (connected) c.primary else c.onSurfaceVariant,
        )
        Spacer(Modifier.width(16.dp))
        // The weighted column takes the width left after the icon and spacer, so long names and
        // descriptions ellipsize on one line.
        Column(Modifier.weight(1f)) {
            // The subtitle's when below has no else branch, so a new CastingDevice subtype needs
            // its own branch there before this compiles.
            Text(
                device.name,
                color = if (connected) c.primary else c.onSurface,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The model description when known, else the kind of device.
            Text(
                device.modelDescription ?: when (device) {
                    is CastingDevice.GoogleCast -> stringResource(R.string.wifi_device)
                    is CastingDevice.DlnaRenderer -> stringResource(R.string.wifi_dlna_renderer)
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
 * While searching only the progress text shows; after an error, its message and a retry button;
 * otherwise the no-devices hint and a search button.
 */
@Composable
private fun EmptyDevices(isSearching: Boolean, error: String?, onSearch: () -> Unit) {
    val c = LocalAppColors.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is left out while searching, so only the two text lines show then.
        if (!isSearching) {
            Icon(Icons.Rounded.WifiOff, contentDescription = null, tint = c.emptyIcon, modifier = Modifier.size(48.dp))
            Spacer(Modifier.height(10.dp))
        }
        // Searching outranks an error. If an error is stored and a new search is running, the
        // searching text shows; the error message shows only once the search stops.
        Text(
            when {
                isSearching -> stringResource(R.string.wifi_searching)
                error != null -> error
                else -> stringResource(R.string.wifi_no_devices)
            },
            color = c.onSurface,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        // After an error the second line still shows the same-network hint, since only isSearching
        // chooses it.
        Text(
            stringResource(if (isSearching) R.string.wifi_search_prompt else R.string.wifi_same_network_hint),
            color = c.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // The button is hidden during a search. After an error it carries the retry label and
        // otherwise the search label, but both call onSearch.
        if (!isSearching) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onSearch,
                content = if (error != null) ComposableSingletonsWifiScreen.wifiRetryLambda else ComposableSingletonsWifiScreen.wifiSearchLambda,
            )
        }
    }
}
