package ru.minevo.ui

import androidx.compose.runtime.Composable
import ru.minevo.ui.navigation.AppNavigation

@Composable
fun AppRoot() {
    // The root content is only the navigation graph from AppNavigation.
    AppNavigation()
}
