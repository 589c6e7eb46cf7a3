import org.microemu.app.Headless;

// Starts the real MIDlet headless in MicroEmulator and presses keys the way a user does.
public final class Play
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition
    {
        boolean holds();
    }

    public static GameScreen start() throws Exception
    {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        waitFor("the MIDlet", new Condition() { public boolean holds() { return Main.gameCanvas != null; } });
        return Main.gameCanvas;
    }

    public static void waitFor(String what, Condition c) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(2);
        }
    }

    public static void waitForScreen(final int state) throws Exception
    {
        waitFor("screen " + state, new Condition() { public boolean holds() { return GameScreen.screenState == state; } });
    }

    // Presses and releases a key, as the host's event thread does.
    public static void press(int key) throws Exception
    {
        Main.gameCanvas.keyPressed(key);
        Main.gameCanvas.keyReleased(key);
        Thread.sleep(120);
    }
}
