/*
 * Maps persisted string keys to sort modes; fromStorageKey returns BY_NAME for null or
 * unrecognized keys, such as "date".
 */
package ru.minevo.core.model

/** Порядок папок/треков в медиатеке. */
enum class LibrarySortMode(val storageKey: String) {
    BY_NAME("name"),
    BY_TITLE("title");

    companion object {
        fun fromStorageKey(key: String?): LibrarySortMode =
            entries.firstOrNull { it.storageKey == key } ?: BY_NAME
    }
}
