/*
 * A crossword MIDlet builds on KujuMidlet: it sets up the display and splash screen once, then
 * hands the crossword canvas to the display. Settings and the level list live as text in record 1
 * of the "CWORDS" record store, and each level's game data sits in its own record.
 * loadSettingsAndScore reads record 1 into static fields, selectedLevelId and levelList.
 * storeScoresAndSettings writes the current game back and then rewrites record 1. Pause-menu
 * choices change Crossword's static flags and return to the game, and the first resume after
 * loading starts the saved level.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class CWMidlet extends KujuMidlet implements CommandListener {

	
	public CrosswordCanvas mCanvas;

	public static int sSavedFontSize = 1;
	public static int sSavedTheme = 0;

	
	public void initGame() {
		System.out.println("initGame starts");
		// The whole setup runs only while mDisplay is unset, so later calls after resume skip it
		// and keep the existing screens and settings.
		if (mDisplay == null) {

			mCurrentTime = -1;
			sScreenWidth = loadWidth();
			sScreenHeight = loadHeight();
			// Halving by right shift drops any odd pixel, so a width of 241 gives 120.
			sScreenWidthHalf = sScreenWidth >> 1;
			sScreenHeightHalf = sScreenHeight >> 1;

			mDisplay = Display.getDisplay(this);

			mSplashCanvas = new SplashCanvas(this);
			mDisplay.setCurrent(mSplashCanvas);
			
			mSplashCanvas.startTicker();
			System.out.println("initGame mid-method");

			// Load device and image settings
			sPauseMethod = loadPauseMethod();
			sClearKeyCode = loadClearKeyCode();
			sCacheImages = loadImageCachingStatus();
			sIconImages = loadUIIcons();

			// Load Strings
			sStrings = loadStrings();

			// Create Commands
			mOkCmd = new Command(getText(61), Command.OK, 1);
			mBackCmd = new Command(getText(5), Command.CANCEL, 1);
			// Settings are read before mCanvas exists, so the font size and theme go into
			// sSavedFontSize and sSavedTheme rather than into Crossword.
			loadSettingsAndScore();

			currentMenu = 16;
			selectedFlags = new boolean[10];
			clearSelectedFlags();

		}
		
		
		System.out.println("initGame end");
	}
	public void loadCanvas()
	{
		if (mCanvas == null)
		{
			mCanvas = new CrosswordCanvas(this);
		}
	}
	/**
	 * Throwable is caught so that failing to stop the ticker or to suspend the base class is only
	 * logged, and suspend itself never throws.
	 */
	public void suspend() {
		try {
			mCanvas.stopTicker();
			super.suspend();
			
		} catch (Throwable t) {
			System.out
					.println("error in suspend, most likely out of memory: "
							+ t.toString());

		}
	}

	/**
	 * When doPlay is true the level is started through play; otherwise only the canvas ticker is
	 * restarted. needsClear is set before the canvas becomes current so that it repaints fully.
	 */
	public void displayGame(boolean doPlay, int levelId) { 
		System.out.println("in displayGame");
		currentMenu = 16;
    	
		
		if (doPlay)
			mCanvas.play(levelId);
		else 
			mCanvas.restartTicker();
			
		mCanvas.needsClear = true;
		
		mDisplay.setCurrent(mCanvas);
		

		System.out.println("out of displayGame");
	}
	public void displayGame(boolean doPlay) {
		displayGame(doPlay, selectedLevelId);
	}
	public void displayHiScoreMenu() {
	
		
	}
	public void displayDownloadsMenu() {

		// Create the list
		List list = createRecordList();

		// Add appropriate commands, add command listener and set the active list
		list.addCommand(mOkCmd);
		list.addCommand(mBackCmd);
		list.setCommandListener(this);
		mDisplay.setCurrent(list);
	}
	private List createRecordList()
	{
		List list = new List(getText(38), List.IMPLICIT);
		return list;
	}
	/**
	 * Record 1 holds "fontSize|theme|levelId|P or S" followed by one level line per newline. For
	 * example, "2|1|5|P\nA\n" gives font size 2, theme 1, selectedLevelId 5, mPaused true and
	 * levelList ["A"]. Any missing separator or bad number throws, and the exception is only
	 * logged, so fields already parsed keep their new values.
	 */
	public void loadSettingsAndScore() {
		byte data[] = getRecordBlock(1, 0);

		try {
			String str = new String(data);
			int prev = 0;
			int next = str.indexOf('|', prev);
			System.out.println("font size is: " + prev + "," + next + "\n"
					+ str.substring(prev, next));
			if (mCanvas != null)
				sSavedFontSize = Crossword.fontSize = Byte.parseByte(str
						.substring(prev, next));
			else
				sSavedFontSize=  Byte.parseByte(str
						.substring(prev, next));
			prev = next + 1;
			next = str.indexOf('|', prev);
			System.out.println("theme id is: " + prev + "," + next + "\n"
					+ str.substring(prev, next));
			if (mCanvas != null)
			{
				Crossword.theme = Byte.parseByte(str.substring(prev,
						next));
				// A stored theme above maxTheme falls back to 0.
				if (Crossword.theme > Crossword.maxTheme)
					Crossword.theme = 0;
			}
			else
			{
				sSavedTheme = Byte.parseByte(str.substring(prev,
						next));
				if (sSavedTheme > Crossword.maxTheme)
					sSavedTheme = 0;
			}
			
			prev = next + 1;
			next = str.indexOf('|', prev);
			selectedLevelId = Integer.parseInt(str.substring(prev, next));
			prev = next + 1;
			next = str.indexOf('\n', prev);
			mPaused = ("P".equals(str.substring(prev, next).trim()));
			// The first resume after loading starts the saved level via play instead of only
			// restarting the ticker.
			pendingNewGame = true;
			levelList = new Vector<String>();
			// The loop stops at the first empty line, or when no newline follows, because indexOf
			// then returns -1, which is not greater than prev.
			do {

				prev = next + 1;
				next = str.indexOf('\n', prev);
				if (next > prev) {
					String line = str.substring(prev, next);
					line = line.trim();
					System.out
							.println("s = " + line + "\t p1,p2 = " + prev + "," + next);
					levelList.addElement(line);

				}
			} while (next > prev);

		} catch (Exception ex) {
			System.out.println("error loading from RMS: "+ ex.toString());
		}
		
	}
	public void storeScoresAndSettings() {
		try {
			
			// The game data is written to the record numbered selectedLevelId, and setRecordBlock
			// returns the id it actually used.
			int newLevelId = setRecordBlock(mCanvas.game.saveData(),
					selectedLevelId);
			
			// the stored record id may differ from the requested one, so the
			// matching level list entry is updated
			if (newLevelId != selectedLevelId) {
				StringBuffer s = new StringBuffer();
				s.append(selectedLevelId).append('|').append(mCanvas.game.title);
				// A level entry is matched by its "id|title" prefix and rewritten as
				// "newId|title|completionState". Only the first match is changed.
				String searchString = s.toString().trim();
				for (int i = 0; i < levelList.size(); i++ ) {
					String str = (String) levelList.elementAt(i);
					if (str.startsWith(searchString)) {
						s = new StringBuffer();
						s.append(newLevelId)
							.append('|')
							.append(mCanvas.game.title.trim())
							.append("|")
							.append(mCanvas.game.getCompletionState());
						levelList.setElementAt(s.toString().trim(), i);
						selectedLevelId = newLevelId;
						break;
					}
				}
			}

		} catch (Exception ex) {
			System.out.println("error saving to RMS 1: "+ ex.toString());
		}

		// The settings are written even if saving the game failed, because the two steps sit in
		// separate try blocks.
		try {
			
			StringBuffer buf = new StringBuffer();
			buf.append(Crossword.fontSize).append('|');
			buf.append(Crossword.theme).append('|');
			buf.append(selectedLevelId).append('|');
			if (mPaused)
				buf.append("P");
			else
				buf.append("S");
			buf.append('\n');

			for (int i = 0; i < levelList.size(); i++) {
				String str = (String) levelList.elementAt(i);
				buf.append(str).append('\n');
			}

			System.out.println("string buffer is: \n" + buf.toString());

			setRecordBlock(buf.toString().getBytes(), 1);

		} catch (Exception ex) {
			System.out.println("error saving to RMS 2: "+ ex.toString());
		}

	}

