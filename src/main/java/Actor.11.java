final class Actor {

    boolean blocked = false;
    public static int LEVEL_COUNT;
    public static int SCORE, LIVES;
    static int[] bounds;
    public int state;
    public int nextState;
    private boolean dirty;
    public static int countdown, mode;
    private static byte defaultFrame;
    private static boolean isLooping;
    static int MAX_LAPS;
    static int checkpoint, cooldown;
    private static int[] keyMap;
    int coinCount;
    int anchorX;
    int anchorY;
    int state2;
    int facing;
    int posX;
    int posY;
    int duration;
    int dropCount;
    private int actionCounter;
    int cellX;
    int cellY;
    int[] params;
    int targetRow;
    Sprite sprite2;
    Animator sprite = null;
    static int count;
    static Actor[] actors;
    static short[] frameTable;
    private static int gridCols, gridRows;
    static boolean debugOn;

    final void update3() {

        Actor actor = this;
        // Bit 23 of actionCounter suppresses all drawing and per-frame work for this actor.
        if ((actor.actionCounter & 8388608) != 0x0) {
            return;
        }
        switch (actor.state2) {
            case 7: {
                actor.draw();
                break;
            }
            case 46: {
                if (actor.params[2] == -1) {
                    break;
                }
                // params[5] and params[6] are pixel offsets added to the converted position, not
                // subtracted like the anchor offsets in the other cases.
                actor.sprite.drawX = MathUtil.toPixels(actor.posX) + actor.params[5];
                actor.sprite.drawY = MathUtil.toPixels(actor.posY) + actor.params[6];
                actor.render();
                break;
            }
            case 26: {
                if (actor.blocked) {
                    break;
                }
                actor.runState(2);
                // Animations 2 to 5 switch sprite2 to mode 1 only on their first frame; every path
                // through this case ends by setting mode 0 or 2 again after render.
                if (actor.sprite.animId == 2 || actor.sprite.animId == 3 || actor.sprite.animId == 4 || actor.sprite.animId == 5) {
                    if (actor.sprite.frameIndex == 0) {
                        actor.sprite2.setMode(1);
                    }
                }
                actor.sprite.drawX = MathUtil.toPixels(actor.posX) - Animator.frameOffsets[0][12];
                actor.sprite.drawY = MathUtil.toPixels(actor.posY) - Animator.getOffsetY();
                actor.render();
                // On level 50 sprite2 is left in mode 2 after drawing instead of being reset to 0.
                if (Game.level == 50) {
                    actor.sprite2.setMode(2);
                    break;
                }
                actor.sprite2.setMode(0);
                break;
            }
            case 9: {
                actor.runAiState(2);
                actor.sprite.drawX = MathUtil.toPixels(actor.posX) - Animator.frameOffsets[0][12];
                actor.sprite.drawY = MathUtil.toPixels(actor.posY) - Animator.getOffsetY();
                actor.render();
                actor.sprite2.setMode(0);
                break;
            }
            case 8: {
                actor.sprite2.setMode(0);
                // The mode 1 switch needs all four conditions: type 5, state 2, animation 4, first
                // frame.
                if (actor.params[0] == 5 && actor.state == 2 && actor.sprite.animId == 4 && actor.sprite.frameIndex == 0) {
                    actor.sprite2.setMode(1);
                }
                actor.sprite.drawX = MathUtil.toPixels(actor.posX) - Animator.frameOffsets[0][12];
                actor.sprite.drawY = MathUtil.toPixels(actor.posY) - Animator.getOffsetY();
                actor.render();
                if (actor.params[0] == 5) {
                    actor.sprite2.setMode(0);
                }
                // Unlike the neighbouring cases, the state tick runs after render, so the frame
                // drawn reflects the previous tick.
                actor.runStateTick(2);
                break;
            }
            case 22: {
                if (actor.params[0] == -1) {
                    actor.sprite2.setMode(0);
                }
                else {
                    actor.sprite2.setMode(1);
                }
                actor.runPatrolStateShim(2);
                actor.sprite.drawX = MathUtil.toPixels(actor.posX) - Animator.frameOffsets[0][12];
                actor.sprite.drawY = MathUtil.toPixels(actor.posY) - Animator.getOffsetY();
                actor.render();
                actor.sprite2.setMode(0);
                break;
            }
            case 47: {
                // While cooldown is positive the actor is drawn only when bit 6 of the clock is
                // clear, giving a blink that toggles about every 64 ms.
                if (Actor.cooldown <= 0 || (System.currentTimeMillis() & 0x40L) == 0x0L) {
                    actor.sprite.drawX = MathUtil.toPixels(actor.posX);
                    actor.sprite.drawY = MathUtil.toPixels(actor.posY);
                    actor.render();
                    break;
                }
                break;
            }
            case 40:
            case 41:
            case 42: {
                actor.updateState(2);
                if (actor.sprite.animId == 19 || actor.sprite.animId == 20 || actor.sprite.animId == 21 || actor.sprite.animId == 22 || actor.sprite.animId == 24 || actor.sprite.animId == 25 || actor.sprite.animId == 26 || actor.sprite.animId == 27 || actor.sprite.animId == 29 || actor.sprite.animId == 30 || actor.sprite.animId == 31 || actor.sprite.animId == 32) {
                    if (actor.sprite.frameIndex == 0) {
                        actor.sprite2.setMode(1);
                    }
                }
                actor.sprite.drawX = MathUtil.toPixels(actor.posX) - Animator.frameOffsets[0][12];
                actor.sprite.drawY = MathUtil.toPixels(actor.posY) - Animator.getOffsetY();
                actor.render();
                actor.sprite2.setMode(0);
                break;
            }
            case 92: {
                actor.updateSpriteFacing(2);
                actor.sprite.drawX = MathUtil.toPixels(actor.posX) - Animator.frameOffsets[0][12];
                actor.sprite.drawY = MathUtil.toPixels(actor.posY) - Animator.getOffsetY();
                actor.render();
                actor.sprite2.setMode(0);
                // This case resets the view to the full viewBuffer after drawing, undoing any view
                // change made while updating.
                MathUtil.setView(0, 0, MathUtil.viewBuffer, MathUtil.viewSize);
                break;
            }
            case 48: {
                drawSprite(actor);
                // bounds is shifted by the params[3]/params[4] offset so the visibility test
                // matches where the sprite is drawn.
                Actor.bounds[0] += actor.params[3];
                Actor.bounds[1] += actor.params[4];
                Actor.bounds[2] += actor.params[3];
                Actor.bounds[3] += actor.params[4];
                if (Game.intersects(Actor.bounds[0], Actor.bounds[1], Actor.bounds[2], Actor.bounds[3])) {
                    final int n3 = Animator.frameOffsets[0][12];
                    final int offsetY = Animator.getOffsetY();
                    actor.sprite.drawX = MathUtil.toPixels(actor.posX) + actor.params[3] - n3;
                    actor.sprite.drawY = MathUtil.toPixels(actor.posY) + actor.params[4] - offsetY;
                    actor.render();
                    break;
                }
                break;
            }
            case 57: {
                drawSprite(actor);
                if (Game.intersects(Actor.bounds[0], Actor.bounds[1], Actor.bounds[2], Actor.bounds[3])) {
                    final int n4 = Animator.frameOffsets[0][12];
                    final int offsetY2 = Animator.getOffsetY();
                    actor.sprite.drawX = MathUtil.toPixels(actor.posX) - n4;
                    actor.sprite.drawY = MathUtil.toPixels(actor.posY) - offsetY2;
                    actor.render();
                    break;
                }
                break;
            }
            default: {
                actor.render();
                break;
            }
        }
    }

    static void initPool() {
        Actor.count = 0;
        if (Actor.actors == null) {
            Actor.actors = new Actor[150];
        }
        // The frame table is built once and kept across calls until releasePool clears it; only
        // the actor slots are reset here.
        if (Actor.frameTable == null) {
            // Pool grid cells are 240 wide and 320 tall; the +1 covers a partial trailing cell,
            // e.g. a width of 500 gives 500/240+1 = 3 columns.
            Actor.gridCols = Animator.frameOffsets[0][4] / 240 + 1;
            Actor.gridRows = Animator.frameOffsets[0][5] / 320 + 1;
            Actor.frameTable = Game.createFrameTable(Actor.gridCols, Actor.gridRows, 240, 320);
        }
        // All 150 slots are cleared, not just the first count, so stale actors from an earlier
        // level can't be reached.
        for (int i = 0; i < 150; ++i) {
            Actor.actors[i] = null;
        }
    }

    static void releasePool() {
        // Only the first count slots can hold actors, so clearing stops there before the array
        // itself is dropped.
        for (int i = 0; i < Actor.count; ++i) {
            Actor.actors[i] = null;
        }
        Actor.actors = null;
        Actor.frameTable = null;
    }

    static void updateVisible() {
        final int toPixels = MathUtil.toPixels(Game.player.posX);
        final int toPixels2 = MathUtil.toPixels(Game.player.posY);
        // The query uses a zero-size box at the player's pixel position, so only actors in the
        // player's cell(s) are returned.
        final int queryCells = Game.queryCells(Actor.frameTable, toPixels, toPixels2, toPixels, toPixels2);
        for (int i = 0; i < queryCells; ++i) {
            Actor actor;
            if ((actor = Game.activeActors[i]) == Game.player) {
                continue;
            }
            actor.update();
        }
    }

    static void updateFollowers() {
        final int offsetY = Animator.getOffsetY();
        for (int i = 0; i < Actor.count; ++i) {
            Actor actor;
            if ((actor = Actor.actors[i]) != Game.player) {
                if (actor.state == 4) {
                    continue;
                }
                if (actor.state2 != 46) {
                    continue;
                }
                // A dormant follower (params[2] == -1) wakes when its row params[1] is the row at
                // the top of the view and its offset params[11] within that row lies between
                // offsetY and offsetY plus one scroll step.
                if (actor.params[1] == offsetY / Game.tileSize && actor.params[2] == -1 && actor.params[11] + Game.tileSize * actor.params[1] >= offsetY && actor.params[11] + Game.tileSize * actor.params[1] <= offsetY + MathUtil.toPixels(Game.scale * MathUtil.speed / 1000)) {
                    actor.params[2] = 0;
                }
                // Once woken, params[2] stays non-minus-one until resetActors sets it back.
                if (actor.params[2] != -1) {
                    actor.update();
                }
            }
        }
    }

    static void resetActors() {
        for (int i = 0; i < Actor.count; ++i) {
            Actor actor;
            if ((actor = Actor.actors[i]) != Game.player) {
                switch (actor.state2) {
                    case 57: {
                        actor.resetRow();
                        break;
                    }
                    case 48: {
                        actor.resetState();
                        break;
                    }
                    case 47: {
                        actor.setupLevel();
                        break;
                    }
                    case 46: {
                        // The sprite is rebuilt from sprite2 so the animation restarts from frame
                        // 0.
                        actor.sprite = new Animator(actor.sprite2, 0, 0);
                        actor.params[2] = -1;
                        actor.params[3] = Game.getFrameCount(actor.params[0]);
                        // duration and dropCount both restart from the same stored value
                        // params[8].
                        actor.duration = actor.params[8];
                        actor.dropCount = actor.params[8];
                        actor.state = 0;
                        actor.nextState = -1;
                        break;
                    }
                }
            }
        }
    }

    static void updateAll(final int n, final int i) {
        int j = 0;
        // activeActors is treated as null-terminated; iteration stops at the first null or the
        // array end.
        while (j < Game.activeActors.length && Game.activeActors[j] != null) {
            final Actor actor;
            if ((actor = Game.activeActors[j]) != Game.player && actor.state2 != -1) {
                actor.update3();
            }
            ++j;
        }
    }

    static void updateActive(final int n, final int n2) {
        for (int i = 0; i < Actor.count; ++i) {
            final Actor actor;
            // The first pass draws only live, awake followers from the pool; the second pass draws
            // every active actor, including the player.
            if ((actor = Actor.actors[i]) != Game.player && actor.state2 != -1 && actor.state != 4 && actor.state2 == 46 && actor.params[2] != -1) {
                actor.update3();
            }
        }
        int j = 0;
        while (j < Game.activeActors.length && Game.activeActors[j] != null) {
            Game.activeActors[j].update3();
            ++j;
        }
    }

    static void loadLevel() {
        // A set debugOn skips exactly one level load and is cleared so the next call loads
        // normally.
        if (Actor.debugOn) {
            Actor.debugOn = false;
            return;
        }
        MathUtil.loadResource("/13");
        // keyMap maps the level number to a resource index; its contents come from elsewhere.
        final byte[] readResource = MathUtil.readResource(Actor.keyMap[Game.level]);
        boolean b;
        if (!Game.isHardMode()) {
            b = false;
        }
        else {
            b = true;
        }
        MathUtil.reset();
        // The counters are reset before decoding because decodeEntity and decodeCommand fill the
        // pool from index 0.
        Actor.count = 0;
        Game.pendingSpawns = 0;
        Game.deadCount = 0;
        Game.lastIndex = 0;
        int n3 = 0;
        while (n3 < readResource.length) {
            // records starting with 30 are handled by Game, all others describe an entity
            if (readResource[n3] == 30) {
                if (b) {
                    // In hard mode each type-30 record is skipped as a fixed 6-byte block rather
                    // than decoded.
                    n3 += 6;
                    continue;
                }
                n3 += Game.decodeCommand(readResource, n3, 0);
                continue;
            }
            // Both decoders return the number of bytes consumed, which advances the read offset; a
            // zero return would loop forever.
            n3 += decodeEntity(readResource, n3);
        }
    }
}
