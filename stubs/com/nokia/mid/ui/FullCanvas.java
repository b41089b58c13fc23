package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
 * whole screen. It goes on the emulator's classpath, not into the game JAR.
 */
public abstract class FullCanvas extends Canvas
{
    /**
     * Commands are still accepted here, unlike Nokia's FullCanvas, which rejects them.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
