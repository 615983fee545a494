package unnamed;

final class AiDriver {
	public static int gameMode;
	public static int activeSide;
	public static int baseRow;
	public static int pauseTimer;
	public static int distance;
	private static byte[] flagBuffer;
	public static boolean isPaused = false;
	private static int savedRouteMode = 0;
	private static int savedGoalFlag = 0;
	public static int savedWaypoint = 0;
	private static boolean arrived;
	private static byte[][][] cellGrid;
	protected static Unit[] panels;
	public static int[] cellsB;
	public static int posX2;
	public static int posY2;
	private static boolean atRest;
	public static int[] pendingRoute;
	public static int moveX;
	public static int moveY;
	public static int posX;
	public static int posY;
	public static int[] boardC;
	public static int selectedIndex;
	public static int difficulty = 2;
	public static int goalFlag;
	public static int level;
	private static byte currentDigit;
	public static int[] bounds;

	public static int blinkStep;
	public static int blinkFrame;
	public static PackedString renderer;

	public static int trackWidth;

	private static int brakeLimit;

	public static int drag;
	private static int dragFactor;
	private static int minDeflectSpeed;

	private static int replanTimer = 0;

	private static long lastTick = 0L;
	private static int[] counters;
	public static boolean isHardMode;

	
	private static boolean inSpawnZone(int x, int y) {
		if (x > 12311 - trackWidth / 2 && x < 12311 + trackWidth / 2) {
			if (y < 624)
				return true;

		}
		return false;
	}
	private static boolean isOffTrack(int x) {
		if (x < -102 || x > 32117)
			return true;

		return false;
	}
	private static void placeOnCircle(int x, int y, int cx, int side) {
		// The y offset is taken from a circle of radius 19, since 361 = 19². This assumes |x - cx|
		// <= 19, so that sqrt gets a non-negative value.
		int dist = 361 - (x - cx) * (x - cx);
		int ty = MathUtil.sqrt(dist);
		// Past the halfway line (16007), the point is mirrored to the far end, because 32015 is
		// the full length.
		if (side > 16007)
			ty = 32015 - ty;

		deflectVector(x, y, cx, ty, 165);
	}
	private static void deflectAroundPost(int x, int y, int px, int side) {
		int dist = 361 - (643 - px) * (643 - px);
		int tx = px;
		int ty = MathUtil.sqrt(dist);
		if (side > 16007)
			ty = 32015 - ty;

		int scale = 116;
		int a1 = tx, a2 = y, b1 = 643, b2 = ty;
		int angle = MathUtil.atan2(a1 - b1, b2 - a2);
		// This takes indices 5 and 4 of motionState, while deflectVector uses 3 and 4. Both the
		// position written back and the speed read differ between the two.
		int cur = MathUtil.atan2(UnitController.motionState[5], UnitController.motionState[4]);
		// The angle is compared with the reversed current heading (cur + 128) in 256-step angle
		// units. The outgoing direction is turned from the post normal by at most 49 steps.
		int diff = MathUtil.byteAngleDiff(angle, (cur + 128) & 255);
		int sign = diff > 0 ? 1 : -1;
		int maxTurn = 49;
		int turn = MathUtil.min(MathUtil.abs(diff), maxTurn);
		int newAngle = angle;
		if (sign > 0) {
			newAngle = angle + turn;

		} else {
			newAngle = angle - turn;

		}
		int finalAngle = angle - MathUtil.byteAngleDiff(angle, newAngle);
		finalAngle &= 255;
		int speed = MathUtil.sqrt(UnitController.motionState[5] * UnitController.motionState[5] + UnitController.motionState[4] * UnitController.motionState[4]);
		speed = (speed * scale) >> 8;
		// The speed after deflection is scaled by scale/256 but never drops below minDeflectSpeed,
		// so a slow ball is still pushed away.
		speed = MathUtil.max(speed, minDeflectSpeed);
		UnitController.motionState[5] = (MathUtil.sin(finalAngle) * speed) >> 16;
		UnitController.motionState[4] = (MathUtil.cos(finalAngle) * speed) >> 16;
		// The ball is moved out to 38 units from the contact point along the normal, so the next
		// step does not start inside the post.
		UnitController.motionState[2] = 643 + ((MathUtil.sin(angle) * 38) >> 16);
		UnitController.motionState[1] = y + ((MathUtil.cos(angle) * 38) >> 16);
	}
	/**
	 * Bounces the ball off point (tx, ty). scale is the kept speed in 1/256 units, so 165 keeps
	 * about 64%.
	 */
	private static void deflectVector(int x, int y, int tx, int ty, int scale) {
		int a1 = tx, a2 = y, b1 = x, b2 = ty;
		int angle = MathUtil.atan2(a1 - b1, b2 - a2);
		int cur = MathUtil.atan2(UnitController.motionState[3], UnitController.motionState[4]);
		int diff = MathUtil.byteAngleDiff(angle, (cur + 128) & 255);
		int sign = diff > 0 ? 1 : -1;
		int maxTurn = 49;
		int turn = MathUtil.min(MathUtil.abs(diff), maxTurn);
		int newAngle = angle;
		if (sign > 0) {
			newAngle = angle + turn;

		} else {
			newAngle = angle - turn;

		}
		int finalAngle = angle - MathUtil.byteAngleDiff(angle, newAngle);
		finalAngle &= 255;
		int speed = MathUtil.sqrt(UnitController.motionState[3] * UnitController.motionState[3] + UnitController.motionState[4] * UnitController.motionState[4]);

		speed = (speed * scale) >> 8;
		speed = MathUtil.max(speed, minDeflectSpeed);

		UnitController.motionState[3] = (MathUtil.sin(finalAngle) * speed) >> 16;
		UnitController.motionState[4] = (MathUtil.cos(finalAngle) * speed) >> 16;

		UnitController.motionState[0] = x + ((MathUtil.sin(angle) * 38) >> 16);
		UnitController.motionState[1] = y + ((MathUtil.cos(angle) * 38) >> 16);
	}
	private static void updateMode(int flags) {
		if (gameMode == 4) {

		pauseTimer = Config.ticksPerSecond;

		} else {
			if (gameMode != 3 && !(gameMode == 1 && level == 4)) {
				if (gameMode == 5 && InputState.controlScheme == 2 && !isHardMode
						&& Config.screenId == 6) {
					if ((flags & 15) != 0) {
						advanceStep(false);
						counters[0]++;
					} else {
						advanceStep(true);

					}
				}
			} else {
				if (pauseTimer <= 0)
					recordResult(flags == 16);
				changeState(3, -1, 3, -1);
			}
		}
		// motionState[10] packs the holder: bit 0 is the team and the rest is the unit index.
		int idx = UnitController.motionState[10];
		if (UnitController.units[idx & 1][idx >> 1][28] == 9) {

		UnitController.placeUnit(UnitController.units[idx & 1][idx >> 1], 0, 0, 0);

		arrived = true;
		}
		// Flag bits 1|2, 4|8 and 16|32 are checked independently, so one call can trigger more
		// than one state change.
		if ((flags & 3) != 0) {
			if (UnitController.currentUnit != null) {
				UnitController.placeUnit(UnitController.currentUnit,
						UnitController.currentUnit[25],
						UnitController.currentUnit[26], 1);
				UnitController.currentUnit = null;
				panels[0].setProfile(null);
				panels[1].setProfile(null);
			}
			changeState(3, -1, 5, 44);
		}
		if ((flags & 12) != 0) {
			if (UnitController.currentUnit != null) {
				UnitController.placeUnit(UnitController.currentUnit,
						UnitController.currentUnit[25],
						UnitController.currentUnit[26], 1);
				UnitController.currentUnit = null;
			}
			if (gameMode == 1 && level != 4 || gameMode == 4) {
				InputState.postEvent(32764);
				if ((UnitController.getTeamFlag1(activeSide) != 0 || flags != 8)
						&& (UnitController.getTeamFlag1(activeSide) != 1 || flags != 4))
					changeState(3, -1, 17, 40);
				else
					changeState(3, -1, 6, 16);
			} else if (gameMode == 2) {
				if (flags == 8)
					changeState(3, -1, 17, 40);
				else
					changeState(3, -1, 6, 16);
			}
		}
		if ((flags & 48) != 0) {
			int[] unit;

			// While [9] of the current unit is 0, states 29, 47 and 40 abort the whole handling.
			if ((unit = UnitController.getCurrentUnit())[9] == 0) {
				if (unit[28] == 29 || unit[28] == 47 || unit[28] == 40)
					return;

				if (pendingRoute != null)
					UnitController.setCurrentUnit(pendingRoute);
			}
			int[] current = UnitController.getCurrentUnit();
			moveX = UnitController.getCurrentTeam();
			moveY = UnitController.getCurrentIndex();
			if (gameMode == 1 || gameMode == 3)
				setSideMode(2);
			if (gameMode == 3 || gameMode == 1 && level == 4 || gameMode == 5) {
			} else {
				if ((sideOf(UnitController.motionState) != 0 || UnitController
						.getTeamFlag1(UnitController.getCurrentTeam()) != 0)
						&& (sideOf(UnitController.motionState) != 1 || UnitController
								.getTeamFlag1(UnitController.getCurrentTeam()) != 1)) {

					changeState(1, 20, 1, 8);
				} else {

				changeState(1, 20, 1, 9);
				UnitController.units[moveX][current[11]][73]++;
				onEvent(11, UnitController.units[moveX][current[11]], null);
				}
				if (moveX == 0)
					InputState.postEvent(32766);
				else
					InputState.postEvent(32765);
			}
			if (gameMode != 5)
				initArmies();
		}
	}
	// Simulates the ball from its current (or recorded) state until it first touches the ground.
	public static final void predictLanding() {
		if (BallRecording.isPlaying()) {
			cellsB[0] = BallRecording.getX(0);
			cellsB[1] = BallRecording.getY(0);
			cellsB[2] = BallRecording.getZ(0);
			// A recorded ball at height 0 or lower is taken as already landed, and its recorded x
			// and y are used as they are.
			if (cellsB[2] > 0) {
				cellsB[3] = BallRecording.getVelX(0);
				cellsB[4] = BallRecording.getVelY(0);
				cellsB[5] = BallRecording.getVelZ(0);
				atRest = false;
				// The loop ends only when stepBall sets atRest. With a drag of 0 or less, a ball
				// in the air would never come down and the loop would not end.
				while (!atRest)
					stepBall();
			}
		} else {
			copyBallState();
			while (!atRest)
				stepBall();
		}
		posX2 = cellsB[0];
		posY2 = cellsB[1];
	}
	public static final void predictPosition(int frames) {
		if (BallRecording.isPlaying()) {
			// Frames still inside the recording are read back directly. Only the frames past its
			// end are simulated from the recording's last state.
			if (BallRecording.getFrameCount(0) > frames) {
				BallRecording.readFrame(UnitController.scratchFrame, 0, BallRecording.tracks[0][7] + frames);
				cellsB[0] = UnitController.scratchFrame[0];
				cellsB[1] = UnitController.scratchFrame[1];
				cellsB[2] = UnitController.scratchFrame[2];
				return;
			}
			int remaining = frames - BallRecording.getFrameCount(0);
			cellsB[0] = BallRecording.getX(0);
			cellsB[1] = BallRecording.getY(0);
			cellsB[2] = BallRecording.getZ(0);
			cellsB[3] = BallRecording.getVelX(0);
			cellsB[4] = BallRecording.getVelY(0);
			cellsB[5] = BallRecording.getVelZ(0);
			for (int step = 0; step < remaining; step++)
				stepBall();
			return;
		}
		copyBallState();
		for (int step = 0; step < frames; step++)
			stepBall();
	}
	// One physics step: gravity, bounce on the ground and friction.
	private static void stepBall() {
		int height;
		int floor = MathUtil.max(height = cellsB[2], 0);
		// Gravity is skipped only when the ball is on the ground with no vertical speed, so a
		// resting ball stays resting.
		if (cellsB[2] > 0 || cellsB[5] != 0)
			cellsB[5] -= drag;

		cellsB[0] += cellsB[3];
		cellsB[1] += cellsB[4];
		cellsB[2] += cellsB[5];
		if (cellsB[2] < 0) {
			int impact = -cellsB[5];
			// atRest is set on the first ground contact even when the ball bounces. predictLanding
			// therefore stops at the first touch and not when the ball finally settles.
			atRest = true;
			// A landing at or below brakeLimit stops vertical motion dead. A harder one bounces at
			// 107/256 of the impact speed and keeps 192/256 of its ground speed.
			if (impact <= brakeLimit) {
				cellsB[5] = 0;
				cellsB[2] = 0;
			} else {
				cellsB[3] = cellsB[3] * 192 / 256;
				cellsB[4] = cellsB[4] * 192 / 256;
				cellsB[5] = impact * 107 / 256;
				// Scales the rebound height by the share of this step spent below the ground:
				// fraction is 256 minus the pre-step height over the impact speed, in 1/256 units.
				// With a pre-step height of 100 and an impact of 400, fraction is 256 - 64 = 192.
				int fraction = 256 - (floor << 8) / impact;
				cellsB[2] = cellsB[5] * fraction >> 8;
				cellsB[6] &= ~0x1008;
			}
		} else if (cellsB[2] == 0 && cellsB[5] == 0) {
			atRest = true;
		}
		// Friction is applied only while bit 0x400 of cellsB[6] is clear. Rolling uses baseRow/256
		// and airborne motion uses dragFactor/256.
		if (cellsB[2] >= 0 && (cellsB[6] & 0x400) == 0) {
			if (cellsB[2] == 0) {
				cellsB[3] = cellsB[3] * baseRow / 256;
				cellsB[4] = cellsB[4] * baseRow / 256;
			} else {
				cellsB[3] = cellsB[3] * dragFactor / 256;
				cellsB[4] = cellsB[4] * dragFactor / 256;
			}
			// The cutoff is 614 units per second spread over ticks. At 30 ticks per second it is
			// 20 per step, and slower ground motion is zeroed.
			int minSpeed = 614 / Config.ticksPerSecond;
			if (MathUtil.sqrt(cellsB[3] * cellsB[3] + cellsB[4] * cellsB[4]) < minSpeed) {
				cellsB[3] = 0;
				cellsB[4] = 0;
			}
		}
	}
	private static void copyBallState() {
		UnitController.copyRange(UnitController.motionState, cellsB, 0, 9);
		atRest = false;
	}
	/**
	 * Returns -1 when no teammate lies in that direction. Slot 0 and units whose [52] is 2 are
	 * never chosen.
	 */
	private static byte pickDirection(int dir, int[] from, int[] ex) {
		// The cost weights squared distance (divided by 256) by how far off the wanted heading the
		// candidate lies. The dir 0 case shifts only the angle term by 4, while the other
		// directions shift (1 + angle) by 4. Candidates more than 60 angle steps off are skipped.
		int bestCost = 1073741824;
		byte best = -1;
		for (int i = 1; i < 11; i++) {
			int[] candidate = UnitController.units[activeSide][i];
			if (candidate != from && candidate != ex && candidate[52] != 2) {
				int dx = candidate[0] - from[0];
				int dy = candidate[1] - from[1];
				int dist = dx * dx + dy * dy >> 8;
				int angle = MathUtil.atan2(dx, dy);
				if (dir == 0) {
					int cost = dist * (1 + (MathUtil.angleDiff(192, angle) << 4));
					if (dx < 0 && cost < bestCost)
						if (MathUtil.angleDiff(192, angle) <= 60) {
							bestCost = cost;
							best = (byte) i;
						}

				} else if (dir == 1) {
					int cost = dist * (1 + MathUtil.angleDiff(64, angle) << 4);
					if (dx > 0 && cost < bestCost)
						if (MathUtil.angleDiff(64, angle) <= 60) {
							bestCost = cost;
							best = (byte) i;
						}

				} else if (dir == 2) {
					int cost = dist * (1 + MathUtil.angleDiff(0, angle) << 4);
					if (dy > 0 && cost < bestCost)
						if (MathUtil.angleDiff(0, angle) <= 60) {
							bestCost = cost;
							best = (byte) i;
						}

				} else if (dir == 3) {
					int cost = dist * (1 + MathUtil.angleDiff(128, angle) << 4);
					if (dy < 0 && cost < bestCost)
						if (MathUtil.angleDiff(128, angle) <= 60) {
							bestCost = cost;
							best = (byte) i;
						}

				}
			}
		}
		return best;
	}
	public static boolean isBallInPlay() {
		int idx = UnitController.motionState[10];
		int[] holder;
		if ((holder = UnitController.units[idx & 1][idx >> 1])[28] == 71
				&& (UnitController.motionState[6] & 0x1c) == 0)
			UnitController.releaseBall();

		if (!UnitController.isBallHeld() && !UnitController.isBallOut()
				&& !UnitController.isRestartPending() && !UnitController.isPlayStopped())
			return true;

		return false;
	}
	public static final void updateBounds() {
		for (int side = 0; side < 2; side++) {
			int dir = UnitController.getTeamFlag1(side);
			bounds[side] = UnitController.motionState[1];
			for (int i = 1; i < 11; i++) {
				int[] unit = UnitController.units[side][i];
				if (dir == 1)

					bounds[side] = MathUtil.max(bounds[side], unit[1] + 512);
				else

					bounds[side] = MathUtil.min(bounds[side], unit[1] - 512);
			}
		}
		if (gameMode == 2)

		bounds[1] = MathUtil.max(UnitController.motionState[1], 16007);
	}
	public static final boolean isPastLimit(int[] unit) {
		int y = unit[1];
		int idx = unit[12];
		int limit = bounds[idx ^ 1];
		if (isOnNearSide(idx, unit))
			return false;

		if (UnitController.getTeamFlag1(idx) == 1) {
			// Mirroring y by the field length lets a single comparison serve both directions of
			// play.
			y = 32015 - y;
			limit = 32015 - limit;
		}
		if (y > limit)
			return true;

		return false;
	}
	public static final boolean isInGoalZone(int side) {
		int x = UnitController.motionState[0];
		int y = UnitController.motionState[1];
		if (side == 0)
			y = 32015 - y;

		if ((x >= 0 && x <= 10240 || x <= 24622 && x >= 14382) && y < 6912)
			return true;

		return false;
	}
	public static final boolean isOnHalf(int[] pos, int side) {
		int y = pos[1];
		if (side == 0)
			y = 32015 - y;

		if (y >= 0 && y <= 10671)
			return true;

		return false;
	}
	public static final boolean isOnSide(int y, int side) {
		if (side == 0)
			y = 32015 - y;

		if (y >= 0 && y <= 10671)
			return true;

		return false;
	}
	public static final boolean isNearCenter() {
		int posYAdj = posY;
		if (UnitController.getTeamFlag1(activeSide) == 0)
			posYAdj = 32015 - posYAdj;

		int dx = posX - 12311;
		int dy = posYAdj;
		// 104857600 is 10240², so this tests whether the point is within 10240 of the centre x at
		// the mirrored end.
		if (dx * dx + dy * dy < 104857600)
			return true;

		return false;
	}
	public static final boolean isInStartZone(int[] pos, int side) {
		int dx = pos[0] - 12311;
		int y = pos[1];

		if (dx > -3097 && dx < 3097)
			if ((side == 0 && y > 0 && y < 1543)
					|| (side == 1 && y > 30472 && y < 32015))

				return true;

		return false;
	}
	public static final boolean isInFinishZone(int[] pos, int side) {
		int dx = pos[0] - 12311;
		int y = pos[1];
		if (dx > -5670 && dx < 5670)
			if ((side == 0 && y > 0 && y < 4633)
					|| (side == 1 && y > 27382 && y < 32015))
				return true;
		return false;
	}
	public static final boolean isInPitZone(int[] pos, int side) {
		int dx = pos[0] - 12311;
		int y = pos[1];
		if (dx > -4939 && dx < 4939)
			if ((side == 0 && y > 0 && y < 4035)
					|| (side == 1 && y > 27980 && y < 32015))
				return true;
		return false;
	}
	public static final boolean isOnNearSide(int side, int[] unit) {
		int y = unit[1];
		if (UnitController.getTeamFlag1(side) == 1)
			y = 32015 - y;

		if (y <= 16007)
			return true;

		return false;
	}
	public static final boolean isAtEdge(int side) {
		int dx = 12311 - UnitController.motionState[0];
		int dy;
		dy = side == 0 ? 32015 - UnitController.motionState[1] : UnitController.motionState[1];
		if (dx <= 5760 && dy <= 4608)
			return true;

		return false;
	}
	private static int sideOf(int[] pos) {
		if (pos[1] < 16007)
			return 0;
		else
			return 1;
	}
	public static final boolean isNear(int[] a, int[] b) {
		if (MathUtil.squaredDistance(a, b) < 36864)
			return true;

		return false;
	}
	private static void cycleBlink(boolean forceNext) {
		boolean force = forceNext;
		if (blinkFrame == -1) {
			blinkFrame = 7;
			blinkStep = 0;
		} else {
			if (blinkFrame == 7)
				blinkFrame = -1;

			// The frame goes 0 to 3 and then wraps to 7, the idle value, and advances blinkStep.
			// forceNext skips straight to the next step.
			if (++blinkFrame > 3 || force) {
				blinkFrame = 7;
				blinkStep++;

			InputState.setIndicator(false, -1);
			}
			if (blinkStep < 2 && blinkFrame != 7)
				InputState.showBlinkStep(blinkStep, blinkFrame);

		}
		int state;
		if (((state = (blinkStep << 3) | blinkFrame) & 7) != 7)

		InputState.setIndicator(true, 9);
		else

		InputState.setIndicator(false, 9);
	}
	public static boolean isStopped() {
		if (InputState.heldKeys == 0)
			return true;

		return false;
	}
	// Drops neighbour links to units that are too far from the selected target.
	private static void pruneWaypoints(int step) {
		for (int i = 1; i < 11; i++) {
			// flagBuffer holds four neighbour slots per unit at index i*4. pruneWaypoints reads
			// them in the order 0,1,3,2, but every slot is handled the same way.
			if (flagBuffer[i << 2] != -1) {
				int[] unit = UnitController.units[activeSide][flagBuffer[i << 2]];
				// Links to units more than 7680 units from boardC are cut. 7680 squared
				// (58,982,400) still fits in an int.
				if (MathUtil.squaredDistance(boardC, unit) > 7680 * 7680)
					flagBuffer[i << 2] = -1;
			}
			if (flagBuffer[(i << 2) + 1] != -1) {
				int[] unit = UnitController.units[activeSide][flagBuffer[(i << 2) + 1]];
				if (MathUtil.squaredDistance(boardC, unit) > 7680 * 7680)
					flagBuffer[(i << 2) + 1] = -1;
			}
			if (flagBuffer[(i << 2) + 3] != -1) {
				int[] unit = UnitController.units[activeSide][flagBuffer[(i << 2) + 3]];
				if (MathUtil.squaredDistance(boardC, unit) > 7680 * 7680)
					flagBuffer[(i << 2) + 3] = -1;
			}
			if (flagBuffer[(i << 2) + 2] != -1) {
				int[] unit = UnitController.units[activeSide][flagBuffer[(i << 2) + 2]];
				if (MathUtil.squaredDistance(boardC, unit) > 7680 * 7680)
					flagBuffer[(i << 2) + 2] = -1;
			}
		}
	}
	private static void buildWaypoints(int[] pos) {
		// This clears from index 1 up to 43. Slots 0 to 3 belong to unit 0 and are never read,
		// because units start at 1.
		for (int i = 1; i < 44; i++)
			flagBuffer[i] = -1;

		for (int i = 1; i < 11; i++) {
			flagBuffer[i << 2] = pickDirection(0,
					UnitController.units[activeSide][i], pos);
			flagBuffer[(i << 2) + 1] = pickDirection(1,
					UnitController.units[activeSide][i], pos);
			flagBuffer[(i << 2) + 2] = pickDirection(2,
					UnitController.units[activeSide][i], pos);
			flagBuffer[(i << 2) + 3] = pickDirection(3,
					UnitController.units[activeSide][i], pos);
		}
		// This assumes a teammate other than pos is always available. A null here would fail when
		// route[9] is read.
		int[] route = findNearestExcluding(UnitController.motionState, activeSide, 0, pos, null);

		UnitController.setTarget(boardC, route);
		selectedIndex = route[9];
	}
	public static final int[] findNearest(int[] from, int side, int flags) {
		int best = Integer.MAX_VALUE;
		int[] found = null;
		for (int i = 1; i < 11; i++) {
			if (UnitController.units[side][i] != from
					&& UnitController.units[side][i][52] != 2
					&& UnitController.units[side][i][28] != 117) {
				int dx, dy;
				if ((flags & 1) != 0) {
					dx = UnitController.units[side][i][25] - from[0];
					dy = UnitController.units[side][i][26] - from[1];
				} else {
					dx = UnitController.units[side][i][0] - from[0];
					dy = UnitController.units[side][i][1] - from[1];
				}
				if (dx * dx + dy * dy < best)
					if ((flags & 4) == 0
							|| MathUtil.angleDiff(MathUtil.atan2(dx, dy),
									from[22]) < 49) {
						best = dx * dx + dy * dy;
						found = UnitController.units[side][i];
					}
			}
		}
		// When nothing matches, best stays at Integer.MAX_VALUE and distance becomes MAX_VALUE >>
		// 8.
		distance = best >> 8;
		return found;
	}
	public static final int[] findNearestExcluding(int[] from, int side, int flags, int[] ex1,
			int[] ex2) {
		int best = Integer.MAX_VALUE;
		int[] found = null;
		int blocked = 0;
		for (int i = 1; i < 11; i++) {
			// With flags 2, units deep in the far end (y > 28541 for side 0, y < 3474 for side 1)
			// are excluded. blocked is only reset under flags 2.
			if (flags == 2) {
				blocked = 0;
				if (side == 0 && UnitController.units[side][i][1] > 28541
						|| side == 1 && UnitController.units[side][i][1] < 3474)
					blocked = 1;
			}
			if (UnitController.units[side][i] != from
					&& UnitController.units[side][i] != ex1
					&& UnitController.units[side][i] != ex2
					&& blocked == 0
					&& UnitController.units[side][i][52] != 2) {
				int dx, dy;
				if ((flags & 1) != 0) {
					dx = UnitController.units[side][i][25] - from[0];
					dy = UnitController.units[side][i][26] - from[1];
				} else {
					dx = UnitController.units[side][i][0] - from[0];
					dy = UnitController.units[side][i][1] - from[1];
				}
				// With flags 4, the last unit within 49 angle steps of from[22] wins, not the
				// nearest one.
				if ((flags & 4) != 0) {
					if (MathUtil.angleDiff(MathUtil.atan2(dx, dy), from[22]) < 49) {
						best = dx * dx + dy * dy;
						found = UnitController.units[side][i];
					}
				} else if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					found = UnitController.units[side][i];
				}
			}
		}
		distance = best >> 8;
		return found;
	}
	public static void moveWaypoint(int dir) {
		int prevIndex = selectedIndex;
		// dir values 6, 2, 0 and 4 map to neighbour slots 0 to 3. Any other value keeps the
		// selection.
		if (dir == 6) {
			if (flagBuffer[selectedIndex << 2] != -1)
				selectedIndex = flagBuffer[selectedIndex << 2];

		} else if (dir == 2) {
			if (flagBuffer[(selectedIndex << 2) + 1] != -1)
				selectedIndex = flagBuffer[(selectedIndex << 2) + 1];

		} else if (dir == 0) {
			if (flagBuffer[(selectedIndex << 2) + 2] != -1)
				selectedIndex = flagBuffer[(selectedIndex << 2) + 2];

		} else if (dir == 4) {
			if (flagBuffer[(selectedIndex << 2) + 3] != -1)
				selectedIndex = flagBuffer[(selectedIndex << 2) + 3];

		}
		boardC[32] = selectedIndex;
		int[] next = UnitController.units[activeSide][selectedIndex];
		int[] prev = UnitController.units[activeSide][prevIndex];
		if (isNearPlayer(next)) {
			difficulty = 3;
			return;
		} else if (isNearPlayer(prev))

		difficulty = 2;

	}
	public static int[] currentWaypoint() {
		if (selectedIndex >= 0)
			return UnitController.units[activeSide][selectedIndex];

		return null;
	}
	private static void tickReplan(int dt, int[] pos) {
		int interval = Config.ticksPerSecond << 1;
		// Waypoints are rebuilt every two seconds of ticks. wp is read first so the same unit
		// stays selected after buildWaypoints resets the choice.
		if (--replanTimer <= 0) {
			replanTimer = interval;
			int[] wp = currentWaypoint();
			if (gameMode != 5) {
				buildWaypoints(pos);
				selectedIndex = wp[9];
				boardC[32] = wp[9];
			}
		}
	}
	public static void saveRoute() {
		isPaused = true;
		savedRouteMode = difficulty;
		savedGoalFlag = goalFlag;
		savedWaypoint = selectedIndex;
	}
	private static void restoreRoute(boolean clear) {
		if (isPaused) {
			// With clear false, only the saved values are restored and isPaused stays true, so a
			// later call can restore them again.
			if (clear)

			isPaused = false;

			difficulty = savedRouteMode;
			goalFlag = savedGoalFlag;
			// A saved index of 0 or less is ignored, so slot 0 is never restored as the selection.
			if (savedWaypoint > 0) {
				selectedIndex = savedWaypoint;
				if (boardC != null)
					boardC[32] = selectedIndex;
			}
		}
	}
	public static void setSideMode(int mode) {
		if (Config.screenId == 5)
			return;

		int side = 1;
		if (mode == 0)
			side = 6;

		Config.applySoundFlags(mode, side);
	}
}
