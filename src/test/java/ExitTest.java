import static org.junit.Assert.*;

import org.junit.Test;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest extends HeadlessGame {
	@Test
	public void destroyAppStoresSettingsAndProgress() throws Exception {
		start();
		openPuzzle(1);
		press('2', 2);
		midlet.destroyApp(true);
		assertTrue(record(1).startsWith("1|0|2|S\n-1|Warm Up|N\n2|Bridge|P\n"));
		String[] saved = record(2).split("\n");
		assertEquals("3|3|Bridge", saved[0]);
		// Two presses of key 2 enter B, and the last saved line starts with that B.
		assertEquals('B', saved[saved.length - 1].charAt(0));
	}
}
