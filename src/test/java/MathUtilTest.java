/*
 * Unit checks of MathUtil's static helpers: fixed point, little-endian reads, the angle table, the
 * random range, the key-state machine, the frame clock and the pack reader. The key and clock
 * tests start with reset because this state is static and shared with the other tests. The pack
 * test loads Game.PACK again at the end so that later tests read the game's data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {
    @Test
    public void fixedPointKeepsTheWholePartRoundingDown() {
        // The shift rounds toward minus infinity, so -257, a little under -1.0, gives -2.
        assertEquals(5, MathUtil.fromFixed((5 << 8) + 255));
        assertEquals(-1, MathUtil.fromFixed(-1));
        assertEquals(-2, MathUtil.fromFixed(-257));
    }

    @Test
    public void readShortIsLittleEndianAndSigned() {
        // Low byte first: 0x34, 0x12 reads as 0x1234, and 0xFF, 0xFF is sign-extended to -1.
        byte[] data = {0x34, 0x12, (byte) 0xFF, (byte) 0xFF};
        assertEquals(0x1234, MathUtil.readShort(data, 0));
        assertEquals(-1, MathUtil.readShort(data, 2));
    }

    @Test
    public void anglesRunAFullTurnOfOneTable() {
        // Cosine is scaled so that 256 stands for 1.0, and an angle one full turn on gives the
        // same value.
        assertEquals(256, MathUtil.cos(0));
        assertEquals(0, MathUtil.cos(MathUtil.rightAngle));
        assertEquals(-256, MathUtil.cos(MathUtil.fullTurn / 2));
        assertEquals(MathUtil.cos(10), MathUtil.cos(10 + MathUtil.fullTurn));
    }

    @Test
    public void randomRangeLeavesOutItsUpperBound() {
        boolean sawLow = false;
        for (int i = 0; i < 200; ++i) {
            // The 200 draws must all be 3 or 4 and must include 3; equal bounds return that value.
            int r = MathUtil.randomRange(3, 5);
            assertTrue(r == 3 || r == 4);
            sawLow |= r == 3;
        }
        assertTrue(sawLow);
        assertEquals(7, MathUtil.randomRange(7, 7));
    }

    @Test
    public void aKeyIsPressedOneFrameHeldWhileDownReleasedOneFrame() {
        MathUtil.reset();
        // keyEvent only records the key; updateKeys turns it into a per-frame state, pressed on
        // the first frame and counted as held for 2 frames after the second.
        MathUtil.keyEvent(12, true);
        MathUtil.updateKeys();
        assertTrue(MathUtil.isKeyPressed(12));
        assertTrue(MathUtil.isKeyDown(12));
        assertEquals(12, MathUtil.currentKey());
        MathUtil.updateKeys();
        assertFalse(MathUtil.isKeyPressed(12));
        assertTrue(MathUtil.isKeyDown(12));
        assertEquals(12, MathUtil.getHeldKey());
        assertEquals(2, MathUtil.keyHoldFrames[12]);
        MathUtil.keyEvent(12, false);
        MathUtil.updateKeys();
        assertTrue(MathUtil.isKeyReleased(12));
        assertFalse(MathUtil.isKeyDown(12));
        assertEquals(-1, MathUtil.getHeldKey());
        MathUtil.updateKeys();
        assertFalse(MathUtil.isKeyReleased(12));
    }

    @Test
    public void aTapBetweenTwoFramesStillCountsAsPressed() {
        MathUtil.reset();
        // A press and release that both come before one update still count as a single pressed
        // frame.
        MathUtil.keyEvent(5, true);
        MathUtil.keyEvent(5, false);
        MathUtil.updateKeys();
        assertTrue(MathUtil.isKeyPressed(5));
        MathUtil.updateKeys();
        assertFalse(MathUtil.isKeyDown(5));
    }

    @Test
    public void clearedKeysStayUpUntilPressedAgain() {
        MathUtil.reset();
        MathUtil.keyEvent(10, true);
        MathUtil.updateKeys();
        // The range 0 to 12 covers key 10, which then stays up though never released, until a new
        // press event arrives.
        MathUtil.clearKeys(0, 12);
        MathUtil.updateKeys();
        assertFalse(MathUtil.isKeyDown(10));
        MathUtil.keyEvent(10, true);
        MathUtil.updateKeys();
        assertTrue(MathUtil.isKeyPressed(10));
        MathUtil.reset();
    }

    @Test
    public void frameTimeIsTheGapBetweenTicksCappedAt100() {
        MathUtil.reset();
        // The frame time is the gap between ticks, 40 here; the later gap of 3960 is capped at
        // 100, while currentTime still follows the tick.
        MathUtil.tick(5000);
        MathUtil.tick(5040);
        assertEquals(40, MathUtil.frameMs);
        MathUtil.tick(9000);
        assertEquals(100, MathUtil.frameMs);
        assertEquals(9000, MathUtil.currentTime);
    }

    @Test
    public void thePackReaderReturnsEachEntry() {
        byte[] pack = {3, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 0, 7, 8, 1, 2, 3};
        MathUtil.openPack(pack);
        assertArrayEquals(new byte[] {7, 8}, MathUtil.readResource(0));
        // An empty entry comes back as an array of length 0.
        assertEquals(0, MathUtil.readResource(1).length);
        assertArrayEquals(new byte[] {1, 2, 3}, MathUtil.readResource(2));
        MathUtil.loadResource(Game.PACK);
    }
}
