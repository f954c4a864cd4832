/*
 * Splits one protocol message of the form "cmd&key=value&..." into a leading command number and a
 * key table, and carries such text over HTTP. connect opens the URL, send posts the UTF-8 body and
 * readString reads the reply back. The static parse, split and parseInt are shared by HttpUtil and
 * RecordCodec, so a change here changes how every reply and stored setting is read.
 */
package app.chat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One protocol message, "cmd&key=value&key=value", and the HTTP exchange that carries it.
 */
public final class Message {

    private final String text;

    private final int command;

    /**
     * Filled once by the constructor; a repeated key keeps its last value.
     */
    private final Hashtable values = new Hashtable();

    public Message(String text) {
        this.text = text;
        this.command = parse(text, values);
    }

    /**
     * Puts the key=value pairs of one message into the table and returns its leading number,
     * or -1 when it has none.
     */
    public static final int parse(String text, Hashtable into) {
        // A value cannot contain '&', since every '&' starts a new part, but it may contain '=',
        // because only the first '=' splits. For example "19&room=0&name=a=b" gives cmd 19, room
        // "0" and name "a=b".
        Vector parts = split(text, '&');
        int cmd = -1;
        for (int i = 0; i < parts.size(); i++) {
            String part = (String) parts.elementAt(i);
            int eq = part.indexOf('=');
            if (eq > 0) {
                into.put(part.substring(0, eq), part.substring(eq + 1));
            } else if (i == 0) {
                cmd = parseInt(part.trim(), -1);
            }
        }
        return cmd;
    }

    public final String getText() {
        return text;
    }

    public final int getCommand() {
        return command;
    }

    public final int getType() {
        return command;
    }

    /**
     * The value under key, or null when the message has none.
     */
    public final String getValue(String key) {
        return (String) values.get(key);
    }

    public final String getString(String key) {
        return getValue(key);
    }

    public final String getParam(String key) {
        return getValue(key);
    }

    public final int getInt(String key) {
        // A missing or non-numeric value gives 0.
        return parseInt(getValue(key));
    }

    public static final int parseInt(String value) {
        return parseInt(value, 0);
    }

    public static final int parseInt(String value, int fallback) {
        try {
            // A null value throws inside the try and so also returns fallback; " 42 " is trimmed
            // and read as 42.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Splits on the separator; an empty or null text gives no parts.
     */
    public static final Vector split(String text, char separator) {
        Vector parts = new Vector();
        if (text == null || text.length() == 0) {
            return parts;
        }
        int start = 0;
        int end;
        // Empty parts are kept: "a&&b" gives a, "", b, and a trailing separator adds a final "".
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    public static final HttpConnection connect(String path, String host) throws IOException {
        return (HttpConnection) Connector.open("http://" + host + path);
    }

    /**
     * Posts the text in UTF-8 and returns the open stream; the caller closes it.
     */
    public static final OutputStream send(HttpConnection connection, String text) throws IOException {
        // Content-Length counts the UTF-8 bytes, not the characters, so each Chinese character
        // adds three.
        byte[] body = text.getBytes("UTF-8");
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length", String.valueOf(body.length));
        OutputStream out = connection.openOutputStream();
        out.write(body);
        out.flush();
        return out;
    }

    /**
     * Reads length bytes, or to the end when length is -1, as UTF-8.
     */
    public static final String readString(DataInputStream input, long length) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // Stops at whichever comes first, length bytes or end of stream, so a short body returns
        // what arrived. The bytes are decoded together at the end so that a multi-byte character
        // is never split.
        while ((length < 0 || bytes.size() < length) && (b = input.read()) != -1) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }
}
