package unnamed;

final class AiDriver {
    public static final byte[] baseOffsets = {45, 45, 15, 15, -1, 0, -1};
    private static byte[] randomRanges = {1, 3, 1, 1, 0, 0, 0};
    public static int gameMode;
    public static int activeSide;
    public static int pauseTimer;
    private static int[] boardCache;
    public static int[] boardSnapshot;
    private static boolean arrived;
    protected static Actor[] panels;
    public static int activeSide2;
    public static int currentState;
    public static int currentArg1;
    public static int currentArg2;
    public static int cursorX;
    private static int frameCounter;
    public static int phase;
    public static int actionState;
    public static int[] boardA;
    public static int[] boardB;
    public static int level;
    private static byte currentDigit;
    public static int blinkStep;
    public static int blinkFrame;
    private static int idleTicks;
    protected static int defaultPick;
    private static int[] comboSteps = new int[20];
    public static PackedString renderer;
    public static boolean fatalityArmed = false;
    public static boolean dragActive = false;
    public static int cooldown2;
    public static int activeIndex;
    private static int baseDelay = 0;
    public static int budget;
    private static int[] bufferB;
    public static int menuState;

    public static final void refreshPlayers() {
        // Only the controlled side gets the keys, but both actors move forward one frame.
        panels[activeSide2].setMoveIndex(GameEngine.keysDown);
        for(int idx = 0; idx < 2; ++idx) {
            panels[idx].updateFrame();
        }

    }

