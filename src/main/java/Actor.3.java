import javax.microedition.lcdui.Graphics;

final class Actor {
    boolean blocked = false;
    private long elapsedMs = 0L;
    public int timer;
    public static int LEVEL_COUNT;
    public static int SCORE;
    public static int boundsRight;
    public static int LIVES;
    public static int BONUS;
    public static int bombs;
    static int originX;
    static int LEVEL_INDEX;
    private static boolean active;
    private static int flagState;
    static int[] bounds;
    private int pendingState;
    public int state;
    public int phase;
    private boolean dirty;
    private boolean alive;
    static int counter2;
    public static Actor current2;
    private static byte defaultFrame;
    static int cooldown;
    private int groupId;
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
    private int counter;
    private int actionCounter;
    int baseSpeedX;
    int baseSpeedY;
    int blockIndex;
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
    static int count;
    static Actor[] actors;

    /**
     * Fills the shared bounds array as screen-space left, top, right, bottom for the actor's type
     * (state2), then copies it into the actor. The array is static, so each call overwrites the
     * last result.
     */
    public static void setBounds(Actor actor) {
        switch (actor.state2) {
            case 7: {
                Actor actor1 = actor;
                // State 47 gives a zero-size box at the actor's own point.
                if (actor.state == 47) {
                    bounds[0] = bounds[2] = MathUtil.toScreen(actor1.posX);
                    bounds[1] = bounds[3] = MathUtil.toScreen(actor1.posY);
                    break;
                }
                if (actor1.state == 7 || actor1.state == 9) {
                    // In states 7 and 9 the box is only the raised one while moving up (velocityY
                    // below zero); otherwise it falls through to the later checks.
                    if (actor1.velocityY < 0) {
                        bounds[0] = MathUtil.toScreen(actor1.posX) - 10;
                        bounds[1] = MathUtil.toScreen(actor1.posY) - 48;
                        bounds[2] = MathUtil.toScreen(actor1.posX) + 10;
                        bounds[3] = MathUtil.toScreen(actor1.posY) - 5;
                        break;
                    }
                }
                if (actor1.state == 43 || actor1.state == 41 || actor1.state == 46 || actor1.state == 42) {
                    bounds[0] = MathUtil.toScreen(actor1.posX) - 10;
                    bounds[1] = MathUtil.toScreen(actor1.posY) - 5;
                    bounds[2] = MathUtil.toScreen(actor1.posX) + 11;
                    bounds[3] = MathUtil.toScreen(actor1.posY);
                    break;
                }
                if (actor1.state == 17 || actor1.sprite.animId == 45 || actor1.sprite.animId == 42 || actor1.sprite.animId == 49 || actor1.sprite.animId == 43) {
                    bounds[0] = MathUtil.toScreen(actor1.posX) - 10;
                    bounds[1] = MathUtil.toScreen(actor1.posY) - 16;
                    bounds[2] = MathUtil.toScreen(actor1.posX) + 10;
                    bounds[3] = MathUtil.toScreen(actor1.posY);
                    break;
                }
                bounds[0] = MathUtil.toScreen(actor1.posX) - 10;
                // Default standing box is 20 wide and 68 tall above the feet.
                bounds[1] = MathUtil.toScreen(actor1.posY) + -68 + 0;
                bounds[2] = MathUtil.toScreen(actor1.posX) + 10;
                bounds[3] = MathUtil.toScreen(actor1.posY);
                // State 19 mirrors the default box below the position instead: for posY at screen
                // 100, top is 100 and bottom is 168.
                if (actor1.state == 19) {
                    bounds[1] = MathUtil.toScreen(actor1.posY);
                    bounds[3] = MathUtil.toScreen(actor1.posY) - -68;
                    break;
                }
                break;
            }
            case 26: {
                Actor actor1 = actor;
                // A blocked type 26 actor gets an all-zero box at the screen origin.
                if (actor.blocked) {
                    int[] boundsA = bounds;
                    int[] boundsB = bounds;
                    int[] boundsC = bounds;
                    bounds[3] = 0;
                    boundsC[2] = 0;
                    boundsB[1] = 0;
                    boundsA[0] = 0;
                    break;
                }
                // Both branches produce the same 50 by 20 box, so the animation check does not
                // change the result.
                if (actor1.sprite.animId == 7 || actor1.sprite.animId == 8 || actor1.sprite.animId == 9) {
                    bounds[0] = MathUtil.toScreen(actor1.posX) - 25;
                    bounds[1] = MathUtil.toScreen(actor1.posY) - 20;
                    bounds[2] = MathUtil.toScreen(actor1.posX) + 25;
                    bounds[3] = MathUtil.toScreen(actor1.posY);
                    break;
                }
                bounds[0] = MathUtil.toScreen(actor1.posX) - 25;
                bounds[1] = MathUtil.toScreen(actor1.posY) - 20;
                bounds[2] = MathUtil.toScreen(actor1.posX) + 25;
                bounds[3] = MathUtil.toScreen(actor1.posY);
                break;
            }
            case 40:
            case 41:
            case 42: {
                Actor actor1 = actor;
                if (actor1.sprite.animId == 6 || actor1.sprite.animId == 5) {
                    bounds[0] = MathUtil.toScreen(actor1.posX) - 9;
                    bounds[1] = MathUtil.toScreen(actor1.posY) - 24;
                    bounds[2] = MathUtil.toScreen(actor1.posX) + 9;
                    bounds[3] = MathUtil.toScreen(actor1.posY);
                    break;
                }
                bounds[0] = MathUtil.toScreen(actor1.posX) - 9;
                bounds[1] = MathUtil.toScreen(actor1.posY) + -42 + 0;
                bounds[2] = MathUtil.toScreen(actor1.posX) + 9;
                bounds[3] = MathUtil.toScreen(actor1.posY);

                break;
            }
            case 46: {
                Actor actor1 = actor;
                // Box is 24 by 24 centred on the position plus params[5] and params[6] plus the
                // Animator offsets; params must hold at least 7 entries.
                bounds[0] = MathUtil.toScreen(actor1.posX) + actor1.params[5] + Animator.offsetTable[0][12] - 12;
                bounds[1] = MathUtil.toScreen(actor1.posY) + actor1.params[6] + Animator.getBaseOffset() - 12;
                bounds[2] = MathUtil.toScreen(actor1.posX) + actor1.params[5] + Animator.offsetTable[0][12] + 12;
                bounds[3] = MathUtil.toScreen(actor1.posY) + actor1.params[6] + Animator.getBaseOffset() + 12;
                break;
            }
            case 47: {
                Actor actor1 = actor;
                Game.computeHitBox(actor.sprite, MathUtil.toScreen(actor1.posX), MathUtil.toScreen(actor1.posY), 0, bounds);
                break;
            }
            case 48: {
                Actor actor1 = actor;
                // Box is 20 by 20 centred on the position shifted by params[3] and params[4].
                bounds[0] = MathUtil.toScreen(actor1.posX) + actor1.params[3] - 10;
                bounds[1] = MathUtil.toScreen(actor1.posY) + actor1.params[4] - 10;
                bounds[2] = MathUtil.toScreen(actor1.posX) + actor1.params[3] + 10;
                bounds[3] = MathUtil.toScreen(actor1.posY) + actor1.params[4] + 10;
                break;
            }
            case 57: {
                Actor actor1 = actor;
                Game.computeHitBox(actor.sprite, MathUtil.toScreen(actor1.posX), MathUtil.toScreen(actor1.posY), 0, bounds);
                break;
            }
            case 92: {
                Actor actor1 = actor;
                int flipped = 0;
                // Sprite kind 2 draws mirrored, so the box is computed flipped.
                if (actor1.sprite.getKind() == 2) {
                    flipped = 1;
                }
                actor1.sprite2.computeBox(bounds, 42, MathUtil.toScreen(actor1.posX), MathUtil.toScreen(actor1.posY), flipped);
                break;
            }
            default:
                // Any other type takes its box from the current animation frame.
                drawSprite(actor);
        }
        // cellX and cellY receive the top and bottom edges, not cell coordinates.
        actor.boundLeft = bounds[0];
        actor.cellX = bounds[1];
        actor.boundRight = bounds[2];
        actor.cellY = bounds[3];
    }

