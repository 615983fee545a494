package unnamed;

final class AiDriver
{

    // key sequences for the cheat codes, matched one key at a time
    private static int[][] cheatCodes = {{131072, 65536, 65536, 128, 256}, {131072, 65536, 65536, 128, 512},
            {131072, 65536, 65536, 128, 1024}, {131072, 65536, 65536, 128, 2048}, {131072, 65536, 65536, 512, 512},
            {131072, 65536, 65536, 128, 8192}, {131072, 65536, 65536, 128, 16384}, {131072, 65536, 65536, 128, 32768},
            {131072, 65536, 65536, 128, 65536}, {131072, 65536, 65536, 128, 128}, {131072, 65536, 65536, 256, 128},
            {131072, 65536, 65536, 256, 256}, {131072, 65536, 65536, 256, 512}, {131072, 65536, 65536, 256, 1024},
            {131072, 65536, 65536, 256, 2048}, {131072, 65536, 65536, 1024, 256}, {131072, 65536, 65536, 1024, 512},
            {131072, 65536, 65536, 1024, 1024}, {131072, 65536, 65536, 2048, 256}, {131072, 65536, 65536, 2048, 512},
            {131072, 65536, 65536, 256, 4096}, {131072, 65536, 65536, 256, 8192}};

    /**
     * These are per-level offsets, indexed by level 0 to 6 like baseDurations.
     */
    public static final byte[] levelOffsets = {0, 45, 90, 105, 120, 0, 0};

    /**
     * A value of -1 is kept as is by init() because its variance is 0.
     */
    public static final byte[] baseDurations = {45, 45, 15, 15, -1, 0, -1};

    private static byte[] durationVariance = {1, 3, 1, 1, 0, 0, 0};

    public static Object sharedObject = null;

    public static int gameMode;

    public static int playerTeam;

    public static int matchType;

    public static int turnCount;

    private static int[] roundScores;

    private static int comboLength;

    private static int[] roundPenalties;

    public static int moveCount;

    public static int passCount;

    public static int shotCount;

    public static int foulCount;

    private static int eventCount = 0;

    public static int[] replayBuffer;

    public static int replayLength;

    private static byte[] eventLog;

    public static boolean paused = false;

    private static int pauseTimer = 0;

    private static int pauseCounter = 0;

    public static int pauseState = 0;

    private static boolean layoutReady;

    private static byte[][][] fieldGrid;

    protected static Controller[] controllers;

    public static int currentTeam;

    public static int[] roundTimes;

    public static int totalScore;

    public static int totalBonus;

    private static boolean gridDirty;

    public static int phase;

    public static int subPhase;

    public static int phaseTimer;

    private static boolean phaseChanged;

    public static int frameCount;

    private static int frameDelay;

    public static int cursorX;

    public static int cursorY;

    public static int cursorState;

    private static int cursorTimer;

    private static int cursorDelay;

    public static int[] cursorPath;

    public static int markerX;

    public static int markerY;

    public static int markerZ;

    public static int modeTimer;

    public static int mode;

    public static boolean modeChanged;

    public static int flags;

    public static int selectedA;

    public static int selectedB;

    public static int[] selectedD;

    public static int[] selectedC;

    public static int[] selectedPath;

    public static int[] roundBonuses;

    public static int[] roundResults;

    public static boolean matchStarted;

    public static boolean matchOver;

    public static int cameraX;

    public static int cameraZoom = 2;

    public static int cameraY;

    public static int cameraSpeed;

    public static int[] directionDx;

    public static int[] directionDy;

    private static int[] tmpRow;

    public static int highlightCount;

    public static boolean[][] cellFlags;

    private static int lastTickMs;

    public static int recordCount;

    public static int recordIndex;

    private static int pendingLevel;

    public static int level;

    public static int msPerSecond;

    public static int levelTimer;

    private static byte levelIndex;

    // time allowed per level, randomised in init()
    private static byte[] durations;

    public static int aiStyle;

    private static int aiTimer;

    private static int aiDelay;

    public static int[] teamScores;

