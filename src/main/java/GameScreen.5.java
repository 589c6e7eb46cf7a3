import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScreen: main game canvas.
 * <p>
 * Runs the game loop, steps the level script, draws the stage overlays
 * (turn banners, messages, dialogue) and loads levels.
 */
public final class GameScreen extends Canvas implements Runnable {
    /** Current screen state */
    public static byte gameState;

    /** Sub-state within the current screen state */
    public static byte gameState2;

    public static boolean isMapLoaded;

    /** When set, finishing a dialogue continues the level script */
    public static boolean autoAdvance;

    public static byte workStage;

    public byte workBase;

    /** Countdown used by the waiting script commands */
    private byte waitTicks;

    /** Camera pan: current and target positions */
    private int fromX;
    private int fromY;
    private int cursorX2;
    private int cursorY2;

    /** Camera pan step per frame */
    private byte screenTimer;
    private byte screenTarget;

    /** Text shown by the message command */
    private String panelText;

    public AnimatedSprite cellSprite;

    public static Image laptopImage;
    public static Image statusBar;
    public AnimatedSprite openSprite;

    /** Turn banner images */
    public Image playerTurnImage;
    public Image enemyTurnImage;

    /** Icon sprite sheet drawn per unit type */
    public AnimatedSprite statSprite;
    public static AnimatedSprite patternSprite;
    public Image statBarImage;
    public int posY;
    public Animation actorSprite;
    public Animation iceSprite;
    public Animation flameSprite;
    public Animation dialogSprite;
    public Image nodeImage;

    /** Current Interaction Cursor */
    public int cursorX;
    public int cursorY;

    public static DirectGraphics gfx;

    /** State flags */
    public boolean redrawAll;
    public boolean animating;

    public TileMap map;
    public Actor selectedUnit;
    public Actor hoveredUnit;
    MidiPlayer music;

    /** Text boxes for story pages and dialogue */
    TextBox menuBox;
    TextBox textBox;

    private byte gTick;
    public byte colIndex;
    public byte cursorMode;
    private byte tickCounter;

    /** Queue of pending script commands and their arguments */
    private Vector deck;
    private Actor actor;
    private boolean pendingFlag;
    private byte currentCommand;
    private boolean scriptBusy;
    byte[] loadedData;
    private byte commandTicks;
    private int bannerOffset;

    /** Dialogue state */
    private byte lineIndex;
    private byte lineCount;
    private String[] dialogLines;
    private boolean dialogActive;
    boolean lineFinished;
    byte labelLength;
    byte speakerId;
    boolean hasSpeaker;

    /** Flag to track if game loop is running */
    private boolean running;
    private byte frameDelay;
    private boolean resourcesLoaded;
    public byte currentStage;

    /** Map resource index for each level */
    private static final byte[] mapTypes = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    /** Music track index for each level */
    private static final byte[] musicType = {0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2};
    /** Map binary resource index for each level */
    private static final byte[] mapType = {0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2};

    private static byte drawY;

    public static byte tileSize = 12;

    public static byte fontHeight = (byte) Game.font.getHeight();

    /** Characters per text line */
    public static byte lineWidth;

