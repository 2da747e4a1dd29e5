/*
 * Hosts a nested navigation graph whose start destination is a source picker, with a per-source
 * browser route above it. Two keyed effects steer the shared controller from outside: a positive
 * reset counter pops back to the picker, and a pending source id opens its browser once and is
 * then reported as consumed.
 */
package ru.minevo.ui.filebrowser

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.minevo.ui.navigation.Routes
import ru.minevo.ui.source.SourcePickerScreen

/**
 * Внутренняя навигация таба «Файлы».
 * Управляет переходом между пикером источников ("file_browser/picker")
 * и файловым браузером ("file_browser/browse/{sourceId}").
 *
 * [onChangeTab] — колбэк для смены таба.
 */
@Composable
fun FileBrowserNav(
    onChangeTab: (String) -> Unit,
    pendingSourceId: String? = null,
    onPendingSourceConsumed: () -> Unit = {},
    onOpenDlna: () -> Unit = {},
    onOpenRadio: () -> Unit = {},
    /** При изменении на положительное значение — сбросить вложенный NavController к пикеру. */
    resetTrigger: Int = 0
) {
    // Remembered across recompositions; both effects and the host use this controller, so they
    // share one back stack.
    val innerNav = rememberNavController()

    // Сброс вложенной навигации к пикеру
    LaunchedEffect(resetTrigger) {
        // A value of zero, the default, is skipped; the reset therefore runs only when the caller
        // raises the counter.
        if (resetTrigger > 0) {
            innerNav.popBackStack("file_browser/picker", inclusive = false)
        }
    }

    // Переход к ожидающему источнику, после чего он помечается обработанным
    LaunchedEffect(pendingSourceId) {
        if (pendingSourceId != null) {
            innerNav.navigate(Routes.sourceBrowse(pendingSourceId)) {
                // Clearing everything above the picker leaves exactly picker then browser, so
                // repeated pending ids never stack several browsers.
                popUpTo("file_browser/picker") { inclusive = false }
            }
            // Once the caller clears the id, a later request for the same source changes the key
            // and runs this effect again.
            onPendingSourceConsumed()
        }
    }

    NavHost(
        navController = innerNav,
        startDestination = "file_browser/picker"
    ) {
        composable("file_browser/picker") {
            SourcePickerScreen(
                onSourceTap = { sourceId ->
                    innerNav.navigate(Routes.sourceBrowse(sourceId))
                },
                onDlnaTap = onOpenDlna,
                onRadioTap = onOpenRadio
            )
        }
        composable(
            "file_browser/browse/{sourceId}",
            arguments = listOf(
                navArgument("sourceId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val sourceId = backStackEntry.arguments?.getString("sourceId") ?: ""
            // Changing source goes back to the same retained picker entry that a reset uses.
            FileBrowserScreen(
                sourceId = sourceId,
                onChangeSource = { innerNav.popBackStack("file_browser/picker", inclusive = false) }
            )
        }
    }
}
