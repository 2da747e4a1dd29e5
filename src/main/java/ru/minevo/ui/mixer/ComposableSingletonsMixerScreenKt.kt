package ru.minevo.ui.mixer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.minevo.ui.MiniPlayerClearance

/**
 * Each lambda is created once here and reused by list items rather than allocated again on every
 * recomposition.
 */
object ComposableSingletonsMixerScreenKt {
    internal val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
    }

    // Bottom gap so the last item is not hidden behind the mini player
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(MiniPlayerClearance))
    }
}
