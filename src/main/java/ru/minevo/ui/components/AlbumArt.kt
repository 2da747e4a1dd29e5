package ru.minevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.minevo.ui.R

/**
 * Album cover thumbnail with rounded corners on a [MaterialTheme.colorScheme.surfaceVariant] background.
 *
 * When [artworkUri] is null the bundled no-cover drawable is shown instead.
 *
 * @param artworkUri URI of the cover image, null if absent.
 * @param sizeDp Side length of the square in dp.
 * @param cornerRadius Radius of rounded corners in dp (default 12).
 */
@Composable
fun AlbumArt(
    artworkUri: String?,
    sizeDp: Int,
    cornerRadius: Int = 12,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background, so the surfaceVariant fill is painted inside the rounded shape
    // and the corners stay transparent. The box is always a square of sizeDp.
    Box(
        modifier = modifier
            .size(sizeDp.dp)
            .clip(RoundedCornerShape(cornerRadius.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (artworkUri != null) {
            // Coil's default ContentScale.Fit applies here, so a non-square cover is letterboxed
            // over the surfaceVariant fill. The placeholder below is cropped to fill instead.
            AsyncImage(
                model = artworkUri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Placeholder cover drawable.
            AsyncImage(
                model = R.drawable.no_cover,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
