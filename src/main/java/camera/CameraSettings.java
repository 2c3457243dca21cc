/*
 * One shared instance of plain fields with getters and setters. Nothing here saves or loads them;
 * the second-level camera list writes them as the user picks.
 */
package camera;

/**
 * Camera options chosen in the settings pages, held for the running app.
 */
public class CameraSettings {
    public static final CameraSettings instance = new CameraSettings();

    public boolean autoConnect;
    /**
     * Holds a value from the capture type array, not a row position.
     */
    public int captureMode;
    /**
     * Row position in the transition list, which is also the row's value there.
     */
    public int transitionIndex;
    public int selectedOption;
    public int effectIndex;

    public static CameraSettings getInstance() {
        return instance;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public void setCaptureMode(int captureMode) {
        this.captureMode = captureMode;
    }

    public int getTransitionIndex() {
        return transitionIndex;
    }

    public void setTransitionIndex(int transitionIndex) {
        this.transitionIndex = transitionIndex;
    }

    public int getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }

    /**
     * Index of the colour effect of the preview; 0 is none.
     */
    public int getEffectIndex() {
        return effectIndex;
    }

    public void setEffectIndex(int effectIndex) {
        this.effectIndex = effectIndex;
    }
}
