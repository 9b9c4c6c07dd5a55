/*
 * Holds one crossword's state and its drawing on a MIDP screen. It parses a puzzle record into
 * across and down clues, builds a solution grid and a player grid of indices into alphabet, and
 * writes the player's letters back in the same text format. Cursor moves, clue selection and
 * letter entry update acrossMode, the clue indices and letterOffset; positionCursor turns these
 * into a cell and queues a scroll that tickScroll and stepScroll apply gradually. Painting reads
 * the same state plus static images and fonts, kept per font size and theme when
 * KujuMidlet.sCacheImages is set and otherwise replaced in one slot. loadPuzzle must run before
 * the grid, cursor and clue methods, since they use the arrays it fills.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Crossword
{
    /** List of things that may be entered into the grid. */
    public String alphabet =    " .ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    
    /** Whether letters are entered from the second letter set, with a red pulsing cursor. */
    public static boolean highContrast;

    /**
     * Used only by enterLetter: a key column picks a run of charSpans[column] consecutive alphabet
     * indices starting at charOffsets[column], and the row count cycles through that run. Both
     * tables must stay the same length, and every offset plus span, plus 26 in high-contrast mode,
     * must stay within alphabet.
     */
    public byte[] charSpans =   { 1,1,3,3,3,3,3,4,3,4 };
    public byte[] charOffsets = { 0,2,2,5,8,11,14,17,21,24 };

    /** Dimensions of the grid. */
    public int columns, rows;

    /**
     * Cell pitch in pixels for each letter size, indexed by fontSize-1 even when only one image
     * slot is kept. loadFont fills it from bytes 3 and 4 of the font header, and grid layout,
     * highlights and scrolling all use it.
     */
    public int[] glyphWidths,glyphHeights;
    /**
     * Offset of a letter image inside its cell, from header bytes 1 and 2. The tile behind a cell
     * is drawn 2 pixels up and left of this point, and the error fill 1 pixel up and left.
     */
    private int[] glyphXOffsets,glyphYOffsets;

    /** Puzzle information. */
    public String title;

    /** Location of the cursor. */
    public int cursorColumn;
    public int cursorRow;

    /** Letters entered by the player. */
    public static byte playerGrid[][];
    
    /** Across clues. */
    public Clue[] acrossClues;

    /** Down clues. */
    public Clue[] downClues;

    /** Whether the across clues are selected. */
    public boolean acrossMode;

    /** Grid to compare against. */
    public static byte solutionGrid[][];

    /** Whether flashing the letters will take place. */
    public static boolean cursorOn = true;

    /** Index of the across clue. */
    public int acrossIndex;
    
    /** Index of the down clue. */
    public int downIndex;

    /** Offset from the first letter in the word. */
    public int letterOffset;
    
    /** Whether the result of a check is shown as a message. */
    public static boolean checkMode;
    
    /** Mistakes are displayed when the current clue is checked. */
    public static boolean mistakesShown;
    
    /** Highlights all mistakes in the grid continuously. */
    public static boolean highlightErrors;

    /** Saved grid letters read from the data block, or null. */
    private String savedGrid=null;

    /** Time the message started. */
    private static long startTime;
    
    /** Loaded images. Only 1 index used unless KujuMidlet.sCacheImages is set. */
    public static Image[] backgroundImages;
    /**
     * One cell tile per theme and letter size when caching, indexed [theme][fontSize-1]; otherwise
     * a single [0][0] slot that each load replaces. paintGrid draws it under every open cell.
     */
    public static Image[][] tileImages;
    /**
     * Letter images per size slot, indexed by cell value: entry 0 is drawn for empty cells and
     * entries past 27 for second-set letters. Null until the first loadFont.
     */
    public static Image[][] letterImages = null;

    /** Font object for the clue text; null when the bitmap clue fonts are used. */
    public static Font clueFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

    /** Font object used in place of javax.microedition.lcdui.Font. */
    public static BitmapFont bitmapClueFonts[];
    /**
     * Pixel height of the clue bar as last measured by paintClueBar. The scrolling methods read it
     * to keep the cursor above the bar, so it is zero until the bar has been painted once.
     */
    public int clueBarHeight;

    /** Number of available font sizes. */
    public static int fontSizeCount=3;

    /** Size that the puzzle will be rendered in. Max val is fontSizeCount. */
    public static byte fontSize=1;
    /** Current size of letters. */
    private byte loadedFontSize;

    /**
     * loadBackgroundImages clamps theme to 0..maxTheme; theme picks the /res/th resource and, when
     * caching, the image slot.
     */
    public static int maxTheme=3;
    public static int theme=0;

    /** Preferences which are controlled as in-game options. */
    public static boolean jumpToEmpty = true;
    /**
     * jumpToEmpty is read by restoreCursor. skipBlocked makes moveCursor pass over blocked cells
     * instead of stopping on them.
     */
    public static boolean skipBlocked = true;
    public static boolean cursorWraps = true;

    /** Whether things are in a "loading..." state. */
    public static boolean loading=false;
    /**
     * Set to true by paintGrid when a tile image is missing and the grid is left painted black.
     */
    public static boolean needsRedraw=true;

    /** Where the grid will be drawn. */
    private int gridLeft,gridTop;

    /** Scroll still to be applied to the grid. */
    private int scrollX,scrollY;
    
    /** Whether the solution is being shown. */
    public boolean showSolution;

    /** Whether a puzzle has been loaded. */
    public boolean puzzleActive;

    /**
     * Times of the last blink toggle and the last scroll step, compared against the now value
     * passed to updateBlink and tickScroll.
     */
    private long blinkTime;
    private long scrollTime;
    
    /** Saved data used by the restoreCursor() function. */
    private boolean savedAcross;
    private int savedAcrossIndex;
    private int savedDownIndex;
    private int savedOffset;

    /**
     * Loads the font, the theme and an initial clue layout using the saved size and theme. While
     * clueFont holds the system font, loadFont skips the bitmap clue font. layoutClues does
     * nothing yet because no clue arrays exist.
     */
    public Crossword()
    {
        // loading stays true until every step here has returned. loadFont and loadBackgroundImages
        // catch their own errors, so it is cleared even when an image fails to load.
        loading=true;
        // The saved size is taken without range checks here; loadFont clamps it to 1..3 before
        // anything indexes with it.
        fontSize=(byte)CWMidlet.sSavedFontSize;
        theme=CWMidlet.sSavedTheme;

        // load the font, then the theme background, then lay out the clues.
        loadFont();
        // loadBackgroundImages picks the tile for fontSize, so it runs only after loadFont has
        // clamped that value.
        loadBackgroundImages();
        layoutClues();

        loading=false;
        return;
    }

    /**
     * Reads the puzzle text from record block recordIndex, parses it, builds both grids with any
     * saved letters, and switches clue drawing to bitmap fonts. Grid centring in buildGrid uses
     * glyph sizes from the letter font that the constructor or an earlier call already loaded.
     */
    public final void loadPuzzle(int recordIndex)
    {
    // starting the puzzle is same as resetting the grid, except for clue layout.
        puzzleActive=true;  
    
        byte[] data=KujuMidlet.getRecordBlock(recordIndex,recordIndex);
        parseData(data);
        // resetGrid keeps the player's saved letters; startNewGame is the variant that discards
        // them.
        resetGrid();

        // From here on the bitmap clue fonts are used, so they are loaded and the new clues laid
        // out with them before anything is painted.
        clueFont=null;
        // With clueFont null, loadFont now also loads the bitmap clue font for the current size.
        loadFont();
        // loadFont lays out clues only when the letter size actually changes, so the new clues are
        // laid out here in every case.
        layoutClues();
        return;
    }

    /** Build the grid, restoring any saved letters. */
    private void resetGrid()
    {
        buildGrid(false);
        return;
    }

    /**
     * Rebuilds the current puzzle while ignoring savedGrid. This blanks every open cell and moves
     * the cursor back to letter 0 of the first across clue.
     */
    public final void startNewGame()
    {
        buildGrid(true);
        return;
    }

    /** Create the grid structures and number the clues, based on the size and clues read from the data blocks.
        If there is saved data and this is not a new game, load the player's letters from it; otherwise, leave
        everything blank. */
    private void buildGrid(boolean newPuzz)
    {
    // start at the first letter of the first across clue.
        acrossMode=true;
        acrossIndex=0;
        downIndex=0;
        letterOffset=0;
        
    // generate grid corners.
        gridLeft=Math.max(0,(KujuMidlet.sScreenWidth-(glyphWidths[fontSize-1]*columns+1))>>1);
        gridTop=Math.max(0,(KujuMidlet.sScreenHeight-(glyphHeights[fontSize-1]*rows+1))>>1);

    // make an all-blocked grid.
        solutionGrid=new byte[columns][rows];
        // Cell values are indices into alphabet: 0 (space) is an empty cell, 1 (the dot) is a
        // blocked cell, 2 to 27 are the capitals and 28 to 53 the lower-case second set. Every
        // cell starts at 1, so cells that no answer passes through stay blocked.
        for (int x=0;x<columns;x++)
            for (int y=0;y<rows;y++)
                solutionGrid[x][y]=1;
        
    // unpack the answers into the solution grid.
        for (int i=0;i<acrossClues.length;i++)
        {
            Clue info=acrossClues[i];
            int x=info.column;
            int y=info.row;
            String word=info.answer;
            for (int j=0;j<word.length();j++)
            {
                if (x+j>=solutionGrid.length)
                {
                    System.out.println("answer "+word+" is too long to fit in the grid.");
                }
                solutionGrid[x+j][y]=(byte)alphabet.indexOf(word.charAt(j));
            }
        }

        for (int i=0;i<downClues.length;i++)
        {
            Clue info=downClues[i];
            int x=info.column;
            int y=info.row;
            String word=info.answer;
            for (int j=0;j<word.length();j++)
            {
                if (y+j>=solutionGrid[x].length)
                {
                    System.out.println("answer "+word+" is too long to fit in the grid.");
                }
                solutionGrid[x][y+j]=(byte)alphabet.indexOf(word.charAt(j));
            }
        }

    // make a new player grid.
        playerGrid=new byte[columns][rows];
        
        // Saved letters are used only when the saved string covers every cell and no new game was
        // asked for. The blank path copies the blocked pattern and sets every open cell to 0.
        if (savedGrid==null || savedGrid.length()<columns*rows || newPuzz)
        {
        // a new game.
            for (int x=0;x<columns;x++)
                for (int y=0;y<rows;y++)
                    if (solutionGrid[x][y]==1)
                        playerGrid[x][y]=1;
                    else
                        playerGrid[x][y]=0;
        }
        else
        {
            // savedGrid is column-major: cell (x,y) is character x*rows+y, the order saveData
            // writes. Example: with 10 rows, cell (2,3) is character 23.
            for (int x=0;x<columns;x++)
                for (int y=0;y<rows;y++)
                    playerGrid[x][y]=(byte)alphabet.indexOf(savedGrid.charAt(x*rows+y));
        }

        // Moves the cursor to letter 0 of across clue 0, as set above, and queues any scroll
        // needed to show it.
        positionCursor();

        // Numbering scans rows top to bottom and cells left to right. Each cell where at least one
        // clue starts takes the next number, so an across clue and a down clue starting at the
        // same cell share it. Example: across clues at (0,0) and (4,0) and a down clue at (0,0)
        // get 1, 2 and 1.
        boolean x_set=false;
        int n=1;
        
        for (int y=0;y<rows;y++)
        {
            for (int x=0;x<columns;x++)
            {
                for (int i=0;i<acrossClues.length;i++)
                {
                    if (acrossClues[i].column==x && acrossClues[i].row==y)
                    {
                        acrossClues[i].number=n; 
                        x_set=true;
                    }
                }
                for (int i=0;i<downClues.length;i++)
                {
                    if (downClues[i].column==x && downClues[i].row==y)
                    {
                        downClues[i].number=n; 
                        x_set=true;
                    }
                }    
                if (x_set)
                {
                    n++;
                    x_set=false;
                }
            }
        }

        // With the letters in place, each clue's complete flag is recomputed from the player grid.
        for (int i=0;i<acrossClues.length;i++)
            updateClueComplete(acrossClues[i]);
        for (int i=0;i<downClues.length;i++)
            updateClueComplete(downClues[i]);

        return;
    }
    
    /**
     * Loads the letter images and glyph metrics for fontSize from /res/f plus the size, and also
     * the bitmap clue font while clueFont is null. With caching it returns early if that size is
     * already loaded. Without caching it empties the one slot first, so the old images can be
     * collected before the new ones are created. Any error, including running out of memory, is
     * printed and swallowed, leaving whatever was already loaded.
     */
    public final void loadFont()
    {

        try
        {
            System.out.println("loadFont starts. actual = "+loadedFontSize+", requested = "+fontSize);
            // Clamps to 1..3, since every array below is indexed by fontSize-1.
            if (fontSize>3)
                fontSize=3;
            else if (fontSize<=0)
                fontSize=1;

            try
            {
                // The bitmap clue font is loaded only while no system font is set. Its failure is
                // caught here, so the letter images still load.
                if (clueFont==null)
                    loadClueFont();
            }
            catch (Throwable e)
            {
                System.out.println("error in loadClueFont: "+e.toString());
            }

            // On the first call the image array gets one slot per size only when caching, while
            // the metric arrays always hold every size.
            if (letterImages==null)
            {
                if (KujuMidlet.sCacheImages)
                {
                    letterImages=new Image[fontSizeCount][];
                }
                else
                {
                    letterImages=new Image[1][];
                }
                
                glyphXOffsets=new int[fontSizeCount];
                glyphYOffsets=new int[fontSizeCount];
                glyphWidths=new int[fontSizeCount];
                glyphHeights=new int[fontSizeCount];
            }
            else
            {
                // This early return also skips the later layoutClues call and leaves
                // loadedFontSize unchanged.
                if (KujuMidlet.sCacheImages)
                    if (letterImages[fontSize-1]!=null)
                       return;
            }

            // Reloads only when the requested size differs from the one last loaded; the range
            // test repeats the clamp above.
            if (loadedFontSize!=fontSize && fontSize>0 && fontSize<=fontSizeCount)
            {
                if (!KujuMidlet.sCacheImages)
                {
                    if (letterImages[0]!=null)
                    {
                        // Entries are nulled before the array itself, so no reference keeps the
                        // old images alive during System.gc().
                        for (int i=0;i<letterImages[0].length;i++) letterImages[0][i] = null;
                        letterImages[0]=null;
                        System.gc();

                    }
                }

                ByteSource loader=new ByteSource("/res/f"+fontSize);
                // The first record is a header of signed bytes: image count, x offset, y offset,
                // cell width and cell height. Each later record is one encoded image, read in
                // order, so the count can be at most 127.
                byte header[]=loader.readRecord();
                int imageIndex=0;
                
                if (KujuMidlet.sCacheImages)
                    imageIndex=fontSize-1;

                letterImages[imageIndex]=new Image[header[0]];
                glyphXOffsets[fontSize-1]=header[1];
                glyphYOffsets[fontSize-1]=header[2];
                glyphWidths[fontSize-1]=header[3];
                glyphHeights[fontSize-1]=header[4];

                for (int i=0;i<letterImages[imageIndex].length;i++)
                {
                    byte[] dataBuffer = loader.readRecord();
                    letterImages[imageIndex][i]=Image.createImage(dataBuffer,0,dataBuffer.length);
                }
                loader.close();

                // The size is recorded and the clues are laid out again after every actual reload.
                loadedFontSize=fontSize;
                layoutClues();
                System.out.println("loadFont ends");
            }

        }
        catch (Throwable e)
        {
            System.out.println("error in loadFont, most likely out of memory: "+e.toString());
            return;
        }
        return;
    }

    /**
     * Loads the bitmap clue font for fontSize from /res/cf plus the size into slot fontSize-1 when
     * caching, or slot 0 otherwise. It reads the resource on every call, even when the cached slot
     * is already filled. Exceptions propagate to the caller.
     */
    public final void loadClueFont()
    {
        System.out.println("loadClueFont starts. actual = "+loadedFontSize+", requested = "+fontSize);
        if (bitmapClueFonts==null)
        {
            if (KujuMidlet.sCacheImages)
            {
                bitmapClueFonts = new BitmapFont[fontSizeCount];
            }
            else
            {      
                bitmapClueFonts = new BitmapFont[1];
            }
        }
        
        // Out-of-range sizes leave the slots untouched; loadFont's clamp normally keeps fontSize
        // in range.
        if (fontSize<=0 || fontSize>fontSizeCount) return;
        
        if (!KujuMidlet.sCacheImages)
        {
            if (bitmapClueFonts[0]!=null)
            {
                // Without caching, the single slot is released before loading, so the old and new
                // fonts are not both held.
                bitmapClueFonts[0]=null;
                System.gc();
                
            }
        }
                    
        System.out.println("loadClueFont: about to load /res/cf"+fontSize);
        ByteSource loader = new ByteSource("/res/cf"+fontSize);
        
        int imageIndex=0;
        if (KujuMidlet.sCacheImages)
            imageIndex=fontSize-1;
                
        bitmapClueFonts[imageIndex]=BitmapFont.load(loader,0);
        loader.close();

        System.out.println("loadClueFont ends");
        return;
    }

    /**
     * Lays out every clue with clueFont, which is null while bitmap fonts are in use, and tracks
     * the widest clue number in the static Clue.maxNumberWidth. Both lists are walked twice, so
     * clues laid out early in the first pass are laid out again once the widest number in both
     * lists is final. Null clue arrays are skipped, as happens before a puzzle is loaded.
     */
    public final void layoutClues()
    {
    // work out the widest clue number.
        Clue.maxNumberWidth=1;
        if (acrossClues!=null)
        {
            for (int i=0;i<acrossClues.length;i++)
            {
                acrossClues[i].layout(clueFont);
                if (acrossClues[i].getNumberWidth()>
                    Clue.maxNumberWidth)
                {
                    Clue.maxNumberWidth=acrossClues[i].
                        getNumberWidth();
                }
            }
        }

        if (downClues!=null)
        {
            for (int i=0;i<downClues.length;i++)
            {
                downClues[i].layout(clueFont);
                if (downClues[i].getNumberWidth()>
                    Clue.maxNumberWidth)
                {
                    Clue.maxNumberWidth=downClues[i].
                        getNumberWidth();
                }
            }
        }

        if (acrossClues!=null)
        {
            for (int i=0;i<acrossClues.length;i++)
            {
                acrossClues[i].layout(clueFont);
            }
        }

        if (downClues!=null)
        {
            for (int i=0;i<downClues.length;i++)
            {
                downClues[i].layout(clueFont);
            }
        }

        return;
    }

    /**
     * Loads the background and the cell tile for the current theme from /res/th plus theme. The
     * first record holds the background, and the tile for each letter size is read by position
     * with readRecordAt(fontSize). A background already held can therefore be skipped while a new
     * size's tile is still fetched. Errors are printed and swallowed.
     */
    public static final void loadBackgroundImages()
    {
        byte[] dataBuffer;

        // theme is clamped first, so the slot indices and the resource name below stay in range.
        if (theme>maxTheme)
            theme=maxTheme;
        else if (theme<0)
            theme=0;
            
        try
        {
            if (backgroundImages==null)
            {
                if (KujuMidlet.sCacheImages)
                {
                    backgroundImages=new Image[maxTheme+1];
                    tileImages=new Image[maxTheme+1][fontSizeCount];
                }
                else
                {
                    backgroundImages=new Image[1];
                    tileImages=new Image[1][1];
                }
            }
            else
            {
                // With caching, if a tile is already held for this theme and size, nothing is
                // read.
                if (KujuMidlet.sCacheImages)
                    if (tileImages[theme][fontSize-1]!=null)
                        return;
            }
            
            if (theme<0 || theme>maxTheme)
                return;
            else
            {
            
                if (!KujuMidlet.sCacheImages)
                {
                    // Without caching, both single slots are cleared, so both images are read
                    // again for the new theme or size.
                    backgroundImages[0]=null;
                    tileImages[0][0]=null;
                    
                    System.gc();
                }
                    
                System.out.println("loadBackgroundImages: about to load from /res/th"+theme);
                ByteSource loader = new ByteSource("/res/th"+theme);
                
                int imageIndex1=0,imageIndex2=0;
                if (KujuMidlet.sCacheImages)
                {
                    imageIndex1=theme;
                    imageIndex2=fontSize-1;
                }
                
                if (backgroundImages[imageIndex1]==null)
                {
                    dataBuffer = loader.readRecord();
                    backgroundImages[imageIndex1]=Image.createImage(dataBuffer,0,dataBuffer.length);
                }
                
                if (tileImages[imageIndex1][imageIndex2]==null)
                {
                    dataBuffer = loader.readRecordAt(fontSize);
                    tileImages[imageIndex1][imageIndex2]=Image.createImage(dataBuffer,0,dataBuffer.length);
                }
                loader.close();
            }
        }
        catch (Throwable e)
        {
            System.out.println("error in loadBackgroundImages, most likely out of memory: "+e.toString());
            return;
        }
        return;
    }

    /**
     * Parses a puzzle record. The first line is 'acrossCount|downCount|title', followed by one
     * line per across clue and one per down clue, each passed to the Clue constructor, then an
     * optional line of saved cell characters. columns becomes the furthest column any across
     * answer reaches, and rows the furthest row any down answer reaches. Example: an across clue
     * at column 3 with a 5-letter answer makes columns at least 8.
     */
    private void parseData(byte[] theData)
    {
        // new String uses the platform default encoding, the same one saveData's getBytes uses.
        String clueText=new String(theData);
        System.out.println("readCrosswordDataBlock: "+clueText.toString());
        final int ourMetaDataStart=0;
        
        int p0=ourMetaDataStart,p1=clueText.indexOf("|");
        
        acrossClues=new Clue[Integer.parseInt(clueText.substring(p0,p1))];
        p0=p1+1; 
        p1=clueText.indexOf("|",p0); 
        downClues=new Clue[Integer.parseInt(clueText.substring(p0,p1))];
        
        p0=p1+1; 
        p1=clueText.indexOf("\n",p0); 
        // The title runs from after the second '|' to the end of the first line.
        title=clueText.substring(p0,p1);

    // find grid dimensions.
        columns=1;
        rows=1;

        // Every clue line, including the last down clue, must end with '\n', because each line is
        // cut at the next newline.
        for(int i = 0; i<acrossClues.length; i++)
        {
            p0=p1+1; p1=clueText.indexOf("\n",p0);
            String clueLine=clueText.substring(p0,p1);
            System.out.println("across line="+clueLine+" p1="+p0+" p2="+p1);
            Clue tmp = new Clue(clueLine);
            acrossClues[i]=tmp;
            if (columns<tmp.column+tmp.answer.length())
                columns=tmp.column+tmp.answer.length();
        }
    
        for (int i = 0; i<downClues.length; i++)
        {
            p0=p1+1; p1=clueText.indexOf("\n",p0);
            String clueLine=clueText.substring(p0,p1);
            System.out.println("down line="+clueLine+" p1="+p0+" p2="+p1);
            Clue tmp=new Clue(clueLine);
            downClues[i]=tmp;
            if (rows<tmp.row+tmp.answer.length())
                rows=tmp.row+tmp.answer.length();
        }
        
    // read state of the grid.
        p0=p1+1; p1=clueText.indexOf("\n",p0);
        // Without a final newline, indexOf returns -1 and savedGrid stays null, so buildGrid
        // starts with a blank grid.
        savedGrid=null;
        if (p1!=-1)
            savedGrid=clueText.substring(p0,p1);

        return;
    }

    /**
     * Writes the puzzle back in the format parseData reads: the counts and title, each clue's
     * toString line, then the player's cells as alphabet characters in column-major order. Every
     * section ends with a newline. Example: a 2x2 grid with an empty cell at (0,1) and a blocked
     * cell at (1,0) gives four characters, with ' ' at index 1 and '.' at index 2.
     */
    public final byte[] saveData()
    {
        StringBuffer textBuffer;
        textBuffer=new StringBuffer(1000);
        textBuffer.append(acrossClues.length).append("|");
        textBuffer.append(downClues.length).append("|");
        textBuffer.append(title).append("\n");

        System.out.println("writeCrosswordDataBlock: "+textBuffer.toString());
        int x=0; int y=0;
        
        for (int i=0;i<acrossClues.length;i++)
        {
            textBuffer.append(acrossClues[i].toString()).
                append("\n");
        }
        
        for (int i=0;i<downClues.length;i++)
        {
            textBuffer.append(downClues[i].toString()).
                append("\n");
        }
        
        char word[]=new char[columns*rows];
        for (x=0;x<columns;x++)
        {
            for (y=0;y<rows;y++)
            {
                System.out.println("writeCrosswordDataBlock: sCurrentGrid["+
                    x+"]["+y+"] = "+playerGrid[x][y]+", mLettersMap.charAt("+
                    playerGrid[x][y]+") = "+alphabet.charAt(playerGrid[x][y]));

                // Cell values index alphabet directly, so empty cells become ' ' and blocked cells
                // '.'.
                word[x*rows+y]=alphabet.charAt(playerGrid[x][y]);
            }
        }

        textBuffer.append(word).append("\n");
        return textBuffer.toString().getBytes();
    }

    /**
     * Paints in layers: white, then black or the tiled background over the whole screen, a tile
     * under each open cell, the current clue's highlight, wrong letters of the current clue, the
     * pulsing cursor cell, per-cell error fills, and finally the letter images. Later layers cover
     * earlier ones, so the highlights must stay before the letters. With showSolution set, the
     * letters come from solutionGrid, while the error fills still compare playerGrid.
     */
    public final void paintGrid(Graphics g)
    {
        byte[][] theGrid=playerGrid;
        int imageIndex1=0;
        
        if (KujuMidlet.sCacheImages)
            imageIndex1=fontSize-1;
            
        g.setColor(0xffffff);
        g.setClip(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
        g.fillRect(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
        // Slot theme holds the background when caching, slot 0 otherwise; every image lookup below
        // repeats this choice.
        if (backgroundImages==null || 
            backgroundImages[KujuMidlet.sCacheImages ? theme : 0]==null)
        {
            g.setColor(0x000000);
            g.fillRect(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
        }
        else
        {
            int bgWidth;
            int bgHeight;
            bgWidth=backgroundImages[KujuMidlet.sCacheImages ? theme : 0].getWidth();
            bgHeight=backgroundImages[KujuMidlet.sCacheImages ? theme : 0].getHeight();
            // The background is repeated from (0,0) in steps of its own size until the screen is
            // covered; anchor 20 is TOP|LEFT.
            for (int tileX=0;tileX<KujuMidlet.sScreenWidth;tileX+=bgWidth)
                for (int tileY=0;tileY<KujuMidlet.sScreenHeight;tileY+=bgHeight)
                    g.drawImage(backgroundImages[KujuMidlet.sCacheImages ? theme : 0],tileX,tileY,20);
        }

        if (showSolution)
            theGrid=Crossword.solutionGrid;
                
        if (letterImages!=null && theGrid!=null)
        {
            for (int x=0;x<columns;x++)
                for (int y=0;y<rows;y++)
                    if (theGrid[x][y]!=1)
                    {
                        // A missing tile aborts the paint, leaving a black screen and needsRedraw
                        // set.
                        if (tileImages[KujuMidlet.sCacheImages ? theme : 0][imageIndex1]==null)
                        {
                            g.setColor(0x000000);
                            g.fillRect(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
                            needsRedraw=true;
                            return;
                        }
                        else
                        {
                            // Tiles start 2 pixels up and left of the letter position.
                            g.drawImage(tileImages[KujuMidlet.sCacheImages ? theme : 0][imageIndex1],
                                gridLeft+x*glyphWidths[fontSize-1]+glyphXOffsets[fontSize-1]-2,
                                gridTop+y*glyphHeights[fontSize-1]+glyphYOffsets[fontSize-1]-2,
                                20);
                        }
                    }
        
            // The current clue is filled light blue along its full length, inset by 1 pixel at
            // each cell edge.
            Clue info=currentClue();
            int gridHighlightX=gridLeft+(info.column)*glyphWidths[fontSize-1]+1;
            int gridHighlightY=gridTop+(info.row)*glyphHeights[fontSize-1]+1;
            int gridHighlightW,gridHighlightH;

            // Example: a 5-letter across clue with 12x12 cells gives a 59 by 11 rectangle.
            if (info.across)
                gridHighlightW=(info.answer.length())*glyphWidths[fontSize-1]-1;
            else
                gridHighlightW=glyphWidths[fontSize-1]-1;

            if (info.across)
                gridHighlightH=glyphHeights[fontSize-1]-1;
            else
                gridHighlightH=(info.answer.length())*glyphHeights[fontSize-1]-1;

            g.setColor(0x66CCFF);
            g.fillRect(gridHighlightX,gridHighlightY,gridHighlightW,gridHighlightH);

            // Drawn only in the visible half of the blink cycle, so the marks flash.
            if (mistakesShown && cursorOn)
                paintWrongLetters(g,null);

            // The cursor cell is filled after the clue highlight, so it stays visible on top of
            // it.
            g.setColor(pulseColor());
            g.fillRect(gridLeft+cursorColumn*glyphWidths[fontSize-1]+1,gridTop+cursorRow*glyphHeights[fontSize-1]+1,glyphWidths[fontSize-1]-1,glyphHeights[fontSize-1]-1);
            
            for (int x=0;x<columns;x++)
                for (int y=0;y<rows;y++)
                    if (theGrid[x][y]!=1)
                    {
                        if (highlightErrors && cursorOn)
                        {
                            // A cell counts as wrong unless it is empty or equals the solution in
                            // either letter set, that is the value itself or the value minus 26.
                            if (playerGrid[x][y]!=solutionGrid[x][y] &&
                                playerGrid[x][y]-26!=solutionGrid[x][y] &&
                                playerGrid[x][y]!=0)
                            {
                                g.setColor(0xff6666);
                                g.fillRect(gridLeft+x*glyphWidths[fontSize-1]+glyphXOffsets[fontSize-1]-1,
                                    gridTop+y*glyphHeights[fontSize-1]+glyphYOffsets[fontSize-1]-1,
                                    glyphWidths[fontSize-1]-1,
                                    glyphHeights[fontSize-1]-1);
                            }
                        }

                        // The cell value selects the image, so an empty cell draws image 0 if the
                        // font supplies one.
                        if (letterImages[imageIndex1][theGrid[x][y]]!=null)
                        {
                            g.drawImage(letterImages[imageIndex1][theGrid[x][y]],
                                gridLeft+x*glyphWidths[fontSize-1]+glyphXOffsets[fontSize-1],
                                gridTop+y*glyphHeights[fontSize-1]+glyphYOffsets[fontSize-1],
                                20);
                        }
                    }
        }
    }

    /**
     * Draws at most one centred message. During the 2.5 seconds after startTimer it shows text 48.
     * Otherwise, while checkMode is on, it shows the result of checking the current clue (texts 55
     * and 56) when mistakesShown is set, or the whole grid (texts 57 and 58) when highlightErrors
     * is set. Empty cells do not make either check fail.
     */
    public final void paintOverlay(Graphics g)
    {
        long now=System.currentTimeMillis();

        if (isMessageVisible(now))
        {
            paintMessage(g,KujuMidlet.getText(48));
        }
        else
        {
            if (mistakesShown && checkMode)
            {
                if (isClueCorrect(this.currentClue()))
                    paintMessage(g,KujuMidlet.getText(55));
                else
                    paintMessage(g,KujuMidlet.getText(56));
            }
            else if (highlightErrors && checkMode)
            {
                if (allCluesCorrect())
                    paintMessage(g,KujuMidlet.getText(57));
                else
                    paintMessage(g,KujuMidlet.getText(58));
            }
        }

        return;
    }

    /** Display a message in a box in the middle of the screen. */
    public static final void paintMessage(Graphics g,String message)
    {
        int imageIndex1=0;
                
        if (KujuMidlet.sCacheImages)
            imageIndex1=fontSize-1;
        char clueText[][]=Clue.wrapText(message,clueFont,KujuMidlet.sScreenWidth-4);
        
        // The box is sized from the widest wrapped line and the total line height;
        // clueCenterPointX and clueCenterPointY are half of these. Example: three lines of 12
        // pixels give clueCenterPointY 18.
        int maxLength=0;
        int fontLength=0;
        int clueCenterPointX;
        int clueCenterPointY;
        
        if (clueFont==null)
        {
            for (int i=0;i<clueText.length;i++)
            {
                String aLine="";
                for (int j=0;j<clueText[i].length;j++)
                {
                    aLine+=clueText[i][j];
                }

                fontLength=bitmapClueFonts[imageIndex1].stringWidth(aLine);
                if ((fontLength)>maxLength)
                {
                    maxLength=(fontLength);
                }
            }

            clueCenterPointX=maxLength>>1;
            clueCenterPointY=(bitmapClueFonts[imageIndex1].lineHeight*clueText.length)>>1;
        }
        else
        {
            for (int i=0;i<clueText.length;i++)
            {
                String aLine="";
                for (int j=0;j<clueText[i].length;j++)
                {
                    aLine+=clueText[i][j];
                }

                fontLength=clueFont.stringWidth(aLine);
                if ((fontLength)>maxLength)
                {
                    maxLength=(fontLength);
                }
            }

            clueCenterPointX=maxLength>>1;
            clueCenterPointY=(clueFont.getHeight()*clueText.length)>>1;
        }

        g.setClip(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);

        // The box is at least 32 pixels tall. With 2 pixels of padding its height is
        // (halfHeight+2)*2, and when that is 32 or less a fixed 32-pixel box centred on screen is
        // used instead. Example: one 12-pixel line gives (6+2)*2 = 16, so 32 is used.
        if (((clueCenterPointY+2)<<1)>32)
        {
            g.setColor(0xffffff);
            g.fillRect(KujuMidlet.sScreenWidthHalf-clueCenterPointX-2,KujuMidlet.sScreenHeightHalf-clueCenterPointY-2,(clueCenterPointX+2)<<1,(clueCenterPointY+2)<<1);
            g.setColor(0x000000);
            g.drawRect(KujuMidlet.sScreenWidthHalf-clueCenterPointX-2,KujuMidlet.sScreenHeightHalf-clueCenterPointY-2,(clueCenterPointX+2)<<1,(clueCenterPointY+2)<<1);
        }
        else
        {
            g.setColor(0xffffff);
            g.fillRect(KujuMidlet.sScreenWidthHalf-clueCenterPointX-2,KujuMidlet.sScreenHeightHalf-16,(clueCenterPointX+2)<<1,32);
            g.setColor(0x000000);
            g.drawRect(KujuMidlet.sScreenWidthHalf-clueCenterPointX-2,KujuMidlet.sScreenHeightHalf-16,(clueCenterPointX+2)<<1,32);
        }

        if (clueFont==null)
        {
            for (int i=0;i<clueText.length;i++)
            {
                String aLine="";
                for (int j=0;j<clueText[i].length;j++)
                    aLine+=clueText[i][j];

                // Each line is centred horizontally on its own width, and the lines stack downward
                // from the top of the text block.
                int messageBlockX=KujuMidlet.sScreenWidthHalf-(bitmapClueFonts[imageIndex1].stringWidth(aLine)>>1);
                int messageBlockY=KujuMidlet.sScreenHeightHalf-clueCenterPointY+(i*bitmapClueFonts[imageIndex1].lineHeight);
                bitmapClueFonts[imageIndex1].drawString(g,aLine,messageBlockX,messageBlockY,20);
                // The clip is set back to the full screen after each bitmap line.
                g.setClip(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
            }
            return;
        }

        g.setFont(clueFont);
        for (int i=0;i<clueText.length;i++)
        {
            String aLine="";
            for (int j=0;j<clueText[i].length;j++)
                aLine+=clueText[i][j];

            int messageBlockX=KujuMidlet.sScreenWidthHalf-(clueFont.stringWidth(aLine)>>1);
            int messageBlockY=KujuMidlet.sScreenHeightHalf-clueCenterPointY+(i*clueFont.getHeight());
            g.drawString(aLine,messageBlockX,messageBlockY,20);
        }
    }
    
    /**
     * Draws text 60 on a black screen as a row of white boxes, one per character. Each box is
     * maxCharWidth wide with a 1-pixel gap, and the row is centred on screen.
     */
    public final void paintLoading(Graphics g)
    {
        // how wide should a letter be?
        Font theFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
        int maxCharWidth=theFont.stringWidth(" M ");
        // Box width is the width of ' M ' in the small bold font, capped at a sixth of the screen
        // less 8. Example: on a 176-pixel screen the cap is 29-8 = 21.
        if (maxCharWidth>(KujuMidlet.sScreenWidth/6)-8)
            maxCharWidth=(KujuMidlet.sScreenWidth/6)-8;

        int maxCharHeight=theFont.getHeight()+4;
        int loopCount=KujuMidlet.getText(60).length();

        int loadingCenterPointX=(loopCount*maxCharWidth)>>1;
        int loadingCenterPointY=maxCharHeight>>1;
        
        g.setFont(theFont);
        g.setColor(0x000000);
        g.fillRect(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
        
        for (int i=0;i<loopCount;i++)
        {
            // Half the spare width in the box, rounded up, centres each character.
            int offsetX=(1+maxCharWidth-theFont.stringWidth(""+KujuMidlet.getText(60).charAt(i)))>>1;
            g.setColor(0xffffff);
            g.fillRect(KujuMidlet.sScreenWidthHalf-loadingCenterPointX+(i*(maxCharWidth+1)),
                KujuMidlet.sScreenHeightHalf-loadingCenterPointY+2,maxCharWidth,maxCharHeight);
            g.setColor(0x000000);
            g.drawRect(KujuMidlet.sScreenWidthHalf-loadingCenterPointX+(i*(maxCharWidth+1))-1,
                KujuMidlet.sScreenHeightHalf-loadingCenterPointY+2-1,maxCharWidth+1,maxCharHeight+1);
            g.drawString(""+KujuMidlet.getText(60).charAt(i),KujuMidlet.sScreenWidthHalf-
                loadingCenterPointX+offsetX+(i*(maxCharWidth+1)),KujuMidlet.sScreenHeightHalf-
                loadingCenterPointY+2+2,20);
        }

        return;
    }

    /** Cursor colour, pulsing once a second. */
    public static final int pulseColor()
    {
        // n_cycle rises from 0 to 100 over the first half second and falls back toward 0, because
        // values of 0..199 are folded at 100.
        int n_cycle=(int)(System.currentTimeMillis()%1000)*200/1000;
        if (n_cycle>100)
            n_cycle=200-n_cycle;
        
        int colorA=0x00ff00;
        int colorB=0xffff00;
        if (highContrast)
        {
            colorA=0xff0000;
            colorB=0xffff00;
        }

        int red=(colorA&0xff0000)>>16;
        int green=(colorA&0xff00)>>8;
        int blue=colorA&0xff;

        // Blends from colorB at 0 to colorA at 100: the red and green shortfalls from 255, scaled
        // by n_cycle/100, are subtracted and scaled blue is added. This works because colorB is
        // 0xffff00 with no blue. Example: colorA 0x00ff00 at n_cycle 50 gives red 255-127 = 0x80,
        // so 0x80ff00.
        return colorB+((red-0xff)*n_cycle/100<<16)+
            ((green-0xff)*n_cycle/100<<8)+blue*n_cycle/100;
    }

    /**
     * Clears the screen to white and lets the current clue paint itself in black, with the system
     * font set when one is in use.
     */
    public final void paintTitle(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
        g.setColor(0x000000);

        if (clueFont!=null)
            g.setFont(clueFont);

        currentClue().paint(g,true,0);
        return;
    }

    /**
     * Draw the clue bar which contains the clue text and the key labels
     * at the bottom of the screen.
     */
    public final void paintClueBar(Graphics g)
    {
        int imageIndex1=0;
                
        if (KujuMidlet.sCacheImages)
            imageIndex1=fontSize-1;
            
        // measure the clue bar by painting it below the screen.
        clueBarHeight=currentClue().paintBar(g,KujuMidlet.sScreenHeight<<1);

        // Two pixels of padding plus one text line for the key labels are added to the measured
        // clue height. Example: a clue 24 pixels high with 12-pixel lines gives 24+2+12 = 38.
        clueBarHeight+=2;
        if (clueFont!=null)
        {
            clueBarHeight+=clueFont.getHeight();
            g.setFont(clueFont);
        }
        else
        {
            clueBarHeight+=bitmapClueFonts[imageIndex1].lineHeight;
        }

        g.setClip(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
        g.setColor(0xffffff);
        // The white panel starts 2 pixels above the bar and runs 2 pixels past the screen bottom,
        // with a black rule along its top edge.
        g.fillRect(0,
            KujuMidlet.sScreenHeight-clueBarHeight-2,KujuMidlet.sScreenWidth,clueBarHeight+4);
        g.setColor(0x000000);
        g.drawLine(0,KujuMidlet.sScreenHeight-clueBarHeight-2,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight-clueBarHeight-2);

        if (clueFont!=null)
        {
            // The key labels share the bottom line: text 54 at the left and text 3 at the right.
            // The bitmap path places the right label from its measured width, because it is drawn
            // with TOP|LEFT.
            g.drawString(KujuMidlet.getText(54),2,KujuMidlet.sScreenHeight-1,
                Graphics.BOTTOM | Graphics.LEFT);

            g.drawString(KujuMidlet.getText(3),
                KujuMidlet.sScreenWidth-2, KujuMidlet.sScreenHeight-1,
                Graphics.BOTTOM | Graphics.RIGHT);
        }
        else
        {
            bitmapClueFonts[imageIndex1].drawString(g,
                KujuMidlet.getText(54),
                2,KujuMidlet.sScreenHeight-bitmapClueFonts[imageIndex1].lineHeight-1,Graphics.TOP|
                Graphics.LEFT);

            g.setClip(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);

            int n=KujuMidlet.sScreenWidth-2-bitmapClueFonts[imageIndex1].
                stringWidth(KujuMidlet.getText(3));
            
            bitmapClueFonts[imageIndex1].drawString(g,
                KujuMidlet.getText(3),
                n,KujuMidlet.sScreenHeight-bitmapClueFonts[imageIndex1].lineHeight-1,Graphics.TOP|
                Graphics.LEFT);

            g.setClip(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
        }

        // The clue itself is painted at the top of the bar, above the labels' line.
        currentClue().paintBar(g,KujuMidlet.sScreenHeight-clueBarHeight);
        return;
    }

    /** Draw the list of clues in the current direction, starting at the selected clue. */
    public final void paintClueList(Graphics g)
    {
        int imageIndex1=0;

        if (KujuMidlet.sCacheImages)
            imageIndex1=fontSize-1;

        int lineHeight;
        if (clueFont==null)
            lineHeight=bitmapClueFonts[imageIndex1].lineHeight;
        else
            lineHeight=clueFont.getHeight();

        g.setColor(0xffffff);
        g.fillRect(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
        g.setColor(0x000000);
        if (clueFont!=null)
            g.setFont(clueFont);

        // Entries start two lines down, below the heading. Each entry advances y by its painted
        // height plus one blank line, and the loop stops once y reaches the screen bottom.
        int y=lineHeight<<1;
        if (acrossMode)
        {
            if (clueFont!=null)
                g.drawString(KujuMidlet.getText(39),0,0,20);
            else
                bitmapClueFonts[imageIndex1].drawString(g,KujuMidlet.getText(39),0,0,20);

            // The list starts at the selected clue, which alone is drawn in blue; the colour
            // returns to black after it.
            g.setColor(0x007fff);
            for (int i=acrossIndex;i<acrossClues.length && y<KujuMidlet.sScreenHeight;i++)
            {
                y+=acrossClues[i].paintListEntry(g,false,y,i==acrossIndex,letterOffset)+lineHeight;
                g.setColor(0x000000);
            }
        }
        else
        {
            if (clueFont!=null)
                g.drawString(KujuMidlet.getText(40),0,0,20);
            else
                bitmapClueFonts[imageIndex1].drawString(g,KujuMidlet.getText(40),0,0,20);

            g.setColor(0x007fff);
            for (int i=downIndex;i<downClues.length && y<KujuMidlet.sScreenHeight;i++)
            {
                y+=downClues[i].paintListEntry(g,false,y,i==downIndex,letterOffset)+lineHeight;
                g.setColor(0x000000);
            }
        }

        if (clueFont!=null)
        {
            g.setColor(0xffffff);
            g.fillRect(0,KujuMidlet.sScreenHeight-clueFont.getHeight()-4,
                KujuMidlet.sScreenWidth,clueFont.getHeight()+4);
            g.setColor(0x000000);
            g.drawLine(0,KujuMidlet.sScreenHeight-clueFont.getHeight()-4,KujuMidlet.sScreenWidth,
                KujuMidlet.sScreenHeight-clueFont.getHeight()-4);

            // The footer names the other direction (text 40 in across mode, text 39 in down mode)
            // beside text 2.
            g.drawString(acrossMode ? KujuMidlet.getText(40) : KujuMidlet.getText(39),
                2,KujuMidlet.sScreenHeight-1,Graphics.BOTTOM | Graphics.LEFT);

            g.drawString(KujuMidlet.getText(2),
                KujuMidlet.sScreenWidth-2,KujuMidlet.sScreenHeight-1,
                Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }

        g.setColor(0xffffff);
        g.fillRect(0,KujuMidlet.sScreenHeight-bitmapClueFonts[imageIndex1].lineHeight-4,
            KujuMidlet.sScreenWidth,bitmapClueFonts[imageIndex1].lineHeight+4);
        g.setColor(0x000000);
        g.drawLine(0,KujuMidlet.sScreenHeight-bitmapClueFonts[imageIndex1].lineHeight-4,KujuMidlet.sScreenWidth,
            KujuMidlet.sScreenHeight-bitmapClueFonts[imageIndex1].lineHeight-4);

        String label=acrossMode ? KujuMidlet.getText(40) : KujuMidlet.getText(39);
        bitmapClueFonts[imageIndex1].drawString(g,label,
            2,KujuMidlet.sScreenHeight-bitmapClueFonts[imageIndex1].lineHeight-1,Graphics.TOP|
            Graphics.LEFT);

        g.setClip(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);

        int n=KujuMidlet.sScreenWidth-2-bitmapClueFonts[imageIndex1].
            stringWidth(KujuMidlet.getText(2));

        bitmapClueFonts[imageIndex1].drawString(g,
            KujuMidlet.getText(2),
            n,KujuMidlet.sScreenHeight-bitmapClueFonts[imageIndex1].lineHeight-1,Graphics.TOP|
            Graphics.LEFT);

        g.setClip(0,0,KujuMidlet.sScreenWidth,KujuMidlet.sScreenHeight);
    }

    /** Render the player's incorrectly filled letters by painting a red rectangle over them. */
    public final void paintWrongLetters(Graphics g, Clue theClue)
    {
        Clue currentClue=theClue;
        int x,y;
        
        // A null clue means the current clue.
        if (currentClue==null)
            currentClue=currentClue();

        x=gridLeft+(currentClue.column)*glyphWidths[fontSize-1]+1;
        y=gridTop+(currentClue.row)*glyphHeights[fontSize-1]+1;
        
        if (currentClue.across)
        {
            for (int i=0;i<currentClue.answer.length();i++)
            {
                // A cell is marked when it is filled and matches the answer letter in neither the
                // first set nor, after subtracting 26, the second set.
                if (playerGrid[currentClue.column+i][currentClue.row]!=
                    alphabet.indexOf(currentClue.answer.charAt(i)) &&
                    playerGrid[currentClue.column+i][currentClue.row]!=0 && 
                    playerGrid[currentClue.column+i][currentClue.row]-26!=
                    alphabet.indexOf(currentClue.answer.charAt(i)))
                {
                    g.setColor(0xff6666);
                    g.fillRect(x,y,glyphWidths[fontSize-1]-1,
                        glyphHeights[fontSize-1]-1);
                }
                
                x+=glyphWidths[fontSize-1];
            }
        }
        else
        {
            for (int i=0;i<currentClue.answer.length();i++)
            {
                if (playerGrid[currentClue.column][currentClue.row+i]!=
                    alphabet.indexOf(currentClue.answer.charAt(i)) &&
                    playerGrid[currentClue.column][currentClue.row+i]!=0 && 
                    playerGrid[currentClue.column][currentClue.row+i]-26!=
                    alphabet.indexOf(currentClue.answer.charAt(i)))
                {
                    g.setColor(0xff6666);
                    g.fillRect(x,y,glyphWidths[fontSize-1]-1,
                        glyphHeights[fontSize-1]-1);
                }
                
                y+=glyphHeights[fontSize-1];
            }
        }
        return;
    }
    
    /**
     * True when no clue has a wrong letter. Empty cells are not wrong, so a partly filled or empty
     * grid can return true; isGridMatchingSolution is the full-solution test.
     */
    public final boolean allCluesCorrect()
    {
        int i;
        for (i=0;i<acrossClues.length;i++)
        {
            if (!isClueCorrect(acrossClues[i]))
                return false;
        }
                
        for (i=0;i<downClues.length;i++)
        {
            if (!isClueCorrect(downClues[i]))
                return false;
        }
                
        return true;
    }
    
    /**
     * Checks one clue's cells against its answer, folding second-set letters (above 27) back by 26
     * and skipping empty cells. Example: 'a' is index 28 and folds to 2, the index of 'A'.
     */
    public final boolean isClueCorrect(Clue currentClue)
    {
        int letter;
        
        if (currentClue.across)
        {
            for (int i=0;i<currentClue.answer.length();i++)
            {
                letter=playerGrid[currentClue.column+i][currentClue.row];
                if (letter>27)
                    letter-=26;
                
                if (alphabet.indexOf(currentClue.answer.charAt(i))!=letter &&
                    playerGrid[currentClue.column+i][currentClue.row]!=0)
                {
                        return false;
                }
            }
        }
        else
        {
            for (int i=0;i<currentClue.answer.length();i++)
            {
                letter=playerGrid[currentClue.column][currentClue.row+i];
                if (letter>27)
                    letter-=26;

                if (alphabet.indexOf(currentClue.answer.charAt(i))!=letter &&
                    playerGrid[currentClue.column][currentClue.row+i]!=0)
                {
                        return false;
                }
            }
        }
        
        return true;
    }

    /** Put in a new letter in the grid. */
    public final void enterLetter(int column,int row)
    {
        // column selects a group in charSpans and charOffsets, and row cycles within it, so row
        // may grow without bound. Example: with a span of 3, rows 0, 1, 2 and 3 add 0, 1, 2 and 0
        // to charOffsets[column].
        int newCode=row%charSpans[column];
        int letter=charOffsets[column]+newCode;

        // The second letter set sits 26 places after the first in alphabet, so a high-contrast
        // entry stores index+26. Checks undo this by subtracting 26. The blank (0) has no second
        // form and stays 0.
        if (highContrast && letter!=0)
            letter+=26;

        // Without an active puzzle, the cursor is first placed from the current clue and offset.
        if (!puzzleActive)
            positionCursor();
        // Blocked cells are never overwritten. After a change, both clues through the cell have
        // their complete flags recomputed.
        if (playerGrid[cursorColumn][cursorRow]!=1)
        {
            playerGrid[cursorColumn][cursorRow]=(byte)letter;
            updateCompletion();
        }
        return;
    }

    /** Reveal the solution letter under the cursor. */
    public final void revealCell()
    {
        // On a blocked cell this copies 1 back, so the cell is unchanged.
        playerGrid[cursorColumn][cursorRow]=solutionGrid[cursorColumn][cursorRow];
        updateCompletion();
        return;
    }

    public final void clearCell()
    {
        // Clearing an already empty cell first steps back one letter within the clue, so the
        // previous letter is the one erased. At the clue's first letter the offset stays 0 and the
        // same cell is cleared.
        if (playerGrid[cursorColumn][cursorRow]==0)
            previousLetter(false);

        playerGrid[cursorColumn][cursorRow]=0;
        
        // Both clues through the cell are updated, so a crossing clue is no longer complete either.
        updateCompletion();

        return;
    }

    /**
     * Sets word.complete to true when none of its cells is empty (0); a blocked cell or any letter
     * counts as filled. The scan runs from the last cell backward and stops at the first gap.
     */
    private void updateClueComplete(Clue word)
    {
        if (word.across)
        {
            boolean x_missing=false;
            for (int i=word.column+word.answer.length()-1;
                 i>=word.column;i--)
            {
                if (playerGrid[i][word.row]==0)
                {
                    x_missing=true;
                    break;
                }
            }
            word.complete=!x_missing;
        }
        else
        {
            boolean x_missing=false;
            for (int i=word.row+word.answer.length()-1;
                 i>=word.row;i--)
            {
                if (playerGrid[word.column][i]==0)
                {
                    x_missing=true;
                    break;
                }
            }
            word.complete=!x_missing;
        }
    }
    /** used in enterLetter(), revealCell(), clearCell(). */
    private void updateCompletion()
    {
        // Applies the same test to the across clue and the down clue through the cursor cell,
        // found with findClueAt; a direction with no clue there is skipped.
        int i;

        i=findClueAt(true);
        if (i!=-1)
        {
            Clue word=acrossClues[i];
            boolean x_missing=false;
            for (int j=word.column+word.answer.length()-1;
                 j>=word.column;j--)
            {
                if (playerGrid[j][word.row]==0)
                {
                    x_missing=true;
                    break;
                }
            }
            word.complete=!x_missing;
        }

        i=findClueAt(false);
        if (i!=-1)
        {
            Clue word=downClues[i];
            boolean x_missing=false;
            for (int j=word.row+word.answer.length()-1;
                 j>=word.row;j--)
            {
                if (playerGrid[word.column][j]==0)
                {
                    x_missing=true;
                    break;
                }
            }
            word.complete=!x_missing;
        }
    }

    /**
     * Derives the cursor cell from the current clue's start plus letterOffset along its direction,
     * then queues a scroll so the clue is visible. Example: a down clue at (4,2) with offset 3
     * puts the cursor at column 4, row 5.
     */
    private void positionCursor()
    {
        Clue info=currentClue();
        cursorColumn=info.column;
        cursorRow=info.row;
        
        if (info.across)
            cursorColumn+=letterOffset;
        else
            cursorRow+=letterOffset;
            
        scrollToCursor();
    }

    /**
     * In the current direction only, selects the clue containing the cursor cell and sets
     * letterOffset to the cursor's distance from its start. When no clue contains the cell, it
     * returns false and changes nothing.
     */
    private boolean selectClueAtCursor()
    {
        // init. value.
        int i=-1;
        
        if (acrossMode)
        {
            
            if ((i=findClueAt(true))!=-1)
            {
                acrossIndex=i;
                letterOffset=cursorColumn-acrossClues[i].column;
            }
        }
        else
        {
            
            if ((i=findClueAt(false))!=-1)
            {
                downIndex=i;
                letterOffset=cursorRow-downClues[i].row;
            }
        }
        
            if (i!=-1)
                return true;
            else
                return false;
    }
    
    /**
     * Needs a loaded puzzle and an in-range index for the current direction.
     */
    public final Clue currentClue()
    {
        if (acrossMode)
            return acrossClues[acrossIndex];
        else
            return downClues[downIndex];
    }

    /**
     * Returns the index of the first clue in the given direction whose cells include the cursor
     * cell, or -1. Example: an across clue at (2,5) of length 4 covers columns 2 to 5 of row 5.
     */
    private int findClueAt(boolean findAcrossClue)
    {
        int i;

        if (findAcrossClue)
        {
            for (i=0;i<acrossClues.length;i++)
            {
                Clue word=acrossClues[i];
                if (word.row==cursorRow && word.column<=cursorColumn &&
                    word.column+word.answer.length()-1>=cursorColumn)
                {
                    return i;
                }                
            }
        }
        else
        {
            for (i=0;i<downClues.length;i++)
            {
                Clue word=downClues[i];
                if (word.column==cursorColumn && word.row<=cursorRow &&
                    word.row+word.answer.length()-1>=cursorRow)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /** Move to the next letter of the current clue, or on to the next clue if allowed. */
    public final void nextLetter(boolean allowNewClue)
    {
        // Past the last letter, either the next clue in the current direction starts at offset 0,
        // or the offset is clamped to the last letter.
        letterOffset++;
        if (letterOffset>=currentClue().answer.length())
        {
            if (allowNewClue)
                nextClue();
            else
                letterOffset=currentClue().answer.length()-1;
        }
            
        positionCursor();
        // Clue.movingForward is set after the move, so it records the direction of the latest
        // step.
        Clue.movingForward=true;
    }

    /**
     * Mirror of nextLetter. Moving before the first letter goes to letter 0 of the previous clue,
     * not its last letter, because retreatClue resets the offset.
     */
    public final void previousLetter(boolean allowNewClue)
    {
        letterOffset--;
        if (letterOffset<0)
        {
            if (allowNewClue)
                previousClue();
            else
                letterOffset=0;
        }
            
        positionCursor();
        Clue.movingForward=false;
    }

    public final void nextClue()
    {
        advanceClue(acrossMode);
        return;
    }
    
    /**
     * Moves to the next clue in direction across, always starting at letter 0.
     */
    public final void advanceClue(boolean across)
    {
        letterOffset=0;

        // When the direction asked for is not the current one, that direction's index is stepped
        // and then replaced by the first clue crossing the current one, and the mode switches.
        // The wrap below therefore checks the mode after the switch.
        if (across)
        {
            acrossIndex++;
            if (!acrossMode)
                syncClueIndex(across);
        }
        else
        {
            downIndex++;
            if (acrossMode)
                syncClueIndex(across);
        }
        
        // Example: with 10 across clues and index 9, the increment gives 10, which wraps to 0.
        if (acrossMode && acrossIndex>=acrossClues.length)
            acrossIndex=0;
        else if (!acrossMode && downIndex>=downClues.length)
            downIndex=0;

        positionCursor();
        // Clue.scrollOffset is reset after every clue change.
        Clue.scrollOffset=0;
        return;
    }

    public final void previousClue()
    {
        retreatClue(acrossMode);
        return;
    }

    /**
     * Mirror of advanceClue: stepping before the first clue wraps to the last one.
     */
    public final void retreatClue(boolean across)
    {
        letterOffset=0;

        if (across)
        {
            acrossIndex--;

            if (!acrossMode)
                syncClueIndex(across);
        }
        else
        {
            downIndex--;

            if (acrossMode)
                syncClueIndex(across);
        }

        if (acrossMode && acrossIndex<0)
            acrossIndex=acrossClues.length-1;
        else if (!acrossMode && downIndex<0)
            downIndex=downClues.length-1;

        positionCursor();
        Clue.scrollOffset=0;
        return;
    }

    /** Select the clue in the given direction that crosses the current clue, and switch to that direction. */
    private void syncClueIndex(boolean across)
    {
        // Picks the first clue in the list whose cells cross the current clue of the other
        // direction. With no crossing clue, the index keeps its earlier value, and the mode is
        // switched in either case.
        if (across)
        {
            Clue word=downClues[downIndex];
            int x=word.column;
            int y0=word.row;
            int y1=word.row+word.answer.length()-1;

            for (int i=0;i<acrossClues.length;i++)
            {
                word=acrossClues[i];
                if (y0<=word.row && y1>=word.row &&
                    x>=word.column && x<=word.column+word.answer.length()-1)
                {
                    acrossIndex=i;
                    break;
                }
            }
        }
        else
        {
            Clue word=acrossClues[acrossIndex];
            int x0=word.column;
            int x1=word.column+word.answer.length()-1;
            int y=word.row;

            for (int i=0;i<downClues.length;i++)
            {
                word=downClues[i];
                if (x0<=word.column && x1>=word.column &&
                    y>=word.row && y<=word.row+word.answer.length()-1)
                {
                    downIndex=i;
                    break;
                }
            }
        }

        acrossMode=across;
    }

    /** Initialize scrolling to where the cursor is. */
    private void scrollToCursor()
    {
        // Builds a box around the whole current clue as it will sit once the pending scroll is
        // applied, with a margin of one cell on each side; down clues also reserve the clue bar's
        // height at the bottom. If the box leaves the screen, scrollX and scrollY grow to bring it
        // back, then keepCursorVisible adjusts for the cursor cell. With an active puzzle,
        // keepCursorVisible runs even when the clue fits. Only the pending scroll changes here;
        // stepScroll moves the grid.
        Clue info=currentClue();
        int cursorLeft=gridLeft+scrollX+info.column*glyphWidths[fontSize-1]+
            glyphXOffsets[fontSize-1]-glyphWidths[fontSize-1];
        int cursorTop=gridTop+scrollY+info.row*glyphHeights[fontSize-1]+
            glyphYOffsets[fontSize-1]-glyphHeights[fontSize-1];
        int cursorRight,cursorBottom;
        
        if (info.across)
        {
            // Example: a 4-letter across clue with 10-pixel cells spans 4+2 cells, 60 pixels wide,
            // and 3 cells, 30 pixels tall.
            cursorRight=cursorLeft+(info.answer.length())*glyphWidths[fontSize-1]+(glyphWidths[fontSize-1]<<1);
            cursorBottom=cursorTop+3*glyphHeights[fontSize-1];
        }
        else
        {
            cursorRight=cursorLeft+(glyphWidths[fontSize-1]<<1);
            cursorBottom=cursorTop+(info.answer.length())*glyphHeights[fontSize-1]+
                (glyphHeights[fontSize-1]<<1)+clueBarHeight;
        }

        if (cursorLeft<0 || cursorTop<0 || cursorRight>=KujuMidlet.sScreenWidth ||
            cursorBottom>=KujuMidlet.sScreenHeight-clueBarHeight)
        {
            // Left and top overflows are corrected first, and the right and bottom edges shift by
            // the same amount before they are tested. Example: cursorLeft of -10 adds 10 to
            // scrollX.
            if (cursorLeft<0)
            {
                scrollX-=cursorLeft;
                cursorRight-=cursorLeft;
            }
            
            if (cursorTop<0)
            {
                scrollY-=cursorTop;
                cursorBottom-=cursorTop;
            }
            
            if (cursorRight>=KujuMidlet.sScreenWidth)
                scrollX-=(cursorRight-KujuMidlet.sScreenWidth);

            if (cursorBottom>=KujuMidlet.sScreenHeight)
               scrollY-=(cursorBottom-KujuMidlet.sScreenHeight);

            keepCursorVisible();
        }
        else if (puzzleActive)
            keepCursorVisible();
       
        return;
    }
    
    /** Scroll so that the cells around the cursor stay on screen. */
    private void keepCursorVisible()
    {
        // The area kept in view starts one cell left of and above the cursor, is 3 cells wide and
        // 3.5 cells tall, and must end above the clue bar. Example: 12-pixel cells give a 36 by 42
        // pixel area.
        int cursorLeft=gridLeft+scrollX+cursorColumn*glyphWidths[fontSize-1]-
            glyphWidths[fontSize-1];
        int cursorTop=gridTop+scrollY+cursorRow*glyphHeights[fontSize-1]-
            glyphHeights[fontSize-1];
        int cursorRight,cursorBottom;

        cursorRight=cursorLeft+glyphWidths[fontSize-1]*3;
        cursorBottom=cursorTop+glyphHeights[fontSize-1]*4;
        
        cursorBottom-=(glyphHeights[fontSize-1]>>1);

        if (cursorLeft<0)
        {
            scrollX-=cursorLeft;
            cursorRight-=cursorLeft;
        }
        
        if (cursorTop<0)
        {
            scrollY-=cursorTop;
            cursorBottom-=cursorTop;
        }
        
        if (cursorRight>=KujuMidlet.sScreenWidth)
            scrollX-=(cursorRight-KujuMidlet.sScreenWidth);

        if (cursorBottom>=KujuMidlet.sScreenHeight-clueBarHeight)
            scrollY-=(cursorBottom-KujuMidlet.sScreenHeight+clueBarHeight);

        return;
    }

    /**
     * Places the cursor and applies the whole pending scroll at once, leaving nothing for
     * tickScroll to animate. positionCursor then moves the cursor to the current clue, so the
     * zeroed row and column only affect the first scroll computation.
     */
    public final void resetCursor()
    {
        cursorRow=0;
        cursorColumn=0;
        scrollToCursor();
        positionCursor();
        gridLeft+=scrollX;
        gridTop+=scrollY;
        scrollX=0;
        scrollY=0;
        return;
    }

    /** Position grid if there is a cursor scroll in progress from last move. */
    public final boolean tickScroll(long now)
    {
        // Returns true only when a step was applied, at most once per 100 milliseconds, and false
        // while no scroll is pending.
        if (scrollX==0 && scrollY==0)
            return false;
            
        if (now-scrollTime>100)
        {
            stepScroll();
            scrollTime=now;
            return true;
        }
        
        return false;
    }
    
    /** Position grid, one slower step. */
    public final void stepScroll()
    {
        // Moves the grid by a quarter of the remaining scroll, truncated toward zero. Example:
        // scrollX of 40 moves 10, leaving 30, then 7, leaving 23.
        int n=scrollX/4,m=scrollY/4;
        gridLeft+=n;
        gridTop+=m;
        scrollX-=n;
        scrollY-=m;
        return;
    }
    
    /** Move one step of the cursor in the x and y direction. */
    public final void moveCursor(int dx,int dy)
    {
        // on a crossing, moving against the current direction just switches direction.
        if (findClueAt(true)>=0 && findClueAt(false)>=0 &&
            (acrossMode && dy!=0 || !acrossMode && dx!=0))
        {
            // The mode flips and the crossing clue is selected with this cell's offset; the cursor
            // stays where it is.
            acrossMode=!acrossMode;
            selectClueAtCursor();
            scrollToCursor();
            mistakesShown=false;
            return;
        }
        
        // engaged marks a blocked cell that must be passed and off_grid a clamp at an edge.
        // firstRun makes mistakesShown clear only from the second step on, that is only when
        // blocked cells are skipped.
        boolean engaged=false,off_grid=false,firstRun=false;
        
        do
        {
            cursorColumn+=dx;
            cursorRow+=dy;
            if (firstRun)
                mistakesShown=false;
            firstRun=true;
            engaged=false;
            
            // Example: with 10 columns, stepping right from column 9 gives 10, which is clamped to
            // 9 and ends the loop.
            if (cursorColumn<0)
            {
                cursorColumn=0;
                off_grid=true;
            }
            else if (cursorColumn>=columns)
            {
                cursorColumn=columns-1;
                off_grid=true;
            }
            
            if (cursorRow<0)
            {
                cursorRow=0;
                off_grid=true;
            }
            else if (cursorRow>=rows)
            {
                cursorRow=rows-1;
                off_grid=true;
            }
                
            if (skipBlocked && !off_grid)
            {
                if (playerGrid[cursorColumn][cursorRow]==1)
                    engaged=true;
            }
            
        }while (skipBlocked && !off_grid && engaged);
        
        // after hitting the edge, step back off blocked cells.
        if (skipBlocked && off_grid)
        {
            // Stops at the first open cell found by stepping back against the direction of travel.
            while (playerGrid[cursorColumn][cursorRow]==1)
            {
                cursorColumn-=dx;
                cursorRow-=dy;
            }
        }

        // The clue in the current direction is preferred. If none covers the new cell, the other
        // direction is tried, and the mode is restored when neither has one.
        if (!selectClueAtCursor())
        {

        // try the other word, by switching the word based on which clue the cursor is in
            acrossMode=!acrossMode;
            if (!selectClueAtCursor())
            {
                // set it back before giving up.
                acrossMode=!acrossMode;
            }
        }
            
        scrollToCursor();
        return;
    }

    /** Switch direction by making the current clue across or down, with the starting letter
        selected. */
    public final void toggleDirection()
    {
        // With an active puzzle, the cursor then jumps to letter 0 of the clue through the cell in
        // the new direction. When no clue passes through the cell, it goes to letter 0 of that
        // direction's previously selected clue.
        acrossMode=!acrossMode;
        
        if (puzzleActive)
        {
            selectClueAtCursor();
            letterOffset=0;
            positionCursor();
        }
        
        return;
    }
    
    /** Interval of blink is 500 milliseconds. */
    public final boolean updateBlink(long now)
    {
        // cursorOn flips once more than 500 ms have passed since the last flip, and the return
        // value tells whether it flipped.
        boolean toggled=false;
        if (now-blinkTime>500)
        {
            cursorOn=!cursorOn;
            blinkTime=now;
            toggled=true;
        }

        return toggled;
    }
    
    /** The puzzle is a success when the grid matches the solution in either letter set. */
    public final boolean isGridMatchingSolution()
    {
        // Second-set letters differ from the solution indices by 26, so they match too, as in
        // the clue checks.
        for (int x=0;x<columns;x++)
            for (int y=0;y<rows;y++)
                if (playerGrid[x][y]!=solutionGrid[x][y] && playerGrid[x][y]-26!=solutionGrid[x][y])
                    return false;
        return true;
    }
    
    /** True when the grid holds only blocked and empty cells. */
    public final boolean isGridEmpty()
    {
        // Nothing entered yet means the puzzle is not started, which is why 'N' is returned.
        for (int x=0;x<columns;x++)
            for (int y=0;y<rows;y++)
                if (playerGrid[x][y]!=1 && playerGrid[x][y]!=0)
                    return false;
        return true;
    }
    
    /**
     * Emptiness is tested before matching, so a grid with no letters reports 'N'.
     */
    public final char getCompletionState()
    {
        // Not started, Completed, In Progress.
        if (isGridEmpty())
            return 'N';
        else if (isGridMatchingSolution())
            return 'C';
        else
            return 'P';
    }

    /**
     * startTime is set only while it is still 0, so later calls do not restart the 2.5-second
     * message.
     */
    public static final void startTimer()
    {
        if (startTime<=0)
            startTime=System.currentTimeMillis();

        return;
    }

    /** Decides whether the message should be displayed. True will be returned for up to 2.5 seconds after showing it. */
    public final boolean isMessageVisible(long now)
    {
        // Example: started at 1000 ms, the message stays visible up to 3500 ms.
        if (startTime==0 || now-startTime>2500)
            return false;
        else
            return true;
    }
    
    /**
     * Stores the direction, both clue indices and the letter offset for restoreCursor.
     */
    public final void saveCursor()
    {
        savedAcross=acrossMode;
        savedAcrossIndex=acrossIndex;
        savedDownIndex=downIndex;
        savedOffset=letterOffset;
        return;
    }
    
    /**
     * With jumpToEmpty, the cursor moves to the first empty cell of the current clue, or to its
     * last letter when every cell is filled. Otherwise the saved offset is restored only if the
     * direction and that direction's clue index still match the saved ones. Example: a 5-letter
     * clue with letters in cells 0 and 1 ends at offset 2.
     */
    public final void restoreCursor()
    {
        if (jumpToEmpty)
        {
            Clue theClue=currentClue();
            
            // Starts at -1, so the first pass tests letter 0.
            letterOffset=-1;
            
            do
            {
                letterOffset++;
                positionCursor();
            }
            while (playerGrid[cursorColumn][cursorRow]!=0 && letterOffset<theClue.answer.length()-1);
        }
        else
        {
            if (savedAcross==acrossMode)
            {
                if (savedAcross && savedAcrossIndex==acrossIndex)
                {
                    letterOffset=savedOffset;
                    positionCursor();
                }
                
                if (!savedAcross && savedDownIndex==downIndex)
                {
                    letterOffset=savedOffset;
                    positionCursor();
                }
            }
        }
        return;
    }
    
    /**
     * Returns null for an empty cell; otherwise returns the loaded image for the cell's value from
     * the current size slot, so a blocked cell returns image 1.
     */
    public static final Image getLetterImage(int x,int y)
    {
        Image a_image = null;
        
        if (playerGrid[x][y]!=0)
            a_image = letterImages[(KujuMidlet.sCacheImages ? fontSize-1 : 0)][playerGrid[x][y]];
            
        return a_image;
    }
}
