/*
 * Drives battle turns on one GameScreen that the class setup reaches from the menu and shares with
 * BattleTest, whose static helpers start battles and move the hero. Before each test, BattleTest's
 * reset returns the game to the menu. Input is given as simulated key presses, and changes made by
 * the game loop are awaited with polled Play conditions. The helpers endTurn, killTheSkeleton and
 * loseTheLastAlly bundle recurring sequences. Game-wide flags are static GameScreen fields, and
 * the control-mode test puts back the one it changes in a finally block.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The enemy turn, traps, deaths, level-up, victory, defeat, the pause menu and the debug toggle, in plan 4.
public class TurnTest
{
    static GameScreen screen;

    @BeforeClass
    public static void menu() throws Exception
    {
        // Setting both fields at once makes BattleTest's helpers, such as battle and moveHero, act
        // on this same game.
        screen = BattleTest.screen = Play.toMenu(Play.SOFT_RIGHT);
    }

    @Before
    public void backToTheMenu() throws Exception
    {
        // The reset is an instance method of BattleTest, so it is reached through a fresh
        // instance.
        new BattleTest().backToTheMenu();
    }

    /**
     * RIGHT ends the hero's turn, so turnState must read 18 straight after the press. The helper
     * returns only after waitFor sees turnState back at 0.
     */
    static void endTurn() throws Exception
    {
        Play.press(Play.RIGHT);
        assertEquals(18, screen.turnState);
        Play.waitFor("the enemy turn", new Play.Condition() { public boolean holds() { return screen.turnState == 0; } });
    }

    /**
     * Starts a battle at the given hero level, walks the hero RIGHT, UP, RIGHT, then attacks with
     * UP, UP, FIRE. It returns unit -11 so callers can wait for its removal.
     */
    static Actor killTheSkeleton(int heroLevel) throws Exception
    {
        BattleTest.battle(heroLevel);
        BattleTest.moveHero(Play.RIGHT, Play.UP, Play.RIGHT);
        Actor skeleton = Play.unit(screen, -11);
        // With 5 hp the attack kills the unit at any hero level, so the reward checks depend only
        // on the kill tables.
        skeleton.hp = 5;
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        return skeleton;
    }

    @Test
    public void enemiesWalkWithinReachThenAttack() throws Exception
    {
        BattleTest.battle(1);
        Actor hero = BattleTest.hero;
        Actor back = Play.unit(screen, -10);
        endTurn();
        // Enemies use round one to approach: the hero keeps 20 hp while unit -10 leaves row 21.
        // Only round two must cost hp.
        assertEquals("the first round brings the enemies near", 20, hero.hp);
        assertFalse(back.row == 21);
        endTurn();
        assertTrue("the second round hits the hero", hero.hp < 20);
    }

    @Test
    public void anEnemyWalkingOntoAFireTrapIsBurnt() throws Exception
    {
        BattleTest.battle(1);
        Play.press(Play.UP);
        Play.press(Play.LEFT);
        Play.press(Play.RIGHT);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        // The key sequence leaves a trap value of 1 at traps[8][24], which the skeleton's move
        // must use up.
        assertEquals(1, screen.board.traps[8][24]);
        Actor skeleton = Play.unit(screen, -11);
        endTurn();
        assertEquals("the trap is used up", 0, screen.board.traps[8][24]);
        // Expected hp is level_hp[3] less 5 * 4 = 20 points of burn.
        assertEquals(Actor.level_hp[3] - 5 * 4, skeleton.hp);
    }

    @Test
    public void aKilledEnemyDiesAndGivesExpAndMg() throws Exception
    {
        final Actor skeleton = killTheSkeleton(2);
        Play.waitFor("the exp pop-up", new Play.Condition() { public boolean holds() { return Actor.popupVisible; } });
        Play.waitFor("the removal", new Play.Condition() { public boolean holds() { return !screen.board.enemies.contains(skeleton); } });
        Actor hero = BattleTest.hero;
        // From hero level 2 the kill adds level_kill_exp[3] to 0 exp and level_kill_mg[3] to 30
        // mp.
        assertEquals(Actor.level_kill_exp[3], hero.exp);
        assertEquals(30 + Actor.level_kill_mg[3], hero.mp);
        assertEquals("below the threshold: no level-up", 2, hero.level);
    }

    @Test
    public void expAtTheThresholdLevelsUp() throws Exception
    {
        killTheSkeleton(1);
        // At level 1 the same kill reaches the threshold, so subState 6 and then 4 are awaited,
        // after which stats come from index 2.
        Play.waitFor("the level-up screen", new Play.Condition() { public boolean holds() { return GameScreen.subState == 6; } });
        Play.waitFor("the climb", new Play.Condition() { public boolean holds() { return GameScreen.subState == 4; } });
        Actor hero = BattleTest.hero;
        assertEquals(2, hero.level);
        assertEquals(Actor.level_hp[2], hero.hp);
        assertEquals(Actor.level_at[2], hero.at);
    }

    @Test
    public void theLastEnemyDownIsVictoryThenTheNextPlan() throws Exception
    {
        BattleTest.battle(2);
        // Removing -10 and -12 leaves -11 as the only enemy, so killing it ends the battle on
        // screen 6.
        Play.unit(screen, -10).remove(true);
        Play.unit(screen, -12).remove(true);
        BattleTest.moveHero(Play.RIGHT, Play.UP, Play.RIGHT);
        Play.unit(screen, -11).hp = 5;
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.waitForScreen(6);
        Play.press(Play.FIRE);
        Play.waitFor("plan 5", new Play.Condition() { public boolean holds() { return screen.currentPlan == 5 && GameScreen.scriptMode; } });
    }

    /**
     * Removes allies -7 and -6 and leaves the hero at 1 hp. It then ends up to three turns while
     * screenState stays 2, each time waiting for defeat screen 5 or a returned turn.
     */
    static void loseTheLastAlly() throws Exception
    {
        BattleTest.battle(1);
        Play.unit(screen, -7).remove(true);
        Play.unit(screen, -6).remove(true);
        BattleTest.hero.hp = 1;
        for (int round = 0; round < 3 && GameScreen.screenState == 2; round++)
        {
            Play.press(Play.RIGHT);
            Play.waitFor("the defeat screen", new Play.Condition() { public boolean holds() { return GameScreen.screenState == 5 || screen.turnState == 0; } });
        }
        assertEquals(5, GameScreen.screenState);
        Play.waitFor("the fade", new Play.Condition() { public boolean holds() { return Play.fadeDone(); } });
    }

    @Test
    public void defeatReplaysFromTheSaveOrGoesToTheMenu() throws Exception
    {
        loseTheLastAlly();
        Play.press(Play.FIRE);
        Play.waitFor("the replay", new Play.Condition() { public boolean holds() { return GameScreen.screenState == 2 && GameScreen.scriptMode; } });
        // The replay brings back plan 4 with three allies, although two were removed before the
        // loss.
        assertEquals(4, screen.currentPlan);
        assertEquals(3, screen.board.allies.size());
        Play.press(Play.SOFT_LEFT);
        new BattleTest().backToTheMenu();
        loseTheLastAlly();
        Play.press(Play.SOFT_RIGHT);
        Play.waitForScreen(3);
    }

    @Test
    public void pauseMenuResumesAndOpensHelp() throws Exception
    {
        BattleTest.battle(1);
        Play.press(Play.SOFT_LEFT);
        // SOFT_LEFT pauses and FIRE resumes. DOWN and FIRE in the pause menu then open state 8,
        // from which SOFT_RIGHT returns still paused.
        assertTrue(GameScreen.paused);
        Play.press(Play.FIRE);
        assertFalse(GameScreen.paused);
        Play.press(Play.SOFT_LEFT);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(8, GameScreen.screenState);
        Play.press(Play.SOFT_RIGHT);
        assertEquals("back to the game's pause menu", 2, GameScreen.screenState);
        assertTrue(GameScreen.paused);
        Play.press(Play.SOFT_RIGHT);
        assertFalse(GameScreen.paused);
    }

    @Test
    public void fourQuickPressesOfZeroFlipTheDebugFlag() throws Exception
    {
        assertFalse(GameScreen.debugMode);
        for (int i = 0; i < 4; i++)
            Play.press(48);
        assertTrue(GameScreen.debugMode);
    }

    @Test
    public void modeTwoMovesTheCursorUpRightOnUp() throws Exception
    {
        // With controlsInverted false, DOWN then UP must leave the cursor at (8, 25). The finally
        // block puts true back even when an assertion fails.
        GameScreen.controlsInverted = false;
        try
        {
            BattleTest.battle(1);
            Play.press(Play.DOWN);
            Play.press(Play.UP);
            assertEquals(8, screen.cursorX);
            assertEquals(25, screen.cursorY);
        }
        finally
        {
            GameScreen.controlsInverted = true;
        }
    }
}
