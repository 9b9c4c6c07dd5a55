import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CWMidlet once per test JVM in MicroEmulator's headless host, with the JAD's properties and
 * RMS in memory, and drives it through the program's own entry points.
 */
public class HeadlessGame {
	static CWMidlet midlet;
	static boolean sawSplash;
	static List firstMenu;

	static CWMidlet start() throws Exception {
		// Later calls return the running MIDlet, so the emulator starts only once per JVM.
		if (midlet != null)
			return midlet;
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "crossword.jad", "CWMidlet"});
		midlet = (CWMidlet) MIDletBridge.getCurrentMIDlet();
		// Waits up to 20 seconds for the first List, noting whether the splash canvas appeared on
		// the way.
		long end = System.currentTimeMillis() + 20000;
		while (!(current() instanceof List)) {
			if (current() instanceof SplashCanvas)
				sawSplash = true;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no main menu, showing " + current());
			Thread.sleep(20);
		}
		firstMenu = (List) current();
		return midlet;
	}

	/** Waits until the emulator's event queue has shown what the program set as current. */
	static void sync() {
		for (int pass = 0; pass < 2; pass++) {
			final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
			midlet.mDisplay.callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			try {
				// On timeout the wait just ends, so a stalled queue gives no error of its own.
				done.await(5, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}

	static Displayable current() {
		return midlet.mDisplay == null ? null : midlet.mDisplay.getCurrent();
	}

	/** Forgets stored progress and reads the packaged settings again, then shows the main menu. */
	static void reset() throws Exception {
		if (midlet.mCanvas != null)
			midlet.mCanvas.stopTicker();
		try {
			// The store may not exist yet, so a failed delete is ignored.
			RecordStore.deleteRecordStore("CWORDS");
		} catch (Exception e) {
		}
		Crossword.highContrast = false;
		Crossword.checkMode = false;
		Crossword.needsRedraw = true;
		midlet.mPaused = false;
		midlet.mOnPauseMenu = false;
		midlet.loadSettingsAndScore();
		midlet.displayMainMenu(false);
		sync();
	}

	static List list() {
		return (List) current();
	}

	static String[] rows() {
		return rows(list());
	}

	static String[] rows(List list) {
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = list.getString(i);
		return rows;
	}

	/** Selects the row of the current list and presses OK, the way the phone sends it. */
	static void ok(int row) {
		List list = list();
		// Selecting the row and then calling commandAction directly skips key events.
		list.setSelectedIndex(row, true);
		midlet.commandAction(midlet.mOkCmd, list);
		settle();
	}

	static void ok(String row) {
		int i = java.util.Arrays.asList(rows()).indexOf(row);
		if (i < 0)
			throw new AssertionError(row + " not in " + java.util.Arrays.toString(rows()));
		ok(i);
	}

	static void back() {
		midlet.commandAction(midlet.mBackCmd, current());
		settle();
	}

	/** Chooses a packaged puzzle from the main menu's puzzle list. */
	static Crossword openPuzzle(int index) {
		ok("Puzzles");
		ok(index);
		return midlet.mCanvas.game;
	}

	/** Stops the canvas ticker once it has finished loading, and steps it once from the test. */
	static void settle() {
		sync();
		CrosswordCanvas canvas = midlet.mCanvas;
		if (canvas == null || current() != canvas)
			return;
		// Stopping the ticker lets tests step the canvas only through run().
		canvas.stopTicker();
		try {
			// lets a tick already under way reach its loading flag
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds for loading to finish, then steps the canvas anyway.
		while (Crossword.loading && System.currentTimeMillis() < end)
			Thread.yield();
		canvas.run();
	}

	static void key(int keyCode) {
		midlet.mCanvas.keyPressed(keyCode);
	}

	static void press(char digit, int times) {
		for (int i = 0; i < times; i++)
			key(digit);
	}

	/**
	 * The index is the digit. Keys 0 and 1 hold no letters.
	 */
	private static final String[] KEYPAD = {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

	/** Taps the digit key that holds the letter as often as multi-tap needs. */
	static void type(char letter) {
		// A character on no key, such as a lowercase letter, presses nothing.
		for (int d = 2; d < KEYPAD.length; d++) {
			int i = KEYPAD[d].indexOf(letter);
			if (i >= 0)
				press((char) ('0' + d), i + 1);
		}
	}

	static int action(int gameAction) {
		return midlet.mCanvas.getKeyCode(gameAction);
	}

	/** The right soft key, then the tick that turns it into the pause menu. */
	static void pause() {
		key(-7);
		midlet.mCanvas.run();
		sync();
	}

	static int letter(char c) {
		// A letter's code is its index in the game's alphabet, or -1 when it is absent.
		return midlet.mCanvas.game.alphabet.indexOf(c);
	}

	/**
	 * Record ids start at 1, and record 1 holds the settings.
	 */
	static String record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("CWORDS", false);
		try {
			return new String(rs.getRecord(id));
		} finally {
			rs.closeRecordStore();
		}
	}

	protected HeadlessGame() {
	}
}
