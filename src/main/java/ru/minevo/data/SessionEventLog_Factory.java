/*
 * Returns a new SessionEventLog on each get() through its no-argument constructor, while create()
 * always hands back the one stateless factory kept in InstanceHolder.
 */
package ru.minevo.data;

import dagger.internal.Factory;

public final class SessionEventLog_Factory implements Factory<SessionEventLog> {
  @Override
  public SessionEventLog get() {
    return newInstance();
  }

  public static SessionEventLog_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SessionEventLog newInstance() {
    return new SessionEventLog();
  }

  private static final class InstanceHolder {
    static final SessionEventLog_Factory INSTANCE = new SessionEventLog_Factory();
  }
}
