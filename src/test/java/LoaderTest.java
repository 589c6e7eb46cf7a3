/*
 * Tests TileMap's loaders directly, without playing. A level is loaded the way a plan loads it:
 * stage images first, then the map file, then the level. The results are then read from the map's
 * fields. One test feeds readBytes a stream that returns one byte per read. Another restores a
 * hero saved at level 8 from the record store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoaderTest
{
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception
    {
        screen = Play.start();
    }

    @Test
    public void theLoaderSkipsEarlierLevelsOfTheFile() throws Exception
    {
        TileMap map = new TileMap(screen);
        map.loadStageImages((byte) 8);
        map.loadMap(screen, "/res/2.mpd");
        // The level number selects one level from a .bin that holds several. The counts and
        // positions below match only if the earlier levels are passed over.
        map.loadLevel("/res/2.bin", 2, false);
        assertEquals(12, map.mapWidth);
        assertEquals(40, map.mapHeight);
        assertEquals(3, map.allies.size());
        assertEquals("the scarecrow is not listed among the enemies", 3, map.enemies.size());
        Actor hero = map.findSpriteByType((byte) -2);
        assertEquals(2, hero.column);
        assertEquals(8, hero.row);
        assertNotNull("the sixteenth skeleton exists only in level 2", map.findSpriteByType((byte) -16));
        assertTrue("the object's mask blocks its cell", map.isObstructed(9, 14, false, false));
    }

    @Test
    public void aFieldIsReadWholeFromAStreamThatGivesItInPieces() throws Exception
    {
        // a packed resource stream hands its bytes over a few at a time
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
            // Capping len at 1 makes every read return a single byte, so the assert passes only if
            // readBytes keeps reading until all 4 bytes have arrived.
            public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1)); }
        });
        assertArrayEquals(new byte[] {1, 2, 3, 4}, TileMap.readBytes(in, 4));
    }

    @Test
    public void aUnitSavedAtTheTopLevelsLoadsWhole() throws Exception
    {
        // Level 8 with trap 2 and pet 1. The true flag makes loadLevel apply this saved unit over
        // the level's own hero.
        Play.saveUnit(-2, 8, 2, 1);
        TileMap map = new TileMap(screen);
        map.loadStageImages((byte) 4);
        map.loadMap(screen, "/res/1.mpd");
        map.loadLevel("/res/1.bin", 1, true);
        Actor hero = map.findSpriteByType((byte) -2);
        assertEquals(8, hero.level);
        assertEquals(0, hero.exp);
        assertEquals("the trap is restored", 2, hero.trapId);
        assertEquals("the pet is restored", 1, hero.petId);
    }
}
