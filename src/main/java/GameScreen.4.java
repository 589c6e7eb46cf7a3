import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    /** Current screen state. */
    public static byte screenState;
    /** Screen to load once the loading screen runs. */
    private static byte pendingScreen;
    /** Sub-state of the current screen. */
    public static byte subState;
    public static boolean loaded2;
    public static boolean autoAdvance2;
    /** Dialogue stage index, stored one past the loaded stage. */
    public static byte currentStage;

    public AnimatedSprite cursorSprite;
    public AnimatedSprite attackAnim;
    public Image cursorImage;
    public AnimatedSprite bigIcon;
    public static AnimatedSprite arrowIcon;
    public AnimatedSprite attackSprite;
    public Image choiceImage;
    public Image fontImage;
    public int centerX;
    public int centerY;

    // --- Core animation resources ---
    public Animation leftPanel;
    public Animation enemySprite;
    public Animation attackSprite2;
    public Animation diaoAnim;
    public Animation bgSprite;

    // --- Cursor / entity tracking ---
    public int cursorX;
    public int cursorY;

    // --- Map ---
    /** Cells in move range, each {col, row}. */
    public byte[][] mapData;
    /** Wider cell grid used for route finding, each {col, row}. */
    public byte[][] hintCells;
    /** Per-direction cached move paths. */
    public byte[][][] directionPaths;
    public Vector items;
    /** Nokia direct graphics. */
    public static DirectGraphics directGraphics;
    /** Tile map. */
    public TileMap board;
    /** Music player. */
    MidiPlayer music;

    /** True when the rms record reads "0". */
    private boolean continueEnabled;
    /** Text box for the text screens. */
    TextBox menuBox;
    /** Cover image. */
    private Image bgImage;
    private byte menuCursor;
    /** Control setting; false when the ctrl record reads "1". */
    public static boolean controlsInverted = true;
    private Vector actors;
    private boolean autoAdvance;
    /** When set, the next path step is remembered in prevX/prevY. */
    private boolean firstPathPass;
    /** When set, the path finder skips the remembered cell once. */
    private boolean avoidPrevious;
    /** Path-finder remembered cell X. */
    private byte prevX;
    /** Path-finder remembered cell Y. */
    private byte prevY;
    /** Which text the text box shows (0 or 1). */
    private byte dialogStep;
    private byte dialogCount;
    /** Set once a level has been torn down. */
    private boolean exitPending;
    /** Dialogue entries loaded for the current stage. */
    private Object[] cache;
    private int bounce;
    public byte currentPlan;
    /** Loading delay, set to 150 on each screen change. */
    public static int delayFrames;

    /**
     * Builds the paths in all four directions from the actor's cell and
     * marks them on the board's highlights.
     */
    private void buildDirectionPaths(Actor actor) {
        byte col = (byte) actor.column;
        byte row = (byte) actor.row;
        byte moveLimit = actor.spare;
        // clear hint map
        for (int x = 0; x < board.mapWidth; x++) {
            for (int y = 0; y < board.mapHeight; y++) {
                board.highlights[x][y] = 0;
            }
        }
        directionPaths = new byte[4][][];
        directionPaths[0] = buildPath(col, row, (byte) 0, moveLimit);
        directionPaths[1] = buildPath(col, row, (byte) 1, moveLimit);
        directionPaths[2] = buildPath(col, row, (byte) 2, moveLimit);
        directionPaths[3] = buildPath(col, row, (byte) 3, moveLimit);
    }

    /**
     * Collects the run of free cells in {@code direction} from ({@code col},
     * {@code row}), marking them on the board. Stops at the board edge or
     * the first obstructed cell.
     */
    private byte[][] buildPath(byte col, byte row, byte direction, byte steps) {
        int i;
        int i2;
        int len = (steps == 0) ? 1 : 3;
        byte[][] result = new byte[len][];
        i2 = (steps == 0) ? 0 : 1;
        int i3 = i2;
        if (steps != 0) {
            byte[] neighbor = board.neighborCell(col, row, direction, true);
            col = neighbor[0];
            row = neighbor[1];
        }
        for (i = i3; i < len; i++) {
            byte cx = (i == i3) ? col : result[i - 1][0];
            byte cy = (i == i3) ? row : result[i - 1][1];
            byte[] neighbor = board.neighborCell(cx, cy, direction, true);
            if (neighbor == null) {
                break;
            }
            if (board.isObstructed(neighbor[0], neighbor[1], false, false)) {
                break;
            }
            result[i] = neighbor;
            board.highlights[neighbor[0]][neighbor[1]] = 1;
        }
        return result;
    }

    /**
     * Fills a diamond around the entity and writes the free cells into
     * {@code mapData}.
     */
    private void buildMoveCells(Actor entity, byte moveLimit) {
        mapData = (byte[][]) null;
        mapData = new byte[moveLimit * moveLimit][];
        for (int i = 0; i < board.mapWidth; i++) {
            for (int j = 0; j < board.mapHeight; j++) {
                board.highlights[i][j] = 0;
            }
        }
        cursorX = entity.column;
        cursorY = entity.row;
        mapData = (byte[][]) null;
        mapData = buildRing(entity, moveLimit);
        int sz = moveLimit * moveLimit;
        for (int i = 0; i < sz; i++) {
            byte[] tile = mapData[i];
            if (tile == null || board.isObstructed(tile[0], tile[1], true,
                false)) {
                continue;
            }
            board.highlights[tile[0]][tile[1]] = (byte) 1;
        }
        if (board.highlights[entity.column][entity.row] != (byte) 1) {
            board.highlights[entity.column][entity.row] = (byte) 1;
        }
        hintCells = (byte[][]) null;
        hintCells = buildRing(entity, (byte) (moveLimit + 2));
    }

    /** Lays out the diamond of cells around {@code entity} in a {@code moveLimit} x {@code moveLimit} grid. */
    private byte[][] buildRing(Actor entity, byte moveLimit) {
        byte[][] result;
        byte[][] centerRow = null;
        byte[][] ringRow;
        int ringSize;
        result = new byte[moveLimit * moveLimit][];
        centerRow = buildLine((byte) entity.column, (byte) entity.row,
            moveLimit, true);
        for (int i = 0; i < moveLimit; i++) {
            int idx = (moveLimit / 2) * moveLimit + i;
            if (centerRow[i] != null) {
                result[idx] = new byte[2];
                result[idx][0] = centerRow[i][0];
                result[idx][1] = centerRow[i][1];
            }
        }
        ringSize = 3;
        for (int i = 1; i < moveLimit - 1; i++) {
            int idx2 = (moveLimit / 2) - (ringSize / 2);
            int base = (moveLimit / 2) * moveLimit + i;
            if (result[base] != null) {
                ringRow = buildLine(result[base][0], result[base][1], ringSize,
                    false);
                for (int j = idx2; j < idx2 + ringSize; j++) {
                    int idx3 = j * moveLimit + i;
                    if (ringRow[j - idx2] != null) {
                        result[idx3] = new byte[2];
                        result[idx3][0] = ringRow[j - idx2][0];
                        result[idx3][1] = ringRow[j - idx2][1];
                    }
                }
            }
            if (i >= moveLimit / 2) {
                ringSize -= 2;
            } else {
                ringSize += 2;
            }
        }
        return result;
    }

    /** Collects up to {@code len} cells centered on ({@code col}, {@code row}). */
    private byte[][] buildLine(byte col, byte row, int len, boolean vertical) {
        byte[][] line = new byte[len][];
        byte posA = (byte) (len / 2);
        byte posB = (byte) (len / 2);
        byte posC = (byte) (len / 2);
        line[len / 2] = new byte[]{col, row};
        byte[] cursorA = new byte[]{col, row};
        byte[] cursorB = new byte[]{col, row};
        for (int i = 0; i < posA; i++) {
            posB++;
            posC--;
            if (cursorA != null) {
                byte[] nextA = board.neighborCell(cursorA[0], cursorA[1],
                    vertical ? (byte) 3 : (byte) 1, false);
                if (nextA != null && nextA[2] < 2) {
                    line[posB] = new byte[2];
                    line[posB][0] = nextA[0];
                    line[posB][1] = nextA[1];
                    cursorA[0] = nextA[0];
                    cursorA[1] = nextA[1];
                } else {
                    cursorA = null;
                }
            }
            if (cursorB != null) {
                byte[] nextB = board.neighborCell(cursorB[0], cursorB[1],
                    vertical ? (byte) 2 : (byte) 0, false);
                if (nextB != null && nextB[2] < 2) {
                    line[posC] = new byte[2];
                    line[posC][0] = nextB[0];
                    line[posC][1] = nextB[1];
                    cursorB[0] = nextB[0];
                    cursorB[1] = nextB[1];
                } else {
                    cursorB = null;
                }
            }
        }
        return line;
    }

    private void rebuildMoveCells(Actor actor, byte radius) {
        buildMoveCells(actor, radius);
    }

    /**
     * Greedy Manhattan route generator. Repeatedly calls the next-step
     * finder until the goal cell is reached; returns null when stuck.
     */
    private Vector findRoute(int endIdx, byte radius) {
        Vector result = new Vector();
        Vector pathA = new Vector();
        byte ox = (byte) (radius / 2 + 1);
        byte oy = (byte) (radius / 2 + 1);
        byte endX = (byte) (endIdx % radius + 1);
        byte endY = (byte) (endIdx / radius + 1);
        byte radius2 = (byte) (radius + 2);
        pathA.addElement(hintCells[oy * radius2 + ox]);
        result.addElement(ox + "" + oy);
        byte prevX = ox;
        byte prevY = oy;
        byte[] goal = hintCells[endY * radius2 + endX];
        for (;;) {
            byte[] step = nextStep(prevX, prevY, endX, endY, radius2, result);
            if (step == null) {
                return null;
            }
            pathA.addElement(new byte[]{step[0], step[1]});
            result.addElement(step[2] + "" + step[3]);
            prevX = step[2];
            prevY = step[3];
            if (step[0] == goal[0]) {
                if (step[1] == goal[1]) {
                    break;
                }
            }
        }
        pathA.removeElementAt(0);
        return pathA;
    }

    /** Scores the four neighbors and returns the best move. */
    private byte[] nextStep(byte curX, byte curY, byte endX, byte endY,
        byte radius, Vector path) {
        byte[][] neighbors = new byte[4][];
        int[] score = new int[4];
        byte[][] best = new byte[4][];
        // Step 1. Evaluate the four neighbors.
        int i = 0;
        while (i < 4) {
            neighbors[i] = neighborCell(curX, curY, (byte) i, radius);
            if (neighbors[i] == null) {
                score[i] = radius + radius;
            } else {
                byte nx = neighbors[i][0];
                byte ny = neighbors[i][1];
                if (avoidPrevious && nx == prevX && ny == prevY) {
                    avoidPrevious = false;
                    score[i] = radius + radius;
                } else {
                    if (path.contains(nx + "" + ny)) {
                        score[i] = radius + radius;
                    } else {
                        byte[] mapCell = null;
                        try {
                            mapCell = hintCells[ny * radius + nx];
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        if (mapCell == null) {
                            score[i] = radius + radius;
                        } else if (board.isObstructed(mapCell[0], mapCell[1],
                            false, false)) {
                            score[i] = radius + radius;
                        } else {
                            best[i] = new byte[4];
                            best[i][0] = mapCell[0];
                            best[i][1] = mapCell[1];
                            best[i][2] = nx;
                            best[i][3] = ny;
                            score[i] = estimateCost(nx, ny, endX, endY, curX,
                                curY);
                        }
                    }
                }
            }
            i++;
        }
        // Step 2. Pick the smallest score.
        int minScore = score[0];
        int bestIdx = 0;
        for (i = 0; i < 4; i++) {
            if (score[i] < minScore) {
                bestIdx = i;
                minScore = score[i];
            }
        }
        if (firstPathPass) {
            prevX = (byte) neighbors[bestIdx][0];
            prevY = (byte) neighbors[bestIdx][1];
            firstPathPass = false;
        }
        return best[bestIdx];
    }

    /**
     * Manhattan distance to the goal, plus one when the current cell is in
     * line with the goal and the step moves further away from it.
     */
    private static int estimateCost(byte nx, byte ny, byte endX, byte endY,
        byte curX, byte curY) {
        int dist = Math.abs((int) endX - (int) nx)
            + Math.abs((int) endY - (int) ny);
        if (curX == endX) {
            if (curY > endY && ny > curY) {
                dist++;
            } else if (curY < endY && ny < curY) {
                dist++;
            }
        } else if (curY == endY) {
            if (curX > endX && nx > curX) {
                dist++;
            } else if (curX < endX && nx < curX) {
                dist++;
            }
        }
        return dist;
    }

    /** Returns the pair of directions used for {@code dir}. */
    private static byte[] oppositeDirections(byte dir) {
        byte[] r = new byte[2];
        switch (dir) {
            case 0:
            case 1:
                r[0] = 2;
                r[1] = 3;
                break;
            case 2:
            case 3:
                r[0] = 0;
                r[1] = 3;
                break;
        }
        return r;
    }

    /** One-step neighbor cell; {@code null} if off the grid. {@code size} = grid width. */
    private static byte[] neighborCell(byte col, byte row, byte dir, byte size) {
        switch (dir) {
            case 0:
                if (row > 0) {
                    return new byte[]{col, (byte) (row - 1)};
                }
                break;
            case 1:
                if (row < (size * size) - size) {
                    return new byte[]{col, (byte) (row + 1)};
                }
                break;
            case 2:
                if (col % size > 0) {
                    return new byte[]{(byte) (col - 1), row};
                }
                break;
            case 3:
                if (col % size < size - 1) {
                    return new byte[]{(byte) (col + 1), row};
                }
                break;
        }
        return null;
    }

    /** Switches to the loading screen, which then loads {@code state}. */
    private void enterScreen(byte state) throws Exception {
        if (music != null) {
            music.stopTrack(0);
        }
        screenState = 1;
        pendingScreen = state;
        bgImage = null;
        delayFrames = 150;
    }

    /** Does the loading work for {@code pendingScreen}. */
    private void loadScreen() throws Exception {
        switch (pendingScreen) {
            case 0:
            case 6:
                String record = loadRecord("rms", "record");
                continueEnabled = (record != null) && record.equals("0");
                String sound = loadRecord("sound", "close");
                MidiPlayer.muted = (sound != null) && sound.equals("1");
                String vibra = loadRecord("vibra", "close");
                if (vibra != null) {
                    vibra.equals("1");
                }
                String ctrl = loadRecord("ctrl", "value");
                controlsInverted = (ctrl == null) || !ctrl.equals("1");
                loadImages();
                bgImage = Image.createImage("/res/cover.png");
                break;
            case 2:
                if (directGraphics != null) {
                    loadLevel(false);
                    saveProgress();
                }
                break;
            case 4:
                if (directGraphics != null) {
                    loadProgress();
                    loadLevel(true);
                }
                break;
            case 5:
                bgImage = Image.createImage("/res/cover.png");
                break;
        }
        repaint();
        serviceRepaints();
        updateStage();
    }

    /** Enters the story script. */
    private void startGame2() {
        screenState = 2;
        subState = 4;
        startFadeIn();
        autoAdvance2 = true;
        music.play(0, -1);
        try {
            runScript();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the dialogue for {@code stageLevel} into the working list,
     * ending it with the "-111" marker.
     */
    private void buildMenu(byte stageLevel) {
        if (actors == null) {
            actors = new Vector();
        } else {
            actors.removeAllElements();
        }
        loadDialogue(stageLevel);
        int len = cache.length;
        for (int i = 0; i < len; i++) {
            actors.addElement(cache[i]);
        }
        actors.addElement("-111");
        currentStage = stageLevel;
        currentStage = (byte) (currentStage + 1);
    }

    /** Unloads the board, resets the menu cursor and loads screen 5. */
    private void restartLevel2() throws Exception {
        board.unload();
        logMemory();
        menuCursor = 0;
        enterScreen((byte) 5);
    }

    private void showOptions() {
        subState = 13;
        setFading(true);
    }

    private void showResults() {
        screenState = 5;
        setFading(true);
    }

    /** Opens the text-box screen. */
    private void openMenu(byte stageLevel) {
        dialogStep = 0;
        dialogCount = stageLevel;
        buildMenuList();
        screenState = 12;
        setFading(true);
    }

    /** Builds the text box for the current {@code dialogStep}. */
    private void buildMenuList() {
        String[] text = null;
        switch (dialogStep) {
            case 0:
                text = GameStrings.storyHuanmi;
                break;
            case 1:
                text = GameStrings.thanksMessages;
                break;
        }
        int lineH = Game.font.getHeight();
        menuBox = new TextBox(text, 10, 10, Game.screenWidth - 30, lineH,
                (Game.screenHeight - 10) / lineH, Game.font);
        menuBox.init();
        menuBox.start();
    }

    private void showPause() {
        screenState = 6;
        bounce = 20;
        setFading(true);
    }

    private void beginLevel() throws Exception {
        logMemory();
        currentPlan = 0;
        enterScreen((byte) 2);
    }

    /** Teardown when a level ends; sets the exit flag. */
    private void finishLevel() {
        actors.removeAllElements();
        autoAdvance2 = false;
        switch (currentStage - 1) {
            case 0:
            case 1:
            case 3:
                showOptions();
                break;
            case 10:
                openMenu((byte) 2);
                break;
            default:
                startNewGame();
                break;
        }
        if (music != null) {
            music.realizePlayer(0);
            music.stopTrack(0);
        }
        if (music != null) {
            music.release();
            music = null;
        }
        cache = null;
        actors = null;
        exitPending = true;
    }

    /** Moves on to the next plan, or opens the text-box screen after the last one. */
    private void advanceRetry() throws Exception {
        if (currentPlan >= 8) {
            openMenu((byte) 2);
        } else {
            currentPlan = (byte) (currentPlan + 1);
            enterScreen((byte) 2);
        }
        exitPending = false;
    }

}
