/*
 * Four categories, each carrying a fixed Russian display name string.
 */
package ru.minevo.core.model

enum class FavoriteCategory(val displayName: String) {
    RADIO("Радио"),
    FOLDER("Папки"),
    DISC("Диски"),
    TRACK("Треки")
}