    private static void runPhaseLogic() {
        if(phase == 11) {
            if(cursorX == 1) {
                Game.startEffect(23);
            }

            if(gameMode == 1 || gameMode == 6) {
                Game.updateView(9, 9);
            }

            if(panels[0].rooted || panels[1].rooted || gameMode == 2) {
                resetBoard();
                Actor unit1 = panels[0];
                panels[1].moveIndex = 0;
                unit1.moveIndex = 0;
                Actor unit2 = panels[0];
                panels[1].rooted = false;
                unit2.rooted = false;
            }

            if(panels[0].visible || panels[1].visible) {
                ActionChooser.setFormation(0, 4);
                ActionChooser.setFormation(1, 4);
                changeState(1, 1, -1, -1);
            }

            // && comes before ||, so cursorX is decremented only when autoAdvance is set; either
            // of soft keys 1 or 2 skips ahead at once.
            if(Controls.autoAdvance && cursorX-- == 0 || Controls.softKey == 1 || Controls.softKey == 2) {
                changeState(1, 1, -1, -1);
            }
        } else {
            if(phase == 1) {
                if(cursorX == baseDelay && (gameMode == 1 || gameMode == 6)) {
                    setSideMode(2);
                }

                if(gameMode == 1 || gameMode == 6) {
                    Game.updateView(9, 9);
                }

                if(panels[0].rooted || panels[1].rooted) {
                    resetBoard();
                    Actor unit1 = panels[0];
                    panels[1].moveIndex = 0;
                    unit1.moveIndex = 0;
                    Actor unit2 = panels[0];
                    panels[1].rooted = false;
                    unit2.rooted = false;
                }

                if(panels[0].visible || panels[1].visible) {
                    resetBoard();
                    Actor unit1 = panels[0];
                    panels[1].moveIndex = 0;
                    unit1.moveIndex = 0;
                    Actor unit2 = panels[0];
                    panels[1].visible = false;
                    unit2.visible = false;
                }

                if(isStopped()) {
                    for(int idx = 0; idx < 2; ++idx) {
                        panels[idx].setProfile(ActionChooser.units[idx][0]);
                    }
                }

                // Predecrement: the move to phase 2 happens on the frame where cursorX reaches 0,
                // not the frame after.
                if(--cursorX <= 0) {
                    changeState(1, 2, -1, -1);
                }

                ActionChooser.motionState[0] = 12311;
                ActionChooser.motionState[1] = 16007;
                ActionChooser.motionState[2] = 0;
            } else if(phase == 2) {
                if(panels[0].rooted || panels[1].rooted || gameMode == 2) {
                    resetBoard();
                    Actor unit1 = panels[0];
                    panels[1].moveIndex = 0;
                    unit1.moveIndex = 0;
                    Actor unit2 = panels[0];
                    panels[1].rooted = false;
                    unit2.rooted = false;
                }

                BattleTactics.clampRows();
                // Any non-zero level, or a moment when isStopped() is false, goes straight to
                // phase 3. At level 0 that step waits for at least two blink steps and for either
                // an actor becoming visible or the countdown running out.
                if((panels[0].visible || panels[1].visible) && blinkStep >= 2 && level == 0 || --cursorX <= 0 && blinkStep >= 2 && level == 0 || level != 0 || !isStopped()) {
                    changeState(1, 3, -1, -1);
                }

                ActionChooser.motionState[0] = 12311;
                ActionChooser.motionState[1] = 16007;
                ActionChooser.motionState[2] = 0;
                // The meter only grows if the increase would stay strictly below meterMax, so it
                // never reaches or passes the cap.
                if(currentState == 1 && phase == 2 && blinkStep < 2 && blinkFrame != 7 && blinkFrame != -1 && level == 0 && idleTicks > defaultPick / 2 && Game.meterValue + Game.meterStep < Game.meterMax) {
                    Game.meterValue += Game.meterStep;
                }

                // A visible actor moves the blink forward at once and returns early, so the idle
                // counter below is not advanced on that frame.
                if(level == 0) {
                    if(panels[0].visible || panels[1].visible) {
                        cycleBlink(true);
                        idleTicks = 0;
                        Actor unit1 = panels[0];
                        panels[1].moveIndex = 0;
                        unit1.moveIndex = 0;
                        Actor unit2 = panels[0];
                        panels[1].visible = false;
                        unit2.visible = false;
                        return;
                    }

                    // With no input for more than defaultPick frames the blink moves forward by
                    // itself; the meter above needs only half of that wait.
                    if(++idleTicks > defaultPick) {
                        cycleBlink(false);
                        idleTicks = 0;
                    }
                }
            } else if(phase == 3) {
                if(panels[0].visible || panels[1].visible) {
                    cursorX = 1;
                }

                BattleTactics.clampRows();
                if(--cursorX <= 0) {
                    BattleTactics.resetPositions();
                    int idx = 0;
                    int idx2 = 10;

                    // Searches slots 10 down to 1 for the first unit whose field 52 is not 2; slot
                    // 0 is never picked. If every slot is 2, idx stays 0 and the next loop may
                    // take slot 10 instead.
                    while(idx2 > 0) {
                        if(ActionChooser.units[activeSide][idx2][52] == 2) {
                            --idx2;
                        } else {
                            ActionChooser.moveUnitTo(ActionChooser.units[activeSide][idx2], 11799, 16007, 5);
                            idx = idx2;
                            ActionChooser.units[activeSide][idx2][0] = 11799;
                            ActionChooser.units[activeSide][idx2][1] = 16007;
                            break;
                        }
                    }

                    for(int idx3 = 10; idx3 > 0; --idx3) {
                        if(ActionChooser.units[activeSide][idx3][52] != 2 && idx3 != idx) {
                            // The target given to moveUnitTo (13335) is not the position stored
                            // just below (12823).
                            ActionChooser.moveUnitTo(ActionChooser.units[activeSide][idx3], 13335, 16007, 6);
                            ActionChooser.units[activeSide][idx3][0] = 12823;
                            ActionChooser.units[activeSide][idx3][1] = 16007;
                            break;
                        }
                    }

                    changeState(1, 4, -1, -1);
                }
            } else if(phase == 4) {
                if(ActionChooser.getTeamFlag2(activeSide) == 0 && ActionChooser.getTeamFlag2(activeSide ^ 1) == 0 && cursorX < 0) {
                    panels[activeSide].visible = true;
                }

                BattleTactics.clampRows();
                Controls.updateInput();
                // For flag 0 the countdown by itself advances the phase; for flag 2 the actor of
                // the active side must also be visible. && before || means cursorX is decremented
                // at most once per frame.
                if(ActionChooser.getTeamFlag2(activeSide) == 0 && --cursorX <= 0 || ActionChooser.getTeamFlag2(activeSide) == 2 && --cursorX <= 0 && panels[activeSide].visible) {
                    changeState(2, -1, -1, -1);
                    Controls.setCommand(5, 0, 0, 0, 0, 0, 0, false);
                    int idx = 0;

                    for(int idx2 = 10; idx2 > 0; --idx2) {
                        if(ActionChooser.units[activeSide][idx2][52] != 2) {
                            ActionChooser.moveUnitTo(ActionChooser.units[activeSide][idx2], 0, 0, 0);
                            idx = idx2;
                            break;
                        }
                    }

                    for(int idx2 = 10; idx2 > 0; --idx2) {
                        if(ActionChooser.units[activeSide][idx2][52] != 2 && idx2 != idx) {
                            panels[activeSide].wounded = true;
                            updateEnabled(true);
                            ActionChooser.selectUnit(ActionChooser.units[activeSide][idx2], activeSide);
                            ActionChooser.steerToward(ActionChooser.motionState, ActionChooser.units[activeSide][idx2], 1);
                            ActionChooser.moveUnitTo(ActionChooser.units[activeSide][idx2], 0, 0, 10);
                            if(ActionChooser.getTeamFlag2(activeSide) == 2) {
                                panels[activeSide].setProfile(ActionChooser.units[activeSide][idx2]);
                            }
                            break;
                        }
                    }
                }
            } else if(phase != 8 && phase != 9) {
                if(phase == 20) {
                    if(cursorX-- <= 0) {
                        changeState(currentArg1, currentArg2, -1, -1);
                    }
                } else if(phase == 31) {
                    // Mask 80 tests bits 4 and 6 of the move index; either one starts the drag
                    // while fatalityArmed is set.
                    if(fatalityArmed && (panels[activeIndex].moveIndex & 80) != 0) {
                        dragActive = true;
                    }

                    if(Controls.dialogState == 5) {
                        fatalityArmed = false;
                        if(dragActive) {
                            cooldown2 = 32;
                            selectNextSide(actionState);
                            return;
                        }

                        if(actionState == 3) {
                            selectNextSide(actionState);
                            return;
                        }

                        Controls.setDialogVisible(false);
                        if(Controls.dialogResult == 1) {
                            // Moves board A back by 512 and board B forward by 512 before phase 5.
                            // Fields 21 and 22 are set to the same value, 224 for A and 160 for B.
                            boardA[1] = boardA[1] - 512;
                            int[] arr = boardA;
                            boardA[22] = 224;
                            arr[21] = 224;
                            boardB[1] += 512;
                            int[] arr1 = boardB;
                            boardB[22] = 160;
                            arr1[21] = 160;
                            changeState(1, 5, -1, -1);
                        }
                    }
                } else if(phase == 32) {
                    if(fatalityArmed && (panels[activeIndex].moveIndex & 80) != 0) {
                        dragActive = true;
                    }

                    if(Controls.dialogState == 5) {
                        fatalityArmed = false;
                        changeState(9, 25, -1, -1);
                    }
                } else if(phase == 5 && Controls.dialogDone) {
                    Controls.setDialogVisible(false);
                    if(Controls.dialogResult == 1) {
                        if(gameMode == 5) {
                            boardA[52] = 1;
                            // Once field 61 is 3 or more the match ends and play goes back to
                            // state 3. The count still rises after that check, so the first setup
                            // happens with the value before it was raised.
                            if(boardA[61] >= 3) {
                                Game.matchRunning = false;
                                menuState = 0;
                                Game.resetProgress();
                                GameEngine.selectedIndex = 58;
                                Game.meterMax = 0;
                                GameEngine.setState(3);
                                Game.matchLoaded = false;
                            } else {
                                setupBoard();
                                Controls.setDialogVisible(true);
                            }

                            ++boardA[61];
                        } else {
                            changeState(12, -1, -1, -1);
                        }
                    }
                }
            } else if(--cursorX <= 0) {
                if(gameMode == 3 || gameMode == 1 && level == 4) {
                    pauseTimer = 1;
                    return;
                }

                int idx;
                // Ball row below 16007 with team flag 1, or above it with flag 0, gives side 0;
                // anything else gives side 1, and that includes a row of exactly 16007.
                if(ActionChooser.motionState[1] < 16007 && ActionChooser.getTeamFlag1(0) == 1 || ActionChooser.motionState[1] > 16007 && ActionChooser.getTeamFlag1(0) == 0) {
                    idx = 0;
                } else {
                    idx = 1;
                }

                if(gameMode == 1) {
                    // In mode 1 play passes to the other side from idx; mode 2 always gives side
                    // 0.
                    activeSide = idx ^ 1;
                } else if(gameMode == 2) {
                    activeSide = 0;
                }

                ActionChooser.motionState[0] = 12311;
                ActionChooser.motionState[1] = 16007;
                ActionChooser.setFormation(0, 1);
                ActionChooser.setFormation(1, 1);
                if(gameMode == 2) {
                    changeState(1, 3, 2, -1);
                    return;
                }

                if(Game.replayMode != 0) {
                    arrived = false;
                    if(idx == 0) {
                        changeState(13, 36, 1, 3);
                    } else {
                        changeState(13, 37, 1, 3);
                    }
                } else {
                    changeState(1, 3, -1, -1);
                }
            }
        }

    }

