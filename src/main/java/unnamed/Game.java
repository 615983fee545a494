package unnamed;

/**
 * Front-end screen manager: the loading screens, menus, pause screens, options, competitions,
 * rewards and the save data kept around the match.
 */
public final class Game {

    // Screen flow. Screens are numbered; 27 is "back to play" (no screen of its own).
    public static int currentScreen = -1, targetScreen = -1, returnMenu = -1, resumeScreen = -1;
    public static int menuCount, popupState, transitionIndex = -1, exitMode, y1000 = 1, dialogMode;
    public static int savedState, defaultState = 27;
    public static boolean assetsLoaded, screenReady, hasSaveData, finished, inMatch, matchActive, ready;
    // Text ids of the soft key labels (9 is blank).
    public static int softLeft = 9, softRight = 9;

    // Match set-up: mode is the training lesson kind, subMode 2 scores points for the followed
    // player and 4 keeps a pause from interrupting play.
    public static int mode, subMode, matchPhase, inputMode = 1, replayIndex = -1, replayMode = 1, replayStage;
    public static int gameType = 2, subType, speedSetting = 2, numberFormat, roundSub;
    public static int meterValue, meterStep = 1, meterMax, cueTimer, cooldownTimer;
    public static int commandBase, commandOffset, slotIndex, slotBase, turnOwner, phase, noticeTimer;
    public static boolean swapPending, roundPending, seasonOver, suspendedFlag;
    public static boolean soundFx = true, vibration = true, showHints = true;
    // Substitutions: substitutionsCalled[side] queued, substitutionsShown[side] already walked on by the scene.
    public static int[] substitutionsCalled = new int[2], substitutionsShown = new int[2];
    public static int substitutingSide, stage;
    public static boolean[] hintFlags = new boolean[8], notices = new boolean[4], flagsTable = new boolean[64];

    // Persistent data: one-shot tip flags and settings, records, unlocks and the competition.
    public static int[] settings = new int[256], stats = new int[256], squadData = new int[18], squadExtra = new int[18];
    public static int[] tileData = new int[64], scoreParts = new int[8], substitutionsUsed = new int[2];
    public static int[][] lineup = new int[2][18], inventory = new int[1][1];
    public static int streak, total, shutoutStreak, highScoreStreak, resultType, selectedPlayer, focusUnit = -1;
    private static int unlocks, rewardsGiven;
    public static int[] points = new int[8];

    // Texts: templates filled with a value, the match log buffer and the unit names.
    public static PackedString[][] resultTexts = new PackedString[1][9], labels = new PackedString[1][2];
    public static PackedString[][] unitNames = new PackedString[2][18];
    public static PackedString textBuffer = new PackedString(256, 0);
    // The career player's name, entered on screen 61 (at most 8 characters).
    public static byte[] playerName = new byte[0];

    // itemTop: where drawOverlay drew the first item, below the screen's own rows
    private static int cursor, itemCount, title, touchItem = -1, exitTicks, pauseScreen = 1, itemTop;
    private static boolean touchDown, saved;
    private static int[] items = new int[10], actions = new int[10];
    private static Object fontState;
    private static Sprite font;
    private static int fontRotation;
    private static Sprite background;
    private static PackedString tmpText = new PackedString();

    private Game() {
    }

    /**
     * Called once from GameEngine.init: loads the texts, the font and the saved data.
     */
    public static void setup() {
        loadTexts();
        load();
    }

    private static void loadTexts() {
        // This runs until the font has loaded, so the texts are not loaded again after that.
        if (font == null) {
            byte[] pack = ResourceLoader.loadBytesByName("/lang.bin");
            if (pack != null && BitmapFont.loadTextPack(pack) > 0) {
                int locale = BitmapFont.resolveLocale(-1);
                // A negative result n is mapped to -1 - n, so -1 gives locale 0 and -3 gives
                // locale 2.
                BitmapFont.setLocale(locale < 0 ? -1 - locale : locale);
                BitmapFont.loadTextGroup(1);
                BitmapFont.loadTextGroup(2);
            }
            font = Sprite.load("/font.png");
        }
    }

    // ------------------------------------------------------------------ loading

    public static void reset() {
        touchDown = false;
        touchItem = -1;
        // a match left from its pause screen: the tap that paused it is over
        GameEngine.pendingTouchDrag = false;
    }

    public static void release() {
        background = null;
    }

    /**
     * Loads in slices: kind 2 boot, 1 back to the menus (target = screen to open), 3 the match.
     */
    public static void runStep(int kind, int step, int target) {
        if (step == 0) {
            loadTexts();
            // The match does not use the title picture.
            if (kind != 3) {
                background = Sprite.load("/title.png");
            }
        } else if (step == 1 && kind == 1) {
            if (target >= 0) {
                transitionIndex = target;
            }
            if (target == 55) {
                // a scenario was passed: its next level (AiDriver.levelIndex) is kept, not read back from the record
                save();
            }
            load();
        } else if (step == 1 && kind == 3) {
            BitmapFont.loadTextGroup(3);
            for (int i = 0; i < 9; i++) {
                resultTexts[0][i] = text(150 + i);
            }
            labels[0][0] = text(160);
            labels[0][1] = text(161);
            for (int s = 0; s < 2; s++) {
                for (int i = 0; i < 18; i++) {
                    // Names are the shirt numbers "#1" to "#18", by slot index plus one.
                    unitNames[s][i] = new PackedString(new StringBuffer().append('#').append(i + 1).toString());
                }
            }
            if (gameType == 1 && subType == 2 && playerName.length > 0) {
                // This replaces the "#n" name at the career player's place on the local side.
                unitNames[AiDriver.activeSide2][selectedPlayer] = new PackedString(new String(playerName));
            }
        } else if (step == 2 && kind == 3 && !finished) {
            // a new match sets the pitch up afresh, as the first of a run has it: every unit in its
            // first state with no links, eleven on the pitch and the rest on the bench, 0-0
            Pitch.loadResources();
            // each side's record (formation, style, kit): the player's club is row 0, the round's opponent row 1..7
            int[] teams = ResourceLoader.loadInts("/teams.bin", true), record = new int[11];
            for (int i = 0; i < 2; i++) {
                substitutionsUsed[i] = 0;
                // Substitutions called before this match do not count as queued for the scene.
                substitutionsShown[i] = substitutionsCalled[i];
                // startMatch has already raised stats[60], so round 1 meets row (1 + 6) % 7 + 1 =
                // 1, round 7 meets row 7, and an eighth would wrap to row 1. The row times 11 is
                // its offset in teams.
                System.arraycopy(teams, (i == AiDriver.activeSide2 ? 0 : (stats[60] + 6) % 7 + 1) * 11, record, 0, 11);
                AiDriver.loadRecord(i, record);
            }
            Pitch.markedUnit = null;
            meterValue = 0;
            meterMax = AiDriver.defaultPick;
            cueTimer = 0;
            replayStage = 0;
            // a lesson opens on its own screen (state 7, screen 11); -1 is the end of play
            replayIndex = AiDriver.gameMode == 2 ? mode : -1;
            // a lesson starts from its first step
            slotIndex = 0;
            commandOffset = 0;
            // Only this lesson's eight slots are cleared. slotBase is (mode - 1) * 8, so lesson 6
            // uses entries 40 to 47 of flagsTable's 64.
            for (int i = 0; i < 8; i++) {
                flagsTable[slotBase + i] = false;
            }
            matchPhase = 0;
            for (int i = 0; i < 4; i++) {
                notices[i] = false;
            }
        }
    }

