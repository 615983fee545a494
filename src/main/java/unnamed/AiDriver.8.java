package unnamed;

final class AiDriver
{
    private static byte currentDigit;
    public static PackedString renderer;
    private static int scrollMax = 50;
    private static int scrollStep = 30;
    private static int scrollLimit = 500;
    private static int scrollMin = 50;
    private static int scrollRange = 1000;
    private static int scrollOffset = 500;
    public static int trackWidth;
    public static final byte[] angleSteps = new byte[] {0, 45, 90, 105, 120, 0, 0};
    public static final byte[] baseOffsets = new byte[] {45, 45, 15, 15, -1, 0, -1};
    public static int phase;
    public static int cooldown;
    public static int actionState;
    public static int baseRow;
    public static int targetX;
    public static int targetY;
    public static int newSide;
    public static int posX;
    public static int posY;
    public static int activeSide;
    public static int activeSide2;
    private static int[] workCells;
    private static int[] boardCache;
    public static int activeIndex;
    public static int activeRowIndex;
    public static int menuState;
    public static int[] cellsB;
    public static int[] extraCells;
    public static int currentState;
    public static boolean isHardMode = false;
    public static int levelIndex;
    public static int level;
    public static int gameMode;
    public static int elapsedMs;
    private static int[] counters;
    private static int extraCs;
    public static boolean isBonusRound;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean finishPending;
    private static int[] bufferB;
    public static int extraCv;
    private static int extraCw;
    private static int extraCx;
    public static int[] boardA;
    public static int[] boardB;
    public static int[] boardC;
    // packed log entries: bit 0 side, bits 1-2 kind, bits 3-9 value, bits 10+ unit index
    private static int[] logEntries = new int[20];
    private static int logCount;
    public static int extraD;
    public static int extraE;
    public static int extraF;
    public static int extraG;
    public static int extraH;
    public static int extraI;
    public static int extraJ;
    public static int extraK;
    public static int extraL;
    public static int extraM;
    public static int extraN;
    public static int extraO;
    public static int extraP;
    public static int extraQ;
    public static int extraR;
    public static int extraS;
    public static int extraT;
    public static int extraU;
    public static int extraV;
    public static int extraW;
    public static int extraX;
    public static int extraY;
    public static int extraZ;
    public static int extraAa;
    public static int extraAb;
    public static int extraAc;
    public static int extraAd;
    public static int extraAe;
    public static int extraAf;
    public static int extraAg;
    public static int extraAh;
    public static int extraAi;
    public static int extraAj;
    public static int extraAk;
    public static int extraAl;
    public static int extraAm;
    public static int extraAn;
    private static int extraAp;
    private static int extraAq;
    public static int drag;
    public static int extraAs;
    public static int extraAt;
    private static int dragFactor;
    private static int extraAv;
    private static int extraAw;
    private static int extraAx;
    private static int extraAy;
    private static int extraAz;
    public static int extraBa;
    public static int extraBb;
    private static int extraBc;
    public static int extraBd;
    public static int extraBe;
    public static int extraBf;
    public static int extraBg;
    public static int extraBh;
    public static int extraBi;
    public static int extraBj;
    public static int extraBk;
    public static int extraBl;
    public static int extraBm;
    public static int extraBn;
    public static int extraBo;
    public static int extraBp;
    public static int extraBq;
    public static int extraBr;
    private static int extraBs;
    private static int extraBt;
    private static int extraBu;
    private static int brakeLimit;
    private static int baseDelay = 0;
    private static long lastTick = 0L;
    private static int extraCm;
    private static int extraCn;
    public static boolean fatalityArmed = false;
    public static int budget;
    public static boolean isTimedOut = false;
    protected static Actor[] panels;
    public static final int EVENT_COMBO_RELEASE = 0;
    public static final int EVENT_COMBO_HOLD = 1;
    public static final int EVENT_COMBO_END = 2;
    public static final int EVENT_PARTNER_FOLLOW = 3;
    public static final int EVENT_ENEMY_HIT = 4;
    public static final int EVENT_THROW_TARGET = 5;
    public static final int EVENT_SOLO_MOVE = 6;
    public static final int EVENT_PARTNER_SOLO = 8;
    public static final int EVENT_BREAK_STREAK = 9;
    public static final int EVENT_KEEP_STREAK = 10;
    public static final int EVENT_WALL_MOVE = 11;
    public static final int EVENT_PLAYER_MOVE = 12;
    public static final int EVENT_STREAK_END = 13;
    public static final int EVENT_STREAK_END2 = 14;
    public static final int EVENT_STREAK_END3 = 15;
    // points awarded per event id
    private static int[] eventPoints = {200, 25, 25, 25, 50, 50, 25, 25, -100, -100, -300, -200, -50, -50, -50, -50, 50, 50, -100};
    protected static int defaultPick;
    /**
     * Clamps the position into [256, 24366] x [256, 31759] before arming the countdown for the new
     * action.
     */
    public static void setMode(int action)
    {
        posX = MathUtil.min(posX, 24366);
        posY = MathUtil.min(posY, 31759);
        posX = MathUtil.max(posX, 256);
        posY = MathUtil.max(posY, 256);
        actionState = action;
        if (action == 6)
        {
            // Action 6 gets a random delay of nextRandom() % extraBu, raised to at least extraBt.
            // The extraBu divisor must be nonzero, which means initScale has to run first.
            cooldown = MathUtil.max(cooldown = MathUtil.nextRandom()%extraBu, extraBt);
        }
        else
            cooldown = extraBs;
        // Every path ends with cooldown >= extraBt, so tick never sees a zero delay straight after
        // setMode.
        cooldown = MathUtil.max(cooldown, extraBt);
        if (actionState == 4)
            Game.applyBoard(boardA);
    }
    private static void tick()
    {
        // An idle action or an expired countdown drops back to action 0. The actual work runs only
        // on the tick where cooldown first reaches 0.
        if (actionState == 0 || cooldown <= 0)
        {
            if (actionState != 0)
                setMode(0);
        }
        else
        {
            if (--cooldown != 0)
                return;
            switch (actionState)
            {
                default:
                    return;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    // Outside game mode 2, a nearby car resets the state. The side that takes over
                    // is the active side for actions 3-5 and the opposite side for action 6.
                    if (gameMode != 2 && isCarNearby())
                    {
                        resetState();
                        activeIndex = activeSide;
                    }
                    changeState(3, -1, 1, 31);
                    setSideMode(1);
                    initArmies();
                    // The two sides are cleared only when no fatality is armed, so an armed one
                    // keeps its side data.
                    if (!fatalityArmed)
                    {
                        ActionChooser.clearSide(0, 0);
                        ActionChooser.clearSide(1, 0);
                    }
                    return;

                case 6: // '\006'
                    if (gameMode != 2 && isCarNearby())
                    {
                        resetState();
                        activeIndex = activeSide ^ 1;
                    }
                    changeState(3, -1, 1, 32);
                    setSideMode(1);
                    initArmies();
                    if (!fatalityArmed)
                    {
                        ActionChooser.clearSide(0, 0);
                        ActionChooser.clearSide(1, 0);
                    }
                    return;

                case 2: // '\002'
                    return;
            }
        }
    }
    private static void selectNextSide(int mode)
    {
        int x = posX;
        int y = posY;
        // Mirrors y when the direction of the new side is 0; 32015 is the same board height that
        // computeFlags uses.
        if (ActionChooser.directionOf(newSide) == 0)
            y = 32015 - y;
        activeSide = newSide ^ 1;
        if (mode == 6)
        {
            ActionChooser.cellFlags[newSide ^ 1][13]++;
        }
        else
        {
            ActionChooser.cellFlags[newSide ^ 1][10]++;
        }
        // The zone test uses the mirrored y but the raw x. Inside x 6641..17981 with y <= 4633 it
        // takes state path 8/12, and everywhere else path 9/25.
        if (y <= 4633 && x >= 6641 && x <= 17981)
        {
            changeState(3, -1, 8, 12);
            return;
        } else
        {
            if (boardB != null && boardB[28] == 81)
            {
                Controls.signal(true, 5);
            }
            changeState(3, -1, 9, 25);
        }
    }
    public static void initScale(int index, boolean rescale)
    {
        if (Controls.pendingMode != 0)
        {
            updateSpeedMode();
        }
        Tuning.setTempo(12);
        GameEngine.ticksPerSecond = 12;
        // These values scale linearly with ticksPerSecond in 1/256 units; at 12 ticks per second,
        // 563*12 >> 8 = 26.
        extraD = 563 * GameEngine.ticksPerSecond >> 8;
        extraE = 384 * GameEngine.ticksPerSecond >> 8;
        extraF = 64 * GameEngine.ticksPerSecond >> 8;
        extraG = 256 * GameEngine.ticksPerSecond >> 8;
        extraH = 128 * GameEngine.ticksPerSecond >> 8;
        extraI = GameEngine.ticksPerSecond / 2;
        extraJ = GameEngine.ticksPerSecond;
        extraK = extraCm * GameEngine.ticksPerSecond >> 8;
        extraL = extraCn * GameEngine.ticksPerSecond >> 8;
        extraM = GameEngine.ticksPerSecond << 1;
        extraN = GameEngine.ticksPerSecond << 1;
        extraO = GameEngine.ticksPerSecond << 1;
        // Per-tick values are totals divided by the tick rate; at 12 ticks per second, 1792/12 =
        // 149. The integer division truncates.
        extraP = 1792 / GameEngine.ticksPerSecond;
        extraQ = 4608 / GameEngine.ticksPerSecond;
        baseDelay = 35;
        defaultPick = 24;
        Controls.stepShort = 4;
        Controls.stepMedium = 24;
        Controls.stepLong = 72;
        extraT = 10 * GameEngine.ticksPerSecond;
        extraBs = 12;
        extraBt = 12 / 6;
        extraBu = extraBs;
        extraR = 4864 / GameEngine.ticksPerSecond;
        extraS = 2560 / GameEngine.ticksPerSecond;
        extraU = 2688 / GameEngine.ticksPerSecond;
        extraV = 1024 / GameEngine.ticksPerSecond;
        extraW = 3072 / GameEngine.ticksPerSecond;
        extraX = 1792 / GameEngine.ticksPerSecond;
        extraY = 1536 / GameEngine.ticksPerSecond;
        extraZ = 5 * GameEngine.ticksPerSecond / 2;
        extraAa = 5632 / GameEngine.ticksPerSecond;
        extraAb = 7168 / GameEngine.ticksPerSecond;
        extraAc = 8704 / GameEngine.ticksPerSecond;
        extraAd = 6400 / GameEngine.ticksPerSecond;
        extraAe = 9216 / GameEngine.ticksPerSecond;
        extraAf = 13056 / GameEngine.ticksPerSecond;
        extraAg = 5120 / GameEngine.ticksPerSecond;
        extraAh = 5120 / GameEngine.ticksPerSecond;
        extraAi = 2560 / GameEngine.ticksPerSecond;
        extraAj = 5376 / GameEngine.ticksPerSecond;
        extraAk = 768 / GameEngine.ticksPerSecond;
        extraAl = GameEngine.ticksPerSecond / 2 + 3;
        extraAm = 512 / GameEngine.ticksPerSecond;
        extraAn = GameEngine.ticksPerSecond / 2;
        extraAq = (extraAp = 7680 / GameEngine.ticksPerSecond) * extraAp;
        // drag is 3278 / (12*12) = 22 at 12 ticks per second, which gives extraAs = 33, extraAt =
        // 66 and brakeLimit = 35.
        extraAs = (drag = 3278 / (GameEngine.ticksPerSecond * GameEngine.ticksPerSecond)) * 3 / 2;
        extraAt = drag * 3;
        brakeLimit = 13 + drag;
        dragFactor = 254;
        // This is a relative change, so each call lowers baseRow by another 15; calling initScale
        // twice shifts it twice.
        baseRow -= 15;
        extraAv = 10 * GameEngine.ticksPerSecond;
        extraAw = 10 * GameEngine.ticksPerSecond;
        extraAx = 10 * GameEngine.ticksPerSecond;
        extraAy = 10 * GameEngine.ticksPerSecond;
        extraAz = 10 * GameEngine.ticksPerSecond;
        extraBa = 2800 / GameEngine.ticksPerSecond;
        extraBb = GameEngine.ticksPerSecond * 3;
        extraBc = 1024 / GameEngine.ticksPerSecond;
        extraBd = (int) (512 * GameEngine.ticksPerSecond / 256.0);
        extraBe = 9984 / GameEngine.ticksPerSecond;
        extraBf = 9984 / GameEngine.ticksPerSecond;
        extraBg = 9984 / GameEngine.ticksPerSecond;
        extraBh = 8192 / GameEngine.ticksPerSecond;
        extraBi = 8192 / GameEngine.ticksPerSecond;
        extraBj = 8192 / GameEngine.ticksPerSecond;
        extraBk = 6400 / GameEngine.ticksPerSecond;
        extraBl = 7168 / GameEngine.ticksPerSecond;
        extraBm = 2560 / GameEngine.ticksPerSecond;
        extraBn = 3840 / GameEngine.ticksPerSecond;
        extraBo = 1536 / GameEngine.ticksPerSecond;
        extraBp = 435 * GameEngine.ticksPerSecond / 256;
        extraBq = 2560 / GameEngine.ticksPerSecond;
        extraBr = 4096 / GameEngine.ticksPerSecond;
        Controls.repeatDelay = 20;
        Controls.repeatStep = 3;
        if (rescale)
        {
            for (int side = 0; side < 2; ++side)
            {
                for (int unitIdx = 0; unitIdx < 18; ++unitIdx)
                {
                    // Rescales each unit's per-tick speeds to the current tick rate; at 12 ticks
                    // per second the factor is 12/12 and nothing changes. Slot 48 is derived from
                    // slot 49 before slot 49 is capped at 280, so the cap does not affect slot 48.
                    ActionChooser.units[side][unitIdx][49] = ActionChooser.units[side][unitIdx][49] * 12 / GameEngine.ticksPerSecond;
                    ActionChooser.units[side][unitIdx][44] = ActionChooser.units[side][unitIdx][44] * 12 / GameEngine.ticksPerSecond;
                    ActionChooser.units[side][unitIdx][48] = 255 - ActionChooser.units[side][unitIdx][49] >> 3;
                    ActionChooser.units[side][unitIdx][49] = MathUtil.min(ActionChooser.units[side][unitIdx][49], 280);
                }

            }

        }
    }
    public static void addLogEntry(int side, int unitIndex, int value, int kind)
    {
        // Caps the logged value at angleSteps[level] + baseOffsets[level]; with level 0, a value
        // of 60 gives min(60, 45) = 45. The sum is added before packing, so it has to stay within
        // 0..127 or it spills into the unit-index bits.
        int capped = MathUtil.min(angleSteps[level] + value, angleSteps[level] + baseOffsets[level]);
        // Stores at most 19 entries, although the array has 20 slots; any further calls are
        // dropped without a signal.
        if (logCount < 19)
        {
            // Packing order has to match buildLog: side in bit 0, kind in bits 1-2 (0..3), capped
            // value in bits 3-9, unit index from bit 10 upward.
            logEntries[logCount] = side | kind << 1 | capped << 3 | unitIndex << 10;
            logCount++;
        }
    }
    private static void buildLog()
    {
        // Indexed by the 2-bit kind field, so all four kinds 0..3 need an entry here.
        String[] prefixes = {"[", "\\", "]", "^"};
        Game.textBuffer.setLength(0);
        for (int idx = 0; idx < logCount; idx++)
        {
            int side = logEntries[idx] & 1;
            int kind = logEntries[idx] >> 1 & 3;
            int value = logEntries[idx] >> 3 & 0x7f;
            int unitIndex = logEntries[idx] >> 10;
            // A bad side or unit index, or a missing name, throws here; the catch skips the rest
            // of that entry, which can leave a partial entry in the buffer.
            try
            {
                Game.textBuffer.append((new StringBuffer()).append(prefixes[kind]).append(" ").toString());
                Game.textBuffer.append(Game.unitNames[side][unitIndex].text());
                Game.textBuffer.append((new StringBuffer()).append(" ").append(value).append(", ").toString());
            }
            catch (Exception ex) {}
        }
        // drop the trailing ", "
        if (Game.textBuffer.length() > 0)
        {
            Game.textBuffer.setLength(Game.textBuffer.length() - 2);
        }
        renderer = Game.textBuffer.toText();
    }
    public static boolean isActiveBoard(int[] cells)
    {
        if (Game.playMode == 2)
        {
            if (ActionChooser.units[activeSide2][Game.playerIndex] == cells)
                return true;
            else
                return false;
        }
        return false;
    }
    private static void awardEventPoints(int event)
    {
        if (Game.playMode == 2)
        {
            addPoints(eventPoints[event]);
        }
    }
    public static void onEvent(int event, int[] unit, int[] other)
    {
        // Only play mode 2 scores events. A null unit skips the active-board check, but
        // EVENT_THROW_TARGET and EVENT_PLAYER_MOVE still index into unit or other.
        if (Game.playMode != 2 || unit != null && !isActiveBoard(unit))
            return;
        boolean awarded = false;
        switch (event)
        {
            default:
                break;

            case EVENT_COMBO_RELEASE: // '\0'
                awarded = true;
                break;

            case EVENT_COMBO_HOLD: // '\001'
                awarded = true;
                break;

            case EVENT_COMBO_END: // '\002'
                awarded = true;
                isTimedOut = false;
                break;

            case EVENT_PARTNER_FOLLOW: // '\003'
                // Awards this only while isTimedOut is set, and only for a unit of the active side
                // that is not the player's own board; the award clears the flag so it is not given
                // twice.
                if (isTimedOut && !isActiveBoard(other) && other[12] == activeSide2)
                {
                    awarded = true;
                    isTimedOut = false;
                }
                break;

            case EVENT_ENEMY_HIT: // '\004'
                awarded = true;
                isTimedOut = false;
                break;

            case EVENT_THROW_TARGET: // '\005'
                // Units whose slot 28 holds 14 or 72 neither count toward slot 81 nor score.
                if (other[28] != 14 && other[28] != 72)
                {
                    unit[81]++;
                    awarded = true;
                }
                break;

            case EVENT_SOLO_MOVE: // '\006'
                awarded = true;
                break;

            case EVENT_PARTNER_SOLO: // '\b'
                awarded = true;
                break;

            case EVENT_BREAK_STREAK: // '\t'
                awarded = true;
                break;

            case EVENT_KEEP_STREAK: // '\n'
                awarded = true;
                break;

            case EVENT_WALL_MOVE: // '\013'
                awarded = true;
                break;

            case EVENT_PLAYER_MOVE: // '\f'
                // Also skipped while currentState is 9; otherwise it counts toward slot 80 of the
                // unit.
                if (currentState != 9 && unit[28] != 14 && unit[28] != 72)
                {
                    unit[80]++;
                    awarded = true;
                }
                break;

            case EVENT_STREAK_END: // '\r'
                if (isTimedOut)
                {
                    awarded = true;
                    isTimedOut = false;
                }
                break;

            case EVENT_STREAK_END2: // '\016'
                awarded = true;
                isTimedOut = false;
                break;

            case EVENT_STREAK_END3: // '\017'
                awarded = true;
                isTimedOut = false;
                break;
        }
        if (awarded)
        {
            // The event id indexes eventPoints directly, so every id that sets awarded needs a
            // matching entry there.
            addPoints(eventPoints[event]);
        }
    }
    private static void addPoints(int pts)
    {
        // Clamps the running budget to 0..1000 after adding, so -300 from a budget of 100 gives 0.
        // The raw pts, not the applied change, is what gets shown.
        budget = MathUtil.max(budget = MathUtil.min(budget += pts, 1000), 0);
        Controls.showPoints(pts);
    }
    public static int getLevel()
    {
        // Rounds budget/200 to the nearest whole number, with halves rounded up: 299 gives 1, 300
        // gives 2, 1000 gives 5.
        int level = budget / 200;
        if (budget % 200 >= 100)
            level++;
        return level;
    }
    public static int[] computeFlags(int[] pos)
    {
        // Snaps each coordinate to the near board edge, split at the midpoint: x <= 12311 gives 0
        // and anything above gives 24622. The shared boardCache array is returned, so the next
        // call overwrites it.
        boardCache[0] = pos[0] <= 12311 ? 0 : 24622;
        boardCache[1] = pos[1] <= 16007 ? 0 : 32015;
        return boardCache;
    }
    public static void resetRound()
    {
        extraCs = 0;
        finishPending = false;
        elapsedMs = 0;
        isBonusRound = false;
        if (menuState == 0)
            extraCv = 0;
        // The null check sits inside the loop, so a missing counters array just skips the reset.
        for (int idx = 0; idx < 6; ++idx)
            if (counters != null)
                counters[idx] = 0;
    }
    public static int getStatFour()
    {
        return bufferB[4];
    }
    public static int getStatFive()
    {
        return bufferB[5];
    }
    public static boolean isFinished()
    {
        if (bufferB[3] == 1)
            return true;
        else
            return false;
    }
    public static int getTotalScore()
    {
        return extraCv;
    }
    private static void advanceStep(boolean advanced)
    {
        boolean sendUpdate = true;
        isBonusRound = false;
        counters[4] = elapsedMs;
        if (advanced)
        {
            counters[2] += extraCw;
            counters[3] += extraCx;
            // The round finishes when the step count reaches bufferB[0]. The finish path hides the
            // active panel and shows the end message without sending the usual advance update.
            if (++extraCs == bufferB[0])
            {
                flagC = false;
                isHardMode = true;
                panels[activeSide].profile = null;
                sendUpdate = false;
                Game.resultTexts[0][0] = Game.withValue(Game.resultTexts[0][0], (new StringBuffer()).append("").append(levelIndex + 1).toString());
                Controls.showMessage(0, Controls.messageStyle, 2, 975, 0, 1, 1, true);
                if (bufferB[3] == 1)
                    ActionChooser.units[1][0][28] = 0;
                ActionChooser.units[0][activeRowIndex][28] = 193;
            }
            else
            {
                flagB = true;
            }
        }
        if (sendUpdate)
        {
            Controls.advance(false);
            flagC = true;
        }
    }
    private static void setupBoard()
    {
        int radius = 0;
        int angle = 0;
        flagC = false;
        switch (bufferB[1])
        {
            case 0: // '\0'
                angle = 6186;
                radius = 7466;
                break;

            case 1: // '\001'
                angle = 7466;
                radius = 8746;
                break;

            case 2: // '\002'
                angle = 8746;
                radius = 10026;
                break;
        }
        // Picks the radius range by difficulty in bufferB[1]; each band is 1280 wide and starts
        // where the previous band ends.
        extraCw = radius = MathUtil.randomRange(angle, radius);
        if (bufferB[2] == 0)
        {
            // Difficulty 0 picks an angle within 42 of 234, wrapped to 0..255, and so lands on
            // either side of 0. The harder settings pick a narrower band and mirror it at random.
            angle = 234 + MathUtil.randomRange(0, 42) & 0xff;
        }
        else
        {
            if (bufferB[2] == 1)
            {
                angle = MathUtil.randomRange(220, 234);
            }
            else
            {
                angle = MathUtil.randomRange(213, 220);
            }
            if ((MathUtil.nextRandom() & 1) == 0)
            {
                angle = 255 - angle;
            }
        }
        extraCx = angle;
        // Folds the angle onto 0..128 and then measures it from a quarter turn (64). For example,
        // angle 240 folds to 15 and stores 49.
        if (angle > 128)
            extraCx = 255 - extraCx;

        extraCx = 64 - extraCx;
        // sin and cos appear to be 16.16 fixed point, so >> 16 leaves board units; x is centred on
        // 12311, the board midline.
        int x = 12311 + (MathUtil.sin(angle) * radius >> 16);
        int y = MathUtil.cos(angle) * radius >> 16;
        int motion[] = ActionChooser.motionState;
        motion[0] = posX = x;
        motion = ActionChooser.motionState;
        motion[1] = posY = y;
        ActionChooser.motionState[2] = 0;
        ActionChooser.resetVelocity(ActionChooser.motionState);
        ActionChooser.units[1][0][25] = 12311;
        ActionChooser.units[1][0][26] = 0;
        boardC = ActionChooser.units[0][activeRowIndex];
        ActionChooser.units[0][activeRowIndex][28] = 0;
        setBounds(ActionChooser.directionOf(activeSide ^ 1));
        int dirAngle = MathUtil.atan2(targetX - posX >> 8, targetY - posY >> 8);
        // Places boardC 1280 units behind posX/posY along the heading toward the target. The early
        // >> 8 keeps the product within int range.
        ActionChooser.setPosition(boardC, posX - ((MathUtil.sin(dirAngle) >> 8) * 1280 >> 8), posY - ((MathUtil.cos(dirAngle) >> 8) * 1280 >> 8), 0);
        // Both state changes are needed, in this order: the first resets state 3 and the second
        // enters state 9.
        changeState(3, -1, -1, -1);
        changeState(9, 25, -1, -1);
    }
    public static void updateDisplay()
    {
        // Averages over bufferB[0] steps, so bufferB[0] must be nonzero.
        int dist = counters[2] / bufferB[0];
        int lateral = counters[3] / bufferB[0];
        int timeMs = counters[4];
        int headingDeg = (lateral * 360) / 256;
        // When counters[1] is positive, bufferB[5] whole seconds are added to the displayed time.
        if (counters[1] > 0)
            timeMs += bufferB[5] * 1000;

        // Adds 10 ms before splitting into parts; hundredths are the milliseconds divided by 10.
        timeMs += 10;
        int min = (timeMs / 1000) / 60;
        // sec counts total seconds, not seconds within the minute, so at 75 s the display shows
        // 01:75 and not 01:15.
        int sec = timeMs / 1000;
        int hund = (timeMs % 1000) / 10;

        Game.resultTexts[0][0] = Game.withValue(Game.resultTexts[0][0], (new StringBuffer()).append(dist >> 8).append("m").toString());
        Game.resultTexts[0][1] = Game.withValue(Game.resultTexts[0][1], (new StringBuffer()).append("").append(headingDeg).toString());

        if (Game.numberFormat == 3)
        {
            Game.resultTexts[0][2] = Game.withValue(
                                  Game.resultTexts[0][2], (new StringBuffer()).append("").append(min / 10).append(min % 10).append(":")
                                  .append(sec / 10).append(sec % 10).append(",").append(hund / 10).append(hund % 10).toString());
        }
        else
        {
            Game.resultTexts[0][2] = Game.withValue(
                                  Game.resultTexts[0][2], (new StringBuffer()).append("").append(min / 10).append(min % 10).append("'")
                                  .append(sec / 10).append(sec % 10).append("''").append(hund / 10).append(hund % 10).toString());
        }
        Game.applyStyle(Game.resultTexts[0][3], 148, bufferB[3] ^ 1);
        Game.resultTexts[0][4] = Game.withValue(Game.resultTexts[0][4], (new StringBuffer()).append("").append(bufferB[4]).toString());
        Game.resultTexts[0][5] = Game.withValue(Game.resultTexts[0][5], (new StringBuffer()).append("").append(counters[5]).toString());
        int part0, part1, part2, total, timeBonus;
        // Score = distance*scrollMax + (90-heading)*scrollStep + bufferB[3]*scrollLimit +
        // bufferB[4]*scrollMin + max(scrollRange - counters[5]*scrollOffset, 0) +
        // max((bufferB[5]-sec)*100, 0). The penalty term and the time term cannot go below zero.
        int sum = (total = (part2 = (part1 = (part0 = 0 + (Game.scoreParts[0] = (dist >> 8) * scrollMax)) +
                                               (Game.scoreParts[1] = (90 - headingDeg) * scrollStep)) +
                             (Game.scoreParts[3] = bufferB[3] * scrollLimit)) +
                           (Game.scoreParts[4] = bufferB[4] * scrollMin)) +
                         (Game.scoreParts[5] = MathUtil.max(scrollRange - counters[5] * scrollOffset, 0)) +
                         MathUtil.max(timeBonus = (bufferB[5] - sec) * 100, 0);
        extraCv += sum;
        Game.scoreParts[6] = sum;
        Game.scoreParts[7] = extraCv;
        int whole, frac, whole2, frac2;
        if (Game.numberFormat == 3)
        {
            // With number format 3, thousands are written with a dot and the remainder zero-padded
            // to three digits: 12034 is shown as 12.034.
            if ((whole = Game.scoreParts[6] / 1000) > 0)
            {
                if ((frac = Game.scoreParts[6] - whole * 1000) == 0)
                    Game.resultTexts[0][6] = Game.withValue(Game.resultTexts[0][6], (new StringBuffer()).append("").append(whole).append(".").append("000").toString());
                else
                if (frac < 10)
                    Game.resultTexts[0][6] = Game.withValue(Game.resultTexts[0][6], (new StringBuffer()).append("").append(whole).append(".").append("00").append(frac).toString());
                else
                if (frac < 100)
                    Game.resultTexts[0][6] = Game.withValue(Game.resultTexts[0][6], (new StringBuffer()).append("").append(whole).append(".").append("0").append(frac).toString());
                else
                    Game.resultTexts[0][6] = Game.withValue(Game.resultTexts[0][6], (new StringBuffer()).append("").append(whole).append(".").append(frac).toString());
            }
            else
                Game.resultTexts[0][6] = Game.withValue(Game.resultTexts[0][6], (new StringBuffer()).append("").append(Game.scoreParts[6]).toString());
            if ((whole2 = Game.scoreParts[7] / 1000) > 0)
            {
                if ((frac2 = Game.scoreParts[7] - whole2 * 1000) == 0)
                    Game.resultTexts[0][7] = Game.withValue(Game.resultTexts[0][7], (new StringBuffer()).append("").append(whole2).append(".").append("000").toString());
                else
                if (frac2 < 10)
                    Game.resultTexts[0][7] = Game.withValue(Game.resultTexts[0][7], (new StringBuffer()).append("").append(whole2).append(".").append("00").append(frac2).toString());
                else
                if (frac2 < 100)
                    Game.resultTexts[0][7] = Game.withValue(Game.resultTexts[0][7], (new StringBuffer()).append("").append(whole2).append(".").append("0").append(frac2).toString());
                else
                    Game.resultTexts[0][7] = Game.withValue(Game.resultTexts[0][7], (new StringBuffer()).append("").append(whole2).append(".").append(frac2).toString());
            }
            else
                Game.resultTexts[0][7] = Game.withValue(Game.resultTexts[0][7], (new StringBuffer()).append("").append(Game.scoreParts[7]).toString());
        }
        else
        {
            Game.resultTexts[0][6] = Game.withValue(Game.resultTexts[0][6], (new StringBuffer()).append("").append(Game.scoreParts[6]).toString());
            Game.resultTexts[0][7] = Game.withValue(Game.resultTexts[0][7], (new StringBuffer()).append("").append(Game.scoreParts[7]).toString());
        }
        Game.resultTexts[0][8] = Game.withValue(Game.resultTexts[0][8], (new StringBuffer()).append("").append(levelIndex).toString());
    }
    public static int computeScore()
    {
        int cost = 0;
        int crowd = 0;
        switch (bufferB[1])
        {
            case 0: // '\0'
                cost = 7466;
                break;

            case 1: // '\001'
                cost = 8746;
                break;

            case 2: // '\002'
                cost = 10026;
                break;
        }
        switch (bufferB[2])
        {
            case 0: // '\0'
                crowd = 21;
                break;

            case 1: // '\001'
                crowd = 35;
                break;

            case 2: // '\002'
                crowd = 42;
                break;
        }
        // Gives the same sum as updateDisplay, but uses the top of each distance band and a fixed
        // heading per crowd level, and leaves out the penalty term.
        return scrollMax * (cost >> 8) + scrollStep * (90 - crowd) + scrollLimit * bufferB[3] + scrollMin * bufferB[4] + bufferB[5] * 100;
    }
    public static boolean isBonusMode()
    {
        if (gameMode == 3)
            return true;
        else
            return false;
    }
    public static boolean updateSpeedMode()
    {
        if (!isBonusMode())
            return false;
        boolean wantSpeed;
        if (currentState == 7 || currentState == 16 || currentState == 19)
        {
            wantSpeed = false;
        }
        else
        if (GameEngine.state == 5)
        {
            wantSpeed = false;
        }
        else
        if ((gameMode == 1 && level != 4) ?
                currentState == 8 && (phase == 13 || phase == 14) :
                (gameMode != 3) && (gameMode != 1 || level != 4) ?
                        false :
                        phase != 12)
        {
            wantSpeed = true;
        }
        else
        {
            wantSpeed = false;
        }
        // Rescales timing and marks the layout for redraw only when the speed mode actually
        // changes.
        if (Controls.speedMode != wantSpeed)
        {
            Controls.setSpeedMode(wantSpeed);
            if (!wantSpeed)
            {
                int gm = Controls.pendingMode;
            }
            initScale(12, false);
            Controls.layoutDirty = true;
        }
        trackWidth = wantSpeed ? 2329 : 2725;
        return wantSpeed;
    }
}
