/*
 * Enum singleton that tracks whether long exposure is selected (active) and whether it is running,
 * and announces run changes on the default EventBus. A mode-select event from the bus either
 * starts one of the two modes or resets everything. resumeExposure then posts LONG_EXPOSURE_START
 * on every call while active. pauseExposure posts LONG_EXPOSURE_STOP only when a run was in
 * progress. register must be called before mode events can arrive.
 */
package app.exposure;

import org.greenrobot.eventbus.ThreadMode;

import bus.EventBusHelper;
import app.event.ExposureEvent;
import app.mode.ModeEvents;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public enum LongExposureController {
  Instance;

  private ExposureState state = ExposureState.Instance;
  private boolean active;
  private boolean running;

  /**
   * Clears both flags without posting a stop event, even if a run was in progress.
   */
  public void reset() {
    active = false;
    running = false;
    state.setMode(ExposureMode.None);
  }

  public void start(ExposureMode mode) {
    state.setMode(mode);
    active = true;
  }

  /**
   * Does nothing unless a mode was started; repeated calls while already running post the start
   * event again.
   */
  public void resumeExposure() {
    if (active) {
      running = true;
      EventBus.getDefault().post(ExposureEvent.LONG_EXPOSURE_START);
    }

  }

  public void pauseExposure() {
    if (running) {
      running = false;
      EventBus.getDefault().post(ExposureEvent.LONG_EXPOSURE_STOP);
    }
  }

  /**
   * Delivered on a background thread; every event other than the two long-exposure selections
   * resets the controller.
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onMessageEvent(ModeEvents.ModeSelectEvent e) {
    if (e == ModeEvents.ModeSelectEvent.LongExposure_lighten) {
      start(ExposureMode.Lighten);
    } else if (e == ModeEvents.ModeSelectEvent.LongExposure_overlay) {
      start(ExposureMode.Overlay);
    } else {
      reset();
    }
  }

  public ExposureMode getMode() {
    return state.getMode();
  }

  public void register() {
    EventBusHelper.register(this);
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isSupported() {
    return state.isSupported();
  }

  public void unregister() {
    EventBusHelper.unregister(this);
  }
}
