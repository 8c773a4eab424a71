/**
 * Player-style actor driven by a per-state event handler. Positions, velocities and most speed
 * constants are fixed point with 8 fractional bits, so a value of `n << 8` means n whole units and
 * `MathUtil.fromFixed` takes the whole part back out.
 */
final class Actor {
    boolean blocked = false;
    private long elapsedMs = 0L;

    public int timer;

    /**
     * The static initialisers run in text order. `threeQuarterY`, `elevenFourteenthsZ` and
     * `brakeSpeed` below read `dashSpeed`, `fieldHeightMin` and `GRAVITY`, so those must stay
     * declared above them.
     */
    private static int BASE_SPEED = 144 << 8;
    private static int baseHeight = 200 << 8;
    private static int dropSpeed = -(270 << 8);
    private static int dashSpeed = 200 << 8;
    private static int fieldHeightMin = -(310 << 8);
    private static int GRAVITY = -(380 << 8);
    /**
     * 200 << 8 = 51200, times 3/4 gives 38400, which is 150 whole units.
     */
    private static int threeQuarterY = dashSpeed * 3 / 4;
    /**
     * -(310 << 8) = -79360, and -79360 * 11 / 14 truncates toward zero to -62354, just under
     * -243.6 whole units.
     */
    private static int elevenFourteenthsZ = fieldHeightMin * 11 / 14;
    /**
     * -(380 << 8) = -97280, times 5/8 gives -60800, which is -237.5 whole units.
     */
    private static int brakeSpeed = GRAVITY * 5 / 8;

    private static int gravity;
    private static int gripVelocity;
    private static int jumpDecel;
    private static int climbVelocity;
    private static int frictionX;
    private static int brakeRate;
    private static int accelX;
    private static int accelY;
    private static int fullCircle;
    private static int soundDelay;
    private static int sprintSpeed;
    private static int hurdleVelocity;
    private static int depthHalf;
    private static int maxSprint;
    private static int narrowLimit;
    private static int maxFall;
    public static final int LEVEL_COUNT;
    private static int coastDecel;
    private static int ceilingLevel;
    private static int roofLevel;
    private static int drainRate;
    private static int chargeRate;
    private static int SIDE_STEP;
    private static int lateralPush;
    private static int hurtHeight;
    private static int specialSpeedX;
    private static int knockback;
    private static int idleCounter;

    public static int SCORE;
    public static int boundsRight;
    public static int LIVES;
    public static int BONUS;
    public static int bombs;
    private static int waitTimer;

    static int originX;
    static int LEVEL_INDEX;
    private static int flagState;
    static int[] bounds;

    private int pendingState;
    public int state;
    public int phase;
    private boolean dirty;
    private boolean alive;
    private static boolean hasTarget;

    private static int driftDistance;

    private static int kickBoost;
    private static int scaleMin;
    private static int MAX_RAMP;
    private static int lastPickup;
    private static int lastSide;
    private static int cellSpan;
    private static int cellSpanMax;
    private static int cellSpanMin;
    static int grabIndex;

    private static int savedAnim;
    private static int savedFrame;
    private static int savedState;
    private static int lastOffsetX;
    private static int lastOffsetY;
    private int progress;
    private boolean moving;
    private int targetX;
    private int targetY;
    public static int countdown;
    private static byte[] comboSequence;
    private static int animStep;
    private static boolean hasFlagSet;
    private static int[] speedTable;

    private static int focusX;
    private static int focusY;

    public static int mode;
    public static Actor current;
    public static Actor current2;
    private static byte defaultFrame;
    private static int[] cueTable;

    static int cooldown;
    int anchorX;
    int anchorY;
    int startX;
    int state2;
    int facing;
    int prevX;
    int prevY;
    int posX;
    int posY;
    int duration;
    int dropCount;
    private int actionCounter;
    int fallDist;
    int brakeFlag;
    int jumpTimer;
    int exitFlag;
    int blockIndex;
    int mark2;
    int boundLeft;
    int cellX;
    int boundRight;
    int cellY;
    int[] params;
    private int lastAction;
    int velocityX;
    int velocityY;
    int speed;
    Sprite sprite2;
    Animator sprite = null;
    static boolean debugOn;

