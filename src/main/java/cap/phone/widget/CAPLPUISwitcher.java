package cap.phone.widget;

import ui.UiState;

/**
 * The mode of the preview UI; null until a mode is switched on.
 */
public class CAPLPUISwitcher {
    public static UiState state;
}