    public static int scoreLimit;

    public static int winner;

    private static int startDifficulty;

    protected static int difficulty;

    private static int timeLeft;

    private static int timeBonus;

    private static int timePenalty;

    private static int timeElapsed;

    // progress through each cheat code sequence
    private static int[] keySteps = new int[22];

    public static int hintCount = 0;

    public static boolean hintShown;

    public static int hintIndex = 0;

    private static int[] statCounters = new int[20];

    private static int statIndex;

    public static GameView view;

    public static int[] eventCounters = new int[9];

    public static int introTimer;

    public static boolean introDone = false;

    public static int introStep;

    public static boolean tutorialActive = false;

    public static int[] tutorialX;

    public static int[] tutorialY;

    public static int panelX;

    public static int panelY;

    public static int panelWidth;

    public static int panelHeight;

    public static int titleX;

    public static int titleY;

    public static int scoreX;

    public static int scoreY;

    public static int clockX;

    public static int clockY;

    public static int iconX;

    public static int iconY;

    public static int iconSize;

    public static int barX;

    public static int barY;

    public static int barWidth;

    public static int barHeight;

    public static int arrowX;

    public static int arrowY;

    public static int arrowSpacing;

    public static int menuX;

    public static int menuY;

    public static int menuWidth;

    public static int menuHeight;

    public static int menuItemHeight;

    public static int menuSpacing;

    public static int footerX;

    public static int footerY;

    public static int softKeyLeftX;

    public static int softKeyRightX;

    public static int softKeyY;

    public static int radarX;

    public static int radarY;

    public static int radarWidth;

    public static int radarHeight;

    public static int nameX;

    public static int nameY;

    public static int messageX;

    public static int messageY;

    public static int messageWidth;

    private static int messageTimer;

    private static int messageDelay;

    private static int messageLine;

    public static int popupX;

    public static int popupY;

    public static int popupWidth;

    private static int popupTimer;

    private static int popupState;

    private static int popupLine;

    private static int popupScroll;

    private static int popupLines;

    private static int popupDelay;

    public static int screenWidth;

    public static int screenHeight;

    private static int screenCenter;

    public static int pitchLeft;

    public static int pitchTop;

    public static int pitchRight;

    public static int pitchBottom;

    public static int pitchWidth;

    public static int pitchHeight;

    public static int goalLeft;

    public static int goalRight;

    public static int goalTop;

    public static int goalBottom;

    public static int centerX;

    public static int centerY;

    public static int penaltyLine;

    public static int boxWidth;

    public static int boxHeight;

    private static int scrollX;

    private static int scrollY;

    private static int scrollSpeed;

    private static int replayFrame = 0;

    public static boolean replayActive = false;

    private static long replayStartMs = -1L;

    public static boolean replayPaused;

    private static int replayCursor = 0;

    private static long lastFrameMs = 0L;

    public static int statPasses;

    public static int statShots;

    public static int statTackles;

    public static int statFouls;

    public static int statCorners;

    public static int statSaves;

    public static int statGoals;

    public static int statCards;

    public static int statPossession;

    private static int statTimer;

    public static int rankPoints;

    public static int rankLevel;

    public static int rankBonus;

    public static int rankPenalty;

    public static int rankTotal;

    private static int bonusTimer;

    private static int bonusStep;

    public static int bonusX;

    public static int bonusY;

    /**
     * These are points per event type, with negative entries as deductions.
     */
    private static int[] scoreValues = {200, 25, 25, 25, 50, 50, 25, 25, -100, -100, -300, -200, -50, -50, -50, -50, 50, 50, -100};

    public static boolean scoreChanged = false;

    public static int scoreDisplay;

    public static int scoreTarget;

    private static int[] scenarioTable;

    private static int[] scenarioData;

    private static int[] scenarioState;

    public static int scenarioIndex;

    private static int scenarioTimer;

    public static int scenarioGoals;

    public static int scenarioResult;

    public static boolean scenarioWon;

    private static boolean scenarioLost;

    private static boolean scenarioActive;

    private static boolean scenarioChecked;

