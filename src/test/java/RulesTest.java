/*
 * Calls GameScreen's private battle rules by reflection on a TileMap loaded straight from plan 4's
 * files. The map is installed as the screen's board. The tests cover damage by facing, route
 * finding through the move range, the route grid's edges and sides, and what each trap kind does
 * to the skeleton -11. The last test ends with an enemy turn that a sleeping unit skips. All tests
 * share the map, so the facings and blocked cells one test sets stay for the others.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the battle jobs rest on, on the map of plan 4 (walls at (6,24) and (7,24)).
public class RulesTest
{
    static GameScreen screen;
    static TileMap map;

    @BeforeClass
    public static void loadPlanFour() throws Exception
    {
        screen = Play.start();
        map = new TileMap(screen);
        map.loadMap(screen, "/res/1.mpd");
        map.loadLevel("/res/1.bin", 1, false);
        screen.board = map;
    }

    static Object call(String name, Class[] types, Object... args) throws Exception
    {
        // getDeclaredMethod needs the exact parameter types, including byte.class and int.class.
        // So every caller passes the types together with boxed arguments that reflection unwraps.
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(screen, args);
    }

    static int damage(int attackerFacing, int victimFacing) throws Exception
    {
        Actor attacker = map.findSpriteByType((byte) -2);
        Actor victim = map.findSpriteByType((byte) -11);
        // facing is set on the shared units and left that way. Each call sets both facings before
        // computing.
        attacker.facing = (byte) attackerFacing;
        victim.facing = (byte) victimFacing;
        return ((Integer) call("computeDamage", new Class[] {Actor.class, Actor.class}, attacker, victim)).intValue();
    }

    @Test
    public void damageIsFullFromBehindHalfFromTheSideAThirdFromTheFront() throws Exception
    {
        int at = map.findSpriteByType((byte) -2).at;
        // With a same facing the damage is full. A victim facing one of the sides that
        // oppositeDirections gives for the attacker's facing takes half. The remaining facing
        // takes a third, in integer division. For example, an at of 7 gives 7, 3 and 2.
        assertEquals(at, damage(0, 0));
        assertEquals(at / 2, damage(0, 2));
        assertEquals(at / 2, damage(3, 1));
        assertEquals(at / 3, damage(0, 1));
        assertEquals(at / 3, damage(2, 3));
    }

    static Vector pathTo(int column, int row) throws Exception
    {
        Actor hero = map.findSpriteByType((byte) -2);
        // rebuildMoveCells fills screen.moveCells for the hero. indexOfCell then returns the
        // target's index in it, negative when the target is out of range. findPath gets that index
        // and the same 7.
        call("rebuildMoveCells", new Class[] {Actor.class, byte.class}, hero, Byte.valueOf((byte) 7));
        int index = ((Integer) call("indexOfCell", new Class[] {byte[][].class, byte.class, byte.class},
                screen.moveCells, Byte.valueOf((byte) column), Byte.valueOf((byte) row))).intValue();
        assertTrue("the cell is in the move range", index >= 0);
        return (Vector) call("findPath", new Class[] {int.class, byte.class}, Integer.valueOf(index), Byte.valueOf((byte) 7));
    }

    @Test
    public void theRouteGoesAroundTheWallAndNoneLeadsIntoAWalledOffCell() throws Exception
    {
        Vector path = pathTo(7, 23);
        assertNotNull(path);
        // Each path element is a byte pair of column and row, and the route ends on the target.
        byte[] last = (byte[]) path.lastElement();
        assertEquals(7, last[0]);
        assertEquals(23, last[1]);
        for (int i = 0; i < path.size(); i++)
        {
            byte[] cell = (byte[]) path.elementAt(i);
            assertFalse("through a wall", cell[1] == 24 && (cell[0] == 6 || cell[0] == 7));
        }
        // Blocking all four neighbours of (8,24) on the shared map walls that cell off. blocked is
        // a flat array indexed by row times mapWidth plus column.
        for (byte d = 0; d < 4; d++)
        {
            byte[] next = map.neighborCell(8, 24, d, true);
            map.blocked[next[1] * map.mapWidth + next[0]] = true;
        }
        // The cell still passes the range assert in pathTo, but no route reaches it, so findPath
        // returns null.
        assertNull(pathTo(8, 24));
    }

    @Test
    public void theRouteGridEndsAtItsEdgesAndTheSidesOfAFacingAreTheCrossAxis() throws Exception
    {
        Class[] types = {byte.class, byte.class, byte.class, byte.class};
        // With a last argument of 9, direction 1 from row 7 goes down to row 8. From row 8 it
        // leaves the grid and gives null, and so does direction 2 from column 0.
        byte[] down = (byte[]) call("neighborCell", types, Byte.valueOf((byte) 4), Byte.valueOf((byte) 7), Byte.valueOf((byte) 1), Byte.valueOf((byte) 9));
        assertEquals(8, down[1]);
        assertNull("below the bottom row of the grid", call("neighborCell", types, Byte.valueOf((byte) 4), Byte.valueOf((byte) 8), Byte.valueOf((byte) 1), Byte.valueOf((byte) 9)));
        assertNull(call("neighborCell", types, Byte.valueOf((byte) 0), Byte.valueOf((byte) 4), Byte.valueOf((byte) 2), Byte.valueOf((byte) 9)));
        // Facings 0 and 1 lie on one axis and 2 and 3 on the other. The sides of 0 or 1 are 2 and
        // 3, and the sides of 2 or 3 are 0 and 1.
        for (byte facing = 0; facing < 4; facing++)
        {
            byte[] sides = (byte[]) call("oppositeDirections", new Class[] {byte.class}, Byte.valueOf(facing));
            assertEquals(facing < 2 ? 2 : 0, sides[0]);
            assertEquals(facing < 2 ? 3 : 1, sides[1]);
        }
    }

    @Test
    public void fireTrapsBurnSleepTrapsSkipATurnAndConfusionTrapsConfuse() throws Exception
    {
        Actor skeleton = map.findSpriteByType((byte) -11);
        // Item type 1 is the fire trap. triggerItem takes the 20 straight off the hp and sets
        // usingItem while the effect plays.
        skeleton.itemType = 1;
        skeleton.triggerItem((byte) 20);
        assertEquals("fire", Actor.level_hp[3] - 20, skeleton.hp);
        assertTrue(skeleton.usingItem);
        java.lang.reflect.Field pending = GameScreen.class.getDeclaredField("pendingItemType");
        Class[] actor = {Actor.class};
        pending.setByte(screen, (byte) 2);
        // itemEffectDone answers false while usingItem is set. Once usingItem is cleared, it
        // applies the pending kind: 2 sets poisoned, which is sleep here, and 3 sets confused.
        assertFalse("waits for the trap's effect", ((Boolean) call("itemEffectDone", actor, skeleton)).booleanValue());
        skeleton.usingItem = false;
        assertTrue(((Boolean) call("itemEffectDone", actor, skeleton)).booleanValue());
        assertTrue("sleep", skeleton.poisoned);
        pending.setByte(screen, (byte) 3);
        assertTrue(((Boolean) call("itemEffectDone", actor, skeleton)).booleanValue());
        assertTrue("confusion", skeleton.confused);

        // Putting the skeleton first in enemies and unitIndex at 0 makes the skeleton the enemy
        // advanceToNextEnemy reaches first.
        screen.board.enemies.removeElement(skeleton);
        screen.board.enemies.insertElementAt(skeleton, 0);
        java.lang.reflect.Field counter = GameScreen.class.getDeclaredField("unitIndex");
        counter.setAccessible(true);
        counter.setByte(screen, (byte) 0);
        call("advanceToNextEnemy", new Class[0]);
        // The sleeping enemy loses its turn and wakes, so turnState 24 follows and poisoned is
        // cleared.
        assertEquals("the sleeping enemy skips its turn", 24, screen.turnState);
        assertFalse(skeleton.poisoned);
    }
}
