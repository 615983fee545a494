package unnamed;

final class AiDriver {

    public static int gameMode;
    public static int activeSide;
    public static int pauseTimer;
    private static int[] pathBuffer;
    private static int lastSide;
    public static int targetY;
    public static int[] workBuffer;
    public static boolean isPaused = false;
    private static boolean arrived;
    protected static Actor[] panels;
    public static int activeSide2;
    public static int state;
    public static int arg1;
    public static int arg2;
    private static boolean awaitingInput;
    public static int cursorX;
    private static int frameCounter;
    public static int phase;
    public static int fadeAlpha;
    public static int prevAction;
    private static int prevArg1;
    private static int pendingSelection;
    public static int[] pendingRoute;
    public static int delay;
    public static int actionState;
    public static int newSide;
    public static int posX;
    public static int posY;
    public static int[] boardA;
    public static int[] countsRow;
    public static int[] cursorPosAlt;
    public static int[] cursorPosOther;
    public static int selectedIndex;
    public static int difficulty = 2;
    public static int goalFlag;
    public static int linkCount;
    public static int cursorIndex;
    public static int level;
    private static byte currentDigit;
    public static PackedString renderer;
    public static int trackWidth;
    public static boolean fatalityArmed = false;
    public static boolean dragActive = false;
    public static int[] frontPiece;
    public static int[] backPiece;
    public static int pieceTimer;
    public static int pieceTimerLimit;
    public static int activeIndex;
    private static int baseDelay = 0;
    private static long holdTimer = -1L;
    public static boolean isLooping;
    private static long lastTick = 0L;
    private static int defaultPieceTimer;
    private static int[] boardSnapshot;
    public static int levelIndex;
    private static int roundIndex;
    private static boolean scorePanelPending;

