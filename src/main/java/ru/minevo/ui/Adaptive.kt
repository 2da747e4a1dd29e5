package ru.minevo.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Ширина, начиная с которой раскладка считается широкой. */
val WideScreenThreshold: Dp = 600.dp

/**
 * true, если ширина экрана больше его высоты и не меньше [WideScreenThreshold].
 */
@Composable
fun rememberIsWide(): Boolean {
    val config = LocalConfiguration.current
    // Both checks are needed: a 700x900 dp portrait screen is not wide, and neither is a 500x320
    // dp landscape one.
    return config.screenWidthDp.dp > config.screenHeightDp.dp &&
        config.screenWidthDp.dp >= WideScreenThreshold
}

/**
 * Вертикальный отступ, резервируемый под [ru.minevo.ui.widget.MiniPlayer] на узких экранах.
 */
val MiniPlayerClearance: Dp = 68.dp
