package ru.minevo.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.minevo.ui.R

/**
 * The localized description lets screen readers announce this control, since the icon carries no
 * text.
 */
internal val skipPreviousIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.SkipPrevious,
        contentDescription = stringResource(R.string.player_ctrl_previous),
        modifier = Modifier.size(28.dp),
    )
}

/**
 * Uses the same 28dp size as skipPreviousIcon, so the two controls line up. Change both together.
 */
internal val skipNextIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.SkipNext,
        contentDescription = stringResource(R.string.player_ctrl_next),
        modifier = Modifier.size(28.dp),
    )
}
