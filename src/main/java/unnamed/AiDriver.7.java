package unnamed;

import unnamed.Actor;

final class AiDriver
{
	public static final byte angleSteps[] =
	{
		0, 45, 90, 105, 120, 0, 0
	};
	public static final byte baseOffsets[] =
	{
		45, 45, 15, 15, -1, 0, -1
	};
	private static byte selectBaseOffset[] =
	{
		1, 3, 1, 1, 0, 0, 0
	};
	public static int gameMode;
	public static int activeSide, pauseTimer;
	private static int pathBuffer[];
	public static int targetX, targetY;
	public static int countC, countD;
	private static int elapsedTicks = 0;
	private static byte registeredCell[][][];
	protected static Actor panels[];
	public static int difficulty = 2;
	private static int cycleIndex[];
	public static int roundCount;
	public static boolean doneFlags[][];
	private static int lastTickMs;
	public static int cursorIndex, colCursor;
	private static int clickCount;
	public static int level;
	public static int msPerSecond;
	private static byte limitMinutes;
	private static byte codeDigits[];
	private static int maxTicks;
	private static int speed;
	public static int bounds[];
	public static int keyMisses = 0;
	public static PackedString renderer;
	public static int trackWidth;
	private static int extraAq;
	public static int activeSide2;
	public static int currentState;
	public static int actionState;
	public static boolean isAnimating;
	public static int newSide;
	public static int posX;
	public static int posY;
	public static int boardA[];
	public static int boardB[];
	private static long holdTimer = -1L;
	private static long lastTick = 0L;

	public static void initTimer(int spd)
	{
		speed = spd;
		// clickCount is speed scaled by 1000/90 in 8.8 fixed point so the fraction survives the
		// integer division; for speed 9 this gives 2304000/90 = 25600, shifted back to 100.
		clickCount = (speed << 8) * 1000 / 90 >> 8;
		// msPerSecond uses the same fixed-point trick with a factor of 60; for speed 9, 540 << 8
		// is 138240, divided by 90 is 1536, times 1000 shifted right by 8 gives 6000.
		msPerSecond = (speed * 60 << 8) / 90 * 1000 >> 8;
		colCursor = 0;
		cursorIndex = 0;
		elapsedTicks = 0;
		lastTickMs = (int) System.currentTimeMillis();
		if (Game.screen != 4)
			resumeTimer();
	}

	public static void resumeTimer()
	{
		// Rebasing lastTickMs on the already elapsed ticks makes a resumed timer continue from
		// where it stopped instead of jumping ahead by the pause length.
		lastTickMs = (int) System.currentTimeMillis() - elapsedTicks;
		checkTimeout();
	}

