/*
 * Supplies the AudioEngine from AudioEngineModule.INSTANCE and rejects a null result; one shared
 * factory object serves every caller.
 */
package ru.minevo.audioengine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AudioEngineModule_ProvideAudioEngineFactory implements Factory<AudioEngine> {
  @Override
  public AudioEngine get() {
    return provideAudioEngine();
  }

  public static AudioEngineModule_ProvideAudioEngineFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AudioEngine provideAudioEngine() {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // get() never hands out null.
    return Preconditions.checkNotNullFromProvides(AudioEngineModule.INSTANCE.provideAudioEngine());
  }

  private static final class InstanceHolder {
    static final AudioEngineModule_ProvideAudioEngineFactory INSTANCE = new AudioEngineModule_ProvideAudioEngineFactory();
  }
}
