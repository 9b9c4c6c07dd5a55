/*
 * Loads a bitmap font from a sequence of records and draws characters and strings with it. load
 * reads a header, charset, per-glyph offsets and metrics, optional replacement palettes and one
 * PNG image per glyph sheet, all in a fixed record order. Drawing looks up a character's index in
 * the charset, clips the graphics context to that glyph's cell and draws the whole sheet image
 * shifted so that only the glyph shows. Characters missing from the charset use the fallback
 * glyph.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	// Members
	
	private String charset;
	/**
	 * Glyph sheet images; a slot stays null when its image fails to decode.
	 */
	private Image[] glyphImages;
	private int glyphCount;
	public byte lineHeight;
	private byte baseline;
	private byte fallbackIndex;
	private byte[] advances;
	private byte[] glyphHeights;
	private byte[] offsetsX;
	private byte[] offsetsY;
	private byte[] imageIndices;
	/**
	 * Horizontal pixel position of each glyph inside its sheet; drawChar subtracts it to bring the
	 * glyph to the pen position.
	 */
	private short[] shifts;
	private short[] glyphTable;

	private int clipX;
	private int clipY;
	/**
	 * The stored clip rectangle starts at 0,0 and is 32767 wide and high, so clipTo in effect only
	 * trims to the glyph cell.
	 */
	private int clipHeight = 32767;
	private int clipWidth = 32767;
	
	// Constructors
	
	private BitmapFont() { }

	// Statics
	
	public static final BitmapFont load(ByteSource bs, int idx)
	{
		// An index of -1 reads from the stream's current position, and a colour of -1 keeps the
		// images' own palettes.
		return load(bs, idx, -1);
	}

	public static final BitmapFont load(ByteSource bs, int idx, int transColor)
	{
		BitmapFont bmf = new BitmapFont();

		int j, k, l, m;
		byte[] data;
		int index;

		if (idx != -1)
			bs.seekTo(idx);

		data = bs.readRecord();

		index = 0;
		// Header layout: header-byte count, palette-block count, one skipped byte, the counted
		// header bytes (skipped), then baseline, sheet count, 16-bit big-endian glyph count, line
		// height and fallback index.
		int numHeaderBytes = data[index++];
		int numPaletteBlocks = data[index++];
		index++;
		for (int i = 0; i < numHeaderBytes; i++)
			index++;
		bmf.baseline = data[index++];
		bmf.glyphImages = new Image[data[index++]];
		bmf.glyphCount = ((data[index++] & 0xFF) << 8) + (data[index++] & 0xFF);
		bmf.lineHeight = data[index++];
		bmf.fallbackIndex = data[index++];

		// Get charset

		byte[] charsetB = bs.readRecord();
		bmf.charset = new String(charsetB);

		// Skip kerning (not used)

		bs.readRecord();

		// Get offsets

		byte[] offsetsB = bs.readRecord();
		bmf.offsetsX = new byte[bmf.glyphCount];
		bmf.offsetsY = new byte[bmf.glyphCount];
		// The offsets record holds two bytes per glyph, x then y.
		for (int i = 0, j2 = 0; i < bmf.glyphCount; i++)
		{
			bmf.offsetsX[i] = offsetsB[j2++];
			bmf.offsetsY[i] = offsetsB[j2++];
		}

		// Glyph map (the loop counter also serves as the byte index)

		byte[] glyphMapB = bs.readRecord();
		bmf.glyphTable = new short[glyphMapB.length >> 1];
		for (int i = 0; i < bmf.glyphTable.length; i++)
		{
			bmf.glyphTable[i] = (short)((((glyphMapB[i++] & 0xFF) << 8) + glyphMapB[i++]) & 0xFF);
		}

		// Glyphs
		
		byte[] glyphB = bs.readRecord();
		j = 0;

		bmf.imageIndices = new byte[bmf.glyphCount];	
		bmf.shifts = new short[bmf.glyphCount];
		bmf.advances = new byte[bmf.glyphCount];
		bmf.glyphHeights = new byte[bmf.glyphCount];

		// Each glyph takes five bytes: sheet index, 16-bit big-endian shift, advance and height.
		for (int i = 0; i < bmf.glyphCount; i++)
		{
			bmf.imageIndices[i] = glyphB[j++];

			k = glyphB[j++];
			l = glyphB[j++];
			m = glyphB[j++];
			bmf.shifts[i] = (short)(((k & 0xFF) << 8) + (l & 0xFF));
			bmf.advances[i] = (byte)m;

			m = glyphB[j++];
			
			bmf.glyphHeights[i] = (byte)m;
		}

		// Image palette

		byte[][] ip = null;

		if (transColor != -1)
		{
			// f counts palette records consumed. transColor picks a group of palettes holding one
			// per sheet: with 2 sheets and transColor 1, records 0 and 1 are skipped, records 2
			// and 3 are read for sheets 0 and 1, and the rest up to numPaletteBlocks are skipped
			// so the image records follow.
			int f = 0;
			ip = new byte[bmf.glyphImages.length][];
			transColor *= bmf.glyphImages.length;
			for (int i = 0; i < bmf.glyphImages.length; i++)
			{
				for ( ; f < transColor + i; f++)
					bs.advance();

				ip[i] = bs.readRecord();

				f++;
			}

			for ( ; f < numPaletteBlocks; f++)
				bs.advance();
		}
		else
		{
			for (int i = 0; i < numPaletteBlocks; i++)
				bs.advance();
		}

		// Get the images
		
		byte[] ibsdata = new byte[bs.maxRecordSize()];
		for (int i = 0; i < bmf.glyphImages.length; i++)
		{
			// The buffer is sized to the largest record, and the returned length limits the decode
			// to this image's bytes.
			int cLen = bs.readInto(ibsdata);

			if (transColor != -1)
				applyPalette(ibsdata, ip[i]);

			try
			{
				// A failed decode leaves that slot null, and drawChar skips the glyphs in it.
				bmf.glyphImages[i] = Image.createImage(ibsdata, 0, cLen);
			}
			catch (Throwable t)
			{
				// Leave null
			}
		}

		return bmf;
	}

	// Methods
	
	public final int charWidth(char c)
	{
		int idx;
		if ((idx = charset.indexOf(c)) < 0)
			idx = fallbackIndex;

		// Width is the advance plus one pixel of spacing; an advance of 6 gives 7.
		return advances[idx] + 1;
	}

	public final int stringWidth(String s)
	{
		int l = 0;
		for (int i = 0; i < s.length(); i++)
			l += charWidth(s.charAt(i));

		return l;
	}

	public final int drawChar(Graphics g, char c, int x, int y, int anchor)
	{
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			y -= lineHeight;
		else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			y -= (lineHeight + 1) / 2;
		else if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
			y -= baseline;

		// Right alignment subtracts width minus one so the glyph's last pixel column lands on x.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= charWidth(c) - 1;
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= charWidth(c) / 2;

		int idx;

		if ((idx = charset.indexOf(c)) < 0)
			idx = fallbackIndex;

		int imageIndex = imageIndices[idx];
		int shift = shifts[idx];
		int advance = advances[idx];
		int glyphHeight = glyphHeights[idx];

		int nx = x + offsetsX[idx];
		int ny = y + offsetsY[idx];

		// The whole sheet is drawn at tx so the glyph at pixel position shift lands at nx; the
		// clip set by clipTo hides its neighbours.
		int tx = nx - shift;

		// Nothing is drawn when the glyph's image failed to load or the glyph cell lies fully
		// outside the stored clip rectangle.
		if (glyphImages[imageIndex] != null && clipTo(g, nx, ny, advance, glyphHeight))
			g.drawImage(glyphImages[imageIndex], tx, ny, Graphics.TOP | Graphics.LEFT);

		// The width is returned even when nothing was drawn, so string layout keeps advancing.
		return charWidth(c);
	}

	public final int drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			y -= lineHeight;
		else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			y -= (lineHeight + 1) / 2;
		else if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
			y -= baseline;

		// Anchoring is applied once to the whole string width; each character is then drawn
		// top-left at the running pen position.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= stringWidth(s) - 1;
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= stringWidth(s) / 2;

		int w, wt = 0;
		for (int i = 0; i < s.length(); i++)
		{
			w = drawChar(g, s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
			x += w;
			wt += w;
		}

		return wt;
	}

	/**
	 * Intersects the glyph cell with the stored clip rectangle on each axis and returns false
	 * without touching g when either axis has no overlap. With the default clip and x = 10, w = 6,
	 * the clip starts at 10 and its width is min(32757, 6) = 6; with x = -3 it starts at 0 and is
	 * 3 wide.
	 */
	private boolean clipTo(Graphics g, int x, int y, int w, int h)
	{
		int nClipX = clipX;
		int nClipY = clipY;
		int nClipWidth = clipWidth;
		int nClipHeight = clipHeight;

		boolean clip = true;

		if (x > nClipX)
		{
			// Are we off the end?

			if (x >= nClipX + nClipWidth)
				clip = false;
			else
			{
				// Chop off the front
				
				nClipX = x;
				nClipWidth += clipX - nClipX;
				nClipWidth = Math.min(nClipWidth, w);
			}
		}
		else
		{
			// Are we not covering the clip area?

			if (x + w <= nClipX)
				clip = false;
			else
				nClipWidth = Math.min(clipWidth, x + w - nClipX);
		}

		if (y > nClipY)
		{
			if (y >= nClipY + nClipHeight)
				clip = false;
			else
			{
				nClipY = y;
				nClipHeight += clipY - nClipY;
				nClipHeight = Math.min(nClipHeight, h);
			}
		}
		else
		{
			if (y + h <= nClipY)
				clip = false;
			else
				nClipHeight = Math.min(clipHeight, y + h - nClipY);
		}

		// The narrowed clip is left on g after the draw.
		if (clip)
			g.setClip(nClipX, nClipY, nClipWidth, nClipHeight);

		return clip;
	}

	private static final void applyPalette(byte[] data, byte[] table)
	{
		int ptr = 8;
		// PNG chunks are a 4-byte length, 4-byte type, data and a 4-byte CRC, hence the step of
		// length plus 12; scanning starts at 8, after the PNG signature.
		while (ptr < 1860)
		{
			// Read the length of the chunk

			int chunkLength = ((data[ptr] & 255) << 24) |
				((data[ptr + 1] & 255) << 16) |
				((data[ptr + 2] & 255) << 8) |
				(data[ptr + 3] & 255);

			// If the chunk is a PLTE chunk, replace it with our palette

			if (data[ptr + 4] == 80 && data[ptr + 5] == 76 && data [ptr + 6] == 84 && data[ptr + 7] == 69)
			{
				// Copies the chunk data plus its 4-byte CRC from the table over the existing
				// chunk.
				System.arraycopy(table, 0, data, ptr + 8, chunkLength + 4);
				break;
			} 
			else
				ptr += (chunkLength + 12);
		}
	}
}
