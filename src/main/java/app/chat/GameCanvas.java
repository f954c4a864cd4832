/*
 * Holds the screen size, a small system font and sound settings in static fields that every
 * subclass canvas reads, and offers static helpers for the connection, images and tones. The
 * constructor fills the size and font, so they are valid only after some canvas has been built.
 * getConnection creates one HttpSession on first use and returns that same object to every later
 * caller, including MessageDispatcher. playSound first checks soundEnabled, which setSoundEnabled
 * toggles.
 */
package app.chat;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import app.http.HttpSession;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

abstract public class GameCanvas extends FullCanvas {
    public static Font font;
    public static int screenHeight;
    public static int screenWidth;
    public static GameConnection connection;
    static boolean initialized = false;
    public static boolean soundEnabled = true;

    /**
     * Each construction overwrites the shared static size and font, so all canvases see the values
     * of the canvas built most recently.
     */
    GameCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * The session is created lazily once and shared, so stopping it here stops it for every
     * caller.
     */
    public static final GameConnection getConnection() {//获取连接
        if (connection == null) {
            connection = new HttpSession();
        }
        return connection;
    }

    public static final void initialize() {//初始化
        try {
            if (isAvailable()) {
                if (!initialized) {

                    initialized = true;
                }
            }
        } catch (Exception ex) {
        }
    }

    public static final boolean isAvailable() {
        return true;
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded, so
     * callers must check before drawing.
     */
    public static final Image loadImage(String fileName) {
        Image img = null;
        try {
            img = Image.createImage(fileName);
        } catch (Exception ex) {
        }
        return img;
    }

    /**
     * soundIndex picks a row of soundNotes, 0 to 4; another index fails inside the try and is only
     * printed.
     */
    public static final void playSound(int soundIndex) {
        if (!soundEnabled) {
            return;
        }
        if (!initialized) {
            initialize();
        }
        // Nokia ringing tone data
        byte[][] soundNotes = {
                {2, 74, 58, 64, 4, 0, 17, 32, -54, -88, 55, 68, -110, -95, 120, 0, 0},
                {2, 74, 58, 64, 4, 0, 9, 36, -85, -28, 80, 0},
                {2, 74, 58, 64, 4, 0, 15, 34, -62, 112, -111, 47, 2, -80, 57, 0, 0},
                {2, 74, 58, 64, 4, 0, 65, 30, -62, -20,
                        53, 3, -112, -84, 105, -107, -53, -80, -84, 43, 23, -127, 88, 19, -127, 86, 32, -29, 43, -100,
                        -123, 100, -109, -127, 88, 23, -123, 82, -16, 43, 10, -59, -31, 92, -44, 14, 32, 0},
                {2, 74, 58, 64, 4, 0, 13, 30, -85, -58, 32, -78, 48, 0, 0}};
        try {
            // Type 1 is the Nokia tone format; play(1) plays the tune once.
            new Sound(soundNotes[soundIndex], 1).play(1);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public static final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }
}
