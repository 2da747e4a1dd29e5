/*
 * Maps DSD output modes to stored string keys, integer codes and display labels, falling back to
 * PCM.
 */
package ru.minevo.core.model

enum class DsdMode(val storageKey: String, val native: Int) {
    PCM("PCM", 0),
    DOP("DOP", 1),
    NATIVE_DSD("NATIVE_DSD", 2);

    fun getDisplayLabel(): String = when (this) {
        PCM -> "PCM"
        DOP -> "DoP"
        NATIVE_DSD -> "Native"
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or "dop" yields PCM.
         */
        fun fromStorageKey(key: String?): DsdMode =
            entries.firstOrNull { it.storageKey == key } ?: PCM

        fun fromNative(value: Int): DsdMode =
            entries.firstOrNull { it.native == value } ?: PCM
    }
}
