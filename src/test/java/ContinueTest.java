/*
 * Checks that a continued game carries the hero's stats over. The test raises the hero's level,
 * exp and mp during plan 0's script and lets the script finish so plan 1 loads with them. It then
 * exits to the main menu and continues. The first FIRE on the menu is New game, which now asks
 * before overwriting the save, so the right soft key backs out and DOWN reaches Continue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueLoadsTheSavedPlanWithTheHerosStats() throws Exception
    {
        final GameScreen screen = Play.toMenu(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        Play.skipStory();
        Play.waitFor("the script", new Play.Condition() { public boolean holds() { return GameScreen.scriptMode; } });
        Actor hero = Play.unit(screen, -2);
        // These are set while plan 0's script still runs, so they are in place when the plan ends
        // and the next one loads.
        hero.setLevel((byte) 3);
        hero.exp = 33;
        hero.mp = 15;
        Play.playScript(screen);
        Play.waitFor("plan 1", new Play.Condition() { public boolean holds() { return screen.currentPlan == 1 && GameScreen.scriptMode; } });
        assertEquals("the hero keeps his level into the next plan", 3, Play.unit(screen, -2).level);

        // pause menu -> Exit -> confirm: back to the main menu
        Play.press(Play.SOFT_LEFT);
        assertTrue(GameScreen.paused);
        for (int i = 0; i < 3; i++)
            Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        // screenState 7 is the exit confirmation, and the second FIRE accepts it.
        assertEquals(7, GameScreen.screenState);
        Play.press(Play.FIRE);
        Play.waitForScreen(3);

        Play.press(Play.FIRE);
        assertEquals("New game asks before overwriting the save", 9, GameScreen.screenState);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(3, GameScreen.screenState);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.waitFor("the saved plan", new Play.Condition() { public boolean holds() { return GameScreen.scriptMode; } });
        assertEquals(1, screen.currentPlan);
        assertFalse("the game does not start paused", GameScreen.paused);
        hero = Play.unit(screen, -2);
        assertEquals(3, hero.level);
        assertEquals(33, hero.exp);
        assertEquals(15, hero.mp);
    }
}
