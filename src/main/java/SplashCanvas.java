/*
 * Shows the startup sequence as a state machine: state 0 draws the logo on white, 1 the splash
 * image centred on black, 2 the splash with a lettered loading bar, and 3 hands over to the main
 * menu. Each call to run counts down and may move the state on. startTicker passes this Runnable
 * to a PeriodicTask and stopTicker ends it. Moving from 1 to 2 starts loadCanvas, and state 2
 * waits until Crossword.loading is false.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {
	private PeriodicTask ticker;
	// Ball positions relative to the logo size, in 1/256ths
	private static final int[][] ballPositions = {{19, 24}, {105, 82}, {200, 82}, {240, 32}};
	public int state;
	public int countdown;
	/**
	 * When set, state 0 stops repainting on each run while the countdown still runs.
	 */
	public boolean holdSplash;
	public KujuMidlet midlet;

	public Image splashImage;
	public Image logoImage;
	public int logoY;
	public int logoX;
	public int[] ballY;
	public int[] ballX;

	public SplashCanvas(KujuMidlet midlet) {
		initImages();
		this.midlet = midlet;
	}

	public final void initImages() {
		try {
			logoImage = Image.createImage("/res/kujulogo.png");
			Image.createImage("/res/kujuball.png");
			splashImage = Image.createImage("/res/splash.png");
		} catch (IOException e) {
			System.out.println(new StringBuffer().append("logoInit: ").append(e).toString());
			// A 1x1 fallback keeps the size arithmetic below working when the logo cannot be
			// loaded.
			logoImage = Image.createImage(1, 1);
			Image.createImage(1, 1);
		}

		int width = logoImage.getWidth();
		int height = logoImage.getHeight();
		logoY = (getHeight() >> 1) - (height >> 1);
		logoX = (getWidth() >> 1) - (width >> 1);
		ballX = new int[4];
		ballY = new int[4];

		for (int i = 0; i < ballX.length; i++) {
			// Positions scale with the logo: for a logo 128 pixels wide, 105/256 gives x 52.
			ballX[i] = (width * ballPositions[i][0]) >> 8;
			ballY[i] = (height * ballPositions[i][1]) >> 8;
		}

		// Number of run calls the logo stays up, unless a key press ends it sooner.
		countdown = 50;
	}

	public final void drawLogo(Graphics graphics) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
		graphics.drawImage(logoImage, logoX, logoY, 20);
	}

	public final void releaseImages() {
		logoImage = null;
		ballX = null;
		ballY = null;
		System.gc();
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
		if (ticker != null) {
			if (state == 0) {
				drawLogo(graphics);
				return;
			}
			if (state == 1 || state == 2) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
				// Anchor 3 centres the image on the screen's midpoint.
				graphics.drawImage(splashImage, KujuMidlet.sScreenWidthHalf, KujuMidlet.sScreenHeightHalf, 3);
				if (state == 2) {
					drawLoadingBar(graphics);
					return;
				}
			}
		} else {
			// Before the ticker starts or after it stops, only a white screen is painted.
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
		}
	}

	private void drawLoadingBar(Graphics graphics) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int charWidth = font.stringWidth(" M ");
		// Boxes are capped at a sixth of the screen less 8 pixels; on a 176-pixel screen that is
		// 21.
		if (charWidth > KujuMidlet.sScreenWidth / 6 - 8) {
			charWidth = KujuMidlet.sScreenWidth / 6 - 8;
		}

		int boxHeight = font.getHeight() + 4;
		int textLength = KujuMidlet.getText(60).length();
		int startX = KujuMidlet.sScreenWidthHalf - (textLength * charWidth >> 1);
		int startY = KujuMidlet.sScreenHeightHalf - (boxHeight >> 1) + 2;
		graphics.setFont(font);

		for (int index = 0; index < textLength; index++) {
			String letter = new StringBuffer().append("").append(KujuMidlet.getText(60).charAt(index)).toString();
			// Shift binds looser than plus, so a 21-pixel box and a 7-pixel letter give (1 + 14)
			// >> 1 = 7 pixels of left padding.
			int pad = 1 + (charWidth - font.stringWidth(letter)) >> 1;
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(startX + (charWidth + 1) * index, startY, charWidth, boxHeight);
			graphics.setColor(0);
			graphics.drawRect(startX + (charWidth + 1) * index - 1, startY - 1, charWidth + 1, boxHeight + 1);
			graphics.drawString(letter, startX + pad + (charWidth + 1) * index, startY + 2, 20);
		}
	}

	public final void startTicker() {
		if (ticker == null) {
			ticker = new PeriodicTask(this, 50);
		}
	}

	public final void stopTicker() {
		if (ticker != null) {
			ticker.stop();
		}

		// Clearing the field makes paint fall back to white and lets startTicker create a new
		// task.
		ticker = null;
	}

	public final void run() {
		if (state == 3) {
			// The splash image is released and the ticker stopped before the menu is shown.
			splashImage = null;
			stopTicker();
			midlet.displayMainMenu(false);
			return;
		}

		if (state == 0) {
			if (--countdown <= 0) {
				// The state moves on before the logo is released, so state 0 is never painted
				// without it.
				state = 1;
				releaseImages();
				countdown = 30;
				repaint(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
				// serviceRepaints paints the new state at once instead of waiting for the next
				// tick.
				serviceRepaints();
				return;
			}

			if (!holdSplash) {
				repaint(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
				serviceRepaints();
				return;
			}
		} else if (state == 1) {
			if (--countdown <= 0) {
				state = 2;
				countdown = 10;
				repaint();
				// The splash and bar are painted before loadCanvas runs, so they are on screen
				// during loading.
				serviceRepaints();
				midlet.loadCanvas();
				return;
			}
		} else if (state == 2) {
			repaint(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
			// The bar stays at least 10 calls and then until Crossword.loading clears.
			if (--countdown <= 0 && !Crossword.loading) {
				state = 3;
			}
		}
	}

	public final void keyPressed(int keyCode) {
		if (state == 0) {
			// Zero makes the next run's decrement end the logo phase.
			countdown = 0;
		}
	}
}
