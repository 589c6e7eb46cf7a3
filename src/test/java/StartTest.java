/*
 * Starts the game through Play and checks its first screens in order: state 0, then state 1 within
 * 20 seconds, then, once the title music exists, FIRE leaves sound unmuted with one loop and
 * reaches state 13, and LEFT reaches state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoLoadingSoundQuestionPromptAndMenu() throws Exception
    {
        final GameScreen screen = Play.start();
        assertEquals(0, GameScreen.screenState);
        // Polls with Thread.yield until a 20000 ms deadline, so a stalled game loop fails the next
        // assertion instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.screenState == 0 && System.currentTimeMillis() < end)
            Thread.yield();
        assertEquals("the game loop leaves the logo for loading", 1, GameScreen.screenState);

        Play.waitForScreen(-1);
        Play.waitFor("the title music", new Play.Condition() { public boolean holds() { return screen.music != null; } });
        Play.press(Play.FIRE);
        assertFalse(MidiPlayer.muted);
        assertEquals("the tune plays once", 1, screen.music.loopCount);
        assertEquals(13, GameScreen.screenState);
        Play.press(Play.LEFT);
        assertEquals(3, GameScreen.screenState);
    }
}
