/*
 * Plays the packaged puzzles through HeadlessGame's helpers, which press canvas keys, pick list
 * rows and step the ticker by hand, and then checks Crossword's grids, cursor, modes and the text
 * in the record store. The MIDlet starts once for the class. Before each test, reset deletes the
 * store and reloads the packaged settings, because Crossword's grids and flags are static and are
 * shared by every test in the JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each thing a player does, through the running MIDlet. */
public class GameTest extends HeadlessGame {
	/**
	 * The expected pause menu rows in order, checked once when the menu opens and again after
	 * Help's back returns to it.
	 */
	private static final String[] PAUSE_MENU = {"Continue", "Main menu", "Check clue", "Check all",
			"Reveal letter", "Text size", "Restart", "Help"};

	@BeforeClass
	public static void startGame() throws Exception {
		HeadlessGame.start();
	}

	@Before
	public void mainMenu() throws Exception {
		HeadlessGame.reset();
	}

	/**
	 * The messages say which coordinate differs when the cursor check fails.
	 */
	private static void assertCursor(Crossword game, int column, int row) {
		assertEquals("column", column, game.cursorColumn);
		assertEquals("row", row, game.cursorRow);
	}

	/** Types every answer in the clue list, the across clues and then the down ones. */
	private static void typeAnswers(Crossword game) {
		// The first -6 opens the clue list. Inside each direction, RIGHT after each letter moves
		// on at once, so two letters on the same key, such as C and A on 2, are not cycled in one
		// cell. DOWN goes to the next clue, the -6 after each direction toggles across and down,
		// and -7 returns to the grid.
		key(-6);
		for (Clue[] clues : new Clue[][] {game.acrossClues, game.downClues}) {
			for (Clue clue : clues) {
				for (char c : clue.answer.toCharArray()) {
					type(c);
					key(action(Canvas.RIGHT));
				}
				key(action(Canvas.DOWN));
			}
			key(-6);
		}
		key(-7);
	}

	@Test
	public void startShowsSplashThenMainMenu() {
		// start sets sawSplash if a SplashCanvas was current before the first List, and it keeps
		// that List as firstMenu.
		assertTrue(HeadlessGame.sawSplash);
		assertEquals("Crossword", HeadlessGame.firstMenu.getTitle());
		assertArrayEquals(new String[] {"Puzzles", "Options", "Help", "Exit"}, rows(HeadlessGame.firstMenu));
	}

