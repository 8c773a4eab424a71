import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The world: the level and its tile map, the level objects, the course of play, the camera,
 * effects, shots, sprites, sound and hint text. Its one instance is the game's Canvas, whose
 * thread runs the game loop.
 */
final class Game extends Canvas implements Runnable {
    // ---- level ----
    static int level = 1;
    static int stage;
    static int startMode;
    static boolean inGame;
    static Actor player;
    static int viewX;
    static int viewY;
    static byte[] tiles;
    static byte[] tileMap;
    static int tileSize = 16;
    static short[] tileTable;
    static short[] blockTable;
    static Actor[] activeActors = new Actor[151];
    static Actor[] actorList = new Actor[151];

    // ---- level objects ----
    static int[] actorData;
    static short[] actorKinds;
    static short[] kindOffset;
    static int[] bodyData;
    static short[] anchorData;
    static short[] entityData;
    static int[] frameData;
    static short[] frameMap;
    static short[] offsetTable;
    static short[] itemData;
    static int[] itemLinks;
    static short[] objectDefs;
    static short[] shapeOffsets;
    static int vectorX;
    static int vectorY;
    static int aimX;
    static int aimY;

    // ---- play flow ----
    static boolean running;
    static boolean paused;
    static boolean busy;
    static boolean locked;
    static int lockCount;
    static int freezeCounter;
    static boolean transitionActive;
    static int screenId;
    static int scale;
    static int restTicks;
    static boolean multiplayer;
    static boolean testMode;
    static boolean cheatMode;
    static boolean godMode;
    static boolean invincible;
    static boolean autoRun;
    static boolean autoAim;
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

    // ---- camera, effects, shots, drawing, sound ----
    static boolean cameraFixed;
    static int[] bulletTypes = new int[6];
    static Sprite[] sprites = new Sprite[22];
    static int[] palette = new int[40];
    static final SoundPlayer soundPlayer = new SoundPlayer();

    static final class SoundPlayer {
        void play(int sound) {
            playSound(sound);
        }
    }

    // ---- level (#5) ----

    static boolean isHardMode() {
        return false; // TODO #5
    }

    static int tileIndex(int x, int y) {
        return 0; // TODO #5
    }

    static int tileIndexAt(int x, int y) {
        return 0; // TODO #5
    }

    static boolean isSolidAt(int x, int y) {
        return false; // TODO #5
    }

    static boolean isWallAt(int x, int y) {
        return false; // TODO #5
    }

    static boolean isLedgeAt(int x, int y) {
        return false; // TODO #5
    }

    static boolean isOnSlope(Actor a) {
        return false; // TODO #5
    }

    static boolean slopeFacesLeft(Actor a) {
        return false; // TODO #5
    }

    static boolean onLadder(Actor a) {
        return false; // TODO #5
    }

    static boolean isLadderBelow(Actor a) {
        return false; // TODO #5
    }

    static boolean canClimbUp(Actor a) {
        return false; // TODO #5
    }

    static boolean canHangBelow(Actor a) {
        return false; // TODO #5
    }

    static int findClimbTarget(Actor a) {
        return -1; // TODO #5
    }

    static void centerOnLadder(Actor a) {
        // TODO #5
    }

    static int findHatch(Actor a) {
        return -1; // TODO #5
    }

    static boolean isLeftBlocked(Actor a) {
        return false; // TODO #5
    }

    static boolean isRightBlocked(Actor a) {
        return false; // TODO #5
    }

    static void pushLeft(Actor a) {
        // TODO #5
    }

    static void pushRight(Actor a) {
        // TODO #5
    }

    static void alignLeft(Actor a) {
        // TODO #5
    }

    static void alignRight(Actor a) {
        // TODO #5
    }

    static boolean isFalling(Actor a) {
        return false; // TODO #5
    }

    static boolean shouldFall(Actor a) {
        return false; // TODO #5
    }

    static void checkFallen(Actor a) {
        // TODO #5
    }

    static boolean isAtBoundary(Actor a) {
        return false; // TODO #5
    }

    static int[] findRetreatTile(Animator sprite, int x, int y) {
        return null; // TODO #5
    }

