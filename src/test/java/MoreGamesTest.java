/*
 * Starts the game with a JAD that sets URL_ECAP_GMG, so More games appears. It then pages through
 * it and follows the link on the last page. The listener is registered before the start and
 * collects the texts of MicroEmulator's UI messages. The test waits until the link's address shows
 * up among them.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest
{
    @Test
    public void pagesCycleAndTheLastOneOpensTheLink() throws Exception
    {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) { messages.addElement(text); }
        });
        GameScreen screen = Play.toMenu(Play.SOFT_RIGHT, "--propertiesjad", "Program.jad");
        for (int i = 0; i < 4; i++)
            Play.press(Play.DOWN);
        // Four DOWNs from New game land on 5, so no item is skipped here.
        assertEquals("More games is shown when URL_ECAP_GMG is set", 5, Play.cursor(screen));
        Play.press(Play.FIRE);
        assertEquals(127, GameScreen.screenState);
        assertNotNull(screen.moreGamesImage);
        Play.press(Play.RIGHT);
        assertEquals(1, screen.moreGamesPage);
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        // From page 1, two LEFTs pass page 0 and wrap to 3, the last page.
        assertEquals("LEFT wraps to the last page", 3, screen.moreGamesPage);
        Play.press(Play.FIRE);
        Play.waitFor("the link", new Play.Condition() {
            public boolean holds() { return messages.toString().indexOf("http://localhost/games") >= 0; }
        });
        Play.press(Play.SOFT_RIGHT);
        assertEquals(3, GameScreen.screenState);
    }
}
