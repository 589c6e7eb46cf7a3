import static org.junit.Assert.*;

import org.junit.Test;

public class LoaderTest
{
    @Test
    public void theLoaderSkipsEarlierLevelsOfTheFile() throws Exception
    {
        GameScreen screen = Play.start();
        TileMap map = new TileMap(screen);
        map.loadStageImages((byte) 8);
        map.loadMap(screen, "/res/2.mpd");
        map.loadLevel("/res/2.bin", 2, false);
        assertEquals(12, map.mapWidth);
        assertEquals(40, map.mapHeight);
        assertEquals(3, map.actors.size());
        assertEquals("the scarecrow is not listed among the enemies", 3, map.sprites.size());
        Actor hero = map.findSpriteByType((byte) -2);
        assertEquals(2, hero.column);
        assertEquals(8, hero.row);
        assertNotNull("the sixteenth skeleton exists only in level 2", map.findSpriteByType((byte) -16));
        assertTrue("the object's mask blocks its cell", map.isObstructed(9, 14, false, false));
    }
}
