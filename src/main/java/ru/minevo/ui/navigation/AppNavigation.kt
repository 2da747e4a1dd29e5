/*
 * Hosts the app's root screen. A Scaffold holds a bottom bar that switches between top-level
 * sections, a snackbar for playback messages and an expandable player panel that wraps a NavHost
 * with every route, and an exit dialog sits on top. Playback state comes from a PlaybackController
 * obtained through a Hilt entry point. A reduced snapshot of that state drives the panel texts,
 * while the full state flow drives auto-expansion. Tab taps, Home shortcuts and the file browser's
 * tab callback share the same navigate options, so each section's stack is saved and restored the
 * same way. Local state such as the pending source id and the reset counter reaches FileBrowserNav
 * as parameters and callbacks.
 */
package ru.minevo.ui.navigation

import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.minevo.core.model.PlaybackState
import ru.minevo.ui.dlna.DlnaBrowserScreen
import ru.minevo.ui.dlna.DlnaScreen
import ru.minevo.ui.equalizer.EqualizerScreen
import ru.minevo.ui.favorites.DiscContentsScreen
import ru.minevo.ui.favorites.FavoriteCategoryScreen
import ru.minevo.ui.favorites.FavoriteFolderScreen
import ru.minevo.ui.favorites.FavoritesScreen
import ru.minevo.ui.favorites.MusicFolderContentsScreen
import ru.minevo.ui.filebrowser.FileBrowserNav
import ru.minevo.ui.home.HomeScreen
import ru.minevo.ui.library.LibraryScreen
import ru.minevo.ui.mixer.MixerScreen
import ru.minevo.ui.player.PlaybackController
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.playerpanel.ExpandablePlayerPanel
import ru.minevo.ui.radio.RadioScreen
import ru.minevo.ui.settings.SettingsScreen
import ru.minevo.ui.theme.LocalAppColors
import ru.minevo.ui.usb.UsbDacPickerScreen
import ru.minevo.ui.wifi.WifiScreen

/**
 * Root composable. It owns the NavController, the player-panel expansion flag, the exit dialog
 * flag and the file-browser hand-off state, and it wires them into the bottom bar, the player
 * panel and the nav graph.
 */
