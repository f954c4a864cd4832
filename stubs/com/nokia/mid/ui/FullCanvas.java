/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain
 * MIDP 2.0 Canvas in full-screen mode, so the client's canvases run in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this class declares no soft-key constants such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
