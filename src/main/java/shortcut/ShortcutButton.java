package shortcut;

/**
 * Buttons and views a ShortcutEvent is about.
 */
public enum ShortcutButton {
    BTN_SHOTCUT_GIMBAL, BTN_TK_QUIT, BTN_TK_FACE, BTN_TK_TARGET, VIEW_GIMBAL_CAPTURE1, VIEW_PREVIEW, VIEW_UI_SWITCHER
}
