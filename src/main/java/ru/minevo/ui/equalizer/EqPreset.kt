/*
 * A named set of band gains; equals and hashCode compare gains by content, not array identity.
 */
package ru.minevo.ui.equalizer

/** UI-модель пресета эквалайзера. */
data class EqPreset(val name: String, val gains: FloatArray) {
    override fun equals(other: Any?) = other is EqPreset && name == other.name && gains.contentEquals(other.gains)
    override fun hashCode() = 31 * name.hashCode() + gains.contentHashCode()
}
