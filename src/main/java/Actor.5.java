/**
 * Game actor: position, movement, input handling and drawing.
 */
final class Actor {
    /**
     * Positions, velocities and speeds are 8.8 fixed point: shifting by 8 turns pixels into units,
     * so 144 << 8 is 144 pixels and 4096 is 16 pixels.
     */
    private long elapsedMs = 0L;
    public int timer;
    private static int BASE_SPEED = 144 << 8;
    private static int ACCEL = 200 << 8;
    private static int GRAVITY = -(380 << 8);
    public static final int FULL_SPEED;
    private static int SLOW_SPEED;
    public static final int LEVEL_COUNT;
    private static int SIDE_STEP;
    private static int STEER_LEFT;
    private static int STEER_RIGHT;
    private static int BRAKE_FORCE;
    public static int SCORE;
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
    private static int heldKey;
    private static int heldTicks;
    private static boolean hasTarget;
    private static int driftDistance;
    static int counter2;
    private static int SLIDE_FORCE;
    private static int MAX_RAMP;
    private static int RAMP_STEP;
    private static int lastPickup;
    private static int lastRowOffset;
    private static int lastSide;
    static int grabIndex;
    private static int savedState;
    private static int lastOffsetX;
    private static int lastOffsetY;
    private boolean moving;
    private int targetX;
    private int targetY;
    public static int countdown;
    private static byte[] comboSequence;
    private static int focusX;
    private static int focusY;
    private static int[] angleTable;
    public static int mode;
    public static Actor current;
    public static Actor current2;
    private static byte defaultFrame;
    private static int[] cueTable;
    static final int MAX_LAPS;
    static int checkpoint;
    static int cooldown;
    int coinCount;
    int anchorX;
    int state2;
    int facing;
    int prevX;
    int prevY;
    int posX;
    int posY;
    int fallDist;
    int exitFlag;
    int blockIndex;
    int cellX;
    int cellY;
    int velocityX;
    int velocityY;
    int speed;
    Animator sprite = null;

