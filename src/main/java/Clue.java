/*
 * Parses one clue from a pipe-separated line and renders it on a MIDP Graphics. layout wraps the
 * clue text to the screen width minus a number margin. paintListEntry draws the number or label
 * and the wrapped lines, plus, when drawEnabled is set, a row of the answer's letter cells taken
 * from Crossword's grid. paintBar draws only the text. Drawing uses Crossword.clueFont, or a
 * bitmap font when that is null, and the static scrollOffset and movingForward, shared by all
 * clues, keep the cell row scrolled with the cursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One clue entry, read from and written back as "column|row|A or D|answer|text".
 */
public final class Clue {
	/**
	 * Shared by every clue; when false, list entries draw only the number and text, without the
	 * answer cells.
	 */
	public static boolean drawEnabled = true;
	/**
	 * Left margin in pixels reserved for the clue number; text and cells start here, and the
	 * wrapping width excludes it.
	 */
	public static int maxNumberWidth = 30;
	/**
	 * Index of the first answer cell drawn in a scrolled entry, kept across paints and shared by
	 * all clues.
	 */
	public static int scrollOffset = 0;
	/**
	 * Direction of the last cursor move; decides whether scrollOffset can grow or shrink.
	 */
	public static boolean movingForward = true;
	/**
	 * Null until layout runs; both paint methods call layout when it is still null.
	 */
	public char[][] wrappedLines = null;
	public String text;
	public String answer;
	public String label;
	/**
	 * Not read from the line; it only feeds the label and the drawn number.
	 */
	public int number;
	public int column;
	public int row;
	public boolean across;
	/**
	 * When set, an entry painted without its label gets its number struck through.
	 */
	public boolean complete;

	/**
	 * The line "3|5|A|WORD|a clue" gives column 3, row 5, across, answer "WORD" and text "a clue".
	 * A line missing any separator throws.
	 */
	public Clue(String line) {
		int columnEnd = line.indexOf("|");
		column = Integer.parseInt(line.substring(0, columnEnd));
		int rowStart = columnEnd + 1;
		int rowEnd = line.indexOf("|", rowStart);
		row = Integer.parseInt(line.substring(rowStart, rowEnd));
		// The direction letter sits right after the second separator; anything other than 'A'
		// counts as down.
		across = line.charAt(rowEnd + 1) == 'A';
		// Skips the letter and its separator: in "3|5|A|WORD|a clue" rowEnd is 3, so the answer
		// starts at 6.
		int answerStart = rowEnd + 3;
		int answerEnd = line.indexOf("|", answerStart);
		answer = line.substring(answerStart, answerEnd);
		text = line.substring(answerEnd + 1).trim();
	}

	public final void layout(Font font) {
		int width = KujuMidlet.sScreenWidth - maxNumberWidth;

		try {
			wrappedLines = wrapText(text, font, width);
		} catch (Throwable e1) {
		}

		// The label is the clue number followed by text 39 for across entries or text 40
		// otherwise.
		label = new StringBuffer().append("").append(number).append(" ").toString();
		if (across) {
			label = new StringBuffer().append(label).append(KujuMidlet.getText(39)).toString();
			return;
		}

		label = new StringBuffer().append(label).append(KujuMidlet.getText(40)).toString();
	}

	public final int paint(Graphics graphics, boolean showLabel, int top) {
		return paintListEntry(graphics, showLabel, top, false, 0);
	}

