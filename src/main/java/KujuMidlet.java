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

/**
 * A MIDlet that owns the menu system and screen switching. currentMenu records which screen is
 * showing, and handleCommandAction dispatches OK and Back on that number.
 */
public class KujuMidlet extends MIDlet implements CommandListener {
	public static int sPauseMethod = 2;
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
	public int currentMenu;
	/**
	 * These flags mark menu slots that are hidden on the current screen. mapSelectedIndex reads
	 * them to turn a visible row into a fixed slot number, so each menu must set them to match
	 * exactly what it appended.
	 */
	public boolean[] selectedFlags;
	public String mError;
	public String mDebugs[];
	private int debugWriteIndex;
	public int selectedLevelId;
	public Vector levelList;
	public boolean pendingNewGame;
	public static String[] sStrings;
	public static Image[] sIconImages;
	private static boolean settingsChanged;

	public KujuMidlet() {
		levelList = null;
		pendingNewGame = false;

		String s = System.getProperty("microedition.platform");
		System.out.println("Platform: " + s);

		mDebugs = new String[20];
		// The debug log fills a ring buffer from the end toward index 0. debugWriteIndex always
		// points at the next slot to be overwritten.
		debugWriteIndex = mDebugs.length - 1;

	}

	public void initGame() {
	}

	public void loadCanvas() {
	}

	public void destroyApp(boolean flag) {
		System.out.println("destroyApp() has been called");
		storeScoresAndSettings();
		notifyDestroyed();
	}

