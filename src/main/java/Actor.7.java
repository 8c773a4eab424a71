final class Actor {
    private long flags = 0L;
    public int timer;
    public static final int SCORE;
    public static int LIVES;
    public static int BONUS;
    public static int bombs;
    public static int boundsRight;
    public static int level;
    static int[] bounds;
    private int signed;
    public int state;
    public int phase;
    private boolean pendingChange;
    private boolean alive;
    private static int moveToggle;
    private static int[] lookup;
    private static int bounceBase;
    private static int scrollSpeed;
    private static int brakeTicks;
    private static int nearLimit;
    private static int idleTicks;
    private static int chaseTicks;
    private static int decelRate;
    private static int angleA;
    private static int angleB;
    private static int angleC;
    private static int angleD;
    private static int boostSpeed;
    private static int attackMode;
    private int waitCount;
    static int cooldown;
    int spawnX;
    int spawnY;
    int width;
    int height;
    int facing;
    int posX;
    int posY;
    int health;
    private int actionCounter;
    int moving;
    int baseY;
    int boundLeft;
    int cellX;
    int boundRight;
    int cellY;
    int[] params;
    int velocityX;
    int landed;
    int speed;
    Animator sprite = null;

    // Runs the handler of the current state; the argument selects which phase of it to run.
    private void runState(int state) {
        int current = this.state;
        // In the draw pass (argument 2), a live actor dispatches on signed instead of state, so
        // the drawing can follow a different handler than the logic.
        if (state == 2 && this.alive) {
            current = this.signed;
        }
        switch (current) {
            case 0: {
                if (state == 0) {
                    // signed 6 waits a fixed 2000, signed 5 waits a random 4000 to 6000, and any
                    // other value waits 0 and leaves on the first update.
                    if (this.signed == 6) {
                        this.params[4] = 2000;
                    } else if (this.signed == 5) {
                        this.params[4] = MathUtil.random(4000, 6000);
                    } else {
                        this.params[4] = 0;
                    }
                    if (this.signed == 4) {
                        // Positions are fixed point with 8 fraction bits, so a pixel value of 120
                        // becomes 30720.
                        this.posX = this.params[0] << 8;
                        this.posY = this.params[3] << 8;
                    }
                    stopMove();
                    clearFlag(0);
                    int anim = MathUtil.random(0, 2);
                    this.sprite.playReverse(anim, -1);
                    setFlag(4);
                    if (hasFlag(9)) {
                        clearFlag(9);
                        if (!isFacingTarget()) {
                            finish();
                        }
                    }
                }
                if (state == 1) {
                    // The actor counts down its wait only while it is outside the bounds or
                    // already facing the target. Otherwise it turns around at once.
                    if (!Game.isInsideBounds(this.boundLeft, this.cellX, this.boundRight, this.cellY) || isFacingTarget()) {
                        this.params[4] -= MathUtil.frameTime;
                        if (this.params[4] >= 0) {
                            return;
                        }
                        // The overshoot below zero is clamped so params[4] never stays negative
                        // for the next state.
                        this.params[4] = 0;
                        if (this.signed == 6) {
                            finish();
                        }
                    } else {
                        finish();
                    }
                    requestAction(5);
                }
                return;
            }
            case 1: {
                if (state == 0) {
                    this.actionCounter = 0;
                }
                if (state == 1) {
                    resetIfIdle(this);
                }
                if (state != 3) {
                    return;
                }
                this.actionCounter = 0;
                return;
            }
            case 2: {
                if (state == 0) {
                    if (this.landed != 0) {
                        this.sprite.playReverse(16, -1);
                    } else {
                        this.sprite.playReverse(2 + moveToggle, 1);
                    }
                    stopMove();
                    if (!hasFlag(1) || this.landed != 0) {
                        setVelocityAngle(this.facing == 1 ? angleD : angleC, chaseTicks);
                        // Flag 8 marks the knockback arc. It is cleared once flag 1 is set, and
                        // only then do the update checks below run.
                        setFlag(8);
                    }
                    Game.player.clearFlag(15);
                }
                if (state == 1) {
                    if (!hasFlag(8)) {
                        if (!this.sprite.isDone()) {
                            Animator animator = this.sprite;
                            // A landed actor that is still playing animation 16 returns to idle
                            // without waiting for the animation to end.
                            if (animator.id == 16 && this.landed == 0) {
                                requestAction(0);
                            }
                        } else {
                            requestAction(0);
                        }
                    } else if (hasFlag(1)) {
                        clearFlag(8);
                    }
                }
                if (state != 3) {
                    return;
                }
                // Flag 9 makes the next idle entry turn the actor if it is not facing its target.
                setFlag(9);
                return;
            }
            case 3: {
                if (state == 0) {
                    stopMove();
                    this.timer = 1000;
                    if (!hasFlag(1)) {
                        setVelocityAngle(this.facing == 1 ? angleD : angleC, chaseTicks);
                        setFlag(8);
                    }
                }
                if (state == 1) {
                    if (!hasFlag(8)) {
                        tickTimer(this);
                    } else if (hasFlag(1)) {
                        clearFlag(8);
                        requestAction(0);
                    }
                }
                if (state != 2) {
                    return;
                }
                drawAnimation(this);
                return;
            }
            case 4: {
                if (state == 0) {
                    this.sprite.playReverse(6, 1);
                    if (!isFacingTarget()) {
                        finish();
                    }
                    // Flag 0 is set only after the facing check, so the turn happens before the
                    // actor is destroyed.
                    setFlag(0);
                    destroy(this);
                    Game.player.clearFlag(15);
                }
                if (state == 1) {
                    onAnimationEnd(this);
                }
                if (state != 3) {
                    return;
                }
                setFlag(1);
                return;
            }
            case 5: {
                if (state == 0) {
                    this.sprite.playReverse(1, -1);
                    computeVelocity();
                    startMove(bounceBase);
                    this.params[4] = MathUtil.random(4000, 6000);
                    // When the actor has already passed an end of its patrol range
                    // params[0]..params[2] while facing further out, it turns back. Facing 1 moves
                    // toward smaller x and facing 0 toward larger x.
                    if ((MathUtil.fromFixed(this.posX) < this.params[0] && this.facing == 1) || (MathUtil.fromFixed(this.posX) > this.params[2] && this.facing == 0)) {
                        finish();
                    }
                }
                if (state == 1) {
                    if (overlapsPlayer()) {
                        Actor actor = this;
                        int dx = ((Game.player.boundRight + Game.player.boundLeft) >> 1) - MathUtil.fromFixed(actor.posX);
                        int dy = ((Game.player.cellY + Game.player.cellX) >> 1) - ((actor.cellY + actor.cellX) >> 1);
                        // This is the squared distance between centres. Below 10000 means closer
                        // than 100 pixels, so no square root is needed.
                        int dist = (dx * dx) + (dy * dy);
                        if (dist < 10000) {
                            attackMode = 1;
                        } else if (MathUtil.random(0, 10) < 8) {
                            attackMode = 2;
                        } else {
                            attackMode = 3;
                        }

                        if (attackMode == 1) {
                            requestAction(7);
                        } else if (attackMode == 2) {
                            requestAction(6);
                        } else if (attackMode == 3) {
                            requestAction(11);
                        }
                    }
                    // The wander timer keeps running even after an attack was requested in the
                    // same update.
                    this.params[4] -= MathUtil.frameTime;
                    if (this.params[4] < 0) {
                        this.params[4] = 0;
                        requestAction(0);
                    }
                    if (this.facing == 0) {
                        if (MathUtil.fromFixed(this.posX) >= this.params[2]) {
                            finish();
                        }
                    } else if (MathUtil.fromFixed(this.posX) <= this.params[0]) {
                        finish();
                    }
                }
                return;
            }
            case 6: {
                if (state == 0) {
                    this.speed = scrollSpeed;
                    this.moving = 1;
                    this.sprite.playReverse(8, -1);
                    if (this.signed == 10 && !isFacingTarget()) {
                        finish();
                    }
                    computeVelocity();
                    updateSpriteFacing();
                }
                if (state == 1) {
                    if (!overlapsPlayer()) {
                        requestAction(0);
                    }
                    Animator animator2 = this.sprite;
                    if (animator2.id == 7) {
                        this.params[4] -= MathUtil.frameTime;
                        if (this.params[4] < 0) {
                            this.params[4] = 0;
                            requestAction(7);
                        }
                    } else {
                        if (this.facing == 0) {
                            if (MathUtil.fromFixed(this.posX) >= this.params[2]) {
                                startAttack();
                            }
                        } else if (MathUtil.fromFixed(this.posX) <= this.params[0]) {
                            startAttack();
                        }
                        if (horizontalDistance() <= 100) {
                            startAttack();
                        }
                    }
                }
                return;
            }
            case 7: {
                if (state == 0) {
                    stopMove();
                    this.sprite.playReverse(9, 1);
                    clearFlag(4);
                }
                if (state == 1) {
                    boolean hitPlayer = Game.rectsOverlap(Game.player.boundLeft, Game.player.cellX, Game.player.boundRight - Game.player.boundLeft, Game.player.cellY - Game.player.cellX, this.boundLeft, this.cellX, this.boundRight - this.boundLeft, this.cellY - this.cellX);
                    Animator animator3 = this.sprite;
                    if (animator3.id != 9) {
                        // The actor is moving toward the player, so a touch from behind does not
                        // count as a hit.
                        boolean sameSide = (this.velocityX > 0 && Game.player.posX - this.posX > 0) || (this.velocityX < 0 && Game.player.posX - this.posX < 0);
                        if (hitPlayer && sameSide && Game.player.state != 4) {
                            stopMove();
                            // The actor is placed half its own width beyond the player's edge on
                            // the side it faces, so the two are snapped side by side.
                            int tx = this.facing == 1 ? Game.player.boundRight + ((this.boundRight - this.boundLeft) >> 1) : Game.player.boundLeft - ((this.boundRight - this.boundLeft) >> 1);
                            int ty = Game.player.cellY;
                            this.posX = tx << 8;
                            this.posY = ty << 8;
                            // Mode 1 turns the hit into a grab (state 8). Other modes deal one
                            // damage at once and back off (state 9).
                            if (attackMode == 1) {
                                this.sprite.playReverse(11, 1);
                                requestAction(8);
                                clearFlag(0);
                            } else {
                                Game.player.takeDamage(1);
                                Game.player.requestAction(2);
                                requestAction(9);
                            }
                        } else if (hasFlag(1)) {
                            stopMove();
                            requestAction(10);
                            clearFlag(0);
                        }
                    } else if (hitPlayer) {
                        if (!isFacingTarget()) {
                            finish();
                        }
                        requestAction(8);
                        stopMove();
                    } else if (this.sprite.isDone()) {
                        // A retreat tile is looked up only after the lunge animation finishes
                        // without a hit. If none is found, the actor stays where it is.
                        int[] gridLimit = Game.findRetreatTile(this.sprite, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
                        if (gridLimit != null) {
                            this.posX = gridLimit[0] << 8;
                            this.posY = gridLimit[1] << 8;
                            this.sprite.playReverse(10, 1);
                            setVelocityAngle(this.facing == 1 ? angleA : angleB, nearLimit);
                        }
                    }
                }
                return;
            }
            case 8: {
                if (state == 0) {
                    Game.player.setFlag(15);
                    // The grab marker (actor type 16) spawns 88 pixels above the player only when
                    // there is no cooldown. The clearAll(16) call below removes it again.
                    if (attackMode == 1 && cooldown <= 0) {
                        Animator animator4 = this.sprite;
                        if (animator4.id != 53) {
                            Game.spawnActor(16, -1, MathUtil.fromFixed(Game.player.posX), MathUtil.fromFixed(Game.player.posY) - 88, false);
                            Game.player.setSpriteFrame(116);
                        }
                    }
                }
                if (state == 1) {
                    // Each update in which input 11 or 5 is held adds to waitCount. A single count
                    // is enough to let the player break free without damage.
                    if (MathUtil.isHeld(11) || MathUtil.isHeld(5)) {
                        this.waitCount++;
                    }
                    // Keep holding while the player still plays the grabbed animation.
                    boolean holding = false;
                    if (!this.sprite.isDone()) {
                        Animator playerSprite = Game.player.sprite;
                        // The grab lasts only while the actor's animation runs, the player shows
                        // sprite frame 116 and there is no cooldown.
                        holding = playerSprite.id == 116 && cooldown <= 0;
                    }
                    if (!holding) {
                        if (this.waitCount >= 1) {
                            requestAction(9);
                            Game.player.requestAction(0);
                        } else {
                            // Damage is skipped during a cooldown, but the actor still backs off.
                            if (cooldown <= 0) {
                                Game.player.takeDamage(1);
                                Game.player.requestAction(2);
                            }
                            requestAction(9);
                        }
                        Game.player.clearFlag(15);
                        if (attackMode == 1) {
                            Game.clearAll(16);
                        }
                    }
                }
                if (state != 3) {
                    return;
                }
                Game.player.clearFlag(15);
                return;
            }
            case 9: {
                if (state == 0) {
                    // This uses the waitCount from the grab, so it must be read before it is reset
                    // below.
                    if (this.waitCount >= 1 && this.signed == 8) {
                        this.sprite.playReverse(16, -1);
                    } else {
                        this.sprite.playReverse(0, 1);
                    }
                    if (this.waitCount != 0) {
                        this.waitCount = 0;
                    }
                    boolean outL = MathUtil.fromFixed(this.posX) < this.params[0];
                    boolean outR = MathUtil.fromFixed(this.posX) > this.params[2];
                    // Outside the patrol range the actor heads back toward it. Inside the range it
                    // leaves by its facing.
                    int angle = (outL || outR) ? (outL ? angleD : angleC) : (this.facing == 1 ? angleD : angleC);
                    setVelocityAngle(angle, idleTicks);
                }
                if (state == 1 && hasFlag(1)) {
                    finish();
                    requestAction(5);
                    clearFlag(0);
                    return;
                }
                return;
            }
            case 10: {
                if (state == 0) {
                    setFlag(4);
                    this.sprite.playReverse(14, -1);
                    computeVelocity();
                    startMove(brakeTicks);
                }
                if (state == 1) {
                    boolean outL2 = MathUtil.fromFixed(this.posX) < this.params[0];
                    boolean outR2 = MathUtil.fromFixed(this.posX) > this.params[2];
                    if (outL2 || outR2) {
                        finish();
                        setBounds(this);
                        // On leaving the range, the actor is pushed 25 pixels (6400 in fixed
                        // point) back inward if it still touches the player, so the two do not
                        // stay overlapped.
                        if (Game.rectsTouch(Game.player.boundLeft, Game.player.cellX, Game.player.boundRight, Game.player.cellY, this.boundLeft, this.cellX, this.boundRight, this.cellY)) {
                            if (outL2) {
                                this.posX += 6400;
                            } else {
                                this.posX -= 6400;
                            }
                        }
                        requestAction(5);
                        return;
                    }
                    Animator animator5 = this.sprite;
                    if (animator5.id == 14) {
                        // decelRate is per second, scaled by the frame time in milliseconds. For
                        // example, a rate of 300 over a 50 ms frame takes 15 off the speed.
                        this.speed -= (decelRate * MathUtil.frameTime) / 1000;
                        // Speed is clamped at zero, and the braking animation 15 plays only once
                        // because the sprite id then changes away from 14.
                        if (this.speed < 0) {
                            this.speed = 0;
                            this.sprite.playReverse(15, 1);
                        }
                    } else if (this.sprite.isDone()) {
                        requestAction(0);
                    }
                }
                return;
            }
            case 11: {
                if (state == 0) {
                    this.params[4] = 800;
                    stopMove();
                    this.sprite.playReverse(12, 1);
                }
                if (state == 1) {
                    Animator animator6 = this.sprite;
                    // The boost starts only after windup animation 12 finishes. Until then the
                    // range and hit checks below still run.
                    if (animator6.id == 12 && this.sprite.isDone()) {
                        this.speed = boostSpeed;
                        this.moving = 1;
                        this.sprite.playReverse(13, -1);
                        computeVelocity();
                        updateSpriteFacing();
                    }
                    if (this.facing == 0) {
                        if (MathUtil.fromFixed(this.posX) >= this.params[2]) {
                            requestAction(12);
                            return;
                        }
                    } else if (MathUtil.fromFixed(this.posX) <= this.params[0]) {
                        requestAction(12);
                        return;
                    }
                    boolean hitPlayer2 = Game.rectsOverlap(Game.player.boundLeft, Game.player.cellX, Game.player.boundRight - Game.player.boundLeft, Game.player.cellY - Game.player.cellX, this.boundLeft, this.cellX, this.boundRight - this.boundLeft, this.cellY - this.cellX);
                    boolean sameSide2 = (this.velocityX > 0 && Game.player.posX - this.posX > 0) || (this.velocityX < 0 && Game.player.posX - this.posX < 0);
                    // The boost ends on touching the player only when moving toward them, in the
                    // same way as the lunge check in case 7.
                    if (hitPlayer2 && sameSide2) {
                        requestAction(12);
                    }
                }
                return;
            }
            case 12: {
                if (state == 0) {
                    stopMove();
                    this.sprite.playReverse(10, 1);
                }
                if (state != 1) {
                    // The exit pass sets up the retreat velocity only when phase is 2.
                    if (state == 3 && this.phase == 2) {
                        boolean outL3 = MathUtil.fromFixed(this.posX) < this.params[0];
                        boolean outR3 = MathUtil.fromFixed(this.posX) > this.params[2];
                        int angle2 = (outL3 || outR3) ? (outL3 ? angleD : angleC) : (this.facing == 1 ? angleD : angleC);
                        setVelocityAngle(angle2, idleTicks);
                    }
                    return;
                }
                Animator animator7 = this.sprite;
                // The outcome is decided only after animation 10 completes. A hit does one damage
                // and backs off, and a miss turns the actor and resumes patrol.
                if (animator7.id == 10 && this.sprite.isDone()) {
                    stopMove();
                    boolean hitPlayer3 = Game.rectsOverlap(Game.player.boundLeft, Game.player.cellX, Game.player.boundRight - Game.player.boundLeft, Game.player.cellY - Game.player.cellX, this.boundLeft, this.cellX, this.boundRight - this.boundLeft, this.cellY - this.cellX);
                    if (hitPlayer3) {
                        int tx2 = this.facing == 1 ? Game.player.boundRight - ((this.boundLeft - this.boundRight) >> 1) : Game.player.boundLeft + ((this.boundLeft - this.boundRight) >> 1);
                        int ty2 = Game.player.cellX;
                        this.posX = tx2 << 8;
                        this.posY = ty2 << 8;
                        Game.player.takeDamage(1);
                        Game.player.requestAction(2);
                        requestAction(9);
                    } else {
                        finish();
                        requestAction(5);
                        clearFlag(0);
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * This runs only when a state change is pending, so calling it with nothing pending does
     * nothing.
     */
    private void exitIfPending() {
        if (this.pendingChange) {
            // The exit pass must run before pushState so that the old state's handler still sees
            // its own fields when it cleans up.
            runState(3);
            pushState(this);
        }
    }

    /**
     * This reverses facing and updates the sprite to match. It does not change velocity by itself.
     */
    private void finish() {
        toggleFacing();
        updateSpriteFacing();
    }

    private boolean overlapsPlayer() {
        int range = MathUtil.spriteRange;
        // The sight box is twice as tall as the patrol band params[1]..params[3] and ends at the
        // actor's feet.
        int hi = (this.params[3] - this.params[1]) << 1;
        // The box extends spriteRange pixels only on the side the actor faces, so a player behind
        // it is never seen.
        int lx = MathUtil.fromFixed(this.posX) + (this.facing == 0 ? 0 : -range);
        int ly = MathUtil.fromFixed(this.posY) - hi;
        int rx = MathUtil.fromFixed(this.posX) + (this.facing == 0 ? range : 0);
        int ry = MathUtil.fromFixed(this.posY);
        return Game.rectsOverlap(Game.player.boundLeft, Game.player.cellX, Game.player.boundRight - Game.player.boundLeft, Game.player.cellY - Game.player.cellX, lx, ly, rx - lx, ry - ly);
    }

    private void startAttack() {
        // Mode 3 skips the windup and goes straight into the grab state 8. Other modes play
        // animation 7, and case 6 moves to state 7 once the 800 ms in params[4] runs out.
        if (attackMode == 3) {
            this.params[4] = 800;
            stopMove();
            this.sprite.playReverse(11, -1);
            requestAction(8);
            return;
        }
        this.params[4] = 800;
        stopMove();
        this.sprite.playReverse(7, -1);
    }
}
