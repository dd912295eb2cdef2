/*
 * Supplies the saved-state handles view model for one store owner on demand; the controller wraps
 * it in a Kotlin lazy delegate, so invoke runs on first access and its result is cached.
 */
package androidx.lifecycle;

import functions.Function0;
import internal.Lambda;

final class HandlesProviderInitializer extends Lambda<SavedStateHandlesVM> implements Function0<SavedStateHandlesVM> {
   final ViewModelStoreOwner $viewModelStoreOwner;

   HandlesProviderInitializer(ViewModelStoreOwner viewModelStoreOwner) {
      super(0);
      this.$viewModelStoreOwner = viewModelStoreOwner;
   }

   @Override
   public final SavedStateHandlesVM invoke() {
      return SavedStateHandleSupport.getSavedStateHandlesVM(this.$viewModelStoreOwner);
   }
}
