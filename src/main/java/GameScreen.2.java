import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
   public static byte subState;
   public static boolean loaded2;
   public static boolean autoAdvance2;
   public static byte currentStage;
   public byte menuState;
   public AnimatedSprite effectSprite;
   public AnimatedSprite attackAnim;
   public static Image backgroundImage;
   public static Image cornerImage2;
   public AnimatedSprite attackSprite;
   public Image cursorImage;
   public AnimatedSprite bigIcon;
   public AnimatedSprite cursorSprite;
   public Image fontImage;
   public Image choiceImage;
   public int centerX;
   public int centerY;
   public Animation diaoAnim;
   public Animation bgSprite;
   public Animation leftPanel;
   public int cursorX;
   public int cursorY;
   public byte[][] mapData;
   public Vector items;
   public byte cellA;
   public byte cellB;
   public byte cellC;
   public byte cellD;
   public byte cellE;
   public int pathOriginV;
   public int pathOriginU;
   public static DirectGraphics directGraphics;
   public boolean dirty;
   public boolean strikePending;
   public TileMap board;
   public Actor activeUnit;
   public Actor target;
   public Actor hoverUnit;
   private boolean loaded;
   private String[] menuLabels;
   private byte frameDelay;
   private byte animFrame;
   public static boolean controlsInverted = true;
   private byte messageOffset;
   private byte frameCounter;
   private Actor defender;
   private boolean attackPending;
   private boolean unitDefeated;
   public int savedIndex;
   public byte drawMode;
   private Actor currentRoom;
   private boolean autoAdvance;
   private boolean firstPathPass;
   private boolean avoidPrevious;
   private boolean exitPending;
   private byte currentCommand;
   private byte saveSlot;
   public byte currentPlan;
   public static byte fontHeight = (byte)Game.font.getHeight();

   private void renderState(Graphics g) throws Exception {
      if(loaded2) {
         this.updateStateFade(g);
         return;
      } else {
         switch(subState) {
         case 0:
            this.board.paint(g, directGraphics);
            if(this.fadeRect(g, 0, 0, 240, 320)) {
            }
            break;
         case 1:
            this.board.paint(g, directGraphics);
            this.board.update();
            this.drawUnitInfo(g, directGraphics);
            break;
         case 3:
            this.board.paint(g, directGraphics);
            this.drawFade(g, 15, true);
            this.drawTextBox(g);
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
         case 4:
            if(!this.dirty) {
               this.board.paint(g, directGraphics);
            }

            if(autoAdvance2) {
               this.tick(g);
            } else {
               this.updateState(g, this.activeUnit);
               this.drawUnitInfo(g, directGraphics);
               switch(this.menuState) {
               case -2:
               case 6:
               case 7:
               case 14:
                  this.drawHintButtons(g, (String)null, "");
               }
            }

            this.board.update();
            break;
         case 6:
            this.board.paint(g, directGraphics);
            int boxWidth = Game.font.stringWidth(GameStrings.levelUpMessage) + 16;
            int boxHeight = fontHeight + 12;
            int boxX = (240 - boxWidth) / 2;
            int boxY = (320 - boxHeight) / 2;
            this.drawFrameBox(g, boxX, boxY, boxWidth, boxHeight);
            this.drawShadowText(g, GameStrings.levelUpMessage, boxX + 8, boxY + 6, 16777215, true);
            this.drawFade(g, 40, true);
            this.hoverUnit = this.activeUnit;
            this.drawUnitInfo(g, directGraphics);
            boolean hpDone = false;
            boolean attackDone = false;
            // raise the stats one point per frame up to the new level's values
            if(this.activeUnit.hp < Actor.levelHp[this.activeUnit.level]) {
               ++this.activeUnit.hp;
            } else {
               hpDone = true;
            }

            if(this.activeUnit.attack < Actor.levelAttack[this.activeUnit.level]) {
               ++this.activeUnit.attack;
            } else {
               attackDone = true;
            }

            if(hpDone && attackDone) {
               subState = 4;
               if(this.board.sprites.size() > 0) {
                  this.advanceToNextUnit();
               } else {
                  this.showPause();
               }
            }
            break;
         case 13:
            int left = 0;
            if(this.exitPending) {
               this.drawFade(g, 15, true);
            }

            if(this.fadeRect(g, left, 15, 240, 290)) {
               this.advanceRetry();
            }
            break;
         case 14:
            this.board.paint(g, directGraphics);
            this.drawFade(g, 15, true);
            if(this.fadeRect(g, 0, 15, 240, 290)) {
               this.startGame2();
            }
         }
      }

      g.setColor('\uff00');
      g.drawString("\u041c\u0435\u043d\u044e", 2, 319, 36);
      this.drawMessage(g);
   }

   private void drawUnitInfo(Graphics g, DirectGraphics dg) {
      if(dg == null) {
         dg = DirectUtils.getDirectGraphics(g);
      }

      if(this.hoverUnit == null) {
         return;
      }

      int panelHeight = (fontHeight << 1) + 20;
      int panelY = 320 - panelHeight - 20;
      if(this.hoverUnit.kind != -20 && this.hoverUnit.kind != -21 && subState != 6) {
         this.drawFrame(g, dg, 0, panelY, 240, panelHeight, false, new boolean[]{true, true, true, true});
      }

      this.drawTile(g, 2, panelY - 58, this.hoverUnit.kind);
      String line;
      if(subState != 6) {
         line = TileMap.getMonsterName((int)this.hoverUnit.kind);
         this.drawOutlinedText(g, line, this.centerX - (Game.font.stringWidth(line) >> 1) + 3, this.centerY - fontHeight, 16776960, 0);
      }

      if(this.hoverUnit.kind != -20 && this.hoverUnit.kind != -21) {
         g.setColor(16777215);
         panelY += 10;
         line = new StringBuffer().append(GameStrings.hpLabel).append(":").append(this.hoverUnit.hp < 0?0:(int)this.hoverUnit.hp).append(" ").append(GameStrings.mgLabel).append(":").append(this.hoverUnit.mp).toString();
         this.drawOutlinedText(g, line, 10, panelY, 16777215, 0);
         panelY += fontHeight;
         line = new StringBuffer().append(GameStrings.attackTitleLabel).append(":").append(this.hoverUnit.attack).append(" ").append(GameStrings.levelLabel).append(":").append(this.hoverUnit.level + 1).toString();
         this.drawOutlinedText(g, line, 10, panelY, 16777215, 0);
      }
   }

   private void showMessage(String text) {
      this.loaded = true;
      this.frameDelay = 0;
      this.messageOffset = 10;
      this.menuLabels = Game.wrapText(text, 220, Game.font, true);
   }

   private void drawMessage(Graphics g) {
      if(this.loaded) {
         int maxWidth = Game.font.stringWidth(this.menuLabels[0]);

         for(int i = 0; i < this.menuLabels.length; ++i) {
            if(Game.font.stringWidth(this.menuLabels[i]) > maxWidth) {
               maxWidth = Game.font.stringWidth(this.menuLabels[i]);
            }
         }

         int boxWidth = maxWidth + 16;
         int boxHeight = fontHeight * this.menuLabels.length + 16;
         this.drawFrameBox(g, 0, 2 + this.messageOffset, boxWidth, boxHeight - this.messageOffset * 2);
         if(this.frameDelay >= 8) {
            this.loaded = false;
         }

         ++this.frameDelay;
         // the box opens first; the text shows once it is fully open
         if(this.messageOffset > 0) {
            this.messageOffset = (byte)(this.messageOffset - 4);
         } else {
            for(int line = 0; line < this.menuLabels.length; ++line) {
               this.drawShadowText(g, this.menuLabels[line], 10, 2 + fontHeight * line + 8, 16777215, true);
            }

            this.messageOffset = 0;
         }

      }
   }

   private void handleKey2(int key, int action) throws Exception {
      if(autoAdvance2) {
         if(action == 8 || key == 7) {
            switch(this.currentCommand) {
            case -106:
               this.board.findSpriteByType((byte)-2).petId = 0;
               this.runScript();
            }
         }

      } else {
         switch(this.menuState) {
         case -3:
         case -2:
         case 6:
         case 7:
            if(!controlsInverted) {
               switch(action) {
               case 1:
                  action = 5;
                  break;
               case 2:
                  action = 1;
                  break;
               case 5:
                  action = 6;
                  break;
               case 6:
                  action = 2;
               case 3:
               case 4:
               }
            }

            switch(action) {
            case 1:
               this.moveCursor((byte)0);
               break;
            case 2:
               this.moveCursor((byte)2);
               break;
            case 5:
               this.moveCursor((byte)3);
               break;
            case 6:
               this.moveCursor((byte)1);
            case 3:
            case 4:
            default:
               break;
            case 8:
               switch(this.menuState) {
               case -3:
                  this.selectTile();
                  break;
               case -2:
                  if(this.tryBuild()) {
                     ;
                  }
                  break;
               case 6:
                  if(this.tryMove()) {
                     ;
                  }
                  break;
               case 7:
                  this.tryAttack();
               }
            }

            if(key == 7) {
               this.activeUnit.place(false);
               this.resetPanel(this.cellC);
            } else if(action != 8) {
               byte effect = this.board.effects[this.cursorY * this.board.mapWidth + this.cursorX];
               if(effect != -128) {
                  this.hoverUnit = (Actor)TileMap.spriteRegistry.get((new StringBuffer()).append("").append(effect).toString());
               } else {
                  this.board.setViewport(0, 0, 240, 320);
                  this.hoverUnit = null;
               }
            }
            break;
         case -1:
            switch(action) {
            case 1:
               return;
            case 5:
            default:
               break;
            case 6:
               this.resetPanel((byte)4);
            }

            return;
         case 0:
            switch(action) {
            case 1:
               this.cellA = this.menuState;
               this.resetPanel((byte)4);
               return;
            case 2:
               this.advanceToNextUnit();
               return;
            case 3:
            case 4:
            default:
               break;
            case 5:
               this.startStage((byte)18);
               break;
            case 6:
               this.cellB = this.activeUnit.direction;
               this.beginMove(this.activeUnit, (byte)6);
               this.hoverUnit = this.activeUnit;
            }

            return;
         case 1:
            switch(action) {
            case 1:
               this.cellA = this.menuState;
               this.resetPanel((byte)4);
               return;
            case 2:
               this.advanceToNextUnit();
               return;
            case 3:
            case 4:
            default:
               break;
            case 5:
               this.startStage((byte)18);
               break;
            case 6:
               // undo the move: restore the position saved before it
               this.activeUnit.leaveTile(this.activeUnit.savedTile);
               this.activeUnit.column = this.cellD;
               this.activeUnit.row = this.cellE;
               this.activeUnit.posX = this.pathOriginU;
               this.activeUnit.posY = this.pathOriginV;
               this.activeUnit.enterTile(this.activeUnit.tileId);
               this.activeUnit.place(false);
               this.activeUnit.direction = this.cellB;
               this.resetPanel((byte)0);
            }

            return;
         case 4:
            switch(action) {
            case 1:
               this.cellC = this.menuState;
               this.findZoneTarget();
               return;
            case 2:
               if(this.activeUnit.trapId > -1) {
                  if(this.activeUnit.mp >= 10) {
                     this.beginMove(this.activeUnit, (byte)-2);
                  } else {
                     this.showMessage(GameStrings.notEnoughMgMessage);
                  }

                  return;
               }
            case 3:
            case 4:
            default:
               break;
            case 5:
               if(this.activeUnit.petId > -1) {
                  if(this.activeUnit.mp >= 10) {
                     this.beginMove(this.activeUnit, (byte)-3);
                  } else {
                     this.showMessage(GameStrings.notEnoughMgMessage);
                  }

                  return;
               }

               return;
            case 6:
               this.menuState = this.cellA;
               this.resetPanel(this.menuState);
               return;
            }

            return;
         case 5:
            switch(action) {
            case 1:
               return;
            case 6:
               this.resetPanel((byte)4);
            case 2:
            case 3:
            default:
               return;
            }
         case 27:
            if(action == 8 || key == 7) {
               this.startStage((byte)17);
            }
         default:
            return;
         }
      }
   }

   private void moveCursor(byte direction) {
      byte[] cell = this.board.neighborCell(this.cursorX, this.cursorY, direction, false);
      if(cell != null && !this.board.isObstructed(cell[0], cell[1], false, true)) {
         this.cursorX = cell[0];
         this.cursorY = cell[1];
         this.board.centerOn((byte)this.cursorX, (byte)this.cursorY, true);
      }
   }

   private void advanceToNextUnit() {
      if(this.activeUnit != null) {
         this.activeUnit.placed = false;
      }

      if(this.frameCounter >= this.board.actors.size()) {
         this.startStage((byte)18);
      } else {
         this.activeUnit = (Actor)this.board.actors.elementAt(this.frameCounter);
         this.activeUnit.place(false);
         if(this.activeUnit.frozen) {
            this.hoverUnit = null;
            this.menuState = 21;
         } else {
            this.resetPanel((byte)0);
         }

         ++this.frameCounter;
         this.hoverUnit = null;
      }
   }

   private void advanceToNextEnemy() {
      if(this.target != null) {
         this.target.placed = false;
      }

      if(this.frameCounter >= this.board.sprites.size()) {
         this.startStage((byte)17);
      } else {
         this.target = (Actor)this.board.sprites.elementAt(this.frameCounter);
         this.target.place(false);
         this.hoverUnit = null;
         if(this.target.poisoned) {
            this.currentRoom = null;
            this.menuState = 24;
            this.target.poisoned = false;
            this.animFrame = 0;
         } else {
            this.menuState = 9;
         }

         ++this.frameCounter;
      }
   }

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

   private void performAttack() {
      this.activeUnit.direction = TileMap.hexDirection((byte)this.activeUnit.column, (byte)this.activeUnit.row, (byte)this.defender.column, (byte)this.defender.row);
      Random random = new Random(System.currentTimeMillis());
      if(Math.abs(random.nextInt()) % 2 == 0 && this.activeUnit.spare) {
         this.attackPending = true;
         this.strikePending = true;
         this.setFading(true);
      } else {
         this.activeUnit.startAttack(false, this.defender, (byte)computeDamage(this.activeUnit, this.defender));
      }

      this.menuState = 8;
   }

   private void beginEngagement(Actor unit) throws Exception {
      unit.place(false);
      unit.startAction();
      this.menuState = this.board.actors.contains(unit)?(byte)19:(byte)20;
      this.defender = unit;
      this.saveSlot = 0;
   }

   private static int computeDamage(Actor attacker, Actor victim) {
      byte relation = TileMap.directionRelation(attacker.direction, victim.direction);
      switch(relation) {
      case 0:
         return (int)attacker.attack;
      case 1:
         return (int)(attacker.attack / 2);
      case 2:
         return (int)(attacker.attack / 3);
      default:
         return 0;
      }
   }

   private Actor findUnitAt(byte column, byte row) {
      for(int i = 0; i < this.board.sprites.size(); ++i) {
         Actor enemy;
         if(column == (enemy = (Actor)this.board.sprites.elementAt(i)).column && row == enemy.row) {
            return enemy;
         }
      }

      if(this.activeUnit.petId == 2) {
         for(int i = 0; i < this.board.actors.size(); ++i) {
            Actor ally;
            if(column == (ally = (Actor)this.board.actors.elementAt(i)).column && row == ally.row && (column != this.activeUnit.column || row != this.activeUnit.row)) {
               return ally;
            }
         }
      }

      return null;
   }

   private boolean tryMove() {
      int cellIndex;
      if((cellIndex = this.indexOfCell(this.mapData, (byte)this.cursorX, (byte)this.cursorY)) < 0) {
         return false;
      } else if(!this.board.isObstructed(this.cursorX, this.cursorY, true, false) && this.board.decor[this.cursorX][this.cursorY] == 0) {
         if((this.items = this.findPath(cellIndex, (byte)7)) != null) {
            this.cellD = (byte)this.activeUnit.column;
            this.cellE = (byte)this.activeUnit.row;
            this.pathOriginU = this.activeUnit.posX;
            this.pathOriginV = this.activeUnit.posY;
            this.activeUnit.place(false);
            this.activeUnit.setPath(this.items);
            this.menuState = 2;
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

   private Vector findPath(int cellIndex, byte limit) {
      Object unused = null;
      this.firstPathPass = true;
      Vector route;
      if((route = this.findRoute(cellIndex, limit)) == null) {
         this.avoidPrevious = true;
         route = this.findRoute(cellIndex, limit);
      }

      return route;
   }

   private boolean tryBuild() {
      int cellIndex;
      if((cellIndex = this.indexOfCell(this.mapData, (byte)this.cursorX, (byte)this.cursorY)) < 0) {
         return false;
      } else if(!this.board.isObstructed(this.cursorX, this.cursorY, true, false)) {
         if(this.board.decor[this.cursorX][this.cursorY] == 0) {
            this.board.decor[this.cursorX][this.cursorY] = this.activeUnit.trapId;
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

   private void updateState(Graphics g, Actor unit) throws Exception {
      switch(this.menuState) {
      case -4:
         return;
      case -3:
         this.revealBoard();
         this.drawMode = 3;
         return;
      case -2:
         this.revealBoard();
         this.drawMode = 1;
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
         this.drawUnitLabels(g, this.activeUnit, new String[]{GameStrings.actionsLabel, GameStrings.restLabel, GameStrings.skipLabel, GameStrings.moveLabel});
         this.hoverUnit = null;
         return;
      case 1:
         this.drawUnitLabels(g, this.activeUnit, new String[]{GameStrings.actionsLabel, GameStrings.restLabel, GameStrings.skipLabel, GameStrings.backLabel});
         this.hoverUnit = null;
         return;
      case 2:
         if(!this.activeUnit.hasPath) {
            this.activeUnit.place(false);
            this.cellA = this.menuState;
            this.resetPanel((byte)1);
         } else {
            this.board.showPlayer = true;
         }

         this.hoverUnit = null;
         return;
      case 4:
         this.drawUnitLabels(g, this.activeUnit, new String[]{GameStrings.attackLabel, unit.trapId > -1?GameStrings.trapLabel:null, unit.petId > -1?GameStrings.monstersLabel:null, GameStrings.backLabel});
         this.hoverUnit = null;
         return;
      case 6:
         this.revealBoard();
         this.drawMode = 0;
         return;
      case 7:
         this.board.showHighlight = true;
         this.board.showPlayer = true;
         this.drawMode = 0;
         return;
      case 8:
         if(this.attackPending) {
            this.board.hideTiles = true;
            this.dirty = true;
            if(this.fadeRect(g, 0, 0, 240, 320)) {
               if(this.strikePending) {
                  this.strikePending = false;
                  this.activeUnit.startAttack(true, this.defender, (byte)computeDamage(this.activeUnit, this.defender));
               }

               this.dirty = true;
               this.board.paint(g, directGraphics);
               if(!this.activeUnit.attackPending && !this.defender.damaged) {
                  if(this.defender.hp <= 0) {
                     this.beginEngagement(this.defender);
                  } else {
                     this.advanceToNextUnit();
                  }

                  this.attackPending = false;
                  this.board.hideTiles = false;
                  this.dirty = false;
               }
            } else {
               this.board.paint(g, directGraphics);
               this.board.hideTiles = false;
            }

            this.hoverUnit = null;
         } else if(!this.activeUnit.attackPending && !this.defender.damaged) {
            if(this.defender.hp <= 0) {
               this.beginEngagement(this.defender);
            } else {
               this.advanceToNextUnit();
            }
         }

         this.hoverUnit = null;
         return;
      case 9:
         switch(this.findAction(this.target, this.board.actors)) {
         case -1:
            this.currentRoom = null;
            this.menuState = 13;
            this.animFrame = 0;
            return;
         case 0:
         default:
            break;
         case 1:
            this.moveAndAttack(this.target, this.currentRoom);
            return;
         case 2:
         case 3:
            this.target.place(false);
            this.target.setPath(this.items);
            this.menuState = 12;
         }

         return;
      case 10:
         if(!this.target.attackPending && !this.currentRoom.damaged) {
            if(this.currentRoom.hp <= 0) {
               this.beginEngagement(this.currentRoom);
               this.target.counterPending = false;
            } else if(this.target.counterPending) {
               this.target.counterPending = false;
               this.menuState = 13;
               this.animFrame = 0;
               this.target = this.currentRoom;
            } else {
               this.advanceToNextEnemy();
            }
            return;
         }

         return;
      case 12:
         if(this.target.usingItem) {
            this.openUnitMenu(this.target);
            return;
         }

         if(!this.target.hasPath && this.autoAdvance) {
            this.moveAndAttack(this.target, this.currentRoom);
            return;
         }

         if(!this.target.hasPath) {
            this.advanceToNextEnemy();
            return;
         }

         return;
      case 13:
      case 24:
         int targetX = this.target.posX + this.board.scrollX;
         int targetY = this.target.posY + this.board.scrollY;
         this.effectSprite.draw(g, targetX - 5, targetY - 40, 1, this.menuState == 24?2:1);
         ++this.animFrame;
         if(this.animFrame >= 15) {
            this.advanceToNextEnemy();
            return;
         }

         return;
      case 14:
         if(this.board.scrolling) {
            return;
         }

         this.board.hideTiles = true;
         this.dirty = true;
         if(this.fadeRect(g, 0, 0, 240, 320)) {
            this.board.paint(g, directGraphics);
            if(this.updateAction(g, this.defender)) {
               this.board.hideTiles = false;
               this.dirty = false;
               this.activeUnit.resumeState();
               if(this.defender.hp <= 0) {
                  this.beginEngagement(this.defender);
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
      case 15:
         this.board.hideTiles = true;
         this.dirty = true;
         if(this.fadeRect(g, 0, 0, 240, 320)) {
            if(this.strikePending) {
               this.strikePending = false;
               this.target.takeAttackHit((byte)(5 * this.currentPlan));
            }

            this.dirty = true;
            this.board.paint(g, directGraphics);
            if(this.checkCommand(this.target)) {
               if(this.target.hp <= 0) {
                  this.unitDefeated = true;
                  this.beginEngagement(this.target);
               } else if(this.target.itemType == 3) {
                  this.menuState = 25;
               } else {
                  this.advanceToNextEnemy();
               }

               this.board.hideTiles = false;
               this.dirty = false;
            }
         } else {
            this.board.paint(g, directGraphics);
            this.board.hideTiles = false;
         }

         this.hoverUnit = null;
         return;
      case 17:
         if(this.drawIntro(g, (byte)17)) {
            this.advanceToNextUnit();
            return;
         }

         return;
      case 18:
         if(this.drawIntro(g, (byte)18)) {
            this.advanceToNextEnemy();
            return;
         }

         return;
      case 19:
         if(this.saveSlot == 10 && this.board.actors.size() <= 1) {
            this.showResults();
         }

         if(this.saveSlot >= 18) {
            if(this.currentRoom.finished) {
               this.currentRoom.remove(true);
               this.advanceToNextEnemy();
            }

            return;
         }

         ++this.saveSlot;
         return;
      case 20:
         if(this.saveSlot >= 18) {
            if(this.defender.finished) {
               if(this.activeUnit.exp < 100) {
                  this.activeUnit.exp += Actor.levelBonus[this.defender.level];
               }

               if(this.activeUnit.mp < 80) {
                  this.activeUnit.mp += Actor.levelDefense[this.defender.level];
               }

               this.defender.remove(true);
               if(this.activeUnit.exp >= Actor.levelExp[this.activeUnit.level - 1]) {
                  this.finishUnit(this.activeUnit);
               } else if(this.board.sprites.size() > 0) {
                  if(this.unitDefeated) {
                     this.advanceToNextEnemy();
                  } else {
                     this.advanceToNextUnit();
                  }

                  this.unitDefeated = false;
               } else {
                  this.showPause();
               }
            }

            return;
         }

         ++this.saveSlot;
         return;
      case 21:
         switch(this.findAction(this.activeUnit, this.board.sprites)) {
         case -1:
            this.menuState = 26;
            this.animFrame = 0;
            return;
         case 0:
         default:
            break;
         case 1:
            this.defender = this.currentRoom;
            this.performAttack();
            return;
         case 2:
         case 3:
            this.activeUnit.place(false);
            this.activeUnit.setPath(this.items);
            this.menuState = 23;
         }

         return;
      case 23:
         if(!this.activeUnit.hasPath && this.autoAdvance) {
            this.defender = this.currentRoom;
            this.performAttack();
            return;
         }

         if(!this.activeUnit.hasPath) {
            this.advanceToNextUnit();
            return;
         }

         return;
      case 25:
         switch(this.findAction(this.target, this.board.sprites)) {
         case -1:
         case 3:
            this.menuState = 13;
            this.animFrame = 0;
            this.target.counterPending = false;
            return;
         case 0:
         default:
            break;
         case 1:
            this.moveAndAttack(this.target, this.currentRoom);
            return;
         case 2:
            this.target.place(false);
            this.target.setPath(this.items);
            this.menuState = 12;
         }

         return;
      case 26:
         int unitX = this.activeUnit.posX + this.board.scrollX;
         int unitY = this.activeUnit.posY + this.board.scrollY;
         this.effectSprite.draw(g, unitX - 5, unitY - 40, 1, 1);
         ++this.animFrame;
         if(this.animFrame >= 15) {
            this.advanceToNextUnit();
            return;
         }

         return;
      case 27:
         this.drawFade(g, 40, true);
         int offsetX = 0;
         int offsetY = 0;
         this.drawFrame(g, directGraphics, 40, 125, 160, 70, false, new boolean[]{true, true, true, true});
         this.drawHintButtons(g, (String)null, "");
      }
   }
}
