package app.callback;

/**
 * Answer of the privacy dialog: the user accepted or declined the terms.
 */
public interface PrivacyCallback {
    void onAccepted();

    void onDeclined();
}