    /**
     * Per-frame update. The order is previous position, input, state push, animation, movement,
     * gravity, pending state and bounds, so each step reads what the step before it wrote.
     */
    final void update2() {
        // Test mode moves the actor by 16 pixels per held key and skips physics entirely. prevX
        // and prevY are synced afterwards so no swept movement is replayed.
        if (Game.testMode && Game.running) {
            if (MathUtil.isHeld(14)) {
                posY += 4096;
                speed = BASE_SPEED;
            }
            if (MathUtil.isHeld(8)) {
                posY -= 4096;
                speed = BASE_SPEED;
            }
            if (MathUtil.isHeld(10)) {
                posX -= 4096;
                speed = BASE_SPEED;
            }
            if (MathUtil.isHeld(12)) {
                posX += 4096;
                speed = BASE_SPEED;
            }
            prevX = posX;
            prevY = posY;
            Game.drawFrame(0, 0, 1, 1);
            return;
        }
        // The previous position is captured before any movement this frame, so code that compares
        // old and new positions sees one frame's motion.
        prevX = posX;
        prevY = posY;
        if (hasFlag(15) && state != 4) {
            Animator sprite = this.sprite;
            Object unusedValue = null;
            if (sprite.kind == 116) {
                int delta = MathUtil.deltaTime;
                this.sprite.advance(delta);
            }
            return;
        }
        if (cooldown > 0) {
            cooldown -= MathUtil.deltaTime;
        }
        // While riding an entity, the actor follows the change in its x value since the last frame
        // (counter2) and sits one pixel above its y value. For example, x moving from 40 to 43
        // shifts posX by 3 << 8.
        if (hasFlag(14) && exitFlag != -1) {
            int oldX = posX;
            int dx = Game.entityData[exitFlag + 5] - counter2;
            int zero = 0;
            posX = oldX + (dx << 8);
            counter2 = Game.entityData[exitFlag + 5];
            // The shift binds looser than the minus, so this is (value - 1) << 8: a value of 20
            // gives 19 pixels, which is 4864.
            posY = Game.entityData[exitFlag + 6] - 1 << 8;
        }
        // While paused, animation and pending state still advance, but input, movement and gravity
        // are skipped.
        if (Game.paused) {
            advance();
            pushState(this);
            handleStateEvent(1);
            applyPendingState();
            setBounds(this);
            return;
        }
        int key = MathUtil.currentKey();
        hasTarget = false;
        // heldTicks counts milliseconds since the last new key. Pressing the same key again within
        // 520 ms sets hasTarget, so a double tap can be detected. After 520 ms the remembered key
        // is dropped.
        if ((heldTicks += MathUtil.deltaTime) <= 520) {
            if (key != -1 && heldKey == key) {
                hasTarget = true;
            }
        } else
            heldKey = -1;
        // A different key, or the first key after a timeout, restarts the window. Key -1 means no
        // key and never starts one.
        if (heldKey != key && key != -1) {
            heldTicks = 0;
            heldKey = key;
        }
        Actor actor = this;
        checkTarget: {
            if (state != 0 && actor.state != 5) {
                if (actor.state != 11)
                    break checkTarget;
                Animator sprite = actor.sprite;
                Object unusedValue = null;
                if (sprite.kind == 53 || actor.sprite.kind == 28)
                    break checkTarget;
            }
            int nearest = actor.findNearestTarget();
            // In mode 2 a target of type 26 that is idle with pending state 4 is treated as having
            // nothing nearby.
            if (mode == 2 && current != null && current.state2 == 26 && current.state == 0 && current.pendingState == 4)
                nearest = 0;
            if (current != null && mode == 0 && nearest >= 2) {
                updateSpeedScale();
                new StringBuffer().append("s_targetEntity.m_type: ").append(current.state2);
            }
            if (mode != 0) {
                handleKey: {
                    if (MathUtil.justPressed(11) || MathUtil.justPressed(5)) {
                        if (MathUtil.justPressed(11))
                            bombs = 11;
                        else
                            bombs = 5;
                        // nearest encodes the target's side in its sign. Negative values flip
                        // facing first, and ±3 maps to separate actions outside mode 2.
                        if (nearest != 0) {
                            int kind = nearest;
                            Actor other = actor;
                            switch (kind) {
                                case -3:
                                case 3:
                                    if (mode != 2) {
                                        if (kind < 0) {
                                            other.requestAction(33);
                                            break handleKey;
                                        }
                                        other.requestAction(30);
                                        break handleKey;
                                    }
                                    break;
                                case -2:
                                case -1:
                                case 1:
                                case 2:
                                    break;
                                default:
                                    break handleKey;
                            }
                            if (kind < 0)
                                other.toggleFacing();
                            if (mode == 2)
                                other.requestAction(24);
                            else
                                other.requestAction(23);
                        } else if (mode == 2)
                            actor.requestAction(24);
                        else
                            actor.requestAction(23);
                    }
                }
                if (Game.autoRun && (MathUtil.isHeld(11) || MathUtil.isHeld(5))) {
                    actor.requestAction(24);
                }
            } else {
                actor.enterAirState();
            }
        }
        Actor actor1 = this;
        // Enters state 12 when flag 9 is set and the actor is not flag 1, unless it is already in
        // 12, 13, 14, 19 or 34, or in 20 or 21 entered from 12.
        if (state != 12 && actor1.state != 13 && actor1.state != 14 && actor1.state != 34 && actor1.state != 19 && (actor1.state != 20 && actor1.state != 21 || savedState != 12) && actor1.hasFlag(9) && !actor1.hasFlag(1) && actor1.sprite.kind != 31) {
            actor1.requestAction(12);
        }
        pushState(this);
        advance();
        handleStateEvent(1);
        if (!hasFlag(7) && (velocityX != 0 || velocityY != 0)) {
            move();
            if (!hasFlag(1)) {
                // The distance is converted from per-second velocity using deltaTime in ms. For
                // example, 25600 at 40 ms adds 1024 (4 pixels).
                driftDistance += velocityY * MathUtil.deltaTime / 1000;
            }
        }
        if ((state == 12 || state == 13) && phase != 7) {
            if (Game.isLeftBlocked(this))
                setFlag(8);
            else
                clearFlag(8);
            if (Game.isRightBlocked(this))
                setFlag(10);
            else
                clearFlag(10);
        }
        clearFlag(22);
        Actor actor2 = this;
        // Gravity applies only when airborne-capable (flag 0) and not held by flags 1, 7, 9 or 14
        // or by states 12, 13, 15 and 16. Flag 19 selects the slower limit.
        if (!hasFlag(1) && actor2.hasFlag(0) && !actor2.hasFlag(9) && !actor2.hasFlag(14) && !actor2.hasFlag(7) && actor2.state != 13 && actor2.state != 12 && actor2.state != 15 && actor2.state != 16)
            actor2.applyGravity(actor2.hasFlag(19) ? SLOW_SPEED : FULL_SPEED);
        applyPendingState();
        Actor actor3 = this;
        // This runs after the pending state is applied, so a fall can override a transition
        // requested earlier this frame.
        if (state != 18 && actor3.state != 7 && !actor3.hasFlag(7) && Game.shouldFall(actor3))
            actor3.requestAction(18);
        setBounds(this);
    }