    public static void changeState(int newState, int nextState, int param1, int param2)
    {
        // While the match is in state 1 phase 20, a request to switch to state 2 is ignored.
        if(state == 1 && phase == 20 && newState == 2)
            return;
        // Any action state other than 0 or 1 with a positive delay blocks every transition, so
        // callers cannot assume the new state took effect.
        if(actionState != 1 && actionState != 0 && delay > 0)
            return;
        // Remember the state being left, except when re-entering state 13
        if(state != 13 || newState != 13)
        {
            // fadeAlpha, prevAction, prevArg1 and pendingSelection together hold the previous
            // state, phase and arguments; several branches below read them after the new values
            // are written.
            fadeAlpha = state;
            prevAction = phase;
            prevArg1 = arg1;
            pendingSelection = arg2;
        }
        // Both panels are invalidated on every transition, before any branch runs.
        for(int k = 0; k < 2; k++)
            panels[k].isValid = false;

        state = newState;
        phase = nextState;
        arg1 = param1;
        arg2 = param2;
        // frameCounter restarts at zero for every new state and phase.
        frameCounter = 0;
        // Only the listed transitions are broadcast; states 18 and 12 are never broadcast in a
        // session, but states 9 and 8 are broadcast whenever Pitch.activeOrder is set.
        if(Pitch.activeOrder != null && (newState == 9 || newState == 8) || Game.isSessionActive() && newState != 18 && newState != 12 && (fadeAlpha == 13 || fadeAlpha == 12 || newState == 5 && nextState == 44 || newState == 9 && nextState == 25 || newState == 1 && nextState == 4 || newState == 6 || newState == 17 && phase != 43))
            broadcastState(newState, nextState, param1, param2);

        // State 1: both panels' A flags are cleared, then the phase decides the setup; phase 11
        // falls through to the cursor reset below.
        if(newState == 1)
        {
            panels[0].clearFlagsA();
            panels[1].clearFlagsA();
            if(phase != 11)
            {
                if(phase == 1)
                {
                    Pitch.setFormation(0, 4);
                    Pitch.setFormation(1, 4);
                    Game.showMessage(27);
                    // cursorX is loaded from baseDelay, which this class initialises to 0.
                    cursorX = baseDelay;
                    // Levels 0, 1, 2 and 4 map to notices 0, 2, 4 and 6; level 3 and other levels
                    // show none.
                    if(level == 0)
                        Hud.showNotice(true, 0);
                    else
                    if(level == 1)
                        Hud.showNotice(true, 2);
                    else
                    if(level == 2)
                        Hud.showNotice(true, 4);
                    else
                    if(level == 4)
                        Hud.showNotice(true, 6);
                } else
                if(phase == 2)
                {
                    Camera.updateScreen();
                    // cursorX is set to 275 only when isStopped() holds; otherwise it keeps its
                    // earlier value.
                    if(isStopped())
                        cursorX = 275;
                } else
                {
                    if(phase == 3)
                    {
                        cursorX = 50;
                        int firstSlot = 0;
                        // Slots are searched from 10 down to 1, skipping units whose entry 52
                        // equals 2; slot 0 is never chosen.
                        for(int slot = 10; slot > 0; slot--)
                            if(Pitch.units[activeSide][slot][52] != 2)
                            {
                                // The first usable unit goes to x 11799 and the second to x 13335,
                                // both at y 16007, which places them on either side of x 12311
                                // used elsewhere as the centre line.
                                Pitch.placeUnitAt(Pitch.units[activeSide][slot], 11799, 16007, 5);
                                firstSlot = slot;
                                break;
                            }

                        // The second search excludes the slot already chosen, so two different
                        // units are placed when at least two are usable; with only one usable
                        // unit, the second placement is skipped.
                        for(int slot = 10; slot > 0; slot--)
                            if(Pitch.units[activeSide][slot][52] != 2 && slot != firstSlot)
                            {
                                Pitch.placeUnitAt(Pitch.units[activeSide][slot], 13335, 16007, 6);
                                break;
                            }

                        if(gameMode != 2)
                        {
                            // A non-zero Hud.lastInput selects message 22 instead of 21.
                            if(Hud.lastInput != 0)
                            {
                                Game.showMessage(22);
                                return;
                            }
                            Game.showMessage(21);
                        }
                        return;
                    }
                    if(phase == 4)
                    {
                        Hud.showPanel(5, 0, 0, 0, 0, 0, 0, false);
                        Game.setViewport(9, 9);
                        // motionState entries 0 and 1 are set to 12311 and 16007, the same point
                        // compared against as the centre throughout this method; the remaining
                        // entries are zeroed.
                        Pitch.motionState[0] = 12311;
                        Pitch.motionState[1] = 16007;
                        Pitch.motionState[2] = 0;
                        Pitch.motionState[3] = 0;
                        Pitch.motionState[4] = 0;
                        Pitch.motionState[5] = 0;
                        Pitch.motionState[6] = 0;
                        setSideMode(1);
                        // Four seconds of ticks: shifting left by 2 multiplies by 4.
                        cursorX = Engine.ticksPerSecond << 2;
                        return;
                    }
                    if(phase == 20)
                    {
                        if(gameMode == 2 && arg1 != 9 && Game.mode != 6)
                        {
                            // In Game modes 2, 4 and 5 with the current slot flag set, the step is
                            // rolled back; in all other cases it is committed unless one is
                            // already pending.
                            if(Game.mode != 2 && Game.mode != 4 && Game.mode != 5 || !Game.flagsTable[Game.slotIndex + Game.slotBase])
                            {
                                if(!Game.hasPending())
                                    Game.commitStep();
                                else
                                    cursorX = 1 + cursorX - 1;
                            } else
                            {
                                Game.rollbackStep();
                                Game.cooldownTimer = Engine.ticksPerSecond;
                            }
                        }
                        Engine.playSoundEffect(1000);
                        // Whatever branch ran above, the countdown ends up as one second of ticks.
                        cursorX = Engine.ticksPerSecond;
                        return;
                    }
                    // Goal scored
                    if(phase == 8 || phase == 9)
                    {
                        // In gameMode 2 with Game mode 1, 4 or 5, the goal is not scored here;
                        // state is forced to 3 directly without running the state 3 setup.
                        if(gameMode == 2 && (Game.mode == 1 || Game.mode == 4 || Game.mode == 5))
                        {
                            state = 3;
                        } else
                        {
                            int concedingSide;
                            // The conceding side is found from which half the ball lies in,
                            // compared with y 16007, and from team flag 1 of side 0, so the answer
                            // follows whichever way the teams are facing.
                            if(Pitch.motionState[1] < 16007)
                                concedingSide = Pitch.getTeamFlag1(0) == 0 ? 0 : 1;
                            else
                                concedingSide = Pitch.getTeamFlag1(0) == 1 ? 0 : 1;
                            // The scoring side is always the opposite of the conceding one,
                            // because XOR with 1 flips 0 and 1.
                            int scoringSide = concedingSide ^ 1;
                            cursorX = Engine.ticksPerSecond * 5;
                            // Score and celebration are only recorded outside gameModes 3 and 4,
                            // outside level 4 of gameMode 1, and outside gameMode 2 unless Game
                            // mode is 6.
                            if(gameMode != 4 && gameMode != 3 && (gameMode != 1 || level != 4) && (gameMode != 2 || Game.mode == 6))
                            {
                                Pitch.setFormation(concedingSide, 7);
                                // cellFlags entry 6 holds each side's goal count; it is compared
                                // between the sides for the lead below and in state 4.
                                Pitch.cellFlags[scoringSide][6]++;
                                Pitch.dangerMap = Pitch.getCurrentUnit();
                                // When the current index is 0 and a route is pending, the pending
                                // route replaces the current unit as the scorer.
                                if(Pitch.getCurrentIndex() == 0 && pendingRoute != null)
                                {
                                    Pitch.dangerMap = pendingRoute;
                                    Pitch.setCurrentUnit(pendingRoute);
                                }
                                // Only phase 8 credits an individual scorer, and only when the
                                // scorer belongs to activeSide2; phase 9 goals go straight to the
                                // event below.
                                if(Pitch.dangerMap[12] == activeSide2 && phase == 8)
                                {
                                    int scorer[] = Pitch.dangerMap;
                                    int unitId = Pitch.dangerMap[11];
                                    // The low 8 bits of tileData at unitId + 20 hold the unit's
                                    // goal count; the other bits are kept. A count of 255 wraps to
                                    // 0 on the next goal, because only the low byte is written
                                    // back.
                                    int goals = Game.tileData[unitId + 20] & 0xff;
                                    goals++;
                                    Game.tileData[unitId + 20] &= ~0xff;
                                    Game.tileData[unitId + 20] |= goals;
                                    Pitch.dangerMap[69]++;
                                    recordGoal(0, scorer, null);
                                    if(isActiveBoard(scorer))
                                    {
                                        // The streak counter is pre-incremented, and badge 11 is
                                        // unlocked once it reaches 40, unless the badge is already
                                        // held.
                                        if(++Game.streak >= 40 && !Game.hasBadge(11))
                                            Game.unlock(11);
                                        Game.total++;
                                    } else
                                    {
                                        postEvent(17);
                                    }
                                } else
                                if(scoringSide == activeSide2)
                                    postEvent(17);
                                else
                                    postEvent(18);
                                enqueue(Pitch.dangerMap[12], Pitch.dangerMap[11], cursorIndex, 0);
                                Game.advanceSlot();
                                int side = scoringSide;
                                if(Pitch.getCurrentTeam() == side)
                                {
                                    // roll lies in 0 to 4; only its low bit is used, so even and
                                    // odd values choose between the two celebrations.
                                    int roll = (MathUtil.random() & 0xff) % 5;
                                    // lead is measured from the scoring side after the increment
                                    // above; for example, 2 goals to 1 gives 1, which selects
                                    // animation 127.
                                    int lead = Pitch.cellFlags[side][6] - Pitch.cellFlags[side ^ 1][6];
                                    int targetX;
                                    // The scorer runs toward the touchline on its own side of x
                                    // 12311: x 23084 to the right of the centre, x 1538 to the
                                    // left.
                                    if(Pitch.dangerMap[0] > 12311)
                                        targetX = 23084;
                                    else
                                        targetX = 1538;
                                    int animation;
                                    // A lead of 0 or -1 means the goal has levelled the match or
                                    // pulled one back; any other lead uses animation 127.
                                    if(lead != 0 && lead != -1)
                                        animation = 127;
                                    else
                                    if((roll & 1) == 0)
                                        animation = 101;
                                    else
                                        animation = 129;
                                    Pitch.placeUnitAt(Pitch.dangerMap, targetX, 16007, animation);
                                }
                            } else
                            if(gameMode == 2 && Game.mode != 6)
                                Game.cooldownTimer = 0;
                            if(gameMode != 4 && gameMode != 3 && gameMode != 2)
                            {
                                int scorer[] = Pitch.dangerMap;
                                // Notice precedence runs: third goal, then second goal, then
                                // own-side scorer, then other-side scorer; the last two options
                                // are reached only in phase 9.
                                if(Pitch.dangerMap[69] == 3 && phase != 9)
                                {
                                    Hud.showNotice(true, 16);
                                    // Achievement 3 is unlocked only when the third goal's scorer
                                    // is Game.focusUnit.
                                    if(Pitch.dangerMap[11] == Game.focusUnit)
                                        Game.unlock(3);
                                } else
                                if(Pitch.dangerMap[69] == 2 && phase != 9)
                                    Hud.showNotice(true, 25);
                                else
                                if(activeSide2 == scorer[12] && phase != 9)
                                    Hud.showNotice(true, 10);
                                else
                                if(activeSide2 != Pitch.dangerMap[12] && phase != 9)
                                    Hud.showNotice(true, 11);
                                else
                                if(Pitch.dangerMap[56] == 0 && phase != 9)
                                    Hud.showNotice(true, 29);
                                else
                                    Hud.showNotice(true, 17);
                            }
                        }
                        // The pending route is cleared on every goal, including the paths that did
                        // not use it.
                        pendingRoute = null;
                        return;
                    }
                    if(phase == 5)
                    {
                        if(boardA[61] == 1)
                            Hud.showList(0, 0, Hud.menuA);
                        else
                            Hud.showList(0, 0, Hud.menuB);
                        Hud.refreshView(true);
                        return;
                    }
                    if(phase == 31)
                    {
                        for(int team = 0; team < 2; team++)
                        {
                            for(int slot = 0; slot < 11; slot++)
                                Pitch.resetVelocity(Pitch.units[team][slot]);

                        }

                        Hud.clearSlots();
                        Hud.showPanel(0, Hud.resultsPanel, 2, 616, 21, 2, 0, false);
                        return;
                    }
                    if(phase == 32)
                    {
                        Hud.clearSlots();
                        Hud.showPanel(0, Hud.resultsPanel, 2, 616, 19, 2, 0, false);
                    }
                }
                return;
            }
            // This point is reached only for phase 11.
            cursorX = 1;
            Hud.navH = false;
        } else
        {
            if(newState == 19)
            {
                // State 19 lines up activeSide2's eleven units in a staggered diagonal layout and
                // moves every opponent off the field.
                int teamSide = activeSide2;
                int otherSide;
                if(teamSide == 0)
                    otherSide = 1;
                else
                    otherSide = 0;
                int x = 3277;
                int y = 14007;
                for(int slot = 0; slot < 4; slot++)
                {
                    Pitch.units[teamSide][slot][0] = x;
                    Pitch.units[teamSide][slot][1] = y;
                    Pitch.placeUnitAt(Pitch.units[teamSide][slot], 0, 0, 86);
                    Pitch.units[teamSide][slot][22] = 96;
                    // Each step of the first block moves 300 along x and 400 along y, so slots 0
                    // to 3 form a diagonal starting at x 3277, y 14007.
                    x += 300;
                    y += 400;
                }

                for(int slot = 4; slot < 7; slot++)
                {
                    Pitch.units[teamSide][slot][0] = x;
                    // Slot 5 is pushed 150 further along x than slots 4 and 6.
                    if(slot == 5)
                        Pitch.units[teamSide][slot][0] += 150;
                    Pitch.units[teamSide][slot][1] = y;
                    Pitch.placeUnitAt(Pitch.units[teamSide][slot], 0, 0, 86);
                    Pitch.units[teamSide][slot][22] = 64;
                    y += 400;
                }

                // The walk steps back 300 along x so that slots 7 and 8 run back in the other
                // direction.
                x -= 300;
                for(int slot = 7; slot < 9; slot++)
                {
                    Pitch.units[teamSide][slot][0] = x;
                    Pitch.units[teamSide][slot][1] = y;
                    Pitch.placeUnitAt(Pitch.units[teamSide][slot], 0, 0, 86);
                    Pitch.units[teamSide][slot][22] = 32;
                    x -= 300;
                    y += 400;
                }

                // The last two slots start 1500 further back along x and one row up along y, then
                // climb back up the diagonal.
                x -= 1500;
                y -= 400;
                for(int slot = 9; slot < 11; slot++)
                {
                    Pitch.units[teamSide][slot][0] = x;
                    Pitch.units[teamSide][slot][1] = y;
                    Pitch.placeUnitAt(Pitch.units[teamSide][slot], 0, 0, 86);
                    Pitch.units[teamSide][slot][22] = 96;
                    x -= 300;
                    y -= 400;
                }

                // Slot 1 is overridden with animation 87 and placed at x 2677, y 16007, and slot 0
                // is moved to x 2577, y 14807; this must come after the loops, which would
                // otherwise overwrite these values.
                Pitch.placeUnitAt(Pitch.units[teamSide][1], 0, 0, 87);
                Pitch.units[teamSide][1][52] = 0;
                Pitch.units[teamSide][1][0] = 2677;
                Pitch.units[teamSide][1][1] = 16007;
                Pitch.units[teamSide][1][2] = 0;
                Pitch.units[teamSide][0][0] = 2577;
                Pitch.units[teamSide][0][1] = 14807;
                Pitch.units[teamSide][0][22] = 32;
                for(int slot = 0; slot < 11; slot++)
                {
                    Pitch.units[otherSide][slot][0] = 0;
                    Pitch.units[otherSide][slot][1] = 0;
                    // An entry 52 value of 2 is what the slot searches above treat as unusable, so
                    // it marks every opponent inactive and every unit of this side active.
                    Pitch.units[otherSide][slot][52] = 2;
                    Pitch.units[teamSide][slot][52] = 0;
                }

                int slot = 0;
                int offset = 0;
                while(slot < Hud.slotCount)
                {
                    // slotData is strided by 4; entry 2 of each record gets one of slotTable
                    // columns 1 or 2 at random.
                    Hud.slotData[offset + 2] = Hud.slotTable[teamSide][1 + (MathUtil.random() & 1)];
                    slot++;
                    offset += 4;
                }
                isLooping = false;
                Hud.phaseIndex = 1;
                Hud.refreshView(true);
                Hud.setReady(false);
                return;
            }
            if(newState == 2)
            {
                frameCounter = 0;
                delay = 0;
                // The countdown is skipped for sessionType 4.
                if(Game.sessionType != 4)
                    prepareCountdown();
                // Clears bit 0x40 of motionState entry 6.
                Pitch.motionState[6] &= ~0x40;
                Game.showMessage(27);
                return;
            }
            if(newState == 3)
            {
                // Arguments 17 and 40 mark a restart that resets both slot 0 units' entry 2;
                // armies are reinitialised only when activeSide differs from activeSide2 or the
                // session is of type 4.
                if(gameMode != 2 && param1 == 17 && param2 == 40)
                {
                    if(activeSide != activeSide2 || Game.sessionType == 4)
                    {
                        initArmies();
                        activeIndex = activeSide ^ 1;
                    }
                    Pitch.units[0][0][2] = 0;
                    Pitch.units[1][0][2] = 0;
                }
                // The restart set up by this branch is handled only for arguments 1 with 31 or 32
                // and only when carNearby() holds.
                if(gameMode != 2 && carNearby() && param1 == 1 && (param2 == 31 || param2 == 32))
                {
                    initArmies();
                    awaitingInput = false;
                    activeSide = newSide;
                    Pitch.setRunning(false);
                    Game.setViewport(9, 9);
                    panels[0].moveIndex = panels[1].moveIndex = 0;
                    resetSelection();
                    // motionState is temporarily moved to posX, posY so that findNearest searches
                    // from that point, then restored before backPiece is looked up.
                    int savedX = Pitch.motionState[0];
                    int savedY = Pitch.motionState[1];
                    Pitch.motionState[0] = posX;
                    Pitch.motionState[1] = posY;
                    frontPiece = findNearest(Pitch.motionState, activeSide, 0);
                    Pitch.motionState[0] = savedX;
                    Pitch.motionState[1] = savedY;
                    backPiece = findNearest(frontPiece, activeSide, 0);
                    Pitch.setFormation(0, 0);
                    Pitch.setFormation(1, 0);
                    Camera.focusOn(posX, posY, 2688);
                    Pitch.placeUnitAt(frontPiece, posX, posY, 1);
                    int backX;
                    // The back piece stands 2000 along x from the front piece, on the side that
                    // keeps x below 24622.
                    if(posX + 2000 >= 24622)
                        backX = posX - 2000;
                    else
                        backX = posX + 2000;
                    Pitch.placeUnitAt(backPiece, backX, posY, 1);
                    for(int slot = 1; slot < 11; slot++)
                    {
                        // Opponents return to the positions stored in their entries 25 and 26.
                        int unit[] = Pitch.units[activeSide ^ 1][slot];
                        Pitch.placeUnitAt(unit, unit[25], unit[26], 1);
                    }

                    activeIndex = activeSide;
                }
                int previousState = fadeAlpha;
                // Returning from state 13 keeps the match setup untouched; only a fresh entry into
                // state 3 runs this block.
                if(previousState != 13)
                {
                    if(gameMode == 2)
                        Game.resetBoard();
                    if((gameMode != 1 || level != 4) && gameMode != 3 && arg1 != 9 && arg1 != 8 && (arg1 != 1 || arg2 != 31))
                        setSideMode(1);
                    // pathBuffer records where the ball lay at the restart; the later branches and
                    // states 5 and 17 use it to pick the half and corner.
                    pathBuffer[0] = Pitch.motionState[0];
                    pathBuffer[1] = Pitch.motionState[1];
                    pathBuffer[2] = Pitch.motionState[2];
                    lastSide = activeSide;
                    if(arg1 != 6 && arg1 != 5)
                    {
                        // When neither fatalityArmed nor dragActive is set, the normal one-second
                        // wait is used.
                        if(!fatalityArmed && !dragActive)
                            cursorX = Engine.ticksPerSecond;
                        else
                        if(arg1 == 17)
                        {
                            Pitch.setRunning(false);
                            frontPiece = Pitch.units[activeSide ^ 1][0];
                            int spot[] = new int[3];
                            // The spot is 3097 along x from the centre on the ball's side, and on
                            // the end line nearer the ball (y 1543 or y 30472), matching the
                            // values used in state 17.
                            spot[0] = 12311 + (pathBuffer[0] < 12311 ? -3097 : 3097);
                            spot[1] = pathBuffer[1] < 16007 ? 1543 : 30472;
                            spot[2] = 0;
                            backPiece = findNearest(spot, activeSide ^ 1, 0);
                            Pitch.setFormation(0, 0);
                            Pitch.setFormation(1, 0);
                            int backX;
                            if(spot[0] > 12311)
                                backX = spot[0] + 3100;
                            else
                                backX = spot[0] - 3100;
                            Pitch.placeUnitAt(backPiece, backX, spot[1], 17);
                            // Keep all other units out of the area in front of the goal
                            for(int team = 0; team < 2; team++)
                            {
                                for(int slot = 1; slot < 11; slot++)
                                {
                                    int unit[] = Pitch.units[team][slot];
                                    if(unit == backPiece)
                                        continue;
                                    // Other units are cleared from the end zone: below y 6000 at
                                    // the low end or above y 26015 at the high end.
                                    if(spot[1] == 1543)
                                    {
                                        if(unit[1] < 6000)
                                            Pitch.placeUnitAt(unit, unit[0], 6000, 1);
                                    } else
                                    if(unit[1] > 26015)
                                        Pitch.placeUnitAt(unit, unit[0], 26015, 1);
                                }

                            }

                            cursorX = Engine.ticksPerSecond << 1;
                        } else
                        {
                            cursorX = 0;
                        }
                    } else
                    if(arg1 == 6)
                    {
                        if(gameMode != 2)
                        {
                            boolean nearCorner;
                            // A corner kick is set up only when the taking side is not
                            // activeSide2, or in sessionType 4.
                            if(activeSide != activeSide2 || Game.sessionType == 4)
                            {
                                int cornerX = pathBuffer[0] < 12311 ? 150 : 24472;
                                int cornerY = pathBuffer[1] < 16007 ? 150 : 31865;
                                int nearest[] = findNearest(Pitch.motionState, activeIndex, 0);
                                // The nearest unit must be within 4000 of the corner on both axes.
                                nearCorner = MathUtil.abs(nearest[0] - cornerX) < 4000 && MathUtil.abs(nearest[1] - cornerY) < 4000;
                            } else
                            {
                                nearCorner = false;
                            }
                            if(nearCorner)
                            {
                                initArmies();
                                awaitingInput = false;
                                activeSide = activeIndex;
                                Pitch.setRunning(false);
                                Game.setViewport(9, 9);
                                panels[0].moveIndex = panels[1].moveIndex = 0;
                                resetSelection();
                                // The ball is placed at the corner nearer pathBuffer, 150 in from
                                // each edge.
                                Pitch.motionState[0] = pathBuffer[0] < 12311 ? 150 : 24472;
                                Pitch.motionState[1] = pathBuffer[1] < 16007 ? 150 : 31865;
                                Pitch.motionState[2] = 0;
                                Pitch.resetVelocity(Pitch.motionState);
                                frontPiece = findNearest(Pitch.motionState, activeSide, 0);
                                backPiece = findNearest(frontPiece, activeSide, 0);
                                Pitch.setFormation(0, 0);
                                Pitch.setFormation(1, 0);
                                Camera.focusOn(posX, posY, 2688);
                                Pitch.placeUnitAt(frontPiece, Pitch.motionState[0], Pitch.motionState[1], 1);
                                // The second taker is placed 1280 toward the centre along x.
                                Pitch.placeUnitAt(backPiece, Pitch.motionState[0] + (Pitch.motionState[0] < 12311 ? 1280 : -1280), Pitch.motionState[1], 1);
                                for(int slot = 1; slot < 11; slot++)
                                {
                                    int unit[] = Pitch.units[activeSide ^ 1][slot];
                                    Pitch.placeUnitAt(unit, unit[25], unit[26], 1);
                                }

                                Camera.snapToTarget();
                                activeIndex = activeSide ^ 1;
                                cursorX = Engine.ticksPerSecond << 1;
                            } else
                            {
                                cursorX = Engine.ticksPerSecond;
                            }
                        } else
                        {
                            cursorX = Engine.ticksPerSecond;
                        }
                    } else
                    if(gameMode != 2)
                    {
                        boolean nearOpponent;
                        if(activeSide == activeSide2 && Game.sessionType != 4)
                        {
                            nearOpponent = false;
                        } else
                        {
                            int savedX = Pitch.motionState[0];
                            int savedY = Pitch.motionState[1];
                            // The ball is offset 256 toward the nearer touchline before the
                            // nearest opponent is searched for.
                            Pitch.motionState[0] = pathBuffer[0] + (pathBuffer[0] < 12311 ? -256 : 256);
                            Pitch.motionState[1] = pathBuffer[1];
                            Pitch.motionState[2] = 0;
                            int nearest[] = findNearest(Pitch.motionState, activeSide ^ 1, 0);
                            // An opponent within 3000 on both axes triggers a reinitialised
                            // restart with a two-second wait.
                            nearOpponent = MathUtil.abs(Pitch.motionState[0] - nearest[0]) < 3000 && MathUtil.abs(Pitch.motionState[1] - nearest[1]) < 3000;
                            Pitch.motionState[0] = savedX;
                            Pitch.motionState[1] = savedY;
                        }
                        if(nearOpponent)
                        {
                            initArmies();
                            activeIndex = activeSide ^ 1;
                            cursorX = Engine.ticksPerSecond << 1;
                        } else
                        {
                            cursorX = Engine.ticksPerSecond;
                        }
                    } else
                    {
                        cursorX = Engine.ticksPerSecond;
                    }
                    // Only gameMode 1 alternates activeSide; bit 4 of each cellFlags entry 0 is
                    // set for exactly the new active side.
                    if(gameMode == 1)
                    {
                        activeSide ^= 1;
                        Pitch.cellFlags[0][0] &= ~4;
                        Pitch.cellFlags[1][0] &= ~4;
                        Pitch.cellFlags[0][0] |= (short)(activeSide == 0 ? 4 : 0);
                        Pitch.cellFlags[1][0] |= (short)(activeSide == 1 ? 4 : 0);
                    } else
                    {
                        activeSide = 0;
                    }
                    // pauseTimer is set only when gameMode 4 arrives from state 2.
                    if(gameMode == 4 && previousState == 2)
                        pauseTimer = 20;
                    updateEnabled(true);
                    panels[0].clearFlagsA();
                    panels[1].clearFlagsA();
                    Pitch.clearMoveFlags();
                }
                return;
            }
            if(newState == 7)
            {
                if(Game.sessionType == 4)
                    Game.ready = false;
                if(Game.sessionType == 1 && Game.subType == 2)
                    Game.showMessage(25);
                else
                    Game.showMessage(7);
                // holdTimer is started at 8 only if it is negative, so a hold already running is
                // not restarted.
                if(holdTimer < 0L)
                    holdTimer = 8L;
                return;
            }
            if(newState == 16)
            {
                Hud.showMenu(true, 2, -1);
                Game.setViewport(938, 612);
                return;
            }
            if(newState == 9)
            {
                fatalityArmed = false;
                // While dragActive is set, state 9 completes the drag and returns without running
                // any phase handling.
                if(dragActive)
                {
                    dragActive = false;
                    pieceTimer = 32;
                    pieceTimerLimit = defaultPieceTimer;
                    Pitch.resetVelocity(Pitch.motionState);
                    Pitch.motionState[0] = posX;
                    Pitch.motionState[1] = posY;
                    Pitch.releaseUnit(frontPiece);
                    int partner[] = Pitch.partnerOf(frontPiece);
                    // If partnerOf returns null, the previous backPiece is kept.
                    if(partner != null)
                        backPiece = partner;
                    Pitch.setTarget(frontPiece, backPiece);
                    frontPiece[0] = posX;
                    frontPiece[1] = posY;
                    Pitch.selectUnit(frontPiece, newSide);
                    panels[activeSide].hasSlots = true;
                    Pitch.issueOrder(frontPiece, backPiece, 1, 2);
                    Pitch.placeUnitAt(backPiece, 0, 0, 10);
                    Pitch.setRunning(true);
                    return;
                }
                cursorX = Engine.ticksPerSecond * 3;
                Pitch.motionState[6] &= ~0x2000;
                switch(phase)
                {
                case 25:
                    awaitingInput = true;
                    if(gameMode != 2 && gameMode != 5)
                    {
                        Hud.refreshView(false);
                        return;
                    }
                    break;

                case 26:
                    {
                        buildWaypoints(countsRow);
                        countsRow[33] = -1;
                        // Difficulty is raised to 3 when the current waypoint is near a player,
                        // and set back to 2 otherwise.
                        if(isNearPlayer(currentWaypoint()))
                            difficulty = 3;
                        else
                            difficulty = 2;
                        if(isPaused)
                            restoreRoute(true);
                        int target[] = Pitch.targetOf(countsRow);
                        cursorPosAlt[0] = target[0];
                        cursorPosAlt[1] = target[1];
                        return;
                    }

                case 27:
                    panels[activeSide].hasSlots = false;
                    panels[activeSide].engaged = false;
                    Camera.stopTracking();
                    cursorPosAlt[0] = 12311;
                    cursorPosAlt[2] = 312;
                    updateTargetY(Pitch.getTeamFlag1(activeSide ^ 1));
                    cursorPosAlt[1] = targetY;
                    // The labels show the level and round as 1-based numbers; the panel is shown
                    // once per pending flag.
                    if(gameMode == 5 && scorePanelPending)
                    {
                        Game.labels[0][0] = Game.joinLabel(Game.labels[0][0], (new StringBuffer()).append("").append(levelIndex + 1).toString());
                        Game.labels[0][1] = Game.joinLabel(Game.labels[0][1], (new StringBuffer()).append("").append(roundIndex + 1).toString());
                        Hud.showPanel(0, 24, 2, 974, 0, 1, 1, true);
                        scorePanelPending = false;
                    }
                    if(isPaused)
                        restoreRoute(true);
                    return;

                case 28:
                    Pitch.setRunning(true);
                    panels[activeSide].setProfile(countsRow);
                    return;

                case 29:
                    Game.setViewport(9, 9);
                    return;

                case 30:
                    Game.setViewport(9, 9);
                    // In gameMode 2 a replay screen opens the first time, while replayStage is 0;
                    // on later entries the sequence does not end here.
                    if(gameMode == 2 && Game.replayStage == 0)
                    {
                        Game.replayStage = 1;
                        Hud.selectedSlot = Game.slotIndex + Game.slotBase;
                        Hud.openScreen(8);
                        return;
                    }
                    if(gameMode != 2)
                        endSequence();
                    break;

                default:
                    break;
                }
                return;
            }
            if(newState == 17)
            {
                fatalityArmed = false;
                // A drag ended in phase 43 does not repeat; otherwise this recursive call
                // re-enters state 17 with phase 43 and drag cleared, so the recursion stops there.
                if(dragActive && prevAction != 43)
                {
                    dragActive = false;
                    pieceTimer = 32;
                    pieceTimerLimit = defaultPieceTimer;
                    // The ball is placed on the same end-line spot used for the restart in state
                    // 3.
                    Pitch.motionState[0] = 12311 + (pathBuffer[0] < 12311 ? -3097 : 3097);
                    Pitch.motionState[1] = pathBuffer[1] < 16007 ? 1543 : 30472;
                    Pitch.motionState[2] = 0;
                    Pitch.resetVelocity(Pitch.motionState);
                    frontPiece[22] = frontPiece[35];
                    Pitch.setTarget(frontPiece, backPiece);
                    panels[activeSide].hasSlots = true;
                    frontPiece[2] = 0;
                    Pitch.placeUnitAt(frontPiece, Pitch.motionState[0], Pitch.motionState[1], 15);
                    changeState(17, 43, -1, -1);
                    Pitch.setRunning(true);
                    return;
                }
                Pitch.setRunning(true);
                // handlePhase is passed the previous state and phase.
                handlePhase(fadeAlpha, prevAction);
                return;
            }
            if(newState == 5)
            {
                // gameMode 5 skips the phase setup and runs handlePhase with the previous state
                // and phase.
                if(gameMode == 5)
                {
                    handlePhase(fadeAlpha, prevAction);
                    return;
                }
                int previousState = fadeAlpha;
                int previousPhase = prevAction;
                int stateCopy = previousState;
                switch(phase)
                {
                case 44:
                    {
                        linkCount = 3;
                        panels[0].resetCounters();
                        panels[1].resetCounters();
                        panels[0].setProfile(null);
                        panels[1].setProfile(null);
                        Camera.resetView();
                        Pitch.motionState[0] = pathBuffer[0] + (pathBuffer[0] < 12311 ? -256 : 256);
                        Pitch.motionState[1] = pathBuffer[1];
                        Pitch.motionState[2] = 0;
                        Pitch.resetVelocity(Pitch.motionState);
                        // fatalityArmed selects the nearest unit with mode 0 rather than mode 1.
                        if(fatalityArmed)
                            countsRow = findNearest(Pitch.motionState, activeSide, 0);
                        else
                            countsRow = findNearest(Pitch.motionState, activeSide, 1);
                        Pitch.placeUnitAt(countsRow, Pitch.motionState[0], Pitch.motionState[1], 11);
                        int helper[] = findNearestExcluding(Pitch.motionState, activeSide, 1, countsRow, null);
                        // The two helpers stand 3840 units from the ball, one facing each goal
                        // line (y 32015 and y 0); the sin and cos values are fixed point, scaled
                        // down by shifting right 16.
                        int farAngle = MathUtil.angleTo(Pitch.motionState[0], Pitch.motionState[1], 12311, 32015);
                        int nearAngle = MathUtil.angleTo(Pitch.motionState[0], Pitch.motionState[1], 12311, 0);
                        Pitch.placeUnitAt(helper, Pitch.motionState[0] + (MathUtil.sin(farAngle) * 3840 >> 16), Pitch.motionState[1] + (MathUtil.cos(farAngle) * 3840 >> 16), 186);
                        Pitch.setTarget(countsRow, helper);
                        selectedIndex = helper[9];
                        int second[] = findNearestExcluding(Pitch.motionState, activeSide, 1, countsRow, helper);
                        Pitch.placeUnitAt(second, Pitch.motionState[0] + (MathUtil.sin(nearAngle) * 3840 >> 16), Pitch.motionState[1] + (MathUtil.cos(nearAngle) * 3840 >> 16), 186);
                        goalFlag = 1;
                        return;
                    }

                case 45:
                    {
                        // The waypoint is read before buildWaypoints rebuilds the list.
                        int waypoint[] = currentWaypoint();
                        buildWaypoints(countsRow);
                        pruneWaypoints(7680);
                        selectedIndex = waypoint[9];
                        countsRow[32] = waypoint[9];
                        difficulty = 2;
                        int target[] = Pitch.targetOf(countsRow);
                        cursorPosAlt[0] = target[0];
                        cursorPosAlt[1] = target[1];
                        return;
                    }

                case 46:
                    return;

                case 47:
                    Game.setViewport(9, 9);
                    cursorX = 5;
                    break;

                default:
                    break;
                }
                return;
            }
            if(newState == 8)
            {
                int previousState = fadeAlpha;
                int previousPhase = prevAction;
                int stateCopy = previousState;
                Game.setViewport(9, 9);
                switch(phase)
                {
                case 12:
                    awaitingInput = true;
                    Hud.refreshView(false);
                    return;

                case 13:
                    Game.setViewport(9, 9);
                    // The cursor that gets jittered depends on team flag 2: random offsets of up
                    // to half the track width along x and up to 312 along entry 2.
                    if(Pitch.getTeamFlag2(activeSide) == 0)
                    {
                        cursorPosAlt[0] += MathUtil.random() % trackWidth / 2;
                        cursorPosAlt[2] += MathUtil.random() % 624 / 2;
                        break;
                    }
                    cursorPosOther[0] += MathUtil.random() % trackWidth / 2;
                    cursorPosOther[2] += MathUtil.random() % 624 / 2;
                    return;

                case 14:
                    if(gameMode != 3 && (gameMode != 1 || level != 4))
                    {
                        // Each hint is shown once, flagged by tutorialFlags entry 103 or 101, and
                        // only to the local active side outside sessionType 4.
                        if(Game.tutorialFlags[103] == 0 && activeSide2 == activeSide && Game.sessionType != 4)
                        {
                            Hud.showHint(939, 1);
                            Game.tutorialFlags[103] = 1;
                        }
                        return;
                    }
                    if(Game.tutorialFlags[101] == 0 && activeSide2 == activeSide && Game.sessionType != 4)
                    {
                        Hud.showHint(939, 1);
                        Game.tutorialFlags[101] = 1;
                        break;
                    }
                    return;

                case 15:
                    Stats.counter = 0;
                    Game.setViewport(9, 9);
                    break;

                default:
                    break;
                }
                return;
            }
            if(newState == 6)
            {
                fatalityArmed = false;
                if(dragActive)
                {
                    dragActive = false;
                    pieceTimer = 32;
                    pieceTimerLimit = defaultPieceTimer;
                    Pitch.setTarget(frontPiece, backPiece);
                    frontPiece[0] = Pitch.motionState[0];
                    frontPiece[1] = Pitch.motionState[1];
                    frontPiece[21] = 64;
                    Pitch.selectUnit(frontPiece, newSide);
                    panels[activeSide].hasSlots = true;
                    Pitch.issueOrder(frontPiece, backPiece, 1, 2);
                    Pitch.setRunning(true);
                    return;
                }
                int previousState = fadeAlpha;
                int previousPhase = prevAction;
                int stateCopy = previousState;
                cursorX = Engine.ticksPerSecond * 3;
                switch(phase)
                {
                case 16:
                    awaitingInput = true;
                    Hud.refreshView(false);
                    return;

                case 17:
                    {
                        buildWaypoints(countsRow);
                        Pitch.setRunning(true);
                        if(isNearPlayer(currentWaypoint()))
                            difficulty = 3;
                        else
                            difficulty = 2;
                        if(isPaused)
                            restoreRoute(true);
                        int target[] = Pitch.targetOf(countsRow);
                        cursorPosAlt[0] = target[0];
                        cursorPosAlt[1] = target[1];
                        return;
                    }

                case 18:
                    panels[activeSide].setProfile(countsRow);
                    return;

                case 19:
                    Game.setViewport(9, 9);
                    cursorX = 5;
                    break;

                default:
                    break;
                }
                return;
            }
            if(newState == 14)
            {
                handleIdle();
                return;
            }
            if(newState == 4)
            {
                cursorX = 36;
                // On levels 0 and 2, and on a draw, both sides get formation 6; otherwise the side
                // with more goals gets 6 and the other side gets 7.
                if(level != 0 && level != 2 && Pitch.cellFlags[0][6] != Pitch.cellFlags[1][6])
                {
                    if(Pitch.cellFlags[0][6] > Pitch.cellFlags[1][6])
                    {
                        Pitch.setFormation(0, 6);
                        Pitch.setFormation(1, 7);
                    } else
                    {
                        Pitch.setFormation(0, 7);
                        Pitch.setFormation(1, 6);
                    }
                } else
                {
                    Pitch.setFormation(0, 6);
                    Pitch.setFormation(1, 6);
                }
                setSideMode(1);
                if(gameMode != 3 && (gameMode != 1 || level != 4))
                {
                    if(level == 0)
                        Hud.showNotice(true, 1);
                    else
                    if(level == 1)
                        Hud.showNotice(true, 3);
                }
                Hud.showSummary();
                return;
            }
            if(newState == 15)
            {
                cursorX = 30;
                return;
            }
            if(newState == 13)
            {
                // Without arrival outside sessionType 4, the menu for the phase is opened;
                // sessionType 4 jumps to the state in arg1, arg2, and otherwise the saved snapshot
                // is restored without rerunning its setup.
                if(!arrived && Game.sessionType != 4)
                {
                    Pitch.units[0][0][2] = 0;
                    Pitch.units[1][0][2] = 0;
                    switch(phase)
                    {
                    case 33:
                        Game.savedState = Game.defaultState;
                        Game.showMessage(27);
                        Hud.showMenu(true, 0, -1);
                        break;

                    case 34:
                        Hud.showMenu(true, 2, -1);
                        break;

                    case 35:
                        Hud.showMenu(true, 1, 5);
                        break;

                    case 36:
                        Hud.showMenu(true, 1, 0);
                        break;

                    case 37:
                        Hud.showMenu(true, 1, 1);
                        break;

                    case 38:
                        Hud.showMenu(true, 1, 3);
                        break;

                    case 39:
                        Hud.showMenu(true, 1, 4);
                        break;

                    default:
                        break;
                    }
                } else
                if(Game.sessionType == 4)
                {
                    changeState(arg1, arg2, -1, -1);
                } else
                {
                    // Return to the state that was active before
                    state = fadeAlpha;
                    phase = prevAction;
                    arg1 = prevArg1;
                    arg2 = pendingSelection;
                }
                // arrived is always cleared when leaving this branch.
                arrived = false;
                return;
            }
            if(newState == 12)
            {
                Pitch.setFormation(0, 0);
                Pitch.setFormation(1, 0);
                // The other side's cellFlags entry 12 is counted, and entry 11 also when the
                // unit's entry 61 equals 2.
                Pitch.cellFlags[newSide ^ 1][12]++;
                enqueue(boardA[12], boardA[11], cursorIndex, 1);
                boardA[52] = boardA[61];
                if(boardA[52] != 2)
                {
                    Pitch.placeUnitAt(boardA, 0, 0, 76);
                    return;
                }
                Pitch.cellFlags[newSide ^ 1][11]++;
                Pitch.placeUnitAt(boardA, 0, 16007, 75);
                enqueue(boardA[12], boardA[11], cursorIndex, 2);
            } else
            if(newState == 18)
            {
                runSequence();
            }
        }
    }
}
