import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
   public static byte screenState;// Kind of stage
   private static byte pendingScreen;
   public static byte subState;              //Sub kind of stage
   public static boolean paused;
   public static boolean exitPressedOnce;
   public static byte keyLayout;
   public byte mode;
   private byte menuState;
   private int posX;
   private int posY;
   private int targetX;
   private int targetY;
   private byte selRow;
   private byte selCol;
   private String message;
   public Image fontImage;
   public AnimatedSprite effectSprite;
   public AnimatedSprite cursorSprite;
   public static Image backgroundImage;
   public static Image cornerImage;
   public AnimatedSprite logoSprite;
   public Image dialogImage;
   public Image cursorImage;
   public AnimatedSprite bigIcon;
   public static AnimatedSprite arrowIcon;
   public AnimatedSprite attackSprite;
   public Image choiceImage;
   public Image panelImage;
   public int centerX;
   public int centerY;
   public FrameAnimation moveAnim;
   public FrameAnimation pushAnim;
   public FrameAnimation fallAnim;
   public FrameAnimation winAnim;
   public FrameAnimation loseAnim;
   public FrameAnimation dogSprite;
   public Image dcrenImage;
   public int offsetX;
   public int offsetY;
   public byte mapData[][];
   public byte hintCells[][];
   public byte directionPaths[][][];
   public Vector actors;
   public byte rows;
   public byte cols;
   public byte homeRow;
   public byte homeCol;
   public byte levelNumber;
   public int originX;
   public int originY;
   public static DirectGraphics directGraphics;
   public boolean redrawAll;
   public boolean dirty;
   public Board board;
   public Actor hero;
   public Actor target;
   public Actor selectedActor;
   private boolean firstRun;
   private String[] menuLabels;
   private byte dialogStep;
   private byte dialogCount;
   MidiPlayer music;

   //Logo
   private Image[] logoFrames;
   private int[] logoDurations;
   private byte logoIndex, logoTicks;
   private boolean continueEnabled;
   TextBox menuBox;
   TextBox infoBox;

   //Level intro
   Image levelBackground;
   TextBox levelTitle;
   int levelIndex, levelTicks;
   private static String levelNames[] = {"L'AVENTURE D'UN CHIEN", "NULLE PART OU SE CACHER ...", "UN DEFI A VOS NEURONES",
         "appuyez sur la touche CENTRE pour visiter"};
   boolean introShown = true;

   //Main menu
   private boolean fromMenu;// to know if opened menu was main menu
   private static final String[] mainMenuItems = Texts.mainMenuItems;
   private Image bgImage;
   private static final String[] subMenuItems = Texts.subMenuItems;
   private byte menuKind, menuCursor;
   public static boolean controlsInverted = true;
   private byte settingsCursor;
   private byte frameCount;
   private byte frameDelay;
   private Actor activeActor;
   private boolean avoidPrevious;
   private boolean attackPending;
   private byte idleLimit;
   public byte moveDir;
   public byte lastDir;
   public int moveFromX;
   public int moveFromY;
   public int moveToX;
   public int moveToY;
   public boolean moving;
   private boolean blinkPhase;
   private byte blinkTimer;
   public byte counter;
   private byte fadeStep;
   private byte fadeTarget;
   static int clickCount = 0;
   long lastKeyTime;
   private Vector items;
   private Actor hoverActor;
   private boolean firstPathPass;
   private boolean autoAdvance;
   private boolean debugMode;
   private byte currentCommand;
   private byte commandCount;
   private byte stepX;
   private byte stepY;
   private boolean exitPending;
   private byte currentPlan;
   private Object[] savedState;
   private boolean actionLocked;
   byte saveData[];
   private byte saveSlot;
   private int bounce;
   private byte columns;
   private byte rowsHint;
   private String hints[];
   private boolean executing;
   boolean dragging;
   byte columnCount;
   byte messageOffset;
   boolean gameOver;
   private boolean autoScroll;
   private byte fadeLevel;
   private boolean startPending;
   private static boolean resumed;
   public byte lives;
   public static int delayFrames;
   private static final byte
         levelChapter[] = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2},
         levelTileset[] = {0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2},
         levelLayout[] = {0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2};
   public static Image shadowImage;
   private static byte keyCode;
   private byte lastKey;
   public static boolean soundReady;
   public static boolean levelCleared;
   public static int elapsedTicks;
   public static byte cellSize = 12;
   public static byte fontHeight = (byte) ScreenInfo.font.getHeight();
   public static byte rowStep;
   public static byte visibleRows;
   static Image cachedImage;
   public static AnimatedSprite pointerSprite;

    private static Image loadImage2(String filename)
    {
        Image img = null;
        try
        {
            img = Image.createImage(filename);
        }
        catch (Exception e) {}

        return img;
    }

    private void startLevelIntro(int levelIndex)
    {
        this.levelIndex = levelIndex;
        levelTicks = 0;
        levelBackground = loadImage2("/res/mg" + this.levelIndex + ".png");
        levelTitle = new TextBox(levelNames[this.levelIndex], 10, 320 - fontHeight * 2 - 10, ScreenInfo.width - 20, fontHeight, 3, ScreenInfo.font);
        screenState = 127;
    }

    private void drawLevelIntro(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        int barH = fontHeight * 2 + 10;
        g.setColor(0x003E84);
        g.fillRect(0, 320 - barH, 240, barH);

        if (levelBackground != null)
        {
            g.drawImage(levelBackground, 240 - levelBackground.getWidth() >> 1, 320 - barH - levelBackground.getHeight() >> 1, 0);

            if (levelTitle != null)
                levelTitle.draw(g);

            // flash the picture black and white for the first frames
            if (levelTicks < 3)
            {
                if ((levelTicks & 1) == 0)
                    g.setColor(0x000000);
                else
                    g.setColor(0xFFFFFF);

                g.fillRect(240 - levelBackground.getWidth() >> 1, 320 - barH - levelBackground.getHeight() >> 1, levelBackground.getWidth(), levelBackground.getHeight());
                levelTicks++;
            }
        }

        arrowIcon.draw(g, 222, 320 - barH - 18 >> 1, 1, 4);
        arrowIcon.draw(g, 0, 320 - barH - 18 >> 1, 1, 1);
        drawChoiceHints(g, null, "");
    }

    public GameScreen() throws Exception
    {
        attackPending = false;
        idleLimit = 30;
        lastKeyTime = 0L;
        hints = null;
        columnCount = 26;
        messageOffset = 0;
        autoScroll = true;
        fadeLevel = 40;
        setFullScreenMode(true);
        logoIndex = 0;
        logoTicks = 0;
        initLayout();

        try
        {
            logoFrames = new Image[]{Image.createImage("/res/logo2.png")};
            logoDurations = new int[]{80, 80};
            screenState = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        dcrenImage = Image.createImage("/res/dcren.png");
        dogSprite = new FrameAnimation("/res/dcren.dat", dcrenImage);
    }

    private void initLayout()
    {
        visibleRows = 3;
        Board.active = true;
        Board.frozen = false;
        cellSize = 12;
        fontHeight = (byte) ScreenInfo.font.getHeight();
        columnCount = (byte) ((240 / cellSize - 1) * 2);
        rowStep = (byte) (columnCount / 2);
    }

    public final void paint(Graphics g)
    {
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(ScreenInfo.font);

        try
        {
            // render current screen based on game states

            switch (screenState)
            {
                case -2:
                    drawFirstFrame(g);
                    break;

                case -1: // yes/no prompt

                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);

                    drawCenteredText(g, Texts.soundQuestion, 0, 160 - fontHeight, (byte) 2, new int[]{0xFFFFFF, 0x666666});

                    drawOutlinedText(g, Texts.yes, 3, 320 - fontHeight, 0xFFFFFF, 0x666666);

                    drawOutlinedText(g, Texts.no, 237 - ScreenInfo.font.stringWidth(Texts.no), 320 - fontHeight, 0xFFFFFF, 0x666666);
                    break;

                case 0: // logo

                    if (logoIndex >= logoFrames.length)
                    {
                        // Logo done — clear resources and leave the logo sequence
                        logoFrames = null; // release the array reference
                        enterScreen((byte) 6);
                        return;
                    }

                    // draw current frame, centered vertically and horizontally on a white background
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 240, 320);
                    int x = (240 - logoFrames[logoIndex].getWidth()) / 2;
                    int y = (320 - logoFrames[logoIndex].getHeight()) / 2;
                    g.drawImage(logoFrames[logoIndex], x, y, 0);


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
                    drawGame(g);
                    break;

                case 3: // main menu
                    drawMainMenu(g);
                    break;

                case 4:

                    // Paint background
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);

                    if (menuBox != null)
                        menuBox.draw(g);


                    if (paused)
                    {
                        // Draw pause bar
                        g.setColor(0xFFFFFF);
                        int barY = 320 - fontHeight >> 1;
                        g.fillRect(0, barY, 240, fontHeight + 4);

                        drawCenteredText(g, Texts.pausedText, 0, barY + 2, (byte) 2, new int[] {0xFF0000, 0x000000});
                    }

                    if (fadeRect(g, 0, 0, 240, 320))
                    {
                        if (startPending)
                            startGame();
                    }

                    drawSoftKeyLabels(g, "", null);

                    break;

                case 5:
                {
                    drawFade(g, 40, true);

                    if (fadeRect(g, 0, 0, 240, 320))
                    {
                        int panelW = 100;// panel width
                        int panelH = 20; //panel height
                        int panelX = 70;
                        int panelY = 100; // Y position of panel

                        // draw image centered in the panel
                        g.drawImage(cursorImage, panelX + (panelW - cursorImage.getWidth()) / 2, panelY + (panelH - cursorImage.getHeight()) / 2, 0);

                        drawCenteredText(g, Texts.gameOverTitle, 0, 160 - fontHeight, (byte) 2, new int[] {0xFFFFFF, 0x666666});

                        drawCenteredText(g, Texts.gameOverText, 0, 160, (byte) 2, new int[] {0xFFFFFF, 0x666666});

                        drawChoiceHints(g, "", "");
                    }
                }
                break;


            case 6:

               // first, render the board
               board.render(g, directGraphics);

               drawFade(g, 40, true);

               // retrieve dimensions of the image
               int width = dialogImage.getWidth();
               int height  = dialogImage.getHeight();

               //Compute centered position
               int xCentered = (240 - width) / 2;
               int yCentered = (320 - height) / 2;

               // draw image with bounce offset applied
               g.drawImage(dialogImage, xCentered + bounce, yCentered, 0);

                drawCenteredText(g, Texts.titleText, xCentered, 160 - fontHeight, (byte) 2, new int[] { 0xFFFFFF, 0x000000});
                drawCenteredText(g, Texts.titleSubText, xCentered, 160, (byte) 2, new int[]{0xFFFFFF, 0x000000});


               // gradually reduce bounce effect
               if (bounce > 0)
               {
                   bounce -= 9;
               }
               else
               {
                   bounce = 0;
               }

                drawChoiceHints(g, "", null);

               break;



            case 7: // confirmation screen
                if(!fromMenu)
                    g.drawImage(bgImage, 0, 0, 0);

                directGraphics.fillPolygon(new int[] { 0, 240, 240, 0}, 0, new int[] { 0, 0, 320, 320}, 0, 4, 0xBB000000);

                drawCenteredText(g, Texts.confirmTitle, 0, 160 - fontHeight * 2, (byte) 2, new int[]{0xFFFFFF, 0x666666});
                drawCenteredText(g, Texts.confirmText, 0, 160 - fontHeight, (byte) 2, new int[]{0xFFFFFF, 0x666666});

                drawChoiceHints(g, "", "");
                break;

            case 8: // menu pages
                drawSettingsMenu(g);
                break;

            case 9:
                // draw background
               g.drawImage(bgImage, 0, 0, 0);

               // semi-transparent overlay
                directGraphics.fillPolygon(new int[]{0, 240, 240, 0}, 0, new int[]{0, 0, 320, 320}, 0, 4, 0x88000000);

                drawCenteredText(g, Texts.noticeTitle, 0, 160 - fontHeight, (byte) 2, new int[]{0xFFFFFF, 0x666666});
                drawCenteredText(g, Texts.noticeText, 0, 160, (byte) 2, new int[]{0xFFFFFF, 0x666666});

                drawChoiceHints(g, "", "");
                break;


            case 11:

               screenState = 3;

                break;

            case 12:

               if (fadeRect(g, 0, 0, 240, 320))
               {
                   if (menuBox != null)
                       menuBox.draw(g);

                   drawChoiceHints(g, "", null);
               }

                break;

               case 13: // blinking prompt

               //Draw background
               g.drawImage(bgImage, 0, 0, 0);

               // Show blinking text only if blink phase is off
               if (!blinkPhase)
               {
                   drawCenteredText(g, Texts.promptTitle, 0, 320 - ScreenInfo.font.getHeight() * 2 - 3, (byte) 2, new int[]{0xFFFFFF, 0x000000});
                   drawCenteredText(g, Texts.promptText, 0, 320 - ScreenInfo.font.getHeight() - 3, (byte) 2, new int[]{0xFFFFFF, 0x000000});
               }

               // Blink timer logic
               if (blinkTimer >= 8) {
                   blinkTimer = 0;
                   blinkPhase = !blinkPhase;
               }

               blinkTimer++;

               break;

            case 127: // level intro
               drawLevelIntro(g);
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


        g.setClip(0, 0, 240, 320);

        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);


        drawOutlinedText(g, Texts.loadingText, 110, 150, 0xFFCC66, 0x666666);


        dogSprite.draw(g, 85, 165);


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



   private void showMainMenu(boolean from) {
        fromMenu = from;
        screenState = 7;

   }

   private void openMenu(boolean from, byte kind) {
        menuKind = kind;
        screenState = 8;
        fromMenu = from;
        settingsCursor = 0;

        String[] items = null;
        int itemH = ScreenInfo.font.getHeight();

        switch (kind) {
            case 1:
                items = Texts.helpLines;
                break;
            case 3:
                items = Texts.aboutLines;
                break;
        }

        menuBox = null;

        if (items != null) {
            menuBox = new TextBox(items, 10, 10, ScreenInfo.width - 30, itemH, (ScreenInfo.height - 30) / itemH, ScreenInfo.font);
            menuBox.format();
            menuBox.reset();

            if (kind == 3) {
                menuBox.setStyle((byte) 3, 0xFFFFFF, -1, 0);
            }
        }
    }





   private void drawMainMenu(final Graphics g) {
        int h = fontHeight + 2;
        int w = 0;
        int y = 0;

        //draw background
        g.drawImage(bgImage, 0, 0, 0);


        for (int i = 0;i < mainMenuItems.length; i++) {
            if (ScreenInfo.font.stringWidth(mainMenuItems[i]) > w) {
                w = ScreenInfo.font.stringWidth(mainMenuItems[i]);
            }
        }

        int totalH = mainMenuItems.length * h;
        int x = (240 - w) / 2; // column position
        y = (320 - totalH) / 2;// row position


        drawFrame(g, directGraphics, x - 10, y - 10, w + 20, totalH + 20, false, new boolean[]{true, true, true, true});

        for (int menuIdx = 0; menuIdx < mainMenuItems.length;
             menuIdx++) {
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


   private void drawOptionsMenu(Graphics g) throws Exception {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        int h = fontHeight + 2;
        int w = 0, y;
        int margin = 5;
        drawFrame(g, directGraphics, margin, margin, 240 - margin * 2, 320 - margin * 2, true, new boolean[]{true, true, true, true});
        y = (320 - h * subMenuItems.length) / 2;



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


   private void drawSettingsMenu(Graphics g) throws Exception{
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        int margin = 5;
        drawFrame(g, directGraphics , margin, margin, 240 - margin * 2, 320 - margin * 2, true, new boolean[] {true, true, true, true});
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
                       drawCenteredText(g, Texts.soundLabel, 0, 160 - fontHeight, (byte) 2, new int[] {0xFF0000, 0x666666});
                       drawCenteredText(g, MidiPlayer.muted ? Texts.no : Texts.yes, 0, 160, (byte) 2, new int[] {0xFFFFFF, 0x666666});
                       arrowIcon.draw(g, 222, 151, 1, 4);
                       break;

                   case 1: // control layout
                   {
                       String title = Texts.controlsLabel + " | " + (controlsInverted ? Texts.controlsModeOn : Texts.controlsModeOff);
                       int titleX = 240 - ScreenInfo.font.stringWidth(title) >> 1;
                       int fh = ScreenInfo.font.getHeight();
                       int startY = 320 - fh * 5 >> 1;
                       drawOutlinedText(g, title,  titleX,  startY, 0xFF0000, 0x666666);
                       drawOutlinedText(g, Texts.upLabel + ":" + (controlsInverted ? "2" : "4"), titleX, startY + fh, 0xFFFFFF, 0x666666);
                       drawOutlinedText(g, Texts.rightLabel  + ":" + (controlsInverted ? "6" : "2"), titleX, startY + fh * 2, 0xFFFFFF, 0x666666);
                       drawOutlinedText(g, Texts.leftLabel + ":" + (controlsInverted ? "4" : "8"), titleX,  startY + fh * 3, 0xFFFFFF, 0x666666);
                       drawOutlinedText(g, Texts.downLabel + ":" + (controlsInverted ? "8" : "6"), titleX, startY + fh * 4, 0xFFFFFF, 0x666666);
                       arrowIcon.draw(g, 0, 151, 1, 1);
                       break;
                   }
               }
               drawChoiceHints(g, "", "");
                break;
        }

    }





    private void handleKey(int keyCode2, int state) {
        if (keyCode2 == 7) {
            menuBox = null;
            screenState = fromMenu ? (byte) 2 : (byte) 3;
            return;
        }
        switch (menuKind) {
            case 1:
            case 3:

                if (menuBox != null)
                    menuBox.handleKey(keyCode2);
                break;

            case 2:

                 if (state == Canvas.FIRE)
                {
                    switch (settingsCursor)
                    {
                        case 0: // toggle sound
                            toggleSound();
                            playMusic();
                            break;

                        case 1: // toggle control layout
                            controlsInverted = !controlsInverted;
                            saveRecord("ctrl", "value", controlsInverted ? "0" : "1");
                            break;
                    }
                }

                else if (state == Canvas.LEFT)
                {
                    if (settingsCursor > 0)
                        settingsCursor--;
                }


                else if (state == Canvas.RIGHT)
                {
                    if (settingsCursor < 1)
                        settingsCursor++;
                }
                break;
        }
    }


    private void handleSoftKey(int key, int state)
    {
        // --- Back ---
        if (key == 7)
        {
            try
            {
                // Resume background music if not already playing
                if (music.players[0].getState() != 400)
                    music.play(0, -1);

            }
            catch (Exception e) {}
            paused = false;
        }

        // --- FIRE key (menu selection) ---
        else if (state == Canvas.FIRE)
        {
            switch (menuCursor)
            {
                case 0: // Resume game
                    try
                    {
                        if (music.players[0].getState() != 400)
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
                   showMainMenu(true);
                    break;
            }
        }

        // --- Arrow key navigation ---
        else switch (state)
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

}