    /**
     * Called when a loader ends: opens the screen the next state shows.
     */
    public static void exitScreen() {
        if (GameEngine.state == 0) {
            // The language list opens first only when no record was loaded and there is more than
            // one locale.
            goTo(!saved && BitmapFont.localeNames != null && BitmapFont.localeNames.length > 1 ? 19 : 0);
        } else if (GameEngine.state == 3) {
            // 55: a scenario was passed, the scenario screen offers the next one.
            int t = transitionIndex == 55 ? 58 : transitionIndex;
            // Only the competition and scenario screens are kept as targets; any other lands on
            // the main menu, screen 1.
            goTo(t == 30 || t == 31 || t == 32 || t == 58 || t == 60 ? t : 1);
        } else if (GameEngine.state == 5) {
            // Only a reload kept by the options returns to its pause screen; any other match opens
            // on screen 27, play.
            currentScreen = hasSaveData ? currentScreen : 27;
            hasSaveData = false;
            finished = false;
        }
    }

    public static void resetScreen() {
        popupState = 0;
    }

    public static void loadScreen() {
        if (background == null) {
            background = Sprite.load("/title.png");
        }
    }

    public static void updateScreen() {
        // The app exits once the counter passes one second of ticks.
        if (++exitTicks > GameEngine.ticksPerSecond) {
            BitmapFont.exitApp("");
        }
    }

    // ------------------------------------------------------------------ screens

    /**
     * Opens screen n: sets the title, the items with their actions and the soft keys.
     */
    public static void goTo(int n) {
        TextEntry.commit();
        currentScreen = n;
        cursor = 0;
        itemCount = 0;
        title = 9;
        boolean paused = GameEngine.state == 7 || GameEngine.state == 10;
        switch (n) {
            case 0:
                title = 6;
                add(1, 200);
                add(2, 201);
                break;
            case 1:
                if (paused) {
                    pauseMenu(13, true, true);
                    break;
                }
                title = 9;
                add(100, 4);
                add(10, 5);
                add(11, 14);
                add(102, 15);
                add(101, 202);
                add(15, 16);
                break;
            case 2:
            case 10:
                pauseMenu(13, n == 10, true);
                break;
            case 3:
                pauseMenu(13, false, false);
                break;
            case 11:
            case 18:
                pauseMenu(n == 18 ? 37 : 13, false, false);
                break;
            case 7:
                title = AiDriver.level == 0 ? 25 : 26;
                add(14, 210);
                break;
            case 6:
                title = 26;
                add(14, 211);
                break;
            case 4:
                title = 100;
                add(104, 220);
                add(105, 221);
                add(106, 222);
                add(107, 223);
                add(108, 23);
                add(109, 225);
                add(110, 226);
                break;
            case 23:
                title = 108;
                for (int i = 0; i < 6; i++) {
                    add(130 + i, 230 + i);
                }
                break;
            case 5:
            case 28:
                title = 10;
                add(GameEngine.soundOn ? 16 : 17, 240);
                add(Controls.controlMode == 0 ? 18 : Controls.controlMode == 1 ? 28 : 27, 241);
                // Labels 42 to 44 stand for settings 1 to 3; a value below 1 shows setting 2's
                // label.
                add(41 + (speedSetting < 1 ? 2 : speedSetting), 242);
                add(vibration ? 38 : 39, 244);
                add(numberFormat == 3 ? 126 : 127, 243);
                add(settings[207] == 2 ? 41 : 40, 245);
                if (!paused && BitmapFont.localeNames != null && BitmapFont.localeNames.length > 1) {
                    add(24, 19);
                }
                break;
            case 19:
                title = 24;
                // At most ten locales are listed, as actions 250 to 259.
                for (int i = 0; BitmapFont.localeNames != null && i < BitmapFont.localeNames.length && i < 10; i++) {
                    add(-1, 250 + i);
                }
                break;
            case 14:
                title = 11;
                break;
            case 15:
                title = 102;
                break;
            case 16:
                title = 103;
                add(1, 203);
                add(2, 1);
                break;
            case 30:
            case 32:
                title = n == 30 ? 113 : 115;
                add(14, 212);
                break;
            case 31:
                title = 114;
                add(14, 212);
                break;
            case 58:
                title = 110;
                add(14, 226);
                add(3, 1);
                break;
            case 60:
                title = 106;
                add(14, suspendedFlag ? 1 : 222);
                add(3, 1);
                break;
            case 12:
            case 13:
            case 21:
            case 22:
                title = 30;
                break;
            case 61:
                title = 106;
                add(4, 227);
                TextEntry.initialize(0, 8, playerName, playerName.length);
                break;
            default:
                // The match's own screens (17, 21, 22, 24, 25, 27, ...) keep AiDriver's soft keys.
                return;
        }
        // The left soft key shows label 4 when the screen has items. The right one shows 3 where
        // back leads somewhere, or on a pause screen other than 6 and 7.
        setScreen(itemCount > 0 ? 4 : 9, parent(n) >= 0 || paused && n != 7 && n != 6 ? 3 : 9);
    }