    // event: 0 = enter, 1 = update, 2 = draw, 3 = leave
    private void handleStateEvent(int i) {
        int activeState = this.state;
        // While `alive` is set, drawing uses `pendingState` instead of `state`, so a requested
        // state draws before it has been applied.
        if (i == 2 && alive) {
            activeState = pendingState;
        }
        switch (activeState) {
            case 0: {
                Actor self = this;
                if (i == 0) {
                    // `waitTimer` is static and shared by the states that use it. Zeroing it here
                    // means a later slide entry (state 18) always starts it at 1000.
                    waitTimer = 0;
                    if (self.hasFlag(14) && self.exitFlag != -1) {
                        self.drawHighlight();
                    } else if (self.pendingState == 11) {
                        Game.setCameraMode(0, 0, 0, 1);
                    } else if (self.pendingState == 14) {
                        Game.setCameraMode(0, 0, 0, 1);
                    } else {
                        Game.setCameraMode(0, 2000, 0, 1);
                    }
                    // `0 + mode` is the idle animation for the current `mode`; the same expression
                    // is checked in states 2 and 30 to detect that idle was still playing.
                    self.sprite.play(0 + mode, -1);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.clearFlag(7);
                    self.setFlag(1);
                    idleCounter = 0;
                    driftDistance = 0;
                }
                if (i == 1) {
                    // The camera focus tracks the midpoint of the current target's `cellX`/`cellY`
                    // span, converted to fixed point. Only mode 2 with a target in `state2` 26
                    // does this.
                    if (mode == 2 && current != null && current.state2 == 26) {
                        focusX = current.posX;
                        int midY = (current.cellX + current.cellY) / 2;
                        focusY = midY << 8;
                    }
                    // Pressing key 11 or 5 while flag 25 is set has priority over falling and
                    // every movement input.
                    if (self.hasFlag(25) && (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5))) {
                        self.requestAction(48);
                    } else if (Game.isFalling(self)) {
                        int attack;
                        if ((attack = self.getAttackAnim()) != -1) {
                            self.requestAction(attack);
                            self.velocityX = 0;
                        } else {
                            self.sprite.play(28, -1);
                            self.clearFlag(1);
                            driftDistance = 0;
                            self.requestAction(10);
                        }
                    } else {
                        // `bombs` records which held key started the next action; -1 means none.
                        // States 7 and 9 later read it to choose the stronger launch values.
                        bombs = MathUtil.getHeldKey();
                        if (MathUtil.isKeyPressed(13)) {
                            bombs = -1;
                            self.facing = 1;
                            self.sprite.setMirror(2);
                            self.requestAction(22);
                        } else if (MathUtil.isKeyPressed(15)) {
                            bombs = -1;
                            self.facing = 0;
                            self.sprite.setMirror(0);
                            self.requestAction(22);
                        } else if (!MathUtil.isKeyDown(14) && !MathUtil.isKeyDown(2)) {
                            if (!self.applyDirectionHint()) {
                                // The outer test is true unless a direction key was just pressed
                                // against the current facing; that case falls to the else branch,
                                // which only turns around in place.
                                if ((!MathUtil.isKeyPressed(4) && !MathUtil.isKeyPressed(12) || self.facing != 1)
                                        && (!MathUtil.isKeyPressed(3) && !MathUtil.isKeyPressed(10) || self.facing != 0)) {
                                    // A key held toward the facing direction starts walking. So
                                    // does any of keys 3, 4, 10 or 12 held for more than two
                                    // frames, whichever way it points, so a held press still walks
                                    // after a turn.
                                    if ((MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) && self.facing == 0
                                            || (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) && self.facing == 1
                                            || MathUtil.keyHoldFrames[4] > 2 || MathUtil.keyHoldFrames[12] > 2
                                            || MathUtil.keyHoldFrames[3] > 2 || MathUtil.keyHoldFrames[10] > 2) {
                                        self.clearFlag(9);
                                        self.requestAction(5);
                                    }
                                } else {
                                    self.facing ^= 1;
                                    if (self.facing == 0) {
                                        self.sprite.setMirror(0);
                                    } else {
                                        self.sprite.setMirror(2);
                                    }
                                }
                                // The camera lead follows facing only when the game has not fixed
                                // the camera.
                                if (!Game.cameraFixed) {
                                    if (self.facing == 0) {
                                        Game.setCameraMode(0, 0, 7, 1);
                                    } else {
                                        Game.setCameraMode(0, 0, 8, 1);
                                    }
                                }
                            }
                        } else {
                            if (MathUtil.isKeyDown(14)) {
                                bombs = 14;
                            } else {
                                bombs = 2;
                            }
                            // A press on 10 or 3 moves left and 12 or 4 moves right; both go to
                            // state 22. Only the held down key with no side press reaches the hang
                            // or crouch choice.
                            if (!MathUtil.isKeyPressed(10) && !MathUtil.isKeyPressed(3)) {
                                if (!MathUtil.isKeyPressed(12) && !MathUtil.isKeyPressed(4)) {
                                    // Hanging below (state 44) is not offered when coming from
                                    // state 11 or 41, so a landing or a hang does not immediately
                                    // loop back into a hang.
                                    if (Game.canHangBelow(self) && self.pendingState != 11 && self.pendingState != 41) {
                                        self.requestAction(44);
                                    } else {
                                        self.requestAction(17);
                                    }
                                } else {
                                    self.facing = 0;
                                    self.sprite.setMirror(0);
                                    self.requestAction(22);
                                }
                            } else {
                                self.facing = 1;
                                self.sprite.setMirror(2);
                                self.requestAction(22);
                            }
                        }
                    }
                }
                // Flag 1 stays set when leaving for states 22, 5 or 2, because those states expect
                // it on entry.
                if (i == 3 && self.phase != 22 && self.phase != 5 && self.phase != 2) {
                    self.clearFlag(1);
                }
                return;
            }
            case 1: {
                Actor self = this;
                if (i == 0) {
                    self.actionCounter = 0;
                }
                if (i == 1) {
                    resetIfIdle(self);
                }
                if (i == 3) {
                    self.actionCounter = 0;
                }
                return;
            }
            case 2: {
                Actor self = this;
                if (i == 0) {
                    if (self.duration > 0) {
                        Game.shakeScreen(0, 5);
                    }
                    Game.setCameraMode(0, 0, 1, 1);
                    self.velocityY = 0;
                    if (self.hasFlag(24)) {
                        self.clearFlag(24);
                        // Flag 24 is consumed here and triples the starting `speed` for this
                        // state.
                        self.speed = LEVEL_COUNT * 3;
                    } else {
                        self.speed = LEVEL_COUNT;
                    }
                    self.clearFlag(10);
                    self.clearFlag(9);
                    self.clearFlag(1);
                    self.clearFlag(7);
                    self.sprite.play(46, 1);
                    // A scripted event holds the actor: flag 1 is set and both speed and velocity
                    // are zeroed.
                    if (Game.scriptedEvent != -1) {
                        self.setFlag(1);
                        self.speed = 0;
                        self.velocityX = 0;
                    }
                }
                if (i == 1) {
                    if (self.sprite.animation != 0 + mode) {
                        if (self.sprite.animation == 116) {
                            self.sprite.play(46, 1);
                        }
                    } else {
                        self.sprite.play(46, 1);
                    }
                    // Entering from state 19 while holding a body lets go of it. A rope grab
                    // (`grabIndex` set) is released, any other body is detached.
                    if (self.pendingState == 19 && self.blockIndex != -1) {
                        if (grabIndex != -1) {
                            Game.releaseBody(Game.bodyData[self.blockIndex]);
                        } else {
                            Game.detachBody(self.blockIndex);
                        }
                    }
                    // Drops speed by a quarter each update: 100, 75, 57, 43 and so on. Once speed
                    // is below 4, `speed / 4` is 0 and speed would never reach zero, so the
                    // cut-off below ends the state.
                    self.speed -= self.speed / 4;
                    if (self.speed < 4) {
                        self.speed = 0;
                        self.requestAction(0);
                    }
                    if (Game.isFalling(self)) {
                        self.clearFlag(1);
                    }
                    if (self.sprite.isFinished()) {
                        self.requestAction(0);
                    }
                    // A valid next `phase` with flag 1 cleared is taken to mean the ground was
                    // lost, so the actor switches to the falling animation and to state 10.
                    if (self.phase != -1 && !self.hasFlag(1)) {
                        self.velocityY = 0;
                        self.speed = 0;
                        self.sprite.play(28, -1);
                        self.requestAction(10);
                    }
                }
                if (i == 3) {
                    // Leaving restores the normal speed and takes `facing` from the sprite mirror,
                    // since the mirror is what this state changed. Mirror 2 means facing left.
                    self.speed = BASE_SPEED;
                    if (self.sprite.getMirror() == 2) {
                        self.facing = 1;
                    } else {
                        self.facing = 0;
                    }
                    // 1200 is loaded into the shared `cooldown` every time this state is left.
                    cooldown = 1200;
                }
                return;
            }
            case 3: {
                Actor self = this;
                if (i == 0) {
                    self.sprite.play(47, 1);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    // `timer` is set to 1000 on entry for `tickTimer` to work from.
                    self.timer = 1000;
                }
                if (i == 1) {
                    tickTimer(self);
                }
                if (i == 2) {
                    drawAnimation(self);
                }
                return;
            }
            case 4: {
                Actor self = this;
                if (i == 0) {
                    if (self.sprite.animation != -1) {
                        if (!self.hasFlag(1)) {
                            self.sprite.play(30, 1);
                        } else {
                            self.sprite.play(48, 1);
                            self.stopMove();
                        }
                    }
                    Game.soundPlayer.play(20);
                    Game.setCameraMode(0, 0, 0, 0);
                    self.timer = 0;
                    Game.removeEffect(16);
                    Game.clearEffects();
                    // Clearing `current` drops any target selection while this state runs.
                    current = null;
                }
                if (i == 1) {
                    Game.shakeScreen(5, 0);
                    self.onAnimationEnd(self);
                    if (self.hasFlag(1) && self.sprite.animation != 48) {
                        self.sprite.play(48, 1);
                        self.stopMove();
                    }
                    // This is reached only once `timer` reaches 1000; nothing shown here increases
                    // it, so it depends on the calls made each update. The actor then restores
                    // `duration` from `dropCount`, flags a respawn, requests state 34 and resets
                    // the level.
                    if (self.timer >= 1000) {
                        self.duration = self.dropCount;
                        Game.pendingTrigger = -1;
                        Game.respawnPending = true;
                        self.phase = -1;
                        self.requestAction(34);
                        Game.queueEvent(28);
                        Game.resetLevel();
                        self.clearFlag(7);
                    }
                }
                if (i == 3) {
                    self.clearFlag(14);
                    self.clearFlag(7);
                }
                return;
            }
            case 5: {
                Actor self = this;
                if (i == 0) {
                    if (self.hasFlag(14) && self.exitFlag != -1) {
                        self.drawHighlight();
                    } else {
                        Game.setCameraMode(0, 0, 2, 1);
                    }
                    idleCounter = 0;
                    driftDistance = 0;
                    self.clearFlag(7);
                    self.setFlag(1);
                    self.speed = BASE_SPEED;
                    // `fallDist` is loaded with the walk speed; state 22 later uses it as the
                    // horizontal step.
                    self.fallDist = self.speed;
                    // Facing and velocity are recomputed only when coming from states 0, 7 or 6.
                    // State 6 is excluded from the push test because it has already reversed.
                    if (self.pendingState == 0 || self.pendingState == 7 || self.pendingState == 6) {
                        if (self.pendingState != 6 && self.isPushingTowardRow()) {
                            self.facing ^= 1;
                        }
                        self.updateSpriteFacing();
                        self.computeVelocity();
                    }
                    self.sprite.play(7, 1);
                }
                // The labelled block lets each branch end the update with `break walk` while still
                // falling through to the leave handling below.
                walk: {
                    if (i == 1) {
                        self.clearFlag(8);
                        if (Game.isFalling(self)) {
                            int attack;
                            if ((attack = self.getAttackAnim()) != -1) {
                                self.requestAction(attack);
                                self.velocityX = 0;
                            } else {
                                self.sprite.play(28, -1);
                                self.clearFlag(1);
                                self.requestAction(10);
                            }
                        } else if (self.isPushingTowardRow()) {
                            self.requestAction(6);
                        } else if (self.handleTurn()) {
                            bombs = MathUtil.getHeldKey();
                        } else {
                            if (self.sprite.animation == 7) {
                                // Stepping onto a ladder moves the actor 16 whole units (4096)
                                // toward its facing and snaps it to the ladder edge. `prevX` is
                                // synced so the shift is not treated as motion.
                                if (Game.onLadder(self)) {
                                    self.setFlag(8);
                                    self.clearFlag(1);
                                    if (self.facing == 0) {
                                        self.posX += 4096;
                                        Game.alignRight(self);
                                    } else {
                                        self.posX -= 4096;
                                        Game.alignLeft(self);
                                    }
                                    self.prevX = self.posX;
                                    self.requestAction(12);
                                    break walk;
                                }
                                // `idleCounter` holds milliseconds of continuous walking. After
                                // 400 ms, releasing the direction plays animation 8 (the
                                // slow-down), while before that a release goes straight back to
                                // idle.
                                if (idleCounter >= 400) {
                                    if (self.facing == 0 && !MathUtil.isKeyDown(4) && !MathUtil.isKeyReleased(4)
                                            && !MathUtil.isKeyDown(12) && !MathUtil.isKeyReleased(12)
                                            || self.facing == 1 && !MathUtil.isKeyDown(3) && !MathUtil.isKeyReleased(3)
                                            && !MathUtil.isKeyDown(10) && !MathUtil.isKeyReleased(10)) {
                                        self.sprite.play(8, 1);
                                    }
                                } else if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(3)
                                        && !MathUtil.isKeyDown(10)) {
                                    self.requestAction(0);
                                    break walk;
                                }
                            }
                            if (self.sprite.animation != 43 && self.sprite.animation != 42
                                    && (MathUtil.isKeyDown(14) || MathUtil.isKeyDown(2))) {
                                if (MathUtil.isKeyDown(14)) {
                                    bombs = 14;
                                } else {
                                    bombs = 2;
                                }
                                // A down press in the first 400 ms of walking goes to state 22;
                                // later it plays animation 42, which leads to state 17 when it
                                // finishes.
                                if (idleCounter < 400) {
                                    self.requestAction(22);
                                } else {
                                    self.sprite.play(42, 1);
                                }
                            } else {
                                if (self.sprite.animation == 8) {
                                    // `drainRate` is per second and is scaled by the frame time in
                                    // milliseconds. Once speed is at or below a fifth of
                                    // `BASE_SPEED` it snaps to zero.
                                    self.speed -= drainRate * MathUtil.frameTime / 1000;
                                    if (self.speed <= BASE_SPEED / 5) {
                                        self.speed = 0;
                                    }
                                    if ((MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) && self.facing == 0
                                            || (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) && self.facing == 1) {
                                        self.speed = BASE_SPEED;
                                        // `velocityX` is used as a unit direction of -1, 0 or 1
                                        // here; other states multiply it by a speed constant
                                        // before it is used as a real velocity.
                                        self.velocityX = 1;
                                        self.sprite.play(7, 1);
                                    }
                                }
                                if (self.sprite.isFinished()) {
                                    if (self.sprite.animation == 43 || self.sprite.animation == 42) {
                                        self.requestAction(17);
                                        break walk;
                                    }
                                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)
                                            && !MathUtil.isKeyDown(12)) {
                                        self.requestAction(0);
                                        break walk;
                                    }
                                    if (self.speed == 0) {
                                        self.speed = BASE_SPEED;
                                        self.velocityX = 1;
                                    }
                                    self.sprite.play(7, 1);
                                }
                                if (self.sprite.animation == 7) {
                                    idleCounter += MathUtil.frameTime;
                                }
                            }
                        }
                    }
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                    if (self.phase != 0 && self.phase != 6) {
                        self.clearFlag(1);
                    }
                }
                return;
            }
            case 6: {
                Actor self = this;
                if (i == 0) {
                    if (self.hasFlag(14) && self.exitFlag != -1) {
                        self.drawHighlight();
                    } else {
                        Game.setCameraMode(0, 0, 1, 1);
                    }
                    self.speed = BASE_SPEED;
                    if (self.sprite.animation == 8) {
                        self.facing ^= 1;
                        self.computeVelocity();
                        self.sprite.play(6, 1);
                    } else if (self.sprite.animation != 5) {
                        self.sprite.play(5, 1);
                    }
                }
                if (i == 1) {
                    if (!self.handleTurn()) {
                        if (self.sprite.animation == 5 || self.sprite.animation == 8) {
                            if (idleCounter < 400) {
                                // Slows down at `roofLevel` per second during the first 400 ms of
                                // a walk and at `ceilingLevel` after that, never below zero.
                                self.speed -= roofLevel * MathUtil.frameTime / 1000;
                            } else {
                                self.speed -= ceilingLevel * MathUtil.frameTime / 1000;
                            }
                            if (self.speed < 0) {
                                self.speed = 0;
                            }
                        }
                        if (self.sprite.isFinished()) {
                            // The turn happens only when the slide-out animation (5 or 8) ends
                            // with speed at zero. Otherwise, the end of the turn animation 6
                            // resumes walking.
                            if (self.sprite.animation != 5 && self.sprite.animation != 8 || self.speed > 0) {
                                if (self.sprite.animation == 6) {
                                    self.requestAction(5);
                                }
                            } else {
                                self.facing ^= 1;
                                self.startMove(BASE_SPEED);
                                self.sprite.play(6, 1);
                            }
                        }
                    }
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 7: {
                Actor self = this;
                if (i == 0) {
                    // Re-entering while the next `phase` is 41 skips all setup.
                    if (self.phase == 41) {
                        return;
                    }
                    if (self.pendingState == 41) {
                        Game.setFallEffect(-1, 0);
                    } else if (self.pendingState != 0 && self.pendingState != 5) {
                        if (Game.scriptedEvent != -1) {
                            Game.setCameraMode(4, 0, 2, 0);
                        } else {
                            Game.setCameraMode(4, 0, 2, 2);
                        }
                    } else {
                        Game.setCameraMode(0, 0, 2, 0);
                    }
                    self.clearFlag(9);
                    self.clearFlag(1);
                    self.setFlag(0);
                    // Coming from state 21 without a rope anchor only plays animation 11 and keeps
                    // the current velocity.
                    if (grabIndex == -1 && self.pendingState == 21) {
                        self.sprite.play(11, 1);
                        return;
                    }
                    // `countdown` (750 ms) limits how long flag 12 is ignored while arriving from
                    // states 15 or 16.
                    countdown = 750;
                    driftDistance = 0;
                    // Facing is flipped to match a velocity that points the other way, so the jump
                    // goes in the direction of travel.
                    if (self.facing == 0 && self.velocityX < 0 || self.facing == 1 && self.velocityX > 0) {
                        self.facing ^= 1;
                    }
                    // Animations 31 and 80 keep their mirror and set flag 7; any other animation
                    // gets its mirror from facing.
                    if (self.sprite.animation != 31) {
                        if (self.sprite.animation != 80) {
                            if (self.facing == 1) {
                                self.sprite.setMirror(2);
                            } else {
                                self.sprite.setMirror(0);
                            }
                        } else {
                            self.setFlag(7);
                        }
                    } else {
                        self.setFlag(7);
                    }
                    if (self.sprite.animation != 31 && self.sprite.animation != 15 && self.sprite.animation != 80) {
                        if (self.pendingState == 18) {
                            self.sprite.play(10, 1);
                            // Key 14 or 2 still held from the start (recorded in `bombs`) gives
                            // the stronger launch `fieldHeightMin`; otherwise the launch uses
                            // `hurdleVelocity`.
                            if (bombs != -1 && MathUtil.isKeyDown(bombs)) {
                                self.velocityY = fieldHeightMin;
                            } else {
                                self.velocityY = hurdleVelocity;
                            }
                            bombs = -1;
                        } else {
                            self.setFlag(7);
                            if (self.velocityX == 0) {
                                self.sprite.play(9, 1);
                            } else {
                                self.sprite.play(14, 1);
                            }
                        }
                    }
                }
                // `enterAirState` returning true means another state took over, so the rest of the
                // update is skipped, except while animation 31 plays.
                air: {
                    if (i == 1) {
                        self.updateMovement();
                        if (self.sprite.animation == 31 || !self.enterAirState()) {
                            countdown -= MathUtil.frameTime;
                            // Flag 12 forces state 15. The exception is arriving from 15 or 16
                            // while `countdown` is still positive, which stops an immediate
                            // re-entry.
                            if (self.hasFlag(12) && (self.pendingState != 15 && self.pendingState != 16 || countdown <= 0)) {
                                self.requestAction(15);
                            } else {
                                if (self.sprite.animation == 16 && self.velocityY > 0) {
                                    self.sprite.play(17, 1);
                                }
                                if (self.velocityY != 0 && self.sprite.animation != 31 && self.sprite.animation != 14
                                        && self.sprite.animation != 17 && self.sprite.animation != 16
                                        && self.sprite.animation != 15 && self.sprite.animation != 80) {
                                    if (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(9)) {
                                        // `fullCircle` per second of air control, scaled by frame
                                        // milliseconds. It only applies while airborne in
                                        // animations that allow steering.
                                        self.velocityX += fullCircle * MathUtil.frameTime / 1000;
                                        self.sprite.setMirror(0);
                                        self.facing = 0;
                                    }
                                    if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(7)) {
                                        self.velocityX -= fullCircle * MathUtil.frameTime / 1000;
                                        self.sprite.setMirror(2);
                                        self.facing = 1;
                                    }
                                }
                                if (self.sprite.animation == 10 || self.sprite.animation == 11 || self.sprite.animation == 12
                                        || self.sprite.animation == 81 || self.sprite.animation == 17) {
                                    // Falling from more than 150 whole units of `driftDistance`
                                    // switches to the hard-fall state 10.
                                    if (self.velocityY >= 0 && MathUtil.fromFixed(driftDistance) >= 150) {
                                        self.sprite.play(28, -1);
                                        self.requestAction(10);
                                        break air;
                                    }
                                }
                                if (self.sprite.isFinished()) {
                                    switch (self.sprite.animation) {
                                        case 9:
                                        case 14:
                                        case 31:
                                        case 80: {
                                            self.clearFlag(14);
                                            self.exitFlag = -1;
                                            if (self.sprite.animation == 31 || self.sprite.animation == 80) {
                                                if (self.facing == 1) {
                                                    self.sprite.setMirror(2);
                                                } else {
                                                    self.sprite.setMirror(0);
                                                }
                                                // Animations 31 and 80 launch from an offset of 14
                                                // whole units (3584) ahead of the facing.
                                                // `prevX`/`prevY` are synced so the jump is not
                                                // counted as motion.
                                                self.posX += (self.facing == 1 ? -1 : 1) * 3584;
                                                self.prevX = self.posX;
                                                self.prevY = self.posY;
                                                self.clearFlag(9);
                                                self.clearFlag(7);
                                                self.setFlag(0);
                                            }
                                            // `velocityX` is reduced to a sign here and then
                                            // multiplied by the launch speed chosen below.
                                            if (self.velocityX < 0) {
                                                self.velocityX = -1;
                                            }
                                            if (self.velocityX > 0) {
                                                self.velocityX = 1;
                                            }
                                            // -1 in `jumpTimer` marks the launch as done.
                                            self.jumpTimer = -1;
                                            if (self.sprite.animation != 31 && self.sprite.animation != 80) {
                                                if (bombs != -1 && MathUtil.isKeyDown(bombs)) {
                                                    self.velocityX *= dashSpeed;
                                                } else {
                                                    if (self.pendingState != 18) {
                                                        self.velocityX *= threeQuarterY;
                                                    } else {
                                                        self.velocityX *= sprintSpeed;
                                                    }
                                                    self.setFlag(13);
                                                }
                                            } else if (self.sprite.animation == 80) {
                                                self.velocityX *= specialSpeedX;
                                            } else {
                                                self.velocityX *= baseHeight;
                                            }
                                            // A jump with a horizontal direction uses the forward
                                            // launch values; a standing jump uses the vertical
                                            // values further below.
                                            if (self.velocityX != 0) {
                                                if (self.sprite.animation != 31 && self.sprite.animation != 80) {
                                                    if (bombs != -1 && MathUtil.isKeyDown(bombs)) {
                                                        self.velocityY = fieldHeightMin;
                                                    } else {
                                                        if (self.pendingState != 18) {
                                                            self.velocityY = elevenFourteenthsZ;
                                                        } else {
                                                            self.velocityY = hurdleVelocity;
                                                        }
                                                        self.setFlag(13);
                                                    }
                                                } else if (self.sprite.animation == 80) {
                                                    self.velocityY = knockback;
                                                } else {
                                                    self.velocityY = dropSpeed;
                                                }
                                                if (self.sprite.animation == 80) {
                                                    self.sprite.play(81, 1);
                                                } else {
                                                    self.sprite.play(15, 1);
                                                }
                                            } else {
                                                if (bombs != -1 && MathUtil.isKeyDown(bombs)) {
                                                    self.velocityY = GRAVITY;
                                                } else {
                                                    if (self.pendingState != 18) {
                                                        self.velocityY = brakeSpeed;
                                                    } else {
                                                        self.velocityY = depthHalf;
                                                    }
                                                    self.setFlag(13);
                                                }
                                                self.sprite.play(10, 1);
                                            }
                                            // The recorded key is consumed once the launch is
                                            // applied, so it cannot boost a later jump.
                                            bombs = -1;
                                            self.clearFlag(1);
                                            self.clearFlag(7);
                                            self.setFlag(0);
                                            break;
                                        }
                                        case 15:
                                            self.sprite.play(16, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (self.sprite.animation == 12 || self.sprite.animation == 10 || self.sprite.animation == 11
                                        || self.sprite.animation == 16 || self.sprite.animation == 81
                                        || self.sprite.animation == 17) {
                                    if (self.sprite.animation == 10 && self.velocityY > 0) {
                                        self.sprite.play(11, 1);
                                    }
                                    if (self.hasFlag(1)) {
                                        if (Game.isOnSlope(self)) {
                                            self.requestAction(18);
                                        } else {
                                            // With no direction held toward facing, landing goes
                                            // to state 11 unless `applyDirectionHint` has already
                                            // chosen an action. Holding toward facing goes
                                            // straight to walking.
                                            if ((!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) || self.facing != 0)
                                                    && (!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10) || self.facing != 1)) {
                                                bombs = MathUtil.getHeldKey();
                                                if (!self.applyDirectionHint()) {
                                                    self.requestAction(11);
                                                }
                                                break air;
                                            }
                                            self.requestAction(5);
                                        }
                                    }
                                }
                                // `driftDistance` greater than 0 means a fall is being measured,
                                // which triggers the fall effect. A hang state (41) suppresses it.
                                if (driftDistance > 0 && self.pendingState != 41) {
                                    Game.setFallEffect(1, 2);
                                }
                            }
                        }
                    }
                }
                if (i == 3) {
                    self.clearFlag(7);
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 9: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(0, 0, 2, 0);
                    self.clearFlag(8);
                    self.clearFlag(9);
                    // Coming from state 21 keeps the current motion and skips the launch setup.
                    if (self.pendingState == 21) {
                        return;
                    }
                    driftDistance = 0;
                    countdown = 750;
                    // Velocity opposite to facing plays turn animation 5 first; its end (case 5
                    // below) flips facing and then plays 14.
                    if (self.facing == 1 && self.velocityX > 0 || self.facing == 0 && self.velocityX < 0) {
                        self.sprite.play(5, 1);
                        self.setFlag(7);
                    } else {
                        if (self.facing == 1) {
                            self.sprite.setMirror(2);
                        } else {
                            self.sprite.setMirror(0);
                        }
                        if (self.sprite.animation != 18) {
                            self.sprite.play(14, 1);
                        }
                    }
                    self.clearFlag(0);
                }
                if (i == 1) {
                    if (!self.enterAirState()) {
                        countdown -= MathUtil.frameTime;
                        if (self.sprite.animation == 17 || self.sprite.animation == 16 || self.sprite.animation == 15) {
                            if (self.hasFlag(12) && (self.pendingState != 15 && self.pendingState != 16 || countdown <= 0)) {
                                self.requestAction(15);
                                return;
                            }
                            if (self.sprite.animation != 15 && MathUtil.fromFixed(driftDistance) >= 150) {
                                self.sprite.play(29, -1);
                                self.requestAction(10);
                                return;
                            }
                        }
                        if (self.sprite.isFinished()) {
                            switch (self.sprite.animation) {
                                case 5:
                                    // `facing + 1 & 1` toggles between 0 and 1, because `+` binds
                                    // tighter than `&`.
                                    self.facing = self.facing + 1 & 1;
                                    if (self.facing == 1) {
                                        self.sprite.setMirror(2);
                                    } else {
                                        self.sprite.setMirror(0);
                                    }
                                    self.sprite.play(14, 1);
                                    self.clearFlag(7);
                                    break;
                                case 14:
                                    self.clearFlag(14);
                                    self.exitFlag = -1;
                                    self.sprite.play(15, 1);
                                    self.velocityX = self.facing == 0 ? dashSpeed : -dashSpeed;
                                    self.velocityY = fieldHeightMin;
                                    // `lastAction` stores twice the launch velocity, so
                                    // `lastAction / 2` below is the launch velocity itself.
                                    self.lastAction = self.velocityY << 1;
                                    self.jumpTimer = -1;
                                    self.clearFlag(1);
                                    break;
                                case 15:
                                    self.sprite.play(16, 1);
                                    break;
                                case 16:
                                case 17:
                                    if (driftDistance > 0) {
                                        Game.setFallEffect(1, 2);
                                    }
                                    // Animation 16 gives way to 17 once upward speed is less than
                                    // at launch. Both values are negative while rising.
                                    if (self.sprite.animation == 16 && self.velocityY > self.lastAction / 2) {
                                        self.sprite.play(17, 1);
                                    }
                                    if (self.hasFlag(1)) {
                                        if (Game.isOnSlope(self)) {
                                            self.requestAction(18);
                                            break;
                                        }
                                        if (self.facing == 0 && (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12))
                                                || self.facing == 1 && (MathUtil.isKeyDown(10) || MathUtil.isKeyDown(3))) {
                                            self.computeVelocity();
                                            self.requestAction(5);
                                            break;
                                        }
                                        bombs = MathUtil.getHeldKey();
                                        if (!self.applyDirectionHint()) {
                                            self.requestAction(11);
                                            break;
                                        }
                                        // `applyDirectionHint` has already chosen the next action,
                                        // so the flag update after the switch is skipped.
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (self.sprite.animation != 14 && self.sprite.animation != 5) {
                            self.clearFlag(7);
                            self.setFlag(0);
                        }
                    }
                }
                return;
            }
            case 10: {
                Actor self = this;
                if (i == 0) {
                    self.clearFlag(1);
                    self.clearFlag(14);
                    self.setFlag(0);
                    self.exitFlag = -1;
                    waitTimer = 0;
                    // Only a fall that continues from a jump (states 7 or 9) keeps its accumulated
                    // `driftDistance`.
                    if (self.pendingState != 7 && self.pendingState != 9) {
                        driftDistance = 0;
                    }
                    if (self.sprite.animation == -1) {
                        self.sprite.play(28, -1);
                    }
                    bombs = -1;
                    if (self.pendingState == 41) {
                        Game.setCameraMode(9, 0, 0, 2);
                    } else {
                        Game.setCameraMode(6, 0, 1, 2);
                    }
                }
                if (i == 1) {
                    // The death line is read in whole units from the first viewport; falling below
                    // it starts state 4.
                    int deathLine = Animator.viewports[0][5];
                    if (MathUtil.fromFixed(self.posY) > deathLine) {
                        self.requestAction(4);
                        return;
                    }
                    if (!self.enterAirState()) {
                        if (self.hasFlag(12)) {
                            self.requestAction(15);
                            return;
                        }
                        // Steering against the current motion slows horizontal travel but clamps
                        // at zero, so it never reverses it.
                        if (self.velocityX != 0) {
                            if ((MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(9)) && self.facing == 1) {
                                self.velocityX += fullCircle * MathUtil.frameTime / 1000;
                                if (self.velocityX > 0) {
                                    self.velocityX = 0;
                                }
                            }
                            if ((MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(7)) && self.facing == 0) {
                                self.velocityX -= fullCircle * MathUtil.frameTime / 1000;
                                if (self.velocityX < 0) {
                                    self.velocityX = 0;
                                }
                            }
                        }
                        if (self.hasFlag(1) && (self.sprite.animation == 28 || self.sprite.animation == 29
                                || self.sprite.animation == 50)) {
                            // `fromFixed(driftDistance) - 150 <= 120` accepts any fall up to 270
                            // whole units onto a slope, which goes to sliding (state 18).
                            if (MathUtil.fromFixed(driftDistance) - 150 <= 120 && Game.isOnSlope(self)) {
                                self.requestAction(18);
                                return;
                            }
                            // A fall of at most 150 whole units with a direction held toward
                            // facing lands straight into a walk.
                            if (MathUtil.fromFixed(driftDistance) <= 150
                                    && ((MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) && self.facing == 0
                                    || (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) && self.facing == 1)) {
                                self.speed = BASE_SPEED;
                                self.computeVelocity();
                                self.requestAction(5);
                                return;
                            }
                            self.requestAction(11);
                            return;
                        }
                        if (!Game.isFalling(self)) {
                            self.requestAction(11);
                        }
                        self.clearFlag(7);
                    }
                }
                return;
            }
            case 11: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(0, 0, 0, 1);
                    bombs = -1;
                    if (self.pendingState == 10) {
                        // From this point `driftDistance` holds whole units past the 150
                        // threshold, not a fixed-point value. For example, a fall of 300 units
                        // gives 150, which plays animation 52 and deals 1 damage.
                        driftDistance = MathUtil.fromFixed(driftDistance) - 150;
                        int damage = 0;
                        if (driftDistance <= 0) {
                            self.sprite.play(50, 1);
                        } else if (driftDistance <= 120) {
                            self.sprite.play(51, 1);
                        } else if (driftDistance <= 200) {
                            damage = 1;
                            self.sprite.play(52, 1);
                            Game.shakeScreen(0, 5);
                        } else {
                            self.sprite.play(53, 1);
                        }
                        // Landing on a slope cancels anything up to the damaging band (200 past
                        // the threshold) and plays the soft landing 50.
                        if (Game.isOnSlope(self) && driftDistance <= 200) {
                            self.sprite.play(50, 1);
                            driftDistance = 0;
                        }
                        if (self.sprite.animation != 53) {
                            if (damage > 0) {
                                // Damage that would bring `duration` to zero or below is not
                                // applied. It plays the fatal animation 53 instead, unless the
                                // game is invincible.
                                if (self.duration - damage <= 0) {
                                    if (!Game.invincible) {
                                        self.sprite.play(53, 1);
                                    }
                                } else {
                                    self.takeDamage(damage);
                                }
                            }
                        } else if (Game.isOnSlope(self)) {
                            self.sprite.play(50, 1);
                        }
                    } else if (!self.hasFlag(13)) {
                        self.sprite.play(13, 1);
                    } else {
                        self.sprite.play(50, 1);
                    }
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.lastAction = 0;
                    self.setFlag(7);
                    self.clearFlag(13);
                }
                if (i == 1) {
                    bombs = MathUtil.getHeldKey();
                    // `applyDirectionHint` is not consulted while the fatal animation plays.
                    if (self.sprite.animation != 53 && self.applyDirectionHint()) {
                        self.clearFlag(1);
                    } else if (self.sprite.isFinished()) {
                        // When the fatal animation ends, `duration` is forced to 0 and state 4 is
                        // requested.
                        if (self.sprite.animation == 53) {
                            self.duration = 0;
                            self.requestAction(4);
                            pushState(self);
                        } else if (!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10) && !MathUtil.isKeyDown(4)
                                && !MathUtil.isKeyDown(12)) {
                            self.clearFlag(7);
                            self.requestAction(0);
                        } else {
                            self.clearFlag(7);
                            if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                                self.facing = 1;
                                self.sprite.setMirror(2);
                            } else {
                                self.facing = 0;
                                self.sprite.setMirror(0);
                            }
                            self.computeVelocity();
                            self.requestAction(5);
                        }
                    }
                }
                if (i == 3) {
                    // `driftDistance` is now in whole units, so it has to be reset on leave or a
                    // later fixed-point read would misuse it.
                    driftDistance = 0;
                }
                return;
            }
            case 12: {
                Actor self = this;
                if (i == 0) {
                    self.mark2 = -1;
                    if (self.pendingState == 19) {
                        // Arriving from a rope or body (state 19) drops the actor 69 whole units
                        // (17664), the same amount state 19 adds when it releases a rope grab.
                        self.posY += 17664;
                        setBounds(self);
                    }
                    Game.setCameraMode(7, 0, 1, 1);
                    self.clearFlag(10);
                    self.clearFlag(11);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    // Animation 23 is the ladder entry. Returning from states 13 or 35, or from
                    // state 21 when the saved state was 12, resumes the idle climb animation 20.
                    if (self.pendingState != 13 && self.pendingState != 35 && (self.pendingState != 21 || savedState != 12)) {
                        self.sprite.play(23, 1);
                    } else {
                        self.sprite.play(20, -1);
                    }
                    // When not already on the ladder, the actor is raised 16 whole units and
                    // `prevY` is synced so the step is not counted as motion.
                    if (!Game.onLadder(self)) {
                        self.posY -= 4096;
                        self.prevY = self.posY;
                        setBounds(self);
                    }
                    Game.centerOnLadder(self);
                    self.clearFlag(1);
                }
                if (i == 1) {
                    if (self.sprite.animation == 23) {
                        self.velocityY = 0;
                        if (Game.onLadder(self)) {
                            self.velocityY = jumpDecel;
                        }
                    } else {
                        self.velocityY = 0;
                    }
                    if (self.sprite.animation == 23 && self.sprite.isFinished() && Game.onLadder(self)) {
                        self.sprite.play(20, -1);
                        self.velocityY = 0;
                    }
                    if (self.sprite.animation == 23 || !self.enterAirState()) {
                        // A buffered down key (2 or 14) sets flag 11 before entering state 13, so
                        // the climb starts at `climbVelocity`.
                        if (findBufferedKey(2) != -1 || findBufferedKey(14) != -1) {
                            self.setFlag(11);
                            self.requestAction(13);
                            return;
                        }
                        if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(14)
                                || self.facing == 1 && (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10))
                                || self.facing == 0 && (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12))
                                || MathUtil.isKeyDown(9) && self.facing == 0 || MathUtil.isKeyDown(7) && self.facing == 1) {
                            // Flag 10 with down held drops off the ladder 14 whole units (3584)
                            // away from facing and into state 10.
                            if (self.hasFlag(10) && (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14))) {
                                self.velocityY = 0;
                                self.sprite.play(28, -1);
                                self.posX += (self.facing == 1 ? 1 : -1) * 3584;
                                self.prevX = self.posX;
                                self.clearFlag(9);
                                self.requestAction(10);
                                return;
                            }
                            self.requestAction(13);
                            return;
                        }
                        self.tryFlipDirection();
                    }
                }
                return;
            }
            case 13: {
                Actor self = this;
                if (i == 0) {
                    self.clearFlag(7);
                    Game.setCameraMode(7, 0, 1, 1);
                }
                if (i == 1) {
                    if (!self.tryFlipDirection() && !self.enterAirState()) {
                        if (self.hasFlag(10)) {
                            self.velocityY = 0;
                            self.clearFlag(11);
                        }
                        if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(9) && self.facing == 0
                                || MathUtil.isKeyDown(7) && self.facing == 1
                                || self.facing == 1 && (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10))
                                || self.facing == 0 && (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12))) {
                            self.clearFlag(11);
                            if (self.hasFlag(8)) {
                                self.clearFlag(8);
                                self.setFlag(7);
                                self.clearFlag(9);
                                self.requestAction(14);
                                return;
                            }
                            // Climbing up uses `gravity` as the climb speed. Flag 8, when set,
                            // ends the climb at the top through state 14.
                            self.velocityY = gravity;
                            self.sprite.play(21, -1);
                        }
                        if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                            self.velocityY = gripVelocity;
                            if (self.hasFlag(11)) {
                                self.sprite.play(20, -1);
                                self.velocityY = climbVelocity;
                            } else {
                                self.sprite.play(22, -1);
                            }
                            if (self.hasFlag(10)) {
                                self.velocityY = 0;
                            }
                            // Reaching ground (flag 1) while climbing down turns around and steps
                            // 1 whole unit (256) away from the ladder before standing.
                            if (self.hasFlag(1)) {
                                self.facing = self.facing + 1 & 1;
                                if (self.facing == 1) {
                                    self.sprite.setMirror(2);
                                    self.posX -= 256;
                                } else {
                                    self.sprite.setMirror(0);
                                    self.posX += 256;
                                }
                                self.clearFlag(9);
                                self.requestAction(0);
                                return;
                            }
                            if (self.hasFlag(10)) {
                                self.velocityY = 0;
                                self.sprite.play(28, -1);
                                self.posX += (self.facing == 1 ? 1 : -1) * 3584;
                                self.prevX = self.posX;
                                self.clearFlag(9);
                                self.requestAction(10);
                                return;
                            }
                        }
                        // No climb key is held, so the actor returns to the ladder idle state 12.
                        if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(14) && !MathUtil.isKeyDown(8)
                                && (!MathUtil.isKeyDown(9) && self.facing == 0 || !MathUtil.isKeyDown(7) && self.facing == 1)
                                && (self.facing != 1 || !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10))
                                && (self.facing != 0 || !MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12))) {
                            self.requestAction(12);
                        }
                    }
                }
                return;
            }
            case 14: {
                Actor self = this;
                if (i == 0) {
                    if (self.pendingState != 35) {
                        Game.setCameraMode(0, 0, 1, 1);
                    }
                    self.sprite.play(24, 1);
                    self.velocityY = 0;
                    self.velocityX = 0;
                    self.clearFlag(8);
                    self.setFlag(1);
                }
                if (i == 1) {
                    self.setFlag(1);
                    if (self.sprite.isFinished()) {
                        switch (self.sprite.animation) {
                            case 24:
                                // The climb-over moves 28 whole units (7168) forward and 69
                                // (17664) up at once, then syncs `prevX`/`prevY` so the jump is
                                // not treated as movement.
                                self.posX += (self.facing == 1 ? -1 : 1) * 7168;
                                self.posY -= 17664;
                                self.prevX = self.posX;
                                self.prevY = self.posY;
                                self.sprite.play(25, 1);
                                break;
                            case 25:
                                self.requestAction(0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (i == 3) {
                    self.clearFlag(8);
                }
                return;
            }
            case 15: {
                Actor self = this;
                if (i == 0) {
                    self.mark2 = -1;
                    self.clampToBounds();
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.sprite.play(32, -1);
                    self.clearFlag(11);
                }
                if (i == 1) {
                    if (MathUtil.isKeyDown(9) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(15) || MathUtil.isKeyDown(13)
                            || MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(3)
                            || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)
                            || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                        if (findBufferedKey(2) != -1 || findBufferedKey(14) != -1) {
                            self.setFlag(11);
                        }
                        // Shift binds looser than addition, so this is `(SCORE + 34) << 8`. It
                        // allows a side jump within 34 whole units of the left edge, and `SCORE`
                        // is used here as the left bound.
                        if (self.posX <= SCORE + 14 + 20 << 8 && MathUtil.isKeyPressed(7)) {
                            self.velocityX = -1;
                            bombs = 7;
                            self.requestAction(7);
                            return;
                        }
                        // Likewise `(boundsRight - 34) << 8`, which gives the right-edge zone for
                        // a side jump.
                        if (self.posX >= boundsRight - 14 - 20 << 8 && MathUtil.isKeyPressed(9)) {
                            self.velocityX = 1;
                            bombs = 9;
                            self.requestAction(7);
                            return;
                        }
                        bombs = MathUtil.getHeldKey();
                        self.requestAction(16);
                        return;
                    }
                    if (!self.hasFlag(12) || self.hasFlag(1)) {
                        self.requestAction(0);
                    }
                }
                return;
            }
            case 16: {
                Actor self = this;
                if (i == 0) {
                    self.sprite.play(34, -1);
                    self.clampToBounds();
                }
                if (i == 1) {
                    self.clampToBounds();
                    self.velocityX = 0;
                    self.velocityY = 0;
                    if (MathUtil.isKeyDown(9)) {
                        // Keys 9, 7, 15 and 13 set both axes as diagonals; the separate horizontal
                        // and vertical checks after them can override each axis.
                        self.velocityX = 1;
                        self.velocityY = -1;
                    } else if (MathUtil.isKeyDown(7)) {
                        self.velocityX = -1;
                        self.velocityY = -1;
                    } else if (MathUtil.isKeyDown(15)) {
                        self.velocityX = 1;
                        self.velocityY = 1;
                    } else if (MathUtil.isKeyDown(13)) {
                        self.velocityX = -1;
                        self.velocityY = 1;
                    }
                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                        if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) {
                            self.velocityX = -1;
                        }
                    } else {
                        self.velocityX = 1;
                    }
                    if (!MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(8)) {
                        if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                            self.velocityY = 1;
                        }
                    } else {
                        self.velocityY = -1;
                    }
                    if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(14)) {
                        self.clearFlag(11);
                    }
                    if (self.hasFlag(11)) {
                        // Flag 11 (down buffered) sets `velocityY` to 4 rather than a unit sign,
                        // so the multiply below moves downward four times faster.
                        self.velocityY = 4;
                    }
                    if (self.velocityX == 0 && self.velocityY == 0) {
                        self.requestAction(15);
                        return;
                    }
                    if (self.posX <= SCORE + 14 + 20 << 8 && MathUtil.isKeyPressed(7)) {
                        self.velocityX = -1;
                        bombs = 7;
                        self.requestAction(7);
                        return;
                    }
                    if (self.posX >= boundsRight - 14 - 20 << 8 && MathUtil.isKeyPressed(9)) {
                        self.velocityX = 1;
                        bombs = 9;
                        self.requestAction(7);
                        return;
                    }
                    // The unit direction is zeroed at 14 whole units from either side bound, and
                    // at 69 below the top (`LIVES`).
                    if (self.posX <= SCORE + 14 << 8 && self.velocityX == -1) {
                        self.velocityX = 0;
                    }
                    if (self.posX >= boundsRight - 14 << 8 && self.velocityX == 1) {
                        self.velocityX = 0;
                    }
                    if (self.posY <= LIVES + 69 << 8 && self.velocityY == -1) {
                        self.velocityY = 0;
                    }
                    // Diagonal movement uses `accelX`/`accelY` and straight movement uses
                    // `frictionX`/`brakeRate` as the speed per axis, turning the unit direction
                    // into a fixed-point velocity.
                    if (self.velocityX != 0 && self.velocityY != 0) {
                        self.velocityY *= accelY;
                        self.velocityX *= accelX;
                    } else {
                        self.velocityY *= brakeRate;
                        self.velocityX *= frictionX;
                    }
                    if (self.hasFlag(11)) {
                        self.sprite.play(33, 1);
                    }
                    if (!self.hasFlag(12) || self.hasFlag(1)) {
                        self.requestAction(0);
                    }
                }
                return;
            }
            case 17: {
                Actor self = this;
                if (i == 0) {
                    if (self.sprite.animation != 43 && self.sprite.animation != 42) {
                        self.sprite.play(43, 1);
                        if (self.pendingState == 22) {
                            // Arriving from state 22 jumps the crouch-down animation to its last
                            // frame, skipping the transition.
                            self.sprite.setFrame(self.sprite.frameCount() - 1);
                        }
                    }
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.clearFlag(7);
                    self.setFlag(1);
                    idleCounter = 0;
                }
                if (i == 1) {
                    if (!Game.cameraFixed) {
                        if (self.facing == 0) {
                            Game.setCameraMode(6, 0, 7, 5);
                        } else {
                            Game.setCameraMode(0, 0, 8, 5);
                        }
                    }
                    if (self.sprite.animation == 42 && self.sprite.isFinished()) {
                        self.sprite.play(43, 1);
                    }
                    int hatchX;
                    if ((hatchX = Game.findHatch(self)) != -1) {
                        if (self.facing == 1) {
                            hatchX -= 16;
                        } else {
                            hatchX += 16;
                        }
                        // Snaps to the next 16-unit row below the feet: y = 37 gives (37 + 16) /
                        // 16 = 3, then 3 << 4 = 48.
                        int hatchY = (MathUtil.fromFixed(self.posY) + 16) / 16 << 4;
                        self.prevX = self.posX = hatchX << 8;
                        self.prevY = self.posY = hatchY << 8;
                        self.requestAction(35);
                        return;
                    }
                    if (Game.isFalling(self)) {
                        self.sprite.play(28, -1);
                        self.clearFlag(1);
                        self.requestAction(10);
                        return;
                    }
                    // Tile value 25 one row (16 units) above `cellX` keeps the actor crouched even
                    // after down is released.
                    if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(14)
                            && Game.tiles[Game.tileIndex(self.boundLeft + self.boundRight >> 1, self.cellX - 16)] != 25) {
                        self.requestAction(0);
                        return;
                    }
                    if (MathUtil.isKeyDown(13) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(3)) {
                        self.facing = 1;
                        self.sprite.setMirror(2);
                        self.requestAction(22);
                        return;
                    }
                    if (MathUtil.isKeyDown(15) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(4)) {
                        self.facing = 0;
                        self.sprite.setMirror(0);
                        self.requestAction(22);
                    }
                }
                return;
            }
            case 18: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(5, 0, 2, 2);
                    self.clearFlag(7);
                    self.setFlag(1);
                    self.speed = BASE_SPEED;
                    // `waitTimer` starts at 1000 unless a slide continues from state 7 with more
                    // than that already built up.
                    if (waitTimer < 1000 || self.pendingState != 7) {
                        waitTimer = 1000;
                    }
                    self.facing = Game.slopeFacesLeft(self) ? 1 : 0;
                    self.updateSpriteFacing();
                    self.computeVelocity();
                    self.sprite.play(44, -1);
                }
                if (i == 1) {
                    if (Game.isFalling(self)) {
                        self.sprite.play(28, -1);
                        self.clearFlag(1);
                        self.requestAction(10);
                    } else if (!Game.isOnSlope(self)) {
                        self.requestAction(0);
                    } else {
                        bombs = MathUtil.getHeldKey();
                        if (!MathUtil.isKeyPressed(1) && !MathUtil.isKeyPressed(8)
                                && (!MathUtil.isKeyPressed(9) || self.facing != 0)
                                && (!MathUtil.isKeyPressed(7) || self.facing != 1)) {
                            // Speed builds at `narrowLimit` per second up to `maxSprint`.
                            // `waitTimer` keeps counting, held between 1000 and `soundDelay`.
                            self.speed += narrowLimit * MathUtil.frameTime / 1000;
                            if (self.speed > maxSprint) {
                                self.speed = maxSprint;
                            }
                            waitTimer = Game.clamp(waitTimer += MathUtil.frameTime, 1000, soundDelay);
                            if (!MathUtil.isKeyDown(14) && !MathUtil.isKeyDown(2)) {
                                self.sprite.play(44, -1);
                            } else {
                                self.sprite.play(45, -1);
                            }
                        } else {
                            self.clearFlag(9);
                            self.requestAction(7);
                        }
                    }
                }
                if (i == 3 && self.phase != 0) {
                    self.clearFlag(1);
                }
                return;
            }
            case 19: {
                Actor self = this;
                if (i == 0) {
                    Game.scriptedEvent = -1;
                    lastPickup = -1;
                    // `blockIndex` indexes `Game.bodyData`; offsets 4 and 5 hold the position, 8
                    // and 9 the velocity. The value at the index is the body's entry in
                    // `objectDefs`.
                    int body = Game.bodyData[self.blockIndex];
                    short kind;
                    if ((kind = Game.objectDefs[body + 3]) == 13) {
                        Game.setCameraMode(9, 0, 2, 1);
                    } else {
                        Game.setCameraMode(3, 0, 1, 1);
                    }
                    self.setFlag(7);
                    self.clearFlag(1);
                    self.sprite.play(37, 1);
                    short shape = Game.objectDefs[body];
                    short shapeX = Game.shapeOffsets[shape];
                    int gripX = shapeX << 8;
                    int gripY = Game.shapeOffsets[shape + 1] << 8;
                    // The actor's horizontal velocity is clamped to plus or minus `SIDE_STEP`
                    // before it is passed to the body, together with half the vertical velocity.
                    if (SIDE_STEP < self.velocityX) {
                        self.velocityX = SIDE_STEP;
                    }
                    if (-SIDE_STEP > self.velocityX) {
                        self.velocityX = -SIDE_STEP;
                    }
                    Game.bodyData[self.blockIndex + 8] += self.velocityX;
                    Game.bodyData[self.blockIndex + 9] += self.velocityY >> 1;
                    self.velocityX = 0;
                    self.velocityY = 0;
                    lastSide = self.facing;
                    self.posX = Game.bodyData[self.blockIndex + 4] + gripX;
                    self.posY = Game.bodyData[self.blockIndex + 5] + gripY;
                    if (kind == 0 || kind == 4) {
                        self.setFlag(23);
                    }
                    // The kick only applies when grabbing from a jump or fall through state 20
                    // with a rope anchor. Its direction depends on the hand's angle around the
                    // pivot, and angles outside the allowed window skip the rest of entry,
                    // including the kind 13 setup.
                    if (self.pendingState == 20 && (savedState == 7 || savedState == 9 || savedState == 10) && grabIndex != -1) {
                        int push = kickBoost;
                        short pivotX = Game.anchorData[grabIndex + 3];
                        short pivotY = Game.anchorData[grabIndex + 4];
                        int angle = MathUtil.fromFixed(Game.atan2(MathUtil.fromFixed(self.posX) - pivotX,
                                MathUtil.fromFixed(self.posY) - pivotY));
                        if (lastSide == 1) {
                            if (angle < 32 || angle > 128) {
                                return;
                            }
                            push = -push;
                        } else if (angle > 96) {
                            return;
                        }
                        Game.bodyData[self.blockIndex + 8] += push;
                        self.followBody();
                    }
                    // For kind 13, facing comes from the x order of the start and end bodies, and
                    // `fallDist` is clamped into the `scaleMin`..`MAX_RAMP` range.
                    if (kind == 13) {
                        short endBody = Game.objectDefs[body + 11];
                        short startBody = Game.objectDefs[body + 10];
                        if (Game.bodyData[startBody + 4] < Game.bodyData[endBody + 4]) {
                            self.facing = 0;
                        } else {
                            self.facing = 1;
                        }
                        self.updateSpriteFacing();
                        self.fallDist = Game.clamp(self.velocityX, scaleMin, MAX_RAMP);
                    }
                }
                if (i == 1) {
                    self.followBody();
                }
                // With no anchor or no body there is nothing to draw.
                if (i == 2 && (grabIndex == -1 || self.blockIndex == -1)) {
                    return;
                }
                if (i == 3) {
                    self.clearFlag(23);
                    // A rope grab always ends here: the rope body is released, the handle cleared
                    // and the actor dropped 69 whole units.
                    if (grabIndex != -1) {
                        grabIndex = -1;
                        Game.releaseBody(Game.bodyData[self.blockIndex]);
                        self.blockIndex = -1;
                        self.posY += 17664;
                        return;
                    }
                    if (self.phase != 0 || self.isSpecialKind()) {
                        Game.detachBody(self.blockIndex);
                        if (self.phase != 7 && self.phase != 10 && self.phase != 12 && (self.phase != 0 || !self.isSpecialKind())) {
                            self.blockIndex = -1;
                        } else {
                            // Leaving for states 7, 10 or 12 remembers the body in `mark2`; those
                            // states except 12 reset it to -1 on entry.
                            self.mark2 = Game.bodyData[self.blockIndex];
                            self.blockIndex = -1;
                            if (self.phase != 0 || !self.isSpecialKind()) {
                                self.posY += 17664;
                                self.prevY += 17664;
                                return;
                            }
                        }
                    }
                }
                return;
            }
            case 20: {
                Actor self = this;
                if (i == 0) {
                    self.progress = 0;
                    if (self.pendingState != 5) {
                        self.speed = 0;
                    }
                    // An anchor found while leaving a ladder (states 12 or 13) is dropped when it
                    // is 240 units or more away.
                    if ((grabIndex = Game.findAnchor(MathUtil.fromFixed(self.posX), MathUtil.fromFixed(self.posY))) != -1
                            && (self.pendingState == 12 || self.pendingState == 13)
                            && Game.distance(Game.anchorData[grabIndex + 3] - MathUtil.fromFixed(self.posX),
                                    Game.anchorData[grabIndex + 4] - MathUtil.fromFixed(self.posY)) >= 240) {
                        grabIndex = -1;
                    }
                    if (grabIndex != -1) {
                        if (Game.anchorData[grabIndex + 3] < MathUtil.fromFixed(self.posX)) {
                            self.facing = 1;
                            self.sprite.setMirror(2);
                        } else if (Game.anchorData[grabIndex + 3] > MathUtil.fromFixed(self.posX)) {
                            self.facing = 0;
                            self.sprite.setMirror(0);
                        }
                    }
                    // The current animation and frame are saved so that state 21 can restore them
                    // when the hand returns.
                    savedAnim = self.sprite.animation;
                    savedFrame = self.sprite.frame;
                    int swingAnim = 66;
                    if (self.pendingState != 7 && self.pendingState != 9 && self.pendingState != 10) {
                        if (savedState == 12) {
                            swingAnim = 68;
                        }
                        self.setFlag(1);
                    } else {
                        swingAnim = 70;
                    }
                    self.sprite.play(swingAnim, 1);
                }
                if (i == 1) {
                    if (driftDistance > 0) {
                        Game.setFallEffect(1, 2);
                    }
                    if (savedState != 12) {
                        // The reach animation switches between the ground variant (66) and the air
                        // variant (70) as the actor starts or stops falling. `savedState` is
                        // rewritten so the return goes to the matching state.
                        boolean falling = Game.isFalling(self);
                        if (self.sprite.animation != 70 && falling) {
                            self.clearFlag(1);
                            self.clearFlag(7);
                            self.setFlag(0);
                            self.sprite.play(70, 1);
                            // The new animation is advanced by one frame time so that it starts in
                            // step with the old one.
                            self.sprite.advance(MathUtil.frameTime);
                            savedState = 10;
                            savedAnim = 28;
                            savedFrame = 0;
                        } else if (self.sprite.animation == 70 && !falling) {
                            self.setFlag(1);
                            self.clearFlag(0);
                            self.sprite.play(66, 1);
                            self.sprite.advance(MathUtil.frameTime);
                            savedState = 0;
                        }
                    }
                    int[] hand;
                    if ((hand = Game.getHandPoint(self.sprite, MathUtil.fromFixed(self.posX), MathUtil.fromFixed(self.posY))) != null) {
                        int handX = hand[0];
                        int handY = hand[1];
                        int goalX;
                        int goalY;
                        int swingSpeed;
                        if (grabIndex == -1) {
                            if (self.facing == 1 && savedState != 12 || self.facing == 0 && savedState == 12) {
                                // With no anchor, the hand reaches 180 units along a fixed angle
                                // of 32 upward, mirrored by facing (and flipped again when coming
                                // from a ladder).
                                goalX = handX - MathUtil.fromFixed(MathUtil.cos(32) * 180);
                                goalY = handY - MathUtil.fromFixed(MathUtil.cos(MathUtil.rightAngle - 32) * 180);
                            } else {
                                goalX = handX + MathUtil.fromFixed(MathUtil.cos(32) * 180);
                                goalY = handY - MathUtil.fromFixed(MathUtil.cos(MathUtil.rightAngle - 32) * 180);
                            }
                            swingSpeed = cellSpanMin;
                        } else {
                            goalX = Game.anchorData[grabIndex + 3];
                            goalY = Game.anchorData[grabIndex + 4];
                            swingSpeed = cellSpan;
                        }
                        int reach = Game.distance(goalX - handX, goalY - handY);
                        int step = swingSpeed * MathUtil.frameTime / 1000;
                        // `progress` is a fraction where `256 << 8` is the full reach.
                        // `fromFixed(progress)` gives the 0..256 scale that `scaleVector` uses.
                        self.progress = self.progress + (step << 8) / reach;
                        if (self.progress < 256 << 8) {
                            Game.scaleVector(goalX - handX, goalY - handY, MathUtil.fromFixed(self.progress));
                            self.targetX = handX + Game.vectorX;
                            self.targetY = handY + Game.vectorY;
                            self.moving = true;
                        } else {
                            self.progress = 256 << 8;
                            lastOffsetX = handX - goalX;
                            lastOffsetY = handY - goalY;
                            self.targetX = goalX;
                            self.targetY = goalY;
                            self.moving = true;
                            if (grabIndex == -1) {
                                if (self.sprite.isFinished()) {
                                    self.requestAction(21);
                                    self.applyPendingState();
                                    applyMode(self);
                                }
                            } else {
                                self.clearFlag(7);
                                self.clearFlag(1);
                                self.clearFlag(9);
                                self.clearFlag(11);
                                // The rope is only created after the animation ends and only when
                                // the reach is at least the anchor's minimum length stored at
                                // offset 5. Its links are a sixth of the reach.
                                if (self.sprite.isFinished() && reach >= Game.anchorData[grabIndex + 5]) {
                                    int rope = Game.createRope(4, goalX, goalY, 7, reach / 6);
                                    short shape = Game.objectDefs[rope];
                                    short shapeX = Game.shapeOffsets[shape];
                                    short shapeY = Game.shapeOffsets[shape + 1];
                                    int link = Game.objectDefs[rope + 10];
                                    short lastLink = Game.objectDefs[rope + 11];
                                    int scale = 0;
                                    int dx = handX - goalX;
                                    int dy = handY - goalY;
                                    // lay the rope links out along the line from the anchor to the hand
                                    for (; link != lastLink; link = Game.bodyData[link + 2]) {
                                        Game.scaleVector(dx, dy, scale);
                                        // Each link is placed a further 36/256 of the way from the
                                        // anchor to the hand; the final link is then pinned to the
                                        // hand itself.
                                        scale += 36;
                                        int linkX = goalX + Game.vectorX - shapeX;
                                        int fixedX = linkX << 8;
                                        int linkY = goalY + Game.vectorY - shapeY;
                                        int fixedY = linkY << 8;
                                        // Current position (offsets 4 and 5) and previous position
                                        // (6 and 7) are set to the same value so the links start
                                        // at rest.
                                        Game.bodyData[link + 6] = fixedX;
                                        Game.bodyData[link + 7] = fixedY;
                                        Game.bodyData[link + 4] = fixedX;
                                        Game.bodyData[link + 5] = fixedY;
                                    }
                                    int endX = handX - shapeX << 8;
                                    int endY = handY - shapeY << 8;
                                    Game.bodyData[link + 6] = endX;
                                    Game.bodyData[link + 7] = endY;
                                    Game.bodyData[link + 4] = endX;
                                    Game.bodyData[link + 5] = endY;
                                    self.blockIndex = Game.attachBody(rope, lastLink, Game.bodyData[lastLink + 4],
                                            Game.bodyData[lastLink + 5], 2);
                                    self.requestAction(19);
                                    self.applyPendingState();
                                    applyMode(self);
                                }
                            }
                        }
                    }
                }
                if (i == 2) {
                    self.drawPath();
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                    // `moving` stays set when going into the return state 21, so the hand path
                    // keeps being drawn.
                    if (self.phase != 21) {
                        self.moving = false;
                    }
                }
                return;
            }
            case 21: {
                Actor self = this;
                if (i == 1) {
                    if (driftDistance > 0) {
                        Game.setFallEffect(1, 2);
                    }
                    if (savedState != 12) {
                        boolean falling = Game.isFalling(self);
                        // A fall during the return switches to the air variant, except when the
                        // saved state is a jump (7).
                        if (self.sprite.animation != 71 && falling && savedState != 7) {
                            self.clearFlag(1);
                            self.clearFlag(7);
                            self.setFlag(0);
                            self.sprite.play(71, 1);
                            self.sprite.advance(MathUtil.frameTime);
                            savedState = 10;
                            savedAnim = 28;
                            savedFrame = 0;
                        } else if (self.sprite.animation == 71 && !falling) {
                            self.setFlag(1);
                            self.clearFlag(0);
                            self.sprite.play(67, 1);
                            self.sprite.advance(MathUtil.frameTime);
                            savedState = 0;
                        }
                    }
                    if (self.sprite.animation != 67 && self.sprite.animation != 71 && self.sprite.animation != 69) {
                        int returnAnim = 67;
                        if (savedState != 7 && savedState != 9 && savedState != 10) {
                            if (savedState == 12 || savedState == 13) {
                                returnAnim = 69;
                            }
                        } else {
                            returnAnim = 71;
                        }
                        self.sprite.play(returnAnim, 1);
                    }
                    int reach = Game.distance(lastOffsetX, lastOffsetY);
                    // Retracts at `cellSpanMax` per second relative to the last reach. Once
                    // `progress` drops below 1, the saved state is restored.
                    self.progress -= (cellSpanMax * MathUtil.frameTime / 1000 << 8) / reach;
                    if (self.progress < 1) {
                        // A rope-less grab started in the air puts back the exact animation and
                        // frame that were interrupted.
                        if (grabIndex == -1 && (savedState == 7 || savedState == 9 || savedState == 10)) {
                            self.sprite.play(savedAnim, 1);
                            self.sprite.setFrame(savedFrame);
                        }
                        grabIndex = -1;
                        // When a rope grab has already requested state 19, that request is not
                        // overwritten.
                        if (self.pendingState != 19) {
                            self.requestAction(savedState);
                            self.applyPendingState();
                            applyMode(self);
                        }
                    } else {
                        Game.scaleVector(lastOffsetX, lastOffsetY, MathUtil.fromFixed(self.progress));
                        int[] hand;
                        if ((hand = Game.getHandPoint(self.sprite, MathUtil.fromFixed(self.posX), MathUtil.fromFixed(self.posY))) != null) {
                            self.targetX = hand[0] - Game.vectorX;
                            self.targetY = hand[1] - Game.vectorY;
                            self.moving = true;
                        }
                    }
                }
                if (i == 2) {
                    self.drawPath();
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                    self.moving = false;
                    grabIndex = -1;
                }
                return;
            }
            case 22: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(0, 0, 2, 1);
                    self.sprite.play(49, 1);
                    self.updateSpriteFacing();
                    self.computeVelocity();
                }
                if (i == 1) {
                    // `maxFall` is used as this state's speed every update.
                    self.speed = maxFall;
                    if (Game.isFalling(self)) {
                        self.sprite.play(28, -1);
                        self.clearFlag(1);
                        self.requestAction(10);
                        return;
                    }
                    // Tile value 25 above either side bound keeps the actor low even with no down
                    // key held.
                    if (MathUtil.isKeyDown(14) || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(13) || MathUtil.isKeyDown(15)
                            || Game.tiles[Game.tileIndex(self.boundLeft, self.cellX - 16)] == 25
                            || Game.tiles[Game.tileIndex(self.boundRight, self.cellX - 16)] == 25) {
                        if (!MathUtil.isKeyDown(10) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(13)
                                && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(15)) {
                            if (MathUtil.isKeyDown(14)) {
                                bombs = 14;
                            } else if (MathUtil.isKeyDown(2)) {
                                bombs = 2;
                            }
                            self.requestAction(17);
                            return;
                        }
                        if (!MathUtil.isKeyDown(10) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(13)) {
                            if (MathUtil.isKeyDown(12) || MathUtil.isKeyDown(4) || MathUtil.isKeyDown(15)) {
                                self.facing = 0;
                                self.sprite.setMirror(0);
                                // `fallDist` and `brakeFlag` are the step values for this state;
                                // moving left negates both.
                                self.velocityX = self.fallDist;
                                self.velocityY = self.brakeFlag;
                            }
                        } else {
                            self.facing = 1;
                            self.sprite.setMirror(2);
                            self.velocityX = -self.fallDist;
                            self.velocityY = -self.brakeFlag;
                        }
                        self.sprite.play(49, 1);
                        return;
                    }
                    self.requestAction(0);
                }
                return;
            }
            case 23: {
                Actor self = this;
                if (i == 0) {
                    mode = 4;
                    self.sprite.play(58, 1);
                    self.stopMove();
                }
                if (i == 1) {
                    if (self.sprite.frame + 1 < self.sprite.frameCount()) {
                        computeFacing(self, self.sprite.frame + 1, self.sprite.animation);
                        // `computeFacing` fills `bounds` for the next frame, and a positive value
                        // at index 2 or 3 makes the attack lunge forward at `chargeRate`.
                        if (bounds[2] > 0 || bounds[3] > 0) {
                            Game.setCameraMode(0, 0, 2, 1);
                            self.speed = chargeRate;
                            self.velocityX = 1;
                        }
                    } else {
                        Game.setCameraMode(0, 0, 0, 1);
                        self.speed = 0;
                    }
                    if (Game.isMovementLocked()) {
                        self.speed = 0;
                        self.velocityX = 0;
                    }
                    if (self.sprite.isFinished()) {
                        self.requestAction(0);
                    }
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                    self.velocityX = 1;
                }
                return;
            }
            case 24: {
                Actor self = this;
                if (i == 0) {
                    mode = 2;
                    self.sprite.play(55, 1);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.setFlag(1);
                }
                if (i == 1) {
                    int targetCount = self.findNearestTarget();
                    int aimX;
                    // With auto-aim and no valid target, the shot aims halfway from the actor
                    // toward the edge of the screen it faces. Otherwise it aims at the centre of
                    // `current`'s bounds, turning the actor to face it.
                    if (Game.autoAim && (current == null || targetCount == 0 || current.state2 == 26 && current.blocked)) {
                        if (self.facing == 0) {
                            aimX = self.posX + ((Animator.viewports[0][12] + MathUtil.screenWidth << 8) - self.posX) / 2;
                        } else {
                            aimX = self.posX - (self.posX - (Animator.viewports[0][12] << 8)) / 2;
                        }
                    } else {
                        aimX = current.boundLeft + (current.boundRight - current.boundLeft) / 2 << 8;
                        if (aimX > self.posX && self.facing == 1) {
                            self.toggleFacing();
                        } else if (aimX < self.posX && self.facing == 0) {
                            self.toggleFacing();
                        }
                    }
                    if (current != null && current.state2 == 26) {
                        focusX = current.posX;
                        int midY = (current.cellX + current.cellY) / 2;
                        focusY = midY << 8;
                    }
                    // The projectile is spawned only on frame 0, at the sprite hotspot, 20 whole
                    // units (5120) above the midpoint of `cellY` and `cellX`.
                    if (self.sprite.frame == 0) {
                        int frameIdx = self.sprite2.frameIndex(self.sprite.animation, self.sprite.frame);
                        int[] hotspot;
                        if ((hotspot = self.sprite2.getHotspot(frameIdx)) != null) {
                            int startPosX = self.posX;
                            int offset = hotspot[0] + self.sprite2.offsetX(self.sprite.animation, self.sprite.frame);
                            int muzzleX = startPosX + (offset << 8);
                            int muzzleY = (self.cellY + self.cellX >> 1 << 8) - 5120;
                            int angle = MathUtil.fromFixed(Game.atan2(aimX - muzzleX, 0));
                            Game.spawnProjectile(self.sprite2, 1, 101, muzzleX, muzzleY, speedTable[2] * MathUtil.cos(angle),
                                    speedTable[2] * MathUtil.cos(MathUtil.rightAngle - angle), lookupAngle(mode, 0));
                        }
                    }
                    if (self.sprite.isFinished()) {
                        self.requestAction(0);
                    }
                }
                return;
            }
            case 30: {
                Actor self = this;
                if (i == 0) {
                    animStep = 0;
                    Game.setCameraMode(0, 0, 2, 1);
                    self.stopMove();
                    // `comboSequence` holds up to three animations, and -1 ends the combo early.
                    self.sprite.play(comboSequence[animStep], 1);
                    hasFlagSet = false;
                    self.setFlag(1);
                }
                if (i == 1) {
                    if (self.sprite.animation == 0 + mode || self.sprite.animation == 116) {
                        self.sprite.play(comboSequence[animStep], 1);
                    }
                    if (animStep == 0) {
                        if (self.sprite.frame + 1 < self.sprite.frameCount()) {
                            computeFacing(self, self.sprite.frame + 1, self.sprite.animation);
                            if (bounds[2] > 0 || bounds[3] > 0) {
                                self.speed = chargeRate;
                                self.velocityX = 1;
                                if (self.hasFlag(14) || Game.scriptedEvent != -1) {
                                    self.velocityX = 0;
                                }
                                Game.setCameraMode(0, 0, 2, 1);
                            }
                        } else {
                            Game.setCameraMode(0, 0, 0, 1);
                            self.speed = 0;
                        }
                    }
                    if (Game.isMovementLocked()) {
                        self.speed = 0;
                        self.velocityX = 0;
                    }
                    // A press of 11 or 5 in the second half of the current animation queues the
                    // next combo step. Without one, the combo ends when the animation finishes.
                    if (self.sprite.frame >= self.sprite.frameCount() / 2
                            && (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5))) {
                        hasFlagSet = true;
                    }
                    if (self.sprite.isFinished()) {
                        if (hasFlagSet) {
                            self.speed = 0;
                            if (++animStep >= 3) {
                                self.requestAction(0);
                            } else {
                                byte next;
                                if ((next = comboSequence[animStep]) != -1) {
                                    self.sprite.play(next, 1);
                                } else {
                                    self.requestAction(0);
                                }
                                hasFlagSet = false;
                            }
                        } else {
                            self.requestAction(0);
                            hasFlagSet = false;
                        }
                    }
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                    self.velocityX = 1;
                    animStep = 0;
                }
                return;
            }
            case 33: {
                Actor self = this;
                if (i == 0) {
                    self.stopMove();
                    self.sprite.play(61 + mode, 1);
                }
                if (i == 1) {
                    if (self.sprite.isFinished()) {
                        self.toggleFacing();
                        self.requestAction(0);
                    }
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 34: {
                Actor self = this;
                if (i == 0) {
                    Game.respawnCount++;
                    // Respawn places the actor at the saved point (`originX`, `LEVEL_INDEX`) with
                    // the saved facing. Setting `prev*` to the same point keeps the teleport from
                    // counting as movement.
                    self.posX = self.prevX = originX;
                    self.posY = self.prevY = LEVEL_INDEX;
                    self.facing = flagState;
                    if (self.facing == 0) {
                        self.sprite.setMirror(0);
                    } else {
                        self.sprite.setMirror(2);
                    }
                    setBounds(self);
                    Game.setCameraMode(0, 0, 1, 1);
                    Game.transitionActive = false;
                    Game.scriptedEvent = -1;
                    self.stopMove();
                    driftDistance = 0;
                    cooldown = 0;
                    self.clearFlag(8);
                    self.clearFlag(9);
                    self.clearFlag(10);
                    self.clearFlag(11);
                    self.clearFlag(12);
                    self.clearFlag(13);
                    updateSpeedScale();
                    self.sprite.play(0 + mode, -1);
                    Game.onRespawn();
                }
                if (i == 1) {
                    self.requestAction(0);
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 35: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(0, 0, 0, 0);
                    self.sprite.play(26, 1);
                    self.clearFlag(0);
                    self.clearFlag(1);
                    self.stopMove();
                    // `params[0]` is a millisecond countdown; when it runs out the camera goes
                    // back to its normal mode.
                    self.params[0] = 800;
                    if (self.facing == 1) {
                        self.posX += 4096;
                        Game.alignRight(self);
                    } else {
                        self.posX -= 4096;
                        Game.alignLeft(self);
                    }
                    self.prevX = self.posX;
                }
                if (i == 1) {
                    if (self.sprite.animation == 26) {
                        if (self.sprite.isFinished()) {
                            self.toggleFacing();
                            self.sprite.play(27, -1);
                            // After the turn animation the actor is moved 69 whole units down onto
                            // the ladder. If a ladder is below, it switches to climbing.
                            self.posY += 17664;
                            self.prevY = self.posY;
                            setBounds(self);
                            if (Game.isLadderBelow(self)) {
                                self.requestAction(12);
                            }
                        }
                    } else if (self.sprite.animation == 27) {
                        if (!MathUtil.isKeyPressed(1) && !MathUtil.isKeyPressed(8)) {
                            if (!MathUtil.isKeyPressed(2) && !MathUtil.isKeyPressed(14)) {
                                self.tryFlipDirection();
                            } else {
                                self.velocityY = 0;
                                self.sprite.play(28, -1);
                                self.posX += (self.facing == 1 ? 1 : -1) * 3584;
                                self.prevX = self.posX;
                                self.clearFlag(9);
                                self.requestAction(10);
                            }
                        } else {
                            self.clearFlag(8);
                            self.setFlag(7);
                            self.clearFlag(9);
                            self.requestAction(14);
                        }
                    }
                    self.params[0] -= MathUtil.frameTime;
                    if (self.params[0] < 0) {
                        self.params[0] = 0;
                        Game.setCameraMode(0, 0, 0, 1);
                    }
                }
                if (i == 3) {
                    self.setFlag(0);
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 36: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(0, 0, 4, 1);
                    self.stopMove();
                    self.sprite.play(46, -1);
                    if (self.hasFlag(17)) {
                        self.facing = 0;
                        self.sprite.setMirror(0);
                    } else if (self.hasFlag(16)) {
                        self.facing = 1;
                        self.sprite.setMirror(2);
                    }
                    // Facing is flipped for the push-back and flipped again on leave, so the actor
                    // ends up facing the way flags 16 or 17 set.
                    self.facing ^= 1;
                    self.startMove(LEVEL_COUNT);
                    self.setFlag(1);
                    self.clearFlag(7);
                    self.clearFlag(16);
                    self.clearFlag(17);
                }
                if (i == 1) {
                    if (Game.isFalling(self)) {
                        self.clearFlag(1);
                    }
                    self.speed -= coastDecel * MathUtil.frameTime / 1000;
                    if (self.speed < 0) {
                        self.speed = 0;
                        self.requestAction(0);
                    }
                }
                if (i == 3) {
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.speed = BASE_SPEED;
                    self.facing ^= 1;
                }
                return;
            }
            case 41: {
                Actor self = this;
                if (i == 0) {
                    self.sprite.setMirror(0);
                    // The hang animation depends on which side is open: free on the right, then
                    // free on the left, otherwise the centred one.
                    if (!Game.isSolidAt(self.boundRight + 1, self.cellY)) {
                        self.sprite.play(74, -1);
                        Game.setCameraMode(9, 0, 7, 5);
                    } else if (!Game.isSolidAt(self.boundLeft - 1, self.cellY)) {
                        self.sprite.play(75, -1);
                        Game.setCameraMode(9, 0, 8, 5);
                    } else {
                        Game.setCameraMode(9, 0, 0, 5);
                        self.sprite.play(72, -1);
                    }
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.clearFlag(0);
                    self.clearFlag(1);
                    self.clearFlag(4);
                }
                hang: {
                    if (i == 1) {
                        if (!MathUtil.isKeyPressed(2) && !MathUtil.isKeyPressed(14)) {
                            if (MathUtil.isKeyPressed(1) || MathUtil.isKeyPressed(8)) {
                                if (Game.findClimbTarget(self) != -1) {
                                    self.requestAction(46);
                                    break hang;
                                }
                                if (Game.canClimbUp(self)) {
                                    self.requestAction(43);
                                    break hang;
                                }
                            }
                            if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(3)
                                    && !MathUtil.isKeyDown(10)) {
                                if (MathUtil.isKeyPressed(7) && !Game.isLedgeAt(self.boundLeft - 1, self.cellY)
                                        && !Game.isWallAt(self.boundLeft - 1, self.cellY)) {
                                    self.facing = 1;
                                    self.velocityX = -1;
                                    self.sprite.setMirror(2);
                                    self.sprite.play(80, 1);
                                    self.requestAction(7);
                                } else if (MathUtil.isKeyPressed(9) && !Game.isLedgeAt(self.boundRight + 1, self.cellY)
                                        && !Game.isWallAt(self.boundRight + 1, self.cellY)) {
                                    self.facing = 0;
                                    self.velocityX = 1;
                                    self.sprite.setMirror(0);
                                    self.sprite.play(80, 1);
                                    self.requestAction(7);
                                }
                            } else {
                                self.requestAction(42);
                            }
                        } else {
                            self.sprite.play(28, -1);
                            self.clearFlag(1);
                            // Letting go drops 104 whole units (26624) before falling, with
                            // `prevY` synced.
                            self.posY += 26624;
                            self.prevY = self.posY;
                            self.setFlag(0);
                            self.requestAction(10);
                        }
                    }
                }
                if (i == 3) {
                    if (self.facing == 1) {
                        self.sprite.setMirror(2);
                    } else {
                        self.sprite.setMirror(0);
                    }
                    self.setFlag(4);
                }
                return;
            }
            case 42: {
                Actor self = this;
                if (i == 0) {
                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)) {
                        self.velocityX = 0;
                        return;
                    }
                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                        self.facing = 1;
                        Game.setCameraMode(9, 0, 8, 5);
                        self.velocityX = -lateralPush;
                    } else {
                        self.facing = 0;
                        Game.setCameraMode(9, 0, 7, 5);
                        self.velocityX = lateralPush;
                    }
                    self.sprite.play(73, -1);
                    self.clearFlag(4);
                }
                if (i == 1) {
                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)) {
                        self.velocityX = 0;
                        self.requestAction(41);
                    } else {
                        if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                            self.facing = 1;
                            Game.setCameraMode(9, 0, 8, 5);
                            self.velocityX = -lateralPush;
                        } else {
                            self.facing = 0;
                            Game.setCameraMode(9, 0, 7, 5);
                            self.velocityX = lateralPush;
                        }
                        // Clears held-key state for keys 0 through 12 after each shuffle step,
                        // going by `clearKeys(0, 12)`.
                        MathUtil.clearKeys(0, 12);
                        if (self.velocityX > 0) {
                            // Shuffling stops when neither the cell next to the bound nor the one
                            // 16 units beyond it has a ledge.
                            if (!Game.isLedgeAt(self.boundRight + 1, self.cellY) && !Game.isLedgeAt(self.boundRight + 16, self.cellY)) {
                                self.velocityX = 0;
                            }
                        } else if (!Game.isLedgeAt(self.boundLeft - 1, self.cellY) && !Game.isLedgeAt(self.boundLeft - 16, self.cellY)) {
                            self.velocityX = 0;
                        }
                    }
                }
                if (i == 3) {
                    self.setFlag(4);
                }
                return;
            }
            case 43: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(9, 0, 1, 1);
                    self.sprite.play(79, 1);
                    self.velocityY = 0;
                    self.velocityX = 0;
                    self.clearFlag(4);
                }
                if (i == 1 && self.sprite.isFinished()) {
                    self.requestAction(0);
                }
                if (i == 3) {
                    self.setFlag(0);
                    self.setFlag(1);
                    self.setFlag(4);
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 44: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(9, 0, 1, 1);
                    self.sprite.play(78, 1);
                    self.velocityY = 0;
                    self.velocityX = 0;
                }
                if (i == 1 && self.sprite.isFinished()) {
                    self.requestAction(41);
                }
                if (i == 3) {
                    self.clearFlag(0);
                    self.clearFlag(1);
                }
                return;
            }
            case 46: {
                Actor self = this;
                if (i == 0) {
                    Game.setCameraMode(9, 0, 0, 5);
                    if (self.facing == 1) {
                        self.sprite.setMirror(2);
                    } else {
                        self.sprite.setMirror(0);
                    }
                    self.sprite.play(76, 1);
                    self.velocityY = 0;
                    self.velocityX = 0;
                    self.clearFlag(1);
                    self.clearFlag(4);
                }
                if (i == 1) {
                    if (self.phase != -1) {
                        self.velocityX = 0;
                    } else if (self.sprite.animation == 76 && self.sprite.isFinished()) {
                        self.sprite.play(77, -1);
                        self.velocityY = -hurtHeight;
                    }
                }
                if (i == 3) {
                    self.velocityY = 0;
                    self.setFlag(4);
                }
                return;
            }
            case 47: {
                Actor self = this;
                if (i == 0) {
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.sprite.play(82, 1);
                    self.clearFlag(1);
                    self.clearFlag(0);
                    self.setFlag(7);
                    Game.setCameraMode(0, 0, 1, 5);
                    self.params[1] = 0;
                    Game.addEffect(16, MathUtil.fromFixed(self.posX) - Animator.viewports[0][12] - 20,
                            MathUtil.fromFixed(self.posY) - Animator.viewportTop() - 20);
                }
                if (i == 1) {
                    if (self.blockIndex != -1) {
                        int body = Game.bodyData[self.blockIndex];
                        short shape = Game.objectDefs[body];
                        short shapeX = Game.shapeOffsets[shape];
                        int gripX = shapeX << 8;
                        int gripY = Game.shapeOffsets[shape + 1] << 8;
                        Game.bodyData[self.blockIndex + 8] += self.velocityX;
                        Game.bodyData[self.blockIndex + 9] += self.velocityY;
                        self.velocityX = 0;
                        self.velocityY = 0;
                        lastSide = self.facing;
                        self.posX = Game.bodyData[self.blockIndex + 4] + gripX;
                        self.posY = Game.bodyData[self.blockIndex + 5] + gripY;
                        if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
                            self.params[1]++;
                            // Each press shakes the held body by 4 whole units (1024), alternating
                            // direction on even and odd frames. A single press (`params[1] >= 1`)
                            // breaks free into a fall.
                            if ((MathUtil.frameCount & 1) == 0) {
                                Game.bodyData[self.blockIndex + 4] += 1024;
                            } else {
                                Game.bodyData[self.blockIndex + 4] -= 1024;
                            }
                        }
                    }
                    if (self.params[1] >= 1) {
                        self.sprite.play(28, -1);
                        self.requestAction(10);
                    }
                    // The effect is positioned in screen space: world whole units minus the
                    // viewport origin, offset by 20.
                    Game.moveEffect(MathUtil.fromFixed(self.posX) - Animator.viewports[0][12] - 20,
                            MathUtil.fromFixed(self.posY) - Animator.viewportTop() - 20);
                }
                if (i == 3) {
                    self.setFlag(0);
                    self.clearFlag(7);
                    Game.removeEffect(16);
                    if (self.blockIndex != -1) {
                        Game.detachBody(self.blockIndex);
                        self.blockIndex = -1;
                    }
                }
                return;
            }
            case 48: {
                Actor self = this;
                if (i == 0) {
                    self.sprite.play(98, 1);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.speed = 0;
                    self.timer = 0;
                    Game.removeEffect(17);
                    Game.restTicks = 0;
                    Game.setCameraMode(0, 0, 1, 1);
                }
                if (i == 1) {
                    if (!MathUtil.isKeyReleased(11) && !MathUtil.isKeyReleased(5) && self.hasFlag(25)) {
                        if (self.sprite.animation == 98 && self.sprite.isFinished()) {
                            self.sprite.play(99, -1);
                        }
                        self.timer += MathUtil.frameTime;
                        // Every full 200 ms held adds one to `Game.restTicks`; the remainder
                        // carries over. For example, 230 ms gives one tick and keeps 30.
                        if (self.timer >= 200) {
                            self.timer -= 200;
                            Game.restTicks++;
                        }
                    } else {
                        self.requestAction(0);
                    }
                }
                if (i == 3) {
                    self.speed = BASE_SPEED;
                }
                break;
            }
            default:
                break;
        }
    }
}
