/*
 * Runs a turn-based tactics game on a MIDP Canvas. The Runnable loop in run() ticks, repaints and
 * performs pending loads. paint() and keyPressed() dispatch on the static screenState, and on the
 * battle screen also on subState and turnState. Screens that need resources go through
 * enterScreen, which shows the loading splash until run() calls loadScreen and finishLoading picks
 * the next screen. Each stage is loaded by loadLevel, then a script queue built from loadDialogue
 * is consumed by nextCommand and advanced frame by frame in drawScriptCommand until the -111
 * marker; battles then alternate ally and enemy turns over the shared board, using moveCells,
 * hintCells and a greedy route search. Fades, message boxes and banners are frame-counted
 * animations whose flags and counters live in shared fields read by both painting and key
 * handling.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Many fields are static so the static helpers fadeRect, drawOutlinedText, drawFrame and
 * drawNumber can read the same state as the instance methods.
 */
public final class GameScreen extends Canvas implements Runnable
{
   /**
    * Values used by paint and keyPressed: -2 first frame, -1 sound prompt, 0 logo, 1 loading
    * splash, 2 battle, 3 main menu, 4 story pages, 5 defeat, 6 victory, 7 exit confirm, 8 help,
    * settings or credits pages, 9 continue prompt, 11 and 13 lead to the main menu, 12 ending
    * pages, 127 more-games pages.
    */
   public static byte screenState;// Kind of stage
   /**
    * Target handed to enterScreen; loadScreen does the loading work for it and finishLoading maps
    * it to the next screenState.
    */
   private static byte pendingScreen;
   /**
    * Battle-screen phase read by renderState and keyPressed when screenState is 2: 0 board with
    * fade, 1 free control of activeUnit, 3 dialogue, 4 turns or script, 6 level-up stat climb, 13
    * stage-end fade, 14 stage-start fade.
    */
   public static byte subState;              //Sub kind of stage
   /**
    * Set by pauseGame only for screens 2 and 4; on screen 2 it replaces the battle view with the
    * pause menu and routes keys to handlePauseMenuKey.
    */
   public static boolean paused;
   /**
    * True while the stage script runs; renderState then draws the running command instead of the
    * turn interface, and handleBattleKey only reacts during command -106.
    */
   public static boolean scriptMode;
   /**
    * One past the plan index whose script was last queued; finishLevel subtracts one to decide
    * what follows the script.
    */
   public static byte currentStage;
   /**
    * Step of the turn machine shared by updateState and handleBattleKey: -3 monster targeting, -2
    * trap placement, 0, 1 and 4 the radial menus, 6 move targeting, 7 attack targeting, 8 to 27
    * animations, AI steps and banners.
    */
   public byte turnState;
   /**
    * Frame countdown for script commands -104, -98 and -97; drawScriptCommand decrements it and
    * advances the script when it has run out.
    */
   private byte waitTicks;
   /**
    * Camera pan of command -105 in pixels: panX/panY start at the source cell and step by
    * panStepX/panStepY each frame until they equal panEndX/panEndY, while the board scroll moves
    * by the same step with the opposite sign.
    */
   private int panX;
   private int panY;
   private int panEndX;
   private int panEndY;
   private byte panStepX;
   private byte panStepY;
   /**
    * Text of command -106; drawScriptCommand shows it until FIRE or back advances the script.
    */
   private String panelText;
   public Image highlightImage;
   public AnimatedSprite statusSprite;
   public AnimatedSprite puzzleSprite;
   public static Image cornerImage1;
   public static Image cornerImage2;
   public AnimatedSprite buttonSprite;
   public Image ratTipImage;
   public Image eatTipImage;
   public AnimatedSprite bigIcon;
   public static AnimatedSprite arrowIcon;
   public AnimatedSprite trapSprite;
   public Image choiceImage;
   public Image pointerImage;
   /**
    * Pointer position computed by drawCursor each frame; drawUnitInfo places the hovered unit's
    * name just above it.
    */
   public int centerX;
   public int centerY;
   public Animation lightAnim;
   public Animation magicAnim;
   public Animation fireAnim;
   public Animation diaoAnim;
   public Animation pandaAnim;
   public Animation dcrenAnim;
   public Image dcrenImage;
   /**
    * Board cell under the targeting cursor, in the same column/row coordinates used by occupants,
    * traps and highlights.
    */
   public int cursorX;
   public int cursorY;
   /**
    * Cells around an actor laid out by buildRing as a moveLimit by moveLimit grid holding a
    * diamond, null where no cell exists; indexes into it are what findRoute receives.
    */
   public byte moveCells[][];
   /**
    * Same diamond built two cells wider by buildMoveCells, so findRoute's grid has a one-cell
    * border around moveCells.
    */
   public byte hintCells[][];
   /**
    * Four straight cell lines from the active unit built by buildDirectionPaths and searched in
    * order by findNearestEnemy.
    */
   public byte directionPaths[][][];
   /**
    * Route left by the latest findPath call made through tryMove, canReach or tryAttackFrom;
    * updateState and nextCommand hand it to followPath.
    */
   public Vector foundPath;
   /**
    * turnState to return to when the actions submenu (4) is left with DOWN.
    */
   public byte stateBeforeActions;
   /**
    * This field and the column, row and pos fields below keep the active unit's place from before
    * a move, so menu 1 can undo the move on DOWN.
    */
   public byte facingBeforeMove;
   /**
    * turnState restored by showTurnMenu when back is pressed during targeting.
    */
   public byte stateBeforeTargeting;
   public byte columnBeforeMove;
   public byte rowBeforeMove;
   public int posYBeforeMove;
   public int posXBeforeMove;
   /**
    * Refreshed from the Graphics at the start of every paint; fadeRect and drawFrameBox draw
    * through this shared instance.
    */
   public static DirectGraphics directGraphics;
   /**
    * When true, subState 4 skips its own board.paint because the fade branches of updateState
    * paint the board themselves after the fade layer.
    */
   public boolean redrawAll;
   /**
    * Marks a strike, effect or item queued behind a fade; the handler performs it once, after
    * fadeRect reports the fade complete, and clears the flag.
    */
   public boolean strikePending;
   public TileMap board;
   /**
    * Unit whose turn or scripted action is current; during the ally turn unitIndex walks
    * board.allies to choose it.
    */
   public Actor activeUnit;
   /**
    * Enemy acting during the enemy turn, chosen by advanceToNextEnemy.
    */
   public Actor activeEnemy;
   /**
    * Unit whose info panel drawUnitInfo shows; null hides the panel.
    */
   public Actor hoverUnit;
   /**
    * Box opened by showMessage; drawMessage(Graphics) opens it over a few frames and hides it
    * after nine.
    */
   private boolean messageVisible;
   private String[] messageLines;
   /**
    * Current and total page of the ending screen 12; buildEndingPage fills menuBox for endingPage.
    */
   private byte endingPage;
   private byte endingPageCount;
   /**
    * Owns the stage's MIDI tracks; loadLevel replaces it for each stage and finishLevel releases
    * it and sets it to null.
    */
   MidiPlayer music;

   //Logo
   private Image[] logoFrames;
   /**
    * Display time of each logo frame in paint ticks, indexed like logoFrames; logoIndex and
    * logoTicks step through them.
    */
   private int[] logoDurations;
   private byte logoIndex, logoTicks;
   /**
    * True when the stored record marks a save; it enables menu item 1 and makes item 0 ask on
    * screen 9 before starting over.
    */
   private boolean continueEnabled;
   /**
    * Shared text box for help, credits, story and ending pages; every opener replaces it with a
    * new one.
    */
   TextBox menuBox;
   /**
    * Text box of the current dialogue line, rebuilt by showNextLine.
    */
   TextBox textBox;

   //More games pages
   Image moreGamesImage;
   TextBox moreGamesTitle;
   /**
    * Page index 0 to 3 of the more-games screen and the frame count of its opening flash.
    */
   int moreGamesPage, moreGamesTicks;
   private static String moreGamesNames[] = {"L'AVENTURE D'UN CHIEN", "NULLE PART OU SE CACHER ...", "UN DEFI A VOS NEURONES",
         "appuyez sur la touche CENTRE pour visiter"};
   /**
    * Lets drawFirstFrame paint the background only on its first call.
    */
   boolean introShown = true;

