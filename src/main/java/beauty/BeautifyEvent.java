package beauty;

/**
 * Face beautify state: on or off, and the scene mode. BeautifyManager posts it on every change.
 */
public class BeautifyEvent {

    private boolean enabled;
    private BeautifyMode mode = BeautifyMode.None;

    public boolean isEnabled() {
        return enabled;
    }

    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    public BeautifyMode getMode() {
        return mode;
    }

    void setMode(BeautifyMode mode) {
        this.mode = mode;
    }
}