    final void applyPendingState() {
        if (dirty) {
            handleStateEvent(3);
            syncState(this);
        }
    }

    final void draw() {
        // During cooldown the actor blinks: bit 64 of the clock toggles every 64 ms, hiding every
        // other interval. State 4 is exempt from the blink.
        if (cooldown > 0 && (System.currentTimeMillis() & 64L) != 0L && state != 4 || pendingState == 47 && state == 4 || state == 34)
            return;
        handleStateEvent(2);
        Animator sprite = this.sprite;
        int drawX = MathUtil.toPixels(posX) - Animator.frameTable[0][12];
        int drawY = MathUtil.toPixels(posY) - Animator.getOffsetY();
        int drawXCopy = drawX;
        Animator spriteRef = sprite;
        sprite.drawX = drawXCopy;
        spriteRef.drawY = drawY;
        this.sprite.animation.setFrame(0);
        render();
        // In mode 2 this draws a red 16x16 box with a 24-pixel cross at the focus point, offset by
        // the same frame origin as the sprite.
        if (mode == 2 && current != null && current.state2 == 26 && current.state != 4 && (current.state != 0 || current.pendingState != 4) && current.cellX < cellY && current.cellY > cellX && (state == 0 || state == 24)) {
            int frameOffset = Animator.frameTable[0][12];
            int offsetY = Animator.getOffsetY();
            MathUtil.graphics.setColor(16711680);
            MathUtil.drawRect(MathUtil.toPixels(focusX) - frameOffset - 8, MathUtil.toPixels(focusY) - offsetY - 8, 16, 16);
            MathUtil.drawLine(MathUtil.toPixels(focusX) - frameOffset - 12, MathUtil.toPixels(focusY) - offsetY, MathUtil.toPixels(focusX) - frameOffset + 12, MathUtil.toPixels(focusY) - offsetY);
            MathUtil.drawLine(MathUtil.toPixels(focusX) - frameOffset, MathUtil.toPixels(focusY) - offsetY - 12, MathUtil.toPixels(focusX) - frameOffset, MathUtil.toPixels(focusY) - offsetY + 12);
        }
        MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
    }

    /**
     * Returns the key only when it was double tapped within the 520 ms window, and -1 otherwise.
     */
    private static int getHeldKey(int key) {
        if (hasTarget && heldKey == key) {
            return heldKey;
        }
        return -1;
    }

    private void drawHighlight() {
        if (hasFlag(14) && exitFlag != -1) {
            Game.drawFrame(8, 0, Game.entityData[exitFlag + 12] != 0 ? 7 : 8, 1);
        }
    }

