package ru.minevo.ui.components

import androidx.compose.runtime.Composable

/** Empty placeholder content. */
internal val signalPathCardPlaceholder: @Composable () -> Unit = {}