@Composable
fun AppNavigation() {
    val c = LocalAppColors.current
    val navController = rememberNavController()
    val context = LocalContext.current

    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is null until the NavHost has placed its first entry, so no tab counts as selected on
    // the very first frame.
    val currentRoute = backStackEntry?.destination?.route

    // Состояние разворота плеера
    var playerExpanded by remember { mutableStateOf(false) }
    // Диалог выхода из приложения
    var showExitDialog by remember { mutableStateOf(false) }
    // Источник, который файловый браузер должен открыть при переходе с главного экрана
    var pendingSourceId by rememberSaveable { mutableStateOf<String?>(null) }
    // Счётчик повторных нажатий на «Файлы» — сбрасывает файловый браузер
    var resetFileBrowserTrigger by remember { mutableStateOf(0) }

    // Сбрасываем при смене экрана
    LaunchedEffect(currentRoute) { playerExpanded = false }

    // ─── PlaybackController через Hilt EntryPoint ──
    val playback: PlaybackController = remember {
        // Runs once per composition because remember has no key. The application context is used,
        // so the lookup does not depend on the current Activity.
        dagger.hilt.android.EntryPointAccessors.fromApplication(
            context.applicationContext,
            PlaybackControllerEntryPoint::class.java,
        ).playbackController()
    }

    // Только поля, которые отображаются в панели плеера
    val pb by playback.state
        .map { state ->
            PlayerPanelSnapshot(
                isPlaying = state.isPlaying,
                currentTrack = state.currentTrack,
                icyTitle = state.icyTitle,
                userMessage = state.userMessage,
            )
        }
        .distinctUntilChanged()
        .collectAsStateWithLifecycle(PlayerPanelSnapshot())

    // Авто-разворот при старте воспроизведения
    LaunchedEffect(playback) {
        // Starts as null, so the first emitted state only records a baseline. An app that opens
        // while already playing does not auto-expand the panel.
        var wasPlaying: PlaybackState? = null
        playback.state.collect { state ->
            val prev = wasPlaying
            // Expands only on a transition from not playing to playing, for example isPlaying
            // going false then true. It is skipped when the user already expanded the panel, and
            // repeated playing states do not re-expand it after the user collapses it.
            if (prev != null && !prev.isPlaying && state.isPlaying && !playerExpanded) {
                playerExpanded = true
            }
            // Stored after the check, so the next emission is compared with this one.
            wasPlaying = state
        }
    }

    // ─── Snackbar для сообщений пользователю ───────────────────────────────────
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed, so
    // clearUserMessage runs only after it is gone. If a different message arrives first, this
    // effect is cancelled and restarted, and the clear for the old message is skipped.
    LaunchedEffect(pb.userMessage) {
        val msg = pb.userMessage
        // Null or blank messages produce no snackbar and are not cleared.
        if (!msg.isNullOrBlank()) {
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
            playback.clearUserMessage()
        }
    }

    // The bottom padding of innerPadding is applied to the player panel below, so content and
    // panel end above the bottom bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            Column {
                // A 1 dp divider line drawn above the tab row.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.outline))
                // Holds the section tabs followed by the exit button. navigationBarsPadding is
                // applied before the fixed 48 dp height, so the row clears the system navigation
                // bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(c.background)
                        .navigationBarsPadding()
                        .height(48.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Icons are taken from navIconPairs by index. bottomDestinations must
                    // therefore be in the same order and have no more than five entries.
                    bottomDestinations.forEachIndexed { idx, dest ->
                        val selected = currentRoute == dest.route
                        val pair = navIconPairs[idx]
                        CustomNavItem(
                            selected = selected,
                            icon = if (selected) pair.filled else pair.outlined,
                            contentDescription = stringResource(dest.labelResId),
                        ) {
                            // Tapping the already-selected tab does not navigate. Only the file
                            // browser reacts, by getting a reset.
                            if (currentRoute == dest.route) {
                                // Повторное нажатие на «Файлы» сбрасывает файловый браузер
                                if (dest.route == "file_browser") {
                                    // Each increment gives FileBrowserNav a new resetTrigger
                                    // value. It is the change in value that matters, not the
                                    // number itself.
                                    resetFileBrowserTrigger++
                                }
                            } else {
                                // С вложенного экрана сначала снимаем стек до выбранного раздела
                                val isOnSubScreen = !bottomDestinations.any { it.route == currentRoute }
                                // True when the current route is a nested screen such as a
                                // favorites folder or the equalizer, or null before the first
                                // destination.
                                if (isOnSubScreen) {
                                    // Pops down to the chosen tab if that tab's entry is still
                                    // below on the stack. If it is not on the stack, the call pops
                                    // nothing and the navigation below proceeds as usual.
                                    navController.popBackStack(dest.route, inclusive = false)
                                }
                                // Tab switch: everything above the start destination is popped
                                // with its state saved, a tab already on top is not duplicated,
                                // and the tab's previously saved stack is restored. Home is the
                                // start destination itself: its entry is kept and shown again,
                                // since what gets saved under it is the stack just popped above it.
                                if (dest.route == Routes.HOME) {
                                    // Home keeps its own entry and only drops what is above it.
                                    // Comparing with Routes.HOME only works if that constant names
                                    // the same route as the literal "home" used for the start
                                    // destination.
                                    navController.popBackStack(
                                        navController.graph.findStartDestination().id, inclusive = false, saveState = true,
                                    )
                                } else navController.navigate(dest.route) {
                                    // Saving state on the pop lets a later restoreState bring back
                                    // this section's nested screens.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    // Restores the stack that was saved under this route the last
                                    // time another tab was chosen.
                                    restoreState = true
                                }
                            }
                        }
                    }
                    // Кнопка выхода
                    IconButton(
                        onClick = { showExitDialog = true },
                        modifier = Modifier.size(40.dp),
                    ) {
                        // Opens the confirmation dialog rather than exiting at once.
                        Icon(
                            imageVector = Icons.Rounded.PowerSettingsNew,
                            contentDescription = stringResource(ru.minevo.ui.R.string.home_exit_cd),
                            modifier = Modifier.size(24.dp),
                            tint = c.slate500,
                        )
                    }
                }
            }
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState) { data ->
                Snackbar(
                    snackbarData = data,
                    containerColor = c.surface,
                    contentColor = c.onSurface,
                    shape = RoundedCornerShape(12.dp),
                )
            }
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.navigationBars,
    ) { innerPadding ->
        val currentTrack = pb.currentTrack
        // Title precedence is the stream's ICY title, then the track title, then a placeholder.
        // For example, with icyTitle "Song A" and track title "Radio 1", the title is "Song A".
        val pbTitle = pb.icyTitle
            ?: currentTrack?.title
            ?: stringResource(ru.minevo.ui.R.string.player_panel_nothing_playing)
        // When an ICY title is present, the second line shows the track title instead of an
        // artist. In the example above it is "Radio 1", and it is an empty string if there is no
        // current track. Without an ICY title it falls back to the artist, then to a prompt.
        val pbArtists = pb.icyTitle?.let { currentTrack?.title.orEmpty() }
            ?: currentTrack?.artist
            ?: stringResource(ru.minevo.ui.R.string.nav_select_track)
        // Passed on as a string, so a null Uri becomes a null argument.
        val artwork: Uri? = currentTrack?.artworkUri

        // The panel receives both the snapshot-derived texts and the full state flow. The
        // expansion flag lives here, so the route-change effect and the auto-expand effect can
        // both drive it.
        ExpandablePlayerPanel(
            isPlaying = pb.isPlaying,
            trackTitle = pbTitle,
            trackArtist = pbArtists,
            artworkUri = artwork?.toString(),
            playbackState = playback.state,
            expanded = playerExpanded,
            onExpandedChange = { playerExpanded = it },
            onPlayPause = { playback.playPause() },
            onNext = { playback.next() },
            onPrevious = { playback.previous() },
            modifier = Modifier
                .padding(bottom = innerPadding.calculateBottomPadding())
                .fillMaxSize(),
        ) {
            // The start route is the literal "home". The tab logic pops to findStartDestination,
            // so whatever route is the start destination is the one that tab switches keep at the
            // bottom of the stack.
            NavHost(
                navController = navController,
                startDestination = "home",
            ) {
                // HomeScreen's shortcuts to Library and Files use the tab-switch options, so they
                // behave like tapping those tabs. Its other shortcuts push a single-top screen
                // onto the current stack.
                composable("home") {
                    HomeScreen(
                        onOpenSettings = {
                            navController.navigate("settings") { launchSingleTop = true }
                        },
                        onOpenLibrary = {
                            navController.navigate("library") {
                                // The same options as a bottom-tab switch: pop to start saving
                                // state, no duplicate on top, restore the saved stack.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        onOpenFiles = {
                            navController.navigate("file_browser") {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        onOpenRadio = { navController.navigate("radio") { launchSingleTop = true } },
                        onOpenFavorites = { navController.navigate("favorites") { launchSingleTop = true } },
                        onOpenDlna = { navController.navigate("dlna") { launchSingleTop = true } },
                        onOpenWifi = { navController.navigate("wifi") { launchSingleTop = true } },
                        onOpenMixer = { navController.navigate("mixer") { launchSingleTop = true } },
                        onOpenFileBrowserWithSource = { sourceId ->
                            pendingSourceId = sourceId
                            navController.navigate("file_browser") {
                                // The source id is stored before navigating, so FileBrowserNav
                                // sees it on its first composition. rememberSaveable keeps it
                                // through configuration changes until it is consumed.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                    )
                }
                // Library tab. It takes no navigation callbacks.
                composable("library") { LibraryScreen() }
                composable("file_browser") {
                    // The file browser can ask to switch tabs itself. It gets the pending source
                    // id and the reset counter, and clears the pending id through
                    // onPendingSourceConsumed so the same source is not opened twice.
                    FileBrowserNav(
                        onChangeTab       = { route ->
                            navController.navigate(route) {
                                // Uses the tab-switch options, so the file browser's stack is
                                // saved when it hands off to another section.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        pendingSourceId = pendingSourceId,
                        onPendingSourceConsumed = { pendingSourceId = null },
                        onOpenDlna = { navController.navigate("dlna") { launchSingleTop = true } },
                        onOpenRadio = { navController.navigate("radio") { launchSingleTop = true } },
                        resetTrigger = resetFileBrowserTrigger,
                    )
                }
                // Radio screen. It takes no navigation callbacks.
                composable("radio") { RadioScreen() }
                // The DLNA device list. Choosing a container pushes the browse route for that
                // device's UDN.
                composable("dlna") {
                    DlnaScreen(
                        onBack = { navController.popBackStack() },
                        onBrowserContainer = { udn ->
                            navController.navigate(Routes.dlnaBrowse(udn)) { launchSingleTop = true }
                        },
                    )
                }
                // The UDN comes from the route path. If the argument is missing, nothing is
                // composed for this entry.
                composable("dlna/browse/{udn}") { backStack ->
                    val udn = backStack.arguments?.getString("udn") ?: return@composable
                    DlnaBrowserScreen(
                        udn = udn,
                        onBack = { navController.popBackStack() },
                    )
                }
                composable("favorites") {
                    FavoritesScreen(
                        onOpenCategory = { category -> navController.navigate(Routes.favoritesCategory(category.name)) { launchSingleTop = true } },
                        onOpenDisc = { disc -> navController.navigate(Routes.favoritesDisc(disc.path)) { launchSingleTop = true } },
                        onOpenMusicFolder = { folder -> navController.navigate(Routes.favoritesMusicFolder(folder.name, folder.sourceId, folder.sourceKind, folder.path)) { launchSingleTop = true } },
                    )
                }

                // A missing argument falls back to "RADIO".
                composable("favorites/category/{category}") { backStack ->
                    val catName = backStack.arguments?.getString("category") ?: "RADIO"
                    // valueOf throws for a name that is not an enum constant. That case is caught
                    // and also falls back to RADIO, so a bad route shows the radio category
                    // instead of crashing.
                    val category = try { ru.minevo.core.model.FavoriteCategory.valueOf(catName) }
                                   catch (e: Exception) { ru.minevo.core.model.FavoriteCategory.RADIO }
                    FavoriteCategoryScreen(
                        category = category,
                        onBack = { navController.popBackStack() },
                        onOpenFolder = { folderId, folderName -> navController.navigate(Routes.favoritesFolder(folderId, folderName)) { launchSingleTop = true } },
                        onOpenMusicFolder = { folder -> navController.navigate(Routes.favoritesMusicFolder(folder.name, folder.sourceId, folder.sourceKind, folder.path)) { launchSingleTop = true } },
                        onOpenDisc = { disc -> navController.navigate(Routes.favoritesDisc(disc.path)) { launchSingleTop = true } },
                    )
                }

                composable("favorites/folder/{folderId}/{folderName}") { backStack ->
                    val folderId = backStack.arguments?.getString("folderId") ?: ""
                    val encodedName = backStack.arguments?.getString("folderName") ?: ""
                    // The name arrives URL-encoded, so "My%20Folder" becomes "My Folder" and "+"
                    // becomes a space. If decoding throws on a malformed escape, the raw encoded
                    // text is shown.
                    val folderName = try { java.net.URLDecoder.decode(encodedName, "UTF-8") }
                                     catch (e: Exception) { encodedName }
                    FavoriteFolderScreen(
                        folderId = folderId,
                        folderName = folderName,
                        onBack = { navController.popBackStack() },
                        onMusicFolderClick = { folder -> navController.navigate(Routes.favoritesMusicFolder(folder.name, folder.sourceId, folder.sourceKind, folder.path)) { launchSingleTop = true } },
                        onDiscClick = { disc -> navController.navigate(Routes.favoritesDisc(disc.path)) { launchSingleTop = true } },
                    )
                }

                // The route declares four path arguments, but none are read in this block. The
                // screen only receives onBack.
                composable("favorites/music_folder/{name}/{sourceId}/{sourceKind}/{path}") {
                    MusicFolderContentsScreen(
                        onBack = { navController.popBackStack() },
                    )
                }

                // The disc id in the path is not read here either. Only onBack is passed.
                composable("favorites/disc/{discId}") {
                    DiscContentsScreen(
                        onBack = { navController.popBackStack() },
                    )
                }

                // Settings can push the USB DAC picker as a single-top screen on top of itself.
                composable("settings") {
                    SettingsScreen(
                        onOpenUsbDacPicker = {
                            navController.navigate("usb_dac_picker") { launchSingleTop = true }
                        }
                    )
                }
                // A nested screen under settings that returns with a plain pop.
                composable("usb_dac_picker") {
                    UsbDacPickerScreen(
                        onBack = { navController.popBackStack() }
                    )
                }
                // The mixer's EQ button pushes the equalizer as a single-top screen, so back
                // returns to the mixer.
                composable("mixer") {
                    MixerScreen(
                        onBack = { navController.popBackStack() },
                        onEqClick = {
                            navController.navigate("equalizer") { launchSingleTop = true }
                        },
                    )
                }
                // Wi-Fi screen, reached from Home. It returns with a plain pop.
                composable("wifi") {
                    WifiScreen(
                        onBack = { navController.popBackStack() },
                    )
                }
                // Equalizer screen, reached from the mixer.
                composable("equalizer") {
                    EqualizerScreen(
                        onBack = { navController.popBackStack() },
                    )
                }
            }
        }
    }

    // ─── Диалог выхода ───────────────────────────────────────────────────────
    if (showExitDialog) {
        // Drawn outside the Scaffold, so it overlays the whole screen. Confirm closes the dialog
        // and then calls exitApp. Cancel or dismissing it only closes it.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog = false
                    playback.exitApp()
                }) { Text(stringResource(ru.minevo.ui.R.string.home_exit_cd), maxLines = 1) }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }) { Text(stringResource(ru.minevo.ui.R.string.home_exit_dialog_cancel), maxLines = 1) }
            },
            title = { Text(stringResource(ru.minevo.ui.R.string.home_exit_cd)) },
            text = { Text(stringResource(ru.minevo.ui.R.string.home_exit_dialog_message)) },
        )
    }
}

/**
 * Анимированный пункт нижней навигации:
 * - Цвет иконки анимируется акцентом/серым
 * - Над активным пунктом рисуется полоска-индикатор
 */
@Composable
private fun CustomNavItem(
    selected: Boolean,
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // The colors come from the app theme composition local, not from MaterialTheme.
    val c = LocalAppColors.current
    // Fades the icon tint between the primary and slate colors over 200 ms whenever the selection
    // changes.
    val iconColor by animateColorAsState(
        targetValue = if (selected) c.primary else c.slate500,
        animationSpec = tween(200),
        label = "nav_icon_color",
    )
    // The whole column, padding included, is the tap target.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Индикатор активного — горизонтальная полоска над иконкой
        if (selected) {
            // A 20 by 3 dp bar with rounded ends, since the 1.5 dp radius is half its height.
            Box(
                modifier = Modifier
                    .width(20.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(c.primary),
            )
        } else {
            // An empty 3 dp box takes the indicator's place, so the icon stays at the same height
            // whether the item is selected or not.
            Box(modifier = Modifier.height(3.dp))
        }
        // The icon is centred in a fixed 40 dp box, matching the size of the exit button in the
        // same row.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                tint = iconColor,
            )
        }
    }
}

/**
 * Each pair is a filled and an outlined icon. They are matched to bottomDestinations by position
 * only: Home, library, favorites, folder and settings, in that order.
 */
private val navIconPairs = listOf(
    NavIconPair(Icons.Filled.Home, Icons.Outlined.Home),
    NavIconPair(Icons.Filled.LibraryMusic, Icons.Outlined.LibraryMusic),
    NavIconPair(Icons.Filled.Favorite, Icons.Outlined.FavoriteBorder),
    NavIconPair(Icons.Filled.Folder, Icons.Outlined.Folder),
    NavIconPair(Icons.Filled.Settings, Icons.Outlined.Settings),
)
