package ru.minevo.core.model

data class Dsd32Override(
    /** true = 32-bit (S2) output, false = 16-bit (S1). */
    val dsd32: Boolean = true,
    /**
     * DoP packing as a plain int.
     * 0 = LE_MSB_FIRST (LE, MSB first).
     * 1 = LSB_FIRST (LE, LSB first).
     * 2 = BE_MSB_FIRST (BE, MSB first).
     * 3 = BE_LSB_FIRST (BE, LSB first).
     */
    val packing: Int = Packing.LE_MSB_FIRST,
) {
    /** Saves packing as a decimal int in the second CSV slot: "dsd32,packing". */
    fun toStorageString(): String = "$dsd32,$packing"

    /**
     * Parses the current form ("dsd32,packing"), a legacy four-field form whose third field is a
     * bit-reverse flag, or any other shape using only the first field ("dsd32").
     */
    companion object {
        fun fromStorageString(s: String): Dsd32Override {
            val p = s.split(',')
            // A missing first field, or one other than exactly "true" or "false", defaults to
            // true.
            val dsd32 = p.getOrNull(0)?.toBooleanStrictOrNull() ?: true
            // Current form: a non-numeric packing or one outside 0..3 becomes LE_MSB_FIRST, e.g.
            // "true,7" gives (true, 0).
            if (p.size == 2) {
                val packing = p[1].toIntOrNull()?.let {
                    if (it in Packing.validRange) it else Packing.LE_MSB_FIRST
                } ?: Packing.LE_MSB_FIRST
                return Dsd32Override(dsd32, packing)
            }
            // Legacy form: only a third field of exactly "true" selects LSB_FIRST; fields two and
            // four are ignored.
            if (p.size == 4) {
                val bitReverse = p.getOrNull(2)?.toBooleanStrictOrNull() ?: false
                val packing = if (bitReverse) Packing.LSB_FIRST else Packing.LE_MSB_FIRST
                return Dsd32Override(dsd32, packing)
            }
            return Dsd32Override(dsd32, Packing.LE_MSB_FIRST)
        }
    }

    object Packing {
        const val LE_MSB_FIRST = 0
        const val LSB_FIRST = 1
        const val BE_MSB_FIRST = 2
        const val BE_LSB_FIRST = 3
        val validRange = 0..3
    }
}