    /**
     * Runs the next command of the level script.
     * <p>
     * Takes the command id from the queue, consumes its arguments and
     * performs it (unit selection, movement, camera pans, dialogue, battles).
     *
     * @throws Exception if parsing fails.
     */
    private void nextCommand() throws Exception {
        if (map.scrolling) {
            return;
        }
        if (deck.size() <= 0) {
            return;
        }
        if (scriptBusy) {
            return;
        }

        scriptBusy = true;
        gameState2 = 4;
        byte command = Byte.parseByte((String) deck.elementAt(0));
        currentCommand = command;
        deck.removeElementAt(0);

        switch (command) {
            case -111:
                runEndCommand();
                scriptBusy = false;
                return;
            case -110: {
                byte[] enemies = (byte[]) deck.elementAt(0);
                selectedUnit.placed = false;

                for (int i2 = 0; i2 < enemies.length; i2++) {
                    Actor tmp = this.map.findSpriteByType(enemies[i2]);
                    if (i2 == 0) {
                        selectedUnit = tmp;
                    }

                    tmp.startSkill((byte) 15);
                }

                deck.removeElementAt(0);
                resetTarget();

                break;
            }
            case -109: {
                byte[] ids = (byte[]) deck.elementAt(0);
                deck.removeElementAt(0);
                byte[] facings = (byte[]) deck.elementAt(0);

                for (int n = 0; n < ids.length; n++) {
                    Actor unit = this.map.findSpriteByType(ids[n]);
                    unit.facing = facings[n];
                    if (unit.type == -9) {
                        switch (facings[n]) {
                            case 1:
                                unit.frameIndex = 0;
                                break;
                            case 2:
                                unit.frameIndex = 6;
                                break;
                            case 3:
                                unit.frameIndex = 7;
                                break;
                            default:
                                break;
                        }
                    }
                }

                deck.removeElementAt(0);
                if (selectedUnit != null) {
                    selectedUnit.placed = false;
                }

                try {
                    byte uid = Byte.parseByte((String) deck.elementAt(0));
                    selectedUnit = this.map.findSpriteByType(uid);
                    selectedUnit.place(false);
                } catch (Exception e) {
                    selectedUnit = null;
                }

                deck.removeElementAt(0);
                resetTarget();

                break;
            }
            case -108: {
                String[] lines = (String[]) deck.elementAt(0);
                deck.removeElementAt(0);
                showLines(lines);

                break;
            }
            case -107:
            case -103: {
                byte[] ids = (byte[]) deck.elementAt(0);
                deck.removeElementAt(0);

                byte[][] moveArea2 = (byte[][]) null;
                if (command == -107) {
                    moveArea2 = (byte[][]) deck.elementAt(0);
                    deck.removeElementAt(0);
                }

                for (int n = 0; n < ids.length; n++) {
                    Actor activeTmp = this.map.findSpriteByType(ids[n]);
                    if (command == -107) {
                        activeTmp.moveTo(moveArea2[n][0], moveArea2[n][1]);
                    } else {
                        activeTmp.displayActor();
                    }
                }

                try {
                    byte uid = Byte.parseByte((String) deck.elementAt(0));
                    selectedUnit = this.map.findSpriteByType(uid);
                    selectedUnit.place(true);
                } catch (Exception e) {
                    selectedUnit = null;
                }

                deck.removeElementAt(0);

                break;
            }
            case -106: // text message to show on the panel
                resetTarget();
                this.panelText = (String) deck.elementAt(0);

                deck.removeElementAt(0);

                break;
            case -105: { // camera pan between two cells
                byte[] moveArea = (byte[]) deck.elementAt(0);
                fromX = moveArea[0] * map.tileWidth;
                if ((moveArea[1] % 2) != 0) {
                    fromX += map.tileWidth / 2;
                }
                fromY = moveArea[1] * map.tileHeight / 2;

                cursorX2 = moveArea[2] * map.tileWidth;
                if ((moveArea[3] % 2) != 0) {
                    cursorX2 += map.tileWidth / 2;
                }

                cursorY2 = moveArea[3] * map.tileHeight / 2;

                screenTimer = (byte) ((moveArea[0] == moveArea[2]) ? 0 : ((moveArea[0] > moveArea[2]) ? 4 : -4));
                screenTarget = (byte) ((moveArea[1] == moveArea[3]) ? 0 : ((moveArea[1] > moveArea[3]) ? 4 : -4));

                deck.removeElementAt(0);

                break;
            }
            case -104:
                waitTicks = Byte.parseByte((String) deck.elementAt(0));
                deck.removeElementAt(0);

                break;
            case -102:
                this.map.findSpriteByType((byte) -9).frameIndex = 2;
                this.tickCounter = 0;

                break;
            case -101:
                this.map.findSpriteByType((byte) -9).frameIndex = 4;
                this.tickCounter = 0;

                break;
            case -100:
                this.map.findSpriteByType((byte) -9).frameIndex = 1;

                break;
            case -99:
                this.map.findSpriteByType((byte) -9).frameIndex = 0;

                break;
            case -98: {
                Actor sp4 = null;
                byte[] sp19 = (byte[]) deck.elementAt(0);
                loadedData = sp19;

                deck.removeElementAt(0);

                for (int n = 0; n < sp19.length; n++) {
                    (sp4 = this.map.findSpriteByType(sp19[n])).selectCell();
                }

                if (selectedUnit != null) {
                    selectedUnit.placed = false;
                }

                selectedUnit = sp4;
                selectedUnit.place(true);
                this.waitTicks = 20;

                break;
            }
            case -97: {
                Actor sp3 = null;
                byte[] sp18 = (byte[]) deck.elementAt(0);
                loadedData = sp18;

                deck.removeElementAt(0);

                for (int n = 0; n < sp18.length; n++) {
                    (sp3 = this.map.findSpriteByType(sp18[n])).isDamaged = true;
                }

                if (selectedUnit != null) {
                    selectedUnit.placed = false;
                }

                selectedUnit = sp3;
                selectedUnit.place(true);
                this.waitTicks = 13;

                break;
            }
            case -2:
            case 6:
            case 7: {
                byte[] initPos = (byte[]) deck.elementAt(0);
                this.rebuildMoveCells(selectedUnit, (byte) 9);

                this.cursorX = initPos[0];
                this.cursorY = initPos[1];
                resetTarget();
                deck.removeElementAt(0);

                break;
            }
            case 0:
            case 4: {
                byte uid6 = Byte.parseByte((String) deck.elementAt(0));
                selectedUnit.placed = false;
                selectedUnit = this.map.findSpriteByType(uid6);
                selectedUnit.place(false);
                resetTarget();
                drawY = 14;
                deck.removeElementAt(0);

                break;
            }
            case 2: {
                Object movePath = null;
                byte turnCount = Byte.parseByte((String) deck.elementAt(0));
                deck.removeElementAt(0);

                boolean active = false;
                Actor f = null;
                int tmpMv = 0;

                for (int n = 0; n < turnCount; n++) {
                    byte uid7 = Byte.parseByte((String) deck.elementAt(0));

                    deck.removeElementAt(0);
                    byte[] move = (byte[]) deck.elementAt(0);
                    f = this.map.findSpriteByType(uid7);

                    resetTarget();
                    if (move[2] == 1) {
                        active = true;
                        selectedUnit = f;
                        f.place(false);
                    } else {
                        f.placed = false;
                    }

                    byte[][] curPath = getReachable(f, move[0], move[1]);

                    f.setPath(curPath);

                    deck.removeElementAt(0);
                }

                if (!active) {
                    selectedUnit = f;
                }

                hoveredUnit = null;

                break;
            }
            case 8: {
                byte[] attackers = (byte[]) deck.elementAt(0);
                deck.removeElementAt(0);
                byte[] targets = (byte[]) deck.elementAt(0);

                for (int n = 0; n < attackers.length; n++) {
                    Actor attacker = this.map.findSpriteByType(attackers[n]);
                    Actor target = null;
                    if (targets != null) {
                        target = this.map.findSpriteByType(targets[n]);
                    }

                    if (n == 0) {
                        if (selectedUnit != null) {
                            selectedUnit.placed = false;
                        }
                        selectedUnit = attacker;
                        selectedUnit.place(false);
                        this.actor = target;
                    }

                    attacker.startAttack(false, target, 20);
                    if (target != null) {
                        attacker.facing = TileMap.getDirection((byte) attacker.col, (byte) attacker.row, (byte) target.col, (byte) target.row);
                    }
                }

                resetTarget();
                deck.removeElementAt(0);

                break;
            }
            case 14: {
                startFadeIn();
                setFading(true);

                byte uid6 = Byte.parseByte((String) deck.elementAt(0));
                deck.removeElementAt(0);

                selectedUnit.placed = false;
                selectedUnit = this.map.findSpriteByType(uid6);

                byte targetId = Byte.parseByte((String) deck.elementAt(0));
                this.actor = this.map.findSpriteByType(targetId);
                this.actor.place(false);

                selectedUnit.startPause();

                startAction(selectedUnit.petId);
                resetTarget();
                deck.removeElementAt(0);

                break;
            }
            case 15: {
                startFadeIn();
                setFading(true);

                byte uid6 = Byte.parseByte((String) deck.elementAt(0));
                selectedUnit.placed = false;
                selectedUnit = this.map.findSpriteByType(uid6);
                selectedUnit.place(false);

                this.animating = true;
                this.colIndex = 1;

                deck.removeElementAt(0);

                break;
            }
            case 16: {
                byte uid6 = Byte.parseByte((String) deck.elementAt(0));
                selectedUnit.placed = false;
                selectedUnit = this.map.findSpriteByType(uid6);
                selectedUnit.place(false);
                selectedUnit.startExit();
                deck.removeElementAt(0);

                break;
            }
            case 17:
            case 18:
                resetTarget();
                startStage(currentCommand);

                break;
            default:
                break;
        }

        scriptBusy = false;
        currentCommand = command;
        commandTicks = 0;
    }