	public final int paintListEntry(Graphics graphics, boolean showLabel, int top,
			boolean scroll, int index) {
		// With cached images the bitmap font matches Crossword.fontSize, counted from one;
		// otherwise the first bitmap font is used.
		int fontIndex = KujuMidlet.sCacheImages ? Crossword.fontSize - 1 : 0;
		int extraTop = 0;
		int lineHeight = Crossword.clueFont == null ? Crossword.bitmapClueFonts[fontIndex].lineHeight : Crossword.clueFont.getHeight();
		if (wrappedLines == null) {
			layout(Crossword.clueFont);
		}

		if (showLabel) {
			if (Crossword.clueFont == null) {
				Crossword.bitmapClueFonts[fontIndex].drawString(graphics, label, 0, top, 20);
			} else {
				graphics.drawString(label, 0, top, 20);
			}

			// The label takes one line and a blank line follows, so the text starts two lines
			// lower.
			extraTop = lineHeight * 2;
		}

		int startX = maxNumberWidth;
		if (!showLabel) {
			int textWidth;
			if (Crossword.clueFont == null) {
				Crossword.bitmapClueFonts[fontIndex].drawString(graphics, new StringBuffer().append("").append(number).append("  ").toString(), 0, top, 20);
				textWidth = Crossword.bitmapClueFonts[fontIndex].stringWidth(new StringBuffer().append(number).append(" ").toString());
			} else {
				graphics.drawString(new StringBuffer().append("").append(number).append("  ").toString(), 0, top, 20);
				textWidth = Crossword.clueFont.stringWidth(new StringBuffer().append(number).append(" ").toString());
			}

			if (complete) {
				graphics.setClip(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
				// Two adjacent diagonals drawn over the number mark the complete entry.
				graphics.drawLine(0, top + lineHeight - 1, textWidth - 1, top);
				graphics.drawLine(1, top + lineHeight - 1, textWidth, top);
			}
		}

		if (Crossword.clueFont == null) {
			for (int row = 0; row < wrappedLines.length; row++) {
				String line = "";

				for (int col = 0; col < wrappedLines[row].length; col++) {
					line = new StringBuffer().append(line).append(wrappedLines[row][col]).toString();
				}

				Crossword.bitmapClueFonts[fontIndex].drawString(graphics, line, startX,
						row * lineHeight + extraTop + top, 20);
			}
		} else {
			graphics.setFont(Crossword.clueFont);

			for (int row = 0; row < wrappedLines.length; row++) {
				graphics.drawChars(wrappedLines[row], 0, wrappedLines[row].length, startX,
						row * lineHeight + extraTop + top, 20);
			}
		}

		// endY is measured from top, not from the screen, so the cell drawing below adds top back
		// in.
		int endY = extraTop + wrappedLines.length * lineHeight;
		if (drawEnabled) {
			int curX = column;
			int curY = row;
			// Image 54 serves as the empty cell; its width plus a one-pixel gap sets the step
			// between cells.
			int cellWidth = Crossword.letterImages[fontIndex][54].getWidth() + 1;
			int scrollStart = 0;
			if (scroll) {
				// Scrolling only applies when the answer's cells are wider than the text area.
				// With a width of 240, a margin of 30 and 15-pixel cells, 14 cells are visible.
				if (answer.length() * cellWidth > KujuMidlet.sScreenWidth - maxNumberWidth) {
					int maxScroll = (KujuMidlet.sScreenWidth - maxNumberWidth) / cellWidth;
					System.out.println(new StringBuffer().append("forwards=").append(movingForward).append(", index=").append(index).append(", maxScroll=").append(maxScroll).toString());
					// With 14 visible cells and scrollOffset 0, moving forward to index 14 gives
					// 14 - 0 >= 14, so one more cell scrolls in; moving back below scrollOffset
					// scrolls one out.
					if (movingForward && index - scrollOffset >= maxScroll) {
						scrollOffset++;
					} else if (!movingForward && index < scrollOffset) {
						scrollOffset--;
					}
				}

				// Across entries run along the row, down entries along the column.
				if (across) {
					// Moving the grid position by scrollOffset keeps the first drawn image aligned
					// with answer letter scrollStart.
					curX += scrollOffset;
				} else {
					curY += scrollOffset;
				}

				scrollStart = scrollOffset;
			}

			for (int k = scrollStart; k < answer.length(); k++) {
				// The cursor highlight appears only in scrolled entries, and only while
				// Crossword.cursorWraps is set.
				boolean isCursor = Crossword.cursorWraps && scroll && index == k;
				Image image;
				int width;
				if ((image = Crossword.getLetterImage(curX, curY)) == null) {
					width = (image = Crossword.letterImages[fontIndex][54]).getWidth();
					// An empty cell under the cursor shows only the highlight box, with no blank
					// image drawn over it.
					if (isCursor) {
						image = null;
					}
				} else {
					width = image.getWidth();
				}

				if (isCursor) {
					graphics.setColor(Crossword.pulseColor());
					graphics.setClip(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
					graphics.fillRect(startX - 1, endY + top, width + 2, width + 2);
				}

				if (image != null) {
					graphics.setClip(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
					graphics.drawImage(image, startX, endY + 1 + top, 20);
				}

				if (across) {
					curX++;
				} else {
					curY++;
				}

				startX += width + 1;
			}

			// The cell row adds one line height plus the one-pixel offset used when drawing the
			// images.
			endY += lineHeight + 1;
		}

		// The returned height lets the caller stack the next entry below this one.
		return endY;
	}

	public final int getNumberWidth() {
		// Four pixels of padding plus the width of " " followed by the clue number.
		if (Crossword.clueFont == null) {
			return 4 + Crossword.bitmapClueFonts[KujuMidlet.sCacheImages ? Crossword.fontSize - 1 : 0].stringWidth(new StringBuffer().append(" ").append(number).toString());
		}

		return 4 + Crossword.clueFont.stringWidth(new StringBuffer().append(" ").append(number).toString());
	}

	/**
	 * Draws only the wrapped text at x 2, with no number or cells, and returns its height in
	 * pixels; gap stays 0.
	 */
	public final int paintBar(Graphics graphics, int top) {
		int fontIndex = KujuMidlet.sCacheImages ? Crossword.fontSize - 1 : 0;
		int lineHeight = Crossword.clueFont == null ? Crossword.bitmapClueFonts[fontIndex].lineHeight : Crossword.clueFont.getHeight();
		if (wrappedLines == null) {
			layout(Crossword.clueFont);
		}

		int gap = 0;
		if (Crossword.clueFont == null) {
			for (int row = 0; row < wrappedLines.length; row++) {
				String line = "";

				for (int col = 0; col < wrappedLines[row].length; col++) {
					line = new StringBuffer().append(line).append(wrappedLines[row][col]).toString();
				}

				Crossword.bitmapClueFonts[fontIndex].drawString(graphics, line, 2,
						row * lineHeight + gap + top, 20);
			}
		} else {
			graphics.setFont(Crossword.clueFont);

			for (int row = 0; row < wrappedLines.length; row++) {
				graphics.drawChars(wrappedLines[row], 0, wrappedLines[row].length, 2,
						row * lineHeight + gap + top, 20);
			}
		}

		return wrappedLines.length * lineHeight;
	}

	/**
	 * Greedy wrap: each line starts as the whole remainder, and end steps back to a break point
	 * until the piece fits maxWidth, measured with the bitmap font when font is null. A space
	 * breaks before itself and a hyphen stays on its line. With no fitting break, end returns to
	 * the text's end, and after more than 1000 tries the error is printed and the piece reached so
	 * far is kept.
	 */
	public static final char[][] wrapText(String text, Font font, int maxWidth) {
		Vector lines = new Vector<>();
		int length = text.length();
		int start = 0;
		int end = length;

		while (start < length) {
			int attempts = 0;

			fit: {
				if (font == null) {
					do {
						if (Crossword.bitmapClueFonts[KujuMidlet.sCacheImages ? Crossword.fontSize - 1 : 0].stringWidth(text.substring(start, end)) <= maxWidth) {
							break fit;
						}
						// back up to the previous space or hyphen break
						while (--end > start && text.charAt(end) != ' ' && text.charAt(end - 1) != '-') {
						}
						if (end == start) {
							end = length;
						}
					} while (attempts++ <= 1000);
					System.out.println(new StringBuffer().append("Error: STRING TOO LONG TO SPLIT! ").append(text).toString());
				} else {
					while (font.substringWidth(text, start, end - start) > maxWidth) {
						// back up to the previous space or hyphen break
						while (--end > start && text.charAt(end) != ' ' && text.charAt(end - 1) != '-') {
						}
						if (end == start) {
							end = length;
						}
						if (attempts++ > 1000) {
							System.out.println(new StringBuffer().append("Error: STRING TOO LONG TO SPLIT! ").append(text).toString());
							break;
						}
					}
				}
			}

			char[] line = new char[end - start];
			text.getChars(start, end, line, 0);
			lines.addElement(line);

			// Spaces at a break are dropped so the next line does not begin with them; empty text
			// yields no lines.
			for (start = end; start < length && text.charAt(start) == ' '; ++start) {
			}
			end = length;
		}

		char[][] result = new char[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	public final String toString() {
		// The nine extra characters cover the four separators and the direction letter, with some
		// room for the numbers; StringBuffer grows if needed.
		StringBuffer buffer = new StringBuffer(this.answer.length() + this.text.length() + 9);
		buffer.append(this.column).append("|").append(this.row).append("|");
		if (this.across) {
			buffer.append("A|");
		} else {
			buffer.append("D|");
		}

		// The text goes last, so a '|' inside it still parses back through the constructor, which
		// takes everything after the fourth separator.
		buffer.append(this.answer).append("|");
		buffer.append(this.text);
		return buffer.toString();
	}
}
