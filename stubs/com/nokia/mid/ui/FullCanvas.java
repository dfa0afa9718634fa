/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no
 * registry serves: a MIDP Canvas that puts itself in full-screen mode, so the
 * game draws on the whole screen of the phone (here, MicroEmulator).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