    /** Starts the turn banner for the given command (17 or 18). */
    private void startStage(byte workBase) {
        gTick = 0;
        gameState2 = 4;
        bannerOffset = 20;
        tickCounter = 0;
        this.workBase = workBase;
        commandTicks = 0;
        map.setViewport(0, 0, 240, 320);

        hoveredUnit = null;
    }

    /**
     * Renders the overlay of the running script command and advances the
     * script once the command has finished.
     *
     * @param graphics The graphics context.
     * @throws Exception if rendering fails.
     */
    private void drawStage(Graphics graphics) throws Exception {
        drawBackground(graphics, 15, true);

        switch (currentCommand) {
            case -110:
                if (!this.map.scrolling && !this.selectedUnit.casting) {
                    nextCommand();
                }
                break;
            case -109:
                this.hoveredUnit = null;
                if (!this.map.scrolling) {
                    nextCommand();
                }
                break;
            case -107:
                if (!this.selectedUnit.removed) {
                    nextCommand();
                }
                break;
            case -106:
                drawMessage(graphics, panelText);
                break;
            case -105: // camera pan
                if (fromX != cursorX2) {
                    map.scrollX += screenTimer;
                    fromX -= screenTimer;
                }

                if (fromY != cursorY2) {
                    map.scrollY += screenTarget;
                    fromY -= screenTarget;
                }

                if (fromX == cursorX2 && fromY == cursorY2) {
                    nextCommand();
                }
                break;
            case -98:
                if (waitTicks-- <= 0) {
                    for (int i = 0; i < loadedData.length; i++) {
                        this.map.findSpriteByType(loadedData[i]).resetState();
                    }
                }
                // falls through
            case -104:
                if (waitTicks-- <= 0) {
                    nextCommand();
                }
                break;
            case -103:
                if (selectedUnit.removed) {
                    nextCommand();
                }
                break;
            case -102:
                if (tickCounter++ >= 20) {
                    this.map.findSpriteByType((byte) -9).frameIndex = 1;
                    tickCounter = 0;
                    nextCommand();
                }
                break;
            case -101:
                if (tickCounter++ >= 20) {
                    this.map.findSpriteByType((byte) -9).frameIndex = 0;
                    tickCounter = 0;
                    nextCommand();
                }
                break;
            case -100:
            case -99:
                nextCommand();
                break;
            case -97:
                if (waitTicks-- <= 0) {
                    for (int i = 0; i < loadedData.length; i++) {
                        this.map.findSpriteByType(loadedData[i]).isDamaged = false;
                    }
                    nextCommand();
                }
                break;
            case -2:
                revealScreen();
                cursorMode = 1;
                break;
            case 2:
                hoveredUnit = null;
                if (!selectedUnit.hasPath) {
                    nextCommand();
                }
                break;
            case 6:
                revealScreen();
                cursorMode = 0;
                break;
            case 7:
                revealScreen();
                cursorMode = 0;
                break;
            case 8:
                if (this.actor != null) {
                    if (!selectedUnit.attackPending && !actor.hitAnimating) {
                        nextCommand();
                    }
                    break;
                }
                if (!selectedUnit.attackPending) {
                    nextCommand();
                }
                break;
            case 14:
                if (this.map.scrolling) {
                    return;
                }

                this.map.obscured = true;
                this.redrawAll = true;

                if (fadeRect(graphics, 0, 40, 240, 240)) {
                    this.redrawAll = true;
                    this.map.paint(graphics, gfx);

                    if (updateAction(graphics, actor)) {
                        this.map.obscured = false;
                        this.redrawAll = false;

                        selectedUnit.resumeState();

                        nextCommand();
                    }
                    break;
                }

                this.map.paint(graphics, gfx);
                this.map.obscured = false;
                break;
            case 15:
                this.map.obscured = true;
                this.redrawAll = true;

                if (fadeRect(graphics, 0, 40, 240, 240)) {
                    if (this.animating) {
                        this.selectedUnit.shootAttack((byte) -50);
                        this.animating = false;
                    }

                    this.redrawAll = true;
                    this.map.paint(graphics, gfx);

                    if (checkCommand(selectedUnit)) {
                        nextCommand();
                        this.map.obscured = false;
                        this.redrawAll = false;
                    }
                    break;
                }

                this.map.paint(graphics, gfx);
                this.map.obscured = false;
                break;
            case 16:
                if (this.commandTicks >= 15) {
                    if (selectedUnit.finished) {
                        selectedUnit.remove(true);
                        nextCommand();
                    }
                    break;
                }

                this.commandTicks++;
                break;
            default:
                break;
        }

        commandTicks++;
    }

