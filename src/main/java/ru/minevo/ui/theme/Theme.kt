/*
 * Holds the app's colour scheme as Compose state and applies it. MinevoTheme starts a collector on
 * the colorSchemeId setting, and each value it gets goes to ThemeState.setSchemeId. Reading
 * ThemeState.scheme during composition makes the theme recompose whenever the scheme changes. The
 * chosen scheme is then offered both as LocalAppColors and as a dark MaterialTheme built from its
 * colours.
 */
package ru.minevo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import dagger.hilt.android.EntryPointAccessors

/** Палитра текущей цветовой схемы. */
val LocalAppColors = staticCompositionLocalOf { WarmVinylScheme }

/**
 * Текущая цветовая схема. Её id хранится в настройке colorSchemeId; неизвестный id даёт
 * схему по умолчанию (первую в [allColorSchemes]).
 */
object ThemeState {
    /**
     * Starts as WarmVinylScheme until the setting's first value arrives; only setSchemeId can
     * change it.
     */
    var scheme: AppColorScheme by mutableStateOf(WarmVinylScheme)
        private set

    fun setSchemeId(id: String) {
        // An id missing from the list, say "unknown", resolves to allColorSchemes.first() rather
        // than leaving the current scheme in place.
        scheme = allColorSchemes.firstOrNull { it.id == id } ?: allColorSchemes.first()
    }
}

/** Даёт экранам [LocalAppColors] и MaterialTheme по схеме из [ThemeState]. */
@Composable
fun MinevoTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, so the collector starts once when MinevoTheme enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            AudioSettingsEntryPoint::class.java,
        ).audioSettings().colorSchemeId.collect { ThemeState.setSchemeId(it) }
    }
    val c = ThemeState.scheme
    // A static local invalidates the whole content when the scheme changes, so every screen
    // redraws with the new colours.
    CompositionLocalProvider(LocalAppColors provides c) {
        // darkColorScheme is used for every scheme, so Material roles not passed here keep their
        // dark defaults.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = c.primary,
                primaryContainer = c.primaryContainer,
                secondary = c.secondary,
                secondaryContainer = c.secondaryContainer,
                tertiary = c.tertiary,
                background = c.background,
                onBackground = c.onBackground,
                surface = c.surface,
                onSurface = c.onSurface,
                surfaceVariant = c.surfaceVariant,
                onSurfaceVariant = c.onSurfaceVariant,
                outline = c.outline,
            ),
            content = content,
        )
    }
}
