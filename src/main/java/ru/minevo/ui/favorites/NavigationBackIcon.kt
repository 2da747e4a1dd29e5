package ru.minevo.ui.favorites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.minevo.ui.R

/** Стрелка «назад» в верхней панели экранов избранного; цвет берётся из IconButton. */
@Composable
fun NavigationBackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = stringResource(R.string.favorites_back),
    )
}
