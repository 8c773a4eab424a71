final class Actor
{
   boolean blocked = false;
   private long elapsedMs = 0L;
   public int timer;
   public static int LEVEL_COUNT;
   public static int SCORE;
   public static int boundsRight;
   public static int LIVES;
   public static int BONUS;
   public static int bombs;
    // Body extents sampled from the current sprite frame.
   static int[] bounds;
   private int pendingState;
   public int state;
   public int subState;
   private boolean hidden;
   private boolean alive;
   private static int cellSpan;
   private int progress;
   private boolean moving;
   private int targetX;
   private int targetY;
   private static boolean hasFlagSet;
   private static int[] speedTable;
   private static int nearRange;
   private static int midRange;
   private static int farRange;
   private static int[] angleTable;
   public static int mode;
   public static Actor current;
   public static Actor current2;
   private static int idleDuration;
   private static int bounceSpeed;
   private static int farLimit;
   private static byte defaultFrame;
   private static int[] cueTable;
   static int cooldown;
   int coinCount;
   int tag;
   int variant;
   int type;
   int facing;
   int posX;
   int posY;
   int delay;
   int dropCount;
   private int actionCounter;
   int carriedItem;
   int blockIndex;
   int cellX;
   int cellY;
   int[] params;
   Sprite sprite2;
   Animator sprite = null;
   static short[] shortTable;
   static boolean debugOn;

    private void clampToBounds() {
        Game.queueEffect(2, 0, 3, 3);
        if (this.posX <= (SCORE + 14 << 8)) {
            Game.queueEffect(2, 0, 8, 3);
            return;
        }
        if (this.posX >= (boundsRight - 14 << 8)) {
            Game.queueEffect(2, 0, 7, 3);
        }
    }

    private int getAttackAnim() {
        if (Game.findTargetIndex(this) != -1) {
            return 35;
        }

        return -1;
    }

    private static int lookupAngle(int row, int col) {
        return angleTable[(row << 2) + col];
    }

    // Prefers the higher priority band, then the nearer target on the same side.
    private int findNearestTarget() {
        // out[0] receives the signed distance and out[1] the signed priority band from
        // computeTargetScore; both are reused for every candidate.
        int[] out = {0, 0};

        // With flag 20 set, the existing Actor.current is scored alone and no scan runs, so only
        // its band is returned and the selection stays fixed.
        if (this.hasFlag(20)) {
            computeTargetScore(Actor.current, out);
            return out[1];
        }

        // Starting value far above any reachable distance, so the first candidate in the same
        // direction always replaces it.
        int best = 268435455;
        int bestPriority = 0;

        // The scan stops at the first null slot, so actors stored after a gap in Game.actorList
        // are never considered.
        for (int i = 0; i < Game.actorList.length && Game.actorList[i] != null; i++) {

            Actor d2;
            if ((d2 = Game.actorList[i]) == this) {
                continue;
            }

            if (computeTargetScore(d2, out)) {
                // Bands are compared by magnitude, so a band of 3 behind the actor outranks a band
                // of 2 in front of it.
                if ((out[1] < 0 ? -out[1] : out[1]) > (bestPriority < 0 ? -bestPriority : bestPriority)) {
                    Actor.current = d2;
                    bestPriority = out[1];
                    best = out[0];
                    continue;
                }

                if ((out[1] < 0 ? -out[1] : out[1]) == (bestPriority < 0 ? -bestPriority : bestPriority)) {
                    // For two candidates on the same side, the smaller signed distance wins. When
                    // the signs differ, the larger signed value wins, so the candidate in front
                    // (positive) is preferred over one behind.
                    if ((out[0] < 0 ? -1 : 1) == (best < 0 ? -1 : 1)) {
                        if (out[0] < best) {
                            Actor.current = d2;
                            bestPriority = out[1];
                            best = out[0];
                        }
                    } else {
                        if (out[0] > best) {
                            Actor.current = d2;
                            bestPriority = out[1];
                            best = out[0];
                        }
                    }
                }
            }
        }

        // Actor.current is never cleared here, so after a scan with no hits it still holds the
        // previous selection and current2 is left as it was.
        if (Actor.current != null) {
            // current2 follows current only while the target has flag 5 and positive delay.
            if (Actor.current.hasFlag(5) && Actor.current.delay > 0 && Actor.current != Actor.current2) {
                Actor.current2 = Actor.current;
            }
        } else {
            Actor.current2 = null;
        }

        // The result is signed: a negative value means the chosen band lies behind the facing
        // direction, and 0 means nothing scored.
        return bestPriority;
    }

    // result[0] receives the signed distance, result[1] the signed priority band (3 near, 1 far).
    private boolean computeTargetScore(Actor other, int[] result) {
        // Both slots are zeroed first, so a rejected candidate leaves 0/0 rather than values from
        // the previous call.
        result[0] = 0;
        result[1] = 0;

        if (other == null) {
            return false;
        }

        // Candidates of type 22, 30 or -1 are skipped, as are those with delay of 0 or less. Type
        // 8 qualifies only with params[0] == 5 and a state other than 3.
        if (!(other.type != 22 && other.type != 30 && (other.type != 8 || other.params[0] == 5 && other.state != 3)
                && other.type != -1 && other.delay > 0)) {
            return false;
        }

        int dir = 1;
        // dir becomes -1 when the other actor lies behind the facing direction. Facing 0 looks
        // toward smaller posX and facing 1 toward larger posX.
        if (this.facing == 0 && this.posX > other.posX || this.facing == 1 && this.posX < other.posX) {
            dir = -1;
        }

        int targetY = other.posY;
        if (other.type == 8) {
            // Type 8 targets are aimed at a vertical offset of params[5] units. The shift by 8
            // converts units into the 8-bit fixed-point used for positions.
            targetY += (1 * other.params[5] << 8);
        } else {
            // Other targets must lie within a vertical window of (cellY - cellX) units. For
            // example, cellY 10 and cellX 4 allow a gap of 6 << 8 = 1536.
            if (Math.abs(this.posY - targetY) > (this.cellY - this.cellX << 8)) {
                return false;
            }
        }

        int d4 = this.posX - other.posX;
        int d5 = this.posY - targetY;
        int dist = Game.computeDistance(d4, d5);

        int priority;
        // The ranges are checked in order, so they are assumed to satisfy nearRange <= midRange <=
        // farRange. Anything beyond farRange is rejected.
        if (dist <= nearRange) {
            priority = 3;
        } else if (dist <= midRange) {
            priority = 2;
        } else if (dist <= farRange) {
            priority = 1;
        } else {
            return false;
        }

        result[0] = dist * dir;
        result[1] = priority * dir;
        return true;
    }

    private static void updateAim(Actor ld) {
        computeFacing(ld, ld.sprite.frame, ld.sprite.anim);
    }

    private static void computeFacing(Actor ld, int frame, int anim) {
        // Resetting to -1 lets a caller tell whether fillBounds wrote any extents for this frame.
        bounds[0] = -1;
        bounds[1] = -1;
        bounds[2] = -1;
        bounds[3] = -1;
        // Transform 2 is treated as a horizontal mirror. The frame's x offset is therefore
        // subtracted, and flip = 1 is passed to fillBounds.
        int flip = ld.sprite.getTransform() == 2 ? 1 : 0;
        int left = MathUtil.toUnits(ld.posX) + ld.sprite2.getOffsetX(anim, frame);
        int top = MathUtil.toUnits(ld.posY) + ld.sprite2.getOffsetY(anim, frame);
        if (ld.sprite.getTransform() == 2) {
            left = MathUtil.toUnits(ld.posX) - ld.sprite2.getOffsetX(anim, frame);
        }
        ld.sprite2.fillBounds(anim, frame, 0, bounds, flip);
        // Only slots 0 and 1 are shifted to screen position. Slots 2 and 3 are left as fillBounds
        // wrote them.
        bounds[0] += left;
        bounds[1] += top;
    }

    public static void updateSpeedScale() {
        if (Game.multiplayer) {
            Actor.mode = 2;
            return;
        }
        Actor.mode = 4;
    }

    private void runStateTick(int event) {
        int st = this.state;

        // While rendering, a pending state may be drawn instead of the current one.
        if (event == 2 && this.alive) {
            st = this.pendingState;
        }

        switch (st) {
            case 0 -> {
                Actor ld = this;
                if (event == 0 && ld.carriedItem == -1) {
                    if (ld.sprite.anim != 3) {
                        ld.sprite.play(0, -1);
                    }
                }

                if (event == 1) {
                    if (Game.player.state == 4 || Game.busy && Game.locked) {
                        return;
                    }

                    if (ld.params[0] == 4) {
                        if (ld.carriedItem == -1) {
                            if (ld.params[10] == 3) {
                                ld.requestAction(7);
                                return;
                            }
                        } else if (Game.isItemNear(ld.carriedItem, 32 * MathUtil.deltaTime)) {
                            Game.removeItem(ld.carriedItem);
                            ld.carriedItem = -1;
                            ld.sprite.play(0, -1);
                        }
                        return;
                    }

                    if (ld.sprite.anim != 7 && ld.sprite.anim != 3) {
                        return;
                    }

                    if (ld.sprite.isFinished()) {
                        ld.sprite.play(0, -1);
                    }
                }
                return;
            }
            case 1 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.actionCounter = 0;
                }

                if (event == 1) {
                    updateFollowers(ld);
                }

                if (event == 3) {
                    ld.actionCounter = 0;
                }
                return;
            }
            case 2 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.sprite.play(4, 1);
                    Game.playSfx(2, 0);
                    ld.delay = ld.dropCount;
                    Game.player.setFlag(6);
                }

                if (event == 1) {
                    if (ld.pendingState == 3) {
                        // When the next state is 3, the death animation jumps to its last frame,
                        // so the check below fires on this same tick.
                        ld.sprite.setFrame(ld.sprite.getFrameCount() - 1);
                    }

                    if (ld.sprite.frame == ld.sprite.getFrameCount() - 1) {
                        ld.requestAction(3);
                    }
                }
                return;
            }
            case 3 -> {
                Actor ld = this;
                if (event == 0) {
                    // params[1] counts down from idleDuration in milliseconds. The actor returns
                    // to state 0, or to 10 when params[0] == 5, once it drops below 1.
                    ld.params[1] = Actor.idleDuration;
                }

                if (event == 1) {
                    if (ld.carriedItem != -1 && Game.isItemNear(ld.carriedItem, 1024)) {
                        Game.removeItem(ld.carriedItem);
                        ld.carriedItem = -1;
                        ld.blockIndex = -1;
                        if (ld.params[0] == 5) {
                            ld.sprite.play(4, -1);
                        }
                        return;
                    }

                    ld.params[1] -= MathUtil.deltaTime;
                    if (ld.params[1] < 1) {
                        Game.player.clearFlag(6);
                        if (ld.params[0] == 5) {
                            ld.requestAction(10);
                            return;
                        }

                        ld.requestAction(0);
                    }
                }
                return;
            }
            case 4 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.sprite.play(5, 1);
                    destroy(ld);
                }

                if (event == 1) {
                    ld.onAnimationEnd(ld);
                }
                return;
            }
            case 7 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.sprite.play(2, 1);
                    ld.carriedItem = -1;
                    ld.progress = 0;
                    ld.moving = false;
                }

                if (event == 1) {
                    // The grab arm only extends once the throw animation sits on its last frame.
                    if (ld.sprite.frame >= ld.sprite2.getFrameCount(ld.sprite.anim) - 1) {
                        int data = ld.sprite2.getFrameId(ld.sprite.anim, ld.sprite.frame);
                        int[] boxes;
                        if ((boxes = ld.sprite2.getHotspot(data)) != null) {
                            int spX = MathUtil.toUnits(ld.posX) + boxes[0] + ld.sprite2.getOffsetX(ld.sprite.anim, ld.sprite.frame);
                            int spY = MathUtil.toUnits(ld.posY) + boxes[1] + ld.sprite2.getOffsetY(ld.sprite.anim, ld.sprite.frame);
                            int coinTabX = MathUtil.toUnits(Game.player.posX);
                            int coinTabY = MathUtil.toUnits(Game.player.posY);
                            if (ld.params[0] == 4) {
                                coinTabX = spX;
                                coinTabY = spY + 1 * ld.params[5];
                            }

                            int len = Game.computeDistance(coinTabX - spX, coinTabY - spY);
                            // progress is advanced in 8-bit fixed-point by cellSpan per second
                            // divided by the path length, so longer paths take proportionally
                            // longer. It reaches 256 << 8 when the arm has covered the full
                            // length. The division assumes len is nonzero.
                            ld.progress += (cellSpan * MathUtil.deltaTime / 1000 << 8) / len;
                            if (ld.progress < (256 << 8)) {
                                // toUnits(progress) yields a fraction out of 256 for setAim, so
                                // the drawn end point moves linearly from the hotspot to the
                                // target.
                                Game.setAim(coinTabX - spX, coinTabY - spY, MathUtil.toUnits(ld.progress));
                                ld.targetX = spX + Game.aimX;
                                ld.targetY = spY + Game.aimY;
                                ld.moving = true;
                            } else if (ld.carriedItem != -1) {
                                if (ld.params[10] == 6) {
                                    ld.requestAction(0);
                                    Game.player.clearFlag(6);
                                }
                            } else {
                                int itemType = 11;
                                if (ld.params[0] == 4) {
                                    itemType = 12;
                                }

                                ld.carriedItem = Game.spawnItem(itemType, spX, spY, 2, len);
                                if (ld.params[0] == 4) {
                                    // For params[0] == 4 the spawned item stores the negated
                                    // coinCount + 1, so a count of 0 is kept as -1 and never as 0.
                                    Game.itemData[ld.carriedItem + 8] = (short) -(ld.coinCount + 1);
                                }

                                ld.moving = false;
                                short icon = Game.itemData[ld.carriedItem];
                                short offX = Game.offsetTable[icon];
                                short offY = Game.offsetTable[icon + 1];
                                int link = Game.itemData[ld.carriedItem + 10];
                                short last = Game.itemData[ld.carriedItem + 11];
                                int step = 0;
                                int dx = coinTabX - spX;
                                int dy = coinTabY - spY;

                                // Spread the linked segments along the path towards the target.
                                for (; link != last; link = Game.itemLinks[link + 2]) {
                                    Game.setAim(dx, dy, step);
                                    step += 128;
                                    int andPosX = spX + Game.aimX - offX << 8;
                                    int andPosY = spY + Game.aimY - offY << 8;
                                    Game.itemLinks[link + 6] = andPosX;
                                    Game.itemLinks[link + 7] = andPosY;
                                    Game.itemLinks[link + 4] = andPosX;
                                    Game.itemLinks[link + 5] = andPosY;
                                }

                                // The last segment is pinned exactly on the target point rather
                                // than on the stepped path.
                                int andPosX = coinTabX - offX << 8;
                                int andPosY = coinTabY - offY << 8;
                                Game.itemLinks[link + 6] = andPosX;
                                Game.itemLinks[link + 7] = andPosY;
                                Game.itemLinks[link + 4] = andPosX;
                                Game.itemLinks[link + 5] = andPosY;
                                if (ld.params[0] != 4) {
                                    // The player is only attached when not in states 17 or 22 and
                                    // not playing animations 42 or 43.
                                    if (Game.player.state != 17 && Game.player.state != 22) {
                                        if (Game.player.sprite.anim != 43 && Game.player.sprite.anim != 42) {
                                            ld.attachToPlayer();
                                        }
                                    }

                                    ld.requestAction(8);
                                }
                            }
                        }
                    }
                }

                if (event == 2 && ld.moving) {
                    // The screen anchor and height offset are subtracted so the drawing uses
                    // screen coordinates rather than world units.
                    int grabX = Animator.anchorTable[0][12];
                    int grabY = Animator.getHeightOffset();
                    int data = ld.sprite2.getFrameId(ld.sprite.anim, ld.sprite.frame);
                    int[] boxes;
                    if ((boxes = ld.sprite2.getHotspot(data)) != null) {
                        int spX = MathUtil.toUnits(ld.posX) + boxes[0] + ld.sprite2.getOffsetX(ld.sprite.anim, ld.sprite.frame) - grabX;
                        int spY = MathUtil.toUnits(ld.posY) + boxes[1] + ld.sprite2.getOffsetY(ld.sprite.anim, ld.sprite.frame) - grabY;
                        int endX = ld.targetX - grabX;
                        int endY = ld.targetY - grabY;
                        int tabObj = 11;
                        if (ld.params[0] == 4) {
                            tabObj = 12;
                        }

                        Game.drawAt(tabObj, spX, spY, endX, endY);
                        if (ld.params[0] == 4) {
                            ld.sprite2.drawFrameTo(MathUtil.graphics, 9, endX, endY, 0, 0, 0);
                            return;
                        }

                        int color = Game.palette[33];
                        MathUtil.graphics.setColor(color);
                        MathUtil.drawCursor(endX - 4, endY - 4);
                    }
                }
                return;
            }
            case 8 -> {
                Actor ld = this;
                if (event == 1) {
                    if (ld.sprite.anim == 7) {
                        if (ld.sprite.isFinished() && ld.params[10] == 6) {
                            ld.requestAction(0);
                        }
                        return;
                    }

                    if (ld.carriedItem != -1 && Game.isItemNear(ld.carriedItem, 256)) {
                        if (Game.player.state == 47 && Game.player.blockIndex != -1
                                && Game.itemLinks[Game.player.blockIndex] == ld.carriedItem) {
                            Game.raiseEvent(16);
                            ld.requestAction(9);
                            Game.player.blockIndex = -1;
                        } else {
                            ld.sprite.play(7, 1);
                            ld.requestAction(0);
                        }

                        // The item is removed on both branches, so carriedItem is always -1 after
                        // a successful near-check.
                        Game.removeItem(ld.carriedItem);
                        ld.carriedItem = -1;
                    }
                }
                return;
            }
            case 9 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.sprite.play(6, 2);
                    Game.player.sprite.play(-1, 1);
                    Game.player.blockIndex = -1;
                    Game.player.setFlag(15);
                }

                if (event == 1) {
                    if (ld.sprite.isFinished()) {
                        Game.player.clearFlag(15);
                        Game.player.requestAction(4);
                        if (ld.params[10] == 6) {
                            ld.requestAction(0);
                        }
                    }
                }
                return;
            }
            case 10 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.sprite.play(2, 1);
                    ld.carriedItem = -1;
                }

                if (event == 1) {
                    Game.player.clearFlag(6);
                    if (ld.sprite.frame == ld.sprite2.getFrameCount(ld.sprite.anim) - 1 && ld.carriedItem == -1) {
                        int data = ld.sprite2.getFrameId(ld.sprite.anim, ld.sprite.frame);
                        int[] boxes;
                        if ((boxes = ld.sprite2.getHotspot(data)) != null) {
                            int spX = MathUtil.toUnits(ld.posX) + boxes[0] + ld.sprite2.getOffsetX(ld.sprite.anim, ld.sprite.frame);
                            int spY = MathUtil.toUnits(ld.posY) + boxes[1] + ld.sprite2.getOffsetY(ld.sprite.anim, ld.sprite.frame);
                            int p = ld.params[5];
                            if (ld.params[0] == 5) {
                                // For params[0] == 5 the spawned item gets 0 instead of params[5],
                                // though params[5] is still stored in its slot 4.
                                p = 0;
                            }

                            ld.carriedItem = Game.spawnItem(2, spX, spY, 2, p);
                            Game.itemData[ld.carriedItem + 4] = (short) ld.params[5];
                        }
                    }

                    if (ld.params[0] == 5 && ld.carriedItem != -1) {
                        Game.setItemFlags(ld.carriedItem, 8192);
                    }

                    ld.timer += MathUtil.deltaTime;
                    if (ld.carriedItem != -1 && ld.timer >= 500) {
                        ld.timer = 0;
                    }
                }
            }
            default -> {
            }
        }
    }

    public final void attachToPlayer() {
        // Any link the player already holds is released first, so the player holds at most one at
        // a time.
        if (Game.player.blockIndex != -1) {
            Game.releaseItem(Game.player.blockIndex);
        }

        short s2 = Game.itemData[carriedItem + 11];
        Game.player.blockIndex = s2;
        Game.player.requestAction(47);
        pushState(Game.player);
        applyMode(Game.player);
    }

    private void runAiState(int event) {
        int st = this.state;

        // While rendering, a pending state may be drawn instead of the current one.
        if (event == 2 && this.alive) {
            st = this.pendingState;
        }

        switch (st) {
            case 0 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.stopMove();
                    ld.sprite.play(15, -1);
                    // The idle wait is random, between 1 and 4 seconds, before patrolling in state
                    // 5.
                    ld.params[4] = MathUtil.randomRange(1000, 4000);
                    ld.setFlag(1);
                }

                if (event == 1) {
                    if (ld.isNearPlayer()) {
                        ld.requestAction(7);
                        return;
                    }

                    ld.params[4] -= MathUtil.deltaTime;
                    if (ld.params[4] < 0) {
                        ld.params[4] = 0;
                        ld.requestAction(5);
                    }
                }
                return;
            }
            case 1 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.actionCounter = 0;
                }

                if (event == 1) {
                    updateFollowers(ld);
                }

                if (event == 3) {
                    ld.actionCounter = 0;
                }
                return;
            }
            case 2 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.stopMove();
                    ld.sprite.play(18, 1);
                }

                if (event == 1 && ld.sprite.isFinished()) {
                    ld.requestAction(0);
                }
                return;
            }
            case 3 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.timer = 1000;
                }

                if (event == 1) {
                    updateIdle(ld);
                }

                if (event == 2) {
                    renderIdle(ld);
                }
                return;
            }
            case 4 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.sprite.play(19, 1);
                    destroy(ld);
                }

                if (event == 1) {
                    ld.onAnimationEnd(ld);
                }
                return;
            }
            case 5 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.startMove(bounceSpeed);
                    ld.sprite.play(16, -1);
                    ld.setFlag(1);
                }

                if (event == 1) {
                    if (ld.isNearPlayer()) {
                        ld.requestAction(7);
                        return;
                    }

                    // params[0] and params[1] bound the patrol in fixed-point x. The actor turns
                    // around only when it has passed a bound while still heading outward.
                    if (ld.posX < ld.params[0] && ld.facing == 1 || ld.posX > ld.params[1] && ld.facing == 0) {
                        ld.toggleFacing();
                    }
                }
                return;
            }
            case 6 -> {
                return;
            }
            case 7 -> {
                Actor ld = this;
                if (event == 0) {
                    ld.stopMove();
                    ld.sprite.play(17, 1);
                }

                if (event == 1) {
                    if (!ld.isFacingTarget()) {
                        ld.toggleFacing();
                    }

                    ld.params[4] -= MathUtil.deltaTime;
                    int[] hit;
                    // A shot needs the animation finished, the cooldown in params[4] expired, and
                    // a hit point found by locateHit.
                    if (ld.sprite.isFinished() && ld.params[4] <= 0
                            && (hit = Game.locateHit(ld.sprite, MathUtil.toUnits(ld.posX), MathUtil.toUnits(ld.posY))) != null) {
                        int dir = ld.facing == 1 ? -1 : 1;
                        // The projectile speed is split as 0.6 of farLimit horizontally, in the
                        // facing direction, and -0.8 of farLimit vertically, which is upward.
                        Game.spawnEffect(ld.sprite2, 0, 20, hit[0] << 8, hit[1] << 8, farLimit * dir * 6 / 10, (-farLimit << 3) / 10);
                        ld.sprite.play(15, 1);
                        ld.params[4] = 1000;
                    }

                    if (ld.params[4] <= 0 && ld.sprite.anim == 15) {
                        if (ld.isNearPlayer()) {
                            ld.sprite.play(17, 1);
                            return;
                        }

                        ld.requestAction(0);
                    }
                }
            }
            default -> {
            }
        }
    }

    private boolean isNearPlayer() {
        int range = 160;
        // The patrol rectangle from params[0..3] must overlap the clip area before distance is
        // checked, so off-screen actors never react.
        int sx1 = MathUtil.toUnits(params[0]) - Animator.anchorTable[0][12];
        int sy1 = MathUtil.toUnits(params[2]) - Animator.getHeightOffset();
        int sx2 = MathUtil.toUnits(params[1]) - Animator.anchorTable[0][12];
        int sy2 = MathUtil.toUnits(params[3]) - Animator.getHeightOffset();

        if (!MathUtil.rectOverlap(MathUtil.clipRect, MathUtil.clipOrigin, sx1, sy1, sx2, sy2)) {
            return false;
        }

        int dx = MathUtil.toUnits(Game.player.posX - posX);
        int dy = MathUtil.toUnits(Game.player.posY - posY);
        // Comparing squared distances against 160 units avoids a square root. This assumes dx and
        // dy are small enough that their squares do not overflow.
        if (dx * dx + dy * dy <= range * range) {
            return true;
        }

        return false;
    }

}
