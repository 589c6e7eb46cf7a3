/*
 * Holds a staggered tile map and draws and queries it, along with the objects and units placed on
 * it. Odd rows sit half a tile to the right, and rows are half a tile tall apart. loadMap reads
 * the tile sheet and per-kind object data from one resource, then loadLevel reads one level's
 * cells, object placements and spawns from another, so loadMap and loadStageImages must run before
 * loadLevel. Level loading builds the per-cell arrays and registers spawned actors in the static
 * spriteRegistry, which update, paint and the lookups share. centerOn and update move the camera
 * offsets that paint uses, and the neighbour and direction helpers answer movement questions in
 * four diagonal directions.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell arrays are row-major at row * mapWidth + column, while traps and highlights are indexed
 * [column][row]. Direction 0 steps up-left, 1 down-right, 2 down-left and 3 up-right, because odd
 * rows are drawn half a tile to the right.
 */
public final class TileMap
{
    /**
     * Pixel offsets added to map coordinates when drawing. paint derives the first visible column
     * and row only from negative values and treats zero or positive offsets as starting at column
     * and row 0.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Size of the area paint covers with tiles and centerOn centres in. paint resets both to the
     * full screen after every frame, so a smaller view must be set again before each paint.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Tile size in pixels. Rows are placed tileHeight / 2 apart, so tiles of neighbouring rows
     * overlap by half their height.
     */
    public byte tileWidth;
    public byte tileHeight;
    
    /**
     * Whole tile sheet, kept only when sliceTiles is false. drawTile then clips to one tile and
     * shifts the sheet under the clip.
     */
    private Image tileImage;
    /**
     * Frames cut from the sheet when sliceTiles is true, indexed sheet row * tilesPerRow + sheet
     * column.
     */
    private Image[] tileImages;
    /**
     * Indexed by tile type. loadLevel copies the flag into blocked for tile cells that no object
     * mask has already blocked.
     */
    private boolean[] tileBlocked;
    
    /**
     * Kind of each tile type as reported by tileAt. A neighbour of kind 1 is jumped over by
     * neighborCell, and findFreeCell only lands on kind 0.
     */
    private byte[] tileKinds;
    /**
     * Maps a tile type to its frame index in the sheet.
     */
    private byte[] tileFrames;

    /**
     * Frame count, tilesPerRow * tileRows. tileAt, drawTile and isObstructed treat tile values at
     * or above it as no tile. The product is cast to byte, so more than 127 frames wrap to a
     * negative count.
     */
    public byte tileCount;
    
    /**
     * drawTile splits a frame index into sheet row frame / tilesPerRow and sheet column frame %
     * tilesPerRow.
     */
    private byte tilesPerRow;
    
    private byte tileRows;
    
    /**
     * One image per object kind, indexed by the values stored in objects.
     */
    public Image[] spriteImages;

    /**
     * Per object kind: how many down-left steps follow the down-right steps when loadLevel walks
     * from the placed cell to the cell where the blocking mask starts.
     */
    private byte[] spriteAltMoves;
    /**
     * Per object kind: how many down-right steps loadLevel takes first on that walk.
     */
    private byte[] spriteMoves;
    /**
     * Per object kind: pixels subtracted from the cell position when drawSpriteImage draws the
     * image.
     */
    private byte[] spriteOffsetX;
    private byte[] spriteOffsetY;
    
    /**
     * Per object kind mask of width * height bytes, row-major, where 1 marks a blocked cell. Mask
     * columns run up-right from the start cell and successive mask rows start one step further
     * up-left.
     */
    private byte[][] spriteMasks;
    private byte[] spriteMaskWidth;
    private byte[] spriteMaskHeight;

    /**
     * Per object kind pixel lift. It is passed to actors drawn on that object's cell and
     * subtracted from highlight and trap positions there.
     */
    public byte[] spriteLifts;

    /**
     * Tile type of each cell. A negative value means no tile: it is never drawn and makes the cell
     * blocked unless an object stands on it.
     */
    public byte[] cells;
    
    /**
     * Object kind on each cell. When the level lists objects, the array is first filled with -128,
     * which marks an empty cell.
     */
    public byte[] objects;
    /**
     * Spawn id of the actor standing on each cell, or -128. paint draws the registered actor with
     * that id.
     */
    public byte[] occupants;
    /**
     * Movement blocking per cell, combined at level load from object masks, missing tiles and
     * tileBlocked.
     */
    public boolean[] blocked;
    
    public byte mapWidth;
    public byte mapHeight;
    
    /**
     * Trap frame per cell; zero means no trap is drawn.
     */
    public byte[][] traps;
    
    /**
     * Nonzero marks a cell to draw the highlight image on, only while showHighlight is set.
     */
    public byte[][] highlights;
    
    /**
     * showHighlight, showPlayer and dimEdges are all cleared at the end of every paint, so callers
     * set them again before each frame that needs them.
     */
    public boolean showHighlight;
    
    public boolean showPlayer;
    
    /**
     * Spawned hostile actors, excluding those marked invisible; replaced at each level load.
     */
    public Vector enemies;
    
    /**
     * Spawned friendly actors; replaced at each level load.
     */
    public Vector allies;

    /**
     * Every spawned actor, keyed by the decimal string of its spawn id. Being static, it outlives
     * a TileMap and is emptied only by stashSpecialSprites during loadLevel.
     */
    public static Hashtable spriteRegistry = new Hashtable();
    
    /**
     * Actors of types -2, -5, -6, -7 and -14 taken from the previous registry, keyed by type
     * string, which spawnSprite consults to carry progress over.
     */
    private Hashtable reusableSprites;
    GameScreen game;
    public boolean dimEdges;
    /**
     * Skips the tile pass and object images while highlights, traps, cursors and actors are still
     * drawn.
     */
    public boolean hideTiles;
    /**
     * Actor drawn at cursorCol and cursorRow in the object pass, with the cursor offset fields and
     * the cell's lift.
     */
    public Actor cursor;
    public byte cursorCol;
    public byte cursorRow;
    public byte cursorOffsetX;
    public byte cursorOffsetY;
    /**
     * Unit sprite sheets by slot. Slot 0 is loaded once by the constructor, and the clearing loops
     * in loadStageImages and unload touch slots 1 to 10 only.
     */
    public Image[] unitImages;
    /**
     * When set, loadLevel pre-renders every tile into cachedMapImage and paint draws that one
     * image instead of individual tiles.
     */
    public static boolean useCachedMap;
    /**
     * When set, loadMap cuts the sheet into one image per frame instead of keeping it whole.
     */
    public static boolean sliceTiles;
    /**
     * Scroll position that update moves toward; centerOn sets it.
     */
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Per-tick scroll increments. Their sign decides which side of the target counts as reached.
     */
    private byte scrollStepX;
    private byte scrollStepY;
    /**
     * While set, update moves only the camera; actors and animation counters do not advance.
     */
    public boolean scrolling;
    /**
     * Cycles 0 to 3 on each non-scrolling update and picks the light overlay frame.
     */
    public byte animFrame;
    public Image cachedMapImage;
    
