package ru.minevo.audioengine

/** Reads back a DSP parameter [AudioEngine] sent to the engine stand-in (stubs/audio_engine), which no engine call reports. */
object EngineDsp {
    external fun param(engine: AudioEngine, id: Int): Float
}
