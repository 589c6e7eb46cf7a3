import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas
  implements Runnable
{
  public static byte screenState;
  
  private static byte pendingScreen;
  
  public static boolean loaded;
  
  public static byte currentStage;
  
  public byte menuState;
  
  public Image logoImage;
  
  public AnimatedSprite effectSprite;
  
  public AnimatedSprite puzzleSprite;
  
  public static Image backgroundImage;
  
  public static Image cornerImage2;
  
  public AnimatedSprite cursorSprite;
  
  public Image dialogImage;
  
  public Image cursorImage;
  
  public AnimatedSprite bigIcon;
  
  public static AnimatedSprite arrowIcon;
  
  public AnimatedSprite attackSprite;
  
  public Image choiceImage;
  
  public Image fontImage;
  
  public Animation leftPanel;
  
  public Animation enemySprite;
  
  public Animation attackSprite2;
  
  public Animation diaoAnim;
  
  public Animation bgSprite;
  
  public int cursorX;
  
  public byte[][] mapData;
  
  public byte[][] effectData;
  
  public byte[][][] directionPaths;
  
  public Vector items;
  
  public byte cellA;
  
  public byte cellB;
  
  public static DirectGraphics directGraphics;
  
  public TileMap board;
  
  public Actor hoveredUnit;
  
  MidiPlayer music;
  
  private boolean continueEnabled;
  
  private static boolean debugMode;
  
  public byte currentPlan;
  
  public static Image shadowImage;
  
  private static byte labelOffset;
  
  private byte hintFrame;
  
  public static boolean fading;
  
  public static boolean fadeActive;
  
  public static int elapsedTicks;
  
  public static byte fontHeight = (byte)Game.font.getHeight();
  
  public static byte keyLayout;
  
  static Image cachedImage;
  
  public static AnimatedSprite deadIcon;  
  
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
        for (int i = 0; i < this.board.actors.size(); i++) {
          ((Actor)this.board.actors.elementAt(i)).saveState();
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
  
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
  
  private void loadImages()
    throws Exception
  {
    cachedImage = Image.createImage("/res/nums.png");
        
    deadIcon = new AnimatedSprite("/res/dead.png", 15, 34);
    
    this.cursorSprite = new AnimatedSprite("/res/button.png", 17, 14);
    
    shadowImage = Image.createImage("/res/shadow.png");
            
    this.leftPanel = new Animation("/res/light.dat", "/res/light.png");

    this.enemySprite = new Animation("/res/magic.dat", "/res/magic.png");

    this.attackSprite2 = new Animation("/res/fire.dat", "/res/fire.png");

    this.diaoAnim = new Animation("/res/diao.dat", "/res/diao.png");
    this.diaoAnim.setFrame(0);

    this.bgSprite = new Animation("/res/panda.dat", "/res/panda.png");


    this.dialogImage = Image.createImage("/res/rat_tip.png");
    this.cursorImage = Image.createImage("/res/eat_tip.png");
    arrowIcon = new AnimatedSprite("/res/jiantou.png", 18, 18);

    this.effectSprite = new AnimatedSprite("/res/sleep.png", 17, 20);

    this.puzzleSprite = new AnimatedSprite("/res/puzzle.png", 40, 40);


    this.attackSprite = new AnimatedSprite("/res/trap.png", 22, 12);
    backgroundImage = Image.createImage("/res/corner1.png");
    cornerImage2 = Image.createImage("/res/corner2.png");
    this.bigIcon = new AnimatedSprite("/res/icon1.png", 67, 58);

    this.logoImage = Image.createImage("/res/rect.png");
    this.choiceImage = Image.createImage("/res/choice.png");
    this.fontImage = Image.createImage("/res/point1.png");
  }

  private void resetPanel(byte paramByte)
  {
    labelOffset = 24;  
    this.menuState = paramByte;
    this.hoveredUnit = null;
  }

  private void drawChoiceHints(Graphics paramGraphics, String paramString1, String paramString2)
  {
    if ((paramString1 != null) && (!paramString1.equals(""))) {
      arrowIcon.draw(paramGraphics, 5, 303 + this.hintFrame, 1, 2);
    }

    if ((paramString2 != null) && (paramString2.equals("skip")))
      arrowIcon.draw(paramGraphics, 223, 303 + this.hintFrame, 1, 2);
    else if ((paramString2 != null) && (!paramString2.equals(""))) {
      arrowIcon.draw(paramGraphics, 223, 303, 1, 1);
    }

    this.hintFrame = (byte)(this.hintFrame + 1);
    if (this.hintFrame >= 5) {
      this.hintFrame = 0;
    }
  }

  private void drawHintButtons(Graphics paramGraphics, String paramString1, String paramString2)
  {
    if (paramString1 != null) {
      this.cursorSprite.draw(paramGraphics, 7, 300, 1, 1);
    }
    if (paramString2 != null)
      this.cursorSprite.draw(paramGraphics, 216, 300, 1, 2);
  }

  private void drawUnitLabels(Graphics paramGraphics, Actor paramPerson, String[] paramArrayOfString)
  {
    int i = paramPerson.posX + this.board.scrollX;
    int j = paramPerson.posY + this.board.scrollY - paramPerson.drawOffsetY;
    if (paramArrayOfString[0] != null) {
      drawText(paramGraphics, i - (Game.font.stringWidth(paramArrayOfString[0]) >> 1), j - 25 - fontHeight + labelOffset, paramArrayOfString[0]);
    }

    if (paramArrayOfString[1] != null) {
      drawText(paramGraphics, i - 12 - Game.font.stringWidth(paramArrayOfString[1]) + labelOffset, j - 10 - (fontHeight >> 1), paramArrayOfString[1]);
    }

    if (paramArrayOfString[2] != null) {
      drawText(paramGraphics, i + 8 - labelOffset, j - 10 - (fontHeight >> 1), paramArrayOfString[2]);
    }

    if (paramArrayOfString[3] != null) {
      drawText(paramGraphics, i - (Game.font.stringWidth(paramArrayOfString[3]) >> 1), j + 1 - labelOffset, paramArrayOfString[3]);
    }

    // labels slide in towards the unit until the offset reaches zero
    if (labelOffset > 4) labelOffset = (byte)(labelOffset - 2 - 8);  else
      labelOffset = 0;
  }

  private void drawText(Graphics paramGraphics, int paramInt1, int paramInt2, String paramString)
  {
    drawOutlinedText(paramGraphics, paramString, paramInt1, paramInt2, 16776960, 0);
  }

  private static boolean drawFrame(Graphics paramGraphics, DirectGraphics paramDirectGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, boolean[] paramArrayOfBoolean)
  {
    int k = paramInt1;
    int m = paramInt2;
    Image localImage1;
    int i = (localImage1 = paramBoolean ? backgroundImage : cornerImage2).getWidth();
    if (!paramBoolean)
    {
      paramGraphics.setColor(2920705);
      paramGraphics.drawRect(k + 1, m + 1, paramInt3 - 3, paramInt4 - 3);
      paramGraphics.setColor(15728485);
      paramGraphics.drawRect(k + 2, m + 2, paramInt3 - 5, paramInt4 - 5);
      paramGraphics.setColor(12244787);
      paramGraphics.drawRect(k + 3, m + 3, paramInt3 - 7, paramInt4 - 7);
      paramGraphics.drawRect(k + 4, m + 4, paramInt3 - 9, paramInt4 - 9);
      paramDirectGraphics.fillPolygon(new int[] { k + 5, k + 5 + (paramInt3 - 11), 
        k + 5 + (paramInt3 - 11), k + 5 }, 0, 
        new int[] { m + 5, m + 5, m + 5 + (paramInt4 - 11), 
        m + 5 + (paramInt4 - 11) }, 0, 4, 1996488704);

      paramGraphics.setColor(9873722);
      paramGraphics.drawRect(k + 5, m + 5, paramInt3 - 11, paramInt4 - 11);
    }

    // corner images, flipped or rotated per corner
    if (paramArrayOfBoolean[0]) paramDirectGraphics.drawImage(localImage1, k, m, 0, 16384);
    if (paramArrayOfBoolean[1]) paramDirectGraphics.drawImage(localImage1, k + paramInt3 - i, m, 0, 180);
    if (paramArrayOfBoolean[2]) paramGraphics.drawImage(localImage1, k, m + paramInt4 - i, 0);
    if (paramArrayOfBoolean[3]) paramDirectGraphics.drawImage(localImage1, k + paramInt3 - i, m + paramInt4 - i, 
        0, 8192);

    return true;
  }

  private void setFading(boolean paramBoolean)
  {
    fading = paramBoolean;
    elapsedTicks = paramBoolean ? 0 : -301989888;

    fadeActive = true;
    debugMode = false;
  }

  // Draws one step of a translucent black fade over the given rectangle; returns true once the fade is complete.
  private static boolean fadeRect(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (directGraphics == null) directGraphics = DirectUtils.getDirectGraphics(paramGraphics);

    if (fadeActive)
    {
      if (fading) {
        if ((elapsedTicks & 0xFF000000) == -301989888)
        {
          paramGraphics.setColor(0);
          paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
          debugMode = true;
          return true;
        }
        directGraphics.fillPolygon(new int[] { paramInt1, paramInt1 + paramInt3, 
          paramInt1 + paramInt3, paramInt1 }, 0, 
          new int[] { paramInt2, paramInt2, paramInt2 + paramInt4, 
          paramInt2 + paramInt4 }, 0, 4, elapsedTicks);

        elapsedTicks += 570425344;
      } else {
        if ((elapsedTicks & 0xFF000000) == 570425344)
        {
          debugMode = true;
          return true;
        }
        directGraphics.fillPolygon(new int[] { paramInt1, paramInt1 + paramInt3, 
          paramInt1 + paramInt3, paramInt1 }, 0, 
          new int[] { paramInt2, paramInt2, paramInt2 + paramInt4, 
          paramInt2 + paramInt4 }, 0, 4, elapsedTicks);

        elapsedTicks -= 570425344;
      }
    }
    return false;
  }

  private int drawCenteredText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, byte paramByte, int[] paramArrayOfInt)
  {
    int i = (240 - Game.font.stringWidth(paramString) >> 1);

    switch (paramByte) {
    case 0:
      paramGraphics.setColor(paramArrayOfInt[0]);
      paramGraphics.drawString(paramString, i, paramInt2, 0);
      break;
    case 1:
      drawShadowText(paramGraphics, paramString, i, paramInt2, paramArrayOfInt[0], 
        true);
      break;
    case 2:
      drawOutlinedText(paramGraphics, paramString, i, paramInt2, paramArrayOfInt[0], 
        paramArrayOfInt[1]);
    }

    return i;
  }

  private static void drawOutlinedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (keyLayout == 2) {
      drawShadowText(paramGraphics, paramString, paramInt1, paramInt2, paramInt3, true);
      return;
    }

    paramGraphics.setColor(paramInt4);
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2 - 1, 0);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, 0);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 - 1, 0);
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, 0);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, 0);
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2 + 1, 0);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, 0);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 + 1, 0);

    paramGraphics.setColor(paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, 0);
  }

  public static final void drawShadowText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    if (paramBoolean) {
      paramGraphics.setColor(0);
      paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 + 1, 0);
    }
    paramGraphics.setColor(paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, 0);
  }

  private void drawWrappedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, byte paramByte, int paramInt3)
  {
    int j = paramInt1;
    int k = paramInt2;
    paramGraphics.setColor(paramInt3);
    String str = paramString;

    while (str.length() > paramByte)
    {
      drawOutlinedText(paramGraphics, str.substring(0, paramByte), 
              j, 
              k, 
              paramInt3, 
              0);
      k += fontHeight;
      str = str.substring(paramByte);
    }
    if (str.length() > 0) {
      drawOutlinedText(paramGraphics, str, j, k, paramInt3, 0);
    }
  }

  // Draws a non-negative number using the digit strip image, each digit 7 pixels wide.
  public static final void drawNumber(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramString.startsWith("-")) {
      return;
    }

    String str = paramString; int i = paramInt1; int j = 1; 
    int k = str.length();
    if (str.equals("0")) {
      paramGraphics.setClip(paramInt1, paramInt2, 7, 10);
      paramGraphics.drawImage(cachedImage, paramInt1, paramInt2, 0);
    } else {
      for (int m = 0; m < k; m++) {
        int i1 = Integer.parseInt(str.substring(m, j));
        int n = i - 7 * i1;
        paramGraphics.setClip(n + 7 * i1, paramInt2, 7, 10);

        paramGraphics.drawImage(cachedImage, n, paramInt2, 0);
        j++;
        i += (paramInt3 + 7 - 1);
      }
    }
    paramGraphics.setClip(0, 0, 240, 320);
  }

  private static void drawFrameBox(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    drawFrame(paramGraphics, directGraphics, paramInt1, paramInt2, paramInt3, paramInt4, 
      false, new boolean[] { true, true, true, true });
  }

  private static void saveRecord(String paramString1, String paramString2, String paramString3) {
    try { RecordStore recordstore = new RecordStore();

      recordstore.open(paramString1);
      recordstore.put(paramString2, paramString3);
      recordstore.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private static String loadRecord(String paramString1, String paramString2) {
    String str = null;
    try {
      RecordStore recordstore = new RecordStore(); recordstore.open(paramString1);
      str = RecordStore.getString(paramString2);
      recordstore.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return str;
  }

  private void updateStage()
  {
    switch (GameScreen.pendingScreen) {
      case 0: case 5: 
      GameScreen.screenState = 3;
      break;
      case 2: restartLevel();
      break;
      case 3:
      break;
      case 4: restartLevel();
      break;
      case 6: GameScreen.screenState = -1;
      this.music = new MidiPlayer(new String[] { "/res/levelup.mid" });
    }
  }

  private static void toggleSound()
  {
    try
    {
      MidiPlayer.muted = !MidiPlayer.muted;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private void playMusic() {
    if (MidiPlayer.muted)
      if (this.music != null) this.music.stopTrack(0);
  }

  public static Image loadImage(String paramString)
  {
    try
    {
      return Image.createImage(paramString);
    } catch (Exception exception) {
      exception.printStackTrace();
    }return null;
  }
}
