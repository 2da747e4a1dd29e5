/*
 * Builds DlnaViewModel instances for Dagger. create stores the repository provider, and each get()
 * resolves it once and passes the result to newInstance, which calls the constructor.
 */
package ru.minevo.ui.dlna;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.DlnaRepository;

public final class DlnaViewModel_Factory implements Factory<DlnaViewModel> {
  private final Provider<DlnaRepository> repositoryProvider;

  private DlnaViewModel_Factory(Provider<DlnaRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DlnaViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static DlnaViewModel_Factory create(Provider<DlnaRepository> repositoryProvider) {
    return new DlnaViewModel_Factory(repositoryProvider);
  }

  /**
   * Direct construction path for callers that already hold a DlnaRepository.
   */
  public static DlnaViewModel newInstance(DlnaRepository repository) {
    return new DlnaViewModel(repository);
  }
}
