/*
 * Checks single rules of KujuMidlet, Clue, Crossword and CWMidlet by calling their methods on the
 * MIDlet that start ran in this JVM. reset runs before each test, so the store is empty and the
 * packaged settings are loaded.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the game rests on, grouped by the class that holds them. */
public class RulesTest extends HeadlessGame {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Before
	public void mainMenu() throws Exception {
		reset();
	}

	// KujuMidlet

	@Test
	public void mapSelectedIndexSkipsHiddenSlots() {
		// The main menu of a game that is not paused hides Continue, Load/Save and high scores.
		int[] slots = {1, 3, 5, 6};
		// For example, row 2, Help, maps to slot 5.
		for (int row = 0; row < slots.length; row++)
			assertEquals(slots[row], midlet.mapSelectedIndex(row));
	}

	@Test
	public void getTextOutOfRangeIsEmpty() {
		// Both a negative index and one past the table give an empty string.
		assertEquals("", KujuMidlet.getText(-1));
		assertEquals("", KujuMidlet.getText(1000));
	}

	@Test
	public void substituteReplacesTheFirstMarkerOnly() {
		// The argument is trimmed, so " 5 " replaces only the first %d. Text with no marker comes
		// back unchanged.
		assertEquals("5 of %d", KujuMidlet.substitute("%d of %d", " 5 "));
		assertEquals("none", KujuMidlet.substitute("none", "5"));
	}

	@Test
	public void convertHexToBinaryDropsAnOddDigitAndRejectsBadDigits() throws Exception {
		// Pairs 0a and FF give 0x0a and 0xff, case is ignored, and the lone 7 at the end is
		// dropped.
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, KujuMidlet.convertHexToBinary("0aFF7"));
		try {
			KujuMidlet.convertHexToBinary("0g");
			fail("bad digit accepted");
		} catch (Exception expected) {
		}
	}

	// Clue

	@Test
	public void clueLineIsParsedAndWrittenBackTheSame() {
		// The fields are column|row|direction|answer|text, and D makes the clue a down clue.
		Clue clue = new Clue("3|5|D|WORD|A clue");
		assertEquals(3, clue.column);
		assertEquals(5, clue.row);
		assertFalse(clue.across);
		assertEquals("WORD", clue.answer);
		assertEquals("A clue", clue.text);
		assertEquals("3|5|D|WORD|A clue", clue.toString());
	}

	@Test
	public void wrapTextBreaksAtSpacesAndAfterHyphens() {
		openPuzzle(0);
		BitmapFont font = Crossword.bitmapClueFonts[0];
		// Opening a puzzle fills bitmapClueFonts. With the width of "well-known w", "well-known"
		// fits but "well-known words" does not, so the line breaks at the space.
		char[][] lines = Clue.wrapText("well-known words", null, font.stringWidth("well-known w"));
		assertEquals("well-known", new String(lines[0]));
		assertEquals("words", new String(lines[1]));
		// At the narrower "well-kn" width, even well-known does not fit, so it breaks after the
		// hyphen, giving three lines.
		lines = Clue.wrapText("well-known words", null, font.stringWidth("well-kn"));
		assertEquals(3, lines.length);
		assertEquals("well-", new String(lines[0]));
		assertEquals("known", new String(lines[1]));
	}

	// Crossword

	@Test
	public void clueCheckPassesEmptyCellsAndSecondSetLetters() {
		Crossword game = openPuzzle(0);
		Clue camel = game.acrossClues[0];
		// Empty cells pass the check.
		assertTrue(game.isClueCorrect(camel));
		// Lower-case c counts as C.
		Crossword.playerGrid[0][0] = (byte) letter('c');
		Crossword.playerGrid[1][0] = (byte) letter('A');
		assertTrue(game.isClueCorrect(camel));
		// N at (2,0) fails, because CAMEL has M there.
		Crossword.playerGrid[2][0] = (byte) letter('N');
		assertFalse(game.isClueCorrect(camel));
	}

	@Test
	public void completionStateIsNotStartedInProgressOrComplete() {
		Crossword game = openPuzzle(0);
		assertEquals('N', game.getCompletionState());
		Crossword.playerGrid[0][0] = (byte) letter('C');
		assertEquals('P', game.getCompletionState());
		for (int x = 0; x < game.columns; x++)
			Crossword.playerGrid[x] = Crossword.solutionGrid[x].clone();
		assertEquals('C', game.getCompletionState());
	}

	@Test
	public void savedPuzzleReadsBackTheSame() {
		Crossword game = openPuzzle(1);
		Crossword.playerGrid[0][0] = (byte) letter('b');
		Crossword.playerGrid[5][4] = (byte) letter('E');
		byte[] saved = game.saveData();
		// setRecordBlock stores the save and returns the id that loadPuzzle loads it back from.
		// The blocked (1,1) still reads 1 after the reload.
		game.loadPuzzle(midlet.setRecordBlock(saved, -1));
		assertEquals(new String(saved), new String(game.saveData()));
		assertEquals(letter('b'), Crossword.playerGrid[0][0]);
		assertEquals(1, Crossword.playerGrid[1][1]);
	}

	// CWMidlet

	@Test
	public void malformedSettingsKeepTheFieldsReadSoFar() {
		// Font size 3 is read, then x ends the parse. Theme and level id keep their packaged
		// values, and the 1|Other|C entry is ignored.
		midlet.setRecordBlock("3|x|7|S\n1|Other|C\n".getBytes(), 1);
		midlet.loadSettingsAndScore();
		assertEquals(3, Crossword.fontSize);
		assertEquals(0, Crossword.theme);
		assertEquals(-1, midlet.selectedLevelId);
		assertEquals("-1|Warm Up|N", midlet.levelList.elementAt(0));
	}

	@Test
	public void failedSaveKeepsTheLevelId() throws Exception {
		openPuzzle(0);
		// The first store gives Warm Up id 2.
		midlet.storeScoresAndSettings();
		assertEquals(2, midlet.selectedLevelId);
		RecordStore rs = RecordStore.openRecordStore("CWORDS", false);
		rs.deleteRecord(2);
		rs.closeRecordStore();
		// With record 2 deleted, this store fails, and both the id 2 and the list entry are kept.
		midlet.storeScoresAndSettings();
		assertEquals(2, midlet.selectedLevelId);
		assertEquals("2|Warm Up|N", midlet.levelList.elementAt(0));
	}
}
