/*
 * Computes target positions and orders for the units held in Pitch.units, two sides of 11 int
 * arrays each. Fields 0 and 1 hold a unit's current position, fields 25 and 26 its target, field
 * 28 a code that the checks compare with the codes passed to Pitch.orderUnit, and field 55 a type
 * code. Coordinates are clamped to 0..24622 across and 0..32015 along. loadLayout copies a
 * formation's type codes and fills the depth bands; layoutRows turns slotTable rows and those
 * bands into targets that follow the ball, and clampRows, run at its end, applies limits that
 * depend on the state. The restart helpers and the per-frame helpers read shared state in AiDriver
 * and Pitch and issue orders. allocate must run before any of them, since ranges, flags and
 * rowPositions start null.
 */
package unnamed;

public final class BattleTactics {
    /**
     * Indexed by type code 1..17. initTables puts the low depth of that type's band in column 0
     * and the high depth in column 1, in the frame of attack direction 0; layoutRows mirrors for
     * direction 1 and interpolates between the two. Stays null until allocate runs.
     */
    private static int[][] ranges;
    /**
     * One entry per type code 0..17, set by initTables; only index 2 gets 1.
     */
    private static int[] flags;
    /**
     * Row f is formation f. Entry 0 is the number of rows, followed by one cell count per row,
     * starting from the back. In each formation the counts add up to 10, the outfield units 1..10
     * that layoutRows and buildSlots fill in order. Trailing zeros lie past the row count and are
     * not read.
     */
    public static int[][] slotTable = {
        {3, 4, 4, 2, 0},
        {4, 4, 2, 2, 2},
        {4, 4, 1, 3, 2},
        {5, 4, 1, 2, 1, 2},
        {3, 4, 5, 1, 0},
        {4, 4, 2, 3, 1},
        {5, 4, 1, 2, 2, 1},
        {4, 4, 4, 1, 1},
        {3, 4, 3, 3, 0},
        {3, 5, 4, 1, 0},
        {3, 5, 3, 2, 0},
        {3, 3, 5, 2, 0},
        {3, 3, 4, 3, 0}
    };
    public static final int[] weights = {0, 0, 10, 0, 0, 0, 0, 10, 0, 0, 5, 5, 5, 2, 8, 8, 8};
    public static final int[] indices = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Row f gives the type code of each of the 11 unit indices in formation f; loadLayout copies
     * it into field 55. Index 0 is 0 in each row, and the codes follow the slotTable rows in
     * order, so in formation 0 the four cells of row 1 get codes 1, 2, 4 and 5.
     */
    public static final int[][] typeCodes = {
        {0, 1, 2, 4, 5, 6, 7, 9, 10, 15, 17},
        {0, 1, 2, 4, 5, 7, 9, 11, 13, 15, 17},
        {0, 1, 2, 4, 5, 14, 6, 8, 10, 15, 17},
        {0, 1, 2, 4, 5, 14, 6, 10, 12, 15, 17},
        {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 16},
        {0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 16},
        {0, 1, 2, 4, 5, 14, 7, 9, 11, 13, 16},
        {0, 1, 2, 4, 5, 6, 7, 9, 10, 12, 16},
        {0, 1, 2, 4, 5, 7, 8, 9, 15, 16, 17},
        {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 16},
        {0, 1, 2, 3, 4, 5, 7, 8, 9, 15, 17},
        {0, 2, 3, 4, 6, 7, 8, 9, 10, 15, 17},
        {0, 2, 3, 4, 6, 7, 9, 10, 15, 16, 17}
    };

    static {
        int[][] slotOrder = {new int[]{-1, -1, -1, -1, -1}, new int[]{0, -1, -1, -1, -1}, new int[]{0, 1, -1, -1, -1}, new int[]{1, 0, 2, -1, -1}, new int[]{1, 2, 0, 3, -1}, new int[]{2, 1, 3, 0, 4}};
    }

    /**
     * rowPositions[side][type] is the interpolated target depth for each type code; every
     * layoutRows call recomputes it, and allocate creates it.
     */
    private static int[][] rowPositions;
    /**
     * Per side, the raw width (high minus low) of each type's band; it is rewritten alongside
     * rowPositions.
     */
    private static int[][] rowDeltas = new int[2][18];
    /**
     * Scratch list that collectUnits fills inside layoutRows; only the first entries, up to the
     * count it returns, are current.
     */
    private static int[][] slotPositions = new int[11][];
    /**
     * Outputs of projectRelative. Callers read sideOffset and forwardDistance straight after each
     * call, before the next call overwrites them.
     */
    private static int sideOffset;
    private static int forwardDistance;

    /**
     * Must run before initTables, layoutRows or anything that reaches them, because those write
     * into the arrays created here.
     */
    public static void allocate() {
        ranges = new int[18][3];
        flags = new int[18];
        rowPositions = new int[2][18];
    }