    /**
     * Draws the turn banner sliding in and holds it for a while.
     *
     * @param graphics Graphics
     * @param type     17 for the player's turn, otherwise the enemy's
     * @return true when the banner has been shown long enough
     */
    private boolean drawIntro(Graphics graphics, byte type) {
        Image img = (type == 17) ? playerTurnImage : enemyTurnImage;
        graphics.drawImage(img, 0 + (240 - playerTurnImage.getWidth()) / 2, 123 + (30 - playerTurnImage.getHeight()) / 2 - this.bannerOffset, 0);

        drawTextBox(graphics, (type == 17) ? GameStrings.yourTurnLabel : GameStrings.enemyTurnLabel, 0, 160 - fontHeight + this.bannerOffset, (byte) 2, new int[]{16777215, 0});

        if (this.bannerOffset > 0) {
            bannerOffset -= 9;
        } else {
            if (tickCounter >= 10) {
                return true;
            }

            tickCounter++;
            bannerOffset = 0;
        }

        return false;
    }

    /**
     * Draws a message near the bottom of the screen.
     *
     * @param graphics Graphics
     */
    private void drawMessage(Graphics graphics, String message) {
        int x = (240 - lineWidth * tileSize) / 2;
        int y = 320 - ((message.length() / lineWidth + 1) * fontHeight) + 10;

        graphics.setColor(16776960);
        drawWrappedText(graphics, message, x, y + 5, lineWidth, 16776960);
    }