	private static int checkTimeout()
	{
		elapsedTicks = (int) System.currentTimeMillis() - lastTickMs;
		// The +1 keeps the division defined when clickCount is zero; cursorIndex counts whole
		// minutes and colCursor the seconds within the minute.
		cursorIndex = elapsedTicks / (clickCount + 1) / 60;
		colCursor = elapsedTicks / (clickCount + 1) % 60;
		// Only exceeding limitMinutes reports a timeout; reaching it exactly still returns 0.
		if (cursorIndex > limitMinutes)
			return 1;
		return 0;
	}
	public static void setLevel(int lv)
	{
		level = lv;
		limitMinutes = codeDigits[level];
		// baseOffsets[lv] must divide 90 without being zero or larger than 90; a level whose entry
		// is 0, or -1 giving 90 / -1, makes this a divide by zero or a negative tick count.
		maxTicks = speed * 60 / (90 / baseOffsets[lv]) * Controls.ticksPerSecond / baseOffsets[lv];
		// maxTicks must be non-zero here, and above 256 the integer quotient drops to 0.
		keyMisses = 256 / maxTicks;
		ActionChooser.resetVelocity(ActionChooser.motionState);
		cursorIndex = colCursor = 0;
		elapsedTicks = 0;
		// Odd levels start with side 1 active and even levels with side 0.
		activeSide = lv % 2;
		for (int s = 0; s < 2; s++)
		{
			ActionChooser.cellFlags[s][0] &= ~(1 | 4);
			// Bit 4 marks the active side and bit 1 the other side, so each side holds exactly one
			// of the two after the mask above clears both.
			ActionChooser.cellFlags[s][0] |= 4 * (activeSide == s ? 1 : 0) | 1 * (activeSide == s ? 0 : 1);
			for (int i = 0; i < 2 * 9; i++)
				ActionChooser.units[s][i][14] = ActionChooser.getTeamFlag1(s) == 0 ? 0 : 128;
		}
		switch (level)
		{
			case 0:
				if (gameMode == 1)
					changeState(1, 11, -1, -1);
				else
				{
					changeState(1, 11, -1, -1);
					resetBoard();
					for (int s = 0; s < 2; s++)
					{
						panels[s].moveIndex = 0;
					}
					Controls.setState(7);
				}
				break;
			case 1:
			case 2:
			case 3:
				changeState(1, 1, -1, -1);
				break;
			case 4:
				cycleIndex = new int[2];
				doneFlags = new boolean[2][5];
				// Both cycles start at 11 so pickTurn's first decrement lands on unit 10, the last
				// outfield slot.
				cycleIndex[0] = cycleIndex[1] = 11;
				roundCount = 0;
				for (int s = 0; s < 2; s++)
				{
					ActionChooser.cellFlags[s][15] = 0;
					for (int k = 0; k < 5; k++)
						doneFlags[s][k] = false;
				}
				Cues.setFlag(true, 7);
				// pickTurn must run after cycleIndex and doneFlags are allocated, because it reads
				// cycleIndex and recordResult later writes doneFlags.
				pickTurn();
				initArmies();
				for (int s = 0; s < 2; s++)
				{
					// Only unit 0 on each side gets 128 in fields 22 and 14; units 1 to 10 are
					// cleared.
					ActionChooser.units[s][0][22] = 128;
					ActionChooser.units[s][0][14] = 128;
					for (int i = 1; i < 11; i++)
					{
						ActionChooser.units[s][i][22] = 0;
						ActionChooser.units[s][i][14] = 0;
					}
				}
				break;
			case 6:
				activeSide = 0;
				for (int s = 0; s < 2; s++)
				{
					ActionChooser.cellFlags[s][0] &= ~(1 | 4);
					// Unlike the general setup above, bits 4 and 1 here are both set on side 0 and
					// both cleared on side 1.
					ActionChooser.cellFlags[s][0] |= 4 * (activeSide == s ? 1 : 0) | 1 * (activeSide == s ? 1 : 0);
					for (int i = 0; i < 2 * 9; i++)
						ActionChooser.units[s][i][14] = ActionChooser.getTeamFlag1(s) == 0 ? 0 : 128;
				}
				setupBoard();
				break;
		}
	}

	private static void pickTurn()
	{
		// Rounds alternate sides: even rounds act for side 0 and odd rounds for side 1.
		activeSide = roundCount & 1;
		do
		{
			// Steps backward through units 10 down to 1, wrapping to 10, and skips units whose
			// field 52 equals 2. If every unit has that value the loop never ends.
			cycleIndex[activeSide]--;
			if (cycleIndex[activeSide] < 1)
				cycleIndex[activeSide] = 10;
		} while (ActionChooser.units[activeSide][cycleIndex[activeSide]][52] == 2);
		ActionChooser.clearUnit(ActionChooser.units[0][0], 0, 0, 0);
		ActionChooser.clearUnit(ActionChooser.units[1][0], 0, 0, 0);
		changeState(8, 12, 8, 13);
		BattleTactics.randomizePositions();
		// activeSide ^ 1 is the opposing side, whose unit 0 is placed on the edge.
		BattleTactics.positionOnEdge(activeSide ^ 1, ActionChooser.units[activeSide ^ 1][0]);
		ActionChooser.setFormation(0, 5);
		ActionChooser.setFormation(1, 5);
		setSideMode(1);
	}

