/*
 * Stand-in for a phone maker's full-screen Canvas helper, which no registry serves.
 * It only turns full-screen mode on; GameCanvas uses nothing else but what Canvas has.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected FullCn() {
        setFullScreenMode(true);
    }
}
