/*
 * Turns the host's lifecycle callbacks into events on a LifecycleRegistry that callers watch
 * through getLifecycle. Each dispatch posts a one-shot runnable at the front of the queue of the
 * handler made on the constructing thread. Before posting, it runs any still-pending runnable, so
 * events reach the registry in call order even when several arrive before the looper gets to them.
 * The handled flag lets a runnable fire from either path without delivering its event twice.
 */
package androidx.lifecycle;

import android.os.Handler;

public class LifecycleDispatcher {
   private DispatchRunnable pending;
   private final Handler handler;
   private final LifecycleRegistry registry;

   static class DispatchRunnable implements Runnable {
      private final LifecycleRegistry registry;
      final Lifecycle.Event event;
      /**
       * Set on first run so a runnable run early by dispatch does nothing when the handler reaches
       * it later.
       */
      private boolean handled;

      DispatchRunnable(LifecycleRegistry registry, Lifecycle.Event event) {
         this.handled = false;
         this.registry = registry;
         this.event = event;
      }

      @Override
      public void run() {
         if (!this.handled) {
            this.registry.handleLifecycleEvent(this.event);
            this.handled = true;
         }

      }
   }

   public LifecycleDispatcher(LifecycleOwner provider) {
      this.registry = new LifecycleRegistry(provider);
      this.handler = new Handler();
   }

   /**
    * Example: onDestroy calls this with ON_STOP and then ON_DESTROY; the second call runs the
    * ON_STOP runnable at once and marks it handled, so only ON_DESTROY is left for the handler to
    * deliver.
    */
   private void dispatch(Lifecycle.Event event) {
      if (this.pending != null) {
         this.pending.run();
      }

      this.pending = new DispatchRunnable(this.registry, event);
      this.handler.postAtFrontOfQueue(this.pending);
   }

   public void onDestroy() {
      this.dispatch(Lifecycle.Event.ON_STOP);
      this.dispatch(Lifecycle.Event.ON_DESTROY);
   }

   public Lifecycle getLifecycle() {
      return this.registry;
   }

   public void onStart() {
      this.dispatch(Lifecycle.Event.ON_START);
   }

   public void onCreate() {
      this.dispatch(Lifecycle.Event.ON_CREATE);
   }

   public void onPreSuperStart() {
      this.dispatch(Lifecycle.Event.ON_START);
   }
}
