import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: draws the battle field, the cursor and attack effects,
// and routes key input to the current screen.
public final class GameScreen extends Canvas implements Runnable {
	// Which page of the game is showing.
	public static byte screenState;
	// Which step of play the field is in.
	public static byte subState;
	public static boolean paused;
	public static boolean debugMode;
	public static byte currentStage;
	public byte menuState;
	public SpriteSheet uiSprites;
	public static Image backgroundImage;
	public static Image titleImage;
	public SpriteSheet tileSprites;
	public Image panelImage;
	public Image frameImage;
	public SpriteSheet effectSprites;
	public SpriteSheet unitSprites;
	public Image cursorImage;
	public Image arrowImage;
	public int arrowX;
	public int arrowY;
	public Animation leftPanel;
	public Animation rightPanel;
	public Animation statusAnimation;
	public Animation slashAnimation;
	public Animation spellAnimation;
	public int cursorColumn;
	public int cursorRow;
	public byte[][] mapData;
	public byte[][][] directionPaths;
	public Vector items;
	public byte previousState;
	public boolean needsRedraw;
	public TileMap board;
	public Actor activeUnit;
	public Actor hoverUnit;
	MidiPlayer music;
	private boolean continueEnabled;
	TextBox menuBox;
	Image levelBackground;
	TextBox levelTitle;
	int levelIndex;
	private boolean fromPlay;
	private static final String[] menuItems = GameStrings.mainMenuItems;
	private byte menuCursor;
	private byte frameCounter;
	private Actor selectedActor;
	private byte fadeLevel;
	public byte effectType;
	public byte pendingCommand;
	public int effectX;
	public int effectY;
	public int effectTargetX;
	public int effectTargetY;
	public boolean effectActive;
	public byte cursorMode;
	private byte bobOffset;
	private byte counter;
	static int clickCount = 0;
	long lastKeyTime;
	private Actor currentRoom;
	private boolean autoAdvance;
	private byte dialogPage;
	private byte dialogPageCount;
	private boolean inputEnabled;
	private boolean keyConsumed;
	private static boolean skipEnabled;
	// The key layout of the handset.
	public static byte currentLayout;

	private void finishUnit(Actor finishedActor) {
		subState = 6;
		finishedActor.level++;
	}

	private void startFade() {
		fadeLevel = 40;
	}