	public void startApp() {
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
			// A splash screen is dropped and sent to the main menu instead of pausing. Any other
			// Canvas is taken to be the game and gets the pause menu.
			if (mDisplay.getCurrent() instanceof SplashCanvas) {
				mSplashCanvas.stopTicker();
				mSplashCanvas = null;
				System.gc();
				displayMainMenu(false);
			} else if (mDisplay.getCurrent() instanceof Canvas) {
				// Showing the pause menu, then a blank list, then the pause menu again forces a
				// full rebuild of the list. displayBlankMenu sets currentMenu to 19 and fires OK,
				// and menu 19 opens the pause menu once more.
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

	public void displayGame(boolean flag) {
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

	public void displayMainMenu(boolean flag) {
		if (mSplashCanvas != null) {
			mSplashCanvas.stopTicker();
			mSplashCanvas = null;
			System.gc();
		}
		List list = new List(getText(7), 3);
		clearSelectedFlags();
		// When not paused, the Continue row is left out and slot 0 is flagged hidden. The rows
		// then map to slots 1, 3, 5 and 6, and slots 2 and 4 stay hidden.
		if (mPaused) {
			list.append(getText(2), sIconImages[1]);
		} else {
			selectedFlags[0] = true;
		}
		list.append(getText(8), sIconImages[0]);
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
		if (flag)
			storeScoresAndSettings();
	}

	public void displayNewGameMenu() {
		mPaused = false;
		displayGame(pendingNewGame);
		pendingNewGame = false;
	}

	public void displayBlankMenu() {
		List list = new List(getText(7), 3);
		for (int i = 0; i < 10; i++)
			list.append("", null);

		mDisplay.setCurrent(list);
		currentMenu = 19;
		// commandAction is called directly with a null Displayable, so selectedIndex stays -1.
		// Only the currentMenu switch runs.
		commandAction(mOkCmd, null);
	}

	public void displayPauseMenu() {
		mPaused = true;
		mOnPauseMenu = true;
		List list = new List(getText(7), 3);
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
			mMainMenuCmd = new Command(getText(4), 3, 1);
		list.addCommand(mMainMenuCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 2;
		// This OK is sent while currentMenu is 2, and no case handles 2, so it only logs.
		commandAction(mOkCmd, null);
	}

	public void displayLevelsMenu() {
		List list = new List(getText(15), 3);
		clearSelectedFlags();
		// Entries take the form "id|name|state". The character after the last '|' picks the icon:
		// 'C' gives 2, 'P' gives 3, and anything else gives 0. An empty state makes charAt throw.
		for (int i = 0; i < levelList.size(); i++) {
			String s = (String) levelList.elementAt(i);
			int k = s.lastIndexOf('|');
			char c = s.substring(k + 1).charAt(0);
			int j = 0;
			if (c == 'C') {
				j = 2;
			} else if (c == 'P') {
				j = 3;
			}
			String s1 = s.substring(s.indexOf('|') + 1, s.lastIndexOf('|'));
			list.append(s1, sIconImages[j]);
		}

		list.addCommand(mOkCmd);
		list.addCommand(mBackCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 3;
	}

	public void displayDownloadMoreMenu() {
		Form form = new Form(getText(41));
		String s = "Not available on demo version. This option will allow the user to download the daily puzzle or one from our archives.";
		form.append(s);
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
		List list = new List(getText(11), 3);
		clearSelectedFlags();
		list.append(getText(18), sIconImages[7]);
		list.append(getText(16), sIconImages[7]);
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

	public void displayOptionsMenu(int selectedIndex) {
		List list = new List(getText(1), 3);
		clearSelectedFlags();
		// A fontSize outside 1 to 3 appends no row here, so every later row shifts up one place in
		// the visible list.
		if (Crossword.fontSize == 3) {
			list.append(getText(47), sIconImages[5]);
		} else if (Crossword.fontSize == 2) {
			list.append(getText(46), sIconImages[5]);
		} else if (Crossword.fontSize == 1) {
			list.append(getText(45), sIconImages[5]);
		}
		// Slots 1 to 5 are hidden, so the visible theme row maps to slot 6 in mapSelectedIndex and
		// the font row stays at slot 0.
		selectedFlags[1] = true;
		selectedFlags[2] = true;
		selectedFlags[4] = true;
		selectedFlags[5] = true;
		selectedFlags[3] = true;
		if (Crossword.maxTheme > 1) {
			// A theme equal to or above maxTheme is reset here, but the handler for slot 6 lets
			// theme reach maxTheme. The options screen is therefore what brings the value back to
			// 0.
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
		boolean aflag[] = new boolean[list.size()];
		// selectedIndex must be a valid row of this list or this line throws. Rebuilding the menu
		// keeps the cursor on the row the user just changed.
		aflag[selectedIndex] = true;
		list.setSelectedFlags(aflag);
		list.addCommand(mOkCmd);
		list.addCommand(mBackCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
		currentMenu = 10;
	}

	public void displayLoadSaveMenu() {
		List list = new List(getText(9), 3);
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
		// This reads from oldest to newest: first from the slot after the write index up to the
		// end, then from 0 up to the write index.
		for (int i = debugWriteIndex + 1; i < mDebugs.length; i++) {
			if (mDebugs[i] != null) {
				String s = mDebugs[i];
				form.append(s);
			}
		}
		for (int j = 0; j <= debugWriteIndex; j++) {
			if (mDebugs[j] != null) {
				String s1 = mDebugs[j];
				form.append(s1);
			}
		}
		form.addCommand(mBackCmd);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
		currentMenu = 15;
	}

	public void addDebugString(String s) {
		mDebugs[debugWriteIndex] = s;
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

	public static byte[] getRecordBlock(int i, int j) {
		byte[] data = null;
		RecordStore rms = null;
		// A record ID must be positive to look in RMS. When that fails or gives nothing, the code
		// falls back to the packaged data using j.
		if (i > 0) {
			try {
				rms = RecordStore.openRecordStore("CWORDS", false);
				if (rms != null && rms.getNumRecords() > 0) {
					try {
						data = rms.getRecord(i);
					} catch (InvalidRecordIDException invalidrecordidexception) {
						System.out.println((new StringBuffer()).append("getRecordBlock(").append(i).append(") ")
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
			data = getRecordBlockFromJar(j);
		return data;
	}

	public static byte[] getRecordBlockFromJar(int i) {
		byte[] data = null;
		// Only zero or negative j read from the JAR file. |j| is the seek offset, and positive j
		// returns null.
		if (i <= 0) {
			ByteSource bytesource = new ByteSource("/res/cr.dat");
			bytesource.seekTo(Math.abs(i));
			data = bytesource.readRecord();
			bytesource.close();
		}
		return data;
	}

	public Image[] loadUIIcons() {
		Image aimage[] = new Image[10];
		ByteSource bytesource = new ByteSource("/res/ic");
		for (int i = 0; i < aimage.length; i++) {
			byte[] data = bytesource.readRecord();
			// The icon file holds 10 images back to back, and each readRecord() is expected to return
			// the next one.
			aimage[i] = Image.createImage(data, 0, data.length);
		}
		bytesource.close();

		return aimage;
	}

	public int loadPauseMethod() {
		String s = null;
		int i = sPauseMethod;
		try {
			s = getAppProperty("Kuju-PauseMethod");
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading PauseMethod from jad: ")
					.append(exception.toString()).toString());
		}
		if (s != null) {
			if (s.equals("1") || s.equals("METHOD_1")) {
				i = 1;
			} else if (s.equals("2") || s.equals("METHOD_2") || s.equals("HIDE_SHOW")) {
				i = 2;
			} else if (s.equals("3") || s.equals("METHOD_3") || s.equals("PAUSE_START")) {
				i = 3;
			} else if (s.equals("4") || s.equals("METHOD_4")) {
				i = 4;
			}
		}
		return i;
	}

	public boolean loadImageCachingStatus() {
		boolean flag = true;
		try {
			// Fetching the property again and reading it uses the earlier result of the same call.
			// If the property is missing, the NullPointerException is caught and flag stays true.
			flag = getAppProperty("Kuju-UseCachedImages").equals("TRUE") || getAppProperty("Kuju-UseCachedImages").equals("true");
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading CacheImages from jad: ")
					.append(exception.toString()).toString());
		}
		return flag;
	}

	public int loadClearKeyCode() {
		// Without a valid property this falls back to Integer.MAX_VALUE, which differs from the
		// static default of MIN_VALUE.
		int i = 0x7fffffff;
		try {
			i = Integer.parseInt(getAppProperty("Kuju-ClearKey"));
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading ClearKey from jad: ")
					.append(exception.toString()).toString());
		}
		return i;
	}

	public int loadWidth() {
		int i = 176;
		try {
			i = Integer.parseInt(getAppProperty("Kuju-ScreenWidth"));
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading ScreenWidth from jad: ")
					.append(exception.toString()).toString());
		}
		return i;
	}

	public int loadHeight() {
		int i = 208;
		try {
			i = Integer.parseInt(getAppProperty("Kuju-ScreenHeight"));
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Exception loading ScreenHeight from jad: ")
					.append(exception.toString()).toString());
		}
		return i;
	}

	public String loadThemeName(int i) {
		ByteSource bytesource = new ByteSource((new StringBuffer()).append("/res/th").append(i).toString());
		// The theme's name is the last record of its file.
		byte[] bytes = bytesource.readRecordAt(bytesource.getRecordCount() - 1);
		bytesource.close();
		return new String(bytes);
	}

	public String[] loadStrings() {
		String s1 = System.getProperty("microedition.locale");
		String s;
		// The first two letters of the platform locale choose the file, for example "en" from
		// "en-US". If that file is empty, the code falls back to the JAD Locale and then to "en".
		if (s1 != null && s1.length() >= 2) {
			s = s1.substring(0, 2);
		} else {
			s = getAppProperty("Locale");
		}

		ByteSource bytesource = new ByteSource((new StringBuffer()).append("/res/").append(s).append(".loc")
				.toString());
		if (bytesource.getRecordCount() == 0) {
			String s2 = getAppProperty("Locale");
			if (s2 == null)
				s2 = "en";
			bytesource = new ByteSource((new StringBuffer()).append("/res/").append(s2).append(".loc").toString());
		}

		byte[] appData = bytesource.readRecord();
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(appData);
		DataInputStream dataInputStream = new DataInputStream(bytearrayinputstream);
		String strings[] = null;
		try {
			// The format is a short count followed by that many readUTF strings. A stream that
			// breaks partway returns an array with trailing null entries, and getText maps those
			// to "".
			int j=dataInputStream.readShort();
			strings = new String[j];

			for (int k = 0; k < strings.length; k++) {
				strings[k] =  dataInputStream .readUTF();
			}

		    dataInputStream .close();
			bytearrayinputstream.close();
		} catch (IOException ioexception) {
			return strings;
		} finally {
			bytesource.close();
		}
		return strings;
	}

	/**
	 * Out-of-range indices and missing strings give "" instead of null, so menu building never
	 * fails on absent text.
	 */
	public static String getText(int i) {
		String s1 = null;
		if (sStrings != null && i >= 0 && i < sStrings.length) {
			s1 = sStrings[i];
		}
		if (s1 == null) {
			s1 = "";
		}
		return s1;
	}

	public final void clearSelectedFlags() {
		for (int i = 0; i < 10; i++) {
			selectedFlags[i] = false;
		}
	}

	// Converts a visible list index to a menu slot, skipping the slots flagged as hidden.
	public final int mapSelectedIndex(int i) {
		if (i < 10) {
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
				// The raw List index is converted into a fixed slot number before the switch, so
				// the cases below use slot numbers and not row positions.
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
				// Level entries are not hidden, so the slot number is used directly as the list
				// position.
				String s1 = (String) levelList.elementAt(selectedIndex);
				try {
					selectedLevelId = Integer.parseInt(s1.substring(0, s1.indexOf('|')));
				} catch (Exception exception) {
					// When the id before the first '|' does not parse, the negated index is
					// stored. That non-positive value makes getRecordBlock read from the JAR at
					// that offset.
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
					Crossword.fontSize++;
					// fontSize cycles through 1 to fontSizeCount.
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
					Crossword.theme++;
					if (Crossword.theme > Crossword.maxTheme) {
						Crossword.theme = 0;
					}
					settingsChanged = true;
					break;
				}
				// The raw visible index is passed here, not the mapped slot, so the same row stays
				// selected.
				displayOptionsMenu(((List) displayable).getSelectedIndex());
				break;
			}
		}
	}

	/**
	 * Only the first "%d" is replaced, with s1 after trimming. When there is no "%d", s is
	 * returned unchanged.
	 */
	public static String substitute(String s, String s1) {
		String s2 = null;
		int i = s.indexOf("%d");
		if (i >= 0) {
			int j = i + "%d".length();
			String s3 = s.substring(0, i);
			String s4 = s.substring(j);
			s2 = (new StringBuffer()).append(s3).append(s1.trim()).append(s4).toString();
		} else {
			s2 = s;
		}
		return s2;
	}

	public static byte[] convertHexToBinary(String s) throws Exception {
		// An odd-length string drops its final character. For example, "0aF" gives one byte, 0x0a.
		byte[] abyte0 = new byte[s.length() / 2];
		for (int i = 0; i < abyte0.length; i++) {
			String s1 = s.substring(i * 2, i * 2 + 2);
			int j;
			try {
				j = Integer.parseInt(s1, 16);
			} catch (NumberFormatException numberformatexception) {
				throw new Exception("");
			}
			abyte0[i] = (byte) j;
		}

		return abyte0;
	}

}
