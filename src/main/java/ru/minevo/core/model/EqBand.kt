/*
 * Holds one equalizer band and round-trips it through a comma-joined string whose field order
 * matches the parse indices.
 */
package ru.minevo.core.model

data class EqBand(
    val frequency: Float,
    val gainDb: Float,
    val q: Float,
    val type: Int,
    val enabled: Boolean = true
) {
    fun toStorageString(): String = "$frequency,$gainDb,$q,$type,$enabled"

    companion object {
        fun fromStorageString(s: String): EqBand {
            val p = s.split(',')
            // Missing or unparsable fields fall back to defaults, so "250,3" yields frequency 250,
            // gain 3, q 1.414, type 4, enabled true.
            return EqBand(
                frequency = p.getOrNull(0)?.toFloatOrNull() ?: 1000f,
                gainDb = p.getOrNull(1)?.toFloatOrNull() ?: 0f,
                q = p.getOrNull(2)?.toFloatOrNull() ?: 1.414f,
                type = p.getOrNull(3)?.toIntOrNull() ?: 4,
                enabled = p.getOrNull(4)?.toBooleanStrictOrNull() ?: true
            )
        }
    }
}
