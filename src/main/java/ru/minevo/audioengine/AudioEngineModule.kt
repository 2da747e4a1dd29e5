/*
 * Provides one shared AudioEngine, built by AudioEngine.create(), for injection.
 */
package ru.minevo.audioengine

import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
object AudioEngineModule {

    @Provides
    @Singleton
    fun provideAudioEngine(): AudioEngine = AudioEngine.create()
}