    private static void pauseMenu(int t, boolean restart, boolean options) {
        // This is kept so that options and help opened from here lead back to this pause screen.
        pauseScreen = currentScreen;
        title = t;
        add(7, 205);
        if (currentScreen == 1) {
            // in open play the bench's next man can be sent on at the next dead ball
            add(45, 208);
        }
        if (restart && gameType == 2) {
            add(8, 206);
        }
        if (options) {
            add(10, 28);
            add(11, 14);
        }
        add(12, 207);
    }

    private static void add(int text, int action) {
        items[itemCount] = text;
        actions[itemCount++] = action;
    }

    /** Sets the soft key labels (text ids, 9 = blank). */
    public static void setScreen(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    /** The screen that goes back from screen n with the right soft key (-1: none). */
    private static int parent(int n) {
        switch (n) {
            case 5:
            case 14:
            case 15:
            case 19:
                // In state 1 back goes to screen 0, in state 4 to the main menu, and otherwise to
                // the pause screen that opened it.
                return GameEngine.state == 1 ? 0 : GameEngine.state == 4 ? 1 : pauseScreen;
            case 4:
            case 16:
            case 58:
            case 60:
                return 1;
            case 28:
                return pauseScreen;
            case 23:
            case 61:
                return 4;
            default:
                return -1;
        }
    }

    private static void select(int i) {
        if (i < 0 || i >= itemCount) {
            return;
        }
        cursor = i;
        int a = actions[i];
        // Actions below 200 are screen numbers opened directly; 200 and above are commands.
        if (a < 200) {
            goTo(a);
            return;
        }
        switch (a) {
            case 200:
            case 201:
                GameEngine.soundOn = a == 200;
                GameEngine.setSoundEnabled(GameEngine.soundOn);
                save();
                GameEngine.setState(2);
                return;
            case 202:
                GameEngine.loadMoreGames();
                GameEngine.setState(8);
                return;
            case 203:
                exitMode = 1;
                save();
                GameEngine.setState(11);
                return;
            case 205:
            case 210:
                resume();
                return;
            case 208:
                // The count is raised before the outgoing player is marked, so the first call
                // marks slot outgoingIndex(side, 1) = 10.
                substitutionsCalled[AiDriver.activeSide2]++;
                Pitch.markedUnit = Pitch.units[AiDriver.activeSide2][outgoingIndex(AiDriver.activeSide2, substitutionsCalled[AiDriver.activeSide2])];
                resume();
                return;
            case 206:
                hasSaveData = false;
                finished = false;
                startMatch(AiDriver.gameMode);
                return;
            case 212:
                if (isSeasonOver()) {
                    // A new season or cup starts from the first round; the table is the season's, emptied for a new season only.
                    stats = new int[256];
                    // stats was just emptied, so this writes a blank competition record; the squad
                    // records are written back unchanged.
                    competition(false);
                    for (int k = 0; k < 8 && gameType == 1; k++) {
                        points[k] = 0;
                    }
                    save();
                }
                goTo(1);
                return;
            case 207:
            case 211:
                inMatch = false;
                matchActive = false;
                GameEngine.nextScreen = -1;
                GameEngine.setState(3);
                return;
            case 220:
                gameType = 2;
                subType = 0;
                startMatch(1);
                return;
            case 221:
            case 222:
                gameType = 1;
                subType = a - 220;
                if (a == 222) {
                    roundPending = true;
                    // The name is asked for only when the career is started from the game menu,
                    // screen 4; action 227 then saves it and starts the match.
                    if (currentScreen == 4) {
                        goTo(61);
                        return;
                    }
                }
                startMatch(1);
                return;
            case 227:
                TextEntry.commit();
                byte[] entry = new byte[9];
                // playerName is cut to the length that copyText returns.
                playerName = new byte[TextEntry.copyText(entry, 8)];
                System.arraycopy(entry, 0, playerName, 0, playerName.length);
                save();
                startMatch(1);
                return;
            case 223:
                gameType = 5;
                subType = 0;
                startMatch(1);
                return;
            case 225:
                gameType = 2;
                startMatch(3);
                return;
            case 226:
                gameType = 2;
                startMatch(5);
                return;
            case 240:
                GameEngine.soundOn = !GameEngine.soundOn;
                GameEngine.setSoundEnabled(GameEngine.soundOn);
                break;
            case 241:
                // This cycles through 0, 1 and 2.
                Controls.controlMode = (Controls.controlMode + 1) % 3;
                if (GameEngine.state == 7 || GameEngine.state == 10) {
                    // The match sprites are rotated for the layout, so the match is reloaded and
                    // kept, and play returns to this pause screen.
                    save();
                    finished = true;
                    // hasSaveData makes exitScreen keep currentScreen, this pause screen, once the
                    // reload ends.
                    hasSaveData = true;
                    GameEngine.setState(5);
                    return;
                }
                break;
            case 242:
                // This cycles 1, 2, 3 and back to 1; a stored 0 moves to 1.
                speedSetting = speedSetting % 3 + 1;
                break;
            case 243:
                numberFormat = numberFormat == 3 ? 0 : 3;
                break;
            case 244:
                vibration = !vibration;
                break;
            case 245:
                // This toggles between 0 and 2, and AiDriver.hintCount is recomputed at once.
                settings[207] = settings[207] == 2 ? 0 : 2;
                setExtraTime();
                break;
            default:
                // Locale choices are actions 250 to 259. They are tested before the lessons' 230
                // to 235, because the >= 230 test would otherwise catch them.
                if (a >= 250) {
                    BitmapFont.setLocale(a - 250);
                    save();
                    goTo(GameEngine.state == 1 ? 0 : 5);
                    return;
                }
                if (a >= 230) {
                    gameType = 2;
                    // Actions 230 to 235 give lessons 1 to 6; lesson 6 gets commandBase 15 and
                    // slotBase 40.
                    mode = a - 229;
                    // each lesson teaches its own three commands and keeps its own slots
                    commandBase = (mode - 1) * 3;
                    slotBase = (mode - 1) * 8;
                    startMatch(2);
                }
                return;
        }
        // Setting toggles end here. The change is saved and the screen rebuilt so its labels show
        // the new value; goTo resets cursor to 0, so it is put back.
        save();
        goTo(currentScreen);
        cursor = i;
    }

    /** Starts a match of the given AiDriver game mode (4 -> 5). */
    private static void startMatch(int gameMode) {
        AiDriver.gameMode = gameMode;
        // Only the career (gameType 1, subType 2) scores for the followed player.
        subMode = gameType == 1 && subType == 2 ? 2 : 0;
        // Only the training mode keeps a lesson kind.
        if (gameMode != 2) {
            mode = 0;
        }
        inMatch = true;
        matchActive = true;
        if (gameType == 1 || gameType == 5) {
            // the competition's own data, and its next round (a match left or restarted plays it again)
            competition(true);
            // The round count is raised on the freshly loaded record, so a restarted match counts
            // the same round again.
            stats[60]++;
        }
        setExtraTime();
        menuCount = gameMode == 3 ? 0 : 1;
        finished = false;
        hasSaveData = false;
        targetScreen = -1;
        GameEngine.setState(5);
    }

    /** Back to play from the pause screens (7/10 -> 6). */
    private static void resume() {
        AiDriver.controllers[0].pauseRequested = false;
        AiDriver.controllers[1].pauseRequested = false;
        // the tap that paused was let go on the pause screen, which drops that release
        GameEngine.pendingTouchDrag = false;
        // Screen 7 (half/full time) is AiDriver's: play goes on with it so AiDriver carries on.
        currentScreen = currentScreen == 7 ? 7 : targetScreen < 0 ? 27 : targetScreen;
        targetScreen = -1;
        popupState = 0;
        // the match clock goes on from where it stopped, as GameEngine.resume has it
        AiDriver.isSoundOn = true;
        GameEngine.setState(6);
        if (currentScreen == 7 && AiDriver.currentState == 4) {
            // the interval (AiDriver's whistle, state 4) is over: the next period kicks off, back in play (screen 27,
            // which a shoot-out sets no kick-off to show: its takers take no fire on screen 7)
            currentScreen = 27;
            AiDriver.setLevel(AiDriver.level + 1);
        }
    }

    public static void showResults() {
        goTo(6);
    }

    // ------------------------------------------------------------------ input

    public static void handleInput(int keys) {
        TextEntry.flushPendingKey();
        // The last input used picks the prompts: 1 keys, 2 touch.
        if (keys != 0) {
            inputMode = 1;
        }
        if (GameEngine.state == 6) {
            // Play: the keys stay in GameEngine.keysDown for AiDriver; only the timers run here.
            if (cooldownTimer > 0) {
                cooldownTimer--;
            }
            if (cueTimer > 0) {
                cueTimer--;
            }
            // Both turn notices share one timer; endTurn restarts it at three seconds of ticks.
            if (noticeTimer > 0 && --noticeTimer == 0) {
                notices[2] = false;
                notices[3] = false;
            }
            // && binds tighter than ||, so the mode 6 test applies only to the dead-ball case and
            // not to the kick-off case.
            if (AiDriver.gameMode == 2 && (mode != 6 && AiDriver.currentState == 3 && AiDriver.cursorX <= 0 || AiDriver.currentState == 1 && AiDriver.phase == 3 && AiDriver.currentArg1 == 2)) {
                // a lesson's play has stopped: the ball out and dead, or a goal's kick-off due; a step done moves it
                // on to its next slot, and after its three steps (lesson 6: its goals, AiDriver's advanceSlot) it is
                // over; else it starts again from the kick-off, on the lesson's screen
                if (flagsTable[slotIndex + slotBase]) {
                    advanceSlot();
                }
                // The lesson screen comes back while fewer than three commands are done and the
                // slot is below 3; otherwise -1 ends the lesson.
                replayIndex = commandOffset < 3 && slotIndex < 3 ? mode : -1;
                AiDriver.setLevel(0);
            }
            return;
        }
        if ((keys & 0x4) != 0 && itemCount > 0) {
            // Adding itemCount - 1 steps back one without a negative remainder: from item 0 of 5,
            // the cursor moves to item 4.
            cursor = (cursor + itemCount - 1) % itemCount;
        } else if ((keys & 0x8) != 0 && itemCount > 0) {
            cursor = (cursor + 1) % itemCount;
        } else if ((keys & 0x50) != 0) {
            select(cursor);
        } else if ((keys & 0x20) != 0) {
            back();
        } else if ((keys & 0x3) != 0 && (currentScreen == 5 || currentScreen == 28)) {
            select(cursor);
        } else if ((keys & 0x3) != 0 && currentScreen == 61) {
            // the career's player: left and right choose his place among the eleven
            selectedPlayer = (selectedPlayer + ((keys & 0x1) != 0 ? 10 : 1)) % 11;
        }
    }

    private static void back() {
        int p = parent(currentScreen);
        if (p >= 0) {
            goTo(p);
        } else if (GameEngine.state == 7 || GameEngine.state == 10) {
            // Screens 6 and 7 cannot be left with back; their item must be chosen.
            if (currentScreen != 7 && currentScreen != 6) {
                resume();
            }
        }
    }

    /**
     * Touch press, drag and release (GameEngine passes no event kind: a call with no drag pending
     * is a press when the finger was up, otherwise a release).
     */
    public static void handleTouch(int x, int y) {
        inputMode = 2;
        if (GameEngine.state == 6 || GameEngine.state == 8 || GameEngine.state == 11) {
            return;
        }
        int[] p = logical(x, y);
        // A tap up to 4 pixels above a row belongs to that row. With itemTop 130 and rows 40 high,
        // y 126 gives item 0 and y 170 gives item 1.
        int i = (p[1] - itemTop + 4) / rowHeight();
        // Division truncates toward zero, so a tap just above the list would also give 0; the
        // itemTop - 4 test rules that out. The 20-pixel side margins match the cursor bar.
        i = p[0] >= 20 && p[0] < width() - 20 && p[1] >= itemTop - 4 && i < itemCount ? i : -1;
        // The first call, or any call while GameEngine has a drag pending, only arms an item. The
        // next call without a drag is the release, and an item is chosen only if the release lands
        // on the item that was pressed.
        if (GameEngine.pendingTouchDrag || !touchDown) {
            touchDown = true;
            touchItem = i;
            if (i >= 0) {
                cursor = i;
            }
            return;
        }
        touchDown = false;
        // Soft keys act on release as their key bits would: 0x40 selects and 0x20 goes back.
        if (inSoftLeft(x, y)) {
            handleInput(0x40);
        } else if (inSoftRight(x, y)) {
            handleInput(0x20);
        } else if (i >= 0 && i == touchItem) {
            select(i);
        }
        touchItem = -1;
    }

    /** The left soft key button (bottom left corner). */
    public static boolean inSoftLeft(int x, int y) {
        int[] p = logical(x, y);
        // A label of 9 or 0 means there is no button; the button is 80 wide and covers the bottom
        // 30 pixels.
        return softLeft != 9 && softLeft != 0 && p[0] < 80 && p[1] >= height() - 30;
    }

    /** The right soft key button (bottom right corner). */
    public static boolean inSoftRight(int x, int y) {
        int[] p = logical(x, y);
        return softRight != 9 && softRight != 0 && p[0] >= width() - 80 && p[1] >= height() - 30;
    }

    // The inverse of the rotated drawing (Sprite.fillRectRotated): device point to logical point.
    private static int[] logical(int x, int y) {
        // Rotation 1 maps device (x, y) to logical (y, 240 - x), undoing draw's (240 - y, x).
        // Rotation 2 maps it to (400 - y, x), undoing draw's (y, 400 - x).
        return Sprite.rotation == 1 ? new int[] { y, 240 - x } : Sprite.rotation == 2 ? new int[] { 400 - y, x } : new int[] { x, y };
    }

    // ------------------------------------------------------------------ drawing

    // The logical screen is 240x400, or 400x240 when the match layout is rotated.
    private static int width() {
        return Sprite.rotation == 1 || Sprite.rotation == 2 ? 400 : 240;
    }

    private static int height() {
        // Width and height swap: 240 wide gives 400 high, and 400 wide gives 240 high.
        return 640 - width();
    }

    private static int top() {
        return height() > 300 ? 130 : 60;
    }

    private static int rowHeight() {
        return height() > 300 ? 40 : 30;
    }

    /**
     * Loading screen: the last logo or the title picture and a bar for timer -2..duration+1.
     */
    public static void drawScreen(Painter g, int timer, int duration) {
        g.setClip(0, 0, 240, 400);
        g.setColor(0);
        g.fillRect(0, 0, 240, 400);
        if (GameEngine.logoImage != null) {
            g.drawImage(GameEngine.logoImage, 120, 200, 3);
        } else if (background != null) {
            background.draw(g, 120, 200, 0, 0, 3, 0);
        }
        int w = width(), h = height();
        g.setColor(0xffffff);
        Sprite.drawRectRotated(g, w / 2 - 100, h - 40, 200, 8);
        // The fill is 200 * timer / duration pixels, clamped: timer 5 of 20 fills 50, a negative
        // timer fills nothing, and past duration the bar fills all 200.
        Sprite.fillRectRotated(g, w / 2 - 100, h - 40, timer < 0 ? 0 : timer > duration ? 200 : 200 * timer / duration, 8);
        if (useFont()) {
            drawText(5, w / 2, h - 60, BitmapFont.FLAG_HALF_X);
        }
    }

    /**
     * Draws the current screen: title, items with the cursor, and the soft key labels. In the
     * match (states 5, 6, 7 and 10) it is a panel over the match picture.
     */
    public static void drawOverlay(Painter g) {
        int w = width(), h = height(), y = top(), row = rowHeight(), mid = w / 2;
        g.setClip(0, 0, 240, 400);
        if (GameEngine.state == 7 || GameEngine.state == 10 || GameEngine.state == 5 || GameEngine.state == 6) {
            g.setColor(0x202040);
            // The panel starts 60 above the first row and ends 10 short of the bottom. Portrait y
            // 130 spans 70 to 390; landscape y 60 clamps its top to 10 and ends at 230.
            Sprite.fillRectRotated(g, 10, y - 60 < 10 ? 10 : y - 60, w - 20, h - (y - 60 < 10 ? 20 : y - 50));
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 400);
            if (background != null) {
                background.draw(g, 120, 200, 0, 0, 3, 0);
            }
        }
        if (!useFont()) {
            return;
        }
        drawText(title, mid, y - 45, BitmapFont.FLAG_HALF_X);
        switch (currentScreen) {
            case 7:
            case 6:
            case 27:
                // Index 6 of each side's settings is its score, as commitRecords reads it.
                drawString(new StringBuffer().append(Pitch.sideSettings[0][6]).append(" - ").append(Pitch.sideSettings[1][6]).toString(), mid, y, BitmapFont.FLAG_HALF_X);
                y += 2 * row;
                break;
            case 61:
                // The name as TextEntry holds it: the letter still cycling, or the '-' cursor.
                byte[] entry = new byte[9];
                TextEntry.copyText(entry, 8);
                // String.trim drops the unused zero bytes after the name, since it removes
                // characters up to space.
                drawString(new String(entry).trim(), mid, y, BitmapFont.FLAG_HALF_X);
                // his place in the side, by its shirt number (as unitNames has it)
                drawString(new StringBuffer().append("< #").append(selectedPlayer + 1).append(" >").toString(), mid, y + row, BitmapFont.FLAG_HALF_X);
                y += 3 * row;
                break;
            case 12:
            case 13:
            case 21:
            case 22:
                for (int i = 0; i < 3; i++) {
                    drawText(currentScreen == 12 || currentScreen == 21 ? 31 + i : 34 + i, mid, y + i * row, BitmapFont.FLAG_HALF_X);
                }
                break;
            case 14:
            case 15:
                for (int i = 0; i < 4; i++) {
                    drawText(currentScreen == 14 ? 136 + i : 140 + i, mid, y + i * row, BitmapFont.FLAG_HALF_X);
                }
                break;
            case 30:
            case 32:
                for (int i = 0; i < 8; i++) {
                    // Row 0, marked "> ", is the player's club; rows are drawn 22 apart.
                    drawString(new StringBuffer().append(i == 0 ? "> " : "").append(i + 1).append("   ").append(points[i]).toString(), mid, y - 20 + i * 22, BitmapFont.FLAG_HALF_X);
                }
                y += 180;
                break;
            case 58:
                // a passed level's results (AiDriver.updateDisplay); a failed one starts the ladder again at level 0
                if (AiDriver.levelIndex > 0) {
                    for (int i = 0; i < 9; i++) {
                        draw(resultTexts[0][i], mid, y - 20 + i * 20, BitmapFont.FLAG_HALF_X);
                    }
                    y += 170;
                }
                break;
            case 31:
            case 60:
                // This shows rounds played out of 3 on the cup's screen 31 and out of 7 on screen
                // 60.
                drawString(new StringBuffer().append(stats[60]).append(" / ").append(currentScreen == 31 ? 3 : 7).toString(), mid, y, BitmapFont.FLAG_HALF_X);
                y += 2 * row;
                break;
            default:
                break;
        }
        itemTop = y;
        for (int i = 0; i < itemCount; i++) {
            if (i == cursor) {
                g.setColor(0x4060c0);
                // The cursor bar starts 4 above the row's text and is row - 8 tall, inside the
                // margins handleTouch tests.
                Sprite.fillRectRotated(g, 20, y + i * row - 4, w - 40, row - 8);
            }
            if (items[i] < 0) {
                // An item text of -1 marks a locale entry; its name comes from the action, 250 +
                // index.
                drawString(BitmapFont.localeNames[actions[i] - 250], mid, y + i * row, BitmapFont.FLAG_HALF_X);
            } else {
                drawText(items[i], mid, y + i * row, BitmapFont.FLAG_HALF_X);
            }
        }
        drawText(softLeft, 4, h - 20, 0);
        drawText(softRight, w - 4, h - 20, BitmapFont.FLAG_RIGHT);
    }

