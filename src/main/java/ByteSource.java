/*
 * Reads numbered records from a bundled resource whose header gives the record count and then each
 * record's size. The header is loaded lazily on the first public call. Records come in order from
 * one InputStream, and recordIndex and bytePosition track where that stream stands so seekTo can
 * skip forward. A backward seek reopens the resource and skips from the start. close drops the
 * stream and tables, and the next call reopens them.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ByteSource {
	private String resourceName;
	private int recordCount;
	private int[] offsets;
	private short[] sizes;
	private int recordIndex;
	private int bytePosition;
	private int dataStart;
	private InputStream stream;
	private boolean opened;
	/**
	 * Holds the record last returned by readRecord; each read replaces it with a new array.
	 */
	public byte[] buffer;

	public ByteSource(String resourceName) {
		this.resourceName = resourceName;
	}

	private void open() {
		try {
			stream = getClass().getResourceAsStream(resourceName);
			// Header: 16-bit record count followed by one 16-bit size per record
			recordCount = (stream.read() << 8) + stream.read();
			offsets = new int[recordCount];
			sizes = new short[recordCount];
			// The header is 2 bytes of count plus 2 per record, so with 3 records the data begins
			// at byte 8; offsets hold absolute stream positions.
			int pos = (recordCount + 1) * 2;
			dataStart = pos;

			for (int r = 0; r < recordCount; r++) {
				offsets[r] = pos;
				sizes[r] = (short) ((stream.read() << 8) + stream.read());
				pos += sizes[r];
			}

			bytePosition = dataStart;
			recordIndex = 0;
			opened = true;
		} catch (Exception e) {
		}
	}

	public final void close() {
		if (!opened)
			return;

		try {
			stream.close();
			stream = null;
			buffer = null;
			offsets = null;
			sizes = null;
			opened = false;
		} catch (IOException e) {
		}
	}

	public final int maxRecordSize() {
		if (!opened)
			open();

		short max = 0;
		for (int k = 0; k < sizes.length; k++) {
			if (sizes[k] > max)
				max = sizes[k];
		}
		return max;
	}

	public final byte[] readRecord() {
		if (!opened)
			open();

		try {
			short size = sizes[recordIndex];
			buffer = null;
			buffer = new byte[size];

			// read may return fewer bytes than asked, so it repeats until the whole record is in
			// the buffer.
			for (int n = 0; n < size; n += stream.read(buffer, n, size - n)) {
			}

			bytePosition += size;
			recordIndex++;
			return buffer;
		} catch (IOException e) {
			return null;
		}
	}

	public final byte[] readRecordAt(int index) {
		if (!opened)
			open();

		seekTo(index);
		return readRecord();
	}

	/**
	 * Fills the caller's array with the next record instead of allocating one; bs must be at least
	 * that record's size, and the byte count is returned.
	 */
	public final int readInto(byte[] bs) {
		if (!opened)
			open();

		try {
			short size = sizes[recordIndex];
			int n;

			for (n = 0; n < size; n += stream.read(bs, n, size - n)) {
			}

			bytePosition += size;
			recordIndex++;
			return n;
		} catch (IOException e) {
			return 0;
		}
	}

	public final void seekTo(int index) {
		if (!opened)
			open();

		try {
			if (index > recordIndex) {
				// Skipping from the current position to the target offset also passes over every
				// record in between.
				skipBytes(offsets[index] - bytePosition);
				recordIndex = index;
			} else if (index < recordIndex) {
				// Streams cannot rewind, so reopen and skip forward from the start
				stream.close();
				stream = getClass().getResourceAsStream(resourceName);
				int off = offsets[index];
				// The reopened stream starts at byte 0 with the header, so skipping the absolute
				// offset lands on the record.
				bytePosition = 0;
				skipBytes(off);
				recordIndex = index;
			}
		} catch (IOException e) {
		}
	}

	public final boolean advance() {
		if (!opened)
			open();

		try {
			if (recordIndex >= recordCount)
				return false;

			skipBytes(sizes[recordIndex]);
			recordIndex++;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public final int getRecordCount() {
		if (!opened)
			open();

		return recordCount;
	}

	private final void skipBytes(int count) throws IOException {
		// skip may pass fewer bytes than asked, so it repeats until count bytes are passed.
		for (long skip = stream.skip(count); skip < count; skip += stream.skip(count - skip)) {
		}

		bytePosition += count;
	}
}
