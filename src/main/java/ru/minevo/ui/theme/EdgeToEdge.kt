/*
 * Draws a full-width top bar whose background fills the status-bar area while its content sits
 * below the status bar.
 */
package ru.minevo.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun EdgeToEdgeTopBar(
    modifier: Modifier = Modifier,
    backgroundColor: Color = MaterialTheme.colorScheme.background,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
    ) {
        // The padding is on the inner box, inside the outer box's background, so the color extends
        // under the status bar and only the content is pushed down.
        Box(modifier = Modifier.statusBarsPadding()) {
            content()
        }
    }
}