	public static void recordResult(boolean sp)
	{
		// Results are stored per side, with roundCount >> 1 counting that side's attempts; after
		// five attempts the slot wraps and the oldest result is overwritten.
		doneFlags[roundCount & 1][(roundCount >> 1) % 5] = sp;
		pauseTimer = 20;
		if (sp)
		{
			ActionChooser.cellFlags[roundCount & 1][15]++;
		}
	}

	private static void initArmies()
	{
		for (int i = 0; i < 2; i++)
			panels[i].setProfile(null);
	}

	public static void setBounds(int s)
	{
		// targetX and countC sit half a trackWidth on opposite sides of 12311, chosen by which
		// half the motion state is currently in.
		targetX = 12311 + (ActionChooser.motionState[0] > 12311 ? trackWidth / 2 : -trackWidth / 2);
		countC = 12311 + (ActionChooser.motionState[0] > 12311 ? -trackWidth / 2 : trackWidth / 2);
		targetY = s == 0 ? 0 : 32015;
		countD = s == 0 ? 0 : 32015;
	}

	public static int getStep()
	{
		int ret = 0;
		switch (difficulty)
		{
			case 0:
				ret = 4;
				break;
			case 1:
				ret = 4;
				break;
			case 2:
				ret = 4;
				break;
			case 3:
				ret = 1;
				break;
		}
		return ret;
	}

	public static int getCurrentPlayer()
	{
		return activeSide2;
	}

	public static int getOpponent()
	{
		return activeSide2 ^ 1;
	}

	public static void setCurrentPlayer(int p)
	{
		activeSide2 = p;
	}

	public static boolean isNearPlayer(int u[])
	{
		if (MathUtil.distance(ActionChooser.motionState, u) < 4250)
			return true;
		return false;
	}

	// Adds the unit to every grid cell its radius reaches, at most 9 entries per cell.
	public static void registerCell(int u[], int ui)
	{
		// The id packs side into bit 0 and unit index into the upper bits, which resolveCollisions
		// decodes with & 1 and >> 1.
		byte cell = (byte) ui;
		int t, b, l, r, c, m;
		t = MathUtil.min(MathUtil.max(u[1] + u[7] >> 11, 0), 19);
		b = MathUtil.min(MathUtil.max(u[1] - u[7] >> 11, 0), 19);
		l = MathUtil.min(MathUtil.max(u[0] - u[7] >> 11, 0), 11);
		r = MathUtil.min(MathUtil.max(u[0] + u[7] >> 11, 0), 11);
		c = MathUtil.min(MathUtil.max(u[0] >> 11, 0), 11);
		m = MathUtil.min(MathUtil.max(u[1] >> 11, 0), 19);
		if (m != t)
			if (registeredCell[c][t][0] < 9)
				registeredCell[c][t][1 + registeredCell[c][t][0]++] = cell;
		if (m != b)
			if (registeredCell[c][b][0] < 9)
				registeredCell[c][b][1 + registeredCell[c][b][0]++] = cell;
		if (c != l)
			if (registeredCell[l][m][0] < 9)
				registeredCell[l][m][1 + registeredCell[l][m][0]++] = cell;
		if (c != r)
			if (registeredCell[r][m][0] < 9)
				registeredCell[r][m][1 + registeredCell[r][m][0]++] = cell;
		if (m != t && c != l)
			if (registeredCell[l][t][0] < 9)
				registeredCell[l][t][1 + registeredCell[l][t][0]++] = cell;
		if (m != b && c != l)
			if (registeredCell[l][b][0] < 9)
				registeredCell[l][b][1 + registeredCell[l][b][0]++] = cell;
		if (m != t && c != r)
			if (registeredCell[r][t][0] < 9)
				registeredCell[r][t][1 + registeredCell[r][t][0]++] = cell;
		if (m != b && c != r)
			if (registeredCell[r][b][0] < 9)
				registeredCell[r][b][1 + registeredCell[r][b][0]++] = cell;
		if (registeredCell[c][m][0] < 9)
			registeredCell[c][m][1 + registeredCell[c][m][0]++] = cell;
	}

