import org.microemu.app.Headless;

// Starts the real MIDlet headless in MicroEmulator and presses keys the way a user does.
public final class Play
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition
    {
        boolean holds();
    }

    public static GameScreen start(String... extra) throws Exception
    {
        // The MIDlet runs on the system class loader, so the statics the tests read
        // (GameScreen.screenState, Main.gameCanvas) are the game's own.
        String[] args = {"--usesystemclassloader", "--rms", "memory"};
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        // The extra arguments go after the defaults; the MIDlet class name must come last.
        all[all.length - 1] = "Main";
        // Cleared so the wait below sees this start's canvas, not one left by an earlier start in
        // the same JVM.
        Main.gameCanvas = null;
        Headless.main(all);
        waitFor("the MIDlet", new Condition() { public boolean holds() { return Main.gameCanvas != null; } });
        return Main.gameCanvas;
    }

    // Starts the game and answers the sound question with the given key, then leaves the prompt.
    public static GameScreen toMenu(int soundAnswer, String... extra) throws Exception
    {
        final GameScreen screen = start(extra);
        waitForScreen(-1);
        waitFor("the title music", new Condition() { public boolean holds() { return screen.music != null; } });
        press(soundAnswer);
        // Screen 13 is the prompt after the sound question; FIRE leaves it for the menu.
        waitForScreen(13);
        press(FIRE);
        waitForScreen(3);
        return screen;
    }

    // Plays the plan that is loading: story pages, fade, script (FIRE on dialogue and messages) to its end.
    public static void playScript(final GameScreen screen) throws Exception
    {
        // Taken before the loop, which ends when the script ends or the next plan starts loading.
        final int plan = screen.currentPlan;
        waitFor("the script of plan " + plan, new Condition() {
            public boolean holds() { return GameScreen.screenState == 2 && GameScreen.scriptMode; }
        });
        // A 60 s bound, so a stuck script fails instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.scriptMode && screen.currentPlan == plan)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the script of plan " + plan + " stalls");
            // Dialogue (subState 3) and command -106 wait for a key; everything else in the script
            // runs by itself.
            if (GameScreen.subState == 3 || ((Byte) get(screen, "currentCommand")).byteValue() == -106)
                press(FIRE);
            Thread.sleep(20);
        }
    }

    // Leaves the story pages of the plan that is loading once their fade has ended.
    public static void skipStory() throws Exception
    {
        waitForScreen(4);
        waitFor("the story fade", new Condition() {
            public boolean holds() { return fadeDone(); }
        });
        press(FIRE);
    }

    public static Actor unit(GameScreen screen, int kind)
    {
        return screen.board.findSpriteByType((byte) kind);
    }

    // What an earlier game left in the record store: a save at the given plan.
    public static void save(int plan) throws Exception
    {
        RecordStore store = new RecordStore();
        store.open("rms");
        store.put("record", "0");
        store.put("plan", "" + plan);
        store.close();
    }

    public static void saveUnit(int kind, int level, int trap, int pet) throws Exception
    {
        RecordStore store = new RecordStore();
        // The unit's store is named after its kind, such as "-2" for the hero.
        store.open("" + kind);
        store.put("level", "" + level);
        // Hp and at come from the level tables, so the unit loads at full strength with 0 exp and
        // 30 mp.
        store.put("hp", "" + Actor.level_hp[level]);
        store.put("at", "" + Actor.level_at[level]);
        store.put("exp", "0");
        store.put("mp", "30");
        store.put("trap", "" + trap);
        store.put("pet", "" + pet);
        store.close();
    }

    // From the main menu: Continue into the given plan, as a save left by an earlier game, up to the player's turn.
    public static void continueAt(final GameScreen screen, int plan) throws Exception
    {
        save(plan);
        // The save is written after the menu is up, so Continue is enabled by reflection to make
        // item 1 reachable.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("continueEnabled");
        f.setAccessible(true);
        f.setBoolean(screen, true);
        cursorTo(screen, 1);
        press(FIRE);
        playScript(screen);
        waitFor("the player's turn", new Condition() {
            public boolean holds() { return !GameScreen.scriptMode && screen.turnState == 0 && screen.activeUnit != null; }
        });
    }

    // The last fade has ended: story, result and ending screens take their key again.
    public static boolean fadeDone()
    {
        // skipEnabled is static, so no instance is passed.
        try { return ((Boolean) get(null, "skipEnabled")).booleanValue(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static int cursor(GameScreen screen) throws Exception
    {
        return ((Byte) get(screen, "menuCursor")).intValue();
    }

    // Moves the main menu's cursor down to the item.
    public static void cursorTo(GameScreen screen, int item) throws Exception
    {
        if (GameScreen.screenState != 3)
            throw new AssertionError("not at the main menu: " + GameScreen.screenState);
        // At most 7 DOWNs, one per item, enough to go once round the menu.
        for (int i = 0; i < 7 && cursor(screen) != item; i++)
            press(DOWN);
        if (cursor(screen) != item)
            throw new AssertionError("the cursor stops at " + cursor(screen) + ", not " + item);
    }

    public static Object get(Object screen, String name) throws Exception
    {
        // Only fields declared on GameScreen; static ones take a null screen.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    public static void waitFor(String what, Condition c) throws Exception
    {
        // Gives up after 30 s and polls every 2 ms.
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

    // Presses and releases a key on the display's event thread, between two paints, as the host does.
    public static void press(final int key) throws Exception
    {
        final boolean[] done = {false};
        Main.display.callSerially(new Runnable() {
            public void run()
            {
                Main.gameCanvas.keyPressed(key);
                Main.gameCanvas.keyReleased(key);
                done[0] = true;
            }
        });
        waitFor("key " + key, new Condition() { public boolean holds() { return done[0]; } });
        // The pause lets the game loop act on the key before the next press or assertion.
        Thread.sleep(120);
    }
}