    private static void drawSprite(Actor actor) {
        int flipped = 0;
        // With no animation playing the shared bounds keep the previous box, and the caller still
        // copies that into the actor.
        if (actor.sprite.animId == -1) {
            return;
        }
        if (actor.sprite.getKind() == 2) {
            flipped = 1;
        }
        actor.sprite2.computeBox(bounds, actor.sprite2.getFrameIndex(actor.sprite.animId, actor.sprite.animIndex), MathUtil.toScreen(actor.posX), MathUtil.toScreen(actor.posY), flipped);
    }

    /**
     * Moves the actor to its entry in Game.frameData, offset by the tile origin shifted left by 8
     * into the same fixed-point scale as posX and posY. The previous position is saved first so
     * the caller can see how far it moved.
     */
    final void updateFrame() {
        // A blockIndex of -1 means the actor has no data entry.
        if (blockIndex == -1) {
            return;
        }
        int frame = Game.frameData[blockIndex];
        short index = Game.blockTable[frame];
        short tileX = Game.tileTable[index];
        int offset = 0;
        int shiftX = tileX << 8;
        int shiftY = Game.tileTable[index + 1] << 8;
        prevX = posX;
        prevY = posY;
        posX = Game.frameData[blockIndex + 4] + shiftX;
        posY = Game.frameData[blockIndex + 5] + shiftY;
        // Uses the same 20 by 68 box as the default standing box, without copying it into the
        // actor.
        bounds[0] = MathUtil.toScreen(posX) - 10;
        bounds[1] = MathUtil.toScreen(posY) + -68 + offset;
        bounds[2] = MathUtil.toScreen(posX) + 10;
        bounds[3] = MathUtil.toScreen(posY);
    }

