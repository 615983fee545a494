package unnamed;

/**
 * The pitch and unit model: both sides' units, the ball's motion state, the side settings and the
 * orders that move the units.
 *
 * Pitch coordinates: x 0..24622 (centre 12311), y 0..32015 (centre 16007), goals at y 0 and 32015.
 * Angles are bytes (256 per turn); angle 0 points along +y, so a step is x += sin, y += cos.
 *
 * motionState (the ball): [0..2] x, y, z; [3..5] velocity; [6] flags (0x2 trajectory, 0x4 aimed
 * shot, 0x8 lofted, 0x10 pass, 0x20 possessed by a unit, 0x40 in the net, 0x80 out of the
 * collision grid); [10] last touch, side | index << 1; [11] heading.
 *
 * A unit (units[side][index]): [0..2] x, y, z; [3..5] velocity; [6] flags (1 << 5 touched the
 * ball, 1 << 13 in contact with the rival in [57]); [7] radius and [8] height (the ball has them
 * too); [9] index in its side; [11] player id; [12] side; [14] attack heading; [15] [16] move
 * target; [17] move request; [21] wanted heading; [22] heading; [25] [26] home spot; [28] order
 * state; [29] state taken on arrival; [30] out of play timer; [32] target (index in its side);
 * [33] second target; [35] angle to the ball; [36] distance to the ball >> 8; [44] [49] per-tick
 * speeds; [52] 2 when off the pitch; [56] speed; [57] linked rival (index in the other side);
 * [61] and [69..79] match counters.
 */
public class Pitch {

    public static int[] motionState;
    public static int[][][] units;
    public static short[][] sideSettings;

    // the unit that has the ball at its feet, or null
    public static int[] currentUnit;
    // the unit that last played the ball, and the ticks since (up to 5)
    public static int[] lastKicker;
    public static int lastKickTicks;
    // where the last kick was aimed
    public static int[] targetPos;
    public static int[] aimPoint;
    public static int[] passPoint;
    public static int[] bounceTarget;
    public static boolean ballInAir;
    public static boolean offsetActive;

    public static int attackMode;
    // lets the player's pick kick even while fire is still held from his selection (key sequence 10)
    public static boolean forceAction;
    // heading chosen for the kick of a unit waiting in state 10, -1 for none
    public static int pendingAction = -1;
    public static int bestPlayerIndex;

    // substitution: the unit marked to go off, and the pair that swaps
    public static int[] markedUnit;
    public static int[] incomingUnit;
    public static int[] outgoingUnit;

    public static int[] goalScorer;
    // the unit given the latest order
    public static int[] activeOrder;
    public static int[] pendingTarget;
    // the last unit to take the ball: a tackle that runs into him first is flagged (1 << 25)
    public static int[] lastTaker;
    public static int[] scratchFrame;

    public static int aheadX, aheadY, nearX, nearY, flankX, flankY, otherFlankX, otherFlankY;
    public static int sideX, sideY, behindX, behindY;

    private static int[] teamModes;
    private static boolean running;
    private static boolean ballPlaced;
    // the keeper holds the ball in his hands
    private static boolean inHands;
    // the ball was over a line where the units met it (updateUnits' end, before the collision test
    // pushes it off them): nobody takes it
    public static boolean overLine;
    private static int steerAngle;
    private static boolean steered;
    // the arrows (inputBits & 15) whose steer (setDribbleHeading) gave the holder his heading since he took
    // the ball, as long as they are held
    private static int steeringArrows;