    /**
     * Lands on a tile row: the row is 16 pixels tall and the actor is placed one pixel above its
     * bottom edge. For example, row 3 gives ((48 - 1) << 8) = 12032.
     */
    public final void snapToGrid(int row) {
        // Only states 10, 7, 9 and 46 with no active phase snap, and not while a landing-type
        // animation is already playing.
        if ((state == 10 || state == 7 || state == 9 || state == 46) && sprite.kind != 76 && sprite.kind != 72 && sprite.kind != 74 && sprite.kind != 75 && sprite.kind != 80 && phase == -1) {
            velocityX = 0;
            velocityY = 0;
            posY = (row << 4) - 1 << 8;
            new StringBuffer().append("F2I(m_y): ").append(MathUtil.toPixels(posY));
            prevY = posY;
            sprite.play(72, -1);
            requestAction(41);
            syncState(this);
        }
    }

    /**
     * Adds a push to the link's velocity slot (+8) and half its size to slot +9. For example, -6
     * adds -6 and +3. Kind 10 and unlinked blocks are left alone.
     */
    private void nudgeLink(int amount) {
        int index = Game.actorData[blockIndex];
        if (Game.actorKinds[index + 3] == 10) {
            return;
        }
        if (Game.actorData[blockIndex + 1] == -1) {
            return;
        }
        Game.actorData[blockIndex + 8] += amount;
        Game.actorData[blockIndex + 9] += (amount < 0 ? -amount : amount) / 2;
    }

    /**
     * Alternates direction on the parity of deltaTime. Multiplication binds tighter than the
     * shift, so the push is ±10 << 8 = ±2560, given to this node and taken from both neighbours.
     */
    private void rotateBonds() {
        int first = Game.actorData[blockIndex + 1];
        int second = Game.actorData[blockIndex + 2];
        int dir = (MathUtil.deltaTime & 1) == 0 ? 1 : -1;
        int zero = 0;
        int push = dir * 10 << 8;
        Game.actorData[blockIndex + 8] += push;
        Game.actorData[first + 8] -= push;
        Game.actorData[second + 8] -= push;
    }

    // Moves this block forward along its linked segment list in Game.actorData.
    private void advanceTail(int rate) {
        int step = rate * MathUtil.deltaTime / 1000;
        int lenIndex = blockIndex + 3;
        if (step > Game.actorData[lenIndex]) {
            int prevIndex = Game.actorData[blockIndex + 2];
            int rest = step - Game.actorData[lenIndex];
            Game.actorData[prevIndex + 3] += Game.actorData[lenIndex];
            int nextIndex = Game.actorData[blockIndex + 1];
            int afterIndex;
            // At the end of the list (next of next is -1) the block stops with length 0 instead of
            // swapping.
            if ((afterIndex = Game.actorData[nextIndex + 1]) == -1) {
                Game.actorData[lenIndex] = 0;
                return;
            }
            int nextLen = nextIndex + 3;
            Game.actorData[lenIndex] = Game.actorData[nextLen] - rest;
            Game.actorData[nextLen] = rest;
            // All six links are rewritten so that the order becomes prev, next, this, after.
            Game.actorData[prevIndex + 1] = nextIndex;
            Game.actorData[nextIndex + 2] = prevIndex;
            Game.actorData[blockIndex + 1] = afterIndex;
            Game.actorData[blockIndex + 2] = nextIndex;
            Game.actorData[nextIndex + 1] = blockIndex;
            Game.actorData[afterIndex + 2] = blockIndex;
            return;
        }
        int prevIndex = Game.actorData[blockIndex + 2];
        Game.actorData[prevIndex + 3] += step;
        Game.actorData[lenIndex] -= step;
    }