    public TileMap(GameScreen game) throws Exception
    {
        this.game = game;
        unitImages = new Image[12];
        // Slot 0 is never cleared by loadStageImages or unload, so this sheet stays for the life
        // of the TileMap.
        unitImages[0] = GameScreen.loadImage("/res/yg.png");
    }
    
    /**
     * Frees the stage-dependent unit sheets and loads the set the given stage needs. spawnSprite
     * reads these slots, so this must run before loadLevel for the same stage. A stage outside 0
     * to 10 leaves slots 1 to 10 empty.
     */
    public void loadStageImages(byte stage) throws Exception
    {
        // The bound stops at slot 10, so slot 11 keeps whatever an earlier stage put there until
        // stage 3, 4 or 5 overwrites it.
        for (int i = 1; i < unitImages.length-1; i++)
        {
            unitImages[i] = null;
        }
        switch (stage)
        {
            case 0:
                unitImages[9] = Image.createImage("/res/boss.png");
                unitImages[4] = Image.createImage("/res/hr.png");
                unitImages[5] = Image.createImage("/res/enemy1.png");
                unitImages[2] = Image.createImage("/res/wj.png");
                break;
            case 1:
                unitImages[9] = Image.createImage("/res/boss.png");
                unitImages[5] = Image.createImage("/res/enemy1.png");
                break;
            case 2:
                unitImages[4] = Image.createImage("/res/hr.png");
                unitImages[5] = Image.createImage("/res/enemy1.png");
                break;
            case 3:
                unitImages[1] = Image.createImage("/res/gj.png");
                unitImages[2] = Image.createImage("/res/w1.png");
                // Slot 11 receives its own load of the same sheet as slot 2; spawn type 0 draws
                // from slot 11 and type 1 from slot 2.
                unitImages[11] = GameScreen.loadImage("/res/w1.png");
                unitImages[5] = Image.createImage("/res/enemy1.png");
                unitImages[6] = Image.createImage("/res/hm.png");
                unitImages[3] = Image.createImage("/res/kl.png");
                break;
            case 4:
                unitImages[2] = Image.createImage("/res/w1.png");
                unitImages[5] = Image.createImage("/res/enemy1.png");
                unitImages[11] = GameScreen.loadImage("/res/w1.png");
                unitImages[3] = Image.createImage("/res/kl.png");
                break;
            case 5:
                unitImages[1] = Image.createImage("/res/gj.png");
                unitImages[2] = Image.createImage("/res/w1.png");
                unitImages[11] = GameScreen.loadImage("/res/w1.png");
                unitImages[5] = Image.createImage("/res/enemy1.png");
                unitImages[3] = Image.createImage("/res/kl.png");
                break;
            case 6:
                unitImages[1] = Image.createImage("/res/gj.png");
                unitImages[4] = Image.createImage("/res/hr.png");
                unitImages[6] = Image.createImage("/res/hm.png");
                unitImages[2] = Image.createImage("/res/w1.png");
                unitImages[3] = Image.createImage("/res/kl.png");
                break;
            case 7:
                unitImages[1] = Image.createImage("/res/gj.png");
                unitImages[4] = Image.createImage("/res/hr.png");
                unitImages[6] = Image.createImage("/res/hm.png");
                unitImages[3] = Image.createImage("/res/kl.png");
                // In this stage slot 5 holds the kl sheet, so spawn types 4, 7, 14, 15 and 19,
                // which all read slot 5, draw with it.
                unitImages[5] = GameScreen.loadImage("/res/kl.png");
                break;
            case 8:
                unitImages[1] = Image.createImage("/res/gj.png");
                unitImages[4] = Image.createImage("/res/hr.png");
                unitImages[6] = Image.createImage("/res/hm.png");
                unitImages[3] = Image.createImage("/res/kl.png");
                unitImages[5] = GameScreen.loadImage("/res/kl.png");
                break;
            case 9:
                unitImages[1] = Image.createImage("/res/gj.png");
                unitImages[4] = Image.createImage("/res/hr.png");
                unitImages[6] = Image.createImage("/res/hm.png");
                unitImages[3] = Image.createImage("/res/kl.png");
                break;
            case 10:
                unitImages[1] = Image.createImage("/res/gj.png");
                unitImages[3] = Image.createImage("/res/xln.png");
                unitImages[4] = Image.createImage("/res/hr.png");
                break;
        }
    }
    
