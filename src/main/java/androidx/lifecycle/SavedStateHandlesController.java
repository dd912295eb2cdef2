/*
 * Saves and restores the state of every SavedStateHandle held by one view model, as a single
 * bundle that the saved-state registry stores under a fixed key. performRestore pulls that bundle
 * from the registry once. consumeRestoredStateForKey then hands out and removes one handle's
 * sub-bundle per key. saveState merges any sub-bundles nobody has claimed with each live handle's
 * current state. The handles view model is fetched lazily through the owner and cached by the
 * delegate.
 */
package androidx.lifecycle;

import android.os.BaseBundle;
import android.os.Bundle;

import java.util.Map;

import internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import savedstate.SavedStateRegistry;

public final class SavedStateHandlesController implements SavedStateRegistry.SavedStateProvider {
  private final SavedStateRegistry registry;
  private final Lazy handlesProvider$delegate;
  private Bundle savedState;
  private boolean restored;

  public SavedStateHandlesController(SavedStateRegistry savedStateRegistry, ViewModelStoreOwner viewModelStoreOwner) {
    Intrinsics.checkNotNullParameter(savedStateRegistry, "savedStateRegistry");
    Intrinsics.checkNotNullParameter(viewModelStoreOwner, "viewModelStoreOwner");
    this.registry = savedStateRegistry;
    this.handlesProvider$delegate = LazyKt.lazy(new HandlesProviderInitializer(viewModelStoreOwner));
  }

  @Override
  public Bundle saveState() {
    // Leftover restored entries are copied first, so a handle that has not asked for its state yet
    // keeps it across another save.
    Bundle bundle = new Bundle();
    Bundle savedState = this.savedState;
    if (savedState != null) {
      bundle.putAll(savedState);
    }

         for (Map.Entry<String, SavedStateHandle> entry : this.getHandlesProvider().getHandles().entrySet()) {
            String key = entry.getKey();
            Bundle provider = entry.getValue().savedStateProvider().saveState();

            // Handles that report Bundle.EMPTY get no entry, which keeps the saved bundle small.
            if (!Intrinsics.areEqual(provider, Bundle.EMPTY)) {
               bundle.putBundle(key, provider);
            }
         };

    // Clearing the flag means the next performRestore reads from the registry again.
    restored = false;
    return bundle;
  }

  public final Bundle consumeRestoredStateForKey(String key) {
    Intrinsics.checkNotNullParameter(key, "key");
    this.performRestore();
    // Restores first, so the first call on a fresh controller already sees the registry's bundle;
    // asking for the same key twice returns null the second time because the entry is removed.
    Bundle result = this.savedState != null ? this.savedState.getBundle(key) : null;
    if (this.savedState != null) {
      this.savedState.remove(key);
    }

    BaseBundle remaining = this.savedState;
    // Once every key has been claimed the bundle is dropped, so saveState then writes only the
    // live handles.
    if (remaining != null && remaining.isEmpty()) {
      this.savedState = null;
    }

    return result;
  }

  public final void performRestore() {
    if (!this.restored) {
      // The registry gives this bundle out once, so the flag keeps later calls from replacing the
      // state read the first time.
      this.savedState = this.registry.consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider");
      this.restored = true;
      // Forces the lazy delegate so the handles view model exists as soon as restore has run.
      this.getHandlesProvider();
    }
  }

  private final SavedStateHandlesVM getHandlesProvider() {
    return (SavedStateHandlesVM)this.handlesProvider$delegate.getValue();
  }
}