    // Moves this block backward along its linked segment list in Game.actorData.
    private void retreatTail(int rate) {
        int step = rate * MathUtil.deltaTime / 1000;
        int headIndex;
        int lenIndex = (headIndex = Game.actorData[blockIndex + 2]) + 3;
        if (step > Game.actorData[lenIndex]) {
            int rest = step - Game.actorData[lenIndex];
            int backIndex;
            if ((backIndex = Game.actorData[headIndex + 2]) == -1) {
                Game.actorData[blockIndex + 3] += Game.actorData[lenIndex];
                Game.actorData[lenIndex] = 0;
                return;
            }
            int gainIndex = blockIndex + 3;
            Game.actorData[lenIndex] += Game.actorData[gainIndex];
            int backLen = backIndex + 3;
            int restIndex = blockIndex + 3;
            Game.actorData[restIndex] = rest;
            Game.actorData[backLen] -= rest;
            int linkIndex = Game.actorData[blockIndex + 1];
            Game.actorData[linkIndex + 2] = headIndex;
            Game.actorData[headIndex + 1] = linkIndex;
            Game.actorData[blockIndex + 1] = headIndex;
            Game.actorData[blockIndex + 2] = backIndex;
            Game.actorData[headIndex + 2] = blockIndex;
            Game.actorData[backIndex + 1] = blockIndex;
            return;
        }
        Game.actorData[blockIndex + 3] += step;
        Game.actorData[lenIndex] -= step;
    }

    /**
     * For facing 1 the angle is mirrored about 64, so both sides use the same thresholds: 80 and
     * up, 78 to 79, 48 to 77, and below 48.
     */
    private void chooseTurnAnim(int angle) {
        int adjusted = angle;
        if (facing == 1) {
            adjusted = 128 - angle;
        }
        if (adjusted >= 80) {
            sprite.play(38, 1);
            return;
        }
        if (adjusted >= 78) {
            sprite.play(39, 1);
            return;
        }
        if (adjusted >= 48) {
            sprite.play(40, 1);
            return;
        }
        sprite.play(41, 1);
    }