    /**
     * Works in two passes. The first picks a reference point for each side from the ball or from a
     * fixed depth, depending on AiDriver.currentState, and turns it into a depth for each type
     * code. The second gives each outfield unit a target from its formation row and column,
     * mirrored for attack direction 1. clampRows runs last, so its state limits override
     * everything set here. loadLayout must already have set field 55 and the ranges.
     */
    public static void layoutRows() {
        // referenceX is set only in the default branch. Elsewhere it keeps its previous value: 0
        // for side 0, or the clamped value from side 0 for side 1. The drag step in the second
        // pass uses whatever the last side left here.
        int referenceX = 0;
        int referenceY = 0;
        for (int side = 0; side < 2; side++) {
            // States 17, 10 and 14, and state 1 at phase 6, use the fixed depth 16007 and leave x
            // as it was; every other state goes through the checks below.
            if (AiDriver.currentState != 17 && AiDriver.currentState != 10 && AiDriver.currentState != 14
                    && (AiDriver.currentState != 1 || AiDriver.phase != 6)) {
                if (AiDriver.currentState == 6) {
                    // The ball's depth chooses one of two fixed depths, one on each side of 16007
                    // (half of 32015).
                    if (Pitch.motionState[1] < 16007) {
                        referenceY = 4001;
                    } else {
                        referenceY = 28014;
                    }
                } else if (AiDriver.currentState == 9) {
                    referenceY = 16007;
                } else {
                    referenceX = Pitch.motionState[0];
                    referenceY = Pitch.motionState[1];
                }
            } else {
                referenceY = 16007;
            }
            // The reference is clamped to stay 256 in from each edge before it is mirrored.
            referenceX = MathUtil.min(MathUtil.max(referenceX, 256), 24366);
            referenceY = MathUtil.min(MathUtil.max(referenceY, 256), 31759);
            if (Pitch.getAttackDirection(side) == 1) {
                // Mirroring for attack direction 1 puts the reference into the direction-0 frame
                // of the ranges table, so both sides interpolate the same way.
                referenceY = 32015 - referenceY;
            }
            for (int rowIdx = 1; rowIdx < 18; rowIdx++) {
                rowDeltas[side][rowIdx] = ranges[rowIdx][1] - ranges[rowIdx][0];
                // The band width is turned into a share of the full length in 1/256 steps and
                // applied to the reference depth. For type 1 (2048 to 16896), the width 14848
                // gives 118, and a reference of 16007 gives 2048 + (16007*118 >> 8) = 2048 + 7378
                // = 9426.
                int scaledDelta = (rowDeltas[side][rowIdx] << 8) / 32015;
                rowPositions[side][rowIdx] = ranges[rowIdx][0] + (referenceY * scaledDelta >> 8);
            }
        }
        for (int side = 0; side < 2; side++) {
            int memberIdx = 1;
            // Formation index stored by loadLayout. It chooses the row shape in slotTable, and
            // through field 55 it also chooses each unit's depth band.
            int formationIdx = Pitch.sideSettings[side][4];
            int direction = Pitch.getAttackDirection(side);
            int rowCount = slotTable[formationIdx][0];
            int modeBits = Pitch.sideSettings[side][0] & 4;
            boolean[] anchorHint = new boolean[]{true, true, true};
            if (Pitch.motionState[1] > rowPositions[side][1]) {
                anchorHint[0] = false;
            } else {
                anchorHint[2] = false;
            }
            int proximitySq = side == AiDriver.activeSide ? 6400 * 8192 : 3136 * 8192;
            // Rows run from the back. memberIdx advances through every cell of every row, so after
            // the 10 outfield cells it has reached 11.
            for (int rowIdx = 1; rowIdx < rowCount + 1; rowIdx++) {
                int cellCount = slotTable[formationIdx][rowIdx];
                // Cells are visited from the highest column down, so the first unit in each row
                // gets the largest x before mirroring.
                for (int cellIdx = cellCount - 1; cellIdx >= 0; cellIdx--) {
                    int columnCount = cellCount;
                    int column = cellIdx;
                    int[] unit = Pitch.units[side][memberIdx];
                    // Field 50 records the row number; resetPositions turns it into field 30, and
                    // updateTactics reads it.
                    unit[50] = rowIdx;
                    if (AiDriver.currentState == 2) {
                        int dx = unit[0] - unit[25];
                        int dy = unit[1] - unit[26];
                        if (dx * dx + dy * dy < proximitySq) {
                            columnCount = cellCount;
                        }
                    }
                    // Column centres split 24622 into columnCount equal cells. With 4 cells, cell
                    // 3 gives 3*6155 + 3077 = 21542.
                    unit[25] = column * (24622 / columnCount) + 24622 / (columnCount << 1);
                    // The spread around 12311 is then scaled by widthScale/256: 290 widens it, and
                    // 128, used for two columns, narrows it. Cell 3 of 4 becomes 12311 +
                    // (9231*290/256) = 12311 + 10457 = 22768.
                    int widthScale = 290;
                    if (columnCount == 2) {
                        widthScale = 128;
                    }
                    unit[25] -= 12311;
                    unit[25] *= widthScale;
                    unit[25] /= 256;
                    unit[25] += 12311;
                    if (modeBits == 0) {
                        // With bit 4 of sideSettings[side][0] clear, the spread around the centre is
                        // pulled in by a further 3/4.
                        unit[25] = ((unit[25] - 12311) * 3 >> 2) + 12311;
                    }
                    // Depth comes from the unit's type code rather than its row, so two units in
                    // the same row can stand at different depths.
                    int rowY = rowPositions[side][unit[55]];
                    // Outside game mode 2, in these states the depth is also held 1280 short of
                    // the opposing side's entry in AiDriver.bounds. The direction-1 case mirrors
                    // first and then uses max, because that side's y falls toward its attack.
                    if (AiDriver.gameMode != 2
                            && (AiDriver.currentState == 2
                            || AiDriver.currentState == 9
                            || AiDriver.currentState == 6
                            || AiDriver.currentState == 5)) {
                        if (direction == 1) {
                            rowY = MathUtil.max(32015 - rowY, AiDriver.bounds[side ^ 1] + 1280);
                        } else {
                            rowY = MathUtil.min(rowY, AiDriver.bounds[side ^ 1] - 1280);
                        }
                    } else if (direction == 1) {
                        rowY = 32015 - rowY;
                    }
                    unit[26] = MathUtil.min(MathUtil.max(rowY, 0), 32015);
                    // Only x is mirrored here; y was mirrored in the branch above.
                    if (direction != 0) {
                        unit[25] = 24622 - unit[25];
                    }
                    // The ball-relative distances and angles computed here feed the override
                    // below.
                    int currentDx = unit[0] - Pitch.motionState[0];
                    int currentDy = unit[1] - Pitch.motionState[1];
                    int currentDistance = MathUtil.sqrt(currentDx * currentDx + currentDy * currentDy);
                    int currentAngle = MathUtil.atan2(currentDx, currentDy);
                    int targetDx = unit[25] - Pitch.motionState[0];
                    int targetDy = unit[26] - Pitch.motionState[1];
                    int targetAngle = MathUtil.atan2(targetDx, targetDy);
                    int targetDistance = MathUtil.sqrt(targetDx * targetDx + targetDy * targetDy);
                    // For the active side in state 2, a unit is moved onto a circle around the
                    // ball instead when field 36 is under 5 (so that field 36 << 8 stays under
                    // 1280) or its target lies within 1280 of the ball. The radius is the smaller
                    // of the two distances, each first raised to at least 2560. The point lies 5
                    // angle units off the unit's current bearing, on the side chosen by the sign
                    // of byteAngleDiff. Angles take 256 units per turn, and sin and cos are scaled
                    // by 65536, hence the >> 16.
                    if (side == AiDriver.activeSide && AiDriver.currentState == 2
                            && (unit[36] << 8 < 1280 || targetDistance < 1280)) {
                        int guideDistance = MathUtil.min(MathUtil.max(currentDistance, 2560), MathUtil.max(targetDistance, 2560));
                        int guideAngle = currentAngle - (MathUtil.byteAngleDiff(targetAngle, currentAngle) > 0 ? 5 : -5);
                        unit[25] = Pitch.motionState[0] + (MathUtil.sin(guideAngle) * guideDistance >> 16);
                        unit[26] = Pitch.motionState[1] + (MathUtil.cos(guideAngle) * guideDistance >> 16);
                    }
                    memberIdx++;
                }
            }
            // collectUnits gathers the units with type codes 1 to 5. In state 2 their targets are
            // held 1280 behind the ball and drawn sideways toward referenceX.
            int unitCount = collectUnits(side, slotPositions);
            if (AiDriver.currentState == 2) {
                for (int unitIdx = 0; unitIdx < unitCount; unitIdx++) {
                    if (Pitch.getAttackDirection(side) == 0) {
                        // For direction 0, behind means lower y: the target takes the min with the
                        // ball depth less 1280, floored at 256. Direction 1 mirrors this with max
                        // and a ceiling of 31759.
                        int limit = MathUtil.max(Pitch.motionState[1] - 1280, 256);
                        slotPositions[unitIdx][26] = MathUtil.min(limit, slotPositions[unitIdx][26]);
                    } else {
                        int limit = MathUtil.min(Pitch.motionState[1] + 1280, 31759);
                        slotPositions[unitIdx][26] = MathUtil.max(limit, slotPositions[unitIdx][26]);
                    }
                    // pull the unit sideways towards the reference column, less so the farther away it is
                    int dragDx = referenceX - slotPositions[unitIdx][25];
                    int dragDistance = MathUtil.abs(dragDx);
                    // The distance is clamped to 19941..104561 and converted into the share of the
                    // offset that is kept, in 1/256. Any offset up to 19941 keeps 256 - 48 = 208,
                    // so the unit moves 48/256 of the way to referenceX; an offset of 24000 keeps
                    // 256 - 58 = 198, so it moves 58/256.
                    dragDistance = MathUtil.max(dragDistance, 19941);
                    dragDistance = MathUtil.min(dragDistance, 104561);
                    int dragRatio = 256 - (dragDistance << 8) / 104561;
                    slotPositions[unitIdx][25] = referenceX - (dragDx * dragRatio >> 8);
                }
            }
        }
        clampRows();
    }

