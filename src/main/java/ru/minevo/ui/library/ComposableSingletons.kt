/*
 * Holds the fixed pieces of the library screen's UI as prebuilt composable lambdas: the search
 * hint, icons for search, close, refresh, folder change and delete, and the texts of the
 * remove-confirmation dialog and the choose-folder button. Each lambda is built once, when the
 * object is first used, by composableLambdaInstance under its own integer key, so callers get the
 * same instance on every recomposition. Every body follows the same order: record source
 * information, ask the composer whether to run, open a trace event only while tracing is active,
 * emit its content, close the trace event. When the composer says no, the body calls
 * skipToGroupEnd instead of emitting anything. Strings and theme colors are resolved inside the
 * body, at composition time, so they follow the current locale and MaterialTheme.
 */
package ru.minevo.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.minevo.ui.R

/**
 * Each lambda is a val, so it is created once and the same instance is passed to callers every
 * time. A content parameter that keeps its identity across recompositions does not by itself force
 * the receiving composable to recompose.
 */
internal object `ComposableSingletons$LibraryScreenKt` {
    /**
     * Shows the localized search hint text. The integer key identifies this lambda's group in the
     * composition, and false marks it as not tracked for recomposition.
     */
    internal val `lambda$1901351494`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            1_901_351_494,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C196@8857L36,196@8852L42:LibraryScreen.kt#kb8hid")
            // The low bit of changed forces a run. Otherwise a masked value of 2 reports the
            // inputs as unchanged. For example, changed = 2 gives (2 and 3) == 2 and a force bit
            // of 0, so the composer may skip. With changed = 3 the masked value is 3, which is not
            // 2, and the force bit is set, so the body runs.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                // traceEventStart and traceEventEnd are called only when a trace is running, and
                // always in pairs. A start without its end would leave the trace section open.
                if (isTraceInProgress()) {
                    traceEventStart(
                        1_901_351_494,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$1901351494.<anonymous> (LibraryScreen.kt:196)"
                    )
                }
                Text(text = stringResource(id = R.string.search_hint))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping keeps the output emitted last time for this group, and lets the
                // composer move past the group without re-running the body.
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Decorative 20dp search icon. Because its contentDescription is null, accessibility services
     * do not announce it.
     */
    internal val `lambda$869890277`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            869_890_277,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C198@8982L245:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        869_890_277,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$869890277.<anonymous> (LibraryScreen.kt:198)"
                    )
                }
                Icon(
                    imageVector = Icons.Rounded.Search,
                    contentDescription = null,
                    modifier = Modifier.size(size = 20.dp)
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Close icon at the same 20dp size as the search icon. Unlike that icon it has a localized
     * description, so a screen reader announces it.
     */
    internal val `lambda$460154278`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            460_154_278,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C211@9730L45,209@9586L317:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        460_154_278,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$460154278.<anonymous> (LibraryScreen.kt:209)"
                    )
                }
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = stringResource(id = R.string.library_close_search),
                    modifier = Modifier.size(size = 20.dp)
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Refresh icon with a localized description. It is tinted onSurfaceVariant, read from
     * MaterialTheme each time it composes.
     */
    internal val `lambda$1864963151`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            1_864_963_151,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C253@12169L40,254@12272L11,251@12039L300:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1_864_963_151,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$1864963151.<anonymous> (LibraryScreen.kt:251)"
                    )
                }
                // Icon has no size modifier here, so it takes the size the icon composable uses by
                // default.
                Icon(
                    imageVector = Icons.Rounded.Refresh,
                    contentDescription = stringResource(id = R.string.library_refresh),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Search icon used with a localized description and the onSurfaceVariant tint. The 20dp search
     * icon above is a separate, decorative instance.
     */
    internal val `lambda$-659940602`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            -659_940_602,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C260@12619L39,261@12721L11,258@12490L298:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -659_940_602,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$-659940602.<anonymous> (LibraryScreen.kt:258)"
                    )
                }
                Icon(
                    imageVector = Icons.Rounded.Search,
                    contentDescription = stringResource(id = R.string.library_search),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Folder-change icon, tinted with the theme's primary color rather than onSurfaceVariant, with
     * a localized description.
     */
    internal val `lambda$1508459956`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            1_508_459_956,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C268@13100L46,269@13205L11,266@12970L289:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1_508_459_956,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$1508459956.<anonymous> (LibraryScreen.kt:266)"
                    )
                }
                Icon(
                    imageVector = Icons.Rounded.CreateNewFolder,
                    contentDescription = stringResource(id = R.string.library_change_folder),
                    tint = MaterialTheme.colorScheme.primary
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Row-scoped lambda for a text button's content. Its signature includes the RowScope receiver,
     * so the changed bits are laid out differently from the plain lambdas.
     */
    internal val `lambda$-722681741`: RowScope.(composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            -722_681_741,
            false
        ) { thisTextButton: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C390@19290L47,391@19385L11,389@19253L172:LibraryScreen.kt#kb8hid")
            // The row-scoped lambdas test mask 17 against 16 instead of 3 against 2. For example,
            // changed = 16 gives 16 and a force bit of 0, so the composer may skip. With changed =
            // 17 the force bit is set, so the body runs.
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -722_681_741,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$-722681741.<anonymous> (LibraryScreen.kt:389)"
                    )
                }
                // Confirm label for removal, drawn in the theme's error color so it stands apart
                // from the cancel label.
                Text(
                    text = stringResource(id = R.string.library_remove_confirm),
                    color = MaterialTheme.colorScheme.error
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as RowScope.(Composer, Int) -> Unit

    /**
     * Row-scoped cancel label for the removal dialog. It has no color argument, so Text uses its
     * default color.
     */
    internal val `lambda$-152409935`: RowScope.(composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            -152_409_935,
            false
        ) { thisTextButton: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C397@19579L46,397@19574L52:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -152_409_935,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$-152409935.<anonymous> (LibraryScreen.kt:397)"
                    )
                }
                Text(
                    text = stringResource(id = R.string.library_remove_cancel)
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as RowScope.(Composer, Int) -> Unit

    /**
     * Title text of the removal dialog. It has no color argument and no modifier.
     */
    internal val `lambda$1448390860`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            1_448_390_860,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C377@18779L45,377@18774L51:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1_448_390_860,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$1448390860.<anonymous> (LibraryScreen.kt:377)"
                    )
                }
                Text(
                    text = stringResource(id = R.string.library_remove_title)
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Explanatory message of the removal dialog, in onSurfaceVariant so it reads as secondary to
     * the title.
     */
    internal val `lambda$1733526763`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            1_733_526_763,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C380@18899L47,381@18990L11,379@18866L171:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1_733_526_763,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$1733526763.<anonymous> (LibraryScreen.kt:379)"
                    )
                }
                Text(
                    text = stringResource(id = R.string.library_remove_message),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Row-scoped content for the choose-folder button, laid out in the button's row as an icon, a
     * gap, then the label.
     */
    internal val `lambda$-114382981`: RowScope.(composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            -114_382_981,
            false
        ) { thisButton: RowScope, composer: Composer, changed: Int ->
            sourceInformation(
                composer,
                "C539@25067L158,544@25238L28,545@25284L46,545@25279L52:LibraryScreen.kt#kb8hid"
            )
            // Same mask-17 test as the other row-scoped lambdas. A masked value of 16 with a clear
            // force bit lets the composer skip all three children together.
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -114_382_981,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$-114382981.<anonymous> (LibraryScreen.kt:539)"
                    )
                }
                // The icon is decorative because the label next to it carries the meaning. It is
                // 18dp, smaller than the 20dp icons above.
                Icon(
                    imageVector = Icons.Rounded.CreateNewFolder,
                    contentDescription = null,
                    modifier = Modifier.size(size = 18.dp)
                )
                // A fixed 6dp horizontal gap between icon and label. The row places its children
                // side by side, so only a width is needed.
                Spacer(modifier = Modifier.width(width = 6.dp))
                Text(text = stringResource(id = R.string.library_choose_button))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as RowScope.(Composer, Int) -> Unit

    /**
     * Label for removing an item from the library, in the theme's error color, the same color as
     * the dialog's confirm label.
     */
    internal val `lambda$1406237672`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            1_406_237_672,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C677@30312L52,678@30424L11,676@30263L213:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1_406_237_672,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$1406237672.<anonymous> (LibraryScreen.kt:676)"
                    )
                }
                Text(
                    text = stringResource(id = R.string.library_remove_from_library),
                    color = MaterialTheme.colorScheme.error
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Delete icon in the error color with a null description. It is announced only through
     * whatever text it is shown with.
     */
    internal val `lambda$-30374997`: (composer: Composer, changed: Int) -> Unit =
        composableLambdaInstance(
            -30_374_997,
            false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C685@30768L11,682@30584L236:LibraryScreen.kt#kb8hid")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -30_374_997,
                        changed,
                        -1,
                        "ru.minevo.ui.library.ComposableSingletons\$LibraryScreenKt.lambda\$-30374997.<anonymous> (LibraryScreen.kt:682)"
                    )
                }
                Icon(
                    imageVector = Icons.Rounded.Delete,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit
}
