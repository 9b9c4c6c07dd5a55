/*
 * Checks that ByteSource reads a packaged resource's records in turn or by index, that seekTo(0)
 * returns to the first record, and that an absent resource reports zero records.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ByteSourceTest {
	private static String text(byte[] record) {
		return new String(record);
	}

	@Test
	public void recordsAreReadInOrderAndSeekingBackReopens() {
		ByteSource source = new ByteSource("/res/cr.dat");
		assertEquals(3, source.getRecordCount());
		String settings = text(source.readRecord());
		assertTrue(settings.startsWith("1|0|-1|S\n"));
		assertTrue(text(source.readRecord()).startsWith("3|3|Warm Up\n"));
		assertTrue(text(source.readRecordAt(2)).startsWith("3|3|Bridge\n"));
		source.seekTo(0);
		// The whole first record is compared, so seekTo(0) has to restart reading at record 0, not
		// at the current position.
		assertEquals(settings, text(source.readRecord()));
		source.close();
	}

	@Test
	public void missingResourceHasNoRecords() {
		assertEquals(0, new ByteSource("/res/none.loc").getRecordCount());
	}
}