    /**
     * Reads the tile sheet and object kinds in a fixed stream order: image length and encoded
     * bytes, tile size and sheet grid, then per-type frame, kind and blocked bytes. One more
     * per-type array is skipped before the object kinds and two trailing bytes. Any exception is
     * printed and swallowed, leaving whatever fields were read so far in place.
     */
    public void loadMap(GameScreen game, String path) throws Exception
    {
        this.game = game;
        try
        {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
            final int imageLength = dataInputStream.readInt();
            final Image image = Image.createImage(readBytes(dataInputStream, imageLength), 0, imageLength);
            tileWidth = dataInputStream.readByte();
            tileHeight = dataInputStream.readByte();
            tilesPerRow = dataInputStream.readByte();
            tileRows = dataInputStream.readByte();
            // For example, a sheet of 8 by 4 frames gives 32.
            tileCount = (byte)(tilesPerRow * tileRows);
            if (!TileMap.sliceTiles)
            {
                tileImage = image;
            }
            else
            {
                tileImages = new Image[tilesPerRow * tileRows];
                for (int row = 0; row < tileRows; ++row)
                {
                    for (int column = 0; column < tilesPerRow; ++column)
                    {
                        // Each frame is cut at column * tileWidth, row * tileHeight and stored at
                        // the same index drawTile computes from a frame number.
                        tileImages[row * tilesPerRow + column] = Image.createImage(image, column * tileWidth, row * tileHeight, tileWidth, tileHeight, 0);
                    }
                }
            }
            // The count is a signed byte. A negative value makes the allocation below throw, which
            // the catch swallows.
            byte tileTypeCount = dataInputStream.readByte();
            tileBlocked = new boolean[tileTypeCount];
            tileFrames = readBytes(dataInputStream, tileTypeCount);
            tileKinds = readBytes(dataInputStream, tileTypeCount);
            for (int tile = 0; tile < tileTypeCount; ++tile)
            {
                // Only a flag of exactly 1 blocks; any other value leaves the type passable.
                int flag = dataInputStream.readByte();
                tileBlocked[tile] = (flag == 1);
            }
            // One more byte per tile type is consumed to keep the stream aligned, then discarded.
            readBytes(dataInputStream, tileTypeCount);
            
            // All per-kind arrays are sized before readSprite fills them, so every field of one
            // kind shares one index.
            byte spriteCount = dataInputStream.readByte();
            spriteImages = new Image[spriteCount];

            spriteAltMoves = new byte[spriteCount];
            spriteMoves = new byte[spriteCount];
            spriteOffsetX = new byte[spriteCount];
            spriteOffsetY = new byte[spriteCount];
            
            spriteMasks = new byte[spriteCount][];
            spriteMaskWidth = new byte[spriteCount];
            spriteMaskHeight = new byte[spriteCount];
            spriteLifts = new byte[spriteCount];
            
            for (int sprite = 0; sprite < spriteCount; ++sprite)
            {
                readSprite(dataInputStream, sprite);
            }
            
            // two trailing bytes are read and ignored
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Stores the size that paint tiles and centerOn centres in.
     */
    public void setViewport(int x, int y, int width, int viewHeight)
    {
        viewWidth = width;
        this.viewHeight = viewHeight;
    }
    
    /**
     * Scans a multi-level resource to record levelIndex, skipping the others, then builds the cell
     * arrays, object masks, spawned actors and blocked flags for it. loadMap must have run,
     * because masks and tile flags come from it. With restore set, the spawned allies load saved
     * state instead of taking defaults or carried-over values.
     */
    public void loadLevel(String path, int levelIndex, boolean restore)
    {
        try
        {
            final DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
            // Each record holds width and height bytes and width * height cell bytes. Then comes
            // an int object count with three byte arrays of that length, then an int spawn count
            // with three more.
            final byte levelCount = dataInputStream.readByte();
            for (int level = 0; level < levelCount; ++level)
            {
                // These fields are overwritten for every record scanned, and skipping relies on
                // them for the record's sizes.
                mapWidth = dataInputStream.readByte();
                mapHeight = dataInputStream.readByte();
                if (level != levelIndex)
                {
                    // skip this level's cells and both placement tables
                    readBytes(dataInputStream, mapWidth * mapHeight);
                    int objectCount;
                    if ((objectCount = dataInputStream.readInt()) > 0)
                    {
                        // Three parallel arrays of kind, column and row, objectCount bytes each.
                        readBytes(dataInputStream, objectCount * 3);
                    }
                    int spawnCount;
                    if ((spawnCount = dataInputStream.readInt()) > 0)
                    {
                        readBytes(dataInputStream, spawnCount * 3);
                    }
                    continue;
                }
                else
                {
                    // Both tables are allocated fresh and zeroed, clearing the traps and
                    // highlights of any earlier level.
                    traps = new byte[mapWidth][];
                    for (int column = 0; column < mapWidth; ++column)
                    {
                        traps[column] = new byte[mapHeight];
                    }
                    highlights = new byte[mapWidth][];
                    for (int column = 0; column < mapWidth; ++column)
                    {
                        highlights[column] = new byte[mapHeight];
                    }
                    cells = readBytes(dataInputStream, mapWidth * mapHeight);
                    objects = new byte[mapWidth * mapHeight];

                    int objectCount = dataInputStream.readInt();

                    blocked = new boolean[mapWidth * mapHeight];
                    // The -128 fill happens only inside this branch, so a level with no objects
                    // keeps the zeros the allocation gave.
                    if (objectCount > 0)
                    {
                        final byte[] kinds = readBytes(dataInputStream, objectCount);
                        final byte[] columns = readBytes(dataInputStream, objectCount);
                        final byte[] rows = readBytes(dataInputStream, objectCount);
                        for (int index = 0; index < objects.length; ++index)
                        {
                            objects[index] = -128;
                        }
                        for (int index = 0; index < objectCount; ++index)
                        {
                            final byte kind = kinds[index];

                            // The object is recorded at its listed cell; only its blocking mask is
                            // shifted away from that cell.
                            objects[rows[index] * mapWidth + columns[index]] = kind;
                            byte row = rows[index];
                            byte column = columns[index];
                            // move to the corner where the object's blocking mask starts
                            for (int step = 0; step < spriteMoves[kind]; ++step)
                            {
                                // The walk is not checked against the map size, so the start can
                                // lie outside the grid; the bounds test below skips mask cells
                                // that fall outside it.
                                byte[] next;
                                if ((next = stepFrom(column, row, (byte)1)) != null)
                                {
                                    column = next[0];
                                    row = next[1];
                                }
                            }
                            // Then spriteAltMoves[kind] steps down-left.
                            for (int step = 0; step < spriteAltMoves[kind]; ++step)
                            {
                                final byte[] next = stepFrom(column, row, (byte)2);
                                column = next[0];
                                row = next[1];
                            }
                            final byte maskWidth = spriteMaskWidth[kind];
                            final byte maskHeight = spriteMaskHeight[kind];
                            int startColumn = column;
                            // Mask row r starts r steps up-left of the start cell, and its columns
                            // run up-right. For a start at column 5, row 5 with a 2 by 2 mask of
                            // ones: row 0 blocks (5,5) and (6,4), and row 1 blocks (5,4) and
                            // (5,3).
                            for (int maskRow = 0; maskRow < maskHeight; ++maskRow)
                            {
                                int cellRow = row - maskRow;
                                int cellColumn = startColumn;
                                for (int maskColumn = 0; maskColumn < maskWidth; ++maskColumn)
                                {
                                    if (spriteMasks[kind][maskRow * maskWidth + maskColumn] == 1 && cellColumn >= 0 && cellColumn < mapWidth && cellRow >= 0 && cellRow < mapHeight)
                                    {
                                        blocked[cellRow * mapWidth + cellColumn] = true;
                                    }
                                    // Stepping up-right from an odd row also moves one column
                                    // right; from an even row the column stays.
                                    if (cellRow % 2 != 0)
                                    {
                                        ++cellColumn;
                                    }
                                    --cellRow;
                                }
                                // Moving to the next mask row steps up-left, which from an even
                                // row also moves one column left.
                                if ((row - maskRow) % 2 == 0)
                                {
                                    --startColumn;
                                }
                            }
                        }
                    }
                    // This must run before the spawns below, since it empties the registry they
                    // register into.
                    stashSpecialSprites();
                    allies = new Vector();
                    enemies = new Vector();
                    int spawnCount = dataInputStream.readInt();
                    // Every cell starts unoccupied. The map never writes this array; it only reads
                    // it.
                    occupants = new byte[mapWidth * mapHeight];
                    for (int index = 0; index < occupants.length; ++index)
                    {
                        occupants[index] = -128;
                    }
                    if (spawnCount > 0)
                    {
                        final byte[] types = readBytes(dataInputStream, spawnCount);
                        final byte[] columns = readBytes(dataInputStream, spawnCount);
                        final byte[] rows = readBytes(dataInputStream, spawnCount);
                        for (int index = 0; index < spawnCount; ++index)
                        {
                            // The spawn's position in the list becomes its id, which is also its
                            // registry key.
                            spawnSprite((byte)index, types[index], columns[index], rows[index], restore);
                        }
                    }
                    
                    // Cells without a tile become blocked unless an object stands there, and tile
                    // cells take their type's flag. Neither rule unblocks a cell an object mask
                    // already blocked.
                    for (int index = 0; index < mapWidth * mapHeight; ++index)
                    {
                        byte cell;
                        if ((cell = cells[index]) < 0 && !blocked[index] && objects[index] == -128)
                        {
                            blocked[index] = true;
                        }
                        else if (cell >= 0 && cell < tileBlocked.length && !blocked[index])
                        {
                            blocked[index] = tileBlocked[cell];
                        }
                    }
                    // The cached image is drawn from cells, so it is built only after they are
                    // loaded.
                    if (TileMap.useCachedMap)
                    {
                        buildMapImage();
                    }
                    // Later records are not read.
                    break;
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Creates the actor for one spawn entry, choosing animation, sheet slot, type code, level and
     * hostility from the spawn type; types outside 0 to 19 create nothing. Enemies may start
     * hidden depending on game.currentPlan. Allies of spawn types 2, 3 and 11 can inherit progress
     * from the stashed actor with the same type code.
     */
    private void spawnSprite(final byte id, int type, int column, int row, final boolean restore) throws Exception
    {
        Actor enemy = null;
        Actor ally = null;
        Actor previous = null;
        switch (type)
        {
            case 0:
                // Type codes are negative bytes. getUnitName maps them to display names, and
                // stashSpecialSprites keeps several of them across levels.
                ally = createSprite(new Animation("/res/w1.dat", unitImages[11]), id, (byte)(-7), 1, false, column, row);
                break;
            case 1:
                ally = createSprite(new Animation("/res/w1.dat", unitImages[2]), id, (byte)(-6), 2, false, column, row);
                break;
            case 2:
                if (reusableSprites.get("-5") != null)
                {
                    previous = (Actor)reusableSprites.get("-5");
                }
                ally = createSprite(new Animation("/res/gj.dat", unitImages[1]), id, (byte)(-5), 3, false, column, row);
                // Spawn types 2 and 11 start hidden whether restored or new.
                ally.hidden = true;
                // A restored unit takes its saved state and skips the defaults below.
                if (restore)
                {
                    ally.load();
                    break;
                }
                ally.trapId = 1;
                ally.petId = 0;
                ally.mp = 20;
                break;
            case 3:
                if (reusableSprites.get("-2") != null)
                {
                    previous = (Actor)reusableSprites.get("-2");
                }
                ally = createSprite(new Animation("/res/yg.dat", unitImages[0]), id, (byte)(-2), 1, false, column, row);
                if (restore)
                {
                    ally.load();
                }
                else
                {
                    ally.setLevel((byte)1);
                    ally.trapId = 1;
                }
                // The type 3 unit becomes the game's active unit on both the restore and default
                // paths.
                game.activeUnit = ally;
                break;
            case 4:
                enemy = createSprite(new Animation("/res/kl.dat", unitImages[5]), id, (byte)(-8), 4, true, column, row);
                enemy.setLevel((byte)4);
                break;
            case 5:
                enemy = createSprite(new Animation("/res/kl.dat", unitImages[3]), id, (byte)(-11), 3, true, column, row);
                break;
            case 6:
                enemy = createSprite(new Animation("/res/hm.dat", unitImages[6]), id, (byte)(-22), 5, true, column, row);
                break;
            case 7:
                enemy = createSprite(new Animation("/res/enemy1.dat", unitImages[5]), id, (byte)(-12), 2, true, column, row);
                break;
            case 8:
                enemy = createSprite(new Animation("/res/wj.dat", unitImages[2]), id, (byte)(-9), 2, true, column, row);
                break;
            case 9:
                enemy = createSprite(new Animation("/res/kl.dat", unitImages[3]), id, (byte)(-10), 3, true, column, row);
                break;
            case 10:
                enemy = createSprite(new Animation("/res/kl.dat", unitImages[3]), id, (byte)(-13), 2, true, column, row);
                break;
            case 11:
                if (reusableSprites.get("-14") != null)
                {
                    previous = (Actor)reusableSprites.get("-14");
                }
                ally = createSprite(new Animation("/res/hr.dat", unitImages[4]), id, (byte)(-14), 1, false, column, row);
                ally.hidden = true;
                if (restore)
                {
                    ally.load();
                    break;
                }
                ally.trapId = 3;
                ally.petId = 1;
                ally.setLevel((byte)1);
                ally.mp = 20;
                break;
            case 12:
                enemy = createSprite(new Animation("/res/kl.dat", unitImages[3]), id, (byte)(-15), 2, true, column, row);
                break;
            case 13:
                enemy = createSprite(new Animation("/res/kl.dat", unitImages[3]), id, (byte)(-16), 2, true, column, row);
                break;
            case 14:
                enemy = createSprite(new Animation("/res/enemy1.dat", unitImages[5]), id, (byte)(-17), 0, true, column, row);
                break;
            case 15:
                enemy = createSprite(new Animation("/res/enemy1.dat", unitImages[5]), id, (byte)(-18), 0, true, column, row);
                break;
            case 16:
                enemy = createSprite(new Animation("/res/boss.dat", unitImages[9]), id, (byte)(-19), 7, true, column, row);
                break;
            case 17:
                enemy = createSprite(new Animation("/res/dcren.dat", game.dcrenImage), id, (byte)(-20), 0, true, column, row);
                // Invisible enemies are still registered, so update reaches them and occupants can
                // draw them, but they are left out of enemies.
                enemy.invisible = true;
                break;
            case 18:
                enemy = createSprite(new Animation("/res/dcren.dat", game.dcrenImage), id, (byte)(-21), 0, true, column, row);
                enemy.invisible = true;
                break;
            case 19:
                enemy = createSprite(new Animation("/res/enemy1.dat", unitImages[5]), id, (byte)(-23), 0, true, column, row);
                break;
        }
        if (enemy != null)
        {
            TileMap.spriteRegistry.put("" + id, enemy);
            // In plans 2 and 3 every enemy starts hidden. Plan 5 hides types -11, -17 and -23, and
            // plan 7 hides -10, -13, -15 and -16.
            switch (game.currentPlan)
            {
                default:
                    break;
                case 5:
                    if (enemy.type == -11 || enemy.type == -17 || enemy.type == -23)
                    {
                        enemy.hidden = true;
                        break;
                    }
                    break;
                case 2:
                case 3:
                    enemy.hidden = true;
                    break;
                case 7:
                    if (enemy.type != -10 && enemy.type != -13 && enemy.type != -15 && enemy.type != -16)
                    {
                        break;
                    }
                    enemy.hidden = true;
                    break;
            }
            if (!enemy.invisible)
            {
                enemies.addElement(enemy);
            }
        }
        if (ally != null)
        {
            // carry progress over from the previous level's unit
            if (previous != null && !restore && game.currentPlan > 0)
            {
                // The level goes through setLevel first, and exp, mp, trapId and petId are copied
                // after it, so the copied values remain whatever setLevel assigns. Nothing is
                // carried on restore or when currentPlan is zero or less.
                ally.level = previous.level;
                ally.setLevel(ally.level);
                ally.exp = previous.exp;
                ally.mp = previous.mp;
                ally.trapId = previous.trapId;
                ally.petId = previous.petId;
            }
            // Allies and enemies share one key space, the spawn id.
            TileMap.spriteRegistry.put("" + id, ally);
            allies.addElement(ally);
        }
    }
    
    /**
     * Maps an actor type code to its display name, for example -13 to Squelette. Codes not listed
     * yield three asterisks.
     */
    public static String getUnitName(int kind)
    {
        switch (kind)
        {
            default:
                return "***";
            case -2:
                return "Canjian";
            case -3:
                return "Feixue";
            case -5:
                return "Guangming";
            case -6:
                return "Nukui";
            case -7:
                return "Nulei";
            case -8:
                return "Roi Squelette";
            case -9:
                return "Wuji";
            case -10:
            case -11:
            case -13:
            case -15:
            case -16:
                return "Squelette";
            case -14:
                return "Qingyi";
            case -22:
                return "Huanmie";
            case -20:
            case -21:
                return "\u00c9pouvantail";
            case -19:
                return "Xiuluo";
            case -12:
            case -17:
            case -18:
            case -23:
                return "Yaksha";
        }
    }
    
    /**
     * Returns a registered actor whose type equals kind, or null. Hashtable enumeration order is
     * unspecified, so with several actors of one type, which one comes back is not defined.
     */
    public Actor findSpriteByType(final byte kind)
    {
        final Enumeration keys = TileMap.spriteRegistry.keys();
        while (keys.hasMoreElements())
        {
            final Actor actor;
            if ((actor = (Actor)TileMap.spriteRegistry.get(keys.nextElement())).type == kind)
            {
                return actor;
            }
        }
        return null;
    }
    
    /**
     * If two registered actors share a type, the one enumerated later replaces the earlier in the
     * stash.
     */
    private void stashSpecialSprites()
    {
        reusableSprites = new Hashtable();
        final Enumeration keys = TileMap.spriteRegistry.keys();
        while (keys.hasMoreElements())
        {
            final Actor actor;
            if ((actor = (Actor)TileMap.spriteRegistry.get(keys.nextElement())).type == -6 || actor.type == -7 || actor.type == -14 || actor.type == -5 || actor.type == -2)
            {
                reusableSprites.put(actor.type + "", actor);
            }
        }
        // Emptied so the new level's spawns start from no actors.
        TileMap.spriteRegistry.clear();
    }
    
    /**
     * Builds an actor from the animation, spawn id and type code, configures its level and
     * hostility, then places it. column and row are assigned before resetPosition runs.
     */
    private Actor createSprite(Animation animation, final byte id, final byte kind, final int level, final boolean hostile, final int column, final int row)
    {
        final Actor actor = new Actor(this, id, kind);
        actor.sprite = animation;
        actor.configure((byte)level, hostile);
        actor.column = column;
        actor.row = row;
        actor.resetPosition();
        return actor;
    }
    
    /**
     * Runs one tick: either advances the camera toward the scroll target, or, when not scrolling,
     * updates every registered actor and both animation counters.
     */
    public void update()
    {
        if (scrolling)
        {
            boolean doneX = false;
            boolean doneY = false;
            // Each axis moves by its step and snaps to the target once the next step would reach
            // or pass it. With scrollX -100, step -8 and target -110, one tick gives -108 and the
            // next snaps to -110 and marks X done.
            if (scrollStepX >= 0)
            {
                if (scrollX + scrollStepX >= maxScrollX)
                {
                    doneX = true;
                    scrollX = maxScrollX;
                }
                else
                {
                    scrollX += scrollStepX;
                }
            }
            else if (scrollX + scrollStepX <= maxScrollX)
            {
                doneX = true;
                scrollX = maxScrollX;
            }
            else
            {
                scrollX += scrollStepX;
            }
            if (scrollStepY >= 0)
            {
                if (scrollY + scrollStepY >= maxScrollY)
                {
                    doneY = true;
                    scrollY = maxScrollY;
                }
                else
                {
                    scrollY += scrollStepY;
                }
            }
            else if (scrollY + scrollStepY <= maxScrollY)
            {
                doneY = true;
                scrollY = maxScrollY;
            }
            else
            {
                scrollY += scrollStepY;
            }
            // An axis already at its target reports done again on every tick, so scrolling stops
            // on the first tick where both axes report done.
            if (doneX && doneY)
            {
                scrolling = false;
            }
        }
        else
        {
            final Enumeration keys = TileMap.spriteRegistry.keys();
            while (keys.hasMoreElements())
            {
                ((Actor)TileMap.spriteRegistry.get(keys.nextElement())).update();
            }
            // animFrame runs 0, 1, 2, 3 and Actor.auraFrame 0 to 5, each wrapping back to 0.
            if (animFrame >= 3)
            {
                animFrame = 0;
            }
            else
            {
                ++animFrame;
            }
            if (Actor.auraFrame >= 5)
            {
                Actor.auraFrame = 0;
            }
            else
            {
                ++Actor.auraFrame;
            }
        }
    }
    
    /**
     * Computes scroll offsets that put the centre of the given cell at the view's horizontal
     * middle and 160 pixels down. It stores them as both the scroll target and the current scroll.
     */
    public void centerOn(byte column, byte row, boolean moveImmediate)
    {
        // With 32 by 16 tiles, column 3, row 5 and a 240-pixel view: centerX = 96 + 16 + 16 = 128,
        // so scrollX = -8; centerY = 5 * 8 + 8 = 48, so scrollY = -48 + 160 = 112.
        int centerX = column * tileWidth + tileWidth / 2;
        // odd rows are shifted by half a tile
        if (row % 2 != 0)
        {
            centerX += tileWidth / 2;
        }
        if (moveImmediate)
        {
            scrollX = -centerX + viewWidth / 2;
        }
        final int centerY = row * (tileHeight / 2) + tileHeight / 2;
        if (moveImmediate)
        {
            scrollY = -centerY + 160;
        }
        maxScrollX = -centerX + viewWidth / 2;
        maxScrollY = -centerY + 160;
        // The current scroll is set to the target as well, so the camera already rests on the cell
        // when this returns.
        scrollX = maxScrollX;
        scrollY = maxScrollY;
    }
    
    /**
     * Reads one object kind in stream order: image length and bytes, down-left and down-right step
     * counts, draw offsets, mask size, lift, then the mask. This order must match the resource
     * format loadMap reads.
     */
    private void readSprite(final DataInputStream dataInputStream, final int index) throws Exception
    {
        final byte[] imageData = readBytes(dataInputStream, dataInputStream.readInt());
        spriteImages[index] = Image.createImage(imageData, 0, imageData.length);
        spriteAltMoves[index] = dataInputStream.readByte();
        spriteMoves[index] = dataInputStream.readByte();
        spriteOffsetX[index] = dataInputStream.readByte();
        spriteOffsetY[index] = dataInputStream.readByte();
        spriteMaskWidth[index] = dataInputStream.readByte();
        spriteMaskHeight[index] = dataInputStream.readByte();
        spriteLifts[index] = dataInputStream.readByte();
        spriteMasks[index] = readBytes(dataInputStream, spriteMaskWidth[index] * spriteMaskHeight[index]);
    }
    
    /**
     * Clears the screen and draws the visible tiles, or the cached map image. It then walks a
     * wider cell range row by row, drawing object images and each cell's highlight, trap, cursors
     * and occupant, so anything in a lower row paints over what lies above. It finishes with the
     * stat popup and resets the per-frame flags and the viewport.
     */
    public void paint(final Graphics graphics, final DirectGraphics directGraphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        try
        {
            int shifted = 0;
            // Two extra columns and rows cover partly visible tiles. Rows are counted in half tile
            // heights because of the row spacing.
            int columnCount = viewWidth / tileWidth + 2;
            int rowCount = viewHeight / (tileHeight / 2) + 2;
            int firstColumn;
            // Only a negative scroll moves the first column or row past 0; with a zero or positive
            // scroll, drawing starts from column and row 0.
            if (scrollX < 0)
            {
                firstColumn = Math.abs(scrollX) / tileWidth;
            }
            else
            {
                firstColumn = 0;
            }
            int firstRow;
            if (scrollY < 0)
            {
                firstRow = Math.abs(scrollY) / (tileHeight / 2);
            }
            else
            {
                firstRow = 0;
            }
            // Parity is taken before firstRow may be decremented below, and it picks which
            // left-edge test applies.
            final boolean evenRow = firstRow % 2 == 0;
            int startX = firstColumn * tileWidth + scrollX;
            int startY;
            // If the first row's top lies less than half a tile above the screen edge, the row
            // above is added so its lower half fills the gap.
            if ((startY = firstRow * (tileHeight / 2) + scrollY) > -(tileHeight / 2))
            {
                --firstRow;
                ++rowCount;
                startY = firstRow * (tileHeight / 2) + scrollY;
            }
            // Likewise, one column is added on the left when the first row's left edge would leave
            // a gap. shifted records this so the tile pass skips that added column on even rows.
            if (evenRow && startX > -(tileWidth / 2))
            {
                --firstColumn;
                startX = firstColumn * tileWidth + scrollX;
                shifted = 1;
            }
            else if (!evenRow && startX + tileWidth / 2 > 0)
            {
                --firstColumn;
                startX = firstColumn * tileWidth + scrollX;
                shifted = 1;
            }
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            int y = startY;
            if (!hideTiles)
            {
                if (TileMap.useCachedMap)
                {
                    // The cached image has the map origin at its top-left, so it is drawn directly
                    // at the scroll offset.
                    graphics.drawImage(cachedMapImage, scrollX, scrollY, 0);
                }
                else
                {
                    for (int row = firstRow; row < firstRow + rowCount; ++row)
                    {
                        int x;
                        // Odd rows start half a tile to the right.
                        if (row % 2 == 0)
                        {
                            x = startX;
                        }
                        else
                        {
                            x = startX + tileWidth / 2;
                        }
                        for (int column = firstColumn; column < firstColumn + columnCount; ++column)
                        {
                            // Cells outside the map or off screen horizontally are not drawn, but
                            // x still advances so later columns stay aligned.
                            if (row >= 0 && column >= 0 && row < mapHeight && column < mapWidth && x < Game.screenWidth && x > -tileWidth)
                            {
                                // With shifted set, even rows skip their added leftmost column.
                                if (shifted != 0 && row % 2 == 0 && column == firstColumn)
                                {
                                    x += tileWidth;
                                }
                                else if (dimEdges && (row <= firstRow + 1 || row >= firstRow + (rowCount - 2)))
                                {
                                    // dimEdges leaves the two top and two bottom rows of the range
                                    // unpainted, showing the black background.
                                    x += tileWidth;
                                }
                                else
                                {
                                    try
                                    {
                                        byte tile;
                                        // Negative cells have no tile.
                                        if ((tile = cells[row * mapWidth + column]) >= 0)
                                        {
                                            drawTile(graphics, x, y, tile);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    x += tileWidth;
                                }
                            }
                            else
                            {
                                x += tileWidth;
                            }
                        }
                        y += tileHeight / 2;
                    }
                }
            }
            // the object pass covers a wider margin so large objects near the edges are drawn
            int objectY = startY;
            // The column moves two left and startX a fixed 64 pixels; the first row moves one up
            // and objectY a fixed 8 pixels. x and objectY line up with these cells only when tiles
            // are 32 by 16.
            firstColumn -= 2;
            columnCount += 2;
            rowCount += 2;
            --firstRow;
            startX -= 64;
            objectY -= 8;
            for (int row = firstRow; row < firstRow + rowCount; ++row)
            {
                int x;
                if (row % 2 == 0)
                {
                    x = startX;
                }
                else
                {
                    x = startX + tileWidth / 2;
                }
                for (int column = firstColumn; column < firstColumn + columnCount; ++column)
                {
                    if (row >= 0 && column >= 0 && row < mapHeight && column < mapWidth)
                    {
                        final byte object = objects[row * mapWidth + column];
                        // One-cell objects in the two added left columns are not drawn, while
                        // objects with a larger mask there are.
                        if (!hideTiles && object >= 0 && (column >= firstColumn + 2 || spriteMaskWidth[object] > 1 || spriteMaskHeight[object] > 1))
                        {
                            drawSpriteImage(graphics, x, objectY, object);
                        }
                        byte lift;
                        if (object >= 0)
                        {
                            lift = spriteLifts[object];
                        }
                        else
                        {
                            lift = 0;
                        }
                        // Overlays are skipped for cells whose x lies left of -32.
                        if (x >= -32)
                        {
                            if (showHighlight && highlights[column][row] != 0)
                            {
                                // Highlight and trap are raised by the lift of any object on the
                                // cell, the same lift actors on it receive.
                                graphics.drawImage(game.highlightImage, x, (object >= 0) ? (objectY - spriteLifts[object]) : objectY, 0);
                            }
                            final byte trapFrame;
                            if ((trapFrame = traps[column][row]) != 0)
                            {
                                game.trapSprite.draw(graphics, x + 5, objectY + 2 - ((object >= 0) ? spriteLifts[object] : 0), 1, trapFrame);
                            }
                            // showPlayer draws the game's own cursor on the cell matching
                            // game.cursorX and game.cursorY.
                            if (showPlayer && column == game.cursorX && row == game.cursorY)
                            {
                                game.drawCursor(graphics);
                            }
                            if (cursor != null && cursorCol == column && cursorRow == row)
                            {
                                cursor.draw(graphics, cursorOffsetY, cursorOffsetX, lift);
                            }
                            byte occupant;
                            // The occupant is drawn after the cell's overlays, raised by the
                            // object's lift.
                            if ((occupant = occupants[row * mapWidth + column]) != -128)
                            {
                                drawSprite(graphics, occupant, lift);
                            }
                        }
                        x += tileWidth;
                    }
                    else
                    {
                        x += tileWidth;
                    }
                }
                objectY += tileHeight / 2;
            }
            Actor.drawStatPopup(graphics);
            // These flags last one frame only.
            showHighlight = (showPlayer = (dimEdges = false));
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // This runs after the try block even when drawing threw, so the viewport always returns to
        // full screen.
        setViewport(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.translate(0, 0);
    }
    
    /**
     * Returns the kind of the cell's tile. It returns 0 when the index is past the end of cells or
     * the cell holds no valid tile. neighborCell treats 1 as a cell to jump over, and findFreeCell
     * lands only on 0.
     */
    private byte tileAt(int column, final int row)
    {
        final int index = row * mapWidth + column;
        if (index >= cells.length)
        {
            return 0;
        }
        final byte tile;
        if ((tile = cells[row * mapWidth + column]) < tileCount && tile >= 0)
        {
            return tileKinds[tile];
        }
        return 0;
    }
    
    /**
     * Looks the actor up by the decimal string of its id, the key spawnSprite registers under. An
     * id with no actor draws nothing.
     */
    private void drawSprite(final Graphics graphics, final byte id, final byte lift)
    {
        final Actor actor;
        if ((actor = (Actor)TileMap.spriteRegistry.get("" + id)) != null)
        {
            actor.draw(graphics, 0, 0, lift);
        }
    }
    
    /**
     * Tests the neighbour one step away in direction. A neighbour off the map, or a jump over a
     * kind 1 cell that finds no landing cell, counts as blocked. Only the column and row of the
     * result are used.
     */
    public boolean isBlockedAt(final int column, final int row, final byte direction, final boolean checkOccupants)
    {
        final byte[] neighbor;
        if ((neighbor = neighborCell(column, row, direction, true)) == null)
        {
            return true;
        }
        if (blocked[neighbor[1] * mapWidth + neighbor[0]])
        {
            return true;
        }
        if (checkOccupants)
        {
            if (occupants[neighbor[1] * mapWidth + neighbor[0]] != -128)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Picks the diagonal direction leading toward a target cell. A later row gives down-right 1 or
     * down-left 2; any other row, including the same one, gives up-right 3 or up-left 0. Left or
     * right depends on the target row's parity, since odd rows sit half a tile right. From (4,3),
     * target (5,4) gives 1 and (4,4) gives 2.
     */
    public static byte hexDirection(byte fromColumn, final byte fromRow, final byte toColumn, byte toRow)
    {
        if (toRow > fromRow)
        {
            if (toRow - fromRow <= 1)
            {
                // On an even target row the right-hand cell has a larger column; on an odd target
                // row it has the same column.
                if (toRow % 2 == 0)
                {
                    if (toColumn > fromColumn)
                    {
                        return 1;
                    }
                    else
                    {
                        return 2;
                    }
                }
                else if (toColumn == fromColumn)
                {
                    return 1;
                }
                else
                {
                    return 2;
                }
            }
            else if (toRow % 2 == 0)
            {
                if (toColumn > fromColumn)
                {
                    return 1;
                }
                else
                {
                    return 2;
                }
            }
            else if (toColumn == fromColumn)
            {
                return 1;
            }
            else
            {
                return 2;
            }
        }
        else if (fromRow - toRow <= 1)
        {
            if (toRow % 2 == 0)
            {
                if (toColumn > fromColumn)
                {
                    return 3;
                }
                else
                {
                    return 0;
                }
            }
            else if (toColumn == fromColumn)
            {
                return 3;
            }
            else
            {
                return 0;
            }
        }
        else if (toRow % 2 == 0)
        {
            if (toColumn > fromColumn)
            {
                return 3;
            }
            else
            {
                return 0;
            }
        }
        else if (toColumn >= fromColumn)
        {
            // Far above an odd target row, an equal or larger column counts as up-right.
            return 3;
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * A cell is obstructed when it has neither a valid tile nor an object, and, if checkOccupants
     * is set, when someone stands on it. Without terrainOnly the precomputed blocked flag also
     * counts, so terrainOnly ignores object masks and tile flags. The index is not range-checked,
     * so the cell must be on the map.
     */
    public boolean isObstructed(final int column, final int row, final boolean checkOccupants, final boolean terrainOnly)
    {
        final int index = row * mapWidth + column;
        if (terrainOnly)
        {
            if (cells[index] < 0 && cells[index] >= tileCount && objects[index] == -128)
            {
                return true;
            }
        }
        else if (blocked[index])
        {
            return true;
        }
        byte tile;
        if ((tile = cells[index]) < 0 || tile >= tileCount)
        {
            if (objects[index] == -128)
            {
                return true;
            }
        }
        if (checkOccupants)
        {
            if (occupants[index] != -128)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Pairs up-left with down-right (0 and 1) and down-left with up-right (2 and 3); any other
     * value yields 0.
     */
    public static byte oppositeDirection(final byte direction)
    {
        switch (direction)
        {
            default:
                return 0;
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
        }
    }
    
    /**
     * Returns 0 for the same direction, 2 for the opposite one, and 1 otherwise: (0, 1) gives 2
     * and (0, 3) gives 1. An out-of-range other has opposite 0, so (0, 9) gives 2.
     */
    public static byte directionRelation(final byte direction, final byte other)
    {
        if (direction == other)
        {
            return 0;
        }
        if (direction == oppositeDirection(other))
        {
            return 2;
        }
        return 1;
    }
    
    /**
     * Searches straight up for directions 0 and 3, or straight down for 1 and 2, in the same
     * column two rows at a time, so row parity and horizontal position never change. It returns
     * column, row and the jump count for the first kind 0 cell that isObstructed passes in terrain
     * mode. It returns null on reaching the first or last row. From row 5 heading up it tries row
     * 3 with count 1, then row 1 with count 2, and row -1 ends with null.
     */
    private byte[] findFreeCell(int column, int row, final byte direction, final boolean singleStep)
    {
        int cellRow = row;
        byte steps = 0;
        switch (direction)
        {
            case 0:
            case 3:
            {
                // jump two rows at a time, stopping after one jump when singleStep is set
                do
                {
                    cellRow -= 2;
                    ++steps;
                    if (cellRow <= 0)
                    {
                        return null;
                    }
                    if (tileAt(column, cellRow) == 0 && !isObstructed(column, cellRow, false, true))
                    {
                        return new byte[] { (byte)column, (byte)cellRow, steps };
                    }
                }
                while (!singleStep);
                return null;
            }
            case 1:
            case 2:
            {
                do
                {
                    cellRow += 2;
                    ++steps;
                    if (cellRow >= mapHeight - 1)
                    {
                        return null;
                    }
                    if (tileAt(column, cellRow) == 0 && !isObstructed(column, cellRow, false, true))
                    {
                        return new byte[] { (byte)column, (byte)cellRow, steps };
                    }
                }
                while (!singleStep);
                return null;
            }
            default:
            {
                return null;
            }
        }
    }
    
    /**
     * Returns column, row and 0 for the adjacent cell in direction, or null when the step would
     * leave the map. If the adjacent tile's kind is 1, it returns findFreeCell's search beyond
     * that cell instead, whose third byte counts the jumps. An unknown direction skips the bounds
     * checks and uses cell 0,0.
     */
    public byte[] neighborCell(int column, int row, final byte direction, final boolean singleStep)
    {
        final byte[] array = new byte[3];
        final boolean evenRow = row % 2 == 0;
        switch (direction)
        {
            default:
            {
                break;
            }
            case 0:
            {
                if (evenRow)
                {
                    // On even rows the up-left cell is one column left, so the column is
                    // bounds-checked too; on odd rows the column is unchanged.
                    if (column - 1 < 0 || row - 1 < 0)
                    {
                        return null;
                    }
                }
                else if (row - 1 < 0)
                {
                    return null;
                }
                array[0] = (byte)(evenRow ? (column - 1) : column);
                array[1] = (byte)(row - 1);
                break;
            }
            case 1:
            {
                if (!evenRow)
                {
                    if (column + 1 >= mapWidth || row + 1 >= mapHeight)
                    {
                        return null;
                    }
                }
                else if (row + 1 >= mapHeight)
                {
                    return null;
                }
                array[0] = (byte)(evenRow ? column : (column + 1));
                array[1] = (byte)(row + 1);
                break;
            }
            case 2:
            {
                if (evenRow)
                {
                    if (column - 1 < 0 || row + 1 >= mapHeight)
                    {
                        return null;
                    }
                }
                else if (row + 1 >= mapHeight)
                {
                    return null;
                }
                array[0] = (byte)(evenRow ? (column - 1) : column);
                array[1] = (byte)(row + 1);
                break;
            }
            case 3:
            {
                if (!evenRow)
                {
                    if (column + 1 >= mapWidth || row - 1 < 0)
                    {
                        return null;
                    }
                }
                else if (row - 1 < 0)
                {
                    return null;
                }
                array[0] = (byte)(evenRow ? column : (column + 1));
                array[1] = (byte)(row - 1);
                break;
            }
        }
        if (tileAt(array[0], array[1]) == 1)
        {
            return findFreeCell(array[0], array[1], direction, singleStep);
        }
        return array;
    }
    
    /**
     * Applies the same neighbour arithmetic as neighborCell with no bounds or tile-kind checks; an
     * unknown direction returns 0,0. In direction 1, (5,4) goes to (5,5) and then to (6,6).
     */
    private static byte[] stepFrom(int column, int row, final byte direction)
    {
        final byte[] array = new byte[2];
        final boolean evenRow = row % 2 == 0;
        switch (direction)
        {
            default:
            {
                return array;
            }
            case 0:
            {
                array[0] = (byte)(evenRow ? (column - 1) : column);
                array[1] = (byte)(row - 1);
                return array;
            }
            case 1:
            {
                array[0] = (byte)(evenRow ? column : (column + 1));
                array[1] = (byte)(row + 1);
                return array;
            }
            case 2:
            {
                array[0] = (byte)(evenRow ? (column - 1) : column);
                array[1] = (byte)(row + 1);
                return array;
            }
            case 3:
            {
                array[0] = (byte)(evenRow ? column : (column + 1));
                array[1] = (byte)(row - 1);
                return array;
            }
        }
    }
    
    /**
     * Draws an object image shifted by its kind's draw offsets. Object kind 2 also gets light
     * animation frame animFrame at a fixed offset while game.currentPlan is 2 or less.
     */
    private void drawSpriteImage(final Graphics graphics, final int x, final int y, final int index)
    {
        graphics.drawImage(spriteImages[index], x - spriteOffsetX[index], y - spriteOffsetY[index], 0);
        if (game.currentPlan > 2 || index != 2)
        {
            return;
        }
        game.lightAnim.drawFrame(graphics, x + 16, y + 8, animFrame);
    }
    
    /**
     * Draws a tile type through its frame; types at or above tileCount draw nothing.
     */
    private void drawTile(final Graphics graphics, final int x, int y, final int tile)
    {
        if (tile >= tileCount)
        {
            return;
        }
        final byte frame = tileFrames[tile];
        try
        {
            if (!TileMap.sliceTiles)
            {
                // Without slicing, the sheet is drawn shifted so the wanted frame lands at x, y,
                // and the clip hides the rest. With 8 frames per row, frame 11 is sheet row 1,
                // column 3, so the sheet goes to x - 3 * tileWidth, y - tileHeight.
                final int frameRow = frame / tilesPerRow;
                final int frameColumn = frame % tilesPerRow;
                graphics.setClip(x, y, tileWidth, tileHeight);
                graphics.drawImage(tileImage, x + -frameColumn * tileWidth, y + -frameRow * tileHeight, 0);
                // The clip is reset to the screen size afterwards, including when drawing into
                // cachedMapImage.
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
            else if (frame < tileCount)
            {
                graphics.drawImage(tileImages[frame], x, y, 0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Renders all tiles once into an offscreen image laid out like the live tile pass, with odd
     * rows half a tile right. The width adds half a tile for that shift, and the height two half
     * rows for the last row's full-height tiles. 20 by 30 cells of 32 by 16 pixels give a 656 by
     * 256 image.
     */
    private void buildMapImage() throws Exception
    {
        cachedMapImage = Image.createImage(mapWidth * tileWidth + tileWidth / 2, (mapHeight + 2) * (tileHeight / 2));
        final Graphics graphics = cachedMapImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, cachedMapImage.getWidth(), cachedMapImage.getHeight());
        int y = 0;
        for (int row = 0; row < mapHeight; ++row)
        {
            int x;
            if (row % 2 == 0)
            {
                x = 0;
            }
            else
            {
                x = tileWidth / 2;
            }
            for (int column = 0; column < mapWidth; ++column)
            {
                final byte tile;
                if ((tile = cells[row * mapWidth + column]) >= 0)
                {
                    drawTile(graphics, x, y, tile);
                }
                x += tileWidth;
            }
            y += tileHeight / 2;
        }
    }
    
    /**
     * Drops the level's map, object and stage unit-sheet data and releases the animation of every
     * registered actor. The registry itself is kept, so the next loadLevel can still stash
     * carried-over units from it.
     */
    public void unload()
    {
        for (int i = 1; i < unitImages.length-1; i++)
        {
            unitImages[i] = null;
        }
        cachedMapImage = null;
        objects = null;
        blocked = null;
        cells = null;
        tileBlocked = null;
        tileFrames = null;
        tileImages = null;
        spriteImages = null;
        spriteAltMoves = null;
        spriteMoves = null;
        spriteOffsetX = null;
        spriteOffsetY=null;
        spriteMasks = null;
        spriteMaskWidth = null;
        spriteMaskHeight = null;
        spriteLifts = null;
        traps = null;
        highlights = null;
        final Enumeration keys = TileMap.spriteRegistry.keys();
        while (keys.hasMoreElements())
        {
            ((Actor)TileMap.spriteRegistry.get(keys.nextElement())).sprite.release();
        }
    }
    
    /**
     * Reads exactly length bytes. readFully throws EOFException if the stream ends first, and a
     * negative length fails at allocation. Callers pass products of signed bytes such as mapWidth
     * * mapHeight.
     */
    public static final byte[] readBytes(final DataInputStream dataInputStream, final int length) throws Exception
    {
        final byte[] array = new byte[length];
        dataInputStream.readFully(array, 0, length);
        return array;
    }
}