	// Checks every pair of entries in each grid cell; entry 30 stands for the ball.
	static private void resolveCollisions()
	{
		for (int x = 0; x < 13; x++)
			for (int y = 0; y < 21; y++)
			{
				byte s = registeredCell[x][y][0];
				registeredCell[x][y][0] = 0;
				if (s > 1)
					for (int c = 1; c < s; c++)
						for (int d = c + 1; d <= s; d++)
						{
							byte a = registeredCell[x][y][c];
							byte b = registeredCell[x][y][d];
							// Ids below 30 are units (side = id & 1, index = id >> 1); 30 is the
							// ball, so the ball is never decoded as a unit.
							if (a < 30 && b < 30)
							{
								int at[], bt[];
								at = ActionChooser.units[a & 1][a >> 1];
								bt = ActionChooser.units[b & 1][b >> 1];
								if (!collides(at, bt))
									continue;
								pushApart(at, bt);
								if ((a & 1) != (b & 1))
									if (at[28] == 9 || bt[28] == 9)
										if (at[23] != 0 && bt[23] != 0)
											if (at[28] != 91 && at[28] != 14 && at[28] != 138 && at[28] != 139 && bt[28] != 14 && bt[28] != 91 && bt[28] != 138 && bt[28] != 139)
												if (MathUtil.angleDiff(at[22], bt[22]) < 24 * 4)
												{
													at[6] |= 1 << 13;
													bt[6] |= 1 << 13;
													at[57] = b >> 1;
													bt[57] = a >> 1;
												}
								if (!(bt[28] == 91 || bt[28] == 59) || (bt[6] & 1 << 25) != 0 || ActionChooser.routeCosts == null || at != ActionChooser.routeCosts)
								{
									if ((at[28] == 91 || at[28] == 59) && (at[6] & 1 << 25) == 0 && ActionChooser.routeCosts != null && bt == ActionChooser.routeCosts)
										at[6] |= 1 << 25;
								}
								else
								{
									bt[6] |= 1 << 25;
								}
								if (at[28] == 9)
								{
									if (bt[28] == 91)
									{
										bt[6] |= 1 << 10;
										Controls.playSoundEffect(200);
									}
								}
								else
									if (bt[28] == 9)
									{
										bt[23] -= 6;
										// Field 23 loses 6 on each contact but never falls below
										// 96.
										bt[23] = MathUtil.max(bt[23], 96);
										if (at[28] == 91)
										{
											at[6] |= 1 << 10;
											Controls.playSoundEffect(200);
										}
										else
											at[6] |= 1 << 11;
									}
							}
							else if (a == 30 || b == 30)
							{
								int t[];
								t = a == 30 ? ActionChooser.units[b & 1][b >> 1] : ActionChooser.units[a & 1][a >> 1];
								if ((t[6] & 1 << 6) != 0)
								{
									if (ActionChooser.pendingTarget == null || ActionChooser.pendingTarget != t)
										continue;
									ActionChooser.pendingTarget = null;
								}
								boolean visible = t[50] == 0 && BallTrajectory.isFlagged(t);
								// A unit that is hidden, or that does not actually overlap the
								// motion state, is skipped.
								if (visible || !collides(ActionChooser.motionState, t))
									continue;
								if ((t[28] == 91 || t[28] == 59))
									if ((t[6] & 1 << 24) == 0 && (t[6] & 1 << 25) == 0)
										t[6] |= 1 << 24;
								if (t != ActionChooser.currentUnit)
								{
									pushApart(ActionChooser.motionState, t);
									boolean in = false;
									if (t[9] != 0 && t[28] != 34 && t != ActionChooser.getCurrentUnit() && (t != ActionChooser.atlas || ActionChooser.atlasCount == 5))
									{
										int dx = ActionChooser.motionState[3];
										int dy = ActionChooser.motionState[4];
										// The unit takes over only when the squared speed exceeds
										// extraAq.
										if (dx * dx + dy * dy > extraAq && t[28] != 10)
											in = true;
									}
									if (in)
									{
										ActionChooser.setCurrentUnit(t);
										ActionChooser.clearMoveFlags();
										deflectVector(t[0], t[1], ActionChooser.motionState[0], ActionChooser.motionState[1], 192);
										// Taking over halves the horizontal velocity when field 2
										// is strictly between 243 and 486, and quarters it below
										// 243; at exactly 243 or at 486 or above it is left
										// unchanged.
										if (ActionChooser.motionState[2] > 243 && ActionChooser.motionState[2] < 486)
										{
											ActionChooser.motionState[3] >>= 1;
											ActionChooser.motionState[4] >>= 1;
											ActionChooser.motionState[5] = MathUtil.abs(ActionChooser.motionState[5] >> 1);
										}
										else if (ActionChooser.motionState[2] < 243)
										{
											ActionChooser.motionState[3] >>= 2;
											ActionChooser.motionState[4] >>= 2;
											ActionChooser.motionState[5] = MathUtil.abs(ActionChooser.motionState[5] >> 1);
										}
										continue;
									}
									// Outside these state and unit combinations, a non-capturing
									// contact leaves bit 5 unset.
									if (!(currentState == 2 || (currentState == 17 && t[9] == 0) || (currentState == 9 && t[28] == 141) || (currentState == 9 && t[28] == 142) || (currentState == 6 && t[28] == 18) || (currentState == 8 && t[28] == 63)))
										continue;
								}
								t[6] |= 1 << 5;
							}
						}
			}
	}

