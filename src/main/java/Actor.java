// Distances, speeds and heights are fixed-point values with 8 fractional bits.
final class Actor
{
    boolean enabled = false;
    private long elapsedMs = 0L;
    public int timer;
    private static int FULL_SPEED = 144 << 8;
    private static int maxRunSpeed = 200 << 8;
    private static int maxClimbSpeed = 200 << 8;
    private static int dropSpeed = -(270 << 8);
    private static int dashSpeed = 200 << 8;
    private static int fieldHeightMin = -(310 << 8);
    private static int GRAVITY = -(380 << 8);
    /**
     * Calls a static field through a null Actor reference; Java resolves it statically, so no
     * NullPointerException. The value is 200 << 8 * 3 / 4, i.e. 51200 * 3 / 4 = 38400 (150.0
     * units).
     */
    private static int threeQuarterY = ((Actor) null).dashSpeed * 3 / 4;
    /**
     * Static access through a null reference, as above. Integer division truncates toward zero:
     * -79360 * 11 / 14 = -62354 (about -243.6 units).
     */
    private static int elevenFourteenthsZ = ((Actor) null).fieldHeightMin * 11 / 14;
    /**
     * Static access through a null reference, as above: -97280 * 5 / 8 = -60800 (-237.5 units).
     * The declaration order matters, since GRAVITY must be initialised on the line above first.
     */
    private static int brakeSpeed = ((Actor) null).GRAVITY * 5 / 8;
    public static final int TOP_SPEED;
    private static int baseHeight;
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
    private static int STEER_LEFT;
    private static int STEER_RIGHT;
    private static int BRAKE_FORCE;
    private static int lateralPush;
    private static int hurtHeight;
    private static int specialSpeedX;
    private static int knockback;
    private static int originX;
    public static int SCORE;
    public static int boundsRight;
    public static int LIVES;
    public static int BONUS;
    public static int bombs;
    private static int levelIndex;
    static int stageIndex;
    static int stageLength;
    private static boolean stageCleared;
    private static int stageTimer;
    static int bounds[];
    private int pendingState;
    public int state;
    public int phase;
    private boolean dirty;
    private boolean alive;
    private static int comboCount;
    private static int comboTimer;
    private static boolean comboActive;
    private static int bonusTimer;
    static int count;
    private static int SLIDE_FORCE;
    private static int kickBoost;
    private static int scaleMin;
    private static int MAX_RAMP;
    private static int RAMP_STEP;
    private static int lastPickup;
    private static int lastRowOffset;
    private static int lastSide;
    private static int cellSpan;
    private static int cellSpanMax;
    private static int cellSpanMin;
    static int rowCount;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollDelay;
    private int groupId;
    private boolean grounded;
    private int hits;
    private int moving;
    public static int mode;
    private static byte comboSequence[];
    private static int animStep;
    private static boolean animLooping;
    private static int speedSteps[];
    private static int focusX;
    private static int focusY;
    private static int nearRange;
    private static int midRange;
    private static int farRange;
    private static int frameTable[];
    public static int difficulty;
    public static Actor primary;
    public static Actor secondary;
    private static int bounceSpeed;
    private static int bounceBase;
    private static int farLimit;
    private static int scrollSpeed;
    private static int brakeTicks;
    private static int chaseSpeedLimit;
    private static int nearLimit;
    private static int idleTicks;
    private static int chaseTicks;
    private static int decelRate;
    private static int wideAngle;
    private static int narrowAngle;
    private static int backAngle;
    private static int diagonalAngle;
    private static int launchSpeed;
    private static int choice;
    private int waitCount;
    private static boolean hurt;
    private static byte defaultFrame;
    private static int alertRange;
    private static boolean finished;
    private static int currentPhase;
    private static int flashColors[];
    private static int flashDurations[];
    private static int leftDir;
    private static int rightDir;
    private static int upDir;
    private static int downDir;
    private static boolean attackReady;
    private static boolean isLooping;
    private static int alertLevel;
    private static int bobAmplitude;
    private static int tiltLeft;
    private static int tiltNeutral;
    private static int chaseSpeed;
    private static int chaseLimit;
    private static int stopLimit;
    private static int variantTable[];
    private static int bodyRadius;
    private static int bodyHeight;
    private static int reachLimit;
    private static int grabHeight;
    private static int impulse;
    private static int sensorLimit;
    private static int maxFall2;
    private static int gravity2;
    private static int nudge;
    private static int fallSpeed;
    private static int decel;
    static final int FLOOR_LEVEL;
    static int checkpoint;
    static int cooldown;
    private int attackTimer;
    private static int keyMap[];
    int coinCount;
    private int frameDelay;
    int kind;
    int subKind;
    int targetState;
    int state2;
    int frame;
    int frameCount;
    int direction;
    int posX;
    int posY;
    int posZ;
    int velocityX;
    private int spawnX;
    private int spawnY;
    private int spawnZ;
    int velocityY;
    int velocityZ;
    int heading;
    int targetX;
    int targetY;
    int targetZ;
    int width;
    int height;
    int depth;
    int health;
    int points;
    int params[];
    private int tick;
    int offsetX;
    int offsetY;
    int layer;
    SpriteSheet sprite2;
    AnimatedModel sprite = null;
    static int actorCount;
    static Actor actors[];
    static short actorData[];
    private static int spawnIndex;
    private static int spawnTimer;
    static boolean spawning;

