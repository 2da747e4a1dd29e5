package ru.minevo.playback

import ru.minevo.audioengine.AudioEngine

/** Transition body: starts playback on the lease. */
internal suspend fun AudioEngine.TransitionLease.playAtNewBtRate() {
    // The body only calls play; no rate is changed here.
    play()
}