	private static void pushApart(int at[], int bt[])
	{
		int dx, dy;
		int dv = MathUtil.sqrt((dx = at[0] - bt[0]) * dx + (dy = at[1] - bt[1]) * dy);
		// av is the overlap depth, the radius sum minus the distance. Bit 0 in field 6 or a match
		// with motionState means the object is fixed, so the other object takes the whole push.
		// Otherwise each moves half.
		int av = at[7] + bt[7] - dv;
		int s, t;
		if ((at[6] & 1 << 0) == 0 && bt != ActionChooser.motionState)
		{
			if ((bt[6] & 1 << 0) == 0 && at != ActionChooser.motionState)
				s = t = av >> 1;
			else
			{
				s = av;
				t = 0;
			}
		}
		else
		{
			s = 0;
			t = av;
		}
		int a = MathUtil.atan2(dx, dy);
		// When there is no overlap, s is forced to 2 so the objects still move slightly apart.
		if (s == 0 && t == 0)
			s = 2;
		// sin and cos are in 16.16 fixed point, so >> 16 leaves a displacement in world units.
		bt[0] -= MathUtil.sin(a) * t >> 16;
		bt[1] -= MathUtil.cos(a) * t >> 16;
		at[0] += MathUtil.sin(a) * s >> 16;
		at[1] += MathUtil.cos(a) * s >> 16;
	}

	private static boolean collides(int at[], int bt[])
	{
		int dx, dy, v;
		if ((dx = at[0] - bt[0]) * dx + (dy = at[1] - bt[1]) * dy > (v = at[7] + bt[7]) * v)
			return false;
		int l = at[2], r = at[8], dl = bt[2], dr = bt[8];
		// Besides the circle test, the vertical spans [z, z+height] from fields 2 and 8 must
		// overlap; spans that only touch still count as colliding.
		if (l <= dl && l + r >= dl || dl <= l && dl + dr >= l)
			return true;
		return false;
	}