    /** Makes the menu font current, turned for the screen layout. */
    private static boolean useFont() {
        if (font == null) {
            return false;
        }
        // The font state is taken once per rotation and reused until the layout turns.
        if (fontState == null || fontRotation != Sprite.rotation) {
            fontState = font.getFontState(0);
            fontRotation = Sprite.rotation;
        }
        BitmapFont.restoreState(fontState);
        return true;
    }

    private static void drawText(int id, int x, int y, int flags) {
        // Ids 9 and 0 are blank and draw nothing.
        if (id != 9 && id != 0) {
            draw(BitmapFont.getText(id, tmpText), x, y, flags);
        }
    }

    private static void drawString(String s, int x, int y, int flags) {
        draw(new PackedString(s), x, y, flags);
    }

    // x, y are logical; the text runs along the logical x axis.
    private static void draw(PackedString s, int x, int y, int flags) {
        int dx = x, dy = y;
        if (Sprite.rotation == 1) {
            dx = 240 - y;
            dy = x;
        } else if (Sprite.rotation == 2) {
            dx = y;
            dy = 400 - x;
        }
        BitmapFont.drawText(s, 0, s.length(), dx, dy, flags);
    }

    private static PackedString text(int id) {
        return BitmapFont.getText(id, null);
    }

    public static Object[] getMenuItems() {
        return new Object[] { text(3) };
    }

