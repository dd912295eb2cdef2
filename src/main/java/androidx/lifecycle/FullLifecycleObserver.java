/*
 * Declares one callback per lifecycle event, each given the owner whose lifecycle moved, for
 * observers that handle all six.
 */
package androidx.lifecycle;

interface FullLifecycleObserver extends LifecycleObserver {
   void onCreate(LifecycleOwner owner);

   void onStart(LifecycleOwner owner);

   void onResume(LifecycleOwner owner);

   void onPause(LifecycleOwner owner);

   void onStop(LifecycleOwner owner);

   void onDestroy(LifecycleOwner owner);
}
