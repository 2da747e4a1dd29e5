package ru.minevo.data.source

/**
 * File-private, so it is visible only inside FavoritesStore.kt.
 */
private const val RECENT_LIMIT = 10
