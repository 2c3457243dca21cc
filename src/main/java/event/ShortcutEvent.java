package event;

import shortcut.ShortcutButton;
import shortcut.ShortcutState;

/**
 * EventBus event: a shortcut button or view changed state.
 */
public class ShortcutEvent {
    public final ShortcutButton button;
    public final ShortcutState state;

    public ShortcutEvent(ShortcutButton button, ShortcutState state) {
        this.button = button;
        this.state = state;
    }
}