	@Test
	public void puzzleListOpensTheChosenPuzzle() {
		ok("Puzzles");
		assertEquals("Puzzles", list().getTitle());
		assertArrayEquals(new String[] {"Warm Up", "Bridge"}, rows());
		// Row 1 is the second puzzle, Bridge.
		ok(1);
		Crossword game = midlet.mCanvas.game;
		assertSame(midlet.mCanvas, current());
		assertEquals("Bridge", game.title);
		// Each row is read left to right, and '.' is a blocked cell. The grids are indexed
		// [column][row]. solutionGrid holds each character's alphabet index, and playerGrid starts
		// at 1 on blocked cells and 0 on open ones.
		String[] solution = {"BRIDGE", "R.D..A", "EYE..G", "A.A..L", "DESIRE"};
		assertEquals(6, game.columns);
		assertEquals(5, game.rows);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 6; x++) {
				char c = solution[y].charAt(x);
				assertEquals(letter(c), Crossword.solutionGrid[x][y]);
				assertEquals(c == '.' ? 1 : 0, Crossword.playerGrid[x][y]);
			}
		// Numbers follow the reading order of the start cells: (0,0) BRIDGE/BREAD is 1, (2,0) down
		// is 2, (5,0) down is 3, (0,2) across is 4 and (0,4) DESIRE is 5. So across gets 1, 4, 5
		// and down gets 1, 2, 3.
		int[] across = {1, 4, 5}, down = {1, 2, 3};
		for (int i = 0; i < 3; i++) {
			assertEquals(across[i], game.acrossClues[i].number);
			assertEquals(down[i], game.downClues[i].number);
		}
		// as at start: the system font, no clue fonts yet, and a paint before the first tick
		Crossword.clueFont = Font.getDefaultFont();
		Crossword.bitmapClueFonts = null;
		game.loadPuzzle(midlet.selectedLevelId);
		// No assertion follows, so this part fails only if the paint onto a 176 by 220 image
		// throws.
		midlet.mCanvas.paint(Image.createImage(176, 220).getGraphics());
	}

	@Test
	public void digitKeysEnterLetters() throws Exception {
		Crossword game = openPuzzle(0);
		// Three taps of 2 give C, and the cursor stays on (0,0) while the letter is still open to
		// more taps.
		press('2', 3);
		assertEquals(letter('C'), Crossword.playerGrid[0][0]);
		assertCursor(game, 0, 0);
		// Another key ends the open letter and moves on, so D starts at (1,0).
		press('3', 1);
		assertEquals(letter('C'), Crossword.playerGrid[0][0]);
		assertEquals(letter('D'), Crossword.playerGrid[1][0]);
		assertCursor(game, 1, 0);
		// settle stopped the ticker, so the test runs ticks itself, for at most three seconds,
		// until the open D times out and the cursor leaves column 1.
		long end = System.currentTimeMillis() + 3000;
		while (game.cursorColumn == 1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			midlet.mCanvas.run();
		}
		assertCursor(game, 2, 0);
		key(action(Canvas.LEFT));
		// 0 empties the cell and leaves the cursor where it is.
		press('0', 1);
		assertEquals(0, Crossword.playerGrid[1][0]);
		assertCursor(game, 1, 0);
	}

	@Test
	public void cursorSkipsBlockedCellsHoldsTheEdgeAndSwitchesAtCrossings() {
		Crossword game = openPuzzle(0);
		// The first DOWN only turns off across mode, and the cursor stays on (0,0).
		key(action(Canvas.DOWN));
		assertFalse(game.acrossMode);
		assertCursor(game, 0, 0);
		key(action(Canvas.DOWN));
		assertCursor(game, 0, 1);
		// (1,1) is skipped, and landing on (2,1) makes MANGO the current clue.
		key(action(Canvas.RIGHT));
		assertCursor(game, 2, 1);
		assertEquals("MANGO", game.currentClue().answer);
		key(action(Canvas.UP));
		assertCursor(game, 2, 0);
		// At the top row, UP keeps the cursor on (2,0).
		key(action(Canvas.UP));
		assertCursor(game, 2, 0);
	}

	@Test
	public void clearKeyEmptiesTheCellOrTheOneBefore() {
		Crossword game = openPuzzle(0);
		// A goes in at (0,0), then 3 moves to (1,0) with D still open.
		press('2', 1);
		press('3', 1);
		// The first clear empties (1,0) and keeps A. On an empty cell, the second clear empties
		// (0,0) and moves back to it.
		key(-8);
		assertEquals(0, Crossword.playerGrid[1][0]);
		assertEquals(letter('A'), Crossword.playerGrid[0][0]);
		assertCursor(game, 1, 0);
		key(-8);
		assertEquals(0, Crossword.playerGrid[0][0]);
		assertCursor(game, 0, 0);
	}

	@Test
	public void clueListStepsTogglesAndReturnsToTheGrid() {
		Crossword game = openPuzzle(0);
		// Opens the clue list, and the second -6 switches it to the down clues.
		key(-6);
		key(-6);
		assertFalse(game.acrossMode);
		assertEquals("CODES", game.currentClue().answer);
		key(-6);
		assertTrue(game.acrossMode);
		// DOWN goes from the first across clue to DENIM, which starts at (0,2).
		key(action(Canvas.DOWN));
		assertEquals("DENIM", game.currentClue().answer);
		assertCursor(game, 0, 2);
		key(action(Canvas.RIGHT));
		assertCursor(game, 1, 2);
		key(action(Canvas.LEFT));
		press('3', 1);
		assertEquals(letter('D'), Crossword.playerGrid[0][2]);
		// Leaving with -7 keeps DENIM as the current clue and the cursor at (1,2).
		key(-7);
		assertEquals("DENIM", game.currentClue().answer);
		assertCursor(game, 1, 2);
	}

	@Test
	public void pauseMenuEntries() {
		Crossword game = openPuzzle(0);
		// A at (0,0) is wrong, because the answer there is C.
		press('2', 1);
		pause();
		assertArrayEquals(PAUSE_MENU, rows());
		ok("Check clue");
		assertSame(midlet.mCanvas, current());
		assertTrue(Crossword.checkMode && Crossword.mistakesShown);
		assertFalse(game.isClueCorrect(game.currentClue()));
		// Any key ends check mode without entering a letter, so A stays.
		key('5');
		assertFalse(Crossword.checkMode);
		assertEquals(letter('A'), Crossword.playerGrid[0][0]);
		pause();
		ok("Check all");
		assertTrue(Crossword.checkMode && Crossword.highlightErrors);
		assertFalse(game.allCluesCorrect());
		key('5');
		pause();
		ok("Reveal letter");
		assertEquals(letter('C'), Crossword.playerGrid[0][0]);
		pause();
		// The reset settings start at size 1, so one step gives 2 and the glyph widths are
		// rebuilt.
		ok("Text size");
		assertEquals(2, Crossword.fontSize);
		assertEquals(17, game.glyphWidths[1]);
		pause();
		ok("Restart");
		assertEquals(0, Crossword.playerGrid[0][0]);
		pause();
		ok("Help");
		assertEquals("Help", list().getTitle());
		// Back from Help returns to the pause menu, not to the main menu.
		back();
		assertArrayEquals(PAUSE_MENU, rows());
		ok("Main menu");
		// Because a game is paused, the main menu now starts with Continue.
		assertEquals("Crossword", list().getTitle());
		assertEquals("Continue", rows()[0]);
	}

	@Test
	public void solvedGridIsMarkedCompleteAndStored() throws Exception {
		Crossword game = openPuzzle(0);
		typeAnswers(game);
		assertTrue(game.isGridMatchingSolution());
		assertTrue(game.isMessageVisible(System.currentTimeMillis()));
		// Level entries read id|title|state. Warm Up is stored under id 2 with C, both in the list
		// and in record 1.
		assertEquals("2|Warm Up|C", midlet.levelList.elementAt(0));
		assertTrue(record(1).contains("\n2|Warm Up|C\n"));
	}

	@Test
	public void progressIsStoredAndRestored() throws Exception {
		openPuzzle(0);
		press('2', 3);
		pause();
		ok("Main menu");
		// Record 1 starts with the settings line, whose third field is the selected level 2, then
		// the entry marked P.
		assertTrue(record(1).startsWith("1|0|2|P\n2|Warm Up|P\n"));
		ok("Continue");
		assertSame(midlet.mCanvas, current());
		assertEquals(letter('C'), Crossword.playerGrid[0][0]);
		pause();
		ok("Main menu");
		// Reloads from the store, not from the packaged settings, so the restored C and the empty
		// (1,0) come from the saved progress.
		midlet.loadSettingsAndScore();
		assertEquals("2|Warm Up|P", midlet.levelList.elementAt(0));
		openPuzzle(0);
		assertEquals(letter('C'), Crossword.playerGrid[0][0]);
		assertEquals(0, Crossword.playerGrid[1][0]);
	}

	@Test
	public void optionsCycleTextSizeAndThemeAndAreStored() throws Exception {
		ok("Options");
		assertArrayEquals(new String[] {"Text size: small", "Theme: Blue"}, rows());
		String[] sizes = {"Text size: medium", "Text size: large", "Text size: small"};
		for (String size : sizes) {
			// Each OK on row 0 steps the size small, medium, large and back to small. Row 1 steps
			// the theme the same way.
			ok(0);
			assertEquals(size, rows()[0]);
		}
		String[] themes = {"Theme: Green", "Theme: Brown", "Theme: Blue"};
		for (String theme : themes) {
			ok(1);
			assertEquals(theme, rows()[1]);
		}
		// One more step each leaves medium and Green, which back stores as 2|1.
		ok(0);
		ok(1);
		back();
		assertTrue(record(1).startsWith("2|1|"));
		// The statics are changed first, so the reload has to bring 2 and 1 back from the store.
		Crossword.fontSize = 1;
		Crossword.theme = 0;
		midlet.loadSettingsAndScore();
		assertEquals(2, Crossword.fontSize);
		assertEquals(1, Crossword.theme);
	}

	@Test
	public void helpPagesOpenAndBackReturnsToTheMainMenu() {
		ok("Help");
		assertArrayEquals(new String[] {"Gameplay", "Controls", "Credits"}, rows());
		// The getText indices of the three pages, in row order.
		int[] texts = {19, 20, 21};
		for (int i = 0; i < texts.length; i++) {
			String title = rows()[i];
			ok(i);
			Form page = (Form) current();
			assertEquals(title, page.getTitle());
			String text = ((StringItem) page.get(0)).getText();
			assertEquals(KujuMidlet.getText(texts[i]), text);
			// The length check keeps an empty text from matching an empty page.
			assertTrue(text.length() > 20);
			back();
			assertEquals("Help", list().getTitle());
		}
		back();
		assertArrayEquals(new String[] {"Puzzles", "Options", "Help", "Exit"}, rows());
	}

	@Test
	public void highContrastLettersSolveThePuzzleAndZeroStillClears() {
		Crossword game = openPuzzle(0);
		// Key 1 turns on high contrast, and letters are then stored in the lower-case set, as c at
		// (0,0) shows.
		key('1');
		assertTrue(Crossword.highContrast);
		typeAnswers(game);
		assertEquals(letter('c'), Crossword.playerGrid[0][0]);
		// Lower-case letters still count as correct for the clue check, the grid match and the
		// stored C.
		assertTrue(game.allCluesCorrect());
		assertTrue(game.isGridMatchingSolution());
		assertEquals("2|Warm Up|C", midlet.levelList.elementAt(0));
		press('0', 1);
		assertEquals(0, Crossword.playerGrid[game.cursorColumn][game.cursorRow]);
	}
}
