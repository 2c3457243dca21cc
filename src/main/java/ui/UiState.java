package ui;

/**
 * The mode the preview UI is switched to.
 */
public enum UiState {
    TRACKING
}
