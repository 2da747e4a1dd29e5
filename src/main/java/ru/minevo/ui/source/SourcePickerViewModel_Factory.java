/*
 * Builds SourcePickerViewModel objects for Dagger from three providers, one per constructor
 * argument. create() only stores the providers, so nothing is resolved until get(); the private
 * constructor leaves create() as the only way in. Each get() yields a new view model, even when
 * the providers hand back shared objects.
 */
package ru.minevo.ui.source;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.core.repository.MusicSourceRepository;

public final class SourcePickerViewModel_Factory implements Factory<SourcePickerViewModel> {
  private final Provider<MusicSourceRepository> repositoryProvider;

  private final Provider<AudioSettingsRepository> audioSettingsProvider;

  private final Provider<Application> appProvider;

  private SourcePickerViewModel_Factory(Provider<MusicSourceRepository> repositoryProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider, Provider<Application> appProvider) {
    this.repositoryProvider = repositoryProvider;
    this.audioSettingsProvider = audioSettingsProvider;
    this.appProvider = appProvider;
  }

  @Override
  public SourcePickerViewModel get() {
    // Providers are read in constructor order, repository first and application last; if one
    // throws, no view model is built.
    return newInstance(repositoryProvider.get(), audioSettingsProvider.get(), appProvider.get());
  }

  public static SourcePickerViewModel_Factory create(Provider<MusicSourceRepository> repositoryProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider, Provider<Application> appProvider) {
    return new SourcePickerViewModel_Factory(repositoryProvider, audioSettingsProvider, appProvider);
  }

  public static SourcePickerViewModel newInstance(MusicSourceRepository repository,
      AudioSettingsRepository audioSettings, Application app) {
    return new SourcePickerViewModel(repository, audioSettings, app);
  }
}