    private static void advanceFrame() {
        ++frameCounter;
        if(ActionChooser.isFlag40()) {
            // While flag 40 is set, actionStates 0-2 choose mode 32 or 16 from the row of the ball
            // compared with 16007 and skip tick().
            if(actionState != 0 && actionState != 1 && actionState != 2) {
                tick();
            } else {
                int idx;
                updateMode(idx = ActionChooser.motionState[1] < 16007?32:16);
            }
        } else {
            ++ActionChooser.cellFlags[activeSide][7];
            ++ActionChooser.cellFlags[activeSide][1];
            // Counter 20 goes no higher than 150. The first frame it passes 72 it jumps to 150, so
            // the profile event below fires only once until the counter is reset.
            if(ActionChooser.cellFlags[activeSide][20] < 150) {
                ++ActionChooser.cellFlags[activeSide][20];
            }

            if(ActionChooser.cellFlags[activeSide][20] > 72 && ActionChooser.cellFlags[activeSide][20] < 150) {
                ActionChooser.cellFlags[activeSide][20] = 150;
                if(panels[activeSide].profile != null) {
                    ++panels[activeSide].profile[79];
                    onEvent(6, panels[activeSide].profile, (int[])null);
                }
            }

            ++ActionChooser.getCurrentUnit()[76];
            if(level != 4) {
                for(int idx = 0; idx < 2; ++idx) {
                    if(panels[idx].isDone()) {
                        panels[idx].setActive(false);
                    }
                }
            }

            // Rows and tactics are not updated in mode 3 or in mode 1 at level 4; tick() runs in
            // every case.
            if(gameMode != 3 && (gameMode != 1 || level != 4)) {
                BattleTactics.layoutRows();
                BattleTactics.updateTactics();
            }

            tick();
        }

    }