    public static boolean scenarioFinished;

    public static int menuState;

    public static int menuSelection;

    private static int menuTimer;

    private static int menuScroll;

    public static int selectedUnit;

    public static int selectedTarget;

    private static int nearRadius = 50;

    private static int turnLimit = 30;

    private static int passRange = 500;

    private static int stepDistance = 50;

    private static int shotRange = 1000;

    private static int dribbleRange = 500;

    private static int lastRange;

    public AiDriver()
    {
    }

    public static void enterState(int aState)
    {
        // Any exception here, including a null array when init() has not run first, is caught and
        // only reported by setting GameEngine.stateFlag to 1. The state is then left partly reset.
        try {
            switch (aState) {
                case 0:
                    if (!Game.finished) {
                        introDone = false;
                        // This step rebuilds the whole match state. The round arrays, eventLog and
                        // fieldGrid are cleared, not reallocated, so init() must have allocated
                        // them with their sizes 9, 44 and 13x21.
                        introTimer = 2725;
                        controllers = new Controller[2];
                        for (int team = 0; team < 2; team++) {
                            // Controller type 0 gets a PlayerController; every other type gets a
                            // CpuController.
                            if (ActionChooser.getControllerType(team) == 0) {
                                controllers[team] = new PlayerController(team);
                            } else {
                                controllers[team] = new CpuController(team);
                            }
                        }
                        for (int team = 0; team < 2; team++) {
                            controllers[team].setup(Controls.currentSetting);
                        }
                        for (int j = 0; j < 20; j++) {
                            statCounters[j] = 0;
                        }
                        for (int j = 0; j < 9; j++) {
                            eventCounters[j] = 0;
                        }
                        statIndex = 0;
                        winner = -1;
                        // The difficulty in effect when the match starts is kept in
                        // startDifficulty.
                        startDifficulty = difficulty;
                        modeTimer = 0;
                        mode = 0;
                        turnCount = 0;
                        moveCount = 0;
                        passCount = 0;
                        shotCount = 0;
                        foulCount = 0;
                        for (int j = 0; j < 9; j++) {
                            roundScores[j] = 0;
                            roundBonuses[j] = 0;
                            roundPenalties[j] = 0;
                            roundTimes[j] = 0;
                            roundResults[j] = 0;
                        }
                        totalScore = 0;
                        totalBonus = 0;
                        replayBuffer = null;
                        replayLength = 0;
                        for (int j = 0; j < 44; j++) {
                            eventLog[j] = 0;
                        }
                        paused = false;
                        pauseTimer = 0;
                        pauseCounter = 0;
                        pauseState = 0;
                        layoutReady = false;
                        for (int j = 0; j < 13; j++) {
                            for (int k = 0; k < 21; k++) {
                                // Only slot 0 of each cell's 10 bytes is cleared. The other slots
                                // keep their values from the previous match.
                                fieldGrid[j][k][0] = 0;
                            }
                        }
                        gridDirty = false;
                        markerX = 0;
                        markerY = 0;
                        markerZ = 0;
                        flags = 0;
                        selectedA = 0;
                        selectedB = 0;
                        selectedD = null;
                        selectedC = null;
                        selectedPath = null;
                        cameraX = 0;
                        cameraZoom = 2;
                        cameraY = 0;
                        cameraSpeed = 0;
                        Game.cueTimer = 0;
                        Formation.set(0, ActionChooser.teamStats[0][4]);
                        Formation.set(1, ActionChooser.teamStats[1][4]);
                        if (gameMode == 5) {
                            int index = scenarioIndex;
                            // The table is loaded only to copy one scenario out and is then
                            // dropped. For example, scenario 2 reads ints 14 to 20.
                            scenarioTable = ResourceLoader.loadInts("/ad24.bin", true);
                            if (scenarioData == null) {
                                scenarioData = new int[7];
                            }
                            // each scenario takes 7 ints of the table
                            for (int j = 0; j < 7; j++) {
                                scenarioData[j] = scenarioTable[index * 7 + j];
                            }
                            scenarioTable = null;
                            if (scenarioState == null) {
                                scenarioState = new int[6];
                            }
                            scenarioActive = true;
                            for (int team = 0; team < 2; team++) {
                                for (int unit = 0; unit < 18; unit++) {
                                    // Every unit of both teams is first set to 2 in slot 52, then
                                    // the units the scenario uses are set back to 0.
                                    // scenarioData[3] == 1 adds the team 1 unit 0, and
                                    // scenarioData[4] is how many team 1 units from index 1 upward
                                    // take part.
                                    ActionChooser.cpos[team][unit][52] = 2;
                                    ActionChooser.cpos[team][unit][28] = 0;
                                }
                            }
                            if (scenarioData[3] == 1) {
                                ActionChooser.cpos[1][0][52] = 0;
                                ActionChooser.cpos[1][0][28] = 0;
                            }
                            for (int j = 0; j < scenarioData[4]; j++) {
                                ActionChooser.cpos[1][j + 1][52] = 0;
                                ActionChooser.cpos[1][j + 1][28] = 193;
                            }
                            // The player's selectedUnit is the only team 0 unit enabled, and it is
                            // marked in slot 61.
                            ActionChooser.cpos[0][selectedUnit][61] = 1;
                            ActionChooser.cpos[0][selectedUnit][52] = 0;
                            ActionChooser.cpos[0][selectedUnit][28] = 193;
                            scenarioState[1] = 0;
                            startScenario();
                            // Scenario mode returns here, so startScenario() runs instead of the
                            // normal path.
                            return;
                        }
                    }
                    break;

                case 1:
                    return;

                case 2:
                    if (!Game.finished) {
                        // Modes 1 and 2 start at level 0, mode 3 at level 4 and mode 5 at level 6.
                        // Any other mode leaves the level unchanged.
                        if (gameMode == 1 || gameMode == 2) {
                            setLevel(0);
                            return;
                        }
                        if (gameMode == 3) {
                            setLevel(4);
                            Game.playCue(27);
                            return;
                        }
                        if (gameMode == 5) {
                            setLevel(6);
                            Game.playCue(27);
                        }
                    }
                    break;

                default:
                    break;
            }
            return;
        } catch (Exception _ex) {
            GameEngine.stateFlag = 1;
            return;
        }
    }

