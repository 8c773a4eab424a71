/*
 * Follows the game's flow across many frames: the player losing health, dying and coming back at a
 * checkpoint, killed enemies staying dead, the move to the next level, the wrap after the last
 * level and the boss's touch flag. Each test starts from Play.start and drives the game only
 * through Play and direct calls on Game and Actor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayFlowTest {
    @Test
    public void anEnemysHitCostsThePlayerHealth() throws Exception {
        Play.start();
        Actor p = Game.player;
        Play.put(1150, 352);
        // Waits up to 400 frames while the player keeps the starting 6 hit points; one hit costs 1
        // and sets sharedDuration to 6.
        for (int i = 0; i < 400 && p.hitPoints == 6; ++i) {
            Play.frames(1);
        }
        assertEquals(5, p.hitPoints);
        assertEquals(6, Game.sharedDuration);
    }

    @Test
    public void atZeroHealthThePlayerDiesAndComesBackAtTheLastCheckpoint() throws Exception {
        Play.start();
        Actor p = Game.player;
        Play.put(1500, 352);
        // Walking past x 1536 before dying makes the respawn put the player at 1520, 352 with full
        // health and the same Actor object.
        Play.frames(20, 12);
        assertTrue(Play.x(p) > 1536);
        p.takeDamage(p.hitPoints);
        assertTrue(Play.until(4, 3));
        assertTrue(Play.until(34, 60));
        Play.frames(1);
        assertEquals(1520, Play.x(p));
        assertEquals(352, Play.y(p));
        assertEquals(6, p.hitPoints);
        assertSame(p, Game.player);
    }

    @Test
    public void aRespawnLeavesTheDeadEnemiesDead() throws Exception {
        Play.start();
        Actor thrower = Play.find(9);
        Play.put(Play.x(thrower) - 40, Play.y(thrower));
        // The killed thrower's kind becomes -1; after the player dies and respawns, its slot holds
        // state 4 and 0 hit points instead of a new enemy.
        thrower.takeDamage(100);
        Play.frames(40);
        assertEquals(-1, thrower.kind);
        Game.player.takeDamage(10);
        assertTrue(Play.until(34, 60));
        Play.frames(2);
        assertEquals(4, thrower.state);
        assertEquals(0, thrower.hitPoints);
    }

    @Test
    public void whenLevel1EndsTheGameGoesOnToLevel2() throws Exception {
        Play.start();
        Actor boss = Play.find(92);
        // The boss is killed before the player arrives; 20 frames later screen 23 shows while
        // still in level 1, and after 40 more frames level 2 begins on screen 0 with the player at
        // x 48.
        boss.takeDamage(boss.hitPoints);
        Play.put(Play.x(boss) - 60, 352);
        Play.frames(20);
        assertEquals(23, Game.screenId);
        assertEquals(1, Game.level);
        Play.frames(40);
        assertEquals(2, Game.level);
        assertEquals(0, Game.screenId);
        assertEquals(7, Game.player.kind);
        assertEquals(48, Play.x(Game.player));
    }

    @Test
    public void afterTheLastLevelTheGameStartsAgain() throws Exception {
        Play.start();
        // followingLevel counts up and wraps from 3 back to 1.
        assertEquals(2, Game.followingLevel(1));
        assertEquals(3, Game.followingLevel(2));
        assertEquals(1, Game.followingLevel(3));
    }

    @Test
    public void theBossIsToldOfTouchingThePlayerOnly() throws Exception {
        Play.start();
        Actor boss = Play.find(92);
        // Bounds are set and flag 8 cleared first, so only onPlayerHit can set the flag, and only
        // once the player stands on the boss.
        Actor.setBounds(boss);
        boss.clearFlag(8);
        Game.onPlayerHit(boss);
        assertFalse(boss.hasFlag(8));
        Play.put(Play.x(boss), Play.y(boss));
        Game.onPlayerHit(boss);
        assertTrue(boss.hasFlag(8));
    }
}
