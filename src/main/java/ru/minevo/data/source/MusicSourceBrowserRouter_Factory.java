/*
 * Builds a MusicSourceBrowserRouter from two browsers, a SafSourceBrowser and an SmbSourceBrowser.
 * create() stores a provider for each, and get() resolves them, SAF first, before newInstance
 * calls the constructor.
 */
package ru.minevo.data.source;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MusicSourceBrowserRouter_Factory implements Factory<MusicSourceBrowserRouter> {
  private final Provider<SafSourceBrowser> safProvider;

  private final Provider<SmbSourceBrowser> smbProvider;

  private MusicSourceBrowserRouter_Factory(Provider<SafSourceBrowser> safProvider,
      Provider<SmbSourceBrowser> smbProvider) {
    this.safProvider = safProvider;
    this.smbProvider = smbProvider;
  }

  @Override
  public MusicSourceBrowserRouter get() {
    // Both browsers are obtained on each call, so every new router gets the browsers the providers
    // currently return.
    return newInstance(safProvider.get(), smbProvider.get());
  }

  public static MusicSourceBrowserRouter_Factory create(Provider<SafSourceBrowser> safProvider,
      Provider<SmbSourceBrowser> smbProvider) {
    return new MusicSourceBrowserRouter_Factory(safProvider, smbProvider);
  }

  // The parameter order is SAF then SMB, and the constructor receives the two browsers unchanged
  // in that order.
  public static MusicSourceBrowserRouter newInstance(SafSourceBrowser saf, SmbSourceBrowser smb) {
    return new MusicSourceBrowserRouter(saf, smb);
  }
}
