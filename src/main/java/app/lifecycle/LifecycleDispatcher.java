/*
 * Forwards start, stop and destroy callbacks to every registered Glide Target. Targets sit in a
 * weak-keyed set, so the dispatcher does not keep them reachable. Each callback loops over a
 * snapshot list, so targets may add or remove themselves while being notified.
 */
package app.lifecycle;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class LifecycleDispatcher implements LifecycleListener {
  public final Set<Target<?>> listeners =
      Collections.newSetFromMap(new WeakHashMap<>());

  @Override
  public void onStart() {
    // Loops over the list from Util.getSnapshot, not the live set, so callbacks are not iterating
    // the WeakHashMap itself.
    for (Target<?> lifecycleListener : Util.getSnapshot(listeners)) {
      lifecycleListener.onStart();
    }
  }

  @Override
  public void onDestroy() {
    for (Target<?> lifecycleListener : Util.getSnapshot(listeners)) {
      lifecycleListener.onDestroy();
    }
  }

  @Override
  public void onStop() {
    for (Target<?> lifecycleListener : Util.getSnapshot(listeners)) {
      lifecycleListener.onStop();
    }
  }

  public void clear() {
    listeners.clear();
  }

  /**
   * Hands out the Util.getSnapshot list, the same kind the callbacks loop over, not the live weak
   * set.
   */
  public List<Target<?>> getListeners() {
    return Util.getSnapshot(listeners);
  }

  public void addListener(Target<?> listener) {
    listeners.add(listener);
  }

  public void removeListener(Target<?> listener) {
    listeners.remove(listener);
  }
}
