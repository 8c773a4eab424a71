import javax.microedition.lcdui.Graphics;

// Distances, speeds and heights are fixed-point values with 8 fractional bits.
/**
 * Game actor: position, movement, input handling and drawing.
 * Player-style actor driven by a per-state event handler. Positions, velocities and most speed
 * constants are fixed point with 8 fractional bits, so a value of `n << 8` means n whole units and
 * `MathUtil.fromFixed` takes the whole part back out.
 */
final class Actor
{
    boolean enabled = false;
    private long elapsedMs = 0L;
    public int timer;
    private static int GRAVITY = 144 << 8;
    private static int maxRunSpeed = 200 << 8;
    private static int maxClimbSpeed = 200 << 8;
    private static int ladderJumpVelocityY = -(270 << 8);
    private static int dashSpeed = 200 << 8;
    private static int runJumpVelocityY = -(310 << 8);
    private static int jumpVelocityY = -(380 << 8);
    /** Three quarters of dashSpeed: 51200 * 3 / 4 = 38400 (150.0 units). */
    private static int shortJumpSpeedX = dashSpeed * 3 / 4;
    /** Integer division truncates toward zero: -79360 * 11 / 14 = -62354 (about -243.6 units). */
    private static int shortRunJumpVelocityY = runJumpVelocityY * 11 / 14;
    /** -97280 * 5 / 8 = -60800 (-237.5 units). jumpVelocityY must be initialised above first. */
    private static int shortJumpVelocityY = jumpVelocityY * 5 / 8;
    public static final int SHOT_SPEED;
    private static int ladderJumpSpeedX;
    private static int climbUpVelocity;
    private static int gripVelocity;
    private static int jumpDecel;
    private static int climbVelocity;
    private static int frictionX;
    private static int brakeRate;
    private static int accelX;
    private static int accelY;
    private static int airAccelX;
    private static int soundDelay;
    private static int sprintSpeed;
    private static int hurdleVelocity;
    private static int standingHurdleVelocity;
    private static int maxSprint;
    private static int narrowLimit;
    private static int maxFall;
    public static final int RECOIL_SPEED;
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
    private static int hangJumpSpeedX;
    private static int hangJumpVelocityY;
    private static int respawnX;
    public static int boundsLeft;
    public static int boundsRight;
    public static int boundsTop;
    public static int BONUS;
    public static int actionKey;
    private static int levelIndex;
    static int stageIndex;
    static int stageLength;
    private static boolean stageCleared;
    private static int stageTimer;
    // Body extents sampled from the current sprite frame.
    static int bounds[];
    private int previousState;
    public int state;
    public int phase;
    private boolean dirty;
    private boolean entryPending;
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
    private static int lastSwingAngle;
    private static int lastSwingDelta;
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
    private boolean moving;
    public static int mode;
    private static byte comboSequence[];
    private static int comboStep;
    private static boolean animLooping;
    private static int speedSteps[];
    private static int focusX;
    private static int focusY;
    private static int nearRange;
    private static int midRange;
    private static int farRange;
    static short[] cellGrid;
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
    private static int beamFromX;
    private static int beamFromY;
    private static int beamToX;
    private static int beamToY;
    private static boolean beamHasHit;
    private boolean isLooping;
    private static int alertLevel;
    private static int bobAmplitude;
    private static int tiltLeft;
    private static int tiltNeutral;
    private static int aimSweepRate;
    private static int aimSweepMax;
    private static int aimSweepMin;
    private static int variantTable[];
    private static int bodyRadius;
    private static int shipSpeedX;
    private static int reachLimit;
    private static int grabHeight;
    private static int shipStartX;
    private static int shipStartY;
    private static int maxFall2;
    private static int gravity2;
    private static int nudge;
    private static int fallSpeed;
    private static int decel;
    static final int FLOOR_LEVEL;
    static int shipLives;
    static int cooldown;
    private int attackTimer;
    static int levelEntries[];
    int slot;
    private int frameDelay;
    int subKind;
    int targetState;
    int kind;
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
    Sprite sprite;
    Animator animator = null;
    static int actorCount;
    static Actor actors[];
    static short actorData[];
    private static int spawnIndex;
    private static int spawnTimer;
    static boolean spawning;
    boolean blocked = false;
    private long blockedSince = 0L;
    public static int ACTOR_LIMIT;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    static int activeCount;
    private static boolean active;
    private boolean visible;
    private static int[] sharedTable;
    public static Actor lastActor;
    private static boolean suspended;
    private static byte inputBits;
    private static boolean locked;
    private static int shipSpeedUp;
    private static int shipSpeedDown;
    static int shotVelocityY;
    int originY;
    int variant;
    int facing;
    int prevX;
    int prevY;
    int hitPoints;
    int flagBits;
    private int lastHitStep;
    private int statusBits;
    int fallDist;
    int level;
    int carriedItem;
    int boundLeft;
    int boundTop;
    int boundRight;
    int boundBottom;
    int speed;
    static int respawnY;
    private static int respawnFacing;
    static int platformLastX;
    public static Actor current2;
    int gridCell;
    int anchorY;
    int startX;
    int maxHitPoints;
    int baseSpeedX;
    int baseSpeedY;
    int heldNode;
    /**
     * The static initialisers run in text order. `shortJumpSpeedX`, `shortRunJumpVelocityY` and
     * `shortJumpVelocityY` above read `dashSpeed`, `runJumpVelocityY` and `jumpVelocityY`, so
     * those must stay declared above them.
     */
    private static int BASE_SPEED = 144 << 8;
    private static int walkTime;
    private static int waitTimer;
    private static boolean doubleTapped;
    private static int driftDistance;
    static int grabIndex;
    private static int savedAnim;
    private static int savedFrame;
    private static int savedState;
    private static int lastOffsetX;
    private static int lastOffsetY;
    private int progress;
    public static int countdown;
    private static boolean comboQueued;
    private static int[] speedTable;
    public static Actor current;
    private static int[] beamColors;
    int brakeFlag;
    int jumpTimer;
    int platform;
    int releasedRope;
    private int lastAction;
    static boolean debugOn;
    private static int ACCEL = 200 << 8;
    private static int SLOW_SPEED;
    private static int heldKey;
    private static int heldTicks;
    private static int[] damageTable;
   public int subState;
   private boolean hidden;
   private static int idleDuration;
   int tag;
   int type;
   int delay;
   static short[] shortTable;
    private long flags = 0L;
    private int signed;
    private boolean pendingChange;
    private static int moveToggle;
    private static int[] lookup;
    private static int angleA;
    private static int angleB;
    private static int angleC;
    private static int angleD;
    private static int boostSpeed;
    private static int attackMode;
    int baseY;
    int landed;
    private static int[] paletteDelays;
    private static int[] attackSequence;
    public int nextState;
    int targetRow;
    private static int gridCols, gridRows;

