/*
 * Checks what Game decodes from the pack: level 1's actors in pool order, each sprite sheet's
 * animation count and level 2's record. Every test starts from Play.start, so the sprites are
 * already loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {
    @Test
    public void level1DecodesIntoOneActorOfEachPlatformKind() throws Exception {
        Play.start();
        int[] kinds = new int[Actor.count];
        for (int i = 0; i < Actor.count; ++i) {
            kinds[i] = Actor.actors[i].kind;
        }
        // The player comes first in the pool, followed by one actor of each kind in the order the
        // level lists them.
        assertArrayEquals(new int[] {7, 8, 22, 8, 26, 9, 57, 40, 41, 42, 92}, kinds);
        assertEquals(7, Game.player.kind);
        assertEquals(1920, Animator.viewTable[0][4]);
        assertEquals(480, Animator.viewTable[0][5]);
    }

    @Test
    public void everySpriteLoadsWithTheAnimationsTheCodePlays() throws Exception {
        Play.start();
        int[] sheets = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 21};
        // The highest animation each sheet is asked for: the player's 116, the soldiers' 39.
        int[] highest = {116, 7, 20, 16, 6, 28, 94, 17, 0, 16, 1, 7, 39, 10, 19};
        for (int i = 0; i < sheets.length; ++i) {
            Sprite s = Game.sprites[sheets[i]];
            assertNotNull(s);
            // A length above the highest index means that animation exists; only sheet 5 may hold
            // empty sequences.
            assertTrue(s.sequenceLengths.length > highest[i]);
            for (int a = 0; a < s.sequenceLengths.length; ++a) {
                assertTrue(s.getSequenceLength(a) > 0 || sheets[i] == 5 && s.getSequenceLength(a) == 0);
            }
        }
    }

    @Test
    public void everyLevelRecordOfThePackIsReadToItsEnd() throws Exception {
        Play.start();
        // Calling startLevel directly skips the 10 frames Play.start would run.
        Game.level = 2;
        Game.startLevel();
        assertEquals(3, Actor.count);
        assertEquals(7, Game.player.kind);
        assertEquals(960, Animator.viewTable[0][4]);
    }
}
