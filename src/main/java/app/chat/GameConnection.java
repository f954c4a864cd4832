/*
 * Session contract the screens call. Being a Runnable, an implementation can be handed to a
 * Thread; start, stop and shutdown control its life and isStopped reports it.
 */
package app.chat;

/**
 * The game-server session as the screens use it; app.http.HttpSession implements it.
 */
public interface GameConnection extends Runnable {

    void queue(String message);

    void clearBuffer();

    void start();

    void stop();

    void shutdown();

    boolean isStopped();

    String getElapsedText();

    long getTotalBytes();

    long getBaseBytes();
}
