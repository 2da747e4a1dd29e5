/*
 * Wraps the Material 3 Text in a one-line composable whose content scrolls sideways through
 * basicMarquee while focused, with the caller's color and optional alignment merged into the given
 * style.
 */
package ru.minevo.ui.components

import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.basicMarquee
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun MarqueeText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    color: Color = LocalContentColor.current,
    textAlign: TextAlign? = null,
) {
    // Color always overrides the style's own color; textAlign replaces the style's alignment only
    // when non-null, so null keeps whatever alignment the passed style already carries.
    val finalStyle = if (textAlign != null) style.copy(color = color, textAlign = textAlign) else style.copy(color = color)
    // Single line that scrolls only while focused
    Text(
        text = text,
        modifier = modifier.basicMarquee(
            animationMode = MarqueeAnimationMode.WhileFocused,
            repeatDelayMillis = 1500,
            velocity = 40.dp
        ),
        softWrap = false,
        maxLines = 1,
        style = finalStyle
    )
}