   //Main menu
   private boolean fromPauseMenu;// to know if the page was opened from the pause menu in battle
   private static final String[] mainMenuItems = GameStrings.mainMenuItems;
   /**
    * Cover image behind menus and prompts; enterScreen drops it and loadScreen reloads it for
    * pending screens 0, 5 and 6.
    */
   private Image bgImage;
   private static final String[] subMenuItems = GameStrings.subMenuItems;
   /**
    * menuKind is the page type of screen 8 (1 help, 2 settings, 3 credits); menuCursor is shared
    * by the main menu and the pause menu.
    */
   private byte menuKind, menuCursor;
   /**
    * Picks the key-to-direction layout on targeting screens; saved under ctrl/value as "0" when
    * true and "1" when false.
    */
   public static boolean controlsInverted = true;
   /**
    * Settings page shown on screen 8 kind 2: 0 sound, 1 controls.
    */
   private byte settingsCursor;
   /**
    * Next index into board.allies or board.enemies for the side whose turn it is; startTurn resets
    * it to 0.
    */
   private byte unitIndex;
   /**
    * Milliseconds run() sleeps after each tick.
    */
   private byte frameDelay;
   /**
    * Target of the current attack, effect or death animation.
    */
   private Actor defender;
   /**
    * Set by findPath before its second search so nextStep rejects, once, the first step the first
    * search took.
    */
   private boolean avoidPrevious;
   /**
    * Marks a player attack that plays inside a fade in turnState 8.
    */
   private boolean attackPending;
   private byte idleLimit;
   /**
    * Effect played by drawEffect, taken from the caster's petId in startEffect.
    */
   public byte effectType;
   /**
    * Item type whose end itemEffectDone waits for.
    */
   public byte pendingItemType;
   /**
    * Screen position of the moving effect sprite; effectTargetX/Y below are its target point, and
    * startEffect sets the starting values.
    */
   public int effectX;
   public int effectY;
   public int effectTargetX;
   public int effectTargetY;
   /**
    * True until the effect has hit; drawEffect then switches to the exit motion.
    */
   public boolean effectActive;
   /**
    * Visibility phase and frame count of the blinking prompt on screen 13.
    */
   private boolean blinkPhase;
   private byte blinkTimer;
   /**
    * Shared frame counter for the turn banner and script commands -102 and -101; startTurn,
    * beginBattle and those commands reset it.
    */
   public byte counter;
   private byte fadeStep;
   private byte fadeTarget;
   /**
    * Number of quick presses of 0 counted towards toggling debug mode, with lastKeyTime the time
    * of the last counted press.
    */
   static int clickCount = 0;
   long lastKeyTime;
   /**
    * Pending script entries, each command string followed by its arguments, consumed from index 0.
    */
   private Vector script;
   /**
    * Target chosen by findAction; turnState 19 also removes it as the dead ally.
    */
   private Actor aiTarget;
   /**
    * True until nextStep records the first step chosen by a findPath call in prevX/prevY.
    */
   private boolean firstPathPass;
   /**
    * Set by findAction when the route found ends beside the target, so the mover attacks once its
    * path is done.
    */
   private boolean attackAfterMove;
   /**
    * Script command being run; drawScriptCommand dispatches on it every frame.
    */
   private byte currentCommand;
   private byte commandCount;
   private byte prevX;
   private byte prevY;
   /**
    * Set by finishLevel; subState 13 then draws edge bars, and nextLevel clears it.
    */
   private boolean exitPending;
   /**
    * Entries of the current stage script, filled by loadDialogue and copied into script by
    * queueScript.
    */
   private Object[] scriptEntries;
   /**
    * Set while nextCommand consumes a command; a call made meanwhile returns at once.
    */
   private boolean scriptBusy;
   /**
    * Units given an aura or fire by commands -98 and -97, reset when their wait ends.
    */
   byte effectUnitIds[];
   /**
    * Frame counter for the death states 19 and 20 and script command 16.
    */
   private byte stateTicks;
   /**
    * Slide offset of the turn banner and victory image, starting at 20 and dropping by 9 per
    * frame.
    */
   private int bounce;
   /**
    * Position in and size of the dialogue started by showLines.
    */
   private byte lineIndex;
   private byte lineCount;
   private String dialogLines[];
   private boolean dialogActive;
   /**
    * Copied from textBox.isFinished on every dialogue frame; keys advance the dialogue only when
    * it is set.
    */
   boolean lineFinished;
   /**
    * Dialogue width in half-cells; initLayout derives it from the screen width.
    */
   byte labelLength;
   /**
    * Unit type of the current speaker, parsed from the line prefix and used for the portrait.
    */
   byte speakerId;
   boolean hasSpeaker;
   /**
    * run() keeps looping while this is true.
    */
   private boolean running;
   /**
    * Inset of drawFade's bars; startFade sets it to 40.
    */
   private byte fadeLevel;
   /**
    * Marks that the screen has committed to leaving; on screens 4, 5 and 12 it is checked with
    * skipEnabled to ignore repeat presses while a fade runs.
    */
   private boolean startPending;
   /**
    * Set by fadeRect when a fade completes and cleared by setFading; screens 4, 5 and 12 wait for
    * it before acting on keys.
    */
   private static boolean skipEnabled;
   /**
    * Stage index, 0 up to 8; it indexes the tables below and selects the script, story pages and
    * camera start.
    */
   public byte currentPlan;
   public static int delayFrames;
   /**
    * Per-plan tables indexed by currentPlan: mapTypes names the .mpd and .bin files, musicType
    * plus one names the .mid file, mapType is passed to board.loadLevel.
    */
   private static final byte
         mapTypes[] = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2},
         musicType[] = {0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2},
         mapType[] = {0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2};
   public static Image shadowImage;
   /**
    * Slide-in distance of the radial labels; showTurnMenu sets 24, the script's unit commands set
    * 14, and drawUnitLabels reduces it each frame.
    */
   private static byte labelOffset;
   /**
    * Bob offset 0 to 4 of the hint arrows, advanced by drawChoiceHints.
    */
   private byte hintFrame;
   /**
    * Fade state read by fadeRect: direction (true darkens), whether a fade runs, and the current
    * ARGB fill colour.
    */
   public static boolean fading;
   public static boolean fadeActive;
   public static int fadeColor;
   /**
    * Width unit for text layout; initLayout sets it to 12.
    */
   public static byte cellSize = 12;
   public static byte fontHeight = (byte) Game.font.getHeight();
   /**
    * Characters per line for the panel text of command -106, half of labelLength.
    */
   public static byte lineWidth;
   public static byte visibleRows;
   static Image digitsImage;
   public static AnimatedSprite deadIcon;
   /**
    * Toggled by four quick presses of 0 in keyPressed.
    */
   public static boolean debugMode;
   /**
    * Cursor look in drawCursor: 0 and 3 the selection marker, 1 the trap preview.
    */
   public byte cursorMode;
   /**
    * Vertical bob of the pointer, cycling 0 to 4 in drawCursor.
    */
   private byte bobOffset;
   // The key layout of the handset.
   public static byte currentLayout;
   private byte messageTicks;
   /**
    * Frame count of the status animations 13, 24 and 26, which each last 15 frames.
    */
   private byte animFrame;
   private byte messageOffset;
   /**
    * Set when an enemy dies from its own item effect, so the death step of state 20 continues the
    * enemy turn instead of the ally turn.
    */
   private boolean killedInEnemyTurn;
   public int savedIndex;


    /**
     * Returns null instead of throwing when the image is missing or unreadable; callers must
     * handle the null.
     */
    private static Image loadImageQuietly(String filename)
    {
        Image img = null;
        try
        {
            img = Image.createImage(filename);
        }
        catch (Exception e) {}

        return img;
    }

    /**
     * Opens a page of screen 127: stores the page, restarts the flash, loads /res/mg plus the page
     * number (null if absent) and builds the caption box from the page's name.
     */
    private void showMoreGames(int moreGamesPage)
    {
        this.moreGamesPage = moreGamesPage;
        moreGamesTicks = 0;
        moreGamesImage = loadImageQuietly("/res/mg" + this.moreGamesPage + ".png");
        // The caption box sits in the bottom bar, two font lines plus 10 pixels above the bottom
        // edge.
        moreGamesTitle = new TextBox(moreGamesNames[this.moreGamesPage], 10, Game.screenHeight - fontHeight * 2 - 10, Game.screenWidth - 20, fontHeight, 3, Game.font);
        screenState = 127;
    }

    /**
     * Paints the page image centered above a bottom bar two lines plus 10 pixels tall, with arrows
     * at both edges halfway up the area above the bar; without an image only the bar and arrows
     * are drawn.
     */
    private void drawMoreGames(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int barH = fontHeight * 2 + 10;
        g.setColor(0x003E84);
        g.fillRect(0, Game.screenHeight - barH, Game.screenWidth, barH);

        if (moreGamesImage != null)
        {
            // The shift binds after the subtraction, so x is (screenWidth - imageWidth) / 2 and y
            // is (screenHeight - barH - imageHeight) / 2.
            g.drawImage(moreGamesImage, Game.screenWidth - moreGamesImage.getWidth() >> 1, Game.screenHeight - barH - moreGamesImage.getHeight() >> 1, 0);

            if (moreGamesTitle != null)
                moreGamesTitle.draw(g);

            // flash the picture black and white for the first frames
            if (moreGamesTicks < 3)
            {
                // Tick 0 covers the image in black, tick 1 in white, tick 2 in black; from tick 3
                // the image stays visible.
                if ((moreGamesTicks & 1) == 0)
                    g.setColor(0x000000);
                else
                    g.setColor(0xFFFFFF);

                g.fillRect(Game.screenWidth - moreGamesImage.getWidth() >> 1, Game.screenHeight - barH - moreGamesImage.getHeight() >> 1, moreGamesImage.getWidth(), moreGamesImage.getHeight());
                moreGamesTicks++;
            }
        }

        arrowIcon.draw(g, 222, Game.screenHeight - barH - 18 >> 1, 1, 4);
        arrowIcon.draw(g, 0, Game.screenHeight - barH - 18 >> 1, 1, 1);
        drawChoiceHints(g, null, "");
    }

    /**
     * Sets timing and text defaults, switches to full screen and lays out text, then loads the
     * logo, whose failure is only printed, and the loading animation, whose failure propagates.
     */
    public GameScreen() throws Exception
    {
        attackPending = false;
        idleLimit = 30;
        lastKeyTime = 0L;
        dialogLines = null;
        labelLength = 26;
        speakerId = 0;
        running = true;
        frameDelay = 40;
        setFullScreenMode(true);
        logoIndex = 0;
        logoTicks = 0;
        initLayout();

        try
        {
            logoFrames = new Image[]{Image.createImage("/res/logo2.png")};
            // Two durations for a one-frame array; paint only reads entries below
            // logoFrames.length.
            logoDurations = new int[]{80, 80};
            screenState = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        dcrenImage = Image.createImage("/res/dcren.png");
        dcrenAnim = new Animation("/res/dcren.dat", dcrenImage);
    }

    /**
     * Example on a 240-pixel-wide screen: 240 / 12 - 1 = 19, so labelLength is 38 and lineWidth
     * 19.
     */
    private void initLayout()
    {
        visibleRows = 3;
        TileMap.useCachedMap = true;
        TileMap.sliceTiles = false;
        cellSize = 12;
        fontHeight = (byte) Game.font.getHeight();
        labelLength = (byte) ((Game.screenWidth / cellSize - 1) * 2);
        lineWidth = (byte) (labelLength / 2);
    }

    /**
     * Runs once per repaint: refreshes the shared DirectGraphics, dispatches on screenState,
     * catches and prints any exception from the screen code, and logs free memory at the end.
     */
    public final void paint(Graphics g)
    {
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(Game.font);

        try
        {
            // render current screen based on game states

            switch (screenState)
            {
                // Background-only frame, painted a single time by drawFirstFrame.
                case -2:
                    drawFirstFrame(g);
                    break;

                case -1: // yes/no prompt

                    g.setColor(0x000000);
                    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

                    // Question one font line above y 160, with yes at the left edge and no
                    // right-aligned to x 237; keyPressed case -1 takes the answer.
                    drawCenteredText(g, GameStrings.soundOnQuestion, 0, 160 - fontHeight, (byte) 2, new int[]{0xFFFFFF, 0x666666});

                    drawOutlinedText(g, GameStrings.yesLabel, 3, Game.screenHeight - fontHeight, 0xFFFFFF, 0x666666);

                    drawOutlinedText(g, GameStrings.noLabel, 237 - Game.font.stringWidth(GameStrings.noLabel), Game.screenHeight - fontHeight, 0xFFFFFF, 0x666666);
                    break;

                case 0: // logo

                    // After the last frame enterScreen(6) starts loading settings and images,
                    // which leads to the sound prompt.
                    if (logoIndex >= logoFrames.length)
                    {
                        // Logo done — clear resources and leave the logo sequence
                        logoFrames = null; // release the array reference
                        enterScreen((byte) 6);
                        return;
                    }

                    // draw current frame, centered vertically and horizontally on a white background
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    int x = (Game.screenWidth - logoFrames[logoIndex].getWidth()) / 2;
                    int y = (Game.screenHeight - logoFrames[logoIndex].getHeight()) / 2;
                    g.drawImage(logoFrames[logoIndex], x, y, 0);


               // With a duration of 80 a frame is drawn 81 times: ticks count 0 to 80 and the
               // index advances on the 81st paint.
               if (logoTicks >= logoDurations[logoIndex])
               {
                   logoIndex++;     // advance to next image
                   logoTicks = 0;   // reset tick counter
               }
               else
               {
                   logoTicks++;     // increment ticks while waiting
               }


               break;

               case 1: // splash screen
                  directGraphics = DirectUtils.getDirectGraphics(g);
                  drawSplash(g);

                  break;

                case 2:
                    renderState(g);
                    break;

                case 3: // main menu
                    drawMainMenu(g);
                    break;

                // Story pages before a stage, in menuBox, with a pause bar while paused.
                case 4:

                    // Paint background
                    g.setColor(0x000000);
                    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

                    if (menuBox != null)
                        menuBox.draw(g);


                    if (paused)
                    {
                        // Draw pause bar
                        g.setColor(0xFFFFFF);
                        int barY = Game.screenHeight - fontHeight >> 1;
                        g.fillRect(0, barY, Game.screenWidth, fontHeight + 4);

                        drawCenteredText(g, GameStrings.pauseLabel, 0, barY + 2, (byte) 2, new int[] {0xFF0000, 0x000000});
                    }

                    // fadeRect keeps returning true once a fade is done; the stage starts only
                    // after FIRE set startPending and started the fade-out.
                    if (fadeRect(g, 0, 0, Game.screenWidth, Game.screenHeight))
                    {
                        if (startPending)
                            startGame();
                    }

                    drawHintButtons(g, "", null);

                    break;

                // Defeat screen, drawn after the fade-out started by showDefeat completes;
                // keyPressed case 5 takes the answer.
                case 5:
                {
                    drawFade(g, 40, true);

                    if (fadeRect(g, 0, 0, Game.screenWidth, Game.screenHeight))
                    {
                        int panelW = 100;// panel width
                        int panelH = 20; //panel height
                        int panelX = 70;
                        int panelY = 100; // Y position of panel

                        // draw image centered in the panel
                        g.drawImage(eatTipImage, panelX + (panelW - eatTipImage.getWidth()) / 2, panelY + (panelH - eatTipImage.getHeight()) / 2, 0);

                        drawCenteredText(g, GameStrings.defeatMessage, 0, 160 - fontHeight, (byte) 2, new int[] {0xFFFFFF, 0x666666});

                        drawCenteredText(g, GameStrings.repeatQuestion, 0, 160, (byte) 2, new int[] {0xFFFFFF, 0x666666});

                        drawChoiceHints(g, "", "");
                    }
                }
                break;


            // Victory screen over the board: the tip image slides sideways by bounce and FIRE
            // loads the next plan.
            case 6:

               // first, render the board
               board.paint(g, directGraphics);

               drawFade(g, 40, true);

               // retrieve dimensions of the image
               int width = ratTipImage.getWidth();
               int height  = ratTipImage.getHeight();

               //Compute centered position
               int xCentered = (Game.screenWidth - width) / 2;
               int yCentered = (Game.screenHeight - height) / 2;

               // draw image with bounce offset applied
               g.drawImage(ratTipImage, xCentered + bounce, yCentered, 0);

                drawCenteredText(g, GameStrings.congratsMessage, xCentered, 160 - fontHeight, (byte) 2, new int[] { 0xFFFFFF, 0x000000});
                drawCenteredText(g, GameStrings.victoryMessage, xCentered, 160, (byte) 2, new int[]{0xFFFFFF, 0x000000});


               // gradually reduce bounce effect
               if (bounce > 0)
               {
                   // From 20 the offsets run 20, 11, 2, -7 and then stay at 0.
                   bounce -= 9;
               }
               else
               {
                   bounce = 0;
               }

                drawChoiceHints(g, "", null);

               break;



            case 7: // confirmation screen
                // From the pause menu the battle frame stays underneath; from the main menu the
                // cover is redrawn first; either way a black layer with alpha 0xBB dims it.
                if(!fromPauseMenu)
                    g.drawImage(bgImage, 0, 0, 0);

                directGraphics.fillPolygon(new int[] { 0, Game.screenWidth, Game.screenWidth, 0}, 0, new int[] { 0, 0, Game.screenHeight, Game.screenHeight}, 0, 4, 0xBB000000);

                drawCenteredText(g, GameStrings.areYouSureMessage, 0, 160 - fontHeight * 2, (byte) 2, new int[]{0xFFFFFF, 0x666666});
                drawCenteredText(g, GameStrings.exitQuestion, 0, 160 - fontHeight, (byte) 2, new int[]{0xFFFFFF, 0x666666});

                drawChoiceHints(g, "", "");
                break;

            case 8: // menu pages
                drawSettingsMenu(g);
                break;

            // Continue prompt: FIRE starts a new game, back returns to the main menu.
            case 9:
                // draw background
               g.drawImage(bgImage, 0, 0, 0);

               // semi-transparent overlay
                directGraphics.fillPolygon(new int[]{0, Game.screenWidth, Game.screenWidth, 0}, 0, new int[]{0, 0, Game.screenHeight, Game.screenHeight}, 0, 4, 0x88000000);

                drawCenteredText(g, GameStrings.previousSaveLabel, 0, 160 - fontHeight, (byte) 2, new int[]{0xFFFFFF, 0x666666});
                drawCenteredText(g, GameStrings.continueQuestion, 0, 160, (byte) 2, new int[]{0xFFFFFF, 0x666666});

                drawChoiceHints(g, "", "");
                break;


            // Jumps to the main menu without drawing anything.
            case 11:

               screenState = 3;

                break;

            // Ending pages appear once the fade started by showEnding or a page turn completes.
            case 12:

               if (fadeRect(g, 0, 0, Game.screenWidth, Game.screenHeight))
               {
                   if (menuBox != null)
                       menuBox.draw(g);

                   drawChoiceHints(g, "", null);
               }

                break;

               // Press-any-key prompt; any key in keyPressed leads to the main menu.
               case 13: // blinking prompt

               //Draw background
               g.drawImage(bgImage, 0, 0, 0);

               // Show blinking text only if blink phase is off
               if (!blinkPhase)
               {
                   drawCenteredText(g, GameStrings.pressButtonMessage, 0, Game.screenHeight - Game.font.getHeight() * 2 - 3, (byte) 2, new int[]{0xFFFFFF, 0x000000});
                   drawCenteredText(g, GameStrings.toContinueMessage, 0, Game.screenHeight - Game.font.getHeight() - 3, (byte) 2, new int[]{0xFFFFFF, 0x000000});
               }

               // Blink timer logic
               if (blinkTimer >= 8) {
                   blinkTimer = 0;
                   blinkPhase = !blinkPhase;
               }

               blinkTimer++;

               break;

            case 127: // more games pages
               drawMoreGames(g);
               break;

            default:
               break;
        }
    }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        logMemory();
    }


   /**
    * Prints free heap bytes to standard output; paint calls it every frame, as do some
    * transitions.
    */
   private static void logMemory()
   {
       long free = Runtime.getRuntime().freeMemory();
       System.out.println(free + "");
   }


    /**
     * Draws the splash screen: a caption and the dcren animation on black.
     *
     * @param g The graphics context.
     */
    private void    drawSplash(Graphics g) {
        g.translate(0, 0);


        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);


        // Caption and animation use fixed positions: text at (110, 150), animation at (85, 165).
        drawOutlinedText(g, GameStrings.loadingLabel, 110, 150, 0xFFCC66, 0x666666);


        dcrenAnim.draw(g, 85, 165);


    }

   private void drawFirstFrame(Graphics g)
   {
       // Renders the background only once, the first time this screen is shown.

       // If the background has already been drawn, do nothing to avoid redrawing.
       if (!introShown)
           return;

       // Mark the background as drawn to prevent this from running again.
       if (introShown)
           introShown = false;

       // Draw the main background image.
       g.drawImage(bgImage, 0, 0, 0);
   }



   /**
    * fromPauseMenu decides both where back goes (battle or main menu) and what FIRE does (return
    * to the main menu or end the application).
    */
   private void showExitConfirm(boolean fromPauseMenu) {
        this.fromPauseMenu = fromPauseMenu;
        screenState = 7;

   }

   /**
    * Prepares screen 8 for kind 1 help, 2 settings or 3 credits; only kinds 1 and 3 get a text
    * box, with (screenHeight - 30) / lineHeight rows, and credits use style 3.
    */
   private void openMenu(boolean fromPauseMenu, byte kind) {
        menuKind = kind;
        screenState = 8;
        this.fromPauseMenu = fromPauseMenu;
        settingsCursor = 0;

        String[] pages = null;
        int itemH = Game.font.getHeight();

        switch (kind) {
            case 1:
                pages = GameStrings.helpLines;
                break;
            case 3:
                pages = GameStrings.creditsLines;
                break;
        }

        menuBox = null;

        if (pages != null) {
            menuBox = new TextBox(pages, 10, 10, Game.screenWidth - 30, itemH, (Game.screenHeight - 30) / itemH, Game.font);
            menuBox.layout();
            menuBox.reset();

            if (kind == 3) {
                menuBox.setStyle((byte) 3, 0xFFFFFF, -1, 0);
            }
        }
    }





   /**
    * Centers a framed column as wide as the widest item, highlights menuCursor and greys item 1
    * when there is no save.
    */
   private void drawMainMenu(final Graphics g) {
        int h = fontHeight + 2;
        int w = 0;
        int y = 0;

        //draw background
        g.drawImage(bgImage, 0, 0, 0);


        for (int i = 0;i < mainMenuItems.length; i++) {
            if (Game.font.stringWidth(mainMenuItems[i]) > w) {
                w = Game.font.stringWidth(mainMenuItems[i]);
            }
        }

        int totalH = mainMenuItems.length * h;
        int x = (Game.screenWidth - w) / 2; // column position
        y = (Game.screenHeight - totalH) / 2;// row position


        drawFrame(g, directGraphics, x - 10, y - 10, w + 20, totalH + 20, false, new boolean[]{true, true, true, true});

        for (int menuIdx = 0; menuIdx < mainMenuItems.length;
             menuIdx++) {
            // When appUrl equals "0", item 5 is neither drawn nor given a row, so item 6 moves up
            // into its place; the UP/DOWN handling in keyPressed skips the same index.
            if (Main.instance.appUrl.equals("0") && menuIdx == 5) {
                continue;
            }

            // Highlight current selection with brighter color
            if (menuIdx == menuCursor) {
                drawCenteredText(g, mainMenuItems[menuIdx], x, y, (byte) 2, new int[]{0xFFCC00, 0x000000});
            } else {
                drawCenteredText(g, mainMenuItems[menuIdx], x, y, (byte) 2, new int[]{menuIdx == 1 && !continueEnabled ? 0xCCCCCC : 0xFFFFFF, 0x000000});
            }

            y += h;
        }

        drawChoiceHints(g, "", null);
    }


   /**
    * Full-screen pause list, vertically centered, with the item at menuCursor in red.
    */
   private void drawPauseMenu(Graphics g) throws Exception {
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int h = fontHeight + 2;
        int w = 0, y;
        int margin = 5;
        drawFrame(g, directGraphics, margin, margin, Game.screenWidth - margin * 2, Game.screenHeight - margin * 2, true, new boolean[]{true, true, true, true});
        y = (Game.screenHeight - h * subMenuItems.length) / 2;



        for (int i = 0;i < subMenuItems.length; i++) {
            if (i == menuCursor) {
                drawCenteredText(g, subMenuItems[i], 0, y, (byte) 2, new int[]{0xFF0000, 0x666666});
            } else {
                drawCenteredText(g, subMenuItems[i], 0, y, (byte) 2, new int[]{0xFFFFFF, 0x666666});
            }
            y += h;
        }
        drawChoiceHints(g, "", "");

    }


   /**
    * Renders screen 8: kinds 1 and 3 draw the text box; kind 2 shows one settings page at a time
    * with an arrow pointing toward the other page.
    */
   private void drawSettingsMenu(Graphics g) throws Exception{
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int margin = 5;
        drawFrame(g, directGraphics , margin, margin, Game.screenWidth - margin * 2, Game.screenHeight - margin * 2, true, new boolean[] {true, true, true, true});
        switch (menuKind)
        {

            case 1: // text pages
            case 3:

               if (menuBox != null)
                   menuBox.draw(g);

               drawChoiceHints(g, null, "");
               return;

           case 2: // settings menu

               switch (settingsCursor)
               {
                   case 0: // sound toggle
                       drawCenteredText(g, GameStrings.soundsLabel, 0, 160 - fontHeight, (byte) 2, new int[] {0xFF0000, 0x666666});
                       drawCenteredText(g, MidiPlayer.muted ? GameStrings.noLabel : GameStrings.yesLabel, 0, 160, (byte) 2, new int[] {0xFFFFFF, 0x666666});
                       arrowIcon.draw(g, 222, 151, 1, 4);
                       break;

                   case 1: // control layout
                   {
                       // The four lines list which keys drive each diagonal under the current
                       // layout; they agree with the remap in handleBattleKey, where direction 0
                       // is up-left, 3 up-right, 2 down-left and 1 down-right.
                       String title = GameStrings.controlsLabel + " | " + (controlsInverted ? GameStrings.mode1Label : GameStrings.mode2Label);
                       int titleX = Game.screenWidth - Game.font.stringWidth(title) >> 1;
                       int fh = Game.font.getHeight();
                       int startY = Game.screenHeight - fh * 5 >> 1;
                       drawOutlinedText(g, title,  titleX,  startY, 0xFF0000, 0x666666);
                       drawOutlinedText(g, GameStrings.upLeftLabel + ":" + (controlsInverted ? "2" : "4"), titleX, startY + fh, 0xFFFFFF, 0x666666);
                       drawOutlinedText(g, GameStrings.upRightLabel  + ":" + (controlsInverted ? "6" : "2"), titleX, startY + fh * 2, 0xFFFFFF, 0x666666);
                       drawOutlinedText(g, GameStrings.downLeftLabel + ":" + (controlsInverted ? "4" : "8"), titleX,  startY + fh * 3, 0xFFFFFF, 0x666666);
                       drawOutlinedText(g, GameStrings.downRightLabel + ":" + (controlsInverted ? "8" : "6"), titleX, startY + fh * 4, 0xFFFFFF, 0x666666);
                       arrowIcon.draw(g, 0, 151, 1, 1);
                       break;
                   }
               }
               drawChoiceHints(g, "", "");
                break;
        }

    }





    /**
     * Key code 7 drops the text box and returns to the battle or the main menu by fromPauseMenu;
     * text pages pass other keys to the box, and settings use FIRE to toggle the shown item and
     * LEFT/RIGHT to move between pages 0 and 1.
     */
    private void handleMenuPageKey(int key, int action) {
        if (key == 7) {
            menuBox = null;
            screenState = fromPauseMenu ? (byte) 2 : (byte) 3;
            return;
        }
        switch (menuKind) {
            case 1:
            case 3:

                if (menuBox != null)
                    menuBox.keyPressed(key);
                break;

            case 2:

                 if (action == Canvas.FIRE)
                {
                    switch (settingsCursor)
                    {
                        case 0: // toggle sound
                            toggleSound();
                            // Toggling does not save the flag; it only stops track 0 if sound is
                            // now off.
                            stopMusicIfMuted();
                            break;

                        case 1: // toggle control layout
                            controlsInverted = !controlsInverted;
                            // Saved as "0" when inverted, which loadScreen reads back as inverted.
                            saveRecord("ctrl", "value", controlsInverted ? "0" : "1");
                            break;
                    }
                }

                else if (action == Canvas.LEFT)
                {
                    if (settingsCursor > 0)
                        settingsCursor--;
                }


                else if (action == Canvas.RIGHT)
                {
                    if (settingsCursor < 1)
                        settingsCursor++;
                }
                break;
        }
    }


    /**
     * Back or item 0 resume and restart track 0 when its player is not started; items 1 to 3 open
     * help, settings or the exit confirm with fromPauseMenu set; UP and DOWN wrap around the list.
     */
    private void handlePauseMenuKey(int key, int action)
    {
        // --- Back ---
        if (key == 7)
        {
            try
            {
                // Resume background music if not already playing
                if (music.players[0].getState() != Player.STARTED)
                    music.play(0, -1);

            }
            catch (Exception e) {}
            paused = false;
        }

        // --- FIRE key (menu selection) ---
        else if (action == Canvas.FIRE)
        {
            switch (menuCursor)
            {
                case 0: // Resume game
                    try
                    {
                        if (music.players[0].getState() != Player.STARTED)
                            music.play(0, -1);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    paused = false;
                    break;

                case 1:
                   openMenu(true, (byte) 1);
                    break;

                case 2: // Open settings menu
                  openMenu(true, (byte) 2);
                    break;

                case 3:
                   showExitConfirm(true);
                    break;
            }
        }

        // --- Arrow key navigation ---
        else switch (action)
        {
            case Canvas.UP: // Move cursor up
                if (menuCursor > 0)
                    menuCursor--;
                else
                    menuCursor = (byte) (subMenuItems.length - 1); // wrap around
                break;

            case Canvas.DOWN: // Move cursor down
                if (menuCursor < subMenuItems.length - 1)
                    menuCursor++;
                else
                    menuCursor = 0; // wrap around
                break;
        }
    }


   /**
    * Paints the battle screen for the current subState, then a fixed green caption at the
    * bottom-left and any open message box on top.
    */
   private void renderState(Graphics g) throws Exception {
      if(paused) {
         this.drawPauseMenu(g);
         return;
      } else {
         switch(subState) {
         case 0:
            this.board.paint(g, directGraphics);
            if(this.fadeRect(g, 0, 0, Game.screenWidth, Game.screenHeight)) {
            }
            break;
         case 1:
            this.board.paint(g, directGraphics);
            this.board.update();
            this.drawUnitInfo(g, directGraphics);
            break;
         // Dialogue: board, 15-pixel edge bars and the speaker's text box; it then falls into the
         // shared break.
         case 3:
            this.board.paint(g, directGraphics);
            this.drawFade(g, 15, true);
            this.drawDialog(g);
            this.board.update();
         case 2:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         default:
            break;
         // Turns or script: the running command is drawn in script mode, otherwise the turn step
         // plus unit info and, while targeting, the hint buttons.
         case 4:
            if(!this.redrawAll) {
               this.board.paint(g, directGraphics);
            }

            if(scriptMode) {
               this.drawScriptCommand(g);
            } else {
               this.updateState(g, this.activeUnit);
               this.drawUnitInfo(g, directGraphics);
               switch(this.turnState) {
               case -2:
               case 6:
               case 7:
               case 14:
                  this.drawHintButtons(g, null, "");
               }
            }

            this.board.update();
            break;
         case 6:
            this.board.paint(g, directGraphics);
            int boxWidth = Game.font.stringWidth(GameStrings.levelUpMessage) + 16;
            int boxHeight = fontHeight + 12;
            int boxX = (Game.screenWidth - boxWidth) / 2;
            int boxY = (Game.screenHeight - boxHeight) / 2;
            this.drawFrameBox(g, boxX, boxY, boxWidth, boxHeight);
            this.drawShadowText(g, GameStrings.levelUpMessage, boxX + 8, boxY + 6, 16777215, true);
            this.drawFade(g, 40, true);
            this.hoverUnit = this.activeUnit;
            this.drawUnitInfo(g, directGraphics);
            boolean hpDone = false;
            boolean attackDone = false;
            // raise the stats one point per frame up to the new level's values
            if(this.activeUnit.hp < Actor.level_hp[this.activeUnit.level]) {
               ++this.activeUnit.hp;
            } else {
               hpDone = true;
            }

            if(this.activeUnit.at < Actor.level_at[this.activeUnit.level]) {
               ++this.activeUnit.at;
            } else {
               attackDone = true;
            }

            // Once both stats reach the table values the turn goes on with the next unit, or the
            // victory screen shows if no enemies are left.
            if(hpDone && attackDone) {
               subState = 4;
               if(this.board.enemies.size() > 0) {
                  this.advanceToNextUnit();
               } else {
                  this.showVictory();
               }
            }
            break;
         case 13:
            if(this.exitPending) {
               this.drawFade(g, 15, true);
            }

            // After the script ends, the band from y 15 to 305 fades out and the next plan loads.
            if(this.fadeRect(g, 0, 15, Game.screenWidth, 290)) {
               this.nextLevel();
            }
            break;
         case 14:
            this.board.paint(g, directGraphics);
            this.drawFade(g, 15, true);
            // Stage start: the board shows under the fade band and the script begins once the fade
            // is done.
            if(this.fadeRect(g, 0, 15, Game.screenWidth, 290)) {
               this.startScript();
            }
         }
      }

      g.setColor(0x00FF00);
      g.drawString("Меню", 2, 319, Graphics.BOTTOM | Graphics.LEFT);
      this.drawMessage(g);
   }

   /**
    * Draws the hovered unit's panel near the bottom: frame (skipped for types -20 and -21 and
    * during level-up), portrait above it, name above the cursor pointer, then HP/MG and
    * attack/level lines.
    */
   private void drawUnitInfo(Graphics g, DirectGraphics dg) {
      if(dg == null) {
         dg = DirectUtils.getDirectGraphics(g);
      }

      if(this.hoverUnit == null) {
         return;
      }

      // Example with a 16-pixel font on a 320-pixel screen: panel height 2 * 16 + 20 = 52 and
      // panel top 320 - 52 - 20 = 248.
      int panelHeight = (fontHeight << 1) + 20;
      int panelY = Game.screenHeight - panelHeight - 20;
      if(this.hoverUnit.type != -20 && this.hoverUnit.type != -21 && subState != 6) {
         this.drawFrame(g, dg, 0, panelY, Game.screenWidth, panelHeight, false, new boolean[]{true, true, true, true});
      }

      this.drawPortrait(g, 2, panelY - 58, this.hoverUnit.type);
      String line;
      if(subState != 6) {
         line = TileMap.getUnitName(this.hoverUnit.type);
         this.drawOutlinedText(g, line, this.centerX - (Game.font.stringWidth(line) >> 1) + 3, this.centerY - fontHeight, 16776960, 0);
      }

      if(this.hoverUnit.type != -20 && this.hoverUnit.type != -21) {
         g.setColor(16777215);
         panelY += 10;
         // Negative HP is shown as 0; the level is shown one-based.
         line = new StringBuffer().append(GameStrings.hpLabel).append(":").append(this.hoverUnit.hp < 0?0:(int)this.hoverUnit.hp).append(" ").append(GameStrings.mgLabel).append(":").append(this.hoverUnit.mp).toString();
         this.drawOutlinedText(g, line, 10, panelY, 16777215, 0);
         panelY += fontHeight;
         line = new StringBuffer().append(GameStrings.attackTitleLabel).append(":").append(this.hoverUnit.at).append(" ").append(GameStrings.levelLabel).append(":").append(this.hoverUnit.level + 1).toString();
         this.drawOutlinedText(g, line, 10, panelY, 16777215, 0);
      }
   }

   /**
    * Wraps the text to 220 pixels and restarts both the opening animation and the nine-frame
    * lifetime.
    */
   private void showMessage(String text) {
      this.messageVisible = true;
      this.messageTicks = 0;
      this.messageOffset = 10;
      this.messageLines = Game.wrapText(text, 220, Game.font, true);
   }

   /**
    * Box width fits the widest wrapped line plus 16, height one font line per line plus 16, shrunk
    * by twice messageOffset while it opens.
    */
   private void drawMessage(Graphics g) {
      if(this.messageVisible) {
         int maxWidth = Game.font.stringWidth(this.messageLines[0]);

         for(int i = 0; i < this.messageLines.length; ++i) {
            if(Game.font.stringWidth(this.messageLines[i]) > maxWidth) {
               maxWidth = Game.font.stringWidth(this.messageLines[i]);
            }
         }

         int boxWidth = maxWidth + 16;
         int boxHeight = fontHeight * this.messageLines.length + 16;
         this.drawFrameBox(g, 0, 2 + this.messageOffset, boxWidth, boxHeight - this.messageOffset * 2);
         // The tick check runs before the increment, so the box is drawn for ticks 0 to 8, nine
         // frames, and hides after drawing the ninth.
         if(this.messageTicks >= 8) {
            this.messageVisible = false;
         }

         ++this.messageTicks;
         // the box opens first; the text shows once it is fully open
         if(this.messageOffset > 0) {
            // Offsets go 10, 6, 2, -2, so on the fourth frame the box is drawn 2 pixels higher and
            // 4 taller with its text, after which the offset stays 0.
            this.messageOffset = (byte)(this.messageOffset - 4);
         } else {
            for(int line = 0; line < this.messageLines.length; ++line) {
               this.drawShadowText(g, this.messageLines[line], 10, 2 + fontHeight * line + 8, 16777215, true);
            }

            this.messageOffset = 0;
         }

      }
   }

   /**
    * In script mode only command -106 takes FIRE or back, clearing the petId of type -2 and moving
    * the script on. Otherwise keys are dispatched by turnState: targeting states move the cursor,
    * and the radial menus map UP, LEFT, RIGHT and DOWN to the label drawn on that side of the
    * unit.
    */
   private void handleBattleKey(int key, int action) throws Exception {
      if(scriptMode) {
         if(action == Canvas.FIRE || key == 7) {
            switch(this.currentCommand) {
            case -106:
               this.board.findSpriteByType((byte)-2).petId = 0;
               this.nextCommand();
            }
         }

      } else {
         switch(this.turnState) {
         case -3:
         case -2:
         case 6:
         case 7:
            // Rotates the four actions for the second layout, so key 4 drives direction 0, key 2
            // direction 3, key 8 direction 2 and key 6 direction 1, as the settings page lists.
            if(!controlsInverted) {
               switch(action) {
               case Canvas.UP:
                  action = Canvas.RIGHT;
                  break;
               case Canvas.LEFT:
                  action = Canvas.UP;
                  break;
               case Canvas.RIGHT:
                  action = Canvas.DOWN;
                  break;
               case Canvas.DOWN:
                  action = Canvas.LEFT;
               case 3:
               case 4:
               }
            }

            // Cursor directions: UP 0, DOWN 1, LEFT 2, RIGHT 3; DOWN falls into the empty cases
            // and stops at the break.
            switch(action) {
            case Canvas.UP:
               this.moveCursor((byte)0);
               break;
            case Canvas.LEFT:
               this.moveCursor((byte)2);
               break;
            case Canvas.RIGHT:
               this.moveCursor((byte)3);
               break;
            case Canvas.DOWN:
               this.moveCursor((byte)1);
            case 3:
            case 4:
            default:
               break;
            case Canvas.FIRE:
               switch(this.turnState) {
               case -3:
                  this.selectTarget();
                  break;
               case -2:
                  this.tryPlaceTrap();
                  break;
               case 6:
                  this.tryMove();
                  break;
               case 7:
                  this.tryAttack();
               }
            }

            // Back leaves targeting and reopens the menu saved in stateBeforeTargeting.
            if(key == 7) {
               this.activeUnit.placeOnMap(false);
               this.showTurnMenu(this.stateBeforeTargeting);
            } else if(action != Canvas.FIRE) {
               // Occupants hold a unit id or -128 for an empty cell; spriteRegistry is keyed by
               // the id's decimal string.
               byte occupant = this.board.occupants[this.cursorY * this.board.mapWidth + this.cursorX];
               if(occupant != -128) {
                  this.hoverUnit = (Actor)TileMap.spriteRegistry.get((new StringBuffer()).append("").append(occupant).toString());
               } else {
                  this.board.setViewport(0, 0, Game.screenWidth, Game.screenHeight);
                  this.hoverUnit = null;
               }
            }
            break;
         // Only DOWN does something here: it opens the actions menu.
         case -1:
            switch(action) {
            case Canvas.UP:
               return;
            case Canvas.RIGHT:
            default:
               break;
            case Canvas.DOWN:
               this.showTurnMenu((byte)4);
            }

            return;
         // Menu before moving: UP actions, LEFT rest (ends this unit's turn), RIGHT skips to the
         // enemy turn, DOWN starts move targeting.
         case 0:
            switch(action) {
            case Canvas.UP:
               this.stateBeforeActions = this.turnState;
               this.showTurnMenu((byte)4);
               return;
            case Canvas.LEFT:
               this.advanceToNextUnit();
               return;
            case 3:
            case 4:
            default:
               break;
            case Canvas.RIGHT:
               this.startTurn((byte)18);
               break;
            case Canvas.DOWN:
               this.facingBeforeMove = this.activeUnit.facing;
               this.enterTargeting(this.activeUnit, (byte)6);
               this.hoverUnit = this.activeUnit;
            }

            return;
         // Same menu after a move, except that DOWN takes the move back.
         case 1:
            switch(action) {
            case Canvas.UP:
               this.stateBeforeActions = this.turnState;
               this.showTurnMenu((byte)4);
               return;
            case Canvas.LEFT:
               this.advanceToNextUnit();
               return;
            case 3:
            case 4:
            default:
               break;
            case Canvas.RIGHT:
               this.startTurn((byte)18);
               break;
            case Canvas.DOWN:
               // undo the move: restore the position saved before it
               this.activeUnit.setTile(this.activeUnit.savedTile);
               this.activeUnit.column = this.columnBeforeMove;
               this.activeUnit.row = this.rowBeforeMove;
               this.activeUnit.posX = this.posXBeforeMove;
               this.activeUnit.posY = this.posYBeforeMove;
               this.activeUnit.enterTile(this.activeUnit.unitId);
               this.activeUnit.placeOnMap(false);
               this.activeUnit.facing = this.facingBeforeMove;
               this.showTurnMenu((byte)0);
            }

            return;
         // Actions submenu: UP attack targeting along straight lines, LEFT trap and RIGHT monster
         // targeting (each needs trapId or petId set and 10 MG), DOWN returns to the saved menu.
         case 4:
            switch(action) {
            case Canvas.UP:
               this.stateBeforeTargeting = this.turnState;
               this.findNearestEnemy();
               return;
            case Canvas.LEFT:
               if(this.activeUnit.trapId > -1) {
                  if(this.activeUnit.mp >= 10) {
                     this.enterTargeting(this.activeUnit, (byte)-2);
                  } else {
                     this.showMessage(GameStrings.notEnoughMgMessage);
                  }

                  return;
               }
            // LEFT without a trap falls through to here and does nothing.
            case 3:
            case 4:
            default:
               break;
            case Canvas.RIGHT:
               if(this.activeUnit.petId > -1) {
                  if(this.activeUnit.mp >= 10) {
                     this.enterTargeting(this.activeUnit, (byte)-3);
                  } else {
                     this.showMessage(GameStrings.notEnoughMgMessage);
                  }

                  return;
               }

               return;
            case Canvas.DOWN:
               this.turnState = this.stateBeforeActions;
               this.showTurnMenu(this.turnState);
               return;
            }

            return;
         case 5:
            switch(action) {
            case Canvas.UP:
               return;
            case Canvas.DOWN:
               this.showTurnMenu((byte)4);
            case Canvas.LEFT:
            case 3:
            default:
               return;
            }
         // FIRE or back starts the player banner (17).
         case 27:
            if(action == Canvas.FIRE || key == 7) {
               this.startTurn((byte)17);
            }
         default:
            return;
         }
      }
   }

   /**
    * Steps the cursor one cell in direction 0 to 3 as the board defines it; an off-board cell or
    * one isObstructed rejects leaves it in place, otherwise the camera centers on the new cell.
    */
   private void moveCursor(byte direction) {
      byte[] cell = this.board.neighborCell(this.cursorX, this.cursorY, direction, false);
      if(cell != null && !this.board.isObstructed(cell[0], cell[1], false, true)) {
         this.cursorX = cell[0];
         this.cursorY = cell[1];
         this.board.centerOn((byte)this.cursorX, (byte)this.cursorY, true);
      }
   }

   /**
    * Hands the turn to the next ally in board.allies; past the last ally the enemy banner (18)
    * starts. Allies with the boss flag are played by AI state 21 instead of the menu.
    */
   private void advanceToNextUnit() {
      if(this.activeUnit != null) {
         this.activeUnit.cameraFollow = false;
      }

      if(this.unitIndex >= this.board.allies.size()) {
         this.startTurn((byte)18);
      } else {
         this.activeUnit = (Actor)this.board.allies.elementAt(this.unitIndex);
         this.activeUnit.placeOnMap(false);
         if(this.activeUnit.boss) {
            this.hoverUnit = null;
            this.turnState = 21;
         } else {
            this.showTurnMenu((byte)0);
         }

         ++this.unitIndex;
         this.hoverUnit = null;
      }
   }

   /**
    * Same walk over board.enemies, ending with the player banner (17); a poisoned enemy loses its
    * turn, shown by status animation 24, and is cured.
    */
   private void advanceToNextEnemy() {
      if(this.activeEnemy != null) {
         this.activeEnemy.cameraFollow = false;
      }

      if(this.unitIndex >= this.board.enemies.size()) {
         this.startTurn((byte)17);
      } else {
         this.activeEnemy = (Actor)this.board.enemies.elementAt(this.unitIndex);
         this.activeEnemy.placeOnMap(false);
         this.hoverUnit = null;
         if(this.activeEnemy.poisoned) {
            this.aiTarget = null;
            this.turnState = 24;
            this.activeEnemy.poisoned = false;
            this.animFrame = 0;
         } else {
            this.turnState = 9;
         }

         ++this.unitIndex;
      }
   }

   /**
    * Only a unit on a highlighted cell (value 1) can be hit; those highlights come from
    * buildDirectionPaths through findNearestEnemy.
    */
   private void tryAttack() {
      this.defender = this.findUnitAt((byte)this.cursorX, (byte)this.cursorY);
      if(this.defender != null && this.board.highlights[this.defender.column][this.defender.row] != 1) {
         this.defender = null;
      }

      if(this.defender != null) {
         this.performAttack();
      } else {
         this.showMessage(GameStrings.cannotAttackMessage);
      }

   }

   /**
    * Turns the attacker toward the defender; a unit with the bomb flag has an even chance of a
    * fade-wrapped strike resolved in turnState 8, otherwise a normal attack with computeDamage
    * starts at once.
    */
   private void performAttack() {
      this.activeUnit.facing = TileMap.hexDirection((byte)this.activeUnit.column, (byte)this.activeUnit.row, (byte)this.defender.column, (byte)this.defender.row);
      // The generator is seeded from the clock on every call.
      Random random = new Random(System.currentTimeMillis());
      if(Math.abs(random.nextInt()) % 2 == 0 && this.activeUnit.bomb) {
         this.attackPending = true;
         this.strikePending = true;
         this.setFading(true);
      } else {
         this.activeUnit.attack(false, this.defender, (byte)computeDamage(this.activeUnit, this.defender));
      }

      this.turnState = 8;
   }

   /**
    * Starts the death animation and picks state 19 for an ally or 20 for an enemy; stateTicks then
    * times the removal.
    */
   private void beginDeath(Actor unit) throws Exception {
      unit.placeOnMap(false);
      unit.die();
      this.turnState = this.board.allies.contains(unit)?(byte)19:(byte)20;
      this.defender = unit;
      this.stateTicks = 0;
   }

   /**
    * Example with at 30: relation 0 gives 30, 1 gives 15, 2 gives 10, any other value 0; integer
    * division truncates.
    */
   private static int computeDamage(Actor attacker, Actor victim) {
      byte relation = TileMap.directionRelation(attacker.facing, victim.facing);
      switch(relation) {
      case 0:
         return attacker.at;
      case 1:
         return attacker.at / 2;
      case 2:
         return attacker.at / 3;
      default:
         return 0;
      }
   }

   /**
    * Enemies are checked first; with petId 2 another ally on the cell also counts, never the
    * active unit itself.
    */
   private Actor findUnitAt(byte column, byte row) {
      for(int i = 0; i < this.board.enemies.size(); ++i) {
         Actor enemy;
         if(column == (enemy = (Actor)this.board.enemies.elementAt(i)).column && row == enemy.row) {
            return enemy;
         }
      }

      if(this.activeUnit.petId == 2) {
         for(int i = 0; i < this.board.allies.size(); ++i) {
            Actor ally;
            if(column == (ally = (Actor)this.board.allies.elementAt(i)).column && row == ally.row && (column != this.activeUnit.column || row != this.activeUnit.row)) {
               return ally;
            }
         }
      }

      return null;
   }

   /**
    * Needs the cursor inside moveCells on an unobstructed cell without a trap, and a route; on
    * success it keeps the old place for undo and starts the walk in turnState 2.
    */
   private boolean tryMove() {
      int cellIndex;
      if((cellIndex = this.indexOfCell(this.moveCells, (byte)this.cursorX, (byte)this.cursorY)) < 0) {
         return false;
      } else if(!this.board.isObstructed(this.cursorX, this.cursorY, true, false) && this.board.traps[this.cursorX][this.cursorY] == 0) {
         if((this.foundPath = this.findPath(cellIndex, (byte)7)) != null) {
            this.columnBeforeMove = (byte)this.activeUnit.column;
            this.rowBeforeMove = (byte)this.activeUnit.row;
            this.posXBeforeMove = this.activeUnit.posX;
            this.posYBeforeMove = this.activeUnit.posY;
            this.activeUnit.placeOnMap(false);
            this.activeUnit.followPath(this.foundPath);
            this.turnState = 2;
            return true;
         } else {
            this.showMessage(GameStrings.cannotMoveMessage);
            return false;
         }
      } else {
         this.showMessage(GameStrings.cannotMoveMessage);
         return false;
      }
   }

   /**
    * If the first greedy search gets stuck, the second repeats it while refusing, once, the first
    * step the first search took.
    */
   private Vector findPath(int cellIndex, byte limit) {
      this.firstPathPass = true;
      Vector route;
      if((route = this.findRoute(cellIndex, limit)) == null) {
         this.avoidPrevious = true;
         route = this.findRoute(cellIndex, limit);
      }

      return route;
   }

   /**
    * Writes the unit's trapId into an empty trap cell inside moveCells, charges 10 MG and ends the
    * unit's turn.
    */
   private boolean tryPlaceTrap() {
      int cellIndex;
      if((cellIndex = this.indexOfCell(this.moveCells, (byte)this.cursorX, (byte)this.cursorY)) < 0) {
         return false;
      } else if(!this.board.isObstructed(this.cursorX, this.cursorY, true, false)) {
         if(this.board.traps[this.cursorX][this.cursorY] == 0) {
            this.board.traps[this.cursorX][this.cursorY] = this.activeUnit.trapId;
            this.showMessage(GameStrings.trapPlacedMessage);
            this.activeUnit.mp -= 10;
            this.advanceToNextUnit();
            return true;
         } else {
            this.showMessage(GameStrings.cannotTrapMessage);
            return false;
         }
      } else {
         this.showMessage(GameStrings.cannotTrapMessage);
         return false;
      }
   }

   /**
    * Per-frame step of the turn machine, called by renderState in subState 4 outside script mode:
    * draws the overlay of the current state and moves on when its animation ends.
    */
   private void updateState(Graphics g, Actor unit) throws Exception {
      switch(this.turnState) {
      case -4:
         return;
      case -3:
         this.showCursorAndHighlights();
         this.cursorMode = 3;
         return;
      case -2:
         this.showCursorAndHighlights();
         this.cursorMode = 1;
         return;
      case -1:
      case 3:
      case 5:
      case 11:
      case 16:
      case 22:
      default:
         return;
      case 0:
         // Labels are drawn above, left, right and below the unit in this order, matching the keys
         // in handleBattleKey.
         this.drawUnitLabels(g, this.activeUnit, new String[]{GameStrings.actionsLabel, GameStrings.restLabel, GameStrings.skipLabel, GameStrings.moveLabel});
         this.hoverUnit = null;
         return;
      case 1:
         this.drawUnitLabels(g, this.activeUnit, new String[]{GameStrings.actionsLabel, GameStrings.restLabel, GameStrings.skipLabel, GameStrings.backLabel});
         this.hoverUnit = null;
         return;
      case 2:
         // When the walk ends the after-move menu (1) opens.
         if(!this.activeUnit.pathActive) {
            this.activeUnit.placeOnMap(false);
            this.stateBeforeActions = this.turnState;
            this.showTurnMenu((byte)1);
         } else {
            this.board.showPlayer = true;
         }

         this.hoverUnit = null;
         return;
      case 4:
         // Null labels are skipped, so trap and monster entries appear only when the unit has
         // them.
         this.drawUnitLabels(g, this.activeUnit, new String[]{GameStrings.attackLabel, unit.trapId > -1?GameStrings.trapLabel:null, unit.petId > -1?GameStrings.monstersLabel:null, GameStrings.backLabel});
         this.hoverUnit = null;
         return;
      case 6:
         this.showCursorAndHighlights();
         this.cursorMode = 0;
         return;
      case 7:
         this.board.showHighlight = true;
         this.board.showPlayer = true;
         this.cursorMode = 0;
         return;
      // Resolves a player attack. In the fade branch the strike starts once, after the fade
      // completes; fadeRect then fills the area black on each call and the board is painted over
      // it with hideTiles set. When neither side is animating, the defender dies or the next ally
      // takes over.
      case 8:
         if(this.attackPending) {
            this.board.hideTiles = true;
            this.redrawAll = true;
            if(this.fadeRect(g, 0, 0, Game.screenWidth, Game.screenHeight)) {
               if(this.strikePending) {
                  this.strikePending = false;
                  this.activeUnit.attack(true, this.defender, (byte)computeDamage(this.activeUnit, this.defender));
               }

               this.redrawAll = true;
               this.board.paint(g, directGraphics);
               if(!this.activeUnit.attacking && !this.defender.beingHit) {
                  if(this.defender.hp <= 0) {
                     this.beginDeath(this.defender);
                  } else {
                     this.advanceToNextUnit();
                  }

                  this.attackPending = false;
                  this.board.hideTiles = false;
                  this.redrawAll = false;
               }
            } else {
               this.board.paint(g, directGraphics);
               this.board.hideTiles = false;
            }

            this.hoverUnit = null;
         } else if(!this.activeUnit.attacking && !this.defender.beingHit) {
            if(this.defender.hp <= 0) {
               this.beginDeath(this.defender);
            } else {
               this.advanceToNextUnit();
            }
         }

         this.hoverUnit = null;
         return;
      // Enemy AI: -1 means no reachable target (status animation), 1 attack in place, 2 move then
      // attack, 3 move toward a target; findAction never returns 0.
      case 9:
         switch(this.findAction(this.activeEnemy, this.board.allies)) {
         case -1:
            this.aiTarget = null;
            this.turnState = 13;
            this.animFrame = 0;
            return;
         case 0:
         default:
            break;
         case 1:
            this.faceAndAttack(this.activeEnemy, this.aiTarget);
            return;
         case 2:
         case 3:
            this.activeEnemy.placeOnMap(false);
            this.activeEnemy.followPath(this.foundPath);
            this.turnState = 12;
         }

         return;
      // Waits for both animations to end before deciding what follows the enemy's strike.
      case 10:
         if(!this.activeEnemy.attacking && !this.aiTarget.beingHit) {
            if(this.aiTarget.hp <= 0) {
               this.beginDeath(this.aiTarget);
               this.activeEnemy.confused = false;
            } else if(this.activeEnemy.confused) {
               this.activeEnemy.confused = false;
               this.turnState = 13;
               this.animFrame = 0;
               this.activeEnemy = this.aiTarget;
            } else {
               this.advanceToNextEnemy();
            }
            return;
         }

         return;
      // Enemy walking: an item found on the way starts the item effect first.
      case 12:
         if(this.activeEnemy.itemFound) {
            this.startItemEffect(this.activeEnemy);
            return;
         }

         if(!this.activeEnemy.pathActive && this.attackAfterMove) {
            this.faceAndAttack(this.activeEnemy, this.aiTarget);
            return;
         }

         if(!this.activeEnemy.pathActive) {
            this.advanceToNextEnemy();
            return;
         }

         return;
      // Status animation over the enemy for 15 frames, frame 2 for poison (24) and 1 otherwise.
      case 13:
      case 24:
         int targetX = this.activeEnemy.posX + this.board.scrollX;
         int targetY = this.activeEnemy.posY + this.board.scrollY;
         this.statusSprite.draw(g, targetX - 5, targetY - 40, 1, this.turnState == 24?2:1);
         ++this.animFrame;
         if(this.animFrame >= 15) {
            this.advanceToNextEnemy();
            return;
         }

         return;
      // Monster effect: waits for scrolling to stop, fades, then plays drawEffect until it reports
      // done; the caster's state is restored before the death or next-unit step.
      case 14:
         if(this.board.scrolling) {
            return;
         }

         this.board.hideTiles = true;
         this.redrawAll = true;
         if(this.fadeRect(g, 0, 0, Game.screenWidth, Game.screenHeight)) {
            this.board.paint(g, directGraphics);
            if(this.drawEffect(g, this.defender)) {
               this.board.hideTiles = false;
               this.redrawAll = false;
               this.activeUnit.restoreState();
               if(this.defender.hp <= 0) {
                  this.beginDeath(this.defender);
               } else {
                  this.advanceToNextUnit();
               }
            }
         } else {
            this.board.paint(g, directGraphics);
            this.board.hideTiles = false;
         }

         this.hoverUnit = null;
         return;
      // Item effect on the active enemy: triggerItem gets 5 times currentPlan, and item type 3
      // leaves the enemy confused for one attack among its own side (state 25).
      case 15:
         this.board.hideTiles = true;
         this.redrawAll = true;
         if(this.fadeRect(g, 0, 0, Game.screenWidth, Game.screenHeight)) {
            if(this.strikePending) {
               this.strikePending = false;
               this.activeEnemy.triggerItem((byte)(5 * this.currentPlan));
            }

            this.redrawAll = true;
            this.board.paint(g, directGraphics);
            if(this.itemEffectDone(this.activeEnemy)) {
               if(this.activeEnemy.hp <= 0) {
                  this.killedInEnemyTurn = true;
                  this.beginDeath(this.activeEnemy);
               } else if(this.activeEnemy.itemType == 3) {
                  this.turnState = 25;
               } else {
                  this.advanceToNextEnemy();
               }

               this.board.hideTiles = false;
               this.redrawAll = false;
            }
         } else {
            this.board.paint(g, directGraphics);
            this.board.hideTiles = false;
         }

         this.hoverUnit = null;
         return;
      // Player banner, then the first ally; the enemy banner in 18 likewise leads to the first
      // enemy.
      case 17:
         if(this.drawTurnBanner(g, (byte)17)) {
            this.advanceToNextUnit();
            return;
         }

         return;
      case 18:
         if(this.drawTurnBanner(g, (byte)18)) {
            this.advanceToNextEnemy();
            return;
         }

         return;
      // At tick 10 defeat shows if this was the last ally, which is still in the list then; at
      // tick 18 the dead ally is removed and the enemy turn continues.
      case 19:
         if(this.stateTicks == 10 && this.board.allies.size() <= 1) {
            this.showDefeat();
         }

         if(this.stateTicks >= 18) {
            if(this.aiTarget.dead) {
               this.aiTarget.remove(true);
               this.advanceToNextEnemy();
            }

            return;
         }

         ++this.stateTicks;
         return;
      // After 18 ticks the active unit gains experience and MG from the defeated enemy's level
      // tables, each only while below 100 and 80, checked before adding; the enemy is removed,
      // then level-up, the next unit or enemy, or victory follows.
      case 20:
         if(this.stateTicks >= 18) {
            if(this.defender.dead) {
               if(this.activeUnit.exp < 100) {
                  this.activeUnit.exp += Actor.level_kill_exp[this.defender.level];
               }

               if(this.activeUnit.mp < 80) {
                  this.activeUnit.mp += Actor.level_kill_mg[this.defender.level];
               }

               this.defender.remove(true);
               // level_exp is indexed by level - 1, unlike the other level tables.
               if(this.activeUnit.exp >= Actor.level_exp[this.activeUnit.level - 1]) {
                  this.levelUp(this.activeUnit);
               } else if(this.board.enemies.size() > 0) {
                  if(this.killedInEnemyTurn) {
                     this.advanceToNextEnemy();
                  } else {
                     this.advanceToNextUnit();
                  }

                  this.killedInEnemyTurn = false;
               } else {
                  this.showVictory();
               }
            }

            return;
         }

         ++this.stateTicks;
         return;
      // AI for boss allies against the enemy list, mirroring states 9 and 12 with 23 for walking
      // and 26 for the idle animation.
      case 21:
         switch(this.findAction(this.activeUnit, this.board.enemies)) {
         case -1:
            this.turnState = 26;
            this.animFrame = 0;
            return;
         case 0:
         default:
            break;
         case 1:
            this.defender = this.aiTarget;
            this.performAttack();
            return;
         case 2:
         case 3:
            this.activeUnit.placeOnMap(false);
            this.activeUnit.followPath(this.foundPath);
            this.turnState = 23;
         }

         return;
      case 23:
         if(!this.activeUnit.pathActive && this.attackAfterMove) {
            this.defender = this.aiTarget;
            this.performAttack();
            return;
         }

         if(!this.activeUnit.pathActive) {
            this.advanceToNextUnit();
            return;
         }

         return;
      // Confused enemy picks among the other enemies; a target only in moving range (3) counts as
      // idle here.
      case 25:
         switch(this.findAction(this.activeEnemy, this.board.enemies)) {
         case -1:
         case 3:
            this.turnState = 13;
            this.animFrame = 0;
            this.activeEnemy.confused = false;
            return;
         case 0:
         default:
            break;
         case 1:
            this.faceAndAttack(this.activeEnemy, this.aiTarget);
            return;
         case 2:
            this.activeEnemy.placeOnMap(false);
            this.activeEnemy.followPath(this.foundPath);
            this.turnState = 12;
         }

         return;
      case 26:
         int unitX = this.activeUnit.posX + this.board.scrollX;
         int unitY = this.activeUnit.posY + this.board.scrollY;
         this.statusSprite.draw(g, unitX - 5, unitY - 40, 1, 1);
         ++this.animFrame;
         if(this.animFrame >= 15) {
            this.advanceToNextUnit();
            return;
         }

         return;
      // Dims the edges and draws an empty frame with hint buttons until FIRE or back starts the
      // player banner.
      case 27:
         this.drawFade(g, 40, true);
         this.drawFrame(g, directGraphics, 40, 125, 160, 70, false, new boolean[]{true, true, true, true});
         this.drawHintButtons(g, null, "");
      }
   }

	/**
	 * Raises the level index; subState 6 then climbs hp and at toward the new level's table
	 * values.
	 */
	private void levelUp(Actor finishedActor) {
		subState = 6;
		finishedActor.level++;
	}

	private void startFade() {
		fadeLevel = 40;
	}

	/**
	 * Draws black bars barHeight tall at the top and bottom and sets board.dimEdges. With reset
	 * the inset is zeroed first, so the bars are full and true returns at once; without it, from
	 * 40 the calls with insets 40, 28, 16 and 4 return false and the fifth draws with -8 and
	 * returns true.
	 */
	private boolean drawFade(Graphics g, int barHeight, boolean reset) {
		board.dimEdges = true;
		int bottomBarY = Game.screenHeight - barHeight;
		if (reset) {
			fadeLevel = 0;
		}
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, barHeight - fadeLevel);
		g.fillRect(0, bottomBarY + fadeLevel, Game.screenWidth, barHeight - fadeLevel);
		if (fadeLevel > 0) {
			fadeLevel -= 12;
			return false;
		}
		fadeLevel = 0;
		return true;
	}

	// Plays the current attack effect; returns true once it has finished.
	private boolean drawEffect(Graphics g, Actor target) {
		switch (effectType) {
			// Falling sprite: from (176, 97) it moves 12 left and 6 down per frame, so x runs 176,
			// 164, 152, 140, 128 and hits on the fifth frame, dealing level times 5; it then
			// drifts 4 left and 2 up per frame and finishes once x reaches 0 and the target is no
			// longer being hit.
			case 0:
				if (effectActive) {
					if (effectX <= effectTargetX + 10) {
						diaoAnim.setFrame(1);
						diaoAnim.draw(g, effectX, effectY + 15);
						target.takeDamage((byte) (activeUnit.level * 5));
						effectActive = false;
					} else {
						diaoAnim.setFrame(0);
						diaoAnim.draw(g, effectX, effectY + 15);
						effectX -= 12;
						effectY += 6;
					}
				} else {
					diaoAnim.setFrame(2);
					diaoAnim.draw(g, effectX, effectY + 15);
					effectX -= 4;
					effectY -= 2;
				}
				if (effectX <= 0 && !target.beingHit) {
					return true;
				}
				break;
			// Plays the animation at the target until draw reports it finished, deals level times
			// 5, then drifts left 4 and down 2 per frame; from x 120 that takes 30 frames.
			case 1:
				if (effectActive) {
					effectActive = !pandaAnim.draw(g, effectTargetX, effectTargetY);
					if (!effectActive) {
						target.takeDamage((byte) (activeUnit.level * 5));
					}
					break;
				}
				pandaAnim.setFrame(1);
				pandaAnim.draw(g, effectTargetX, effectTargetY);
				if (effectTargetX <= 0) {
					return true;
				}
				effectTargetY += 2;
				effectTargetX -= 4;
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Monster targeting: needs the cursor in moveCells and a unit found there by findUnitAt; it
	 * then starts the effect for the caster's petId, charges 10 MG and plays it in turnState 14.
	 */
	private void selectTarget() {
		if (indexOfCell(moveCells, (byte) cursorX, (byte) cursorY) >= 0) {
			defender = findUnitAt((byte) cursorX, (byte) cursorY);
			if (defender != null) {
				turnState = 14;
				board.setViewport(0, 0, Game.screenWidth, Game.screenHeight);
				defender.placeOnMap(false);
				startEffect(activeUnit.petId);
				activeUnit.startHurt();
				activeUnit.mp -= 10;
				return;
			}
			showMessage(GameStrings.cannotAttackMessage);
			return;
		}
		showMessage(GameStrings.cannotAttackMessage);
	}

	/**
	 * Waits until the given actor stops using its item; type 2 then poisons it and type 3 confuses
	 * it.
	 */
	private boolean itemEffectDone(Actor caster) {
		switch (pendingItemType) {
			case 1:
				if (!caster.usingItem) {
					return true;
				}
				break;
			case 2:

				if (!caster.usingItem) {
					caster.poisoned = true;
					return true;
				}
				break;
			case 3:

				if (!caster.usingItem) {
					caster.confused = true;
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Starts turnState 15 behind a fade-out; the item itself triggers once the fade completes.
	 */
	private void startItemEffect(Actor caster) {
		turnState = 15;
		pendingItemType = caster.itemType;
		strikePending = true;
		setFading(true);
	}

	/**
	 * Sets the start points for effect types 0 to 2, then arms the effect and a fade-out;
	 * drawEffect plays it once fadeRect reports the fade done.
	 */
	private void startEffect(byte effectType) {
		switch (effectType) {
			case 0:
				effectX = 176;
				effectY = 97;
				effectTargetX = 120;
				break;
			case 1:
				pandaAnim.setFrame(0);
				pandaAnim.playMode = 1;
				effectTargetX = 120;
				effectTargetY = 165;
				break;
			case 2:
				effectX = 120;
				effectY = 0;
				effectTargetX = 110;
				break;
			default:
				break;
		}
		effectActive = true;
		strikePending = true;
		this.effectType = effectType;
		setFading(true);
	}

	private void showCursorAndHighlights() {
		board.showHighlight = true;
		board.showPlayer = true;
	}

	/**
	 * Converts the cursor cell to screen pixels on a staggered grid. Example with tileWidth 24 and
	 * tileHeight 12 at cell (3, 5): x = 72 + 12 = 84 because row 5 is odd, y = 5 * 12 / 2 = 30,
	 * then both shift by the scroll and y by -3.
	 */
	public final void drawCursor(Graphics g) {
		int drawX = cursorX * board.tileWidth + board.scrollX;
		int drawY = cursorY * board.tileHeight / 2 + board.scrollY;
		// odd rows are shifted by half a tile
		if (cursorY % 2 != 0) {
			drawX += board.tileWidth / 2;
		}
		drawY -= 3;
		byte lift = 0;
		switch (cursorMode) {
			case 0:
			case 3: {
				byte object;
				// objects holds an index into spriteLifts or a negative value for none; a marker
				// on an object is raised by its lift.
				if ((object = board.objects[cursorY * board.mapWidth + cursorX]) >= 0) {
					g.drawImage(choiceImage, drawX, object >= 0 ? drawY - board.spriteLifts[object] : drawY, 0);
				} else {
					g.drawImage(choiceImage, drawX, drawY, 0);
				}
				lift = object >= 0 ? board.spriteLifts[object] : (byte) 0;
				break;
			}
			case 1: {
				drawX += 5;
				drawY += 2;
				byte object = board.objects[cursorY * board.mapWidth + cursorX];
				if (!board.isObstructed(cursorX, cursorY, false, false)) {
					trapSprite.draw(g, drawX, object >= 0 ? drawY - board.spriteLifts[object] : drawY, 1,
							activeUnit.trapId);
				} else {
					trapSprite.draw(g, drawX, drawY, 1, activeUnit.trapId);
				}
				lift = object >= 0 ? board.spriteLifts[object] : (byte) 0;
				drawX -= 5;
				break;
			}
			default:
				break;
		}
		drawY -= 2;
		// The pointer hangs 25 pixels above the cell, plus the object lift, with the bob added.
		centerX = drawX + 12;
		centerY = drawY - 25 - lift + bobOffset;
		g.drawImage(pointerImage, centerX, centerY, 0);
		// bobs the arrow up and down
		bobOffset++;
		if (bobOffset >= 5) {
			bobOffset = 0;
		}
	}

	/**
	 * Starts the battle part of a stage: battle screen, first unit index, and the player banner.
	 */
	private void beginBattle() {
		screenState = 2;
		unitIndex = (byte) 0;
		counter = (byte) 0;
		startTurn((byte) 17);
	}

	/**
	 * Returns from free control or dialogue to turn mode with the active unit in the info panel.
	 */
	private void focusActiveUnit() {
		subState = 4;
		hoverUnit = activeUnit;
	}

	public final void showNotify() {
	}

	/**
	 * Called when the canvas leaves the display; pauses the battle and story screens.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Only screens 2 and 4 pause; track 0 stops when music exists.
	 */
	private void pauseGame() {
		if (screenState == 2 || screenState == 4) {
			paused = true;
			try {
				if (music != null) {
					music.stopTrack(0);
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Key codes, after Math.abs, that open the pause menu in battle for each layout.
	 */
	private boolean isCommandKey(int keyCode) {
		switch (currentLayout) {
			case 0:
			case 3:
				if (keyCode == 6) {
					return true;
				}
				break;
			case 1:

				if (keyCode == 7 || keyCode == 11) {
					return true;
				}
				break;
			case 2:

				if (keyCode == 21) {
					return true;
				}
				break;
			default:
				if (keyCode == 6) {
					return true;
				}
				break;

		}
		return false;
	}

	/**
	 * Routes a key press by screenState. Negative codes are made positive and mapped through this
	 * class's getGameAction; key code 7 is treated as back on most screens. Exceptions are caught
	 * and printed.
	 */
	protected final void keyPressed(int keyCode) {
		long currentTimeMillis = System.currentTimeMillis();
		// four quick presses of 0 toggle debug mode
		if (keyCode == Canvas.KEY_NUM0) {
			// Each press within a second of the previous one counts; a slower press resets the
			// count to 0 without counting itself.
			if (lastKeyTime == 0L) {
				lastKeyTime = currentTimeMillis;
				clickCount++;
			} else if (currentTimeMillis - lastKeyTime < 1000L) {
				lastKeyTime = currentTimeMillis;
				clickCount++;
			} else {
				lastKeyTime = 0L;
				clickCount = 0;
			}
			if (clickCount == 4) {
				if (debugMode) {
					disableDebug();
				} else {
					enableDebug();
				}
			}
		}
		int key = Math.abs(keyCode);
		int gameAction = getGameAction(key);
		try {
			switch (screenState) {
				case -2:
					return;
				// Sound prompt: FIRE unmutes and plays track 0, back mutes; both lead to screen
				// 13.
				case -1:
					if (gameAction == Canvas.FIRE) {
						MidiPlayer.muted = false;
						music.play(0, 1);
						screenState = 13;
						return;
					}
					if (key == 7) {
						MidiPlayer.muted = true;
						screenState = 13;
						return;
					}
					return;
				case 2:
					// The command key opens the pause menu with the cursor on its first item;
					// while paused every key goes to the pause menu.
					if (!paused && isCommandKey(key)) {
						menuCursor = 0;
						pauseGame();
						return;
					}
					if (paused) {
						handlePauseMenuKey(key, gameAction);
						return;
					}
					switch (subState) {
						case 0:
							return;
						case 1:
							if (gameAction == Canvas.FIRE) {
								focusActiveUnit();
								return;
							}
							activeUnit.handleCommand(key, gameAction);
							return;
						case 3:
							if (dialogActive) {
								handleDialogKey(key, gameAction);
							}
							return;
						case 4:
							handleBattleKey(key, gameAction);
							return;
						default:
							return;
					}
				case 3:
					// Item 0 asks via screen 9 when a save exists and otherwise starts a new game
					// at once; item 1 works only with a save and reloads it through loading screen
					// 4.
					if (gameAction == Canvas.FIRE) {
						switch (menuCursor) {
							case 0:
								if (continueEnabled) {
									screenState = 9;
									return;
								}
								startNewGame();
								return;
							case 1:
								if (continueEnabled) {
									enterScreen((byte) 4);
									return;
								}
								return;
							case 2:
								openMenu(false, (byte) 1);
								return;
							case 3:
								openMenu(false, (byte) 2);
								return;
							case 4:
								openMenu(false, (byte) 3);
								return;
							case 5:
								showMoreGames(0);
								return;
							case 6:
								showExitConfirm(false);
								return;
							default:
								return;
						}
					}
					// Navigation skips item 1 without a save (down from 0 goes to 2, up from 2
					// breaks out and lands on 0) and item 5 when appUrl equals "0"; up from 0
					// wraps to the last item and down from the last wraps to 0.
					switch (gameAction) {
						case Canvas.UP:
							if (menuCursor > 0) {
								if (!continueEnabled && menuCursor == 2) {
									break;
								}
								if (Main.instance.appUrl.equals("0") && menuCursor == 6) {
									menuCursor -= 2;
									return;
								}
								menuCursor--;
								return;
							}
							menuCursor = (byte) (mainMenuItems.length - 1);
							return;
						case Canvas.DOWN:
							if (menuCursor < mainMenuItems.length - 1) {
								if (!continueEnabled && menuCursor == 0) {
									menuCursor = 2;
									return;
								}
								if (Main.instance.appUrl.equals("0") && menuCursor == 4) {
									menuCursor = 6;
									return;
								}
								menuCursor++;
								return;
							}
							break;
						default:
							return;
					}
					menuCursor = 0;
					return;
				// Story pages: a key while paused only unpauses; FIRE after a completed fade
				// starts the fade-out that begins the stage.
				case 4:
					if (paused) {
						paused = false;
						return;
					}
					if (menuBox != null) {
						menuBox.keyPressed(key);
					}
					if (gameAction == Canvas.FIRE && skipEnabled && !startPending) {
						startPending = true;
						setFading(true);
					}
					return;
				// Defeat screen: FIRE reloads the saved progress through loading screen 4, back
				// unloads the board and returns to the main menu.
				case 5:
					if (!skipEnabled && startPending) {
						break;
					}
					startPending = true;
					if (gameAction == Canvas.FIRE) {
						enterScreen((byte) 4);
						return;
					}
					if (key == 7) {
						backToMainMenu();
						return;
					}
					return;
				case 6:
					if (gameAction == Canvas.FIRE) {
						nextLevel();
						return;
					}
					return;
				// Exit confirm: back returns to where it was opened; FIRE returns to the main menu
				// from the pause menu or ends the application from the main menu.
				case 7:
					if (key == 7) {
						screenState = fromPauseMenu ? (byte) 2 : (byte) 3;
						return;
					}
					if (gameAction == Canvas.FIRE) {
						if (fromPauseMenu) {
							backToMainMenu();
							return;
						}
						Main.instance.destroyApp(true);
						return;
					}
					return;
				case 8:
					handleMenuPageKey(key, gameAction);
					return;
				case 9:
					if (key == 7) {
						screenState = 3;
						return;
					}
					if (gameAction == Canvas.FIRE) {
						startNewGame();
						return;
					}
					return;
				case 11:
					screenState = 3;
					return;
				// Ending pages: FIRE on the last page returns to the main menu, otherwise it
				// builds the next page and fades it in.
				case 12:
					if (!skipEnabled && startPending) {
						return;
					}
					if (menuBox != null) {
						menuBox.keyPressed(key);
					}
					startPending = true;
					if (gameAction == Canvas.FIRE) {
						if (endingPage >= endingPageCount - 1) {
							backToMainMenu();
							return;
						}
						endingPage++;
						buildEndingPage();
						menuBox.setStyle((byte) 3, 16777215, 255, 1);
						setFading(true);
						return;
					}
					return;
				case 13:
					screenState = 3;
					return;
				// More-games pages: LEFT/RIGHT wrap through pages 0 to 3, back frees the page and
				// returns to the menu, FIRE on page 3 opens appUrl through the platform request.
				case 127:
					if (moreGamesTitle != null) {
						moreGamesTitle.keyPressed(key);
					}
					switch (gameAction) {
						case Canvas.LEFT:
						case Canvas.RIGHT:
							if (gameAction == Canvas.RIGHT) {
								moreGamesPage++;
								if (moreGamesPage > 3) {
									moreGamesPage = 0;
								}
							} else {
								moreGamesPage--;
								if (moreGamesPage < 0) {
									moreGamesPage = 3;
								}
							}
							showMoreGames(moreGamesPage);
							return;
						case 7:
							moreGamesImage = null;
							moreGamesTitle = null;
							screenState = 3;
							return;
						case Canvas.FIRE:
							if (moreGamesPage == 3) {
								Main.instance.openPlatformRequest(Main.instance.appUrl);
							}
							return;
						default:
							return;
					}
				default:
					return;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Replaces the Canvas mapping for every caller: digit keys and small raw codes give directions
	 * and FIRE, soft-key codes give the value 7 used as back, and anything else gives 10000, which
	 * matches no case. Layout 2 uses its own code set.
	 */
	public final int getGameAction(int keyCode) {
		if (currentLayout == 2) {
			switch (keyCode) {
				case Canvas.KEY_NUM2:
				case 1:
					return Canvas.UP;
				case Canvas.KEY_NUM4:
				case 2:
					return Canvas.LEFT;
				case Canvas.KEY_NUM6:
				case 5:
					return Canvas.RIGHT;
				case Canvas.KEY_NUM8:
				case 6:
					return Canvas.DOWN;
				case 11:
				case 21:
					return 7;
				case 20:
				case 22:
				case Canvas.KEY_NUM5:
					return Canvas.FIRE;
				default:
					break;
			}
		} else {
			switch (keyCode) {
				case Canvas.KEY_NUM2:
				case 1:
					return Canvas.UP;
				case Canvas.KEY_NUM8:
				case 2:
					return Canvas.DOWN;
				case Canvas.KEY_NUM4:
				case 3:
					return Canvas.LEFT;
				case Canvas.KEY_NUM6:
				case 4:
					return Canvas.RIGHT;
				case Canvas.KEY_NUM5:
				case 5:
				case 6:
					return Canvas.FIRE;
				case 7:
				case 11:
					return 7;
				default:
					break;
			}
		}
		return 10000;
	}

	/**
	 * Releasing any key puts the active unit back into its idle state.
	 */
	protected final void keyReleased(int keyCode) {
		getGameAction(keyCode);
		if (activeUnit != null) {
			activeUnit.setIdle();
		}
	}

	/**
	 * Builds the diamond for the actor's move range and enters the targeting state. For monster
	 * targeting (-3) the cursor jumps to the first enemy in range; with petId 2 the first other
	 * ally in range replaces that choice; with neither, a message shows and the state does not
	 * change.
	 */
	private void enterTargeting(Actor actor, byte nextState) {
		rebuildMoveCells(actor, actor.moveRange);
		if (nextState == -3) {
			boolean found = false;
			for (int i = 0; i < board.enemies.size(); i++) {
				Actor enemy = (Actor) board.enemies.elementAt(i);
				if (indexOfCell(moveCells, (byte) enemy.column, (byte) enemy.row) < 0) {
					continue;
				}
				found = true;
				cursorX = enemy.column;
				cursorY = enemy.row;
				hoverUnit = enemy;
				break;
			}
			if (activeUnit.petId == 2) {
				for (int i = 0; i < board.allies.size(); i++) {
					Actor ally = (Actor) board.allies.elementAt(i);
					if (ally == activeUnit || indexOfCell(moveCells, (byte) ally.column, (byte) ally.row) < 0) {
						continue;
					}
					cursorX = ally.column;
					cursorY = ally.row;
					hoverUnit = ally;
					found = true;
					break;
				}
			}
			if (!found) {
				showMessage(GameStrings.noEnemiesNearMessage);
				return;
			}
		}
		stateBeforeTargeting = turnState;
		turnState = nextState;
	}

	/**
	 * Enemy and script attack: faces the target, starts the attack with computeDamage and waits in
	 * state 10.
	 */
	private void faceAndAttack(Actor attacker, Actor target) {
		attacker.facing = TileMap.hexDirection((byte) attacker.column, (byte) attacker.row,
					(byte) target.column, (byte) target.row);
		attacker.attack(false,  target,
				(byte) computeDamage(attacker,  target));
		turnState = 10;
	}

	/**
	 * Chooses an AI action against the listed targets: 1 attack from here, 2 walk to an attack
	 * cell, 3 walk toward a target in range, -1 nothing. foundPath, aiTarget and attackAfterMove
	 * are left for updateState; aiTarget ends up as the last target tried.
	 */
	private byte findAction(Actor attacker, Vector targets) {
		try {
			board.centerOn((byte) attacker.column, (byte) attacker.row, false);
			rebuildMoveCells(attacker, attacker.moveRange);
			for (int i = 0; i < targets.size(); i++) {
				// check if a target is close to attacker
				Actor target = (Actor) targets.elementAt(i);
				if (target == attacker) {
					continue;
				}
				byte result = findAttackPosition(attacker, target);
				aiTarget = target; // setup possible target for counter
				switch (result) {
					case 1:
						return 1;
					case 2:
						attackAfterMove = true;
						return 2;
					default:
						break;
				}
			}
			attackAfterMove = false;
			if (!hasTargetInRange(attacker, targets)) {
				return -1;
			}
			return 3;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * For each target, scans the part of moveCells facing it and returns true at the first
	 * reachable cell, with canReach leaving that route in foundPath. Example with move range 7: 49
	 * cells and 25 checks, direction 0 scans indexes 0 to 24, direction 1 scans 48 down to 26.
	 */
	private boolean hasTargetInRange(Actor attacker, Vector targets) {
		for (int i = 0; i < targets.size(); i++) {
			Actor defender = (Actor) targets.elementAt(i);
			byte direction = TileMap.hexDirection((byte) attacker.column, (byte) attacker.row,
					(byte) defender.column, (byte) defender.row);
			int checkRange = moveCells.length / 2 + 1;

			switch (direction) {
				case 0:

					for (int idx = 0; idx < checkRange; idx++) {
						if (canReach(moveCells[idx])) {
							return true;
						}
					}
					break;
				case 1:
					for (int idx = moveCells.length - 1; idx > checkRange; idx--) {
						if (canReach(moveCells[idx])) {
							return true;
						}
					}
					break;
				// Walks up each column from the last row to row 1 and then moves to the next
				// column to the right; direction 3 does the same from the rightmost column
				// leftward.
				case 2: {
					byte size = attacker.moveRange;
					int offset = 0;
					int cellIndex = size * (size - 1) + offset;
					for (int idx = 0; idx < checkRange; idx++) {
						if (canReach(moveCells[cellIndex])) {
							return true;
						}

						if ((cellIndex -= size) < size) {
							cellIndex = size * (size - 1) + ++offset;
						}
					}
					break;
				}
				case 3: {
					byte size = attacker.moveRange;
					int offset = 0;
					int cellIndex = size * size - 1 - offset;
					for (int idx = 0; idx < checkRange; idx++) {
						if (canReach(moveCells[cellIndex])) {
							return true;
						}

						if ((cellIndex -= size) < size) {
							cellIndex = size * size - 1 - ++offset;
						}
					}
					break;
				}
				default:
					break;

			}
		}

		return false;
	}

	/**
	 * A cell counts when it is unobstructed, lies in moveCells and findPath finds a route to it;
	 * foundPath is overwritten either way.
	 */
	private boolean canReach(byte[] cell) {
		if (cell != null) {
			if (board.isObstructed(cell[0], cell[1], true, false)) {
				return false;
			}
			int index = 0;
			if ((index = indexOfCell(moveCells, cell[0], cell[1])) > -1) {
				foundPath = findPath(index, (byte) 7);
				if (foundPath != null) {
					// check if the cell is reachable
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds moveCells with radius 7 around the unit and returns a route to the given board
	 * cell.
	 */
	private Vector getReachable(Actor unit, byte column, byte row) {
		rebuildMoveCells(unit, (byte) 7);
		return findPath(indexOfCell(moveCells, column, row), (byte) 7);
	}

	/**
	 * Only when the defender's cell lies in the attacker's diamond: tries the cell behind the
	 * defender, then the two beside it, then the front. Returns 1 if the attacker already stands
	 * on one of them, 2 if it can walk to a free one (foundPath set), otherwise -1.
	 */
	private byte findAttackPosition(Actor attacker, Actor defender) {
		byte direction, facing;
		byte[] neighbor;
		int index = 0;
		if ((index = indexOfCell(moveCells, (byte) defender.column, (byte) defender.row)) > -1) {
			facing = TileMap.oppositeDirection(defender.facing); // get back of defender
			neighbor = board.neighborCell(defender.column, defender.row,
					facing, true);
			if (neighbor == null || neighbor[0] != attacker.column
					|| neighbor[1] != attacker.row) {
				if (neighbor != null
						&& !board.isObstructed(neighbor[0], neighbor[1], true, false)) {
					if (tryAttackFrom(neighbor, attacker, defender)) {
						return 2;
					}
				}
			} else {
				return 1;
			}
			// then the two cells beside the back
			direction = oppositeDirections(defender.facing)[0];
			neighbor = board.neighborCell(defender.column, defender.row,
					direction, true);
			if (neighbor == null || neighbor[0] != attacker.column
					|| neighbor[1] != attacker.row) {
				if (neighbor != null
						&& !board.isObstructed(neighbor[0], neighbor[1], true, false)) {
					if (tryAttackFrom(neighbor, attacker, defender)) {
						return 2;
					}
				}
			} else {
				return 1;
			}
			direction = oppositeDirections(defender.facing)[1];
			neighbor = board.neighborCell(defender.column, defender.row,
					direction, true);
			if (neighbor == null || neighbor[0] != attacker.column
					|| neighbor[1] != attacker.row) {
				if (neighbor != null
						&& !board.isObstructed(neighbor[0], neighbor[1], true, false)) {
					if (tryAttackFrom(neighbor, attacker, defender)) {
						return 2;
					}
				}
			} else {
				return 1;
			}
			// check front
			direction = defender.facing;
			neighbor = board.neighborCell(defender.column, defender.row,
					direction, true);
			if (neighbor == null || neighbor[0] != attacker.column || neighbor[1] != attacker.row) {
				if (neighbor != null
						&& !board.isObstructed(neighbor[0], neighbor[1], true, false)) {
					if (tryAttackFrom(neighbor, attacker, defender)) {
						return 2;
					}
				}
			} else {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Returns true with foundPath set when the cell lies in moveCells and a route reaches it; when
	 * the attacker already stands on the cell it attacks at once instead.
	 */
	private boolean tryAttackFrom(byte[] cell, Actor attacker, Actor defender) {
		if (cell == null) {
			return false;
		}
		int index = 0;
		if ((index = indexOfCell(moveCells, cell[0], cell[1])) > -1
				&& cell[0] == attacker.column && cell[1] == attacker.row) {
			// already standing on the cell: attack from here
			attacker.placeOnMap(false);
			faceAndAttack(attacker, defender);
			return true;
		}
		if (index > -1) {
			foundPath = findPath(index, (byte) 7);
			if (foundPath != null) {
				// check if cell is reachable
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Searches the straight lines in direction order 0 to 3 and targets the first enemy found; the
	 * cursor jumps to it and turnState becomes 7.
	 */
	private void findNearestEnemy() {
		buildDirectionPaths(activeUnit);
		boolean found = false;
		Actor enemy = null;
		search: for (int dir = 0; dir < 4; dir++) {
			for (int i = 0; i < board.enemies.size(); i++) {
				enemy = (Actor) board.enemies.elementAt(i);
				if (indexOfCell(directionPaths[dir], (byte) enemy.column, (byte) enemy.row) >= 0) {
					found = true;
					break search;
				}
			}
		}
		if (found) {
			turnState = 7;
			cursorX = enemy.column;
			cursorY = enemy.row;
			hoverUnit = enemy;
			return;
		}
		showMessage(GameStrings.noEnemiesNearMessage);
	}

	/**
	 * Linear search returning the first index whose cell matches, skipping null entries, or -1.
	 */
	private static int indexOfCell(byte[][] cells, byte column, byte row) {
		if (cells == null) {
			return -1;
		}
		int i = 0, s = cells.length;
		do {
			if (cells[i] != null && cells[i][0] == column
					&& cells[i][1] == row) {
				return i;
			}
		} while (++i < s);
		return -1; // not found
	}

    /**
     * Builds the paths in all four directions from the actor's cell and
     * marks them on the board's highlights.
     */
    private void buildDirectionPaths(Actor actor) {
        byte col = (byte) actor.column;
        byte row = (byte) actor.row;
        // The actor's animDelay decides whether each line starts at the adjacent cell (0) or skips
        // it (any other value); see buildPath.
        byte moveLimit = actor.animDelay;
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
        // With steps 0 only the adjacent cell is tried. Otherwise the adjacent cell is stepped
        // over unchecked and entries 1 and 2 hold the cells two and three steps away, entry 0
        // staying null.
        int len = (steps == 0) ? 1 : 3;
        byte[][] result = new byte[len][];
        int first = (steps == 0) ? 0 : 1;
        if (steps != 0) {
            byte[] neighbor = board.neighborCell(col, row, direction, true);
            if (neighbor == null) {
                return result;
            }
            col = neighbor[0];
            row = neighbor[1];
        }
        for (int i = first; i < len; i++) {
            byte cx = (i == first) ? col : result[i - 1][0];
            byte cy = (i == first) ? row : result[i - 1][1];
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
     * {@code moveCells}.
     */
    private void buildMoveCells(Actor entity, byte moveLimit) {
        for (int i = 0; i < board.mapWidth; i++) {
            for (int j = 0; j < board.mapHeight; j++) {
                board.highlights[i][j] = 0;
            }
        }
        cursorX = entity.column;
        cursorY = entity.row;
        moveCells = buildRing(entity, moveLimit);
        int sz = moveLimit * moveLimit;
        for (int i = 0; i < sz; i++) {
            byte[] tile = moveCells[i];
            if (tile == null || board.isObstructed(tile[0], tile[1], true,
                false)) {
                continue;
            }
            board.highlights[tile[0]][tile[1]] = 1;
        }
        // The actor's own cell is highlighted even when isObstructed rejected it.
        if (board.highlights[entity.column][entity.row] != 1) {
            board.highlights[entity.column][entity.row] = 1;
        }
        // The wider ring gives findRoute a one-cell border around moveCells.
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
            // The center row of the grid holds the line walked along directions 3 and 2 through
            // the actor's cell.
            int idx = (moveLimit / 2) * moveLimit + i;
            if (centerRow[i] != null) {
                result[idx] = new byte[2];
                result[idx][0] = centerRow[i][0];
                result[idx][1] = centerRow[i][1];
            }
        }
        // Each column away from the center gets a perpendicular line whose length grows by 2
        // toward the middle column and shrinks after it. Example with size 5: columns 0 and 4 hold
        // only the center-row cell, columns 1 and 3 hold 3 cells, column 2 holds 5.
        ringSize = 3;
        for (int i = 1; i < moveLimit - 1; i++) {
            int top = (moveLimit / 2) - (ringSize / 2);
            int base = (moveLimit / 2) * moveLimit + i;
            if (result[base] != null) {
                ringRow = buildLine(result[base][0], result[base][1], ringSize,
                    false);
                for (int j = top; j < top + ringSize; j++) {
                    int index = j * moveLimit + i;
                    if (ringRow[j - top] != null) {
                        result[index] = new byte[2];
                        result[index][0] = ringRow[j - top][0];
                        result[index][1] = ringRow[j - top][1];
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
        // The start cell sits in the middle slot; each loop step fills one slot on each side.
        // Example with len 5: slots 3 and 4 are walked one way and slots 1 and 0 the other.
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
                // A side stops for good when neighborCell returns null or a third value of 2 or
                // more; its remaining slots stay null.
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
        Vector visited = new Vector();
        Vector route = new Vector();
        // Coordinates are in the hint grid, which is radius + 2 wide, with the start at its
        // center; a moveCells index maps into it by adding 1 to each coordinate. Example with
        // radius 7: start (4, 4) in a 9-wide grid, and index 10 gives goal (4, 2).
        byte ox = (byte) (radius / 2 + 1);
        byte oy = (byte) (radius / 2 + 1);
        byte endX = (byte) (endIdx % radius + 1);
        byte endY = (byte) (endIdx / radius + 1);
        byte gridSize = (byte) (radius + 2);
        route.addElement(hintCells[oy * gridSize + ox]);
        visited.addElement(ox + "" + oy);
        byte curX = ox;
        byte curY = oy;
        byte[] goal = hintCells[endY * gridSize + endX];
        for (;;) {
            // Visited cells are never re-entered, so the loop ends within the grid's cell count,
            // at the goal or with null.
            byte[] step = nextStep(curX, curY, endX, endY, gridSize, visited);
            if (step == null) {
                return null;
            }
            route.addElement(new byte[]{step[0], step[1]});
            visited.addElement(step[2] + "" + step[3]);
            curX = step[2];
            curY = step[3];
            if (step[0] == goal[0]) {
                if (step[1] == goal[1]) {
                    break;
                }
            }
        }
        // The start cell is dropped, so the route begins with the first step.
        route.removeElementAt(0);
        return route;
    }

    /** Scores the four neighbors and returns the best move. */
    private byte[] nextStep(byte curX, byte curY, byte endX, byte endY,
        byte gridSize, Vector path) {
        byte[][] neighbors = new byte[4][];
        int[] score = new int[4];
        byte[][] best = new byte[4][];
        // Step 1. Evaluate the four neighbors.
        int i = 0;
        while (i < 4) {
            neighbors[i] = neighborCell(curX, curY, (byte) i, gridSize);
            if (neighbors[i] == null) {
                // The penalty 2 * gridSize exceeds any estimate, which is at most 2 * (gridSize -
                // 1) + 1, so any free neighbor beats a blocked one.
                score[i] = gridSize + gridSize;
            } else {
                byte nx = neighbors[i][0];
                byte ny = neighbors[i][1];
                if (avoidPrevious && nx == prevX && ny == prevY) {
                    avoidPrevious = false;
                    score[i] = gridSize + gridSize;
                } else {
                    if (path.contains(nx + "" + ny)) {
                        score[i] = gridSize + gridSize;
                    } else {
                        byte[] mapCell = null;
                        try {
                            mapCell = hintCells[ny * gridSize + nx];
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        if (mapCell == null) {
                            score[i] = gridSize + gridSize;
                        } else if (board.isObstructed(mapCell[0], mapCell[1],
                            false, false)) {
                            score[i] = gridSize + gridSize;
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
        // Ties keep the lowest index, so up is preferred, then down, left and right.
        for (i = 0; i < 4; i++) {
            if (score[i] < minScore) {
                bestIdx = i;
                minScore = score[i];
            }
        }
        // Only the first step of a search is recorded, for findPath's second search to avoid.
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
        // Example from (4, 4) toward (4, 2): neighbor (4, 3) scores 1, (3, 4) scores 3, and (4, 5)
        // scores 3 plus 1 for moving away along the goal's column, 4.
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
        // Directions 0 and 1 give {2, 3}, 2 and 3 give {0, 1}, other values {0, 0}.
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
                r[1] = 1;
                break;
        }
        return r;
    }

    /** One-step neighbor cell; {@code null} if off the grid. {@code size} = grid width. */
    private static byte[] neighborCell(byte col, byte row, byte dir, byte size) {
        // Moves within findRoute's square grid: 0 up a row, 1 down, 2 left, 3 right.
        switch (dir) {
            case 0:
                if (row > 0) {
                    return new byte[]{col, (byte) (row - 1)};
                }
                break;
            case 1:
                if (row < size - 1) {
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
        // run() calls loadScreen on its next tick because the state is 1; the splash is painted
        // meanwhile.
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
                // Reads the saved flags: a record equal to "0" enables continue, sound "1" mutes,
                // and a missing ctrl or anything but "1" keeps the default layout.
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
                // Level loading runs only after paint has set directGraphics; a new game also
                // saves progress, and a continue restores the plan before loading.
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
        // serviceRepaints waits for the pending paint, so the splash is shown once more before
        // finishLoading switches screens.
        repaint();
        serviceRepaints();
        finishLoading();
    }

    /** Enters the story script. */
    private void startScript() {
        screenState = 2;
        subState = 4;
        startFade();
        scriptMode = true;
        // Starts the stage track and runs the first command at once.
        music.play(0, -1);
        try {
            nextCommand();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the level script for {@code stageLevel} into the script queue,
     * ending it with the "-111" marker.
     */
    private void queueScript(byte stageLevel) {
        if (script == null) {
            script = new Vector();
        } else {
            script.removeAllElements();
        }
        loadDialogue(stageLevel);
        int len = scriptEntries.length;
        for (int i = 0; i < len; i++) {
            script.addElement(scriptEntries[i]);
        }
        script.addElement("-111");
        // currentStage is stored one past the plan; finishLevel subtracts it back.
        currentStage = (byte) (stageLevel + 1);
    }

    /** Unloads the board, resets the menu cursor and loads screen 5. */
    private void backToMainMenu() throws Exception {
        board.unload();
        logMemory();
        menuCursor = 0;
        // Screen 5 reloads the cover, and finishLoading then opens the main menu.
        enterScreen((byte) 5);
    }

    private void showLevelEnd() {
        subState = 13;
        // subState 13 fades the play band and loads the next plan when the fade completes.
        setFading(true);
    }

    private void showDefeat() {
        screenState = 5;
        setFading(true);
    }

    /** Opens the text-box screen. */
    private void showEnding(byte stageLevel) {
        endingPage = 0;
        // The page count equals the argument; both callers pass 2, giving pages 0 and 1.
        endingPageCount = stageLevel;
        buildEndingPage();
        screenState = 12;
        setFading(true);
    }

    /** Builds the text box for the current {@code endingPage}. */
    private void buildEndingPage() {
        // Only pages 0 and 1 have text.
        String[] text = null;
        switch (endingPage) {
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
        menuBox.layout();
        menuBox.reset();
    }

    private void showVictory() {
        screenState = 6;
        // bounce 20 makes the image slide in over frames at offsets 20, 11, 2 and -7 before
        // settling at 0.
        bounce = 20;
        setFading(true);
    }

    private void startNewGame() throws Exception {
        logMemory();
        // A new game starts at plan 0 and saves progress during loading.
        currentPlan = 0;
        enterScreen((byte) 2);
    }

    /** Teardown when a level ends; sets the exit flag. */
    private void finishLevel() {
        script.removeAllElements();
        scriptMode = false;
        // Plans 0, 1 and 3 go to the stage-end fade and then nextLevel; plan 10 opens the ending;
        // every other plan starts the battle on the loaded board.
        switch (currentStage - 1) {
            case 0:
            case 1:
            case 3:
                showLevelEnd();
                break;
            case 10:
                showEnding((byte) 2);
                break;
            default:
                beginBattle();
                break;
        }
        if (music != null) {
            // The music and script are released here, so later code must not assume either exists
            // until the next loadLevel.
            music.realizePlayer(0);
            music.stopTrack(0);
        }
        if (music != null) {
            music.releaseAll();
            music = null;
        }
        scriptEntries = null;
        script = null;
        exitPending = true;
    }

    /** Moves on to the next plan, or opens the text-box screen after the last one. */
    private void nextLevel() throws Exception {
        // Plans advance up to 8, after which the ending follows; each new plan loads through
        // screen 2, which also saves progress.
        if (currentPlan >= 8) {
            showEnding((byte) 2);
        } else {
            currentPlan = (byte) (currentPlan + 1);
            enterScreen((byte) 2);
        }
        exitPending = false;
    }

    /**
     * Runs the next command of the level script.
     * <p>
     * Takes the command id from the queue, consumes its arguments and
     * performs it (unit selection, movement, camera pans, dialogue, battles).
     *
     * @throws Exception if parsing fails.
     */
    private void nextCommand() throws Exception {
        // Does nothing while the camera scrolls, when the queue is empty, or while another command
        // is being consumed.
        if (board.scrolling) {
            return;
        }
        if (script.size() <= 0) {
            return;
        }
        if (scriptBusy) {
            return;
        }

        scriptBusy = true;
        subState = 4;
        // Command ids are decimal strings; their arguments follow in a fixed order as strings,
        // byte arrays or string arrays and are removed as they are read.
        byte command = Byte.parseByte((String) script.elementAt(0));
        currentCommand = command;
        script.removeElementAt(0);

        switch (command) {
            case -111:
                finishLevel();
                scriptBusy = false;
                return;
            // Units in the id array blink for 15 frames; the first becomes active and
            // drawScriptCommand waits until it stops blinking.
            case -110: {
                byte[] ids = (byte[]) script.elementAt(0);
                activeUnit.cameraFollow = false;

                for (int i = 0; i < ids.length; i++) {
                    Actor unit = this.board.findSpriteByType(ids[i]);
                    if (i == 0) {
                        activeUnit = unit;
                    }

                    unit.startBlink((byte) 15);
                }

                script.removeElementAt(0);
                clearHoverUnit();

                break;
            }
            // Arguments: ids, facings, then the id of the next active unit; if that id does not
            // parse, activeUnit becomes null. Type -9 also gets a frame per facing: 1 gives 0, 2
            // gives 6, 3 gives 7.
            case -109: {
                byte[] ids = (byte[]) script.elementAt(0);
                script.removeElementAt(0);
                byte[] facings = (byte[]) script.elementAt(0);

                for (int n = 0; n < ids.length; n++) {
                    Actor unit = this.board.findSpriteByType(ids[n]);
                    unit.facing = facings[n];
                    if (unit.type == -9) {
                        switch (facings[n]) {
                            case 1:
                                unit.frame = 0;
                                break;
                            case 2:
                                unit.frame = 6;
                                break;
                            case 3:
                                unit.frame = 7;
                                break;
                            default:
                                break;
                        }
                    }
                }

                script.removeElementAt(0);
                if (activeUnit != null) {
                    activeUnit.cameraFollow = false;
                }

                try {
                    byte uid = Byte.parseByte((String) script.elementAt(0));
                    activeUnit = this.board.findSpriteByType(uid);
                    activeUnit.placeOnMap(false);
                } catch (Exception e) {
                    activeUnit = null;
                }

                script.removeElementAt(0);
                clearHoverUnit();

                break;
            }
            // Starts a dialogue with the given lines; handleDialogKey advances the script after
            // the last line.
            case -108: {
                String[] lines = (String[]) script.elementAt(0);
                script.removeElementAt(0);
                showLines(lines);

                break;
            }
            // Arguments: ids, for -107 also their target cells, then the id of the next active
            // unit; -107 waits until that unit is shown, -103 until it is hidden.
            case -107:
            case -103: {
                byte[] ids = (byte[]) script.elementAt(0);
                script.removeElementAt(0);

                byte[][] cells = null;
                if (command == -107) {
                    cells = (byte[][]) script.elementAt(0);
                    script.removeElementAt(0);
                }

                for (int n = 0; n < ids.length; n++) {
                    Actor unit = this.board.findSpriteByType(ids[n]);
                    if (command == -107) {
                        unit.appearAt(cells[n][0], cells[n][1]);
                    } else {
                        unit.vanish();
                    }
                }

                try {
                    byte uid = Byte.parseByte((String) script.elementAt(0));
                    activeUnit = this.board.findSpriteByType(uid);
                    activeUnit.placeOnMap(true);
                } catch (Exception e) {
                    activeUnit = null;
                }

                script.removeElementAt(0);

                break;
            }
            case -106: // text message to show on the panel
                clearHoverUnit();
                this.panelText = (String) script.elementAt(0);

                script.removeElementAt(0);

                break;
            // Cell-to-pixel conversion matches drawCursor, odd rows shifted by half a tile. The
            // step is 4 pixels toward the end, so each gap must be a multiple of 4 for the pan to
            // finish.
            case -105: { // camera pan between two cells
                byte[] pan = (byte[]) script.elementAt(0);
                panX = pan[0] * board.tileWidth;
                if ((pan[1] % 2) != 0) {
                    panX += board.tileWidth / 2;
                }
                panY = pan[1] * board.tileHeight / 2;

                panEndX = pan[2] * board.tileWidth;
                if ((pan[3] % 2) != 0) {
                    panEndX += board.tileWidth / 2;
                }

                panEndY = pan[3] * board.tileHeight / 2;

                panStepX = (byte) ((pan[0] == pan[2]) ? 0 : ((pan[0] > pan[2]) ? 4 : -4));
                panStepY = (byte) ((pan[1] == pan[3]) ? 0 : ((pan[1] > pan[3]) ? 4 : -4));

                script.removeElementAt(0);

                break;
            }
            // Example: "5" gives values 5 down to 0 and the script moves on after six frames.
            case -104:
                waitTicks = Byte.parseByte((String) script.elementAt(0));
                script.removeElementAt(0);

                break;
            // Sets frame 2 on type -9; drawScriptCommand sets frame 1 and moves on after 21
            // frames. -101 does the same with frames 4 and 0.
            case -102:
                this.board.findSpriteByType((byte) -9).frame = 2;
                this.counter = 0;

                break;
            case -101:
                this.board.findSpriteByType((byte) -9).frame = 4;
                this.counter = 0;

                break;
            case -100:
                this.board.findSpriteByType((byte) -9).frame = 1;

                break;
            case -99:
                this.board.findSpriteByType((byte) -9).frame = 0;

                break;
            // Starts auras on the listed units and follows the last one; see drawScriptCommand for
            // the 20-tick wait.
            case -98: {
                Actor unit = null;
                byte[] ids = (byte[]) script.elementAt(0);
                effectUnitIds = ids;

                script.removeElementAt(0);

                for (int n = 0; n < ids.length; n++) {
                    (unit = this.board.findSpriteByType(ids[n])).startAura();
                }

                if (activeUnit != null) {
                    activeUnit.cameraFollow = false;
                }

                activeUnit = unit;
                activeUnit.placeOnMap(true);
                this.waitTicks = 20;

                break;
            }
            // Sets the listed units burning and follows the last one for 13 ticks before they
            // stop.
            case -97: {
                Actor unit = null;
                byte[] ids = (byte[]) script.elementAt(0);
                effectUnitIds = ids;

                script.removeElementAt(0);

                for (int n = 0; n < ids.length; n++) {
                    (unit = this.board.findSpriteByType(ids[n])).burning = true;
                }

                if (activeUnit != null) {
                    activeUnit.cameraFollow = false;
                }

                activeUnit = unit;
                activeUnit.placeOnMap(true);
                this.waitTicks = 13;

                break;
            }
            // Places the targeting cursor at the given cell with a radius-9 diamond around the
            // active unit.
            case -2:
            case 6:
            case 7: {
                byte[] initPos = (byte[]) script.elementAt(0);
                this.rebuildMoveCells(activeUnit, (byte) 9);

                this.cursorX = initPos[0];
                this.cursorY = initPos[1];
                clearHoverUnit();
                script.removeElementAt(0);

                break;
            }
            // Makes the unit with the given id active and starts its labels sliding in from offset
            // 14.
            case 0:
            case 4: {
                byte uid = Byte.parseByte((String) script.elementAt(0));
                activeUnit.cameraFollow = false;
                activeUnit = this.board.findSpriteByType(uid);
                activeUnit.placeOnMap(false);
                clearHoverUnit();
                labelOffset = 14;
                script.removeElementAt(0);

                break;
            }
            // Arguments: a count, then per move an id and a byte array {column, row, flag}; flag 1
            // makes that unit active. Example from plan 1: "2", "1", "-12", {2, 25, 1} walks unit
            // -12 to (2, 25) and follows it.
            case 2: {
                byte moveCount = Byte.parseByte((String) script.elementAt(0));
                script.removeElementAt(0);

                boolean active = false;
                Actor unit = null;

                for (int n = 0; n < moveCount; n++) {
                    byte uid = Byte.parseByte((String) script.elementAt(0));

                    script.removeElementAt(0);
                    byte[] move = (byte[]) script.elementAt(0);
                    unit = this.board.findSpriteByType(uid);

                    clearHoverUnit();
                    if (move[2] == 1) {
                        active = true;
                        activeUnit = unit;
                        unit.placeOnMap(false);
                    } else {
                        unit.cameraFollow = false;
                    }

                    Vector curPath = getReachable(unit, move[0], move[1]);

                    unit.followPath(curPath);

                    script.removeElementAt(0);
                }

                if (!active) {
                    activeUnit = unit;
                }

                hoverUnit = null;

                break;
            }
            // Arguments: attackers and their targets, pairwise by index; each attack deals a fixed
            // 20, and the first pair becomes activeUnit and defender.
            case 8: {
                byte[] attackers = (byte[]) script.elementAt(0);
                script.removeElementAt(0);
                byte[] targets = (byte[]) script.elementAt(0);

                for (int n = 0; n < attackers.length; n++) {
                    Actor attacker = this.board.findSpriteByType(attackers[n]);
                    Actor target = null;
                    if (targets != null) {
                        target = this.board.findSpriteByType(targets[n]);
                    }

                    if (n == 0) {
                        if (activeUnit != null) {
                            activeUnit.cameraFollow = false;
                        }
                        activeUnit = attacker;
                        activeUnit.placeOnMap(false);
                        this.defender = target;
                    }

                    attacker.attack(false, target, 20);
                    if (target != null) {
                        attacker.facing = TileMap.hexDirection((byte) attacker.column, (byte) attacker.row, (byte) target.column, (byte) target.row);
                    }
                }

                clearHoverUnit();
                script.removeElementAt(0);

                break;
            }
            // Arguments: caster id and target id; plays the caster's monster effect on the target
            // behind a fade.
            case 14: {
                startFade();
                setFading(true);

                byte uid = Byte.parseByte((String) script.elementAt(0));
                script.removeElementAt(0);

                activeUnit.cameraFollow = false;
                activeUnit = this.board.findSpriteByType(uid);

                byte targetId = Byte.parseByte((String) script.elementAt(0));
                this.defender = this.board.findSpriteByType(targetId);
                this.defender.placeOnMap(false);

                activeUnit.startHurt();

                startEffect(activeUnit.petId);
                clearHoverUnit();
                script.removeElementAt(0);

                break;
            }
            // Argument: the unit that uses an item, played as type 1 behind a fade.
            case 15: {
                startFade();
                setFading(true);

                byte uid = Byte.parseByte((String) script.elementAt(0));
                activeUnit.cameraFollow = false;
                activeUnit = this.board.findSpriteByType(uid);
                activeUnit.placeOnMap(false);

                this.strikePending = true;
                this.pendingItemType = 1;

                script.removeElementAt(0);

                break;
            }
            // Argument: the unit that dies; drawScriptCommand removes it after the wait.
            case 16: {
                byte uid = Byte.parseByte((String) script.elementAt(0));
                activeUnit.cameraFollow = false;
                activeUnit = this.board.findSpriteByType(uid);
                activeUnit.placeOnMap(false);
                activeUnit.die();
                script.removeElementAt(0);

                break;
            }
            // Starts a turn banner with the command value as turnState.
            case 17:
            case 18:
                clearHoverUnit();
                startTurn(currentCommand);

                break;
            default:
                break;
        }

        scriptBusy = false;
        currentCommand = command;
        stateTicks = 0;
    }

    /** Starts the turn banner for the given command (17 or 18). */
    private void startTurn(byte state) {
        // Resets the unit walk, banner slide and counters for a new side's turn; turnState 17 or
        // 18 selects the banner.
        unitIndex = 0;
        subState = 4;
        bounce = 20;
        counter = 0;
        this.turnState = state;
        stateTicks = 0;
        board.setViewport(0, 0, Game.screenWidth, Game.screenHeight);

        hoverUnit = null;
    }

    /**
     * Renders the overlay of the running script command and advances the
     * script once the command has finished.
     *
     * @param graphics The graphics context.
     * @throws Exception if rendering fails.
     */
    private void drawScriptCommand(Graphics graphics) throws Exception {
        // Runs every frame in script mode: draws the edge bars, plays the current command's
        // animation and calls nextCommand when it is finished.
        drawFade(graphics, 15, true);

        switch (currentCommand) {
            case -110:
                if (!this.board.scrolling && !this.activeUnit.blinking) {
                    nextCommand();
                }
                break;
            case -109:
                this.hoverUnit = null;
                if (!this.board.scrolling) {
                    nextCommand();
                }
                break;
            case -107:
                if (!this.activeUnit.hidden) {
                    nextCommand();
                }
                break;
            case -106:
                drawMessage(graphics, panelText);
                break;
            case -105: // camera pan
                if (panX != panEndX) {
                    board.scrollX += panStepX;
                    panX -= panStepX;
                }

                if (panY != panEndY) {
                    board.scrollY += panStepY;
                    panY -= panStepY;
                }

                if (panX == panEndX && panY == panEndY) {
                    nextCommand();
                }
                break;
            case -98:
                // Both countdowns run each frame, so the wait drops by 2 per frame. From 20 the
                // first check reaches 0 on the eleventh frame, which resets the units, and the
                // second check then sees -1 and moves on.
                if (waitTicks-- <= 0) {
                    for (int i = 0; i < effectUnitIds.length; i++) {
                        this.board.findSpriteByType(effectUnitIds[i]).resetState();
                    }
                }
                // falls through
            case -104:
                if (waitTicks-- <= 0) {
                    nextCommand();
                }
                break;
            case -103:
                if (activeUnit.hidden) {
                    nextCommand();
                }
                break;
            case -102:
                // The check uses the value before the increment, so frames with counter 0 to 20
                // pass: 21 frames.
                if (counter++ >= 20) {
                    this.board.findSpriteByType((byte) -9).frame = 1;
                    counter = 0;
                    nextCommand();
                }
                break;
            case -101:
                if (counter++ >= 20) {
                    this.board.findSpriteByType((byte) -9).frame = 0;
                    counter = 0;
                    nextCommand();
                }
                break;
            case -100:
            case -99:
                nextCommand();
                break;
            case -97:
                // From 13 the countdown checks 13 down to 0, so burning ends on the fourteenth
                // frame.
                if (waitTicks-- <= 0) {
                    for (int i = 0; i < effectUnitIds.length; i++) {
                        this.board.findSpriteByType(effectUnitIds[i]).burning = false;
                    }
                    nextCommand();
                }
                break;
            case -2:
                showCursorAndHighlights();
                cursorMode = 1;
                break;
            case 2:
                hoverUnit = null;
                if (!activeUnit.pathActive) {
                    nextCommand();
                }
                break;
            case 6:
                showCursorAndHighlights();
                cursorMode = 0;
                break;
            case 7:
                showCursorAndHighlights();
                cursorMode = 0;
                break;
            case 8:
                if (this.defender != null) {
                    if (!activeUnit.attacking && !defender.beingHit) {
                        nextCommand();
                    }
                    break;
                }
                if (!activeUnit.attacking) {
                    nextCommand();
                }
                break;
            case 14:
                if (this.board.scrolling) {
                    return;
                }

                this.board.hideTiles = true;
                this.redrawAll = true;

                // The fade band runs from y 40 to 280 here, narrower than in turn mode.
                if (fadeRect(graphics, 0, 40, Game.screenWidth, 240)) {
                    this.redrawAll = true;
                    this.board.paint(graphics, directGraphics);

                    if (drawEffect(graphics, defender)) {
                        this.board.hideTiles = false;
                        this.redrawAll = false;

                        activeUnit.restoreState();

                        nextCommand();
                    }
                    break;
                }

                this.board.paint(graphics, directGraphics);
                this.board.hideTiles = false;
                break;
            case 15:
                this.board.hideTiles = true;
                this.redrawAll = true;

                if (fadeRect(graphics, 0, 40, Game.screenWidth, 240)) {
                    if (this.strikePending) {
                        // Script items use a fixed -50 where turn mode passes 5 times currentPlan.
                        this.activeUnit.triggerItem((byte) -50);
                        this.strikePending = false;
                    }

                    this.redrawAll = true;
                    this.board.paint(graphics, directGraphics);

                    if (itemEffectDone(activeUnit)) {
                        nextCommand();
                        this.board.hideTiles = false;
                        this.redrawAll = false;
                    }
                    break;
                }

                this.board.paint(graphics, directGraphics);
                this.board.hideTiles = false;
                break;
            case 16:
                // stateTicks rises by 2 per frame, counting both increments, so frames 1 to 8 wait
                // and the ninth checks whether the unit is dead.
                if (this.stateTicks >= 15) {
                    if (activeUnit.dead) {
                        activeUnit.remove(true);
                        nextCommand();
                    }
                    break;
                }

                this.stateTicks++;
                break;
            default:
                break;
        }

        stateTicks++;
    }

    /**
     * Draws the turn banner sliding in and holds it for a while.
     *
     * @param graphics Graphics
     * @param type     17 for the player's turn, otherwise the enemy's
     * @return true when the banner has been shown long enough
     */
    private boolean drawTurnBanner(Graphics graphics, byte type) {
        Image img = (type == 17) ? ratTipImage : eatTipImage;
        // The banner slides up by bounce while its caption slides down by the same amount.
        graphics.drawImage(img, 0 + (Game.screenWidth - ratTipImage.getWidth()) / 2, 123 + (30 - ratTipImage.getHeight()) / 2 - this.bounce, 0);

        drawCenteredText(graphics, (type == 17) ? GameStrings.yourTurnLabel : GameStrings.enemyTurnLabel, 0, 160 - fontHeight + this.bounce, (byte) 2, new int[]{16777215, 0});

        if (this.bounce > 0) {
            bounce -= 9;
        } else {
            // After the slide settles, counter counts from 0; the banner reports done on the
            // eleventh settled frame.
            if (counter >= 10) {
                return true;
            }

            counter++;
            bounce = 0;
        }

        return false;
    }

    /**
     * Draws a message near the bottom of the screen.
     *
     * @param graphics Graphics
     */
    private void drawMessage(Graphics graphics, String message) {
        // x centers lineWidth cells of 12 pixels; y lifts the block by message.length() /
        // lineWidth + 1 lines. Example with 30 characters and lineWidth 19: two lines, so y =
        // screenHeight - 2 * fontHeight + 10.
        int x = (Game.screenWidth - lineWidth * cellSize) / 2;
        int y = Game.screenHeight - ((message.length() / lineWidth + 1) * fontHeight) + 10;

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
    private void handleDialogKey(int keyCode, int gameAction) throws Exception {
        // The key only advances once the current line has finished; after the last line the script
        // continues, or turn mode resumes outside the script.
        if ((gameAction == Canvas.FIRE || keyCode == 7) && lineFinished) {
            if (lineIndex < lineCount - 1) {
                lineIndex++;
                showNextLine();
            } else {
                dialogActive = false;
                if (scriptMode) {
                    nextCommand();
                } else {
                    focusActiveUnit();
                }
            }
        }

        // The key also reaches the text box, after any new line has been built, so the box shown
        // now receives it.
        if (textBox != null) textBox.keyPressed(keyCode);
    }

    /**
     * Draws the speaker's icon and the dialogue text box.
     *
     * @param graphics Graphics
     */
    private void drawDialog(Graphics graphics) {
        if (board.scrolling) return;

        int iH = (fontHeight * 2) + 15;

        // Example on a 240-pixel screen: labelLength 38 gives 19 cells of 12 = 228 pixels, so the
        // portrait x is 6.
        drawPortrait(graphics, (Game.screenWidth - labelLength / 2 * cellSize) / 2, Game.screenHeight - iH - 60, speakerId);

        if (textBox != null) {
            textBox.draw(graphics);
            lineFinished = textBox.isFinished();
        }
    }

    /**
     * Starts a dialogue with the given lines.
     */
    private void showLines(String[] dialogLines) {
        // Switches to dialogue subState 3 and shows the first line.
        hoverUnit = null;

        subState = 3;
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
            // A line with a colon selects the speaker by the number before it; a line without one
            // leaves the previous text box in place.
            hasSpeaker = dialogLines[lineIndex].indexOf(":") != -1;

            if (hasSpeaker) {
                hasSpeaker = false;
                String charId = dialogLines[lineIndex];
                speakerId = Byte.parseByte(charId.substring(0, charId.indexOf(":")));

                if (activeUnit != null) activeUnit.cameraFollow = false;

                activeUnit = this.board.findSpriteByType(speakerId);
                activeUnit.placeOnMap(false);

                // The array entry is rewritten in place to its text part, so showing the same
                // entry again finds no speaker prefix.
                dialogLines[lineIndex] = dialogLines[lineIndex].substring(dialogLines[lineIndex].indexOf(":") + 1);
                String log = dialogLines[lineIndex];
                textBox = new TextBox(log, 10, Game.screenHeight - fontHeight * 2 - 25, 220, fontHeight, 2, Game.font);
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
    private void drawPortrait(Graphics graphics, int x, int y, int id) {
        // Picks a bigIcon cell, the third and fourth draw arguments, per unit type; unknown types
        // use the same cell as -9, and types -20 and -21 have no portrait.
        switch (id) {
            case -23:
            case -18:
            case -17:
            case -12:
                bigIcon.draw(graphics, x, y, 1, 5);
                return;
            case -22:
                bigIcon.draw(graphics, x, y, 1, 2);
                return;
            case -21:
            case -20:
                return;
            case -19:
                bigIcon.draw(graphics, x, y, 2, 1);
                return;
            case -16:
            case -15:
            case -13:
            case -11:
            case -10:
                bigIcon.draw(graphics, x, y, 2, 2);
                return;
            case -14:
                bigIcon.draw(graphics, x, y, 2, 5);
                return;
            case -9:
                bigIcon.draw(graphics, x, y, 1, 1);
                return;
            case -8:
                bigIcon.draw(graphics, x, y, 2, 3);
                return;
            case -7:
                bigIcon.draw(graphics, x, y, 2, 4);
                return;
            case -6:
                bigIcon.draw(graphics, x, y, 1, 4);
                return;
            case -5:
                bigIcon.draw(graphics, x, y, 1, 3);
                return;
            default:
                bigIcon.draw(graphics, x, y, 1, 1);
                return;
        }
    }

    /**
     * Main game loop.
     */
    public final void run() {
        while (running) {
            // The canvas monitor is held for the whole tick, including the load and the sleep.
            synchronized (this) {
                try {
                    Game.ticks++;

                    // repaint only requests a paint; the loading branch then works on the state
                    // paint will show.
                    this.repaint();

                    switch (screenState) {
                        case 1:
                            loadScreen();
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

    /**
     * Battle screen at stage start; subState 14 fades in and then starts the script.
     */
    private void startGame() {
        screenState = 2;
        subState = 14;
        setFading(false);
    }

    private void beginPlan() {
        // Clears the commit flag, shows the story or starts the stage, and fades in.
        startPending = false;

        showStory();

        setFading(false);
    }

    /**
     * Shows the story pages of the current stage, or starts the game
     * directly when the stage has none.
     */
    private void showStory() {
        String[] info = null;

        switch (currentPlan) {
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
                // Plans without a story start the stage at once, marked as already committed.
                startPending = true;

                startGame();

                return;
        }

        int lineHeight = Game.font.getHeight();
        // Rows fit (screenHeight - 10) / lineHeight; screen 4 shows the pages and a later FIRE
        // starts the stage.
        menuBox = new TextBox(info, 10, 10, Game.screenWidth - 30, lineHeight, ((Game.screenHeight - 10) / lineHeight), Game.font);
        menuBox.layout();
        menuBox.reset();
        screenState = 4;
    }

    /**
     * Loads the current stage: board, level data, music, and the start camera position.
     *
     * @param recover passed on to the level data loader.
     */
    private void loadLevel(boolean recover) throws Exception {
        // Clears the busy flag so the new script's first command is not refused.
        scriptBusy = false;

        if (board == null) {
            board = new TileMap(this);
        }

        board.unload();
        board.loadStageImages(currentPlan);
        // Example for plan 4: mapTypes gives 1, so /res/1.mpd and /res/1.bin are loaded with
        // mapType 1, and musicType 3 selects /res/4.mid.
        board.loadMap(this, "/res/" + mapTypes[currentPlan] + ".mpd");
        board.loadLevel("/res/" + mapTypes[currentPlan] + ".bin", mapType[currentPlan], recover);

        board.setViewport(0, 0, Game.screenWidth, Game.screenHeight);

        if (music != null) {
            music.releaseAll();
            music = null;
        }

        music = new MidiPlayer(new String[]{"/res/" + (musicType[currentPlan] + 1) + ".mid"});
        redrawAll = false;
        board.hideTiles = false;
        board.scrolling = false;
        paused = false;
        queueScript(currentPlan);

        // Starting camera cell per plan; plans without an entry start at (2, 6).
        switch (currentPlan) {
            case 0:
                board.centerOn((byte) 6, (byte) 34, true);
                break;
            case 1:
                board.centerOn((byte) 1, (byte) 27, true);
                break;
            case 4:
                board.centerOn((byte) 8, (byte) 26, true);
                break;
            case 5:
                board.centerOn((byte) 7, (byte) 25, true);
                break;
            case 6:
                board.centerOn((byte) 0, (byte) 27, true);
                break;
            default:
                board.centerOn((byte) 2, (byte) 6, true);
                break;
        }

        if (currentPlan == 2) {
            ((Actor) board.allies.elementAt(0)).facing = 1;
        }
    }

  /**
   * Marks that a save exists, stores the plan, and asks each ally to save itself; errors are
   * printed.
   */
  private void saveProgress()
  {
    try
    {
      RecordStore recordstore = new RecordStore();
      recordstore.open("rms");
      
      recordstore.put("record", String.valueOf("0"));
      this.continueEnabled = true;
      
      recordstore.put("plan", "" + this.currentPlan);
      recordstore.close();
      if (this.board != null) {
        for (int i = 0; i < this.board.allies.size(); i++) {
          ((Actor)this.board.allies.elementAt(i)).save();
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
  
  /**
   * Restores only the plan, 0 if missing; loadLevel(true) then passes recovery on to the board.
   */
  private void loadProgress()
  {
    try
    {
      RecordStore recordstore = new RecordStore();
      recordstore.open("rms");
      
      this.currentPlan = (byte)RecordStore.getInt("plan", 0);
      recordstore.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
  
  /**
   * Loads the shared images and animations once, on the startup load; a failure propagates to
   * loadScreen.
   */
  private void loadImages()
    throws Exception
  {
    digitsImage = Image.createImage("/res/nums.png");
        
    deadIcon = new AnimatedSprite("/res/dead.png", 15, 34);
    
    this.buttonSprite = new AnimatedSprite("/res/button.png", 17, 14);
    
    shadowImage = Image.createImage("/res/shadow.png");
            
    this.lightAnim = new Animation("/res/light.dat", "/res/light.png");

    this.magicAnim = new Animation("/res/magic.dat", "/res/magic.png");

    this.fireAnim = new Animation("/res/fire.dat", "/res/fire.png");

    this.diaoAnim = new Animation("/res/diao.dat", "/res/diao.png");
    this.diaoAnim.setFrame(0);

    this.pandaAnim = new Animation("/res/panda.dat", "/res/panda.png");


    this.ratTipImage = Image.createImage("/res/rat_tip.png");
    this.eatTipImage = Image.createImage("/res/eat_tip.png");
    arrowIcon = new AnimatedSprite("/res/jiantou.png", 18, 18);

    this.statusSprite = new AnimatedSprite("/res/sleep.png", 17, 20);

    this.puzzleSprite = new AnimatedSprite("/res/puzzle.png", 40, 40);


    this.trapSprite = new AnimatedSprite("/res/trap.png", 22, 12);
    cornerImage1 = Image.createImage("/res/corner1.png");
    cornerImage2 = Image.createImage("/res/corner2.png");
    this.bigIcon = new AnimatedSprite("/res/icon1.png", 67, 58);

    this.highlightImage = Image.createImage("/res/rect.png");
    this.choiceImage = Image.createImage("/res/choice.png");
    this.pointerImage = Image.createImage("/res/point1.png");
  }

  /**
   * Opens a radial menu with its labels 24 pixels out; drawUnitLabels pulls them in to 14, 4 and
   * then 0.
   */
  private void showTurnMenu(byte state)
  {
    labelOffset = 24;  
    this.turnState = state;
    this.hoverUnit = null;
  }

  /**
   * Null or empty hides a side; a right hint equal to "skip" bobs like the left arrow, any other
   * text draws a still arrow.
   */
  private void drawChoiceHints(Graphics g, String leftHint, String rightHint)
  {
    if ((leftHint != null) && (!leftHint.equals(""))) {
      arrowIcon.draw(g, 5, 303 + this.hintFrame, 1, 2);
    }

    if ((rightHint != null) && (rightHint.equals("skip")))
      arrowIcon.draw(g, 223, 303 + this.hintFrame, 1, 2);
    else if ((rightHint != null) && (!rightHint.equals(""))) {
      arrowIcon.draw(g, 223, 303, 1, 1);
    }

    this.hintFrame = (byte)(this.hintFrame + 1);
    if (this.hintFrame >= 5) {
      this.hintFrame = 0;
    }
  }

  /**
   * Unlike drawChoiceHints, an empty string still shows its button; only null hides it.
   */
  private void drawHintButtons(Graphics g, String leftHint, String rightHint)
  {
    if (leftHint != null) {
      this.buttonSprite.draw(g, 7, 300, 1, 1);
    }
    if (rightHint != null)
      this.buttonSprite.draw(g, 216, 300, 1, 2);
  }

  /**
   * Places up to four labels around the unit's screen position, each pushed outward by
   * labelOffset.
   */
  private void drawUnitLabels(Graphics g, Actor unit, String[] labels)
  {
    int x = unit.posX + this.board.scrollX;
    int y = unit.posY + this.board.scrollY - unit.drawOffsetY;
    if (labels[0] != null) {
      drawText(g, x - (Game.font.stringWidth(labels[0]) >> 1), y - 25 - fontHeight + labelOffset, labels[0]);
    }

    if (labels[1] != null) {
      drawText(g, x - 12 - Game.font.stringWidth(labels[1]) + labelOffset, y - 10 - (fontHeight >> 1), labels[1]);
    }

    if (labels[2] != null) {
      drawText(g, x + 8 - labelOffset, y - 10 - (fontHeight >> 1), labels[2]);
    }

    if (labels[3] != null) {
      drawText(g, x - (Game.font.stringWidth(labels[3]) >> 1), y + 1 - labelOffset, labels[3]);
    }

    // labels slide in towards the unit until the offset reaches zero
    if (labelOffset > 4) labelOffset = (byte)(labelOffset - 2 - 8);  else
      labelOffset = 0;
  }

  private void drawText(Graphics g, int x, int y, String text)
  {
    drawOutlinedText(g, text, x, y, 16776960, 0);
  }

  /**
   * Unless cornersOnly, draws a layered border and a translucent black fill with alpha 0x77 inside
   * it; the corner image is then flipped or rotated for each corner requested. The result is
   * always true.
   */
  private static boolean drawFrame(Graphics g, DirectGraphics dg, int x, int y, int width, int height, boolean cornersOnly, boolean[] corners)
  {
    Image corner = cornersOnly ? cornerImage1 : cornerImage2;
    int cornerSize = corner.getWidth();
    if (!cornersOnly)
    {
      g.setColor(2920705);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.setColor(15728485);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      g.setColor(12244787);
      g.drawRect(x + 3, y + 3, width - 7, height - 7);
      g.drawRect(x + 4, y + 4, width - 9, height - 9);
      dg.fillPolygon(new int[] { x + 5, x + 5 + (width - 11), 
        x + 5 + (width - 11), x + 5 }, 0, 
        new int[] { y + 5, y + 5, y + 5 + (height - 11), 
        y + 5 + (height - 11) }, 0, 4, 1996488704);

      g.setColor(9873722);
      g.drawRect(x + 5, y + 5, width - 11, height - 11);
    }

    // corner images, flipped or rotated per corner
    if (corners[0]) dg.drawImage(corner, x, y, 0, DirectGraphics.FLIP_VERTICAL);
    if (corners[1]) dg.drawImage(corner, x + width - cornerSize, y, 0, DirectGraphics.ROTATE_180);
    if (corners[2]) g.drawImage(corner, x, y + height - cornerSize, 0);
    if (corners[3]) dg.drawImage(corner, x + width - cornerSize, y + height - cornerSize, 
        0, DirectGraphics.FLIP_HORIZONTAL);

    return true;
  }

  /**
   * A fade-out starts at alpha 0 and darkens; a fade-in starts at 0xEE and clears. Both clear
   * skipEnabled until fadeRect completes them.
   */
  private void setFading(boolean fadeOut)
  {
    fading = fadeOut;
    fadeColor = fadeOut ? 0 : -301989888;

    fadeActive = true;
    skipEnabled = false;
  }

  // Draws one step of a translucent black fade over the given rectangle; returns true once the fade is complete.
  private static boolean fadeRect(Graphics g, int x, int y, int width, int height)
  {
    if (directGraphics == null) directGraphics = DirectUtils.getDirectGraphics(g);

    if (fadeActive)
    {
      if (fading) {
        // Darkening steps alpha by 0x22 (0x00, 0x22, ..., 0xCC drawn), and at 0xEE the area is
        // filled solid black and true returns, on the eighth call and on every later one.
        if ((fadeColor & 0xFF000000) == -301989888)
        {
          g.setColor(0);
          g.fillRect(x, y, width, height);
          skipEnabled = true;
          return true;
        }
        directGraphics.fillPolygon(new int[] { x, x + width, 
          x + width, x }, 0, 
          new int[] { y, y, y + height, 
          y + height }, 0, 4, fadeColor);

        fadeColor += 570425344;
      } else {
        // Clearing draws alphas 0xEE down to 0x44 and returns true once alpha reaches 0x22, on the
        // seventh call and every later one.
        if ((fadeColor & 0xFF000000) == 570425344)
        {
          skipEnabled = true;
          return true;
        }
        directGraphics.fillPolygon(new int[] { x, x + width, 
          x + width, x }, 0, 
          new int[] { y, y, y + height, 
          y + height }, 0, 4, fadeColor);

        fadeColor -= 570425344;
      }
    }
    return false;
  }

  private int drawCenteredText(Graphics g, String text, int x, int y, byte style, int[] colors)
  {
    // Centered across the full screen width; only y comes from the arguments. Style 0 draws plain,
    // 1 shadowed, 2 outlined; the x used is returned.
    int centeredX = (Game.screenWidth - Game.font.stringWidth(text) >> 1);

    switch (style) {
    case 0:
      g.setColor(colors[0]);
      g.drawString(text, centeredX, y, 0);
      break;
    case 1:
      drawShadowText(g, text, centeredX, y, colors[0], 
        true);
      break;
    case 2:
      drawOutlinedText(g, text, centeredX, y, colors[0], 
        colors[1]);
    }

    return centeredX;
  }

  /**
   * Draws the text eight times in the outline colour at one-pixel offsets, then once in the fill
   * colour; layout 2 uses a drop shadow instead.
   */
  private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor)
  {
    if (currentLayout == 2) {
      drawShadowText(g, text, x, y, color, true);
      return;
    }

    g.setColor(outlineColor);
    g.drawString(text, x - 1, y - 1, 0);
    g.drawString(text, x, y - 1, 0);
    g.drawString(text, x + 1, y - 1, 0);
    g.drawString(text, x - 1, y, 0);
    g.drawString(text, x + 1, y, 0);
    g.drawString(text, x - 1, y + 1, 0);
    g.drawString(text, x, y + 1, 0);
    g.drawString(text, x + 1, y + 1, 0);

    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  public static final void drawShadowText(Graphics g, String text, int x, int y, int color, boolean shadow)
  {
    if (shadow) {
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, 0);
    }
    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  /**
   * Splits by character count, not pixel width, drawing lineLength characters per line.
   */
  private void drawWrappedText(Graphics g, String text, int x, int y, byte lineLength, int color)
  {
    g.setColor(color);

    while (text.length() > lineLength)
    {
      drawOutlinedText(g, text.substring(0, lineLength), 
              x, 
              y, 
              color, 
              0);
      y += fontHeight;
      text = text.substring(lineLength);
    }
    if (text.length() > 0) {
      drawOutlinedText(g, text, x, y, color, 0);
    }
  }

  // Draws a non-negative number using the digit strip image, each digit 7 pixels wide.
  public static final void drawNumber(Graphics g, String digits, int x, int y, int spacing)
  {
    if (digits.startsWith("-")) {
      return;
    }

    int digitX = x; int end = 1;
    int count = digits.length();
    if (digits.equals("0")) {
      g.setClip(x, y, 7, 10);
      g.drawImage(digitsImage, x, y, 0);
    } else {
      for (int index = 0; index < count; index++) {
        int digit = Integer.parseInt(digits.substring(index, end));
        // Shifting the strip left by 7 times the digit puts that glyph in the 7-pixel clip window
        // at digitX. Example "30" with spacing 0: the 3 is drawn at x with the strip at x - 21,
        // and the 0 six pixels further right.
        int imageX = digitX - 7 * digit;
        g.setClip(imageX + 7 * digit, y, 7, 10);

        g.drawImage(digitsImage, imageX, y, 0);
        end++;
        digitX += (spacing + 7 - 1);
      }
    }
    // Restores the full-screen clip for later drawing.
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
  }

  private static void drawFrameBox(Graphics g, int x, int y, int width, int height) {
    drawFrame(g, directGraphics, x, y, width, height, 
      false, new boolean[] { true, true, true, true });
  }

  /**
   * Writes one key into the named store through the game's RecordStore class; errors are printed.
   */
  private static void saveRecord(String storeName, String key, String value) {
    try { RecordStore recordstore = new RecordStore();

      recordstore.open(storeName);
      recordstore.put(key, value);
      recordstore.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Returns the stored value or null when it is missing or reading fails.
   */
  private static String loadRecord(String storeName, String key) {
    String value = null;
    try {
      RecordStore recordstore = new RecordStore(); recordstore.open(storeName);
      value = RecordStore.getString(key);
      recordstore.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return value;
  }

  /**
   * Picks the screen after loading: the main menu for 0 and 5, the stage story for 2 and 4, and
   * for 6 the sound prompt with its own track.
   */
  private void finishLoading()
  {
    switch (GameScreen.pendingScreen) {
      case 0: case 5: 
      GameScreen.screenState = 3;
      break;
      case 2: beginPlan();
      break;
      case 3:
      break;
      case 4: beginPlan();
      break;
      case 6: GameScreen.screenState = -1;
      this.music = new MidiPlayer(new String[] { "/res/levelup.mid" });
    }
  }

  /**
   * Flips the shared mute flag without saving it.
   */
  private static void toggleSound()
  {
    try
    {
      MidiPlayer.muted = !MidiPlayer.muted;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private void stopMusicIfMuted() {
    if (MidiPlayer.muted)
      if (this.music != null) this.music.stopTrack(0);
  }

  public static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    } catch (Exception exception) {
      exception.printStackTrace();
    }return null;
  }

    // Script commands that change the focused unit drop the info panel's unit.
    private void clearHoverUnit() {
        hoverUnit = null;
    }

    private void enableDebug() {
        debugMode = true;
    }

    private void disableDebug() {
        debugMode = false;
    }

    // The level script of each plan, in the entry format nextCommand() reads; fresh arrays on every call.
    private void loadDialogue(byte stage) {
        switch (stage) {
            case 0:
                // Each entry list uses the formats nextCommand reads; for example "-109" takes ids
                // {-9, -2}, facings {2, 0} and "-9" as the next active unit.
                scriptEntries = new Object[] {
                    "-105", new byte[] {6, 34, 6, 30},
                    "-108", new String[] {"-9:Кто идёт?", "-2:Канцзянь, странник."},
                    "-102", "-100", "-101", "-99",
                    "-109", new byte[] {-9, -2}, new byte[] {2, 0}, "-9",
                    "-107", new byte[] {-14}, new byte[][] {{5, 36}}, "-14",
                    "-108", new String[] {"-14:Я пойду с тобой."},
                    "-98", new byte[] {-2, -14},
                    "-104", "5",
                    "-106", "Нажмите OK"};
                break;
            case 1:
                scriptEntries = new Object[] {
                    "-108", new String[] {"-19:Ты не пройдёшь!", "-2:Посмотрим."},
                    "2", "1", "-12", new byte[] {2, 25, 1},
                    "8", new byte[] {-12}, new byte[] {-2},
                    "-97", new byte[] {-2},
                    "-110", new byte[] {-19},
                    "16", "-17",
                    "-103", new byte[] {-19}, "-19"};
                break;
            case 2:
                scriptEntries = new Object[] {
                    "-107", new byte[] {-14}, new byte[][] {{3, 8}}, "-14",
                    "-107", new byte[] {-12}, new byte[][] {{2, 4}}, "-12",
                    "-107", new byte[] {-17}, new byte[][] {{3, 3}}, "-17",
                    "-108", new String[] {"-14:Враги впереди!"},
                    "14", "-14", "-12"};
                break;
            case 3:
                scriptEntries = new Object[] {
                    "-105", new byte[] {2, 6, 7, 25},
                    "-107", new byte[] {-5}, new byte[][] {{8, 27}}, "-5",
                    "-108", new String[] {"-5:Тианконг в опасности.", "-7:Мы готовы.", "-6:Вперёд!"},
                    "-107", new byte[] {-10}, new byte[][] {{7, 21}}, "-10",
                    "15", "-10",
                    "-103", new byte[] {-10}, "-10"};
                break;
            case 4:
                scriptEntries = new Object[] {
                    "-109", new byte[] {-2, -7, -6}, new byte[] {0, 0, 0}, "-2",
                    "-108", new String[] {"-2:К бою!"}};
                break;
            case 5:
                scriptEntries = new Object[] {
                    "-107", new byte[] {-5}, new byte[][] {{8, 27}}, "-5",
                    "-108", new String[] {"-5:Держитесь вместе."},
                    "2", "1", "-13", new byte[] {9, 22, 1}};
                break;
            case 6:
                scriptEntries = new Object[] {
                    "-107", new byte[] {-5}, new byte[][] {{1, 29}}, "-5",
                    "-107", new byte[] {-14}, new byte[][] {{2, 29}}, "-14",
                    "-108", new String[] {"-22:Хуанми ждёт вас.", "-2:Мы идём."}};
                break;
            case 7:
                scriptEntries = new Object[] {
                    "-107", new byte[] {-5}, new byte[][] {{3, 10}}, "-5",
                    "-107", new byte[] {-14}, new byte[][] {{2, 10}}, "-14",
                    "-98", new byte[] {-8},
                    "-108", new String[] {"-8:Вы не уйдёте."}};
                break;
            case 8:
                scriptEntries = new Object[] {
                    "-107", new byte[] {-5}, new byte[][] {{3, 10}}, "-5",
                    "-107", new byte[] {-14}, new byte[][] {{2, 10}}, "-14",
                    "-108", new String[] {"-22:Последний бой."},
                    "14", "-5", "-16"};
                break;
            default:
                scriptEntries = new Object[0];
                break;
        }
    }
}
