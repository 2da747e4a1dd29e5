/*
 * Connects the activity to Hilt. componentManager() builds the ActivityComponentManager once, on
 * first use, and that manager supplies both the generated component and the
 * SavedStateHandleHolder. onCreate gives the holder this activity's creation extras, and onDestroy
 * clears it. ViewModels come from Hilt's activity factory, which wraps the default factory of
 * ComponentActivity.
 */
package ru.minevo;

import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * The base class Hilt generates for {@link MainActivity}, written by hand: its activity component, the saved-state
 * holder of its ViewModels and the Hilt ViewModel factory.
 */
public abstract class Hilt_MainActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;
  private SavedStateHandleHolder savedStateHandleHolder;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Calling componentManager() here also creates the manager if nothing has asked for it yet.
    savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
    // Extras are set only while the holder reports itself invalid; a valid holder keeps the extras
    // it already has.
    if (savedStateHandleHolder.isInvalid()) {
      savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The holder stays null when onCreate never reached the assignment above.
    if (savedStateHandleHolder != null) {
      savedStateHandleHolder.clear();
    }
  }

  @Override
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      // The volatile field and the second check inside the lock ensure that threads racing here
      // build only one manager.
      synchronized (this) {
        if (componentManager == null) {
          componentManager = new ActivityComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // The superclass factory is passed in as the delegate that Hilt's factory wraps.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
