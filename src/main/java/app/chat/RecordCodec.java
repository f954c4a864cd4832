/*
 * Converts record-store values between String and UTF-8 bytes, mapping null input and any encoding
 * failure to an empty value rather than throwing; parseInt reuses Message's rule, with 0 as the
 * fallback.
 */
package app.chat;

/**
 * Turns the settings record store's values into bytes and back (UTF-8).
 */
public final class RecordCodec {

    private RecordCodec() {
    }

    public static final byte[] encode(String value) {
        try {
            return (value == null ? "" : value).getBytes("UTF-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static final String decode(byte[] bytes) {
        try {
            return bytes == null ? "" : new String(bytes, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static final int parseInt(String value) {
        return Message.parseInt(value);
    }
}