    /**
     * Flag bits live in counter; bit must be 0 to 31.
     */
    final void setFlag(int bit) {
        counter |= 1 << bit;
    }


    final void clearFlag(int bit) {
        counter &= ~(1 << bit);
    }


    final boolean hasFlag(int bit) {
        if ((counter & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    final void setSpriteFrame(int value) {
        if (sprite == null) {
            return;
        }
        sprite.play(value, -1);
    }

    /**
     * Bit 0 of actionCounter decides facing: clear faces 0 with loop mode 0, set faces 1 with loop
     * mode 2.
     */
    final void setStatus(int bits) {
        actionCounter |= bits;
        if ((actionCounter & 1) == 0) {
            if (sprite != null) {
                sprite.setLoopMode(0);
            }
            facing = 0;
            return;
        }
        if (sprite != null) {
            sprite.setLoopMode(2);
        }
        facing = 1;
    }

    final void clearStatus(int bits) {
        actionCounter &= ~bits;
        if ((actionCounter & 1) == 0) {
            if (sprite != null) {
                sprite.setLoopMode(0);
            }
            facing = 0;
            return;
        }
        if (sprite != null) {
            sprite.setLoopMode(2);
        }
        facing = 1;
    }

    /**
     * Looks only at actors of the listed types and returns the first with the given group. If none
     * matches, it falls back to the player, so the result is never null unless the player is null.
     */
    public static Actor findByGroup(int groupId) {
        for (int index = 0; index < count; ++index) {

            Actor actor;
            if (!((actor = actors[index]).state2 == 7 || actor.state2 == 47 || actor.state2 == 8 || actor.state2 == 9 || actor.state2 == 26 || actor.state2 == 92) && actor.state2 != 40 && actor.state2 != 41 && actor.state2 != 42) {
                continue;
            }

            if (groupId == actor.groupId) {
                return actor;
            }
        }
        return Game.player;
    }

    private boolean isRightOf(Actor other) {
        if (posX > other.posX) {
            return true;
        }
        return false;
    }

    private boolean isFacingTarget() {
        boolean isRight;
        // True when the actor is right of the player and facing 1, or not right of it and facing
        // 0.
        if ((isRight = isRightOf(Game.player)) && facing == 1 || !isRight && facing == 0) {
            return true;
        }
        return false;
    }

    private void toggleFacing() {
        facing ^= 1;
        updateSpriteFacing();
    }

    /**
     * Facing 0 uses loop mode 0 and facing 1 uses loop mode 2, matching setStatus.
     */
    private void updateSpriteFacing() {
        if (facing == 0) {
            sprite.setLoopMode(0);
            return;
        }
        sprite.setLoopMode(2);
    }

    private void startMove(int speed) {
        this.speed = speed;
        baseSpeedX = 1;
        computeVelocity();
    }

    private void stopMove() {
        speed = 0;
        velocityX = 0;
        velocityY = 0;
    }

    private void computeVelocity() {
        // Facing 1 negates both speed components.
        if (facing == 0) {
            velocityX = baseSpeedX;
            velocityY = baseSpeedY;
            return;
        }
        velocityX = -baseSpeedX;
        velocityY = -baseSpeedY;
    }

    private int horizontalDistance() {
        int dist;
        if ((dist = MathUtil.toScreen(Game.player.posX) - MathUtil.toScreen(posX)) < 0) {
            return -dist;
        }
        return dist;
    }

    /**
     * The vertical part uses the cosine of the complementary angle and is negated because screen Y
     * grows downward. Flag 1 is then cleared and flag 0 set.
     */
    private void setVelocityAngle(int angle, int speed) {
        velocityX = MathUtil.toScreen(speed * MathUtil.cos(angle));
        velocityY = -MathUtil.toScreen(speed * MathUtil.cos(MathUtil.angleMax - angle));
        clearFlag(1);
        setFlag(0);
    }

    private void move() {
        // The velocity is per second and frameDelta is in milliseconds, so dividing by 1000 scales
        // movement to this frame. For velocity 2560 and a delta of 50, posX grows by 128.
        posX += velocityX * MathUtil.frameDelta / 1000;
        posY += velocityY * MathUtil.frameDelta / 1000;
    }

    private void applyGravity(int gravity) {
        velocityY += gravity * MathUtil.frameDelta / 1000;
    }

    /**
     * State 4 takes no damage. Type 7 publishes its value before the pause check and clamps at 0.
     * Type 8 never takes damage, and type 47 takes none while paused.
     */
    public final void takeDamage(int amount) {
        if (state == 4) {
            return;
        }
        if (state2 == 7) {
            Game.sharedDuration = duration;
            if (Game.paused) {
                return;
            }
            duration -= amount;
            if (duration < 0) {
                duration = 0;
                return;
            }
        } else if (state2 != 8) {
            if (state2 == 47 && Game.paused) {
                return;
            }
            duration -= amount;
        }
    }

    private static void tickTimer(Actor actor) {
        actor.timer -= MathUtil.frameDelta;
        if (actor.timer <= 0) {
            actor.requestAction(0);
        }
    }

    private static void drawAnimation(Actor actor) {
        int screenX = MathUtil.toScreen(actor.posX);
        int screenY = MathUtil.toScreen(actor.posY);
        int drawX = screenX - Animator.offsetTable[0][12];
        int drawY = screenY - Animator.getBaseOffset();
        if (actor.state2 == 7) {
            // The frame advances every 66 ms of timer, divided by the frame count, then wraps
            // through the animation's frames.
            int frame = actor.timer / (Game.sprites[0].getFrameCount(84) * 66);
            int frameNo = frame % Game.sprites[0].getFrameCount(84);
            Graphics graphics;
            Game.sprites[0].drawFrame(graphics = MathUtil.screenGraphics, 84, frameNo, drawX, drawY, 0, 0, 0);
        }
    }

    private static void destroy(Actor actor) {
        // The player and type 92 actors are cleared without the hit count or effect.
        if (actor == Game.player || actor.state2 == 92) {

        } else {
            Game.hitCount++;
            Game.spawnEffect(1, MathUtil.toScreen(actor.posX) - 8, MathUtil.toScreen(actor.posY) - 32 - MathUtil.randomRange(0, 16), 5, MathUtil.randomRange(0, 3), -1);
        }
        actor.timer = 0;
        actor.velocityX = 0;
        actor.velocityY = 0;
        actor.duration = 0;
    }

    private void onAnimationEnd(Actor actor) {
        actor.timer += MathUtil.frameDelta;

        // Type 40 to 42 actors whose pending state is 13 are removed (state2 -1). Type 26 is only
        // marked blocked once and is not removed. Other types except 7 are removed.
        if (actor.sprite.isFinished()) {
            if (actor.state2 == 40 || actor.state2 == 41 || actor.state2 == 42) {
                if (pendingState == 13) {
                    actor.state2 = -1;
                }
            }

            if (actor.state2 != 7) {
                if (actor.state2 == 26) {
                    if (!blocked) {
                        elapsedMs = MathUtil.currentTime;
                        blocked = true;
                        requestAction(0);
                        duration = 19;
                        dropCount = 19;
                    }
                } else {
                    actor.state2 = -1;
                }
            }
            // Game is told the actor is done only while an action is pending.
            if (Game.pendingAction != -1) {
                Game.onActorDone();
            }
        }
    }

    public static void triggerAll() {
        for (int index = 0; index < count; ++index) {
            Actor actor;
            if (!((actor = actors[index]).state2 == 7 || actor.state2 == 9 || actor.state2 == 26 || actor.state2 == 92) && actor.state2 != 40 && actor.state2 != 41 && actor.state2 != 42) {
                continue;
            }
            actor.requestAction(1);
        }
    }

    private static void resetIfIdle(Actor actor) {
        if (!Game.godMode) {
            actor.requestAction(0);
        }
    }

    static void setOrigin(int x, int y, int flag) {
        // Coordinates are shifted left by 8 into the fixed-point scale. Any flag of 1 or more is
        // stored as 1.
        originX = x << 8;
        LEVEL_INDEX = y << 8;
        if (flag < 1) {
            flagState = 0;
            return;
        }
        flagState = 1;
    }

    private static void reset(Actor actor) {
        actor.pendingState = -1;
        actor.phase = -1;
        actor.dirty = false;
        actor.alive = true;
        actor.state = -1;
    }
    final void requestAction(int newPhase)
    {
        // While cooldown is positive, a type 7 actor ignores requests for phase 2.
        if (cooldown > 0 && state2 == 7 && newPhase == 2) {
            return;
        }
        // A change is taken only when none of these hold: phase 2 requested while state is 4 or
        // 34, phase is 2 and the request is not 1, phase is 4 or 1, or state is 4 unless the
        // request is 34 or the type is 26 or 40. Phases 1 and 4 are never left through this
        // method.
        if ((newPhase != 2 || state != 4 && state != 34) && (phase != 2 || newPhase == 1) && phase != 4 && (state != 4 || newPhase == 34 || state2 == 26 || state2 == 40) && phase != 1) {
            if (state2 == 7) {
                // For type 7, phases 36, 37 and 38 can only be left by a request for phase 1.
                if ((phase == 37 || phase == 38 || phase == 36) && newPhase != 1) {
                    return;
                }
                clearFlag(15);
            }
            // Setting dirty marks the new phase as not yet handled; the request is only recorded
            // here.
            phase = newPhase;
            dirty = true;
        }
    }
}