    // ------------------------------------------------------------------ texts with values

    /** Returns template t's text with the value put in place of its "\0". */
    public static PackedString withValue(PackedString t, String value) {
        int id = templateOf(t);
        PackedString s = text(id).format(new PackedString[] { new PackedString(value) });
        set(id, s);
        return s;
    }

    public static PackedString joinLabel(PackedString t, String value) {
        return withValue(t, value);
    }

    /** Fills template t with text base + index. */
    public static void applyStyle(PackedString t, int base, int index) {
        withValue(t, text(base + index).toString());
    }

    /**
     * Any template not held in resultTexts or in labels[0][0] is taken as id 161.
     */
    private static int templateOf(PackedString t) {
        for (int i = 0; i < 9; i++) {
            if (resultTexts[0][i] == t) {
                return 150 + i;
            }
        }
        return labels[0][0] == t ? 160 : 161;
    }

    private static void set(int id, PackedString s) {
        if (id < 160) {
            resultTexts[0][id - 150] = s;
        } else {
            labels[0][id - 160] = s;
        }
    }

    // ------------------------------------------------------------------ match hooks

    /** Cue n (level start, kick-off). */
    public static void playCue(int n) {
        cueTimer = GameEngine.ticksPerSecond * 2;
        startEffect(n);
    }