	private boolean drawFade(Graphics g, int width, boolean reset) {
		int blackStartX;
		board.dimEdges = true;
		blackStartX = 320 - width;
		if (reset) {
			fadeLevel = 0;
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, width - fadeLevel);
		g.fillRect(0, blackStartX + fadeLevel, 240, width - fadeLevel);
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
			case 0:
				if (effectActive) {
					if (effectX <= effectTargetX + 10) {
						slashAnimation.setFrame(1);
						slashAnimation.draw(g, effectX, effectY + 15);
						target.hit((byte) (activeUnit.level * 5));
						effectActive = false;
						if (!debugMode) {
						}
					} else {
						slashAnimation.setFrame(0);
						slashAnimation.draw(g, effectX, effectY + 15);
						effectX -= 12;
						effectY += 6;
					}
				} else {
					slashAnimation.setFrame(2);
					slashAnimation.draw(g, effectX, effectY + 15);
					effectX -= 4;
					effectY -= 2;
				}
				if (effectX <= 0 && !target.animating) {
					return true;
				}
				break;
			case 1:
				if (effectActive) {
					effectActive = !spellAnimation.draw(g, effectTargetX, effectTargetY);
					if (!effectActive) {
						target.hit((byte) (activeUnit.level * 5));
					}
					break;
				}
				spellAnimation.setFrame(1);
				spellAnimation.draw(g, effectTargetX, effectTargetY);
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

	private void selectTarget() {
		if (indexOfCell(mapData, (byte) cursorColumn, (byte) cursorRow) >= 0) {
			selectedActor = actorAt((byte) cursorColumn, (byte) cursorRow);
			if (selectedActor != null) {
				board.allies.contains(selectedActor);
				menuState = 14;
				board.setViewport(0, 0, 240, 320);
				selectedActor.place(false);
				startEffect(activeUnit.attackType);
				activeUnit.beginAction();
				return;
			}
			showMessage(GameStrings.invalidTarget);
			return;
		}
		showMessage(GameStrings.invalidTarget);
	}

	private boolean checkCommand(Actor caster) {
		switch (pendingCommand) {
			case 1:
				if (!caster.acting) {
					return true;
				}
				break;
			case 2:

				if (!caster.acting) {
					caster.tinted = true;
					return true;
				}
				break;
			case 3:

				if (!caster.acting) {
					caster.flagged = true;
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void startCommand(Actor caster) {
		menuState = 15;
		pendingCommand = caster.commandId;
		needsRedraw = true;
		setFading(true);
	}

	private void startEffect(byte effectType) {
		switch (effectType) {
			case 0:
				effectX = 176;
				effectY = 97;
				effectTargetX = 120;
				break;
			case 1:
				spellAnimation.setFrame(0);
				spellAnimation.playMode = 1;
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
		needsRedraw = true;
		this.effectType = effectType;
		setFading(true);
	}

	private void redrawAll() {
		board.redrawMap = true;
		board.redrawUnits = true;
	}

	public final void drawCursor(Graphics g) {
		int drawX = cursorColumn * board.tileWidth + board.originX;
		int drawY = cursorRow * board.tileHeight / 2 + board.originY;
		// odd rows are shifted by half a tile
		if (cursorRow % 2 != 0) {
			drawX += board.tileWidth / 2;
		}
		drawY -= 3;
		byte lift = 0;
		switch (cursorMode) {
			case 0:
			case 3: {
				byte terrain;
				if ((terrain = board.terrainIndex[cursorRow * board.columns + cursorColumn]) >= 0) {
					g.drawImage(cursorImage, drawX, terrain >= 0 ? drawY - board.terrainHeight[terrain] : drawY, 0);
				} else {
					g.drawImage(cursorImage, drawX, drawY, 0);
				}
				lift = terrain >= 0 ? board.terrainHeight[terrain] : (byte) 0;
				break;
			}
			case 1: {
				drawX += 5;
				drawY += 2;
				byte terrain = board.terrainIndex[cursorRow * board.columns + cursorColumn];
				if (!board.isObstructed(cursorColumn, cursorRow, false, false)) {
					unitSprites.drawFrame(g, drawX, terrain >= 0 ? drawY - board.terrainHeight[terrain] : drawY, 1,
							activeUnit.spriteFrame);
				} else {
					unitSprites.drawFrame(g, drawX, drawY, 1, activeUnit.spriteFrame);
				}
				lift = terrain >= 0 ? board.terrainHeight[terrain] : (byte) 0;
				drawX -= 5;
				break;
			}
			default:
				break;
		}
		drawY -= 2;
		arrowX = drawX + 12;
		arrowY = drawY - 25 - lift + bobOffset;
		g.drawImage(arrowImage, arrowX, arrowY, 0);
		// bobs the arrow up and down
		bobOffset++;
		if (bobOffset >= 5) {
			bobOffset = 0;
		}
	}

	private void beginLevel() {
		screenState = 2;
		frameCounter = (byte) 0;
		counter = (byte) 0;
		prepareStage((byte) 17);
	}

	private void focusActiveUnit() {
		subState = 4;
		hoverUnit = activeUnit;
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
		pauseGame();
	}

	private void pauseGame() {
		if (screenState == 2 || screenState == 4) {
			paused = true;
			try {
				if (music != null) {
					music.stop(0);
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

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

	protected final void keyPressed(int keyCode) {
		long currentTimeMillis = System.currentTimeMillis();
		// four quick presses of 0 toggle debug mode
		if (keyCode == 48) {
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
				case -1:
					if (gameAction == 8) {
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
							if (gameAction == 8) {
								openActionMenu();
								return;
							}
							activeUnit.handleKey(key, gameAction);
							return;
						case 3:
							if (inputEnabled) {
								handleCommandKey(key, gameAction);
							}
							return;
						case 4:
							handleScrollKey(key, gameAction);
							return;
						default:
							return;
					}
				case 3:
					if (gameAction == 8) {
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
									changeScreen((byte) 4);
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
								showInfoPage(0);
								return;
							case 6:
								showMainMenu(false);
								return;
							default:
								return;
						}
					}
					switch (gameAction) {
						case 1:
							if (menuCursor > 0) {
								if (!continueEnabled && menuCursor == 2) {
									break;
								}
								if (Main.instance.linkUrl.equals("0") && menuCursor == 6) {
									menuCursor -= 2;
									return;
								}
								menuCursor--;
								return;
							}
							menuCursor = (byte) (menuItems.length - 1);
							return;
						case 6:
							if (menuCursor < menuItems.length - 1) {
								if (!continueEnabled && menuCursor == 0) {
									menuCursor = 2;
									return;
								}
								if (Main.instance.linkUrl.equals("0") && menuCursor == 4) {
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
				case 4:
					if (paused) {
						paused = false;
						return;
					}
					if (menuBox != null) {
						menuBox.keyPressed(key);
					}
					if (gameAction == 8 && skipEnabled && !keyConsumed) {
						keyConsumed = true;
						setFading(true);
					}
					return;
				case 5:
					if (!skipEnabled && keyConsumed) {
						break;
					}
					keyConsumed = true;
					if (gameAction == 8) {
						changeScreen((byte) 4);
						return;
					}
					if (key == 7) {
						returnToMenu();
						return;
					}
					return;
				case 6:
					if (gameAction == 8) {
						nextLevel();
						return;
					}
					return;
				case 7:
					if (key == 7) {
						screenState = fromPlay ? (byte) 2 : (byte) 3;
						return;
					}
					if (gameAction == 8) {
						if (fromPlay) {
							returnToMenu();
							return;
						}
						Main.instance.destroyApp(true);
						return;
					}
					return;
				case 8:
					handleListKey(key, gameAction);
					return;
				case 9:
					if (key == 7) {
						screenState = 3;
						return;
					}
					if (gameAction == 8) {
						startNewGame();
						return;
					}
					return;
				case 11:
					screenState = 3;
					return;
				case 12:
					if (!skipEnabled && keyConsumed) {
						return;
					}
					if (menuBox != null) {
						menuBox.keyPressed(key);
					}
					keyConsumed = true;
					if (gameAction == 8) {
						if (dialogPage >= dialogPageCount - 1) {
							returnToMenu();
							return;
						}
						dialogPage++;
						loadDialogPage();
						menuBox.setStyle((byte) 3, 16777215, 255, 1);
						setFading(true);
						return;
					}
					return;
				case 13:
					screenState = 3;
					return;
				case 127:
					if (levelTitle != null) {
						levelTitle.keyPressed(key);
					}
					switch (gameAction) {
						case 2:
						case 5:
							if (gameAction == 5) {
								levelIndex++;
								if (levelIndex > 3) {
									levelIndex = 0;
								}
							} else {
								levelIndex--;
								if (levelIndex < 0) {
									levelIndex = 3;
								}
							}
							showInfoPage(levelIndex);
							return;
						case 7:
							levelBackground = null;
							levelTitle = null;
							screenState = 3;
							return;
						case 8:
							if (levelIndex == 3) {
								Main.instance.openLink(Main.instance.linkUrl);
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

	public final int getGameAction(int keyCode) {
		if (currentLayout == 2) {
			switch (keyCode) {
				case 50:
				case 1:
					return Canvas.UP;
				case 52:
				case 2:
					return Canvas.LEFT;
				case 54:
				case 5:
					return Canvas.RIGHT;
				case 56:
				case 6:
					return Canvas.DOWN;
				case 11:
				case 21:
					return 7;
				case 20:
				case 22:
				case 53:
					return Canvas.FIRE;
				default:
					break;
			}
		} else {
			switch (keyCode) {
				case 50:
				case 1:
					return Canvas.UP;
				case 56:
				case 2:
					return Canvas.DOWN;
				case 52:
				case 3:
					return Canvas.LEFT;
				case 54:
				case 4:
					return Canvas.RIGHT;
				case 53:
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

	protected final void keyReleased(int keyCode) {
		getGameAction(keyCode);
		if (activeUnit != null) {
			activeUnit.releaseKey();
		}
	}

	private void enterTargeting(Actor actor, byte nextState) {
		rebuildMoveCells(actor, actor.animDelay);
		if (nextState == -3) {
			boolean found = false;
			for (int i = 0; i < board.enemies.size(); i++) {
				Actor enemy = (Actor) board.enemies.elementAt(i);
				if (indexOfCell(mapData, (byte) enemy.column, (byte) enemy.row) < 0) {
					continue;
				}
				found = true;
				cursorColumn = enemy.column;
				cursorRow = enemy.row;
				hoverUnit = enemy;
				break;
			}
			if (activeUnit.attackType == 2) {
				for (int i = 0; i < board.allies.size(); i++) {
					Actor ally = (Actor) board.allies.elementAt(i);
					if (ally == activeUnit || indexOfCell(mapData, (byte) ally.column, (byte) ally.row) < 0) {
						continue;
					}
					cursorColumn = ally.column;
					cursorRow = ally.row;
					hoverUnit = ally;
					found = true;
					break;
				}
			}
			if (!found) {
				showMessage(GameStrings.noTargets);
				return;
			}
		}
		previousState = menuState;
		menuState = nextState;
	}

	private void moveAndAttack(Actor attacker, Actor target) {
		attacker.facing = TileMap.hexDirection((byte) attacker.column, (byte) attacker.row,
					(byte) target.column, (byte) target.row);
		attacker.startAttack(false,  target,
				(byte) computeDamage(attacker,  target));
		menuState = 10;
	}

	private byte findAction(Actor attacker, Vector targets) {
		try {
			board.centerOn((byte) attacker.column, (byte) attacker.row, false);
			rebuildMoveCells(attacker, attacker.animDelay);
			for (int i = 0; i < targets.size(); i++) {
				// check if a target is close to attacker
				Actor target = (Actor) targets.elementAt(i);
				if (target == attacker) {
					continue;
				}
				byte result = checkCounter(attacker, target);
				currentRoom = target; // setup possible target for counter
				switch (result) {
					case 1:
						return 1;
					case 2:
						autoAdvance = true;
						return 2;
					default:
						break;
				}
			}
			autoAdvance = false;
			if (!hasTargetInRange(attacker, targets)) {
				return -1;
			}
			return 3;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private boolean hasTargetInRange(Actor attacker, Vector targets) {
		for (int i = 0; i < targets.size(); i++) {
			Actor defender = (Actor) targets.elementAt(i);
			byte direction = TileMap.hexDirection((byte) attacker.column, (byte) attacker.row,
					(byte) defender.column, (byte) defender.row);
			int checkRange = mapData.length / 2 + 1;

			switch (direction) {
				case 0:

					for (int idx = 0; idx < checkRange; idx++) {
						if (canReach(mapData[idx])) {
							return true;
						}
					}
					break;
				case 1:
					for (int idx = mapData.length - 1; idx > checkRange; idx--) {
						if (canReach(mapData[idx])) {
							return true;
						}
					}
					break;
				case 2: {
					byte cellC5 = attacker.animDelay;
					int rowBase = 0;
					int findCellIndex3 = cellC5 * (cellC5 - 1) + rowBase;
					for (int idx = 0; idx < checkRange; idx++) {
						if (canReach(mapData[findCellIndex3])) {
							return true;
						}

						if ((findCellIndex3 -= cellC5) < cellC5) {
							findCellIndex3 = cellC5 * (cellC5 - 1) + ++rowBase;
						}
					}
					break;
				}
				case 3: {
					byte cellC6 = attacker.animDelay;
					int i2 = 0;
					int findCellIndex5 = cellC6 * cellC6 - 1 - i2;
					for (int idx = 0; idx < checkRange; idx++) {
						if (canReach(mapData[findCellIndex5])) {
							return true;
						}

						if ((findCellIndex5 -= cellC6) < cellC6) {
							findCellIndex5 = cellC6 * cellC6 - 1 - ++i2;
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

	private boolean canReach(byte[] target) {
		if (target != null) {
			if (board.isObstructed(target[0], target[1], true, false)) {
				return false;
			}
			int index = 0;
			if ((index = indexOfCell(mapData, target[0], target[1])) > -1) {
				items = findPath(index, (byte) 7);
				if (items != null) {
					// check if target is reachable
					return true;
				}
			}
		}
		return false;
	}

	private Vector getReachable(Actor search, byte offsetByte, byte offsetByte2) {
		rebuildMoveCells(search, (byte) 7);
		Vector theCell;
		theCell = findPath(indexOfCell(mapData, offsetByte, offsetByte2), (byte) 7);

		return theCell;
	}

	private byte checkCounter(Actor attacker, Actor defender) {
		byte direction, facing;
		byte[] neighbor;
		int index = 0;
		if ((index = indexOfCell(mapData, (byte) defender.column, (byte) defender.row)) > -1) {
			facing = TileMap.oppositeDirection(defender.facing); // get back of defender
			neighbor = board.neighborCell(defender.column, defender.row,
					facing, true);
			if (neighbor == null || neighbor[0] != attacker.column
					|| neighbor[1] != attacker.row) {
				if (neighbor != null
						&& !board.isObstructed(neighbor[0], neighbor[1], true, false)) {
					if (tryAttack(neighbor, attacker, defender)) {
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
					if (tryAttack(neighbor, attacker, defender)) {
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
					if (tryAttack(neighbor, attacker, defender)) {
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
					if (tryAttack(neighbor, attacker, defender)) {
						return 2;
					}
				}
			} else {
				return 1;
			}
		}
		return -1;
	}

	private boolean tryAttack(byte[] target, Actor origin, Actor attack) {
		if (target == null) {
			return false;
		}
		int index = 0;
		if ((index = indexOfCell(mapData, target[0], target[1])) > -1
				&& target[0] == origin.column && target[1] == origin.row) {
			// already standing on the cell: attack from here
			origin.place(false);
			moveAndAttack(origin, attack);
			return true;
		}
		if (index > -1) {
			items = findPath(index, (byte) 7);
			if (items != null) {
				// check if target is reachable
				return true;
			}
			return false;
		}
		return false;
	}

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
			menuState = 7;
			cursorColumn = enemy.column;
			cursorRow = enemy.row;
			hoverUnit = enemy;
			return;
		}
		showMessage(GameStrings.noTargets);
	}

	private static int indexOfCell(byte[][] theMap, byte theColumn, byte theRow) {
		if (theMap == null) {
			return -1;
		}
		int i = 0, s = theMap.length;
		do {
			if (theMap[i] != null && theMap[i][0] == theColumn
					&& theMap[i][1] == theRow) {
				return i;
			}
		} while (++i < s);
		return -1; // not found
	}

}
