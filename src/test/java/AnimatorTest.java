/*
 * Checks Animator timing against sheet 7 of the game pack, whose sequence 3 has two frames. The
 * frame times t0 and t1 are read from the sheet, so the tests hold for whatever durations it
 * stores. The last test draws a level actor onto an off-screen image through the shared view table
 * and MathUtil.graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class AnimatorTest {
    private Sprite sheet;
    private int t0;
    private int t1;

    @Before
    public void loadTheEffectsSheet() {
        // The pack must be loaded before any resource is read from it.
        MathUtil.loadResource(Game.PACK);
        byte[] data = MathUtil.readResource(Game.SPRITE_BASE + 7);
        sheet = new Sprite();
        sheet.load(data, data.length);
        assertEquals(2, sheet.getSequenceLength(3));
        t0 = sheet.getTileTime(3, 0);
        t1 = sheet.getTileTime(3, 1);
    }

    @Test
    public void aFiniteAnimationPlaysItsRunsThenStopsOnItsLastFrame() {
        Animator a = new Animator(sheet, 0, 0);
        a.play(3, 2);
        assertEquals(3, a.animation);
        // One millisecond short of t0 stays on frame 0, and the next millisecond moves to frame 1.
        a.advance(t0 - 1);
        assertEquals(0, a.frame);
        a.advance(1);
        assertEquals(1, a.frame);
        // Two runs last 2 * (t0 + t1); one millisecond before that total the animation is still
        // going.
        a.advance(t1 + t0 + t1 - 1);
        assertFalse(a.isFinished());
        a.advance(1);
        assertTrue(a.isFinished());
        assertEquals(1, a.frame);
        a.advance(1000);
        assertEquals(1, a.frame);
    }

    @Test
    public void anAnimationForEverLoops() {
        Animator a = new Animator(sheet, 0, 0);
        a.play(3, -1);
        // Ten full cycles plus t0 land on frame 1, and a looping animation never finishes.
        a.advance(10 * (t0 + t1) + t0);
        assertFalse(a.isFinished());
        assertEquals(1, a.frame);
    }

    @Test
    public void aReversedAnimationRunsFromItsLastFrame() {
        Animator a = new Animator(sheet, 0, 0);
        // Reversed, it starts on frame 1, takes t1 to reach frame 0 and t0 more to end its single
        // run.
        a.playReverse(3, 1);
        assertEquals(1, a.frame);
        a.advance(t1);
        assertEquals(0, a.frame);
        a.advance(t0);
        assertTrue(a.isFinished());
    }

    @Test
    public void playingTheSameAnimationAgainGoesOnWhereItWas() {
        Animator a = new Animator(sheet, 0, 0);
        a.play(3, -1);
        a.advance(t0);
        // Playing the running animation again keeps its frame, another animation starts at frame
        // 0, and -1 is at once finished with no frames.
        a.play(3, -1);
        assertEquals(1, a.frame);
        a.play(4, -1);
        assertEquals(0, a.frame);
        a.play(-1, 1);
        assertTrue(a.isFinished());
        assertEquals(0, a.frameCount());
    }

    @Test
    public void anActorIsDrawnWhereTheViewEdgesPutIt() throws Exception {
        Play.start();
        Actor prop = Play.find(57);
        Image screen = Image.createImage(240, 320);
        MathUtil.graphics = screen.getGraphics();
        // Entries 12 and 13 of the first view row are subtracted from the actor's position, so
        // these values put it at 100, 200 on screen.
        Animator.viewTable[0][12] = Play.x(prop) - 100;
        Animator.viewTable[0][13] = Play.y(prop) - 200;
        prop.draw();
        assertEquals(100, prop.animator.drawX);
        assertEquals(200, prop.animator.drawY);
        int[] box = new int[4];
        prop.sprite.measureBounds(box, prop.animator.animation, prop.animator.frame, 100, 200, 0);
        int[] pixel = new int[1];
        // A new mutable MIDP image starts white, so a non-white pixel at the centre of the
        // measured bounds shows the sprite was drawn there.
        screen.getRGB(pixel, 0, 1, (box[0] + box[2]) / 2, (box[1] + box[3]) / 2, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
    }
}
