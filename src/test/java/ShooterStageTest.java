import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 3, the shooter stage: the ship (kind 47), the turrets (48) and the followers (46). */
public class ShooterStageTest {
    /**
     * One frame of play: the ship steers under the live turret lowest in the view and fires at
     * it; returns that turret if a volley hit it, or null.
     */
    private static Actor attackTurret(int frame) {
        Actor turret = null;
        for (int i = 0; i < Actor.count; ++i) {
            Actor a = Actor.actors[i];
            // Screen y is params[4] less the view offset. Non-turrets get -1 and fail y > 0.
            int y = a.kind == 48 ? a.params[4] - Animator.getOffsetY() : -1;
            // Skips dead turrets (state 4) and keeps the largest params[4], the lowest in the
            // view.
            if (a.state != 4 && y > 0 && y < 200 && (turret == null || a.params[4] > turret.params[4])) {
                turret = a;
            }
        }
        // Down-left (13) and down-right (15) keep the ship low; with no turret it waits at the left.
        int key = 13;
        if (turret != null) {
            int x = turret.params[3] + Play.x(turret);
            int shipX = Play.x(Game.player);
            // A 3 px dead zone on each side stops the ship swinging left and right. Once lined up,
            // it fires (5) every 10th frame and otherwise passes -1.
            key = shipX < x - 3 ? 15 : shipX > x + 3 ? 13 : frame % 10 == 0 ? 5 : -1;
        }
        // Health is read before the frame, so a drop during it counts as a hit.
        int health = turret != null ? turret.hitPoints : 0;
        Play.frames(1, key);
        return turret != null && turret.hitPoints < health ? turret : null;
    }

    @Test
    public void theViewScrollsTheShipsVolleysDestroyTurretsAndTheFourthEndsTheStage() throws Exception {
        Play.start(3);
        Actor ship = Game.player;
        assertEquals(47, ship.kind);
        int top = Animator.getOffsetY();
        Play.frames(10);
        // The view climbs one pixel a frame: 10 frames, offset down by 10.
        assertEquals(top - 10, Animator.getOffsetY());
        boolean hit = false;
        boolean over = false;
        int highest = Play.y(ship);
        for (int i = 0; i < 1500 && Game.level == 3; ++i) {
            hit |= attackTurret(i) != null;
            // Sampled every frame, since the loop stops as soon as the level changes.
            over |= Game.gameOver && Game.stageCounter == 4;
            highest = Math.min(highest, Play.y(ship));
        }
        assertTrue(hit);
        assertTrue(over);
        // The ship flew off the top and the game went on to level 1.
        assertTrue(highest < 0);
        assertEquals(1, Game.level);
        assertEquals(7, Game.player.kind);
    }

    @Test
    public void aTurretFiresAtTheShipAndItsLastLifeEndsTheStage() throws Exception {
        Play.start(3);
        Actor turret = Play.find(48);
        boolean fired = false;
        for (int i = 0; i < 60 && !fired; ++i) {
            Play.frames(1);
            // Animation 8 or above counts as firing.
            fired = turret.animator.animation >= 8;
        }
        assertTrue(fired);
        for (int i = 0; i < 80 && Actor.shipLives == 3; ++i) {
            Play.frames(1);
        }
        assertEquals(2, Actor.shipLives);
        assertTrue(Actor.cooldown > 0);
        assertTrue(turret.animator.animation < 8);
        for (int i = 0; i < 2000 && Game.level == 3; ++i) {
            Play.frames(1);
        }
        assertEquals(1, Game.level);
    }

    @Test
    public void aFollowerWakesAtItsRowFollowsItsPathAndSleeps() throws Exception {
        Play.start(3);
        Actor follower = Play.find(46);
        // params[2] is -1 while the follower sleeps. It wakes when the view offset reaches row
        // params[1] times tileSize.
        assertEquals(-1, follower.params[2]);
        for (int i = 0; i < 100 && follower.params[2] == -1; ++i) {
            // Frames are played through attackTurret so the ship keeps fighting while the view
            // scrolls.
            attackTurret(i);
        }
        assertEquals(follower.params[1] * Game.tileSize, Animator.getOffsetY());
        int x = follower.posX;
        Play.frames(5);
        assertNotEquals(x, follower.posX);
        for (int i = 0; i < 110 && follower.params[2] != -1; ++i) {
            attackTurret(i);
        }
        assertEquals(-1, follower.params[2]);
        assertEquals(3, Game.level);
    }
}
