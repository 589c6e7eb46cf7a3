import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theGameLoopCarriesTheLogoIntoLoading() throws Exception
    {
        Play.start();
        assertEquals(0, GameScreen.screenState);
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.screenState == 0 && System.currentTimeMillis() < end)
            Thread.yield();
        assertEquals(1, GameScreen.screenState);
    }
}