    public static void releaseCaches()
    {
        // Scenario buffers are freed only at menu state 0. enterState(0) recreates them when they
        // are null.
        if (menuState == 0) {
            scenarioData = null;
            scenarioState = null;
        }
        // On level 4 of an unfinished game, tmpRow and cellFlags are dropped, so any code that
        // reads them afterwards must allow for null.
        if (level == 4 && !Game.finished) {
            tmpRow = null;
            cellFlags = null;
        }
    }

    public static void init()
    {
        recordCount = 0;
        eventLog = new byte[44];
        roundTimes = new int[9];
        roundScores = new int[9];
        roundBonuses = new int[9];
        roundResults = new int[9];
        roundPenalties = new int[9];
        teamScores = new int[2];
        playerTeam = 0;
        matchStarted = false;
        phase = 0;
        fieldGrid = new byte[13][21][10];

        int j;
        for (j = 0; j < 13; j++) {
            for (int k = 0; k < 21; k++) {
                fieldGrid[j][k][0] = 0;
            }
        }
        turnCount = 0;

        // Mode 4 is fixed, with aiStyle 2 and unrandomised durations. Other modes pick the style
        // from 1 plus a remainder mod 3.
        if (Game.mode == 4) {
            aiStyle = 2;
        } else {
            aiStyle = 1 + MathUtil.nextInt() % 3;
        }
        durations = new byte[7];
        for (j = 0; j < 7; j++) {
            durations[j] = baseDurations[j];
            if (Game.mode != 4 && durationVariance[j] > 0) {
                // Each duration gets a random extra amount of up to its variance added. For
                // example, a base of 45 with a variance of 3 gives 45 to 48. Entries with a
                // variance of 0, including the -1 entries, keep their base value.
                durations[j] += (byte) MathUtil.abs(MathUtil.randomInt() % (durationVariance[j] + 1));
            }
        }

        Controls.configure(false, -1, -1);
        // These are the eight direction steps, with 85 units on each axis that moves, so diagonals
        // move 85 on both axes.
        directionDx = (new int[] { 85, 85, 0, -85, -85, -85, 0, 85 });
        directionDy = (new int[] { 0, -85, -85, -85, 0, 85, 85, 85 });
        setMode(0);
    }

