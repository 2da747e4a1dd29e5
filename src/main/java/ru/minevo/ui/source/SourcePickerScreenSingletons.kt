/*
 * Holds the source picker screen's composable slot contents as top-level vals, so each lambda is
 * created once and the same instance is reused wherever it is passed. The title feeds the top bar,
 * the two section headers run inside lazy list items, and the ok and cancel labels fill button
 * rows.
 */
package ru.minevo.ui.source

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.minevo.ui.R
import ru.minevo.ui.theme.EdgeToEdgeTopBar

internal val titleLambda: @Composable () -> Unit = {
    Text(
        stringResource(R.string.source_title),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Reuses titleLambda inside the EdgeToEdgeTopBar content slot, so the title styling lives in one
 * place.
 */
internal val topBarLambda: @Composable () -> Unit = {
    EdgeToEdgeTopBar { titleLambda() }
}

/**
 * The two headers differ only in bottom spacing: 8.dp here versus 4.dp for the saved header.
 */
internal val sectionTypeLambda: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        stringResource(R.string.source_section_type),
        Modifier.padding(top = 2.dp, bottom = 8.dp),
    )
}

internal val sectionSavedLambda: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        stringResource(R.string.source_section_saved),
        Modifier.padding(top = 2.dp, bottom = 4.dp),
    )
}

internal val okLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.source_ok)) }

internal val cancelLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.source_cancel)) }
