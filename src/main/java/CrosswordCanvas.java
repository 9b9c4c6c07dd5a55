/*
 * Full-screen canvas that drives a crossword game and routes keypad input to it. A PeriodicTask
 * calls run every 75 ms while playing; run performs the slow reload of font, images and clue
 * layout when Crossword.needsRedraw is set, then advances blinking, pending multi-tap letters and
 * scrolling and requests a repaint. paint chooses what to draw from the state field. Keys switch
 * states, move the cursor or enter letters by multi-tap, where lastKey, repeatCount and
 * lastKeyTime track the letter still being composed. After each digit the level list entry for the
 * current puzzle is marked complete or in progress. Static flags on Crossword are shared between
 * the key handlers, the tick and paint.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class CrosswordCanvas extends FullCanvas implements Runnable
{
	// Members

	private PeriodicTask ticker;

	public Crossword game;
	public CWMidlet midlet;
	private int state;

	public long lastKeyTime;
	public int lastKey;
	public int repeatCount;

	public boolean repeatArmed = false;

	public boolean needsClear;

	private static final int SHOW_GRID = 0;
	private static final int SHOW_TITLE = 1;
	private static final int SHOW_MENU = 2;
	private static final int SHOW_CLUES = 3;

	// Constructors

	public CrosswordCanvas(CWMidlet midlet)
	{
		System.out.println("in CWCanvas(..)");
		this.midlet = midlet;

		// Init game

		game = new Crossword();

		// Setting needsRedraw makes the first grid tick in run perform the full font, image and
		// clue load.
		Crossword.needsRedraw = true;
		Crossword.loading = false;
		System.out.println("out of CWCanvas(..)");
	}

	private void initialise(int puzzle)
	{
		System.out.println("in initialise()");

		game.loadPuzzle(puzzle);

		needsClear = true;

		state = SHOW_GRID;
		// -1 means no multi-tap letter is pending, so the next digit starts a new letter.
		lastKey = -1;

		System.out.println("out of initialise()");
	}

	// Methods

	public final void clearBackground(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);
	}

	public final void paint(Graphics g)
	{
		midlet.addTimedDebugString("paint 1");

		// While a reload runs only the loading screen is painted, and the clip and clear steps are
		// skipped.
		if (Crossword.loading)
		{
			game.paintLoading(g);
			return;
		}

		// Restores the full-screen clip because earlier drawing may have left the clip narrowed.
		g.setClip(0, 0, KujuMidlet.sScreenWidth, KujuMidlet.sScreenHeight);

		if (needsClear)
		{
			clearBackground(g);
			needsClear = false;
		}

		{
			// Repaint

			if (state == SHOW_GRID)
			{
				// Crossword grid

				game.paintGrid(g);

				// Crossword clue bar

				game.paintClueBar(g);

				// Game overlay buttons

				game.paintOverlay(g);
			}
			else if (state == SHOW_TITLE)
			{
				// Title screen with menu etc.

				game.paintTitle(g);
			}
			else if (state == SHOW_CLUES)
			{
				game.paintClueList(g);
			}
		}

		midlet.addTimedDebugString("paint end");
	}

	public final void play(int puzzle)
	{
		System.out.println("in play(" + puzzle + ")");

		initialise(puzzle);

		restartTicker();
	}

	public final void restartTicker()
	{
		// Stopping first keeps a single timer thread calling run.
		stopTicker();
		ticker = new PeriodicTask(this, 75);
	}

	public final void stopTicker()
	{
		if (ticker != null)
		{
			ticker.stop();
			ticker = null;
		}
	}

	public final void run()
	{
		if (state == SHOW_GRID || (Crossword.cursorWraps && state == SHOW_CLUES))
		{
			long now = System.currentTimeMillis();

			// loading is set and the loading screen is flushed with serviceRepaints before the
			// slow steps, so paint shows it for their whole duration; loading is cleared once they
			// finish.
			if (Crossword.needsRedraw && !Crossword.loading)
			{
				Crossword.needsRedraw = false;
				Crossword.loading = true;

				repaint();
				serviceRepaints();

				// Load the font (getting widths can be slow)

				game.loadFont();

				// Load/scale imgs

				Crossword.loadBackgroundImages();

				// Layout & optimise clues (slow too!)

				game.layoutClues();

				// Reload cursor position

				game.resetCursor();

				Crossword.loading = false;
			}

			if (Crossword.loading)
				repaint();

			game.updateBlink(now);
			checkLongPress(now);

			game.tickScroll(now);

			repaint();
		}
		else
		{
			// The menu state only lasts one tick: run suspends the midlet and goes back to the
			// grid.
			if (state == SHOW_MENU)
			{
				midlet.suspend();
				state = SHOW_GRID;
			}
		}
	}

	public final void hideNotify()
	{
		// Only pause methods 1 and 2 suspend and resume on visibility changes.
		if (KujuMidlet.sPauseMethod == 1 || KujuMidlet.sPauseMethod == 2)
			midlet.suspend();
	}

	public final void showNotify()
	{
		if (KujuMidlet.sPauseMethod == 1 || KujuMidlet.sPauseMethod == 2)
			midlet.resume();
	}

	public final void keyPressed(int keyCode)
	{
		System.out.println("keyPressed: " + keyCode);

		int action;

		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
			// getGameAction can throw for a key with no mapping; MAX_VALUE matches no action, so
			// such keys fall through to the key-code checks.
			action = Integer.MAX_VALUE;
		}

		// While check mode is on, a key press only ends it and does nothing else.
		if (Crossword.checkMode)
		{
			Crossword.checkMode = false;
			return;
		}

		Crossword.highlightErrors = false;

		// Digits 0 and 2 to 9 enter letters; 1 is handled below as the contrast toggle.
		if (keyCode >= '0' && keyCode <= '9' && keyCode != '1')
		{
			if (state == SHOW_GRID || Crossword.cursorWraps)
			{
				// Input to crossword

				onDigitKey(keyCode);

				// Check in puzzlelist
				
				int scoreIdx = 0;

				try
				{
					StringBuffer curGameIdBuffer = new StringBuffer();

					// The entry is found by the prefix selectedLevelId|title; if none matches or
					// the lookup throws, index 0 is used.
					curGameIdBuffer.append(midlet.selectedLevelId).append('|').append(game.title);

					String curGameId = curGameIdBuffer.toString().trim();

					for (int i = 0; i < midlet.levelList.size(); i++)
					{
						String e = (String)midlet.levelList.elementAt(i);
						
						if (e.startsWith(curGameId))
						{
							scoreIdx = i;
							break;
						}
					}
				}
				catch (Throwable t)
				{
					// Ignored
				}

				// Check if the crossword is done!

				if (game.isGridMatchingSolution())
				{
					Crossword.startTimer();

					try
					{
						String e = (String) midlet.levelList.elementAt(scoreIdx);

						// The status is the text after the last '|', and the replacement swaps
						// only the final character, so the status is taken to be one character at
						// the end.
						char status = (e.substring(e.lastIndexOf('|') + 1)).charAt(0);

						if( status != 'C' )
						{
							String newE = new StringBuffer().append(e.substring(0, e.length() - 1)).append('C').toString();

							midlet.levelList.setElementAt(newE, scoreIdx);

							// Only the change to 'C' is persisted; the 'P' update below stays in
							// memory.
							midlet.storeScoresAndSettings();
						}
					}
					catch (Throwable t)
					{
						System.out.println("Exception: Checking crossword is complete " + t.toString());
					}
				}
				else
				{
					try
					{
						String e = (String)midlet.levelList.elementAt(scoreIdx);

						char status = (e.substring(e.lastIndexOf('|') + 1)).charAt(0);

						if( status != 'P' )
						{
							String newE = new StringBuffer().append(e.substring(0, e.length() - 1)).append('P').toString();

							midlet.levelList.setElementAt(newE, scoreIdx);
						}
					}
					catch (Throwable t)
					{
						// Ignored
					}
				}
			}
		}
		else if (keyCode == -7)
		{
			// The right soft key opens the menu from the grid, which run then turns into a
			// suspend, and from any other state it returns to the grid with the saved cursor.
			if (state == SHOW_GRID)
				state = SHOW_MENU;
			else
			{
				state = SHOW_GRID;
				game.restoreCursor();
			}
		}
		else if (keyCode == -6)
		{
			// The left soft key opens the clue list from the grid, saving the cursor for the
			// return; elsewhere it toggles the clue direction.
			if (state == SHOW_GRID)
			{
				state = SHOW_CLUES;
				game.saveCursor();
			}
			else
				game.toggleDirection();
		}
		else if (keyCode == '1')
		{
			Crossword.highContrast = !Crossword.highContrast;
			lastKey = -1;
		}
		else if (keyCode == KEY_STAR)
		{
			lastKey = -1;
		}
		else if (keyCode == KEY_POUND)
		{
			// Pound does nothing
		}
		else if (action == LEFT || action == UP)
		{
			if (state == SHOW_GRID)
				game.moveCursor(action == LEFT ? -1 : 0, action == UP ? -1 : 0);
			else if (state == SHOW_CLUES)
			{
				if (action == LEFT)
				{
					if (Crossword.cursorWraps)
						game.previousLetter(false);
				}
				else
					game.previousClue();
			}

			// Moving ends any pending multi-tap letter so the next digit starts afresh.
			lastKey = -1;
		}
		else if (action == RIGHT || action == DOWN)
		{
			if (state == SHOW_GRID)
				game.moveCursor(action == RIGHT ? 1 : 0, action == DOWN ? 1 : 0);
			else if (state == SHOW_CLUES)
			{
				if (action == RIGHT)
				{
					if (Crossword.cursorWraps)
						game.nextLetter(false);
				}
				else
					game.nextClue();
			}
			lastKey = -1;
		}
		else if (keyCode == KujuMidlet.sClearKeyCode)
		{
			game.clearCell();
		}

		repaint();
	}

	public final void keyRepeated(int keyCode)
	{
		int action = getGameAction(keyCode);

		if (action == UP || action == DOWN || action == LEFT || action == RIGHT)
		{
			// Soft keys and key code -5 are not repeated even when they map to a direction.
			if (keyCode != -6 && keyCode != -7 && keyCode != -5)
			{
				keyPressed(keyCode);
			}
		}
	}

	private boolean checkLongPress(long now)
	{
		boolean activity = false;

		// A pending letter is committed and the cursor moves on once no digit has been pressed for
		// over 1000 ms, or on the next tick after key 0. A 2 pressed at t = 0 is committed by the
		// first tick after t = 1000.
		if ((lastKey != -1 && (now - lastKeyTime > 1000)) || lastKey == 0)
		{
			// Move on a letter

			lastKey = -1;

			game.nextLetter(repeatArmed);

			activity = true;
		}

		return activity;
	}

	public final void onDigitKey(int keyCode)
	{
		Crossword.mistakesShown = false;

		int num = keyCode - '0';

		long now = System.currentTimeMillis();
		lastKeyTime = now;

		// Multi-tap: pressing 2 three times passes repeatCount 0, 1 and 2 to enterLetter for the
		// same cell, while a different digit first commits the pending letter and moves on.
		if (lastKey == -1)
			repeatCount = 0;
		else if (num == lastKey)
		{
			// Advance the key

			repeatCount++;
		}
		else
		{
			repeatCount = 0;

			// Changed key, so register current letter and move on 1

			game.nextLetter(repeatArmed);
		}

		lastKey = num;

		game.enterLetter(lastKey, repeatCount);

		repaint();
	}
}
