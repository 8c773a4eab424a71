final class Actor {
    boolean blocked = false;
    private long elapsedMs = 0L;
    public int timer;
    public static final int LEVEL_COUNT;
    public static int SCORE;
    public static int boundsRight;
    public static int LIVES;
    public static int BONUS;
    public static int bombs;
    static int[] bounds;
    private int pendingState;
    public int state;                    // control state (machine)
    public int phase;
    private boolean dirty;
    private boolean alive;
    private static boolean hasFlagSet;
    public static Actor current;
    private static boolean hurt;
    private static byte defaultFrame;
    private static int alertRange;
    private static boolean finished;
    private static int currentPhase;
    private static int[] cueTable;
    private static int[] paletteDelays;
    private static int leftDir;
    private static int rightDir;
    private static int upDir;
    private static int downDir;
    private static boolean attackReady;
    int anchorY;
    int startX;
    int facing;
    int prevX;
    int prevY;
    int posX;
    int posY;
    private int actionCounter;
    int jumpTimer;
    int boundLeft;
    int cellX;
    int boundRight;
    int cellY;
    int[] params;
    int velocityX;
    int velocityY;
    Sprite sprite2;
    Animator sprite = null;

    /**
     * Event codes: 0 runs on entering a state, 1 every frame, 2 draws, and 3 runs on leaving
     * (processDirty sends 3 before pushState). While alive, drawing goes through pendingState
     * instead of state.
     */
    private void handleState(int event) {
        int stateId = this.state;
        if (event == 2 && alive) {
            stateId = pendingState;
        }

        switch (stateId) {
            case 0: {
                Actor actor = this;
                if (event == 0) {
                    if (actor.hasFlag(1)) {
                        actor.stopMove();
                    }

                    actor.sprite.play(0, -1);
                    // params[4] is a countdown in ms, reduced by frameTime each update and reused
                    // by several states.
                    actor.params[4] = 1000;
                    actor.clearFlag(8);
                }

                if (event == 1) {
                    actor.params[4] -= MathUtil.frameTime;
                    if (actor.params[4] <= 0) {
                        // Vertical distance in pixels. Within 100 px and on the params[7] row
                        // (hurt false) the actor charges (action 6); otherwise it fires beams
                        // (action 9).
                        int dy = MathUtil.toPixels(actor.posY) - MathUtil.toPixels(Game.player.posY);
                        if ((Math.abs(dy) < 100 ? 1 : 0) != 0 && !hurt) {
                            actor.requestAction(6);
                            return;
                        }

                        actor.requestAction(9);
                    }
                }

                return;
            }
            case 1: {
                Actor actor = this;
                if (event == 0) {
                    actor.actionCounter = 0;
                }

                if (event == 1) {
                    resetIfIdle(actor);
                }

                if (event == 3) {
                    actor.actionCounter = 0;
                    actor.requestAction(7);
                }

                return;
            }
            case 2: {
                Actor actor = this;
                if (event == 0) {
                    actor.sprite.play(17, 1);
                    actor.stopMove();
                }

                if (event == 1 && actor.sprite.isDone()) {
                    // hasFlagSet picks the next action: 8 when false, 0 when true.
                    if (!hasFlagSet) {
                        actor.requestAction(8);
                        return;
                    }

                    actor.requestAction(0);
                }

                return;
            }
            case 3: {
                Actor actor = this;
                if (event == 0) {
                    actor.sprite.play(2, 1);
                    actor.stopMove();
                    actor.timer = 1000;
                }

                if (event == 1) {
                    Animator anim = actor.sprite;
                    // Wind-up 2 is replaced by the idle loop when it ends, while tickTimer keeps
                    // counting the 1000 ms timer.
                    if (anim.animation == 2 && actor.sprite.isDone()) {
                        actor.sprite.play(0, -1);
                    }

                    tickTimer(actor);
                }

                if (event == 2) {
                    drawAnimation(actor);
                }

                if (event == 3) {
                    actor.requestAction(8);
                }

                return;
            }
            case 4: {
                Actor actor = this;
                if (event == 0) {
                    actor.sprite.play(18, 1);
                    actor.stopMove();
                    Game.player.clearFlag(20);
                    // The actor unregisters itself and destroy runs at once. The death animation
                    // still plays, and the level only finishes when it is done.
                    current = null;
                    destroy(actor);
                }

                if (event == 1) {
                    actor.onAnimationEnd(actor);
                    if (actor.sprite.isDone()) {
                        Game.finishLevel();
                        Game.setState(23);
                    }
                }

                return;
            }
            case 5: {
                Actor actor = this;
                if (event == 0) {
                    actor.stopMove();
                    actor.sprite.play(3, 1);
                    // The charge speed is quartered and handed to the player as knockback, unless
                    // the player has flag 1; then the player is stopped.
                    actor.velocityX /= 4;
                    if (!Game.player.hasFlag(1)) {
                        Game.player.velocityX = actor.velocityX;
                        Game.player.velocityY = actor.velocityY;
                        Game.player.setFlag(0);
                    } else {
                        Game.player.velocityX = 0;
                        Game.player.velocityY = 0;
                    }

                    // finished is set only when the charge ended on contact (flag 8). Only then is
                    // the player knocked back and damaged when the recoil ends.
                    if (finished) {
                        Game.player.requestAction(2);
                    }

                    actor.clearFlag(8);
                }

                if (event == 1 && actor.sprite.isDone()) {
                    if (finished) {
                        Game.player.takeDamage(1);
                    }

                    actor.requestAction(8);
                }

                // Cleared on leaving so a later entry to this state starts without the contact
                // result.
                if (event == 3) {
                    finished = false;
                }

                return;
            }
            case 6: {
                Actor actor = this;
                if (event == 0) {
                    actor.stopMove();
                    actor.sprite.play(2, 1);
                    actor.clearFlag(8);
                    finished = false;
                }

                if (event == 1) {
                    if (actor.sprite.isDone()) {
                        Animator anim = actor.sprite;
                        if (anim.animation == 2) {
                            actor.sprite.play(1, -1);
                            // The charge starts only after the wind-up animation 2 finishes. Flag
                            // 8 then means contact, and a 3000 ms limit ends a charge that misses.
                            actor.startMove(alertRange);
                            actor.setFlag(6);
                            actor.params[4] = 3000;
                        }
                    }

                    Animator anim = actor.sprite;
                    if (anim.animation == 1) {
                        if (actor.hasFlag(8)) {
                            actor.requestAction(5);
                            actor.clearFlag(8);
                            finished = true;
                        }

                        actor.params[4] -= MathUtil.frameTime;
                        if (actor.params[4] <= 0) {
                            actor.requestAction(5);
                            actor.clearFlag(8);
                            finished = false;
                        }
                    }
                }

                return;
            }
            case 7: {
                Actor actor = this;
                if (event == 0) {
                    actor.params[4] = 2000;
                    // randomInt(0, 4) must give one of 0 to 3; setSpriteMode ignores any other
                    // value and leaves the position unchanged.
                    int corner = MathUtil.randomInt(0, 4);
                    actor.setSpriteMode(corner);
                    int dx = MathUtil.toPixels(Game.player.posX) - MathUtil.toPixels(actor.posX);
                    int dy = MathUtil.toPixels(Game.player.posY) - MathUtil.toPixels(actor.posY);
                    // too close to the player: take the next corner instead
                    if (dx * dx + dy * dy <= 10000) {
                        if (++corner > 3) {
                            corner = 0;
                        }

                        actor.setSpriteMode(corner);
                    }

                    actor.sprite.play(19, -1);
                    // The teleport target is stored as the previous position too, so movement code
                    // sees no step from the old place.
                    actor.prevX = actor.posX;
                    actor.prevY = actor.posY;
                }

                if (event == 1) {
                    Animator anim = actor.sprite;
                    if (anim.animation == 19) {
                        actor.params[4] -= MathUtil.frameTime;
                        if (actor.params[4] <= 0) {
                            // Flag 21 on the player is cleared when the 2000 ms wait at the new
                            // corner runs out, before the reappear animation 16.
                            Game.player.clearFlag(21);
                            actor.sprite.play(16, 1);
                        }
                    } else if (actor.sprite.isDone()) {
                        actor.requestAction(0);
                    }
                }

                if (event == 3) {
                    actor.clearFlag(6);
                }

                return;
            }
            case 8: {
                Actor actor = this;
                if (event == 0) {
                    actor.sprite.play(15, 1);
                    actor.setFlag(6);
                }

                if (event == 1 && actor.sprite.isDone()) {
                    actor.requestAction(7);
                }

                return;
            }
            case 9: {
                Actor actor = this;
                if (event == 0) {
                    actor.stopMove();
                    actor.sprite.play(4, 1);
                    currentPhase = 0;
                    actor.clearFlag(8);
                    attackReady = false;
                }

                if (event == 1) {
                    // Contact during the beam attack goes straight to recoil (action 5) with
                    // finished set, which damages the player.
                    if (actor.hasFlag(8)) {
                        actor.requestAction(5);
                        actor.clearFlag(8);
                        finished = true;
                        return;
                    }

                    Animator anim = actor.sprite;
                    if (anim.animation == 4) {
                        if (actor.sprite.isDone()) {
                            actor.sprite.play(5, 1);
                            // The 500 ms wait after the wind-up delays the first attack animation.
                            actor.params[4] = 500;
                        }

                        return;
                    }

                    Animator phaseAnim = actor.sprite;
                    if (phaseAnim.animation >= 5) {
                        Animator loopAnim = actor.sprite;
                        if (loopAnim.animation <= 9 && actor.sprite.isDone()) {
                            actor.params[4] -= MathUtil.frameTime;
                            if (actor.params[4] <= 0) {
                                if (actor.sprite.animation == 5) {
                                    actor.sprite.play(10, 1);
                                } else {
                                    // The first attack after wind-up 5 is always 10. Later ones
                                    // add the phase and the +2 offset for the params[7] row.
                                    actor.sprite.play(10 + currentPhase + (hurt ? 0 : 2), 1);
                                }

                                // -1 marks "no beam drawn yet". The hit test below stays off until
                                // the draw pass stores the new beam ends. attackReady is reset so
                                // each beam can hit once.
                                leftDir = -1;
                                rightDir = -1;
                                upDir = -1;
                                downDir = -1;
                                attackReady = false;
                            }
                        }
                    }

                    // Attack animations 10 to 14 each end one beam. With hurt set the sequence is
                    // 10, 11, 12; without it 10, 13, 14. So 12 or 14 marks the third beam
                    // (horizontal, diagonal, vertical) and ends the attack.
                    if (actor.sprite.animation >= 10 && actor.sprite.animation <= 14 && actor.sprite.isDone()) {
                        if (actor.sprite.animation == 14 || actor.sprite.animation == 12) {
                            actor.requestAction(8);
                            return;
                        }

                        // The next wind-up is 5 + phase (+2 when not hurt), so windups 6/7 or 8/9
                        // pair with attacks 11/12 or 13/14.
                        ++currentPhase;
                        actor.params[4] = 500;
                        actor.sprite.play(5 + currentPhase + (hurt ? 0 : 2), 1);
                    }

                    // Uses beam ends stored by the last draw pass (event 2), so hits lag drawing
                    // by one frame. The player box bottom is cellY when the box is taller than 15,
                    // otherwise cellX + 40. attackReady stops a second hit from the same beam.
                    if (leftDir != -1 && !attackReady && Game.hitTest(Game.player.boundLeft, Game.player.cellX, Game.player.boundRight, Game.player.cellY - Game.player.cellX > 15 ? Game.player.cellY : Game.player.cellX + 40, leftDir, rightDir, upDir, downDir)) {
                        Game.player.takeDamage(1);
                        Game.player.requestAction(2);
                        attackReady = true;
                    }
                }

                if (event == 2) {
                    Actor actor1 = actor;
                    Animator anim = actor.sprite;
                    int[] hotspot;
                    // The beam is drawn only once a wind-up animation (5 to 9) has finished, while
                    // its countdown is still non-negative, and only when the frame has a hotspot.
                    if (anim.animation >= 5 && actor1.sprite.animation <= 9 && actor1.sprite.isDone() && actor1.params[4] >= 0 && (hotspot = actor1.sprite2.hotspot(actor1.sprite.frame())) != null) {
                        // The hotspot x is mirrored when facing is 1, so the beam starts on the
                        // turned side.
                        if (actor1.facing == 1) {
                            hotspot[0] = -hotspot[0];
                        }

                        // beam runs from the hotspot towards the stored corner, per phase horizontally, diagonally or vertically
                        int fromX = MathUtil.toPixels(actor1.posX) + hotspot[0] - Animator.offsets[0][12];
                        int fromY = MathUtil.toPixels(actor1.posY) + hotspot[1] - Animator.offsetY();
                        int toX;
                        // Phases 0 and 1 move x toward the target corner; phase 2 keeps x, giving
                        // a vertical beam.
                        if ((defaultFrame & 4) != 0) {
                            if (currentPhase != 0 && currentPhase != 1) {
                                toX = fromX;
                            } else {
                                toX = MathUtil.toPixels(actor1.params[9]) - Animator.offsets[0][12];
                            }
                        } else if (currentPhase != 0 && currentPhase != 1) {
                            toX = fromX;
                        } else {
                            toX = MathUtil.toPixels(actor1.params[8]) - Animator.offsets[0][12];
                        }

                        int toY;
                        // Phases 1 and 2 move y toward the target corner; phase 0 keeps y, giving
                        // a horizontal beam.
                        if ((defaultFrame & 1) != 0) {
                            if (currentPhase != 2 && currentPhase != 1) {
                                toY = fromY;
                            } else {
                                toY = MathUtil.toPixels(actor1.params[7]) - Animator.offsetY();
                            }
                        } else if (currentPhase != 2 && currentPhase != 1) {
                            toY = fromY;
                        } else {
                            toY = MathUtil.toPixels(actor1.params[6]) - Animator.offsetY();
                        }

                        // The offsets subtracted above are added back, so the hit test gets
                        // coordinates without the offsets applied for drawing.
                        leftDir = fromX + Animator.offsets[0][12];
                        rightDir = fromY + Animator.offsetY();
                        upDir = toX + Animator.offsets[0][12];
                        downDir = toY + Animator.offsetY();

                        // Width index w draws a pair of lines offset by w on either side of the
                        // beam, in colour cueTable[w]. cueTable must be at least as long as
                        // paletteDelays.
                        for (int width = 0; width < paletteDelays.length; width++) {
                            if (actor1.params[4] >= 250 - paletteDelays[width] || actor1.params[4] <= 250 + paletteDelays[width]) {
                                if (currentPhase == 0) {
                                    int color = cueTable[width];
                                    MathUtil.graphics.setColor(color);
                                    MathUtil.drawLine(fromX, fromY + width, toX, toY + width);
                                    MathUtil.drawLine(fromX, fromY - width, toX, toY - width);
                                } else if (currentPhase == 2) {
                                    int color = cueTable[width];
                                    MathUtil.graphics.setColor(color);
                                    MathUtil.drawLine(fromX + width, fromY, toX + width, toY);
                                    MathUtil.drawLine(fromX - width, fromY, toX - width, toY);
                                } else if (currentPhase == 1) {
                                    // Diagonal beams are thickened across the line. The direction
                                    // depends on whether the diagonal rises or falls, and the
                                    // extra lines offset by 1 fill gaps between the steps.
                                    if ((defaultFrame & 4) != 0 && (defaultFrame & 1) != 0 || (defaultFrame & 8) != 0 && (defaultFrame & 2) != 0) {
                                        int color = cueTable[width];
                                        MathUtil.graphics.setColor(color);
                                        MathUtil.drawLine(fromX + width, fromY - width, toX + width, toY - width);
                                        MathUtil.drawLine(fromX + width - 1, fromY - width, toX + width - 1, toY - width);
                                        MathUtil.drawLine(fromX - width, fromY + width, toX - width, toY + width);
                                        MathUtil.drawLine(fromX - width + 1, fromY + width, toX - width + 1, toY + width);
                                    } else {
                                        int color = cueTable[width];
                                        MathUtil.graphics.setColor(color);
                                        MathUtil.drawLine(fromX + width, fromY + width, toX + width, toY + width);
                                        MathUtil.drawLine(fromX + width - 1, fromY + width, toX + width - 1, toY + width);
                                        MathUtil.drawLine(fromX - width, fromY - width, toX - width, toY - width);
                                        MathUtil.drawLine(fromX - width + 1, fromY - width, toX - width + 1, toY - width);
                                    }
                                }
                            }
                        }
                    }
                }

                if (event == 3) {
                    actor.clearFlag(6);
                }

                break;
            }
            default:
                break;
        }

    }

    /**
     * Only when dirty: the exit event for the current state runs before the new state is pushed.
     */
    private void processDirty() {
        if (dirty) {
            handleState(3);
            pushState(this);
        }
    }

    // moves to one of the four corner points stored in params
    private void setSpriteMode(int mode) {
        switch(mode) {
            // Modes 0 and 1 use the params[6] row and set hurt. Modes 2 and 3 use params[7] and
            // clear it, which moves the attack animations up by 2.
            case 0:
                defaultFrame = 5;
                posX = params[8];
                posY = params[6];
                hurt = true;
                return;
            case 1:
                defaultFrame = 9;
                posX = params[9];
                posY = params[6];
                hurt = true;
                return;
            case 2:
                defaultFrame = 10;
                posX = params[9];
                posY = params[7];
                hurt = false;
                return;
            case 3:
                defaultFrame = 6;
                posX = params[8];
                posY = params[7];
                hurt = false;
                return;
            default:
        }
    }
}
