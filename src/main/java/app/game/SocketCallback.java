package app.game;

/**
 * Receives a socket's events: open, each decoded message, an error and the close.
 */
public interface SocketCallback {
    void notifyOpen();

    void notifyMessage(String b64);

    void notifyError(String msg);

    void notifyClose();
}
