package unnamed;

// Match controller: the per-frame tick that advances the match state machine, with its phase handling and timers.
final class AiDriver {

    public static final byte[] baseOffsets = { 45, 45, 15, 15, -1, 0, -1};
    private static byte[] randomRanges = {1, 3, 1, 1, 0, 0, 0};
    public static int gameMode;
    public static int activeSide;
    public static int pauseTimer;
    private static int[] pathBuffer;
    private static int lastSide;
    private static int[] boardCache;
    public static int targetX;
    public static int targetY;
    public static boolean isPaused = false;
    protected static Actor[] panels;
    public static int localSide;
    public static int currentState;
    public static int currentArg1;
    public static int currentArg2;
    private static boolean awaitingInput;
    public static int cursorX;
    private static int frameCounter;
    public static int phase;
    public static int fadeAlpha;
    public static int prevAction;
    private static int prevArg1;
    private static int pendingSelection;
    public static int actionState;
    public static int newSide;
    public static int posX;
    public static int posY;
    public static int[] focusUnit;
    public static int[] lastUnit;
    public static int[] activeUnit;
    public static int[] countsRow;
    public static int[] cursorPosAlt;
    public static int difficulty = 2;
    public static int goalFlag;
    public static int linkCount;
    private static int[] shooterIndex;
    public static int roundCount;
    public static int level;
    public static int hintCount;
    private static byte currentDigit;
    private static int eventX;
    private static int eventY;
    private static int eventZ;
    private static int eventW;
    public static int tickCount = 0;
    public static boolean isSoundOn;
    public static PackedString renderer;
    public static boolean fatalityArmed = false;
    public static boolean dragActive = false;
    public static int restartCooldown;
    public static int kickoffCountdown;
    public static int activeIndex;
    public static boolean holdFlag = false;
    private static long holdTimer = -1;
    public static boolean isLooping;
    private static long lastTick = 0;
    public static int topSpeed;
    public static int runSpeed;
    public static int chaseSpeed;
    public static int baseSpeed;
    public static int walkSpeed;
    public static int jogSpeed;
    public static int turnSpeed;
    public static int markSpeed;
    public static int aiSkill;
    private static int kickoffDelay;
    public static int aiAccuracy;
    public static int aiAggression;
    public static int aiReactionDelay;
    public static int aiErrorMargin;
    public static int aiHesitation;
    private static int aiSpread;
    private static int aiRange;
    public static int aiDelay;
    public static int aiShotPower;
    public static int budget;
    private static int[] bonusLimits;
    private static int[] counters;
    public static int levelIndex;
    public static int elapsedMs;
    public static int lastTimeMs;
    public static boolean isBonusRound;
    private static boolean finishPending;
    private static boolean finishRequested;
    public static boolean isHardMode;
    public static int activeRowIndex;
    private static int lastVibrateTime;

