final class Actor
{
	public int timer;

	private static int BASE_SPEED = 144 << 8;

	public static int LEVEL_COUNT;

	private static int idleCounter;

	public static int SCORE;

	public static int BONUS;

	public static int bombs;

	static int originX;

	static int LEVEL_INDEX;

	private static boolean active;

	static int[] bounds;

	public int state;

	public int phase;

	private boolean dirty;

	private static int heldKey;

	private static int heldTicks;

	private static boolean hasTarget;

	private static int driftDistance;

	static int grabIndex;

	private int progress;

	private static int[] speedTable;

	private static int[] angleTable;

	public static int mode;

	public static Actor current;

	private static boolean hurt;

	private static byte defaultFrame;

	private static boolean finished;

	private static boolean attackReady;

	private static int impulse;

	private static int sensorLimit;

	static int checkpoint;

	static int cooldown;

	private int hits;

	int coinCount;

	private int groupId;

	int anchorX;

	int anchorY;

	int state2;

	int facing;

	int prevX;

	int prevY;

	int posX;

	int posY;

	int duration;

	int dropCount;

	private int hp;

	private int counter;

	int jumpTimer;

	int carriedItem;

	int exitFlag;

	int blockIndex;

	int mark2;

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

	static short[] frameTable;

	static void applyPattern(Actor actor, int pattern, int type, int color,
			int direction) {
		if (pattern != -1) {
			actor.params[0] = Game.lookupIndex(pattern);
			actor.params[2] = 0;
			actor.params[3] = Game.computeOffset(actor.params[0]);
		}

		if (direction == 1) {
			Game.activeActor.timer = 0;
			mode = 0;

			Game.activeActor.setFlag(6);

			Game.endRequested = true;
		}

		System.out
				.println(" pattern: " + pattern + "   palette: " + type + "   battleRound: " + color + "   endlevel: " + direction);
	}

