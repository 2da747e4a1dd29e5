package ru.minevo;

/** Build-time constants of the app (the Android build would generate this class). */
public final class BuildConfig {
  /** Default wait, in ms, between opening a USB DAC and starting the stream on it. */
  public static final int DEFAULT_USB_DAC_ESTABLISH_DELAY_MS = 150;

  private BuildConfig() {}
}