    private static void finishRound() {
        panels[0].setProfile(null);
        panels[1].setProfile(null);
        // Nothing happens until the countdown has run out and the dialog has reached state 5; the
        // profiles above are cleared every frame before that.
        if(--cursorX <= 0 && Controls.dialogState == 5) {
            if(gameMode == 3) {
                GameEngine.selectedIndex = -1;
                Game.matchRunning = false;
                Game.clearMatch();
                GameEngine.setState(3);
                Game.matchLoaded = false;
            } else {
                for(int idx = 0; idx < 2; ++idx) {
                    // A side whose opponent scored 0 adds 1 to field 74 of all 11 of its units.
                    if(ActionChooser.cellFlags[idx ^ 1][6] == 0) {
                        for(int idx2 = 0; idx2 < 11; ++idx2) {
                            ++ActionChooser.units[idx][idx2][74];
                        }

                        if(idx == activeSide2) {
                            applyScoreEvent(16);
                        }
                    }

                    if(Game.gameType == 1 && Game.gameSubType == 1 || Game.gameType == 5) {
                        ActionChooser.activeIndex2 = ActionChooser.findBestReceiver(idx);
                    }
                }

                if(Game.gameType == 1 || Game.gameType == 5) {
                    if(Game.gameType == 1) {
                        if(Game.gameSubType == 2) {
                            Game.roundPending = false;
                            GameEngine.selectedIndex = 60;
                            int idx = ActionChooser.units[activeSide2][Game.selectedPlayer][11];
                            if((Game.stats[idx] & 56) != 0) {
                                Game.suspendedFlag = true;
                            }
                        } else if(Game.isSeasonOver()) {
                            Game.screenReady = false;
                            GameEngine.selectedIndex = 32;
                        } else {
                            Game.screenReady = false;
                            GameEngine.selectedIndex = 30;
                        }
                    } else {
                        Game.screenReady = false;
                        GameEngine.selectedIndex = 31;
                    }

                    // Each stats entry keeps two 3-bit counters, bits 3-5 (mask 56) and bits 6-8
                    // (mask 448); each is cleared and written back one lower, so a count of 1
                    // drops to 0 and 0 stays 0. Example: 56 & 40 (count 5) is stored as 32 (count
                    // 4).
                    for(int idx = 0; idx < 18; ++idx) {
                        int idx2 = (Game.stats[idx + 0] & 56) >> 3;
                        // -57 is ~56 and clears only bits 3-5, leaving every other bit of the
                        // entry as it was.
                        Game.stats[idx + 0] &= -57;
                        if(idx2 > 1) {
                            --idx2;
                            Game.stats[idx + 0] |= idx2 << 3;
                        }

                        int idx3 = (Game.stats[idx + 0] & 448) >> 6;
                        // -449 is ~448 and clears only bits 6-8; the lower counter, already
                        // rewritten, is left alone.
                        Game.stats[idx + 0] &= -449;
                        if(idx3 > 1) {
                            --idx3;
                            Game.stats[idx + 0] |= idx3 << 6;
                        }

                        // Entries 40 to 57 are zeroed for every one of the 18 slots once the round
                        // ends.
                        Game.stats[idx + 40] = 0;
                    }

                    // Entries 61/62 keep the highest score the opponent has reached and the
                    // stats[60] value at that time; a tie does not replace the older record.
                    if(Game.stats[61] < ActionChooser.cellFlags[activeSide2 ^ 1][6]) {
                        Game.stats[61] = ActionChooser.cellFlags[activeSide2 ^ 1][6];
                        Game.stats[62] = Game.stats[60];
                    }

                    if(Game.stats[63] < ActionChooser.cellFlags[activeSide2][6]) {
                        Game.stats[63] = ActionChooser.cellFlags[activeSide2][6];
                        Game.stats[64] = Game.stats[60];
                    }

                    // Entries 65..68 hold the widest losing margin with both scores; 69..72 below
                    // hold the widest winning margin. Only a strictly larger margin replaces a
                    // record.
                    if(ActionChooser.cellFlags[activeSide2 ^ 1][6] > ActionChooser.cellFlags[activeSide2][6] && Game.stats[65] < ActionChooser.cellFlags[activeSide2 ^ 1][6] - ActionChooser.cellFlags[activeSide2][6]) {
                        Game.stats[65] = ActionChooser.cellFlags[activeSide2 ^ 1][6] - ActionChooser.cellFlags[activeSide2][6];
                        Game.stats[68] = Game.stats[60];
                        Game.stats[66] = ActionChooser.cellFlags[activeSide2 ^ 1][6];
                        Game.stats[67] = ActionChooser.cellFlags[activeSide2][6];
                    }

                    if(ActionChooser.cellFlags[activeSide2][6] > ActionChooser.cellFlags[activeSide2 ^ 1][6] && Game.stats[69] < ActionChooser.cellFlags[activeSide2][6] - ActionChooser.cellFlags[activeSide2 ^ 1][6]) {
                        Game.stats[69] = ActionChooser.cellFlags[activeSide2][6] - ActionChooser.cellFlags[activeSide2 ^ 1][6];
                        Game.stats[72] = Game.stats[60];
                        Game.stats[70] = ActionChooser.cellFlags[activeSide2 ^ 1][6];
                        Game.stats[71] = ActionChooser.cellFlags[activeSide2][6];
                    }

                    Game.stats[73] = ActionChooser.activeIndex2;

                    for(int idx = 0; idx < 18; ++idx) {
                        int[] arr = ActionChooser.units[activeSide2][idx];
                        if(Game.gameSubType == 2) {
                            // This subtype adds 6400 per round and also lifts the value to at
                            // least 12800, so it always ends in 12800..25600. Example: 3000
                            // becomes 9400, then 12800.
                            arr[82] = MathUtil.min(arr[82] + 6400, 25600);
                            arr[82] = MathUtil.max(arr[82], 12800);
                        } else {
                            // Other subtypes add 4800 up to the 25600 cap with no floor, so 3000
                            // becomes 7800.
                            arr[82] = MathUtil.min(arr[82] + 4800, 25600);
                        }
                    }

                    Game.commitRecords();
                    Game.commitRankings();
                    // The same three arrays go to different save slots (10-12, 6-8, 14) depending
                    // on game type, so a type's data must not be written to another type's slot.
                    if(Game.gameType == 1 && Game.gameSubType == 1) {
                        Game.saveArray(Game.stats, 256, 10, false);
                        Game.saveArray(Game.squadData, 18, 11, false);
                        Game.saveArray(Game.squadExtra, 18, 12, false);
                    } else if(Game.gameType == 5) {
                        Game.saveArray(Game.stats, 256, 6, false);
                        Game.saveArray(Game.squadData, 18, 7, false);
                        Game.saveArray(Game.squadExtra, 18, 8, false);
                    } else {
                        // Counts rounds in a row where the opponent scored 0; reaching 3 unlocks 2
                        // a single time.
                        if(ActionChooser.cellFlags[activeSide2 ^ 1][6] == 0) {
                            ++Game.shutoutStreak;
                            if(Game.shutoutStreak >= 3 && !Game.isUnlocked(2)) {
                                Game.unlock(2);
                            }
                        } else {
                            Game.shutoutStreak = 0;
                        }

                        // Counts rounds in a row with budget of 850 or more; reaching 4 unlocks 0.
                        // Any round below 850 resets the count.
                        if(budget >= 850) {
                            ++Game.highScoreStreak;
                            if(Game.highScoreStreak >= 4 && !Game.isUnlocked(0)) {
                                Game.unlock(0);
                            }
                        } else {
                            Game.highScoreStreak = 0;
                        }

                        Game.saveArray(Game.stats, 256, 14, false);
                        Game.seasonOver = Game.isSeasonOver();
                        // A true idx means settings[30] is 2; once the season is over this changes
                        // a loss from 1 to 3 and a win from 0 to 2.
                        int idx = Game.settings[30] == 2?1:0;
                        if(ActionChooser.cellFlags[activeSide2 ^ 1][6] > ActionChooser.cellFlags[activeSide2][6]) {
                            if(Game.seasonOver) {
                                if(idx != 0) {
                                    Game.resultType = 3;
                                } else {
                                    Game.resultType = 1;
                                }
                            } else {
                                Game.resultType = 1;
                            }
                        } else if(ActionChooser.cellFlags[activeSide2 ^ 1][6] == ActionChooser.cellFlags[activeSide2][6]) {
                            Game.resultType = 2;
                        } else if(Game.seasonOver) {
                            if(idx != 0) {
                                Game.resultType = 2;
                            } else {
                                Game.resultType = 0;
                            }
                        } else {
                            Game.resultType = 0;
                        }
                    }
                } else {
                    GameEngine.selectedIndex = 1;
                }

                if(gameMode == 1) {
                    if(Game.replayMode == 0 || Controls.replayCount <= 0) {
                        changeState(7, -1, -1, -1);
                        return;
                    }

                    changeState(16, -1, -1, -1);
                } else if(cursorX < -100) {
                    Game.matchRunning = false;
                    Game.clearMatch();
                    GameEngine.setState(3);
                    Game.matchLoaded = false;
                }

            }
        }
    }
}
