package ru.minevo.audioengine

/**
 * The class is sealed, so exhaustive when expressions break if a subtype is added. For example,
 * RateMismatchWarning(96000, 48000) means the device runs at 48000.
 */
sealed class AudioEngineEvent {
    /** Воспроизведение трека завершено (достигнут конец файла). */
    data object Completion : AudioEngineEvent()

    /** Gapless-переход на следующий трек. */
    data object GaplessTransition : AudioEngineEvent()

    /** Ошибка во время декодирования/воспроизведения. */
    data class Error(val message: String) : AudioEngineEvent()

    /** Поток вернул ICY-метаданные (название). */
    data class IcyMetadata(val title: String) : AudioEngineEvent()

    /**
     * Аудиоустройство работает на частоте, отличной от запрошенной.
     */
    data class RateMismatchWarning(val requestedRate: Int, val actualRate: Int) : AudioEngineEvent()

    /**
     * Предупреждение о воспроизведении DoP через Oboe.
     */
    data object OboeDopWarning : AudioEngineEvent()

    /**
     * Запрошенный режим DSD-воспроизведения оказался недостижим — движок
     * выбрал другой режим. [actual] — фактический режим, [reason] — причина.
     */
    data class DsdModeFallback(
        val requested: DsdMode,
        val actual: DsdMode,
        val reason: FallbackReason,
    ) : AudioEngineEvent()
}
