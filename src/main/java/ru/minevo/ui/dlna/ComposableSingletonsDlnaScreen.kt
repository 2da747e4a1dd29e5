/*
 * Holds one composable lambda in an object, so every caller shares that single instance. It is the
 * Row-scoped content of a retry button.
 */
package ru.minevo.ui.dlna

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.minevo.ui.R

// Content of the retry text button: refresh icon followed by the retry label.
internal object ComposableSingletonsDlnaScreen {
    /**
     * The RowScope receiver lets this fill a Material button's content slot. The icon has no
     * content description because the text next to it already names the action.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.dlna_retry))
    }
}
