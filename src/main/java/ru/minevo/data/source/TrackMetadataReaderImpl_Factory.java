/*
 * Builds a TrackMetadataReaderImpl from a Context and a MusicSourceBrowser. create() stores both
 * providers, and get() resolves them on each call and passes them to newInstance, which calls the
 * constructor.
 */
package ru.minevo.data.source;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.MusicSourceBrowser;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TrackMetadataReaderImpl_Factory implements Factory<TrackMetadataReaderImpl> {
  private final Provider<Context> contextProvider;

  // Typed as the core MusicSourceBrowser interface, not SafSourceBrowser or SmbSourceBrowser, so
  // the implementation the reader uses is decided by what this provider is bound to.
  private final Provider<MusicSourceBrowser> browserProvider;

  private TrackMetadataReaderImpl_Factory(Provider<Context> contextProvider,
      Provider<MusicSourceBrowser> browserProvider) {
    this.contextProvider = contextProvider;
    this.browserProvider = browserProvider;
  }

  @Override
  public TrackMetadataReaderImpl get() {
    return newInstance(contextProvider.get(), browserProvider.get());
  }

  public static TrackMetadataReaderImpl_Factory create(Provider<Context> contextProvider,
      Provider<MusicSourceBrowser> browserProvider) {
    return new TrackMetadataReaderImpl_Factory(contextProvider, browserProvider);
  }

  // Any MusicSourceBrowser implementation can be passed here, together with a plain Context.
  public static TrackMetadataReaderImpl newInstance(Context context, MusicSourceBrowser browser) {
    return new TrackMetadataReaderImpl(context, browser);
  }
}
