/*
 * Reaches the game server over HTTP and gathers key=value pairs, all by handing off to Message.
 * openConnection builds the address from RoomConfig, send posts a body and readAll reads the
 * reply. add merges the pairs of one '|'-separated part into a table that get then reads.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import app.chat.Message;
import app.chat.RoomConfig;

/**
 * The game server's HTTP exchange, and key=value pairs gathered over several '|' parts.
 */
public final class HttpUtil {

    /**
     * Shared by every add call, so a key seen in a later part replaces its earlier value.
     */
    private final Hashtable values = new Hashtable();

    public static final HttpConnection openConnection() throws IOException {
        return Message.connect(RoomConfig.servletPath, RoomConfig.serverUrl + RoomConfig.portSuffix);
    }

    public static final OutputStream send(HttpConnection connection, String text) throws IOException {
        return Message.send(connection, text);
    }

    public static final String readAll(DataInputStream input, long length) throws IOException {
        return Message.readString(input, length);
    }

    public final void add(String part) {
        Message.parse(part, values);
    }

    public final String get(String key) {
        return (String) values.get(key);
    }
}
