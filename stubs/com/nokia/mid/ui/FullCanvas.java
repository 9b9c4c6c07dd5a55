// Stand-in for the Nokia UI API's full-screen canvas, which no registry serves; only what this game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen, so the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Unlike Nokia's class, this stub defines none of its KEY_SOFTKEY constants.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