    /**
     * Key handler for dialogue: advances to the next line when the current
     * one is finished, and ends the dialogue after the last line.
     *
     * @param keyCode    Key code.
     * @param gameAction Game action of the key.
     * @throws Exception if handling fails.
     */
    private void onKey(int keyCode, int gameAction) throws Exception {
        if ((gameAction == 8 || keyCode == 7) && lineFinished) {
            if (lineIndex < lineCount - 1) {
                lineIndex++;
                showNextLine();
            } else {
                dialogActive = false;
                if (autoAdvance) {
                    nextCommand();
                } else {
                    endDialog();
                }
            }
        }

        if (textBox != null) textBox.handleKey(keyCode);
    }

    /**
     * Draws the speaker's icon and the dialogue text box.
     *
     * @param graphics Graphics
     */
    private void drawDialog(Graphics graphics) {
        if (map.scrolling) return;

        int iH = (fontHeight * 2) + 15;

        drawTile(graphics, (240 - labelLength / 2 * tileSize) / 2, 320 - iH - 60, speakerId);

        if (textBox != null) {
            textBox.draw(graphics);
            lineFinished = textBox.isFinished();
        }
    }

    /**
     * Starts a dialogue with the given lines.
     */
    private void showLines(String[] dialogLines) {
        hoveredUnit = null;

        gameState2 = 3;
        lineIndex = 0;
        this.dialogLines = dialogLines;
        lineFinished = false;
        lineCount = (byte) (this.dialogLines.length);

        dialogActive = true;
        hasSpeaker = true;

        showNextLine();
    }

    /**
     * Shows the current dialogue line.
     * <p>
     * Lines in the form "CharID:Text" select the speaking unit and open a
     * text box with the text.
     */
    private void showNextLine() {
        try {
            hasSpeaker = dialogLines[lineIndex].indexOf(":") != -1;

            if (hasSpeaker) {
                hasSpeaker = false;
                String charId = dialogLines[lineIndex];
                speakerId = Byte.parseByte(charId.substring(0, charId.indexOf(":")));

                if (selectedUnit != null) selectedUnit.placed = false;

                selectedUnit = this.map.findSpriteByType(speakerId);
                selectedUnit.place(false);

                dialogLines[lineIndex] = dialogLines[lineIndex].substring(dialogLines[lineIndex].indexOf(":") + 1);
                String log = dialogLines[lineIndex];
                textBox = new TextBox(log, 10, 320 - fontHeight * 2 - 25, 220, fontHeight, 2, Game.font);
                textBox.setStyle((byte) 0, 16777215, 0, 0);

                if (textBox.lineCount > 1) {
                    lineFinished = false;
                }
            }
        } catch (Exception e) {
            System.out.println(dialogLines[lineIndex]);
            e.printStackTrace();
        }
    }

