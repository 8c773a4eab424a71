/*
 * Drives the level's actors on the emulated device and checks each kind by what it visibly does:
 * its state, hit points, position or animation. Each test rebuilds the level with Play.start,
 * takes the first actor of a kind with Play.find, moves the player near it with Play.put and then
 * steps frames. Actor and Game keep their state in static fields shared by all tests, which is why
 * every test starts a level afresh before looking at any actor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each kind of actor of the platform levels acting through its own handler. */
public class ActorTest {
    /** Runs frames until the actor is in state, at most n; true if it got there. */
    private static boolean until(Actor a, int state, int n) {
        // The state is checked before each frame, so a state held for a single frame is still
        // caught; with n of 0 only the current state is tested.
        for (int i = 0; i < n && a.state != state; ++i) {
            Play.frames(1);
        }
        return a.state == state;
    }

    @Test
    public void thePlayersAttackBoxHitsForTheDamageOfTheComboStep() throws Exception {
        Play.start();
        Actor enemy = Play.find(40);
        // The player stands 22 pixels left of the enemy, on the floor height the other tests also
        // use.
        Play.put(Play.x(enemy) - 22, 352);
        // The damage sums below hold only while Actor.mode is 4.
        assertEquals(4, Actor.mode);
        assertEquals(79, enemy.hitPoints);
        // One frame with key 11 held must put the player in state 30, and two more frames let the
        // hit land.
        Play.frames(1, 11);
        assertEquals(30, Game.player.state);
        Play.frames(2);
        // Mode 4 deals 8, and 2 more for each step of the combo.
        assertEquals(79 - 8, enemy.hitPoints);
        // A second attack is the next combo step, so it deals 8 + 2 = 10, leaving 79 - 8 - 10 =
        // 61.
        Play.frames(1, 11);
        Play.frames(2);
        assertEquals(79 - 8 - 10, enemy.hitPoints);
    }

    @Test
    public void inLevel2ThePlayersGunFiresAShotThatHurtsTheSoldier() throws Exception {
        Play.start(2);
        Actor soldier = Play.find(40);
        Play.frames(40, 12);
        Play.frames(10);
        assertTrue(Play.x(Game.player) < 352);
        // Up to 3 frames with key 5 held must bring the player to state 24.
        assertTrue(Play.until(24, 3, 5));
        // Waits up to 20 frames for the shot to reach the soldier; the wait ends at the first
        // change from the starting 79.
        for (int i = 0; i < 20 && soldier.hitPoints == 79; ++i) {
            Play.frames(1);
        }
        // A shot of mode 2 deals 8.
        assertEquals(79 - 8, soldier.hitPoints);
    }

    @Test
    public void aCarrierHoldsItsItemAndDropsItWhenHit() throws Exception {
        Play.start();
        Actor carrier = Play.find(8);
        // Walks forward through the pool by slot from the first kind-8 actor until one has
        // params[0] of 5; the loop has no bound, so such an actor must follow it.
        while (carrier.params[0] != 5) {
            carrier = Actor.actors[carrier.slot + 1];
        }
        Play.put(Play.x(carrier) - 22, Play.y(carrier));
        assertEquals(10, carrier.state);
        Play.frames(5);
        assertNotEquals(-1, carrier.carriedItem);
        // Facing is set so the attack does not depend on which way the player last turned.
        Game.player.facing = 0;
        Play.frames(1, 11);
        assertTrue(until(carrier, 3, 10));
        // The item is read while the carrier is in state 3, before it goes back to state 10; a 0
        // at item + 1 is how LevelObjectsTest tells a freed object slot.
        int item = carrier.carriedItem;
        assertTrue(until(carrier, 10, 10));
        assertEquals(0, Game.levelObjects[item + 1]);
    }

