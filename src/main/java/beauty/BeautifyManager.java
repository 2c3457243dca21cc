package beauty;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the face beautify state and posts it (a BeautifyEvent) whenever it changes.
 */
public enum BeautifyManager {
    Instance;

    private final BeautifyEvent state = new BeautifyEvent();

    public BeautifyEvent getState() {
        return state;
    }

    public boolean isActive() {
        return state.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        state.setActive(enabled);
        EventBus.getDefault().post(state);
    }

    public void setMode(BeautifyMode mode) {
        state.setMode(mode);
        EventBus.getDefault().post(state);
    }
}
