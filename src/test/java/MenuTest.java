/*
 * Checks the main menu's cursor rules and its pages. The MIDlet is started once, with the sound
 * question answered by the right soft key, and all tests share it. Each test moves the cursor with
 * cursorTo, which presses only DOWN and fails if it does not reach the item. Each test ends back
 * at screen 3, so the next can start there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    static GameScreen screen;

    @BeforeClass
    public static void reachTheMenuWithSoundOff() throws Exception
    {
        screen = Play.toMenu(Play.SOFT_RIGHT);
    }

    static int cursor() throws Exception
    {
        return Play.cursor(screen);
    }

    static void cursorTo(int item) throws Exception
    {
        Play.cursorTo(screen, item);
    }

    @Test
    public void rightSoftKeyAtTheSoundQuestionMutes()
    {
        // The @BeforeClass answer was SOFT_RIGHT, so the player stays muted for the rest of the
        // class.
        assertTrue(MidiPlayer.muted);
    }

    @Test
    public void upAndDownWrapAndSkipContinueAndMoreGames() throws Exception
    {
        cursorTo(0);
        Play.press(Play.DOWN);
        // Without a save, item 1, Continue, is skipped, so DOWN from 0 lands on 2. Without
        // URL_ECAP_GMG, item 5 is skipped too, so UP from 6 lands on 4.
        assertEquals("Continue is skipped without a save", 2, cursor());
        Play.press(Play.UP);
        assertEquals(0, cursor());
        Play.press(Play.UP);
        assertEquals("UP wraps to Exit", 6, cursor());
        Play.press(Play.UP);
        assertEquals("More games is skipped without URL_ECAP_GMG", 4, cursor());
        Play.press(Play.DOWN);
        assertEquals(6, cursor());
        Play.press(Play.DOWN);
        assertEquals("DOWN wraps to New game", 0, cursor());
    }

    @Test
    public void helpPageShowsTheHelpAndBackReturns() throws Exception
    {
        cursorTo(2);
        Play.press(Play.FIRE);
        assertEquals(8, GameScreen.screenState);
        assertEquals(GameStrings.helpLines[0], firstLineOf(screen.menuBox));
        Play.press(Play.SOFT_RIGHT);
        assertEquals(3, GameScreen.screenState);
    }

    @Test
    public void aboutPageScrollsTheCredits() throws Exception
    {
        cursorTo(4);
        Play.press(Play.FIRE);
        assertEquals(8, GameScreen.screenState);
        assertEquals(GameStrings.creditsLines[0], firstLineOf(screen.menuBox));
        assertFalse(screen.menuBox.isFinished());
        // Capped at 100 presses, so a box that never finishes fails the assert instead of looping
        // forever.
        for (int i = 0; i < 100 && !screen.menuBox.isFinished(); i++)
            Play.press(Play.DOWN);
        assertTrue("DOWN scrolls to the end", screen.menuBox.isFinished());
        Play.press(Play.UP);
        assertFalse("UP scrolls back", screen.menuBox.isFinished());
        Play.press(Play.SOFT_RIGHT);
        assertEquals(3, GameScreen.screenState);
    }

    @Test
    public void exitConfirmationGoesBackOnTheRightSoftKey() throws Exception
    {
        cursorTo(6);
        Play.press(Play.FIRE);
        assertEquals(7, GameScreen.screenState);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(3, GameScreen.screenState);
    }

    static String firstLineOf(TextBox box) throws Exception
    {
        // lines is private to TextBox, so it is read by reflection. EndingTest and NewGameTest use
        // this helper too.
        java.lang.reflect.Field f = TextBox.class.getDeclaredField("lines");
        f.setAccessible(true);
        return ((String[]) f.get(box))[0];
    }
}
