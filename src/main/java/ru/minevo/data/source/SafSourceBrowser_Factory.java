/*
 * Creates SafSourceBrowser instances from a Context. create() keeps the Context provider, and
 * get() resolves it and constructs the browser through newInstance.
 */
package ru.minevo.data.source;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SafSourceBrowser_Factory implements Factory<SafSourceBrowser> {
  private final Provider<Context> contextProvider;

  private SafSourceBrowser_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SafSourceBrowser get() {
    // Each call resolves the Context anew and returns a fresh browser.
    return newInstance(contextProvider.get());
  }

  public static SafSourceBrowser_Factory create(Provider<Context> contextProvider) {
    return new SafSourceBrowser_Factory(contextProvider);
  }

  public static SafSourceBrowser newInstance(Context context) {
    return new SafSourceBrowser(context);
  }
}
