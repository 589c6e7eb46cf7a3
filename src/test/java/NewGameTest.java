/*
 * Follows New game from the menu through the story pages of plan 0 and its script up to the first
 * dialogue. The rest of the script must show the unit -14 and give the hero a pet before plan 1
 * loads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void newGameShowsTheStoryPlaysPlanZerosScriptAndLoadsPlanOne() throws Exception
    {
        GameScreen screen = Play.toMenu(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        Play.waitForScreen(4);
        assertEquals(0, screen.currentPlan);
        // A new game starts at plan 0, and its story box opens with the first credits line.
        assertEquals(GameStrings.creditsLines[0], MenuTest.firstLineOf(screen.menuBox));
        Play.skipStory();
        Play.waitFor("the script", new Play.Condition() { public boolean holds() { return GameScreen.scriptMode; } });
        Actor hero = Play.unit(screen, -2);
        assertSame("the hero is the active unit", hero, screen.activeUnit);
        Play.waitFor("the first dialogue", new Play.Condition() { public boolean holds() { return GameScreen.subState == 3; } });
        assertEquals(-9, ((Byte) Play.get(screen, "speakerId")).byteValue());
        // The unit is still hidden at the first dialogue, so the change checked below comes from
        // the rest of the script.
        assertTrue(Play.unit(screen, -14).hidden);
        Play.playScript(screen);
        assertFalse("Qingyi appeared", Play.unit(screen, -14).hidden);
        assertEquals("the -106 message gave the hero a pet", 0, hero.petId);
        Play.waitFor("plan 1", new Play.Condition() { public boolean holds() { return Main.gameCanvas.currentPlan == 1 && GameScreen.scriptMode; } });
    }
}
