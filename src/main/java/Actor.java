/*
 * Actor models one unit on a staggered tile map. It holds the unit's stats, which come from
 * per-level tables, its grid cell and pixel position, and a byte state machine shared by logic and
 * drawing. update() runs the movement logic for each tick: free walking in state 1 and path
 * following in state 2 with subState 2. draw() runs each frame and picks animations from state and
 * subState, but it also advances timers and switches state, so it deals attack damage, ends hit
 * and death effects, and marks actors dead. All movement goes through moveStep, which shifts
 * pixels in fixed increments and swaps the cell's entry in the map's occupant grid through setTile
 * and enterTile. The static popup fields are shared by every actor and show the kill reward of the
 * enemy that is dying.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Actor {

  /**
   * Shared by all actors: a dying enemy sets it in draw() and clears it when its rise ends, and
   * while it is false drawStatPopup clears the other popup fields.
   */
  static boolean popupVisible = false;

  static int popupX;

  static int popupY;

  static String expRewardText;

  static String mgRewardText;

  /**
   * Vertical rise of the popup in pixels, copied each frame from the dying actor's riseCounter (2,
   * 4, ... 16).
   */
  static int popupOffset;

  /**
   * The hp, mp, at and exp tables are indexed by level and have 10 entries, so a level outside
   * 0..9 throws in setLevel or load.
   */
  public static final byte level_hp[] = {
      10, 20, 30, 40, 50, 60, 70, 80, 90, 99
  };

  public static final byte level_mp[] = {
      2, 4, 8, 12, 16, 20, 24, 28, 32, 40
  };

  public static final byte level_at[] = {
      3, 7, 10, 13, 17, 20, 23, 27, 30, 33
  };

  public static final byte level_exp[] = {
      10, 20, 40, 80, 120, 80, 99, 120, 127, 127
  };

  /**
   * The kill-reward tables are indexed by the dying actor's level and hold 12 entries each.
   */
  public static final byte level_kill_exp[] = {
      3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10
  };

  public static final byte level_kill_mg[] = {
      2, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
  };

  public byte hp;

  public byte mp;

  public byte at;

  public byte level;

  public byte exp;

  public byte type;

  /**
   * Grid cell. Its occupant slot is occupants[row * mapWidth + column].
   */
  public int column;

  public int row;

  /**
   * Pixel position in map space; draw() adds the world scroll to turn it into screen space.
   */
  public int posX;

  public int posY;

  /**
   * Pixel centre of the current cell, recomputed by placeOnMap and resetPosition.
   */
  public int homeX;

  public int homeY;

  public byte animDelay;

  /**
   * 0 standing, 1 walking, 2 action chosen by subState (2 path, 4 attack, 5 hit, 6 item, 7
   * special), 3 dying, 4 blinking, 5 hurt, 7 vanishing, 8 aura.
   */
  public byte state;

  public byte subState;

  /**
   * Sub-step inside a one-cell move, where 0 means the actor sits on a cell boundary. Turning,
   * stopping and taking the next path cell happen only at 0.
   */
  public byte stepIndex;

  /**
   * While true, walking stops at the next cell boundary.
   */
  public boolean idle;

  /**
   * Facing 0 moves up-left, 1 down-right, 2 down-left and 3 up-right, as the signs in moveStep
   * show.
   */
  public byte facing;

  private TileMap world;

  private GameScreen view;

  private Vector path;

  public boolean pathActive;

  public boolean attacking;

  public byte attackFrame;

  /**
   * When set, moveStep scrolls the world against the actor's motion so it stays put on screen.
   */
  public boolean cameraFollow;

  public byte moveRange;

  public byte unitId;

  public byte trapId;

  public byte petId;

  private byte animCounter;

  private boolean animToggle;

  private boolean hostile;

  public Animation sprite;

  public boolean boss;

  public boolean poisoned;

  public boolean confused;

  public boolean burning;

  public boolean invisible;

  public boolean bomb;

  /**
   * Used only for type -9 objects and mapped to an animation index by drawObject.
   */
  public byte frame;

  public boolean blinking;

  private byte blinkTimer;

  private byte prevState;

  private byte blinkCount;

  public static byte auraFrame;

  /**
   * Frame counter shared by the dying, vanishing and appearing effects; each starter resets it to
   * 0.
   */
  private byte effectTimer;

  private byte riseCounter;

  public boolean dead;

  public boolean appearing;

  public boolean hidden;

  public boolean itemFound;

  public byte itemType;

  public Actor target;

  public int damage;

  private byte hitAmount;

  /**
   * Pixels the damage number has risen above the actor.
   */
  private int hitTextRise;

  private byte hitTimer;

  private byte stateBeforeHit;

  private byte subStateBeforeHit;

  public boolean beingHit;

  public boolean hitStarted;

  public boolean hitShown;

  public boolean usingItem;

  private byte itemAnimFrame;

  private byte itemAnimDelay;

  /**
   * Extra vertical pixels to apply once when a path step spans more than one row.
   */
  private int rowShift;

  private byte shiftDirection;

  public byte drawOffsetY;

  /**
   * Column and row of the cell being entered.
   */
  public byte nextCell[];

  /**
   * Occupant value that was under this actor, restored on leaving; -128 (Byte.MIN_VALUE) means
   * empty.
   */
  public byte savedTile;

  /**
   * Starts at cell (5,23) with zero stats and no trap or pet (-1). The view comes from world.game,
   * so world must already be linked to its game.
   */
  public Actor(TileMap world, byte unitId, byte type) {
    hp = 0;
    mp = 0;
    at = 0;
    level = 0;
    exp = 0;
    column = 5;
    row = 23;
    stepIndex = 0;
    idle = true;
    facing = 0;
    moveRange = 7;
    riseCounter = 0;
    savedTile = -128;
    nextCell = new byte[2];
    trapId = -1;
    petId = -1;
    this.world = world;
    view = world.game;
    this.unitId = unitId;
    this.type = type;
    state = 0;
    hidden = false;
  }

  /**
   * Draws the exp and mg lines stacked one font height apart, lifted by popupOffset.
   */
  public static void drawStatPopup(Graphics g) {
    if (popupVisible) {
      GameScreen.drawShadowText(g, expRewardText, popupX - 7, popupY -
                                GameScreen.fontHeight - popupOffset, 0xffff00, true);
      GameScreen.drawShadowText(g, mgRewardText, popupX - 7, popupY -
                                popupOffset, 0xffff00, true);
    } else {
      popupX = 0;
      popupY = 0;
      expRewardText = "";
      mgRewardText = "";
      popupOffset = 0;
    }
  }

  /**
   * Sets hostility, which decides whether path steps check the trap grid, and then loads the stats
   * for the level.
   */
  public final void configure(byte lev, boolean hostile) {
    this.hostile = hostile;
    setLevel(lev);
  }

  public final void setLevel(byte lev) {
    hp = level_hp[lev];
    mp = level_mp[lev];
    at = level_at[lev];
    level = lev;
  }

  /**
   * Screen position is posX + scrollX + xOffset, and lift raises the sprite. drawAppear runs
   * before the hidden check so a hidden actor can still play its appear effect and be unhidden at
   * its end.
   */
  public final void draw(Graphics g, int xOffset, int yOffset, byte lift) {
    int x = posX + world.scrollX + xOffset;
    int y = (posY + world.scrollY + yOffset) - lift;
    drawAppear(g, x, y);
    if (hidden) {
      return;
    }
    drawOffsetY = lift;
    // Objects skip the shadow and the state machine and show only the burning icon.
    if (type == -9) {
      drawObject(g, x, y);
      if (burning) {
        world.game.statusSprite.draw(g, x - 10, y - 45, 1, 1);
      }
      return;
    }
    // The shadow is left out while dying.
    if (state != 3) {
      g.drawImage(GameScreen.shadowImage, x - 8, y - 3, 0);
    }
    switch (state) {
      case 0:
        drawStanding(g, x, y, facing, true);
        break;

      case 1:
        drawWalking(g, x, y);
        break;

      case 2:
        switch (subState) {
          case 2:
            drawWalking(g, x, y);
            break;

          case 4:
            drawAttack(g, x, y);
            break;

          case 5:
            drawHit(g, x, y, true);
            break;

          case 6:
            drawItemPickup(g, x, y);
            break;

          case 7:
            drawSpecialAttack(g, x, y);
            break;
        }
        break;

      // Dying: on timer 0..5 the standing pose flickers because animToggle flips each frame, on 6
      // and 7 the icon shows, and from 8 on the actor finishes.
      case 3:
        if (effectTimer <= 5) {
          if (animToggle) {
            drawStanding(g, x, y, facing, false);
          }
          animToggle = !animToggle;
        } else if (effectTimer <= 6) {
          GameScreen.deadIcon.draw(g, x - 8, y - 32, 1, 1);
        } else if (effectTimer <= 7) {
          GameScreen.deadIcon.draw(g, x - 8, y - 32, 1, 1);
        } else if (effectTimer >= 8) {
          // In script mode, or for an actor not in the enemy list, it is marked dead at once with
          // no reward popup.
          if (GameScreen.scriptMode || !world.enemies.contains(this)) {
            dead = true;
          } else {
            expRewardText = GameStrings.expLabel + " " + level_kill_exp[level];
            mgRewardText = GameStrings.mgLabel + " " + level_kill_mg[level];
            popupVisible = true;
            popupX = x;
            popupY = y;
            // riseCounter climbs 2 per frame from 0, reaching 16 (at least 15) after 8 frames,
            // which ends the popup and marks the actor dead.
            riseCounter += 2;
            popupOffset = riseCounter;
            if (riseCounter >= 15) {
              dead = true;
              popupVisible = false;
            }
          }
        }
        effectTimer++;
        break;

      case 4:
        drawBlink(g, x, y);
        break;

      case 5:
        drawHurt(g, x, y);
        break;

      // Vanishing: the icon alternates for the first frames, and on timer 8 the cell is cleared,
      // the actor is hidden and its state reset.
      case 7:
        if (effectTimer <= 2) {
          GameScreen.deadIcon.draw(g, x - 8, y - 32, 1, 2);
        } else if (effectTimer <= 4) {
          GameScreen.deadIcon.draw(g, x - 8, y - 32, 1, 1);
        } else if (effectTimer <= 6) {
          GameScreen.deadIcon.draw(g, x - 8, y - 32, 1, 2);
        } else if (effectTimer >= 8) {
          world.occupants[(row * world.mapWidth) + column] = Byte.MIN_VALUE;
          hidden = true;
          state = 0;
        }
        effectTimer++;
        break;

      case 8:
        drawAura(g, x, y);
        break;
    }
    // Only one status icon is drawn, with priority burning, then poisoned, then confused.
    if (burning) {
      world.game.statusSprite.draw(g, x - 10, y - 45, 1, 1);
    } else if (poisoned) {
      world.game.statusSprite.draw(g, x - 10, y - 45, 1, 2);
    } else if (confused) {
      world.game.statusSprite.draw(g, x - 10, y - 45, 1, 3);
    }
  }

  private void drawObject(Graphics g, int x, int y) {
    switch (frame) {
      case 0:
        sprite.setAnimation(0);
        break;

      case 1:
        sprite.setAnimation(4);
        break;

      case 2:
        sprite.setAnimation(7);
        break;

      case 3:
        sprite.setAnimation(6);
        break;

      case 4:
        sprite.setAnimation(3);
        break;

      case 5:
        sprite.setAnimation(5);
        break;

      case 6:
        sprite.setAnimation(1);
        break;

      case 7:
        sprite.setAnimation(2);
        break;
    }
    sprite.draw(g, x, y);
  }

  /**
   * Plays the same icon sequence as vanishing, then unhides the actor in state 0 on timer 8.
   */
  private void drawAppear(Graphics g, int x, int y) {
    if (appearing) {
      g.drawImage(GameScreen.shadowImage, x - 8, y - 3, 0);
      if (effectTimer <= 2) {
        GameScreen.deadIcon.draw(g, x - 8, y - 32, 1, 2);
      } else if (effectTimer <= 4) {
        GameScreen.deadIcon.draw(g, x - 8, y - 32, 1, 1);
      } else if (effectTimer <= 6) {
        GameScreen.deadIcon.draw(g, x - 8, y - 32, 1, 2);
      } else if (effectTimer >= 8) {
        hidden = false;
        state = 0;
        appearing = false;
      }
      effectTimer++;
    }
  }

  /**
   * Enters blinking and remembers the current state, which drawBlink restores once blinkTimer
   * reaches blinkCount.
   */
  public final void startBlink(byte count) {
    blinking = true;
    blinkTimer = 0;
    prevState = state;
    state = 4;
    blinkCount = count;
  }

  /**
   * Enters the hurt pose, which lasts until restoreState is called.
   */
  public final void startHurt() {
    blinkTimer = 0;
    prevState = state;
    state = 5;
    blinkCount = 0;
  }

  public final void restoreState() {
    state = prevState;
  }

  /**
   * Runs 21 frames (attackFrame 0..20). The screen flashes on frames 9 and 10, the target is
   * damaged on frame 13, and the actor returns to walking state at the end.
   */
  private void drawSpecialAttack(Graphics g, int x, int y) {
    sprite.frameStep = 1;
    if (attackFrame == 13) {
      if (target != null) {
        target.takeDamage((byte) damage);
      }
    } else if (attackFrame >= 9 && attackFrame <= 10) {
      g.setColor(0xfffffff);
      g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }
    switch (facing) {
      case 0:
        sprite.setAnimation(9);
        sprite.draw(g, x, y);
        break;

      case 1:
        sprite.setAnimation(8);
        sprite.drawFlipped(g, x, y);
        break;

      case 2:
        sprite.setAnimation(8);
        sprite.draw(g, x, y);
        break;

      case 3:
        sprite.setAnimation(9);
        sprite.drawFlipped(g, x, y);
        break;
    }
    if (attackFrame >= 20) {
      attacking = false;
      state = 1;
    } else {
      attackFrame++;
    }
  }

  /**
   * If drawing the hurt animation throws, the standing pose is drawn instead, so the frame is
   * never blank. blinkCount then cycles 0..4.
   */
  private void drawHurt(Graphics g, int x, int y) {
    sprite.frameStep = -1;
    try {
      switch (facing) {
        case 0:
          sprite.setAnimation(11);
          sprite.draw(g, x, y);
          break;

        case 1:
          sprite.setAnimation(10);
          sprite.drawFlipped(g, x, y);
          break;

        case 2:
          sprite.setAnimation(10);
          sprite.draw(g, x, y);
          break;

        case 3:
          sprite.setAnimation(11);
          sprite.drawFlipped(g, x, y);
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
      drawStanding(g, x, y, facing, false);
    }
    if (blinkCount >= 4) {
      blinkCount = 0;
    } else {
      blinkCount++;
    }
  }

  /**
   * Even blink ticks draw the hurt pose and odd ones the standing pose.
   */
  private void drawBlink(Graphics g, int x, int y) {
    if (blinkTimer % 2 == 0) {
      drawHurt(g, x, y);
    } else {
      drawStanding(g, x, y, facing, false);
    }
    if (blinkTimer >= blinkCount) {
      state = prevState;
      blinking = false;
    }
    blinkTimer++;
  }

  public final void startAura() {
    state = 8;
  }

  public final void resetState() {
    state = 0;
  }

  /**
   * Type -8 draws one magic frame at the shared auraFrame; every other type draws three light
   * frames from the map's animation frame.
   */
  private void drawAura(Graphics g, int x, int y) {
    drawStanding(g, x, y, facing, false);
    if (type == -8) {
      view.magicAnim.drawFrame(g, x, y + 5, auraFrame);
    } else {
      view.lightAnim.drawFrame(g, x - 15, y + 40, world.animFrame);
      view.lightAnim.drawFrame(g, x, y + 50, world.animFrame);
      view.lightAnim.drawFrame(g, x + 15, y + 40, world.animFrame);
    }
  }

  /**
   * Only resets counters, and the death sequence itself runs in draw() under state 3.
   */
  public final void die()
      throws Exception {
    state = 3;
    effectTimer = 0;
    riseCounter = 0;
  }

  /**
   * Sets the cell only; pixel position and occupancy are left to the caller.
   */
  public final void appearAt(byte c, byte r) {
    column = c;
    row = r;
    effectTimer = 0;
    appearing = true;
  }

  /**
   * The occupant is cleared first. With fromLists the tile that was under the actor is written
   * back and the actor is dropped from both lists.
   */
  public final void remove(boolean fromLists) {
    hidden = true;
    world.occupants[(row * world.mapWidth) + column] = Byte.MIN_VALUE;
    if (fromLists) {
      setTile(savedTile);
      world.allies.removeElement(this);
      world.enemies.removeElement(this);
    }
  }

  public final void vanish() {
    effectTimer = 0;
    state = 7;
  }

  /**
   * Per-tick logic. An empty path ends following, returning early so the animation counter is not
   * advanced on that tick.
   */
  public final void update() {
    switch (state) {
      case 1:
        stepForward();
        break;

      case 2:
        switch (subState) {
          case 2:
            if (path.size() <= 0) {
              state = 1;
              pathActive = false;
              return;
            }
            // At the start of each cell the next path entry is read, its row jump prepared, and
            // facing turned toward it.
            if (stepIndex == 0) {
              byte next[] = (byte[]) path.elementAt(0);
              nextCell = next;
              prepareRowShift(next[0], next[1]);
              facing = TileMap.hexDirection((byte) column, (byte) row, next[0], next[1]);
            }
            // Four sub-steps (0..3) of 4 px horizontal and 2 px vertical cover one cell.
            moveStep(true, stepIndex, (byte) 3, (byte) 4, (byte) 2);
            if (stepIndex >= 3) {
              byte item;
              // A hostile actor landing on a nonzero trap cell records it and stops, but the path
              // entry is still removed.
              if (hostile && ((item = world.traps[column][row]) != 0)) {
                itemFound = true;
                itemType = item;
                state = 0;
              }
              path.removeElementAt(0);
              stepIndex = 0;
            } else {
              stepIndex++;
            }
            break;
        }
        break;
    }
    // animToggle flips every third tick (counter 0, 1, 2).
    if (animCounter >= 2) {
      animCounter = 0;
      animToggle = !animToggle;
    } else {
      animCounter++;
    }
  }

  /**
   * Only arms the attack; draw() applies the damage during the animation. Special attacks double
   * it, so damage 5 becomes 10.
   */
  public final void attack(boolean special, Actor target, int damage) {
    this.target = target;
    this.damage = special ? (damage * 2) : damage;
    attacking = true;
    subState = special ? (byte) 7 : (byte) 4;
    state = 2;
    attackFrame = 0;
  }

  /**
   * Keeps the caller's Vector of {column,row} byte pairs and removes entries from it as each cell
   * is reached.
   */
  public final void followPath(Vector path) {
    this.path = path;
    state = 2;
    subState = 2;
    pathActive = true;
    stepIndex = 0;
  }

  /**
   * Saves state and subState so drawHit can return to them after the hit. In script mode the
   * animation plays but hp is not reduced.
   */
  public final void takeDamage(byte amount) {
    beingHit = true;
    stateBeforeHit = state;
    subStateBeforeHit = subState;
    hitAmount = amount;
    hitTextRise = 0;
    state = 2;
    subState = 5;
    hitStarted = true;
    hitTimer = 0;
    if (!GameScreen.scriptMode) {
      hp -= amount;
    }
  }

  /**
   * Clears the trap from the grid. For item type 1 the following takeDamage switches to the hit
   * subState and records subState 6 as the one to return to, so the hit plays before the item
   * effect.
   */
  public final void triggerItem(byte amount) {
    world.traps[column][row] = 0;
    beingHit = true;
    hitAmount = amount;
    hitTextRise = 0;
    state = 2;
    subState = 6;
    hitTimer = 0;
    usingItem = true;
    itemAnimDelay = 0;
    itemFound = false;
    if (itemType == 1) {
      takeDamage(amount);
    }
  }

  /**
   * Lasts until hitTimer reaches 40, then the actor stands again.
   */
  private void drawItemPickup(Graphics g, int x, int y) {
    if (itemType == 1) {
      drawHit(g, x, y, false);
    } else {
      drawStanding(g, x, y, facing, true);
    }
    drawItemEffect(g, x - 5, y, itemType);
    hitTimer++;
    if (hitTimer >= 40) {
      state = 0;
      usingItem = false;
    }
  }

  /**
   * Effect 3 cycles puzzle sprite frames 1..3, advancing every third call; effect 2 draws nothing;
   * any other effect draws fire.
   */
  private void drawItemEffect(Graphics g, int x, int y, byte effect) {
    switch (effect) {
      case 3:
        world.game.puzzleSprite.draw(g, x - 20, y - 30, 1, itemAnimFrame + 1);
        if (itemAnimDelay >= 2) {
          if (itemAnimFrame >= 2) {
            itemAnimFrame = 0;
          } else {
            itemAnimFrame++;
          }
          itemAnimDelay = 0;
        } else {
          itemAnimDelay++;
        }
        break;

      case 2:
        break;

      case 1:
        world.game.fireAnim.draw(g, x, y);
        break;

      default:
        world.game.fireAnim.draw(g, x, y);
        break;
    }
  }

  /**
   * The hit pose shows while hitTimer is 0..2, then the standing pose. The number rises 1 px per
   * frame for 11 frames.
   */
  private void drawHit(Graphics g, int x, int y, boolean restore) {
    if (invisible) {
      sprite.setAnimation(0);
      sprite.draw(g, x, y);
    } else {
      sprite.frameStep = 1;
      if (hitTimer <= 2) {
        switch (facing) {
          case 0:
            sprite.setAnimation(7);
            sprite.draw(g, x, y);
            break;

          case 1:
            sprite.setAnimation(6);
            sprite.drawFlipped(g, x, y);
            break;

          case 2:
            sprite.setAnimation(6);
            sprite.draw(g, x, y);
            break;

          case 3:
            sprite.setAnimation(7);
            sprite.drawFlipped(g, x, y);
            break;
        }
      } else {
        drawStanding(g, x, y, facing, true);
      }
    }
    if (hitStarted && !hitShown) {
      hitShown = true;
    }
    if (hitTextRise <= 10 && !GameScreen.scriptMode) {
      GameScreen.drawNumber(g, "" + Math.abs(hitAmount), x - 5, y - hitTextRise - 30, 0);
    }
    // With restore, the saved state returns after 10 frames; an invisible actor is forced back to
    // standing.
    if (restore && hitTimer >= 10) {
      subState = subStateBeforeHit;
      state = stateBeforeHit;
      beingHit = false;
      hitShown = false;
      if (invisible) {
        state = 0;
      }
    }
    hitTimer++;
    hitTextRise++;
    hitStarted = false;
  }

  /**
   * Runs 5 frames (attackFrame 0..4) and damages the target once, on frame 1.
   */
  private void drawAttack(Graphics g, int x, int y) {
    sprite.frameStep = 1;
    switch (facing) {
      case 0:
        sprite.setAnimation(5);
        sprite.draw(g, x, y);
        break;

      case 1:
        sprite.setAnimation(4);
        sprite.drawFlipped(g, x, y);
        break;

      case 2:
        sprite.setAnimation(4);
        sprite.draw(g, x, y);
        break;

      case 3:
        sprite.setAnimation(5);
        sprite.drawFlipped(g, x, y);
        break;
    }
    if (attackFrame == 1 && target != null) {
      target.takeDamage((byte) damage);
    }
    if (attackFrame >= 4) {
      attacking = false;
      state = 1;
    } else {
      attackFrame++;
    }
  }

  /**
   * The facing parameter hides the field. Facings 0 and 3 share one animation, with 3 mirrored,
   * and 1 and 2 share the other, with 1 mirrored.
   */
  private void drawStanding(Graphics g, int x, int y, byte facing, boolean animate) {
    if (invisible) {
      sprite.drawFrame(g, x, y, 0);
      return;
    }
    switch (facing) {
      case 0:
        sprite.setAnimation(1);
        sprite.draw(g, x, y);
        break;

      case 1:
        sprite.setAnimation(0);
        sprite.drawFlipped(g, x, y);
        break;

      case 2:
        sprite.setAnimation(0);
        sprite.draw(g, x, y);
        break;

      case 3:
        sprite.setAnimation(1);
        sprite.drawFlipped(g, x, y);
        break;
    }
    if (animate) {
      if (animCounter >= 2) {
        animCounter = 0;
        animToggle = !animToggle;
      } else {
        animCounter++;
      }
    }
  }

  private void drawWalking(Graphics g, int x, int y) {
    switch (facing) {
      case 0:
        sprite.setAnimation(3);
        sprite.draw(g, x, y);
        return;

      case 1:
        sprite.setAnimation(2);
        sprite.drawFlipped(g, x, y);
        return;

      case 2:
        sprite.setAnimation(2);
        sprite.draw(g, x, y);
        return;

      case 3:
        sprite.setAnimation(3);
        sprite.drawFlipped(g, x, y);
        break;
    }
  }

  /**
   * Walking one cell at a time in the facing direction. An idle or blocked actor stops only at a
   * cell boundary.
   */
  private void stepForward() {
    if (idle && stepIndex == 0) {
      state = 0;
      return;
    }
    if (world.isBlockedAt(column, row, facing, true) && stepIndex == 0) {
      state = 0;
      idle = true;
      return;
    }
    if (stepIndex == 0) {
      nextCell = world.neighborCell((byte) column, (byte) row, facing, true);
    }
    // The sub-step count depends on tile height; with a tileHeight of 16, lastStep is 3, giving 4
    // steps of 4 by 2 px.
    byte lastStep = (byte) (world.tileHeight / 4 - 1);
    moveStep(true, stepIndex, lastStep, (byte) 4, (byte) 2);
    if (stepIndex >= lastStep) {
      stepIndex = 0;
    } else {
      stepIndex++;
    }
  }

  // Rows are staggered, so a jump over several rows needs an extra vertical shift.
  private void prepareRowShift(byte column, byte row) {
    // Integer division drops odd rows: a jump from row 4 to row 9 is 5 rows, so rowShift = (5-1)/2
    // * tileHeight = 2 * tileHeight downward, while a jump of 2 rows gives a shift of 0.
    int steps = Math.abs(row - this.row);
    shiftDirection = 0;
    if (steps > 1) {
      rowShift = (steps - 1) / 2 * world.tileHeight;
      if (row > this.row) {
        shiftDirection = 1;
      } else {
        shiftDirection = 2;
      }
    }
  }

  /**
   * Applied at most once per cell, because the direction is cleared afterwards.
   */
  private void applyRowShift() {
    switch (shiftDirection) {
      case 1:
        posY += rowShift;
        break;

      case 2:
        posY -= rowShift;
        break;
    }
    shiftDirection = 0;
  }

  private void moveStep(boolean changeCell, byte index, byte lastIndex, byte stepX,
                        byte stepY) {
    // Up-facing moves (0, 3) swap cells on their last sub-step, and down-facing moves (1, 2) on
    // their first. The swap writes back savedTile, moves the cell, then claims the new one.
    switch (facing) {
      case 0:
        // Scroll is changed by the opposite amount to posX and posY, so posX + scrollX on screen
        // stays fixed.
        if (cameraFollow) {
          world.scrollY += stepY;
          world.scrollX += stepX;
        }
        posX -= stepX;
        posY -= stepY;
        if (index == lastIndex) {
          if (changeCell) {
            setTile(savedTile);
            column = nextCell[0];
            row = nextCell[1];
            enterTile(unitId);
          }
          applyRowShift();
        }
        break;

      case 1:
        if (cameraFollow) {
          world.scrollY -= stepY;
          world.scrollX -= stepX;
        }
        posX += stepX;
        posY += stepY;
        if (index == 0) {
          if (changeCell) {
            setTile(savedTile);
            column = nextCell[0];
            row = nextCell[1];
            enterTile(unitId);
          }
          applyRowShift();
        }
        break;

      case 2:
        if (cameraFollow) {
          world.scrollY -= stepY;
          world.scrollX += stepX;
        }
        posY += stepY;
        posX -= stepX;
        if (index == 0) {
          if (changeCell) {
            setTile(savedTile);
            column = nextCell[0];
            row = nextCell[1];
            enterTile(unitId);
          }
          applyRowShift();
        }
        break;

      case 3:
        if (cameraFollow) {
          world.scrollY += stepY;
          world.scrollX -= stepX;
        }
        posY -= stepY;
        posX += stepX;
        if (index == lastIndex) {
          if (changeCell) {
            setTile(savedTile);
            column = nextCell[0];
            row = nextCell[1];
            enterTile(unitId);
          }
          applyRowShift();
        }
        break;
    }
  }

  /**
   * Odd rows are shifted half a tile right. With a tileWidth of 32 and a tileHeight of 16, cell
   * (2,3) gives homeX 96 and homeY 32. With place false only the home point and camera are
   * updated.
   */
  public final void placeOnMap(boolean place) {
    cameraFollow = true;
    world.centerOn((byte) column, (byte) row, false);
    homeX = column * world.tileWidth + (world.tileWidth / 2);
    homeY = row * (world.tileHeight / 2) + (world.tileHeight / 2);
    if (row % 2 != 0) {
      homeX += world.tileWidth / 2;
    }
    if (place) {
      world.occupants[(row * world.mapWidth) + column] = unitId;
      posX = homeX;
      posY = homeY;
    }
  }

  /**
   * Unlike placeOnMap, it claims the cell through enterTile, so the earlier occupant is saved.
   */
  public final void resetPosition() {
    homeX = column * world.tileWidth + (world.tileWidth / 2);
    homeY = row * (world.tileHeight / 2) + (world.tileHeight / 2);
    if (row % 2 != 0) {
      homeX += world.tileWidth / 2;
    }
    enterTile(unitId);
    posX = homeX;
    posY = homeY;
  }

  // Remembers what the tile held before this actor stepped on it.
  public final void enterTile(byte occupant) {
    // If the cell already holds an id, the actor registered under that id becomes the world
    // cursor, placed at this cell with facing-dependent offsets.
    savedTile = world.occupants[(row * world.mapWidth) + column];
    if (savedTile != -128) {
      world.cursor = (Actor) TileMap.spriteRegistry.get("" + savedTile);
      world.cursorCol = (byte) column;
      world.cursorRow = (byte) row;
      world.cursorOffsetY = facing != 0 && facing != 1 ? (byte) -5 : (byte)
          5;
      world.cursorOffsetX = -3;
    } else {
      world.cursor = null;
    }
    world.occupants[(row * world.mapWidth) + column] = occupant;
  }

  public final void setTile(byte tile) {
    world.occupants[(row * world.mapWidth) + column] = tile;
  }

  /**
   * Input is accepted only while standing or walking; keyCode is ignored.
   */
  public final void handleCommand(int keyCode, int gameAction) {
    switch (state) {
      case 0:
      case 1:
        turn(gameAction);
        break;
    }
  }

  private void turn(int gameAction) {
    // Direction changes only on a cell boundary while idle. State becomes walking even for a
    // non-direction action, but idle stays true, so the next stepForward stops again.
    if (idle && stepIndex == 0) {
      state = 1;
      switch (gameAction) {
        case Canvas.UP:
          idle = false;
          facing = 0;
          return;

        case Canvas.LEFT:
          idle = false;
          facing = 2;
          return;

        case Canvas.RIGHT:
          idle = false;
          facing = 3;
          break;

        case Canvas.DOWN:
          idle = false;
          facing = 1;
          return;
      }
      return;
    }
  }

  /**
   * Stats go into a record named by type, stored as strings; any failure is printed and ignored.
   */
  public final void save() {
    try {
      RecordStore rs = new RecordStore();
      rs.open(type + "");
      rs.put("hp", hp + "");
      rs.put("mp", mp + "");
      rs.put("at", at + "");
      rs.put("exp", exp + "");
      rs.put("level", level + "");
      rs.put("trap", trapId + "");
      rs.put("pet", petId + "");
      rs.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void load() {
    try {
      RecordStore rs = new RecordStore();
      rs.open(type + "");
      // Level is read first because the defaults for the other stats index the tables by it, and
      // it defaults to 1.
      level = (byte) RecordStore.getInt("level", 1);
      hp = (byte) RecordStore.getInt("hp", level_hp[level]);
      mp = (byte) RecordStore.getInt("mp", level_mp[level]);
      at = (byte) RecordStore.getInt("at", level_at[level]);
      exp = (byte) RecordStore.getInt("exp", level_exp[level]);
      trapId = (byte) RecordStore.getInt("trap", -1);
      petId = (byte) RecordStore.getInt("pet", -1);
      rs.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Makes walking stop at the next cell boundary.
   */
  public final void setIdle() {
    idle = true;
  }
}
