/*
 * Checks the settings pages and that the control layout survives a restart. The record store is
 * kept as files under a fresh temporary home. The test switches the controls, exits through the
 * menu and starts the MIDlet again. Before the restart controlsInverted is forced back to true, so
 * reading false afterwards shows the value came from the store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void settingsToggleAndTheControlLayoutIsReadBackAfterExitAndRestart() throws Exception
    {
        // a record store on disk, so that it outlives the MIDlet
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("rms").toString());
        // Here FIRE answers the sound question, unlike SOFT_RIGHT in the other tests, so the mute
        // asserted below comes from the settings page.
        GameScreen screen = Play.toMenu(Play.FIRE, "--rms", "file");
        Play.cursorTo(screen, 3);
        Play.press(Play.FIRE);
        assertEquals(8, GameScreen.screenState);
        Play.press(Play.FIRE);
        assertTrue("FIRE on the sound page mutes", MidiPlayer.muted);
        Play.press(Play.RIGHT);
        // settingsCursor is a private byte, read by reflection and unboxed.
        assertEquals(1, ((Byte) Play.get(screen, "settingsCursor")).intValue());
        assertTrue(GameScreen.controlsInverted);
        Play.press(Play.FIRE);
        assertFalse("FIRE on the controls page switches to mode 2", GameScreen.controlsInverted);
        Play.press(Play.LEFT);
        assertEquals(0, ((Byte) Play.get(screen, "settingsCursor")).intValue());
        Play.press(Play.SOFT_RIGHT);
        assertEquals(3, GameScreen.screenState);

        // Exit: the confirmation, then FIRE ends the MIDlet
        final Main first = Main.instance;
        Play.cursorTo(screen, 6);
        Play.press(Play.FIRE);
        assertEquals(7, GameScreen.screenState);
        Play.press(Play.FIRE);
        Play.waitFor("the MIDlet to end", new Play.Condition() {
            public boolean holds() { return org.microemu.MIDletBridge.getCurrentMIDlet() != first; }
        });

        // the next start reads the control layout back from the record store
        GameScreen.controlsInverted = true;
        Play.start("--rms", "file");
        Play.waitForScreen(-1);
        // The screen state is -1 here, the sound question, so the layout has already been read
        // before any menu appears.
        assertFalse(GameScreen.controlsInverted);
    }
}
