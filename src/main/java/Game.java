import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The world: the level and its tile map, the level objects, the course of play, the camera,
 * effects, shots, sprites, sound and hint text. Its one instance is the game's Canvas, whose
 * thread runs the game loop. Pixels are level pixels unless a name says screen; fixed-point
 * values carry 8 fractional bits.
 */
final class Game extends Canvas implements Runnable {
    // Entries of the resource pack /13.
    static final int TABLES = 0;
    static final int MAP_BASE = 7;
    static final int SPRITE_BASE = 15;
    static final int SOUND_BASE = 37;
    static final String PACK = "/13";

    // Tile codes of the tile map; a tile is tileSize pixels square.
    static final int SOLID = 25;
    static final int LADDER = 26;
    static final int SLOPE_UP_RIGHT = 27;
    static final int SLOPE_UP_LEFT = 28;
    static final int NONE = Integer.MIN_VALUE;

    // ---- level ----
    static int level = 1;
    static int stage = 1;
    static int startMode;
    static boolean startsArmed;
    static Actor player;
    static int viewX;
    static int viewY;
    static byte[] tiles;
    static int tileSize = 16;
    static int cols;
    static int rows;
    // Actors near the player, null-terminated: filled by queryCells.
    static Actor[] activeActors = new Actor[151];

    // ---- level objects ----
    // Chain nodes (ropes, held bodies, item chains): NODE ints each. +0 owner object, +1 node
    // towards the first (anchor) end or -1, +2 node towards the last end or -1, +3 length to
    // the +1 node (fixed point), +4/+5 position, +6/+7 previous position, +8/+9 push (fixed point
    // per second), +10 0 free node, 1 pinned, 2 held, +11 1 while in use.
    static final int NODE = 12;
    static int[] chainNodes = new int[256 * NODE];
    // Objects (ropes, items): OBJECT shorts each. +0 shape, +1 1 while in use, +2 item flags,
    // +3 kind, +4 item length, +8 status, +10 first node, +11 last node.
    static final int OBJECT = 12;
    static short[] levelObjects = new short[64 * OBJECT];
    // Shape offsets: x, y pixel pairs, from the tables.
    static short[] shapeOffsets;
    // Anchors for the grappling hand: ANCHOR shorts each, +3 x, +4 y, +5 least reach.
    static final int ANCHOR = 6;
    static short[] anchorData = new short[0];
    // Moving platforms: ENTITY shorts each. +0 type, +1/+2 start, +3/+4 size, +5/+6 position,
    // +7 range, +8 speed in pixels per second, +9 time in the cycle (ms), +12 1 moving right or down.
    static final int ENTITY = 13;
    static short[] entityData = new short[0];
    // Checkpoints: x, y pixel pairs, x set to -1 once reached.
    static int[] checkpoints = new int[0];
    // Paths of kinds 46 and 48: records of keyCount, then (tick, x, y) per key.
    static short[] paths = new short[0];
    static int vectorX;
    static int vectorY;

    // ---- play flow ----
    static boolean running;
    static boolean paused;
    static boolean busy;
    static boolean locked;
    static int lockCount;
    static int freezeCounter;
    static boolean transitionActive;
    static int screenId;
    static int viewScrollSpeed;
    static int restTicks;
    static boolean armed;
    static boolean testMode;
    static boolean cheatMode;
    static boolean godMode;
    static boolean invincible;
    static boolean autoRun;
    static boolean autoAim = true;
    static boolean attackActive;
    static int pendingEvent = -1;
    static int pendingAction = -1;
    static int pendingTrigger = -1;
    static int scriptedEvent = -1;
    static int sharedDuration;
    static int hitCount;
    static int kills;
    static int deadCount;
    static boolean respawnPending;
    static int respawnCount;
    static int savedLives;
    static boolean levelComplete;
    static boolean levelDone;
    static boolean gameOver;
    static boolean endRequested;
    static boolean exitRequested;
    static int stageCounter;
    static int pendingSpawns;
    static int lastIndex;
    // Milliseconds that the level-clear screen (screen 23) has been up.
    static int screenTime;

    // ---- camera, effects, shots, drawing, sound, hints ----
    static boolean cameraFixed;
    static short[] bulletTypes = new short[6];
    static Sprite[] sprites = new Sprite[22];
    static int[] palette = new int[40];
    static String[] hints = new String[0];
    static final SoundPlayer soundPlayer = new SoundPlayer();

    static final class SoundPlayer {
        void play(int sound) {
            playSound(sound);
        }
    }

    // ---- data: tables, sprites, level ----