    @Test
    public void aThrowerThrows() throws Exception {
        Play.start();
        Actor thrower = Play.find(9);
        Play.put(Play.x(thrower) - 40, Play.y(thrower));
        assertTrue(until(thrower, 7, 5));
        // Waits up to 30 frames for the throw animation, 17, to start.
        for (int i = 0; i < 30 && thrower.animator.animation != 17; ++i) {
            Play.frames(1);
        }
        assertEquals(17, thrower.animator.animation);
    }

    @Test
    public void aLauncherThrowsThePlayerUp() throws Exception {
        Play.start();
        Actor launcher = Play.find(22);
        // The player is put on the launcher itself; the launcher must reach state 5, the player
        // state 7 with an upward velocity, and the launcher state 0 again.
        Play.put(Play.x(launcher), Play.y(launcher));
        assertTrue(until(launcher, 5, 5));
        assertTrue(Play.until(7, 5));
        assertTrue(Game.player.velocityY < 0);
        assertTrue(until(launcher, 0, 10));
    }

    @Test
    public void aGrabbingEnemyWakesWhenThePlayerComes() throws Exception {
        Play.start();
        Actor grabber = Play.find(26);
        Play.put(Play.x(grabber) - 60, 352);
        boolean moved = false;
        for (int i = 0; i < 100 && !moved; ++i) {
            Play.frames(1);
            // States 0 and -1 both count as not yet awake.
            moved = grabber.state != 0 && grabber.state != -1;
        }
        assertTrue(moved);
    }

    @Test
    public void aGrabbingEnemysChargeThatMeetsThePlayerEndsAtItsFeet() throws Exception {
        // The charge is one of the enemy's attacks picked at random; a try that picks another
        // starts over.
        Actor grabber = null;
        boolean hit = false;
        // Each try rebuilds the level; the && runs the second wait only once the grabber has
        // reached state 12, and the feet check runs on the last try.
        for (int tries = 0; tries < 60 && !hit; ++tries) {
            Play.start();
            grabber = Play.find(26);
            Play.put(985, 352);
            hit = until(grabber, 12, 20) && until(grabber, 9, 10);
        }
        assertTrue(hit);
        assertEquals(Play.y(Game.player), Play.y(grabber));
    }

    @Test
    public void soldiersPatrolAndAttack() throws Exception {
        Play.start();
        Actor thrower = Play.find(41);
        Actor sweeper = Play.find(42);
        Play.put(1500, 352);
        // The thrower must reach state 6 within 5 frames of the player's arrival and then change
        // its x over 30 frames.
        assertTrue(until(thrower, 6, 5));
        int x = Play.x(thrower);
        Play.frames(30);
        assertNotEquals(x, Play.x(thrower));
        Play.put(Play.x(sweeper) - 50, 352);
        // The sweeper gets up to 150 frames to reach state 9.
        assertTrue(until(sweeper, 9, 150));
    }

    @Test
    public void aPropDiesAndGoes() throws Exception {
        Play.start();
        Actor prop = Play.find(57);
        Play.put(Play.x(prop) - 60, 352);
        // The kill count is read before the damage so the check below sees exactly one more kill.
        int kills = Game.kills;
        prop.takeDamage(prop.hitPoints);
        // Taking all its hit points must put the prop in state 4 within 3 frames, playing the
        // animation named in params[1], and after 20 frames it has no animation left.
        assertTrue(until(prop, 4, 3));
        assertEquals(prop.params[1], prop.animator.animation);
        Play.frames(20);
        assertEquals(-1, prop.animator.animation);
        assertEquals(kills + 1, Game.kills);
    }

    @Test
    public void theBossMovesOnWhenThePlayerComes() throws Exception {
        Play.start();
        Actor boss = Play.find(92);
        Play.put(Play.x(boss) - 100, 352);
        // The boss must reach state 6 within 40 frames, and the loop below then waits up to 100
        // frames for it to leave that state.
        assertTrue(until(boss, 6, 40));
        boolean left = false;
        for (int i = 0; i < 100 && !left; ++i) {
            Play.frames(1);
            left = boss.state != 6;
        }
        assertTrue(left);
    }
}
