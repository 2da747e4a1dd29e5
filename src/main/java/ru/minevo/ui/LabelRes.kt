/*
 * Maps source kinds and favorite categories to Android string resource ids for callers to resolve
 * into text. Each mapping is a when expression with no else branch, so a constant added to either
 * type stops compilation until it gets a resource here.
 */
package ru.minevo.ui

import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.MusicSourceKind

// ── MusicSourceKind: UI-labels ────────────────────────────────────────────

/**
 * Short and full label string resources for a source kind.
 */
fun shortLabelRes(kind: MusicSourceKind): Int = when (kind) {
    MusicSourceKind.SAF -> R.string.source_kind_saf_short
    MusicSourceKind.SMB -> R.string.source_kind_smb_short
    MusicSourceKind.DLNA -> R.string.source_kind_dlna_short
    MusicSourceKind.RADIO -> R.string.source_kind_radio_short
}

/**
 * Full-length label for the same kinds as shortLabelRes, so the two tables change together.
 */
fun displayLabelRes(kind: MusicSourceKind): Int = when (kind) {
    MusicSourceKind.SAF -> R.string.source_kind_saf
    MusicSourceKind.SMB -> R.string.source_kind_smb
    MusicSourceKind.DLNA -> R.string.source_kind_dlna
    MusicSourceKind.RADIO -> R.string.source_kind_radio
}

// ── FavoriteCategory ──────────────────────────────────────────────────────

fun categoryLabelRes(category: FavoriteCategory): Int = when (category) {
    // Singular category constants map to plural resource names, e.g. FOLDER to
    // favorites_category_folders.
    FavoriteCategory.RADIO -> R.string.favorites_category_radio
    FavoriteCategory.FOLDER -> R.string.favorites_category_folders
    FavoriteCategory.DISC -> R.string.favorites_category_discs
    FavoriteCategory.TRACK -> R.string.favorites_category_tracks
}
