package ru.minevo.core.model

/** What the player is doing, as the UI, the service and the widget read it. */
data class PlaybackState(
    val queue: List<Track> = emptyList(),
    val currentIndex: Int = -1,
    val currentTrack: Track? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    /** Played time of a live stream; null when not known. */
    val elapsedMs: Long? = null,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val shuffleEnabled: Boolean = false,
    val audioInfo: AudioInfo? = null,
    val audioOutputType: AudioOutputType = AudioOutputType.SPEAKER,
    val activeDeviceName: String? = null,
    val btOutputSampleRate: Int = 0,
    /** Result of the last USB backend setup, blank until it runs. */
    val backendSetup: String = "",
    val usbVolumeHardware: Boolean = false,
    val playerVolume: Float = 1f,
    val isCasting: Boolean = false,
    val castingDeviceName: String? = null,
    /** Stream title from a radio station's ICY metadata. */
    val icyTitle: String? = null,
    val sleepTimerState: SleepTimerState? = null,
    val sleepTimerRemainingMs: Long? = null,
    val error: String? = null,
    val userMessage: String? = null,
)
