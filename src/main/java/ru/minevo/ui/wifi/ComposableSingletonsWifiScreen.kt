/*
 * Supplies two ready-made composable contents for Wi-Fi action rows. Each is a decorative icon, a
 * 6dp spacer and a localized label. Because both are fields, the same lambda instance is reused on
 * every recomposition.
 */
package ru.minevo.ui.wifi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.minevo.ui.R

internal object ComposableSingletonsWifiScreen {

    /**
     * Compact variant with a 16dp icon and 13sp text.
     */
    @JvmField
    val wifiSearchLambda: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Wifi, null,
            Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.wifi_search),
            fontSize = 13.sp
        )
    }

    /**
     * Uses an 18dp refresh icon and takes the surrounding text size. The icon has a null
     * description, so the label alone names the action.
     */
    @JvmField
    val wifiRetryLambda: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Refresh, null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.wifi_retry))
    }
}
