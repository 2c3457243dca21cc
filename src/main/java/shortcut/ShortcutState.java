package shortcut;

/**
 * State carried by a ShortcutEvent.
 */
public enum ShortcutState {
    v_selected, v_unselected, v_pressed, v_clicked;

    public boolean isActive() {
        return this == v_selected;
    }
}