    /**
     * Static initialiser. It runs after the field initialisers above, in textual order, so the
     * derived values below may read dashSpeed, fieldHeightMin, GRAVITY and FULL_SPEED, which are
     * already set.
     */
    static
    {
        TOP_SPEED = 750 << 8;
        baseHeight = 500 << 8;
        // Raw fixed-point constant: -30720 / 256 = -120.0 units.
        gravity = -30720;
        gripVelocity = 180 << 8;
        jumpDecel = -7680;
        climbVelocity = 350 << 8;
        frictionX = 19200;
        brakeRate = 24320;
        accelX = 13568;
        accelY = 17152;
        fullCircle = 360 << 8;
        soundDelay = 4000;
        // Derived from dashSpeed: 51200 / 3 = 17066 after truncation (about 66.7 units).
        sprintSpeed = dashSpeed / 3;
        // -79360 / 2 = -39680 (-155.0 units).
        hurdleVelocity = fieldHeightMin / 2;
        // -97280 / 2 = -48640 (-190.0 units).
        depthHalf = GRAVITY / 2;
        maxSprint = 400 << 8;
        narrowLimit = 160 << 8;
        maxFall = 30720;
        LEVEL_COUNT = 200 << 8;
        coastDecel = 400 << 8;
        ceilingLevel = 520 << 8;
        roofLevel = 800 << 8;
        drainRate = 512 << 8;
        chargeRate = 23040;
        // 36864 / 18 = 2048 (8.0 units). kickBoost below depends on this value being assigned
        // first.
        SIDE_STEP = FULL_SPEED / 18;
        STEER_LEFT = 10240;
        STEER_RIGHT = 23040;
        BRAKE_FORCE = 180 << 8;
        lateralPush = 19200;
        hurtHeight = 240 << 8;
        specialSpeedX = 230 << 8;
        knockback = -12800;
        bounds = new int[4];
        SLIDE_FORCE = 200 << 8;
        // 2048 * 40 = 81920 (320.0 units). This must stay after the assignment of SIDE_STEP.
        kickBoost = SIDE_STEP * 40;
        scaleMin = 10240;
        MAX_RAMP = 400 << 8;
        RAMP_STEP = 5120;
        // A chained assignment, so cellSpan and cellSpanMax both start at 36864 << 3 = 294912
        // (1152.0 units). The next line then sets cellSpanMin from cellSpan, which makes all three
        // equal at start.
        cellSpanMax = cellSpan = FULL_SPEED << 3;
        cellSpanMin = cellSpan;
        mode = 0;
        comboSequence = new byte[] {
            59, 60, 61
        };
        speedSteps = new int[] {
            480, 600, 800, 1200
        };
        nearRange = 28160;
        // The assignment inside the expression sets midRange = 28160 + 12800 = 40960 (160.0
        // units). farRange = 40960 + 7680 = 48640 (190.0 units), so nearRange < midRange <
        // farRange.
        farRange = (midRange = 28160 + 12800) + 7680;
        frameTable = new int[] {
            0, 0, 0, 0, 8, 0, 0, 4, 8, 0, 0, 3, 8, 0, 0, 3, 8, 2, 0, 3
        };
        // This is a local array. It is not stored in any field, so it does not outlive the
        // initialiser.
        int weights[] = {
            2, 3, 3, 4, 3, 2, 3, 3, 4, 3
        };
        bounceSpeed = 3000;
        bounceBase = 11520;
        farLimit = 300 << 8;
        scrollSpeed = 11520;
        brakeTicks = 30720;
        chaseSpeedLimit = 23040;
        nearLimit = 200 << 8;
        idleTicks = 200 << 8;
        chaseTicks = 150 << 8;
        decelRate = 150 << 8;
        // Converts degrees to Engine's angle units by multiplying before dividing, which keeps
        // precision under integer division. For example, if fullTurn were 4096, this would give
        // 175 * 4096 / 360 = 1991.
        wideAngle = 175 * Engine.fullTurn / 360;
        narrowAngle = 5 * Engine.fullTurn / 360;
        backAngle = 135 * Engine.fullTurn / 360;
        diagonalAngle = 45 * Engine.fullTurn / 360;
        launchSpeed = 250 << 8;
        choice = 0;
        hurt = false;
        alertRange = 25600;
        finished = false;
        currentPhase = 0;
        flashColors = new int[] {
            16777215, 8387057, 1760207
        };
        flashDurations = new int[] {
            500, 125, 62
        };
        // -1 in each direction field marks it as unassigned at start.
        leftDir = -1;
        rightDir = -1;
        upDir = -1;
        downDir = -1;
        attackReady = false;
        isLooping = false;
        alertLevel = 11520;
        bobAmplitude = 23040;
        tiltLeft = 180 * Engine.fullTurn / 360;
        tiltNeutral = 0 * Engine.fullTurn / 360;
        chaseSpeed = 60 * Engine.fullTurn / 360;
        chaseLimit = 45 * Engine.fullTurn / 360;
        // Negation is applied after the division, so this is exactly the negative of chaseLimit.
        stopLimit = -(45 * Engine.fullTurn / 360);
        variantTable = new int[] {
            0, 0, 0, 0, 0, 1, 1, 2, 1, 1, 2, 0, 0, 1, 2
        };
        bodyRadius = 180 << 8;
        bodyHeight = 180 << 8;
        reachLimit = 240 << 8;
        grabHeight = 180 << 8;
        impulse = 30720;
        sensorLimit = 240 << 8;
        maxFall2 = 256 << 8;
        gravity2 = 30720;
        nudge = 12800;
        fallSpeed = -(220 << 8);
        decel = 25600;
        FLOOR_LEVEL = -(560 << 8);
        // The array is indexed by input code. A -1 entry means that code has no mapping.
        keyMap = new int[] {
            -1, 1, 2, 3, -1, 4, 5, 6, 7
        };
    }

    /**
     * Draws this actor. A 3D model takes precedence. Otherwise the 2D sheet is drawn at the
     * position relative to the view, converted from fixed-point with Engine.toScreen. When sprite
     * is null, sprite2 must be non-null.
     */
    private void render()
    {
        if (sprite != null)
        {
            // The animator mode is switched only for state2 7 on stage 50, and this happens before
            // the model is drawn. Nothing in this method resets the mode afterwards.
            if (state2 == 7 && Game.stage == 50)
                sprite.animator.setMode(2);
            sprite.draw();
        } else
        {
            sprite2.drawFrame(Engine.graphics, 0, Engine.toScreen(posX - Game.viewX), Engine.toScreen(posY - Game.viewY), 0, 0, 0);
        }
    }
}
