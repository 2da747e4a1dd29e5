package ru.minevo.audioengine

/**
 * Snapshot аудио-параметров, которые выдаёт native-движок.
 */
data class EngineAudioInfo(
    val sampleRate: Int,
    val bitDepth: Int,
    val channels: Int,
    val isFloat: Boolean,
    /**
     * Множитель частоты DSD-потока.
     * `0` для обычного PCM.
     */
    val dsdRate: Int = 0,
    /**
     * Действительный sample rate выходного потока.
     */
    val outputSampleRate: Int = 48_000,
)