    /**
     * True when the block is at the end node, that node has zero length, and the tile under it is
     * not type 25.
     */
    private boolean isBlocked() {
        int index = Game.actorData[blockIndex];
        short kindIndex = Game.actorKinds[index + 11];
        if (Game.actorData[blockIndex + 2] == kindIndex && Game.actorData[kindIndex + 3] == 0) {
            short ownerKind = Game.actorKinds[index];
            int tileX = MathUtil.toPixels(Game.actorData[kindIndex + 4]) + Game.kindOffset[ownerKind];
            int tileY = MathUtil.toPixels(Game.actorData[kindIndex + 5]) + Game.kindOffset[ownerKind + 1];
            if (Game.tileMap[Game.tileIndexAt(tileX, tileY)] != 25) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Handles movement while attached to a linked block. Each branch that changes state applies it
     * and pushes it immediately, then returns, so the rest of the frame's block logic never runs
     * on a stale state.
     */
    private void updateMovement() {
        int index = Game.actorData[blockIndex];
        short kind = Game.actorKinds[index + 3];
        // At a boundary the actor is pushed 16 pixels away from the wall it faces and switched to
        // state 12.
        if (Game.isAtBoundary(this)) {
            setFlag(9);
            clearFlag(1);
            if (facing == 0) {
                posX += 4096;
                Game.pushRight(this);
            } else {
                posX -= 4096;
                Game.pushLeft(this);
            }
            prevX = posX;
            requestAction(12);
            return;
        }
        updateFrame();
        if (kind == 13) {
            clearFlag(23);
            // Kind 13 ramps fall speed by RAMP_STEP per frame, capped at MAX_RAMP.
            fallDist += RAMP_STEP;
            if (fallDist > MAX_RAMP)
                fallDist = MAX_RAMP;
            Game.actorData[blockIndex + 9] += FULL_SPEED / 4;
            retreatTail(fallDist);
            if (isBlocked() || MathUtil.justPressed(14) || MathUtil.justPressed(2)) {
                if (MathUtil.justPressed(14) || MathUtil.justPressed(2))
                    posY += 17664;
                requestAction(10);
                clearFlag(1);
                clearFlag(7);
                computeVelocity();
                sprite.play(28, -1);
                applyPendingState();
                pushState(this);
                return;
            }
            velocityX = fallDist;
        } else if (kind == 0 || kind == 4 || kind == 10) {
            short sub;
            if ((sub = Game.actorKinds[index + 8]) == 3 || sub == 4) {
                sprite.play(28, -1);
                requestAction(10);
                applyPendingState();
                pushState(this);
                return;
            }
            if (!MathUtil.isHeld(1) && !MathUtil.isHeld(8)) {
                if (MathUtil.isHeld(2) || MathUtil.isHeld(14)) {
                    if (kind == 10 && hasFlag(1)) {
                        // On kind 10 with flag 1, pressing down snaps to the cell position and
                        // returns to idle.
                        prevY = posY = cellX << 8;
                        sprite.play(0 + mode, -1);
                        requestAction(0);
                        return;
                    }
                    clearFlag(1);
                    clearFlag(23);
                    retreatTail(BRAKE_FORCE);
                    if (kind == 10)
                        rotateBonds();
                    if (isBlocked() && kind == 4 && (MathUtil.justPressed(14) || MathUtil.justPressed(2))) {
                        clearFlag(1);
                        clearFlag(7);
                        sprite.play(28, -1);
                        requestAction(10);
                        applyPendingState();
                        pushState(this);
                        return;
                    }
                }
            } else {
                clearFlag(1);
                clearFlag(23);
                if (kind != 10)
                    advanceTail(STEER_LEFT);
                else {
                    advanceTail(STEER_RIGHT);
                    rotateBonds();
                }
                sprite.play(83, -1);
            }
            if (kind == 10 && !MathUtil.isHeld(1) && !MathUtil.isHeld(8)) {
                sprite.play(40, 1);
            }
        }
        if (kind == 0 || kind == 4) {
            // Sideways input nudges the link only when it agrees with the current swing side, or
            // when the swing is slow (row offset under 2).
            if (lastSide != 1 && (lastRowOffset < 0 ? -lastRowOffset : lastRowOffset) >= 2 || !MathUtil.isHeld(3) && !MathUtil.isHeld(10)) {
                if ((lastSide == 0 || (lastRowOffset < 0 ? -lastRowOffset : lastRowOffset) < 2) && (MathUtil.isHeld(4) || MathUtil.isHeld(12)))
                    nudgeLink(SIDE_STEP);
            } else {
                nudgeLink(-SIDE_STEP);
            }
        }
        // A jump launches with speed scaled from the segment's delta: |dx| << 3 plus ACCEL. For
        // example, dx = 512 gives 4096 + 51200 = 55296.
        if (MathUtil.justPressed(9) || MathUtil.justPressed(7) || MathUtil.justPressed(11) || MathUtil.justPressed(5)) {
            int headX = Game.actorData[blockIndex + 4];
            int headY = Game.actorData[blockIndex + 5];
            int dx = headX - Game.actorData[blockIndex + 6];
            int dy = headY - Game.actorData[blockIndex + 7];
            int side = lastSide;
            if (MathUtil.justPressed(11) || MathUtil.justPressed(5)) {
                if (side == 0) {
                    velocityX = ((dx < 0 ? -dx : dx) << 3) + ACCEL;
                } else {
                    velocityX = (-(dx < 0 ? -dx : dx) << 3) - ACCEL;
                }
            } else if (MathUtil.justPressed(9)) {
                if (side == 0) {
                    velocityX = ((dx < 0 ? -dx : dx) << 3) + ACCEL;
                } else {
                    velocityX = ACCEL;
                }
            } else if (side == 1) {
                velocityX = (-(dx < 0 ? -dx : dx) << 3) - ACCEL;
            } else {
                velocityX = -ACCEL;
            }
            if (kind == 13) {
                computeVelocity();
                velocityX += (velocityX < 0 ? -1 : 1) * ACCEL;
            }
            velocityY = (dy << 3) + GRAVITY;
            sprite.play(15, 1);
            clearFlag(1);
            clearFlag(7);
            requestAction(7);
            short targetKind = Game.actorKinds[index + 10];
            lastOffsetX = MathUtil.toPixels(Game.actorData[targetKind + 4] - Game.actorData[blockIndex + 4]);
            lastOffsetY = MathUtil.toPixels(Game.actorData[targetKind + 5] - Game.actorData[blockIndex + 5]);
            if (kind == 10) {
                // Kind 10 pushes both neighbours back by twice the launch speed.
                Game.actorData[Game.actorData[blockIndex + 1] + 8] -= velocityX << 1;
                Game.actorData[Game.actorData[blockIndex + 2] + 8] -= velocityX << 1;
            }
            applyPendingState();
            pushState(this);
            return;
        }
        if (hasFlag(23)) {
            short ownerKind;
            int totalLen = Game.getDistance(ownerKind = Game.actorKinds[index + 10], Game.actorKinds[index + 11]);
            // The slide stops once the block is past 85% of the total length, for example 90 of
            // 100, except on kind 13.
            if (Game.getDistance(ownerKind, blockIndex) * 100 / totalLen > 85 && kind != 13) {
                clearFlag(23);
            } else {
                retreatTail(SLIDE_FORCE);
            }
        }
        if ((kind == 0 || kind == 4) && !MathUtil.isHeld(1) && !MathUtil.isHeld(8)) {
            Actor actor = this;
            int ownerIndex = Game.actorData[actor.blockIndex];
            short targetKind = Game.actorKinds[ownerIndex + 10];
            int angle;
            int diff = (angle = Game.getAngle(Game.actorData[actor.blockIndex + 4] - Game.actorData[targetKind + 4], Game.actorData[actor.blockIndex + 5] - Game.actorData[targetKind + 5]) >> 8) - lastPickup;
            // lastPickup is -1 before the first angle is sampled, so the first frame has no swing
            // direction.
            if (lastPickup == -1)
                diff = 0;
            if (diff != 0) {
                if (diff > 0)
                    lastSide = 1;
                else if (diff < 0)
                    lastSide = 0;
                // Turn animations change only when the swing direction reverses compared with last
                // frame.
                if ((diff == 0 ? 0 : diff < 0 ? -1 : 1) != (lastRowOffset == 0 ? 0 : lastRowOffset < 0 ? -1 : 1)) {
                    if (lastSide != actor.facing && (angle < 40 || angle > 88)) {
                        actor.sprite.play(36, 1);
                    } else if (actor.sprite.kind == 35) {
                        actor.chooseTurnAnim(angle);
                    }
                }
                if (actor.sprite.kind == 36) {
                    if (actor.sprite.isDone()) {
                        actor.toggleFacing();
                        actor.sprite.play(35, 1);
                    }
                } else if (actor.sprite.kind != 35) {
                    actor.chooseTurnAnim(angle);
                }
            }
            lastPickup = angle;
            lastRowOffset = diff;
        }
        if (kind == 10) {
            prevX = posX;
        }
    }

    public final boolean isSpecialKind() {
        if (blockIndex == -1) {
            return false;
        }
        int index = Game.actorData[blockIndex];
        if (Game.actorKinds[index + 3] == 10) {
            return true;
        }
        return false;
    }

    /**
     * While attached, the position comes from the anchor node plus the owner kind's offset in
     * fixed point, not from posX.
     */
    public final int getPosition() {
        int result = posX;
        if (blockIndex != -1) {
            int index = Game.actorData[blockIndex];
            short targetKind = Game.actorKinds[index + 10];
            short ownerKind = Game.actorKinds[index];
            int offset = Game.kindOffset[ownerKind] << 8;
            result = Game.actorData[targetKind + 4] + offset;
        }
        return result;
    }

    private void drawPath() {
        if (!moving) {
            return;
        }
        int frameOffset = Animator.frameTable[0][12];
        int offsetY = Animator.getOffsetY();
        int[] hit;
        if ((hit = Game.findHit(sprite, MathUtil.toPixels(posX), MathUtil.toPixels(posY))) == null) {
            return;
        }
        Game.drawLine(4, hit[0] - frameOffset, hit[1] - offsetY, targetX - frameOffset, targetY - offsetY);
    }

    private boolean enterAirState() {
        if (pendingState == 47) {
            return false;
        }
        if (mode != 0) {
            return false;
        }
        if (!MathUtil.justPressed(5) && !MathUtil.justPressed(11)) {
            return false;
        }
        savedState = state;
        if (state == 13) {
            state = 12;
        }
        requestAction(20);
        return true;
    }

    private boolean isPushingTowardRow() {
        if (facing == 0
                && (MathUtil.isHeld(3) || MathUtil.wasReleased(3) || MathUtil.isHeld(10) || MathUtil.wasReleased(10))
                && !MathUtil.isHeld(4) && !MathUtil.isHeld(12)
                || facing == 1
                && (MathUtil.isHeld(4) || MathUtil.wasReleased(4) || MathUtil.isHeld(12) || MathUtil.wasReleased(12))
                && !MathUtil.isHeld(3) && !MathUtil.isHeld(10)) {
            return true;
        }
        return false;
    }

    /**
     * Here velocityX holds only a direction sign (-1, 0 or 1) for the requested action.
     */
    private boolean handleTurn() {
        if (MathUtil.justPressed(1) || MathUtil.justPressed(8)
                || MathUtil.justPressed(9) && facing == 0
                || MathUtil.justPressed(7) && facing == 1) {
            clearFlag(9);
            if (sprite.kind == 8) {
                velocityX = 0;
                if (MathUtil.justPressed(8)) {
                    velocityX = 0;
                } else if (MathUtil.justPressed(9) && facing == 0) {
                    velocityX = 1;
                } else if (MathUtil.justPressed(7) && facing == 1) {
                    velocityX = -1;
                }
                requestAction(7);
            } else {
                if (MathUtil.justPressed(10) || MathUtil.justPressed(3)) {
                    velocityX = -1;
                }
                if (MathUtil.justPressed(12) || MathUtil.justPressed(4)) {
                    velocityX = 1;
                }
                requestAction(9);
            }
            return true;
        } else if (MathUtil.justPressed(7) && facing == 0
                || MathUtil.justPressed(9) && facing == 1) {
            clearFlag(9);
            velocityX = -velocityX;
            if (velocityX == 0) {
                if (MathUtil.justPressed(9)) {
                    velocityX = 1;
                } else if (MathUtil.justPressed(7)) {
                    velocityX = -1;
                }
            }
            requestAction(9);
            return true;
        } else {
            return false;
        }
    }

    public final boolean applyDirectionHint() {
        if (bombs != 1 && bombs != 7 && bombs != 9 && bombs != 8) {
            return false;
        }
        velocityX = 0;
        if (bombs == 1 || bombs == 8) {
            velocityX = 0;
        }
        if (bombs == 7 || bombs == 1 && MathUtil.isHeld(3) || bombs == 8 && MathUtil.isHeld(10)) {
            velocityX = -1;
        }
        if (bombs == 9 || bombs == 1 && MathUtil.isHeld(4) || bombs == 8 && MathUtil.isHeld(12)) {
            velocityX = 1;
        }
        requestAction(7);
        return true;
    }

    /**
     * Turning moves the actor one pixel (256) toward the new facing. prevX follows, so the shift
     * is not treated as motion.
     */
    private boolean tryFlipDirection() {
        if (facing == 0 && (MathUtil.justPressed(3) || MathUtil.justPressed(10) || MathUtil.justPressed(7))
                || facing == 1 && (MathUtil.justPressed(4) || MathUtil.justPressed(12) || MathUtil.justPressed(9))) {
            if (facing == 0) {
                facing = 1;
                velocityX = -1;
                posX -= 256;
            } else if (facing == 1) {
                facing = 0;
                velocityX = 1;
                posX += 256;
            }
            prevX = posX;
            setFlag(7);
            clearFlag(1);
            clearFlag(0);
            sprite.play(31, 1);
            requestAction(7);
            return true;
        }
        return false;
    }
}
