/*
 * Runs a MIDlet's menu system on top of LCDUI: each display method builds a List or Form, attaches
 * commands with this object as listener, shows it and records which screen is up in currentMenu.
 * handleCommandAction routes every command by currentMenu, after turning the chosen row into a
 * fixed menu slot with mapSelectedIndex and the selectedFlags each menu builder fills in. Startup
 * settings come from JAD properties (pause method, clear key, screen size, image caching). Text
 * comes from a per-language .loc resource through getText, and puzzle data comes from the "CWORDS"
 * record store or the packaged cr.dat. Game, save and settings hooks such as initGame, resume,
 * loadGame and storeScoresAndSettings are empty here.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class KujuMidlet extends MIDlet implements CommandListener {
	/**
	 * Pause strategy; startApp and pauseApp only call resume or suspend when it is 3 or 4, and
	 * loadPauseMethod starts from this value.
	 */
	public static int sPauseMethod = 2;
	/**
	 * Default before any JAD lookup; loadClearKeyCode itself returns Integer.MAX_VALUE when the
	 * property is missing or not a number.
	 */
	public static int sClearKeyCode = Integer.MIN_VALUE;
	public static int sScreenWidth = 176;
	public static int sScreenHeight = 208;
	public static int sScreenWidthHalf = 88;
	public static int sScreenHeightHalf = 104;
	public static boolean sCacheImages = true;
	public SplashCanvas mSplashCanvas;
	public Display mDisplay;
	public RecordStore mRms;
	public long mCurrentTime;
	public Command mOkCmd;
	public Command mBackCmd;
	public Command mMainMenuCmd;
	public static boolean mSoundOn;
	public static boolean mShakesOn;
	public boolean mPaused;
	public boolean mOnPauseMenu;
	/**
	 * Screen codes written by the display methods: 0 main, 2 pause, 3 levels, 4 difficulty, 5 hi
	 * score, 6 help, 7 gameplay, 8 controls, 9 credits, 10 options, 11 load/save, 15 debug, 16
	 * game, 17 download, 18 options help, 19 blank; both command branches switch on it.
	 */
	public int currentMenu;
	/**
	 * True entries mark menu slots hidden from the current list, so mapSelectedIndex can skip
	 * them; clearSelectedFlags touches indices 0 to 9, so the array must hold at least ten
	 * entries.
	 */
	public boolean[] selectedFlags;
	public String mError;
	public String mDebugs[];
	/**
	 * Ring index into mDebugs that moves downward; it points at the slot the next addDebugString
	 * call fills.
	 */
	private int debugWriteIndex;
	public int selectedLevelId;
	public Vector levelList;
	public boolean pendingNewGame;
	public static String[] sStrings;
	public static Image[] sIconImages;
	/**
	 * Set when font size or theme changes; the next game start through the main menu or the levels
	 * menu clears it and sets Crossword.needsRedraw.
	 */
	private static boolean settingsChanged;

	public KujuMidlet() {
		levelList = null;
		pendingNewGame = false;

		String platform = System.getProperty("microedition.platform");
		System.out.println("Platform: " + platform);

		// Twenty debug slots, written from the last index downward.
		mDebugs = new String[20];
		debugWriteIndex = mDebugs.length - 1;

	}

	public void initGame() {
	}

	public void loadCanvas() {
	}

	public void destroyApp(boolean unconditional) {
		System.out.println("destroyApp() has been called");
		storeScoresAndSettings();
		notifyDestroyed();
	}

	public void startApp() {
		// initGame runs on every startApp, including when the platform restarts the MIDlet after
		// pauseApp.
		initGame();
		if (sPauseMethod == 3 || sPauseMethod == 4) {
			resume();
		}
	}

	public void pauseApp() {
		if (sPauseMethod == 3 || sPauseMethod == 4) {
			suspend();
		}
	}

	public void suspend() {
		try {
			if (mDisplay == null) {
				return;
			}
			// From the splash screen, the ticker is stopped and the main menu shown without
			// saving; any other Canvas leads to the pause menu; other screens are left as they
			// are.
			if (mDisplay.getCurrent() instanceof SplashCanvas) {
				mSplashCanvas.stopTicker();
				mSplashCanvas = null;
				System.gc();
				displayMainMenu(false);
			} else if (mDisplay.getCurrent() instanceof Canvas) {
				// The blank list switches the display away from the pause list; its own
				// commandAction call shows the pause list again, and the next line shows it once
				// more.
				displayPauseMenu();
				displayBlankMenu();
				displayPauseMenu();
			}
		} catch (Throwable throwable) {
			System.out.println((new StringBuffer()).append("error in suspend: ").append(throwable.toString())
					.toString());
		}
	}

	public void resume() {
	}

	public void displayGame(boolean doPlay) {
		currentMenu = 16;
	}

	private void startSelectedGame() {
		mPaused = false;
		displayGame(pendingNewGame);
		pendingNewGame = false;
	}

	public void endGame() {
		displayMainMenu(true);
	}

	/**
	 * Rows depend on mPaused: unpaused, the resume row is left out and slot 0 is flagged, so the
	 * first visible row maps to slot 1 (levels).
	 */
	public void displayMainMenu(boolean save) {
		if (mSplashCanvas != null) {
			mSplashCanvas.stopTicker();
			mSplashCanvas = null;
			System.gc();
		}
		List list = new List(getText(7), List.IMPLICIT);
		clearSelectedFlags();
		if (mPaused) {
			list.append(getText(2), sIconImages[1]);
		} else {
			selectedFlags[0] = true;
		}
		list.append(getText(8), sIconImages[0]);
		// Slots 2 and 4 have no row in this list, so the visible rows map to 1, 3, 5, 6 when
		// unpaused; for example, visible row 2 maps to 5 (help) and visible row 3 maps to 6
		// (exit).
		selectedFlags[2] = true;
		list.append(getText(1), sIconImages[4]);
		selectedFlags[4] = true;
		list.append(getText(11), sIconImages[3]);
		list.append(getText(12), sIconImages[9]);
		if (mError != null)
			list.append(mError, null);
		list.addCommand(mOkCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 0;
		if (save)
			storeScoresAndSettings();
	}

	public void displayNewGameMenu() {
		mPaused = false;
		displayGame(pendingNewGame);
		pendingNewGame = false;
	}

	/**
	 * Ten empty rows; with currentMenu at 19, the OK call below routes straight to
	 * displayPauseMenu.
	 */
	public void displayBlankMenu() {
		List list = new List(getText(7), List.IMPLICIT);
		for (int i = 0; i < 10; i++)
			list.append("", null);

		mDisplay.setCurrent(list);
		currentMenu = 19;
		commandAction(mOkCmd, null);
	}

	/**
	 * No slots are flagged, so each of the eight rows maps to its own index; none of them is
	 * handled, because the command switch has no case for menu 2.
	 */
	public void displayPauseMenu() {
		mPaused = true;
		mOnPauseMenu = true;
		List list = new List(getText(7), List.IMPLICIT);
		clearSelectedFlags();
		list.append(getText(2), sIconImages[1]);
		list.append(getText(4), sIconImages[9]);
		list.append(getText(49), sIconImages[3]);
		list.append(getText(50), sIconImages[3]);
		list.append(getText(51), sIconImages[2]);
		list.append(getText(52), sIconImages[8]);
		list.append(getText(53), sIconImages[0]);
		list.append(getText(11), sIconImages[3]);
		if (mError != null)
			list.append(mError, null);
		list.addCommand(mOkCmd);
		if (mMainMenuCmd == null)
			mMainMenuCmd = new Command(getText(4), Command.CANCEL, 1);
		list.addCommand(mMainMenuCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 2;
		// The displayable is null, so selectedIndex stays -1, and menu 2 matches no case in this
		// class's handler; the call only logs.
		commandAction(mOkCmd, null);
	}

	/**
	 * Each levelList entry is read as "id|name|state"; for example, "12|Easy One|C" shows "Easy
	 * One" with icon 2, 'P' gives icon 3 and any other state gives icon 0.
	 */
	public void displayLevelsMenu() {
		List list = new List(getText(15), List.IMPLICIT);
		clearSelectedFlags();
		for (int i = 0; i < levelList.size(); i++) {
			String entry = (String) levelList.elementAt(i);
			int lastBar = entry.lastIndexOf('|');
			char state = entry.substring(lastBar + 1).charAt(0);
			int icon = 0;
			if (state == 'C') {
				icon = 2;
			} else if (state == 'P') {
				icon = 3;
			}
			// The name is everything between the first and last bar, so a name may itself contain
			// bars.
			String name = entry.substring(entry.indexOf('|') + 1, entry.lastIndexOf('|'));
			list.append(name, sIconImages[icon]);
		}

		list.addCommand(mOkCmd);
		list.addCommand(mBackCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 3;
	}

	public void displayDownloadMoreMenu() {
		Form form = new Form(getText(41));
		form.append("Not available on demo version. This option will allow the user to download the daily puzzle or one from our archives.");
		form.addCommand(mBackCmd);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
		currentMenu = 17;
	}

	public void displayDifficultyMenu() {
		Form form = new Form(getText(14));
		form.append(getText(14));
		form.addCommand(mBackCmd);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
		currentMenu = 4;
	}

	public void displayHiScoreMenu() {
		currentMenu = 5;
	}

	public void displayHelpMenu() {
		List list = new List(getText(11), List.IMPLICIT);
		clearSelectedFlags();
		list.append(getText(18), sIconImages[7]);
		list.append(getText(16), sIconImages[7]);
		// Slot 2 (options help) is hidden, so the third row (credits) maps to slot 3.
		selectedFlags[2] = true;
		list.append(getText(17), sIconImages[2]);
		list.addCommand(mOkCmd);
		list.addCommand(mBackCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 6;
	}

	public void displayGameplayHelpMenu() {
		Form form = new Form(getText(18));
		form.append(getText(19));
		form.addCommand(mBackCmd);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
		currentMenu = 7;
	}

	public void displayControlsHelpMenu() {
		Form form = new Form(getText(16));
		form.append(getText(20));
		form.addCommand(mBackCmd);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
		currentMenu = 8;
	}

	public void displayCreditsHelpMenu() {
		Form form = new Form(getText(17));
		form.append(getText(21));
		form.addCommand(mBackCmd);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
		currentMenu = 9;
	}

	public void displayOptionsHelpMenu() {
		Form form = new Form(getText(1));
		form.append(getText(44));
		form.addCommand(mBackCmd);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
		currentMenu = 18;
	}

	/**
	 * selectedIndex is the visible row to highlight after the list is rebuilt; it must be below
	 * the row count, or the flags array below overflows.
	 */
	public void displayOptionsMenu(int selectedIndex) {
		List list = new List(getText(1), List.IMPLICIT);
		clearSelectedFlags();
		if (Crossword.fontSize == 3) {
			list.append(getText(47), sIconImages[5]);
		} else if (Crossword.fontSize == 2) {
			list.append(getText(46), sIconImages[5]);
		} else if (Crossword.fontSize == 1) {
			list.append(getText(45), sIconImages[5]);
		}
		// Slots 1 to 5 are hidden, so visible row 0 maps to slot 0 (font size) and visible row 1
		// maps to 6 (theme): i=1 gains one for each flagged slot from 1 to 5.
		selectedFlags[1] = true;
		selectedFlags[2] = true;
		selectedFlags[4] = true;
		selectedFlags[5] = true;
		selectedFlags[3] = true;
		// The theme row appears only when there is more than one theme; an out-of-range theme is
		// reset to 0 here and counted as a settings change.
		if (Crossword.maxTheme > 1) {
			if (Crossword.theme >= Crossword.maxTheme) {
				Crossword.theme = 0;
				settingsChanged = true;
			}
			if (Crossword.theme == 0) {
				list.append((new StringBuffer()).append(getText(59)).append(" ")
						.append(loadThemeName(Crossword.theme)).toString(), sIconImages[0]);
			} else {
				list.append((new StringBuffer()).append(getText(59)).append(" ")
						.append(loadThemeName(Crossword.theme)).toString(), sIconImages[2]);
			}
		}
		boolean flags[] = new boolean[list.size()];
		flags[selectedIndex] = true;
		list.setSelectedFlags(flags);
		list.addCommand(mOkCmd);
		list.addCommand(mBackCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 10;
	}

	public void displayLoadSaveMenu() {
		List list = new List(getText(9), List.IMPLICIT);
		clearSelectedFlags();
		list.append(getText(30), sIconImages[1]);
		list.append(getText(31), sIconImages[1]);
		list.addCommand(mOkCmd);
		list.addCommand(mBackCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 11;
	}

	public void displayDebugLog() {
		Form form = new Form("DEBUG");
		// Reads from the newest entry to the oldest: after 25 writes the index is 14, so slots 15
		// to 19 (writes 25 down to 21) print first, then slots 0 to 14 (writes 20 down to 6).
		for (int i = debugWriteIndex + 1; i < mDebugs.length; i++) {
			if (mDebugs[i] != null) {
				form.append(mDebugs[i]);
			}
		}
		for (int j = 0; j <= debugWriteIndex; j++) {
			if (mDebugs[j] != null) {
				form.append(mDebugs[j]);
			}
		}
		form.addCommand(mBackCmd);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
		currentMenu = 15;
	}

	public void addDebugString(String s) {
		mDebugs[debugWriteIndex] = s;
		// Wraps from slot 0 back to slot 19, overwriting the oldest entry.
		if (debugWriteIndex > 0) {
			debugWriteIndex = debugWriteIndex - 1;
		} else {
			debugWriteIndex = mDebugs.length - 1;
		}
	}

	public void loadGame() {
	}

	public void saveGame() {
	}

	public void loadSettingsAndScoreFromStream(DataInputStream datainputstream) throws IOException {
		throw new IOException("O");
	}

	public void storeScoresAndSettingsToStream(DataOutputStream dataoutputstream) throws IOException {
		throw new IOException("O");
	}

	public void initSettingsAndScore() {
	}

	public void storeScoresAndSettings() {
	}

	public void loadSettingsAndScore() {
	}

	public static byte[] getRecordBlock(int recordId, int jarIndex) {
		byte[] data = null;
		RecordStore rms = null;
		// A record ID must be positive to look in RMS. When that fails or gives nothing, the code
		// falls back to the packaged data using jarIndex.
		if (recordId > 0) {
			try {
				// Opened without creating, so a missing store throws, and the exception is logged
				// by the catch below, leaving data null for the JAR fallback.
				rms = RecordStore.openRecordStore("CWORDS", false);
				if (rms != null && rms.getNumRecords() > 0) {
					try {
						data = rms.getRecord(recordId);
					} catch (InvalidRecordIDException invalidrecordidexception) {
						System.out.println((new StringBuffer()).append("getRecordBlock(").append(recordId).append(") ")
								.append(invalidrecordidexception.toString()).toString());
					}
				} else {
					System.out.println("RecordStore not found");
				}
			} catch (Throwable throwable) {
				System.out.println((new StringBuffer()).append("Exception!!! CWORDS\n").append(throwable.toString())
						.toString());
				throwable.printStackTrace();
			} finally {
				try {
					if (rms != null)
						rms.closeRecordStore();
				} catch (Exception exception) {
					System.out.println((new StringBuffer()).append("Finally: ").append(exception).toString());
				}
			}
		}
		if (data == null)
			data = getRecordBlockFromJar(jarIndex);
		return data;
	}

	public static byte[] getRecordBlockFromJar(int index) {
		byte[] data = null;
		// Only a zero or negative index reads from the JAR file. |index| is the seek offset, and a
		// positive index returns null.
		if (index <= 0) {
			ByteSource bytesource = new ByteSource("/res/cr.dat");
			bytesource.seekTo(Math.abs(index));
			data = bytesource.readRecord();
			bytesource.close();
		}
		return data;
	}

	public Image[] loadUIIcons() {
		Image icons[] = new Image[10];
		ByteSource bytesource = new ByteSource("/res/ic");
		for (int i = 0; i < icons.length; i++) {
			byte[] data = bytesource.readRecord();
			// The icon file holds 10 images back to back, and each readRecord() is expected to return
			// the next one.
			icons[i] = Image.createImage(data, 0, data.length);
		}
		bytesource.close();

		return icons;
	}

	/**
	 * Each recognized alias maps to 1 to 4; a missing or unknown property keeps the current
	 * sPauseMethod.
	 */
	public int loadPauseMethod() {
		String property = null;
		int method = sPauseMethod;
		try {
			property = getAppProperty("Kuju-PauseMethod");
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading PauseMethod from jad: ")
					.append(exception.toString()).toString());
		}
		if (property != null) {
			if (property.equals("1") || property.equals("METHOD_1")) {
				method = 1;
			} else if (property.equals("2") || property.equals("METHOD_2") || property.equals("HIDE_SHOW")) {
				method = 2;
			} else if (property.equals("3") || property.equals("METHOD_3") || property.equals("PAUSE_START")) {
				method = 3;
			} else if (property.equals("4") || property.equals("METHOD_4")) {
				method = 4;
			}
		}
		return method;
	}

	public boolean loadImageCachingStatus() {
		boolean cached = true;
		try {
			// Fetching the property again and reading it uses the earlier result of the same call.
			// If the property is missing, the NullPointerException is caught and cached stays true.
			cached = getAppProperty("Kuju-UseCachedImages").equals("TRUE") || getAppProperty("Kuju-UseCachedImages").equals("true");
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading CacheImages from jad: ")
					.append(exception.toString()).toString());
		}
		return cached;
	}

	/**
	 * Integer.parseInt(null) throws, so a missing property also ends in the fallback value.
	 */
	public int loadClearKeyCode() {
		int keyCode = Integer.MAX_VALUE;
		try {
			keyCode = Integer.parseInt(getAppProperty("Kuju-ClearKey"));
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading ClearKey from jad: ")
					.append(exception.toString()).toString());
		}
		return keyCode;
	}

	/**
	 * Falls back to 176 (and loadHeight to 208); the half-size fields are not updated by these
	 * loaders.
	 */
	public int loadWidth() {
		int width = 176;
		try {
			width = Integer.parseInt(getAppProperty("Kuju-ScreenWidth"));
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading ScreenWidth from jad: ")
					.append(exception.toString()).toString());
		}
		return width;
	}

	public int loadHeight() {
		int height = 208;
		try {
			height = Integer.parseInt(getAppProperty("Kuju-ScreenHeight"));
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading ScreenHeight from jad: ")
					.append(exception.toString()).toString());
		}
		return height;
	}

	public String loadThemeName(int theme) {
		// The theme number is appended to the path, so theme 2 reads "/res/th2".
		ByteSource bytesource = new ByteSource((new StringBuffer()).append("/res/th").append(theme).toString());
		// The theme's name is the last record of its file.
		byte[] bytes = bytesource.readRecordAt(bytesource.getRecordCount() - 1);
		bytesource.close();
		// Decoded with the platform default charset.
		return new String(bytes);
	}

	public String[] loadStrings() {
		String locale = System.getProperty("microedition.locale");
		String language;
		// A locale such as "en-US" gives "en" and reads "/res/en.loc"; a missing or one-character
		// locale uses the JAD Locale property instead.
		if (locale != null && locale.length() >= 2) {
			language = locale.substring(0, 2);
		} else {
			language = getAppProperty("Locale");
		}

		ByteSource bytesource = new ByteSource((new StringBuffer()).append("/res/").append(language).append(".loc")
				.toString());
		// An empty resource means the language file is not packaged; it falls back to the Locale
		// property, then "en".
		if (bytesource.getRecordCount() == 0) {
			String fallback = getAppProperty("Locale");
			if (fallback == null)
				fallback = "en";
			bytesource = new ByteSource((new StringBuffer()).append("/res/").append(fallback).append(".loc").toString());
		}

		byte[] appData = bytesource.readRecord();
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(appData);
		DataInputStream dataInputStream = new DataInputStream(bytearrayinputstream);
		String strings[] = null;
		try {
			// The first record holds a short count followed by that many modified-UTF-8 strings,
			// read in order.
			strings = new String[dataInputStream.readShort()];

			for (int k = 0; k < strings.length; k++) {
				strings[k] =  dataInputStream .readUTF();
			}

		    dataInputStream .close();
			bytearrayinputstream.close();
		} catch (IOException ioexception) {
			// On a read error, the array is returned with whatever strings were read; later slots
			// stay null, and getText turns those into "".
			return strings;
		} finally {
			bytesource.close();
		}
		return strings;
	}

	public static String getText(int i) {
		String text = null;
		// Null table, negative or too-large index and null entries all give ""; for example,
		// getText(-1) is "".
		if (sStrings != null && i >= 0 && i < sStrings.length) {
			text = sStrings[i];
		}
		if (text == null) {
			text = "";
		}
		return text;
	}

	public final void clearSelectedFlags() {
		for (int i = 0; i < 10; i++) {
			selectedFlags[i] = false;
		}
	}

	// Converts a visible list index to a menu slot, skipping the slots flagged as hidden.
	public final int mapSelectedIndex(int i) {
		if (i < 10) {
			// The loop bound grows with i, so each hidden slot at or before the running position
			// pushes the result one further; the empty-list index -1 comes back unchanged.
			for (int j = 0; j <= i; j++) {
				if (selectedFlags[j]) {
					i++;
				}
			}
		}
		return i;
	}

	public void commandAction(Command command, Displayable displayable) {
		System.out.println("commandAction() called");
		handleCommandAction(command, displayable);
	}

	public void handleCommandAction(Command command, Displayable displayable) {
		System.out.println("handle command action kujumidlet");
		// Back goes up one level: detail forms return to help, the download form returns to
		// levels, the game screen (16) ignores it, and anything else returns to the pause or main
		// menu.
		if (command == mBackCmd) {
			switch (currentMenu) {
			case 7:
			case 8:
			case 9:
			case 18:
				displayHelpMenu();
				break;

			case 17:
				displayLevelsMenu();
				break;

			case 16:
				break;

			default:
				// Same pause, blank, pause sequence as suspend, so the pause list is shown again.
				if (mOnPauseMenu) {
					displayPauseMenu();
					displayBlankMenu();
					displayPauseMenu();
				} else {
					displayMainMenu(true);
				}
			}

		} else {
			int selectedIndex = -1;
			if (displayable instanceof List) {
				// Only List screens give an index; Forms and the null displayable from internal
				// calls leave it at -1.
				selectedIndex = mapSelectedIndex(((List) displayable).getSelectedIndex());
				System.out.println((new StringBuffer()).append("List index ").append(selectedIndex)
						.append(" selected, on menu #").append(currentMenu).toString());
			}
			switch (currentMenu) {
			case 12:
			case 13:
			case 14:
				displayMainMenu(true);
				break;

			case 19:
				displayPauseMenu();
				break;

			case 0:
				switch (selectedIndex) {
				case 0:
					// Settings changed in options take effect by flagging a redraw before the game
					// screen is shown.
					if (settingsChanged) {
						settingsChanged = false;
						Crossword.needsRedraw = true;
					}
					displayGame(pendingNewGame);
					pendingNewGame = false;
					mPaused = false;
					break;

				case 1:
					displayLevelsMenu();
					break;

				case 2:
					displayLoadSaveMenu();
					break;

				case 3:
					displayOptionsMenu(0);
					break;

				case 4:
					displayHiScoreMenu();
					break;

				case 5:
					displayHelpMenu();
					break;

				case 6:
					destroyApp(true);
					notifyDestroyed();
					break;
				}
				break;

			case 1:
				switch (selectedIndex) {
				case 0:
					startSelectedGame();
					break;

				case 1:
					displayDifficultyMenu();
					break;

				case 2:
					displayLevelsMenu();
					break;
				}
				break;

			case 3:
				if (settingsChanged) {
					settingsChanged = false;
					Crossword.needsRedraw = true;
				}
				pendingNewGame = true;
				// The slot index is used directly as the levelList position, since the levels menu
				// hides no slots.
				String entry = (String) levelList.elementAt(selectedIndex);
				try {
					selectedLevelId = Integer.parseInt(entry.substring(0, entry.indexOf('|')));
				} catch (Exception exception) {
					// A non-numeric id becomes the negated row, so "x|Name|C" in row 3 gives
					// selectedLevelId -3.
					selectedLevelId = -selectedIndex;
				}
				startSelectedGame();
				break;

			case 11:
				switch (selectedIndex) {
				case 0:
					loadGame();
					break;

				case 1:
					saveGame();
					break;
				}
				break;

			case 15:
				break;

			case 6:
				switch (selectedIndex) {
				case 0:
					displayGameplayHelpMenu();
					break;

				case 1:
					displayControlsHelpMenu();
					break;

				case 2:
					displayOptionsHelpMenu();
					break;

				case 3:
					displayCreditsHelpMenu();
					break;
				}
				break;

			case 18:
				break;

			case 17:
				break;

			case 10:
				switch (selectedIndex) {
				case 0:
					// Cycles 1 to fontSizeCount and wraps: with a count of 3, size 3 goes to 4 and
					// is reset to 1.
					Crossword.fontSize++;
					if (Crossword.fontSize > Crossword.fontSizeCount) {
						Crossword.fontSize = 1;
					}
					settingsChanged = true;
					break;

				case 1:
					mSoundOn = !mSoundOn;
					break;

				case 2:
					mShakesOn = !mShakesOn;
					break;

				case 3:
					Crossword.jumpToEmpty = !Crossword.jumpToEmpty;
					break;

				case 4:
					Crossword.skipBlocked = !Crossword.skipBlocked;
					break;

				case 5:
					Crossword.cursorWraps = !Crossword.cursorWraps;
					break;

				case 6:
					// theme may briefly equal maxTheme here; displayOptionsMenu, called below,
					// resets any value at or above maxTheme to 0.
					Crossword.theme++;
					if (Crossword.theme > Crossword.maxTheme) {
						Crossword.theme = 0;
					}
					settingsChanged = true;
					break;
				}
				// The raw visible row, not the mapped slot, is passed so the same row stays
				// highlighted in the rebuilt list.
				displayOptionsMenu(((List) displayable).getSelectedIndex());
				break;
			}
		}
	}

	/**
	 * Only the first "%d" is replaced, with value after trimming. When there is no "%d", text is
	 * returned unchanged.
	 */
	public static String substitute(String text, String value) {
		String result = null;
		// Example: substitute("Score: %d pts", " 42 ") gives "Score: 42 pts".
		int start = text.indexOf("%d");
		if (start >= 0) {
			int end = start + "%d".length();
			String before = text.substring(0, start);
			String after = text.substring(end);
			result = (new StringBuffer()).append(before).append(value.trim()).append(after).toString();
		} else {
			result = text;
		}
		return result;
	}

	public static byte[] convertHexToBinary(String hex) throws Exception {
		// An odd length ignores the last character; "0aFF" gives two bytes.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			String pair = hex.substring(i * 2, i * 2 + 2);
			int value;
			try {
				// Each pair is parsed as hex; a bad pair such as "zz" is reported as an Exception
				// with an empty message.
				value = Integer.parseInt(pair, 16);
			} catch (NumberFormatException numberformatexception) {
				throw new Exception("");
			}
			// The narrowing cast wraps values above 127: "FF" (255) is stored as -1.
			bytes[i] = (byte) value;
		}

		return bytes;
	}

}
