/*
 * Drives a started level frame by frame through Play and checks what the player sees. It checks
 * that the horizontal view position in Animator.viewTable[0][12] and the vertical offset follow
 * the player and stop at the level's edges. It checks that a shot from Game.spawnShot hurts the
 * player, that Game.showHint wraps hint 16 and shows it once, and that Game.draw paints where the
 * player and floor are. Each test begins with Play.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The camera, shots, effects, sound and hint text. */
public class ViewTest {
    @Test
    public void theViewFollowsThePlayerAndStaysInsideTheLevel() throws Exception {
        Play.start();
        int left = Animator.viewTable[0][12];
        Play.frames(30, 12);
        assertTrue(Animator.viewTable[0][12] > left + 40);
        // Game.viewX must equal the pixel view position shifted left by 8, a fixed-point value
        // with 8 fractional bits.
        assertEquals(Animator.viewTable[0][12] << 8, Game.viewX);
        Play.put(1890, 352);
        Play.frames(40);
        // With the player near x 1890, the 240-pixel-wide view stops where its right side meets x
        // 1920, giving 1680. The vertical offset may not pass 480 - 320.
        assertEquals(1920 - 240, Animator.viewTable[0][12]);
        assertTrue(Animator.getOffsetY() <= 480 - 320);
        Play.put(20, 352);
        Play.frames(60);
        assertEquals(0, Animator.viewTable[0][12]);
        Play.put(850, 192);
        Play.frames(60);
        assertEquals(0, Animator.getOffsetY());
    }

    @Test
    public void anEnemyShotHurtsThePlayer() throws Exception {
        Play.start();
        Actor p = Game.player;
        // Positions are in 1/256 pixel, so the shot starts 30 pixels above the player. Within two
        // frames it leaves the player with 5 hit points in state 2.
        Game.spawnShot(Game.sprites[2], 0, 20, p.posX, p.posY - (30 << 8), 0, 0);
        Play.frames(2);
        assertEquals(5, p.hitPoints);
        assertEquals(2, p.state);
    }

    @Test
    public void aHintIsWrappedToTheScreenAtASpaceAndShownOnce() throws Exception {
        Play.start();
        Game.showHint(16);
        assertNotNull(Game.hintText);
        int lineEnd = Game.hintText.indexOf('\n');
        assertTrue(lineEnd > 0);
        // The wrapped line ends with a space, so the break falls between words. Dropping the
        // newlines must give the stored hint back unchanged.
        assertEquals(' ', Game.hintText.charAt(lineEnd - 1));
        assertEquals(Game.hints[16], Game.hintText.replace("\n", ""));
        Game.hintText = null;
        Game.showHint(16);
        assertEquals(null, Game.hintText);
    }

    @Test
    public void theScreenShowsTheLevelAndThePlayer() throws Exception {
        Play.start();
        Image screen = Image.createImage(240, 320);
        MathUtil.graphics = screen.getGraphics();
        Game.draw(MathUtil.graphics);
        int[] pixel = new int[1];
        // Screen coordinates are the world position minus the view position. One point 30 pixels
        // above the player and one 8 pixels below it at x 100 must not have colour 0x203048 once
        // alpha is masked off.
        screen.getRGB(pixel, 0, 1, Play.x(Game.player) - Animator.viewTable[0][12], Play.y(Game.player) - Animator.getOffsetY() - 30, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0x203048);
        screen.getRGB(pixel, 0, 1, 100, Play.y(Game.player) - Animator.getOffsetY() + 8, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0x203048);
    }
}