	final void drawRegion(int type) {
		int[] hits;
		int scaledWidth = Animator.frameSizes[0][12];
		int frameHeight = Animator.getFrameHeight();
		if (this.state2 == 48) {
			hits = Game.collectHits(this.sprite, MathUtil.toCell(this.posX)
					+ this.params[3], MathUtil.toCell(this.posY)
					+ this.params[4]);
		} else if (this.state2 == 47) {
			hits = Game.collectHits(this.sprite, MathUtil.toCell(this.posX)
					+ scaledWidth, MathUtil.toCell(this.posY) + frameHeight);
		} else {
			hits = Game.collectHits(this.sprite, MathUtil.toCell(this.posX)
					+ scaledWidth + this.params[5], MathUtil.toCell(this.posY)
					+ frameHeight + this.params[6]);
		}
		if (hits != null) {
			for (int i = 0; i < hits.length; i += 2) {
				Game.spawnEffect(type, hits[i] << 8, hits[i + 1] << 8, 2);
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

		this.params[3] = Game.computeOffset(this.params[0]);
	}

	final void moveVertical(int deltaY) {
		this.params[4] += (short) deltaY;

		Game.updateActor(frameTable, this, Game.resolveCell(frameTable,
				MathUtil.toCell(this.posX) + this.params[3], MathUtil
						.toCell(this.posY)
						+ this.params[4]));
	}

	private void resetState() {
		this.sprite.play(0, -1);
		this.duration = this.params[6];
		this.dropCount = this.params[6];
		this.timer = 0;

		this.state = 0;
		this.phase = -1;

		this.posX = 0;
		this.posY = 0;

		this.params[1] = 0;

		if (this.params[0] != -1) {
			this.params[2] = Game.computeOffset(this.params[0]);
		}
	}

	final void clearPending() {
		this.params[1] = -1;
	}

	final int start() {
		loadStartPosition();

		this.sprite2 = Game.sprites[0];
		this.sprite = new Animator(this.sprite2, 120, 160);

		this.sprite.play(0, -1);

		setupLevel();

		mode = 1;

		return 0;
	}

	private void loadStartPosition() {
		this.posX = this.prevX = impulse;
		this.posY = this.prevY = sensorLimit;
	}

	private void setupLevel() {
		checkpoint = 3;

		active = false;
		cooldown = 0;

		resetTimers();
		this.timer = 0;

		mode = 1;
		this.hits = 3;
	}

	private void resetTimers() {
		this.state = 0;
		this.duration = 1;
		this.dropCount = 1;
	}

	final boolean isActive() {
		if (this.sprite.animState >= 5) {
			return true;
		}

		return false;
	}

	final boolean isFinished() {
		if (this.sprite.animState == 7) {
			return true;
		}

		return false;
	}

	private void resetToStart() {
		this.sprite.play(this.params[0], -1);
		this.duration = this.params[2];
		this.dropCount = this.params[2];
		this.timer = 0;

		this.state = 0;
		this.phase = -1;
	}

	final void startAttack2() {
		this.sprite.play(this.params[1], 1);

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
			((Actor) actor).anchorX = -1;
			((Actor) actor).duration = 1;
			((Actor) actor).carriedItem = -1;
		} else if ((((Actor) actor).state2 == 8)
				&& (((Actor) actor).carriedItem != -1)) {
			Game.releaseSlot(((Actor) actor).carriedItem);
			((Actor) actor).carriedItem = -1;
		}

		// add actor
		((Actor) (actor = actors[count])).coinCount = count;

		count++;

		int j;
		int result = 0;

		((Actor) actor).state2 = array[(j = i)];
		((Actor) actor).groupId = MathUtil.readShort(array, j + 1);
		((Actor) actor).jumpTimer = -1;
		((Actor) actor).hp = -1;

		switch (((Actor) actor).state2) {
		case 7:
			if (originX != -1 && LEVEL_INDEX != -1) {
				result = 7;
			} else {
				((Actor) actor).blockIndex = -1;
				((Actor) actor).mark2 = -1;
				grabIndex = -1;
				((Actor) actor).progress = 0;

				prepareActor((Actor) actor);

				((Actor) actor).requestAction(10);

				((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);
				((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);

				((Actor) actor).prevX = ((Actor) actor).posX;
				((Actor) actor).prevY = ((Actor) actor).posY;

				originX = ((Actor) actor).posX;
				LEVEL_INDEX = ((Actor) actor).posY;

				((Actor) actor).exitFlag = -1;

				((Actor) actor).params = new int[2];
				((Actor) actor).params[0] = 0;
				((Actor) actor).params[1] = 0;

				((Actor) actor).sprite2 = Game.sprites[0];
				((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, Animator.frameSizes[0][12], Animator.frameSizes[0][12]);

				setupPlayer((Actor) actor);

				((Actor) actor).counter = 0;

				((Actor) actor).setFlag(0);
				((Actor) actor).setFlag(4);

				((Actor) actor).facing = 0;
				idleCounter = 0;

				((Actor) actor).duration = 6;
				((Actor) actor).dropCount = ((Actor) actor).duration;

				Game.pendingEvent = -1;
				((Actor) actor).exitFlag = -1;
				bombs = -1;
				heldKey = -1;
				heldTicks = 0;
				hasTarget = false;

				if (Game.startMode != 1 && Game.startMode != 2) {
					Game.inGame = false;
					mode = 4;
				} else {
					Game.inGame = true;
					mode = 2;
				}

				current = null;
				((Actor) actor).speed = BASE_SPEED;
				driftDistance = 0;

				result = 7;
			}

			Game.activeActor = (Actor) actor;
			break;

		case 8:
			if (((Actor) actor).duration < 1) {
				result = 21;
				break;
			}

			prepareActor((Actor) actor);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);

			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			if (array[(j + 7)] == 5) {
				((Actor) actor).sprite2 = Game.sprites[1];
			} else {
				((Actor) actor).sprite2 = Game.sprites[13];
			}

			if (array[(j + 7)] == 5) {
				((Actor) actor).requestAction(10);
			} else {
				((Actor) actor).requestAction(0);
			}
			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, Animator.frameSizes[0][12], Animator.frameSizes[0][12]);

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

			((Actor) actor).duration = 20;
			((Actor) actor).dropCount = 20;
			result = 21;
			break;

		case 9:
			if (((Actor) actor).duration < 1) {
				result = 13;
				break;
			}

			prepareActor((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);
			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite2 = Game.sprites[2];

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
			((Actor) actor).counter = 0;
			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, Animator.frameSizes[0][12], Animator.frameSizes[0][12]);

			((Actor) actor).duration = 6;
			((Actor) actor).dropCount = 6;
			((Actor) actor).facing = 0;

			if (array[(j + 12)] > 0) {
				((Actor) actor).toggleFacing();
			}

			result = 13;
			break;

		case 22:
			prepareActor((Actor) actor);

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

			((Actor) actor).sprite2 = Game.sprites[4];
			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, MathUtil.toCell(((Actor) actor).posX) - Animator.frameSizes[0][12], MathUtil.toCell(((Actor) actor).posY) - Animator.getFrameHeight());

			((Actor) actor).duration = 6;
			((Actor) actor).dropCount = 6;

			((Actor) actor).params = new int[1];
			((Actor) actor).params[0] = MathUtil.readShort(array, j + 11);

			result = 13;
			break;

		case 26:
			if (((Actor) actor).duration < 1) {
				result = 10;
				break;
			}

			prepareActor((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);
			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite2 = Game.sprites[3];

			int[] hits = new int[4];
			((Actor) actor).sprite2.computeBox(hits, 0, 0, MathUtil.toCell(((Actor) actor).posX), MathUtil.toCell(((Actor) actor).posY), 0);

			int boundLeft = MathUtil.toCell(((Actor) actor).posX);
			int boundRight = MathUtil.toCell(((Actor) actor).posX) + MathUtil.readShort(array, i + 7);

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
			((Actor) actor).counter = 0;

			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, Animator.frameSizes[0][12], Animator.frameSizes[0][12]);

			((Actor) actor).duration = 19;
			((Actor) actor).dropCount = 19;

			((Actor) actor).setFlag(1);
			((Actor) actor).setFlag(4);
			((Actor) actor).setFlag(5);

			result = 10;
			break;

		case 40:
		case 41:
		case 42:
			if (((Actor) actor).duration < 1) {
				result = 10;
				break;
			}

			prepareActor((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);

			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);
			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite2 = Game.sprites[14];

			int[] hits3 = new int[4];
			((Actor) actor).sprite2.computeBox(hits3, 0, 0, MathUtil.toCell(((Actor) actor).posX), MathUtil.toCell(((Actor) actor).posY), 0);

			int moveOffset = MathUtil.readShort(array, j + 7) < 0 ? -1 : 1;
			int boundLeft3 = MathUtil.toCell(((Actor) actor).posX);
			int boundRight3 = MathUtil.toCell(((Actor) actor).posX) + MathUtil.readShort(array, j + 7);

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
			((Actor) actor).counter = 0;

			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, Animator.frameSizes[0][12], Animator.frameSizes[0][12]);

			((Actor) actor).duration = 79;
			((Actor) actor).dropCount = 79;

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

			((Actor) actor).sprite2 = Game.sprites[array[(j + 13)]];
			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, 0, 0);

			((Actor) actor).duration = 10;
			((Actor) actor).dropCount = 10;
			((Actor) actor).params = new int[12];
			((Actor) actor).params[0] = Game.lookupIndex(array[(j + 9)]);
			((Actor) actor).params[1] = -1;
			((Actor) actor).params[2] = -1;

			((Actor) actor).params[3] = Game.computeOffset(((Actor) actor).params[0]);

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

			((Actor) actor).sprite2 = Game.sprites[array[(j + 9)]];
			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, MathUtil.toCell(((Actor) actor).posX), MathUtil.toCell(((Actor) actor).posY));