    /**
     * Has two independent parts. When AiDriver.canMove() is false, one unit of the non-active side
     * is picked by its distance to where the ball is heading and may be ordered with code 93.
     * Then, in every case, units of both sides in code 0 or 71 get support or attacking runs based
     * on their type code and on the unit named by Pitch.motionState[10].
     */
    public static void updateTactics() {
        int markerId = -1;
        // The start value 2^30 only has to exceed any squared distance; the markerId == -1 test
        // lets the first candidate win anyway.
        int markerDistance = 0x40000000;
        if (!AiDriver.canMove()) {
            for (int unitIdx = 1; unitIdx < 11; unitIdx++) {
                int[] unit = Pitch.units[AiDriver.activeSide ^ 1][unitIdx];
                int rowIndex = unit[50];
                int unitType = unit[28];
                // Taking min with 3 never changes whether the value is zero, so the test below
                // excludes only units whose field 50 is 0.
                int clampedRow = MathUtil.min(rowIndex, 3);
                // Because && binds before ||, code 139 counts no matter which unit is controlled,
                // while the other five codes count only for a unit that the non-active side's
                // controller is not steering.
                boolean holdThreat =
                        (unitType == 71 || unitType == 0 || unitType == 93 || unitType == 91 || unitType == 59 || unitType == 139)
                                && unit != AiDriver.controllers[AiDriver.activeSide ^ 1].controlledUnit
                                || unitType == 139;
                if (holdThreat && clampedRow != 0) {
                    // Distance is measured to the ball position plus 8 times the values in
                    // motionState[3] and [4].
                    int targetDx = Pitch.motionState[0] + (Pitch.motionState[3] << 3) - unit[0];
                    int targetDy = Pitch.motionState[1] + (Pitch.motionState[4] << 3) - unit[1];
                    // Code 139 gets distance 0, so the first such unit always becomes the marker.
                    // Code 93 (or 13) has each axis shrunk to 245/256, which favours it over an
                    // equally distant unit.
                    if (unit[28] == 139) {
                        targetDx = 0;
                        targetDy = 0;
                    }
                    if (unit[28] == 93 || unit[28] == 13) {
                        targetDx = targetDx * 245 >> 8;
                        targetDy = targetDy * 245 >> 8;
                    }
                    if (markerId == -1 || targetDx * targetDx + targetDy * targetDy < markerDistance) {
                        markerDistance = targetDx * targetDx + targetDy * targetDy;
                        markerId = unitIdx;
                    }
                }
            }
            // The second loop includes index 0. Every unit other than the marker that is in code
            // 93 while its controller's timing meter is inactive is reset to code 0.
            if (markerId != -1) {
                for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                    int[] unit = Pitch.units[AiDriver.activeSide ^ 1][unitIdx];
                    if (unitIdx == markerId) {
                        // The marker is ordered to code 93 only when all of these hold: it is not
                        // already in one of these codes, the ball is possessed, no piece timer is
                        // pending, and nextRandom() % AiDriver.extraCf is 0. extraCf must not be
                        // 0.
                        if (unit[28] != 93
                                && unit[28] != 139
                                && unit[28] != 91
                                && unit[28] != 59
                                && unit[28] != 13
                                && Pitch.isBallPossessed()
                                && (Pitch.getHumanFlag(unit[12]) != 2 || unit[50] == 1 || unit[55] == 14)
                                && AiDriver.pieceTimerLimit <= 0
                                && MathUtil.nextRandom() % AiDriver.extraCf == 0) {
                            Pitch.orderUnit(unit, 0, 0, 93);
                        }
                    } else if (unit[28] == 93 && !AiDriver.controllers[AiDriver.activeSide ^ 1].timingMeter.isActive()) {
                        Pitch.orderUnit(unit, 0, 0, 0);
                    }
                }
            }
        }
        // motionState[10] packs the side in bit 0 and the unit index in the bits above it, so a
        // value of 7 names side 1, unit 3.
        int selectedCode = Pitch.motionState[10];
        int[] selectedUnit = Pitch.units[selectedCode & 1][selectedCode >> 1];
        int[] lastToucher = selectedUnit;
        for (int sideIdx = 0; sideIdx < 2; sideIdx++) {
            for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                int[] unit = Pitch.units[sideIdx][unitIdx];
                // The unit named by motionState[10] is skipped, so it never receives a support
                // order about itself.
                if (lastToucher != unit && (unit[28] == 0 || unit[28] == 71)) {
                    switch (unit[55]) {
                        case 1:
                            if (AiDriver.activeSide == sideIdx && (lastToucher[55] == 11 || lastToucher[55] == 6)) {
                                int supportX;
                                // Support x lies a quarter of the way in from the edge of the half
                                // that holds the unit's target, toward the reference unit. With
                                // lastToucher at x 16000, the right-hand case gives 24622 - (8622
                                // >> 2) = 22467; at x 8000, the left-hand case gives 2000.
                                if (unit[25] > 12311) {
                                    supportX = 24622 - (24622 - lastToucher[0] >> 2);
                                } else {
                                    supportX = lastToucher[0] >> 2;
                                }
                                // The y position is nudged by up to 15*cos/256 along the reference
                                // unit's heading in field 14.
                                Pitch.orderUnit(unit, supportX, lastToucher[1] + (MathUtil.cos(lastToucher[14]) * 15 >> 8), 89);
                            }
                            break;
                        case 5:
                            if (AiDriver.activeSide == sideIdx && (lastToucher[55] == 13 || lastToucher[55] == 10)) {
                                int supportX;
                                // Same support placement as case 1; only the reference unit's type
                                // codes differ.
                                if (unit[25] > 12311) {
                                    supportX = 24622 - (24622 - lastToucher[0] >> 2);
                                } else {
                                    supportX = lastToucher[0] >> 2;
                                }
                                Pitch.orderUnit(unit, supportX, lastToucher[1] + (MathUtil.cos(lastToucher[14]) * 15 >> 8), 89);
                            }
                            break;
                        case 7:
                        case 9:
                        case 13:
                        case 17:
                            if (AiDriver.activeSide == sideIdx
                                    && AiDriver.isInGoalZone(Pitch.getAttackDirection(sideIdx))
                                    && AiDriver.isInEndThird(unit, Pitch.getAttackDirection(sideIdx))
                                    && AiDriver.isInEndThird(Pitch.motionState, Pitch.getAttackDirection(sideIdx))
                                    && ((Pitch.motionState[0] < 12311 && unit[0] > 12311)
                                    || (Pitch.motionState[0] > 12311 && unit[0] < 12311))) {
                                // x is a quarter of the way from 12311 to the unit's target x,
                                // plus nextRandom() % 1280, which takes its sign from nextRandom()
                                // under Java's %. y is 28926 or 3089, chosen by field 14, plus a
                                // remainder smaller than 512 in size.
                                Pitch.orderUnit(
                                        unit,
                                        12311 + (unit[25] - 12311 >> 2) + MathUtil.nextRandom() % 1280,
                                        (unit[14] == 0 ? 28926 : 3089) + MathUtil.nextRandom() % 512,
                                        69);
                            }
                            break;
                        case 11:
                        case 15:
                            // Same test as the case above, except that the unit's side of centre
                            // comes from its target x in field 25. x is then the midpoint of that
                            // target and 12311: a target of 20000 gives 16155 before the random
                            // part.
                            if (AiDriver.activeSide == sideIdx
                                    && AiDriver.isInGoalZone(Pitch.getAttackDirection(sideIdx))
                                    && AiDriver.isInEndThird(unit, Pitch.getAttackDirection(sideIdx))
                                    && AiDriver.isInEndThird(Pitch.motionState, Pitch.getAttackDirection(sideIdx))
                                    && ((Pitch.motionState[0] < 12311 && unit[25] > 12311)
                                    || (Pitch.motionState[0] > 12311 && unit[25] < 12311))) {
                                Pitch.orderUnit(
                                        unit,
                                        (unit[25] + 12311 >> 1) + MathUtil.nextRandom() % 1280,
                                        (unit[14] == 0 ? 28926 : 3089) + MathUtil.nextRandom() % 512,
                                        69);
                            }
                            break;
                        case 14:
                            if (AiDriver.activeSide == sideIdx) {
                            }
                            break;
                        case 16:
                            // Here x is a quarter of the sum of target x and 12311: a target of
                            // 20000 gives 32311 >> 2 = 8077 before the random part.
                            if (AiDriver.activeSide == sideIdx && AiDriver.isInEndThird(Pitch.motionState, Pitch.getAttackDirection(sideIdx))) {
                                Pitch.orderUnit(
                                        unit,
                                        (unit[25] + 12311 >> 2) + MathUtil.nextRandom() % 1280,
                                        (unit[14] == 0 ? 28926 : 3089) + MathUtil.nextRandom() % 512,
                                        69);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds an 11-slot layout in a scaled box rather than in field units. Column 2 of each slot
     * gets the bucket of its type code. The other two columns hold coordinates scaled from the
     * full 24622 by 32015 field into a marginWidthPct by marginHeightPct box, with a border of
     * guardScalePct percent inside each edge. depressionMode 0 keeps x across and mirrors it; any
     * other value swaps the axes and the two sizes without mirroring.
     */
    public static int[][] buildSlots(int formationId, int containmentMode, int reserveWidthPct, int reserveHeightPct, int guardScalePct, int depressionMode) {
        int[][] slots = new int[11][3];
        int rowCount = slotTable[formationId][0];
        int xAxis;
        int yAxis;
        int marginWidthPct = reserveWidthPct;
        int marginHeightPct = reserveHeightPct;
        if (depressionMode == 0) {
            xAxis = 0;
            yAxis = 1;
        } else {
            xAxis = 1;
            yAxis = 0;
            int tmp = marginWidthPct;
            marginWidthPct = marginHeightPct;
            marginHeightPct = tmp;
        }
        // Slot 0 sits at the centre column on the end line. It gets the border shift and the
        // mirror, but not the containment shift.
        slots[0][xAxis] = 12311;
        slots[0][yAxis] = 0;
        int placed = 1;
        for (int rowIdx = 1; rowIdx < rowCount + 1; rowIdx++) {
            int cellCount = slotTable[formationId][rowIdx];
            for (int cellIdx = cellCount - 1; cellIdx >= 0; cellIdx--) {
                // Columns use the same centres as layoutRows, without the width scaling. Rows are
                // spaced evenly, with row r at r*(32015/(rowCount+1)), so with 3 rows, row 1 is at
                // 8003.
                slots[placed][xAxis] = cellIdx * (24622 / cellCount) + (24622 / (cellCount << 1));
                slots[placed][yAxis] = rowIdx * (32015 / (rowCount + 1));
                placed++;
            }
        }
        // Example for mode 0 with both sizes 100 and guardScalePct 10: the border is 10 and the
        // inner span 80, so the divisors are 24622/80 = 307 and 32015/80 = 400. Slot 0 x 12311
        // becomes 12311/307 + 10 = 50, then 100 - 50 = 50. A row-1 y of 8003 becomes 8003/400 + 10
        // = 30, less 5 for containmentMode 0. If an inner span is 0 or exceeds 24622 (32015 for
        // the height), the divisor is 0 and the division throws ArithmeticException.
        int width = marginWidthPct * guardScalePct / 100;
        int height = marginHeightPct * guardScalePct / 100;
        for (int slotIdx = 0; slotIdx < 11; slotIdx++) {
            slots[slotIdx][2] = bucket(typeCodes[formationId][slotIdx]);
            slots[slotIdx][xAxis] = slots[slotIdx][xAxis] / (24622 / (marginWidthPct - (width << 1)));
            slots[slotIdx][yAxis] = slots[slotIdx][yAxis] / (32015 / (marginHeightPct - (height << 1)));
            slots[slotIdx][xAxis] += width;
            slots[slotIdx][yAxis] += height;
            if (slotIdx > 0) {
                // containmentMode 0 moves the outfield slots back by half the border, 2 moves them
                // forward, and any other value leaves them in place.
                if (containmentMode == 0) {
                    slots[slotIdx][yAxis] -= height / 2;
                } else if (containmentMode == 2) {
                    slots[slotIdx][yAxis] += height / 2;
                }
            }
            if (depressionMode == 0) {
                slots[slotIdx][xAxis] = marginWidthPct - slots[slotIdx][xAxis];
            }
        }
        return slots;
    }

    /**
     * Lines up units of the non-active side across the line from Pitch.motionState toward
     * AiDriver.targetX/targetY, ordering each with code 20, which assignUnits later skips.
     * AiDriver.setBounds runs first with that side's attack direction, before the target and far
     * post values are read.
     */
    public static void buildWall() {
        int spotX = Pitch.motionState[0];
        int spotY = Pitch.motionState[1];
        // In game mode 5 the loop below stops after getStatFour() units. A count of 0 returns
        // here, because the do-while places one unit before its first test and ring could then
        // never equal 0.
        if (AiDriver.gameMode == 5 && AiDriver.getStatFour() == 0) {
            return;
        }
        if (AiDriver.isNearCenter()) {
            AiDriver.setBounds(Pitch.getAttackDirection(AiDriver.activeSide ^ 1));
            int baseAngle = MathUtil.atan2(AiDriver.targetX - spotX, AiDriver.targetY - spotY);
            int sideAngle = MathUtil.atan2(AiDriver.farPostX - spotX, AiDriver.farPostY - spotY);
            // The line's centre lies 2688 along the bearing to the target. lineAngle is a quarter
            // turn (64) from that bearing, on the side of the far post. The start is one 384 step
            // back from the centre, so ring 0 sits on the side away from the far post, ring 1 on
            // the centre, and later rings step toward the post.
            int frontX = spotX + (MathUtil.sin(baseAngle) * 2688 >> 16);
            int frontY = spotY + (MathUtil.cos(baseAngle) * 2688 >> 16);
            int lineAngle = (baseAngle + (MathUtil.byteAngleDiff(baseAngle, sideAngle) > 0 ? 64 : -64)) & 0xFF;
            int startX = frontX + (MathUtil.sin(lineAngle + 128) * 384 >> 16);
            int startY = frontY + (MathUtil.cos(lineAngle + 128) * 384 >> 16);
            int ring = 0;
            // slotIdx carries over between placements and starts above the range, so the first
            // decrement gives 10. It wraps from 1 back to 10 without reaching 0. It stops on the
            // first unit whose field 52 is not 2, or, after 11 steps, on the last unit checked.
            int slotIdx = 11;
            int placedAngle;
            do {
                int targetX = startX + (MathUtil.sin(lineAngle) * (ring * 384) >> 16);
                int targetY = startY + (MathUtil.cos(lineAngle) * (ring * 384) >> 16);
                int team = AiDriver.activeSide ^ 1;
                // walk backwards through the outfield slots until one is not in state 2
                for (int steps = 0; steps < 11; steps++) {
                    if (--slotIdx < 1) {
                        slotIdx = 10;
                    }
                    if (Pitch.units[team][slotIdx][52] != 2) {
                        break;
                    }
                }
                Pitch.orderUnit(Pitch.units[AiDriver.activeSide ^ 1][slotIdx], targetX, targetY, 20);
                ring++;
                // Outside game mode 5, the loop goes on while the placed point's bearing from the
                // spot still lies inside the angle between the target and the far post, so the
                // line grows until it covers that angle.
                placedAngle = MathUtil.atan2(targetX - spotX, targetY - spotY);
            } while (AiDriver.gameMode == 5
                    ? ring != AiDriver.getStatFour()
                    : MathUtil.angleDiff(baseAngle, sideAngle) > MathUtil.angleDiff(baseAngle, placedAngle));
        }
    }

    /**
     * Applies limits to targets (fields 25 and 26) according to the state, after a layout pass.
     * Each block tests the state on its own, so more than one block can run, in this order. Only
     * the last block changes a current position (field 1).
     */
    public static void clampRows() {
        // In state 1 at these phases, every unit of both sides, index 0 included, is pushed to at
        // least 3353 from the field centre. Its depth is then kept at or below 16007 for attack
        // direction 0, and at or above 16007 for direction 1.
        if (AiDriver.currentState == 1 && (AiDriver.phase == 1 || AiDriver.phase == 11 || AiDriver.phase == 2 || AiDriver.phase == 3 || AiDriver.phase == 4)) {
            int centreX = 12311;
            int centreY = 16007;
            repelFrom(centreX, centreY, 3353);
            for (int side = 0; side < 2; side++) {
                for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                    int[] unit = Pitch.units[side][unitIdx];
                    if (Pitch.getAttackDirection(side) == 0) {
                        unit[26] = MathUtil.min(unit[26], 16007);
                    } else {
                        unit[26] = MathUtil.max(unit[26], 16007);
                    }
                }
            }
        }

        if (AiDriver.currentState == 8) {
            for (int side = 0; side < 2; side++) {
                for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                    int[] unit = Pitch.units[side][unitIdx];
                    // Targets within 1024 of centre x, on either side, move to 11287, which is
                    // 1024 left of 12311.
                    if (12311 - unit[25] < 1024 && 12311 - unit[25] > -1024) {
                        unit[25] = 11287;
                    }
                    // Depth is bounded on the ball's half: at least 4889 when the ball is below
                    // 16007, otherwise at most 27126 (32015 - 4889).
                    if (Pitch.motionState[1] < 16007) {
                        unit[26] = MathUtil.max(unit[26], 4889);
                    } else {
                        unit[26] = MathUtil.min(unit[26], 27126);
                    }
                }
            }
        }

        // States 9 and 5 keep targets 2688 away from the ball, using the same push as the first
        // block.
        if (AiDriver.currentState == 9) {
            int centreX = Pitch.motionState[0];
            int centreY = Pitch.motionState[1];
            repelFrom(centreX, centreY, 2688);
        }

        if (AiDriver.currentState == 9) {
            int centreX = Pitch.motionState[0];
            int centreY = Pitch.motionState[1];
            repelFrom(centreX, centreY, 2688);
        }

        if (AiDriver.currentState == 5) {
            int centreX = Pitch.motionState[0];
            int centreY = Pitch.motionState[1];
            repelFrom(centreX, centreY, 2688);
        }

        // When both mode checks hold, this caps the current y (field 1) of side 1's outfield units
        // at 27382; targets are not touched.
        if (AiDriver.gameMode == 2 && Game.mode == 6) {
            for (int unitIdx = 1; unitIdx < 11; unitIdx++) {
                int[] unit = Pitch.units[1][unitIdx];
                unit[1] = MathUtil.min(unit[1], 27382);
            }
        }
    }

    /**
     * Moves any target closer than minimumDistance to the point onto the circle of that radius,
     * along the line from the point through the target; targets on or outside the circle are left
     * alone. Comparing squares avoids a square root. atan2(dx, dy) gives the bearing from the unit
     * to the point, and adding 128 (half a turn) reverses it. (sin >> 8) * d >> 8 has the same
     * 65536 scale as sin * d >> 16.
     */
    public static void repelFrom(int targetX, int targetY, int minimumDistance) {
        for (int side = 0; side < 2; side++) {
            for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                int[] unit = Pitch.units[side][unitIdx];
                int dx = targetX - unit[25];
                int dy = targetY - unit[26];
                if (dx * dx + dy * dy < minimumDistance * minimumDistance) {
                    int angle = MathUtil.atan2(dx, dy);
                    unit[25] = targetX + ((MathUtil.sin(angle + 128) >> 8) * minimumDistance >> 8);
                    unit[26] = targetY + ((MathUtil.cos(angle + 128) >> 8) * minimumDistance >> 8);
                }
            }
        }
    }

    /**
     * Runs a fresh layoutRows, then moves every target back: in the direction-0 frame, depth is
     * scaled by 240/256 and capped at 15751, which is 256 short of 16007, then mirrored back. A
     * depth of 20000 becomes 18750 and is capped to 15751; 10000 becomes 9375. clampRows runs
     * again afterwards so that its limits hold on the final targets.
     */
    public static void rescaleDepth() {
        layoutRows();
        for (int side = 0; side < 2; side++) {
            for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                int depth = Pitch.units[side][unitIdx][26];
                if (Pitch.getAttackDirection(side) == 1) {
                    depth = 32015 - depth;
                }
                depth = MathUtil.min(depth * 240 >> 8, 15751);
                if (Pitch.getAttackDirection(side) == 1) {
                    depth = 32015 - depth;
                }
                Pitch.units[side][unitIdx][26] = depth;
            }
        }
        clampRows();
    }