    /** Plays sound n (0 music, 1 whistle, 2 goal); the match's other cue and event ids have no sound. */
    public static void startEffect(int n) {
        if (GameEngine.soundOn && n < 3) {
            GameEngine.playSound(n, 0);
        }
    }

    /** The ball hits the frame or the net: no sound of its own, the goal's sound follows. */
    public static void playPostHit() {
    }

    /** The player's side makes a substitution: the whistle. */
    public static void announce(int n) {
        startEffect(1);
    }

    public static void setPhase(int p) {
        phase = p;
        turnOwner = 0;
    }

    public static void endTurn() {
        turnOwner ^= 1;
        // turnOwner 0 lights notice 2, and turnOwner 1 lights notice 3.
        notices[2 + turnOwner] = true;
        noticeTimer = 3 * GameEngine.ticksPerSecond;
    }

    /** Training: lesson 2 teaches the three moves one at a time; each one done moves it on. */
    public static void notify(int player, int event, PlayerController controller) {
        // Only the next move in turn counts: with roundSub 0 event 1 moves it on, and with
        // roundSub 2 event 0 does.
        if (mode == 2 && event == (roundSub + 1) % 3) {
            roundSub = (roundSub + 1) % 3;
        }
    }

    public static boolean isSessionActive() {
        return false;
    }