			((Actor) actor).params = new int[7];
			((Actor) actor).params[0] = Game.lookupIndex(array[(j + 7)]);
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

			((Actor) actor).sprite2 = Game.sprites[array[(j + 9)]];
			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, MathUtil.toCell(((Actor) actor).posX), MathUtil.toCell(((Actor) actor).posY));

			((Actor) actor).params = new int[3];
			((Actor) actor).params[0] = array[(j + 7)];

			((Actor) actor).params[1] = array[(j + 10)];
			((Actor) actor).params[2] = array[(j + 11)];

			((Actor) actor).resetToStart();
			result = 12;
			break;

		case 92:
			if (((Actor) actor).duration < 1) {
				result = 11;
				break;
			}

			prepareActor((Actor) actor);

			((Actor) actor).requestAction(0);

			((Actor) actor).posX = (MathUtil.readShort(array, j + 3) << 8);

			((Actor) actor).posY = (MathUtil.readShort(array, j + 5) << 8);

			((Actor) actor).velocityX = 0;
			((Actor) actor).velocityY = 0;

			((Actor) actor).prevX = ((Actor) actor).posX;
			((Actor) actor).prevY = ((Actor) actor).posY;

			((Actor) actor).sprite2 = Game.sprites[21];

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
			((Actor) actor).counter = 0;
			
			((Actor) actor).sprite = new Animator(((Actor) actor).sprite2, Animator.frameSizes[0][12], Animator.frameSizes[0][12]);

			((Actor) actor).duration = 3 * 60;
			((Actor) actor).dropCount = 3 * 60;

			((Actor) actor).setFlag(1);
			((Actor) actor).setFlag(4);
			((Actor) actor).setFlag(5);

			defaultFrame = 10;

			result = 11;
			break;

		default:
			((Actor) actor).state2 = -1;
			break;
		}

		if ((((Actor) actor).anchorX != -1) && (((Actor) actor).state2 != 46)
				&& (((Actor) actor).state2 != 47)) {
			Game.removeFromCell(frameTable, (Actor) actor);
		}

		if ((((Actor) actor).state2 != 46) && (((Actor) actor).state2 != 47)
				&& (((Actor) actor).state2 != 48)) {
			Game.updateActor(frameTable, (Actor) actor, Game.resolveCell(frameTable,
					MathUtil.toCell(((Actor) actor).posX), MathUtil.toCell(((Actor) actor).posY)));
		}

		return result;
	}
	
}
