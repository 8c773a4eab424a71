/*
 * Exercises level objects kept in flat int arrays (levelObjects in records of Game.OBJECT ints,
 * chainNodes, entityData) through Game's decode and step methods, then as the player uses them in
 * play. Node positions are 8.8 fixed point, so a pixel value is shifted left by 8. The first tests
 * call clearObjects after Play.start so that only the objects they create exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelObjectsTest {
    private static byte[] record(int type, int a, int b) {
        // A record is the byte 30, the type, then a and b as little-endian shorts; record(2, 300,
        // 100) is {30, 2, 44, 1, 100, 0}, and decodeCommand reports its 6 bytes used.
        return new byte[] {30, (byte) type, (byte) a, (byte) (a >> 8), (byte) b, (byte) (b >> 8)};
    }

    /** The level rope decoded last: its object. */
    private static int lastObject(int kind) {
        // A later match overwrites an earlier one, so the last matching object wins, and -1 means
        // none.
        int found = -1;
        for (int o = 0; o < Game.levelObjects.length; o += Game.OBJECT) {
            if (Game.levelObjects[o + 1] != 0 && Game.levelObjects[o + 3] == kind) {
                found = o;
            }
        }
        return found;
    }

    @Test
    public void aDecodedRopeHangsFromItsAnchorAndSwingsWhenPushed() throws Exception {
        Play.start();
        Game.clearObjects();
        assertEquals(6, Game.decodeCommand(record(2, 300, 100), 0, 0));
        int rope = lastObject(0);
        // Fields 10 and 11 of a rope's object hold its first and last node, which hang 96 pixels
        // apart.
        int first = Game.levelObjects[rope + 10];
        int last = Game.levelObjects[rope + 11];
        assertEquals(96 << 8, Game.getDistance((short) first, last));
        Game.chainNodes[last + 8] = 300 << 8;
        int far = 0;
        for (int i = 0; i < 50; ++i) {
            // In every one of 50 steps of 40 ms the first node stays at the anchor x of 300 and
            // the last node stays within 96 pixels of the anchor plus 4 pixels (1024) of slack.
            Game.stepRopes(40);
            far = Math.max(far, (Game.chainNodes[last + 4] >> 8) - 300);
            assertEquals(300 << 8, Game.chainNodes[first + 4]);
            assertTrue(Game.distance(Game.chainNodes[last + 4] - (300 << 8), Game.chainNodes[last + 5] - (100 << 8)) <= (96 << 8) + 1024);
        }
        assertTrue(far > 20);
    }

    @Test
    public void aDecodedPlatformGoesOutAndBack() throws Exception {
        Play.start();
        Game.clearObjects();
        Game.decodeCommand(record(3, 500, 200), 0, 0);
        // The platform starts at x 500 and moves 32 pixels per 1000 ms: 532 after 1 s, 596 after 3
        // s, then back to 564 after 4 s and 500 after 6 s, while y stays 200.
        Game.stepPlatforms(1000);
        assertEquals(532, Game.entityData[5]);
        Game.stepPlatforms(2000);
        assertEquals(596, Game.entityData[5]);
        Game.stepPlatforms(1000);
        assertEquals(564, Game.entityData[5]);
        Game.stepPlatforms(2000);
        assertEquals(500, Game.entityData[5]);
        assertEquals(200, Game.entityData[6]);
    }

    @Test
    public void anItemChainIsReeledIn() throws Exception {
        Play.start();
        Game.clearObjects();
        // The chain's last node starts 64 pixels below y 100; reeling in 40 pixels gives 124 and
        // returns false, and the next 40 stops at 100 and returns true.
        int item = Game.spawnItem(2, 100, 100, 2, 64);
        int last = Game.levelObjects[item + 11];
        assertEquals(164, Game.chainNodes[last + 5] >> 8);
        assertFalse(Game.reelInItem(item, 40 << 8));
        assertEquals(124, Game.chainNodes[last + 5] >> 8);
        assertTrue(Game.reelInItem(item, 40 << 8));
        assertEquals(100, Game.chainNodes[last + 5] >> 8);
        Game.removeItem(item);
        assertEquals(0, Game.levelObjects[item + 1]);
    }

    @Test
    public void thePlayerCatchesARopeClimbsSwingsAndJumpsOff() throws Exception {
        Play.start();
        Actor p = Game.player;
        Play.put(1380, 352);
        // At x 1380 the player must catch the rope (state 19) within 60 frames, climb over 10
        // pixels with key 8, swing over 4 pixels with key 12 and leave with key 9.
        assertTrue(Play.until(19, 60));
        int y = Play.y(p);
        Play.frames(15, 8);
        assertTrue(Play.y(p) < y - 10);
        int x = Play.x(p);
        Play.frames(25, 12);
        assertTrue(Math.abs(Play.x(p) - x) > 4);
        Play.frames(1, 9);
        assertTrue(Play.until(7, 5));
        assertEquals(-1, p.heldNode);
    }

    @Test
    public void thePlayerRidesAMovingPlatform() throws Exception {
        Play.start();
        Actor p = Game.player;
        Play.put(1050, 230);
        // Dropped from y 230, the player must land in state 0 with flag 14 set, and the platform's
        // field 6 stays one pixel below the player's feet as it moves.
        assertTrue(Play.until(0, 60));
        assertTrue(p.hasFlag(14));
        int y = Play.y(p);
        Play.frames(10);
        assertTrue(Play.y(p) != y);
        assertEquals(Game.entityData[p.platform + 6], Play.y(p) + 1);
    }

    @Test
    public void thePlayerHeldByAnItemIsCarriedAndBreaksFree() throws Exception {
        Play.start();
        Actor p = Game.player;
        Actor grabber = Play.find(8);
        // The item hangs 100 pixels above the player; attachToPlayer puts the player in state 47,
        // and reeling in 40 pixels lifts the player 40 in the next frame.
        grabber.carriedItem = Game.spawnItem(11, Play.x(p), Play.y(p) - 100, 2, 100);
        grabber.attachToPlayer();
        assertEquals(47, p.state);
        Play.frames(2);
        int y = Play.y(p);
        Game.reelInItem(grabber.carriedItem, 40 << 8);
        Play.frames(1);
        assertEquals(y - 40, Play.y(p));
        Play.frames(1, 11);
        assertTrue(Play.until(10, 5));
        assertEquals(-1, p.heldNode);
    }
}
