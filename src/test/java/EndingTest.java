/*
 * Reaches a running script, sets the plan to 8 and calls the private showVictory by reflection, so
 * the ending is checked without playing every battle. FIRE leads from the victory screen, state 6,
 * to the ending pages, state 12. Each later FIRE is pressed only after fadeDone, because the pages
 * take no key while fading. The last page returns to the menu.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class EndingTest
{
    @Test
    public void victoryAfterPlanEightShowsTheEndingPagesThenTheMenu() throws Exception
    {
        GameScreen screen = Play.toMenu(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        Play.skipStory();
        Play.waitFor("the script", new Play.Condition() { public boolean holds() { return GameScreen.scriptMode; } });
        screen.currentPlan = 8;
        Method victory = GameScreen.class.getDeclaredMethod("showVictory");
        victory.setAccessible(true);
        victory.invoke(screen);
        assertEquals(6, GameScreen.screenState);
        Play.press(Play.FIRE);
        assertEquals(12, GameScreen.screenState);
        // Only the first five characters are compared.
        assertEquals(GameStrings.storyHuanmi[0].substring(0, 5), MenuTest.firstLineOf(screen.menuBox).substring(0, 5));
        Play.waitFor("the fade", new Play.Condition() { public boolean holds() { return GameScreen.screenState == 12 && Play.fadeDone(); } });
        Play.press(Play.FIRE);
        assertEquals(GameStrings.thanksMessages[0].substring(0, 5), MenuTest.firstLineOf(screen.menuBox).substring(0, 5));
        Play.waitFor("the fade", new Play.Condition() { public boolean holds() { return Play.fadeDone(); } });
        Play.press(Play.FIRE);
        Play.waitForScreen(3);
    }

}