	private static void resetBoard()
	{
		Game.showScreen(9, 9);
		ActionChooser.setFormation(0, 1);
		ActionChooser.setFormation(1, 1);
		BattleTactics.repelFrom(12311, 16007, 3353);
		for (int s = 0; s < 2; s++)
			for (int i = 0; i < 11; i++)
			{
				int tu[];
				(tu = ActionChooser.units[s][i])[0] = tu[25];
				tu[1] = tu[26];
			}
		BattleTactics.resetPositions();
		changeState(1, 3, -1, -1);
	}

	private static void checkFirstMove()
	{
		if (Game.soundFlags[105] == 0)
			if (activeSide2 == activeSide)
				if (Game.screen != 4)
				{
					Cues.playCue(939, 1);
					Game.soundFlags[105] = 1;
				}
	}

	public static void updateEnabled(boolean inter)
	{
		int t = ActionChooser.motionState[10] & 1;
		for (int s = 0; s < 2; s++)
		{
			boolean b = false;
			if (s != t)
				b = true;
			for (int i = 1; i < 11; i++)
				if (!inter && !b)
					if (((ActionChooser.getTeamFlag1(s) == 1 && ActionChooser.units[s][i][1] < bounds[s ^ 1]) || (ActionChooser.getTeamFlag1(s) == 0 && ActionChooser.units[s][i][1] > bounds[s ^ 1])) && !isOnNearSide(s, ActionChooser.units[s][i]))
						ActionChooser.units[s][i][37] = 1;
					else
						ActionChooser.units[s][i][37] = 0;
				else
					ActionChooser.units[s][i][37] = 0;
		}
	}

	public static void checkTarget(int u[])
	{
		if (currentState == 2 && actionState == 0 && gameMode != 2)
			if (ActionChooser.getCurrentIndex() != 0)
				if (u[9] != ActionChooser.getCurrentIndex() && u[37] == 1)
				{
					if (ActionChooser.getTeamFlag1(u[12] ^ 1) == 1)
					{
						// Units still on their own half of the 12311 midline do not trigger this.
						if (u[1] < 12311)
							return;
					}
					else if (u[1] > 12311)
						return;
					posX = u[0];
					posY = u[1];
					newSide = u[12] ^ 1;
					boardB = null;
					boardA = u;
					setMode(6);
				}
	}

