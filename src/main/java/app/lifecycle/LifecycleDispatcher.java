package app.lifecycle;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class LifecycleDispatcher implements LifecycleAware {
  /**
   * Listeners are held through a WeakHashMap, so a listener no longer referenced elsewhere drops
   * out without removeListener. Adding the same listener twice keeps one entry.
   */
  public final Set<tracked.TrackedItem<?>> listeners =
      Collections.newSetFromMap(new WeakHashMap<>());

  @Override
  public void onStart() {
    // Loops over the list from SetCopies.copyOf, not the live set, so callbacks are not iterating
    // the WeakHashMap itself.
    for (tracked.TrackedItem<?> lifecycleListener : collections.SetCopies.copyOf(listeners)) {
      lifecycleListener.onStart();
    }
  }

  @Override
  public void onDestroy() {
    for (tracked.TrackedItem<?> lifecycleListener : collections.SetCopies.copyOf(listeners)) {
      lifecycleListener.onDestroy();
    }
  }

  @Override
  public void onStop() {
    for (tracked.TrackedItem<?> lifecycleListener : collections.SetCopies.copyOf(listeners)) {
      lifecycleListener.onStop();
    }
  }

  public void clear() {
    listeners.clear();
  }

  public List<tracked.TrackedItem<?>> getListeners() {
    return collections.SetCopies.copyOf(listeners);
  }

  public void addListener(tracked.TrackedItem<?> listener) {
    listeners.add(listener);
  }

  public void removeListener(tracked.TrackedItem<?> listener) {
    listeners.remove(listener);
  }
}
