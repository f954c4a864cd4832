/*
 * Shows a centred logo with a blinking caption and a continue prompt until any key or pointer
 * press calls stop, which hands control back through GameMidlet.refreshScreen. The first paint
 * starts a background thread that runs a short animation phase and then blinks the caption every
 * 300 ms until stopped.
 */
package app.chat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends GameCanvas
        implements Runnable {

    boolean stopped = false;
    Image logo;
    int frame = 0;
    boolean blink;
    Thread thread;


    protected final void pointerPressed(int x, int y) {
        stop();
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        if (logo != null)
            graphics.drawImage(logo, screenWidth / 2, (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0xE1, 0x00, 0x7D);
        if (blink) {
            graphics.drawString("    chatroom.example", screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(0xFF, 0x00, 0xFF);
        graphics.drawString("按任意键继续", screenWidth / 2, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);

        // Started lazily from paint so the animation begins once the canvas is actually drawn, and
        // never after stop.
        if (!stopped && (thread == null)) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stop() {
        // Both thread loops test stopped, so setting it ends them; the logo and thread references
        // are dropped as well.
        stopped = true;
        GameMidlet.refreshScreen();
        logo = null;
        thread = null;
    }

    public final void run() {
        // Runs screenWidth frames, each sleeping 2000/screenWidth ms with integer division, about
        // two seconds in total: at width 176 each sleep is 11 ms. blink is on for frames 0 to 14
        // of every 30.
        while (!stopped && (frame < screenWidth)) {
            try {
                blink = (frame % 30 >= 0) && (frame % 30 < 15);
                Thread.sleep(2000 / screenWidth);
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }
            frame++;
        }

        while (!stopped) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
            }
            blink = !blink;
            repaint();
            serviceRepaints();
        }

    }

    protected final void keyPressed(int keyCode) {
        stop();
    }


    public SplashCanvas() {
        logo = loadImage("/u/images/MainPic.png");
    }
}