    /**
     * Scatters every unit of both sides, setting target and current position together. Side 0 x
     * falls in 6155..9231, side 1 x in 14362..17438, and y in 16007..19083; the & 0xFFFF keeps the
     * random value non-negative before % 3077.
     */
    public static void randomizePositions() {
        for (int side = 0; side < 2; side++) {
            for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                int[] unit = Pitch.units[side][unitIdx];
                unit[25] = unit[0] = 6155 + side * 8207 + (MathUtil.nextRandom() & 0xFFFF) % 3077;
                unit[26] = unit[1] = 16007 + (MathUtil.nextRandom() & 0xFFFF) % 3077;
                unit[27] = 0;
            }
        }
    }

    /**
     * Restart layout. rescaleDepth sets the targets, then any unit farther than 868 from its
     * target (868 squared is 753424) is snapped onto it, with fields 15 and 16 set to match.
     * Nearer units are left where they are.
     */
    public static void resetPositions() {
        rescaleDepth();
        for (int side = 0; side < 2; side++) {
            for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                int[] unit = Pitch.units[side][unitIdx];
                int dx = unit[0] - unit[25];
                int dy = unit[1] - unit[26];
                if (dx * dx + dy * dy > 753424) {
                    unit[0] = unit[25];
                    unit[1] = unit[26];

                    unit[15] = unit[25];
                    unit[16] = unit[26];
                }
                // The shift binds after the subtraction, so field 30 is (4 - row) * 8: row 1 gives
                // 24, row 3 gives 8, and a unit whose field 50 is 0 gives 32.
                unit[30] = 4 - unit[50] << 3;
            }
        }
        // as at every other restart, nobody runs at the ball through a kick-off's set-up
        Pitch.endRunsAtBall();
        // resetKeepers runs last, so the position it gives index 0 of each side replaces the one
        // set above.
        resetKeepers();
    }

    /**
     * Moves current positions (fields 0 and 1) to where each unit should stand according to its
     * code in field 28. After AiDriver.updateBounds, it keeps outfield units 512 short of the
     * opposing side's entry in AiDriver.bounds.
     */
    public static void syncPositions() {
        // Values outside 0..2 are reset to 2; values inside the range are kept.
        if (AiDriver.cursorX > 2 || AiDriver.cursorX < 0) {
            AiDriver.cursorX = 2;
        }
        for (int side = 0; side < 2; side++) {
            for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                int[] unit = Pitch.units[side][unitIdx];
                if (unit[28] == 0 || unit[28] == 71 || unit[28] == 26) {
                    unit[0] = unit[25];
                    unit[1] = unit[26];
                } else if (unit[28] == 81) {
                    if (side == 1) {
                        unit[0] = unit[25];
                        unit[1] = unit[26];
                        Pitch.orderUnit(unit, 0, 0, 0);
                    } else if (unit[0] < 12311) {
                        unit[0] = -1024;
                    } else {
                        unit[0] = 24622;
                    }
                } else {
                    // Units in any other code go to the position held in fields 15 and 16.
                    unit[0] = unit[15];
                    unit[1] = unit[16];
                }
            }
        }
        AiDriver.updateBounds();
        for (int side = 0; side < 2; side++) {
            for (int unitIdx = 1; unitIdx < 11; unitIdx++) {
                int[] unit = Pitch.units[side][unitIdx];
                // Codes 12 and 11 are exempt. Direction 0 units stay at least 512 below the
                // opposing bound, and direction 1 units at least 512 above it.
                if (unit[28] != 12 && unit[28] != 11) {
                    if (Pitch.getAttackDirection(side) == 0) {
                        unit[1] = MathUtil.min(unit[1], AiDriver.bounds[side ^ 1] - 512);
                    } else {
                        unit[1] = MathUtil.max(unit[1], AiDriver.bounds[side ^ 1] + 512);
                    }
                }
            }
        }
    }

    /**
     * Sets the target of the given unit from the ball. Normally the target lies on the line from
     * an anchor near the side's end toward the ball, stepped out by 30/256 of the ball's depth
     * distance from the anchor. State 6, and state 8 in the first branch, instead place it at the
     * centre of the end line. The second branch depends on AiDriver.roundCount.
     */
    public static void positionKeeper(int side, int[] unit) {
        // Maps ball x to 29/256 of its value, offset so it is centred on a goal of goalWidth
        // around 12311.
        int edgeX = (Pitch.motionState[0] * 29 >> 8) + (12311 - AiDriver.goalWidth / 2);
        // 51 and 31964 are each 51 in from an end; attack direction picks the end, as it does in
        // resetKeepers.
        int edgeY = Pitch.getAttackDirection(side) == 0 ? 51 : 31964;
        // edgeX runs from 12311 - goalWidth/2 when ball x is 0 up to that value plus 2789 when
        // ball x is 24622.
        int anchorX = MathUtil.min(MathUtil.max(edgeX, 0), 24622);
        int anchorY = MathUtil.min(MathUtil.max(edgeY, 0), 32015);
        if (AiDriver.currentState == 6) {
            unit[25] = 12311;
            unit[26] = anchorY;
            return;
        }
        int angle;
        int offset;
        // Because && binds before ||, the first branch runs unless both groups fail: the second
        // branch needs gameMode 3 or level 4, together with state 8 or currentArg1 8.
        if (AiDriver.gameMode != 3 && AiDriver.level != 4 || AiDriver.currentState != 8 && AiDriver.currentArg1 != 8) {
            if (AiDriver.currentState == 8) {
                unit[25] = 12311;
                unit[26] = anchorY;
                return;
            }
            int dx = Pitch.motionState[0] - anchorX;
            int dy = Pitch.motionState[1] - anchorY;
            angle = MathUtil.atan2(dx, dy);
            // offset is 30/256 of the absolute depth gap: a ball 10000 from the anchor in y puts
            // the target 1171 along the line toward it.
            offset = MathUtil.abs(dy * 30 >> 8);
        } else {
            // In the other branch, the active side keeps its target in round 0. Otherwise the unit
            // goes to x 12311, at depth 31964 when the low bit of roundCount equals side ^ 1, and
            // at 16007 when it does not.
            if (side == AiDriver.activeSide && AiDriver.roundCount == 0) {
                return;
            }
            anchorY = 16007;
            if ((AiDriver.roundCount & 1) == (side ^ 1)) {
                anchorY = 31964;
            }
            anchorX = 12311;
            angle = 0;
            offset = 0;
        }
        unit[25] = anchorX + (MathUtil.sin(angle) * offset >> 16);
        unit[26] = anchorY + (MathUtil.cos(angle) * offset >> 16);
        // This final clamp to 256..31759 applies only on this path; the early returns above leave
        // the depth at anchorY.
        unit[26] = MathUtil.min(unit[26], 31759);
        unit[26] = MathUtil.max(unit[26], 256);
    }

    /**
     * First, in state 2, when the ball's projected path crosses the end line on the unit's half
     * between x 6641 and 17981, it orders the unit with code 102 or 103. Then, if the state is not
     * 2 or movement is blocked, it may order code 27 while the other side holds the ball.
     * Otherwise it may send the unit at the ball with code 79.
     */
    public static void updateUnit(int side, int[] unit) {
        // A unit or ball exactly on 16007 counts as being on neither half.
        boolean sameHalf = unit[1] < 16007 && Pitch.motionState[1] < 16007 || unit[1] > 16007 && Pitch.motionState[1] > 16007;
        if (AiDriver.currentState == 2 && AiDriver.level != 4 && AiDriver.gameMode != 3 && sameHalf && AiDriver.canMove()) {
            // intersect the projected path with the line between the goal posts
            MathUtil.segments[0][0] = Pitch.motionState[0];
            MathUtil.segments[0][1] = Pitch.motionState[1];
            // MathUtil.segments is shared. Rows 0 and 1 hold the ball's path, its end reached by
            // adding velocity times AiDriver.extraZ, and rows 2 and 3 hold the end-line segment.
            // lineIntersect(0) reads them and leaves the crossing in intersectionPoint, so all
            // four rows must be filled right before the call.
            MathUtil.segments[1][0] = Pitch.motionState[0] + Pitch.motionState[3] * AiDriver.extraZ;
            MathUtil.segments[1][1] = Pitch.motionState[1] + Pitch.motionState[4] * AiDriver.extraZ;
            int lineY = unit[1] < 16007 ? 0 : 32015;
            MathUtil.segments[2][0] = 6641;
            MathUtil.segments[2][1] = lineY;
            MathUtil.segments[3][0] = 17981;
            MathUtil.segments[3][1] = lineY;
            if (MathUtil.lineIntersect(0)) {
                int hitX = MathUtil.intersectionPoint[0];
                int hitY = MathUtil.intersectionPoint[1];
                // The hit counts as on target within half the goal width plus 256 of centre.
                if (MathUtil.abs(12311 - hitX) < AiDriver.goalWidth / 2 + 256) {
                    Pitch.orderUnit(unit, hitX, hitY, 102);
                } else if (side == Pitch.getCurrentTeam()) {
                    // The returned unit is not used; only the AiDriver.distance left by this call
                    // is compared below.
                    AiDriver.findNearest(MathUtil.intersectionPoint, side ^ 1, 0);
                    int dx = hitX - unit[0];
                    int dy = hitY - unit[1];
                    // Only sent when the nearest opponent found (AiDriver.distance) is farther than
                    // this unit's squared distance to the hit point.
                    if (AiDriver.distance < dx * dx + dy * dy) {
                        Pitch.orderUnit(unit, hitX, hitY, 103);
                    }
                }
            }
        }
        boolean inInnerBox = AiDriver.isInInnerBox(Pitch.motionState, Pitch.getAttackDirection(side));
        if (AiDriver.currentState != 2 || !AiDriver.canMove()) {
            if (Pitch.currentUnit != null && Pitch.currentUnit[12] != side) {
                int centerOffset = MathUtil.abs(Pitch.motionState[0] - 12311);
                boolean unguarded = true;
                if (centerOffset < 5670) {
                    // The loop stops before slotTable[formation][1], the back row's cell count, so
                    // it checks units 1 up to that count minus 1; in formation 0, with a back row
                    // of 4, that is units 1 to 3.
                    for (int unitIdx = 1; unitIdx < slotTable[Pitch.sideSettings[side][4]][1]; unitIdx++) {
                        int sideDistance = MathUtil.abs(Pitch.units[side][unitIdx][0] - 12311);
                        int depthGap = Pitch.motionState[1] - Pitch.units[side][unitIdx][1];
                        if (Pitch.getAttackDirection(side) == 1) {
                            depthGap = -depthGap;
                        }
                        // depthGap is positive when the unit stands nearer its low-y end than the
                        // ball does (for direction 0; mirrored for direction 1). One such unit
                        // within 5670 of centre x marks the ball as covered.
                        if (depthGap > 0 && sideDistance < 5670) {
                            unguarded = false;
                        }
                    }
                } else {
                    unguarded = false;
                }
                // Code 27 is ordered only when the ball is in the inner box for the side's
                // direction, Pitch.currentUnit is in code 9, and the unit is not already in 27. A
                // field 36 value under 8 satisfies the first part even when the ball is covered.
                if ((unguarded || unit[36] < 8) && inInnerBox && Pitch.currentUnit[28] == 9 && unit[28] != 27) {
                    Pitch.orderUnit(unit, 0, 0, 27);
                }
            }
        } else {
            // Only units in codes 0, 26, 103 and 102 may switch to the chase order 79, aimed at
            // the ball's current position.
            if (shouldChaseBall(unit) && (unit[28] == 0 || unit[28] == 26 || unit[28] == 103 || unit[28] == 102)) {
                Pitch.orderUnit(unit, Pitch.motionState[0], Pitch.motionState[1], 79);
                return;
            }
        }
    }

    /**
     * Writes formation formationId's type codes into field 55 of all 11 units of side, and records
     * the id in sideSettings[side][4], which layoutRows and updateUnit read. initTables writes
     * only constants, so it runs again on each call; allocate must have run first.
     */
    public static void loadLayout(int side, int formationId) {
        initTables();
        for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
            Pitch.units[side][unitIdx][55] = typeCodes[formationId][unitIdx];
        }
        Pitch.sideSettings[side][4] = (short) formationId;
    }

    /**
     * Fills the fixed depth bands in the direction-0 frame, low in column 0 and high in column 1.
     * Codes 1..5 start at 2048, 6..10 at 5120 and 11..13 at 7680; code 14 covers 3840..17920, and
     * 15..17 cover 15360..30720. ranges[0] and column 2 are not written.
     */
    public static void initTables() {
        ranges[1][0] = 2048;
        ranges[1][1] = 16896;
        ranges[2][0] = 2048;
        ranges[2][1] = 15360;
        ranges[3][0] = 2048;
        ranges[3][1] = 15360;
        ranges[4][0] = 2048;
        ranges[4][1] = 15360;
        ranges[5][0] = 2048;
        ranges[5][1] = 16896;
        ranges[6][0] = 5120;
        ranges[6][1] = 28160;
        ranges[7][0] = 5120;
        ranges[7][1] = 23040;
        ranges[8][0] = 5120;
        ranges[8][1] = 23040;
        ranges[9][0] = 5120;
        ranges[9][1] = 23040;
        ranges[10][0] = 5120;
        ranges[10][1] = 28160;
        ranges[11][0] = 7680;
        ranges[11][1] = 28160;
        ranges[12][0] = 7680;
        ranges[12][1] = 28160;
        ranges[13][0] = 7680;
        ranges[13][1] = 28160;
        ranges[14][0] = 3840;
        ranges[14][1] = 17920;
        ranges[15][0] = 15360;
        ranges[15][1] = 30720;
        ranges[16][0] = 15360;
        ranges[16][1] = 30720;
        ranges[17][0] = 15360;
        ranges[17][1] = 30720;
        flags[0] = 0;
        flags[1] = 0;
        flags[2] = 1;
        flags[3] = 0;
        flags[4] = 0;
        flags[5] = 0;
        flags[6] = 0;
        flags[7] = 0;
        flags[8] = 0;
        flags[9] = 0;
        flags[10] = 0;
        flags[14] = 0;
        flags[11] = 0;
        flags[12] = 0;
        flags[13] = 0;
        flags[15] = 0;
        flags[16] = 0;
        flags[17] = 0;
    }

    /**
     * Places both sides for a restart. It builds the line unless in state 6. It then places the
     * non-active side's remaining back units (codes 1..5) and up to backCounts midfield units
     * (codes 6..14) in rows across the width. For the active side it sends the top three by field
     * 40 upfield, one unit beside the restart taker and up to two more wide. Each unit ordered
     * gets code 1 and a field 29 value that differs per group: 22, 143, 116, 144 or 145.
     */
    public static void assignUnits() {
        if (AiDriver.currentState != 6) {
            buildWall();
        }
        int[] backCounts = {2, 2, 2, 2, 2, 2, 2, 2};
        short opponentStyle = Pitch.sideSettings[AiDriver.activeSide ^ 1][5];
        int[][] group = new int[11][];
        int count = collectUnits(AiDriver.activeSide ^ 1, group);
        for (int idx = 0; idx < count; idx++) {
            // Units in code 20 or 21 are removed by shifting the rest down. 20 is the code
            // buildWall gives its line, so those units are not placed again, and idx-- rechecks
            // the slot the next unit moved into.
            if (group[idx][28] == 20 || group[idx][28] == 21) {
                for (int shift = idx; shift < count; shift++) {
                    group[shift] = group[shift + 1];
                }
                count--;
                idx--;
            }
        }
        // The row spans 6641 to 17981 (6641 + 11340), is split into count + 1 gaps, and is drawn
        // toward 12311 by 192/256. With 4 units the spacing is 2268 and the first unit lands at
        // 8909, which becomes 12311 - 2552 = 9759; the >> rounds the negative product down.
        int spacing = 11340 / (count + 1);
        for (int idx = 0; idx < count; idx++) {
            int x = spacing + 6641 + idx * spacing;
            x -= 12311;
            x = x * 192 >> 8;
            x += 12311;
            // For attack direction 0 this row stands 1280 in from the low end; otherwise it stands
            // 1280 from the high end (30735 = 32015 - 1280).
            int y = Pitch.getAttackDirection(AiDriver.activeSide ^ 1) == 0 ? 1280 : 30735;
            Pitch.orderUnit(group[idx], x, y, 1);
            group[idx][29] = 22;
        }
        int midCount = 0;
        for (int idx = 0; idx < 11; idx++) {
            int[] unit = Pitch.units[AiDriver.activeSide ^ 1][idx];
            if (unit[55] == 10 || unit[55] == 9 || unit[55] == 8 || unit[55] == 7 || unit[55] == 6
                    || unit[55] == 13 || unit[55] == 12 || unit[55] == 11 || unit[55] == 14) {
                group[midCount] = unit;
                midCount++;
            }
        }
        for (int idx = 0; idx < midCount; idx++) {
            if (group[idx][28] == 20 || group[idx][28] == 21) {
                for (int shift = idx; shift < midCount; shift++) {
                    group[shift] = group[shift + 1];
                }
                midCount--;
                idx--;
            }
        }
        // Style indexes arrays of length 8, so sideSettings[..][5] must be 0..7.
        int used = MathUtil.min(backCounts[opponentStyle], midCount);
        spacing = 11340 / (used + 1);
        for (int idx = 0; idx < used; idx++) {
            int x = spacing + 6641 + idx * spacing;
            x -= 12311;
            x = x * 192 >> 8;
            x += 12311;
            // The midfield row stands 3840 from the same end (28175 = 32015 - 3840).
            int y = Pitch.getAttackDirection(AiDriver.activeSide ^ 1) == 0 ? 3840 : 28175;
            Pitch.orderUnit(group[idx], x, y, 1);
            group[idx][29] = 143;
        }
        for (int idx = 0; idx < 11; idx++) {
            if (group[idx] != null) {
                group[idx] = null;
            }
        }
        int ownCount = 0;
        int[][] own = new int[11][];
        // frontCounts, wingCounts and backCounts are indexed by sideSettings[..][5] and hold the
        // same value for every style, so the counts are 3 front, 2 wide and 2 back whatever the
        // style.
        int[] frontCounts = {3, 3, 3, 3, 3, 3, 3, 3};
        int[] wingCounts = {2, 2, 2, 2, 2, 2, 2, 2};
        short ownStyle = Pitch.sideSettings[AiDriver.activeSide][5];
        // Index 0 and the restart taker are left out, so ownCount is 10, or 9 when the taker is an
        // outfield unit of this side.
        for (int idx = 1; idx < 11; idx++) {
            if (Pitch.units[AiDriver.activeSide][idx] != AiDriver.restartTaker) {
                own[ownCount] = Pitch.units[AiDriver.activeSide][idx];
                ownCount++;
            }
        }
        // order by field 40, highest first
        int start = 0;
        int end = ownCount;
        boolean swapped;
        // Each pass walks start..end-1 and swaps a pair when the left unit has the smaller field
        // 40, then narrows both ends by one. The loop stops after the first pass that makes no
        // swap.
        do {
            swapped = false;
            for (int idx = start; idx < end - 1; idx++) {
                if (own[idx][40] < own[idx + 1][40]) {
                    int[] held = own[idx];
                    own[idx] = own[idx + 1];
                    own[idx + 1] = held;
                    swapped = true;
                }
            }
            start++;
            end--;
        } while (swapped);
        // The front row uses the 6641..17981 span drawn in to 140/256. It stands 2048 from the
        // high end for attack direction 0 (29967 = 32015 - 2048) and 2048 from the low end for
        // direction 1.
        spacing = 11340 / (frontCounts[ownStyle] + 1);
        int placed = 0;
        for (int idx = 0; idx < frontCounts[ownStyle] && placed < ownCount; idx++, placed++) {
            int x = spacing + 6641 + idx * spacing;
            x -= 12311;
            x = x * 140 >> 8;
            x += 12311;
            int y = Pitch.getAttackDirection(AiDriver.activeSide) == 1 ? 2048 : 29967;
            Pitch.orderUnit(own[placed], x, y, 1);
            own[placed][29] = 116;
        }
        int idx = 0;
        // Places at most one unit toward the field centre at 3404 from restartTaker.
        while (idx < 1 && idx < ownCount) {
            int angle = MathUtil.atan2(12311 - AiDriver.restartTaker[0], 16007 - AiDriver.restartTaker[1]);
            int x = AiDriver.restartTaker[0] + (MathUtil.sin(angle) * 3404 >> 16);
            int y = AiDriver.restartTaker[1] + (MathUtil.cos(angle) * 3404 >> 16);
            Pitch.orderUnit(own[placed], x, y, 1);
            own[placed][29] = 144;
            idx++;
            placed++;
        }
        // The wide spacing divides by the number of units actually left, at most wingCounts. These
        // units are drawn in to 217/256 and stand at the same end as the front row, 3840 plus
        // nextRandom() % 512 in from it.
        spacing = 11340 / (MathUtil.min(wingCounts[ownStyle], ownCount - placed) + 1);
        for (int wingIdx = 0; wingIdx < wingCounts[ownStyle] && placed < ownCount; wingIdx++, placed++) {
            int x = spacing + 6641 + wingIdx * spacing;
            x -= 12311;
            x = x * 217 >> 8;
            x += 12311;
            int depth = 3840 + MathUtil.nextRandom() % 512;
            int y = Pitch.getAttackDirection(AiDriver.activeSide) == 1 ? depth : 32015 - depth;
            Pitch.orderUnit(own[placed], x, y, 1);
            own[placed][29] = 145;
        }
        for (int clearIdx = 0; clearIdx < 11; clearIdx++) {
            if (own[clearIdx] != null) {
                own[clearIdx] = null;
            }
        }
    }

    /**
     * Copies references to team's units whose type code is 1..5, the codes isDefenderType accepts,
     * into found from index 0 in unit order, and returns how many. Entries past that count are
     * left as they were.
     */
    private static int collectUnits(int team, int[][] found) {
        int count = 0;
        for (int i = 0; i < 11; i++) {
            int[] unit = Pitch.units[team][i];
            if (unit[55] == 5
                    || unit[55] == 4
                    || unit[55] == 3
                    || unit[55] == 2
                    || unit[55] == 1) {
                found[count] = unit;
                count++;
            }
        }
        return count;
    }

    /**
     * Puts index 0 of each side at centre x, 128 in from its end by attack direction (31887 =
     * 32015 - 128), with the target equal to the position and code 26.
     */
    public static void resetKeepers() {
        for (int side = 0; side < 2; side++) {
            int[] unit = Pitch.units[side][0];
            unit[0] = 12311;
            unit[1] = Pitch.getAttackDirection(side) == 0 ? 128 : 31887;
            unit[25] = unit[0];
            unit[26] = unit[1];
            unit[28] = 26;
        }
    }

    /**
     * Returns true only in state 2 with movement allowed, when all of these hold: the ball is in
     * the end third for the opposing side's attack direction, its height is below 384, bit 0x40 of
     * motionState[6] is clear, and both the nearest opponent and the nearest teammate are farther
     * from it, after scaling, than this unit's reach.
     */
    public static boolean shouldChaseBall(int[] unit) {
        int team = unit[12];
        if (AiDriver.currentState == 2 && AiDriver.canMove()) {
            // Each findNearest call overwrites AiDriver.distance, so the value is copied before
            // the next call.
            int[] opponent = AiDriver.findNearest(Pitch.motionState, team ^ 1, 0);
            int opponentDistance = AiDriver.distance;
            int[] teammate = AiDriver.findNearest(Pitch.motionState, team, 0);
            int teammateDistance = AiDriver.distance;
            // reach is field 36 squared, times 256/360: a field 36 of 30 gives 900*256/360 = 640.
            int reach = (unit[36] * unit[36] << 8) / 360;
            if (opponent != null) {
                // Each distance is divided by the found unit's field 23, raised to at least 180,
                // so a larger field 23 makes that unit count as nearer. When findNearest returns
                // null, the raw distance is kept.
                opponentDistance /= MathUtil.max(opponent[23], 180);
            }
            if (teammate != null) {
                teammateDistance /= MathUtil.max(teammate[23], 180);
            }
            if (AiDriver.isInEndThird(Pitch.motionState, Pitch.getAttackDirection(team ^ 1))
                    && Pitch.motionState[2] < 384
                    && (Pitch.motionState[6] & 0x40) == 0
                    && opponentDistance > reach
                    && teammateDistance > reach) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the type code for unitIndex in formation formationId straight from typeCodes, not from
     * a unit's field 55. Codes 1..5 count, the same range that bucket maps to 1.
     */
    public static boolean isDefenderType(int formationId, int unitIndex) {
        switch (typeCodes[formationId][unitIndex]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;
        }
        return false;
    }

    /**
     * Codes 6..14 count, the range that bucket maps to 2.
     */
    public static boolean isMidfielderType(int formationId, int unitIndex) {
        switch (typeCodes[formationId][unitIndex]) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return true;
        }
        return false;
    }

    /**
     * Codes 15..17 count; bucket maps these and any higher code to 3.
     */
    public static boolean isForwardType(int formationId, int unitIndex) {
        switch (typeCodes[formationId][unitIndex]) {
            case 15:
            case 16:
            case 17:
                return true;
        }
        return false;
    }

    /**
     * Decides whether the non-active side's unit 0 can reach the ball's path to Pitch.targetPos
     * before the ball does. The unit must be more than 512 along the path and at least 512 short
     * of its end, within 5120 of the line sideways, and its reach time plus 4 must be under the
     * ball's time to that point. AiDriver.advanceSteps then predicts the ball for that time, and
     * the order with code 177 goes out only near an end and with a predicted height of at most
     * 640.
     */
    public static void interceptShot() {
        int ballX = Pitch.motionState[0];
        int ballY = Pitch.motionState[1];
        int targetX = Pitch.targetPos[0];
        int targetY = Pitch.targetPos[1];
        int pathLength = MathUtil.sqrt((targetX - ballX) * (targetX - ballX) + (targetY - ballY) * (targetY - ballY));
        int pathAngle = MathUtil.atan2(targetX - ballX, targetY - ballY);
        int[] unit = Pitch.units[AiDriver.activeSide ^ 1][0];
        projectRelative(unit, pathAngle, ballX, ballY);
        if (forwardDistance > 512 && forwardDistance <= pathLength - 512) {
            // Worked example: with a path of 12800, a speed of 200 and the unit 6400 along it,
            // progress is 128 and travelTime is (12800*256/200)*128 >> 16 = 16384*128 >> 16 = 32.
            int progress = (forwardDistance << 8) / pathLength;
            // Time is path steps scaled by the fraction of the path covered, in 1/256 units.
            // Pitch.getSpeed must not be zero.
            int travelTime = (pathLength << 8) / Pitch.getSpeed() * progress >> 16;
            // The shifts cancel, so reachTime is |sideOffset| >> 8: a unit 2560 to the side needs
            // 10, and 10 + 4 < 32 passes.
            int reachTime = (MathUtil.abs(sideOffset) << 8) / 256 >> 8;
            if (sideOffset > -5120 && sideOffset < 5120 && reachTime + 4 < travelTime) {
                int interceptX = ballX + (MathUtil.sin(pathAngle) * forwardDistance >> 16);
                int interceptY = ballY + (MathUtil.cos(pathAngle) * forwardDistance >> 16);
                AiDriver.advanceSteps(travelTime);
                // The point must lie within 8505 of centre x, and its y must be above 28541 or
                // below 3474, which puts it within 3474 of one end (32015 - 28541 = 3474).
                if (MathUtil.abs(interceptX - 12311) < 8505 && (interceptY > 28541 || interceptY < 3474) && AiDriver.predictedBall[2] <= 640) {
                    // the shot's path runs on past the goal line (Pitch.kick): he goes no further than
                    // the line, where the ball is still his to take
                    Pitch.orderUnit(unit, interceptX, MathUtil.clamp(interceptY, 0, 32015), 177);
                }
            }
        }
    }

    /**
     * For a kick toward Pitch.targetPos, scans the non-active side's outfield units for ones that
     * can reach the path before the ball. It keeps the unit with the smallest sideways offset less
     * than 5120 along the path as the near blocker, and the one with the smallest offset farther
     * along as the far blocker. The near blocker goes onto the path with code 33. A kick whose
     * target height is above 384 sends the far blocker, or the unit nearest the target, 217 past
     * the target along Pitch.getHeading() with code 184, then returns. Otherwise the far blocker
     * goes onto the path with code 33.
     */
    public static void interceptKick() {
        int ballX = Pitch.motionState[0];
        int ballY = Pitch.motionState[1];
        int targetX = Pitch.targetPos[0];
        int targetY = Pitch.targetPos[1];
        int targetHeight = Pitch.targetPos[2];
        int pathLength = MathUtil.sqrt((targetX - ballX) * (targetX - ballX) + (targetY - ballY) * (targetY - ballY));
        int pathAngle = MathUtil.atan2(targetX - ballX, targetY - ballY);
        int[] nearBlocker = null;
        // Starting at MAX_VALUE means the first candidate always wins: abs(MAX_VALUE) is
        // MAX_VALUE, larger than any offset that passed the ±3840 test.
        int nearOffset = Integer.MAX_VALUE;
        int nearDistance = Integer.MAX_VALUE;
        int[] farBlocker = null;
        int farOffset = Integer.MAX_VALUE;
        int farDistance = Integer.MAX_VALUE;
        for (int unitIdx = 1; unitIdx < 11; unitIdx++) {
            int[] unit = Pitch.units[AiDriver.activeSide ^ 1][unitIdx];
            projectRelative(unit, pathAngle, ballX, ballY);
            // The margins here are 1792 at each end of the path, against 512 for unit 0 in
            // interceptShot.
            if (forwardDistance > 1792 && forwardDistance <= pathLength - 1792) {
                int progress = (forwardDistance << 8) / pathLength;
                int travelTime = (pathLength << 8) / Pitch.getSpeed() * progress >> 16;
                int reachSpeed = 180;
                if (Pitch.getHumanFlag(AiDriver.activeSide) == 2) {
                    // Reach speed is scaled by aiDelay/256 when the active side's flag 2 equals 2.
                    reachSpeed = 180 * AiDriver.aiDelay >> 8;
                }
                // reachTime is |sideOffset| / reachSpeed in whole steps: 1800 to the side at 180
                // gives 1800*256/180 = 2560, and >> 8 gives 10. reachSpeed must not be 0, which in
                // the flag case needs aiDelay of at least 2.
                int reachTime = (MathUtil.abs(sideOffset) << 8) / reachSpeed >> 8;
                if (sideOffset > -3840 && sideOffset < 3840 && reachTime + 4 < travelTime) {
                    // advanceSteps runs for each candidate, so AiDriver.predictedBall holds the
                    // result for this candidate's travel time when it is read just below.
                    AiDriver.advanceSteps(travelTime);
                    if (AiDriver.predictedBall[2] < 486 + AiDriver.extraAs) {
                        if (forwardDistance < 5120) {
                            if (MathUtil.abs(sideOffset) < MathUtil.abs(nearOffset)) {
                                nearBlocker = unit;
                                nearOffset = sideOffset;
                                nearDistance = forwardDistance;
                            }
                        } else if (MathUtil.abs(sideOffset) < MathUtil.abs(farOffset)) {
                            farBlocker = unit;
                            farOffset = sideOffset;
                            farDistance = forwardDistance;
                        }
                    }
                }
            }
        }
        if (nearBlocker != null) {
            // The near blocker stops on the path at its own distance along it, capped at 3328 from
            // the ball.
            int stopDistance = MathUtil.min(nearDistance, 3328);
            Pitch.orderUnit(nearBlocker, ballX + (MathUtil.sin(pathAngle) * stopDistance >> 16), ballY + (MathUtil.cos(pathAngle) * stopDistance >> 16), 33);
        }
        if (targetHeight > 384) {
            int heading = Pitch.getHeading();
            int[] receiver;
            if (farBlocker != null) {
                receiver = farBlocker;
            } else {
                receiver = AiDriver.findNearest(Pitch.targetPos, AiDriver.activeSide ^ 1, 0);
            }
            Pitch.orderUnit(receiver, Pitch.targetPos[0] + (MathUtil.sin(heading) * 217 >> 16), Pitch.targetPos[1] + (MathUtil.cos(heading) * 217 >> 16), 184);
            return;
        }
        if (farBlocker != null) {
            // The far blocker goes at least 6912 along the path, or farther if it already stands
            // beyond that.
            int stopDistance = MathUtil.max(farDistance, 6912);
            Pitch.orderUnit(farBlocker, ballX + (MathUtil.sin(pathAngle) * stopDistance >> 16), ballY + (MathUtil.cos(pathAngle) * stopDistance >> 16), 33);
        }
    }

    // stores the unit's position relative to the origin along the given angle in sideOffset/forwardDistance
    private static void projectRelative(int[] unit, int angle, int originX, int originY) {
        int unitX = unit[0];
        int unitY = unit[1];
        // At angle 0, sin is 0 and cos is 65536, so forwardDistance is dy and sideOffset is dx.
        int dx = unitX - originX;
        int dy = unitY - originY;
        // Dot products against the unit direction (sin, cos) scaled by 65536: forwardDistance is
        // the distance along the angle and sideOffset the signed perpendicular distance. A unit
        // straight ahead gives sideOffset 0.
        sideOffset = (dx * MathUtil.cos(angle) >> 16) - (dy * MathUtil.sin(angle) >> 16);
        forwardDistance = (dy * MathUtil.cos(angle) >> 16) + (dx * MathUtil.sin(angle) >> 16);
    }

    /**
     * Groups type codes into 0, 1..5, 6..14, and 15 and above, returning 0 to 3. The ranges match
     * isDefenderType (1), isMidfielderType (2) and isForwardType (3). A negative input returns 1.
     */
    public static int bucket(int n) {
        if (n == 0) {
            return 0;
        }
        if (n < 6) {
            return 1;
        }
        if (n < 15) {
            return 2;
        }
        return 3;
    }
}