    public static void tickGame() {
        String stateLabel = "match state : " + currentState + "  sub state : " + phase;
        int tier = Game.speedSetting;
        // A negative speed setting falls back to tier 2. Any tier other than 1 to 3 matches no
        // case below and leaves the tuning values from the previous frame in place.
        if (tier < 0) {
            tier = 2;
        }
        // Scale the tuning values to the selected speed tier.
        switch (tier) {
            case 1:
                // Speeds are per-second rates in 1/256 units, scaled by the frame rate. For
                // example, at fps 20, tier 1 gives baseSpeed = 640 * 20 / 256 = 50.
                baseSpeed = (640 * GameEngine.fps) / 256;
                topSpeed = (768 * GameEngine.fps) / 256;
                runSpeed = (GameEngine.fps * 640) / 256;
                chaseSpeed = (GameEngine.fps * 640) / 256;
                markSpeed = (384 * GameEngine.fps) / 256;
                jogSpeed = (307 * GameEngine.fps) / 256;
                turnSpeed = (GameEngine.fps << 8) / 256;
                walkSpeed = (GameEngine.fps << 8) / 256;
                aiSkill = 8;
                kickoffDelay = 48;
                aiAccuracy = 50;
                aiAggression = 80;
                aiReactionDelay = 130;
                aiErrorMargin = 20;
                aiHesitation = 50;
                aiSpread = 384;
                aiRange = 1024;
                aiDelay = 268;
                aiShotPower = 512;
                break;
            case 2:
                baseSpeed = (1024 * GameEngine.fps) / 256;
                topSpeed = (1152 * GameEngine.fps) / 256;
                runSpeed = (GameEngine.fps << 10) / 256;
                chaseSpeed = (GameEngine.fps << 10) / 256;
                markSpeed = (GameEngine.fps * 768) / 256;
                jogSpeed = (GameEngine.fps * 640) / 256;
                turnSpeed = (GameEngine.fps << 9) / 256;
                walkSpeed = (GameEngine.fps << 9) / 256;
                aiSkill = 28;
                kickoffDelay = 56;
                aiAccuracy = 100;
                aiAggression = 110;
                aiReactionDelay = 80;
                aiErrorMargin = 15;
                aiHesitation = 40;
                aiSpread = 256;
                aiRange = 768;
                aiDelay = 217;
                aiShotPower = 768;
                break;
            case 3:
                baseSpeed = (1408 * GameEngine.fps) / 256;
                topSpeed = (1536 * GameEngine.fps) / 256;
                runSpeed = (GameEngine.fps * 1408) / 256;
                chaseSpeed = (GameEngine.fps * 1408) / 256;
                markSpeed = (1024 * GameEngine.fps) / 256;
                jogSpeed = (GameEngine.fps * 896) / 256;
                turnSpeed = (GameEngine.fps * 768) / 256;
                walkSpeed = (GameEngine.fps * 768) / 256;
                aiSkill = 36;
                kickoffDelay = 64;
                aiAccuracy = 120;
                aiAggression = 150;
                aiReactionDelay = 50;
                aiErrorMargin = 10;
                aiHesitation = 30;
                aiSpread = 128;
                aiRange = 512;
                aiDelay = 153;
                aiShotPower = 1280;
                break;
        }
        ++tickCount;
        // This counts down every frame with no floor, so it goes negative once it runs out.
        // Readers must test it with < or <=, not == 0.
        --kickoffCountdown;
        if (restartCooldown > 0) {
            --restartCooldown;
        }
        if (isSoundOn && Game.gameType != 4) {
            resumeTimer();
            isSoundOn = false;
        }
        ActionChooser.updateTimers();
        ActionChooser.teamStats[activeSide][1]++;
        // The counter is reset before it is incremented. On a dead-ball frame it therefore ends
        // the frame at 1, not 0.
        if (ActionChooser.isBallDead() || !ActionChooser.isBallInPlay()) {
            ActionChooser.teamStats[activeSide][20] = 0;
        }
        if (ActionChooser.teamStats[activeSide][20] < 150) {
            ActionChooser.teamStats[activeSide][20]++;
        }
        // Once the counter passes 72 it jumps to 150, which is also the ceiling for the increment
        // above. The event therefore fires once per live-ball spell and not again until the
        // counter is reset.
        if (ActionChooser.teamStats[activeSide][20] > 72 && ActionChooser.teamStats[activeSide][20] < 150) {
            ActionChooser.teamStats[activeSide][20] = 150;
            if (panels[activeSide].profile != null) {
                panels[activeSide].profile[79]++;
                onEvent(6, panels[activeSide].profile, null);
            }
        }
        if (gameMode == 2) {
            // In command mode, a command is taken from Game unless matchType 6 suppresses the
            // overlay/pending path and inputMode is 1. Otherwise commandIndex is cleared to -1 so
            // no prompt is shown.
            if (Game.matchType != 6 && (Controls.overlayState == 5 || Game.hasPendingCommand()) || Game.inputMode != 1) {
                Controls.commandIndex = Game.nextCommand();
            } else {
                Controls.commandIndex = -1;
            }
            if (Controls.commandIndex >= 0) {
                if (Game.inputMode == 2) {
                    Controls.showCommand(9);
                } else {
                    Controls.showCommand(8);
                }
            }
        }
        if (gameMode == 5) {
            int timeNow = (int)Clock.now();
            if (finishRequested) {
                if (Controls.fadeState == 1) {
                    finishRound();
                    Controls.startFade(true);
                }
            } else {
                if (isHardMode && Controls.overlayState == 5) {
                    isHardMode = false;
                    levelIndex++;
                    Game.inMatch = false;
                    GameEngine.transition = 55;
                    GameEngine.setState(3);
                    Game.matchActive = false;
                }
            }
            if (isBonusRound) {
                // Only the time between ticks is accumulated. lastTimeMs is moved forward every
                // tick, so time before the bonus round starts is never counted.
                elapsedMs += timeNow - lastTimeMs;
                lastTimeMs = timeNow;
            } else {
                if ((currentState == 9 && phase == 27 && Controls.fadeState == 2 && Controls.isFadeDone()) || (Controls.fadeState == 2 && phase == 28)) {
                    isBonusRound = true;
                    Clock.now();
                    lastTimeMs = (int)Clock.now();
                }
            }
            if (isBonusRound && (activeSide == 1 || (!BallTrajectory.isActive() && ActionChooser.isInPenaltyArea(ActionChooser.ball) && currentState == 2 && activeUnit[28] != 38)) && Controls.fadeState == 2) {
                advanceStep(false);
                ++counters[0];
            }
            // bonusLimits[5] is in seconds and elapsedMs is in milliseconds, hence the * 1000. The
            // limit only applies while currentState is 9.
            if (elapsedMs >= bonusLimits[5] * 1000 && currentState == 9) {
                counters[4] = elapsedMs;
                ++counters[1];
                bonusLimits[5] = bonusLimits[5];
                finishPending = true;
                Controls.startFade(false);
                isBonusRound = false;
                // Elapsed time is kept across this round trip once counter 61 of the row reaches
                // 2. Before that it restarts from zero.
                if (ActionChooser.teams[0][activeRowIndex][61] < 2) {
                    elapsedMs = 0;
                }
            }
            // finishPending is set above with a fade-out. The round is only closed once the fade
            // reports state 1, which can be several ticks later.
            if (Controls.fadeState == 1 && finishPending) {
                finishPending = false;
                ++counters[5];
                focusUnit = ActionChooser.teams[0][activeRowIndex];
                changeState(1, 5, -1, -1);
                Game.setSoftKeys(0, 0);
                ActionChooser.teams[0][activeRowIndex][61]++;
                ActionChooser.moveUnit(ActionChooser.teams[0][activeRowIndex], 0, 0, 0);
            }
        }
        for (int index = 0; index < 2; index++) {
            // Bit 4 of teamStats[index][0] is made to match "index is the active side". This
            // happens only when the bit disagrees and teamStats[activeSide][1] has passed
            // teamStats[index][2]; otherwise the loop skips the team.
            if (((ActionChooser.teamStats[index][0] & 4) != 4 || activeSide == index) && ((ActionChooser.teamStats[index][0] & 4) != 0 || activeSide != index) || ActionChooser.teamStats[activeSide][1] <= ActionChooser.teamStats[index][2]) {
                continue;
            }
            ActionChooser.teamStats[index][0] &= ~4;
            ActionChooser.teamStats[index][0] |= (activeSide == index ? 4 : 0);
        }
        stateMachine: {
            if (currentState == 1) {
                runPhaseLogic();
            } else if (currentState == 19) {
                if (panels[localSide].visible) {
                    if (isLooping) {
                        Game.saveState();
                        buildQueueText();
                        Game.resumeScreen = -1;
                        Game.inMatch = false;
                        GameEngine.setState(3);
                        Game.matchActive = false;
                    } else {
                        panels[localSide].visible = false;
                    }
                }
            } else if (currentState == 2) {
                advanceFrame();
            } else if (currentState == 3) {
                --cursorX;
                panels[0].animation.advance();
                panels[1].animation.advance();
                ActionChooser.resetUnits();
                // 0x50 is the same moveIndex mask used for key presses in state 7. dragActive is
                // latched here and consumed in phase 45.
                if (fatalityArmed && (panels[activeIndex].moveIndex & 0x50) != 0) {
                    dragActive = true;
                }
                if (gameMode != 2 || Game.matchType == 6) {
                    if (cursorX <= 0) {
                        // Argument 40 outside command mode is rerouted: through state 13 when
                        // dialogMode is 2, or straight to state 17 otherwise. All other target
                        // pairs go through unchanged unless the shootout rules below apply.
                        if (currentArg2 == 16 || currentArg2 == 40) {
                            if (gameMode != 2 && currentArg2 == 40) {
                                if (Game.dialogMode == 2) {
                                    changeState(13, 38, 17, 40);
                                } else {
                                    changeState(17, 40, -1, -1);
                                }
                            } else {
                                changeState(currentArg1, currentArg2, -1, -1);
                            }
                        } else if (gameMode != 3 && (gameMode != 1 || level != 4)) {
                            changeState(currentArg1, currentArg2, -1, -1);
                        } else {
                            // In shootout play, the pending state is not entered. Setting
                            // pauseTimer to 1 lets the shootout block further down fire in this
                            // same tick.
                            pauseTimer = 1;
                        }
                    }
                }
            } else if (currentState != 19) {
                if (currentState == 5) {
                    switch (phase) {
                        case 44:
                            cursorX = GameEngine.fps;
                            if (fatalityArmed && (panels[activeIndex].moveIndex & 0x50) != 0) {
                                dragActive = true;
                            }
                            if (activeUnit[28] == 12) {
                                changeState(5, 45, -1, -1);
                            }
                            break;
                        case 45:
                            fatalityArmed = false;
                            if (!dragActive) {
                                tickReplan(activeSide, activeUnit);
                                pruneWaypoints(7680);
                                int[] target = ActionChooser.targetOf(activeUnit);
                                if (target != null) {
                                    countsRow[0] = target[0];
                                    countsRow[1] = target[1];
                                }
                                panels[activeSide].updateStamina();
                                if (cursorX == 0 || panels[activeSide].visible) {
                                    if (Controls.fadeState == 2) {
                                        changeState(5, 47, -1, -1);
                                        panels[activeSide].engaged = true;
                                    }
                                }
                                break;
                            } else {
                                dragActive = false;
                                restartCooldown = 32;
                                kickoffCountdown = kickoffDelay;
                                changeState(5, 47, -1, -1);
                                panels[activeSide].engaged = true;
                                break;
                            }
                        case 46:
                            panels[activeSide].setProfile(activeUnit);
                            break;
                        case 47:
                            ActionChooser.resetPositions(true);
                            // Play resumes only once the ball's x lies strictly between 1 and
                            // 24621. Until then phase 47 repeats every tick.
                            if (ActionChooser.ball[0] > 1 && ActionChooser.ball[0] < 24621) {
                                changeState(2, -1, -1, -1);
                            }
                            break;
                    }
                } else if (currentState == 6) {
                    switch (phase) {
                        case 16:
                            if (Controls.fadeState == 1) {
                                // awaitingInput guards the one-time setup. It is cleared first so
                                // the block cannot run twice for the same restart.
                                if (awaitingInput) {
                                    awaitingInput = false;
                                    if (gameMode == 2) {
                                        activeSide = localSide;
                                    } else {
                                        activeSide = lastSide ^ 1;
                                    }
                                    awaitingInput = false;
                                    linkCount = 2;
                                    ActionChooser.resetPositions(true);
                                    ActionChooser.resetUnits();
                                    Game.setSoftKeys(9, 9);
                                    panels[0].resetState();
                                    panels[1].resetState();
                                    panels[0].setProfile(null);
                                    panels[1].setProfile(null);
                                    int[] prevUnit = activeUnit;
                                    activeUnit = ActionChooser.getAlternateUnit(1, activeSide);
                                    // A unit that loses the active role while in status 11 or 12
                                    // is sent back to its stored spot (fields 25 and 26) with
                                    // status 71.
                                    if (prevUnit != activeUnit && prevUnit != null && (prevUnit[28] == 11 || prevUnit[28] == 12)) {
                                        ActionChooser.moveUnit(prevUnit, prevUnit[25], prevUnit[26], 71);
                                    }
                                    // The ball x and y are each snapped to one of two fixed values
                                    // according to which side of 12311 and 16007 the path buffer
                                    // point lies.
                                    ActionChooser.ball[0] = pathBuffer[0] < 12311 ? 150 : 24472;
                                    ActionChooser.ball[1] = pathBuffer[1] < 16007 ? 150 : 24472 + 7393;
                                    ActionChooser.ball[2] = 0;
                                    ActionChooser.placeBall(ActionChooser.ball);
                                    goalFlag = 1;
                                    CAudioPlaceholder.update();
                                    CAudioPlaceholder.focusBall();
                                    if (activeUnit[28] != 12) {
                                        // The taker is placed 1280 units from the ball, on the
                                        // side away from the nearer x edge. It is not moved if it
                                        // is already at status 12.
                                        ActionChooser.moveUnit(activeUnit, ActionChooser.ball[0] + (ActionChooser.ball[0] < 12311 ? -1280 : 1280), ActionChooser.ball[1], 11);
                                    }
                                    CAudioPlaceholder.snap();
                                    buildWaypoints(activeUnit);
                                    if (Game.progressFlags[106] == 0 && localSide == activeSide && Game.gameType != 4) {
                                        Controls.showTip(941, 0);
                                        Game.progressFlags[106] = 1;
                                    }
                                    CAudioPlaceholder.refresh();
                                }
                                // This check also runs on the setup tick itself. If the unit is
                                // already at status 12, phase 17 can start in the same frame.
                                if (activeUnit != null && activeUnit[28] == 12) {
                                    changeState(6, 17, -1, -1);
                                    goalFlag = 1;
                                    CAudioPlaceholder.refresh();
                                    Controls.startFade(true);
                                }
                                if (isPaused) {
                                    restoreRoute(false);
                                }
                            }
                            break;
                        case 17:
                            if (Controls.fadeState == 2) {
                                tickReplan(activeSide, activeUnit);
                                if (activeSide != localSide) {
                                    Game.setSoftKeys(9, 9);
                                }
                                int[] target = ActionChooser.targetOf(activeUnit);
                                // Reaching the current waypoint near a player forces difficulty 3
                                // for the rest of the match. Nothing in this method lowers it
                                // again.
                                if (isNearPlayer(currentWaypoint())) {
                                    difficulty = 3;
                                }
                                countsRow[0] = target[0];
                                countsRow[1] = target[1];
                                panels[activeSide].updateStamina();
                            }
                            break;
                        case 18:
                            panels[activeSide].setProfile(activeUnit);
                            break;
                    }
                } else if (currentState == 9) {
                    switch (phase) {
                        case 25:
                            panels[activeSide].clearFlagsA();
                            if (Controls.fadeState == 1 || gameMode == 2 || gameMode == 5) {
                                // The same one-shot setup pattern is used as in phase 16:
                                // awaitingInput is cleared first so it runs once per restart.
                                if (awaitingInput) {
                                    awaitingInput = false;
                                    awaitingInput = false;
                                    activeSide = newSide;
                                    ActionChooser.resetPositions(false);
                                    linkCount = 0;
                                    Game.setSoftKeys(9, 9);
                                    Actor firstPanel = panels[0];
                                    panels[1].moveIndex = 0;
                                    firstPanel.moveIndex = 0;
                                    initArmies();
                                    int[] prevUnit = activeUnit;
                                    activeUnit = ActionChooser.getAlternateUnit(1, activeSide);
                                    if (prevUnit != activeUnit && prevUnit != null && (prevUnit[28] == 11 || prevUnit[28] == 12)) {
                                        ActionChooser.moveUnit(prevUnit, prevUnit[25], prevUnit[26], 71);
                                    }
                                    // placeBall is called before the ball is moved to posX/posY.
                                    // The placed position is therefore the previous one, and the
                                    // new coordinates are only written into the array afterwards.
                                    ActionChooser.placeBall(ActionChooser.ball);
                                    ActionChooser.ball[0] = posX;
                                    ActionChooser.ball[1] = posY;
                                    boolean ballInHalf = isNearCenter();
                                    CAudioPlaceholder.update();
                                    // goalFlag selects the follow-up phase: 0 leads to phase 27
                                    // and 1 leads to phase 26 once the taker reaches status 12.
                                    if (ballInHalf) {
                                        goalFlag = 0;
                                        if (gameMode != 2) {
                                            CAudioPlaceholder.reset();
                                            CAudioPlaceholder.focusBall();
                                        }
                                    } else {
                                        goalFlag = 1;
                                        if (gameMode != 2 && isOnHalf(ActionChooser.ball, ActionChooser.halfOf(activeSide))) {
                                            CAudioPlaceholder.focusBall();
                                        }
                                    }
                                    setBounds(ActionChooser.halfOf(activeSide ^ 1));
                                    // The offsets are shifted down by 8 before the angle lookup so
                                    // the multiplied terms stay within int range.
                                    int dirAngle = MathUtil.angleOf(targetX - ActionChooser.ball[0] >> 8, (targetY - ActionChooser.ball[1]) >> 8);
                                    // The taker is placed 1280 units behind the ball on the line
                                    // from the target through the ball. The sin/cos values are
                                    // reduced by >> 8 before multiplying by 1280 and shifting
                                    // again.
                                    ActionChooser.placeUnit(activeUnit, ActionChooser.ball[0] - ((MathUtil.cos(dirAngle) >> 8) * 1280 >> 8), ActionChooser.ball[1] - ((MathUtil.sin(dirAngle) >> 8) * 1280 >> 8), 0);
                                    if (activeUnit[28] != 12) {
                                        ActionChooser.moveUnit(activeUnit, ActionChooser.ball[0] - ((MathUtil.cos(dirAngle) >> 8) * 1280 >> 8), ActionChooser.ball[1] - ((MathUtil.sin(dirAngle) >> 8) * 1280 >> 8), 11);
                                    }
                                    if (gameMode != 5) {
                                        buildWaypoints(activeUnit);
                                    }
                                    // In modes 4 and 5 the unit's position is snapped to fields 15
                                    // and 16 instead of walking there.
                                    if (gameMode == 4 || gameMode == 5) {
                                        difficulty = 3;
                                        activeUnit[0] = activeUnit[15];
                                        activeUnit[1] = activeUnit[16];
                                    }
                                    if (gameMode == 2) {
                                        Controls.commandIndex = Game.commandBase + Game.commandOffset;
                                        Controls.showCommand(8);
                                    } else if (Game.progressFlags[107] == 0 && localSide == activeSide && Game.gameType != 4) {
                                        Controls.showTip(942, 0);
                                        Game.progressFlags[107] = 1;
                                    }
                                    setMode(0);
                                    CAudioPlaceholder.refresh();
                                }
                                if (activeUnit != null && activeUnit[28] == 12) {
                                    if (goalFlag == 0) {
                                        changeState(9, 27, -1, -1);
                                    } else {
                                        changeState(9, 26, -1, -1);
                                    }
                                    CAudioPlaceholder.refresh();
                                    // This gives a countdown of about three seconds, counted in
                                    // frames.
                                    cursorX = 3 * GameEngine.fps;
                                    if (gameMode != 2) {
                                        Controls.startFade(true);
                                    }
                                }
                                if (isPaused) {
                                    restoreRoute(false);
                                }
                            }
                            break;
                        case 26:
                            panels[activeSide].clearFlagsA();
                            tickReplan(activeSide, activeUnit);
                            if (activeSide != localSide) {
                                Game.setSoftKeys(9, 9);
                            }
                            if (isNearPlayer(currentWaypoint())) {
                                difficulty = 3;
                            }
                            int[] target = ActionChooser.targetOf(activeUnit);
                            countsRow[0] = target[0];
                            countsRow[1] = target[1];
                            panels[activeSide].updateStamina();
                            break;
                        case 27:
                            panels[activeSide].clearFlagsA();
                            tickReplan(activeSide, activeUnit);
                            if (gameMode != 2) {
                                checkFirstMove();
                            }
                            panels[activeSide].updateStamina();
                            break;
                        case 28:
                            panels[activeSide].setProfile(activeUnit);
                            break;
                    }
                } else if (currentState == 17) {
                    // Phases 41 and 42 only update the camera. They advance through changeState
                    // calls made elsewhere.
                    switch (phase) {
                        case 40:
                            if (Controls.fadeState == 1) {
                                startRound();
                                CAudioPlaceholder.update();
                                Controls.startFade(true);
                                CAudioPlaceholder.refresh();
                            }
                            break;
                        case 41:
                            CAudioPlaceholder.update();
                            break;
                        case 42:
                            CAudioPlaceholder.update();
                            break;
                    }
                } else if (currentState == 14) {
                    CAudioPlaceholder.update();
                } else if (currentState == 8) {
                    switch (phase) {
                        case 12:
                            if (Controls.fadeState == 1) {
                                awaitingInput = false;
                                linkCount = 4;
                                // This countdown of 22 frames is only consumed by the shootout
                                // branch below, through the post-decrement in the walk-up check.
                                cursorX = 22;
                                if (gameMode != 3 && (gameMode != 1 || level != 4)) {
                                    CAudioPlaceholder.update();
                                }
                                CAudioPlaceholder.follow(activeSide ^ 1, ActionChooser.teams[activeSide ^ 1][0]);
                                initArmies();
                                ActionChooser.ball[0] = 12311;
                                if (gameMode != 3 && (gameMode != 1 || level != 4)) {
                                    // Outside the shootout, the ball goes to the end chosen by the
                                    // half of the last unit's opposing side. In the shootout it
                                    // always goes to 28926.
                                    ActionChooser.ball[1] = ActionChooser.halfOf(lastUnit[12] ^ 1) == 0 ? 3089 : 28926;
                                } else {
                                    ActionChooser.ball[1] = 28926;
                                }
                                ActionChooser.ball[6] = 0;
                                ActionChooser.ball[2] = 0;
                                ActionChooser.placeBall(ActionChooser.ball);
                                if (gameMode == 3 || (gameMode == 1 && level == 4)) {
                                    activeUnit = ActionChooser.teams[activeSide][shooterIndex[activeSide]];
                                } else {
                                    activeUnit = ActionChooser.getAlternateUnit(2, activeSide);
                                }
                                if (activeUnit[28] != 12) {
                                    ActionChooser.moveUnit(activeUnit, ActionChooser.ball[0], ActionChooser.ball[1] + (ActionChooser.ball[1] > 16007 ? -1280 : 1280), 11);
                                }
                                cursorPosAlt[0] = countsRow[0] = 12311;
                                cursorPosAlt[2] = countsRow[2] = 312;
                                // The aim point's y follows the ball's end. It is 32015 for the
                                // shootout or for the far half, and 0 otherwise.
                                if ((gameMode == 3 || (gameMode == 1 && level == 4)) || ActionChooser.ball[1] > 16007) {
                                    cursorPosAlt[1] = countsRow[1] = 32015;
                                } else {
                                    cursorPosAlt[1] = countsRow[1] = 0;
                                }
                                CAudioPlaceholder.refresh();
                                goalFlag = 0;
                                if (activeUnit != null && activeUnit[28] == 12) {
                                    if (isBonusMode()) {
                                        if (!Controls.panelOpen) {
                                            Controls.setPanelOpen(true);
                                        }
                                        Controls.showMatchup(activeSide, activeUnit, ActionChooser.teams[activeSide ^ 1][0]);
                                    }
                                    changeState(8, 13, 8, 5);
                                    Controls.startFade(true);
                                    break;
                                }
                                // In the shootout the walk-up waits for cursorX to run down. The
                                // post-decrement makes it start on the tick that cursorX is read
                                // as 0.
                                if ((gameMode != 3 && (gameMode != 1 || level != 4) || cursorX-- <= 0) && activeUnit[28] != 11) {
                                    ActionChooser.moveUnit(activeUnit, ActionChooser.ball[0], ActionChooser.ball[1] + (ActionChooser.ball[1] < 16007 ? 1536 : -1536), 11);
                                    CAudioPlaceholder.refresh();
                                }
                            }
                            break;
                        case 13:
                            panels[activeSide].updateStamina();
                            goalFlag = 0;
                            if (gameMode == 3 || (gameMode == 1 && level == 4)) {
                                if (Game.progressFlags[100] == 0 && localSide == activeSide) {
                                    Controls.showTip(939, 0);
                                    Game.progressFlags[100] = 1;
                                } else if (Game.progressFlags[108] == 0 && localSide != activeSide) {
                                    Controls.showTip(976, 0);
                                    Game.progressFlags[108] = 1;
                                }
                            } else if (Game.progressFlags[102] == 0 && localSide == activeSide) {
                                Controls.showTip(939, 0);
                                Game.progressFlags[102] = 1;
                            } else if (Game.progressFlags[108] == 0 && localSide != activeSide) {
                                Controls.showTip(976, 0);
                                Game.progressFlags[108] = 1;
                            }
                            break;
                        case 14:
                            Game.setSoftKeys(9, 9);
                            panels[activeSide].setProfile(activeUnit);
                            break;
                    }
                    if (activeUnit != null && activeUnit[12] == localSide) {
                        boolean doVibrate = true;
                        if (gameMode == 3 || level == 4) {
                            // In the shootout, vibration is limited to ticks where either side
                            // already leads by more than the kicks the other has left, or from
                            // round 10 on.
                            doVibrate = ((ActionChooser.teamStats[0][15] + 1) > (ActionChooser.teamStats[1][15] + (5 - (roundCount + 1) / 2)) || (ActionChooser.teamStats[1][15] + 1) > (ActionChooser.teamStats[0][15] + (5 - (roundCount + 1 + 1) / 2))) ? true : (roundCount >= 10);
                        }
                        if (doVibrate) {
                            long now = Clock.now();
                            // Vibration is throttled to at most once per second. Both times are
                            // truncated to int, so the abs difference still works across the cast.
                            if (MathUtil.abs((int)now - lastVibrateTime) > 1000) {
                                GameEngine.vibrate(500);
                                lastVibrateTime = (int)now;
                            }
                        }
                    }
                } else if (currentState == 7) {
                    // While holdTimer is counting down, the rest of state 7 is skipped through the
                    // labelled break. When it drops below 0, keys are cleared so the held press is
                    // not read again.
                    if (holdTimer >= 0) {
                        --holdTimer;
                        if (holdTimer < 0) {
                            GameEngine.resetKeys();
                            GameEngine.pendingKey = 0;
                        } else {
                            break stateMachine;
                        }
                    }
                    cursorX = 100;
                    panels[0].setProfile(null);
                    panels[1].setProfile(null);
                    // holdFlag is re-armed only after the confirm keys are released. This makes
                    // one press act once, and the cases below clear it after acting.
                    if ((panels[localSide].moveIndex & 0x50) == 0) {
                        holdFlag = true;
                    }
                    // A press counts only if it is in moveIndex and not already marked in
                    // resetCount. Setting bit 0x40 in resetCount after handling is what marks it
                    // as consumed.
                    if ((panels[localSide].moveIndex & 0x50) != 0 && (panels[localSide].resetCount & 0x50) == 0) {
                        switch (Game.currentMenu) {
                            default:
                                break;
                            case 24:
                                if (holdFlag) {
                                    // Rewards are handed out one per confirm. Each one reopens
                                    // menu 24, and the match is only left once nextReward returns
                                    // -1.
                                    int reward = Game.nextReward();
                                    if (reward != -1) {
                                        int item = Game.rewardItem(reward);
                                        if (item != -1) {
                                            Game.inventory[0][0] = Game.addItem(Game.inventory[0][0], item, 0);
                                        }
                                        Game.showMenu(24);
                                        if (holdTimer < 0) {
                                            holdTimer = 8;
                                        }
                                    } else {
                                        buildQueueText();
                                        if (Game.gameType == 1 && Game.subType == 2) {
                                            Game.nextFixture();
                                        }
                                        if (Game.hasCelebration()) {
                                            Controls.menuVisible = false;
                                            changeState(19, -1, -1, -1);
                                            Game.showMenu(27);
                                        } else {
                                            Game.resumeScreen = -1;
                                            Game.inMatch = false;
                                            GameEngine.setState(3);
                                            Game.matchActive = false;
                                        }
                                    }
                                    holdFlag = false;
                                }
                                break;
                            case 17:
                                if ((panels[localSide].moveIndex & 0x50) != 0 && holdFlag) {
                                    if (Game.hasCelebration()) {
                                        Controls.menuVisible = false;
                                        changeState(19, -1, -1, -1);
                                        Game.showMenu(27);
                                    } else {
                                        Game.resumeScreen = -1;
                                        Game.inMatch = false;
                                        Game.saveState();
                                        GameEngine.setState(3);
                                        Game.matchActive = false;
                                    }
                                }
                                break;
                            case 25:
                                Game.showMenu(7);
                                panels[localSide].moveIndex = 0;
                                panels[localSide].resetCount |= 0x40;
                                GameEngine.keyPressed = 0;
                                break;
                            case 7:
                            case 8:
                            case 9:
                                if ((Game.gameType == 1 && Game.subType == 1) || Game.gameType == 5) {
                                    Game.showMenu(17);
                                    panels[localSide].moveIndex = 0;
                                    panels[localSide].resetCount |= 0x40;
                                    holdFlag = false;
                                    break;
                                }
                                Game.saveState();
                                if (Game.gameType == 4) {
                                    Game.showMenu(6);
                                    panels[localSide].moveIndex = 0;
                                    panels[localSide].resetCount |= 0x40;
                                    break;
                                }
                                // Unlock 4 is granted only when budget is exactly 1000.
                                if (budget == 1000 && !Game.isUnlocked(4)) {
                                    Game.unlock(4);
                                }
                                int reward = Game.nextReward();
                                if (reward != -1) {
                                    int item = Game.rewardItem(reward);
                                    if (item != -1) {
                                        Game.inventory[0][0] = Game.addItem(Game.inventory[0][0], item, 0);
                                    }
                                    Game.showMenu(24);
                                    if (holdTimer < 0) {
                                        holdTimer = 8;
                                    }
                                    holdFlag = false;
                                } else {
                                    if ((panels[localSide].moveIndex & 0x50) != 0 && holdFlag) {
                                        buildQueueText();
                                        if (Game.gameType == 1 && Game.subType == 2) {
                                            Game.nextFixture();
                                        }
                                        if (Game.hasCelebration()) {
                                            Controls.menuVisible = false;
                                            changeState(19, -1, -1, -1);
                                            Game.showMenu(27);
                                        } else {
                                            Game.resumeScreen = -1;
                                            Game.inMatch = false;
                                            GameEngine.setState(3);
                                            Game.matchActive = false;
                                        }
                                    }
                                }
                                panels[localSide].moveIndex = 0;
                                panels[localSide].resetCount |= 0x40;
                                break;
                        }
                    } else {
                        // Bit 0x20 leaves to state 3 only from menu 6. On any other menu it just
                        // clears the press.
                        if ((panels[localSide].moveIndex & 0x20) != 0) {
                            if (Game.currentMenu == 6) {
                                Game.resumeScreen = -1;
                                Game.inMatch = false;
                                GameEngine.transition = 1;
                                GameEngine.setState(3);
                                Game.matchActive = false;
                            }
                            panels[localSide].moveIndex = 0;
                            GameEngine.keyPressed = 0;
                        }
                    }
                } else if (currentState == 16) {
                    panels[0].setProfile(null);
                    panels[1].setProfile(null);
                    if (panels[0].silenced || panels[1].silenced) {
                        GameEngine.keyHeld = 0;
                        GameEngine.keyPressed = 0;
                        panels[localSide].moveIndex = 0;
                        panels[localSide].resetCount |= 0x40;
                        Actor secondPanel = panels[1];
                        panels[0].silenced = false;
                        secondPanel.silenced = false;
                        changeState(7, -1, -1, -1);
                    }
                    if (panels[localSide].poisoned) {
                        GameEngine.keyHeld = 0;
                        GameEngine.keyPressed = 0;
                        panels[localSide].moveIndex = 0;
                        Controls.startFade(false);
                        Actor secondPanel = panels[1];
                        panels[0].poisoned = false;
                        secondPanel.poisoned = false;
                    }
                } else if (currentState == 4) {
                    --cursorX;
                    if (cursorX == 0) {
                        Controls.clearMessages();
                        // In levels 0 and 2 the game always goes to the menu. For other levels,
                        // the decide block below only applies to the listed game types or setting
                        // 207.
                        if (level == 0 || level == 2) {
                            GameEngine.setState(7);
                            Game.progressFlags[1] = 1;
                            Game.showMenu(7);
                        } else if ((gameMode == 1 && (Game.gameType == 5 || Game.gameType == 2 || Game.gameType == 4 || Game.isCupMatch())) || Game.settings[207] == 2) {
                            int skipSet = 0;
                            boolean done = false;
                            decide: {
                                // A draw (equal teamStats[x][6]) with hints remaining extends play
                                // through level 1 to level 3. A result, or no hints, ends the
                                // match through state 15.
                                if (hintCount != 0 && ActionChooser.teamStats[0][6] == ActionChooser.teamStats[1][6]) {
                                    if (level == 1 && (hintCount == 1 || hintCount == 3)) {
                                        skipSet = 1;
                                        break decide;
                                    }
                                    if (level == 1 && hintCount == 2) {
                                        level = 3;
                                        skipSet = 1;
                                        break decide;
                                    }
                                    if (level == 3 && hintCount == 1) {
                                        done = true;
                                        break decide;
                                    }
                                    if (level == 3) {
                                        skipSet = 1;
                                        break decide;
                                    }
                                } else {
                                    done = true;
                                }
                            }
                            // done and skipSet are never both set. If neither is set (level 1 with
                            // other hint counts), neither path runs and only the key clearing
                            // below happens.
                            if (done) {
                                changeState(15, -1, -1, -1);
                            }
                            if (skipSet != 0) {
                                GameEngine.setState(7);
                                Game.progressFlags[1] = 1;
                                Game.showMenu(7);
                                Actor firstPanel = panels[0];
                                panels[1].defeated = true;
                                firstPanel.defeated = true;
                            }
                        } else {
                            changeState(15, -1, -1, -1);
                        }
                        Actor firstPanel = panels[0];
                        panels[1].moveIndex = 0;
                        firstPanel.moveIndex = 0;
                    }
                } else {
                    if (currentState == 15) {
                        tickMatchOver();
                    } else if (currentState == 13) {
                        Game.setSoftKeys(613, 9);
                        if (panels[0].summoned || panels[1].summoned) {
                            resumeTimer();
                            if (phase == 33) {
                                if (Game.returnMenu >= 0) {
                                    Game.showMenu(Game.returnMenu);
                                } else {
                                    Game.showMenu(27);
                                }
                            }
                            Controls.showDialog(false, -1, -1);
                            if (phase == 33) {
                                // Returning from phase 33 restores the saved state directly
                                // instead of calling changeState, so no entry actions of that
                                // state run again.
                                currentState = fadeAlpha;
                                phase = prevAction;
                                currentArg1 = prevArg1;
                                currentArg2 = pendingSelection;
                            } else {
                                GameEngine.resetKeys();
                                changeState(currentArg1, currentArg2, 2, -1);
                            }
                            Actor secondPanel = panels[1];
                            panels[0].summoned = false;
                            secondPanel.summoned = false;
                        }
                        // Returning early here skips the shootout timer, physics, unit updates and
                        // endFrame for every tick spent in state 13.
                        return;
                    } else if (currentState == 12) {
                        // Status 75 freezes the side-selection countdown.
                        if (focusUnit[28] != 75) {
                            --cursorX;
                            if (cursorX <= 0) {
                                selectNextSide(actionState);
                            }
                        }
                        if (Controls.fadeState == 1) {
                            focusUnit[0] = focusUnit[15];
                            focusUnit[1] = focusUnit[16];
                        }
                    } else if (currentState == 18) {
                        if (phase == 48) {
                            if (Controls.overlayState == 5) {
                                Controls.startFade(false);
                            }
                            if (Controls.fadeState == 1) {
                                changeState(18, 49, -1, -1);
                                if (ActionChooser.markedUnit != null && ActionChooser.markedUnit[12] == localSide && (Game.gameType != 1 || Game.subType != 2)) {
                                    Game.announce(0);
                                }
                            }
                        } else if (phase == 49) {
                            Controls.startFade(false);
                            if (Controls.fadeState == 1) {
                                changeState(18, 50, -1, -1);
                            }
                        } else if (phase == 50) {
                            Controls.startFade(true);
                            ActionChooser.faceTeam(ActionChooser.incomingUnit, ActionChooser.incomingUnit[12]);
                            ActionChooser.stepUnit(ActionChooser.incomingUnit);
                            ActionChooser.animateUnit(ActionChooser.incomingUnit);
                            Controls.followUnit(ActionChooser.incomingUnit);
                            if (ActionChooser.outgoingUnit[0] < 0) {
                                changeState(18, 51, -1, -1);
                            }
                        } else if (phase == 51) {
                            ActionChooser.faceTeam(ActionChooser.incomingUnit, ActionChooser.incomingUnit[12]);
                            ActionChooser.stepUnit(ActionChooser.incomingUnit);
                            ActionChooser.animateUnit(ActionChooser.incomingUnit);
                            ActionChooser.walkToBench(ActionChooser.incomingUnit);
                            Controls.followUnit(ActionChooser.incomingUnit);
                            Controls.project(ActionChooser.incomingUnit[0], ActionChooser.incomingUnit[1], ActionChooser.incomingUnit[2]);
                            int screenX = Controls.projected[0] - Controls.cameraX;
                            int screenY = Controls.projected[1] - Controls.cameraY;
                            int halfWidth = Controls.unitWidth;
                            int halfHeight = Controls.unitHeight;
                            --cursorX;
                            // Move on once the incoming unit leaves the visible area.
                            if ((((screenX + halfWidth < 0 || screenX - halfWidth > Controls.viewWidth || screenY + halfHeight < 0 || screenY - halfHeight > Controls.viewHeight) && Game.gameType != 4) || (Game.gameType == 4 && cursorX <= 0) || ActionChooser.incomingUnit[28] != 123)) {
                                changeState(18, 52, -1, -1);
                            }
                        } else if (phase == 52) {
                            Controls.startFade(false);
                            if (Controls.fadeState == 1) {
                                changeState(18, 53, -1, -1);
                            }
                        } else if (phase == 53) {
                            // The post-decrement fires once, on the tick cursorX reads as 0. If it
                            // is already below 0 on entry, it never fires.
                            if (cursorX-- == 0) {
                                int side = ActionChooser.outgoingUnit[12];
                                int playerIdx = side == localSide ? 0 : 1;
                                // These masks clear one flag bit on the incoming unit and one on
                                // the outgoing unit, and set another bit on the outgoing unit.
                                ActionChooser.incomingUnit[6] &= 0xFFDFFFFF;
                                ActionChooser.outgoingUnit[6] &= 0xFFEFFFFF;
                                ActionChooser.outgoingUnit[6] |= 0x400000;
                                // Field 9 (the slot index) is swapped first, because the team and
                                // lineup slots below are written using the swapped indices.
                                Game.swapStat(ActionChooser.incomingUnit, ActionChooser.outgoingUnit, 9);
                                Game.swapStat(ActionChooser.incomingUnit, ActionChooser.outgoingUnit, 55);
                                ActionChooser.teams[side][ActionChooser.incomingUnit[9]] = ActionChooser.incomingUnit;
                                ActionChooser.teams[side][ActionChooser.outgoingUnit[9]] = ActionChooser.outgoingUnit;
                                Game.lineup[playerIdx][ActionChooser.incomingUnit[9]] = ActionChooser.incomingUnit[11];
                                Game.lineup[playerIdx][ActionChooser.outgoingUnit[9]] = ActionChooser.outgoingUnit[11];
                                // The active-unit reference must follow the swap, or control would
                                // stay with the unit that left.
                                if (activeUnit == ActionChooser.outgoingUnit) {
                                    activeUnit = ActionChooser.incomingUnit;
                                }
                                CAudioPlaceholder.refresh();
                                if (ActionChooser.outgoingUnit == ActionChooser.markedUnit) {
                                    ActionChooser.markedUnit = null;
                                }
                                ActionChooser.outgoingUnit = null;
                                ActionChooser.incomingUnit = null;
                                ++Game.substitutionsUsed[side];
                                // The deferred event saved in eventX to eventW is either queued
                                // again or entered directly, after the substitution is done.
                                if (Game.hasQueuedEvent()) {
                                    queueEvent(eventX, eventY, eventZ, eventW);
                                } else {
                                    Game.showMenu(27);
                                    Controls.startFade(true);
                                    changeState(eventX, eventY, eventZ, eventW);
                                }
                            }
                        }
                    }
                }
            }
        }
        // In mode 4 the timer only counts down. The shootout block below is the one that acts on
        // reaching zero.
        if (gameMode == 4 && pauseTimer > 0) {
            --pauseTimer;
        }
        // Shootout: after each kick, either end the match or set up the next one.
        if (((gameMode == 3 || (gameMode == 1 && level == 4)) && pauseTimer > 0 && --pauseTimer == 0)) {
            Controls.startFade(false);
            if (Controls.fadeState == 1) {
                ++roundCount;
                if (gameMode == 3 || (gameMode == 1 && level == 4)) {
                    ActionChooser.teamStats[0][6] = ActionChooser.teamStats[0][15];
                    ActionChooser.teamStats[1][6] = ActionChooser.teamStats[1][15];
                }
                // Before round 10 the shootout ends when a side leads by more than the kicks the
                // other can still take. For example, at roundCount 6 with 3 to 0, 3 > 0 + (5 - 3)
                // ends it. From round 10 it ends after any even round with unequal scores.
                if ((roundCount >= 10 && (roundCount & 0x1) == 0 && ActionChooser.teamStats[0][15] != ActionChooser.teamStats[1][15]) || (roundCount < 10 && (ActionChooser.teamStats[0][15] > ActionChooser.teamStats[1][15] + (5 - roundCount / 2) || ActionChooser.teamStats[1][15] > ActionChooser.teamStats[0][15] + (5 - (roundCount + 1) / 2)))) {
                    Controls.showResult(true, 8);
                    changeState(15, -1, -1, -1);
                    Controls.startFade(true);
                } else {
                    ActionChooser.ball[0] = 12311;
                    ActionChooser.ball[1] = 28926;
                    ActionChooser.ball[6] = 0;
                    ActionChooser.placeBall(ActionChooser.ball);
                    pickTurn();
                }
            } else {
                // If the fade has not finished, the timer is set back to 1 so the next tick
                // retries. roundCount is advanced only once.
                pauseTimer = 1;
            }
        }
        boolean charging = false;
        boolean doCharge = false;
        // The timeout charge into state 4 only applies in normal play (currentState 2) outside
        // modes 2 to 5 and the level-4 shootout.
        if (gameMode != 4 && gameMode != 2 && gameMode != 5 && gameMode != 3 && (gameMode != 1 || level != 4)) {
            doCharge = currentState == 2;
        }
        if (doCharge && checkTimeout() > 0) {
            boolean validLane = true;
            // The lane is refused once the ball is past 24011 for half 0, or below 8003 for half
            // 1.
            if ((ActionChooser.halfOf(activeSide) == 0 && ActionChooser.ball[1] - 24011 > 0) || (ActionChooser.halfOf(activeSide) == 1 && ActionChooser.ball[1] - 8003 < 0)) {
                validLane = false;
            }
            if (Game.gameType == 4) {
                charging = (actionState == 0) ? true : false;
            } else {
                if (ActionChooser.isSetPiece()) {
                    validLane = false;
                } else if (ActionChooser.isFoulPending() || ActionChooser.isBallDead()) {
                    validLane = false;
                } else if (frameCounter < GameEngine.fps * 3) {
                    validLane = false;
                } else if (actionState != 0) {
                    validLane = false;
                }
                charging = validLane;
            }
            if (charging) {
                changeState(4, -1, -1, -1);
            }
        }
        // States 7 and 16 freeze physics and bounds. Units are still updated and the frame still
        // ends.
        if (currentState != 7 && currentState != 16) {
            updatePhysics();
            updateBounds();
        }
        ActionChooser.updateUnits();
        endFrame();
    }
}