    /**
     * Static initialiser. It runs after the field initialisers above, in textual order, so the
     * derived values below may read dashSpeed, runJumpVelocityY, jumpVelocityY and GRAVITY, which
     * are already set.
     */
    static
    {
        SHOT_SPEED = 750 << 8;
        shotVelocityY = -SHOT_SPEED;
        ladderJumpSpeedX = 500 << 8;
        // Raw fixed-point constant: -30720 / 256 = -120.0 units.
        climbUpVelocity = -30720;
        gripVelocity = 180 << 8;
        jumpDecel = -7680;
        climbVelocity = 350 << 8;
        frictionX = 19200;
        brakeRate = 24320;
        accelX = 13568;
        accelY = 17152;
        airAccelX = 360 << 8;
        soundDelay = 4000;
        // Derived from dashSpeed: 51200 / 3 = 17066 after truncation (about 66.7 units).
        sprintSpeed = dashSpeed / 3;
        // -79360 / 2 = -39680 (-155.0 units).
        hurdleVelocity = runJumpVelocityY / 2;
        // -97280 / 2 = -48640 (-190.0 units).
        standingHurdleVelocity = jumpVelocityY / 2;
        maxSprint = 400 << 8;
        narrowLimit = 160 << 8;
        maxFall = 30720;
        RECOIL_SPEED = 200 << 8;
        coastDecel = 400 << 8;
        ceilingLevel = 520 << 8;
        roofLevel = 800 << 8;
        drainRate = 512 << 8;
        chargeRate = 23040;
        // 36864 / 18 = 2048 (8.0 units). kickBoost below depends on this value being assigned
        // first.
        SIDE_STEP = GRAVITY / 18;
        STEER_LEFT = 10240;
        STEER_RIGHT = 23040;
        BRAKE_FORCE = 180 << 8;
        lateralPush = 19200;
        hurtHeight = 240 << 8;
        hangJumpSpeedX = 230 << 8;
        hangJumpVelocityY = -12800;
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
        cellSpanMax = cellSpan = GRAVITY << 3;
        cellSpanMin = cellSpan;
        mode = 0;
        comboSequence = new byte[] {
            59, 60, 61
        };
        speedTable = new int[] {
            480, 600, 800, 1200
        };
        nearRange = 28160;
        // The assignment inside the expression sets midRange = 28160 + 12800 = 40960 (160.0
        // units). farRange = 40960 + 7680 = 48640 (190.0 units), so nearRange < midRange <
        // farRange.
        farRange = (midRange = 28160 + 12800) + 7680;
        damageTable = new int[] {
            0, 0, 0, 0, 8, 0, 0, 4, 8, 0, 0, 3, 8, 0, 0, 3, 8, 2, 0, 3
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
        // Converts degrees to MathUtil's angle units by multiplying before dividing, which keeps
        // precision under integer division. For example, if fullTurn were 4096, this would give
        // 175 * 4096 / 360 = 1991.
        angleA = 175 * MathUtil.fullTurn / 360;
        angleB = 5 * MathUtil.fullTurn / 360;
        angleC = 135 * MathUtil.fullTurn / 360;
        angleD = 45 * MathUtil.fullTurn / 360;
        boostSpeed = 250 << 8;
        choice = 0;
        hurt = false;
        alertRange = 25600;
        finished = false;
        currentPhase = 0;
        beamColors = new int[] {
            16777215, 8387057, 1760207
        };
        paletteDelays = new int[] {
            500, 125, 62
        };
        // -1 in each direction field marks it as unassigned at start.
        beamFromX = -1;
        beamFromY = -1;
        beamToX = -1;
        beamToY = -1;
        beamHasHit = false;
        alertLevel = 11520;
        bobAmplitude = 23040;
        tiltLeft = 180 * MathUtil.fullTurn / 360;
        tiltNeutral = 0 * MathUtil.fullTurn / 360;
        aimSweepRate = 60 * MathUtil.fullTurn / 360;
        aimSweepMax = 45 * MathUtil.fullTurn / 360;
        // Negation is applied after the division, so this is exactly the negative of aimSweepMax.
        aimSweepMin = -(45 * MathUtil.fullTurn / 360);
        attackSequence = new int[] {
            0, 0, 0, 0, 0, 1, 1, 2, 1, 1, 2, 0, 0, 1, 2
        };
        bodyRadius = 180 << 8;
        shipSpeedX = 180 << 8;
        shipSpeedUp = 240 << 8;
        shipSpeedDown = 180 << 8;
        shipStartX = 30720;
        shipStartY = 240 << 8;
        maxFall2 = 256 << 8;
        gravity2 = 30720;
        nudge = 12800;
        fallSpeed = -(220 << 8);
        decel = 25600;
        FLOOR_LEVEL = -(560 << 8);
        // The array is indexed by input code. A -1 entry means that code has no mapping.
        levelEntries = new int[] {
            -1, 1, 2, 3, -1, 4, 5, 6, 7
        };
    }

    /**
     * Draws this actor. A 3D model takes precedence. Otherwise the 2D sheet is drawn at the
     * position relative to the view, converted from fixed-point with MathUtil.fromFixed. When animator
     * is null, sprite must be non-null.
     */
    private void render()
    {
        if (animator != null)
        {
            // The animator mode is switched only for kind 7 on stage 50, and this happens before
            // the model is drawn. Nothing in this method resets the mode afterwards.
            if (kind == 7 && Game.stage == 50)
                animator.sprite.setPalette(2);
            animator.draw();
        } else
        {
            sprite.drawFrame(MathUtil.graphics, 0, MathUtil.fromFixed(posX - Game.viewX), MathUtil.fromFixed(posY - Game.viewY), 0, 0, 0);
        }
    }

    final void update() {
        int oldX = this.posX;
        int oldY = this.posY;
        // While the player is in state 34, only actors of kind 7 and 47 keep updating. Every other
        // kind stops here for the frame, before any hit test, movement or redraw.
        if (Game.player.state == 34 && this.kind != 7 && this.kind != 47) {
            return;
        }
        // check whether the player's attack hits this actor
        if (this.kind != 7 && this.kind != 47 && this.kind != 22 && this.kind != 30
                && (this.kind != 8 || this.params[0] == 5)) {
            if (this.state != 4) {
                Actor player = Game.player;
                // Player states 23, 24, 26, 30 and 33 count as attacking. Any other player state
                // leaves this actor untouched by the hit test.
                int attacking = player.state != 26 && player.state != 30 && player.state != 23
                        && player.state != 33 && player.state != 24 ? 0 : 1;
                if (attacking != 0) {
                    setBounds(this);
                    measureAttackBox(player);
                    // A hit needs a non-empty attack box. Player state 24 is the exception: it
                    // passes whenever Game.attackActive is set, even with an empty box. Flag 6
                    // exempts this actor either way.
                    if ((bounds[2] > 0 && bounds[3] > 0 || player.state == 24 && Game.attackActive)
                            && !this.hasFlag(6)) {
                        if (this.kind == 8) {
                            // For kind 8, the bottom edge boundBottom is pulled up to the top edge plus
                            // half the height, so only the upper half can be struck. A carried
                            // item pushes that edge down by its frame value plus 12. Example: top
                            // 100, bottom 140 and no item give a new bottom of 120.
                            int height = this.boundBottom - this.boundTop;
                            int half = height / 2;
                            if (this.carriedItem != -1) {
                                half += 1 * Game.chainNodes[Game.levelObjects[this.carriedItem + 11] + 3] + 12;
                            }
                            this.boundBottom = this.boundTop + half;
                        }
                        if ((Game.intersects(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3],
                                this.boundLeft, this.boundTop, this.boundRight, this.boundBottom) || Game.touches(this))
                                && (this.state != 2 && this.state != 2 || this.lastHitStep != comboStep)) {
                            if (this.state != 4) {
                                this.phase = -1;
                            }
                            if (this.kind == 8) {
                                if (this.state == 10 && this.carriedItem != -1) {
                                    this.requestAction(2);
                                    commitState(this);
                                    runEntryHook(this);
                                }
                            } else {
                                // Recording comboStep here blocks this actor from being hit again
                                // until the combo advances or the actor returns to state 0.
                                this.lastHitStep = comboStep;
                                this.requestAction(2);
                                int damage = lookupDamage(mode, 0);
                                // Damage grows linearly with the combo. Example: base 10 with 4
                                // per combo step gives 10 + 2 * 4 = 18 at comboStep 2.
                                this.takeDamage(damage + comboStep * lookupDamage(mode, 1));
                                // The effect plays only for the first three combo steps (0, 1 and
                                // 2).
                                if (comboStep < 3) {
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
        if (this.kind == 26) {
            // A kind 26 actor stays inert for 10000 time units after blockedSince. The blocked
            // flag is cleared only once that wait has passed.
            if (MathUtil.currentTime - this.blockedSince < 10000L) {
                return;
            }
            if (this.blocked) {
                this.blocked = false;
            }
        }

        switch (this.kind) {
            case 7:
                updatePlayer();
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
                runEntryHook(this);
                this.advance();
                this.runCarrierState(1);
                // phase equal to -1 means no transition is queued. The exit hook (argument 3) runs
                // only when one is queued and the state has been marked dirty.
                if (this.phase != -1 && this.dirty) {
                    this.runCarrierState(3);
                    commitState(this);
                }
                break;

            case 9:
                this.prevX = this.posX;
                this.prevY = this.posY;
                runEntryHook(this);
                this.advance();
                this.runThrowerState(1);
                if (Game.paused == false) {
                    this.move();
                }
                if (this.dirty == true) {
                    this.runThrowerState(3);
                    commitState(this);
                }
                setBounds(this);
                break;

            case 22:
                this.prevX = this.posX;
                this.prevY = this.posY;
                runEntryHook(this);
                this.advance();
                this.runLauncherState(1);
                if (this.dirty) {
                    this.runLauncherState(3);
                    commitState(this);
                }
                break;

            case 57:
                // measureFrameBounds fills bounds, and the on-screen test below uses those fresh values.
                measureFrameBounds(this);
                if (Game.inBounds(bounds[0], bounds[1], bounds[2], bounds[3])) {
                    Actor self = this;
                    this.advance();
                    // The kill is counted once: play(-1, 1) switches the sprite away from kind
                    // params[1], so this branch does not fire again.
                    if (self.state == 4
                            && self.animator.animation == self.params[1]
                            && self.animator.isFinished() == true) {
                        self.animator.play(-1, 1);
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
                        runEntryHook(this);
                        this.runGrabberState(1);
                        this.exitIfPending();
                    } else {
                        runEntryHook(this);
                        this.advance();
                        this.runGrabberState(1);
                        if (Game.player.hasFlag(15) == false
                                && Game.player.state != 47) {
                            Game.showHint(16);
                        }
                        this.move();
                        if (this.hasFlag(0) == true) {
                            this.applyGravity(GRAVITY);
                        }
                        this.exitIfPending();
                        setBounds(this);
                        Game.keepOnGround(this);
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
                    runEntryHook(this);
                    this.runSoldierState(1);
                    this.flushPending();
                } else {
                    runEntryHook(this);
                    this.advance();
                    this.runSoldierState(1);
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
                    this.toggleFacing();
                }
                if (Game.paused) {
                    this.advance();
                    runEntryHook(this);
                    this.runBossState(1);
                    this.processDirty();
                } else {
                    runEntryHook(this);
                    this.advance();
                    this.runBossState(1);
                    this.move();
                    if (this.hasFlag(0) == true) {
                        this.applyGravity(GRAVITY);
                    }
                    this.processDirty();
                    setBounds(this);
                    Game.keepOnGround(this);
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
                        int offX = Animator.viewTable[0][12];
                        int offY = Animator.getOffsetY();
                        this.resetTarget();
                        Game.kills++;
                        // play(-1, -1) is applied on the kill frame, after the kill is counted.
                        this.animator.play(-1, -1);
                        if (this.params[7] != -1) {
                            // The spawn point is the tile position plus the sprite offset plus the
                            // params[5] and params[6] displacement. params[7] gives the direction,
                            // and -1 spawns nothing.
                            int sx = MathUtil.fromFixed(this.posX) + offX + this.params[5];
                            int sy = MathUtil.fromFixed(this.posY) + offY + this.params[6];
                            int dir = this.params[7];
                            switch (dir) {
                                case 1:
                                    // Direction 1 spawns nothing while mode is 3.
                                    if (mode != 3) {
                                        Game.addDrop(1, sx, sy, Game.bulletTypes.length - 2, 3, dir);
                                    }
                                    break;
                                case 0:
                                    Game.addDrop(1, sx, sy, Game.bulletTypes.length - 2, 4, dir);
                                    break;
                                default:
                                    Game.addDrop(1, sx, sy, Game.bulletTypes.length - 2,
                                            MathUtil.randomRange(0, 3), -1);
                                    break;
                            }
                        }
                    } else {
                        if (Game.rectsOverlap(this.boundLeft - Animator.viewTable[0][12],
                                this.boundTop - Animator.getOffsetY(),
                                this.boundRight - this.boundLeft,
                                this.boundBottom - this.boundTop,
                                Game.player.boundLeft, Game.player.boundTop, Game.player.boundRight - Game.player.boundLeft,
                                Game.player.boundBottom - Game.player.boundTop) == true) {
                            // Contact only counts when cooldown has expired and the actor is not
                            // active. The player takes 9999 damage unless its sprite kind is 7,
                            // and this actor always takes 30.
                            if (cooldown <= 0 && this.isActive() == false) {
                                Animator tmpAnim = Game.player.animator;
                                if (tmpAnim.animation != 7) {
                                    Game.player.takeDamage(9999);
                                }
                                this.takeDamage(30);
                            }
                        }
                        // Path progress along params[0] stops while Game.freezeCounter is nonzero.
                        // params[2] is the step index, incremented after use.
                        if (Game.freezeCounter == 0) {
                            this.params[3] = Game.followPath(this.params[0], this.params[2]++, this, this.params[3]);
                        }
                        setBounds(this);
                    }
                }
                break;

            case 47:
                prevX = this.posX;
                this.prevY = this.posY;
                int viewLeft = Animator.viewTable[0][12];
                int viewTop = Animator.getOffsetY();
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
                        this.animator.play(-1, -1);
                        // timer is 0 only on the first death frame, so the checkpoint is
                        // decremented once per death. Reaching 0 moves to the next level with mode
                        // 1.
                        if (this.timer == 0) {
                            Game.savedLives = shipLives;
                            if (--shipLives <= 0) {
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
                                this.animator.play(1, -1);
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
                            this.animator.play(1, -1);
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
                    if (MathUtil.isKeyDown(11) == false
                            && MathUtil.isKeyDown(5) == false) {
                        active = false;
                    }

                    if (Game.gameOver) {
                        if (act.timer > 2000) {
                            active = true;
                            Animator tmpAnim = act.animator;
                            if (tmpAnim.animation < 5) {
                                act.animator.play(5, 1);
                            }
                            MathUtil.quitLevel();
                        }
                    }

                    Animator tmpAnim = act.animator;
                    // Sprite kinds 5 and up form the scripted sequence 5, 6, 7, 9 and back to 1.
                    // During it only horizontal steering applies, and the vertical motion comes
                    // from the kind's own speed.
                    if (tmpAnim.animation >= 5) {
                        if (MathUtil.isKeyDown(10) == true
                                || MathUtil.isKeyDown(3) == true) {
                            // Speeds are per 1000 units of frame time and posX is fixed-point with
                            // 8 fraction bits. Example: 2560 over a 20 unit frame moves 51, about
                            // 0.2 pixel. Integer division drops the remainder each frame.
                            act.posX -= bodyRadius * MathUtil.frameMs / 1000;
                        }
                        if (MathUtil.isKeyDown(12) == true
                                || MathUtil.isKeyDown(4) == true) {
                            act.posX += bodyRadius * MathUtil.frameMs / 1000;
                        }
                    }
                    if (act.animator.animation == 5) {
                        if (MathUtil.isKeyDown(11) == true
                                || MathUtil.isKeyDown(5) == true) {
                            act.posY += gravity2 * MathUtil.frameMs / 1000;
                        }
                        if (act.animator.isFinished() == true) {
                            if (active == false) {
                                act.animator.play(1, -1);
                            } else {
                                act.animator.play(6, 1);
                            }
                        }
                    } else if (act.animator.animation == 6) {
                        act.posY += nudge * MathUtil.frameMs / 1000;
                        if (act.animator.isFinished() == true) {
                            act.animator.play(7, 1);
                        }
                    } else if (act.animator.animation == 7) {
                        act.posY += fallSpeed * MathUtil.frameMs / 1000;
                        if (act.animator.isFinished() == true) {
                            if (Game.gameOver && act.timer > 2000) {
                                act.animator.play(7, -1);
                            } else {
                                act.animator.play(9, 1);
                            }
                        }
                    } else if (act.animator.animation == 9) {
                        act.posY += decel * MathUtil.frameMs / 1000;
                        // maxFall2 caps posY during kind 9 and ends the sequence early by playing
                        // 1.
                        if (act.posY > maxFall2) {
                            act.posY = maxFall2;
                            act.animator.play(1, 1);
                        }
                        if (act.animator.isFinished() == true) {
                            act.animator.play(1, 1);
                        }
                    } else {
                        if (MathUtil.isKeyDown(10) == true
                                || MathUtil.isKeyDown(3) == true) {
                            dx = -1;
                        }
                        if (MathUtil.isKeyDown(12) == true
                                || MathUtil.isKeyDown(4) == true) {
                            dx = 1;
                        }
                        if (MathUtil.isKeyDown(8) == true
                                || MathUtil.isKeyDown(1) == true) {
                            dy = -1;
                        }
                        if (MathUtil.isKeyDown(14) == true
                                || MathUtil.isKeyDown(2) == true) {
                            dy = 1;
                        }
                        // The diagonal keys are checked last, so they override any single-axis
                        // keys pressed together with them.
                        if (MathUtil.isKeyDown(13) == true) {
                            dy = 1;
                            dx = -1;
                        }
                        if (MathUtil.isKeyDown(15) == true) {
                            dy = 1;
                            dx = 1;
                        }
                        if (MathUtil.isKeyDown(9) == true) {
                            dy = -1;
                            dx = 1;
                        }
                        if (MathUtil.isKeyDown(7) == true) {
                            dy = -1;
                            dx = -1;
                        }
                        // Vertical direction takes priority over horizontal when choosing the
                        // sprite.
                        if (dy < 0) {
                            act.animator.play(0, -1);
                        } else {
                            if (dy > 0) {
                                act.animator.play(4, -1);
                            } else if (dx > 0) {
                                act.animator.play(3, -1);
                            } else if (dx < 0) {
                                act.animator.play(2, -1);
                            } else {
                                act.animator.play(1, -1);
                            }
                        }
                        // Downward movement uses shipSpeedDown instead of shipSpeedUp. Horizontal
                        // movement always uses shipSpeedX.
                        int maxSpeed = shipSpeedUp;
                        if (dy > 0) {
                            maxSpeed = shipSpeedDown;
                        }
                        if (dx == 0 || dy == 0) {
                            act.posX += shipSpeedX * dx * MathUtil.frameMs / 1000;
                            act.posY += maxSpeed * dy * MathUtil.frameMs / 1000;
                        } else {
                            // diagonal movement is scaled down
                            act.posX += MathUtil.fromFixed(MathUtil.cos(32) * shipSpeedX) * dx
                                    * MathUtil.frameMs / 1000;
                            act.posY += MathUtil.fromFixed(MathUtil.cos(MathUtil.rightAngle - 32) * maxSpeed) * dy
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
                if (this.boundTop < 0 && Game.gameOver == false) {
                    this.posY -= this.boundTop << 8;
                }
                // While the game is over, leaving through the top requests an exit instead of
                // clamping.
                if (this.boundBottom < 0 && Game.gameOver == true) {
                    Game.exitRequested = true;
                }
                if (this.boundRight > MathUtil.screenWidth) {
                    // Crossing x 240 places posX at 240 minus half the width. This is the value
                    // the position maps to, not the right edge.
                    this.posX = MathUtil.screenWidth - (this.boundRight - this.boundLeft) / 2 << 8;
                }
                if (this.boundBottom > MathUtil.screenHeight) {
                    // The shift binds after the subtraction, giving (320 - height/2) << 8.
                    // Example: height 20 gives 310 << 8.
                    this.posY = MathUtil.screenHeight - (this.boundBottom - this.boundTop) / 2 << 8;
                    if (this.animator.animation == 4) {
                        this.animator.play(1, -1);
                    }
                }
                // The bounds are recomputed because the clamps above may have moved the actor.
                setBounds(this);
                if ((MathUtil.isKeyPressed(5) == true || MathUtil.isKeyPressed(11) == true)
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
                    int[] markers = Game.markerPoints(this.animator, MathUtil.fromFixed(this.posX) + viewLeft,
                            MathUtil.fromFixed(this.posY) + viewTop);
                    // markers holds x,y pairs. Mode 1 fires only the first pair and mode 2 skips it.
                    if (markers != null) {
                        int i = 0;
                        if (mode == 2) {
                            i = 2;
                        }
                        while (i < markers.length) {
                            if (mode == 1 && i >= 2) {
                                break;
                            }
                            Game.spawnBullet(Game.bulletTypes[4], 10, 1, markers[i] << 8, markers[i + 1] << 8, 0, shotVelocityY, 10);
                            i += 2;
                        }
                    }
                }
                break;

            case 48: { // aims at the player and fires
                measureFrameBounds(this);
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
                            this.params[2] = Game.pathStart(this.params[0]);
                        }
                    }
                    Actor self = this;
                    this.advance();
                    if (self.state == 4) {
                        if (self.sprite.sequenceLengths.length > 16) {
                            self.animator.play(16, -1);
                        } else {
                            self.animator.play(-1, -1);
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
                        int offX = Animator.viewTable[0][12];
                        int offY = Animator.getOffsetY();
                        int sx = MathUtil.fromFixed(self.posX) + self.params[3] - offX;
                        int sy = MathUtil.fromFixed(self.posY) + self.params[4] - offY;
                        int dx = MathUtil.fromFixed(Game.player.posX) - sx;
                        int dy = MathUtil.fromFixed(Game.player.posY) - sy;
                        int angle = MathUtil.fromFixed(Game.atan2(dx, dy));
                        // The angle is split into sectors 32 wide to pick the facing sprite. Kinds
                        // 8 and up are the firing versions (dir + 8).
                        int dir = angle / 32;
                        Animator tmpAnim = self.animator;
                        // A firing animation is not interrupted until it finishes.
                        if (tmpAnim.animation < 8 || self.animator.isFinished() == true) {
                            self.animator.play(dir, -1);
                        }
                        self.timer += MathUtil.frameMs;
                        // Only stationary shooters (params[0] equal to -1) fire.
                        if (self.timer >= 1300 && self.params[0] == -1) {
                            // Subtracting keeps the remainder, so the firing period stays at 1300
                            // on average.
                            self.timer -= 1300;
                            self.animator.play(dir + 8, 1);
                            int[] markers;
                            if ((markers =
                                    Game.markerPoints(self.animator, MathUtil.fromFixed(self.posX) + self.params[3],
                                            MathUtil.fromFixed(self.posY) + self.params[4])) != null) {
                                for (int k = 0; k < markers.length; k += 2) {
                                    Game.spawnBullet(Game.bulletTypes[4], 7, 0, markers[k] << 8, markers[k + 1] << 8,
                                            150 * MathUtil.cos(angle),
                                            150 * MathUtil.cos(MathUtil.rightAngle - angle), 1);
                                }
                            }
                        }
                        if (this.params[0] != -1 && Game.freezeCounter == 0) {
                            this.params[2] = Game.followPath(this.params[0], this.params[1]++, this, this.params[2]);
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
            if (this.kind != 46 && this.kind != 47) {
                Game.removeFromCell(cellGrid, this);
                if (this.kind == 48) {
                    Game.setCell(cellGrid, this,
                            Game.resolveCell(cellGrid, MathUtil.fromFixed(this.posX) + this.params[3],
                                    MathUtil.fromFixed(this.posY) + this.params[4]));
                } else {
                    Game.setCell(cellGrid, this,
                            Game.resolveCell(cellGrid, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY)));
                }
            }
        }
    }

    /**
     * Commits the queued phase as the new state and keeps the old state in previousState. It sets
     * entryPending so that the next runEntryHook runs the entry hook once, and clears phase back to -1.
     */
    static void commitState(Actor act) {
        act.dirty = false;
        act.entryPending = true;
        act.previousState = act.state;
        act.state = act.phase;
        act.phase = -1;
    }

    /**
     * Runs the entry hook (argument 0) exactly once after each commitState, because entryPending is cleared
     * first.
     */
    static void runEntryHook(Actor self) {
        if (self.entryPending == true) {
            self.entryPending = false;
            // Entering state 0 sets lastHitStep to -1 so the combo guard in update lets a hit through
            // again.
            if (self.state == 0) {
                self.lastHitStep = -1;
            }
            switch (self.kind) {
                case 7:
                    self.runPlayerState(0);
                    return;
                case 8:
                    self.runCarrierState(0);
                    return;
                case 9:
                    self.runThrowerState(0);
                    return;
                case 22:
                    self.runLauncherState(0);
                    return;
                case 26:
                    self.runGrabberState(0);
                    return;
                case 40:
                case 41:
                case 42:
                    self.runSoldierState(0);
                    break;
                case 92:
                    self.runBossState(0);
                    return;
                default:
                    break;
            }
        }
    }

    private void advance() {
        // With bit 0x20000000 of statusBits set, the animation freezes and the hit points check
        // that ends a state is also skipped.
        if ((this.statusBits & 0x20000000) != 0)
            return;

        if (this.animator != null) {
            int interval = MathUtil.frameMs;
            switch (this.kind) {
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
            this.animator.advance(interval);
        }
        // Hit points run out: that queues action 4 and commits it at once. State 4 is excluded so the
        // actor is not re-entered every frame.
        if (this.hitPoints <= 0
                && this.state != 4) {
            this.timer = 0;
            this.requestAction(4);
            commitState(this);
            if (this.kind == 57) {
                this.startDying();
            }
        }
    }

    /**
     * Fills the shared bounds array as screen-space left, top, right, bottom for the actor's type
     * (kind), then copies it into the actor. The array is static, so each call overwrites the
     * last result.
     */
    public static void setBounds(Actor actor) {
        switch (actor.kind) {
            case 7: {
                // State 47 gives a zero-size box at the actor's own point.
                if (actor.state == 47) {
                    bounds[0] = bounds[2] = MathUtil.fromFixed(actor.posX);
                    bounds[1] = bounds[3] = MathUtil.fromFixed(actor.posY);
                    break;
                }
                if (actor.state == 7 || actor.state == 9) {
                    // In states 7 and 9 the box is only the raised one while moving up (velocityY
                    // below zero); otherwise it falls through to the later checks.
                    if (actor.velocityY < 0) {
                        bounds[0] = MathUtil.fromFixed(actor.posX) - 10;
                        bounds[1] = MathUtil.fromFixed(actor.posY) - 48;
                        bounds[2] = MathUtil.fromFixed(actor.posX) + 10;
                        bounds[3] = MathUtil.fromFixed(actor.posY) - 5;
                        break;
                    }
                }
                if (actor.state == 43 || actor.state == 41 || actor.state == 46 || actor.state == 42) {
                    bounds[0] = MathUtil.fromFixed(actor.posX) - 10;
                    bounds[1] = MathUtil.fromFixed(actor.posY) - 5;
                    bounds[2] = MathUtil.fromFixed(actor.posX) + 11;
                    bounds[3] = MathUtil.fromFixed(actor.posY);
                    break;
                }
                if (actor.state == 17 || actor.animator.animation == 45 || actor.animator.animation == 42 || actor.animator.animation == 49 || actor.animator.animation == 43) {
                    bounds[0] = MathUtil.fromFixed(actor.posX) - 10;
                    bounds[1] = MathUtil.fromFixed(actor.posY) - 16;
                    bounds[2] = MathUtil.fromFixed(actor.posX) + 10;
                    bounds[3] = MathUtil.fromFixed(actor.posY);
                    break;
                }
                bounds[0] = MathUtil.fromFixed(actor.posX) - 10;
                // Default standing box is 20 wide and 68 tall above the feet.
                bounds[1] = MathUtil.fromFixed(actor.posY) + -68 + 0;
                bounds[2] = MathUtil.fromFixed(actor.posX) + 10;
                bounds[3] = MathUtil.fromFixed(actor.posY);
                // State 19 mirrors the default box below the position instead: for posY at screen
                // 100, top is 100 and bottom is 168.
                if (actor.state == 19) {
                    bounds[1] = MathUtil.fromFixed(actor.posY);
                    bounds[3] = MathUtil.fromFixed(actor.posY) - -68;
                    break;
                }
                break;
            }
            case 26: {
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
                if (actor.animator.animation == 7 || actor.animator.animation == 8 || actor.animator.animation == 9) {
                    bounds[0] = MathUtil.fromFixed(actor.posX) - 25;
                    bounds[1] = MathUtil.fromFixed(actor.posY) - 20;
                    bounds[2] = MathUtil.fromFixed(actor.posX) + 25;
                    bounds[3] = MathUtil.fromFixed(actor.posY);
                    break;
                }
                bounds[0] = MathUtil.fromFixed(actor.posX) - 25;
                bounds[1] = MathUtil.fromFixed(actor.posY) - 20;
                bounds[2] = MathUtil.fromFixed(actor.posX) + 25;
                bounds[3] = MathUtil.fromFixed(actor.posY);
                break;
            }
            case 40:
            case 41:
            case 42: {
                if (actor.animator.animation == 6 || actor.animator.animation == 5) {
                    bounds[0] = MathUtil.fromFixed(actor.posX) - 9;
                    bounds[1] = MathUtil.fromFixed(actor.posY) - 24;
                    bounds[2] = MathUtil.fromFixed(actor.posX) + 9;
                    bounds[3] = MathUtil.fromFixed(actor.posY);
                    break;
                }
                bounds[0] = MathUtil.fromFixed(actor.posX) - 9;
                bounds[1] = MathUtil.fromFixed(actor.posY) + -42 + 0;
                bounds[2] = MathUtil.fromFixed(actor.posX) + 9;
                bounds[3] = MathUtil.fromFixed(actor.posY);

                break;
            }
            case 46: {
                // Box is 24 by 24 centred on the position plus params[5] and params[6] plus the
                // Animator offsets; params must hold at least 7 entries.
                bounds[0] = MathUtil.fromFixed(actor.posX) + actor.params[5] + Animator.viewTable[0][12] - 12;
                bounds[1] = MathUtil.fromFixed(actor.posY) + actor.params[6] + Animator.getOffsetY() - 12;
                bounds[2] = MathUtil.fromFixed(actor.posX) + actor.params[5] + Animator.viewTable[0][12] + 12;
                bounds[3] = MathUtil.fromFixed(actor.posY) + actor.params[6] + Animator.getOffsetY() + 12;
                break;
            }
            case 47: {
                Game.computeHitBox(actor.animator, MathUtil.fromFixed(actor.posX), MathUtil.fromFixed(actor.posY), 0, bounds);
                break;
            }
            case 48: {
                // Box is 20 by 20 centred on the position shifted by params[3] and params[4].
                bounds[0] = MathUtil.fromFixed(actor.posX) + actor.params[3] - 10;
                bounds[1] = MathUtil.fromFixed(actor.posY) + actor.params[4] - 10;
                bounds[2] = MathUtil.fromFixed(actor.posX) + actor.params[3] + 10;
                bounds[3] = MathUtil.fromFixed(actor.posY) + actor.params[4] + 10;
                break;
            }
            case 57: {
                Game.computeHitBox(actor.animator, MathUtil.fromFixed(actor.posX), MathUtil.fromFixed(actor.posY), 0, bounds);
                break;
            }
            case 92: {
                int flipped = 0;
                // Sprite kind 2 draws mirrored, so the box is computed flipped.
                if (actor.animator.getMirror() == 2) {
                    flipped = 1;
                }
                actor.sprite.measureFrameBounds(bounds, 42, MathUtil.fromFixed(actor.posX), MathUtil.fromFixed(actor.posY), flipped);
                break;
            }
            default:
                // Any other type takes its box from the current animation frame.
                measureFrameBounds(actor);
        }
        actor.boundLeft = bounds[0];
        actor.boundTop = bounds[1];
        actor.boundRight = bounds[2];
        actor.boundBottom = bounds[3];
    }

    private static void measureFrameBounds(Actor actor) {
        int flipped = 0;
        // With no animation playing the shared bounds keep the previous box, and the caller still
        // copies that into the actor.
        if (actor.animator.animation == -1) {
            return;
        }
        if (actor.animator.getMirror() == 2) {
            flipped = 1;
        }
        actor.sprite.measureFrameBounds(bounds, actor.sprite.getTileFrame(actor.animator.animation, actor.animator.frame), MathUtil.fromFixed(actor.posX), MathUtil.fromFixed(actor.posY), flipped);
    }

    /**
     * Moves the actor to its entry in Game.chainNodes, offset by the tile origin shifted left by 8
     * into the same fixed-point scale as posX and posY. The previous position is saved first so
     * the caller can see how far it moved.
     */
    final void updateFrame() {
        // A heldNode of -1 means the actor has no data entry.
        if (heldNode == -1) {
            return;
        }
        int body = Game.chainNodes[heldNode];
        short shape = Game.levelObjects[body];
        short shapeX = Game.shapeOffsets[shape];
        int offset = 0;
        int shiftX = shapeX << 8;
        int shiftY = Game.shapeOffsets[shape + 1] << 8;
        prevX = posX;
        prevY = posY;
        posX = Game.chainNodes[heldNode + 4] + shiftX;
        posY = Game.chainNodes[heldNode + 5] + shiftY;
        // Uses the same 20 by 68 box as the default standing box, without copying it into the
        // actor.
        bounds[0] = MathUtil.fromFixed(posX) - 10;
        bounds[1] = MathUtil.fromFixed(posY) + -68 + offset;
        bounds[2] = MathUtil.fromFixed(posX) + 10;
        bounds[3] = MathUtil.fromFixed(posY);
    }

    /**
     * Flag bits live in flagBits; bit must be 0 to 31.
     */
    final void setFlag(int bit) {
        flagBits |= 1 << bit;
    }

    final void clearFlag(int bit) {
        flagBits &= ~(1 << bit);
    }

    final boolean hasFlag(int bit) {
        if ((flagBits & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    final void playLooped(int anim) {
        if (animator == null) {
            return;
        }
        animator.play(anim, -1);
    }

    /**
     * Bit 0 of statusBits decides facing: clear faces 0 with loop mode 0, set faces 1 with loop
     * mode 2.
     */
    final void setStatus(int bits) {
        statusBits |= bits;
        if ((statusBits & 1) == 0) {
            if (animator != null) {
                animator.setMirror(0);
            }
            facing = 0;
            return;
        }
        if (animator != null) {
            animator.setMirror(2);
        }
        facing = 1;
    }

    final void clearStatus(int bits) {
        statusBits &= ~bits;
        if ((statusBits & 1) == 0) {
            if (animator != null) {
                animator.setMirror(0);
            }
            facing = 0;
            return;
        }
        if (animator != null) {
            animator.setMirror(2);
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
            if (!((actor = actors[index]).kind == 7 || actor.kind == 47 || actor.kind == 8 || actor.kind == 9 || actor.kind == 26 || actor.kind == 92) && actor.kind != 40 && actor.kind != 41 && actor.kind != 42) {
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
            animator.setMirror(0);
            return;
        }
        animator.setMirror(2);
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
        if ((dist = MathUtil.fromFixed(Game.player.posX) - MathUtil.fromFixed(posX)) < 0) {
            return -dist;
        }
        return dist;
    }

    /**
     * The vertical part uses the cosine of the complementary angle and is negated because screen Y
     * grows downward. Flag 1 is then cleared and flag 0 set.
     */
    private void setVelocityAngle(int angle, int speed) {
        velocityX = MathUtil.fromFixed(speed * MathUtil.cos(angle));
        velocityY = -MathUtil.fromFixed(speed * MathUtil.cos(MathUtil.rightAngle - angle));
        clearFlag(1);
        setFlag(0);
    }

    private void move() {
        // The velocity is per second and frameMs is in milliseconds, so dividing by 1000 scales
        // movement to this frame. For velocity 2560 and a delta of 50, posX grows by 128.
        posX += velocityX * MathUtil.frameMs / 1000;
        posY += velocityY * MathUtil.frameMs / 1000;
    }

    private void applyGravity(int gravity) {
        velocityY += gravity * MathUtil.frameMs / 1000;
    }

    /**
     * State 4 takes no damage. Type 7 publishes its value before the pause check and clamps at 0.
     * Type 8 never takes damage, and type 47 takes none while paused.
     */
    public final void takeDamage(int amount) {
        if (state == 4) {
            return;
        }
        if (kind == 7) {
            Game.sharedDuration = hitPoints;
            if (Game.paused) {
                return;
            }
            hitPoints -= amount;
            if (hitPoints < 0) {
                hitPoints = 0;
                return;
            }
        } else if (kind != 8) {
            if (kind == 47 && Game.paused) {
                return;
            }
            hitPoints -= amount;
        }
    }

    private static void tickTimer(Actor actor) {
        actor.timer -= MathUtil.frameMs;
        if (actor.timer <= 0) {
            actor.requestAction(0);
        }
    }

    private static void drawAnimation(Actor actor) {
        int screenX = MathUtil.fromFixed(actor.posX);
        int screenY = MathUtil.fromFixed(actor.posY);
        int drawX = screenX - Animator.viewTable[0][12];
        int drawY = screenY - Animator.getOffsetY();
        if (actor.kind == 7) {
            // The frame advances every 66 ms of timer, divided by the frame count, then wraps
            // through the animation's frames.
            int frame = actor.timer / (Game.sprites[0].getSequenceLength(84) * 66);
            int frameNo = frame % Game.sprites[0].getSequenceLength(84);
            Graphics graphics;
            Game.sprites[0].drawSequenceFrame(graphics = MathUtil.graphics, 84, frameNo, drawX, drawY, 0, 0, 0);
        }
    }

    private static void destroy(Actor actor) {
        // The player and type 92 actors are cleared without the hit count or effect.
        if (actor == Game.player || actor.kind == 92) {

        } else {
            Game.hitCount++;
            Game.spawnEffect(1, MathUtil.fromFixed(actor.posX) - 8, MathUtil.fromFixed(actor.posY) - 32 - MathUtil.randomRange(0, 16), 5, MathUtil.randomRange(0, 3), -1);
        }
        actor.timer = 0;
        actor.velocityX = 0;
        actor.velocityY = 0;
        actor.hitPoints = 0;
    }

    private void onAnimationEnd(Actor actor) {
        actor.timer += MathUtil.frameMs;

        // Type 40 to 42 actors whose pending state is 13 are removed (kind -1). Type 26 is only
        // marked blocked once and is not removed. Other types except 7 are removed.
        if (actor.animator.isFinished()) {
            if (actor.kind == 40 || actor.kind == 41 || actor.kind == 42) {
                if (previousState == 13) {
                    actor.kind = -1;
                }
            }

            if (actor.kind != 7) {
                if (actor.kind == 26) {
                    if (!blocked) {
                        blockedSince = MathUtil.currentTime;
                        blocked = true;
                        requestAction(0);
                        hitPoints = 19;
                        maxHitPoints = 19;
                    }
                } else {
                    actor.kind = -1;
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
            if (!((actor = actors[index]).kind == 7 || actor.kind == 9 || actor.kind == 26 || actor.kind == 92) && actor.kind != 40 && actor.kind != 41 && actor.kind != 42) {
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
        respawnX = x << 8;
        respawnY = y << 8;
        if (flag < 1) {
            respawnFacing = 0;
            return;
        }
        respawnFacing = 1;
    }

    private static void reset(Actor actor) {
        actor.previousState = -1;
        actor.phase = -1;
        actor.dirty = false;
        actor.entryPending = true;
        actor.state = -1;
    }

    final void requestAction(int newPhase)
    {
        // While cooldown is positive, a type 7 actor ignores requests for phase 2.
        if (cooldown > 0 && kind == 7 && newPhase == 2) {
            return;
        }
        // A change is taken only when none of these hold: phase 2 requested while state is 4 or
        // 34, phase is 2 and the request is not 1, phase is 4 or 1, or state is 4 unless the
        // request is 34 or the type is 26 or 40. Phases 1 and 4 are never left through this
        // method.
        if ((newPhase != 2 || state != 4 && state != 34) && (phase != 2 || newPhase == 1) && phase != 4 && (state != 4 || newPhase == 34 || kind == 26 || kind == 40) && phase != 1) {
            if (kind == 7) {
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

    // event: 0 = enter, 1 = update, 2 = draw, 3 = leave
    private void runPlayerState(int event) {
        int activeState = this.state;
        // While `entryPending` is set, drawing uses `previousState` instead of `state`, so a requested
        // state draws before it has been applied.
        if (event == 2 && entryPending) {
            activeState = previousState;
        }
        switch (activeState) {
            case 0: {
                Actor self = this;
                if (event == 0) {
                    // `waitTimer` is static and shared by the states that use it. Zeroing it here
                    // means a later slide entry (state 18) always starts it at 1000.
                    waitTimer = 0;
                    if (self.hasFlag(14) && self.platform != -1) {
                        self.setPlatformCamera();
                    } else if (self.previousState == 11) {
                        Game.setCameraMode(0, 0, 0, 1);
                    } else if (self.previousState == 14) {
                        Game.setCameraMode(0, 0, 0, 1);
                    } else {
                        Game.setCameraMode(0, 2000, 0, 1);
                    }
                    // `0 + mode` is the idle animation for the current `mode`; the same expression
                    // is checked in states 2 and 30 to detect that idle was still playing.
                    self.animator.play(0 + mode, -1);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.clearFlag(7);
                    self.setFlag(1);
                    walkTime = 0;
                    driftDistance = 0;
                }
                if (event == 1) {
                    // The camera focus tracks the midpoint of the current target's `boundTop`/`boundBottom`
                    // span, converted to fixed point. Only mode 2 with a target of kind 26
                    // does this.
                    if (mode == 2 && current != null && current.kind == 26) {
                        focusX = current.posX;
                        int midY = (current.boundTop + current.boundBottom) / 2;
                        focusY = midY << 8;
                    }
                    // Pressing key 11 or 5 while flag 25 is set has priority over falling and
                    // every movement input.
                    if (self.hasFlag(25) && (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5))) {
                        self.requestAction(48);
                    } else if (Game.isFalling(self)) {
                        int attack;
                        if ((attack = self.getLadderEntryState()) != -1) {
                            self.requestAction(attack);
                            self.velocityX = 0;
                        } else {
                            self.animator.play(28, -1);
                            self.clearFlag(1);
                            driftDistance = 0;
                            self.requestAction(10);
                        }
                    } else {
                        // `actionKey` records which held key started the next action; -1 means none.
                        // States 7 and 9 later read it to choose the stronger launch values.
                        actionKey = MathUtil.getHeldKey();
                        if (MathUtil.isKeyPressed(13)) {
                            actionKey = -1;
                            self.facing = 1;
                            self.animator.setMirror(2);
                            self.requestAction(22);
                        } else if (MathUtil.isKeyPressed(15)) {
                            actionKey = -1;
                            self.facing = 0;
                            self.animator.setMirror(0);
                            self.requestAction(22);
                        } else if (!MathUtil.isKeyDown(14) && !MathUtil.isKeyDown(2)) {
                            if (!self.applyDirectionHint()) {
                                // The outer test is true unless a direction key was just pressed
                                // against the current facing; that case falls to the else branch,
                                // which only turns around in place.
                                if ((!MathUtil.isKeyPressed(4) && !MathUtil.isKeyPressed(12) || self.facing != 1)
                                        && (!MathUtil.isKeyPressed(3) && !MathUtil.isKeyPressed(10) || self.facing != 0)) {
                                    // A key held toward the facing direction starts walking. So
                                    // does any of keys 3, 4, 10 or 12 held for more than two
                                    // frames, whichever way it points, so a held press still walks
                                    // after a turn.
                                    if ((MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) && self.facing == 0
                                            || (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) && self.facing == 1
                                            || MathUtil.keyHoldFrames[4] > 2 || MathUtil.keyHoldFrames[12] > 2
                                            || MathUtil.keyHoldFrames[3] > 2 || MathUtil.keyHoldFrames[10] > 2) {
                                        self.clearFlag(9);
                                        self.requestAction(5);
                                    }
                                } else {
                                    self.facing ^= 1;
                                    if (self.facing == 0) {
                                        self.animator.setMirror(0);
                                    } else {
                                        self.animator.setMirror(2);
                                    }
                                }
                                // The camera lead follows facing only when the game has not fixed
                                // the camera.
                                if (!Game.cameraFixed) {
                                    if (self.facing == 0) {
                                        Game.setCameraMode(0, 0, 7, 1);
                                    } else {
                                        Game.setCameraMode(0, 0, 8, 1);
                                    }
                                }
                            }
                        } else {
                            if (MathUtil.isKeyDown(14)) {
                                actionKey = 14;
                            } else {
                                actionKey = 2;
                            }
                            // A press on 10 or 3 moves left and 12 or 4 moves right; both go to
                            // state 22. Only the held down key with no side press reaches the hang
                            // or crouch choice.
                            if (!MathUtil.isKeyPressed(10) && !MathUtil.isKeyPressed(3)) {
                                if (!MathUtil.isKeyPressed(12) && !MathUtil.isKeyPressed(4)) {
                                    // Hanging below (state 44) is not offered when coming from
                                    // state 11 or 41, so a landing or a hang does not immediately
                                    // loop back into a hang.
                                    if (Game.canHangBelow(self) && self.previousState != 11 && self.previousState != 41) {
                                        self.requestAction(44);
                                    } else {
                                        self.requestAction(17);
                                    }
                                } else {
                                    self.facing = 0;
                                    self.animator.setMirror(0);
                                    self.requestAction(22);
                                }
                            } else {
                                self.facing = 1;
                                self.animator.setMirror(2);
                                self.requestAction(22);
                            }
                        }
                    }
                }
                // Flag 1 stays set when leaving for states 22, 5 or 2, because those states expect
                // it on entry.
                if (event == 3 && self.phase != 22 && self.phase != 5 && self.phase != 2) {
                    self.clearFlag(1);
                }
                return;
            }
            case 1: {
                Actor self = this;
                if (event == 0) {
                    self.statusBits = 0;
                }
                if (event == 1) {
                    resetIfIdle(self);
                }
                if (event == 3) {
                    self.statusBits = 0;
                }
                return;
            }
            case 2: {
                Actor self = this;
                if (event == 0) {
                    if (self.hitPoints > 0) {
                        Game.shakeScreen(0, 5);
                    }
                    Game.setCameraMode(0, 0, 1, 1);
                    self.velocityY = 0;
                    if (self.hasFlag(24)) {
                        self.clearFlag(24);
                        // Flag 24 is consumed here and triples the starting `speed` for this
                        // state.
                        self.speed = RECOIL_SPEED * 3;
                    } else {
                        self.speed = RECOIL_SPEED;
                    }
                    self.clearFlag(10);
                    self.clearFlag(9);
                    self.clearFlag(1);
                    self.clearFlag(7);
                    self.animator.play(46, 1);
                    // A scripted event holds the actor: flag 1 is set and both speed and velocity
                    // are zeroed.
                    if (Game.scriptedEvent != -1) {
                        self.setFlag(1);
                        self.speed = 0;
                        self.velocityX = 0;
                    }
                }
                if (event == 1) {
                    if (self.animator.animation != 0 + mode) {
                        if (self.animator.animation == 116) {
                            self.animator.play(46, 1);
                        }
                    } else {
                        self.animator.play(46, 1);
                    }
                    // Entering from state 19 while holding a body lets go of it. A rope grab
                    // (`grabIndex` set) is released, any other body is detached.
                    if (self.previousState == 19 && self.heldNode != -1) {
                        if (grabIndex != -1) {
                            Game.releaseBody(Game.chainNodes[self.heldNode]);
                        } else {
                            Game.detachBody(self.heldNode);
                        }
                    }
                    // Drops speed by a quarter each update: 100, 75, 57, 43 and so on. Once speed
                    // is below 4, `speed / 4` is 0 and speed would never reach zero, so the
                    // cut-off below ends the state.
                    self.speed -= self.speed / 4;
                    if (self.speed < 4) {
                        self.speed = 0;
                        self.requestAction(0);
                    }
                    if (Game.isFalling(self)) {
                        self.clearFlag(1);
                    }
                    if (self.animator.isFinished()) {
                        self.requestAction(0);
                    }
                    // A valid next `phase` with flag 1 cleared is taken to mean the ground was
                    // lost, so the actor switches to the falling animation and to state 10.
                    if (self.phase != -1 && !self.hasFlag(1)) {
                        self.velocityY = 0;
                        self.speed = 0;
                        self.animator.play(28, -1);
                        self.requestAction(10);
                    }
                }
                if (event == 3) {
                    // Leaving restores the normal speed and takes `facing` from the sprite mirror,
                    // since the mirror is what this state changed. Mirror 2 means facing left.
                    self.speed = BASE_SPEED;
                    if (self.animator.getMirror() == 2) {
                        self.facing = 1;
                    } else {
                        self.facing = 0;
                    }
                    // 1200 is loaded into the shared `cooldown` every time this state is left.
                    cooldown = 1200;
                }
                return;
            }
            case 3: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(47, 1);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    // `timer` is set to 1000 on entry for `tickTimer` to work from.
                    self.timer = 1000;
                }
                if (event == 1) {
                    tickTimer(self);
                }
                if (event == 2) {
                    drawAnimation(self);
                }
                return;
            }
            case 4: {
                Actor self = this;
                if (event == 0) {
                    if (self.animator.animation != -1) {
                        if (!self.hasFlag(1)) {
                            self.animator.play(30, 1);
                        } else {
                            self.animator.play(48, 1);
                            self.stopMove();
                        }
                    }
                    Game.soundPlayer.play(20);
                    Game.setCameraMode(0, 0, 0, 0);
                    self.timer = 0;
                    Game.removeEffect(16);
                    Game.clearEffects();
                    // Clearing `current` drops any target selection while this state runs.
                    current = null;
                }
                if (event == 1) {
                    Game.shakeScreen(5, 0);
                    self.onAnimationEnd(self);
                    if (self.hasFlag(1) && self.animator.animation != 48) {
                        self.animator.play(48, 1);
                        self.stopMove();
                    }
                    // This is reached only once `timer` reaches 1000; nothing shown here increases
                    // it, so it depends on the calls made each update. The actor then restores
                    // `hitPoints` from `maxHitPoints`, flags a respawn, requests state 34 and resets
                    // the level.
                    if (self.timer >= 1000) {
                        self.hitPoints = self.maxHitPoints;
                        Game.pendingTrigger = -1;
                        Game.respawnPending = true;
                        self.phase = -1;
                        self.requestAction(34);
                        Game.queueEvent(28);
                        Game.resetLevel();
                        self.clearFlag(7);
                    }
                }
                if (event == 3) {
                    self.clearFlag(14);
                    self.clearFlag(7);
                }
                return;
            }
            case 5: {
                Actor self = this;
                if (event == 0) {
                    if (self.hasFlag(14) && self.platform != -1) {
                        self.setPlatformCamera();
                    } else {
                        Game.setCameraMode(0, 0, 2, 1);
                    }
                    walkTime = 0;
                    driftDistance = 0;
                    self.clearFlag(7);
                    self.setFlag(1);
                    self.speed = BASE_SPEED;
                    // `fallDist` is loaded with the walk speed; state 22 later uses it as the
                    // horizontal step.
                    self.fallDist = self.speed;
                    // Facing and velocity are recomputed only when coming from states 0, 7 or 6.
                    // State 6 is excluded from the push test because it has already reversed.
                    if (self.previousState == 0 || self.previousState == 7 || self.previousState == 6) {
                        if (self.previousState != 6 && self.isPushingTowardRow()) {
                            self.facing ^= 1;
                        }
                        self.updateSpriteFacing();
                        self.computeVelocity();
                    }
                    self.animator.play(7, 1);
                }
                // The labelled block lets each branch end the update with `break walk` while still
                // falling through to the leave handling below.
                walk: {
                    if (event == 1) {
                        self.clearFlag(8);
                        if (Game.isFalling(self)) {
                            int attack;
                            if ((attack = self.getLadderEntryState()) != -1) {
                                self.requestAction(attack);
                                self.velocityX = 0;
                            } else {
                                self.animator.play(28, -1);
                                self.clearFlag(1);
                                self.requestAction(10);
                            }
                        } else if (self.isPushingTowardRow()) {
                            self.requestAction(6);
                        } else if (self.handleTurn()) {
                            actionKey = MathUtil.getHeldKey();
                        } else {
                            if (self.animator.animation == 7) {
                                // Stepping onto a ladder moves the actor 16 whole units (4096)
                                // toward its facing and snaps it to the ladder edge. `prevX` is
                                // synced so the shift is not treated as motion.
                                if (Game.onLadder(self)) {
                                    self.setFlag(8);
                                    self.clearFlag(1);
                                    if (self.facing == 0) {
                                        self.posX += 4096;
                                        Game.centerOnLadder(self);
                                    } else {
                                        self.posX -= 4096;
                                        Game.centerOnLadder(self);
                                    }
                                    self.prevX = self.posX;
                                    self.requestAction(12);
                                    break walk;
                                }
                                // `walkTime` holds milliseconds of continuous walking. After
                                // 400 ms, releasing the direction plays animation 8 (the
                                // slow-down), while before that a release goes straight back to
                                // idle.
                                if (walkTime >= 400) {
                                    if (self.facing == 0 && !MathUtil.isKeyDown(4) && !MathUtil.isKeyReleased(4)
                                            && !MathUtil.isKeyDown(12) && !MathUtil.isKeyReleased(12)
                                            || self.facing == 1 && !MathUtil.isKeyDown(3) && !MathUtil.isKeyReleased(3)
                                            && !MathUtil.isKeyDown(10) && !MathUtil.isKeyReleased(10)) {
                                        self.animator.play(8, 1);
                                    }
                                } else if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(3)
                                        && !MathUtil.isKeyDown(10)) {
                                    self.requestAction(0);
                                    break walk;
                                }
                            }
                            if (self.animator.animation != 43 && self.animator.animation != 42
                                    && (MathUtil.isKeyDown(14) || MathUtil.isKeyDown(2))) {
                                if (MathUtil.isKeyDown(14)) {
                                    actionKey = 14;
                                } else {
                                    actionKey = 2;
                                }
                                // A down press in the first 400 ms of walking goes to state 22;
                                // later it plays animation 42, which leads to state 17 when it
                                // finishes.
                                if (walkTime < 400) {
                                    self.requestAction(22);
                                } else {
                                    self.animator.play(42, 1);
                                }
                            } else {
                                if (self.animator.animation == 8) {
                                    // `drainRate` is per second and is scaled by the frame time in
                                    // milliseconds. Once speed is at or below a fifth of
                                    // `BASE_SPEED` it snaps to zero.
                                    self.speed -= drainRate * MathUtil.frameMs / 1000;
                                    if (self.speed <= BASE_SPEED / 5) {
                                        self.speed = 0;
                                    }
                                    if ((MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) && self.facing == 0
                                            || (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) && self.facing == 1) {
                                        self.speed = BASE_SPEED;
                                        // `velocityX` is used as a unit direction of -1, 0 or 1
                                        // here; other states multiply it by a speed constant
                                        // before it is used as a real velocity.
                                        self.velocityX = 1;
                                        self.animator.play(7, 1);
                                    }
                                }
                                if (self.animator.isFinished()) {
                                    if (self.animator.animation == 43 || self.animator.animation == 42) {
                                        self.requestAction(17);
                                        break walk;
                                    }
                                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)
                                            && !MathUtil.isKeyDown(12)) {
                                        self.requestAction(0);
                                        break walk;
                                    }
                                    if (self.speed == 0) {
                                        self.speed = BASE_SPEED;
                                        self.velocityX = 1;
                                    }
                                    self.animator.play(7, 1);
                                }
                                if (self.animator.animation == 7) {
                                    walkTime += MathUtil.frameMs;
                                }
                            }
                        }
                    }
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                    if (self.phase != 0 && self.phase != 6) {
                        self.clearFlag(1);
                    }
                }
                return;
            }
            case 6: {
                Actor self = this;
                if (event == 0) {
                    if (self.hasFlag(14) && self.platform != -1) {
                        self.setPlatformCamera();
                    } else {
                        Game.setCameraMode(0, 0, 1, 1);
                    }
                    self.speed = BASE_SPEED;
                    if (self.animator.animation == 8) {
                        self.facing ^= 1;
                        self.computeVelocity();
                        self.animator.play(6, 1);
                    } else if (self.animator.animation != 5) {
                        self.animator.play(5, 1);
                    }
                }
                if (event == 1) {
                    if (!self.handleTurn()) {
                        if (self.animator.animation == 5 || self.animator.animation == 8) {
                            if (walkTime < 400) {
                                // Slows down at `roofLevel` per second during the first 400 ms of
                                // a walk and at `ceilingLevel` after that, never below zero.
                                self.speed -= roofLevel * MathUtil.frameMs / 1000;
                            } else {
                                self.speed -= ceilingLevel * MathUtil.frameMs / 1000;
                            }
                            if (self.speed < 0) {
                                self.speed = 0;
                            }
                        }
                        if (self.animator.isFinished()) {
                            // The turn happens only when the slide-out animation (5 or 8) ends
                            // with speed at zero. Otherwise, the end of the turn animation 6
                            // resumes walking.
                            if (self.animator.animation != 5 && self.animator.animation != 8 || self.speed > 0) {
                                if (self.animator.animation == 6) {
                                    self.requestAction(5);
                                }
                            } else {
                                self.facing ^= 1;
                                self.startMove(BASE_SPEED);
                                self.animator.play(6, 1);
                            }
                        }
                    }
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 7: {
                Actor self = this;
                if (event == 0) {
                    // Re-entering while the next `phase` is 41 skips all setup.
                    if (self.phase == 41) {
                        return;
                    }
                    if (self.previousState == 41) {
                        Game.setFallEffect(-1, 0);
                    } else if (self.previousState != 0 && self.previousState != 5) {
                        if (Game.scriptedEvent != -1) {
                            Game.setCameraMode(4, 0, 2, 0);
                        } else {
                            Game.setCameraMode(4, 0, 2, 2);
                        }
                    } else {
                        Game.setCameraMode(0, 0, 2, 0);
                    }
                    self.clearFlag(9);
                    self.clearFlag(1);
                    self.setFlag(0);
                    // Coming from state 21 without a rope anchor only plays animation 11 and keeps
                    // the current velocity.
                    if (grabIndex == -1 && self.previousState == 21) {
                        self.animator.play(11, 1);
                        return;
                    }
                    // `countdown` (750 ms) limits how long flag 12 is ignored while arriving from
                    // states 15 or 16.
                    countdown = 750;
                    driftDistance = 0;
                    // Facing is flipped to match a velocity that points the other way, so the jump
                    // goes in the direction of travel.
                    if (self.facing == 0 && self.velocityX < 0 || self.facing == 1 && self.velocityX > 0) {
                        self.facing ^= 1;
                    }
                    // Animations 31 and 80 keep their mirror and set flag 7; any other animation
                    // gets its mirror from facing.
                    if (self.animator.animation != 31) {
                        if (self.animator.animation != 80) {
                            if (self.facing == 1) {
                                self.animator.setMirror(2);
                            } else {
                                self.animator.setMirror(0);
                            }
                        } else {
                            self.setFlag(7);
                        }
                    } else {
                        self.setFlag(7);
                    }
                    if (self.animator.animation != 31 && self.animator.animation != 15 && self.animator.animation != 80) {
                        if (self.previousState == 18) {
                            self.animator.play(10, 1);
                            // Key 14 or 2 still held from the start (recorded in `actionKey`) gives
                            // the stronger launch `runJumpVelocityY`; otherwise the launch uses
                            // `hurdleVelocity`.
                            if (actionKey != -1 && MathUtil.isKeyDown(actionKey)) {
                                self.velocityY = runJumpVelocityY;
                            } else {
                                self.velocityY = hurdleVelocity;
                            }
                            actionKey = -1;
                        } else {
                            self.setFlag(7);
                            if (self.velocityX == 0) {
                                self.animator.play(9, 1);
                            } else {
                                self.animator.play(14, 1);
                            }
                        }
                    }
                }
                // `enterAirState` returning true means another state took over, so the rest of the
                // update is skipped, except while animation 31 plays.
                air: {
                    if (event == 1) {
                        if (self.animator.animation == 31 || !self.enterAirState()) {
                            countdown -= MathUtil.frameMs;
                            // Flag 12 forces state 15. The exception is arriving from 15 or 16
                            // while `countdown` is still positive, which stops an immediate
                            // re-entry.
                            if (self.hasFlag(12) && (self.previousState != 15 && self.previousState != 16 || countdown <= 0)) {
                                self.requestAction(15);
                            } else {
                                if (self.animator.animation == 16 && self.velocityY > 0) {
                                    self.animator.play(17, 1);
                                }
                                if (self.velocityY != 0 && self.animator.animation != 31 && self.animator.animation != 14
                                        && self.animator.animation != 17 && self.animator.animation != 16
                                        && self.animator.animation != 15 && self.animator.animation != 80) {
                                    if (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(9)) {
                                        // `airAccelX` per second of air control, scaled by frame
                                        // milliseconds. It only applies while airborne in
                                        // animations that allow steering.
                                        self.velocityX += airAccelX * MathUtil.frameMs / 1000;
                                        self.animator.setMirror(0);
                                        self.facing = 0;
                                    }
                                    if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(7)) {
                                        self.velocityX -= airAccelX * MathUtil.frameMs / 1000;
                                        self.animator.setMirror(2);
                                        self.facing = 1;
                                    }
                                }
                                if (self.animator.animation == 10 || self.animator.animation == 11 || self.animator.animation == 12
                                        || self.animator.animation == 81 || self.animator.animation == 17) {
                                    // Falling from more than 150 whole units of `driftDistance`
                                    // switches to the hard-fall state 10.
                                    if (self.velocityY >= 0 && MathUtil.fromFixed(driftDistance) >= 150) {
                                        self.animator.play(28, -1);
                                        self.requestAction(10);
                                        break air;
                                    }
                                }
                                if (self.animator.isFinished()) {
                                    switch (self.animator.animation) {
                                        case 9:
                                        case 14:
                                        case 31:
                                        case 80: {
                                            self.clearFlag(14);
                                            self.platform = -1;
                                            if (self.animator.animation == 31 || self.animator.animation == 80) {
                                                if (self.facing == 1) {
                                                    self.animator.setMirror(2);
                                                } else {
                                                    self.animator.setMirror(0);
                                                }
                                                // Animations 31 and 80 launch from an offset of 14
                                                // whole units (3584) ahead of the facing.
                                                // `prevX`/`prevY` are synced so the jump is not
                                                // counted as motion.
                                                self.posX += (self.facing == 1 ? -1 : 1) * 3584;
                                                self.prevX = self.posX;
                                                self.prevY = self.posY;
                                                self.clearFlag(9);
                                                self.clearFlag(7);
                                                self.setFlag(0);
                                            }
                                            // `velocityX` is reduced to a sign here and then
                                            // multiplied by the launch speed chosen below.
                                            if (self.velocityX < 0) {
                                                self.velocityX = -1;
                                            }
                                            if (self.velocityX > 0) {
                                                self.velocityX = 1;
                                            }
                                            // -1 in `jumpTimer` marks the launch as done.
                                            self.jumpTimer = -1;
                                            if (self.animator.animation != 31 && self.animator.animation != 80) {
                                                if (actionKey != -1 && MathUtil.isKeyDown(actionKey)) {
                                                    self.velocityX *= dashSpeed;
                                                } else {
                                                    if (self.previousState != 18) {
                                                        self.velocityX *= shortJumpSpeedX;
                                                    } else {
                                                        self.velocityX *= sprintSpeed;
                                                    }
                                                    self.setFlag(13);
                                                }
                                            } else if (self.animator.animation == 80) {
                                                self.velocityX *= hangJumpSpeedX;
                                            } else {
                                                self.velocityX *= ladderJumpSpeedX;
                                            }
                                            // A jump with a horizontal direction uses the forward
                                            // launch values; a standing jump uses the vertical
                                            // values further below.
                                            if (self.velocityX != 0) {
                                                if (self.animator.animation != 31 && self.animator.animation != 80) {
                                                    if (actionKey != -1 && MathUtil.isKeyDown(actionKey)) {
                                                        self.velocityY = runJumpVelocityY;
                                                    } else {
                                                        if (self.previousState != 18) {
                                                            self.velocityY = shortRunJumpVelocityY;
                                                        } else {
                                                            self.velocityY = hurdleVelocity;
                                                        }
                                                        self.setFlag(13);
                                                    }
                                                } else if (self.animator.animation == 80) {
                                                    self.velocityY = hangJumpVelocityY;
                                                } else {
                                                    self.velocityY = ladderJumpVelocityY;
                                                }
                                                if (self.animator.animation == 80) {
                                                    self.animator.play(81, 1);
                                                } else {
                                                    self.animator.play(15, 1);
                                                }
                                            } else {
                                                if (actionKey != -1 && MathUtil.isKeyDown(actionKey)) {
                                                    self.velocityY = jumpVelocityY;
                                                } else {
                                                    if (self.previousState != 18) {
                                                        self.velocityY = shortJumpVelocityY;
                                                    } else {
                                                        self.velocityY = standingHurdleVelocity;
                                                    }
                                                    self.setFlag(13);
                                                }
                                                self.animator.play(10, 1);
                                            }
                                            // The recorded key is consumed once the launch is
                                            // applied, so it cannot boost a later jump.
                                            actionKey = -1;
                                            self.clearFlag(1);
                                            self.clearFlag(7);
                                            self.setFlag(0);
                                            break;
                                        }
                                        case 15:
                                            self.animator.play(16, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (self.animator.animation == 12 || self.animator.animation == 10 || self.animator.animation == 11
                                        || self.animator.animation == 16 || self.animator.animation == 81
                                        || self.animator.animation == 17) {
                                    if (self.animator.animation == 10 && self.velocityY > 0) {
                                        self.animator.play(11, 1);
                                    }
                                    if (self.hasFlag(1)) {
                                        if (Game.isOnSlope(self)) {
                                            self.requestAction(18);
                                        } else {
                                            // With no direction held toward facing, landing goes
                                            // to state 11 unless `applyDirectionHint` has already
                                            // chosen an action. Holding toward facing goes
                                            // straight to walking.
                                            if ((!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) || self.facing != 0)
                                                    && (!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10) || self.facing != 1)) {
                                                actionKey = MathUtil.getHeldKey();
                                                if (!self.applyDirectionHint()) {
                                                    self.requestAction(11);
                                                }
                                                break air;
                                            }
                                            self.requestAction(5);
                                        }
                                    }
                                }
                                // `driftDistance` greater than 0 means a fall is being measured,
                                // which triggers the fall effect. A hang state (41) suppresses it.
                                if (driftDistance > 0 && self.previousState != 41) {
                                    Game.setFallEffect(1, 2);
                                }
                            }
                        }
                    }
                }
                if (event == 3) {
                    self.clearFlag(7);
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 9: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(0, 0, 2, 0);
                    self.clearFlag(8);
                    self.clearFlag(9);
                    // Coming from state 21 keeps the current motion and skips the launch setup.
                    if (self.previousState == 21) {
                        return;
                    }
                    driftDistance = 0;
                    countdown = 750;
                    // Velocity opposite to facing plays turn animation 5 first; its end (case 5
                    // below) flips facing and then plays 14.
                    if (self.facing == 1 && self.velocityX > 0 || self.facing == 0 && self.velocityX < 0) {
                        self.animator.play(5, 1);
                        self.setFlag(7);
                    } else {
                        if (self.facing == 1) {
                            self.animator.setMirror(2);
                        } else {
                            self.animator.setMirror(0);
                        }
                        if (self.animator.animation != 18) {
                            self.animator.play(14, 1);
                        }
                    }
                    self.clearFlag(0);
                }
                if (event == 1) {
                    if (!self.enterAirState()) {
                        countdown -= MathUtil.frameMs;
                        if (self.animator.animation == 17 || self.animator.animation == 16 || self.animator.animation == 15) {
                            if (self.hasFlag(12) && (self.previousState != 15 && self.previousState != 16 || countdown <= 0)) {
                                self.requestAction(15);
                                return;
                            }
                            if (self.animator.animation != 15 && MathUtil.fromFixed(driftDistance) >= 150) {
                                self.animator.play(29, -1);
                                self.requestAction(10);
                                return;
                            }
                        }
                        if (self.animator.isFinished()) {
                            switch (self.animator.animation) {
                                case 5:
                                    // `facing + 1 & 1` toggles between 0 and 1, because `+` binds
                                    // tighter than `&`.
                                    self.facing = self.facing + 1 & 1;
                                    if (self.facing == 1) {
                                        self.animator.setMirror(2);
                                    } else {
                                        self.animator.setMirror(0);
                                    }
                                    self.animator.play(14, 1);
                                    self.clearFlag(7);
                                    break;
                                case 14:
                                    self.clearFlag(14);
                                    self.platform = -1;
                                    self.animator.play(15, 1);
                                    self.velocityX = self.facing == 0 ? dashSpeed : -dashSpeed;
                                    self.velocityY = runJumpVelocityY;
                                    // `lastAction` stores twice the launch velocity, so
                                    // `lastAction / 2` below is the launch velocity itself.
                                    self.lastAction = self.velocityY << 1;
                                    self.jumpTimer = -1;
                                    self.clearFlag(1);
                                    break;
                                case 15:
                                    self.animator.play(16, 1);
                                    break;
                                case 16:
                                case 17:
                                    if (driftDistance > 0) {
                                        Game.setFallEffect(1, 2);
                                    }
                                    // Animation 16 gives way to 17 once upward speed is less than
                                    // at launch. Both values are negative while rising.
                                    if (self.animator.animation == 16 && self.velocityY > self.lastAction / 2) {
                                        self.animator.play(17, 1);
                                    }
                                    if (self.hasFlag(1)) {
                                        if (Game.isOnSlope(self)) {
                                            self.requestAction(18);
                                            break;
                                        }
                                        if (self.facing == 0 && (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12))
                                                || self.facing == 1 && (MathUtil.isKeyDown(10) || MathUtil.isKeyDown(3))) {
                                            self.computeVelocity();
                                            self.requestAction(5);
                                            break;
                                        }
                                        actionKey = MathUtil.getHeldKey();
                                        if (!self.applyDirectionHint()) {
                                            self.requestAction(11);
                                            break;
                                        }
                                        // `applyDirectionHint` has already chosen the next action,
                                        // so the flag update after the switch is skipped.
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (self.animator.animation != 14 && self.animator.animation != 5) {
                            self.clearFlag(7);
                            self.setFlag(0);
                        }
                    }
                }
                return;
            }
            case 10: {
                Actor self = this;
                if (event == 0) {
                    self.clearFlag(1);
                    self.clearFlag(14);
                    self.setFlag(0);
                    self.platform = -1;
                    waitTimer = 0;
                    // Only a fall that continues from a jump (states 7 or 9) keeps its accumulated
                    // `driftDistance`.
                    if (self.previousState != 7 && self.previousState != 9) {
                        driftDistance = 0;
                    }
                    if (self.animator.animation == -1) {
                        self.animator.play(28, -1);
                    }
                    actionKey = -1;
                    if (self.previousState == 41) {
                        Game.setCameraMode(9, 0, 0, 2);
                    } else {
                        Game.setCameraMode(6, 0, 1, 2);
                    }
                }
                if (event == 1) {
                    // The death line is read in whole units from the first viewport; falling below
                    // it starts state 4.
                    int deathLine = Animator.viewTable[0][5];
                    if (MathUtil.fromFixed(self.posY) > deathLine) {
                        self.requestAction(4);
                        return;
                    }
                    if (!self.enterAirState()) {
                        if (self.hasFlag(12)) {
                            self.requestAction(15);
                            return;
                        }
                        // Steering against the current motion slows horizontal travel but clamps
                        // at zero, so it never reverses it.
                        if (self.velocityX != 0) {
                            if ((MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(9)) && self.facing == 1) {
                                self.velocityX += airAccelX * MathUtil.frameMs / 1000;
                                if (self.velocityX > 0) {
                                    self.velocityX = 0;
                                }
                            }
                            if ((MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(7)) && self.facing == 0) {
                                self.velocityX -= airAccelX * MathUtil.frameMs / 1000;
                                if (self.velocityX < 0) {
                                    self.velocityX = 0;
                                }
                            }
                        }
                        if (self.hasFlag(1) && (self.animator.animation == 28 || self.animator.animation == 29
                                || self.animator.animation == 50)) {
                            // `fromFixed(driftDistance) - 150 <= 120` accepts any fall up to 270
                            // whole units onto a slope, which goes to sliding (state 18).
                            if (MathUtil.fromFixed(driftDistance) - 150 <= 120 && Game.isOnSlope(self)) {
                                self.requestAction(18);
                                return;
                            }
                            // A fall of at most 150 whole units with a direction held toward
                            // facing lands straight into a walk.
                            if (MathUtil.fromFixed(driftDistance) <= 150
                                    && ((MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) && self.facing == 0
                                    || (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) && self.facing == 1)) {
                                self.speed = BASE_SPEED;
                                self.computeVelocity();
                                self.requestAction(5);
                                return;
                            }
                            self.requestAction(11);
                            return;
                        }
                        if (!Game.isFalling(self)) {
                            self.requestAction(11);
                        }
                        self.clearFlag(7);
                    }
                }
                return;
            }
            case 11: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(0, 0, 0, 1);
                    actionKey = -1;
                    if (self.previousState == 10) {
                        // From this point `driftDistance` holds whole units past the 150
                        // threshold, not a fixed-point value. For example, a fall of 300 units
                        // gives 150, which plays animation 52 and deals 1 damage.
                        driftDistance = MathUtil.fromFixed(driftDistance) - 150;
                        int damage = 0;
                        if (driftDistance <= 0) {
                            self.animator.play(50, 1);
                        } else if (driftDistance <= 120) {
                            self.animator.play(51, 1);
                        } else if (driftDistance <= 200) {
                            damage = 1;
                            self.animator.play(52, 1);
                            Game.shakeScreen(0, 5);
                        } else {
                            self.animator.play(53, 1);
                        }
                        // Landing on a slope cancels anything up to the damaging band (200 past
                        // the threshold) and plays the soft landing 50.
                        if (Game.isOnSlope(self) && driftDistance <= 200) {
                            self.animator.play(50, 1);
                            driftDistance = 0;
                        }
                        if (self.animator.animation != 53) {
                            if (damage > 0) {
                                // Damage that would bring `hitPoints` to zero or below is not
                                // applied. It plays the fatal animation 53 instead, unless the
                                // game is invincible.
                                if (self.hitPoints - damage <= 0) {
                                    if (!Game.invincible) {
                                        self.animator.play(53, 1);
                                    }
                                } else {
                                    self.takeDamage(damage);
                                }
                            }
                        } else if (Game.isOnSlope(self)) {
                            self.animator.play(50, 1);
                        }
                    } else if (!self.hasFlag(13)) {
                        self.animator.play(13, 1);
                    } else {
                        self.animator.play(50, 1);
                    }
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.lastAction = 0;
                    self.setFlag(7);
                    self.clearFlag(13);
                }
                if (event == 1) {
                    actionKey = MathUtil.getHeldKey();
                    // `applyDirectionHint` is not consulted while the fatal animation plays.
                    if (self.animator.animation != 53 && self.applyDirectionHint()) {
                        self.clearFlag(1);
                    } else if (self.animator.isFinished()) {
                        // When the fatal animation ends, `hitPoints` is forced to 0 and state 4 is
                        // requested.
                        if (self.animator.animation == 53) {
                            self.hitPoints = 0;
                            self.requestAction(4);
                            commitState(self);
                        } else if (!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10) && !MathUtil.isKeyDown(4)
                                && !MathUtil.isKeyDown(12)) {
                            self.clearFlag(7);
                            self.requestAction(0);
                        } else {
                            self.clearFlag(7);
                            if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                                self.facing = 1;
                                self.animator.setMirror(2);
                            } else {
                                self.facing = 0;
                                self.animator.setMirror(0);
                            }
                            self.computeVelocity();
                            self.requestAction(5);
                        }
                    }
                }
                if (event == 3) {
                    // `driftDistance` is now in whole units, so it has to be reset on leave or a
                    // later fixed-point read would misuse it.
                    driftDistance = 0;
                }
                return;
            }
            case 12: {
                Actor self = this;
                if (event == 0) {
                    self.releasedRope = -1;
                    if (self.previousState == 19) {
                        // Arriving from a rope or body (state 19) drops the actor 69 whole units
                        // (17664), the same amount state 19 adds when it releases a rope grab.
                        self.posY += 17664;
                        setBounds(self);
                    }
                    Game.setCameraMode(7, 0, 1, 1);
                    self.clearFlag(10);
                    self.clearFlag(11);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    // Animation 23 is the ladder entry. Returning from states 13 or 35, or from
                    // state 21 when the saved state was 12, resumes the idle climb animation 20.
                    if (self.previousState != 13 && self.previousState != 35 && (self.previousState != 21 || savedState != 12)) {
                        self.animator.play(23, 1);
                    } else {
                        self.animator.play(20, -1);
                    }
                    // When not already on the ladder, the actor is raised 16 whole units and
                    // `prevY` is synced so the step is not counted as motion.
                    if (!Game.onLadder(self)) {
                        self.posY -= 4096;
                        self.prevY = self.posY;
                        setBounds(self);
                    }
                    Game.centerOnLadder(self);
                    self.clearFlag(1);
                }
                if (event == 1) {
                    if (self.animator.animation == 23) {
                        self.velocityY = 0;
                        if (Game.onLadder(self)) {
                            self.velocityY = jumpDecel;
                        }
                    } else {
                        self.velocityY = 0;
                    }
                    if (self.animator.animation == 23 && self.animator.isFinished() && Game.onLadder(self)) {
                        self.animator.play(20, -1);
                        self.velocityY = 0;
                    }
                    if (self.animator.animation == 23 || !self.enterAirState()) {
                        // A buffered down key (2 or 14) sets flag 11 before entering state 13, so
                        // the climb starts at `climbVelocity`.
                        if (doubleTappedKey(2) != -1 || doubleTappedKey(14) != -1) {
                            self.setFlag(11);
                            self.requestAction(13);
                            return;
                        }
                        if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(14)
                                || self.facing == 1 && (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10))
                                || self.facing == 0 && (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12))
                                || MathUtil.isKeyDown(9) && self.facing == 0 || MathUtil.isKeyDown(7) && self.facing == 1) {
                            // Flag 10 with down held drops off the ladder 14 whole units (3584)
                            // away from facing and into state 10.
                            if (self.hasFlag(10) && (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14))) {
                                self.velocityY = 0;
                                self.animator.play(28, -1);
                                self.posX += (self.facing == 1 ? 1 : -1) * 3584;
                                self.prevX = self.posX;
                                self.clearFlag(9);
                                self.requestAction(10);
                                return;
                            }
                            self.requestAction(13);
                            return;
                        }
                        self.tryFlipDirection();
                    }
                }
                return;
            }
            case 13: {
                Actor self = this;
                if (event == 0) {
                    self.clearFlag(7);
                    Game.setCameraMode(7, 0, 1, 1);
                }
                if (event == 1) {
                    if (!self.tryFlipDirection() && !self.enterAirState()) {
                        if (self.hasFlag(10)) {
                            self.velocityY = 0;
                            self.clearFlag(11);
                        }
                        if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(9) && self.facing == 0
                                || MathUtil.isKeyDown(7) && self.facing == 1
                                || self.facing == 1 && (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10))
                                || self.facing == 0 && (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12))) {
                            self.clearFlag(11);
                            if (self.hasFlag(8)) {
                                self.clearFlag(8);
                                self.setFlag(7);
                                self.clearFlag(9);
                                self.requestAction(14);
                                return;
                            }
                            // Climbing up uses `climbUpVelocity` as the climb speed. Flag 8, when set,
                            // ends the climb at the top through state 14.
                            self.velocityY = climbUpVelocity;
                            self.animator.play(21, -1);
                        }
                        if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                            self.velocityY = gripVelocity;
                            if (self.hasFlag(11)) {
                                self.animator.play(20, -1);
                                self.velocityY = climbVelocity;
                            } else {
                                self.animator.play(22, -1);
                            }
                            if (self.hasFlag(10)) {
                                self.velocityY = 0;
                            }
                            // Reaching ground (flag 1) while climbing down turns around and steps
                            // 1 whole unit (256) away from the ladder before standing.
                            if (self.hasFlag(1)) {
                                self.facing = self.facing + 1 & 1;
                                if (self.facing == 1) {
                                    self.animator.setMirror(2);
                                    self.posX -= 256;
                                } else {
                                    self.animator.setMirror(0);
                                    self.posX += 256;
                                }
                                self.clearFlag(9);
                                self.requestAction(0);
                                return;
                            }
                            if (self.hasFlag(10)) {
                                self.velocityY = 0;
                                self.animator.play(28, -1);
                                self.posX += (self.facing == 1 ? 1 : -1) * 3584;
                                self.prevX = self.posX;
                                self.clearFlag(9);
                                self.requestAction(10);
                                return;
                            }
                        }
                        // No climb key is held, so the actor returns to the ladder idle state 12.
                        if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(14) && !MathUtil.isKeyDown(8)
                                && (!MathUtil.isKeyDown(9) && self.facing == 0 || !MathUtil.isKeyDown(7) && self.facing == 1)
                                && (self.facing != 1 || !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10))
                                && (self.facing != 0 || !MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12))) {
                            self.requestAction(12);
                        }
                    }
                }
                return;
            }
            case 14: {
                Actor self = this;
                if (event == 0) {
                    if (self.previousState != 35) {
                        Game.setCameraMode(0, 0, 1, 1);
                    }
                    self.animator.play(24, 1);
                    self.velocityY = 0;
                    self.velocityX = 0;
                    self.clearFlag(8);
                    self.setFlag(1);
                }
                if (event == 1) {
                    self.setFlag(1);
                    if (self.animator.isFinished()) {
                        switch (self.animator.animation) {
                            case 24:
                                // The climb-over moves 28 whole units (7168) forward and 69
                                // (17664) up at once, then syncs `prevX`/`prevY` so the jump is
                                // not treated as movement.
                                self.posX += (self.facing == 1 ? -1 : 1) * 7168;
                                self.posY -= 17664;
                                self.prevX = self.posX;
                                self.prevY = self.posY;
                                self.animator.play(25, 1);
                                break;
                            case 25:
                                self.requestAction(0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (event == 3) {
                    self.clearFlag(8);
                }
                return;
            }
            case 15: {
                Actor self = this;
                if (event == 0) {
                    self.releasedRope = -1;
                    self.showEdgeIcons();
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.animator.play(32, -1);
                    self.clearFlag(11);
                }
                if (event == 1) {
                    if (MathUtil.isKeyDown(9) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(15) || MathUtil.isKeyDown(13)
                            || MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(3)
                            || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)
                            || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                        if (doubleTappedKey(2) != -1 || doubleTappedKey(14) != -1) {
                            self.setFlag(11);
                        }
                        // Shift binds looser than addition, so this is `(boundsLeft + 34) << 8`. It
                        // allows a side jump within 34 whole units of the left edge, and `boundsLeft`
                        // is used here as the left bound.
                        if (self.posX <= boundsLeft + 14 + 20 << 8 && MathUtil.isKeyPressed(7)) {
                            self.velocityX = -1;
                            actionKey = 7;
                            self.requestAction(7);
                            return;
                        }
                        // Likewise `(boundsRight - 34) << 8`, which gives the right-edge zone for
                        // a side jump.
                        if (self.posX >= boundsRight - 14 - 20 << 8 && MathUtil.isKeyPressed(9)) {
                            self.velocityX = 1;
                            actionKey = 9;
                            self.requestAction(7);
                            return;
                        }
                        actionKey = MathUtil.getHeldKey();
                        self.requestAction(16);
                        return;
                    }
                    if (!self.hasFlag(12) || self.hasFlag(1)) {
                        self.requestAction(0);
                    }
                }
                return;
            }
            case 16: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(34, -1);
                    self.showEdgeIcons();
                }
                if (event == 1) {
                    self.showEdgeIcons();
                    self.velocityX = 0;
                    self.velocityY = 0;
                    if (MathUtil.isKeyDown(9)) {
                        // Keys 9, 7, 15 and 13 set both axes as diagonals; the separate horizontal
                        // and vertical checks after them can override each axis.
                        self.velocityX = 1;
                        self.velocityY = -1;
                    } else if (MathUtil.isKeyDown(7)) {
                        self.velocityX = -1;
                        self.velocityY = -1;
                    } else if (MathUtil.isKeyDown(15)) {
                        self.velocityX = 1;
                        self.velocityY = 1;
                    } else if (MathUtil.isKeyDown(13)) {
                        self.velocityX = -1;
                        self.velocityY = 1;
                    }
                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                        if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) {
                            self.velocityX = -1;
                        }
                    } else {
                        self.velocityX = 1;
                    }
                    if (!MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(8)) {
                        if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                            self.velocityY = 1;
                        }
                    } else {
                        self.velocityY = -1;
                    }
                    if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(14)) {
                        self.clearFlag(11);
                    }
                    if (self.hasFlag(11)) {
                        // Flag 11 (down buffered) sets `velocityY` to 4 rather than a unit sign,
                        // so the multiply below moves downward four times faster.
                        self.velocityY = 4;
                    }
                    if (self.velocityX == 0 && self.velocityY == 0) {
                        self.requestAction(15);
                        return;
                    }
                    if (self.posX <= boundsLeft + 14 + 20 << 8 && MathUtil.isKeyPressed(7)) {
                        self.velocityX = -1;
                        actionKey = 7;
                        self.requestAction(7);
                        return;
                    }
                    if (self.posX >= boundsRight - 14 - 20 << 8 && MathUtil.isKeyPressed(9)) {
                        self.velocityX = 1;
                        actionKey = 9;
                        self.requestAction(7);
                        return;
                    }
                    // The unit direction is zeroed at 14 whole units from either side bound, and
                    // at 69 below the top (`boundsTop`).
                    if (self.posX <= boundsLeft + 14 << 8 && self.velocityX == -1) {
                        self.velocityX = 0;
                    }
                    if (self.posX >= boundsRight - 14 << 8 && self.velocityX == 1) {
                        self.velocityX = 0;
                    }
                    if (self.posY <= boundsTop + 69 << 8 && self.velocityY == -1) {
                        self.velocityY = 0;
                    }
                    // Diagonal movement uses `accelX`/`accelY` and straight movement uses
                    // `frictionX`/`brakeRate` as the speed per axis, turning the unit direction
                    // into a fixed-point velocity.
                    if (self.velocityX != 0 && self.velocityY != 0) {
                        self.velocityY *= accelY;
                        self.velocityX *= accelX;
                    } else {
                        self.velocityY *= brakeRate;
                        self.velocityX *= frictionX;
                    }
                    if (self.hasFlag(11)) {
                        self.animator.play(33, 1);
                    }
                    if (!self.hasFlag(12) || self.hasFlag(1)) {
                        self.requestAction(0);
                    }
                }
                return;
            }
            case 17: {
                Actor self = this;
                if (event == 0) {
                    if (self.animator.animation != 43 && self.animator.animation != 42) {
                        self.animator.play(43, 1);
                        if (self.previousState == 22) {
                            // Arriving from state 22 jumps the crouch-down animation to its last
                            // frame, skipping the transition.
                            self.animator.setFrame(self.animator.frameCount() - 1);
                        }
                    }
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.clearFlag(7);
                    self.setFlag(1);
                    walkTime = 0;
                }
                if (event == 1) {
                    if (!Game.cameraFixed) {
                        if (self.facing == 0) {
                            Game.setCameraMode(6, 0, 7, 5);
                        } else {
                            Game.setCameraMode(0, 0, 8, 5);
                        }
                    }
                    if (self.animator.animation == 42 && self.animator.isFinished()) {
                        self.animator.play(43, 1);
                    }
                    int hatchX;
                    if ((hatchX = Game.findHatch(self)) != -1) {
                        if (self.facing == 1) {
                            hatchX -= 16;
                        } else {
                            hatchX += 16;
                        }
                        // Snaps to the next 16-unit row below the feet: y = 37 gives (37 + 16) /
                        // 16 = 3, then 3 << 4 = 48.
                        int hatchY = (MathUtil.fromFixed(self.posY) + 16) / 16 << 4;
                        self.prevX = self.posX = hatchX << 8;
                        self.prevY = self.posY = hatchY << 8;
                        self.requestAction(35);
                        return;
                    }
                    if (Game.isFalling(self)) {
                        self.animator.play(28, -1);
                        self.clearFlag(1);
                        self.requestAction(10);
                        return;
                    }
                    // A solid tile one row (16 units) above `boundTop` keeps the actor crouched even
                    // after down is released.
                    if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(14)
                            && Game.tiles[Game.tileIndex(self.boundLeft + self.boundRight >> 1, self.boundTop - 16)] != Game.SOLID) {
                        self.requestAction(0);
                        return;
                    }
                    if (MathUtil.isKeyDown(13) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(3)) {
                        self.facing = 1;
                        self.animator.setMirror(2);
                        self.requestAction(22);
                        return;
                    }
                    if (MathUtil.isKeyDown(15) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(4)) {
                        self.facing = 0;
                        self.animator.setMirror(0);
                        self.requestAction(22);
                    }
                }
                return;
            }
            case 18: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(5, 0, 2, 2);
                    self.clearFlag(7);
                    self.setFlag(1);
                    self.speed = BASE_SPEED;
                    // `waitTimer` starts at 1000 unless a slide continues from state 7 with more
                    // than that already built up.
                    if (waitTimer < 1000 || self.previousState != 7) {
                        waitTimer = 1000;
                    }
                    self.facing = Game.slopeFacesLeft(self) ? 1 : 0;
                    self.updateSpriteFacing();
                    self.computeVelocity();
                    self.animator.play(44, -1);
                }
                if (event == 1) {
                    if (Game.isFalling(self)) {
                        self.animator.play(28, -1);
                        self.clearFlag(1);
                        self.requestAction(10);
                    } else if (!Game.isOnSlope(self)) {
                        self.requestAction(0);
                    } else {
                        actionKey = MathUtil.getHeldKey();
                        if (!MathUtil.isKeyPressed(1) && !MathUtil.isKeyPressed(8)
                                && (!MathUtil.isKeyPressed(9) || self.facing != 0)
                                && (!MathUtil.isKeyPressed(7) || self.facing != 1)) {
                            // Speed builds at `narrowLimit` per second up to `maxSprint`.
                            // `waitTimer` keeps counting, held between 1000 and `soundDelay`.
                            self.speed += narrowLimit * MathUtil.frameMs / 1000;
                            if (self.speed > maxSprint) {
                                self.speed = maxSprint;
                            }
                            waitTimer = Game.clamp(waitTimer += MathUtil.frameMs, 1000, soundDelay);
                            if (!MathUtil.isKeyDown(14) && !MathUtil.isKeyDown(2)) {
                                self.animator.play(44, -1);
                            } else {
                                self.animator.play(45, -1);
                            }
                        } else {
                            self.clearFlag(9);
                            self.requestAction(7);
                        }
                    }
                }
                if (event == 3 && self.phase != 0) {
                    self.clearFlag(1);
                }
                return;
            }
            case 19: {
                Actor self = this;
                if (event == 0) {
                    Game.scriptedEvent = -1;
                    lastSwingAngle = -1;
                    // `heldNode` indexes `Game.chainNodes`; offsets 4 and 5 hold the position, 8
                    // and 9 the velocity. The value at the index is the body's entry in
                    // `Game.levelObjects`.
                    int body = Game.chainNodes[self.heldNode];
                    short objectKind;
                    if ((objectKind = Game.levelObjects[body + 3]) == 13) {
                        Game.setCameraMode(9, 0, 2, 1);
                    } else {
                        Game.setCameraMode(3, 0, 1, 1);
                    }
                    self.setFlag(7);
                    self.clearFlag(1);
                    self.animator.play(37, 1);
                    short shape = Game.levelObjects[body];
                    short shapeX = Game.shapeOffsets[shape];
                    int gripX = shapeX << 8;
                    int gripY = Game.shapeOffsets[shape + 1] << 8;
                    // The actor's horizontal velocity is clamped to plus or minus `SIDE_STEP`
                    // before it is passed to the body, together with half the vertical velocity.
                    if (SIDE_STEP < self.velocityX) {
                        self.velocityX = SIDE_STEP;
                    }
                    if (-SIDE_STEP > self.velocityX) {
                        self.velocityX = -SIDE_STEP;
                    }
                    Game.chainNodes[self.heldNode + 8] += self.velocityX;
                    Game.chainNodes[self.heldNode + 9] += self.velocityY >> 1;
                    self.velocityX = 0;
                    self.velocityY = 0;
                    lastSide = self.facing;
                    self.posX = Game.chainNodes[self.heldNode + 4] + gripX;
                    self.posY = Game.chainNodes[self.heldNode + 5] + gripY;
                    if (objectKind == 0 || objectKind == 4) {
                        self.setFlag(23);
                    }
                    // The kick only applies when grabbing from a jump or fall through state 20
                    // with a rope anchor. Its direction depends on the hand's angle around the
                    // pivot, and angles outside the allowed window skip the rest of entry,
                    // including the kind 13 setup.
                    if (self.previousState == 20 && (savedState == 7 || savedState == 9 || savedState == 10) && grabIndex != -1) {
                        int push = kickBoost;
                        short pivotX = Game.anchorData[grabIndex + 3];
                        short pivotY = Game.anchorData[grabIndex + 4];
                        int angle = MathUtil.fromFixed(Game.atan2(MathUtil.fromFixed(self.posX) - pivotX,
                                MathUtil.fromFixed(self.posY) - pivotY));
                        if (lastSide == 1) {
                            if (angle < 32 || angle > 128) {
                                return;
                            }
                            push = -push;
                        } else if (angle > 96) {
                            return;
                        }
                        Game.chainNodes[self.heldNode + 8] += push;
                        self.updateMovement();
                    }
                    // For kind 13, facing comes from the x order of the start and end bodies, and
                    // `fallDist` is clamped into the `scaleMin`..`MAX_RAMP` range.
                    if (objectKind == 13) {
                        short endBody = Game.levelObjects[body + 11];
                        short startBody = Game.levelObjects[body + 10];
                        if (Game.chainNodes[startBody + 4] < Game.chainNodes[endBody + 4]) {
                            self.facing = 0;
                        } else {
                            self.facing = 1;
                        }
                        self.updateSpriteFacing();
                        self.fallDist = Game.clamp(self.velocityX, scaleMin, MAX_RAMP);
                    }
                }
                if (event == 1) {
                    self.updateMovement();
                }
                // With no anchor or no body there is nothing to draw.
                if (event == 2 && (grabIndex == -1 || self.heldNode == -1)) {
                    return;
                }
                if (event == 3) {
                    self.clearFlag(23);
                    // A rope grab always ends here: the rope body is released, the handle cleared
                    // and the actor dropped 69 whole units.
                    if (grabIndex != -1) {
                        grabIndex = -1;
                        Game.releaseBody(Game.chainNodes[self.heldNode]);
                        self.heldNode = -1;
                        self.posY += 17664;
                        return;
                    }
                    if (self.phase != 0 || self.isSpecialKind()) {
                        Game.detachBody(self.heldNode);
                        if (self.phase != 7 && self.phase != 10 && self.phase != 12 && (self.phase != 0 || !self.isSpecialKind())) {
                            self.heldNode = -1;
                        } else {
                            // Leaving for states 7, 10 or 12 remembers the body in `releasedRope`; those
                            // states except 12 reset it to -1 on entry.
                            self.releasedRope = Game.chainNodes[self.heldNode];
                            self.heldNode = -1;
                            if (self.phase != 0 || !self.isSpecialKind()) {
                                self.posY += 17664;
                                self.prevY += 17664;
                                return;
                            }
                        }
                    }
                }
                return;
            }
            case 20: {
                Actor self = this;
                if (event == 0) {
                    self.progress = 0;
                    if (self.previousState != 5) {
                        self.speed = 0;
                    }
                    // An anchor found while leaving a ladder (states 12 or 13) is dropped when it
                    // is 240 units or more away.
                    if ((grabIndex = Game.findAnchor(MathUtil.fromFixed(self.posX), MathUtil.fromFixed(self.posY))) != -1
                            && (self.previousState == 12 || self.previousState == 13)
                            && Game.distance(Game.anchorData[grabIndex + 3] - MathUtil.fromFixed(self.posX),
                                    Game.anchorData[grabIndex + 4] - MathUtil.fromFixed(self.posY)) >= 240) {
                        grabIndex = -1;
                    }
                    if (grabIndex != -1) {
                        if (Game.anchorData[grabIndex + 3] < MathUtil.fromFixed(self.posX)) {
                            self.facing = 1;
                            self.animator.setMirror(2);
                        } else if (Game.anchorData[grabIndex + 3] > MathUtil.fromFixed(self.posX)) {
                            self.facing = 0;
                            self.animator.setMirror(0);
                        }
                    }
                    // The current animation and frame are saved so that state 21 can restore them
                    // when the hand returns.
                    savedAnim = self.animator.animation;
                    savedFrame = self.animator.frame;
                    int swingAnim = 66;
                    if (self.previousState != 7 && self.previousState != 9 && self.previousState != 10) {
                        if (savedState == 12) {
                            swingAnim = 68;
                        }
                        self.setFlag(1);
                    } else {
                        swingAnim = 70;
                    }
                    self.animator.play(swingAnim, 1);
                }
                if (event == 1) {
                    if (driftDistance > 0) {
                        Game.setFallEffect(1, 2);
                    }
                    if (savedState != 12) {
                        // The reach animation switches between the ground variant (66) and the air
                        // variant (70) as the actor starts or stops falling. `savedState` is
                        // rewritten so the return goes to the matching state.
                        boolean falling = Game.isFalling(self);
                        if (self.animator.animation != 70 && falling) {
                            self.clearFlag(1);
                            self.clearFlag(7);
                            self.setFlag(0);
                            self.animator.play(70, 1);
                            // The new animation is advanced by one frame time so that it starts in
                            // step with the old one.
                            self.animator.advance(MathUtil.frameMs);
                            savedState = 10;
                            savedAnim = 28;
                            savedFrame = 0;
                        } else if (self.animator.animation == 70 && !falling) {
                            self.setFlag(1);
                            self.clearFlag(0);
                            self.animator.play(66, 1);
                            self.animator.advance(MathUtil.frameMs);
                            savedState = 0;
                        }
                    }
                    int[] hand;
                    if ((hand = Game.markerPoints(self.animator, MathUtil.fromFixed(self.posX), MathUtil.fromFixed(self.posY))) != null) {
                        int handX = hand[0];
                        int handY = hand[1];
                        int goalX;
                        int goalY;
                        int swingSpeed;
                        if (grabIndex == -1) {
                            if (self.facing == 1 && savedState != 12 || self.facing == 0 && savedState == 12) {
                                // With no anchor, the hand reaches 180 units along a fixed angle
                                // of 32 upward, mirrored by facing (and flipped again when coming
                                // from a ladder).
                                goalX = handX - MathUtil.fromFixed(MathUtil.cos(32) * 180);
                                goalY = handY - MathUtil.fromFixed(MathUtil.cos(MathUtil.rightAngle - 32) * 180);
                            } else {
                                goalX = handX + MathUtil.fromFixed(MathUtil.cos(32) * 180);
                                goalY = handY - MathUtil.fromFixed(MathUtil.cos(MathUtil.rightAngle - 32) * 180);
                            }
                            swingSpeed = cellSpanMin;
                        } else {
                            goalX = Game.anchorData[grabIndex + 3];
                            goalY = Game.anchorData[grabIndex + 4];
                            swingSpeed = cellSpan;
                        }
                        int reach = Game.distance(goalX - handX, goalY - handY);
                        int step = swingSpeed * MathUtil.frameMs / 1000;
                        // `progress` is a fraction where `256 << 8` is the full reach.
                        // `fromFixed(progress)` gives the 0..256 scale that `scaleVector` uses.
                        self.progress = self.progress + (step << 8) / reach;
                        if (self.progress < 256 << 8) {
                            Game.scaleVector(goalX - handX, goalY - handY, MathUtil.fromFixed(self.progress));
                            self.targetX = handX + Game.vectorX;
                            self.targetY = handY + Game.vectorY;
                            self.moving = true;
                        } else {
                            self.progress = 256 << 8;
                            lastOffsetX = handX - goalX;
                            lastOffsetY = handY - goalY;
                            self.targetX = goalX;
                            self.targetY = goalY;
                            self.moving = true;
                            if (grabIndex == -1) {
                                if (self.animator.isFinished()) {
                                    self.requestAction(21);
                                    self.applyPendingState();
                                    runEntryHook(self);
                                }
                            } else {
                                self.clearFlag(7);
                                self.clearFlag(1);
                                self.clearFlag(9);
                                self.clearFlag(11);
                                // The rope is only created after the animation ends and only when
                                // the reach is at least the anchor's minimum length stored at
                                // offset 5. Its links are a sixth of the reach.
                                if (self.animator.isFinished() && reach >= Game.anchorData[grabIndex + 5]) {
                                    int rope = Game.createRope(4, goalX, goalY, 7, reach / 6);
                                    short shape = Game.levelObjects[rope];
                                    short shapeX = Game.shapeOffsets[shape];
                                    short shapeY = Game.shapeOffsets[shape + 1];
                                    int link = Game.levelObjects[rope + 10];
                                    short lastLink = Game.levelObjects[rope + 11];
                                    int scale = 0;
                                    int dx = handX - goalX;
                                    int dy = handY - goalY;
                                    // lay the rope links out along the line from the anchor to the hand
                                    for (; link != lastLink; link = Game.chainNodes[link + 2]) {
                                        Game.scaleVector(dx, dy, scale);
                                        // Each link is placed a further 36/256 of the way from the
                                        // anchor to the hand; the final link is then pinned to the
                                        // hand itself.
                                        scale += 36;
                                        int linkX = goalX + Game.vectorX - shapeX;
                                        int fixedX = linkX << 8;
                                        int linkY = goalY + Game.vectorY - shapeY;
                                        int fixedY = linkY << 8;
                                        // Current position (offsets 4 and 5) and previous position
                                        // (6 and 7) are set to the same value so the links start
                                        // at rest.
                                        Game.chainNodes[link + 6] = fixedX;
                                        Game.chainNodes[link + 7] = fixedY;
                                        Game.chainNodes[link + 4] = fixedX;
                                        Game.chainNodes[link + 5] = fixedY;
                                    }
                                    int endX = handX - shapeX << 8;
                                    int endY = handY - shapeY << 8;
                                    Game.chainNodes[link + 6] = endX;
                                    Game.chainNodes[link + 7] = endY;
                                    Game.chainNodes[link + 4] = endX;
                                    Game.chainNodes[link + 5] = endY;
                                    self.heldNode = Game.attachBody(rope, lastLink, Game.chainNodes[lastLink + 4],
                                            Game.chainNodes[lastLink + 5], 2);
                                    self.requestAction(19);
                                    self.applyPendingState();
                                    runEntryHook(self);
                                }
                            }
                        }
                    }
                }
                if (event == 2) {
                    self.drawPath();
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                    // `moving` stays set when going into the return state 21, so the hand path
                    // keeps being drawn.
                    if (self.phase != 21) {
                        self.moving = false;
                    }
                }
                return;
            }
            case 21: {
                Actor self = this;
                if (event == 1) {
                    if (driftDistance > 0) {
                        Game.setFallEffect(1, 2);
                    }
                    if (savedState != 12) {
                        boolean falling = Game.isFalling(self);
                        // A fall during the return switches to the air variant, except when the
                        // saved state is a jump (7).
                        if (self.animator.animation != 71 && falling && savedState != 7) {
                            self.clearFlag(1);
                            self.clearFlag(7);
                            self.setFlag(0);
                            self.animator.play(71, 1);
                            self.animator.advance(MathUtil.frameMs);
                            savedState = 10;
                            savedAnim = 28;
                            savedFrame = 0;
                        } else if (self.animator.animation == 71 && !falling) {
                            self.setFlag(1);
                            self.clearFlag(0);
                            self.animator.play(67, 1);
                            self.animator.advance(MathUtil.frameMs);
                            savedState = 0;
                        }
                    }
                    if (self.animator.animation != 67 && self.animator.animation != 71 && self.animator.animation != 69) {
                        int returnAnim = 67;
                        if (savedState != 7 && savedState != 9 && savedState != 10) {
                            if (savedState == 12 || savedState == 13) {
                                returnAnim = 69;
                            }
                        } else {
                            returnAnim = 71;
                        }
                        self.animator.play(returnAnim, 1);
                    }
                    int reach = Game.distance(lastOffsetX, lastOffsetY);
                    // Retracts at `cellSpanMax` per second relative to the last reach. Once
                    // `progress` drops below 1, the saved state is restored.
                    self.progress -= (cellSpanMax * MathUtil.frameMs / 1000 << 8) / reach;
                    if (self.progress < 1) {
                        // A rope-less grab started in the air puts back the exact animation and
                        // frame that were interrupted.
                        if (grabIndex == -1 && (savedState == 7 || savedState == 9 || savedState == 10)) {
                            self.animator.play(savedAnim, 1);
                            self.animator.setFrame(savedFrame);
                        }
                        grabIndex = -1;
                        // When a rope grab has already requested state 19, that request is not
                        // overwritten.
                        if (self.previousState != 19) {
                            self.requestAction(savedState);
                            self.applyPendingState();
                            runEntryHook(self);
                        }
                    } else {
                        Game.scaleVector(lastOffsetX, lastOffsetY, MathUtil.fromFixed(self.progress));
                        int[] hand;
                        if ((hand = Game.markerPoints(self.animator, MathUtil.fromFixed(self.posX), MathUtil.fromFixed(self.posY))) != null) {
                            self.targetX = hand[0] - Game.vectorX;
                            self.targetY = hand[1] - Game.vectorY;
                            self.moving = true;
                        }
                    }
                }
                if (event == 2) {
                    self.drawPath();
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                    self.moving = false;
                    grabIndex = -1;
                }
                return;
            }
            case 22: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(0, 0, 2, 1);
                    self.animator.play(49, 1);
                    self.updateSpriteFacing();
                    self.computeVelocity();
                }
                if (event == 1) {
                    // `maxFall` is used as this state's speed every update.
                    self.speed = maxFall;
                    if (Game.isFalling(self)) {
                        self.animator.play(28, -1);
                        self.clearFlag(1);
                        self.requestAction(10);
                        return;
                    }
                    // A solid tile above either side bound keeps the actor low even with no down
                    // key held.
                    if (MathUtil.isKeyDown(14) || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(13) || MathUtil.isKeyDown(15)
                            || Game.tiles[Game.tileIndex(self.boundLeft, self.boundTop - 16)] == Game.SOLID
                            || Game.tiles[Game.tileIndex(self.boundRight, self.boundTop - 16)] == Game.SOLID) {
                        if (!MathUtil.isKeyDown(10) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(13)
                                && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(15)) {
                            if (MathUtil.isKeyDown(14)) {
                                actionKey = 14;
                            } else if (MathUtil.isKeyDown(2)) {
                                actionKey = 2;
                            }
                            self.requestAction(17);
                            return;
                        }
                        if (!MathUtil.isKeyDown(10) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(13)) {
                            if (MathUtil.isKeyDown(12) || MathUtil.isKeyDown(4) || MathUtil.isKeyDown(15)) {
                                self.facing = 0;
                                self.animator.setMirror(0);
                                // `fallDist` and `brakeFlag` are the step values for this state;
                                // moving left negates both.
                                self.velocityX = self.fallDist;
                                self.velocityY = self.brakeFlag;
                            }
                        } else {
                            self.facing = 1;
                            self.animator.setMirror(2);
                            self.velocityX = -self.fallDist;
                            self.velocityY = -self.brakeFlag;
                        }
                        self.animator.play(49, 1);
                        return;
                    }
                    self.requestAction(0);
                }
                return;
            }
            case 23: {
                Actor self = this;
                if (event == 0) {
                    mode = 4;
                    self.animator.play(58, 1);
                    self.stopMove();
                }
                if (event == 1) {
                    if (self.animator.frame + 1 < self.animator.frameCount()) {
                        measureAttackBoxAt(self, self.animator.frame + 1, self.animator.animation);
                        // `measureAttackBoxAt` fills `bounds` for the next frame, and a positive value
                        // at index 2 or 3 makes the attack lunge forward at `chargeRate`.
                        if (bounds[2] > 0 || bounds[3] > 0) {
                            Game.setCameraMode(0, 0, 2, 1);
                            self.speed = chargeRate;
                            self.velocityX = 1;
                        }
                    } else {
                        Game.setCameraMode(0, 0, 0, 1);
                        self.speed = 0;
                    }
                    if (Game.isMovementLocked()) {
                        self.speed = 0;
                        self.velocityX = 0;
                    }
                    if (self.animator.isFinished()) {
                        self.requestAction(0);
                    }
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                    self.velocityX = 1;
                }
                return;
            }
            case 24: {
                Actor self = this;
                if (event == 0) {
                    mode = 2;
                    self.animator.play(55, 1);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.setFlag(1);
                }
                if (event == 1) {
                    int nearest = self.findNearestTarget();
                    int aimX;
                    // No target, or auto-aim and none valid: the shot aims halfway from the actor
                    // toward the edge of the screen it faces. Otherwise it aims at the centre of
                    // `current`'s bounds, turning the actor to face it.
                    if (current == null || Game.autoAim && (nearest == 0 || current.kind == 26 && current.blocked)) {
                        if (self.facing == 0) {
                            aimX = self.posX + ((Animator.viewTable[0][12] + MathUtil.screenWidth << 8) - self.posX) / 2;
                        } else {
                            aimX = self.posX - (self.posX - (Animator.viewTable[0][12] << 8)) / 2;
                        }
                    } else {
                        aimX = current.boundLeft + (current.boundRight - current.boundLeft) / 2 << 8;
                        if (aimX > self.posX && self.facing == 1) {
                            self.toggleFacing();
                        } else if (aimX < self.posX && self.facing == 0) {
                            self.toggleFacing();
                        }
                    }
                    if (current != null && current.kind == 26) {
                        focusX = current.posX;
                        int midY = (current.boundTop + current.boundBottom) / 2;
                        focusY = midY << 8;
                    }
                    // The projectile is spawned only on frame 0, at the sprite hotspot, 20 whole
                    // units (5120) above the midpoint of `boundBottom` and `boundTop`.
                    if (self.animator.frame == 0) {
                        int frameIdx = self.sprite.getTileFrame(self.animator.animation, self.animator.frame);
                        int[] hotspot;
                        if ((hotspot = self.sprite.getAnchorPoints(frameIdx)) != null) {
                            int startPosX = self.posX;
                            int offset = hotspot[0] + self.sprite.getTileOffsetX(self.animator.animation, self.animator.frame);
                            int muzzleX = startPosX + (offset << 8);
                            int muzzleY = (self.boundBottom + self.boundTop >> 1 << 8) - 5120;
                            int angle = MathUtil.fromFixed(Game.atan2(aimX - muzzleX, 0));
                            Game.spawnShot(self.sprite, 1, 101, muzzleX, muzzleY, speedTable[2] * MathUtil.cos(angle),
                                    speedTable[2] * MathUtil.cos(MathUtil.rightAngle - angle), lookupDamage(mode, 0));
                        }
                    }
                    if (self.animator.isFinished()) {
                        self.requestAction(0);
                    }
                }
                return;
            }
            case 30: {
                Actor self = this;
                if (event == 0) {
                    comboStep = 0;
                    Game.setCameraMode(0, 0, 2, 1);
                    self.stopMove();
                    // `comboSequence` holds up to three animations, and -1 ends the combo early.
                    self.animator.play(comboSequence[comboStep], 1);
                    comboQueued = false;
                    self.setFlag(1);
                }
                if (event == 1) {
                    if (self.animator.animation == 0 + mode || self.animator.animation == 116) {
                        self.animator.play(comboSequence[comboStep], 1);
                    }
                    if (comboStep == 0) {
                        if (self.animator.frame + 1 < self.animator.frameCount()) {
                            measureAttackBoxAt(self, self.animator.frame + 1, self.animator.animation);
                            if (bounds[2] > 0 || bounds[3] > 0) {
                                self.speed = chargeRate;
                                self.velocityX = 1;
                                if (self.hasFlag(14) || Game.scriptedEvent != -1) {
                                    self.velocityX = 0;
                                }
                                Game.setCameraMode(0, 0, 2, 1);
                            }
                        } else {
                            Game.setCameraMode(0, 0, 0, 1);
                            self.speed = 0;
                        }
                    }
                    if (Game.isMovementLocked()) {
                        self.speed = 0;
                        self.velocityX = 0;
                    }
                    // A press of 11 or 5 in the second half of the current animation queues the
                    // next combo step. Without one, the combo ends when the animation finishes.
                    if (self.animator.frame >= self.animator.frameCount() / 2
                            && (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5))) {
                        comboQueued = true;
                    }
                    if (self.animator.isFinished()) {
                        if (comboQueued) {
                            self.speed = 0;
                            if (++comboStep >= 3) {
                                self.requestAction(0);
                            } else {
                                byte next;
                                if ((next = comboSequence[comboStep]) != -1) {
                                    self.animator.play(next, 1);
                                } else {
                                    self.requestAction(0);
                                }
                                comboQueued = false;
                            }
                        } else {
                            self.requestAction(0);
                            comboQueued = false;
                        }
                    }
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                    self.velocityX = 1;
                    comboStep = 0;
                }
                return;
            }
            case 33: {
                Actor self = this;
                if (event == 0) {
                    self.stopMove();
                    self.animator.play(61 + mode, 1);
                }
                if (event == 1) {
                    if (self.animator.isFinished()) {
                        self.toggleFacing();
                        self.requestAction(0);
                    }
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 34: {
                Actor self = this;
                if (event == 0) {
                    Game.respawnCount++;
                    // Respawn places the actor at the saved point (`respawnX`, `respawnY`) with
                    // the saved facing. Setting `prev*` to the same point keeps the teleport from
                    // counting as movement.
                    self.posX = self.prevX = respawnX;
                    self.posY = self.prevY = respawnY;
                    self.facing = respawnFacing;
                    if (self.facing == 0) {
                        self.animator.setMirror(0);
                    } else {
                        self.animator.setMirror(2);
                    }
                    setBounds(self);
                    Game.setCameraMode(0, 0, 1, 1);
                    Game.transitionActive = false;
                    Game.scriptedEvent = -1;
                    self.stopMove();
                    driftDistance = 0;
                    cooldown = 0;
                    self.clearFlag(8);
                    self.clearFlag(9);
                    self.clearFlag(10);
                    self.clearFlag(11);
                    self.clearFlag(12);
                    self.clearFlag(13);
                    setWeaponMode();
                    self.animator.play(0 + mode, -1);
                    Game.onRespawn();
                }
                if (event == 1) {
                    self.requestAction(0);
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 35: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(0, 0, 0, 0);
                    self.animator.play(26, 1);
                    self.clearFlag(0);
                    self.clearFlag(1);
                    self.stopMove();
                    // `params[0]` is a millisecond countdown; when it runs out the camera goes
                    // back to its normal mode.
                    self.params[0] = 800;
                    if (self.facing == 1) {
                        self.posX += 4096;
                        Game.centerOnLadder(self);
                    } else {
                        self.posX -= 4096;
                        Game.centerOnLadder(self);
                    }
                    self.prevX = self.posX;
                }
                if (event == 1) {
                    if (self.animator.animation == 26) {
                        if (self.animator.isFinished()) {
                            self.toggleFacing();
                            self.animator.play(27, -1);
                            // After the turn animation the actor is moved 69 whole units down onto
                            // the ladder. If a ladder is below, it switches to climbing.
                            self.posY += 17664;
                            self.prevY = self.posY;
                            setBounds(self);
                            if (Game.isLadderBelow(self)) {
                                self.requestAction(12);
                            }
                        }
                    } else if (self.animator.animation == 27) {
                        if (!MathUtil.isKeyPressed(1) && !MathUtil.isKeyPressed(8)) {
                            if (!MathUtil.isKeyPressed(2) && !MathUtil.isKeyPressed(14)) {
                                self.tryFlipDirection();
                            } else {
                                self.velocityY = 0;
                                self.animator.play(28, -1);
                                self.posX += (self.facing == 1 ? 1 : -1) * 3584;
                                self.prevX = self.posX;
                                self.clearFlag(9);
                                self.requestAction(10);
                            }
                        } else {
                            self.clearFlag(8);
                            self.setFlag(7);
                            self.clearFlag(9);
                            self.requestAction(14);
                        }
                    }
                    self.params[0] -= MathUtil.frameMs;
                    if (self.params[0] < 0) {
                        self.params[0] = 0;
                        Game.setCameraMode(0, 0, 0, 1);
                    }
                }
                if (event == 3) {
                    self.setFlag(0);
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 36: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(0, 0, 4, 1);
                    self.stopMove();
                    self.animator.play(46, -1);
                    if (self.hasFlag(17)) {
                        self.facing = 0;
                        self.animator.setMirror(0);
                    } else if (self.hasFlag(16)) {
                        self.facing = 1;
                        self.animator.setMirror(2);
                    }
                    // Facing is flipped for the push-back and flipped again on leave, so the actor
                    // ends up facing the way flags 16 or 17 set.
                    self.facing ^= 1;
                    self.startMove(RECOIL_SPEED);
                    self.setFlag(1);
                    self.clearFlag(7);
                    self.clearFlag(16);
                    self.clearFlag(17);
                }
                if (event == 1) {
                    if (Game.isFalling(self)) {
                        self.clearFlag(1);
                    }
                    self.speed -= coastDecel * MathUtil.frameMs / 1000;
                    if (self.speed < 0) {
                        self.speed = 0;
                        self.requestAction(0);
                    }
                }
                if (event == 3) {
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.speed = BASE_SPEED;
                    self.facing ^= 1;
                }
                return;
            }
            case 41: {
                Actor self = this;
                if (event == 0) {
                    self.animator.setMirror(0);
                    // The hang animation depends on which side is open: free on the right, then
                    // free on the left, otherwise the centred one.
                    if (!Game.isSolidAt(self.boundRight + 1, self.boundBottom)) {
                        self.animator.play(74, -1);
                        Game.setCameraMode(9, 0, 7, 5);
                    } else if (!Game.isSolidAt(self.boundLeft - 1, self.boundBottom)) {
                        self.animator.play(75, -1);
                        Game.setCameraMode(9, 0, 8, 5);
                    } else {
                        Game.setCameraMode(9, 0, 0, 5);
                        self.animator.play(72, -1);
                    }
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.clearFlag(0);
                    self.clearFlag(1);
                    self.clearFlag(4);
                }
                hang: {
                    if (event == 1) {
                        if (!MathUtil.isKeyPressed(2) && !MathUtil.isKeyPressed(14)) {
                            if (MathUtil.isKeyPressed(1) || MathUtil.isKeyPressed(8)) {
                                if (Game.findClimbTarget(self) != -1) {
                                    self.requestAction(46);
                                    break hang;
                                }
                                if (Game.canClimbUp(self)) {
                                    self.requestAction(43);
                                    break hang;
                                }
                            }
                            if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(3)
                                    && !MathUtil.isKeyDown(10)) {
                                if (MathUtil.isKeyPressed(7) && !Game.isLedgeAt(self.boundLeft - 1, self.boundBottom)
                                        && !Game.isWallAt(self.boundLeft - 1, self.boundBottom)) {
                                    self.facing = 1;
                                    self.velocityX = -1;
                                    self.animator.setMirror(2);
                                    self.animator.play(80, 1);
                                    self.requestAction(7);
                                } else if (MathUtil.isKeyPressed(9) && !Game.isLedgeAt(self.boundRight + 1, self.boundBottom)
                                        && !Game.isWallAt(self.boundRight + 1, self.boundBottom)) {
                                    self.facing = 0;
                                    self.velocityX = 1;
                                    self.animator.setMirror(0);
                                    self.animator.play(80, 1);
                                    self.requestAction(7);
                                }
                            } else {
                                self.requestAction(42);
                            }
                        } else {
                            self.animator.play(28, -1);
                            self.clearFlag(1);
                            // Letting go drops 104 whole units (26624) before falling, with
                            // `prevY` synced.
                            self.posY += 26624;
                            self.prevY = self.posY;
                            self.setFlag(0);
                            self.requestAction(10);
                        }
                    }
                }
                if (event == 3) {
                    if (self.facing == 1) {
                        self.animator.setMirror(2);
                    } else {
                        self.animator.setMirror(0);
                    }
                    self.setFlag(4);
                }
                return;
            }
            case 42: {
                Actor self = this;
                if (event == 0) {
                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)) {
                        self.velocityX = 0;
                        return;
                    }
                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                        self.facing = 1;
                        Game.setCameraMode(9, 0, 8, 5);
                        self.velocityX = -lateralPush;
                    } else {
                        self.facing = 0;
                        Game.setCameraMode(9, 0, 7, 5);
                        self.velocityX = lateralPush;
                    }
                    self.animator.play(73, -1);
                    self.clearFlag(4);
                }
                if (event == 1) {
                    if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)) {
                        self.velocityX = 0;
                        self.requestAction(41);
                    } else {
                        if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                            self.facing = 1;
                            Game.setCameraMode(9, 0, 8, 5);
                            self.velocityX = -lateralPush;
                        } else {
                            self.facing = 0;
                            Game.setCameraMode(9, 0, 7, 5);
                            self.velocityX = lateralPush;
                        }
                        // Clears held-key state for keys 0 through 12 after each shuffle step,
                        // going by `clearKeys(0, 12)`.
                        MathUtil.clearKeys(0, 12);
                        if (self.velocityX > 0) {
                            // Shuffling stops when neither the cell next to the bound nor the one
                            // 16 units beyond it has a ledge.
                            if (!Game.isLedgeAt(self.boundRight + 1, self.boundBottom) && !Game.isLedgeAt(self.boundRight + 16, self.boundBottom)) {
                                self.velocityX = 0;
                            }
                        } else if (!Game.isLedgeAt(self.boundLeft - 1, self.boundBottom) && !Game.isLedgeAt(self.boundLeft - 16, self.boundBottom)) {
                            self.velocityX = 0;
                        }
                    }
                }
                if (event == 3) {
                    self.setFlag(4);
                }
                return;
            }
            case 43: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(9, 0, 1, 1);
                    self.animator.play(79, 1);
                    self.velocityY = 0;
                    self.velocityX = 0;
                    self.clearFlag(4);
                }
                if (event == 1 && self.animator.isFinished()) {
                    self.requestAction(0);
                }
                if (event == 3) {
                    self.setFlag(0);
                    self.setFlag(1);
                    self.setFlag(4);
                    self.speed = BASE_SPEED;
                }
                return;
            }
            case 44: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(9, 0, 1, 1);
                    self.animator.play(78, 1);
                    self.velocityY = 0;
                    self.velocityX = 0;
                }
                if (event == 1 && self.animator.isFinished()) {
                    self.requestAction(41);
                }
                if (event == 3) {
                    self.clearFlag(0);
                    self.clearFlag(1);
                }
                return;
            }
            case 46: {
                Actor self = this;
                if (event == 0) {
                    Game.setCameraMode(9, 0, 0, 5);
                    if (self.facing == 1) {
                        self.animator.setMirror(2);
                    } else {
                        self.animator.setMirror(0);
                    }
                    self.animator.play(76, 1);
                    self.velocityY = 0;
                    self.velocityX = 0;
                    self.clearFlag(1);
                    self.clearFlag(4);
                }
                if (event == 1) {
                    if (self.phase != -1) {
                        self.velocityX = 0;
                    } else if (self.animator.animation == 76 && self.animator.isFinished()) {
                        self.animator.play(77, -1);
                        self.velocityY = -hurtHeight;
                    }
                }
                if (event == 3) {
                    self.velocityY = 0;
                    self.setFlag(4);
                }
                return;
            }
            case 47: {
                Actor self = this;
                if (event == 0) {
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.animator.play(82, 1);
                    self.clearFlag(1);
                    self.clearFlag(0);
                    self.setFlag(7);
                    Game.setCameraMode(0, 0, 1, 5);
                    self.params[1] = 0;
                    Game.addEffect(16, MathUtil.fromFixed(self.posX) - Animator.viewTable[0][12] - 20,
                            MathUtil.fromFixed(self.posY) - Animator.getOffsetY() - 20);
                }
                if (event == 1) {
                    if (self.heldNode != -1) {
                        int body = Game.chainNodes[self.heldNode];
                        short shape = Game.levelObjects[body];
                        short shapeX = Game.shapeOffsets[shape];
                        int gripX = shapeX << 8;
                        int gripY = Game.shapeOffsets[shape + 1] << 8;
                        Game.chainNodes[self.heldNode + 8] += self.velocityX;
                        Game.chainNodes[self.heldNode + 9] += self.velocityY;
                        self.velocityX = 0;
                        self.velocityY = 0;
                        lastSide = self.facing;
                        self.posX = Game.chainNodes[self.heldNode + 4] + gripX;
                        self.posY = Game.chainNodes[self.heldNode + 5] + gripY;
                        if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
                            self.params[1]++;
                            // Each press shakes the held body by 4 whole units (1024), alternating
                            // direction on even and odd frames. A single press (`params[1] >= 1`)
                            // breaks free into a fall.
                            if ((MathUtil.frameCount & 1) == 0) {
                                Game.chainNodes[self.heldNode + 4] += 1024;
                            } else {
                                Game.chainNodes[self.heldNode + 4] -= 1024;
                            }
                        }
                    }
                    if (self.params[1] >= 1) {
                        self.animator.play(28, -1);
                        self.requestAction(10);
                    }
                    // The effect is positioned in screen space: world whole units minus the
                    // viewport origin, offset by 20.
                    Game.moveEffect(MathUtil.fromFixed(self.posX) - Animator.viewTable[0][12] - 20,
                            MathUtil.fromFixed(self.posY) - Animator.getOffsetY() - 20);
                }
                if (event == 3) {
                    self.setFlag(0);
                    self.clearFlag(7);
                    Game.removeEffect(16);
                    if (self.heldNode != -1) {
                        Game.detachBody(self.heldNode);
                        self.heldNode = -1;
                    }
                }
                return;
            }
            case 48: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(98, 1);
                    self.velocityX = 0;
                    self.velocityY = 0;
                    self.speed = 0;
                    self.timer = 0;
                    Game.removeEffect(17);
                    Game.restTicks = 0;
                    Game.setCameraMode(0, 0, 1, 1);
                }
                if (event == 1) {
                    if (!MathUtil.isKeyReleased(11) && !MathUtil.isKeyReleased(5) && self.hasFlag(25)) {
                        if (self.animator.animation == 98 && self.animator.isFinished()) {
                            self.animator.play(99, -1);
                        }
                        self.timer += MathUtil.frameMs;
                        // Every full 200 ms held adds one to `Game.restTicks`; the remainder
                        // carries over. For example, 230 ms gives one tick and keeps 30.
                        if (self.timer >= 200) {
                            self.timer -= 200;
                            Game.restTicks++;
                        }
                    } else {
                        self.requestAction(0);
                    }
                }
                if (event == 3) {
                    self.speed = BASE_SPEED;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Per-frame update. The order is previous position, input, state push, animation, movement,
     * gravity, pending state and bounds, so each step reads what the step before it wrote.
     */
    final void updatePlayer() {
        // Test mode moves the actor by 16 pixels per held key and skips physics entirely. prevX
        // and prevY are synced afterwards so no swept movement is replayed.
        if (Game.testMode && Game.running) {
            if (MathUtil.isKeyDown(14)) {
                posY += 4096;
                speed = BASE_SPEED;
            }
            if (MathUtil.isKeyDown(8)) {
                posY -= 4096;
                speed = BASE_SPEED;
            }
            if (MathUtil.isKeyDown(10)) {
                posX -= 4096;
                speed = BASE_SPEED;
            }
            if (MathUtil.isKeyDown(12)) {
                posX += 4096;
                speed = BASE_SPEED;
            }
            prevX = posX;
            prevY = posY;
            Game.setCameraMode(0, 0, 1, 1);
            return;
        }
        // The previous position is captured before any movement this frame, so code that compares
        // old and new positions sees one frame's motion.
        prevX = posX;
        prevY = posY;
        if (hasFlag(15) && state != 4) {
            Animator animator = this.animator;
            if (animator.animation == 116) {
                int delta = MathUtil.frameMs;
                this.animator.advance(delta);
            }
            return;
        }
        if (cooldown > 0) {
            cooldown -= MathUtil.frameMs;
        }
        // While riding an entity, the actor follows the change in its x value since the last frame
        // (platformLastX) and sits one pixel above its y value. For example, x moving from 40 to 43
        // shifts posX by 3 << 8.
        if (hasFlag(14) && platform != -1) {
            int oldX = posX;
            int dx = Game.entityData[platform + 5] - platformLastX;
            posX = oldX + (dx << 8);
            platformLastX = Game.entityData[platform + 5];
            // The shift binds looser than the minus, so this is (value - 1) << 8: a value of 20
            // gives 19 pixels, which is 4864.
            posY = Game.entityData[platform + 6] - 1 << 8;
        }
        // While paused, animation and pending state still advance, but input, movement and gravity
        // are skipped.
        if (Game.paused) {
            advance();
            runEntryHook(this);
            runPlayerState(1);
            applyPendingState();
            setBounds(this);
            return;
        }
        int key = MathUtil.currentKey();
        doubleTapped = false;
        // heldTicks counts milliseconds since the last new key. Pressing the same key again within
        // 520 ms sets doubleTapped, so a double tap can be detected. After 520 ms the remembered key
        // is dropped.
        if ((heldTicks += MathUtil.frameMs) <= 520) {
            if (key != -1 && heldKey == key) {
                doubleTapped = true;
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
                Animator animator = actor.animator;
                if (animator.animation == 53 || actor.animator.animation == 28)
                    break checkTarget;
            }
            int nearest = actor.findNearestTarget();
            // In mode 2 a target of type 26 that is idle with pending state 4 is treated as having
            // nothing nearby.
            if (mode == 2 && current != null && current.kind == 26 && current.state == 0 && current.previousState == 4)
                nearest = 0;
            if (current != null && mode == 0 && nearest >= 2) {
                setWeaponMode();
                new StringBuffer().append("s_targetEntity.m_type: ").append(current.kind);
            }
            if (mode != 0) {
                handleKey: {
                    if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
                        if (MathUtil.isKeyPressed(11))
                            actionKey = 11;
                        else
                            actionKey = 5;
                        // nearest encodes the target's side in its sign. Negative values flip
                        // facing first, and ±3 maps to separate actions outside mode 2.
                        if (nearest != 0) {
                            int band = nearest;
                            Actor other = actor;
                            switch (band) {
                                case -3:
                                case 3:
                                    if (mode != 2) {
                                        if (band < 0) {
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
                            if (band < 0)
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
                if (Game.autoRun && (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5))) {
                    actor.requestAction(24);
                }
            } else {
                actor.enterAirState();
            }
        }
        // Enters state 12 when flag 9 is set and the actor is not flag 1, unless it is already in
        // 12, 13, 14, 19 or 34, or in 20 or 21 entered from 12.
        if (state != 12 && actor.state != 13 && actor.state != 14 && actor.state != 34 && actor.state != 19 && (actor.state != 20 && actor.state != 21 || savedState != 12) && actor.hasFlag(9) && !actor.hasFlag(1) && actor.animator.animation != 31) {
            actor.requestAction(12);
        }
        runEntryHook(this);
        advance();
        runPlayerState(1);
        if (!hasFlag(7) && (velocityX != 0 || velocityY != 0)) {
            move();
            if (!hasFlag(1)) {
                // The distance is converted from per-second velocity using frameMs in ms. For
                // example, 25600 at 40 ms adds 1024 (4 pixels).
                driftDistance += velocityY * MathUtil.frameMs / 1000;
            }
        }
        if ((state == 12 || state == 13) && phase != 7) {
            if (Game.ladderEndsAbove(this))
                setFlag(8);
            else
                clearFlag(8);
            if (Game.ladderEndsBelow(this))
                setFlag(10);
            else
                clearFlag(10);
        }
        clearFlag(22);
        // Gravity applies only when airborne-capable (flag 0) and not held by flags 1, 7, 9 or 14
        // or by states 12, 13, 15 and 16. Flag 19 selects the slower limit.
        if (!hasFlag(1) && actor.hasFlag(0) && !actor.hasFlag(9) && !actor.hasFlag(14) && !actor.hasFlag(7) && actor.state != 13 && actor.state != 12 && actor.state != 15 && actor.state != 16)
            actor.applyGravity(actor.hasFlag(19) ? SLOW_SPEED : GRAVITY);
        applyPendingState();
        // This runs after the pending state is applied, so a fall can override a transition
        // requested earlier this frame.
        if (state != 18 && actor.state != 7 && !actor.hasFlag(7) && Game.shouldFall(actor))
            actor.requestAction(18);
        setBounds(this);
    }

    final void applyPendingState() {
        if (dirty) {
            runPlayerState(3);
            commitState(this);
        }
    }

    final void drawPlayer() {
        // During cooldown the actor blinks: bit 64 of the clock toggles every 64 ms, hiding every
        // other interval. State 4 is exempt from the blink.
        if (cooldown > 0 && (System.currentTimeMillis() & 64L) != 0L && state != 4 || previousState == 47 && state == 4 || state == 34)
            return;
        runPlayerState(2);
        Animator animator = this.animator;
        int drawX = MathUtil.fromFixed(posX) - Animator.viewTable[0][12];
        int drawY = MathUtil.fromFixed(posY) - Animator.getOffsetY();
        int drawXCopy = drawX;
        Animator spriteRef = animator;
        animator.drawX = drawXCopy;
        spriteRef.drawY = drawY;
        this.animator.sprite.setPalette(0);
        render();
        // In mode 2 this draws a red 16x16 box with a 24-pixel cross at the focus point, offset by
        // the same frame origin as the sprite.
        if (mode == 2 && current != null && current.kind == 26 && current.state != 4 && (current.state != 0 || current.previousState != 4) && current.boundTop < boundBottom && current.boundBottom > boundTop && (state == 0 || state == 24)) {
            int frameOffset = Animator.viewTable[0][12];
            int offsetY = Animator.getOffsetY();
            MathUtil.graphics.setColor(16711680);
            MathUtil.drawRect(MathUtil.fromFixed(focusX) - frameOffset - 8, MathUtil.fromFixed(focusY) - offsetY - 8, 16, 16);
            MathUtil.drawLine(MathUtil.fromFixed(focusX) - frameOffset - 12, MathUtil.fromFixed(focusY) - offsetY, MathUtil.fromFixed(focusX) - frameOffset + 12, MathUtil.fromFixed(focusY) - offsetY);
            MathUtil.drawLine(MathUtil.fromFixed(focusX) - frameOffset, MathUtil.fromFixed(focusY) - offsetY - 12, MathUtil.fromFixed(focusX) - frameOffset, MathUtil.fromFixed(focusY) - offsetY + 12);
        }
        MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
    }

    /**
     * Returns the key only when it was double tapped within the 520 ms window, and -1 otherwise.
     */
    private static int doubleTappedKey(int key) {
        if (doubleTapped && heldKey == key) {
            return heldKey;
        }
        return -1;
    }

    private void setPlatformCamera() {
        if (hasFlag(14) && platform != -1) {
            Game.setCameraMode(8, 0, Game.entityData[platform + 12] != 0 ? 7 : 8, 1);
        }
    }

    /**
     * Lands on a tile row: the row is 16 pixels tall and the actor is placed one pixel above its
     * bottom edge. For example, row 3 gives ((48 - 1) << 8) = 12032.
     */
    public final void snapToGrid(int row) {
        // Only states 10, 7, 9 and 46 with no active phase snap, and not while a landing-type
        // animation is already playing.
        if ((state == 10 || state == 7 || state == 9 || state == 46) && animator.animation != 76 && animator.animation != 72 && animator.animation != 74 && animator.animation != 75 && animator.animation != 80 && phase == -1) {
            velocityX = 0;
            velocityY = 0;
            posY = (row << 4) - 1 << 8;
            new StringBuffer().append("F2I(m_y): ").append(MathUtil.fromFixed(posY));
            prevY = posY;
            animator.play(72, -1);
            requestAction(41);
            commitState(this);
        }
    }

    /**
     * Adds a push to the link's velocity slot (+8) and half its size to slot +9. For example, -6
     * adds -6 and +3. Kind 10 and unlinked blocks are left alone.
     */
    private void nudgeLink(int amount) {
        int index = Game.chainNodes[heldNode];
        if (Game.levelObjects[index + 3] == 10) {
            return;
        }
        if (Game.chainNodes[heldNode + 1] == -1) {
            return;
        }
        Game.chainNodes[heldNode + 8] += amount;
        Game.chainNodes[heldNode + 9] += (amount < 0 ? -amount : amount) / 2;
    }

    /**
     * Alternates direction on the parity of frameMs. Multiplication binds tighter than the
     * shift, so the push is ±10 << 8 = ±2560, given to this node and taken from both neighbours.
     */
    private void rotateBonds() {
        int first = Game.chainNodes[heldNode + 1];
        int second = Game.chainNodes[heldNode + 2];
        int dir = (MathUtil.frameMs & 1) == 0 ? 1 : -1;
        int push = dir * 10 << 8;
        Game.chainNodes[heldNode + 8] += push;
        Game.chainNodes[first + 8] -= push;
        Game.chainNodes[second + 8] -= push;
    }

    // Moves this block forward along its linked segment list in Game.chainNodes.
    private void advanceTail(int rate) {
        int step = rate * MathUtil.frameMs / 1000;
        int lenIndex = heldNode + 3;
        if (step > Game.chainNodes[lenIndex]) {
            int prevIndex = Game.chainNodes[heldNode + 2];
            int rest = step - Game.chainNodes[lenIndex];
            Game.chainNodes[prevIndex + 3] += Game.chainNodes[lenIndex];
            int nextIndex = Game.chainNodes[heldNode + 1];
            int afterIndex;
            // At the end of the list (next of next is -1) the block stops with length 0 instead of
            // swapping.
            if ((afterIndex = Game.chainNodes[nextIndex + 1]) == -1) {
                Game.chainNodes[lenIndex] = 0;
                return;
            }
            int nextLen = nextIndex + 3;
            Game.chainNodes[lenIndex] = Game.chainNodes[nextLen] - rest;
            Game.chainNodes[nextLen] = rest;
            // All six links are rewritten so that the order becomes prev, next, this, after.
            Game.chainNodes[prevIndex + 1] = nextIndex;
            Game.chainNodes[nextIndex + 2] = prevIndex;
            Game.chainNodes[heldNode + 1] = afterIndex;
            Game.chainNodes[heldNode + 2] = nextIndex;
            Game.chainNodes[nextIndex + 1] = heldNode;
            Game.chainNodes[afterIndex + 2] = heldNode;
            return;
        }
        int prevIndex = Game.chainNodes[heldNode + 2];
        Game.chainNodes[prevIndex + 3] += step;
        Game.chainNodes[lenIndex] -= step;
    }

    // Moves this block backward along its linked segment list in Game.chainNodes.
    private void retreatTail(int rate) {
        int step = rate * MathUtil.frameMs / 1000;
        int prevIndex;
        int lenIndex = (prevIndex = Game.chainNodes[heldNode + 2]) + 3;
        if (step > Game.chainNodes[lenIndex]) {
            int rest = step - Game.chainNodes[lenIndex];
            int backIndex;
            if ((backIndex = Game.chainNodes[prevIndex + 2]) == -1) {
                Game.chainNodes[heldNode + 3] += Game.chainNodes[lenIndex];
                Game.chainNodes[lenIndex] = 0;
                return;
            }
            int gainIndex = heldNode + 3;
            Game.chainNodes[lenIndex] += Game.chainNodes[gainIndex];
            int backLen = backIndex + 3;
            int restIndex = heldNode + 3;
            Game.chainNodes[restIndex] = rest;
            Game.chainNodes[backLen] -= rest;
            int nextIndex = Game.chainNodes[heldNode + 1];
            Game.chainNodes[nextIndex + 2] = prevIndex;
            Game.chainNodes[prevIndex + 1] = nextIndex;
            Game.chainNodes[heldNode + 1] = prevIndex;
            Game.chainNodes[heldNode + 2] = backIndex;
            Game.chainNodes[prevIndex + 2] = heldNode;
            Game.chainNodes[backIndex + 1] = heldNode;
            return;
        }
        Game.chainNodes[heldNode + 3] += step;
        Game.chainNodes[lenIndex] -= step;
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
            animator.play(38, 1);
            return;
        }
        if (adjusted >= 78) {
            animator.play(39, 1);
            return;
        }
        if (adjusted >= 48) {
            animator.play(40, 1);
            return;
        }
        animator.play(41, 1);
    }

    /**
     * True when the block is at the end node, that node has zero length, and the tile under it is
     * not solid.
     */
    private boolean isBlocked() {
        int index = Game.chainNodes[heldNode];
        short endBody = Game.levelObjects[index + 11];
        if (Game.chainNodes[heldNode + 2] == endBody && Game.chainNodes[endBody + 3] == 0) {
            short shape = Game.levelObjects[index];
            int tileX = MathUtil.fromFixed(Game.chainNodes[endBody + 4]) + Game.shapeOffsets[shape];
            int tileY = MathUtil.fromFixed(Game.chainNodes[endBody + 5]) + Game.shapeOffsets[shape + 1];
            if (Game.tiles[Game.tileIndex(tileX, tileY)] != Game.SOLID) {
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
        int index = Game.chainNodes[heldNode];
        short objectKind = Game.levelObjects[index + 3];
        // At a boundary the actor is pushed 16 pixels away from the wall it faces and switched to
        // state 12.
        if (Game.ladderInReach(this)) {
            setFlag(9);
            clearFlag(1);
            if (facing == 0) {
                posX += 4096;
                Game.centerOnLadder(this);
            } else {
                posX -= 4096;
                Game.centerOnLadder(this);
            }
            prevX = posX;
            requestAction(12);
            return;
        }
        updateFrame();
        if (objectKind == 13) {
            clearFlag(23);
            // Kind 13 ramps fall speed by RAMP_STEP per frame, capped at MAX_RAMP.
            fallDist += RAMP_STEP;
            if (fallDist > MAX_RAMP)
                fallDist = MAX_RAMP;
            Game.chainNodes[heldNode + 9] += GRAVITY / 4;
            retreatTail(fallDist);
            if (isBlocked() || MathUtil.isKeyPressed(14) || MathUtil.isKeyPressed(2)) {
                if (MathUtil.isKeyPressed(14) || MathUtil.isKeyPressed(2))
                    posY += 17664;
                requestAction(10);
                clearFlag(1);
                clearFlag(7);
                computeVelocity();
                animator.play(28, -1);
                applyPendingState();
                runEntryHook(this);
                return;
            }
            velocityX = fallDist;
        } else if (objectKind == 0 || objectKind == 4 || objectKind == 10) {
            short sub;
            if ((sub = Game.levelObjects[index + 8]) == 3 || sub == 4) {
                animator.play(28, -1);
                requestAction(10);
                applyPendingState();
                runEntryHook(this);
                return;
            }
            if (!MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(8)) {
                if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                    if (objectKind == 10 && hasFlag(1)) {
                        // On kind 10 with flag 1, pressing down snaps to the cell position and
                        // returns to idle.
                        prevY = posY = boundTop << 8;
                        animator.play(0 + mode, -1);
                        requestAction(0);
                        return;
                    }
                    clearFlag(1);
                    clearFlag(23);
                    retreatTail(BRAKE_FORCE);
                    if (objectKind == 10)
                        rotateBonds();
                    if (isBlocked() && objectKind == 4 && (MathUtil.isKeyPressed(14) || MathUtil.isKeyPressed(2))) {
                        clearFlag(1);
                        clearFlag(7);
                        animator.play(28, -1);
                        requestAction(10);
                        applyPendingState();
                        runEntryHook(this);
                        return;
                    }
                }
            } else {
                clearFlag(1);
                clearFlag(23);
                if (objectKind != 10)
                    advanceTail(STEER_LEFT);
                else {
                    advanceTail(STEER_RIGHT);
                    rotateBonds();
                }
                animator.play(83, -1);
            }
            if (objectKind == 10 && !MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(8)) {
                animator.play(40, 1);
            }
        }
        if (objectKind == 0 || objectKind == 4) {
            // Sideways input nudges the link only when it agrees with the current swing side, or
            // when the swing is slow (row offset under 2).
            if (lastSide != 1 && (lastSwingDelta < 0 ? -lastSwingDelta : lastSwingDelta) >= 2 || !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)) {
                if ((lastSide == 0 || (lastSwingDelta < 0 ? -lastSwingDelta : lastSwingDelta) < 2) && (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)))
                    nudgeLink(SIDE_STEP);
            } else {
                nudgeLink(-SIDE_STEP);
            }
        }
        // A jump launches with speed scaled from the segment's delta: |dx| << 3 plus ACCEL. For
        // example, dx = 512 gives 4096 + 51200 = 55296.
        if (MathUtil.isKeyPressed(9) || MathUtil.isKeyPressed(7) || MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
            int headX = Game.chainNodes[heldNode + 4];
            int headY = Game.chainNodes[heldNode + 5];
            int dx = headX - Game.chainNodes[heldNode + 6];
            int dy = headY - Game.chainNodes[heldNode + 7];
            int side = lastSide;
            if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
                if (side == 0) {
                    velocityX = ((dx < 0 ? -dx : dx) << 3) + ACCEL;
                } else {
                    velocityX = (-(dx < 0 ? -dx : dx) << 3) - ACCEL;
                }
            } else if (MathUtil.isKeyPressed(9)) {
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
            if (objectKind == 13) {
                computeVelocity();
                velocityX += (velocityX < 0 ? -1 : 1) * ACCEL;
            }
            velocityY = (dy << 3) + jumpVelocityY;
            animator.play(15, 1);
            clearFlag(1);
            clearFlag(7);
            requestAction(7);
            short targetKind = Game.levelObjects[index + 10];
            lastOffsetX = MathUtil.fromFixed(Game.chainNodes[targetKind + 4] - Game.chainNodes[heldNode + 4]);
            lastOffsetY = MathUtil.fromFixed(Game.chainNodes[targetKind + 5] - Game.chainNodes[heldNode + 5]);
            if (objectKind == 10) {
                // Kind 10 pushes both neighbours back by twice the launch speed.
                Game.chainNodes[Game.chainNodes[heldNode + 1] + 8] -= velocityX << 1;
                Game.chainNodes[Game.chainNodes[heldNode + 2] + 8] -= velocityX << 1;
            }
            applyPendingState();
            runEntryHook(this);
            return;
        }
        if (hasFlag(23)) {
            short startBody;
            int totalLen = Game.getDistance(startBody = Game.levelObjects[index + 10], Game.levelObjects[index + 11]);
            // The slide stops once the block is past 85% of the total length, for example 90 of
            // 100, except on kind 13.
            if (Game.getDistance(startBody, heldNode) * 100 / totalLen > 85 && objectKind != 13) {
                clearFlag(23);
            } else {
                retreatTail(SLIDE_FORCE);
            }
        }
        if ((objectKind == 0 || objectKind == 4) && !MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(8)) {
            Actor actor = this;
            int ownerIndex = Game.chainNodes[actor.heldNode];
            short targetKind = Game.levelObjects[ownerIndex + 10];
            int angle;
            int diff = (angle = Game.atan2(Game.chainNodes[actor.heldNode + 4] - Game.chainNodes[targetKind + 4], Game.chainNodes[actor.heldNode + 5] - Game.chainNodes[targetKind + 5]) >> 8) - lastSwingAngle;
            // lastSwingAngle is -1 before the first angle is sampled, so the first frame has no swing
            // direction.
            if (lastSwingAngle == -1)
                diff = 0;
            if (diff != 0) {
                if (diff > 0)
                    lastSide = 1;
                else if (diff < 0)
                    lastSide = 0;
                // Turn animations change only when the swing direction reverses compared with last
                // frame.
                if ((diff == 0 ? 0 : diff < 0 ? -1 : 1) != (lastSwingDelta == 0 ? 0 : lastSwingDelta < 0 ? -1 : 1)) {
                    if (lastSide != actor.facing && (angle < 40 || angle > 88)) {
                        actor.animator.play(36, 1);
                    } else if (actor.animator.animation == 35) {
                        actor.chooseTurnAnim(angle);
                    }
                }
                if (actor.animator.animation == 36) {
                    if (actor.animator.isFinished()) {
                        actor.toggleFacing();
                        actor.animator.play(35, 1);
                    }
                } else if (actor.animator.animation != 35) {
                    actor.chooseTurnAnim(angle);
                }
            }
            lastSwingAngle = angle;
            lastSwingDelta = diff;
        }
        if (objectKind == 10) {
            prevX = posX;
        }
    }

    public final boolean isSpecialKind() {
        if (heldNode == -1) {
            return false;
        }
        int index = Game.chainNodes[heldNode];
        if (Game.levelObjects[index + 3] == 10) {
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
        if (heldNode != -1) {
            int index = Game.chainNodes[heldNode];
            short targetKind = Game.levelObjects[index + 10];
            short ownerKind = Game.levelObjects[index];
            int offset = Game.shapeOffsets[ownerKind] << 8;
            result = Game.chainNodes[targetKind + 4] + offset;
        }
        return result;
    }

    private void drawPath() {
        if (!moving) {
            return;
        }
        int frameOffset = Animator.viewTable[0][12];
        int offsetY = Animator.getOffsetY();
        int[] hit;
        if ((hit = Game.markerPoints(animator, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) == null) {
            return;
        }
        Game.drawLine(4, hit[0] - frameOffset, hit[1] - offsetY, targetX - frameOffset, targetY - offsetY);
    }

    private boolean enterAirState() {
        if (previousState == 47) {
            return false;
        }
        if (mode != 0) {
            return false;
        }
        if (!MathUtil.isKeyPressed(5) && !MathUtil.isKeyPressed(11)) {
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
                && (MathUtil.isKeyDown(3) || MathUtil.isKeyReleased(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyReleased(10))
                && !MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)
                || facing == 1
                && (MathUtil.isKeyDown(4) || MathUtil.isKeyReleased(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyReleased(12))
                && !MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)) {
            return true;
        }
        return false;
    }

    /**
     * Here velocityX holds only a direction sign (-1, 0 or 1) for the requested action.
     */
    private boolean handleTurn() {
        if (MathUtil.isKeyPressed(1) || MathUtil.isKeyPressed(8)
                || MathUtil.isKeyPressed(9) && facing == 0
                || MathUtil.isKeyPressed(7) && facing == 1) {
            clearFlag(9);
            if (animator.animation == 8) {
                velocityX = 0;
                if (MathUtil.isKeyPressed(8)) {
                    velocityX = 0;
                } else if (MathUtil.isKeyPressed(9) && facing == 0) {
                    velocityX = 1;
                } else if (MathUtil.isKeyPressed(7) && facing == 1) {
                    velocityX = -1;
                }
                requestAction(7);
            } else {
                if (MathUtil.isKeyPressed(10) || MathUtil.isKeyPressed(3)) {
                    velocityX = -1;
                }
                if (MathUtil.isKeyPressed(12) || MathUtil.isKeyPressed(4)) {
                    velocityX = 1;
                }
                requestAction(9);
            }
            return true;
        } else if (MathUtil.isKeyPressed(7) && facing == 0
                || MathUtil.isKeyPressed(9) && facing == 1) {
            clearFlag(9);
            velocityX = -velocityX;
            if (velocityX == 0) {
                if (MathUtil.isKeyPressed(9)) {
                    velocityX = 1;
                } else if (MathUtil.isKeyPressed(7)) {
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
        if (actionKey != 1 && actionKey != 7 && actionKey != 9 && actionKey != 8) {
            return false;
        }
        velocityX = 0;
        if (actionKey == 1 || actionKey == 8) {
            velocityX = 0;
        }
        if (actionKey == 7 || actionKey == 1 && MathUtil.isKeyDown(3) || actionKey == 8 && MathUtil.isKeyDown(10)) {
            velocityX = -1;
        }
        if (actionKey == 9 || actionKey == 1 && MathUtil.isKeyDown(4) || actionKey == 8 && MathUtil.isKeyDown(12)) {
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
        if (facing == 0 && (MathUtil.isKeyPressed(3) || MathUtil.isKeyPressed(10) || MathUtil.isKeyPressed(7))
                || facing == 1 && (MathUtil.isKeyPressed(4) || MathUtil.isKeyPressed(12) || MathUtil.isKeyPressed(9))) {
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
            animator.play(31, 1);
            requestAction(7);
            return true;
        }
        return false;
    }

    private void showEdgeIcons() {
        Game.queueEffect(2, 0, 3, 3);
        if (this.posX <= (boundsLeft + 14 << 8)) {
            Game.queueEffect(2, 0, 8, 3);
            return;
        }
        if (this.posX >= (boundsRight - 14 << 8)) {
            Game.queueEffect(2, 0, 7, 3);
        }
    }

    private int getLadderEntryState() {
        if (Game.ladderColumnBelow(this) != -1) {
            return 35;
        }

        return -1;
    }

    private static int lookupDamage(int row, int col) {
        return damageTable[(row << 2) + col];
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

        // The scan stops at the first null slot, so actors stored after a gap in Game.activeActors
        // are never considered.
        for (int i = 0; i < Game.activeActors.length && Game.activeActors[i] != null; i++) {

            Actor candidate;
            if ((candidate = Game.activeActors[i]) == this) {
                continue;
            }

            if (computeTargetScore(candidate, out)) {
                // Bands are compared by magnitude, so a band of 3 behind the actor outranks a band
                // of 2 in front of it.
                if ((out[1] < 0 ? -out[1] : out[1]) > (bestPriority < 0 ? -bestPriority : bestPriority)) {
                    Actor.current = candidate;
                    bestPriority = out[1];
                    best = out[0];
                    continue;
                }

                if ((out[1] < 0 ? -out[1] : out[1]) == (bestPriority < 0 ? -bestPriority : bestPriority)) {
                    // For two candidates on the same side, the nearer wins. When
                    // the signs differ, the larger signed value wins, so the candidate in front
                    // (positive) is preferred over one behind.
                    if ((out[0] < 0 ? -1 : 1) == (best < 0 ? -1 : 1)) {
                        if (Math.abs(out[0]) < Math.abs(best)) {
                            Actor.current = candidate;
                            bestPriority = out[1];
                            best = out[0];
                        }
                    } else {
                        if (out[0] > best) {
                            Actor.current = candidate;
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
            if (Actor.current.hasFlag(5) && Actor.current.hitPoints > 0 && Actor.current != Actor.current2) {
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
        if (!(other.kind != 22 && other.kind != 30 && (other.kind != 8 || other.params[0] == 5 && other.state != 3)
                && other.kind != -1 && other.hitPoints > 0)) {
            return false;
        }

        int dir = 1;
        // dir becomes -1 when the other actor lies behind the facing direction. Facing 0 looks
        // toward smaller posX and facing 1 toward larger posX.
        if (this.facing == 0 && this.posX > other.posX || this.facing == 1 && this.posX < other.posX) {
            dir = -1;
        }

        int targetY = other.posY;
        if (other.kind == 8) {
            // Type 8 targets are aimed at a vertical offset of params[5] units. The shift by 8
            // converts units into the 8-bit fixed-point used for positions.
            targetY += (1 * other.params[5] << 8);
        } else {
            // Other targets must lie within a vertical window of (boundBottom - boundTop) units. For
            // example, boundBottom 10 and boundTop 4 allow a gap of 6 << 8 = 1536.
            if (Math.abs(this.posY - targetY) > (this.boundBottom - this.boundTop << 8)) {
                return false;
            }
        }

        int dx = this.posX - other.posX;
        int dy = this.posY - targetY;
        int dist = Game.distance(dx, dy);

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

    private static void measureAttackBox(Actor actor) {
        measureAttackBoxAt(actor, actor.animator.frame, actor.animator.animation);
    }

    private static void measureAttackBoxAt(Actor actor, int frame, int anim) {
        // Resetting to -1 lets a caller tell whether getTileBounds wrote any extents for this frame.
        bounds[0] = -1;
        bounds[1] = -1;
        bounds[2] = -1;
        bounds[3] = -1;
        // Transform 2 is treated as a horizontal mirror. The frame's x offset is therefore
        // subtracted, and flip = 1 is passed to getTileBounds.
        int flip = actor.animator.getMirror() == 2 ? 1 : 0;
        int left = MathUtil.fromFixed(actor.posX) + actor.sprite.getTileOffsetX(anim, frame);
        int top = MathUtil.fromFixed(actor.posY) + actor.sprite.getTileOffsetY(anim, frame);
        if (actor.animator.getMirror() == 2) {
            left = MathUtil.fromFixed(actor.posX) - actor.sprite.getTileOffsetX(anim, frame);
        }
        actor.sprite.getTileBounds(anim, frame, 0, bounds, flip);
        // Only slots 0 and 1 are shifted to screen position. Slots 2 and 3 are left as getTileBounds
        // wrote them.
        bounds[0] += left;
        bounds[1] += top;
    }

    public static void setWeaponMode() {
        if (Game.armed) {
            Actor.mode = 2;
            return;
        }
        Actor.mode = 4;
    }

    private void runCarrierState(int event) {
        int st = this.state;

        // While rendering, a pending state may be drawn instead of the current one.
        if (event == 2 && this.entryPending) {
            st = this.previousState;
        }

        switch (st) {
            case 0: {
                Actor self = this;
                if (event == 0 && self.carriedItem == -1) {
                    if (self.animator.animation != 3) {
                        self.animator.play(0, -1);
                    }
                }

                if (event == 1) {
                    if (Game.player.state == 4 || Game.busy && Game.locked) {
                        return;
                    }

                    if (self.params[0] == 4) {
                        if (self.carriedItem == -1) {
                            if (self.params[10] == 3) {
                                self.requestAction(7);
                                return;
                            }
                        } else if (Game.reelInItem(self.carriedItem, 32 * MathUtil.frameMs)) {
                            Game.removeItem(self.carriedItem);
                            self.carriedItem = -1;
                            self.animator.play(0, -1);
                        }
                        return;
                    }

                    if (self.animator.animation != 7 && self.animator.animation != 3) {
                        return;
                    }

                    if (self.animator.isFinished()) {
                        self.animator.play(0, -1);
                    }
                }
                return;
            }
            case 1: {
                Actor self = this;
                if (event == 0) {
                    self.statusBits = 0;
                }

                if (event == 1) {
                    resetIfIdle(self);
                }

                if (event == 3) {
                    self.statusBits = 0;
                }
                return;
            }
            case 2: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(4, 1);
                    Game.playSfx(2, 0);
                    self.hitPoints = self.maxHitPoints;
                    Game.player.setFlag(6);
                }

                if (event == 1) {
                    if (self.previousState == 3) {
                        // When the next state is 3, the death animation jumps to its last frame,
                        // so the check below fires on this same tick.
                        self.animator.setFrame(self.animator.frameCount() - 1);
                    }

                    if (self.animator.frame == self.animator.frameCount() - 1) {
                        self.requestAction(3);
                    }
                }
                return;
            }
            case 3: {
                Actor self = this;
                if (event == 0) {
                    // params[1] counts down from idleDuration in milliseconds. The actor returns
                    // to state 0, or to 10 when params[0] == 5, once it drops below 1.
                    self.params[1] = Actor.idleDuration;
                }

                if (event == 1) {
                    if (self.carriedItem != -1 && Game.reelInItem(self.carriedItem, 1024)) {
                        Game.removeItem(self.carriedItem);
                        self.carriedItem = -1;
                        self.heldNode = -1;
                        if (self.params[0] == 5) {
                            self.animator.play(4, -1);
                        }
                        return;
                    }

                    self.params[1] -= MathUtil.frameMs;
                    if (self.params[1] < 1) {
                        Game.player.clearFlag(6);
                        if (self.params[0] == 5) {
                            self.requestAction(10);
                            return;
                        }

                        self.requestAction(0);
                    }
                }
                return;
            }
            case 4: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(5, 1);
                    destroy(self);
                }

                if (event == 1) {
                    self.onAnimationEnd(self);
                }
                return;
            }
            case 7: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(2, 1);
                    self.carriedItem = -1;
                    self.progress = 0;
                    self.moving = false;
                }

                if (event == 1) {
                    // The grab arm only extends once the throw animation sits on its last frame.
                    if (self.animator.frame >= self.sprite.getSequenceLength(self.animator.animation) - 1) {
                        int data = self.sprite.getTileFrame(self.animator.animation, self.animator.frame);
                        int[] hotspot;
                        if ((hotspot = self.sprite.getAnchorPoints(data)) != null) {
                            int spX = MathUtil.fromFixed(self.posX) + hotspot[0] + self.sprite.getTileOffsetX(self.animator.animation, self.animator.frame);
                            int spY = MathUtil.fromFixed(self.posY) + hotspot[1] + self.sprite.getTileOffsetY(self.animator.animation, self.animator.frame);
                            int goalX = MathUtil.fromFixed(Game.player.posX);
                            int goalY = MathUtil.fromFixed(Game.player.posY);
                            if (self.params[0] == 4) {
                                goalX = spX;
                                goalY = spY + 1 * self.params[5];
                            }

                            int len = Game.distance(goalX - spX, goalY - spY);
                            // progress is advanced in 8-bit fixed-point by cellSpan per second
                            // divided by the path length, so longer paths take proportionally
                            // longer. It reaches 256 << 8 when the arm has covered the full
                            // length. A zero length counts as one, so the arm is there at once.
                            len = Math.max(len, 1);
                            self.progress += (cellSpan * MathUtil.frameMs / 1000 << 8) / len;
                            if (self.progress < (256 << 8)) {
                                // fromFixed(progress) yields a fraction out of 256 for scaleVector, so
                                // the drawn end point moves linearly from the hotspot to the
                                // target.
                                Game.scaleVector(goalX - spX, goalY - spY, MathUtil.fromFixed(self.progress));
                                self.targetX = spX + Game.vectorX;
                                self.targetY = spY + Game.vectorY;
                                self.moving = true;
                            } else if (self.carriedItem != -1) {
                                if (self.params[10] == 6) {
                                    self.requestAction(0);
                                    Game.player.clearFlag(6);
                                }
                            } else {
                                int itemType = 11;
                                if (self.params[0] == 4) {
                                    itemType = 12;
                                }

                                self.carriedItem = Game.spawnItem(itemType, spX, spY, 2, len);
                                if (self.params[0] == 4) {
                                    // For params[0] == 4 the spawned item stores the negated
                                    // slot + 1, so slot 0 is kept as -1 and never as 0.
                                    Game.levelObjects[self.carriedItem + 8] = (short) -(self.slot + 1);
                                }

                                self.moving = false;
                                short icon = Game.levelObjects[self.carriedItem];
                                short offX = Game.shapeOffsets[icon];
                                short offY = Game.shapeOffsets[icon + 1];
                                int link = Game.levelObjects[self.carriedItem + 10];
                                short last = Game.levelObjects[self.carriedItem + 11];
                                int step = 0;
                                int dx = goalX - spX;
                                int dy = goalY - spY;

                                // Spread the linked segments along the path towards the target.
                                for (; link != last; link = Game.chainNodes[link + 2]) {
                                    Game.scaleVector(dx, dy, step);
                                    step += 128;
                                    int fixedX = spX + Game.vectorX - offX << 8;
                                    int fixedY = spY + Game.vectorY - offY << 8;
                                    Game.chainNodes[link + 6] = fixedX;
                                    Game.chainNodes[link + 7] = fixedY;
                                    Game.chainNodes[link + 4] = fixedX;
                                    Game.chainNodes[link + 5] = fixedY;
                                }

                                // The last segment is pinned exactly on the target point rather
                                // than on the stepped path.
                                int fixedX = goalX - offX << 8;
                                int fixedY = goalY - offY << 8;
                                Game.chainNodes[link + 6] = fixedX;
                                Game.chainNodes[link + 7] = fixedY;
                                Game.chainNodes[link + 4] = fixedX;
                                Game.chainNodes[link + 5] = fixedY;
                                if (self.params[0] != 4) {
                                    // The player is only attached when not in states 17 or 22 and
                                    // not playing animations 42 or 43.
                                    if (Game.player.state != 17 && Game.player.state != 22) {
                                        if (Game.player.animator.animation != 43 && Game.player.animator.animation != 42) {
                                            self.attachToPlayer();
                                        }
                                    }

                                    self.requestAction(8);
                                }
                            }
                        }
                    }
                }

                if (event == 2 && self.moving) {
                    // The screen anchor and height offset are subtracted so the drawing uses
                    // screen coordinates rather than world units.
                    int viewLeft = Animator.viewTable[0][12];
                    int viewTop = Animator.getOffsetY();
                    int data = self.sprite.getTileFrame(self.animator.animation, self.animator.frame);
                    int[] hotspot;
                    if ((hotspot = self.sprite.getAnchorPoints(data)) != null) {
                        int spX = MathUtil.fromFixed(self.posX) + hotspot[0] + self.sprite.getTileOffsetX(self.animator.animation, self.animator.frame) - viewLeft;
                        int spY = MathUtil.fromFixed(self.posY) + hotspot[1] + self.sprite.getTileOffsetY(self.animator.animation, self.animator.frame) - viewTop;
                        int endX = self.targetX - viewLeft;
                        int endY = self.targetY - viewTop;
                        int itemType = 11;
                        if (self.params[0] == 4) {
                            itemType = 12;
                        }

                        Game.drawLine(itemType, spX, spY, endX, endY);
                        if (self.params[0] == 4) {
                            self.sprite.drawFrame(MathUtil.graphics, 9, endX, endY, 0, 0, 0);
                            return;
                        }

                        int color = Game.palette[33];
                        MathUtil.graphics.setColor(color);
                        MathUtil.drawCursor(endX - 4, endY - 4);
                    }
                }
                return;
            }
            case 8: {
                Actor self = this;
                if (event == 1) {
                    if (self.animator.animation == 7) {
                        if (self.animator.isFinished() && self.params[10] == 6) {
                            self.requestAction(0);
                        }
                        return;
                    }

                    if (self.carriedItem != -1 && Game.reelInItem(self.carriedItem, 256)) {
                        if (Game.player.state == 47 && Game.player.heldNode != -1
                                && Game.chainNodes[Game.player.heldNode] == self.carriedItem) {
                            Game.raiseEvent(16);
                            self.requestAction(9);
                            Game.player.heldNode = -1;
                        } else {
                            self.animator.play(7, 1);
                            self.requestAction(0);
                        }

                        // The item is removed on both branches, so carriedItem is always -1 after
                        // a successful near-check.
                        Game.removeItem(self.carriedItem);
                        self.carriedItem = -1;
                    }
                }
                return;
            }
            case 9: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(6, 2);
                    Game.player.animator.play(-1, 1);
                    Game.player.heldNode = -1;
                    Game.player.setFlag(15);
                }

                if (event == 1) {
                    if (self.animator.isFinished()) {
                        Game.player.clearFlag(15);
                        Game.player.requestAction(4);
                        if (self.params[10] == 6) {
                            self.requestAction(0);
                        }
                    }
                }
                return;
            }
            case 10: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(2, 1);
                    self.carriedItem = -1;
                }

                if (event == 1) {
                    Game.player.clearFlag(6);
                    if (self.animator.frame == self.sprite.getSequenceLength(self.animator.animation) - 1 && self.carriedItem == -1) {
                        int data = self.sprite.getTileFrame(self.animator.animation, self.animator.frame);
                        int[] hotspot;
                        if ((hotspot = self.sprite.getAnchorPoints(data)) != null) {
                            int spX = MathUtil.fromFixed(self.posX) + hotspot[0] + self.sprite.getTileOffsetX(self.animator.animation, self.animator.frame);
                            int spY = MathUtil.fromFixed(self.posY) + hotspot[1] + self.sprite.getTileOffsetY(self.animator.animation, self.animator.frame);
                            int chainLength = self.params[5];
                            if (self.params[0] == 5) {
                                // For params[0] == 5 the spawned item gets 0 instead of params[5],
                                // though params[5] is still stored in its slot 4.
                                chainLength = 0;
                            }

                            self.carriedItem = Game.spawnItem(2, spX, spY, 2, chainLength);
                            Game.levelObjects[self.carriedItem + 4] = (short) self.params[5];
                        }
                    }

                    if (self.params[0] == 5 && self.carriedItem != -1) {
                        Game.setItemFlags(self.carriedItem, 8192);
                    }

                    self.timer += MathUtil.frameMs;
                    if (self.carriedItem != -1 && self.timer >= 500) {
                        self.timer = 0;
                    }
                }
            }
            default: {
            }
        }
    }

    public final void attachToPlayer() {
        // Any link the player already holds is released first, so the player holds at most one at
        // a time.
        if (Game.player.heldNode != -1) {
            Game.detachBody(Game.player.heldNode);
        }

        short lastNode = Game.levelObjects[carriedItem + 11];
        Game.player.heldNode = lastNode;
        Game.player.requestAction(47);
        commitState(Game.player);
        runEntryHook(Game.player);
    }

    private void runThrowerState(int event) {
        int st = this.state;

        // While rendering, a pending state may be drawn instead of the current one.
        if (event == 2 && this.entryPending) {
            st = this.previousState;
        }

        switch (st) {
            case 0: {
                Actor self = this;
                if (event == 0) {
                    self.stopMove();
                    self.animator.play(15, -1);
                    // The idle wait is random, between 1 and 4 seconds, before patrolling in state
                    // 5.
                    self.params[4] = MathUtil.randomRange(1000, 4000);
                    self.setFlag(1);
                }

                if (event == 1) {
                    if (self.isNearPlayer()) {
                        self.requestAction(7);
                        return;
                    }

                    self.params[4] -= MathUtil.frameMs;
                    if (self.params[4] < 0) {
                        self.params[4] = 0;
                        self.requestAction(5);
                    }
                }
                return;
            }
            case 1: {
                Actor self = this;
                if (event == 0) {
                    self.statusBits = 0;
                }

                if (event == 1) {
                    resetIfIdle(self);
                }

                if (event == 3) {
                    self.statusBits = 0;
                }
                return;
            }
            case 2: {
                Actor self = this;
                if (event == 0) {
                    self.stopMove();
                    self.animator.play(18, 1);
                }

                if (event == 1 && self.animator.isFinished()) {
                    self.requestAction(0);
                }
                return;
            }
            case 3: {
                Actor self = this;
                if (event == 0) {
                    self.timer = 1000;
                }

                if (event == 1) {
                    tickTimer(self);
                }

                if (event == 2) {
                    drawAnimation(self);
                }
                return;
            }
            case 4: {
                Actor self = this;
                if (event == 0) {
                    self.animator.play(19, 1);
                    destroy(self);
                }

                if (event == 1) {
                    self.onAnimationEnd(self);
                }
                return;
            }
            case 5: {
                Actor self = this;
                if (event == 0) {
                    self.startMove(bounceSpeed);
                    self.animator.play(16, -1);
                    self.setFlag(1);
                }

                if (event == 1) {
                    if (self.isNearPlayer()) {
                        self.requestAction(7);
                        return;
                    }

                    // params[0] and params[1] bound the patrol in fixed-point x. The actor turns
                    // around only when it has passed a bound while still heading outward.
                    if (self.posX < self.params[0] && self.facing == 1 || self.posX > self.params[1] && self.facing == 0) {
                        self.toggleFacing();
                    }
                }
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                Actor self = this;
                if (event == 0) {
                    self.stopMove();
                    self.animator.play(17, 1);
                }

                if (event == 1) {
                    if (!self.isFacingTarget()) {
                        self.toggleFacing();
                    }

                    self.params[4] -= MathUtil.frameMs;
                    int[] hit;
                    // A shot needs the animation finished, the cooldown in params[4] expired, and
                    // a hit point found by markerPoints.
                    if (self.animator.isFinished() && self.params[4] <= 0
                            && (hit = Game.markerPoints(self.animator, MathUtil.fromFixed(self.posX), MathUtil.fromFixed(self.posY))) != null) {
                        int dir = self.facing == 1 ? -1 : 1;
                        // The projectile speed is split as 0.6 of farLimit horizontally, in the
                        // facing direction, and -0.8 of farLimit vertically, which is upward.
                        Game.spawnShot(self.sprite, 0, 20, hit[0] << 8, hit[1] << 8, farLimit * dir * 6 / 10, (-farLimit << 3) / 10);
                        self.animator.play(15, 1);
                        self.params[4] = 1000;
                    }

                    if (self.params[4] <= 0 && self.animator.animation == 15) {
                        if (self.isNearPlayer()) {
                            self.animator.play(17, 1);
                            return;
                        }

                        self.requestAction(0);
                    }
                }
            }
            default: {
            }
        }
    }

    private boolean isNearPlayer() {
        int range = 160;
        // The patrol rectangle from params[0..3] must overlap the clip area before distance is
        // checked, so off-screen actors never react.
        int sx1 = MathUtil.fromFixed(params[0]) - Animator.viewTable[0][12];
        int sy1 = MathUtil.fromFixed(params[2]) - Animator.getOffsetY();
        int sx2 = MathUtil.fromFixed(params[1]) - Animator.viewTable[0][12];
        int sy2 = MathUtil.fromFixed(params[3]) - Animator.getOffsetY();

        if (!MathUtil.rectOverlap(MathUtil.clipRect, MathUtil.clipOrigin, sx1, sy1, sx2, sy2)) {
            return false;
        }

        int dx = MathUtil.fromFixed(Game.player.posX - posX);
        int dy = MathUtil.fromFixed(Game.player.posY - posY);
        // Comparing squared distances against 160 units avoids a square root. This assumes dx and
        // dy are small enough that their squares do not overflow.
        if (dx * dx + dy * dy <= range * range) {
            return true;
        }

        return false;
    }

    // Runs the handler of the current state; the argument selects which phase of it to run.
    private void runGrabberState(int event) {
        int current = this.state;
        // In the draw pass (argument 2), an actor with entryPending dispatches on previousState
        // instead of state, so the drawing can follow a different handler than the logic.
        if (event == 2 && this.entryPending) {
            current = this.previousState;
        }
        switch (current) {
            case 0: {
                if (event == 0) {
                    // previousState 6 waits a fixed 2000, previousState 5 waits a random 4000 to
                    // 6000, and any other value waits 0 and leaves on the first update.
                    if (this.previousState == 6) {
                        this.params[4] = 2000;
                    } else if (this.previousState == 5) {
                        this.params[4] = MathUtil.randomRange(4000, 6000);
                    } else {
                        this.params[4] = 0;
                    }
                    if (this.previousState == 4) {
                        // Positions are fixed point with 8 fraction bits, so a pixel value of 120
                        // becomes 30720.
                        this.posX = this.params[0] << 8;
                        this.posY = this.params[3] << 8;
                    }
                    stopMove();
                    clearFlag(0);
                    int anim = MathUtil.randomRange(0, 2);
                    this.animator.playReverse(anim, -1);
                    setFlag(4);
                    if (hasFlag(9)) {
                        clearFlag(9);
                        if (!isFacingTarget()) {
                            turnAround();
                        }
                    }
                }
                if (event == 1) {
                    // The actor counts down its wait only while it is outside the bounds or
                    // already facing the target. Otherwise it turns around at once.
                    if (!Game.inBounds(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom) || isFacingTarget()) {
                        this.params[4] -= MathUtil.frameMs;
                        if (this.params[4] >= 0) {
                            return;
                        }
                        // The overshoot below zero is clamped so params[4] never stays negative
                        // for the next state.
                        this.params[4] = 0;
                        if (this.previousState == 6) {
                            turnAround();
                        }
                    } else {
                        turnAround();
                    }
                    requestAction(5);
                }
                return;
            }
            case 1: {
                if (event == 0) {
                    this.statusBits = 0;
                }
                if (event == 1) {
                    resetIfIdle(this);
                }
                if (event != 3) {
                    return;
                }
                this.statusBits = 0;
                return;
            }
            case 2: {
                if (event == 0) {
                    if (this.landed != 0) {
                        this.animator.playReverse(16, -1);
                    } else {
                        this.animator.playReverse(2 + moveToggle, 1);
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
                if (event == 1) {
                    if (!hasFlag(8)) {
                        if (!this.animator.isFinished()) {
                            Animator animator = this.animator;
                            // A landed actor that is still playing animation 16 returns to idle
                            // without waiting for the animation to end.
                            if (animator.animation == 16 && this.landed == 0) {
                                requestAction(0);
                            }
                        } else {
                            requestAction(0);
                        }
                    } else if (hasFlag(1)) {
                        clearFlag(8);
                    }
                }
                if (event != 3) {
                    return;
                }
                // Flag 9 makes the next idle entry turn the actor if it is not facing its target.
                setFlag(9);
                return;
            }
            case 3: {
                if (event == 0) {
                    stopMove();
                    this.timer = 1000;
                    if (!hasFlag(1)) {
                        setVelocityAngle(this.facing == 1 ? angleD : angleC, chaseTicks);
                        setFlag(8);
                    }
                }
                if (event == 1) {
                    if (!hasFlag(8)) {
                        tickTimer(this);
                    } else if (hasFlag(1)) {
                        clearFlag(8);
                        requestAction(0);
                    }
                }
                if (event != 2) {
                    return;
                }
                drawAnimation(this);
                return;
            }
            case 4: {
                if (event == 0) {
                    this.animator.playReverse(6, 1);
                    if (!isFacingTarget()) {
                        turnAround();
                    }
                    // Flag 0 is set only after the facing check, so the turn happens before the
                    // actor is destroyed.
                    setFlag(0);
                    destroy(this);
                    Game.player.clearFlag(15);
                }
                if (event == 1) {
                    onAnimationEnd(this);
                }
                if (event != 3) {
                    return;
                }
                setFlag(1);
                return;
            }
            case 5: {
                if (event == 0) {
                    this.animator.playReverse(1, -1);
                    computeVelocity();
                    startMove(bounceBase);
                    this.params[4] = MathUtil.randomRange(4000, 6000);
                    // When the actor has already passed an end of its patrol range
                    // params[0]..params[2] while facing further out, it turns back. Facing 1 moves
                    // toward smaller x and facing 0 toward larger x.
                    if ((MathUtil.fromFixed(this.posX) < this.params[0] && this.facing == 1) || (MathUtil.fromFixed(this.posX) > this.params[2] && this.facing == 0)) {
                        turnAround();
                    }
                }
                if (event == 1) {
                    if (overlapsPlayer()) {
                        Actor actor = this;
                        int dx = ((Game.player.boundRight + Game.player.boundLeft) >> 1) - MathUtil.fromFixed(actor.posX);
                        int dy = ((Game.player.boundBottom + Game.player.boundTop) >> 1) - ((actor.boundBottom + actor.boundTop) >> 1);
                        // This is the squared distance between centres. Below 10000 means closer
                        // than 100 pixels, so no square root is needed.
                        int dist = (dx * dx) + (dy * dy);
                        if (dist < 10000) {
                            attackMode = 1;
                        } else if (MathUtil.randomRange(0, 10) < 8) {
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
                    this.params[4] -= MathUtil.frameMs;
                    if (this.params[4] < 0) {
                        this.params[4] = 0;
                        requestAction(0);
                    }
                    if (this.facing == 0) {
                        if (MathUtil.fromFixed(this.posX) >= this.params[2]) {
                            turnAround();
                        }
                    } else if (MathUtil.fromFixed(this.posX) <= this.params[0]) {
                        turnAround();
                    }
                }
                return;
            }
            case 6: {
                if (event == 0) {
                    this.speed = scrollSpeed;
                    this.moving = true;
                    this.animator.playReverse(8, -1);
                    if (this.previousState == 10 && !isFacingTarget()) {
                        turnAround();
                    }
                    computeVelocity();
                    updateSpriteFacing();
                }
                if (event == 1) {
                    if (!overlapsPlayer()) {
                        requestAction(0);
                    }
                    Animator animator = this.animator;
                    if (animator.animation == 7) {
                        this.params[4] -= MathUtil.frameMs;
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
                if (event == 0) {
                    stopMove();
                    this.animator.playReverse(9, 1);
                    clearFlag(4);
                }
                if (event == 1) {
                    boolean hitPlayer = Game.rectsOverlap(Game.player.boundLeft, Game.player.boundTop, Game.player.boundRight - Game.player.boundLeft, Game.player.boundBottom - Game.player.boundTop, this.boundLeft, this.boundTop, this.boundRight - this.boundLeft, this.boundBottom - this.boundTop);
                    Animator animator = this.animator;
                    if (animator.animation != 9) {
                        // The actor is moving toward the player, so a touch from behind does not
                        // count as a hit.
                        boolean sameSide = (this.velocityX > 0 && Game.player.posX - this.posX > 0) || (this.velocityX < 0 && Game.player.posX - this.posX < 0);
                        if (hitPlayer && sameSide && Game.player.state != 4) {
                            stopMove();
                            // The actor is placed half its own width beyond the player's edge on
                            // the side it faces, so the two are snapped side by side.
                            int tx = this.facing == 1 ? Game.player.boundRight + ((this.boundRight - this.boundLeft) >> 1) : Game.player.boundLeft - ((this.boundRight - this.boundLeft) >> 1);
                            int ty = Game.player.boundBottom;
                            this.posX = tx << 8;
                            this.posY = ty << 8;
                            // Mode 1 turns the hit into a grab (state 8). Other modes deal one
                            // damage at once and back off (state 9).
                            if (attackMode == 1) {
                                this.animator.playReverse(11, 1);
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
                            turnAround();
                        }
                        requestAction(8);
                        stopMove();
                    } else if (this.animator.isFinished()) {
                        // A retreat tile is looked up only after the lunge animation finishes
                        // without a hit. If none is found, the actor stays where it is.
                        int[] marker = Game.markerPoints(this.animator, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
                        if (marker != null) {
                            this.posX = marker[0] << 8;
                            this.posY = marker[1] << 8;
                            this.animator.playReverse(10, 1);
                            setVelocityAngle(this.facing == 1 ? angleA : angleB, nearLimit);
                        }
                    }
                }
                return;
            }
            case 8: {
                if (event == 0) {
                    Game.player.setFlag(15);
                    // The grab marker (actor type 16) spawns 88 pixels above the player only when
                    // there is no cooldown. The clearAll(16) call below removes it again.
                    if (attackMode == 1 && cooldown <= 0) {
                        Animator animator = this.animator;
                        if (animator.animation != 53) {
                            Game.addMarker(16, -1, MathUtil.fromFixed(Game.player.posX), MathUtil.fromFixed(Game.player.posY) - 88, false);
                            Game.player.playLooped(116);
                        }
                    }
                }
                if (event == 1) {
                    // Each update in which input 11 or 5 is held adds to waitCount. A single count
                    // is enough to let the player break free without damage.
                    if (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) {
                        this.waitCount++;
                    }
                    // Keep holding while the player still plays the grabbed animation.
                    boolean holding = false;
                    if (!this.animator.isFinished()) {
                        Animator playerSprite = Game.player.animator;
                        // The grab lasts only while the actor's animation runs, the player shows
                        // sprite frame 116 and there is no cooldown.
                        holding = playerSprite.animation == 116 && cooldown <= 0;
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
                            Game.removeEffect(16);
                        }
                    }
                }
                if (event != 3) {
                    return;
                }
                Game.player.clearFlag(15);
                return;
            }
            case 9: {
                if (event == 0) {
                    // This uses the waitCount from the grab, so it must be read before it is reset
                    // below.
                    if (this.waitCount >= 1 && this.previousState == 8) {
                        this.animator.playReverse(16, -1);
                    } else {
                        this.animator.playReverse(0, 1);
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
                if (event == 1 && hasFlag(1)) {
                    turnAround();
                    requestAction(5);
                    clearFlag(0);
                    return;
                }
                return;
            }
            case 10: {
                if (event == 0) {
                    setFlag(4);
                    this.animator.playReverse(14, -1);
                    computeVelocity();
                    startMove(brakeTicks);
                }
                if (event == 1) {
                    boolean outL = MathUtil.fromFixed(this.posX) < this.params[0];
                    boolean outR = MathUtil.fromFixed(this.posX) > this.params[2];
                    if (outL || outR) {
                        turnAround();
                        setBounds(this);
                        // On leaving the range, the actor is pushed 25 pixels (6400 in fixed
                        // point) back inward if it still touches the player, so the two do not
                        // stay overlapped.
                        if (Game.intersects(Game.player.boundLeft, Game.player.boundTop, Game.player.boundRight, Game.player.boundBottom, this.boundLeft, this.boundTop, this.boundRight, this.boundBottom)) {
                            if (outL) {
                                this.posX += 6400;
                            } else {
                                this.posX -= 6400;
                            }
                        }
                        requestAction(5);
                        return;
                    }
                    Animator animator = this.animator;
                    if (animator.animation == 14) {
                        // decelRate is per second, scaled by the frame time in milliseconds. For
                        // example, a rate of 300 over a 50 ms frame takes 15 off the speed.
                        this.speed -= (decelRate * MathUtil.frameMs) / 1000;
                        // Speed is clamped at zero, and the braking animation 15 plays only once
                        // because the sprite id then changes away from 14.
                        if (this.speed < 0) {
                            this.speed = 0;
                            this.animator.playReverse(15, 1);
                        }
                    } else if (this.animator.isFinished()) {
                        requestAction(0);
                    }
                }
                return;
            }
            case 11: {
                if (event == 0) {
                    this.params[4] = 800;
                    stopMove();
                    this.animator.playReverse(12, 1);
                }
                if (event == 1) {
                    Animator animator = this.animator;
                    // The boost starts only after windup animation 12 finishes. Until then the
                    // range and hit checks below still run.
                    if (animator.animation == 12 && this.animator.isFinished()) {
                        this.speed = boostSpeed;
                        this.moving = true;
                        this.animator.playReverse(13, -1);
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
                    boolean hitPlayer = Game.rectsOverlap(Game.player.boundLeft, Game.player.boundTop, Game.player.boundRight - Game.player.boundLeft, Game.player.boundBottom - Game.player.boundTop, this.boundLeft, this.boundTop, this.boundRight - this.boundLeft, this.boundBottom - this.boundTop);
                    boolean sameSide = (this.velocityX > 0 && Game.player.posX - this.posX > 0) || (this.velocityX < 0 && Game.player.posX - this.posX < 0);
                    // The boost ends on touching the player only when moving toward them, in the
                    // same way as the lunge check in case 7.
                    if (hitPlayer && sameSide) {
                        requestAction(12);
                    }
                }
                return;
            }
            case 12: {
                if (event == 0) {
                    stopMove();
                    this.animator.playReverse(10, 1);
                }
                if (event != 1) {
                    // The exit pass sets up the retreat velocity only when phase is 2.
                    if (event == 3 && this.phase == 2) {
                        boolean outL = MathUtil.fromFixed(this.posX) < this.params[0];
                        boolean outR = MathUtil.fromFixed(this.posX) > this.params[2];
                        int angle = (outL || outR) ? (outL ? angleD : angleC) : (this.facing == 1 ? angleD : angleC);
                        setVelocityAngle(angle, idleTicks);
                    }
                    return;
                }
                Animator animator = this.animator;
                // The outcome is decided only after animation 10 completes. A hit does one damage
                // and backs off, and a miss turns the actor and resumes patrol.
                if (animator.animation == 10 && this.animator.isFinished()) {
                    stopMove();
                    boolean hitPlayer = Game.rectsOverlap(Game.player.boundLeft, Game.player.boundTop, Game.player.boundRight - Game.player.boundLeft, Game.player.boundBottom - Game.player.boundTop, this.boundLeft, this.boundTop, this.boundRight - this.boundLeft, this.boundBottom - this.boundTop);
                    if (hitPlayer) {
                        int tx = this.facing == 1 ? Game.player.boundRight - ((this.boundLeft - this.boundRight) >> 1) : Game.player.boundLeft + ((this.boundLeft - this.boundRight) >> 1);
                        int ty = Game.player.boundBottom;
                        this.posX = tx << 8;
                        this.posY = ty << 8;
                        Game.player.takeDamage(1);
                        Game.player.requestAction(2);
                        requestAction(9);
                    } else {
                        turnAround();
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
        if (this.dirty) {
            // The exit pass must run before commitState so that the old state's handler still sees
            // its own fields when it cleans up.
            runGrabberState(3);
            commitState(this);
        }
    }

    /**
     * This reverses facing and updates the sprite to match. It does not change velocity by itself.
     */
    private void turnAround() {
        toggleFacing();
        updateSpriteFacing();
    }

    private boolean overlapsPlayer() {
        int range = MathUtil.sightRange;
        // The sight box is twice as tall as the patrol band params[1]..params[3] and ends at the
        // actor's feet.
        int hi = (this.params[3] - this.params[1]) << 1;
        // The box extends sightRange pixels only on the side the actor faces, so a player behind
        // it is never seen.
        int lx = MathUtil.fromFixed(this.posX) + (this.facing == 0 ? 0 : -range);
        int ly = MathUtil.fromFixed(this.posY) - hi;
        int rx = MathUtil.fromFixed(this.posX) + (this.facing == 0 ? range : 0);
        int ry = MathUtil.fromFixed(this.posY);
        return Game.rectsOverlap(Game.player.boundLeft, Game.player.boundTop, Game.player.boundRight - Game.player.boundLeft, Game.player.boundBottom - Game.player.boundTop, lx, ly, rx - lx, ry - ly);
    }

    private void startAttack() {
        // Mode 3 skips the windup and goes straight into the grab state 8. Other modes play
        // animation 7, and case 6 moves to state 7 once the 800 ms in params[4] runs out.
        if (attackMode == 3) {
            this.params[4] = 800;
            stopMove();
            this.animator.playReverse(11, -1);
            requestAction(8);
            return;
        }
        this.params[4] = 800;
        stopMove();
        this.animator.playReverse(7, -1);
    }

    /**
     * Event codes: 0 runs on entering a state, 1 every frame, 2 draws, and 3 runs on leaving
     * (processDirty sends 3 before commitState). While entryPending, drawing goes through previousState
     * instead of state.
     */
    private void runBossState(int event) {
        int stateId = this.state;
        if (event == 2 && entryPending) {
            stateId = previousState;
        }

        switch (stateId) {
            case 0: {
                Actor actor = this;
                if (event == 0) {
                    if (actor.hasFlag(1)) {
                        actor.stopMove();
                    }

                    actor.animator.play(0, -1);
                    // params[4] is a countdown in ms, reduced by frameMs each update and reused
                    // by several states.
                    actor.params[4] = 1000;
                    actor.clearFlag(8);
                }

                if (event == 1) {
                    actor.params[4] -= MathUtil.frameMs;
                    if (actor.params[4] <= 0) {
                        // Vertical distance in pixels. Within 100 px and on the params[7] row
                        // (hurt false) the actor charges (action 6); otherwise it fires beams
                        // (action 9).
                        int dy = MathUtil.fromFixed(actor.posY) - MathUtil.fromFixed(Game.player.posY);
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
                    actor.statusBits = 0;
                }

                if (event == 1) {
                    resetIfIdle(actor);
                }

                if (event == 3) {
                    actor.statusBits = 0;
                    actor.requestAction(7);
                }

                return;
            }
            case 2: {
                Actor actor = this;
                if (event == 0) {
                    actor.animator.play(17, 1);
                    actor.stopMove();
                }

                if (event == 1 && actor.animator.isFinished()) {
                    // comboQueued picks the next action: 8 when false, 0 when true.
                    if (!comboQueued) {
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
                    actor.animator.play(2, 1);
                    actor.stopMove();
                    actor.timer = 1000;
                }

                if (event == 1) {
                    Animator anim = actor.animator;
                    // Wind-up 2 is replaced by the idle loop when it ends, while tickTimer keeps
                    // counting the 1000 ms timer.
                    if (anim.animation == 2 && actor.animator.isFinished()) {
                        actor.animator.play(0, -1);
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
                    actor.animator.play(18, 1);
                    actor.stopMove();
                    Game.player.clearFlag(20);
                    // The actor unregisters itself and destroy runs at once. The death animation
                    // still plays, and the level only finishes when it is done.
                    current = null;
                    destroy(actor);
                }

                if (event == 1) {
                    actor.onAnimationEnd(actor);
                    if (actor.animator.isFinished()) {
                        Game.finishLevel();
                        Game.showScreen(23);
                    }
                }

                return;
            }
            case 5: {
                Actor actor = this;
                if (event == 0) {
                    actor.stopMove();
                    actor.animator.play(3, 1);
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

                if (event == 1 && actor.animator.isFinished()) {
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
                    actor.animator.play(2, 1);
                    actor.clearFlag(8);
                    finished = false;
                }

                if (event == 1) {
                    if (actor.animator.isFinished()) {
                        Animator anim = actor.animator;
                        if (anim.animation == 2) {
                            actor.animator.play(1, -1);
                            // The charge starts only after the wind-up animation 2 finishes. Flag
                            // 8 then means contact, and a 3000 ms limit ends a charge that misses.
                            actor.startMove(alertRange);
                            actor.setFlag(6);
                            actor.params[4] = 3000;
                        }
                    }

                    Animator anim = actor.animator;
                    if (anim.animation == 1) {
                        if (actor.hasFlag(8)) {
                            actor.requestAction(5);
                            actor.clearFlag(8);
                            finished = true;
                        }

                        actor.params[4] -= MathUtil.frameMs;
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
                    // randomRange(0, 4) must give one of 0 to 3; moveToCorner ignores any other
                    // value and leaves the position unchanged.
                    int corner = MathUtil.randomRange(0, 4);
                    actor.moveToCorner(corner);
                    int dx = MathUtil.fromFixed(Game.player.posX) - MathUtil.fromFixed(actor.posX);
                    int dy = MathUtil.fromFixed(Game.player.posY) - MathUtil.fromFixed(actor.posY);
                    // too close to the player: take the next corner instead
                    if (dx * dx + dy * dy <= 10000) {
                        if (++corner > 3) {
                            corner = 0;
                        }

                        actor.moveToCorner(corner);
                    }

                    actor.animator.play(19, -1);
                    // The teleport target is stored as the previous position too, so movement code
                    // sees no step from the old place.
                    actor.prevX = actor.posX;
                    actor.prevY = actor.posY;
                }

                if (event == 1) {
                    Animator anim = actor.animator;
                    if (anim.animation == 19) {
                        actor.params[4] -= MathUtil.frameMs;
                        if (actor.params[4] <= 0) {
                            // Flag 21 on the player is cleared when the 2000 ms wait at the new
                            // corner runs out, before the reappear animation 16.
                            Game.player.clearFlag(21);
                            actor.animator.play(16, 1);
                        }
                    } else if (actor.animator.isFinished()) {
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
                    actor.animator.play(15, 1);
                    actor.setFlag(6);
                }

                if (event == 1 && actor.animator.isFinished()) {
                    actor.requestAction(7);
                }

                return;
            }
            case 9: {
                Actor actor = this;
                if (event == 0) {
                    actor.stopMove();
                    actor.animator.play(4, 1);
                    currentPhase = 0;
                    actor.clearFlag(8);
                    beamHasHit = false;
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

                    Animator anim = actor.animator;
                    if (anim.animation == 4) {
                        if (actor.animator.isFinished()) {
                            actor.animator.play(5, 1);
                            // The 500 ms wait after the wind-up delays the first attack animation.
                            actor.params[4] = 500;
                        }

                        return;
                    }

                    Animator phaseAnim = actor.animator;
                    if (phaseAnim.animation >= 5) {
                        Animator loopAnim = actor.animator;
                        if (loopAnim.animation <= 9 && actor.animator.isFinished()) {
                            actor.params[4] -= MathUtil.frameMs;
                            if (actor.params[4] <= 0) {
                                if (actor.animator.animation == 5) {
                                    actor.animator.play(10, 1);
                                } else {
                                    // The first attack after wind-up 5 is always 10. Later ones
                                    // add the phase and the +2 offset for the params[7] row.
                                    actor.animator.play(10 + currentPhase + (hurt ? 0 : 2), 1);
                                }

                                // -1 marks "no beam drawn yet". The hit test below stays off until
                                // the draw pass stores the new beam ends. beamHasHit is reset so
                                // each beam can hit once.
                                beamFromX = -1;
                                beamFromY = -1;
                                beamToX = -1;
                                beamToY = -1;
                                beamHasHit = false;
                            }
                        }
                    }

                    // Attack animations 10 to 14 each end one beam. With hurt set the sequence is
                    // 10, 11, 12; without it 10, 13, 14. So 12 or 14 marks the third beam
                    // (horizontal, diagonal, vertical) and ends the attack.
                    if (actor.animator.animation >= 10 && actor.animator.animation <= 14 && actor.animator.isFinished()) {
                        if (actor.animator.animation == 14 || actor.animator.animation == 12) {
                            actor.requestAction(8);
                            return;
                        }

                        // The next wind-up is 5 + phase (+2 when not hurt), so windups 6/7 or 8/9
                        // pair with attacks 11/12 or 13/14.
                        ++currentPhase;
                        actor.params[4] = 500;
                        actor.animator.play(5 + currentPhase + (hurt ? 0 : 2), 1);
                    }

                    // Uses beam ends stored by the last draw pass (event 2), so hits lag drawing
                    // by one frame. The player box bottom is boundBottom when the box is taller than 15,
                    // otherwise boundTop + 40. beamHasHit stops a second hit from the same beam.
                    if (beamFromX != -1 && !beamHasHit && Game.hitTest(Game.player.boundLeft, Game.player.boundTop, Game.player.boundRight, Game.player.boundBottom - Game.player.boundTop > 15 ? Game.player.boundBottom : Game.player.boundTop + 40, beamFromX, beamFromY, beamToX, beamToY)) {
                        Game.player.takeDamage(1);
                        Game.player.requestAction(2);
                        beamHasHit = true;
                    }
                }

                if (event == 2) {
                    Animator anim = actor.animator;
                    int[] hotspot;
                    // The beam is drawn only once a wind-up animation (5 to 9) has finished, while
                    // its countdown is still non-negative, and only when the frame has a hotspot.
                    if (anim.animation >= 5 && actor.animator.animation <= 9 && actor.animator.isFinished() && actor.params[4] >= 0 && (hotspot = actor.sprite.getAnchorPoints(actor.animator.frame)) != null) {
                        // The hotspot x is mirrored when facing is 1, so the beam starts on the
                        // turned side.
                        if (actor.facing == 1) {
                            hotspot[0] = -hotspot[0];
                        }

                        // beam runs from the hotspot towards the stored corner, per phase horizontally, diagonally or vertically
                        int fromX = MathUtil.fromFixed(actor.posX) + hotspot[0] - Animator.viewTable[0][12];
                        int fromY = MathUtil.fromFixed(actor.posY) + hotspot[1] - Animator.getOffsetY();
                        int toX;
                        // Phases 0 and 1 move x toward the target corner; phase 2 keeps x, giving
                        // a vertical beam.
                        if ((defaultFrame & 4) != 0) {
                            if (currentPhase != 0 && currentPhase != 1) {
                                toX = fromX;
                            } else {
                                toX = MathUtil.fromFixed(actor.params[9]) - Animator.viewTable[0][12];
                            }
                        } else if (currentPhase != 0 && currentPhase != 1) {
                            toX = fromX;
                        } else {
                            toX = MathUtil.fromFixed(actor.params[8]) - Animator.viewTable[0][12];
                        }

                        int toY;
                        // Phases 1 and 2 move y toward the target corner; phase 0 keeps y, giving
                        // a horizontal beam.
                        if ((defaultFrame & 1) != 0) {
                            if (currentPhase != 2 && currentPhase != 1) {
                                toY = fromY;
                            } else {
                                toY = MathUtil.fromFixed(actor.params[7]) - Animator.getOffsetY();
                            }
                        } else if (currentPhase != 2 && currentPhase != 1) {
                            toY = fromY;
                        } else {
                            toY = MathUtil.fromFixed(actor.params[6]) - Animator.getOffsetY();
                        }

                        // The offsets subtracted above are added back, so the hit test gets
                        // coordinates without the offsets applied for drawing.
                        beamFromX = fromX + Animator.viewTable[0][12];
                        beamFromY = fromY + Animator.getOffsetY();
                        beamToX = toX + Animator.viewTable[0][12];
                        beamToY = toY + Animator.getOffsetY();

                        // Width index w draws a pair of lines offset by w on either side of the
                        // beam, in colour beamColors[w]. beamColors must be at least as long as
                        // paletteDelays.
                        for (int w = 0; w < paletteDelays.length; w++) {
                            if (actor.params[4] >= 250 - paletteDelays[w] && actor.params[4] <= 250 + paletteDelays[w]) {
                                if (currentPhase == 0) {
                                    int color = beamColors[w];
                                    MathUtil.graphics.setColor(color);
                                    MathUtil.drawLine(fromX, fromY + w, toX, toY + w);
                                    MathUtil.drawLine(fromX, fromY - w, toX, toY - w);
                                } else if (currentPhase == 2) {
                                    int color = beamColors[w];
                                    MathUtil.graphics.setColor(color);
                                    MathUtil.drawLine(fromX + w, fromY, toX + w, toY);
                                    MathUtil.drawLine(fromX - w, fromY, toX - w, toY);
                                } else if (currentPhase == 1) {
                                    // Diagonal beams are thickened across the line. The direction
                                    // depends on whether the diagonal rises or falls, and the
                                    // extra lines offset by 1 fill gaps between the steps.
                                    if ((defaultFrame & 4) != 0 && (defaultFrame & 1) != 0 || (defaultFrame & 8) != 0 && (defaultFrame & 2) != 0) {
                                        int color = beamColors[w];
                                        MathUtil.graphics.setColor(color);
                                        MathUtil.drawLine(fromX + w, fromY - w, toX + w, toY - w);
                                        MathUtil.drawLine(fromX + w - 1, fromY - w, toX + w - 1, toY - w);
                                        MathUtil.drawLine(fromX - w, fromY + w, toX - w, toY + w);
                                        MathUtil.drawLine(fromX - w + 1, fromY + w, toX - w + 1, toY + w);
                                    } else {
                                        int color = beamColors[w];
                                        MathUtil.graphics.setColor(color);
                                        MathUtil.drawLine(fromX + w, fromY + w, toX + w, toY + w);
                                        MathUtil.drawLine(fromX + w - 1, fromY + w, toX + w - 1, toY + w);
                                        MathUtil.drawLine(fromX - w, fromY - w, toX - w, toY - w);
                                        MathUtil.drawLine(fromX - w + 1, fromY - w, toX - w + 1, toY - w);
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
            runBossState(3);
            commitState(this);
        }
    }

    // moves to one of the four corner points stored in params
    private void moveToCorner(int corner) {
        switch(corner) {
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

    /**
     * Runs one state's handler for an event: 0 on entry, 1 each frame, 2 as a post-step that
     * targets previousState when entryPending, and 3 on exit.
     */
    private void runSoldierState(int event) {
        int stateId = this.state;
        if (event == 2 && entryPending) {
            // Event 2 is dispatched to the state being entered rather than the current one, so
            // entry-time checks see the next state.
            stateId = previousState;
        }
        switch(stateId) {
        default:
        	break;
        case 0:
            if (event == 0) {
                setIdleAnim();
                // Entering idle with state 2 pending starts a 2000 ms pause under flag 10, during
                // which the idle decision below is skipped.
                if (previousState == 2) {
                    params[5] = 2000;
                    setFlag(10);
                }
            }
            if (event == 1) {
                if (hasFlag(10)) {
                    params[5] -= MathUtil.frameMs;
                    if (params[5] <= 0) {
                        clearFlag(10);
                    }
                    return;
                }
                // params[4] selects the idle behaviour: 0 leads to state 6, 1 to state 7 and 2 to
                // state 5; any other value stays idle.
                if (params[4] == 0) {
                    requestAction(6);
                    return;
                }
                if (params[4] == 1) {
                    requestAction(7);
                    return;
                }
                if (params[4] == 2) {
                    requestAction(5);
                }
            }
            break;
        case 1:
            if (event == 0) {
                statusBits = 0;
            }
            if (event == 1) {
                resetIfIdle(this);
            }
            if (event == 3) {
                statusBits = 0;
            }
            break;
        case 3:
            if (event == 0) {
                stopMove();
                timer = 1000;
            }
            if (event == 1) {
                tickTimer(this);
            }
            if (event == 2) {
                drawAnimation(this);
            }
            break;
        // State 11 runs attack bursts: params[5] is a cooldown in ms, params[6] a start offset
        // into attackSequence, and params[7] the step within the burst, with -1 meaning no burst
        // chosen yet.
        case 11:
            if (event == 0) {
                stopMove();
                animator.play(0, -1);
                params[5] = 0;
                params[7] = -1;
                params[6] = -1;
            }
            if (event == 1) {
                // Losing sight of the player leads to state 12 unless params[4] is 2, so a
                // params[4] of 2 keeps attacking with no sight check.
                if (!isPlayerVisible() && params[4] != 2) {
                    requestAction(12);
                    return;
                }
                if (isTargetInRange()) {
                    requestAction(8);
                    return;
                }
                if (params[5] > 0) {
                    params[5] -= MathUtil.frameMs;
                    return;
                }
                if (params[6] == -1) {
                    // The offset is a multiple of 3, 0 to 15 if randomRange includes both ends, so
                    // each burst reads three consecutive attackSequence entries.
                    int i = MathUtil.randomRange(0, 5);
                    params[6] = i * 3;
                    params[7] = 0;
                }
                Actor actor = this;
                Actor player;
                int playerX = MathUtil.fromFixed((player = Game.player).posX);
                int x = MathUtil.fromFixed(actor.posX);
                int boxLeft = actor.params[0];
                int boxTop = actor.params[1];
                // params[0..3] hold a left, top, right and bottom box; width and height are taken
                // as differences for Game.rectsOverlap.
                int boxWidth = actor.params[2] - actor.params[0];
                int boxHeight = actor.params[3] - actor.params[1];
                int playerLeft = player.boundLeft;
                int playerTop = player.boundTop;
                int playerWidth = player.boundRight - player.boundLeft;
                int playerHeight = player.boundBottom - player.boundTop;
                // Repositions only when the boxes don't overlap and the squared horizontal gap
                // exceeds 14400, which is more than 120 units apart.
                boolean playerFar = !Game.rectsOverlap(boxLeft, boxTop, boxWidth, boxHeight, playerLeft, playerTop, playerWidth, playerHeight) && (playerX - x) * (playerX - x) > 14400;
                if (playerFar) {
                    // Animations 1, 9 and 13 are the alert animations set by setAlertAnim, so an
                    // actor that is already moving is not restarted.
                    if (animator.animation != 1 && animator.animation != 9 && animator.animation != 13) {
                        startMove(bobAmplitude);
                        setAlertAnim();
                    }
                    // Turns around at the params[0] or params[2] edge only when still facing
                    // outward, so the actor never walks past its box.
                    if (MathUtil.fromFixed(posX) < params[0] && facing == 1 || MathUtil.fromFixed(posX) > params[2] && facing == 0) {
                        toggleFacing();
                        computeVelocity();
                        requestAction(6);
                    }
                    // isLooping is per actor, so the reposition-stop state is not shared by actors
                    // using this handler.
                    isLooping = true;
                    return;
                }
                if (isLooping) {
                    animator.play(0, -1);
                    stopMove();
                    isLooping = false;
                }
                // Animations 0 and 5 mean ready for the next shot, 2 and 6 are shots in progress,
                // and any other animation waits this frame.
                if (animator.animation != 0 && animator.animation != 5) {
                    if (animator.animation == 2) {
                        // Flag 8 limits each shot animation to one projectile and is cleared when
                        // the next shot is chosen.
                        if (!hasFlag(8)) {
                            fireAtPlayer();
                        }
                        if (animator.isFinished()) {
                            animator.play(0, -1);
                            params[5] = 500;
                            params[7]++;
                        }
                    } else if (animator.animation == 6) {
                        if (!hasFlag(8)) {
                            fireAtPlayer();
                        }
                        if (animator.isFinished()) {
                            animator.play(5, -1);
                            params[5] = 500;
                            params[7]++;
                        }
                    }
                } else {
                    int shot;
                    // A sequence value of 0 becomes the other shot type when the player's boundTop is
                    // greater than this actor's.
                    if ((shot = attackSequence[params[6] + params[7]]) == 0 && Game.player.boundTop > boundTop) {
                        shot = 1;
                    }
                    if (shot == 0) {
                        animator.play(2, 1);
                    } else if (shot == 1) {
                        animator.play(6, 1);
                    } else if (shot == 2) {
                        params[5] = 1000;
                        params[7]++;
                    }
                    clearFlag(8);
                }
                // After three steps the burst resets and a 2000 ms cooldown starts before a new
                // offset is picked.
                if (params[7] == 3) {
                    params[7] = -1;
                    params[6] = -1;
                    params[5] = 2000;
                }
            }
            break;

        // State 9 sweeps an aim angle in params[9], fixed point shifted by 8, up to aimSweepMax and
        // back down to aimSweepMin, then holds 3500 ms with flag 9 set.
        case 9:
            if (event == 0) {
                stopMove();
                animator.play(14, -1);
                params[5] = 200;
                params[9] = 0;
                params[8] = 0;
                clearFlag(9);
            }
            if (event == 1) {
                if (!isPlayerVisible() && params[4] != 2) {
                    requestAction(12);
                    return;
                }
                if (hasFlag(9)) {
                    params[5] -= MathUtil.frameMs;
                    if (params[5] <= 0) {
                        params[5] = 200;
                        clearFlag(9);
                    }
                    return;
                }
                if (params[8] == 0) {
                    // The step is aimSweepRate units per second scaled by the frame time; with
                    // aimSweepRate 42 and frameMs 50 it adds about 2.1 units (537 in fixed point).
                    params[9] += (aimSweepRate << 8) * MathUtil.frameMs / 1000;
                    if (params[9] >= (aimSweepMax << 8)) {
                        params[9] = aimSweepMax << 8;
                        params[8] = 1;
                    }
                } else {
                    params[9] -= (aimSweepRate << 8) * MathUtil.frameMs / 1000;
                    if (params[9] <= (aimSweepMin << 8)) {
                        // Reaching aimSweepMin snaps the angle to 0, not to aimSweepMin, so each sweep
                        // restarts from zero.
                        params[9] = 0;
                        params[8] = 0;
                        params[5] = 3500;
                        setFlag(9);
                    }
                }
                int angle = MathUtil.fromFixed(params[9]);
                // Thresholds of 10 and 30 degrees, converted to MathUtil angle units, choose one
                // of five tilt animations.
                if (angle > 30 * MathUtil.fullTurn / 360) {
                    animator.play(16, -1);
                } else if (angle > 10 * MathUtil.fullTurn / 360) {
                    animator.play(15, -1);
                } else if (angle < -(30 * MathUtil.fullTurn / 360)) {
                    animator.play(18, -1);
                } else if (angle < -(10 * MathUtil.fullTurn / 360)) {
                    animator.play(17, -1);
                } else {
                    animator.play(14, -1);
                }
                while (angle < 0) angle += MathUtil.fullTurn;
                params[5] -= MathUtil.frameMs;
                if (params[5] <= 0) {
                    // Adding 200 rather than assigning keeps the 200 ms firing rhythm even when a
                    // frame overshoots.
                    params[5] += 200;
                    int muzzle[] = Game.markerPoints(animator, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
                    if (muzzle != null) {
                        // A mirrored sprite mode of 2 flips the horizontal launch direction.
                        int dir = animator.getMirror() == 2 ? -1 : 1;
                        Sprite sprite = Game.sprites[15];
                        int muzzleX = muzzle[0];
                        int muzzleY = muzzle[1];
                        // cos of rightAngle minus the angle gives the sine part, negated so
                        // that a positive angle aims upward.
                        Game.spawnShot(sprite, 5, 1, muzzleX << 8, muzzleY << 8, 64 * MathUtil.cos(angle) * dir, -(64 * MathUtil.cos(MathUtil.rightAngle - angle)), 1);
                    }
                }
            }
            break;

        // The dying state plays its animation and calls destroy on entry; the frame update then
        // waits on onAnimationEnd.
        case 4:
            if (event == 0) {
                if (kind == 40) {
                    animator.play(23, 1);
                } else if (kind == 41) {
                    animator.play(28, 1);
                } else if (kind == 42) {
                    animator.play(33, 1);
                }
                stopMove();
                setFlag(0);
                destroy(this);
            }
            if (event == 1) {
                onAnimationEnd(this);
            }
            break;

        case 10:
            if (event == 0) {
                stopMove();
                animator.play(10, 1);
                clearFlag(8);
            }
            if (event == 1) {
                if (!isPlayerVisible() && params[4] != 2) {
                    requestAction(12);
                    return;
                }
                if (isTargetInRange()) {
                    requestAction(8);
                    return;
                }
                if (animator.isFinished() && params[4] != 2) {
                    requestAction(0);
                    return;
                }
                if (!hasFlag(8)) {
                    int muzzle[] = Game.markerPoints(animator, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
                    if (muzzle != null) {
                        final int dir = facing == 0 ? 1 : -1;
                        // Launch velocity is three fifths of farLimit horizontally and four fifths
                        // upward, toward the facing side.
                        Game.spawnShot(sprite, 4, 34, muzzle[0] << 8, muzzle[1] << 8, farLimit * dir * 3 / 5, (-farLimit << 2) / 5);
                        setFlag(8);
                    }
                }
            }
            break;

        case 5:
            if (event == 0) {
                if (kind == 40) {
                    animator.play(0, 1);
                } else if (kind == 41) {
                    animator.play(8, 1);
                } else if (kind == 42) {
                    animator.play(12, 1);
                }
            }
            if (event == 1) {
                if (isPlayerVisible()) {
                    if (isTargetInRange()) {
                        requestAction(8);
                    } else {
                        enterAttackState();
                    }
                }
            }
            break;

        case 7:
            if (event == 0) {
                setIdleAnim();
                params[5] = 4000;
            }
            if (event == 1) {
                if (!isPlayerVisible()) {
                    if (params[5] > 0) {
                        params[5] -= MathUtil.frameMs;
                        if (params[5] <= 0) {
                            toggleFacing();
                            params[5] = 4000;
                        }
                    }
                    return;
                }
                if (isTargetInRange()) {
                    requestAction(8);
                } else {
                    enterAttackState();
                }
            }
            break;

        case 12:
            if (event == 0) {
                stopMove();
                if (kind == 40) {
                    animator.play(37, 1);
                } else if (kind == 41) {
                    animator.play(38, 1);
                } else if (kind == 42) {
                    animator.play(39, 1);
                }
                params[5] = 3000;
            }
            if (event == 1) {
                // Animations 37 to 39 are the per-kind entry animations for state 12; once one
                // finishes and the player is seen the actor attacks again, and after 3000 ms it
                // returns to idle in any case.
                if ((animator.animation == 37 || animator.animation == 39 || animator.animation == 38) && animator.isFinished()) {
                    if (isPlayerVisible()) {
                        if (isTargetInRange()) {
                            requestAction(8);
                        } else {
                            enterAttackState();
                        }
                    }
                }
                params[5] -= MathUtil.frameMs;
                if (params[5] <= 0) {
                    requestAction(0);
                }
            }
            break;

        // State 8 is melee: a 1000 ms wind-up that cancels if the player gets more than 50 units
        // away, then an attack animation whose box is tested every frame.
        case 8:
            if (event == 0) {
                stopMove();
                if (!isFacingTarget()) {
                    toggleFacing();
                }
                setIdleAnim();
                params[5] = 1000;
            }
            if (event == 1) {
                if (params[5] > 0) {
                    params[5] -= MathUtil.frameMs;
                    if (horizontalDistance() > 50) {
                        requestAction(0);
                        return;
                    }
                    if (params[5] <= 0) {
                        if (kind == 40) {
                            animator.play(7, 1);
                        } else if (kind == 41) {
                            animator.play(11, 1);
                        } else {
                            // Kind 42 has no melee animation and switches to the sweeping attack
                            // of state 9 instead.
                            requestAction(9);
                        }
                    }
                    return;
                }
                if (animator.isFinished()) {
                    requestAction(0);
                    return;
                }
                Actor player = Game.player;
                measureAttackBox(this);
                // A negative width or height means measureAttackBox found no active box this frame.
                if (bounds[2] < 0 || bounds[3] < 0) return;
                // A player already in state 36 is skipped, so one swing deals damage only once.
                if (player.state != 36 && Game.intersects(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], player.boundLeft, player.boundTop, player.boundRight, player.boundBottom)) {
                    // Flags 16 and 17 tell the player which side the hit came from.
                    player.setFlag(isRightOf(player) ? 17 : 16);
                    player.requestAction(36);
                    player.takeDamage(1);
                }
            }
            break;

        case 6:
            if (event == 0) {
                params[5] = 0;
                setAlertAnim();
                updateSpriteFacing();
                startMove(alertLevel);
                if (MathUtil.fromFixed(posX) < params[0] && facing == 1 || MathUtil.fromFixed(posX) > params[2] && facing == 0) {
                    toggleFacing();
                    computeVelocity();
                }
            }
            if (event == 1) {
                if (isPlayerVisible()) {
                    if (isTargetInRange()) {
                        requestAction(8);
                    } else {
                        requestAction(12);
                    }
                    return;
                }
                if (params[5] > 0) {
                    params[5] -= MathUtil.frameMs;
                    if (params[5] <= 0) {
                        toggleFacing();
                        startMove(alertLevel);
                        setAlertAnim();
                    }
                    return;
                }
                // Patrols to the params[2] edge when facing 0 and to params[0] otherwise, then
                // rests 2000 ms and turns.
                if (facing == 0) {
                    if (MathUtil.fromFixed(posX) >= params[2]) {
                        params[5] = 2000;
                        stopMove();
                        setIdleAnim();
                    }
                } else if (MathUtil.fromFixed(posX) <= params[0]) {
                    params[5] = 2000;
                    stopMove();
                    setIdleAnim();
                }
            }
            break;

        case 2:
            if (event == 0) {
                if (kind == 40) {
                    animator.play(19 + comboStep, 1);
                } else if (kind == 41) {
                    animator.play(24 + comboStep, 1);
                } else if (kind == 42) {
                    animator.play(29 + comboStep, 1);
                }
                if (!isFacingTarget()) {
                    toggleFacing();
                }
                stopMove();
            }
            if (event == 1) {
                if (animator.isFinished()) {
                    requestAction(0);
                }
            }
            break;
        }
    }

    /**
     * Runs the exit handler (event 3) only when dirty before commitState.
     */
    private void flushPending() {
        if (dirty) {
            runSoldierState(3);
            commitState(this);
        }
    }

    private void enterAttackState() {
        if (kind == 40) {
            requestAction(11);
        } else if (kind == 41) {
            requestAction(10);
        } else if (kind == 42) {
            requestAction(9);
        }
    }

    private void setIdleAnim() {
        if (kind == 40) {
            animator.play(0, -1);
        } else if (kind == 41) {
            animator.play(8, -1);
        } else if (kind == 42) {
            animator.play(12, -1);
        }
    }

    private void setAlertAnim() {
        if (kind == 40) {
            animator.play(1, -1);
        } else if (kind == 41) {
            animator.play(9, -1);
        } else if (kind == 42) {
            animator.play(13, -1);
        }
    }

    private boolean isTargetInRange() {
        if (horizontalDistance() > 50) return false;
        // Flags 2 and 3 let the actor engage even when it isn't facing the player.
        if (!isFacingTarget() && !hasFlag(3) && !hasFlag(2)) return false;
        // Players in state 36 (being hit) or state 3 are not valid melee targets.
        if (Game.player.state == 36 || Game.player.state == 3) return false;
        return true;
    }

    private boolean isPlayerVisible() {
        if (!Game.inBounds(boundLeft, boundTop, boundRight, boundBottom)) return false;
        // Sight extends the actor's box 100 units toward its facing side: to the left for facing
        // 1, to the right otherwise.
        return Game.rectsOverlap(Game.player.boundLeft, Game.player.boundTop, Game.player.boundRight - Game.player.boundLeft, Game.player.boundBottom - Game.player.boundTop, facing == 1 ? boundLeft - 100 : boundLeft, boundTop, boundRight - boundLeft + 100, boundBottom - boundTop);
    }

    private void fireAtPlayer() {
        int muzzle[] = Game.markerPoints(animator, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
        if (muzzle != null) {
            final int angle = facing == 0 ? tiltNeutral : tiltLeft;
            int distance = horizontalDistance();
            // launch strength grows with the distance, clamped to 50..240
            int strength = (((distance < 50 ? 50 : distance > 240 ? 240 : distance) - 50) << 6) / 190 + 64;
            Sprite sheet = sprite;
            int shotX = muzzle[0] << 8;
            int muzzleY = muzzle[1];
            Game.spawnShot(sheet, 3, 36, shotX, muzzleY << 8, strength * MathUtil.cos(angle), strength * MathUtil.cos(MathUtil.rightAngle - angle), 1);
            setFlag(8);
        }
    }

    /**
     * Second handler with the same event protocol; here params[0] is a delay in ms, or -1 for an
     * actor that never enters the timed state 6.
     */
    private void runLauncherState(int event) {
        int stateId = state;
        if (event == 2 && entryPending) {
            stateId = previousState;
        }
        switch (stateId) {
        case 6:
            if (event == 0) {
                timer = 0;
                animator.play(5, 1);
            }
            if (event == 1) {
                timer += MathUtil.frameMs;
                if (timer >= params[0]) {
                    requestAction(7);
                }
            }
            break;

        case 7:
            if (event == 0) {
                animator.play(6, 1);
            }
            if (event == 1) {
                if (animator.isFinished()) {
                    requestAction(0);
                }
            }
            break;

        case 5:
            if (event == 0) {
                // Flag 15 holds the player while the launch animation plays.
                Game.player.setFlag(15);
            }
            if (event == 1) {
                if (animator.isFinished()) {
                    if (params[0] == -1) {
                        requestAction(0);
                    } else {
                        requestAction(6);
                    }
                    Game.player.velocityX = 0;
                    Game.player.clearFlag(15);
                    Game.player.requestAction(7);
                    // The pending state is applied and entered before the velocities are set, so
                    // state 7's entry code can't overwrite them.
                    Game.player.applyPendingState();
                    runEntryHook(Game.player);
                    Game.player.velocityX = velocityX;
                    Game.player.velocityY = velocityY;
                    Game.player.speed = 0;
                    // A velocityX of 0 keeps the player's current facing.
                    if (Game.player.velocityX > 0) {
                        Game.player.facing = 0;
                        Game.player.animator.setMirror(0);
                    } else if (Game.player.velocityX < 0) {
                        Game.player.facing = 1;
                        Game.player.animator.setMirror(2);
                    }
                    Game.player.animator.play(10, 1);
                    Game.player.clearFlag(7);
                    Game.setCameraMode(1, 0, 1, 2);
                }
            }
            break;

        case 0:
            if (event == 0) {
                if (previousState != 5) {
                    if (params[0] == -1) {
                        animator.play(0, -1);
                    } else {
                        animator.play(3, -1);
                    }
                } else {
                    animator.play(2, 1);
                }
            }
            if (event == 1) {
                if (animator.isFinished()) {
                    if (params[0] == -1) {
                        animator.play(0, -1);
                    } else {
                        animator.play(3, -1);
                    }
                }
                Actor player = Game.player;
                // The box is recomputed every frame from the current position into the shared
                // static bounds array.
                Game.computeHitBox(animator, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, bounds);
                boolean touchingPlayer = Game.rectsOverlap(player.boundLeft, player.boundTop, player.boundRight - player.boundLeft, player.boundBottom - player.boundTop, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                if (touchingPlayer) {
                    // Triggers when the player comes down onto it from above, or touches it while
                    // in state 0 or 5.
                    if (Game.player.prevY <= posY && Game.player.velocityY >= 0 || Game.player.state == 0 || Game.player.state == 5) {
                        if (params[0] == -1) {
                            animator.play(1, 1);
                        } else {
                            animator.play(4, 1);
                        }
                        requestAction(5);
                    }
                }
            }
            break;
        }
    }

    final void setPatrolTop(int value) {
        params[1] = value;
    }

	static void applyPattern(Actor actor, int pattern, int type, int color,
			int direction) {
		if (pattern != -1) {
			actor.params[0] = Game.findPath(pattern);
			actor.params[2] = 0;
			actor.params[3] = Game.pathStart(actor.params[0]);
		}

		if (direction == 1) {
			Game.player.timer = 0;
			mode = 0;

			Game.player.setFlag(6);

			Game.endRequested = true;
		}

		System.out
				.println(" pattern: " + pattern + "   palette: " + type + "   battleRound: " + color + "   endlevel: " + direction);
	}

	final void drawRegion(int type) {
		int[] markers;
		int viewLeft = Animator.viewTable[0][12];
		int viewTop = Animator.getOffsetY();
		if (this.kind == 48) {
			markers = Game.markerPoints(this.animator, MathUtil.fromFixed(this.posX)
					+ this.params[3], MathUtil.fromFixed(this.posY)
					+ this.params[4]);
		} else if (this.kind == 47) {
			markers = Game.markerPoints(this.animator, MathUtil.fromFixed(this.posX)
					+ viewLeft, MathUtil.fromFixed(this.posY) + viewTop);
		} else {
			markers = Game.markerPoints(this.animator, MathUtil.fromFixed(this.posX)
					+ viewLeft + this.params[5], MathUtil.fromFixed(this.posY)
					+ viewTop + this.params[6]);
		}
		if (markers != null) {
			for (int i = 0; i < markers.length; i += 2) {
				Game.spawnEffect(type, markers[i] << 8, markers[i + 1] << 8, 2);
			}
		}
	}

	final void matchTarget(int targetX, int targetY) {
		if (this.params[2] != -1) {
			return;
		}

		if ((targetX == this.params[1]) && (targetY == this.params[4])) {
			this.params[2] = 0;
		}
	}

	final void resetTarget() {
		this.params[2] = -1;

		this.params[3] = Game.pathStart(this.params[0]);
	}

	final void moveVertical(int deltaY) {
		this.params[4] += (short) deltaY;

		Game.setCell(cellGrid, this, Game.resolveCell(cellGrid,
				MathUtil.fromFixed(this.posX) + this.params[3], MathUtil
						.fromFixed(this.posY)
						+ this.params[4]));
	}

	private void resetState() {
		this.animator.play(0, -1);
		this.hitPoints = this.params[6];
		this.maxHitPoints = this.params[6];
		this.timer = 0;

		this.state = 0;
		this.phase = -1;

		this.posX = 0;
		this.posY = 0;

		this.params[1] = 0;

		if (this.params[0] != -1) {
			this.params[2] = Game.pathStart(this.params[0]);
		}
	}

	final void clearPending() {
		this.params[1] = -1;
	}

	final int start() {
		loadStartPosition();

		this.sprite = Game.sprites[0];
		this.animator = new Animator(this.sprite, 120, 160);

		this.animator.play(0, -1);

		setupLevel();

		mode = 1;

		return 7;
	}

	private void loadStartPosition() {
		this.posX = this.prevX = shipStartX;
		this.posY = this.prevY = shipStartY;
	}

	private void setupLevel() {
		shipLives = 3;

		active = false;
		cooldown = 0;

		resetTimers();
		this.timer = 0;

		mode = 1;
		this.hits = 3;
	}

	private void resetTimers() {
		this.state = 0;
		this.hitPoints = 1;
		this.maxHitPoints = 1;
	}

	final boolean isActive() {
		if (this.animator.animation >= 5) {
			return true;
		}

		return false;
	}

	final boolean isFinished() {
		if (this.animator.animation == 7) {
			return true;
		}

		return false;
	}

	private void resetToStart() {
		this.animator.play(this.params[0], -1);
		this.hitPoints = this.params[2];
		this.maxHitPoints = this.params[2];
		this.timer = 0;

		this.state = 0;
		this.phase = -1;
	}

	final void startDying() {
		this.animator.play(this.params[1], 1);

		this.state = 4;
	}

	// Sets up the next actor slot from the record at the given offset and
	// returns the length of that record in bytes.
	static int decodeEntity(byte[] array, int i) {
		Object actor = actors[count];

		// create the actor for this slot if it does not exist yet
		if (actors[count] == null) {
			actor = new Actor();

			actors[count] = (Actor) actor;
			((Actor) actor).gridCell = -1;
			((Actor) actor).hitPoints = 1;
			((Actor) actor).carriedItem = -1;
		} else if ((((Actor) actor).kind == 8)
				&& (((Actor) actor).carriedItem != -1)) {
			Game.removeItem(((Actor) actor).carriedItem);
			((Actor) actor).carriedItem = -1;
		}

		// add actor
		((Actor) (actor = actors[count])).slot = count;

		count++;

		int j;
		int result = 0;

		((Actor) actor).kind = array[(j = i)];
		((Actor) actor).groupId = MathUtil.readShort(array, j + 1);
		((Actor) actor).jumpTimer = -1;
		((Actor) actor).lastHitStep = -1;

		switch (((Actor) actor).kind) {
		case 7:
			if (respawnX != -1 && respawnY != -1) {
				result = 7;
			} else {
				((Actor) actor).heldNode = -1;
				((Actor) actor).releasedRope = -1;
				grabIndex = -1;
				((Actor) actor).progress = 0;

				reset((Actor) actor);

				((Actor) actor).requestAction(10);

				((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);
				((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);

				((Actor) actor).prevX = ((Actor) actor).posX;
				((Actor) actor).prevY = ((Actor) actor).posY;

				respawnX = ((Actor) actor).posX;
				respawnY = ((Actor) actor).posY;

				((Actor) actor).platform = -1;

				((Actor) actor).params = new int[2];
				((Actor) actor).params[0] = 0;
				((Actor) actor).params[1] = 0;

				((Actor) actor).sprite = Game.sprites[0];
				((Actor) actor).animator = new Animator(((Actor) actor).sprite, Animator.viewTable[0][12], Animator.viewTable[0][12]);

				setupPlayer((Actor) actor);

				((Actor) actor).flagBits = 0;

				((Actor) actor).setFlag(0);
				((Actor) actor).setFlag(4);

				((Actor) actor).facing = 0;
				walkTime = 0;

				((Actor) actor).hitPoints = 6;
				((Actor) actor).maxHitPoints = ((Actor) actor).hitPoints;

				Game.pendingEvent = -1;
				((Actor) actor).platform = -1;
				actionKey = -1;
				heldKey = -1;
				heldTicks = 0;
				doubleTapped = false;

				if (Game.startMode != 1 && Game.startMode != 2) {
					Game.startsArmed = false;
					mode = 4;
				} else {
					Game.startsArmed = true;
					mode = 2;
				}

				current = null;
				((Actor) actor).speed = BASE_SPEED;
				driftDistance = 0;

				result = 7;
			}

			Game.player = (Actor) actor;
			break;

		case 8:
			if (((Actor) actor).hitPoints < 1) {
				result = 21;
				break;
			}

			reset((Actor) actor);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);

			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			if (array[(j + 7)] == 5) {
				((Actor) actor).sprite = Game.sprites[1];
			} else {
				((Actor) actor).sprite = Game.sprites[13];
			}

			if (array[(j + 7)] == 5) {
				((Actor) actor).requestAction(10);
			} else {
				((Actor) actor).requestAction(0);
			}
			((Actor) actor).animator = new Animator(((Actor) actor).sprite, Animator.viewTable[0][12], Animator.viewTable[0][12]);

			((Actor) actor).params = new int[11];
			((Actor) actor).params[0] = array[(j + 7)];
			((Actor) actor).params[3] = MathUtil.readShort(array, j + 8);
			((Actor) actor).params[6] = MathUtil.readShort(array, j + 14);

			((Actor) actor).params[4] = MathUtil.readShort(array, j + 10);
			((Actor) actor).params[5] = (MathUtil.readShort(array, j + 12) << 4);
			((Actor) actor).params[1] = 0;
			if (array[(j + 7)] == 4) {
				((Actor) actor).params[10] = 6;

				((Actor) actor).params[1] = ((((Actor) actor).params[6] * 40 << 1) + (((Actor) actor).params[4] * 40 << 1));
			}

			((Actor) actor).params[7] = MathUtil.readShort(array, j + 16);
			((Actor) actor).params[8] = MathUtil.readShort(array, j + 18);
			((Actor) actor).params[9] = array[(j + 20)];

			((Actor) actor).hitPoints = 20;
			((Actor) actor).maxHitPoints = 20;
			result = 21;
			break;

		case 9:
			if (((Actor) actor).hitPoints < 1) {
				result = 13;
				break;
			}

			reset((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);
			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite = Game.sprites[2];

			int boundLeft1 = ((Actor) actor).posX;
			int boundRight1 = ((Actor) actor).posX + (MathUtil.readShort(array, j + 7) << 8);
			int boundTop1 = ((Actor) actor).posY;
			int boundBottom1 = ((Actor) actor).posY + (MathUtil.readShort(array, j + 9) << 8);

			if (boundRight1 < boundLeft1) {
				int t = boundRight1;
				boundRight1 = boundLeft1;
				boundLeft1 = t;
			}

			if (boundBottom1 < boundTop1) {
				int t = boundBottom1;
				boundBottom1 = boundTop1;
				boundTop1 = t;
			}

			((Actor) actor).params = new int[8];
			((Actor) actor).params[0] = boundLeft1;
			((Actor) actor).params[1] = boundRight1;
			((Actor) actor).params[2] = boundTop1;
			((Actor) actor).params[3] = boundBottom1;
			((Actor) actor).params[4] = 0;
			((Actor) actor).params[5] = 1;
			((Actor) actor).flagBits = 0;
			((Actor) actor).animator = new Animator(((Actor) actor).sprite, Animator.viewTable[0][12], Animator.viewTable[0][12]);

			((Actor) actor).hitPoints = 6;
			((Actor) actor).maxHitPoints = 6;
			((Actor) actor).facing = 0;

			if (array[(j + 12)] > 0) {
				((Actor) actor).toggleFacing();
			}

			result = 13;
			break;

		case 22:
			reset((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);
			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = (MathUtil.readShort(array, j + 7) << 8);

			int lift;
			if ((MathUtil.readShort(array, j + 9) << 8) < 0) {
				lift = -(MathUtil.readShort(array, j + 9) << 8);
			} else {
				lift = (MathUtil.readShort(array, j + 9) << 8);
			}
			// the vertical speed always points upwards
			((Actor) actor).velocityY = -lift;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite = Game.sprites[4];
			((Actor) actor).animator = new Animator(((Actor) actor).sprite, MathUtil.fromFixed(((Actor) actor).posX) - Animator.viewTable[0][12], MathUtil.fromFixed(((Actor) actor).posY) - Animator.getOffsetY());

			((Actor) actor).hitPoints = 6;
			((Actor) actor).maxHitPoints = 6;

			((Actor) actor).params = new int[1];
			((Actor) actor).params[0] = MathUtil.readShort(array, j + 11);

			result = 13;
			break;

		case 26:
			if (((Actor) actor).hitPoints < 1) {
				result = 10;
				break;
			}

			reset((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);
			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite = Game.sprites[3];

			int[] hits = new int[4];
			((Actor) actor).sprite.measureBounds(hits, 0, 0, MathUtil.fromFixed(((Actor) actor).posX), MathUtil.fromFixed(((Actor) actor).posY), 0);

			int boundLeft = MathUtil.fromFixed(((Actor) actor).posX);
			int boundRight = MathUtil.fromFixed(((Actor) actor).posX) + MathUtil.readShort(array, i + 7);

			if (boundRight < boundLeft) {
				int t = boundRight;
				boundRight = boundLeft;
				boundLeft = t;
			}

			((Actor) actor).params = new int[5];
			((Actor) actor).params[0] = boundLeft;
			((Actor) actor).params[1] = hits[1];
			((Actor) actor).params[2] = boundRight;
			((Actor) actor).params[3] = hits[3];
			((Actor) actor).params[4] = 0;

			((Actor) actor).facing = 0;
			((Actor) actor).flagBits = 0;

			((Actor) actor).animator = new Animator(((Actor) actor).sprite, Animator.viewTable[0][12], Animator.viewTable[0][12]);

			((Actor) actor).hitPoints = 19;
			((Actor) actor).maxHitPoints = 19;

			((Actor) actor).setFlag(1);
			((Actor) actor).setFlag(4);
			((Actor) actor).setFlag(5);

			result = 10;
			break;

		case 40:
		case 41:
		case 42:
			if (((Actor) actor).hitPoints < 1) {
				result = 10;
				break;
			}

			reset((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);

			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite = Game.sprites[14];

			int[] hits3 = new int[4];
			((Actor) actor).sprite.measureBounds(hits3, 0, 0, MathUtil.fromFixed(((Actor) actor).posX), MathUtil.fromFixed(((Actor) actor).posY), 0);

			int moveOffset = MathUtil.readShort(array, j + 7) < 0 ? -1 : 1;
			int boundLeft3 = MathUtil.fromFixed(((Actor) actor).posX);
			int boundRight3 = MathUtil.fromFixed(((Actor) actor).posX) + MathUtil.readShort(array, j + 7);

			if (boundRight3 < boundLeft3) {
				int t = boundRight3;
				boundRight3 = boundLeft3;
				boundLeft3 = t;
			}

			((Actor) actor).params = new int[10];
			((Actor) actor).params[0] = boundLeft3;
			((Actor) actor).params[1] = hits3[1];
			((Actor) actor).params[2] = boundRight3;
			((Actor) actor).params[3] = hits3[3];
			((Actor) actor).params[4] = array[(j + 9)];
			((Actor) actor).facing = (moveOffset > 0 ? 0 : 1);
			((Actor) actor).flagBits = 0;

			((Actor) actor).animator = new Animator(((Actor) actor).sprite, Animator.viewTable[0][12], Animator.viewTable[0][12]);

			((Actor) actor).hitPoints = 79;
			((Actor) actor).maxHitPoints = 79;

			((Actor) actor).setFlag(1);
			((Actor) actor).setFlag(4);
			((Actor) actor).setFlag(5);

			((Actor) actor).updateSpriteFacing();

			result = 10;
			break;

		case 46:
			((Actor) actor).posX = 0;
			((Actor) actor).posY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite = Game.sprites[array[(j + 13)]];
			((Actor) actor).animator = new Animator(((Actor) actor).sprite, 0, 0);

			((Actor) actor).hitPoints = 10;
			((Actor) actor).maxHitPoints = 10;
			((Actor) actor).params = new int[12];
			((Actor) actor).params[0] = Game.findPath(array[(j + 9)]);
			((Actor) actor).params[1] = -1;
			((Actor) actor).params[2] = -1;

			((Actor) actor).params[3] = Game.pathStart(((Actor) actor).params[0]);

			((Actor) actor).params[4] = -1;

			((Actor) actor).params[5] = array[(j + 10)];
			if (((Actor) actor).params[5] < 0) {
				((Actor) actor).params[5] &= 0xFF;
			}
			((Actor) actor).params[6] = array[(j + 11)];

			((Actor) actor).params[7] = array[(j + 14)];
			((Actor) actor).params[8] = array[(j + 15)];
			((Actor) actor).params[9] = array[(j + 16)];

			((Actor) actor).params[10] = MathUtil.readShort(array, j + 3);
			((Actor) actor).params[11] = MathUtil.readShort(array, j + 5);

			((Actor) actor).timer = -1;
			((Actor) actor).state = 0;

			result = 17;
			break;

		case 47:
			result = ((Actor) actor).start();
			break;

		case 48:
			((Actor) actor).posX = 0;
			((Actor) actor).posY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite = Game.sprites[array[(j + 9)]];
			((Actor) actor).animator = new Animator(((Actor) actor).sprite, MathUtil.fromFixed(((Actor) actor).posX), MathUtil.fromFixed(((Actor) actor).posY));

			((Actor) actor).params = new int[7];
			((Actor) actor).params[0] = Game.findPath(array[(j + 7)]);
			((Actor) actor).params[3] = MathUtil.readShort(array, j + 3);
			((Actor) actor).params[4] = MathUtil.readShort(array, j + 5);

			((Actor) actor).params[5] = array[(j + 10)];
			((Actor) actor).params[6] = array[(j + 11)];

			((Actor) actor).resetState();
			result = 12;
			break;

		case 57:
			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);
			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite = Game.sprites[array[(j + 9)]];
			((Actor) actor).animator = new Animator(((Actor) actor).sprite, MathUtil.fromFixed(((Actor) actor).posX), MathUtil.fromFixed(((Actor) actor).posY));

			((Actor) actor).params = new int[3];
			((Actor) actor).params[0] = array[(j + 7)];

			((Actor) actor).params[1] = array[(j + 10)];
			((Actor) actor).params[2] = array[(j + 11)];

			((Actor) actor).resetToStart();
			result = 12;
			break;

		case 92:
			if (((Actor) actor).hitPoints < 1) {
				result = 11;
				break;
			}

			reset((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);

			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);

			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite = Game.sprites[21];

			((Actor) actor).params = new int[10];
			((Actor) actor).params[4] = 0;
			((Actor) actor).params[0] = (MathUtil.readShort(array, j + 7) << 8); // horizontal extent
			((Actor) actor).params[1] = (MathUtil.readShort(array, j + 9) << 8); // vertical extent
			((Actor) actor).params[2] = ((Actor) actor).posX;
			((Actor) actor).params[3] = ((Actor) actor).posY;
			((Actor) actor).params[6] = ((Actor) actor).params[3] + ((Actor) actor).params[1];
			((Actor) actor).params[7] = ((Actor) actor).params[3];
			((Actor) actor).params[9] = ((Actor) actor).params[2];
			((Actor) actor).params[8] = ((Actor) actor).params[2] + ((Actor) actor).params[0];

			((Actor) actor).facing = 0;
			((Actor) actor).flagBits = 0;
			
			((Actor) actor).animator = new Animator(((Actor) actor).sprite, Animator.viewTable[0][12], Animator.viewTable[0][12]);

			((Actor) actor).hitPoints = 3 * 60;
			((Actor) actor).maxHitPoints = 3 * 60;

			((Actor) actor).setFlag(1);
			((Actor) actor).setFlag(4);
			((Actor) actor).setFlag(5);

			defaultFrame = 10;

			result = 11;
			break;

		default:
			((Actor) actor).kind = -1;
			break;
		}

		if ((((Actor) actor).gridCell != -1) && (((Actor) actor).kind != 46)
				&& (((Actor) actor).kind != 47)) {
			Game.removeFromCell(cellGrid, (Actor) actor);
		}

		if ((((Actor) actor).kind != 46) && (((Actor) actor).kind != 47)
				&& (((Actor) actor).kind != 48)) {
			Game.setCell(cellGrid, (Actor) actor, Game.resolveCell(cellGrid,
					MathUtil.fromFixed(((Actor) actor).posX), MathUtil.fromFixed(((Actor) actor).posY)));
		}

		return result;
	}

    final void draw() {

        Actor actor = this;
        // Bit 23 of statusBits suppresses all drawing and per-frame work for this actor.
        if ((actor.statusBits & 8388608) != 0x0) {
            return;
        }
        switch (actor.kind) {
            case 7: {
                actor.drawPlayer();
                break;
            }
            case 46: {
                if (actor.params[2] == -1) {
                    break;
                }
                // params[5] and params[6] are pixel offsets added to the converted position, not
                // subtracted like the anchor offsets in the other cases.
                actor.animator.drawX = MathUtil.fromFixed(actor.posX) + actor.params[5];
                actor.animator.drawY = MathUtil.fromFixed(actor.posY) + actor.params[6];
                actor.render();
                break;
            }
            case 26: {
                if (actor.blocked) {
                    break;
                }
                actor.runGrabberState(2);
                // Animations 2 to 5 switch sprite to mode 1 only on their first frame; every path
                // through this case ends by setting mode 0 or 2 again after render.
                if (actor.animator.animation == 2 || actor.animator.animation == 3 || actor.animator.animation == 4 || actor.animator.animation == 5) {
                    if (actor.animator.frame == 0) {
                        actor.sprite.setPalette(1);
                    }
                }
                actor.animator.drawX = MathUtil.fromFixed(actor.posX) - Animator.viewTable[0][12];
                actor.animator.drawY = MathUtil.fromFixed(actor.posY) - Animator.getOffsetY();
                actor.render();
                // On level 50 sprite is left in mode 2 after drawing instead of being reset to 0.
                if (Game.level == 50) {
                    actor.sprite.setPalette(2);
                    break;
                }
                actor.sprite.setPalette(0);
                break;
            }
            case 9: {
                actor.runThrowerState(2);
                actor.animator.drawX = MathUtil.fromFixed(actor.posX) - Animator.viewTable[0][12];
                actor.animator.drawY = MathUtil.fromFixed(actor.posY) - Animator.getOffsetY();
                actor.render();
                actor.sprite.setPalette(0);
                break;
            }
            case 8: {
                actor.sprite.setPalette(0);
                // The mode 1 switch needs all four conditions: type 5, state 2, animation 4, first
                // frame.
                if (actor.params[0] == 5 && actor.state == 2 && actor.animator.animation == 4 && actor.animator.frame == 0) {
                    actor.sprite.setPalette(1);
                }
                actor.animator.drawX = MathUtil.fromFixed(actor.posX) - Animator.viewTable[0][12];
                actor.animator.drawY = MathUtil.fromFixed(actor.posY) - Animator.getOffsetY();
                actor.render();
                if (actor.params[0] == 5) {
                    actor.sprite.setPalette(0);
                }
                // Unlike the neighbouring cases, the state tick runs after render, so the frame
                // drawn reflects the previous tick.
                actor.runCarrierState(2);
                break;
            }
            case 22: {
                if (actor.params[0] == -1) {
                    actor.sprite.setPalette(0);
                }
                else {
                    actor.sprite.setPalette(1);
                }
                actor.runLauncherState(2);
                actor.animator.drawX = MathUtil.fromFixed(actor.posX) - Animator.viewTable[0][12];
                actor.animator.drawY = MathUtil.fromFixed(actor.posY) - Animator.getOffsetY();
                actor.render();
                actor.sprite.setPalette(0);
                break;
            }
            case 47: {
                // While cooldown is positive the actor is drawn only when bit 6 of the clock is
                // clear, giving a blink that toggles about every 64 ms.
                if (Actor.cooldown <= 0 || (System.currentTimeMillis() & 0x40L) == 0x0L) {
                    actor.animator.drawX = MathUtil.fromFixed(actor.posX);
                    actor.animator.drawY = MathUtil.fromFixed(actor.posY);
                    actor.render();
                    break;
                }
                break;
            }
            case 40:
            case 41:
            case 42: {
                actor.runSoldierState(2);
                if (actor.animator.animation == 19 || actor.animator.animation == 20 || actor.animator.animation == 21 || actor.animator.animation == 22 || actor.animator.animation == 24 || actor.animator.animation == 25 || actor.animator.animation == 26 || actor.animator.animation == 27 || actor.animator.animation == 29 || actor.animator.animation == 30 || actor.animator.animation == 31 || actor.animator.animation == 32) {
                    if (actor.animator.frame == 0) {
                        actor.sprite.setPalette(1);
                    }
                }
                actor.animator.drawX = MathUtil.fromFixed(actor.posX) - Animator.viewTable[0][12];
                actor.animator.drawY = MathUtil.fromFixed(actor.posY) - Animator.getOffsetY();
                actor.render();
                actor.sprite.setPalette(0);
                break;
            }
            case 92: {
                actor.runBossState(2);
                actor.animator.drawX = MathUtil.fromFixed(actor.posX) - Animator.viewTable[0][12];
                actor.animator.drawY = MathUtil.fromFixed(actor.posY) - Animator.getOffsetY();
                actor.render();
                actor.sprite.setPalette(0);
                // This case resets the view to the full screen after drawing, undoing any view
                // change made while updating.
                MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                break;
            }
            case 48: {
                measureFrameBounds(actor);
                // bounds is shifted by the params[3]/params[4] offset so the visibility test
                // matches where the sprite is drawn.
                Actor.bounds[0] += actor.params[3];
                Actor.bounds[1] += actor.params[4];
                Actor.bounds[2] += actor.params[3];
                Actor.bounds[3] += actor.params[4];
                if (Game.inBounds(Actor.bounds[0], Actor.bounds[1], Actor.bounds[2], Actor.bounds[3])) {
                    final int viewLeft = Animator.viewTable[0][12];
                    final int viewTop = Animator.getOffsetY();
                    actor.animator.drawX = MathUtil.fromFixed(actor.posX) + actor.params[3] - viewLeft;
                    actor.animator.drawY = MathUtil.fromFixed(actor.posY) + actor.params[4] - viewTop;
                    actor.render();
                    break;
                }
                break;
            }
            case 57: {
                measureFrameBounds(actor);
                if (Game.inBounds(Actor.bounds[0], Actor.bounds[1], Actor.bounds[2], Actor.bounds[3])) {
                    final int viewLeft = Animator.viewTable[0][12];
                    final int viewTop = Animator.getOffsetY();
                    actor.animator.drawX = MathUtil.fromFixed(actor.posX) - viewLeft;
                    actor.animator.drawY = MathUtil.fromFixed(actor.posY) - viewTop;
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
        if (Actor.cellGrid == null) {
            // Pool grid cells are 240 wide and 320 tall; the +1 covers a partial trailing cell,
            // e.g. a width of 500 gives 500/240+1 = 3 columns.
            Actor.gridCols = Animator.viewTable[0][4] / 240 + 1;
            Actor.gridRows = Animator.viewTable[0][5] / 320 + 1;
            Actor.cellGrid = Game.createCellGrid(Actor.gridCols, Actor.gridRows, 240, 320);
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
        Actor.cellGrid = null;
    }

    static void updateVisible() {
        final int px = MathUtil.fromFixed(Game.player.posX);
        final int py = MathUtil.fromFixed(Game.player.posY);
        // The query uses a zero-size box at the player's pixel position, so only actors in the
        // player's cell(s) are returned.
        final int found = Game.queryCells(Actor.cellGrid, px, py, px, py);
        for (int i = 0; i < found; ++i) {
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
                if (actor.kind != 46) {
                    continue;
                }
                // A dormant follower (params[2] == -1) wakes when its row params[1] is the row at
                // the top of the view and its offset params[11] within that row lies between
                // offsetY and offsetY plus one scroll step.
                if (actor.params[1] == offsetY / Game.tileSize && actor.params[2] == -1 && actor.params[11] + Game.tileSize * actor.params[1] >= offsetY && actor.params[11] + Game.tileSize * actor.params[1] <= offsetY + MathUtil.fromFixed(Game.viewScrollSpeed * MathUtil.frameMs / 1000)) {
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
                switch (actor.kind) {
                    case 57: {
                        actor.resetToStart();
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
                        // The animator is rebuilt from sprite so the animation restarts from frame
                        // 0.
                        actor.animator = new Animator(actor.sprite, 0, 0);
                        actor.params[2] = -1;
                        actor.params[3] = Game.pathStart(actor.params[0]);
                        // hitPoints and maxHitPoints both restart from the same stored value
                        // params[8].
                        actor.hitPoints = actor.params[8];
                        actor.maxHitPoints = actor.params[8];
                        actor.state = 0;
                        actor.phase = -1;
                        break;
                    }
                }
            }
        }
    }

    static void drawActive(final int n, final int i) {
        int j = 0;
        // activeActors is treated as null-terminated; iteration stops at the first null or the
        // array end.
        while (j < Game.activeActors.length && Game.activeActors[j] != null) {
            final Actor actor;
            if ((actor = Game.activeActors[j]) != Game.player && actor.kind != -1) {
                actor.draw();
            }
            ++j;
        }
    }

    static void drawFollowersAndActive(final int n, final int n2) {
        for (int i = 0; i < Actor.count; ++i) {
            final Actor actor;
            // The first pass draws only live, awake followers from the pool; the second pass draws
            // every active actor, including the player.
            if ((actor = Actor.actors[i]) != Game.player && actor.kind != -1 && actor.state != 4 && actor.kind == 46 && actor.params[2] != -1) {
                actor.draw();
            }
        }
        int j = 0;
        while (j < Game.activeActors.length && Game.activeActors[j] != null) {
            Game.activeActors[j].draw();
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
        // levelEntries maps the level number to a resource index.
        final byte[] data = MathUtil.readResource(Actor.levelEntries[Game.level]);
        boolean hardMode;
        if (!Game.isHardMode()) {
            hardMode = false;
        }
        else {
            hardMode = true;
        }
        MathUtil.reset();
        // The counters are reset before decoding because decodeEntity and decodeCommand fill the
        // pool from index 0.
        Actor.count = 0;
        Game.pendingSpawns = 0;
        Game.deadCount = 0;
        Game.lastIndex = 0;
        int offset = 0;
        while (offset < data.length) {
            // records starting with 30 are handled by Game, all others describe an entity
            if (data[offset] == 30) {
                if (hardMode) {
                    // In hard mode each type-30 record is skipped as a fixed 6-byte block rather
                    // than decoded.
                    offset += 6;
                    continue;
                }
                offset += Game.decodeCommand(data, offset, 0);
                continue;
            }
            // Both decoders return the number of bytes consumed, which advances the read offset; a
            // zero return would loop forever.
            offset += decodeEntity(data, offset);
        }
    }

    /**
     * Sets up the player after decodeEntity has placed it: a unit step for computeVelocity, no
     * blink or rope state left from before, facing right, and its box where it stands.
     */
    private static void setupPlayer(Actor actor) {
        actor.baseSpeedX = 1;
        cooldown = 0;
        savedState = 0;
        lastSwingAngle = -1;
        actor.animator.setMirror(0);
        setBounds(actor);
    }
}