    /**
     * Allocates the model and gives every unit its side, index and base speeds: at start-up and
     * afresh for each new match (Game.runStep). Side 1 starts attacking the other way from side 0.
     */
    public static void loadResources() {
        motionState = new int[16];
        units = new int[2][18][83];
        sideSettings = new short[2][21];
        targetPos = new int[3];
        aimPoint = new int[3];
        passPoint = new int[3];
        scratchFrame = new int[9];
        teamModes = new int[2];
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 18; index++) {
                int[] unit = units[side][index];
                unit[9] = index;
                unit[11] = index;
                unit[12] = side;
                // 128 is half a turn.
                unit[14] = side == 0 ? 0 : 128;
                unit[22] = unit[21] = unit[14];
                unit[32] = unit[33] = unit[57] = -1;
                // Indices 11..17 start off the pitch (52 = 2). Every loop that tests slot 52 skips
                // them.
                unit[52] = index < 11 ? 0 : 2;
                // radius and height for the collision test, base speeds per tick at 12 ticks/s
                unit[7] = 96;
                unit[8] = 460;
                unit[49] = 160;
                unit[44] = 40;
            }
        }
        // side 0 is the player's, side 1 attacks the other way
        sideSettings[0][0] = 2;
        sideSettings[1][0] = 1;
        running = true;
        motionState[0] = 12311;
        motionState[1] = 16007;
        // These are the ball's radius and height for the collision test.
        motionState[7] = 28;
        motionState[8] = 56;
        // nobody holds the ball
        releaseBall();
    }

    // attack direction of a side: 0 towards y 32015, 1 towards y 0
    public static int getAttackDirection(int side) {
        return sideSettings[side][0] & 1;
    }

    // 2 when the side is driven by the player, 0 otherwise
    public static int getHumanFlag(int side) {
        return sideSettings[side][0] & 2;
    }

    /**
     * Orders a unit: x, y become its move target unless both are 0 (then the target set before is
     * kept), and state becomes its order state.
     */
    public static void orderUnit(int[] unit, int x, int y, int state) {
        // A target of (0, 0) can therefore never be given.
        if (x != 0 || y != 0) {
            unit[15] = x;
            unit[16] = y;
        }
        unit[28] = state;
        activeOrder = unit;
        // Only the orders for state 11 in these two phases move the rest of the side.
        if (state == 11 && (AiDriver.phase == 16 || AiDriver.phase == 25 && AiDriver.isInEndThird(motionState, getAttackDirection(AiDriver.activeSide)))) {
            // as the taker of a corner, or of a free kick in the third before the rival's goal, is
            // sent to the ball on its spot, the others go to their places (1), within reach of the
            // goal the wall too (20)
            BattleTactics.assignUnits();
        }
    }

    // the unit that last played the ball (motionState[10]), kept while the ball runs loose
    public static int[] getCurrentUnit() {
        return lastTouch();
    }

    public static int getCurrentTeam() {
        return motionState[10] & 1;
    }

    public static int getCurrentIndex() {
        return motionState[10] >> 1;
    }

    /**
     * Gives the ball to a unit, which then possesses it (0x20) and runs with it (state 9). A keeper
     * who takes it inside his own penalty area holds it in the hands, on or before his line, facing up
     * the pitch.
     */
    public static void setCurrentUnit(int[] unit) {
        if (unit != null) {
            lastTaker = unit;
            // offside: the unit was past the line when a team-mate played the ball
            AiDriver.checkTarget(unit);
            if (AiDriver.currentState == 2) {
                AiDriver.activeSide = unit[12];
            }
            if (getHumanFlag(unit[12]) == 2) {
                AiDriver.controllers[unit[12]].setControlledUnit(unit);
            }
        }
        // Only a holder still running with the ball (9) is let go. A holder in any other state
        // keeps his state.
        if (currentUnit != null && currentUnit != unit && currentUnit[28] == 9) {
            // the holder who loses the ball lets it go, and runs no more as its holder
            currentUnit[28] = 71;
        }
        currentUnit = unit;
        motionState[6] &= ~0x20;
        inHands = false;
        ballPlaced = false;
        steeringArrows = 0;
        if (unit != null) {
            unit[28] = 9;
            // the player's steering runs on from the new holder's heading, not from another man's
            turnFromLine(unit);
            // the ball taken no longer flies as kicked
            clearMoveFlags();
            motionState[6] |= 0x20;
            // The last touch is packed as side | index << 1, so side 1 index 4 gives 9.
            // getCurrentTeam and getCurrentIndex unpack it.
            motionState[10] = unit[12] | unit[9] << 1;
            // This comes after turnFromLine, which may have turned the unit with faceTeam, so the
            // ball takes the turned heading.
            motionState[11] = unit[22];
            // in a shoot-out both keepers keep the one goal the kicks go at
            if (unit[9] == 0 && isInPenaltyArea(motionState) && ((motionState[1] < 16007) == (getAttackDirection(unit[12]) == 0) || AiDriver.gameMode == 3 || AiDriver.gameMode == 1 && AiDriver.level == 4)) {
                inHands = true;
                // from the catch on, the ball is out of the collision grid (see updateUnits' end)
                motionState[6] |= 0x80;
                resetVelocity(motionState);
                unit[1] = MathUtil.clamp(unit[1], 0, 32015);
                copyRange(unit, motionState, 0, 2);
                faceTeam(unit, unit[12]);
                if (AiDriver.gameMode == 3 || AiDriver.gameMode == 1 && AiDriver.level == 4) {
                    // a shoot-out kick the keeper holds is saved: judged as the goal check judges a miss
                    if (AiDriver.pauseTimer <= 0) {
                        AiDriver.recordResult(false);
                    }
                    AiDriver.changeState(3, -1, 3, -1);
                }
            }
        }
    }

    public static int[] lastTouch() {
        return units[motionState[10] & 1][motionState[10] >> 1];
    }

    public static boolean isBallPossessed() {
        return (motionState[6] & 0x20) != 0;
    }

    public static boolean isBallInNet() {
        return (motionState[6] & 0x40) != 0;
    }

    // the ball is held at a unit's feet or by the net (updatePhysics keeps a held ball in the goal)
    public static boolean isBallHeld() {
        return isBallPossessed() || isBallInNet();
    }

    public static boolean isBallOwned() {
        return currentUnit != null;
    }

    public static boolean isBallOut() {
        return isBallInNet();
    }

    // the ball is past a line of the pitch or in the net
    public static boolean isBallDead() {
        return isBallInNet() || motionState[0] < 0 || motionState[0] > 24622 || motionState[1] < 0 || motionState[1] > 32015;
    }

    // a unit waits to take a restart (10), walks to the ball for it (11) or holds it for a throw (12)
    public static boolean isRestartPending() {
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                int state = units[side][index][28];
                if (state == 10 || state == 11 || state == 12) {
                    return true;
                }
            }
        }
        return false;
    }

    // the ball lies within reach (512) of a restart's taker (10..12), who is to play it: it waits for
    // him and is not loose
    public static boolean isWaitingForTaker() {
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                int[] unit = units[side][index];
                // 262144 is 512 * 512.
                if (unit[28] >= 10 && unit[28] <= 12 && MathUtil.squaredDistance(unit, motionState) <= 262144) {
                    return true;
                }
            }
        }
        return false;
    }

    // the ball lies where a restart placed it and nobody has played it yet
    public static boolean isSetPiece() {
        return ballPlaced;
    }

    // two rivals are in a challenge, shoulder to shoulder
    public static boolean isFoulPending() {
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                if ((units[side][index][6] & 1 << 13) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPlayStopped() {
        return !running;
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public static boolean isInPenaltyArea(int[] point) {
        // Each box reaches 3474 in from its goal line (32015 - 28541 = 3474) and 8505 to either
        // side of centre x.
        return MathUtil.abs(point[0] - 12311) < 8505 && (point[1] > 28541 || point[1] < 3474);
    }

    // the unit is close enough to the ball to play it
    public static boolean isInRange(int[] unit) {
        // unit[36] is the distance >> 8, so 2 or less means under 768. The ball must also be lower
        // than 486.
        return unit[36] <= 2 && motionState[2] < 486;
    }

    // the ball is at a unit's feet (not loose, not in the hands)
    public static boolean isBallAtFeet() {
        return currentUnit != null && !inHands;
    }

    /**
     * Ground speed of the ball per tick. It is 0 only for a ball at rest; right after a kick it is
     * at least 1.
     */
    public static int getSpeed() {
        return MathUtil.sqrt(motionState[3] * motionState[3] + motionState[4] * motionState[4]);
    }

    public static int getHeading() {
        return motionState[11];
    }

    // the dribble heading for this tick: the ball and the unit steered by the player turn to it
    public static void setDribbleHeading(int angle) {
        steerAngle = angle & 0xff;
        motionState[11] = steerAngle;
        steered = true;
    }

    public static void resetVelocity(int[] data) {
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
    }

    public static void copyRange(int[] from, int[] to, int start, int count) {
        System.arraycopy(from, start, to, start, count);
    }

    public static int[] getTarget(int[] unit) {
        // A value of -1 in slot 32 means no target.
        return unit[32] < 0 ? null : units[unit[12]][unit[32]];
    }

    public static int[] getSecondTarget(int[] unit) {
        return unit[33] < 0 ? null : units[unit[12]][unit[33]];
    }

    public static void setTarget(int[] unit, int[] target) {
        unit[32] = target == null ? -1 : target[9];
    }

    public static void pairWith(int[] unit, int[] mate) {
        unit[33] = mate == null ? -1 : mate[9];
    }

    // the rival linked to the unit (the one it marks or last ran into), or null
    public static int[] getLinkedUnit(int[] unit) {
        return unit[57] < 0 ? null : units[unit[12] ^ 1][unit[57]];
    }

    // index of the unit of the side's rivals nearest to the unit, -1 for none
    public static int findNearestRival(int[] unit, int side) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < 11; index++) {
            int[] rival = units[side ^ 1][index];
            if (rival[52] != 2) {
                int distance = MathUtil.squaredDistance(unit, rival);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = index;
                }
            }
        }
        return best;
    }

    // the nearest team-mate on the pitch, or null
    public static int[] partnerOf(int[] unit) {
        int[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < 11; index++) {
            int[] mate = units[unit[12]][index];
            if (mate != unit && mate[52] != 2) {
                int distance = MathUtil.squaredDistance(unit, mate);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = mate;
                }
            }
        }
        return best;
    }

    // the restart taker of a side: 1 the outfield unit nearest to the ball, 2 the one furthest up
    public static int[] getRestartTaker(int kind, int side) {
        int[] best = null;
        int bestValue = Integer.MAX_VALUE;
        // Index 0, the keeper, is never picked. The result is null when every outfield unit is
        // off.
        for (int index = 1; index < 11; index++) {
            int[] unit = units[side][index];
            if (unit[52] == 2) {
                continue;
            }
            int value;
            if (kind == 1) {
                value = MathUtil.squaredDistance(unit, motionState);
            } else {
                // For a side attacking y 32015 a larger home y is further up, so it is negated to
                // win the smallest-value test.
                value = getAttackDirection(side) == 0 ? -unit[26] : unit[26];
            }
            if (value < bestValue) {
                bestValue = value;
                best = unit;
            }
        }
        return best;
    }

    // the unit of the side with the best match record (goals count four times, offences count
    // against), as an index
    public static int findBestPlayer(int side) {
        // Bench units (11..17) count too. On a tie the lower index keeps the place.
        int best = 0;
        int bestScore = Integer.MIN_VALUE;
        for (int index = 0; index < 18; index++) {
            int[] unit = units[side][index];
            int score = unit[69] * 4 + unit[73] + unit[74] + unit[76] + unit[78] + unit[79] - unit[70] - unit[71] - unit[72];
            if (score > bestScore) {
                bestScore = score;
                best = index;
            }
        }
        return best;
    }

    // the ball is given to the unit of the side for a kick-off or restart
    public static void selectUnit(int[] unit, int side) {
        motionState[10] = side | unit[9] << 1;
    }

    // turns the unit towards a point; mode 1 turns it at once
    public static void steerToward(int[] point, int[] unit, int mode) {
        int angle = MathUtil.angleBetween(unit, point);
        unit[21] = angle;
        if (mode != 0) {
            unit[22] = angle;
        }
    }

    // one whose ball, placed ahead of him, would go over a goal line turns up the pitch (faceTeam)
    // first, and the steering runs on from his heading
    private static void turnFromLine(int[] unit) {
        // The ball sits unit[7] + motionState[7] ahead of the unit, which is 96 + 28 = 124 with
        // the sizes from loadResources. A unit at y 31950 with heading 0 would put it at 32074,
        // past the line, so he turns.
        int ahead = unit[1] + (MathUtil.cos(unit[22]) * (unit[7] + motionState[7]) >> 16);
        if (ahead != MathUtil.clamp(ahead, 0, 32015)) {
            faceTeam(unit, unit[12]);
        }
        steerAngle = unit[22];
    }

    public static void faceTeam(int[] unit, int side) {
        unit[14] = getAttackDirection(side) == 0 ? 0 : 128;
        unit[21] = unit[22] = unit[14];
    }

    // a unit leaves its link to the ball and its partners
    public static void releaseUnit(int[] unit) {
        if (currentUnit == unit) {
            releaseBall();
        }
        unit[32] = unit[33] = unit[57] = -1;
        unit[6] &= ~(1 << 13);
        resetVelocity(unit);
    }

    // orders a pair: the first unit to frontState aiming at the second, the second to backState
    public static void issueOrder(int[] front, int[] back, int frontState, int backState) {
        setTarget(front, back);
        orderUnit(front, 0, 0, frontState);
        orderUnit(back, 0, 0, backState);
    }

    public static void setTeamMode(int side, int mode) {
        teamModes[side] = mode;
    }

    /**
     * Puts every unit on the pitch back on its home spot, standing still; with turn the units also
     * face their attack direction.
     */
    public static void resetPositions(boolean turn) {
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                int[] unit = units[side][index];
                // The move target is set equal to the position, so stepUnit leaves him standing.
                unit[0] = unit[15] = unit[25];
                unit[1] = unit[16] = unit[26];
                unit[2] = 0;
                unit[56] = 0;
                resetVelocity(unit);
                if (turn) {
                    faceTeam(unit, side);
                }
            }
        }
        // and none of them runs at the ball any more
        endRunsAtBall();
    }

    // as a restart is set up (resetPositions, BattleTactics.resetPositions, AiDriver.startRound's goal kick
    // and the throw-in's phase 44), nobody runs at the ball any more, so the taker reaches it
    public static void endRunsAtBall() {
        // i runs over both sides' first 11 units: i / 11 is the side and i % 11 the index. Bench
        // units are left as they are.
        for (int i = 0; i < 22; i++) {
            if (runsAtBall(units[i / 11][i % 11][28])) {
                units[i / 11][i % 11][28] = 0;
            }
        }
    }

    // the states in which updateUnits sends a unit at the ball (tackles, pressing)
    public static boolean runsAtBall(int state) {
        return state == 59 || state == 60 || state == 91 || state == 27 || state == 79 || state == 93;
    }

    // stops every unit and drops the contact flags of the last tick
    public static void resetUnits() {
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 18; index++) {
                int[] unit = units[side][index];
                resetVelocity(unit);
                unit[56] = 0;
                unit[6] &= ~(1 << 13 | 1 << 24 | 1 << 25);
            }
        }
    }

    // clears the match counters of a side's units to value
    public static void clearSide(int side, int value) {
        for (int index = 0; index < 18; index++) {
            int[] unit = units[side][index];
            unit[61] = value;
            for (int slot = 69; slot < 80; slot++) {
                unit[slot] = value;
            }
        }
    }

    // the ball is set down for a restart where it lies
    public static void placeBall(int[] ball) {
        resetVelocity(ball);
        ball[2] = 0;
        // 0x80 and the other bits are kept. updateUnits sets 0x80 afresh on each pass.
        ball[6] &= ~(0x2 | 0x4 | 0x8 | 0x10 | 0x20 | 0x40);
        currentUnit = null;
        inHands = false;
        lastKicker = null;
        bounceTarget = null;
        ballInAir = false;
        ballPlaced = true;
        // a touch from before it was placed (1 << 5, the holder's too) takes it no more
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 18; index++) {
                units[side][index][6] &= ~(1 << 5);
            }
        }
    }

    public static void resetBall(int[] ball) {
        placeBall(ball);
    }

    public static void releaseBall() {
        motionState[6] &= ~0x20;
        currentUnit = null;
        inHands = false;
    }

    public static void cancelAim() {
        motionState[6] &= ~0x4;
    }

    // the ball was deflected: it is no longer aimed and anyone may take it
    public static void clearTouch() {
        motionState[6] &= ~(0x4 | 0x10);
        lastKicker = null;
    }

    // the ball was taken: it no longer flies as kicked
    public static void clearMoveFlags() {
        // finishTrajectory runs while 0x2 is still set, before the flags below are cleared.
        if ((motionState[6] & 0x2) != 0) {
            BallTrajectory.finishTrajectory(motionState, 0);
        }
        motionState[6] &= ~(0x4 | 0x8 | 0x10 | 0x1000);
        bounceTarget = null;
        ballInAir = false;
    }

    /**
     * A unit plays the ball: 0 knocks it on, 1 lofts it, 2 shoots at the goal it attacks, 3 passes it
     * to the unit's target (or ahead), as fire does (PlayerController). A unit without the ball only
     * becomes the one who acted.
     */
    public static void playBall(int[] unit, int kind) {
        lastKicker = unit;
        // Restarting this count means the kicker cannot take the ball back for the next 5 ticks.
        lastKickTicks = 0;
        // the taker of a penalty or free kick stands back from the ball, ready (12)
        boolean setPiece = unit[28] == 12;
        // A waiting taker (10) counts only within 512 of the ball (262144 = 512 * 512). A ready
        // one (12) counts anywhere.
        boolean taker = setPiece || unit[28] == 10 && MathUtil.squaredDistance(unit, motionState) <= 262144;
        if (unit != currentUnit && !taker) {
            return;
        }
        int heading = motionState[11];
        // pendingAction is dropped on the next line whatever happens, so an aimed heading serves a
        // single kick.
        if (taker && pendingAction != -1) {
            heading = pendingAction;
        }
        pendingAction = -1;
        int x;
        int y;
        int z = 0;
        int speed;
        int[] target = getTarget(unit);
        if (setPiece && kind == 0 && attackMode == 3) {
            // the set piece's shot goes at the aim its player moved (AiDriver.kickAim: x, y, height)
            x = AiDriver.kickAim[0];
            y = AiDriver.kickAim[1];
            z = AiDriver.kickAim[2];
            speed = 12800;
            // kind becomes 2, so kick marks the ball as an aimed shot and pushes its flight on.
            kind = 2;
            if (AiDriver.currentState == 8) {
                // the penalty: the keeper dives (63) to the side he guessed (AiDriver.keeperGuess)
                int[] keeper = units[unit[12] ^ 1][0];
                orderUnit(keeper, AiDriver.keeperGuess[0], keeper[1], 63);
            }
        } else if (kind == 2) {
            x = 12311 + (MathUtil.sin(heading) * 1024 >> 16);
            y = getAttackDirection(unit[12]) == 0 ? 32015 : 0;
            z = 300;
            speed = 12800;
        } else if (kind == 0) {
            x = motionState[0] + (MathUtil.sin(heading) * 1280 >> 16);
            y = motionState[1] + (MathUtil.cos(heading) * 1280 >> 16);
            speed = 3200;
        } else if (target != null) {
            // a set piece goes to a point inside the touchlines (AiDriver phase 47), also where its
            // target stands beyond one
            x = setPiece ? MathUtil.clamp(target[0], 2, 24620) : target[0];
            y = target[1];
            speed = kind == 1 ? 4800 : 6400;
        } else {
            int reach = kind == 1 ? 7680 : 3840;
            x = motionState[0] + (MathUtil.sin(heading) * reach >> 16);
            y = motionState[1] + (MathUtil.cos(heading) * reach >> 16);
            speed = kind == 1 ? 4800 : 6400;
        }
        kick(unit, x, y, z, speed, kind);
        if (setPiece && AiDriver.currentState != 5) {
            // the set piece is taken: play is on (a throw-in's once the ball is back on the pitch,
            // in state 5 phase 47)
            AiDriver.changeState(2, -1, -1, -1);
        }
    }

    private static void kick(int[] unit, int x, int y, int z, int speed, int kind) {
        int distance = MathUtil.distanceTo(motionState, x, y);
        // at least 2 ticks, and never more ticks than units to go, so the speed is not 0
        int ticks = MathUtil.max(2, MathUtil.min(distance, distance * GameEngine.ticksPerSecond / speed));
        currentUnit = null;
        // the ball leaves the keeper's hands: the next to touch it may take it
        inHands = false;
        // the kicker lets the ball go; canMove releases it once it no longer flies as kicked
        unit[28] = 71;
        // The possession bit goes here. currentUnit was cleared above without releaseBall.
        motionState[6] &= ~(0x4 | 0x8 | 0x10 | 0x20);
        motionState[10] = unit[12] | unit[9] << 1;
        // offside is judged from where the kicker's team-mates stand as the ball is played
        AiDriver.updateEnabled(false);
        // atan2 takes (dx, dy) because angle 0 points along +y.
        motionState[11] = MathUtil.atan2(x - motionState[0], y - motionState[1]);
        targetPos[0] = x;
        targetPos[1] = y;
        targetPos[2] = z;
        ballPlaced = false;
        if (kind == 2) {
            motionState[6] |= 0x4;
            // aimPoint is copied before the flight is pushed on, so it keeps the point on the goal
            // line itself.
            copyRange(targetPos, aimPoint, 0, 3);
            // a shot flies on through its aim on the goal line, at the aim's height, for two ticks more:
            // it is judged in the net while it still flies (AiDriver's miss check waits for the flight's
            // end), and the keeper reads a path that ends past him (BattleTactics.interceptShot)
            targetPos[0] += (x - motionState[0]) * 2 / ticks;
            targetPos[1] += (y - motionState[1]) * 2 / ticks;
            // The flight is stretched from ticks to ticks + 2 with the height worked out on the
            // same line. For ticks 10, z 300, a start height of 0 and 12 ticks/s, the drop term is
            // 3278 * 10 / 144 = 227, so the end height is (300 - 227) * 12 / 10 = 87. ticks is at
            // least 2 here, so no division meets 0.
            targetPos[2] = motionState[2] + (z - motionState[2] - 3278 * ticks / (GameEngine.ticksPerSecond * GameEngine.ticksPerSecond)) * (ticks + 2) / ticks;
            ticks += 2;
        } else if (kind == 1) {
            motionState[6] |= 0x8;
            // bounceTarget is targetPos itself, not a copy, so the next kick's target rewrites it.
            bounceTarget = targetPos;
            ballInAir = true;
        } else if (kind == 3) {
            motionState[6] |= 0x10;
            copyRange(targetPos, passPoint, 0, 3);
        }
        BallTrajectory.setTrajectory(motionState, 0, ticks, motionState[0], motionState[1], motionState[2], targetPos[0], targetPos[1], targetPos[2], 0, 0);
        // the other side reads the kick: its keeper comes for a shot, its outfield units block the path
        if (kind == 2) {
            BattleTactics.interceptShot();
        } else {
            BattleTactics.interceptKick();
        }
    }

    // per tick: the kicker's guard runs out and, in play, the out of play timers count down (the
    // ones resetPositions gives as a kick-off is set up let the kick-off's picks, the keepers, go)
    // and the units on the way to (1) or on a set piece's place, a goal kick's (17, 147, 151) or a
    // throw-in's (186) helpers and a goal's scorer (101, 127, 129) go back to open play (0)
    public static void updateTimers() {
        // The cap of 5 matters: takeTouch tests for exactly 5.
        if (lastKickTicks < 5) {
            lastKickTicks++;
        }
        // Outside play (state 2) the side loop never runs, so no timer counts down and no state is
        // reset. lastKickTicks still counts.
        for (int side = 0; side < 2 && AiDriver.currentState == 2; side++) {
            for (int index = 0; index < 18; index++) {
                int[] unit = units[side][index];
                if (unit[30] > 0) {
                    unit[30]--;
                }
                if (unit[28] == 1 || unit[28] == 20 || unit[28] == 22 || unit[28] == 116 || unit[28] == 143 || unit[28] == 144 || unit[28] == 145 || unit[28] == 17 || unit[28] == 147 || unit[28] == 151 || unit[28] == 186 || unit[28] == 101 || unit[28] == 127 || unit[28] == 129) {
                    // Slot 29 is cleared too, so no queued state fires on a later arrival.
                    unit[28] = unit[29] = 0;
                }
            }
        }
    }

    /**
     * Moves one unit a tick towards its move target at its speed; on arrival it takes the state
     * waiting in slot 29.
     */
    public static void stepUnit(int[] unit) {
        int dx = unit[15] - unit[0];
        int dy = unit[16] - unit[1];
        int step = unit[49];
        int distance = MathUtil.sqrt(dx * dx + dy * dy);
        // On arrival the velocity is the last short step, so animateUnit still faces the way
        // travelled. A unit already on its target gets velocity 0 and keeps its heading.
        if (distance <= step) {
            unit[3] = dx;
            unit[4] = dy;
            unit[0] = unit[15];
            unit[1] = unit[16];
            if (unit[29] != 0) {
                // A queued state wins over the endings for 11 and for runs below.
                unit[28] = unit[29];
                unit[29] = 0;
            } else if (unit[28] == 11) {
                // the restart taker stands at the ball, ready (12)
                unit[28] = 12;
            } else if (unit[28] == 69 || unit[28] == 89 || unit[28] == 33 || unit[28] == 102 || unit[28] == 103 || unit[28] == 177 || unit[28] == 184) {
                // a run with nothing queued ends idle (0), where the tactics order the unit again
                unit[28] = 0;
            }
        } else {
            // Here distance > step >= 0, so the division never meets 0. Each component is
            // truncated.
            unit[3] = dx * step / distance;
            unit[4] = dy * step / distance;
            unit[0] += unit[3];
            unit[1] += unit[4];
        }
    }

    // turns the unit to the way it moves and records its speed
    public static void animateUnit(int[] unit) {
        unit[56] = MathUtil.sqrt(unit[3] * unit[3] + unit[4] * unit[4]);
        // A unit standing still keeps its last heading.
        if (unit[3] != 0 || unit[4] != 0) {
            unit[21] = unit[22] = MathUtil.atan2(unit[3], unit[4]);
        }
    }

    // the walk on from the bench (122, then 123 on the way) ends when the unit stands on its target
    public static void walkToBench(int[] unit) {
        if (unit[28] == 122) {
            unit[28] = 123;
        }
        // Exact equality works because stepUnit snaps the unit onto its target when it arrives.
        if (unit[0] == unit[15] && unit[1] == unit[16] && unit[28] == 123) {
            unit[28] = unit[29];
            unit[29] = 0;
        }
    }

    // a unit that touched the ball (1 << 5) takes it, unless it was over a line; the kicker may not
    // take his own kick back at once, nor a restart's taker (10..12) the ball he is to play (playBall)
    private static void takeTouch(int[] unit) {
        // lastKickTicks counts up to 5 (updateTimers), so the kicker can take his own ball back
        // from the fifth tick after the kick.
        if ((unit[6] & 1 << 5) != 0 && unit != currentUnit && !inHands && !overLine && (unit != lastKicker || lastKickTicks == 5) && (unit[28] < 10 || unit[28] > 12)) {
            setCurrentUnit(unit);
        }
    }

    /**
     * The frame's end (AiDriver.tickGame, after the collision test): the touches take the ball where
     * they touched it, before it moves on, so a shot that reaches a keeper is his, also on his line.
     * Nobody takes a ball over a line or in the net (overLine): it goes on and the line test calls it.
     */
    public static void takeTouches() {
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                takeTouch(units[side][index]);
            }
        }
    }

    /**
     * Moves the units on the pitch for one tick and enters them in AiDriver's collision grid. The
     * units no player steers take their orders from BattleTactics.updateUnit. Idle units of a side
     * in normal play go back to their home spot; units chasing or tackling run at the ball; the
     * unit with the ball runs the way it is steered; the player's pick runs while it is asked to;
     * the others walk to their move target. A run into the rival with the ball goes to
     * AiDriver.onUnitAction. A unit that touched the ball in the last collision test (bit 1 << 5)
     * takes it, and the one with the ball pushes it on as it runs.
     */
    public static void updateUnits() {
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 18; index++) {
                int[] unit = units[side][index];
                if (unit[52] == 2) {
                    continue;
                }
                Actor panel = AiDriver.controllers[side];
                if (getHumanFlag(side) == 0 || unit != panel.controlledUnit) {
                    // the units no player steers take their orders from the tactics
                    BattleTactics.updateUnit(side, unit);
                } else if (AiDriver.currentState == 2 || AiDriver.currentState == 1) {
                    // in play and at the kick-off the player's pick plays the ball
                    // (Actor.handleCommand) to the team-mate he faces, a taker who aims (state 10)
                    // to the one he aims at, else to the nearest one
                    if (unit[28] == 10 && pendingAction != -1) {
                        unit[21] = unit[22] = pendingAction;
                    }
                    aimAtMate(unit);
                }
                if (unit[28] == 13 && unit != panel.controlledUnit) {
                    // the controller picked another unit: this one is let go, as setControlledUnit does
                    unit[28] = 71;
                }
                int state = unit[28];
                if (state == 9 || state == 138) {
                    if (unit == currentUnit && getHumanFlag(side) == 0 && AiDriver.currentState == 2) {
                        // the CPU's holder shoots in the box it attacks, passes on (passOn) from the
                        // hands or when a rival closes in, else runs at the goal
                        int goalY = getAttackDirection(side) == 0 ? 32015 : 0;
                        if (isInPenaltyArea(motionState) && (motionState[1] > 16007) == (goalY != 0)) {
                            playBall(unit, 2);
                        } else if (inHands || MathUtil.squaredDistance(unit, units[side ^ 1][findNearestRival(unit, side)]) < 1048576) {
                            passOn(unit, 3);
                        } else {
                            setDribbleHeading(MathUtil.atan2(12311 - unit[0], goalY - unit[1]));
                        }
                    }
                    // the player's holder runs as steered while the controller's delay (steerTimer) runs; the
                    // keeper with the ball in his hands only turns as steered, standing firm (he does
                    // not carry it over his line)
                    if (unit == currentUnit && (steered || !inHands && unit == panel.controlledUnit && panel.steerTimer > 0)) {
                        unit[21] = unit[22] = steerAngle;
                        // With speed 0 in the hands the keeper turns, but his position does not
                        // change.
                        int speed = inHands ? 0 : unit[49];
                        unit[3] = MathUtil.sin(steerAngle) * speed >> 16;
                        unit[4] = MathUtil.cos(steerAngle) * speed >> 16;
                        unit[0] += unit[3];
                        unit[1] += unit[4];
                    } else {
                        resetVelocity(unit);
                    }
                } else if (state == 13 && getHumanFlag(side) != 0) {
                    // slot 17 asks the player's pick to move (bit 0x100) along slot 21 while the
                    // controller's delay after the last direction event runs
                    if ((unit[17] & 0x100) != 0 && panel.steerTimer > 0) {
                        unit[3] = MathUtil.sin(unit[21]) * unit[49] >> 16;
                        unit[4] = MathUtil.cos(unit[21]) * unit[49] >> 16;
                        unit[0] += unit[3];
                        unit[1] += unit[4];
                    } else {
                        // Once the delay has run out the move request is dropped, so it has to be
                        // asked for again.
                        unit[17] &= ~0x100;
                        resetVelocity(unit);
                    }
                } else if (state == 10 || state == 12 || state == 5 || state == 6) {
                    // restart takers and the kick-off pair (5, 6) stand where they were placed
                    resetVelocity(unit);
                    if (state == 10 && getHumanFlag(side) == 0 && AiDriver.currentState == 2) {
                        // the CPU's taker plays the restart on as soon as play is on
                        passOn(unit, 3);
                    } else if (state == 12 && panel.passRequested) {
                        // the set piece's taker plays it on to his target once his side asks (passRequested)
                        panel.passRequested = false;
                        playBall(unit, 1);
                    } else if (state == 12 && getHumanFlag(side) == 0 && AiDriver.kickArmed) {
                        // the CPU's penalty taker shoots once the player's keeper is ready
                        AiDriver.kickArmed = false;
                        playBall(unit, 0);
                    } else if (state == 12 && getHumanFlag(side) == 0 && (AiDriver.currentState == 6 || AiDriver.currentState == 9 || AiDriver.currentState == 17) && Controls.fadeState == 2 && --AiDriver.cursorX <= 0) {
                        // the CPU's taker of a corner, free kick or goal kick lofts it on once the
                        // countdown set as the restart began has run out
                        passOn(unit, 1);
                    }
                } else {
                    // the CPU's outfield pick runs at a loose ball in play, whatever his order; a ball
                    // that waits for its taker is not loose: the pick (13) keeps to his place meanwhile
                    boolean chase = getHumanFlag(side) == 0 && unit == panel.controlledUnit && unit[9] != 0 && currentUnit == null && AiDriver.currentState == 2 && !isWaitingForTaker();
                    if (!chase && (state == 0 || state == 26 || state == 71 || state == 13 && isWaitingForTaker())) {
                        // in play the home spots follow the ball (BattleTactics.layoutRows); for a
                        // penalty the units go to the places clampRows and positionKeeper give them
                        if (teamModes[side] == 0 || AiDriver.currentState == 2 || AiDriver.currentState == 8) {
                            unit[15] = unit[25];
                            unit[16] = unit[26];
                        } else {
                            // Otherwise the target is the unit's own spot, so it stands where it
                            // is.
                            unit[15] = unit[0];
                            unit[16] = unit[1];
                        }
                    } else if (chase || runsAtBall(state) || state == 13) {
                        // tackles, pressing and the CPU's pick run at the ball
                        unit[15] = motionState[0];
                        unit[16] = motionState[1];
                    }
                    stepUnit(unit);
                }
                // no run goes past the boards around the pitch (the ones the player steers have no
                // move target to end them)
                unit[0] = MathUtil.clamp(unit[0], -1561, 25902);
                unit[1] = MathUtil.clamp(unit[1], -1561, 33576);
                animateUnit(unit);
                // a run into the rival with the ball (1 << 10 tackle, 1 << 11 other) is judged
                if ((unit[6] & (1 << 10 | 1 << 11)) != 0) {
                    if (currentUnit != null && currentUnit[12] != side) {
                        // The run is judged only against a holder of the other side. The bits are
                        // cleared either way.
                        AiDriver.onUnitAction(unit, side, currentUnit);
                    }
                    unit[6] &= ~(1 << 10 | 1 << 11);
                }
                boolean touched = (unit[6] & 1 << 5) != 0;
                if (touched) {
                    takeTouch(unit);
                    // The bit is cleared after the take, so each touch is used once.
                    unit[6] &= ~(1 << 5);
                }
                // A ball on a trajectory (0x2) or held in the hands is not pushed on.
                if (unit == currentUnit && (motionState[6] & 0x2) == 0 && !inHands && (touched || unit[36] <= 2 && AiDriver.currentState == 2)) {
                    // in play the holder keeps the ball at his feet: each step sends it on ahead of him,
                    // over a goal line only where an arrow held (inputBits & 15, the arrow bits) has pointed him
                    steeringArrows = steered ? panel.inputBits & 15 : steeringArrows & panel.inputBits;
                    if (!steered && steeringArrows == 0) {
                        turnFromLine(unit);
                    }
                    // The ball is set the same 124 ahead of the unit. Its speed runs 48 above the
                    // unit's, so it keeps rolling off his feet.
                    motionState[0] = unit[0] + (MathUtil.sin(unit[22]) * (unit[7] + motionState[7]) >> 16);
                    motionState[1] = unit[1] + (MathUtil.cos(unit[22]) * (unit[7] + motionState[7]) >> 16);
                    motionState[3] = MathUtil.sin(unit[22]) * (unit[56] + 48) >> 16;
                    motionState[4] = MathUtil.cos(unit[22]) * (unit[56] + 48) >> 16;
                    motionState[11] = unit[22];
                }
                // the contact set by the collision test lasts while the two stay within 512
                if ((unit[6] & 1 << 13) != 0 && (unit[57] < 0 || MathUtil.squaredDistance(unit, getLinkedUnit(unit)) >= 262144)) {
                    unit[6] &= ~(1 << 13);
                }
                unit[35] = MathUtil.angleBetween(unit, motionState);
                unit[36] = MathUtil.distance(unit, motionState) >> 8;
                // unit[36] > 2 means the ball is 768 or more away.
                if (unit == currentUnit && !inHands && unit[36] > 2) {
                    // a holder lets a ball go that is out of his reach
                    unit[28] = 71;
                    releaseBall();
                }
                // the keeper with the ball in his hands stands firm (bit 0): the units that run at the
                // ball take the whole push (AiDriver.pushApart), so they do not shove him along
                unit[6] = unit == currentUnit && inHands ? unit[6] | 1 : unit[6] & ~1;
                // id 30 is the ball's, which side 0 index 15 would also give
                if (index < 11) {
                    AiDriver.registerCell(unit, side | index << 1);
                }
            }
        }
        // steered lasts a single pass, so setDribbleHeading has to be called every tick for the
        // holder to keep running.
        steered = false;
        int[] holder = currentUnit;
        // a ball in the keeper's hands or waiting for its taker is out of the collision grid (0x80,
        // read by AiDriver.updatePhysics): no other unit pushes it away or takes it by a touch
        motionState[6] = holder != null && inHands || isWaitingForTaker() ? motionState[6] | 0x80 : motionState[6] & ~0x80;
        if (holder != null && isBallDead()) {
            // nobody holds a ball carried over a line: the line test calls it
            setCurrentUnit(null);
        } else if (holder != null && inHands) {
            // the keeper carries the ball in his hands, on or before his line
            holder[1] = MathUtil.clamp(holder[1], 0, 32015);
            motionState[0] = holder[0];
            motionState[1] = holder[1];
            // The ball in the hands is held at height 160, standing still.
            motionState[2] = 160;
            resetVelocity(motionState);
            motionState[11] = holder[22];
        }
        // This is set after the keeper's clamp. takeTouch reads it until the next pass sets it
        // again.
        overLine = isBallDead();
    }

    // the CPU's holder or taker faces up the pitch and plays the ball (playBall) to the team-mate he
    // faces, as the player's pick does, so that none goes back into his own goal
    private static void passOn(int[] unit, int kind) {
        // faceTeam comes first because aimAtMate picks the team-mate the unit faces.
        faceTeam(unit, unit[12]);
        aimAtMate(unit);
        playBall(unit, kind);
    }

    // the unit's target is the team-mate he faces (AiDriver.findNearest), else the nearest one
    private static void aimAtMate(int[] unit) {
        int[] mate = AiDriver.findNearest(unit, unit[12], 4);
        setTarget(unit, mate != null ? mate : partnerOf(unit));
    }
}
