/*
 * Provides fixed pieces of UI for three settings screens: an app information page, a changelog
 * page and a licences list. Each piece is a composable lambda kept in a val of an object, so every
 * caller reads the same instance instead of building a new one on each recomposition. Top bar
 * pieces are a title text and a navigation icon. The two body lambdas take the PaddingValues
 * handed in by their host and lay out a scrolling column. They reach the disclaimer and
 * changelog-entry lambdas by name and pass them on as Surface content.
 */
package ru.minevo.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.minevo.ui.R

// Shared composable lambdas used by the about, changelog and licences screens.
internal object ComposableSingletonsAboutSectionKt {
    /**
     * Title for the app information screen's top bar, shown in titleLarge with SemiBold weight.
     */
    internal val appInfoTitle: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.about_app_info_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }

    /**
     * Back arrow for the information screen. Its accessibility label comes from about_close, and
     * the onSurface tint matches the bar's text.
     */
    internal val appInfoBackIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.ArrowBack,
                contentDescription = stringResource(R.string.about_close),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }

    /**
     * Disclaimer text shown inside a tinted Surface. fillMaxWidth makes the Surface, which wraps
     * its content, span the whole column, and the 16.dp padding keeps the text off the rounded
     * edges. Line height is 1.4 times bodyMedium's, so the Material 3 default of 20.sp gives
     * 28.sp.
     */
    internal val appInfoDisclaimer: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.about_app_info_disclaimer),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.4,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
            )
        }

    /**
     * Body of the app information screen, where modifier order matters. The host's paddingValues
     * and the 16.dp sides come before verticalScroll, so they stay fixed while the content
     * scrolls. The 60.dp bottom padding comes after it, so it becomes blank space at the end of
     * the scrolled content.
     */
    internal val appInfoBody: @Composable (PaddingValues) -> Unit =
        { paddingValues: PaddingValues ->
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(horizontal = 16.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 60.dp),
            ) {
                // spacedBy(12.dp) also adds a gap after this spacer, so the tagline starts 4 + 12
                // = 16.dp below the padded top.
                Spacer(modifier = Modifier.height(4.dp))
                // This inner column fills the width so that CenterHorizontally can center the
                // tagline pair, which the outer Start alignment would otherwise leave at the left.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.about_app_info_tagline),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                    )
                    // The inner column has no spacedBy, so this spacer alone sets the gap between
                    // the tagline and its sub-line.
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.about_app_info_tagline_sub),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                // Holds the shared disclaimer lambda with 16.dp corners on tertiaryContainer,
                // which pairs with the onTertiaryContainer color its text uses.
                Surface(
                    modifier = Modifier,
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                    tonalElevation = 1.dp,
                    content = appInfoDisclaimer,
                )
                // Each AppInfoCard call receives a title string and a body string by position.
                // Their order here is their order on screen, with 12.dp of column spacing between
                // them.
                AppInfoCard(
                    stringResource(R.string.about_app_info_quality_title),
                    stringResource(R.string.about_app_info_quality_body),
                )
                AppInfoCard(
                    stringResource(R.string.about_app_info_dsd_title),
                    stringResource(R.string.about_app_info_dsd_body),
                )
                AppInfoCard(
                    stringResource(R.string.about_app_info_dsp_title),
                    stringResource(R.string.about_app_info_dsp_body),
                )
                AppInfoCard(
                    stringResource(R.string.about_app_info_sources_title),
                    stringResource(R.string.about_app_info_sources_body),
                )
                AppInfoCard(
                    stringResource(R.string.about_app_info_engine_title),
                    stringResource(R.string.about_app_info_engine_body),
                )
                // Closing quote, italic and centered in the primary color, inset 8.dp on every
                // side. Its line height is 1.5 times bodyMedium's, so the default 20.sp gives
                // 30.sp.
                Text(
                    text = stringResource(R.string.about_app_info_quote),
                    style = MaterialTheme.typography.bodyMedium,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.5,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                )
            }
        }

    /**
     * Title for the changelog screen's top bar, styled like the information title.
     */
    internal val changelogTitle: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.about_changelog_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }

    /**
     * Back arrow for the changelog screen, with the same icon and tint as the information screen
     * but its label read from usb_dac_back.
     */
    internal val changelogBackIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.ArrowBack,
                contentDescription = stringResource(R.string.usb_dac_back),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }

    /**
     * Version label for the changelog entry. The 12.dp horizontal and 6.dp vertical padding around
     * the text set the size of the chip it sits in.
     */
    internal val changelogVersionLabel: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.about_changelog_version_1_1_8),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                modifier =
                    Modifier.padding(
                        horizontal = 12.dp,
                        vertical = 6.dp,
                    ),
            )
        }

    /**
     * Content of the changelog card: a version chip, a 12.dp gap, then the notes, all inset 16.dp
     * from the card's edges.
     */
    internal val changelogEntry: @Composable () -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
            ) {
                // Neither this Surface nor its label fills the width, so the chip wraps only the
                // label and sits at the column's start. Primary at 15% alpha tints the chip, while
                // the label uses full primary.
                Surface(
                    modifier = Modifier,
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                    content = changelogVersionLabel,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The notes use 1.6 times the bodyMedium line height, which gives 32.sp from the
                // default 20.sp.
                Text(
                    text = stringResource(R.string.about_changelog_1_1_8_content),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.6,
                )
            }
        }

    /**
     * Body of the changelog screen with the same modifier order as the information body, so the
     * insets stay fixed and the 60.dp of trailing space scrolls with the content. Items here are
     * spaced 8.dp apart.
     */
    internal val changelogBody: @Composable (PaddingValues) -> Unit =
        { paddingValues: PaddingValues ->
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(horizontal = 16.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 60.dp),
            ) {
                // With spacedBy(8.dp), the subtitle starts 4 + 8 = 12.dp below the padded top.
                Spacer(modifier = Modifier.height(4.dp))
                // The 8.dp bottom padding plus the 8.dp arrangement gap leave 16.dp between the
                // subtitle and the card.
                Text(
                    text = stringResource(R.string.about_changelog_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Card that holds the changelog entry lambda, drawn on surfaceVariant with 16.dp
                // corners.
                Surface(
                    modifier = Modifier,
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    tonalElevation = 1.dp,
                    content = changelogEntry,
                )
            }
        }

    /**
     * Title for the licences screen's top bar.
     */
    internal val licensesTitle: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.about_licenses_label),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }

    /**
     * The licences screen uses a Close cross rather than a back arrow, still labelled with
     * about_close.
     */
    internal val licensesCloseIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.about_close),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }

    /**
     * The LazyItemScope receiver means this lambda and the next two are item content for a lazy
     * list. This item shows the intro text, with 16.dp below it before the entries.
     */
    internal val licensesIntro: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.about_licenses_intro),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 16.dp),
            )
        }

    /**
     * Item that only adds 4.dp of vertical space.
     */
    internal val licensesSmallSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(4.dp))
        }

    /**
     * Item that only adds 24.dp of vertical space.
     */
    internal val licensesLargeSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(24.dp))
        }

    /**
     * Back arrow with the same icon, label and tint as appInfoBackIcon, kept as a separate
     * instance.
     */
    internal val secondAppInfoBackIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.ArrowBack,
                contentDescription = stringResource(R.string.about_close),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
}