    /**
     * data must hold at least 11 ints. data[5] to data[9] go into recordData, and the other fields
     * read are 1, 2, 4 and 10.
     */
    public static void loadRecord(int recordID, int data[]) {
        int k = 5;
        ActionChooser.teamStats[recordID][4] = (short) data[1];
        ActionChooser.teamStats[recordID][5] = (short) data[2];
        ActionChooser.teamStats[recordID][2] = (short) data[4];
        for (int dataByteIndex = 0; dataByteIndex < 5; dataByteIndex++) {
            Controls.recordData[recordID][dataByteIndex] = data[k++];
        }
        ActionChooser.teamStats[recordID][14] = (short) data[10];
    }

    public static void handleKey(int currentKey)
    {
        for (int j = 0; j < 22; j++) {
            // Each sequence advances independently. A key that doesn't match resets that sequence
            // to its start, but that key is not retried as the first step, so a wrong key followed
            // by a correct first key still needs the first key pressed again.
            if (cheatCodes[j][keySteps[j]] == currentKey) {
                keySteps[j]++;
                if (keySteps[j] == cheatCodes[j].length) {
                    keySteps[j] = 0;
                    // Cases that end with "break" fall through to the clock reset below the
                    // switch. Cases that end with "continue" skip it and move to the next
                    // sequence. Sequence 11 has no case of its own, so finishing it only resets
                    // its counter.
                    switch (j) {

                        case 0:
                            GameEngine.soundOn = !GameEngine.soundOn;
                            continue;

                        case 1:
                            if (GameEngine.state == 6 && phase == 2) {
                                // When leaving level 0 this sets levelIndex from the randomised
                                // durations. On any other level, levelIndex keeps whatever value
                                // it already had when the clock is reset below.
                                if (level == 0) {
                                    level = 1;
                                    levelIndex = durations[level];
                                }
                                ActionChooser.teamStats[currentTeam][6] = 3;
                                ActionChooser.teamStats[currentTeam ^ 1][6] = 0;
                                break;
                            }
                            continue;

                        case 2:
                            if (GameEngine.state == 6 && phase == 2) {
                                if (level == 0) {
                                    level = 1;
                                    levelIndex = durations[level];
                                }
                                ActionChooser.teamStats[currentTeam][6] = 0;
                                ActionChooser.teamStats[currentTeam ^ 1][6] = 3;
                                break;
                            }
                            continue;

                        case 3:
                            if (GameEngine.state == 6 && phase == 2) {
                                if (level == 0) {
                                    level = 1;
                                    levelIndex = durations[level];
                                }
                                ActionChooser.teamStats[currentTeam][6] = 0;
                                ActionChooser.teamStats[currentTeam ^ 1][6] = 0;
                                break;
                            }
                            continue;

                        case 4:
                            if (GameEngine.state == 6 && phase == 2) {
                                selectedA = ActionChooser.clist[0];
                                selectedB = ActionChooser.clist[1];
                                selectedC = findNearest(ActionChooser.clist, playerTeam, 0);
                                flags = playerTeam;
                                selectedD = findNearest(ActionChooser.clist, playerTeam ^ 1, 0);
                                setMode(3);
                            }
                            continue;

                        case 5:
                            if (GameEngine.state == 6 && phase == 2) {
                                // The low bit of clist[10] is the team and the remaining bits are
                                // the unit index. For example, 7 gives team 1 and unit 3.
                                int team = ActionChooser.clist[10] & 1;
                                int[] unit = ActionChooser.cpos[team][ActionChooser.clist[10] >> 1];
                                selectedA = unit[0];
                                selectedB = unit[1];
                                flags = team ^ 1;
                                selectedD = unit;
                                setMode(6);
                            }
                            continue;

                        case 6:
                            if (GameEngine.state == 6 && phase == 2) {
                                selectedA = ActionChooser.clist[0];
                                selectedB = ActionChooser.clist[1];
                                flags = currentTeam;
                                // abs(r) % 11 ranges over 0..10, so subtracting 1 and adding 1
                                // back picks a cpos index in 0..10.
                                selectedD = ActionChooser.cpos[currentTeam ^ 1][1 + (MathUtil.abs(MathUtil.randomInt()) % 11 - 1)];
                                selectedC = ActionChooser.cpos[currentTeam][1 + (MathUtil.abs(MathUtil.randomInt()) % 11 - 1)];
                                ActionChooser.markRegion(selectedC, 0, 0, 81);
                                setMode(3);
                            }
                            continue;

                        case 7:
                            if (GameEngine.state == 6 && phase == 2) {
                                selectedA = ActionChooser.clist[0];
                                selectedB = ActionChooser.clist[1];
                                selectedC = findNearest(ActionChooser.clist, playerTeam, 0);
                                flags = playerTeam;
                                selectedD = findNearest(ActionChooser.clist, playerTeam ^ 1, 0);
                                setMode(4);
                            }
                            continue;

                        case 8:
                            if (GameEngine.state == 6 && phase == 2) {
                                // This keeps teamStats[..][6] within 0..19. Sequence 9 below is
                                // the matching lower bound at 0.
                                ActionChooser.teamStats[playerTeam][6] = (short) MathUtil.min(ActionChooser.teamStats[playerTeam][6] + 1, 19);
                            }
                            continue;

                        case 9:
                            if (GameEngine.state == 6 && phase == 2) {
                                ActionChooser.teamStats[playerTeam][6] = (short) MathUtil.max(ActionChooser.teamStats[playerTeam][6] - 1, 0);
                            }
                            continue;

                        case 10:
                            ActionChooser.fixedPlan = !ActionChooser.fixedPlan;
                            continue;

                        case 12:
                            if ((GameEngine.state == 6 || GameEngine.state == 10) && Game.mode == 1 && Game.subMode == 2) {
                                Game.setPhase(1);
                            }
                            continue;

                        case 13:
                            if ((GameEngine.state == 6 || GameEngine.state == 10) && Game.mode == 1 && Game.subMode == 2) {
                                Game.setPhase(2);
                            }
                            continue;

                        case 14:
                            if ((GameEngine.state == 6 || GameEngine.state == 10) && Game.mode == 1 && Game.subMode == 2) {
                                Game.setPhase(3);
                            }
                            continue;

                        case 15:
                            Settings.soundFx = !Settings.soundFx;
                            continue;

                        case 16:
                            Settings.vibration = !Settings.vibration;
                            continue;

                        case 17:
                            Settings.showHints = !Settings.showHints;
                            continue;

                        case 18:
                            if (Game.subMode == 2) {
                                addPoints(-50);
                            }
                            continue;

                        case 19:
                            if (Game.subMode == 2) {
                                addPoints(50);
                            }
                            continue;

                        case 20:
                            // This sets timer 201 four units before timer 3, then falls through to
                            // the same level and stat changes as sequence 3.
                            Game.timers[201] = Game.timers[3] - 4;
                            if (GameEngine.state == 6 && phase == 2) {
                                if (level == 0) {
                                    level = 1;
                                    levelIndex = durations[level];
                                }
                                ActionChooser.teamStats[currentTeam][6] = 0;
                                ActionChooser.teamStats[currentTeam ^ 1][6] = 0;
                                break;
                            }
                            continue;

                        case 21:
                            // This only resets the level clock.
                            break;

                        default:
                            continue;
                    }
                    // restart the level clock
                    lastTickMs = (int) System.currentTimeMillis() - levelIndex * msPerSecond;
                }
            } else {
                keySteps[j] = 0;
            }
        }
    }
}