    /** True while a side has a substitution the scene has not shown yet. */
    public static boolean hasQueuedEvent() {
        return substitutionsCalled[0] != substitutionsShown[0] || substitutionsCalled[1] != substitutionsShown[1];
    }

    /** Bench slot of the player coming on in substitution n (1-based) of side. */
    public static int incomingIndex(int side, int n) {
        // Bench slots are used in turn: substitution 1 brings on slot 11, substitution 7 brings on
        // 17, and substitution 8 wraps back to 11.
        return 11 + (n - 1) % 7;
    }

    /** Slot of the player going off in substitution n of side. */
    public static int outgoingIndex(int side, int n) {
        // Slots are taken from 10 downward: substitution 1 takes off slot 10, substitution 2 takes
        // off 9, and substitution 11 wraps back to 10.
        return 10 - (n - 1) % 10;
    }

    public static void setStage(int s) {
        stage = s;
    }

    /** The scene has taken the substituting side's queued substitution. */
    public static void refresh() {
        // This catches the shown count up with the called count, which clears hasQueuedEvent for
        // that side.
        substitutionsShown[substitutingSide] = substitutionsCalled[substitutingSide];
    }

    /** There is no session to send match states to. */
    public static void sendState(int state, int next, int a, int b) {
    }

    // a lesson's commands: its three from commandBase
    public static boolean hasPendingCommand() {
        // A command is pending only when there is no cooldown, the current slot is not yet done,
        // and fewer than three of the lesson's commands are done.
        return cooldownTimer == 0 && !flagsTable[slotIndex + slotBase] && commandOffset < 3;
    }

    public static int nextCommand() {
        // Command ids run from commandBase to commandBase + 2.
        return hasPendingCommand() ? commandBase + commandOffset : -1;
    }

    public static boolean hasPending() {
        return cooldownTimer > 0;
    }

    public static void commitStep() {
        // This marks the current slot done; rollbackStep clears the mark but leaves commandOffset
        // as counted.
        flagsTable[slotIndex + slotBase] = true;
        commandOffset++;
    }

    public static void rollbackStep() {
        flagsTable[slotIndex + slotBase] = false;
    }

    public static void advanceSlot() {
        // Capped at 7 so that slotBase + slotIndex stays within the lesson's eight slots.
        if (slotIndex < 7) {
            slotIndex++;
        }
    }

    /** A lesson's play stops (AiDriver state 3); it moves on once the ball is dead (handleInput), so a step counts in its own slot. */
    public static void resetBoard() {
    }

    public static void applyBoard(int[] unit) {
        // Index 11 of the unit array is read as the focused unit.
        focusUnit = unit[11];
    }

    public static void swapStat(int[] a, int[] b, int field) {
        int v = a[field];
        a[field] = b[field];
        b[field] = v;
    }

    public static void clearMatch() {
        finished = false;
        hasSaveData = false;
        save();
    }

    public static void resetProgress() {
        AiDriver.levelIndex = 0;
        save();
    }

    // ------------------------------------------------------------------ competition

    public static boolean isCupMatch() {
        return gameType == 5;
    }

    /**
     * What a drawn match goes on to (AiDriver.hintCount): a cup match to extra time and then to the shoot-out (3); with
     * "Extra time: Always" any other match to extra time (1); else nothing (0).
     */
    private static void setExtraTime() {
        // This is recomputed at match start and whenever the extra time option flips.
        AiDriver.hintCount = isCupMatch() ? 3 : settings[207] == 2 ? 1 : 0;
    }

    /**
     * The round played (stats[60], counted from 1) is the last: the seventh of a season or career, the third of a
     * cup; a cup also ends with a defeat, which leaves its losing margin in the cup's records (stats[65]).
     */
    public static boolean isSeasonOver() {
        // A stats[65] above 0 is the cup's recorded losing margin.
        return gameType == 5 ? stats[60] >= 3 || stats[65] > 0 : stats[60] >= 7;
    }

    public static void nextFixture() {
        roundPending = true;
        save();
    }

    /** Records the local side's result of a season match in the table. */
    public static void commitRecords() {
        int mine = Pitch.sideSettings[AiDriver.activeSide2][6], theirs = Pitch.sideSettings[AiDriver.activeSide2 ^ 1][6];
        if (gameType == 1 && subType == 1) {
            // points[0] is the player's club; a draw gives both sides 1.
            points[0] += mine > theirs ? 3 : mine == theirs ? 1 : 0;
            // stats[60] & 7 is this round's opponent row: rounds 1 to 7 give rows 1 to 7, the rows
            // runStep loaded.
            points[stats[60] & 7] += theirs > mine ? 3 : mine == theirs ? 1 : 0;
        }
    }

    /** Plays the other fixtures of the season's round. */
    public static void commitRankings() {
        for (int i = 1; i < 8 && gameType == 1 && subType == 1; i++) {
            // The round's opponent was already scored by commitRecords, so it is skipped here.
            if (i != (stats[60] & 7)) {
                // About one draw in four gives 1 point; otherwise a second draw gives 0 or 3.
                // Sides are scored one at a time, not in pairs.
                points[i] += MathUtil.nextRandomPositive() % 4 == 0 ? 1 : MathUtil.nextRandomPositive() % 2 * 3;
            }
        }
    }

    // ------------------------------------------------------------------ rewards and unlocks

    public static void unlock(int n) {
        // The unlock is saved at once, so it survives a quit before the next save.
        unlocks |= 1 << n;
        save();
    }