    /**
     * Draws the icon for a unit type at the specified position.
     *
     * @param graphics Graphics
     * @param x, y Position
     * @param id Unit type ID
     */
    private void drawTile(Graphics graphics, int x, int y, int id) {
        switch (id) {
            case -23:
            case -18:
            case -17:
            case -12:
                statSprite.drawCell(graphics, x, y, 1, 5);
                return;
            case -22:
                statSprite.drawCell(graphics, x, y, 1, 2);
                return;
            case -21:
            case -20:
                return;
            case -19:
                statSprite.drawCell(graphics, x, y, 2, 1);
                return;
            case -16:
            case -15:
            case -13:
            case -11:
            case -10:
                statSprite.drawCell(graphics, x, y, 2, 2);
                return;
            case -14:
                statSprite.drawCell(graphics, x, y, 2, 5);
                return;
            case -9:
                statSprite.drawCell(graphics, x, y, 1, 1);
                return;
            case -8:
                statSprite.drawCell(graphics, x, y, 2, 3);
                return;
            case -7:
                statSprite.drawCell(graphics, x, y, 2, 4);
                return;
            case -6:
                statSprite.drawCell(graphics, x, y, 1, 4);
                return;
            case -5:
                statSprite.drawCell(graphics, x, y, 1, 3);
                return;
            default:
                statSprite.drawCell(graphics, x, y, 1, 1);
                return;
        }
    }

    /**
     * Main game loop.
     */
    public final void run() {
        while (running) {
            synchronized (this) {
                try {
                    Game.ticks++;

                    this.repaint();

                    switch (gameState) {
                        case 1:
                            prepareStage();
                            break;
                        default:
                            break;
                    }

                    Thread.sleep(frameDelay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startGame() {
        gameState = 2;
        gameState2 = 14;
        setFading(false);
    }

    private void restartLevel() {
        resourcesLoaded = false;

        showCredits();

        setFading(false);
    }

    /**
     * Shows the story pages of the current stage, or starts the game
     * directly when the stage has none.
     */
    private void showCredits() {
        String[] info = null;

        switch (currentStage) {
            case 0:
                info = GameStrings.creditsLines;
                break;
            case 3:
                info = GameStrings.storyTiankong;
                break;
            case 6:
                info = GameStrings.storyEnding;
                break;
            case 8:
                info = GameStrings.storyIntro;
                break;
            default:
                resourcesLoaded = true;

                startGame();

                return;
        }

        int lineHeight = Game.font.getHeight();
        menuBox = new TextBox(info, 10, 10, Game.screenWidth - 30, lineHeight, ((Game.screenHeight - 10) / lineHeight), Game.font);
        menuBox.layout();
        menuBox.show();
        gameState = 4;
    }

    /**
     * Loads the current stage: map, level data, music, and the start camera position.
     *
     * @param recover passed on to the level data loader.
     */
    private void loadLevel(boolean recover) throws Exception {
        scriptBusy = false;

        if (map == null) {
            map = new TileMap(this);
        }

        map.unload();
        map.loadStageImages(currentStage);
        map.loadMap(this, "/res/" + mapTypes[currentStage] + ".mpd");
        map.loadLevel("/res/" + mapTypes[currentStage] + ".bin", mapType[currentStage], recover);

        map.setViewport(0, 0, 240, 320);

        if (music != null) {
            music.releaseAll();
            music = null;
        }

        music = new MidiPlayer(new String[]{"/res/" + (musicType[currentStage] + 1) + ".mid"});
        redrawAll = false;
        map.obscured = false;
        map.noGhosts = false;
        isMapLoaded = false;
        buildMenu(currentStage);

        switch (currentStage) {
            case 0:
                map.centerOn((byte) 6, (byte) 34, true);
                break;
            case 1:
                map.centerOn((byte) 1, (byte) 27, true);
                break;
            case 4:
                map.centerOn((byte) 8, (byte) 26, true);
                break;
            case 5:
                map.centerOn((byte) 7, (byte) 25, true);
                break;
            case 6:
                map.centerOn((byte) 0, (byte) 27, true);
                break;
            default:
                map.centerOn((byte) 2, (byte) 6, true);
                break;
        }

        if (currentStage == 2) {
            ((Actor) map.actors.elementAt(0)).facing = 1;
        }
    }
}
