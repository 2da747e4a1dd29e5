package ru.minevo.ui

import androidx.compose.runtime.Composable
import ru.minevo.ui.navigation.AppNavigation
import ru.minevo.ui.theme.MinevoTheme

@Composable
fun AppRoot() {
    // The root content is only the navigation graph from AppNavigation, in the app theme.
    MinevoTheme { AppNavigation() }
}
