final class Actor {
    boolean blocked = false;
    private long blockedSince = 0L;
    public int timer;
    public static final int FULL_SPEED;
    public static final int ACTOR_LIMIT;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    static int activeCount;
    private static boolean active;
    static int[] bounds;
    private int pendingState;
    public int state;
    public int phase;
    private boolean dirty;
    private boolean alive;
    static int spawnX;
    static int spawnY;
    private boolean visible;
    private static int comboCount;
    private static int[] sharedTable;
    public static int mode;
    public static Actor lastActor;
    private static boolean suspended;
    private static byte inputBits;
    private static boolean locked;
    private static int bodyRadius;
    private static int bodyHeight;
    private static int accelX2;
    private static int accelXBoost;
    private static int maxFall2;
    private static int gravity2;
    private static int nudge;
    private static int fallSpeed;
    private static int decel;
    static final int MAX_LAPS;
    static int checkpoint;
    static int cooldown;
    private int hits;
    int originX;
    int originY;
    int variant;
    int state2;
    int facing;
    int prevX;
    int prevY;
    int posX;
    int posY;
    int duration;
    int counter;
    private int hp;
    private int actionCounter;
    int fallDist;
    int level;
    int carriedItem;
    int boundLeft;
    int cellX;
    int boundRight;
    int cellY;
    int[] params;
    int velocityX;
    int speed;
    SpriteData sprite2;
    Animator sprite = null;
    static short[] frameTable;

    final void update() {
        int oldX = this.posX;
        int oldY = this.posY;
        // While the player is in state 34, only actors of kind 7 and 47 keep updating. Every other
        // kind stops here for the frame, before any hit test, movement or redraw.
        if (Game.player.state == 34 && this.state2 != 7 && this.state2 != 47) {
            return;
        }
        // check whether the player's attack hits this actor
        if (this.state2 != 7 && this.state2 != 47 && this.state2 != 22 && this.state2 != 30
                && (this.state2 != 8 || this.params[0] == 5)) {
            if (this.state != 4) {
                Actor player = Game.player;
                // Player states 23, 24, 26, 30 and 33 count as attacking. Any other player state
                // leaves this actor untouched by the hit test.
                int attacking = player.state != 26 && player.state != 30 && player.state != 23
                        && player.state != 33 && player.state != 24 ? 0 : 1;
                int unusedIndex = 0;
                if (attacking != 0) {
                    setBounds(this);
                    computeAttackBox(player);
                    // A hit needs a non-empty attack box. Player state 24 is the exception: it
                    // passes whenever Game.attackActive is set, even with an empty box. Flag 6
                    // exempts this actor either way.
                    if ((bounds[2] > 0 && bounds[3] > 0 || player.state == 24 && Game.attackActive)
                            && !this.hasFlag(6)) {
                        if (this.state2 == 8) {
                            // For kind 8, the bottom edge cellY is pulled up to the top edge plus
                            // half the height, so only the upper half can be struck. A carried
                            // item pushes that edge down by its frame value plus 12. Example: top
                            // 100, bottom 140 and no item give a new bottom of 120.
                            int height = this.cellY - this.cellX;
                            int unusedOffset = 0;
                            int half = height / 2;
                            if (this.carriedItem != -1) {
                                half += 1 * Game.frameData[Game.frameMap[this.carriedItem + 11] + 3] + 12;
                            }
                            this.cellY = this.cellX + half;
                        }
                        if ((Game.overlaps(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3],
                                this.boundLeft, this.cellX, this.boundRight, this.cellY) || Game.touches(this))
                                && (this.state != 2 && this.state != 2 || this.hp != comboCount)) {
                            if (this.state != 4) {
                                this.phase = -1;
                            }
                            if (this.state2 == 8) {
                                if (this.state == 10 && this.carriedItem != -1) {
                                    this.requestAction(2);
                                    pushState(this);
                                    applyMode(this);
                                }
                            } else {
                                // Recording comboCount here blocks this actor from being hit again
                                // until the combo advances or the actor returns to state 0.
                                this.hp = comboCount;
                                this.requestAction(2);
                                int damage = lookupDamage(mode, 0);
                                int unusedExtra = 0;
                                // Damage grows linearly with the combo. Example: base 10 with 4
                                // per combo step gives 10 + 2 * 4 = 18 at comboCount 2.
                                this.takeDamage(damage + comboCount * lookupDamage(mode, 1));
                                // The effect plays only for the first three combo steps (0, 1 and
                                // 2).
                                if (comboCount < 3) {
                                    Game.showEffect(2, 0);
                                }
                            }
                            // Flag 22 is set on the player whenever this actor is struck,
                            // including kind 8 when no carried-item action follows.
                            player.setFlag(22);
                        }
                    }
                }
            }
        }
        if (this.state2 == 26) {
            // A kind 26 actor stays inert for 10000 time units after blockedSince. The blocked
            // flag is cleared only once that wait has passed.
            if (MathUtil.currentTime - this.blockedSince < 10000L) {
                return;
            }
            if (this.blocked) {
                this.blocked = false;
            }
        }