    public static boolean isUnlocked(int n) {
        return (unlocks & 1 << n) != 0;
    }

    public static boolean hasBadge(int n) {
        return isUnlocked(n);
    }

    /** The next unlock not yet handed out as a reward, or -1. */
    public static int nextReward() {
        // The lowest unlocked bit comes first and each is handed out once; bits 16 and above are
        // never returned.
        for (int i = 0; i < 16; i++) {
            if (isUnlocked(i) && (rewardsGiven & 1 << i) == 0) {
                rewardsGiven |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    public static int rewardItem(int reward) {
        // Only rewards 0 to 4 carry an item.
        return reward < 5 ? reward : -1;
    }

    public static int addItem(int set, int item, int count) {
        // The item is added as a bit of set; count is not used.
        return set | 1 << item;
    }

    public static boolean hasCelebration() {
        // A cup is won after three rounds with no losing margin recorded. A season is won when
        // points[0] equals or passes every side, so ties count.
        return gameType == 5 && stats[60] >= 3 && stats[65] == 0 || gameType == 1 && subType == 1 && stats[60] >= 7 && points[0] >= max();
    }

    private static int max() {
        int m = 0;
        for (int i = 0; i < 8; i++) {
            m = MathUtil.max(m, points[i]);
        }
        return m;
    }

    // ------------------------------------------------------------------ save data

    public static void saveState() {
        save();
    }

    /** Writes (or with load, reads back) count ints of data under record id slot. */
    public static void saveArray(int[] data, int count, int slot, boolean load) {
        if (load) {
            byte[] b = BitmapFont.loadRecord(slot);
            // Ints are stored big-endian, four bytes each. A missing or short record fills only
            // the ints it holds and leaves the rest of data as it was.
            for (int i = 0; b != null && i < count && i * 4 + 3 < b.length; i++) {
                data[i] = (b[i * 4] & 255) << 24 | (b[i * 4 + 1] & 255) << 16 | (b[i * 4 + 2] & 255) << 8 | b[i * 4 + 3] & 255;
            }
            return;
        }
        // For example, 0x01020304 is written as the bytes 1, 2, 3, 4.
        byte[] b = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            b[i * 4] = (byte) (data[i] >> 24);
            b[i * 4 + 1] = (byte) (data[i] >> 16);
            b[i * 4 + 2] = (byte) (data[i] >> 8);
            b[i * 4 + 3] = (byte) data[i];
        }
        BitmapFont.saveRecord(slot, b);
    }

    private static int[] block = new int[24];

    /** Options, progress and the season's table go in record id 0, the flags in id 1. */
    private static void save() {
        // The order is the record layout that load reads back: index 17 is the flags word, 18 and
        // 19 stay 0, and 20 to 23 hold the table.
        int[] v = { GameEngine.soundOn ? 1 : 0, Controls.controlMode, speedSetting, numberFormat, BitmapFont.getLocaleIndex(), unlocks, rewardsGiven, streak, total,
                shutoutStreak, highScoreStreak, gameType, subType, selectedPlayer, focusUnit, AiDriver.levelIndex, inventory[0][0],
                1 | (vibration ? 2 : 0) | (soundFx ? 4 : 0) | (showHints ? 8 : 0) };
        System.arraycopy(v, 0, block, 0, v.length);
        for (int i = 0; i < 4; i++) {
            // Two table entries share each int, the even one in the high 16 bits. Points 5 and 12
            // pack as 5 << 16 | 12 = 327692, so each entry must fit in 16 signed bits.
            block[20 + i] = points[i * 2] << 16 | points[i * 2 + 1] & 0xffff;
        }
        saveArray(block, 24, 0, false);
        saveArray(settings, 256, 1, false);
        BitmapFont.saveRecord(2, playerName);
    }

    private static void load() {
        // This is cleared first because the flags word that save writes always has bit 1 set. A 0
        // here means there is no record, or one too short to reach index 17, and every setting
        // keeps its default.
        block[17] = 0;
        saveArray(block, 24, 0, true);
        if (block[17] == 0) {
            return;
        }
        saved = true;
        GameEngine.soundOn = block[0] != 0;
        Controls.controlMode = block[1];
        speedSetting = block[2];
        numberFormat = block[3];
        BitmapFont.setLocale(block[4]);
        unlocks = block[5];
        rewardsGiven = block[6];
        streak = block[7];
        total = block[8];
        shutoutStreak = block[9];
        highScoreStreak = block[10];
        gameType = block[11];
        subType = block[12];
        selectedPlayer = block[13];
        focusUnit = block[14];
        AiDriver.levelIndex = block[15];
        inventory[0][0] = block[16];
        vibration = (block[17] & 2) != 0;
        soundFx = (block[17] & 4) != 0;
        showHints = (block[17] & 8) != 0;
        for (int i = 0; i < 4; i++) {
            // The arithmetic >> keeps the sign of the high entry and the (short) cast keeps the
            // sign of the low one, so a low half of 0xffff reads back as -1.
            points[i * 2] = block[20 + i] >> 16;
            points[i * 2 + 1] = (short) block[20 + i];
        }
        saveArray(settings, 256, 1, true);
        byte[] name = BitmapFont.loadRecord(2);
        playerName = name != null ? name : playerName;
    }

    /**
     * Reads (or writes) the data of the competition played, kept apart as AiDriver saves it after each match: the
     * season's in records 10-12, the cup's in 6-8, the career's in 14.
     */
    private static void competition(boolean load) {
        // gameType 5 is the cup; otherwise subType 1 is the season and any other subType the
        // career, which keeps only stats and no squad records.
        int slot = gameType == 5 ? 6 : subType == 1 ? 10 : 14;
        if (load) {
            // A fresh array means ints the record lacks read as 0 and do not carry over from the
            // competition played before.
            stats = new int[256];
        }
        saveArray(stats, 256, slot, load);
        if (slot != 14) {
            saveArray(squadData, 18, slot + 1, load);
            saveArray(squadExtra, 18, slot + 2, load);
        }
    }
}