    /** Reads the game's tables from the pack: shapes, palette, shot sheets, glyph map, paths, hints. */
    static short[] loadTables() {
        MathUtil.loadResource(PACK);
        byte[] d = MathUtil.readResource(TABLES);
        int[] pos = {0};
        shapeOffsets = readShorts(d, pos);
        // Counts in the pack are unsigned 16-bit. The blocks must be read in this order, since
        // each read moves pos on.
        int n = MathUtil.readShort(d, pos[0]) & 0xFFFF;
        pos[0] += 2;
        for (int i = 0; i < n; ++i) {
            // An entry is two shorts, low half first: 0x1234 then 0x00FF give 0x00FF1234. The low
            // half is masked so it cannot spill into the high half.
            palette[i] = MathUtil.readShort(d, pos[0]) & 0xFFFF | MathUtil.readShort(d, pos[0] + 2) << 16;
            pos[0] += 4;
        }
        bulletTypes = readShorts(d, pos);
        short[] glyphMap = readShorts(d, pos);
        paths = readShorts(d, pos);
        n = MathUtil.readShort(d, pos[0]) & 0xFFFF;
        pos[0] += 2;
        hints = new String[n];
        for (int i = 0; i < n; ++i) {
            int len = MathUtil.readShort(d, pos[0]) & 0xFFFF;
            try {
                // A hint is a 16-bit byte length followed by that many bytes of UTF-8. Without
                // UTF-8 the platform's default encoding is used.
                hints[i] = new String(d, pos[0] + 2, len, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                hints[i] = new String(d, pos[0] + 2, len);
            }
            pos[0] += 2 + len;
        }
        return glyphMap;
    }

    private static short[] readShorts(byte[] d, int[] pos) {
        // A block is a 16-bit count and that many shorts. pos ends just past the block, ready for
        // the next one.
        short[] out = new short[MathUtil.readShort(d, pos[0]) & 0xFFFF];
        pos[0] += 2;
        for (int i = 0; i < out.length; ++i, pos[0] += 2) {
            out[i] = (short) MathUtil.readShort(d, pos[0]);
        }
        return out;
    }

    /** Loads every sprite of the pack and sets up Sprite's image cache and the font's glyphs. */
    static void loadSprites() {
        short[] glyphMap = loadTables();
        Sprite.initCaches();
        // Cache 1 is the one that every sprite but the tiles is put in below.
        Sprite.resizeCache(1, 64);
        for (int i = 0; i < sprites.length; ++i) {
            byte[] data = MathUtil.readResource(SPRITE_BASE + i);
            if (data.length > 0) {
                sprites[i] = new Sprite();
                sprites[i].load(data, data.length);
            }
        }
        // The tiles are drawn every frame: their images are made once and the pixels let go.
        sprites[5].buildPaletteImages(0, 0, -1, 0);
        // From here on sprite 5 has only its built images, which is why the loop below leaves it
        // out.
        sprites[5].clearData();
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null && i != 5) {
                sprites[i].setCacheId(1);
            }
        }
        // Sprite 6 is the font: the hints are wrapped and drawn with it.
        sprites[6].loadGlyphMap(glyphMap);
    }

    /** Reads the tile map of the current level; it sets the level's size in the view table. */
    static void loadMap() {
        MathUtil.loadResource(PACK);
        byte[] d = MathUtil.readResource(MAP_BASE + levelEntry(level));
        // A map is cols and rows as shorts, then one byte per tile, row by row: cols 3 and rows 2
        // take 4 + 6 bytes.
        cols = MathUtil.readShort(d, 0);
        rows = MathUtil.readShort(d, 2);
        tiles = new byte[cols * rows];
        System.arraycopy(d, 4, tiles, 0, tiles.length);
        // moveView keeps the view inside these sizes.
        Animator.viewTable[0][4] = cols * tileSize;
        Animator.viewTable[0][5] = rows * tileSize;
    }

    /** The pack entry of a level (Actor's levelEntries), -1 for none. */
    static int levelEntry(int n) {
        // Level 0 and numbers past the table have no entry.
        return n > 0 && n < Actor.levelEntries.length ? Actor.levelEntries[n] : -1;
    }

    static boolean isHardMode() {
        return false;
    }

    /** Starts the current level afresh: its map, a new actor pool, its records, the camera. */
    static void startLevel() {
        loadMap();
        clearObjects();
        gameOver = levelComplete = levelDone = endRequested = exitRequested = respawnPending = false;
        stageCounter = 0;
        screenId = 0;
        screenTime = 0;
        stage = level;
        Actor.releasePool();
        Actor.initPool();
        Actor.respawnY = -1;
        player = null;
        startMode = 0;
        // loadLevel may set player itself. Otherwise the last actor of kind 47 in the pool becomes
        // the player.
        Actor.loadLevel();
        if (player == null) {
            for (int i = 0; i < Actor.count; ++i) {
                if (Actor.actors[i].kind == 47) {
                    player = Actor.actors[i];
                }
            }
        }
        armed = startsArmed;
        // The shooter stage's view scrolls up at 25 pixels a second, a pixel a frame.
        viewScrollSpeed = player.kind == 47 ? 25 << 8 : 0;
        snapCamera();
    }

    // ---- the tile map and the world queries (pixels) ----

    static int tileIndex(int x, int y) {
        // Points off the map are clamped to its edge tiles, so the index always falls inside
        // tiles: x -5 gives column 0.
        int col = x < 0 ? 0 : x / tileSize >= cols ? cols - 1 : x / tileSize;
        int row = y < 0 ? 0 : y / tileSize >= rows ? rows - 1 : y / tileSize;
        return row * cols + col;
    }

    /** The tile at a point: solid beyond the level's sides and top, empty below it. */
    static int tileAt(int x, int y) {
        // Solid sides and top keep actors in, and nothing below lets them fall out of the level.
        if (x < 0 || x >= cols * tileSize || y < 0) {
            return SOLID;
        }
        if (y >= rows * tileSize) {
            return 0;
        }
        return tiles[tileIndex(x, y)];
    }

    /** Whether a pixel is inside a solid block or under the surface of a slope. */
    static boolean isWallAt(int x, int y) {
        int code = tileAt(x, y);
        // These are the pixel's place within its tile. The masks hold only while tileSize is 16.
        int u = x & 15;
        int v = y & 15;
        // SLOPE_UP_RIGHT fills the pixels on or below its rising diagonal: at u 0 only row 15 is
        // wall, at u 15 the whole column is. SLOPE_UP_LEFT is its mirror.
        return code == SOLID || code == SLOPE_UP_RIGHT && v >= 15 - u || code == SLOPE_UP_LEFT && v >= u;
    }

    /** Whether a pixel bears weight: a wall pixel, or the top row of a ladder's top tile. */
    static boolean isGroundAt(int x, int y) {
        // Only the top pixel row of the topmost ladder tile bears weight, so a ladder can be stood
        // on from above and climbed through from below.
        return isWallAt(x, y) || (y & 15) == 0 && tileAt(x, y) == LADDER && tileAt(x, y - 1) != LADDER;
    }

    /** The surface that feet at x, y stand on, a step of up to 16 pixels up or 8 down, or NONE. */
    static int surfaceNear(int x, int y) {
        return surface(x, y, 8);
    }

    /** The surface under x, y from 16 pixels up to below pixels down, or NONE. */
    private static int surface(int x, int y, int below) {
        // The scan goes downwards, so the highest surface in the window wins: a step 16 pixels up
        // is taken before ground lower down.
        for (int yy = y - 16; yy <= y + below; ++yy) {
            if (isGroundAt(x, yy) && !isGroundAt(x, yy - 1)) {
                return yy;
            }
        }
        return NONE;
    }

    /** Whether x, y lies just above a surface that bears weight. */
    static boolean isLedgeAt(int x, int y) {
        return isGroundAt(x, y + 1) && !isWallAt(x, y);
    }

    /** Whether something at x, y gives a hold: a wall there or a surface just under it. */
    static boolean isSolidAt(int x, int y) {
        return isWallAt(x, y) || isLedgeAt(x, y);
    }

    private static int px(int fixed) {
        return fixed >> 8;
    }

    private static int dir(Actor a) {
        return a.facing == 0 ? 1 : -1;
    }

    static boolean isOnSlope(Actor a) {
        int code = tileAt(px(a.posX), px(a.posY));
        int below = tileAt(px(a.posX), px(a.posY) + 1);
        return code == SLOPE_UP_RIGHT || code == SLOPE_UP_LEFT || below == SLOPE_UP_RIGHT || below == SLOPE_UP_LEFT;
    }

    /** Whether the slope under the actor goes down to the left. */
    static boolean slopeFacesLeft(Actor a) {
        int code = tileAt(px(a.posX), px(a.posY));
        if (code != SLOPE_UP_RIGHT && code != SLOPE_UP_LEFT) {
            code = tileAt(px(a.posX), px(a.posY) + 1);
        }
        return code == SLOPE_UP_RIGHT;
    }

    /** Whether an actor standing still on a slope starts to slide down it. */
    static boolean shouldFall(Actor a) {
        return a.hasFlag(1) && a.velocityX == 0 && isOnSlope(a);
    }

    /**
     * Whether nothing holds the actor up. A rider off its platform's width leaves the platform
     * first.
     */
    static boolean isFalling(Actor a) {
        // A rider stays up while its x is within the platform's [x, x + width), whatever the
        // terrain under it.
        if (a.hasFlag(14) && a.platform != -1) {
            int x = px(a.posX);
            if (x >= entityData[a.platform + 5] && x < entityData[a.platform + 5] + entityData[a.platform + 3]) {
                return false;
            }
            a.clearFlag(14);
            a.platform = -1;
        }
        // Off a platform, ground up to 2 pixels under the feet still holds the actor.
        return surface(px(a.posX), px(a.posY), 2) == NONE;
    }

    /**
     * Moves an actor on the ground at its speed the way it faces, while its velocityX is only a
     * direction (1 or -1).
     */
    static void runOnGround(Actor a) {
        // A velocityX of exactly 1 or -1 only marks walking; any other value is a real velocity,
        // and this adds nothing. speed is in posX units per second: at 40 ms a frame, a speed
        // under 25 moves nothing.
        if (a.hasFlag(1) && !a.hasFlag(7) && (a.velocityX == 1 || a.velocityX == -1) && a.speed != 0) {
            a.posX += dir(a) * (a.speed * MathUtil.frameMs / 1000);
        }
    }

    /**
     * Keeps a walking or knocked-back enemy on the ground: it walks at its speed, lands, follows
     * slopes, falls, and stops at walls.
     */
    static void keepOnGround(Actor a) {
        runOnGround(a);
        int x = px(a.posX);
        int s = surfaceNear(x, px(a.posY));
        // Ground found while moving up is ignored, so a jump is not pulled back down.
        if (a.velocityY >= 0 && s != NONE) {
            a.posY = s << 8;
            a.velocityY = 0;
            a.setFlag(1);
        } else if (s == NONE) {
            a.clearFlag(1);
        }
        // A wall 12 pixels ahead and 12 pixels up undoes this frame's horizontal move.
        if (isWallAt(x + dir(a) * 12, px(a.posY) - 12)) {
            a.posX = a.prevX;
        }
    }

    /** A ladder tile beside the body in the facing direction, or under its middle. */
    static boolean onLadder(Actor a) {
        int x = px(a.posX);
        int y = px(a.posY) - 8;
        return tileAt(x, y) == LADDER || tileAt(x + dir(a) * 16, y) == LADDER;
    }

    static boolean isLadderBelow(Actor a) {
        return tileAt(px(a.posX), px(a.posY) + 8) == LADDER;
    }

    /** The top of the ladder is under the head: the climber goes over it. */
    static boolean ladderEndsAbove(Actor a) {
        // This checks 68 pixels above the feet.
        return tileAt(px(a.posX), px(a.posY) - 68) != LADDER;
    }

    /** The ladder ends under the feet with no ground: the climber can only drop off. */
    static boolean ladderEndsBelow(Actor a) {
        return tileAt(px(a.posX), px(a.posY) + 1) != LADDER && !isGroundAt(px(a.posX), px(a.posY) + 1);
    }

    /** Moves the actor to the middle of the ladder column nearest to it. */
    static void centerOnLadder(Actor a) {
        int x = px(a.posX);
        // It tries 0, 8, 16 and 24 pixels either side, left before right, and takes the first
        // ladder. posX is left alone if there is none.
        for (int d = 0; d <= 24; d += 8) {
            for (int s = -1; s <= 1; s += 2) {
                int col = (x + s * d) / tileSize;
                if (tileAt(col * tileSize, px(a.posY) - 8) == LADDER || tileAt(col * tileSize, px(a.posY) + 8) == LADDER) {
                    // Shift binds loosest: column 3 gives (3 * 16 + 8) << 8, its middle. prevX
                    // moves too, so stepPlayer does not sweep this jump for walls.
                    a.posX = a.prevX = col * tileSize + tileSize / 2 << 8;
                    return;
                }
            }
        }
    }

    /** Beside a hole in the floor with a ladder going down: the x to stand at before it, or -1. */
    static int findHatch(Actor a) {
        int y = px(a.posY);
        for (int s = 0; s <= 1; ++s) {
            int col = (px(a.posX) + s * dir(a) * tileSize) / tileSize;
            if (tileAt(col * tileSize, y) == LADDER && tileAt(col * tileSize, y - 1) != LADDER) {
                // This is one tile back from the hatch's middle: column 5 facing right gives 88 -
                // 16 = 72.
                return col * tileSize + tileSize / 2 - dir(a) * tileSize;
            }
        }
        return -1;
    }

    /** Walking off an edge above a ladder: the ladder's column, or -1 to fall. */
    static int ladderColumnBelow(Actor a) {
        int col = px(a.posX) / tileSize;
        return tileAt(px(a.posX), px(a.posY) + 8) == LADDER ? col : -1;
    }

    /** Standing at the edge of the floor, with a drop of a body's height on one side. */
    static boolean canHangBelow(Actor a) {
        int x = px(a.posX);
        int y = px(a.posY);
        return surfaceNear(x, y) != NONE && (isDropAt(x + 14, y) || isDropAt(x - 14, y));
    }

    private static boolean isDropAt(int x, int y) {
        // A drop means no ground at the feet, at 34 pixels below or at 68 pixels below.
        return !isGroundAt(x, y) && !isGroundAt(x, y + 34) && !isGroundAt(x, y + 68);
    }

    /** Room to stand on the ledge the actor hangs from. */
    static boolean canClimbUp(Actor a) {
        int x = px(a.posX);
        // Any wall in the 68 pixels above the feet blocks the climb.
        for (int y = px(a.posY) - 68; y < px(a.posY); ++y) {
            if (isWallAt(x, y)) {
                return false;
            }
        }
        return true;
    }

    // The row of the ledge that the player jumps up to from a hang (state 46).
    static int climbRow = -1;

    /**
     * Hanging under a wall that goes on up: the row of the next ledge on it within reach, for a
     * jump up from the hang, or -1.
     */
    static int findClimbTarget(Actor a) {
        climbRow = -1;
        int x = px(a.posX);
        int y = px(a.posY);
        // With room above there is nothing to jump up to.
        if (canClimbUp(a)) {
            return -1;
        }
        // It looks up to 95 pixels. climbRow is the row of the wall's top pixel, and stepPlayer
        // reads it in state 46.
        for (int yy = y - 1; yy > y - 96; --yy) {
            if (!isWallAt(x, yy)) {
                climbRow = (yy + 1) / tileSize;
                return climbRow;
            }
        }
        return -1;
    }

    /** On a rope, a ladder within reach in front of the body: the climber steps over to it. */
    static boolean ladderInReach(Actor a) {
        return tileAt(px(a.posX) + dir(a) * 12, px(a.posY) + 34) == LADDER;
    }

    // ---- geometry ----

    /** Whether two boxes given by their corners overlap; an empty box overlaps nothing. */
    static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // The tests are strict: boxes that only share an edge do not overlap.
        return l1 < r1 && t1 < b1 && l2 < r2 && t2 < b2 && l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    /** Whether two boxes given by x, y, width and height overlap. */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return intersects(x1, y1, x1 + w1, y1 + h1, x2, y2, x2 + w2, y2 + h2);
    }

    /** Whether a box given by its corners is in the view. */
    static boolean inBounds(int left, int top, int right, int bottom) {
        int vx = Animator.viewTable[0][12];
        int vy = Animator.getOffsetY();
        return left < vx + MathUtil.screenWidth && right > vx && top < vy + MathUtil.screenHeight && bottom > vy;
    }

    static int clamp(int v, int low, int high) {
        return v < low ? low : v > high ? high : v;
    }

    /** The length of a vector, at least 1 since callers divide by it. */
    static int distance(int dx, int dy) {
        // The squares are taken in long so large vectors do not overflow. The loop takes the
        // integer square root, rounding down: 3, 4 gives 5, and 1, 1 gives 1.
        long sq = (long) dx * dx + (long) dy * dy;
        long r = 0;
        long bit = 1L << 62;
        while (bit > sq) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (sq >= r + bit) {
                sq -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r < 1 ? 1 : (int) r;
    }

    /**
     * The direction of a vector (y pointing down) in fixed point: 0 right, 64 down, 128 left,
     * 192 up, shifted up by 8.
     */
    static int atan2(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // Every angle is tried, keeping the one whose unit vector has the largest dot product with
        // dx, dy; that costs a full turn of table reads per call. cos(rightAngle - a) serves as
        // the sine.
        for (int a = 0; a < MathUtil.fullTurn; ++a) {
            long dot = (long) dx * MathUtil.cos(a) + (long) dy * MathUtil.cos(MathUtil.rightAngle - a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best << 8;
    }

    /** Sets vectorX, vectorY to the vector dx, dy scaled by t / 256. */
    static void scaleVector(int dx, int dy, int t) {
        // t 256 keeps the length and 128 halves it: dx 100 with t 64 gives 25. Division rounds
        // towards zero.
        vectorX = dx * t / 256;
        vectorY = dy * t / 256;
    }

    // ---- the cell grid of the actor pool ----
    // The table holds the grid: columns, rows, cell width and height. An actor keeps its cell in
    // gridCell (-1 when it is in none).

    static short[] createCellGrid(int cols, int rows, int cellWidth, int cellHeight) {
        return new short[] {(short) cols, (short) rows, (short) cellWidth, (short) cellHeight};
    }

    static int resolveCell(short[] table, int x, int y) {
        // Points outside the grid go to its edge cells.
        int col = clamp(x / table[2], 0, table[0] - 1);
        int row = clamp(y / table[3], 0, table[1] - 1);
        return row * table[0] + col;
    }

    static void setCell(short[] table, Actor a, int cell) {
        a.gridCell = cell;
    }

    static void removeFromCell(short[] table, Actor a) {
        a.gridCell = -1;
    }

    /**
     * Fills activeActors, null-terminated, with the actors in the cells that the box touches and
     * the cells around them, and returns how many there are.
     */
    static int queryCells(short[] table, int left, int top, int right, int bottom) {
        int c0 = resolveCell(table, left, top);
        int c1 = resolveCell(table, right, bottom);
        // The range grows by one cell each way. It may run to -1 or past the last column, which
        // only widens the comparisons.
        int colLow = c0 % table[0] - 1;
        int colHigh = c1 % table[0] + 1;
        int rowLow = c0 / table[0] - 1;
        int rowHigh = c1 / table[0] + 1;
        int n = 0;
        for (int i = 0; i < Actor.count; ++i) {
            Actor a = Actor.actors[i];
            int cell = a.gridCell;
            // Actors with no cell (gridCell -1) and those of kind -1 are left out.
            if (cell >= 0 && a.kind != -1 && cell % table[0] >= colLow && cell % table[0] <= colHigh
                    && cell / table[0] >= rowLow && cell / table[0] <= rowHigh) {
                activeActors[n++] = a;
            }
        }
        // The callers' loops stop at this terminator, so activeActors needs a slot for it after
        // the last actor.
        activeActors[n] = null;
        return n;
    }

    // ---- level objects: chains (ropes, held bodies, items), anchors, platforms, paths ----

    /** Frees every level object, and the actors' hold on them: before a level is (re)loaded. */
    static void clearObjects() {
        // A zero in +11 and +1 marks every node and object free.
        for (int i = 0; i < chainNodes.length; ++i) {
            chainNodes[i] = 0;
        }
        for (int i = 0; i < levelObjects.length; ++i) {
            levelObjects[i] = 0;
        }
        anchorData = new short[0];
        entityData = new short[0];
        checkpoints = new int[0];
        for (int i = 0; i < Actor.count; ++i) {
            // Actors hold indices into these tables, which would otherwise name freed or reused
            // slots.
            Actor.actors[i].carriedItem = -1;
            Actor.actors[i].heldNode = -1;
            Actor.actors[i].platform = -1;
        }
        Actor.grabIndex = -1;
        clearEffects();
    }

    private static int newObject(int kind, int shape) {
        // This takes the first free slot and clears it whole. Past 64 objects it throws.
        for (int o = 0; o < levelObjects.length; o += OBJECT) {
            if (levelObjects[o + 1] == 0) {
                for (int k = 0; k < OBJECT; ++k) {
                    levelObjects[o + k] = 0;
                }
                levelObjects[o] = (short) shape;
                levelObjects[o + 1] = 1;
                levelObjects[o + 3] = (short) kind;
                // The object has no nodes yet.
                levelObjects[o + 10] = levelObjects[o + 11] = -1;
                return o;
            }
        }
        throw new RuntimeException("too many level objects");
    }

    private static int newNode(int owner, int x, int y) {
        // This takes the first free node. Past 256 nodes it throws.
        for (int n = 0; n < chainNodes.length; n += NODE) {
            if (chainNodes[n + 11] == 0) {
                for (int k = 0; k < NODE; ++k) {
                    chainNodes[n + k] = 0;
                }
                chainNodes[n] = owner;
                chainNodes[n + 1] = chainNodes[n + 2] = -1;
                // The previous position equals the position, so the node starts at rest: stepRopes
                // takes velocity from their difference.
                chainNodes[n + 4] = chainNodes[n + 6] = x;
                chainNodes[n + 5] = chainNodes[n + 7] = y;
                chainNodes[n + 11] = 1;
                return n;
            }
        }
        throw new RuntimeException("too many chain nodes");
    }

    /**
     * A chain object of a kind, in shape 0, with nodes nodes, each segment length pixels, the
     * first pinned at x, y (pixels) and the others hanging straight down from it; returns it.
     */
    private static int newChain(int kind, int x, int y, int nodes, int length) {
        int o = newObject(kind, 0);
        int prev = -1;
        for (int i = 0; i < nodes; ++i) {
            // Stored positions have the shape's offset taken off, and catchRope adds it back.
            // Shift binds loosest, so x 100 with offset 4 gives 96 << 8.
            int n = newNode(o, x - shapeOffsets[0] << 8, y + i * length - shapeOffsets[1] << 8);
            if (prev == -1) {
                levelObjects[o + 10] = (short) n;
                // The first node is pinned: stepRopes never moves it or pulls it.
                chainNodes[n + 10] = 1;
            } else {
                chainNodes[prev + 2] = n;
                chainNodes[n + 1] = prev;
                // A node's length is to the node above it, so the first node has none.
                chainNodes[n + 3] = length << 8;
            }
            prev = n;
        }
        levelObjects[o + 11] = (short) prev;
        return o;
    }

    /** The grappling hand's rope: kind, anchor x, y, node count, segment length in pixels. */
    static int createRope(int kind, int x, int y, int nodes, int length) {
        return newChain(kind, x, y, nodes, length);
    }

    /**
     * A body held on a chain: a new node at x, y (fixed point) just above node at, taking over
     * its length; returns the new node.
     */
    static int attachBody(int object, int at, int x, int y, int weight) {
        int n = newNode(object, x, y);
        int up = chainNodes[at + 1];
        chainNodes[n + 1] = up;
        chainNodes[n + 2] = at;
        if (up != -1) {
            chainNodes[up + 2] = n;
        }
        chainNodes[at + 1] = n;
        // The new node takes over the segment upwards and at's segment becomes 0. The chain keeps
        // its length, and at sits on the body.
        chainNodes[n + 3] = chainNodes[at + 3];
        chainNodes[at + 3] = 0;
        chainNodes[n + 10] = weight;
        return n;
    }

    /** The length (fixed point, at least 1) along a chain from node from down to node to. */
    static int getDistance(short from, int to) {
        int sum = 0;
        // This sums the lengths of the nodes below from, down to to. When to is not below from,
        // the sum runs to the chain's end.
        for (int n = from; n != to && n != -1; ) {
            n = chainNodes[n + 2];
            if (n != -1) {
                sum += chainNodes[n + 3];
            }
        }
        return Math.max(1, sum);
    }

    /** Lets go of a held node: it leaves its chain, its owner stays readable. */
    static void detachBody(int node) {
        // Only held nodes (+10 is 2) leave. Pinned and free ones stay.
        if (node < 0 || chainNodes[node + 11] == 0 || chainNodes[node + 10] != 2) {
            return;
        }
        int up = chainNodes[node + 1];
        int down = chainNodes[node + 2];
        if (down != -1) {
            chainNodes[down + 1] = up;
            // The node below takes over the freed node's length: 0 and 16 give 16, so the chain
            // keeps its length.
            chainNodes[down + 3] += chainNodes[node + 3];
        }
        if (up != -1) {
            chainNodes[up + 2] = down;
        }
        chainNodes[node + 10] = 0;
        chainNodes[node + 11] = 0;
    }

    /** Removes a whole chain object with its nodes, such as the hand's rope. */
    static void releaseBody(int object) {
        if (object < 0 || levelObjects[object + 1] == 0) {
            return;
        }
        // This frees every node the object owns, without touching the links of other chains.
        for (int n = 0; n < chainNodes.length; n += NODE) {
            if (chainNodes[n + 11] != 0 && chainNodes[n] == object) {
                chainNodes[n + 11] = 0;
            }
        }
        levelObjects[object + 1] = 0;
    }

    /** The nearest anchor within a screen of x, y that is farther than its least reach, or -1. */
    static int findAnchor(int x, int y) {
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int a = 0; a < anchorData.length; a += ANCHOR) {
            int dx = anchorData[a + 3] - x;
            int dy = anchorData[a + 4] - y;
            int d = distance(dx, dy);
            // An anchor counts only above the point (dy < 0), within half a screen either side and
            // beyond its least reach (32 from decodeCommand). Height is not limited.
            if (dy < 0 && dx > -MathUtil.screenWidth / 2 && dx < MathUtil.screenWidth / 2 && d > anchorData[a + 5] && d < bestDist) {
                best = a;
                bestDist = d;
            }
        }
        return best;
    }

    /** An item chain of nodes nodes and length pixels from x, y; returns the item. */
    static int spawnItem(int kind, int x, int y, int nodes, int length) {
        // The length is split over the segments: 5 nodes over 64 pixels give 16 each. A single
        // node gets 0.
        return newChain(kind, x, y, nodes, nodes > 1 ? length / (nodes - 1) : 0);
    }

    /** An item that is a prize with no chain (the shooter stage's reward). */
    static int makeItem(int kind) {
        return newObject(kind, 0);
    }

    /** Puts a prize into play: it stays in the object table until the level ends. */
    static void spawnItem(int item) {
        if (item >= 0) {
            levelObjects[item + 2] |= 1;
        }
    }

    static void removeItem(int item) {
        // The player's hold is let go first, or heldNode would name a freed node.
        if (player != null && player.heldNode != -1 && chainNodes[player.heldNode] == item) {
            player.heldNode = -1;
        }
        releaseBody(item);
    }

    static void setItemFlags(int item, int flags) {
        levelObjects[item + 2] |= flags;
    }

    /**
     * Reels an item's chain in by range (fixed point): its last node moves that far towards the
     * first. True once the chain is in.
     */
    static boolean reelInItem(int item, int range) {
        int first = levelObjects[item + 10];
        int last = levelObjects[item + 11];
        int dx = chainNodes[first + 4] - chainNodes[last + 4];
        int dy = chainNodes[first + 5] - chainNodes[last + 5];
        int d = distance(dx, dy);
        // Within reach the last node lands on the first, its previous position too, so it carries
        // no speed.
        if (d <= range) {
            chainNodes[last + 4] = chainNodes[last + 6] = chainNodes[first + 4];
            chainNodes[last + 5] = chainNodes[last + 7] = chainNodes[first + 5];
            chainNodes[last + 3] = 0;
            return true;
        }
        // The node moves range along the unit vector from last to first, with the products in
        // long. With d 1000 and range 250 it covers a quarter of the gap.
        chainNodes[last + 4] = chainNodes[last + 6] = chainNodes[last + 4] + (int) ((long) dx * range / d);
        chainNodes[last + 5] = chainNodes[last + 7] = chainNodes[last + 5] + (int) ((long) dy * range / d);
        // The node's length to the one above becomes what is left.
        chainNodes[last + 3] = d - range;
        return false;
    }

    /** One step of the ropes: each free node swings under gravity and its pushes, held by its segments. */
    static void stepRopes(int ms) {
        for (int n = 0; n < chainNodes.length; n += NODE) {
            int kind = levelObjects[chainNodes[n] + 3];
            // Pinned nodes and nodes of objects of kinds 2, 11 and 12 are not simulated.
            if (chainNodes[n + 11] == 0 || chainNodes[n + 10] == 1 || kind == 2 || kind == 11 || kind == 12) {
                continue;
            }
            // This is a Verlet step: velocity is position less previous position, damped by 1/32 a
            // step, plus the push. Gravity is 400 pixels a second squared: at 40 ms it adds (400
            // << 8) * 40 / 1000 * 40 / 1000 = 163, about 0.64 pixel.
            int vx = (chainNodes[n + 4] - chainNodes[n + 6]) * 31 / 32 + chainNodes[n + 8] * ms / 1000;
            int vy = (chainNodes[n + 5] - chainNodes[n + 7]) * 31 / 32 + chainNodes[n + 9] * ms / 1000 + (400 << 8) * ms / 1000 * ms / 1000;
            chainNodes[n + 6] = chainNodes[n + 4];
            chainNodes[n + 7] = chainNodes[n + 5];
            chainNodes[n + 4] += vx;
            chainNodes[n + 5] += vy;
            // Pushes last one step.
            chainNodes[n + 8] = chainNodes[n + 9] = 0;
        }
        // Four passes pull stretched segments back, and more passes would make the chain stiffer.
        // A segment shorter than its length is left slack.
        for (int pass = 0; pass < 4; ++pass) {
            for (int n = 0; n < chainNodes.length; n += NODE) {
                int up = chainNodes[n + 1];
                int kind = levelObjects[chainNodes[n] + 3];
                if (chainNodes[n + 11] == 0 || up == -1 || kind == 2 || kind == 11 || kind == 12) {
                    continue;
                }
                int dx = chainNodes[n + 4] - chainNodes[up + 4];
                int dy = chainNodes[n + 5] - chainNodes[up + 5];
                int d = distance(dx, dy);
                int over = d - chainNodes[n + 3];
                if (over <= 0) {
                    continue;
                }
                boolean upPinned = chainNodes[up + 10] == 1;
                // A pinned upper node takes nothing, so the lower one gets all the correction.
                // Otherwise the two share it, the upper one taking any odd unit.
                int share = upPinned ? over : over / 2;
                chainNodes[n + 4] -= (int) ((long) dx * share / d);
                chainNodes[n + 5] -= (int) ((long) dy * share / d);
                if (!upPinned) {
                    chainNodes[up + 4] += (int) ((long) dx * (over - share) / d);
                    chainNodes[up + 5] += (int) ((long) dy * (over - share) / d);
                }
            }
        }
    }

    /** Catches a level rope that the falling or jumping player's hands reach. */
    static void catchRope(Actor p) {
        int hx = px(p.posX);
        // The hands are 60 pixels above the feet.
        int hy = px(p.posY) - 60;
        boolean nearLeft = false;
        for (int n = 0; n < chainNodes.length; n += NODE) {
            int o = chainNodes[n];
            // Only nodes of kind 0 objects can be caught, and never the first, pinned node.
            if (chainNodes[n + 11] == 0 || levelObjects[o + 3] != 0 || chainNodes[n + 1] == -1) {
                continue;
            }
            int dx = px(chainNodes[n + 4]) + shapeOffsets[levelObjects[o]] - hx;
            int dy = px(chainNodes[n + 5]) + shapeOffsets[levelObjects[o] + 1] - hy;
            // A rope just let go cannot be caught again until no node of it is within 24 pixels
            // across, 40 above or 80 below the hands. Then releasedRope clears.
            if (o == p.releasedRope) {
                nearLeft |= dx > -24 && dx < 24 && dy > -40 && dy < 80;
            } else if (dx > -10 && dx < 10 && dy > -20 && dy < 20 && (p.state == 7 || p.state == 9 || p.state == 10)) {
                Actor.grabIndex = -1;
                // Weight 2 marks the new node as held.
                p.heldNode = attachBody(o, n, chainNodes[n + 4], chainNodes[n + 5], 2);
                p.requestAction(19);
                return;
            }
        }
        if (!nearLeft) {
            p.releasedRope = -1;
        }
    }

    /** Moves the platforms along their ranges, back and forth. */
    static void stepPlatforms(int ms) {
        for (int e = 0; e < entityData.length; e += ENTITY) {
            // This is a round trip out and back in ms: range 96 at 32 pixels a second gives 6000.
            // +9 is a short, so the period must stay under 32768 ms.
            int period = entityData[e + 7] * 2000 / entityData[e + 8];
            entityData[e + 9] = (short) ((entityData[e + 9] + ms) % period);
            int t = entityData[e + 9] * entityData[e + 8] / 1000;
            // t is the pixels covered in the trip; the first half goes out and the second comes
            // back. At 4500 ms t is 144, so d is 192 - 144 = 48.
            boolean out = t < entityData[e + 7];
            int d = out ? t : 2 * entityData[e + 7] - t;
            entityData[e + 12] = (short) (out ? 1 : 0);
            // Type 3 moves along x and type 4 along y.
            if (entityData[e] == 3) {
                entityData[e + 5] = (short) (entityData[e + 1] + d);
            } else {
                entityData[e + 6] = (short) (entityData[e + 2] + d);
            }
        }
    }

    /** The platform whose top the feet crossed going down from y0 to y1 at x, or -1. */
    static int platformAt(int x, int y0, int y1) {
        for (int e = 0; e < entityData.length; e += ENTITY) {
            int top = entityData[e + 6];
            // The feet were at most 2 pixels below the top before and are at most 1 above it now,
            // so a platform is landed on only from above.
            if (x >= entityData[e + 5] && x < entityData[e + 5] + entityData[e + 3] && y0 <= top + 2 && y1 >= top - 1) {
                return e;
            }
        }
        return -1;
    }

    /**
     * Decodes a level object record: [30][type][a][b] with a, b little-endian shorts; returns its
     * length. Types: 1 anchor at a, b; 2 swing rope hanging from a, b; 3 and 4 platforms at a, b
     * moving right or down; 5 checkpoint at a, b; 6 wake row a for the actor just decoded; 7 the
     * actor just decoded (a turret) moves down by a and is filed in the grid there; 8 the start
     * mode a for the player's record that follows (1 or 2 the gun).
     */
    static int decodeCommand(byte[] data, int offset, int mode) {
        // The type byte is signed.
        int type = data[offset + 1];
        int a = MathUtil.readShort(data, offset + 2);
        int b = MathUtil.readShort(data, offset + 4);
        switch (type) {
            case 1:
                anchorData = grow(anchorData, ANCHOR);
                // These are the new anchor's +3, +4 and +5; its first three shorts stay 0.
                anchorData[anchorData.length - 3] = (short) a;
                anchorData[anchorData.length - 2] = (short) b;
                anchorData[anchorData.length - 1] = 32;
                break;
            case 2:
                // Seven nodes 16 pixels apart make 96 pixels of rope.
                newChain(0, a, b, 7, 16);
                break;
            case 3:
            case 4:
                entityData = grow(entityData, ENTITY);
                int e = entityData.length - ENTITY;
                entityData[e] = (short) type;
                entityData[e + 1] = entityData[e + 5] = (short) a;
                entityData[e + 2] = entityData[e + 6] = (short) b;
                // The platform is 48 by 8 pixels and moves 96 pixels at 32 pixels a second.
                entityData[e + 3] = 48;
                entityData[e + 4] = 8;
                entityData[e + 7] = 96;
                entityData[e + 8] = 32;
                break;
            case 5:
                int[] grown = new int[checkpoints.length + 2];
                System.arraycopy(checkpoints, 0, grown, 0, checkpoints.length);
                grown[checkpoints.length] = a;
                grown[checkpoints.length + 1] = b;
                checkpoints = grown;
                break;
            case 6:
                // Types 6 and 7 act on the last actor decoded, so they must follow an actor
                // record.
                Actor.actors[Actor.count - 1].setPatrolTop(a);
                break;
            case 7:
                Actor.actors[Actor.count - 1].moveVertical(a);
                break;
            case 8:
                startMode = a;
                break;
            default:
                break;
        }
        // Every record is 6 bytes whatever its type, so unknown types are skipped.
        return 6;
    }

    private static short[] grow(short[] table, int by) {
        short[] grown = new short[table.length + by];
        System.arraycopy(table, 0, grown, 0, table.length);
        return grown;
    }

    /** The player reaching a checkpoint makes it the respawn point. */
    static void checkCheckpoints(Actor p) {
        for (int i = 0; i < checkpoints.length; i += 2) {
            // A checkpoint is reached within 16 pixels across and 48 up or down. An x of -1 marks
            // it used, so it fires once.
            if (checkpoints[i] >= 0 && Math.abs(px(p.posX) - checkpoints[i]) < 16 && Math.abs(px(p.posY) - checkpoints[i + 1]) < 48) {
                Actor.setOrigin(checkpoints[i], checkpoints[i + 1], p.facing);
                checkpoints[i] = -1;
            }
        }
    }

    /** The path with that id (an offset into paths), or -1. */
    static int findPath(int id) {
        int p = 0;
        for (int k = 0; p < paths.length; ++k) {
            if (k == id) {
                return p;
            }
            // A record is 1 + 3 * keyCount shorts, so 2 keys take 7.
            p += 1 + paths[p] * 3;
        }
        return -1;
    }

    /** The cursor at the start of a path: its first key. */
    static int pathStart(int path) {
        return path < 0 ? 0 : path + 1;
    }

    /**
     * Places an actor on its path at tick step: posX, posY become the path's point (fixed point)
     * between the keys around that tick. At the path's end a kind 46 goes back to sleep and any
     * other kind starts over. Returns the cursor (the key at or before step).
     */
    static int followPath(int path, int step, Actor a, int cursor) {
        if (path < 0) {
            return cursor;
        }
        int end = path + 1 + paths[path] * 3;
        // A cursor outside this path restarts it at its first key.
        if (cursor < path + 1 || cursor >= end) {
            cursor = path + 1;
        }
        // The cursor only moves forward: a step smaller than the cursor's key does not rewind it.
        while (cursor + 3 < end && paths[cursor + 3] <= step) {
            cursor += 3;
        }
        // On the last key the actor stays on that key's point.
        if (cursor + 3 >= end) {
            a.posX = paths[cursor + 1] << 8;
            a.posY = paths[cursor + 2] << 8;
            if (a.kind == 46) {
                a.resetTarget();
                return pathStart(path);
            }
            a.clearPending();
            return cursor;
        }
        int t0 = paths[cursor];
        // Keys with equal ticks count as 1 apart, so the division is never by zero.
        int span = Math.max(1, paths[cursor + 3] - t0);
        // The point is worked out in fixed point before dividing: keys at ticks 0 and 10 with x 10
        // and 20 put step 5 at x 15.
        a.posX = (paths[cursor + 1] << 8) + ((paths[cursor + 4] - paths[cursor + 1]) << 8) * (step - t0) / span;
        a.posY = (paths[cursor + 2] << 8) + ((paths[cursor + 5] - paths[cursor + 2]) << 8) * (step - t0) / span;
        return cursor;
    }

    // ---- the course of play ----

    static boolean isMovementLocked() {
        return locked;
    }

    /** Shows a screen; 23 is the level-clear screen, after which the next level starts. */
    static void showScreen(int screen) {
        screenId = screen;
        screenTime = 0;
    }

    /** Keeps an event (a sound) for the respawn. */
    static void queueEvent(int event) {
        pendingEvent = event;
    }

    static void raiseEvent(int event) {
        playSound(event);
    }

    /** A dying actor's animation has ended while an action waits for it. */
    static void onActorDone() {
        // While the player is in state 4 nothing is counted and the action still waits.
        if (player.state == 4) {
            return;
        }
        ++deadCount;
        pendingAction = -1;
    }

    /** The boss charging into the player: its flag 8 tells it so. */
    static void onPlayerHit(Actor a) {
        // Only kind 92 charges, and never while the player is in state 4 or 34.
        if (a.kind == 92 && player.state != 4 && player.state != 34
                && intersects(a.boundLeft, a.boundTop, a.boundRight, a.boundBottom, player.boundLeft, player.boundTop, player.boundRight, player.boundBottom)) {
            a.setFlag(8);
        }
    }

    static void onRespawn() {
        respawnPending = false;
        snapCamera();
        if (pendingEvent != -1) {
            playSound(pendingEvent);
            pendingEvent = -1;
        }
    }

    /** After the player's death: the level's actors and objects go back to their start. */
    static void resetLevel() {
        clearObjects();
        Actor.loadLevel();
    }

    /** The boss is beaten: the level is done. */
    static void finishLevel() {
        levelDone = true;
        levelComplete = true;
    }

    /** The game goes on to the next level at the end of this frame. */
    static void nextLevel() {
        levelDone = true;
        exitRequested = true;
    }

    /** The shooter stage starts over. */
    static void clearLevel() {
        Actor.resetActors();
        clearEffects();
        stageCounter = 0;
        gameOver = levelComplete = endRequested = exitRequested = false;
    }

    /** The next level that the pack holds, or the first one again after the last. */
    static int followingLevel(int n) {
        for (int next = n + 1; next < Actor.levelEntries.length; ++next) {
            int entry = levelEntry(next);
            // A level counts only if its pack entry has data.
            if (entry != -1 && MathUtil.readResource(entry).length > 0) {
                return next;
            }
        }
        // After the last level, play goes back to level 1.
        return 1;
    }

    /** One frame of play. */
    static void update() {
        int ms = MathUtil.frameMs;
        // The level-clear screen freezes play. After 2000 ms the next level starts.
        if (screenId == 23) {
            screenTime += ms;
            if (screenTime >= 2000) {
                level = followingLevel(level);
                startLevel();
            }
            return;
        }
        if (freezeCounter > 0) {
            freezeCounter = Math.max(0, freezeCounter - ms);
        }
        // Platforms and ropes move before the actors, so landing and catching use this frame's
        // positions.
        stepPlatforms(ms);
        stepRopes(ms);
        if (player.kind == 47 && viewScrollSpeed != 0) {
            // The top edge rises by 6400 * 40 / 1000 = 256 in fixed point, a pixel a frame at 40
            // ms. moveView stops it at the level's top.
            moveView(Animator.viewTable[0][12], Animator.getOffsetY() - MathUtil.fromFixed(viewScrollSpeed * MathUtil.frameMs / 1000));
        }
        if (player.kind == 47) {
            updateStage();
        } else {
            Actor.updateVisible();
        }
        Actor.updateFollowers();
        // The player's own update runs first, and stepPlayer then holds it to the world. Only kind
        // 7 gets that.
        player.update();
        if (player.kind == 7) {
            stepPlayer(player);
        }
        stepShots(ms);
        stepEffects(ms);
        // An end request turns into game over once.
        if (endRequested && !gameOver) {
            gameOver = true;
        }
        // The next level starts here, and the camera is not eased on its first frame, since
        // startLevel has already put it in place.
        if (exitRequested) {
            level = followingLevel(level);
            startLevel();
            return;
        }
        updateCamera(ms);
    }

    /**
     * The shooter stage's actors around the view act, but those destroyed; the ship is in screen
     * space, they are in the level.
     */
    private static void updateStage() {
        int top = Animator.getOffsetY();
        queryCells(Actor.cellGrid, 0, top, MathUtil.screenWidth, top + MathUtil.screenHeight);
        for (int k = 0; activeActors[k] != null; ++k) {
            // Actors in state 4 neither act nor get new bounds.
            if (activeActors[k].state != 4) {
                activeActors[k].update();
                Actor.setBounds(activeActors[k]);
            }
        }
    }

    /**
     * The world's part of the player's frame, after its own update: running on the ground at
     * its speed, walls, slopes, landing, ceilings, ladders' floors, ledges, platforms, ropes and
     * checkpoints.
     */
    static void stepPlayer(Actor p) {
        int s = p.state;
        // In these states the player's own update alone moves it.
        if (s == 34 || s == 19 || s == 47 || s == 14 || s == 35 || s == 41 || s == 42 || s == 43 || s == 44) {
            return;
        }
        runOnGround(p);
        int x = px(p.posX);
        int y = px(p.posY);
        int moved = p.posX - p.prevX;
        // The head is 24 pixels above the feet in states 17 and 22, and 60 otherwise.
        int top = s == 17 || s == 22 ? y - 24 : y - 60;
        if (moved != 0) {
            // The body's front edge sweeps from where it was to where it is; the first wall
            // pixel on the way stops it.
            int step = moved > 0 ? 1 : -1;
            sweep:
            for (int front = px(p.prevX) + step * 10; front != x + step * 11; front += step) {
                // Rows are tested every 4 pixels from the head down to 16 above the feet, so a
                // rise under 16 pixels is walked up, not hit.
                for (int yy = top; yy < y - 16; yy += 4) {
                    if (isWallAt(front, yy)) {
                        x = front - step * 11;
                        p.posX = x << 8;
                        // A direction marker of 1 or -1 stays so walking goes on, while a real
                        // speed is stopped.
                        if (p.velocityX != 1 && p.velocityX != -1) {
                            p.velocityX = 0;
                        }
                        break sweep;
                    }
                }
            }
        }
        if (s == 12 || s == 13) {
            // States 12 and 13 only land or leave the ground; the checks below are skipped.
            if (isGroundAt(x, y) && p.velocityY >= 0) {
                int g = surfaceNear(x, y);
                p.posY = (g == NONE ? y : g) << 8;
                p.setFlag(1);
            } else {
                p.clearFlag(1);
            }
            return;
        }
        if (s == 46) {
            // Once the feet reach the top of climbRow, the jump up from the hang ends on that
            // ledge.
            if (climbRow != -1 && y <= climbRow * tileSize) {
                p.snapToGrid(climbRow);
            }
            return;
        }
        if (p.hasFlag(1)) {
            // When hanging (flag 7) or riding a platform (flag 14), the feet are not put on the
            // terrain.
            if (!p.hasFlag(7) && !p.hasFlag(14)) {
                int g = surfaceNear(x, y);
                if (g != NONE) {
                    p.posY = g << 8;
                }
            }
        } else if (p.velocityY >= 0) {
            int prevY = px(p.prevY);
            // Platforms are tried before the terrain.
            int e = platformAt(x, prevY, y);
            if (e != -1) {
                p.posY = entityData[e + 6] << 8;
                p.velocityY = 0;
                p.setFlag(1);
                p.setFlag(14);
                p.platform = e;
                Actor.platformLastX = entityData[e + 5];
            } else {
                // The feet land on the first surface they crossed, or, having gone into the
                // ground sideways, on the surface just above them.
                for (int yy = Math.min(prevY, y - 32); yy <= y; ++yy) {
                    if (isGroundAt(x, yy) && !isGroundAt(x, yy - 1) && (yy >= prevY || yy >= y - 32 && isGroundAt(x, y))) {
                        p.posY = yy << 8;
                        p.velocityY = 0;
                        p.setFlag(1);
                        break;
                    }
                }
            }
            if (!p.hasFlag(1) && (s == 7 || s == 9 || s == 10)) {
                // The head, 68 pixels above the feet, is checked over the band it fell through.
                grabLedge(p, px(p.prevY) - 68, y - 68);
            }
        } else if (isWallAt(x, y - 68)) {
            p.velocityY = 0;
            p.posY = ((y - 68) / tileSize * tileSize + tileSize + 68) << 8;
        }
        if (!p.hasFlag(1) && (s == 7 || s == 9 || s == 10)) {
            catchRope(p);
        }
        checkCheckpoints(p);
        // The player's cell is refreshed every frame, so queryCells finds the actors around where
        // it is now.
        setCell(Actor.cellGrid, p, resolveCell(Actor.cellGrid, px(p.posX), px(p.posY)));
    }

    /** Catches the top of a block beside the head as it falls past it: the player hangs there. */
    static void grabLedge(Actor p, int top0, int top1) {
        int d = dir(p);
        int front = px(p.posX) + d * 12;
        // These are the rows whose top pixel lies from top0 down to top1: with 20 and 40 only row
        // 2 (y 32).
        for (int row = (top0 + tileSize - 1) / tileSize; row * tileSize <= top1; ++row) {
            int ty = row * tileSize;
            // A ledge needs a block top at the front with air above it, and no wall at the body's
            // own column.
            if (isWallAt(front, ty) && !isWallAt(front, ty - 1) && !isWallAt(px(p.posX), ty)) {
                int edge = d > 0 ? front / tileSize * tileSize : front / tileSize * tileSize + tileSize - 1;
                int oldX = p.posX;
                // x goes 4 pixels into the block's near edge for snapToGrid. Unless that leaves
                // the player hanging (state 41), the old x comes back.
                p.posX = edge + d * 4 << 8;
                p.snapToGrid(row);
                if (p.state != 41) {
                    p.posX = oldX;
                }
                return;
            }
        }
    }

    // ---- camera ----
    // The request: a pan speed (0 the usual), a delay in ms before it applies, the horizontal
    // framing (0 centred, 1 keep the lead, 2 and 4 lead the way the player faces, 7 look right,
    // 8 look left) and the vertical framing (0 hold unless near an edge, 1 follow, 2 follow
    // fast, 5 show more below).
    private static int camSpeed;
    private static int camDelay;
    private static int camLead;
    private static int camFollow = 1;
    private static int lead;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;

    static void setCameraMode(int speed, int delay, int horizontal, int vertical) {
        // Asking for the same request again keeps its delay running rather than starting it over.
        if (speed == camSpeed && horizontal == camLead && vertical == camFollow) {
            return;
        }
        camSpeed = speed;
        camDelay = delay;
        camLead = horizontal;
        camFollow = vertical;
    }

    /** Shakes the view by up to a pixels across and b down for a moment. */
    static void shakeScreen(int a, int b) {
        shakeX = a;
        shakeY = b;
        shakeTime = 200;
    }

    /** Moves the view's top-left corner, kept inside the level. */
    static void moveView(int left, int top) {
        // A level smaller than the screen keeps the view at 0 instead of a negative edge.
        left = clamp(left, 0, Math.max(0, Animator.viewTable[0][4] - MathUtil.screenWidth));
        top = clamp(top, 0, Math.max(0, Animator.viewTable[0][5] - MathUtil.screenHeight));
        Animator.viewTable[0][12] = left;
        Animator.viewTable[0][13] = top;
        viewX = left << 8;
        viewY = top << 8;
    }

    private static int targetLeft() {
        // Other framings, 1 among them, keep the last lead.
        if (camLead == 2 || camLead == 4) {
            lead = player.facing == 0 ? 48 : -48;
        } else if (camLead == 7) {
            lead = 48;
        } else if (camLead == 8) {
            lead = -48;
        } else if (camLead == 0) {
            lead = 0;
        }
        return px(player.posX) - MathUtil.screenWidth / 2 + lead;
    }

    private static int targetTop() {
        // The feet sit 200 pixels below the view's top, or 120 in mode 5. In the air, fallLook
        // moves the view a further 64 pixels down.
        return px(player.posY) - (camFollow == 5 ? 120 : 200) + (player.hasFlag(1) ? 0 : fallLook);
    }

    /** Puts the view straight where the camera wants it. */
    static void snapCamera() {
        if (player.kind == 47) {
            // The shooter stage starts at the level's bottom, since moveView clamps the top to the
            // last full screen.
            moveView(0, Animator.viewTable[0][5]);
            return;
        }
        moveView(targetLeft(), targetTop());
    }

    /** Eases the view towards the player, as the camera request says. */
    static void updateCamera(int ms) {
        if (shakeTime > 0) {
            shakeTime -= ms;
        }
        if (player.kind == 47) {
            return;
        }
        if (camDelay > 0) {
            camDelay -= ms;
            return;
        }
        int left = Animator.viewTable[0][12];
        int top = Animator.getOffsetY();
        // Each frame covers k/16 of the gap plus a pixel, so the view always arrives: a 100-pixel
        // gap with k 3 moves 19. camSpeed 1 eases just as 0 does.
        int k = camSpeed == 0 ? 3 : Math.min(16, camSpeed + 2);
        int dx = targetLeft() - left;
        left += dx * k / 16 + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
        int dy = targetTop() - top;
        int y = px(player.posY) - top;
        // Framing 0 moves up or down only when the feet come within 100 pixels of the top or 32 of
        // the bottom.
        if (camFollow != 0 || y < 100 || y > MathUtil.screenHeight - 32) {
            int ky = camFollow == 2 ? Math.min(16, 2 * k) : k;
            top += dy * ky / 16 + (dy > 0 ? 1 : dy < 0 ? -1 : 0);
        }
        moveView(left, top);
    }

    // ---- effects: animations of the effects sheet (sprite 7), in the level or on the screen ----
    private static final int EFFECTS = 16;
    private static Animator[] effects = new Animator[EFFECTS];
    private static int[] effectId = new int[EFFECTS];
    private static int[] effectX = new int[EFFECTS];
    private static int[] effectY = new int[EFFECTS];
    private static boolean[] effectOnScreen = new boolean[EFFECTS];
    // Milliseconds left to show it, or -1 until its animation ends, or -2 until it is removed.
    private static int[] effectTime = new int[EFFECTS];
    private static int fallLook;

    private static int addEffect(int id, int anim, int x, int y, boolean onScreen, int time) {
        for (int i = 0; i < EFFECTS; ++i) {
            // A timed screen effect with the same id is renewed, not shown twice.
            if (time > 0 && effects[i] != null && effectOnScreen[i] && effectId[i] == id) {
                effectTime[i] = time;
                return i;
            }
        }
        for (int i = 0; i < EFFECTS; ++i) {
            if (effects[i] == null) {
                effects[i] = new Animator(sprites[7], 0, 0);
                // A time of -1 plays the animation once; any other time loops it.
                effects[i].play(anim, time == -1 ? 1 : -1);
                effectId[i] = id;
                effectX[i] = x;
                effectY[i] = y;
                effectOnScreen[i] = onScreen;
                effectTime[i] = time;
                return i;
            }
        }
        // With all 16 slots taken, the effect is dropped.
        return -1;
    }

    /** A burst played once in the level at x, y (fixed point). */
    static void spawnEffect(int kind, int x, int y, int d) {
        addEffect(kind, kind, px(x), px(y), false, -1);
    }

    /** A burst played once in the level at x, y (pixels). */
    static void spawnEffect(int kind, int x, int y, int d, int e, int f) {
        addEffect(kind, kind, x, y, false, -1);
    }

    /** An overlay on the screen at x, y, shown until it is removed. */
    static void addEffect(int id, int x, int y) {
        addEffect(id, id, x, y, true, -2);
    }

    /** Moves the overlay added last. */
    static void moveEffect(int x, int y) {
        for (int i = EFFECTS - 1; i >= 0; --i) {
            if (effects[i] != null && effectOnScreen[i] && effectTime[i] == -2) {
                effectX[i] = x;
                effectY[i] = y;
                return;
            }
        }
    }

    /** A marker in the level at x, y (pixels), shown until removeEffect(id). */
    static void addMarker(int id, int anim, int x, int y, boolean follow) {
        addEffect(id, id, x, y, false, -2);
    }

    /** A small icon on the screen's top edge for a number of frames, renewed while asked for. */
    static void queueEffect(int a, int b, int icon, int frames) {
        // Each frame counts as 40 ms.
        addEffect(icon, icon, MathUtil.screenWidth / 2, 4, true, frames * 40);
    }

    static void removeEffect(int id) {
        for (int i = 0; i < EFFECTS; ++i) {
            if (effects[i] != null && effectId[i] == id) {
                effects[i] = null;
            }
        }
    }

    /** A flash played once on the player. */
    static void showEffect(int id, int b) {
        if (player != null) {
            addEffect(id, id, px(player.posX) - Animator.viewTable[0][12], px(player.posY) - Animator.getOffsetY() - 34, true, -1);
        }
    }

    /** Removes the bursts, markers and shots in the level. */
    static void clearEffects() {
        for (int i = 0; i < EFFECTS; ++i) {
            // Screen overlays stay across level loads and respawns.
            if (effects[i] != null && !effectOnScreen[i]) {
                effects[i] = null;
            }
        }
        for (int i = 0; i < SHOTS; ++i) {
            shots[i] = null;
        }
        attackActive = false;
    }

    /** While a fall is measured (1) the camera looks further down; -1 stops it. */
    static void setFallEffect(int a, int b) {
        // Only the sign of a matters.
        fallLook = a > 0 ? 64 : 0;
    }

    static void stepEffects(int ms) {
        for (int i = 0; i < EFFECTS; ++i) {
            if (effects[i] == null) {
                continue;
            }
            effects[i].advance(ms);
            // A time of -2 never expires here, -1 waits for the animation to end, and a time of 0
            // or more counts down.
            if (effectTime[i] == -1 && effects[i].isFinished() || effectTime[i] >= 0 && (effectTime[i] -= ms) <= 0) {
                effects[i] = null;
            }
        }
    }

    // ---- shots ----
    private static final int SHOTS = 24;
    private static Animator[] shots = new Animator[SHOTS];
    private static int[] shotX = new int[SHOTS];
    private static int[] shotY = new int[SHOTS];
    // Where each shot was before its last step.
    private static int[] shotFromX = new int[SHOTS];
    private static int[] shotFromY = new int[SHOTS];
    private static int[] shotVX = new int[SHOTS];
    private static int[] shotVY = new int[SHOTS];
    private static int[] shotDamage = new int[SHOTS];
    private static boolean[] shotPlayer = new boolean[SHOTS];
    private static boolean[] shotGravity = new boolean[SHOTS];

    private static void addShot(Sprite sheet, int anim, int x, int y, int vx, int vy, int damage, boolean ofPlayer, boolean gravity) {
        for (int i = 0; i < SHOTS; ++i) {
            if (shots[i] == null) {
                shots[i] = new Animator(sheet, 0, 0);
                shots[i].play(anim, -1);
                // Leftward shots are drawn mirrored.
                shots[i].setMirror(vx < 0 ? 2 : 0);
                shotX[i] = shotFromX[i] = x;
                shotY[i] = shotFromY[i] = y;
                shotVX[i] = vx;
                shotVY[i] = vy;
                shotDamage[i] = damage;
                shotPlayer[i] = ofPlayer;
                shotGravity[i] = gravity;
                attackActive |= ofPlayer;
                return;
            }
        }
    }

    /**
     * A shot of a sheet: type 1 is the player's, the others are the enemies' and fall under
     * gravity; anim is its flight animation; x, y, vx, vy fixed point (per second).
     */
    static void spawnShot(Sprite sheet, int type, int anim, int x, int y, int vx, int vy, int damage) {
        addShot(sheet, anim, x, y, vx, vy, damage, type == 1, type != 1);
    }

    static void spawnShot(Sprite sheet, int type, int anim, int x, int y, int vx, int vy) {
        spawnShot(sheet, type, anim, x, y, vx, vy, 1);
    }

    /** A bullet of the shooter stage: owner 1 is the ship's; it flies straight. */
    static void spawnBullet(int sheet, int anim, int owner, int x, int y, int vx, int vy, int damage) {
        addShot(sprites[sheet], anim, x, y, vx, vy, damage, owner == 1, false);
    }

    /** A harmless drop at x, y (pixels) drifting down, to the right (dir 1) or left (dir 0). */
    static void addDrop(int a, int x, int y, int type, int anim, int dir) {
        // A drop moves 32 pixels a second down, and sideways unless dir is neither 0 nor 1. With
        // damage 0 it hits nothing.
        addShot(sprites[bulletTypes[type]], anim, x << 8, y << 8, dir == 1 ? 32 << 8 : dir == 0 ? -32 << 8 : 0, 32 << 8, 0, false, false);
    }

    private static boolean canBeShot(Actor a) {
        // Also left out are kind 8 unless params[0] is 5, and actors with flag 6.
        return a != player && a.kind != 7 && a.kind != 47 && a.kind != 22 && a.kind != 30 && a.kind != -1
                && a.state != 4 && (a.kind != 8 || a.params[0] == 5) && !a.hasFlag(6);
    }

    /** Whether shot i crossed the actor's box on its last step; the ship's box is on the screen. */
    private static boolean inBox(int i, Actor a) {
        // The ship's bounds are on the screen, so the view's corner moves them into the level.
        int ox = a.kind == 47 ? Animator.viewTable[0][12] : 0;
        int oy = a.kind == 47 ? Animator.getOffsetY() : 0;
        // The line from the last position is tested, so a fast shot cannot jump over a thin box.
        return hitTest(a.boundLeft + ox, a.boundTop + oy, a.boundRight + ox, a.boundBottom + oy, px(shotFromX[i]), px(shotFromY[i]), px(shotX[i]), px(shotY[i]));
    }

    /** Whether a shot of the player's hits the actor; the shot is used up. */
    static boolean touches(Actor a) {
        for (int i = 0; i < SHOTS; ++i) {
            // A hit uses the shot up.
            if (shots[i] != null && shotPlayer[i] && shotDamage[i] > 0 && inBox(i, a)) {
                shots[i] = null;
                return true;
            }
        }
        return false;
    }

    /** Moves the shots; they hit walls, the player (the enemies' shots) or the actors (the player's). */
    static void stepShots(int ms) {
        // attackActive is rebuilt from the shots left after this step.
        attackActive = false;
        for (int i = 0; i < SHOTS; ++i) {
            if (shots[i] == null) {
                continue;
            }
            shots[i].advance(ms);
            if (shotGravity[i]) {
                // This is the same 400 pixels a second squared as the ropes: 4096 more per 40 ms,
                // or 16 pixels a second.
                shotVY[i] += (400 << 8) * ms / 1000;
            }
            // Velocity changes first, then position.
            shotFromX[i] = shotX[i];
            shotFromY[i] = shotY[i];
            shotX[i] += shotVX[i] * ms / 1000;
            shotY[i] += shotVY[i] * ms / 1000;
            int x = px(shotX[i]);
            int y = px(shotY[i]);
            // A shot is removed past the level's sides or bottom, more than a screen above the
            // view, inside a wall, or more than a screen left or two screens right of the view's
            // left edge.
            if (x < 0 || x >= cols * tileSize || y > rows * tileSize || y < Animator.getOffsetY() - MathUtil.screenHeight || isWallAt(x, y)
                    || x < Animator.viewTable[0][12] - MathUtil.screenWidth || x > Animator.viewTable[0][12] + 2 * MathUtil.screenWidth) {
                shots[i] = null;
            } else if (shotDamage[i] > 0 && !shotPlayer[i]) {
                if (player.state != 4 && player.state != 34 && inBox(i, player)) {
                    player.takeDamage(shotDamage[i]);
                    player.requestAction(2);
                    shots[i] = null;
                }
            } else if (shotDamage[i] > 0 && player.state != 24) {
                for (int k = 0; activeActors[k] != null; ++k) {
                    Actor a = activeActors[k];
                    if (canBeShot(a) && inBox(i, a)) {
                        a.takeDamage(shotDamage[i]);
                        a.requestAction(2);
                        shots[i] = null;
                        break;
                    }
                }
            }
            // shots[i] may have just been removed.
            attackActive |= shots[i] != null && shotPlayer[i];
        }
    }

    // ---- frames: marker points and boxes ----

    /**
     * The marker points of an animator's current frame placed at x, y (pixels), as x, y pairs:
     * hands, muzzles, hot spots. Null when the frame has none.
     */
    static int[] markerPoints(Animator s, int x, int y) {
        if (s == null || s.animation < 0 || s.frameCount() == 0) {
            return null;
        }
        Sprite sheet = s.sprite;
        int a = s.animation;
        int f = s.frame;
        int[] p = sheet.getAnchorPoints(sheet.getTileFrame(a, f));
        if (p == null) {
            return null;
        }
        boolean mirrored = s.getMirror() == 2;
        int ox = sheet.getTileOffsetX(a, f);
        int oy = sheet.getTileOffsetY(a, f);
        for (int i = 0; i < p.length; i += 2) {
            // A mirrored frame reflects its offsets about x.
            p[i] = mirrored ? x - ox - p[i] : x + ox + p[i];
            p[i + 1] = y + oy + p[i + 1];
        }
        return p;
    }

    /** The box (corners) of what an animator draws at x, y. */
    static void computeHitBox(Animator s, int x, int y, int flags, int[] out) {
        if (s.animation < 0 || s.frameCount() == 0) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
            return;
        }
        s.sprite.measureBounds(out, s.animation, s.frame, x, y, s.getMirror() >> 1 & 1);
    }

    /** Whether the line from x1, y1 to x2, y2 crosses the box (corners), grown by 2 pixels. */
    static boolean hitTest(int left, int top, int right, int bottom, int x1, int y1, int x2, int y2) {
        // The line is sampled about every 2 pixels along its longer axis and the box is grown by
        // 2, so no gap is missed. A 10-pixel line takes 7 samples and a point takes 2.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 2 + 1;
        for (int i = 0; i <= steps; ++i) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            if (x >= left - 2 && x <= right + 2 && y >= top - 2 && y <= bottom + 2) {
                return true;
            }
        }
        return false;
    }

    // ---- drawing, sound and hints ----
    private static boolean[] hintShown = new boolean[64];
    static String hintText;
    private static int hintTime;
    private static Player sound;

    /** Draws the line of a chain of a kind between two screen points, in that kind's colour. */
    static void drawLine(int kind, int x1, int y1, int x2, int y2) {
        MathUtil.graphics.setColor(kind == 4 ? 0xC0A060 : kind == 0 ? 0x906030 : 0xA0A0A0);
        MathUtil.drawLine(x1, y1, x2, y2);
    }

    /** Plays sound id of the pack once, if the pack has it. */
    static void playSound(int id) {
        byte[] data = MathUtil.readResource(SOUND_BASE + id);
        if (data.length == 0) {
            return;
        }
        try {
            if (sound != null) {
                // Only one sound plays at a time: the one playing is closed first.
                sound.close();
            }
            sound = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            sound.start();
        } catch (Exception e) {
            // A failed sound leaves none playing, and the game goes on.
            sound = null;
        }
    }

    static void playSfx(int id, int repeats) {
        playSound(id);
    }

    /** Shows hint n at the bottom of the screen for a while, the first time it is asked for. */
    static void showHint(int n) {
        // Each hint shows once per run, since hintShown is never cleared. n must also be below 64.
        if (n < hints.length && !hintShown[n]) {
            hintShown[n] = true;
            hintText = sprites[6].wrapText(hints[n], MathUtil.screenWidth - 20);
            hintTime = 3000;
        }
    }

    /** Draws the level as the view shows it: tiles, platforms, chains, actors, shots, effects. */
    static void draw(Graphics g) {
        int left = Animator.viewTable[0][12];
        int top = Animator.getOffsetY();
        g.setColor(0x203048);
        g.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        // Only the tiles in view are drawn, and code 0 is left undrawn.
        for (int row = top / tileSize; row <= (top + MathUtil.screenHeight) / tileSize && row < rows; ++row) {
            for (int col = left / tileSize; col <= (left + MathUtil.screenWidth) / tileSize && col < cols; ++col) {
                int code = tiles[row * cols + col];
                if (code != 0) {
                    sprites[5].drawFrame(g, code, col * tileSize - left, row * tileSize - top, 0, 0, 0);
                }
            }
        }
        g.setColor(0x60C060);
        for (int e = 0; e < entityData.length; e += ENTITY) {
            g.fillRect(entityData[e + 5] - left, entityData[e + 6] - top, entityData[e + 3], entityData[e + 4]);
        }
        for (int n = 0; n < chainNodes.length; n += NODE) {
            int up = chainNodes[n + 1];
            if (chainNodes[n + 11] != 0 && up != -1) {
                drawLine(levelObjects[chainNodes[n] + 3], px(chainNodes[up + 4]) - left, px(chainNodes[up + 5]) - top,
                        px(chainNodes[n + 4]) - left, px(chainNodes[n + 5]) - top);
            }
        }
        if (screenId == 23) {
            Actor.drawActive(0, 0);
        } else {
            Actor.drawFollowersAndActive(0, 0);
        }
        if (player.kind == 47) {
            player.draw();
        }
        for (int i = 0; i < SHOTS; ++i) {
            if (shots[i] != null) {
                shots[i].drawX = px(shotX[i]) - left;
                shots[i].drawY = px(shotY[i]) - top;
                shots[i].draw();
            }
        }
        for (int i = 0; i < EFFECTS; ++i) {
            if (effects[i] != null) {
                effects[i].drawX = effectX[i] - (effectOnScreen[i] ? 0 : left);
                effects[i].drawY = effectY[i] - (effectOnScreen[i] ? 0 : top);
                effects[i].draw();
            }
        }
        g.setColor(0xE02020);
        // Hit point squares are drawn only for kind 7.
        for (int i = 0; player.kind == 7 && i < player.hitPoints; ++i) {
            g.fillRect(4 + i * 8, 4, 6, 6);
        }
        if (hintText != null && hintTime > 0) {
            int lineHeight = sprites[6].getAscent() + 14;
            int lines = 1;
            for (int i = 0; i < hintText.length(); ++i) {
                lines += hintText.charAt(i) == '\n' ? 1 : 0;
            }
            // y is the text block's middle, which puts its bottom 8 pixels above the screen's
            // bottom.
            int y = MathUtil.screenHeight - 8 - lines * lineHeight / 2;
            g.setColor(0);
            g.fillRect(4, y - lines * lineHeight / 2 - 4, MathUtil.screenWidth - 8, lines * lineHeight + 8);
            sprites[6].drawTextBlock(g, hintText, MathUtil.screenWidth / 2, y, 0);
        }
    }

    // ---- the game loop ----

    Game() {
        setFullScreenMode(true);
    }

    /** Loads the sprites and the first level, then runs a frame every 40 ms. */
    public void run() {
        loadSprites();
        startLevel();
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            MathUtil.tick(start);
            MathUtil.updateKeys();
            update();
            hintTime -= MathUtil.frameMs;
            repaint();
            // This waits for paint to finish, so the next update cannot change the state while it
            // is being drawn.
            serviceRepaints();
            // A frame takes 40 ms. There are at least 5 ms of sleep even when a frame overran,
            // leaving time for other threads.
            long rest = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        MathUtil.graphics = g;
        MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        // Before the first level is loaded there is nothing to draw but black.
        if (player == null) {
            g.setColor(0);
            g.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            return;
        }
        // The shake only shifts the drawing; the view itself is unchanged.
        int sx = shakeTime > 0 && shakeX > 0 ? MathUtil.randomRange(-shakeX, shakeX + 1) : 0;
        int sy = shakeTime > 0 && shakeY > 0 ? MathUtil.randomRange(-shakeY, shakeY + 1) : 0;
        g.translate(sx, sy);
        draw(g);
        g.translate(-sx, -sy);
    }

    protected void keyPressed(int keyCode) {
        MathUtil.keyEvent(gameKey(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        MathUtil.keyEvent(gameKey(keyCode), false);
    }

    /** The game key code of a phone key: the number keys 1 to 9 are 7 to 15, the game actions 1 to 5. */
    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // KEY_NUM1 to KEY_NUM9 give 7 to 15, so KEY_NUM5 gives 11.
            return 7 + keyCode - KEY_NUM1;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return -1;
        }
    }
}