        switch (this.state2) {
            case 7:
                update2();
                break;

            case 8:
                // With params[0] equal to 4, params[1] counts down by frame time. When it runs
                // out, params[10] toggles between 6 and 3 and picks which param reloads the timer.
                if (this.params[0] == 4) {
                    this.params[1] -= MathUtil.frameMs;
                    if (this.params[1] < 1) {
                        if (this.params[10] == 6) {
                            this.params[10] = 3;
                        } else {
                            this.params[10] = 6;
                        }
                        // Multiplication binds before the shift, so the reload is (params[n] * 40)
                        // << 1. Example: params[6] = 5 adds 400. Adding to the leftover keeps the
                        // overshoot from being lost.
                        this.params[1] += this.params[this.params[10]] * 40 << 1;
                    }
                }
                this.prevX = this.posX;
                this.prevY = this.posY;
                applyMode(this);
                this.advance();
                this.runStateTick(1);
                // phase equal to -1 means no transition is queued. The exit hook (argument 3) runs
                // only when one is queued and the state has been marked dirty.
                if (this.phase != -1 && this.dirty) {
                    this.runStateTick(3);
                    pushState(this);
                }
                break;

            case 9:
                this.prevX = this.posX;
                this.prevY = this.posY;
                applyMode(this);
                this.advance();
                this.runAiState(1);
                if (Game.paused == false) {
                    this.move();
                }
                if (this.dirty == true) {
                    this.runAiState(3);
                    pushState(this);
                }
                setBounds(this);
                break;

            case 22:
                this.prevX = this.posX;
                this.prevY = this.posY;
                applyMode(this);
                this.advance();
                this.updateState(1);
                if (this.dirty) {
                    this.updateState(3);
                    pushState(this);
                }
                break;

            case 57:
                // drawSprite fills bounds, and the on-screen test below uses those fresh values.
                drawSprite(this);
                if (Game.inBounds(bounds[0], bounds[1], bounds[2], bounds[3])) {
                    Actor self = this;
                    this.advance();
                    // The kill is counted once: play(-1, 1) switches the sprite away from kind
                    // params[1], so this branch does not fire again.
                    if (self.state == 4
                            && self.sprite.kind == self.params[1]
                            && self.sprite.isFinished() == true) {
                        self.sprite.play(-1, 1);
                        Game.kills++;
                    }
                }
                break;

            case 26:
                // A blocked actor, or one with flag 7, skips its whole update this frame,
                // including bounds and fall checks.
                if (this.blocked || this.hasFlag(7)) {

                } else {
                    this.prevX = this.posX;
                    this.prevY = this.posY;
                    // While paused, the animation advances before the entry hook runs, which is
                    // the reverse of the normal order. Movement, gravity and collision are
                    // skipped.
                    if (Game.paused) {
                        this.advance();
                        applyMode(this);
                        this.runState(1);
                        this.exitIfPending();
                    } else {
                        applyMode(this);
                        this.advance();
                        this.runState(1);
                        if (Game.player.hasFlag(15) == false
                                && Game.player.state != 47) {
                            Game.showHint(16);
                        }
                        this.move();
                        if (this.hasFlag(0) == true) {
                            this.applyGravity(FULL_SPEED);
                        }
                        this.exitIfPending();
                        setBounds(this);
                        Game.checkFallen(this);
                        if (this.hasFlag(1) == true) {
                            Game.onPlayerHit(this);
                        }
                    }
                }
                break;

            case 40:
            case 41:
            case 42:
                prevX = this.posX;
                this.prevY = this.posY;
                if (Game.paused) {
                    this.advance();
                    applyMode(this);
                    this.runMoverState(1);
                    this.flushPending();
                } else {
                    applyMode(this);
                    this.advance();
                    this.runMoverState(1);
                    if (this.state != 4) {
                        this.move();
                    }
                    this.flushPending();
                    if (this.state != 4) {
                        setBounds(this);
                        if (this.hasFlag(1) == true) {
                            // When touching the player (flag 1), horizontal speed is reset to the
                            // base speed in the facing direction. It is only reset if the actor
                            // was already moving horizontally.
                            this.fallDist = this.speed;
                            if (this.velocityX != 0) {
                                if (this.facing == 0) {
                                    this.velocityX = this.fallDist;
                                } else {
                                    this.velocityX = -this.fallDist;
                                }
                            }
                        }
                    }
                }
                break;

            case 92:
                prevX = this.posX;
                this.prevY = this.posY;
                // turn to face the pressed direction
                if ((inputBits & 4) != 0 && this.facing != 0 || (inputBits & 8) != 0 && this.facing != 1) {
                    this.turnAround();
                }
                if (Game.paused) {
                    this.advance();
                    applyMode(this);
                    this.runHoldState(1);
                    this.settleState();
                } else {
                    applyMode(this);
                    this.advance();
                    this.runHoldState(1);
                    this.move();
                    if (this.hasFlag(0) == true) {
                        this.applyGravity(FULL_SPEED);
                    }
                    this.settleState();
                    setBounds(this);
                    Game.checkFallen(this);
                    if (this.hasFlag(1) == true) {
                        Game.onPlayerHit(this);
                    }
                }
                break;

            case 46:
                // params[2] equal to -1 disables this kind entirely, including its animation.
                if (this.params[2] == -1) {

                } else {
                    this.advance();
                    if (this.state == 4) {
                        int offX = Animator.offsets[0][12];
                        int offY = Animator.getOffsetY();
                        this.resetTarget();
                        Game.kills++;
                        // play(-1, -1) is applied on the kill frame, after the kill is counted.
                        this.sprite.play(-1, -1);
                        if (this.params[7] != -1) {
                            // The spawn point is the tile position plus the sprite offset plus the
                            // params[5] and params[6] displacement. params[7] gives the direction,
                            // and -1 spawns nothing.
                            int sx = MathUtil.toTile(this.posX) + offX + this.params[5];
                            int sy = MathUtil.toTile(this.posY) + offY + this.params[6];
                            int dir = this.params[7];
                            int py2 = sy;
                            int px2 = sx;
                            switch (dir) {
                                case 1:
                                    // Direction 1 spawns nothing while mode is 3.
                                    if (mode != 3) {
                                        Game.addSprite(1, px2, py2, Game.bulletTypes.length - 2, 3, dir);
                                    }
                                    break;
                                case 0:
                                    Game.addSprite(1, px2, py2, Game.bulletTypes.length - 2, 4, dir);
                                    break;
                                default:
                                    Game.addSprite(1, px2, py2, Game.bulletTypes.length - 2,
                                            MathUtil.randomInt(0, 3), -1);
                                    break;
                            }
                        }
                    } else {
                        if (Game.collides(this.boundLeft - Animator.offsets[0][12],
                                this.cellX - Animator.getOffsetY(),
                                this.boundRight - this.boundLeft,
                                this.cellY - this.cellX,
                                Game.player.boundLeft, Game.player.cellX, Game.player.boundRight - Game.player.boundLeft,
                                Game.player.cellY - Game.player.cellX) == true) {
                            // Contact only counts when cooldown has expired and the actor is not
                            // active. The player takes 9999 damage unless its sprite kind is 7,
                            // and this actor always takes 30.
                            if (cooldown <= 0 && this.isActive() == false) {
                                Animator tmpAnim = Game.player.sprite;
                                Object object = null;
                                if (tmpAnim.kind != 7) {
                                    Game.player.takeDamage(9999);
                                }
                                this.takeDamage(30);
                            }
                        }
                        // Path progress along params[0] stops while Game.freezeCounter is nonzero.
                        // params[2] is the step index, incremented after use.
                        if (Game.freezeCounter == 0) {
                            this.params[3] = Game.nextFrame(this.params[0], this.params[2]++, this, this.params[3]);
                        }
                        setBounds(this);
                    }
                }
                break;

            case 47:
                prevX = this.posX;
                this.prevY = this.posY;
                int selX = Animator.offsets[0][12];
                int selY = Animator.getOffsetY();
                // State 34 lasts exactly one frame: it is cleared and the timers are reset before
                // anything else runs.
                if (this.state == 34) {
                    this.state = 0;
                    this.resetTimers();
                    break;
                }
                if (cooldown <= 0) {
                    this.advance();
                    cooldown = 0;
                    if (this.state == 4) {
                        this.sprite.play(-1, -1);
                        // timer is 0 only on the first death frame, so the checkpoint is
                        // decremented once per death. Reaching 0 moves to the next level with mode
                        // 1.
                        if (this.timer == 0) {
                            Game.savedLives = checkpoint;
                            if (--checkpoint <= 0) {
                                mode = 1;
                                Game.nextLevel();
                            } else {
                                this.resetTimers();
                                // On respawn, mode steps down: below 1 becomes 0, 3 becomes 2, and
                                // anything else becomes 1. A 1000 unit cooldown follows.
                                if (mode < 1) {
                                    mode = 0;
                                } else if (mode == 3) {
                                    mode = 2;
                                } else {
                                    mode = 1;
                                }
                                this.sprite.play(1, -1);
                                cooldown = 1000;
                                break;
                            }
                        }
                        Game.showEffect(5, 0);
                        this.timer += MathUtil.frameMs;
                        // After 1000 units in the dying state the level is reloaded, and state 34
                        // makes the next frame reset the timers.
                        if (this.timer >= 1000) {
                            Game.levelDone = false;
                            this.loadStartPosition();
                            Game.clearLevel();
                            this.sprite.play(1, -1);
                            this.setupLevel();
                            this.state = 34;
                            Game.playSound(28);
                        }
                        break;
                    }
                } else {
                    // During the cooldown the timers keep being reset, so the death path above
                    // cannot start.
                    cooldown -= MathUtil.frameMs;
                    this.resetTimers();
                }
                if (!Game.paused) {
                    Actor act = this;
                    int dx = 0, dy = 0;

                    // active stays true only while key 11 or key 5 is held. It decides whether
                    // sprite kind 5 loops back to 1 or moves on to 6.
                    if (MathUtil.keyHeld(11) == false
                            && MathUtil.keyHeld(5) == false) {
                        active = false;
                    }

                    if (Game.gameOver) {
                        if (act.timer > 2000) {
                            active = true;
                            Animator tmpAnim = act.sprite;
                            Object object = null;
                            if (tmpAnim.kind < 5) {
                                act.sprite.play(5, 1);
                            }
                            MathUtil.quitLevel();
                        }
                    }

                    Animator tmpAnim = act.sprite;
                    Object object = null;
                    // Sprite kinds 5 and up form the scripted sequence 5, 6, 7, 9 and back to 1.
                    // During it only horizontal steering applies, and the vertical motion comes
                    // from the kind's own speed.
                    if (tmpAnim.kind >= 5) {
                        if (MathUtil.keyHeld(10) == true
                                || MathUtil.keyHeld(3) == true) {
                            // Speeds are per 1000 units of frame time and posX is fixed-point with
                            // 8 fraction bits. Example: 2560 over a 20 unit frame moves 51, about
                            // 0.2 pixel. Integer division drops the remainder each frame.
                            act.posX -= bodyRadius * MathUtil.frameMs / 1000;
                        }
                        if (MathUtil.keyHeld(12) == true
                                || MathUtil.keyHeld(4) == true) {
                            act.posX += bodyRadius * MathUtil.frameMs / 1000;
                        }
                    }
                    if (act.sprite.kind == 5) {
                        if (MathUtil.keyHeld(11) == true
                                || MathUtil.keyHeld(5) == true) {
                            act.posY += gravity2 * MathUtil.frameMs / 1000;
                        }
                        if (act.sprite.isFinished() == true) {
                            if (active == false) {
                                act.sprite.play(1, -1);
                            } else {
                                act.sprite.play(6, 1);
                            }
                        }
                    } else if (act.sprite.kind == 6) {
                        act.posY += nudge * MathUtil.frameMs / 1000;
                        if (act.sprite.isFinished() == true) {
                            act.sprite.play(7, 1);
                        }
                    } else if (act.sprite.kind == 7) {
                        act.posY += fallSpeed * MathUtil.frameMs / 1000;
                        if (act.sprite.isFinished() == true) {
                            if (Game.gameOver && act.timer > 2000) {
                                act.sprite.play(7, -1);
                            } else {
                                act.sprite.play(9, 1);
                            }
                        }
                    } else if (act.sprite.kind == 9) {
                        act.posY += decel * MathUtil.frameMs / 1000;
                        // maxFall2 caps posY during kind 9 and ends the sequence early by playing
                        // 1.
                        if (act.posY > maxFall2) {
                            act.posY = maxFall2;
                            act.sprite.play(1, 1);
                        }
                        if (act.sprite.isFinished() == true) {
                            act.sprite.play(1, 1);
                        }
                    } else {
                        if (MathUtil.keyHeld(10) == true
                                || MathUtil.keyHeld(3) == true) {
                            dx = -1;
                        }
                        if (MathUtil.keyHeld(12) == true
                                || MathUtil.keyHeld(4) == true) {
                            dx = 1;
                        }
                        if (MathUtil.keyHeld(8) == true
                                || MathUtil.keyHeld(1) == true) {
                            dy = -1;
                        }
                        if (MathUtil.keyHeld(14) == true
                                || MathUtil.keyHeld(2) == true) {
                            dy = 1;
                        }
                        // The diagonal keys are checked last, so they override any single-axis
                        // keys pressed together with them.
                        if (MathUtil.keyHeld(13) == true) {
                            dy = 1;
                            dx = -1;
                        }
                        if (MathUtil.keyHeld(15) == true) {
                            dy = 1;
                            dx = 1;
                        }
                        if (MathUtil.keyHeld(9) == true) {
                            dy = -1;
                            dx = 1;
                        }
                        if (MathUtil.keyHeld(7) == true) {
                            dy = -1;
                            dx = -1;
                        }
                        // Vertical direction takes priority over horizontal when choosing the
                        // sprite.
                        if (dy < 0) {
                            act.sprite.play(0, -1);
                        } else {
                            if (dy > 0) {
                                act.sprite.play(4, -1);
                            } else if (dx > 0) {
                                act.sprite.play(3, -1);
                            } else if (dx < 0) {
                                act.sprite.play(2, -1);
                            } else {
                                act.sprite.play(1, -1);
                            }
                        }
                        // Downward movement uses accelXBoost instead of accelX2. Horizontal
                        // movement always uses bodyHeight.
                        int maxSpeed = accelX2;
                        if (dy > 0) {
                            maxSpeed = accelXBoost;
                        }
                        if (dx == 0 || dy == 0) {
                            act.posX += bodyHeight * dx * MathUtil.frameMs / 1000;
                            act.posY += maxSpeed * dy * MathUtil.frameMs / 1000;
                        } else {
                            // diagonal movement is scaled down
                            act.posX += MathUtil.toTile(MathUtil.cosTable(32) * bodyHeight) * dx
                                    * MathUtil.frameMs / 1000;
                            act.posY += MathUtil.toTile(MathUtil.cosTable(MathUtil.quarterTurn - 32) * maxSpeed) * dy
                                    * MathUtil.frameMs / 1000;
                        }
                    }
                }
                setBounds(this);
                if (this.boundLeft < 0) {
                    // The bounds are in pixels and the position is in pixel << 8, so a negative
                    // edge is pushed back by edge << 8. Example: boundLeft -3 adds 768.
                    this.posX -= this.boundLeft << 8;
                }
                if (this.cellX < 0 && Game.gameOver == false) {
                    this.posY -= this.cellX << 8;
                }
                // While the game is over, leaving through the top requests an exit instead of
                // clamping.
                if (this.cellY < 0 && Game.gameOver == true) {
                    Game.exitRequested = true;
                }
                if (this.boundRight > 240) {
                    // Crossing x 240 places posX at 240 minus half the width. This is the value
                    // the position maps to, not the right edge.
                    int dx = 240 - (this.boundRight - this.boundLeft) / 2;
                    int dy = 0;
                    this.posX = dx << 8;
                }
                if (this.cellY > 320) {
                    // The shift binds after the subtraction, giving (320 - height/2) << 8.
                    // Example: height 20 gives 310 << 8.
                    this.posY = 320 - (this.cellY - this.cellX) / 2 << 8;
                    if (this.sprite.kind == 4) {
                        this.sprite.play(1, -1);
                    }
                }
                // The bounds are recomputed because the clamps above may have moved the actor.
                setBounds(this);
                if ((MathUtil.keyPressed(5) == true || MathUtil.keyPressed(11) == true)
                        && Game.paused == false && Game.cheatMode == false) {
                    // Pressing fire resets the volley count, unless cheatMode is on.
                    this.hits = 0;
                }
                this.timer += MathUtil.frameMs;
                // One volley every 150 units, at most 3 per press unless cheatMode is on. There is
                // no firing in mode 0.
                if (this.timer >= 150 && mode >= 1 && (this.hits < 3 || Game.cheatMode)
                        && Game.paused == false) {
                    this.timer = 0;
                    this.hits++;
                    int[] p2 = Game.findTargets(this.sprite, MathUtil.toTile(this.posX) + selX,
                            MathUtil.toTile(this.posY) + selY);
                    // p2 holds x,y pairs. Mode 1 fires only the first pair and mode 2 skips it.
                    if (p2 != null) {
                        int i = 0;
                        if (mode == 2) {
                            i = 2;
                        }
                        while (i < p2.length) {
                            if (mode == 1 && i >= 2) {
                                break;
                            }
                            Game.spawnBullet(Game.bulletTypes[4], 10, 1, p2[i] << 8, p2[i + 1] << 8, 0, MAX_LAPS, 10);
                            i += 2;
                        }
                    }
                }
                break;

            case 48: { // aims at the player and fires
                drawSprite(this);
                // bounds are shifted by params[3] and params[4], the same offset used as the
                // firing origin below.
                bounds[0] += this.params[3];
                bounds[1] += this.params[4];
                bounds[2] += this.params[3];
                bounds[3] += this.params[4];
                if (Game.inBounds(bounds[0], bounds[1], bounds[2], bounds[3]) == true) {
                    if (this.params[0] != -1) {
                        // params[1] equal to -1 means the path has not started yet. The first
                        // on-screen frame initialises it.
                        if (this.params[1] == -1) {
                            this.params[1] = 0;
                            this.params[2] = Game.getStartIndex(this.params[0]);
                        }
                    }
                    Actor self = this;
                    this.advance();
                    if (self.state == 4) {
                        if (self.sprite2.frames.length > 16) {
                            self.sprite.play(16, -1);
                        } else {
                            self.sprite.play(-1, -1);
                        }
                        // Only the fourth such kill while lockCount is 0 ends the stage. The item
                        // and player reset happen only the first time gameOver is set.
                        if (Game.lockCount == 0 && ++Game.stageCounter == 4) {
                            if (Game.gameOver == false) {
                                Game.spawnItem(Game.makeItem(20));
                                Game.player.timer = 0;
                                mode = 0;
                                Game.player.setFlag(6);
                            }
                            Game.gameOver = true;
                            Game.levelComplete = true;
                        }
                    } else {
                        int offX = Animator.offsets[0][12];
                        int offY = Animator.getOffsetY();
                        int sx = MathUtil.toTile(self.posX) + self.params[3] - offX;
                        int sy = MathUtil.toTile(self.posY) + self.params[4] - offY;
                        int dx = MathUtil.toTile(Game.player.posX) - sx;
                        int dy = MathUtil.toTile(Game.player.posY) - sy;
                        int angle = MathUtil.toTile(Game.lookupPosition(dx, dy));
                        // The angle is split into sectors 32 wide to pick the facing sprite. Kinds
                        // 8 and up are the firing versions (dir + 8).
                        int dir = angle / 32;
                        Animator tmpAnim = self.sprite;
                        Object object = null;
                        // A firing animation is not interrupted until it finishes.
                        if (tmpAnim.kind < 8 || self.sprite.isFinished() == true) {
                            self.sprite.play(dir, -1);
                        }
                        self.timer += MathUtil.frameMs;
                        // Only stationary shooters (params[0] equal to -1) fire.
                        if (self.timer >= 1300 && self.params[0] == -1) {
                            // Subtracting keeps the remainder, so the firing period stays at 1300
                            // on average.
                            self.timer -= 1300;
                            self.sprite.play(dir + 8, 1);
                            int[] p2;
                            if ((p2 =
                                    Game.findTargets(self.sprite, MathUtil.toTile(self.posX) + self.params[3],
                                            MathUtil.toTile(self.posY) + self.params[4])) != null) {
                                for (int k = 0; k < p2.length; k += 2) {
                                    Game.spawnBullet(Game.bulletTypes[4], 7, 0, p2[k] << 8, p2[k + 1] << 8,
                                            150 * MathUtil.cosTable(angle),
                                            150 * MathUtil.cosTable(MathUtil.quarterTurn - angle), 1);
                                }
                            }
                        }
                        if (this.params[0] != -1 && Game.freezeCounter == 0) {
                            this.params[2] = Game.nextFrame(this.params[0], this.params[1]++, this, this.params[2]);
                        }
                    }
                }
                break;
            }
            default:
                this.advance();
                break;
        }
        // redraw when the actor has moved
        if (oldX != this.posX || oldY != this.posY) {
            // Kinds 46 and 47 are never redrawn here. Kind 48 looks up its cells at its params[3]
            // and params[4] offset.
            if (this.state2 != 46 && this.state2 != 47) {
                Game.redraw(frameTable, this);
                if (this.state2 == 48) {
                    Game.redrawWith(frameTable, this,
                            Game.getCells(frameTable, MathUtil.toTile(this.posX) + this.params[3],
                                    MathUtil.toTile(this.posY) + this.params[4]));
                } else {
                    Game.redrawWith(frameTable, this,
                            Game.getCells(frameTable, MathUtil.toTile(this.posX), MathUtil.toTile(this.posY)));
                }
            }
        }
    }

    /**
     * Commits the queued phase as the new state and keeps the old state in pendingState. It sets
     * alive so that the next applyMode runs the entry hook once, and clears phase back to -1.
     */
    static void pushState(Actor act) {
        act.dirty = false;
        act.alive = true;
        act.pendingState = act.state;
        act.state = act.phase;
        act.phase = -1;
    }

    /**
     * Runs the entry hook (argument 0) exactly once after each pushState, because alive is cleared
     * first.
     */
    static void applyMode(Actor self) {
        if (self.alive == true) {
            self.alive = false;
            // Entering state 0 sets hp to -1 so the combo guard in update lets a hit through
            // again.
            if (self.state == 0) {
                self.hp = -1;
            }
            switch (self.state2) {
                case 7:
                    self.handleStateEvent(0);
                    return;
                case 8:
                    self.runStateTick(0);
                    return;
                case 9:
                    self.runAiState(0);
                    return;
                case 22:
                    self.updateState(0);
                    return;
                case 26:
                    self.runState(0);
                    return;
                case 40:
                case 41:
                case 42:
                    self.runMoverState(0);
                    break;
                case 92:
                    self.runHoldState(0);
                    return;
                default:
                    break;
            }
        }
    }

    private void advance() {
        // With bit 0x20000000 of actionCounter set, the animation freezes and the duration check
        // that ends a state is also skipped.
        if ((this.actionCounter & 0x20000000) != 0)
            return;

        if (this.sprite != null) {
            int interval = MathUtil.frameMs;
            switch (this.state2) {
                case 46:
                    // Kind 46 steps a fixed 40 per tick, so its path speed does not depend on
                    // frame time, and it stops while frozen.
                    if (Game.freezeCounter != 0)
                        return;
                    interval = 40;
                    break;
                default:
                    break;
            }
            this.sprite.tick(interval);
        }
        // An expired duration queues action 4 and commits it at once. State 4 is excluded so the
        // actor is not re-entered every frame.
        if (this.duration <= 0
                && this.state != 4) {
            this.timer = 0;
            this.requestAction(4);
            pushState(this);
            if (this.state2 == 57) {
                this.startAttack2();
            }
        }
    }

}
