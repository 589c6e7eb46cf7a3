/*
 * Drives the hero's battle actions in plan 4 through real key presses and then checks positions,
 * turn states, messages and stats. Every test starts from the main menu. The @BeforeClass method
 * reaches it once, and the @Before method returns there from a running game through the pause
 * menu. battle() stores a saved hero of the given level and continues into plan 4, so each test
 * starts on the same board. The other helpers read the screen's private state by reflection or
 * wait for the menu state a walk ends in.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The player's actions in the battle of plan 4: the hero at (8,26), enemies -11 (8,22), -10 (9,21), -12 (7,22).
public class BattleTest
{
    /**
     * Shared by all tests, since the MIDlet is started only once for the class.
     */
    static GameScreen screen;

    @BeforeClass
    public static void menu() throws Exception
    {
        screen = Play.toMenu(Play.SOFT_RIGHT);
    }

    @Before
    public void backToTheMenu() throws Exception
    {
        // Only a test left inside a game needs this way out. SOFT_LEFT opens the pause menu unless
        // it is already open, three DOWNs reach its last item, and two FIREs choose it and
        // confirm.
        if (GameScreen.screenState == 2)
        {
            if (!GameScreen.paused)
                Play.press(Play.SOFT_LEFT);
            for (int i = 0; i < 3; i++)
                Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
        }
        Play.waitForScreen(3);
    }

    static Actor hero;

    static void battle(int heroLevel) throws Exception
    {
        // Hero at the given level with trap 1 and pet 0. saveUnit also stores that level's hp and
        // at, 0 exp and 30 mp, and the trap and monster tests count down from that 30.
        Play.saveUnit(-2, heroLevel, 1, 0);
        Play.continueAt(screen, 4);
        hero = Play.unit(screen, -2);
        assertSame(hero, screen.activeUnit);
    }

    static void waitForMenu(final int state) throws Exception
    {
        Play.waitFor("menu state " + state, new Play.Condition() { public boolean holds() { return screen.turnState == state; } });
    }

    static String message() throws Exception
    {
        // messageLines is private, so it is read by reflection, and only its first line is
        // compared.
        return ((String[]) Play.get(screen, "messageLines"))[0];
    }

    // Move: DOWN, the cursor keys, FIRE; waits until the walk has ended.
    static void moveHero(int... keys) throws Exception
    {
        // DOWN opens the move mode, turnState 6, and the cursor keys then step the target before
        // FIRE confirms it.
        Play.press(Play.DOWN);
        assertEquals(6, screen.turnState);
        for (int i = 0; i < keys.length; i++)
            Play.press(keys[i]);
        Play.press(Play.FIRE);
        // The walk takes time, so the test waits for turnState 1, where it ends, before reading
        // any position.
        waitForMenu(1);
    }

    @Test
    public void moveWalksTheFoundPathAndBackUndoesIt() throws Exception
    {
        battle(1);
        Play.press(Play.DOWN);
        assertEquals(6, screen.turnState);
        // highlights is indexed [column][row], so this is the cell just above the hero at (8,26).
        assertTrue("the move range is highlighted", screen.board.highlights[8][25] == 1);
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertEquals("a wall", GameStrings.cannotMoveMessage, message());
        // A refused target leaves the move mode open, so the cursor can move on and FIRE be
        // pressed again.
        assertEquals(6, screen.turnState);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        waitForMenu(1);
        assertEquals(7, hero.column);
        assertEquals(25, hero.row);
        // DOWN after the walk acts as Back. It returns to the unit's menu and puts the hero back
        // on (8,26).
        Play.press(Play.DOWN);
        assertEquals(0, screen.turnState);
        assertEquals(8, hero.column);
        assertEquals(26, hero.row);
    }

    @Test
    public void attackNeedsAnEnemyInLineAndHitsFromBehindForFullDamage() throws Exception
    {
        battle(1);
        // UP opens the action list, turnState 4. A second UP chooses the attack, which is refused
        // while no enemy is in line.
        Play.press(Play.UP);
        assertEquals(4, screen.turnState);
        Play.press(Play.UP);
        assertEquals(GameStrings.noEnemiesNearMessage, message());
        Play.press(Play.DOWN);
        assertEquals("Back returns to the unit's menu", 0, screen.turnState);
        // This walk ends on row 23, one row below the skeleton -11 on row 22.
        moveHero(Play.RIGHT, Play.UP, Play.RIGHT);
        assertEquals(23, hero.row);
        Play.press(Play.UP);
        Play.press(Play.UP);
        assertEquals(7, screen.turnState);
        Actor skeleton = Play.unit(screen, -11);
        // Targeting, turnState 7, starts on the skeleton. DOWN moves the cursor off it, so FIRE is
        // refused, and UP brings it back.
        assertSame(skeleton, screen.hoverUnit);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals("no enemy under the cursor", GameStrings.cannotAttackMessage, message());
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.waitFor("the next unit", new Play.Condition() { public boolean holds() { return screen.activeUnit != hero; } });
        // The expected hp is level_hp[3] less the hero's whole at. This is the unreduced damage
        // RulesTest checks for two units facing the same way.
        assertEquals("both face the same way: full damage", Actor.level_hp[3] - hero.at, skeleton.hp);
    }

    @Test
    public void trapGoesOnAFreeCellForTenMg() throws Exception
    {
        battle(1);
        Play.press(Play.UP);
        Play.press(Play.LEFT);
        // LEFT chooses the trap, and turnState -2 is the choice of its cell. The cursor starts on
        // the hero's own cell, which FIRE refuses.
        assertEquals(-2, screen.turnState);
        Play.press(Play.FIRE);
        assertEquals("the hero's own cell", GameStrings.cannotTrapMessage, message());
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertEquals(1, screen.board.traps[7][25]);
        // The trap's cost of 10 takes mp from the saved 30 to 20.
        assertEquals(20, hero.mp);
        assertNotSame("the turn passes to the next unit", hero, screen.activeUnit);
    }

    @Test
    public void trapAndMonstersNeedTenMg() throws Exception
    {
        battle(1);
        // Below the 10 mp that both actions cost, LEFT only shows a message, and RIGHT leaves the
        // list at turnState 4.
        hero.mp = 5;
        Play.press(Play.UP);
        Play.press(Play.LEFT);
        assertEquals(GameStrings.notEnoughMgMessage, message());
        Play.press(Play.RIGHT);
        assertEquals(4, screen.turnState);
    }

    @Test
    public void monstersPlayThePetsEffectOnTheTarget() throws Exception
    {
        battle(1);
        moveHero(Play.RIGHT, Play.UP, Play.RIGHT);
        Play.press(Play.UP);
        Play.press(Play.RIGHT);
        // RIGHT chooses the monsters, and turnState -3 is their targeting, with the cursor
        // starting on an enemy.
        assertEquals(-3, screen.turnState);
        final Actor target = screen.hoverUnit;
        assertTrue(screen.board.enemies.contains(target));
        Play.press(Play.FIRE);
        // turnState 14 lasts while the pet's effect plays, so the hp is checked only after the
        // turn has moved on.
        assertEquals(14, screen.turnState);
        Play.waitFor("the next unit", new Play.Condition() { public boolean holds() { return screen.activeUnit != hero; } });
        // The effect takes 5 per hero level, so a level 1 hero takes 5 off the target's full hp.
        assertEquals(Actor.level_hp[target.level] - 5 * hero.level, target.hp);
        assertEquals(20, hero.mp);
    }

    @Test
    public void cancelLeavesTargetingAndRestAndSkipPassTheTurn() throws Exception
    {
        battle(1);
        Play.press(Play.DOWN);
        assertEquals(6, screen.turnState);
        // SOFT_RIGHT cancels the move mode and returns to the unit's menu without moving.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, screen.turnState);
        // LEFT on the unit's menu is Rest. It ends the hero's turn, and the unit -7 becomes the
        // active unit.
        Play.press(Play.LEFT);
        assertEquals("Rest: the next unit", -7, screen.activeUnit.type);
        // RIGHT is Skip, which ends the whole side's turn, turnState 18, and not only the active
        // unit's.
        Play.press(Play.RIGHT);
        assertEquals("Skip ends the turn", 18, screen.turnState);
    }
}
