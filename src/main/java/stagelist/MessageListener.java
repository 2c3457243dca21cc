package stagelist;

/**
 * Receives the messages of a settings list page.
 */
public interface MessageListener {
    void onMessage(int status, int param1, int param2);
}