/**
 * Returns the record id that was written. On any store failure it returns the id passed in. A
 * negative id appends a new record, and any other id overwrites that record in place.
 */
public int setRecordBlock(byte[] data, int id)
{
	System.out.println("setRecordBlock id="+id +"string:");
	String str = new String(data);
	System.out.println(str);

	RecordStore rs = null;
	int res = 0;
	try {

		rs = RecordStore.openRecordStore("CWORDS", true);
		rs.enumerateRecords(null, null, false);
		// An empty store first gets one record holding this data, so that the setRecord call below
		// finds a record to overwrite. RMS record ids start at 1.
		if (rs.getNumRecords() == 0)
			 res = rs.addRecord(data, 0, data.length);

		if (id < 0) {// this is a new Record
			res = rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(id, data, 0, data.length);
			res = id;
		}

	} catch (RecordStoreFullException e)
	{
		// A failed write hands back the id it was asked for, so the caller changes nothing.
		res = id;
		Alert myAlert = new Alert(getText(36),
				getText(37), null, AlertType.WARNING);
		// The warning stays up for 5000 ms and then returns to whatever screen was current.
		myAlert.setTimeout(5000);
		Displayable currD = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(myAlert,currD);
		
	}catch (Exception pe) {
		// can throw RecordStoreNotFoundException or RecordStoreException
		res = id;
		System.out.println("RecordStoreNotFoundException or RecordStoreException\n" + pe );
	} finally {
		// The store is closed whether the write succeeded or not, so each call opens and closes it
		// once.
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("Finally failed " + ex);
		}
	}
	System.out.println("res="+res);
	return res;
}	
	
	public void loadSettingsAndScoreFromStream(DataInputStream dis)
	throws IOException {
		// Only one int is read and then discarded, and end of stream is ignored.
		initSettingsAndScore();

		try {

			// Read Settings
			dis.readInt();

		} catch (EOFException eofe) {
		}
	}

	public void initSettingsAndScore() {

	}

	
	
	public void storeScoresAndSettingsToStream(DataOutputStream dos)
		throws IOException {

	dos.writeInt(0);
	}
	
	public void handleCommandAction(Command c, Displayable d) {
		System.out.println("handle command action CWmidlet");
		boolean handled = false;
		if (c == mMainMenuCmd) {
			displayMainMenu(true);
			mOnPauseMenu = false;
			handled = true;
		} else if (c.getCommandType() == Command.BACK
				&& d instanceof CrosswordCanvas) {
			mCanvas.stopTicker();
			displayPauseMenu();
			displayBlankMenu();
			displayPauseMenu();
			mOnPauseMenu = true;
			handled = true;
		} else if (d instanceof List) {
			List list = (List) d;
			String title = list.getTitle();
			int selected = list.getSelectedIndex();

			if (currentMenu == 2) // Pause Menu
			{
				switch (selected) {
				case 0: // resume
					mOnPauseMenu = false;
					break;

				case 1: // quit
					mOnPauseMenu = false;
					displayMainMenu(true);
					break;
				case 2: // check
					Crossword.mistakesShown = true;
					Crossword.highlightErrors = false;
					Crossword.checkMode = true;
					break;
				case 3: // highlight
					Crossword.mistakesShown = false;
					Crossword.highlightErrors = true;
					Crossword.checkMode = true;
					break;
				case 4: // reveal
					mCanvas.game.revealCell();
					break;
				// Font size steps up and wraps after fontSizeCount. With a count of 3, size 3
				// becomes 4, which is over the limit, so it resets to 1.
				case 5: // text size
					Crossword.fontSize++;
					if (Crossword.fontSize > Crossword.fontSizeCount)
						Crossword.fontSize = 1;
					Crossword.needsRedraw = true;
					break;
				case 6: // restart
					mCanvas.game.startNewGame();
					break;
				case 7: // help
					displayHelpMenu();
					break;
				default:
					break;
				}
				// Help and quit leave the game hidden. Every other choice unpauses and shows the
				// game again. pendingNewGame makes the first such resume call play for the saved
				// level, and it is then cleared so that later resumes only restart the ticker.
				if ((selected != 7) && (selected != 1)) {
					mPaused = false;
					displayGame(pendingNewGame);
					pendingNewGame = false;
				}
				handled = true;
			}

			// The downloads list is recognised by its title text; choosing any item there only
			// returns to the main menu.
			if (title.equals(KujuMidlet.getText(38))) {
				System.out.println("Current Record ID is " + selectedLevelId);
				displayMainMenu(true);
				
				handled = true;

			} 
		}
		// Commands not recognised here fall through to the KujuMidlet handler.
		if (!handled)
			super.handleCommandAction(c, d);

	}
	public void addTimedDebugString(String str)
	{
		// The current time in milliseconds is appended after a colon, so the timing of debug
		// messages can be compared.
		addDebugString(str+":"+System.currentTimeMillis());
	}
}
