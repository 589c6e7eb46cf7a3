/*
 * Plays a new game from the main menu through the story and the scripts of plans 0, 1 and 2, then
 * checks the state the first battle opens in. Each playScript call runs one plan's script to its
 * end. The waits on currentPlan make sure the next plan has loaded before its script is played.
 * The turnState waits follow the order the screen passes through, the banner first and then the
 * player's turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleStartTest
{
    @Test
    public void afterTheCutScenesTheFirstBattleStartsWithThePlayersTurn() throws Exception
    {
        final GameScreen screen = Play.toMenu(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        Play.skipStory();
        Play.playScript(screen);
        Play.waitFor("plan 1", new Play.Condition() { public boolean holds() { return screen.currentPlan == 1; } });
        Play.playScript(screen);
        Play.waitFor("plan 2", new Play.Condition() { public boolean holds() { return screen.currentPlan == 2; } });
        Play.playScript(screen);
        Play.waitFor("the turn banner", new Play.Condition() { public boolean holds() { return screen.turnState == 17; } });
        Play.waitFor("the player's turn", new Play.Condition() { public boolean holds() { return screen.turnState == 0; } });
        assertTrue(screen.board.allies.contains(screen.activeUnit));
        assertEquals(-2, screen.activeUnit.type);
        assertEquals(2, screen.board.enemies.size());
        // The cast to Actor is needed because enemies is a raw Vector of Objects.
        for (int i = 0; i < screen.board.enemies.size(); i++)
            assertFalse("every enemy has appeared", ((Actor) screen.board.enemies.elementAt(i)).hidden);
    }
}
