final class Actor {
    private long elapsedMs = 0L;
    public int timer;
    public static final int LEVEL_COUNT;
    public static int SCORE;
    public static int boundsRight;
    public static int LIVES;
    public static int BONUS;
    public static int bombs;
    static int LEVEL_INDEX;
    static int[] bounds;
    private int pendingState;
    public int state;
    public int phase;
    private boolean dirty;
    private boolean alive;
    static int counter2;
    static int grabIndex;
    private static int animStep;
    public static Actor current2;
    private static int farLimit;
    private static boolean isLooping;
    private static int alertLevel;
    private static int bobAmplitude;
    private static int tiltLeft;
    private static int tiltNeutral;
    private static int chaseSpeed;
    private static int chaseLimit;
    private static int stopLimit;
    private static int[] attackSequence;
    int anchorX;
    int anchorY;
    int startX;
    int state2;
    int facing;
    int prevY;
    int posX;
    int posY;
    private int actionCounter;
    int carriedItem;
    int exitFlag;
    int blockIndex;
    int mark2;
    int boundLeft;
    int cellX;
    int boundRight;
    int cellY;
    int[] params;
    int velocityX;
    int velocityY;
    int speed;
    Sprite sprite2;
    Animator sprite = null;

    /**
     * Runs one state's handler for an event: 0 on entry, 1 each frame, 2 as a post-step that
     * targets pendingState when alive, and 3 on exit.
     */
    private void updateState(int event) {
        int state = this.state;
        if (event == 2 && alive) {
            // Event 2 is dispatched to the state being entered rather than the current one, so
            // entry-time checks see the next state.
            state = pendingState;
        }
        switch(state) {
        default:
        	break;
        case 0:
            if (event == 0) {
                setIdleAnim();
                // Entering idle with state 2 pending starts a 2000 ms pause under flag 10, during
                // which the idle decision below is skipped.
                if (pendingState == 2) {
                    params[5] = 2000;
                    setFlag(10);
                }
            }
            if (event == 1) {
                if (hasFlag(10)) {
                    params[5] -= MathUtil.frameMs;
                    if (params[5] <= 0) {
                        clearFlag(10);
                    }
                    return;
                }
                // params[4] selects the idle behaviour: 0 leads to state 6, 1 to state 7 and 2 to
                // state 5; any other value stays idle.
                if (params[4] == 0) {
                    requestAction(6);
                    return;
                }
                if (params[4] == 1) {
                    requestAction(7);
                    return;
                }
                if (params[4] == 2) {
                    requestAction(5);
                }
            }
            break;
        case 1:
            if (event == 0) {
                actionCounter = 0;
            }
            if (event == 1) {
                updateAction(this);
            }
            if (event == 3) {
                actionCounter = 0;
            }
            break;
        case 3:
            if (event == 0) {
                stopMove();
                timer = 1000;
            }
            if (event == 1) {
                updateHit(this);
            }
            if (event == 2) {
                postUpdateHit(this);
            }
            break;
        // State 11 runs attack bursts: params[5] is a cooldown in ms, params[6] a start offset
        // into attackSequence, and params[7] the step within the burst, with -1 meaning no burst
        // chosen yet.
        case 11:
            if (event == 0) {
                stopMove();
                sprite.play(0, -1);
                params[5] = 0;
                params[7] = -1;
                params[6] = -1;
            }
            if (event == 1) {
                // Losing sight of the player leads to state 12 unless params[4] is 2, so a
                // params[4] of 2 keeps attacking with no sight check.
                if (!isPlayerVisible() && params[4] != 2) {
                    requestAction(12);
                    return;
                }
                if (isTargetInRange()) {
                    requestAction(8);
                    return;
                }
                if (params[5] > 0) {
                    params[5] -= MathUtil.frameMs;
                    return;
                }
                if (params[6] == -1) {
                    // The offset is a multiple of 3, 0 to 15 if randomRange includes both ends, so
                    // each burst reads three consecutive attackSequence entries.
                    int i = MathUtil.randomRange(0, 5);
                    params[6] = i * 3;
                    params[7] = 0;
                }
                Actor actor = this;
                Actor actor1;
                int j = MathUtil.toUnits((actor1 = Game.player).posX);
                int l = MathUtil.toUnits(actor.posX);
                int i1 = actor.params[0];
                int i2 = actor.params[1];
                // params[0..3] hold a left, top, right and bottom box; width and height are taken
                // as differences for Game.overlaps.
                int j2 = actor.params[2] - actor.params[0];
                int k2 = actor.params[3] - actor.params[1];
                int l2 = actor1.boundLeft;
                int i3 = actor1.cellX;
                int j3 = actor1.boundRight - actor1.boundLeft;
                int k3 = actor1.cellY - actor1.cellX;
                // Repositions only when the boxes don't overlap and the squared horizontal gap
                // exceeds 14400, which is more than 120 units apart.
                boolean flag2 = !Game.overlaps(i1, i2, j2, k2, l2, i3, j3, k3) && (j - l) * (j - l) > 14400;
                if (flag2) {
                    // Animations 1, 9 and 13 are the alert animations set by setAlertAnim, so an
                    // actor that is already moving is not restarted.
                    if (sprite.animId != 1 && sprite.animId != 9 && sprite.animId != 13) {
                        startMove(bobAmplitude);
                        setAlertAnim();
                    }
                    // Turns around at the params[0] or params[2] edge only when still facing
                    // outward, so the actor never walks past its box.
                    if (MathUtil.toUnits(posX) < params[0] && facing == 1 || MathUtil.toUnits(posX) > params[2] && facing == 0) {
                        toggleFacing();
                        computeVelocity();
                        requestAction(6);
                    }
                    // isLooping is static, so the reposition-stop state is shared by all actors
                    // using this handler.
                    isLooping = true;
                    return;
                }
                if (isLooping) {
                    sprite.play(0, -1);
                    stopMove();
                    isLooping = false;
                }
                // Animations 0 and 5 mean ready for the next shot, 2 and 6 are shots in progress,
                // and any other animation waits this frame.
                if (sprite.animId != 0 && sprite.animId != 5) {
                    if (sprite.animId == 2) {
                        // Flag 8 limits each shot animation to one projectile and is cleared when
                        // the next shot is chosen.
                        if (!hasFlag(8)) {
                            fireAtPlayer();
                        }
                        if (sprite.isFinished()) {
                            sprite.play(0, -1);
                            params[5] = 500;
                            params[7]++;
                        }
                    } else if (sprite.animId == 6) {
                        if (!hasFlag(8)) {
                            fireAtPlayer();
                        }
                        if (sprite.isFinished()) {
                            sprite.play(5, -1);
                            params[5] = 500;
                            params[7]++;
                        }
                    }
                } else {
                    int byte0;
                    // A sequence value of 0 becomes the other shot type when the player's cellX is
                    // greater than this actor's.
                    if ((byte0 = attackSequence[params[6] + params[7]]) == 0 && Game.player.cellX > cellX) {
                        byte0 = 1;
                    }
                    if (byte0 == 0) {
                        sprite.play(2, 1);
                    } else if (byte0 == 1) {
                        sprite.play(6, 1);
                    } else if (byte0 == 2) {
                        params[5] = 1000;
                        params[7]++;
                    }
                    clearFlag(8);
                }
                // After three steps the burst resets and a 2000 ms cooldown starts before a new
                // offset is picked.
                if (params[7] == 3) {
                    params[7] = -1;
                    params[6] = -1;
                    params[5] = 2000;
                }
            }
            break;

        // State 9 sweeps an aim angle in params[9], fixed point shifted by 8, up to chaseLimit and
        // back down to stopLimit, then holds 3500 ms with flag 9 set.
        case 9:
            if (event == 0) {
                stopMove();
                sprite.play(14, -1);
                params[5] = 200;
                params[9] = 0;
                params[8] = 0;
                clearFlag(9);
            }
            if (event == 1) {
                if (!isPlayerVisible() && params[4] != 2) {
                    requestAction(12);
                    return;
                }
                if (hasFlag(9)) {
                    params[5] -= MathUtil.frameMs;
                    if (params[5] <= 0) {
                        params[5] = 200;
                        clearFlag(9);
                    }
                    return;
                }
                if (params[8] == 0) {
                    // The step is chaseSpeed units per second scaled by the frame time; with
                    // chaseSpeed 90 and frameMs 50 it adds 4.5 units (1152 in fixed point).
                    params[9] += (chaseSpeed << 8) * MathUtil.frameMs / 1000;
                    if (params[9] >= (chaseLimit << 8)) {
                        params[9] = chaseLimit << 8;
                        params[8] = 1;
                    }
                } else {
                    params[9] -= (chaseSpeed << 8) * MathUtil.frameMs / 1000;
                    if (params[9] <= (stopLimit << 8)) {
                        // Reaching stopLimit snaps the angle to 0, not to stopLimit, so each sweep
                        // restarts from zero.
                        params[9] = 0;
                        params[8] = 0;
                        params[5] = 3500;
                        setFlag(9);
                    }
                }
                int angle = MathUtil.toUnits(params[9]);
                // Thresholds of 10 and 30 degrees, converted to MathUtil angle units, choose one
                // of five tilt animations.
                if (angle > 30 * MathUtil.DEGREES / 360) {
                    sprite.play(16, -1);
                } else if (angle > 10 * MathUtil.DEGREES / 360) {
                    sprite.play(15, -1);
                } else if (angle < -(30 * MathUtil.DEGREES / 360)) {
                    sprite.play(18, -1);
                } else if (angle < -(10 * MathUtil.DEGREES / 360)) {
                    sprite.play(17, -1);
                } else {
                    sprite.play(14, -1);
                }
                while (angle < 0) angle += MathUtil.ANGLE_FULL;
                params[5] -= MathUtil.frameMs;
                if (params[5] <= 0) {
                    // Adding 200 rather than assigning keeps the 200 ms firing rhythm even when a
                    // frame overshoots.
                    params[5] += 200;
                    int ai[] = Game.findTarget(sprite, MathUtil.toUnits(posX), MathUtil.toUnits(posY));
                    if (ai != null) {
                        // A mirrored sprite mode of 2 flips the horizontal launch direction.
                        int dir = sprite.getMode() == 2 ? -1 : 1;
                        Sprite sprite = Game.sprites[15];
                        int l1 = ai[0];
                        int j2 = ai[1];
                        // cosTable at ANGLE_MAX minus the angle gives the sine part, negated so
                        // that a positive angle aims upward.
                        Game.spawnSprite(sprite, 5, 1, l1 << 8, j2 << 8, 64 * MathUtil.cosTable(angle) * dir, -(64 * MathUtil.cosTable(MathUtil.ANGLE_MAX - angle)), 1);
                    }
                }
            }
            break;

        // The dying state plays its animation and calls destroy on entry; the frame update then
        // waits on onAnimationEnd.
        case 4:
            if (event == 0) {
                if (state2 == 40) {
                    sprite.play(23, 1);
                } else if (state2 == 41) {
                    sprite.play(28, 1);
                } else if (state2 == 42) {
                    sprite.play(33, 1);
                }
                stopMove();
                setFlag(0);
                destroy(this);
            }
            if (event == 1) {
                onAnimationEnd(this);
            }
            break;

        case 10:
            if (event == 0) {
                stopMove();
                sprite.play(10, 1);
                clearFlag(8);
            }
            if (event == 1) {
                if (!isPlayerVisible() && params[4] != 2) {
                    requestAction(12);
                    return;
                }
                if (isTargetInRange()) {
                    requestAction(8);
                    return;
                }
                if (sprite.isFinished() && params[4] != 2) {
                    requestAction(0);
                    return;
                }
                if (!hasFlag(8)) {
                    int ai1[] = Game.findTarget(sprite, MathUtil.toUnits(posX), MathUtil.toUnits(posY));
                    if (ai1 != null) {
                        final int l = facing == 0 ? 1 : -1;
                        // Launch velocity is three fifths of farLimit horizontally and four fifths
                        // upward, toward the facing side.
                        Game.spawnShot(sprite2, 4, 34, ai1[0] << 8, ai1[1] << 8, farLimit * l * 3 / 5, (-farLimit << 2) / 5);
                        setFlag(8);
                    }
                }
            }
            break;

        case 5:
            if (event == 0) {
                if (state2 == 40) {
                    sprite.play(0, 1);
                } else if (state2 == 41) {
                    sprite.play(8, 1);
                } else if (state2 == 42) {
                    sprite.play(12, 1);
                }
            }
            if (event == 1) {
                if (isPlayerVisible()) {
                    if (isTargetInRange()) {
                        requestAction(8);
                    } else {
                        enterAttackState();
                    }
                }
            }
            break;

        case 7:
            if (event == 0) {
                setIdleAnim();
                params[5] = 4000;
            }
            if (event == 1) {
                if (!isPlayerVisible()) {
                    if (params[5] > 0) {
                        params[5] -= MathUtil.frameMs;
                        if (params[5] <= 0) {
                            toggleFacing();
                            params[5] = 4000;
                        }
                    }
                    return;
                }
                if (isTargetInRange()) {
                    requestAction(8);
                } else {
                    enterAttackState();
                }
            }
            break;

        case 12:
            if (event == 0) {
                stopMove();
                if (state2 == 40) {
                    sprite.play(37, 1);
                } else if (state2 == 41) {
                    sprite.play(38, 1);
                } else if (state2 == 42) {
                    sprite.play(39, 1);
                }
                params[5] = 3000;
            }
            if (event == 1) {
                // Animations 37 to 39 are the per-kind entry animations for state 12; once one
                // finishes and the player is seen the actor attacks again, and after 3000 ms it
                // returns to idle in any case.
                if ((sprite.animId == 37 || sprite.animId == 39 || sprite.animId == 38) && sprite.isFinished()) {
                    if (isPlayerVisible()) {
                        if (isTargetInRange()) {
                            requestAction(8);
                        } else {
                            enterAttackState();
                        }
                    }
                }
                params[5] -= MathUtil.frameMs;
                if (params[5] <= 0) {
                    requestAction(0);
                }
            }
            break;

        // State 8 is melee: a 1000 ms wind-up that cancels if the player gets more than 50 units
        // away, then an attack animation whose box is tested every frame.
        case 8:
            if (event == 0) {
                stopMove();
                if (!isFacingTarget()) {
                    toggleFacing();
                }
                setIdleAnim();
                params[5] = 1000;
            }
            if (event == 1) {
                if (params[5] > 0) {
                    params[5] -= MathUtil.frameMs;
                    if (horizontalDistance() > 50) {
                        requestAction(0);
                        return;
                    }
                    if (params[5] <= 0) {
                        if (state2 == 40) {
                            sprite.play(7, 1);
                        } else if (state2 == 41) {
                            sprite.play(11, 1);
                        } else {
                            // State2 42 has no melee animation and switches to the sweeping attack
                            // of state 9 instead.
                            requestAction(9);
                        }
                    }
                    return;
                }
                if (sprite.isFinished()) {
                    requestAction(0);
                    return;
                }
                Actor actor2 = Game.player;
                updateAim(this);
                // A negative width or height means updateAim found no active box this frame.
                if (bounds[2] < 0 || bounds[3] < 0) return;
                // A player already in state 36 is skipped, so one swing deals damage only once.
                if (actor2.state != 36 && Game.intersects(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], actor2.boundLeft, actor2.cellX, actor2.boundRight, actor2.cellY)) {
                    // Flags 16 and 17 tell the player which side the hit came from.
                    actor2.setFlag(isRightOf(actor2) ? 17 : 16);
                    actor2.requestAction(36);
                    actor2.takeDamage(1);
                }
            }
            break;

        case 6:
            if (event == 0) {
                setAlertAnim();
                updateSpriteFacing();
                startMove(alertLevel);
                if (MathUtil.toUnits(posX) < params[0] && facing == 1 || MathUtil.toUnits(posX) > params[2] && facing == 0) {
                    toggleFacing();
                    computeVelocity();
                }
            }
            if (event == 1) {
                if (isPlayerVisible()) {
                    if (isTargetInRange()) {
                        requestAction(8);
                    } else {
                        requestAction(12);
                    }
                    return;
                }
                if (params[5] > 0) {
                    params[5] -= MathUtil.frameMs;
                    if (params[5] <= 0) {
                        toggleFacing();
                        startMove(alertLevel);
                        setAlertAnim();
                    }
                    return;
                }
                // Patrols to the params[2] edge when facing 0 and to params[0] otherwise, then
                // rests 2000 ms and turns.
                if (facing == 0) {
                    if (MathUtil.toUnits(posX) >= params[2]) {
                        params[5] = 2000;
                        stopMove();
                        setIdleAnim();
                    }
                } else if (MathUtil.toUnits(posX) <= params[0]) {
                    params[5] = 2000;
                    stopMove();
                    setIdleAnim();
                }
            }
            break;

        case 2:
            if (event == 0) {
                if (state2 == 40) {
                    sprite.play(19 + animStep, 1);
                } else if (state2 == 41) {
                    sprite.play(24 + animStep, 1);
                } else if (state2 == 42) {
                    sprite.play(29 + animStep, 1);
                }
                if (!isFacingTarget()) {
                    toggleFacing();
                }
                stopMove();
            }
            if (event == 1) {
                if (sprite.isFinished()) {
                    requestAction(0);
                }
            }
            break;
        }
    }

    /**
     * Runs the exit handler (event 3) only when dirty before pushState.
     */
    private void flushPending() {
        if (dirty) {
            updateState(3);
            pushState(this);
        }
    }

    private void enterAttackState() {
        if (state2 == 40) {
            requestAction(11);
        } else if (state2 == 41) {
            requestAction(10);
        } else if (state2 == 42) {
            requestAction(9);
        }
    }

    private void setIdleAnim() {
        if (state2 == 40) {
            sprite.play(0, -1);
        } else if (state2 == 41) {
            sprite.play(8, -1);
        } else if (state2 == 42) {
            sprite.play(12, -1);
        }
    }

    private void setAlertAnim() {
        if (state2 == 40) {
            sprite.play(1, -1);
        } else if (state2 == 41) {
            sprite.play(9, -1);
        } else if (state2 == 42) {
            sprite.play(13, -1);
        }
    }

    private boolean isTargetInRange() {
        if (horizontalDistance() > 50) return false;
        // Flags 2 and 3 let the actor engage even when it isn't facing the player.
        if (!isFacingTarget() && !hasFlag(3) && !hasFlag(2)) return false;
        // Players in state 36 (being hit) or state 3 are not valid melee targets.
        if (Game.player.state == 36 || Game.player.state == 3) return false;
        return true;
    }

    private boolean isPlayerVisible() {
        if (!Game.inBounds(boundLeft, cellX, boundRight, cellY)) return false;
        // Sight extends the actor's box 100 units toward its facing side: to the left for facing
        // 1, to the right otherwise.
        return Game.overlaps(Game.player.boundLeft, Game.player.cellX, Game.player.boundRight - Game.player.boundLeft, Game.player.cellY - Game.player.cellX, facing == 1 ? boundLeft - 100 : boundLeft, cellX, boundRight - boundLeft + 100, cellY - cellX);
    }

    private void fireAtPlayer() {
        int ai[] = Game.findTarget(sprite, MathUtil.toUnits(posX), MathUtil.toUnits(posY));
        if (ai != null) {
            final int angle = facing == 0 ? tiltNeutral : tiltLeft;
            int distance = horizontalDistance();
            // launch strength grows with the distance, clamped to 50..240
            int j = (((distance < 50 ? 50 : distance > 240 ? 240 : distance) - 50) << 6) / 190 + 64;
            Sprite sprite = sprite2;
            int l = ai[0] << 8;
            int i1 = ai[1];
            Game.spawnSprite(sprite, 3, 36, l, i1 << 8, j * MathUtil.cosTable(angle), j * MathUtil.cosTable(MathUtil.ANGLE_MAX - angle), 1);
            setFlag(8);
        }
    }

    /**
     * Second handler with the same event protocol; here params[0] is a delay in ms, or -1 for an
     * actor that never enters the timed state 6.
     */
    private void updatePatrolState(int event) {
        int i = state;
        if (event == 2 && alive) {
            i = pendingState;
        }
        switch (i) {
        case 6:
            if (event == 0) {
                timer = 0;
                sprite.play(5, 1);
            }
            if (event == 1) {
                timer += MathUtil.frameMs;
                if (timer >= params[0]) {
                    requestAction(7);
                }
            }
            break;

        case 7:
            if (event == 0) {
                sprite.play(6, 1);
            }
            if (event == 1) {
                if (sprite.isFinished()) {
                    requestAction(0);
                }
            }
            break;

        case 5:
            if (event == 0) {
                // Flag 15 holds the player while the launch animation plays.
                Game.player.setFlag(15);
            }
            if (event == 1) {
                if (sprite.isFinished()) {
                    if (params[0] == -1) {
                        requestAction(0);
                    } else {
                        requestAction(6);
                    }
                    Game.player.velocityX = 0;
                    Game.player.clearFlag(15);
                    Game.player.requestAction(7);
                    // The pending state is applied and entered before the velocities are set, so
                    // state 7's entry code can't overwrite them.
                    Game.player.applyPendingState();
                    enterState(Game.player);
                    Game.player.velocityX = velocityX;
                    Game.player.velocityY = velocityY;
                    Game.player.speed = 0;
                    // A velocityX of 0 keeps the player's current facing.
                    if (Game.player.velocityX > 0) {
                        Game.player.facing = 0;
                        Game.player.sprite.setDirection(0);
                    } else if (Game.player.velocityX < 0) {
                        Game.player.facing = 1;
                        Game.player.sprite.setDirection(2);
                    }
                    Game.player.sprite.play(10, 1);
                    Game.player.clearFlag(7);
                    Game.applySide(1, 0, 1, 2);
                }
            }
            break;

        case 0:
            if (event == 0) {
                if (pendingState != 5) {
                    if (params[0] == -1) {
                        sprite.play(0, -1);
                    } else {
                        sprite.play(3, -1);
                    }
                } else {
                    sprite.play(2, 1);
                }
            }
            if (event == 1) {
                if (sprite.isFinished()) {
                    if (params[0] == -1) {
                        sprite.play(0, -1);
                    } else {
                        sprite.play(3, -1);
                    }
                }
                Actor player = Game.player;
                // The box is recomputed every frame from the current position into the shared
                // static bounds array.
                Game.fillBounds(sprite, MathUtil.toUnits(posX), MathUtil.toUnits(posY), 0, bounds);
                boolean flag3 = Game.overlaps(player.boundLeft, player.cellX, player.boundRight - player.boundLeft, player.cellY - player.cellX, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                if (flag3) {
                    // Triggers when the player comes down onto it from above, or touches it while
                    // in state 0 or 5.
                    if (Game.player.prevY <= posY && Game.player.velocityY >= 0 || Game.player.state == 0 || Game.player.state == 5) {
                        if (params[0] == -1) {
                            sprite.play(1, 1);
                        } else {
                            sprite.play(4, 1);
                        }
                        requestAction(5);
                    }
                }
            }
            break;
        }
    }

    final void setPatrolTop(int value) {
        params[1] = value;
    }
}
