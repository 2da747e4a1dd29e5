package ru.minevo.ui.theme

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/**
 * Полная палитра приложения. Каждое значение описано по своей роли в
 * пользовательском интерфейсе.
 *
 * Базовые поля ([background]…) соответствуют ролям Material3 `colorScheme`.
 * Поле [slate500] — отдельный оттенок серого, хранящийся в той же палитре.
 */
data class AppColorScheme(
    val id: String,
    @param:StringRes val nameResId: Int,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val primary: Color,
    val primaryContainer: Color,
    val secondary: Color,
    val secondaryContainer: Color,
    val tertiary: Color,
    val onBackground: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val outline: Color,
    val emptyIcon: Color,
    /** Серый 500. */
    val slate500: Color,
)
