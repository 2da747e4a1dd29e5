/*
 * Holds the whole DSP chain setup as an immutable value and turns it into one delimited string and
 * back. The string has three sections split by '|': twelve comma-separated head values, then the
 * graphic bands and then the parametric bands, each list joined by ';'. Parsing never fails on a
 * bad head value. A missing or unreadable head value falls back to its declared default.
 * activeBands and withActiveBands both pick a band list by eqMode, so edits reach only the list of
 * the current mode.
 */
package ru.minevo.core.model

/** Полное состояние DSP-цепочки. Сериализуется через [toStorageString] / [fromStorageString]. */
data class DspState(
    val globalEnabled: Boolean = false,
    val bitPerfect: Boolean = true,
    val preampDb: Float = 0f,
    val preampEnabled: Boolean = false,
    val eqEnabled: Boolean = false,
    val eqMode: EqMode = EqMode.GRAPHIC,
    val graphicBands: List<EqBand> = defaultGraphicBands(),
    val parametricBands: List<EqBand> = defaultParametricBands(),
    val replayGainEnabled: Boolean = false,
    val crossfeedEnabled: Boolean = false,
    val widenerEnabled: Boolean = false,
    val monoMakerEnabled: Boolean = false,
    val balanceEnabled: Boolean = false,
    val limiterEnabled: Boolean = false,
) {
    /**
     * Reads the list for the current mode, while the other mode's list stays stored.
     */
    val activeBands: List<EqBand> get() = when (eqMode) {
        EqMode.GRAPHIC -> graphicBands
        EqMode.PARAMETRIC -> parametricBands
    }

    /**
     * Replaces only the list for the current mode and keeps the other list unchanged in the copy.
     */
    fun withActiveBands(bands: List<EqBand>): DspState = when (eqMode) {
        EqMode.GRAPHIC -> copy(graphicBands = bands)
        EqMode.PARAMETRIC -> copy(parametricBands = bands)
    }

    /**
     * Head positions must match the indexes in fromStorageString, and bitPerfect sits at index 5.
     * eqMode is stored by ordinal, so reordering EqMode changes how old strings are read.
     */
    fun toStorageString(): String = listOf(
        listOf(
            globalEnabled, preampDb, preampEnabled, eqEnabled, eqMode.ordinal, bitPerfect,
            replayGainEnabled, crossfeedEnabled, widenerEnabled, monoMakerEnabled,
            balanceEnabled, limiterEnabled,
        ).joinToString(","),
        graphicBands.joinToString(";") { it.toStorageString() },
        parametricBands.joinToString(";") { it.toStorageString() },
    ).joinToString("|")

    companion object {
        fun fromStorageString(s: String): DspState {
            val parts = s.split('|')
            // With no head section, splitting "" gives one empty field, so every head value takes
            // its default.
            val head = (parts.getOrNull(0) ?: "").split(',')
            // toBooleanStrictOrNull accepts only exact "true" or "false". An ordinal outside
            // EqMode.entries falls back to GRAPHIC.
            return DspState(
                globalEnabled = head.getOrNull(0)?.toBooleanStrictOrNull() ?: false,
                preampDb = head.getOrNull(1)?.toFloatOrNull() ?: 0f,
                preampEnabled = head.getOrNull(2)?.toBooleanStrictOrNull() ?: false,
                eqEnabled = head.getOrNull(3)?.toBooleanStrictOrNull() ?: false,
                eqMode = EqMode.entries.getOrNull(head.getOrNull(4)?.toIntOrNull() ?: EqMode.GRAPHIC.ordinal) ?: EqMode.GRAPHIC,
                bitPerfect = head.getOrNull(5)?.toBooleanStrictOrNull() ?: true,
                replayGainEnabled = head.getOrNull(6)?.toBooleanStrictOrNull() ?: false,
                crossfeedEnabled = head.getOrNull(7)?.toBooleanStrictOrNull() ?: false,
                widenerEnabled = head.getOrNull(8)?.toBooleanStrictOrNull() ?: false,
                monoMakerEnabled = head.getOrNull(9)?.toBooleanStrictOrNull() ?: false,
                balanceEnabled = head.getOrNull(10)?.toBooleanStrictOrNull() ?: false,
                limiterEnabled = head.getOrNull(11)?.toBooleanStrictOrNull() ?: false,
                graphicBands = parseBands(parts.getOrNull(1), defaultGraphicBands()),
                parametricBands = parseBands(parts.getOrNull(2), defaultParametricBands()),
            )
        }

        // Лишние полосы сверх числа полос по умолчанию отбрасываются.
        private fun parseBands(raw: String?, defaults: List<EqBand>): List<EqBand> {
            // A missing section means defaults. A present but shorter list is kept as it is, not
            // padded with defaults.
            if (raw == null) return defaults
            val parsed = raw.split(';').map(EqBand::fromStorageString)
            // For example, 12 stored graphic entries keep the first 10.
            return if (parsed.size <= defaults.size) parsed else parsed.take(defaults.size)
        }
    }
}