	public static void onUnitAction(int u1[], int side, int u2[])
	{
		int action = panels[side].animation.getAction();
		if (currentState != 2)
			return;
		if (actionState == 0)
		{
			if (panels[side].exposed && ((ActionChooser.getTeamFlag2(side) == 2 && (action == 1) && !isAnimating) || (ActionChooser.getTeamFlag2(side) == 0 && ((panels[side].health == 1) || (panels[side].health == 1)))))
			{
				posX = u1[0];
				posY = u1[1];
				newSide = side ^ 1;
				boardA = u1;
				boardB = u2;
				if (MathUtil.abs(MathUtil.nextRandom() % 100) < 2 * 10 + (Game.tier - 1) * 10 && !(Game.screen == 1 && Game.subScreen == 2 && boardA[11] == Game.selectedId))
				{
					int count = 0;
					for (int i = 0; i < 11; i++)
						if (ActionChooser.units[side][i][61] > 0)
							count++;
					if (count <= 3)
						setMode(4);
					else
						setMode(3);
				}
				else
					setMode(3);
			}
			else if (panels[side].exposed && ((ActionChooser.getTeamFlag2(side) != 2 || action != 3) && (ActionChooser.getTeamFlag2(side) != 0 || (panels[side].health != 1 && panels[side].health != 3))))
			{
				if ((panels[side].exposed && activeSide2 == side))
					Game.notices[2] = true;
				setMode(1);
			}
			else
			{
				boolean in = false;
				if (panels[side].exposed)
				{
					AiState a = panels[side].animation;
					int min = 100;
					for (int i = 0; i < a.zoneCount; i++)
						if (a.thresholds[(i * 3) + 2] == 1)
							if (a.level < a.thresholds[i * 3])
							{
								if (MathUtil.abs(min) > a.thresholds[i * 3] - a.level)
									min = a.level - a.thresholds[i * 3];
							}
							else if (a.level > a.thresholds[i * 3 + 1])
							{
								if (MathUtil.abs(min) > a.level - a.thresholds[i * 3 + 1])
									min = a.level - a.thresholds[i * 3 + 1];
							}
					if (a.type == 1)
					{
						min = MathUtil.abs(min);
						// For type 1, bit 10 marks a level strictly between thresholds[1] and
						// thresholds[3]. That pushes abs(min) above 5, so in stays false.
						if (a.level > a.thresholds[1] && a.level < a.thresholds[3])
							min |= 1 << 10;
					}
					if (MathUtil.abs(min) <= 5)
						in = true;
				}
				if (!in && ActionChooser.isInRange(u1))
					in = true;
				if (in)
				{
					if (!panels[side].exposed && gameMode == 2)
					{
						Game.notices[3] = true;
						Game.noticeTimer = 3 * Controls.ticksPerSecond;
					}
					else if (gameMode == 2)
						Game.notices[2] = true;
					posX = u1[0];
					posY = u1[1];
					newSide = side ^ 1;
					boardA = u1;
					boardB = u2;
					setMode(3);
				}
				// The aim point is about 256 units ahead of u1 along its heading, and dv is how
				// far u2's heading turns away from it.
				int d = MathUtil.atan2(u1[0] + (MathUtil.sin(u1[22]) << 8 >> 16) - u2[0], u1[1] + (MathUtil.cos(u1[22]) << 8 >> 16) - u2[1]);
				int dv = MathUtil.angleDiff(u2[22], d);
				if (ActionChooser.getTeamFlag2(side) == 0)
					if ((u1[6] & 1 << 10) != 0)
						dv += 23;
				if (dv > 71)
				{
					posX = u1[0];
					posY = u1[1];
					boardA = u1;
					boardB = u2;
					newSide = u2[12];
					if (MathUtil.abs(MathUtil.nextRandom() % 100) < 2 * 10 + (Game.tier - 1) * 10 && !(Game.screen == 1 && Game.subScreen == 2 && boardA[11] == Game.selectedId))
					{
						int count = 0;
						for (int i = 0; i < 11; i++)
							if (ActionChooser.units[side][i][61] > 0)
								count++;
						if (count <= 3)
							setMode(4);
						else
							setMode(3);
					}
					else
						setMode(3);
				}
				else
				{
					if (u2[36] > 1)
					{
						posX = u1[0];
						posY = u1[1];
						newSide = side ^ 1;
						boardA = u1;
						boardB = u2;
						setMode(3);
					}
					else
					{
						if (!panels[side].exposed && gameMode == 2)
						{
							Game.notices[3] = true;
							Game.noticeTimer = 3 * Controls.ticksPerSecond;
						}
						else if (gameMode == 2)
							Game.notices[2] = true;
						setMode(1);
					}
				}
			}
		}
		if (actionState == 1 && gameMode == 2 && Game.phase == 1)
			if (!Game.notices[2 + Game.turnOwner])
				Game.endTurn();
		if (actionState == 1)
		{
			u1[70]++;
			ActionChooser.cellFlags[side][17]++;
			onEvent(5, u1, u2);
			onEvent(12, u2, u1);
		}
		long ms;
		if (actionState == 3 || actionState == 4)
			if ((ms = System.currentTimeMillis()) - lastTick > 2000L)
			{
				lastTick = ms;
				u1[71]++;
				onEvent(8, u1, null);
				if (actionState == 4)
				{
					u1[72]++;
					if (u1[72] == 1)
						onEvent(9, u1, null);
					else
						onEvent(10, u1, null);
				}
			}
		// The exposed and animating flags are cleared on every path that gets past the
		// currentState check, so each action is handled only once.
		panels[side].exposed = false;
		isAnimating = false;
	}
}
