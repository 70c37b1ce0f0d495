/*
 * Simulates and draws one racing car. Each frame updatePhysics turns the player's keys or a
 * look-ahead AI into move bits and applies them to heading and speed. It then resolves contact
 * with other cars in Game.raceState.cars, deflects off the side walls of the current segment,
 * advances trackIndex and lap progress, and has syncSprites copy savedHeading and position into
 * the model vertices. paint later picks a sprite frame from that state. All stats come from
 * difficultyFactor, cars share progress, input and counters through static Game fields, and attach
 * installs the model whose first face syncSprites writes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Racer extends Actor {
	public static final int[][] costTable = new int[][]{{7, 7, 14, 13, 13, 13, 13, 13, 13, 6, 6, 13, 11, 12, 12, 10, 5, 5, 11, 11, 11, 10, 10, 0, 0, 0, 9, 8, 8, 8, 0, 0, 0, 7, 7, 7, 7}, {8, 7, 8, 10, 9, 9, 10, 7, 9, 8, 6, 10, 9, 8, 8, 9, 7, 6, 8, 8, 7, 8, 9, 0, 0, 0, 7, 7, 7, 7, 0, 0, 0, 6, 6, 6, 6}, {8, 7, 5, 6, 11, 11, 14, 11, 11, 7, 7, 4, 5, 10, 10, 12, 6, 6, 4, 5, 9, 9, 12, 0, 0, 0, 9, 9, 9, 9, 0, 0, 0, 8, 8, 8, 8}, {9, 7, 5, 6, 9, 8, 10, 7, 8, 7, 6, 4, 6, 7, 8, 9, 5, 6, 5, 5, 7, 7, 8, 0, 0, 0, 7, 7, 7, 7, 0, 0, 0, 6, 6, 6, 6}};
	private byte phase = 0;
	public int team;
	/**
	 * Base top speed, in the same units as speed. Normal driving is capped here, while airTime,
	 * spin-out/slow/jump and nitro raise the cap to 130, 140 and 160 percent.
	 */
	public int maxEnergy;
	/**
	 * Speed added on each throttle frame while no boost state is active.
	 */
	private int regenRate;
	/**
	 * Size used in the car-to-car overpower test and to derive recoverPercent.
	 */
	private int radius;
	/**
	 * Fuel ceiling; regenFuel clamps to it, and the AI and bit-2 rules compare fuel against
	 * fractions of it.
	 */
	public int maxFuel;
	/**
	 * Percent of speed kept after a wall contact.
	 */
	private int recoverPercent;
	/**
	 * Incremented each time the car advances onto segment 1; a completed lap counts as a finish
	 * only once this reaches 3.
	 */
	public byte checkpoint;
	/**
	 * Index of the segment the car is in, kept in range by wrapIndex; starts at 1.
	 */
	public int trackIndex;
	/**
	 * Forward speed; each frame the car moves speed / 1000 units along heading, so 302400 gives a
	 * 302-unit step.
	 */
	public int speed;
	public int fuel;
	/**
	 * Speed the player's car loses on each turning frame.
	 */
	private int boostCost;
	/**
	 * Working heading in degrees, rebuilt from savedHeading at the start of each update.
	 */
	private int heading;
	public int place;
	public int lapCount;
	public boolean finished;
	/**
	 * Set when this frame's step crosses the wall through the segments' start points; collidedLeft
	 * does the same for the end points. Both are cleared each update.
	 */
	private boolean collidedRight;
	private boolean collidedLeft;
	/**
	 * Scratch 2D points on the x / -z plane, overwritten by each wall or look-ahead test, so their
	 * values only hold within one step of updatePhysics.
	 */
	private Vec2 bodyPos;
	private Vec2 sensorPos;
	private Vec2 edgeStart;
	private Vec2 edgeEnd;
	private Vec2 nearStart;
	private Vec2 nearEnd;
	private Vec2 contactPoint;
	private Vec3 tmpVector;
	/**
	 * Stops the first arrival at segment 2 from counting as a lap.
	 */
	private boolean firstCheckpointPending;
	private boolean settled;
	private byte prevTurn;
	private byte prevMove;
	private short lastCell;
	private short pitTimer;
	/**
	 * -1 lets the input and speed-cap block run; any other value skips it.
	 */
	private short stopTimer;
	private short boostTimer;
	private boolean spinning;
	/**
	 * Set to 21 when the car is put back on the track; the input block is skipped while it is 0 or
	 * more, and paint hides the car above 20.
	 */
	public short crashTimer;
	/**
	 * True while speed is positive; passed to drawCar and required for the exhaust and side
	 * effects.
	 */
	private boolean visible;
	/**
	 * -1 allows car-to-car contact and the segment-flag speed bonus; any other value disables
	 * both.
	 */
	private byte blockedBy;
	/**
	 * Frames left in a knock spin; if it is zero or less on the next update, bumped and spinning
	 * clear at once.
	 */
	private int bumpTimer;
	private boolean bumped;
	private boolean inPit;
	public int finishTick;
	public int stage;
	private short shieldTimer;
	private short targetAngle;
	private byte aiDir;
	private short targetLane;
	private int stepCount;
	/**
	 * Counts down one per update while active, and the step from 0 goes straight to -1, so a value
	 * of 80 stays active for 80 updates.
	 */
	public short jumpTimer;
	/**
	 * -1 when inactive; bit 2 starts it at 0.
	 */
	public short spinOutTimer;
	private short nitroTimer;
	private short slowTimer;
	private boolean drifting;
	/**
	 * -1 when reset; a rewarded drift adds 80, and while it is above 0 throttle raises speed to at
	 * least 130 percent of maxEnergy.
	 */
	private int airTime;
	/**
	 * 1 or 2 for the side chosen on the first drift frame, 0 when no drift is held.
	 */
	private byte driftDir;
	/**
	 * Frames the drift bit has been held after its first frame; each one costs 10800 speed.
	 */
	private int driftCount;
	/**
	 * On release, 100 minus 10 per held frame, floored at 10.
	 */
	private int driftRemain;
	/**
	 * Row of frameTable chosen from screenHeight; 7 or more means the car is not drawn.
	 */
	private byte distanceRow;
	private boolean[] flags;
	/**
	 * One-element arrays holding the chosen frame and flag, left unchanged while drifting so the
	 * last frame picked before the drift is reused.
	 */
	private byte[] frame;
	private int tilt;
	private byte spriteIdx;
	/**
	 * Sprite frames indexed [distanceRow][angle sector], 7 rows of 12 sectors of 30 degrees. paint
	 * tests frame values against column 0 of rows 0 to 4 (6, 15, 22, 29, 36), so editing that
	 * column changes which frames get the exhaust effect.
	 */
	private static byte[][] frameTable = {{6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5}, {15, 14, 13, 12, 11, 10, 9, 10, 11, 12, 13, 14}, {22, 21, 20, 19, 18, 17, 16, 17, 18, 19, 20, 21}, {29, 28, 27, 26, 25, 24, 23, 24, 25, 26, 27, 28}, {36, 35, 34, 33, 32, 31, 30, 31, 32, 33, 34, 35}, {39, 39, 38, 38, 38, 37, 37, 37, 38, 38, 38, 39}, {42, 42, 41, 41, 41, 40, 40, 40, 41, 41, 41, 42}};
	/**
	 * Parallel to frameTable; the entry at the same row and sector is the flag drawCar receives
	 * with the frame.
	 */
	private static boolean[][] flagTable = {{false, false, false, false, false, false, false, true, true, true, true, true}, {false, false, false, false, false, false, false, true, true, true, true, true}, {false, false, false, false, false, false, false, true, true, true, true, true}, {false, false, false, false, false, false, false, true, true, true, true, true}, {false, false, false, false, false, false, false, true, true, true, true, true}, {false, false, false, false, false, false, false, false, true, true, true, false}, {false, false, false, false, false, false, false, false, true, true, true, false}};

	static {
		byte[] turnFrame = {6, 7, 8, 4, 3, 2};
		boolean[] turnFlip = {false, false, false, false, false, false};
		boolean[] turnMirror = {false, true, true, true, true, true};
		byte[] decelFrame = {2, 3, 4, 8, 7, 6};
		boolean[] decelFlip = {false, false, false, false, false, false};
		boolean[] decelMirror = {true, true, true, true, true, false};
	}

	/**
	 * Every stat in the constructor scales with this: 5 for the player's car, 4 for the others.
	 */
	private static int difficultyFactor(int team) {
		return team == Game.selectedCharacter ? 5 : 4;
	}

	/**
	 * Sets every effect timer to -1 (inactive) and derives the stats from difficultyFactor; the
	 * figures below are for a factor of 4, with 5 in brackets.
	 */
	public Racer(int team) {
		super(22);
		this.bodyPos = new Vec2();
		this.sensorPos = new Vec2();
		this.edgeStart = new Vec2();
		this.edgeEnd = new Vec2();
		this.nearStart = new Vec2();
		this.nearEnd = new Vec2();
		this.contactPoint = new Vec2();
		this.tmpVector = new Vec3();
		this.firstCheckpointPending = true;
		this.settled = false;
		this.prevTurn = -1;
		this.prevMove = -1;
		this.lastCell = -1;
		this.crashTimer = -1;
		this.drifting = false;
		this.airTime = -1;
		this.driftDir = 0;
		this.driftCount = 0;
		this.driftRemain = 0;
		this.team = team;
		// 280 × 1080 = 302400 (324000).
		this.maxEnergy = (200 + difficultyFactor(this.team) * 20) * 1080;
		// 8000 - 1600 = 6400, / 50 = 128, so 302400 / 128 = 2362 per frame (6000 / 50 = 120,
		// giving 2700).
		this.regenRate = this.maxEnergy / ((8000 - difficultyFactor(this.team) * 4000 / 10) / 50);
		// 40 (45).
		this.radius = 20 + difficultyFactor(this.team) * 5;
		// 120 × 1080 = 129600 (140400).
		this.maxFuel = (80 + difficultyFactor(this.team) * 10) * 1080;
		// 6 × 1080 = 6480 (5400).
		this.boostCost = (10 - difficultyFactor(this.team)) * 1080;
		// 50 + 40 / 4 = 60 percent (61).
		this.recoverPercent = 50 + this.radius / 4;
		this.checkpoint = 0;
		this.trackIndex = 1;
		this.speed = 0;
		this.fuel = 0;
		this.collidedRight = false;
		this.collidedLeft = false;
		this.prevTurn = -1;
		this.prevMove = -1;
		this.resetEffects();
		this.stepCount = -1;
		this.resetDrift(true);
		this.pitTimer = -1;
		this.stopTimer = -1;
		this.stage = 0;
		this.shieldTimer = 0;
		this.bumped = false;
		this.inPit = false;
		this.lapCount = 0;
		this.spinning = false;
		this.crashTimer = -1;
		this.blockedBy = -1;
		this.bumpTimer = 0;
		// Each car starts in the place equal to its team number, so team values double as starting
		// places.
		this.place = this.team;
		this.finished = false;
		this.visible = false;
		this.boostTimer = -1;
		this.lastCell = -1;
		this.targetAngle = -1;
		this.targetLane = -1;
		this.aiDir = -1;
		this.settled = false;
		this.firstCheckpointPending = true;
	}

	/**
	 * Installs the car model, records this car as the actor of its first face, and places the
	 * vertices at once.
	 */
	public final void attach() {
		this.setModel(ModelData.axes, ModelData.triangles, ModelData.colors[2]);
		this.faces[0].actor = this;
		this.syncSprites();
	}

	/**
	 * Adds the offset and wraps round pointCount; with 40 points, wrapIndex(39, 2) is 1. Every
	 * call here passes a non-negative offset, which keeps results within 0 to pointCount - 1.
	 */
	private static int wrapIndex(int index, int offset) {
		return (index + offset) % Game.raceState.pointCount;
	}

	public final int nextIndex(int index) {
		return wrapIndex(index, 1);
	}

	/**
	 * -1 marks each of these timers inactive.
	 */
	private void resetEffects() {
		this.nitroTimer = -1;
		this.slowTimer = -1;
		this.spinOutTimer = -1;
		this.jumpTimer = -1;
	}

	/**
	 * Turns the heading 3 units right, the mirror of the turn under input bit 8. Only
	 * the player's car loses boostCost on a turn, and only while its speed is at least three
	 * boostCosts, so the subtraction can never push speed below zero.
	 */
	public final void turnRight() {
		this.heading = MathUtil.normalizeAngle(this.heading - 3);
		if (Game.selectedCharacter == this.team && this.speed >= this.boostCost * 3) {
			this.speed -= this.boostCost;
		}

	}

	/**
	 * resetAir false keeps airTime, which a rewarded drift relies on before adding its bonus.
	 */
	private void resetDrift(boolean resetAir) {
		this.drifting = false;
		if (resetAir) {
			this.airTime = -1;
		}

		this.driftDir = 0;
		this.driftCount = 0;
		this.driftRemain = 0;
	}

	/**
	 * Adds 1 percent of maxFuel on updates where progress is a multiple of 8, then clamps; e.g.
	 * 129600 gains 1296. The clamp also trims the unclamped maxFuel / 8 a rewarded drift adds, the
	 * next time this runs.
	 */
	private void regenFuel() {
		if (Game.raceState.progress % 8 == 0) {
			this.fuel += this.maxFuel / 100;
		}

		if (this.fuel > this.maxFuel) {
			this.fuel = this.maxFuel;
		}

	}

	/**
	 * Advances the car one frame in this order: off-track reset, timer countdowns, choosing move
	 * bits, applying them, car-to-car contact, keeping heading within 90 degrees of the track,
	 * wall deflection of the step, sweeping through segments, lap bookkeeping, then moving and
	 * syncing the model.
	 */
	public final void updatePhysics() {
		// The car must lie inside the quad made by this segment's start and end and the next
		// segment's end and start. Otherwise it is dropped at the segment middle with y lowered by
		// 2000, stopped, given crashTimer 21, and the rest of the frame is skipped.
		if (!MathUtil.within(this.position, Game.raceState.segments[this.trackIndex].start, Game.raceState.segments[this.trackIndex].end, Game.raceState.segments[this.nextIndex(this.trackIndex)].end, Game.raceState.segments[this.nextIndex(this.trackIndex)].start)) {
			this.resetDrift(true);
			this.resetEffects();
			this.speed = 0;
			this.position.set(Game.raceState.segments[this.trackIndex].middle.x, Game.raceState.segments[this.trackIndex].middle.y - 2000L, Game.raceState.segments[this.trackIndex].middle.z);
			this.crashTimer = 21;
			return;
		}

		if (jumpTimer >= 0) {
			--jumpTimer;
			if (jumpTimer == 0) {
				jumpTimer = -1;
			}
		}

		// Once bumpTimer runs out, or if it was set to zero or less, the knock ends and spinning
		// clears.
		if (bumped) {
			if (bumpTimer > 0) {
				--bumpTimer;
				if (bumpTimer <= 0) {
					bumpTimer = 0;
					bumped = false;
					spinning = false;
				}
			} else {
				bumpTimer = 0;
				bumped = false;
				spinning = false;
			}
		}

		// Starts from the heading stored at the end of the last update, so any heading written
		// between updates is replaced here.
		heading = savedHeading;
		// Move bits are only chosen in phase 4 once the race has started, or in phase 5.
		if (Game.phase == 4 && Game.raceState.raceStarted || Game.phase == 5) {
			int moveCode = 0;
			// The player's keys give 8 and 16 for turning and 4 for braking; throttle bit 1 is
			// added only when none of them is held, so turning or braking frames do not
			// accelerate.
			if (team == Game.selectedCharacter && !finished) {
				if (GameCanvas.isHeld(4112) || GameCanvas.isKeyPressed(4112)) {
					moveCode = 8;
				}

				if (GameCanvas.isHeld(8256) || GameCanvas.isKeyPressed(8256)) {
					moveCode |= 16;
				}

				if (GameCanvas.isHeld(2304) || GameCanvas.isKeyPressed(2304)) {
					moveCode |= 4;
				}

				if (moveCode == 0) {
					moveCode |= 1;
				}
			} else {
				int steer = 0;
				int choice;
				if (!finished) {
					// look further ahead along the track until a wall cuts the line of sight
					int lookahead = 1;
					boolean blocked = false;
					bodyPos.set(position.x, -position.z);
					// Each pass aims at the middle of segment lookahead + 1 and tests that line
					// against both side walls of segments 0 to lookahead ahead. The loop stops
					// when a wall cuts the line or a roll comes up below 10 times lookahead, so
					// each further step is less likely.
					while (true) {
						sensorPos.set(Game.raceState.segments[wrapIndex(trackIndex, lookahead + 1)].middle.x, -Game.raceState.segments[wrapIndex(trackIndex, lookahead + 1)].middle.z);
						for (int k = 0; k < lookahead + 1; k++) {
							edgeStart.set(Game.raceState.segments[wrapIndex(trackIndex, k)].start.x, -Game.raceState.segments[wrapIndex(trackIndex, k)].start.z);
							edgeEnd.set(Game.raceState.segments[wrapIndex(trackIndex, k + 1)].start.x, -Game.raceState.segments[wrapIndex(trackIndex, k + 1)].start.z);
							if (MathUtil.segmentsIntersect(bodyPos, sensorPos, edgeStart, edgeEnd)) {
								blocked = true;
							}

							edgeStart.set(Game.raceState.segments[wrapIndex(trackIndex, k)].end.x, -Game.raceState.segments[wrapIndex(trackIndex, k)].end.z);
							edgeEnd.set(Game.raceState.segments[wrapIndex(trackIndex, k + 1)].end.x, -Game.raceState.segments[wrapIndex(trackIndex, k + 1)].end.z);
							if (MathUtil.segmentsIntersect(bodyPos, sensorPos, edgeStart, edgeEnd)) {
								blocked = true;
							}
						}

						int roll;
						if (finished) {
							roll = 50;
						} else {
							roll = GameCanvas.randomInt(0, 100);
						}

						if (blocked || roll < lookahead * 10) {
							break;
						}

						++lookahead;
					}

					// Backs off one: if the target 4 segments ahead was blocked at lookahead 3,
					// the aim becomes segment 2, one short of the last clear target.
					if (lookahead > 1) {
						--lookahead;
					}

					// Angle from the car to the aim point on the x / -z plane.
					int aimAngle = MathUtil.angleOf(Game.raceState.segments[wrapIndex(trackIndex, lookahead)].middle.x - position.x, -Game.raceState.segments[wrapIndex(trackIndex, lookahead)].middle.z + position.z);
					// Steering codes 3 and 4 become move bits 1 << 3 = 8 and 1 << 4 = 16, the same
					// bits as the player's left and right keys. A gap of 6 or less gives no
					// steering.
					int steerDir = MathUtil.angleDiff(heading, aimAngle);
					if (MathUtil.isClockwise(heading, aimAngle)) {
						if (steerDir > 6) {
							steer = 4;
						}
					} else if (steerDir > 6) {
						steer = 3;
					}

					if (Game.raceState.progress >= 0 && Game.raceState.progress < 8 && GameCanvas.randomInt(0, 1000) < 500 && jumpTimer == -1) {
						steer = 1;
					}

					if (spinOutTimer == -1) {
						int roll;
						if (finished) {
							roll = 0;
						} else {
							roll = GameCanvas.randomInt(0, 100);
						}

						// Fuel tiers, e.g. with maxFuel 129600: at 129600 code 1 is chosen; from
						// 86400 the top two places choose it only below half maxEnergy and the
						// rest on a roll under 50; from 64800 place 0 uses the speed test and the
						// others a roll under 25.
						if (fuel >= maxFuel) {
							steer = 1;
						} else if (fuel >= (maxFuel << 1) / 3) {
							if (place < 2) {
								if (speed < maxEnergy / 2) {
									steer = 1;
								}
							} else if (roll < 50) {
								steer = 1;
							}
						} else if (fuel >= maxFuel / 2) {
							if (place == 0) {
								if (speed < maxEnergy / 2) {
									steer = 1;
								}
							} else if (roll < 25) {
								steer = 1;
							}
						}
					}

					if (checkpoint == 2 && trackIndex > Game.raceState.pointCount - 10 && fuel >= maxFuel / 3 && spinOutTimer == -1) {
						steer = 1;
					}

					if (Game.raceState.progress >= 0 && Game.raceState.progress < 8 && steer == 1 && GameCanvas.randomInt(0, 1000) < 975) {
						steer = 0;
					}

					if (steer == 1 && Game.selectedTrack == 0 && GameCanvas.random(100) <= 25) {
						steer = 0;
					}

					if (steer == 1 && Game.selectedTrack >= 1 && Game.selectedTrack < 8 && GameCanvas.random(100) <= 50) {
						steer = 0;
					}

					if (steer == 1) {
						steer = 0;
					}

					choice = steer;
				} else {
					choice = 0;
				}

				// The choice becomes a single move bit; 0, used by finished cars and when no
				// steering is needed, becomes throttle bit 1.
				moveCode = 1 << choice;
			}

			if (stopTimer == -1) {
				int actionCode = moveCode;
				// A spinning car gets no control: effects clear and speed sheds 1/32 per frame
				// while above maxEnergy / 8 (37800 for 302400), e.g. 300000 drops to 290625.
				if (spinning) {
					this.resetEffects();
					if (this.speed > this.maxEnergy >> 3) {
						this.speed -= this.speed >> 5;
					}

					if (this.speed < 0) {
						this.speed = 0;
					}
				} else if (this.crashTimer < 0) {
					// Left turn, mirroring turnRight with the same speed cost.
					if ((actionCode & 8) != 0) {
						this.heading = MathUtil.normalizeAngle(this.heading + 3);
						if (Game.selectedCharacter == this.team && this.speed >= this.boostCost * 3) {
							this.speed -= this.boostCost;
						}

						this.regenFuel();
					}

					if ((actionCode & 16) != 0) {
						this.turnRight();
						this.regenFuel();
					}

					// Bit 2 starts spinOutTimer when the car is on the ground with at least half
					// its fuel, counting Game.boostCount for the player up to 1000. Separately it
					// starts an 80-frame jumpTimer inside a start window: in game mode 2 the 10
					// progress steps before the track's initialProgress while checkpoint is 0,
					// otherwise progress 0 to 9.
					if ((actionCode & 2) != 0) {
						if (this.spinOutTimer == -1 && this.fuel >= this.maxFuel / 2 && this.position.y == 0L) {
							if (Game.selectedCharacter == this.team) {
								++Game.boostCount;
								if (Game.boostCount >= 1000) {
									Game.boostCount = 1000;
								}
							}

							this.spinOutTimer = 0;
						}

						if (Game.gameMode == 2) {
							if (Game.raceState.progress >= RaceTrack.initialProgress[Game.selectedTrack] - 10 && Game.raceState.progress < RaceTrack.initialProgress[Game.selectedTrack] && this.jumpTimer == -1 && this.checkpoint == 0) {
								this.jumpTimer = 80;
							}
						} else if (Game.raceState.progress >= 0 && Game.raceState.progress < 10 && this.jumpTimer == -1) {
							this.jumpTimer = 80;
						}
					}

					// Braking cancels drift and effects and removes maxEnergy / 16 per frame,
					// 18900 for 302400, stopping at zero.
					if ((actionCode & 4) != 0) {
						this.resetDrift(true);
						this.resetEffects();
						this.speed -= this.maxEnergy >> 4;
						if (this.speed < 0) {
							this.speed = 0;
						}
					}

					// On the first drift frame only the side is chosen; later held frames are
					// counted and cost speed.
					if ((actionCode & 128) != 0) {
						if (!this.drifting) {
							this.drifting = true;
							// drift direction follows how the track turns between the next two segments
							int next = this.nextIndex(this.trackIndex);
							int currentAngle = MathUtil.angleOf(Game.raceState.segments[this.nextIndex(next)].middle.x - Game.raceState.segments[next].middle.x, Game.raceState.segments[this.nextIndex(next)].middle.z - Game.raceState.segments[next].middle.z);
							int following = this.nextIndex(next);
							int nextAngle = MathUtil.angleOf(Game.raceState.segments[this.nextIndex(following)].middle.x - Game.raceState.segments[this.nextIndex(next)].middle.x, Game.raceState.segments[this.nextIndex(following)].middle.z - Game.raceState.segments[this.nextIndex(next)].middle.z);
							// Compares the track direction from next to next+1 with that from
							// next+1 to next+2; a normalized change of 180 or more picks side 1,
							// anything less picks side 2.
							if (MathUtil.normalizeAngle(nextAngle - currentAngle) >= 180) {
								this.driftDir = 1;
								TriangleDrawer.printDebug("开始向左漂移");
							} else {
								this.driftDir = 2;
								TriangleDrawer.printDebug("开始向右漂移");
							}
						} else {
							++this.driftCount;
							this.speed -= 10800;
							if (this.speed <= 0) {
								this.speed = 0;
							}
						}
					} else if (this.driftCount > 0) {
						// On release: 5 held frames give driftRemain 50 and turn heading 50
						// degrees toward the drift side; 9 or more frames give 10 and a 90-degree
						// turn.
						this.driftRemain = 100 - this.driftCount * 10;
						if (this.driftRemain <= 10) {
							this.driftRemain = 10;
						}

						if (this.driftDir == 1) {
							this.heading = MathUtil.normalizeAngle(this.heading + 100 - this.driftRemain);
						} else if (this.driftDir == 2) {
							this.heading = MathUtil.normalizeAngle(this.heading - 100 + this.driftRemain);
						}

						// A reward needs 7 or more held frames (driftRemain 30 or less) and speed
						// of at least 80 percent of maxEnergy minus 162000: 324000 gives 259200 −
						// 162000 = 97200. It adds maxFuel / 8 and 80 to airTime; a failed drift
						// clears airTime instead.
						if (this.driftRemain <= 30 && this.speed >= this.maxEnergy * 80 / 100 - 162000) {
							if (this.team == Game.selectedCharacter) {
								++Game.driftRewards;
								if (Game.driftRewards >= 500) {
									Game.driftRewards = 500;
								}

								++Game.spareByteE;
							}

							this.fuel += this.maxFuel / 8;
							this.resetDrift(false);
							this.airTime += 80;
						} else {
							this.resetDrift(true);
						}
					} else {
						this.resetDrift(false);
					}

					// Throttle sets a speed floor by state, checked in this order: airTime at 130
					// percent, nitro at 160 (times a further 125 percent for team 4), then
					// spin-out, slow or jump at 140. With maxEnergy 302400 these are 393120,
					// 483840 (604800) and 423360. With no state active, regenRate is added
					// instead.
					if ((actionCode & 1) != 0) {
						if (this.stopTimer >= 0) {
							this.speed = 0;
						} else if (this.airTime > 0) {
							if (this.speed < this.maxEnergy * 130 / 100) {
								this.speed = this.maxEnergy * 130 / 100;
							}
						} else if (this.nitroTimer >= 0) {
							if (this.speed < this.maxEnergy * 160 / 100) {
								this.speed = this.maxEnergy * 160 / 100;
								if (this.team == 4) {
									this.speed = this.speed * 125 / 100;
								}
							}

							this.regenFuel();
						} else if (this.spinOutTimer >= 0 || this.slowTimer >= 0 || this.jumpTimer >= 0) {
							if (this.speed < this.maxEnergy * 140 / 100) {
								this.speed = this.maxEnergy * 140 / 100;
							}

							if (this.spinOutTimer == -1) {
								this.regenFuel();
							}
						} else {
							this.speed += this.regenRate;
							if (this.speed >= this.maxEnergy) {
								// Above the cap, the excess decays by up to maxEnergy / 16 per
								// frame instead of being cut at once: with a cap of 302400, 340000
								// becomes 321100, while 320000 lands on 302400.
								this.speed = Math.max(this.maxEnergy, this.speed - (this.maxEnergy >> 4));
							}

							this.regenFuel();
						}
					}

					// Caps run on every controlled frame with a different priority from the
					// floors: nitro first, then spin-out, slow or jump, then airTime, then
					// maxEnergy. Speed raised above the base cap by the segment-flag bonus or a
					// collision is cut back here.
					if (this.nitroTimer >= 0) {
						if (this.speed >= this.maxEnergy * 160 / 100) {
							this.speed = this.maxEnergy * 160 / 100;
							if (this.team == 4) {
								this.speed = this.speed * 125 / 100;
							}
						}
					} else if (this.spinOutTimer >= 0 || this.slowTimer >= 0 || this.jumpTimer >= 0) {
						if (this.speed >= this.maxEnergy * 140 / 100) {
							this.speed = this.maxEnergy * 140 / 100;
						}
					} else if (this.airTime > 0) {
						if (this.speed >= this.maxEnergy * 130 / 100) {
							this.speed = this.maxEnergy * 130 / 100;
						}
					} else if (this.speed >= this.maxEnergy) {
						this.speed = this.maxEnergy;
					}
				}
			}
		}

		// Tests each other car, skipping pairs where either is blocked or spinning; the break
		// after a contact limits this car to one collision per frame.
		for (int i = 0; i < Game.raceState.cars.length; i++) {
			if (i != team && blockedBy == -1 && !spinning && Game.raceState.cars[i].blockedBy == -1 && !Game.raceState.cars[i].spinning) {
				tmpVector.copyFrom(Game.raceState.cars[i].position.minus(position));
				tmpVector.rotateYaw(-heading);
				// The relative position is turned into this car's frame. A hit needs equal height,
				// a forward offset from −2 × halfLength up to this frame's step plus 2 ×
				// halfLength, and a side offset under 2 × halfWidth.
				if (tmpVector.y == 0L && tmpVector.z >= -halfLength << 1 && tmpVector.z < speed / 1000 + (halfLength << 1) && Math.abs(tmpVector.x) < halfWidth << 1) {
					int hitAngle = MathUtil.vectorAngle(tmpVector);
					// Only cars within 90 degrees of straight ahead count.
					if (MathUtil.angleDiff(0, hitAngle) < 90) {
						heading = Game.raceState.cars[i].savedHeading;
						Game.raceState.cars[i].heading = savedHeading;
						boolean overpowers = false;
						// Overpowering needs speed above twice the other car's radius × 1080 and a
						// radius at least 1.2 times larger; for radii 45 and 40 the size test
						// compares 225 with 240 and fails. Team 2 knocks cars aside regardless.
						if (speed > Game.raceState.cars[i].radius * 1080 << 1 && radius * 5 >= Game.raceState.cars[i].radius * 6) {
							overpowers = true;
						}

						if (overpowers || team == 2) {
							Game.raceState.cars[i].resetDrift(true);
							Game.raceState.cars[i].resetEffects();
							Game.raceState.cars[i].spinning = true;
							if (team == Game.selectedCharacter) {
								++Game.knockouts;
							}

							Game.raceState.cars[i].bumped = true;
							// bumpTimer grows with the size gap plus 5; a result of zero or less
							// ends the spin on the struck car's next update.
							Game.raceState.cars[i].bumpTimer = (radius * 5 - Game.raceState.cars[i].radius * 6) / 4 + 5;
							// The struck car keeps 4/5 of its fuel, then the speeds mix 80/20:
							// 300000 against 100000 gives this car 80000 + 60000 = 140000 and the
							// other 20000 + 240000 = 260000.
							Game.raceState.cars[i].fuel = (Game.raceState.cars[i].fuel << 2) / 5;
							int newSpeedA = (Game.raceState.cars[i].speed << 2) / 5 + speed / 5;
							int newSpeedB = Game.raceState.cars[i].speed / 5 + (speed << 2) / 5;
							speed = newSpeedA;
							Game.raceState.cars[i].speed = newSpeedB;
						}

						// Turns this car 15 degrees away from the side the hit came from.
						if (MathUtil.isClockwise(0, hitAngle)) {
							heading = MathUtil.normalizeAngle(heading + 15);
						} else {
							heading = MathUtil.normalizeAngle(heading - 15);
						}
						break;
					}
				}
			}
		}

		int trackAngle = MathUtil.vectorAngle(Game.raceState.segments[this.nextIndex(this.trackIndex)].middle.minus(Game.raceState.segments[this.trackIndex].middle));
		// If heading is 90 or more degrees off the direction from this segment's middle to the
		// next one's, it is reset to 45 degrees off on the same side.
		if (MathUtil.angleDiff(trackAngle, this.heading) >= 90) {
			if (MathUtil.isClockwise(trackAngle, this.heading)) {
				this.heading = MathUtil.normalizeAngle(trackAngle - 45);
			} else {
				this.heading = MathUtil.normalizeAngle(trackAngle + 45);
			}
		}

		this.collidedRight = false;
		this.collidedLeft = false;
		this.bodyPos.set(this.position.x, -this.position.z);
		// The step's end point lies speed / 1000 units along heading, using sin and cos scaled by
		// 65536 (hence >> 16). A crossed side wall turns heading along that wall, offset by 3
		// degrees (−3 for the start wall, +3 for the end wall), and the end point is recomputed.
		this.sensorPos.set(this.position.x - (this.speed / 1000 * MathUtil.sin(this.heading) >> 16), -this.position.z + (this.speed / 1000 * MathUtil.cos(this.heading) >> 16));
		this.edgeStart.set(Game.raceState.segments[this.trackIndex].start.x, -Game.raceState.segments[this.trackIndex].start.z);
		this.edgeEnd.set(Game.raceState.segments[this.nextIndex(this.trackIndex)].start.x, -Game.raceState.segments[this.nextIndex(this.trackIndex)].start.z);
		if (MathUtil.segmentsIntersect(this.bodyPos, this.sensorPos, this.edgeStart, this.edgeEnd)) {
			this.collidedRight = true;
			this.heading = MathUtil.normalizeAngle(MathUtil.vectorAngle(Game.raceState.segments[this.nextIndex(this.trackIndex)].start.minus(Game.raceState.segments[this.trackIndex].start)) - 3);
			this.sensorPos.set(this.position.x - (this.speed / 1000 * MathUtil.sin(this.heading) >> 16), -this.position.z + (this.speed / 1000 * MathUtil.cos(this.heading) >> 16));
		} else {
			this.edgeStart.set(Game.raceState.segments[this.trackIndex].end.x, -Game.raceState.segments[this.trackIndex].end.z);
			this.edgeEnd.set(Game.raceState.segments[this.nextIndex(this.trackIndex)].end.x, -Game.raceState.segments[this.nextIndex(this.trackIndex)].end.z);
			if (MathUtil.segmentsIntersect(this.bodyPos, this.sensorPos, this.edgeStart, this.edgeEnd)) {
				this.collidedLeft = true;
				this.heading = MathUtil.normalizeAngle(MathUtil.vectorAngle(Game.raceState.segments[this.nextIndex(this.trackIndex)].end.minus(Game.raceState.segments[this.trackIndex].end)) + 3);
				this.sensorPos.set(this.position.x - (this.speed / 1000 * MathUtil.sin(this.heading) >> 16), -this.position.z + (this.speed / 1000 * MathUtil.cos(this.heading) >> 16));
			}
		}

		// push the move back off walls and step through the segments it crosses
		int segIndex = this.trackIndex;
		int advanced = 0;
		int iterations = 0;
		boolean moved;
		boolean hitWall;
		do {
			moved = false;
			hitWall = false;
			this.edgeStart.set(Game.raceState.segments[segIndex].start.x, -Game.raceState.segments[segIndex].start.z);
			this.edgeEnd.set(Game.raceState.segments[wrapIndex(segIndex, 1)].start.x, -Game.raceState.segments[wrapIndex(segIndex, 1)].start.z);
			// A wall crossing moves the end point 100 units off the contact point, square to
			// heading, and restarts the scan from trackIndex with advanced reset.
			if (MathUtil.segmentsIntersect(this.bodyPos, this.sensorPos, this.edgeStart, this.edgeEnd)) {
				hitWall = true;
				this.contactPoint.copyFrom(MathUtil.intersectPoint(this.bodyPos, this.sensorPos, this.edgeStart, this.edgeEnd));
				this.sensorPos.set(this.contactPoint.x - (100 * MathUtil.sin(this.heading - 90) >> 16), this.contactPoint.y + (100 * MathUtil.cos(this.heading - 90) >> 16));
				segIndex = this.trackIndex;
				advanced = 0;
			}

			this.edgeStart.set(Game.raceState.segments[segIndex].end.x, -Game.raceState.segments[segIndex].end.z);
			this.edgeEnd.set(Game.raceState.segments[wrapIndex(segIndex, 1)].end.x, -Game.raceState.segments[wrapIndex(segIndex, 1)].end.z);
			if (MathUtil.segmentsIntersect(this.bodyPos, this.sensorPos, this.edgeStart, this.edgeEnd)) {
				hitWall = true;
				this.contactPoint.copyFrom(MathUtil.intersectPoint(this.bodyPos, this.sensorPos, this.edgeStart, this.edgeEnd));
				this.sensorPos.set(this.contactPoint.x - (100 * MathUtil.sin(this.heading + 90) >> 16), this.contactPoint.y + (100 * MathUtil.cos(this.heading + 90) >> 16));
				segIndex = this.trackIndex;
				advanced = 0;
			}

			this.nearStart.set(Game.raceState.segments[wrapIndex(segIndex, 1)].start.x, -Game.raceState.segments[wrapIndex(segIndex, 1)].start.z);
			this.nearEnd.set(Game.raceState.segments[wrapIndex(segIndex, 1)].end.x, -Game.raceState.segments[wrapIndex(segIndex, 1)].end.z);
			// If the step overlaps the next segment's cross line, the scan moves on to that
			// segment.
			if (MathUtil.quadOverlap(this.bodyPos, this.sensorPos, this.nearStart, this.nearEnd)) {
				segIndex = wrapIndex(segIndex, 1);
				++advanced;
				moved = true;
			}
		} while ((moved || hitWall) && ++iterations <= 8);

		// The saved heading feeds syncSprites, paint, other cars' contact swaps and the next
		// update's starting heading.
		this.savedHeading = this.heading;
		if (advanced > 0) {
			boolean lapDone = false;
			// Only the final segment reached is checked: landing on 1 counts a checkpoint, and
			// landing on 2 completes a lap after the first arrival.
			if (wrapIndex(this.trackIndex, advanced) == 1) {
				++this.checkpoint;
			}

			if (wrapIndex(this.trackIndex, advanced) == 2) {
				if (this.firstCheckpointPending) {
					this.firstCheckpointPending = false;
				} else {
					lapDone = true;
				}
			}

			if (!this.finished && lapDone) {
				// A lap finishes the race once checkpoint reaches 3, but only while the player's
				// car has not finished, so after the player finishes, later laps of other cars no
				// longer set finished. Otherwise the player gets the 22-frame lap flash, and mode
				// 2 resets progress.
				if (this.checkpoint >= 3 && !Game.raceState.cars[Game.selectedCharacter].finished) {
					this.finished = true;
					this.finishTick = Game.raceState.progress;
				} else if (this.team == Game.selectedCharacter) {
					Game.raceState.lapFlashTimer = 22;
					if (Game.gameMode == 2) {
						Game.raceState.progress = RaceTrack.initialProgress[Game.selectedTrack];
					}
				}
			}

			// Moving into a segment flagged 2 from one that is not multiplies speed by 1.5, e.g.
			// 300000 to 450000, unless blockedBy is set.
			if (Game.raceState.segmentFlags[wrapIndex(this.trackIndex, advanced)] == 2 && Game.raceState.segmentFlags[this.trackIndex] != 2 && this.blockedBy == -1) {
				this.speed = this.speed * 3 / 2;
			}

			this.trackIndex = wrapIndex(this.trackIndex, advanced);
		}

		if (this.collidedRight || this.collidedLeft) {
			this.resetDrift(true);
			this.resetEffects();
			// Wall contact keeps recoverPercent of speed: 60 percent of 300000 is 180000.
			this.speed = Math.min(this.speed, this.speed * this.recoverPercent / 100);
			if (this.speed < 0) {
				this.speed = 0;
			}
		}

		// Keeps the height and maps the 2D end point back to x and z.
		long height = this.position.y;
		this.position.set(this.sensorPos.x, height, -this.sensorPos.y);
		this.syncSprites();
		// Game.maxSpeed records the player's highest speed.
		if (Game.selectedCharacter == this.team && Game.maxSpeed < this.speed) {
			Game.maxSpeed = this.speed;
		}
	}

	/**
	 * Rebuilds each vertex of the first face from the model axes, the half sizes, savedHeading and
	 * position, so it has to run after any change to them.
	 */
	private void syncSprites() {
		for (int i = 0; i < this.faces[0].vertices.length; ++i) {
			this.faces[0].vertices[i].setLocalPoint(ModelData.axes[i][0], ModelData.axes[i][1], ModelData.axes[i][2]);
			this.faces[0].vertices[i].setScale(this.halfLength, this.halfHeight, this.halfWidth);
			this.faces[0].vertices[i].setAngle(this.savedHeading);
			this.faces[0].vertices[i].setPosition(this.position);
		}

	}

	public final void paint(Graphics g) {
		int startX = this.screenX;
		int startY = this.screenY;
		this.distanceRow = (byte) (7 - Game.rankOf(this.screenHeight, RaceTrack.progressSteps));
		// Sector of the heading relative to the camera, 0 to 11 in 30-degree steps with a
		// 15-degree offset: camera 0 and savedHeading 100 give 275 / 30 = 9 and tilt 12 − 9 = 3.
		// Sectors 4 to 8 all use column 3.
		int delta = MathUtil.normalizeAngle(15 + Game.raceState.camera.heading - this.savedHeading) / 30;
		this.tilt = delta <= 6 ? delta : 12 - delta;
		if (delta >= 4 && delta <= 8) {
			delta = 3;
		}

		// distanceRow is 7 minus a range lookup on screenHeight. Values of 7 and up have no frame table
		// row and are skipped.
		if (this.distanceRow < 7) {
			// While drifting, the previous frame and flag are kept.
			if (!this.drifting) {
				this.frame = new byte[]{frameTable[this.distanceRow][delta]};
				this.flags = new boolean[]{flagTable[this.distanceRow][delta]};
				this.spriteIdx = 0;
			}

			this.visible = this.speed > 0;
		}

		if (this.distanceRow >= 7) {
			return;
		}

		int spriteInd = 0;
		// Shadow only on the ground and outside a crash; team 4's sits further down by 10 −
		// distanceRow / 2.
		if (this.position.y == 0L && this.crashTimer == -1) {
			Game.drawShadow(g, startX, startY + (this.team == 4 ? 10 - this.distanceRow / 2 : 0), this.distanceRow, Game.selectedCharacter == this.team);
		}

		// Nothing else is drawn while crashTimer is above 20.
		if (this.crashTimer > 20) {
			return;
		}

		// A car neither spinning nor drifting draws its body only when no spin-out, slow or nitro
		// timer is active; a spinning car draws on even ticks so it blinks; a drifting car that is
		// not spinning skips the body here.
		if (!this.spinning && !this.drifting ? this.spinOutTimer < 0 && this.slowTimer < 0 && this.nitroTimer < 0 : this.spinning && GameCanvas.tick % 2 == 0) {
			Game.drawCar(g, this.team, this.frame[0], startX, startY, this.tilt, this.visible, this.flags[0], this.distanceRow);
		}

		int width = Game.carSprites[this.team].getFrameWidth(this.frame[0]);
		int cx;
		int sy;
		// For column-0 frames of rows 0 to 4, a moving, grounded, unspun car other than team 4
		// shows a paired effect at some points of each 20-tick cycle: frames from 55 at ticks 0–1
		// and frames from 17 at ticks 3–6, offset by row. The left copy is anchored bottom-right
		// (40), the right one bottom-left (36) through drawRegion with transform 2.
		if (this.spinOutTimer == -1 && (this.distanceRow == 0 && this.frame[0] == 6 || this.distanceRow == 1 && this.frame[0] == 15 || this.distanceRow == 2 && this.frame[0] == 22 || this.distanceRow == 4 && this.frame[0] == 36 || this.distanceRow == 3 && this.frame[0] == 29) && this.visible && this.position.y == 0L && !this.spinning && this.team != 4) {
			if (GameCanvas.tick % 20 < 2) {
				switch (this.distanceRow) {
					case 1:
					case 2:
						spriteInd = 4;
						break;
					case 3:
					case 4:
						spriteInd = 8;
						break;
					default:
						spriteInd = 0;
				}

				g.drawImage(Game.carSheet.getFrame(spriteInd + 55 + GameCanvas.tick % 20), startX - width / 2 + 4, startY, 40);
				cx = Game.carSheet.lastFrame.getWidth();
				sy = Game.carSheet.lastFrame.getHeight();
				TriangleDrawer.drawRegion(g, Game.carSheet.lastFrame, 0, 0, cx, sy, 2, startX + width / 2 - 4, startY, 36);
			} else if (GameCanvas.tick % 20 >= 3 && GameCanvas.tick % 20 < 7) {
				switch (this.distanceRow) {
					case 1:
					case 2:
						spriteInd = 7;
						break;
					case 3:
					case 4:
						spriteInd = 14;
						break;
					default:
						spriteInd = 0;
				}

				g.drawImage(Game.carSheet.getFrame(spriteInd + 17 + GameCanvas.tick % 20 - 3), startX - width / 2 + 6, startY, 40);
				cx = Game.carSheet.lastFrame.getWidth();
				sy = Game.carSheet.lastFrame.getHeight();
				TriangleDrawer.drawRegion(g, Game.carSheet.lastFrame, 0, 0, cx, sy, 2, startX + width / 2 - 6, startY, 36);
			}
		}

		// Drifting cars, or side-facing frames (values 3 to 5 in row 0 and the matching columns in
		// rows 1 to 4), get a pair alternating between frames 53 and 54 plus a row offset each
		// tick, with extra frames from 21 at ticks 0–1 of every 20. Team 4 does not show it.
		if ((this.drifting || this.spinOutTimer == -1 && (this.distanceRow == 0 && (this.frame[0] == 3 || this.frame[0] == 5 || this.frame[0] == 4) || this.distanceRow == 1 && (this.frame[0] == 12 || this.frame[0] == 14 || this.frame[0] == 13) || this.distanceRow == 2 && (this.frame[0] == 19 || this.frame[0] == 21 || this.frame[0] == 20) || this.distanceRow == 4 && (this.frame[0] == 33 || this.frame[0] == 35 || this.frame[0] == 34) || this.distanceRow == 3 && (this.frame[0] == 26 || this.frame[0] == 28 || this.frame[0] == 27)) && this.visible && this.position.y == 0L && !this.spinning) && this.team != 4) {
			switch (this.distanceRow) {
				case 1:
				case 2:
					spriteInd = 4;
					break;
				case 3:
				case 4:
					spriteInd = 8;
					break;
				default:
					spriteInd = 0;
			}

			g.drawImage(Game.carSheet.getFrame(spriteInd + 53 + GameCanvas.tick % 2), startX - width / 2 + 4, startY, 40);
			TriangleDrawer.drawRegion(g, Game.carSheet.getFrame(spriteInd + 53 + GameCanvas.tick % 2), 0, 0, Game.carSheet.getFrameWidth(spriteInd + 53 + GameCanvas.tick % 2), Game.carSheet.getFrameHeight(spriteInd + 53 + GameCanvas.tick % 2), 2, startX + width / 2 - 4, startY, 36);
			if (GameCanvas.tick % 20 < 2) {
				switch (this.distanceRow) {
					case 1:
					case 2:
						spriteInd = 7;
						break;
					case 3:
					case 4:
						spriteInd = 14;
						break;
					default:
						spriteInd = 0;
				}

				g.drawImage(Game.carSheet.getFrame(spriteInd + 21 + GameCanvas.tick % 20), startX - width / 2 + 6, startY, 40);
				cx = Game.carSheet.lastFrame.getWidth();
				sy = Game.carSheet.lastFrame.getHeight();
				TriangleDrawer.drawRegion(g, Game.carSheet.lastFrame, 0, 0, cx, sy, 2, startX + width / 2 - 6, startY, 36);
			}
		}

		// Sparks appear at or above maxEnergy with no nitro, spin-out or jump timer active: 6
		// lines at exactly the cap, 12 above it.
		boolean effectActive = false;
		if (this.nitroTimer != -1 || this.spinOutTimer != -1 || this.jumpTimer != -1) {
			effectActive = true;
		}

		if (!effectActive && this.speed >= this.maxEnergy) {
			if (this.speed == this.maxEnergy) {
				this.drawSparks(g, 6);
			} else {
				this.drawSparks(g, 12);
			}
		}
	}

	private void drawSparks(Graphics g, int count) {
		if (Game.selectedCharacter != this.team) {
			return;
		}

		g.setColor(11909836);
		if (GameCanvas.tick % 3 == 0 || GameCanvas.tick % 3 == 1) {
			for (int i = 0; i < count; i++) {
				int angle = GameCanvas.randomInt(i * 360 / count, 360 * (i + 1) / count);
				int length = GameCanvas.randomInt(GameCanvas.centerX, (int) MathUtil.sqrt((long) (GameCanvas.centerX * GameCanvas.centerX + GameCanvas.centerY * GameCanvas.centerY)));
				g.drawLine(GameCanvas.centerX + (GameCanvas.centerX / 2 * MathUtil.cos(angle) >> 16), GameCanvas.centerY + (GameCanvas.centerX / 2 * MathUtil.sin(angle) >> 16), GameCanvas.centerX + (length * MathUtil.cos(angle) >> 16), GameCanvas.centerY + (length * MathUtil.sin(angle) >> 16));
			}

		}
	}

	public final void tick() {
		super.tick();
	}
}
