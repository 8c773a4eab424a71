/*
 * Tests the tile world and actor movement. A small hand-made map checks tile lookup, slopes,
 * ground, ledges and the step-up limit, and a hand-filled actor list checks the cell grid that
 * gathers actors near a box. The level loaded by Play.start is used to check the player walking,
 * jumping, climbing slopes and ladders, hanging from ledges and falling. The map tests overwrite
 * Game.cols, rows and tiles directly. The movement tests step frames while holding key codes and
 * compare pixel positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
    /** A 4 x 3 map: a slope rising right, a block and a ladder on a floor of blocks. */
    private static void smallMap() {
        Game.cols = 4;
        Game.rows = 3;
        Game.tiles = new byte[] {
            0, 0, 0, 26,
            0, 27, 25, 26,
            25, 25, 25, 26};
    }

    @Test
    public void tilesAreSolidBeyondTheSidesAndTopAndEmptyBelow() {
        smallMap();
        // x -1 and 64 lie just past the left and right edges and y -5 above the top. y 48 is just
        // below the last row and reads as empty.
        assertEquals(Game.SOLID, Game.tileAt(-1, 20));
        assertEquals(Game.SOLID, Game.tileAt(64, 20));
        assertEquals(Game.SOLID, Game.tileAt(20, -5));
        assertEquals(0, Game.tileAt(20, 48));
        assertEquals(Game.LADDER, Game.tileAt(50, 40));
    }

    @Test
    public void aSlopeIsSolidUnderItsDiagonalOnly() {
        smallMap();
        // The slope tile covers x 16..31 and y 16..31 and rises to the right. At its right edge x
        // 31 the top row y 16 is already solid, while at its left edge x 16 only y 31 is.
        assertTrue(Game.isWallAt(31, 16));
        assertFalse(Game.isWallAt(16, 30));
        assertTrue(Game.isWallAt(16, 31));
        // At x 23, seven pixels into the slope, its surface lies at y 24. At x 8 the floor block
        // of row 2 has its top at y 32.
        assertEquals(24, Game.surfaceNear(23, 28));
        assertEquals(32, Game.surfaceNear(8, 40));
    }

    @Test
    public void onlyTheTopOfALadderBearsWeight() {
        smallMap();
        // The ladder column starts at y 0 here, so only that top row is ground; points inside the
        // ladder are not.
        assertTrue(Game.isGroundAt(50, 0));
        assertFalse(Game.isGroundAt(50, 1));
        assertFalse(Game.isGroundAt(50, 16));
        // The block at column 2, row 1 has its top at y 16. y 15 just above it counts as a ledge,
        // y 20 inside it does not.
        assertTrue(Game.isLedgeAt(40, 15));
        assertFalse(Game.isLedgeAt(40, 20));
    }

    @Test
    public void aStepUpIsTakenUpTo16PixelsAndNoHigher() {
        smallMap();
        // From the floor top at y 32, the block top 16 pixels up is reached. From y 33 the rise
        // would be 17 pixels, so surfaceNear gives NONE.
        assertEquals(16, Game.surfaceNear(40, 32));
        assertEquals(Game.NONE, Game.surfaceNear(40, 33));
        assertEquals(Game.NONE, Game.surfaceNear(8, 20));
    }

    @Test
    public void theGridFindsTheActorsAroundABoxOnly() {
        short[] table = Game.createCellGrid(4, 2, 240, 320);
        // Points far outside the grid resolve to the last cell 7 and to the first cell 0, so
        // out-of-range coordinates are clamped.
        assertEquals(7, Game.resolveCell(table, 5000, 5000));
        assertEquals(0, Game.resolveCell(table, -5, -5));
        Actor.actors = new Actor[4];
        Actor.count = 3;
        for (int i = 0; i < 3; ++i) {
            Actor.actors[i] = new Actor();
            Actor.actors[i].kind = 9;
        }
        Game.setCell(table, Actor.actors[0], Game.resolveCell(table, 100, 100));
        Game.setCell(table, Actor.actors[1], Game.resolveCell(table, 300, 400));
        Game.setCell(table, Actor.actors[2], Game.resolveCell(table, 900, 100));
        // queryCells returns the number of actors gathered into Game.activeActors, and the slot
        // after the last one is null. Actor 2 is out of reach at first. After actor 0 is removed
        // and actor 2 is moved to (400, 100), the count stays 2 with actor 2 listed second.
        assertEquals(2, Game.queryCells(table, 100, 100, 100, 100));
        assertSame(Actor.actors[0], Game.activeActors[0]);
        assertSame(Actor.actors[1], Game.activeActors[1]);
        assertNull(Game.activeActors[2]);
        Game.removeFromCell(table, Actor.actors[0]);
        Game.setCell(table, Actor.actors[2], Game.resolveCell(table, 400, 100));
        assertEquals(2, Game.queryCells(table, 100, 100, 100, 100));
        assertSame(Actor.actors[2], Game.activeActors[1]);
        // Clears the static actor list that this test replaced.
        Actor.actors = null;
        Actor.count = 0;
    }

    @Test
    public void thePlayerStandsOnTheFloorAndWalks() throws Exception {
        Play.start();
        Actor p = Game.player;
        assertEquals(0, p.state);
        assertEquals(352, Play.y(p));
        int x = Play.x(p);
        // Holding key 12 for 20 frames gives state 5 and more than 80 pixels of travel while y
        // stays on the floor at 352.
        Play.frames(20, 12);
        assertEquals(5, p.state);
        assertTrue(Play.x(p) > x + 80);
        assertEquals(352, Play.y(p));
        Play.put(300, 352);
        Play.frames(50, 12);
        assertTrue(Play.x(p) > 480);
        // After moving, the player's gridCell must match the cell of its new position.
        assertEquals(Game.resolveCell(Actor.cellGrid, Play.x(p), Play.y(p)), p.gridCell);
    }

    @Test
    public void thePlayerStopsAtAWallThenJumpsItRunningAndLands() throws Exception {
        Play.start();
        Actor p = Game.player;
        Play.frames(40, 12);
        // The player halts with Play.x + 10 between 210 and 224. Key 9 then starts state 9, and
        // the player rises before landing in state 0 beyond x 255.
        assertTrue(Play.x(p) + 10 <= 224 && Play.x(p) > 200);
        Play.frames(1, 9);
        assertEquals(9, p.state);
        Play.frames(20);
        assertTrue(p.posY < 300 << 8);
        assertTrue(Play.until(0, 300));
        assertTrue(Play.x(p) > 255);
        assertTrue(p.hasFlag(1));
    }

    @Test
    public void thePlayerWalksUpASlope() throws Exception {
        Play.start();
        Play.put(440, 336);
        Play.frames(24, 12);
        assertTrue(Play.x(Game.player) > 528);
        assertEquals(288, Play.y(Game.player));
    }

    @Test
    public void thePlayerClimbsALadderAndOverItsTop() throws Exception {
        Play.start();
        Play.put(770, 352);
        // Each Play.until waits, within a frame limit and holding the given key, for the player to
        // reach the given state. After keys 12 then 8 and a settle, the player stands at y 192.
        assertTrue(Play.until(12, 30, 12));
        assertTrue(Play.until(14, 100, 8));
        assertTrue(Play.until(0, 50));
        Play.frames(2);
        assertEquals(192, Play.y(Game.player));
    }

    @Test
    public void thePlayerHangsFromALedgeAndClimbsUp() throws Exception {
        Play.start();
        Actor p = Game.player;
        Play.put(1194, 352);
        p.facing = 1;
        Play.frames(1, 8);
        assertTrue(Play.until(41, 200));
        // While hanging the player is at y 255, one pixel below y 256 where it stands after
        // climbing up.
        assertEquals(255, Play.y(p));
        Play.frames(1, 8);
        assertTrue(Play.until(0, 50));
        assertEquals(256, Play.y(p));
    }

    @Test
    public void thePlayerFallsWhenItWalksOffAnEdge() throws Exception {
        Play.start();
        Play.put(1250, 352);
        assertTrue(Play.until(10, 30, 12));
        assertTrue(Play.until(0, 100));
        Play.frames(2);
        // Walking off the edge passes through state 10, and the player lands on the lower floor at
        // y 416.
        assertEquals(416, Play.y(Game.player));
    }
}