    static boolean inBounds(int left, int top, int right, int bottom) {
        return false; // TODO #5
    }

    static boolean isInsideBounds(int left, int top, int right, int bottom) {
        return false; // TODO #5
    }

    static boolean intersects(int left, int top, int right, int bottom) {
        return false; // TODO #5
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return false; // TODO #5
    }

    static boolean overlaps(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return false; // TODO #5
    }

    static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return false; // TODO #5
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return false; // TODO #5
    }

    static boolean rectsTouch(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return false; // TODO #5
    }

    static boolean touches(Actor a) {
        return false; // TODO #5
    }

    static int clamp(int v, int low, int high) {
        return v; // TODO #5
    }

    static int distance(int dx, int dy) {
        return 0; // TODO #5
    }

    static int computeDistance(int dx, int dy) {
        return 0; // TODO #5
    }

    static int getDistance(short dx, int dy) {
        return 0; // TODO #5
    }

    static int getAngle(int dx, int dy) {
        return 0; // TODO #5
    }

    static int atan2(int dx, int dy) {
        return 0; // TODO #5
    }

    static int lookupPosition(int dx, int dy) {
        return 0; // TODO #5
    }

    static void scaleVector(int dx, int dy, int length) {
        // TODO #5
    }

    static short[] createFrameTable(int cols, int rows, int cellWidth, int cellHeight) {
        return new short[0]; // TODO #5
    }

    static int queryCells(short[] table, int left, int top, int right, int bottom) {
        return 0; // TODO #5
    }

    static int getCells(short[] table, int x, int y) {
        return 0; // TODO #5
    }

    static int resolveCell(short[] table, int x, int y) {
        return 0; // TODO #5
    }

    static void updateActor(short[] table, Actor a, int cell) {
        // TODO #5
    }

    static void removeFromCell(short[] table, Actor a) {
        // TODO #5
    }

    static void redraw(short[] table, Actor a) {
        // TODO #5
    }

    static void redrawWith(short[] table, Actor a, int cell) {
        // TODO #5
    }

    // ---- level objects (#6) ----

    static int decodeCommand(byte[] data, int offset, int mode) {
        return 6; // TODO #6
    }

    static int createRope(int a, int b, int c, int d, int e) {
        return -1; // TODO #6
    }

    static int attachBody(int a, int b, int c, int d, int e) {
        return -1; // TODO #6
    }

    static void detachBody(int index) {
        // TODO #6
    }

    static void releaseBody(int body) {
        // TODO #6
    }

    static int[] getHandPoint(Animator sprite, int x, int y) {
        return null; // TODO #6
    }

    static int findAnchor(int x, int y) {
        return -1; // TODO #6
    }

    static int nextFrame(int path, int step, Actor a, int index) {
        return index; // TODO #6
    }

    static int spawnItem(int a, int b, int c, int d, int e) {
        return -1; // TODO #6
    }

    static void spawnItem(int item) {
        // TODO #6
    }

    static void removeItem(int item) {
        // TODO #6
    }

    static void releaseItem(int item) {
        // TODO #6
    }

    static int makeItem(int kind) {
        return -1; // TODO #6
    }

    static void setItemFlags(int item, int flags) {
        // TODO #6
    }

    static boolean isItemNear(int item, int range) {
        return false; // TODO #6
    }

    static void releaseSlot(int slot) {
        // TODO #6
    }

    static int lookupIndex(int i) {
        return i; // TODO #6
    }

    static int computeOffset(int i) {
        return 0; // TODO #6
    }

    static int getFrameCount(int i) {
        return 0; // TODO #6
    }

    static int getStartIndex(int i) {
        return 0; // TODO #6
    }

    // ---- play flow (#7) ----

    static boolean isMovementLocked() {
        return false; // TODO #7
    }

    static void setState(int state) {
        // TODO #7
    }

    static void queueEvent(int event) {
        // TODO #7
    }

    static void raiseEvent(int event) {
        // TODO #7
    }

    static void onActorDone() {
        // TODO #7
    }

    static void applySide(int a, int b, int c, int d) {
        // TODO #7
    }

    static void onPlayerHit(Actor a) {
        // TODO #7
    }

    static void onRespawn() {
        // TODO #7
    }

    static void resetLevel() {
        // TODO #7
    }

    static void finishLevel() {
        // TODO #7
    }

    static void nextLevel() {
        // TODO #7
    }

    static void clearLevel() {
        // TODO #7
    }

    static void clearAll(int what) {
        // TODO #7
    }

    static void spawnActor(int a, int b, int c, int d, boolean e) {
        // TODO #7
    }

    // ---- camera, effects, shots, drawing, sound, hints (#10) ----

    static void setCameraMode(int a, int b, int c, int d) {
        // TODO #10
    }

    static void shakeScreen(int a, int b) {
        // TODO #10
    }

    static void spawnEffect(int kind, int x, int y, int d) {
        // TODO #10
    }

    static void spawnEffect(int kind, int x, int y, int d, int e, int f) {
        // TODO #10
    }

    static void spawnEffect(Sprite sprite, int a, int b, int x, int y, int vx, int vy) {
        // TODO #10
    }

    static void addEffect(int id, int x, int y) {
        // TODO #10
    }

    static void moveEffect(int x, int y) {
        // TODO #10
    }

    static void queueEffect(int a, int b, int c, int d) {
        // TODO #10
    }

    static void removeEffect(int id) {
        // TODO #10
    }

    static void showEffect(int a, int b) {
        // TODO #10
    }

    static void clearEffects() {
        // TODO #10
    }

    static void setFallEffect(int a, int b) {
        // TODO #10
    }

    static void spawnBullet(int type, int a, int b, int x, int y, int vx, int vy, int c) {
        // TODO #10
    }

    static void spawnShot(Sprite sprite, int a, int b, int x, int y, int vx, int vy) {
        // TODO #10
    }

    static void spawnProjectile(Sprite sprite, int a, int b, int x, int y, int vx, int vy, int c) {
        // TODO #10
    }

    static void spawnSprite(Sprite sprite, int a, int b, int x, int y, int vx, int vy, int c) {
        // TODO #10
    }

    static void addSprite(int a, int x, int y, int b, int c, int d) {
        // TODO #10
    }

    static int[] findTarget(Animator sprite, int x, int y) {
        return null; // TODO #10
    }

    static int[] findTargets(Animator sprite, int x, int y) {
        return null; // TODO #10
    }

    static int findTargetIndex(Actor a) {
        return -1; // TODO #10
    }

    static void setAim(int a, int b, int c) {
        // TODO #10
    }

    static int[] collectHits(Animator sprite, int x, int y) {
        return null; // TODO #10
    }

    static void fillBounds(Animator sprite, int x, int y, int flags, int[] out) {
        // TODO #10
    }

    static void computeHitBox(Animator sprite, int x, int y, int flags, int[] out) {
        // TODO #10
    }

    static int[] locateHit(Animator sprite, int x, int y) {
        return null; // TODO #10
    }

    static boolean hitTest(int a, int b, int c, int d, int e, int f, int g, int h) {
        return false; // TODO #10
    }

    static int[] findHit(Animator sprite, int x, int y) {
        return null; // TODO #10
    }

    static void drawAt(int a, int b, int c, int d, int e) {
        // TODO #10
    }

    static void drawLine(int color, int x1, int y1, int x2, int y2) {
        // TODO #10
    }

    static void playSound(int sound) {
        // TODO #10
    }

    static void playSfx(int sound, int a) {
        // TODO #10
    }

    static void showHint(int hint) {
        // TODO #10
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
            repaint();
            serviceRepaints();
            long rest = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void loadSprites() {
        // TODO #10
    }

    /** Builds the actor pool for the level and loads it. */
    static void startLevel() {
        Actor.initPool();
        Actor.loadLevel();
    }

    /** One frame of play: the actors near the player, the woken followers, then the player. */
    static void update() {
        Actor.updateVisible();
        Actor.updateFollowers();
        player.update();
    }

    protected void paint(Graphics g) {
        MathUtil.graphics = g;
        MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        if (player == null) {
            return;
        }
        Actor.updateActive(0, 0);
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
