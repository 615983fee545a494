/*
 * Runs a football match through static shared state. tickGame advances one frame: it does the work
 * for the current currentState and phase, then ball physics, per-side bounds, unit updates and
 * grid collisions. changeState enters states and phases: it saves the previous ones, hands some
 * transitions to the session and runs the entry setup that the per-frame branches then build on.
 * init must run before enterState(0), which clears arrays that init allocates. enterState(2) then
 * starts the clock and a level. Scenario matches (gameMode 5) place each kick with setupBoard,
 * judge it in updateMode and advanceStep, and score it in updateDisplay.
 */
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
     * These are per-level offsets, indexed by level 0 to 6 like baseOffsets.
     */
    public static final byte[] angleSteps = {0, 45, 90, 105, 120, 0, 0};

    /**
     * The base minute limit of each level, 0 to 6. init copies it into levelMinutes and, outside
     * Game.mode 4, adds 0 to randomRanges[j] more. setLevel divides by it when it works out
     * maxTicks, and addLogEntry adds it to angleSteps to cap a logged minute.
     */
    public static final byte[] baseOffsets = {45, 45, 15, 15, -1, 0, -1};

    /**
     * The largest random number of minutes init adds to each level's limit. A 0 entry keeps the
     * base value from baseOffsets.
     */
    private static byte[] randomRanges = {1, 3, 1, 1, 0, 0, 0};

    public static Object sharedObject = null;

    /**
     * The match variant, compared throughout. 5 takes the scenario path (setupBoard, advanceStep,
     * updateDisplay). 3, and gameMode 1 at level 4, take the shootout path. 2 reads commands from
     * Game and skips the usual tips and goal counting. 4 counts pauseTimer after the ball goes
     * into the net or out.
     */
    public static int gameMode;

    public static int playerTeam;

    public static int matchType;

    public static int turnCount;

    /**
     * Where the keeper of a state-8 kick waits: x, y and height in entry 2. It starts at the goal
     * centre and is jittered on entering phase 13 when the kicking side's human flag is not 0.
     * After phase 12, tickGame orders the keeper there on every tick of state 8.
     */
    public static int[] keeperGuess;

    private static int comboLength;

    /**
     * A scratch array returned by computeFlags, so each call overwrites the previous result.
     */
    private static int[] boardCache;

    public static int moveCount;

    public static int passCount;

    public static int shotCount;

    public static int foulCount;

    private static int eventCount = 0;

    public static int[] replayBuffer;

    public static int replayLength;

    /**
     * Four pass links per outfield index i, at i*4 to i*4+3. Each link is the index of a teammate,
     * or -1. buildWaypoints fills them with pickDirection 0 to 3, starting at index 1.
     * pruneWaypoints cuts the distant ones and moveWaypoint follows them.
     */
    private static byte[] neighbours;

    public static boolean isPaused = false;

    /**
     * savedRouteMode, savedGoalFlag and savedWaypoint hold difficulty, goalFlag and selectedIndex
     * from saveRoute until restoreRoute copies them back.
     */
    private static int savedRouteMode = 0;

    private static int savedGoalFlag = 0;

    public static int savedWaypoint = 0;

    private static boolean layoutReady;

    /**
     * Broad-phase grid of 2048-unit cells, 13 by 21. Byte 0 of a cell is its entry count and bytes
     * 1 to 9 are its entries. Each entry is team + index*2 for a unit, or 30 for the ball.
     * registerCell adds entries, and resolveCollisions resets each cell's count after testing it,
     * so the grid only holds what was registered during the current tick.
     */
    private static byte[][][] collisionGrid;

    /**
     * One actor per team index, rebuilt by enterState(0). The tick code indexes both without null
     * checks.
     */
    protected static Actor[] controllers;

    public static int currentTeam;

    /**
     * The ball's x, y and height when state 3 was last entered fresh. The pitch-corner, goal-area
     * and touchline restarts work out their spot from it.
     */
    public static int[] restartSpot;

    public static int totalScore;

    public static int totalBonus;

    private static boolean gridDirty;

    /**
     * Sub-state of currentState. changeState writes the two together, and the tick branches switch
     * on the pair.
     */
    public static int phase;

    public static int subPhase;

    public static int phaseTimer;

    private static boolean phaseChanged;

    public static int frameCount;

    private static int frameDelay;

    /**
     * General per-state countdown in ticks. changeState loads it on entry (one second, three
     * seconds, 36, 30 and so on), and each state's tick branch counts it down and acts when it
     * runs out. State 3 counts it in tickGame; phases 8 and 9 count it in runPhaseLogic.
     */
    public static int cursorX;

    public static int cursorY;

    public static int cursorState;

    private static int cursorTimer;

    private static int cursorDelay;

    public static int[] cursorPath;

    public static int markerX;

    public static int markerY;

    public static int markerZ;

    /**
     * Ticks before tick() turns the pending actionState into a restart. setMode loads it from
     * extraBs, extraBt and extraBu. While it is positive during an actionState other than 0 or 1,
     * changeState refuses every transition.
     */
    public static int cooldown;

    /**
     * Pending incident set through setMode. 0 is none. 3 to 5 lead to state 3 and then state 1
     * phase 31; 6 leads to phase 32. Setting 4 also applies boardA to the board. tick() clears it
     * back to 0 once its cooldown is spent.
     */
    public static int actionState;

    public static boolean modeChanged;

    /**
     * Side used when the incident's restart is taken. State 9 phase 25 makes it the active side,
     * while selectNextSide first hands activeSide to the other side and counts the incident
     * against that side.
     */
    public static int newSide;

    /**
     * Spot of the pending incident or restart. setMode clamps it into 256..24366 by 256..31759
     * before later code reads it.
     */
    public static int posX;

    public static int posY;

    /**
     * Units in the last incident. boardA is the unit at posX, posY and boardB is the other one,
     * which may be null (checkTarget clears it).
     */
    public static int[] boardA;

    public static int[] boardB;

    public static int[] selectedPath;

    /**
     * Point the current kick is aimed at: x, y, and height in entry 2. Set pieces copy x and y
     * from the taker's target each tick; state 8 also jitters it.
     */
    public static int[] kickAim;

    /**
     * Ball state simulated ahead of time, laid out like Pitch.motionState: 0-2 position, 3-5
     * velocity, 6 flags. predictLanding and advanceSteps step it with stepBall.
     */
    public static int[] predictedBall;

    public static boolean matchStarted;

    public static boolean matchOver;

    public static int cameraX;

    public static int cameraZoom = 2;

    public static int cameraY;

    public static int cameraSpeed;

    /**
     * Eight steps of length 85, turning by 45 degrees from +x, filled by init. Index 0 is (85, 0),
     * 2 is (0, -85), 4 is (-85, 0) and 6 is (0, 85).
     */
    public static int[] dxTable;

    public static int[] dyTable;

    /**
     * Shootout taker index per side. setLevel(4) starts both at 11, so pickTurn's first decrement
     * gives 10. It wraps from 1 back to 10 and skips disabled units.
     */
    private static int[] cycleIndex;

    public static int highlightCount;

    /**
     * Shootout results per side, five slots each, filled by recordResult into slot (roundCount >>
     * 1) % 5. Round 12 therefore writes side 0's slot 1 again.
     */
    public static boolean[][] doneFlags;

    /**
     * Clock base in ms. The elapsed time is now minus this value, so moving it back advances the
     * clock, and resumeTimer moves it forward to skip a pause.
     */
    private static int lastTickMs;

    public static int recordCount;

    public static int recordIndex;

    private static int pendingLevel;

    /**
     * Period of the match, 0 to 6. setLevel sends levels 0 to 3 through the state 1 kickoff
     * phases, sets up the shootout for level 4 and the scenario for level 6.
     */
    public static int level;

    /**
     * Length of one match minute in real ms, set by initTimer. Speed 9 gives 6000, so a 45-minute
     * level lasts 270000 ms.
     */
    public static int msPerSecond;

    public static int levelTimer;

    /**
     * The minute the current level may run to. checkTimeout reports the end once the clock's
     * minute count is greater than it.
     */
    private static byte limitMinutes;

    // time allowed per level, randomised in init()
    private static byte[] levelMinutes;

    /**
     * AI style: 2 in Game.mode 4, otherwise 1, 2 or 3 at random.
     */
    public static int aiStyle;

    private static int aiTimer;

    /**
     * Per side, the y line from updateBounds: 512 behind the rearmost outfield unit relative to
     * that side's attack direction, or the ball's y when the ball is further back. isPastLimit and
     * updateEnabled test the other side's units against it.
     */
    public static int[] bounds;

    public static int scoreLimit;

    /**
     * -1 until a winner is decided; enterState(0) resets it.
     */
    public static int winner;

    private static int startDifficulty;

    private static int timeLeft;

    private static int timeBonus;

    private static int timePenalty;

    private static int timeElapsed;

    // progress through each cheat code sequence
    private static int[] keySteps = new int[22];

    public static int hintCount = 0;

    public static boolean hintShown;

    public static int hintIndex = 0;

    // packed log entries: bit 0 side, bits 1-2 kind, bits 3-9 value, bits 10+ unit index
    private static int[] logEntries = new int[20];

    private static int logCount;

    public static int[] eventCounters = new int[9];

    /**
     * Goal mouth width. The posts stand at 12311 ± goalWidth/2, so 2725 puts them at 10949 and
     * 13673. updateSpeedMode switches between 2725 and the narrower 2329.
     */
    public static int goalWidth;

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
     * Points per event index, added to budget by onEvent and awardEventPoints in subMode 2. Index
     * 16 is the award for conceding nothing (+50); 17 and 18 are a goal for (+50) and against
     * (-100) the local side.
     */
    private static int[] eventPoints = {200, 25, 25, 25, 50, 50, 25, 25, -100, -100, -300, -200, -50, -50, -50, -50, 50, 50, -100};

    public static boolean scoreChanged = false;

    public static int scoreDisplay;

    public static int scoreTarget;

    private static int[] scenarioTable;

    /**
     * The current scenario row. [0] is the number of scored kicks needed. [1] and [2] are the
     * distance band and angle band for setupBoard. [3] is 1 when team 1's keeper plays. [4] is the
     * number of team 1 defenders. [5] is the time limit in seconds.
     */
    private static int[] bufferB;

    /**
     * Scenario tallies. [0] counts kicks that did not score and [1] timeouts. [2] and [3] hold the
     * summed distance and heading of scored kicks. [4] holds the elapsed ms when a kick was last
     * judged, and [5] counts finished attempts.
     */
    private static int[] counters;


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

    // The scenario's shooter, an outfield unit: from 10 down to 1 as the scenarios go on, as the
    // shoot-out's takers do.
    public static int activeRowIndex;

    public static int selectedTarget;

    /**
     * Scoring weights used by updateDisplay and computeScore. They give points per metre of
     * distance, per degree off the straight line, for the keeper and per defender, plus the
     * attempts bonus and the amount each counted attempt takes off it.
     */
    private static int pointsPerMetre = 50;

    private static int pointsPerDegree = 30;

    private static int keeperPoints = 500;

    private static int defenderPoints = 50;

    private static int attemptsBonus = 1000;

    private static int attemptPenalty = 500;

    private static int lastRange;

    public AiDriver()
    {
    }

    /**
     * Entering 0 rebuilds the whole match and, in scenario mode, sets up the first kick. Entering
     * 2 starts the clock and the first level. Neither does anything once Game.finished is set, and
     * entering 1 does nothing. An exception thrown inside is caught and only sets
     * GameEngine.stateFlag to 1, so fields already reset stay reset and the rest keep their old
     * values.
     */
    public static void enterState(int aState)
    {
        try {
            switch (aState) {
                case 0:
                    if (!Game.finished) {
                        introDone = false;
                        // This step rebuilds the whole match state. The round arrays, neighbours and
                        // collisionGrid are cleared, not reallocated, so init() must have allocated
                        // them with their sizes 9, 44 and 13x21.
                        goalWidth = 2725;
                        // New controllers are made on each entry, so every per-controller flag
                        // starts fresh. The key layout is applied in a second loop, after both
                        // controllers exist.
                        controllers = new Actor[2];
                        for (int team = 0; team < 2; team++) {
                            // Controller type 0 gets a PlayerController; every other type gets a
                            // Stats.
                            if (Pitch.getHumanFlag(team) == 0) {
                                controllers[team] = new PlayerController(team);
                            } else {
                                controllers[team] = new Stats(team);
                            }
                        }
                        for (int team = 0; team < 2; team++) {
                            controllers[team].setKeyLayout(Controls.controlMode);
                        }
                        for (int j = 0; j < 20; j++) {
                            logEntries[j] = 0;
                        }
                        for (int j = 0; j < 9; j++) {
                            eventCounters[j] = 0;
                        }
                        // The event log restarts empty and no winner is set (-1).
                        logCount = 0;
                        winner = -1;
                        startDifficulty = difficulty;
                        cooldown = 0;
                        actionState = 0;
                        turnCount = 0;
                        moveCount = 0;
                        passCount = 0;
                        shotCount = 0;
                        foulCount = 0;
                        // Five of the nine-entry scratch arrays are cleared in one pass. They must
                        // already exist from init.
                        for (int j = 0; j < 9; j++) {
                            keeperGuess[j] = 0;
                            kickAim[j] = 0;
                            boardCache[j] = 0;
                            restartSpot[j] = 0;
                            predictedBall[j] = 0;
                        }
                        totalScore = 0;
                        totalBonus = 0;
                        // The replay buffer is dropped along with its length.
                        replayBuffer = null;
                        replayLength = 0;
                        for (int j = 0; j < 44; j++) {
                            neighbours[j] = 0;
                        }
                        isPaused = false;
                        savedRouteMode = 0;
                        savedGoalFlag = 0;
                        savedWaypoint = 0;
                        layoutReady = false;
                        for (int j = 0; j < 13; j++) {
                            for (int k = 0; k < 21; k++) {
                                collisionGrid[j][k][0] = 0;
                            }
                        }
                        gridDirty = false;
                        markerX = 0;
                        markerY = 0;
                        markerZ = 0;
                        newSide = 0;
                        posX = 0;
                        posY = 0;
                        boardA = null;
                        boardB = null;
                        selectedPath = null;
                        cameraX = 0;
                        cameraZoom = 2;
                        cameraY = 0;
                        cameraSpeed = 0;
                        Game.cueTimer = 0;
                        // Each side's formation comes from its sideSettings entry 4, which
                        // loadRecord fills from data[1].
                        BattleTactics.loadLayout(0, Pitch.sideSettings[0][4]);
                        BattleTactics.loadLayout(1, Pitch.sideSettings[1][4]);
                        if (gameMode == 5) {
                            int index = levelIndex;
                            // The row index comes from levelIndex. The table is read once and
                            // released again after its row is copied.
                            scenarioTable = ResourceLoader.loadInts("/ad24.bin", true);
                            if (bufferB == null) {
                                bufferB = new int[7];
                            }
                            // each scenario takes 7 ints of the table; past its last row the
                            // scenarios start again from the first
                            for (int j = 0; j < 7; j++) {
                                // For example, a table of 21 ints has three rows, so levelIndex 4
                                // reads row 4 % 3 = 1, which is ints 7 to 13.
                                bufferB[j] = scenarioTable[index % (scenarioTable.length / 7) * 7 + j];
                            }
                            scenarioTable = null;
                            if (counters == null) {
                                counters = new int[6];
                            }
                            // counters is allocated once and kept between entries; resetRound
                            // below zeroes it.
                            scenarioActive = true;
                            for (int team = 0; team < 2; team++) {
                                for (int unit = 0; unit < 18; unit++) {
                                    // Every unit of both teams is first set to 2 in slot 52, then
                                    // the units the scenario uses are set back to 0.
                                    // bufferB[3] == 1 adds the team 1 unit 0, and
                                    // bufferB[4] is how many team 1 units from index 1 upward
                                    // take part.
                                    Pitch.units[team][unit][52] = 2;
                                    Pitch.units[team][unit][28] = 0;
                                }
                            }
                            // Team 1's keeper is only enabled when the row's entry 3 is 1, and its
                            // slot 28 stays 0. The defenders and the shooter get 193 in slot 28.
                            if (bufferB[3] == 1) {
                                Pitch.units[1][0][52] = 0;
                                Pitch.units[1][0][28] = 0;
                            }
                            // For example, bufferB[4] = 3 enables team 1 units 1, 2 and 3.
                            for (int j = 0; j < bufferB[4]; j++) {
                                Pitch.units[1][j + 1][52] = 0;
                                Pitch.units[1][j + 1][28] = 193;
                            }
                            // The player's activeRowIndex is the only team 0 unit enabled, and it is
                            // marked in slot 61.
                            activeRowIndex = 10 - index % 10;
                            Pitch.units[0][activeRowIndex][61] = 1;
                            Pitch.units[0][activeRowIndex][52] = 0;
                            Pitch.units[0][activeRowIndex][28] = 193;
                            counters[1] = 0;
                            // each attempt starts with its full time and no goals
                            resetRound();
                            setupBoard();
                            // Scenario mode returns here, so setupBoard() runs instead of the
                            // normal path.
                            return;
                        }
                    }
                    break;

                case 1:
                    return;

                case 2:
                    if (!Game.finished) {
                        // The match clock: 90 match minutes in 9 real ones.
                        initTimer(9);
                        // gameModes 1 and 2 start at level 0, gameMode 3 at level 4 and gameMode 5
                        // at level 6. Any other mode only gets the clock.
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

    /**
     * With menuState 0 the scenario row and counters are dropped. getStatFour, getStatFive,
     * isFinished, updateDisplay and the gameMode 5 tick path need a later enterState(0) in
     * scenario mode to allocate them again.
     */
    public static void releaseCaches()
    {
        if (menuState == 0) {
            bufferB = null;
            counters = null;
        }
        // On level 4 of an unfinished game, cycleIndex and doneFlags are dropped, so any code that
        // reads them afterwards must allow for null.
        if (level == 4 && !Game.finished) {
            cycleIndex = null;
            doneFlags = null;
        }
    }

    /**
     * Allocates the per-match arrays at the sizes enterState(0) relies on and rolls the AI style
     * and each level's minute limit. It sets the tick tuning through initScale before setMode(0),
     * because setMode reads the cooldown values that initScale computes.
     */
    public static void init()
    {
        recordCount = 0;
        neighbours = new byte[44];
        restartSpot = new int[9];
        keeperGuess = new int[9];
        kickAim = new int[9];
        predictedBall = new int[9];
        boardCache = new int[9];
        bounds = new int[2];
        playerTeam = 0;
        matchStarted = false;
        phase = 0;
        // 13 by 21 cells of ten bytes each: a count followed by up to nine entries.
        collisionGrid = new byte[13][21][10];

        int j;
        for (j = 0; j < 13; j++) {
            for (int k = 0; k < 21; k++) {
                collisionGrid[j][k][0] = 0;
            }
        }
        turnCount = 0;

        // Game.mode 4 gets a fixed style; otherwise a non-negative random value modulo 3 gives 1
        // to 3.
        if (Game.mode == 4) {
            aiStyle = 2;
        } else {
            aiStyle = 1 + MathUtil.nextRandomPositive() % 3;
        }
        // Each level's limit starts from baseOffsets. For example, level 1 gets 45 plus 0 to 3,
        // level 2 gets 15 plus 0 to 1, and levels with a range of 0 keep their base, including the
        // -1 of level 4.
        levelMinutes = new byte[7];
        for (j = 0; j < 7; j++) {
            levelMinutes[j] = baseOffsets[j];
            if (Game.mode != 4 && randomRanges[j] > 0) {
                // Taking abs of nextRandom() modulo range+1 gives 0..range, whatever the sign of
                // the random value.
                levelMinutes[j] += (byte) MathUtil.abs(MathUtil.nextRandom() % (randomRanges[j] + 1));
            }
        }

        Controls.configure(false, -1, -1);
        // Fixed tables, the same on every init.
        dxTable = (new int[] { 85, 85, 0, -85, -85, -85, 0, 85 });
        dyTable = (new int[] { 0, -85, -85, -85, 0, 85, 85, 85 });
        // the tick-rate tuning (extraBs..extraBu feed setMode's cooldown)
        initScale(12, false);
        // With the values initScale just set, setMode(0) loads cooldown with extraBs, 12, and max
        // with extraBt (2) leaves it at 12.
        setMode(0);
    }

    /**
     * Copies one stored side record into the match. data[1] goes to sideSettings entry 4 (the
     * formation that enterState(0) loads), data[2] to entry 5, data[4] to entry 2, data[5] to
     * data[9] to Controls.recordData[recordID][0..4], and data[10] to entry 14. data must hold at
     * least 11 ints.
     */
    public static void loadRecord(int recordID, int data[]) {
        int k = 5;
        Pitch.sideSettings[recordID][4] = (short) data[1];
        Pitch.sideSettings[recordID][5] = (short) data[2];
        Pitch.sideSettings[recordID][2] = (short) data[4];
        for (int dataByteIndex = 0; dataByteIndex < 5; dataByteIndex++) {
            Controls.recordData[recordID][dataByteIndex] = data[k++];
        }
        Pitch.sideSettings[recordID][14] = (short) data[10];
    }

    /**
     * Runs every sequence on the one key. A completed sequence is reset to 0 and its case run.
     * Cases ending in break (1, 2, 3 and 20 while in play, and 21) then restart the level clock
     * below; continue skips that. Most in-match effects need GameEngine.state 6 and currentState
     * 2.
     */
    public static void handleKey(int currentKey)
    {
        for (int j = 0; j < 22; j++) {
            // "In play" is the match state 2 (currentState).
            // Each sequence advances independently. A key that doesn't match resets that sequence
            // to its start, but that key is not retried as the first step, so a wrong key followed
            // by a correct first key still needs the first key pressed again.
            if (cheatCodes[j][keySteps[j]] == currentKey) {
                keySteps[j]++;
                // Every sequence has five keys, so keySteps[j] reaches 5 on the last key and the
                // sequence fires.
                if (keySteps[j] == cheatCodes[j].length) {
                    keySteps[j] = 0;
                    switch (j) {

                        case 0:
                            GameEngine.soundOn = !GameEngine.soundOn;
                            continue;

                        case 1:
                            if (GameEngine.state == 6 && currentState == 2) {
                                // When leaving level 0 this sets limitMinutes from the randomised
                                // levelMinutes. On any other level, limitMinutes keeps whatever value
                                // it already had when the clock is reset below.
                                if (level == 0) {
                                    level = 1;
                                    limitMinutes = levelMinutes[level];
                                }
                                // The active team's goal count (sideSettings entry 6) becomes 3
                                // and the other team's 0. Sequence 2 reverses this, and sequences
                                // 3 and 20 set both counts to 0.
                                Pitch.sideSettings[currentTeam][6] = 3;
                                Pitch.sideSettings[currentTeam ^ 1][6] = 0;
                                break;
                            }
                            continue;

                        case 2:
                            if (GameEngine.state == 6 && currentState == 2) {
                                if (level == 0) {
                                    level = 1;
                                    limitMinutes = levelMinutes[level];
                                }
                                Pitch.sideSettings[currentTeam][6] = 0;
                                Pitch.sideSettings[currentTeam ^ 1][6] = 3;
                                break;
                            }
                            continue;

                        case 3:
                            if (GameEngine.state == 6 && currentState == 2) {
                                if (level == 0) {
                                    level = 1;
                                    limitMinutes = levelMinutes[level];
                                }
                                Pitch.sideSettings[currentTeam][6] = 0;
                                Pitch.sideSettings[currentTeam ^ 1][6] = 0;
                                break;
                            }
                            continue;

                        case 4:
                            if (GameEngine.state == 6 && currentState == 2) {
                                // Sets up an incident at the ball. boardB is the player team's
                                // nearest outfielder and boardA the opponents' nearest; setMode(3)
                                // starts the cooldown that tick() later turns into a restart.
                                posX = Pitch.motionState[0];
                                posY = Pitch.motionState[1];
                                boardB = findNearest(Pitch.motionState, playerTeam, 0);
                                newSide = playerTeam;
                                boardA = findNearest(Pitch.motionState, playerTeam ^ 1, 0);
                                setMode(3);
                            }
                            continue;

                        case 5:
                            if (GameEngine.state == 6 && currentState == 2) {
                                // motionState[10] names the ball's unit: bit 0 is the team and the
                                // rest is the index, so 7 means team 1, unit 3. The restart goes
                                // to the other team through setMode(6).
                                int team = Pitch.motionState[10] & 1;
                                int[] unit = Pitch.units[team][Pitch.motionState[10] >> 1];
                                posX = unit[0];
                                posY = unit[1];
                                newSide = team ^ 1;
                                boardA = unit;
                                setMode(6);
                            }
                            continue;

                        case 6:
                            if (GameEngine.state == 6 && currentState == 2) {
                                posX = Pitch.motionState[0];
                                posY = Pitch.motionState[1];
                                newSide = currentTeam;
                                boardA = Pitch.units[currentTeam ^ 1][1 + (MathUtil.abs(MathUtil.nextRandom()) % 11 - 1)];
                                boardB = Pitch.units[currentTeam][1 + (MathUtil.abs(MathUtil.nextRandom()) % 11 - 1)];
                                Pitch.orderUnit(boardB, 0, 0, 81);
                                setMode(3);
                            }
                            continue;

                        case 7:
                            if (GameEngine.state == 6 && currentState == 2) {
                                posX = Pitch.motionState[0];
                                posY = Pitch.motionState[1];
                                boardB = findNearest(Pitch.motionState, playerTeam, 0);
                                newSide = playerTeam;
                                boardA = findNearest(Pitch.motionState, playerTeam ^ 1, 0);
                                // Like sequence 4, but setMode(4) also applies boardA to the board
                                // through Game.applyBoard.
                                setMode(4);
                            }
                            continue;

                        case 8:
                            if (GameEngine.state == 6 && currentState == 2) {
                                // The player's team goal count is kept within 0..19 by the min
                                // here and the max in sequence 9.
                                Pitch.sideSettings[playerTeam][6] = (short) MathUtil.min(Pitch.sideSettings[playerTeam][6] + 1, 19);
                            }
                            continue;

                        case 9:
                            if (GameEngine.state == 6 && currentState == 2) {
                                Pitch.sideSettings[playerTeam][6] = (short) MathUtil.max(Pitch.sideSettings[playerTeam][6] - 1, 0);
                            }
                            continue;

                        case 10:
                            Pitch.forceAction = !Pitch.forceAction;
                            continue;

                        case 12:
                            // The three phase jumps only work in engine state 6 or 10 with
                            // gameType 1 and subMode 2.
                            if ((GameEngine.state == 6 || GameEngine.state == 10) && Game.gameType == 1 && Game.subMode == 2) {
                                Game.setPhase(1);
                            }
                            continue;

                        case 13:
                            if ((GameEngine.state == 6 || GameEngine.state == 10) && Game.gameType == 1 && Game.subMode == 2) {
                                Game.setPhase(2);
                            }
                            continue;

                        case 14:
                            if ((GameEngine.state == 6 || GameEngine.state == 10) && Game.gameType == 1 && Game.subMode == 2) {
                                Game.setPhase(3);
                            }
                            continue;

                        case 15:
                            Game.soundFx = !Game.soundFx;
                            continue;

                        case 16:
                            Game.vibration = !Game.vibration;
                            continue;

                        case 17:
                            Game.showHints = !Game.showHints;
                            continue;

                        case 18:
                            // Sequences 18 and 19 take 50 from or add 50 to the budget; addPoints
                            // keeps it within 0..1000.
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
                            Game.settings[201] = Game.settings[3] - 4;
                            if (GameEngine.state == 6 && currentState == 2) {
                                if (level == 0) {
                                    level = 1;
                                    limitMinutes = levelMinutes[level];
                                }
                                Pitch.sideSettings[currentTeam][6] = 0;
                                Pitch.sideSettings[currentTeam ^ 1][6] = 0;
                                break;
                            }
                            continue;

                        case 21:
                            // Sequence 21 does nothing except restart the clock below.
                            break;

                        default:
                            continue;
                    }
                    // restart the level clock
                    lastTickMs = (int) System.currentTimeMillis() - limitMinutes * msPerSecond;
                }
            } else {
                keySteps[j] = 0;
            }
        }
    }

    public static int activeSide;
    public static int pauseTimer;
    private static int lastSide;
    public static int targetX;
    public static int targetY;
    public static int activeSide2;
    public static int currentState;
    public static int currentArg1;
    public static int currentArg2;
    private static boolean awaitingInput;
    private static int frameCounter;
    public static int fadeAlpha;
    public static int prevAction;
    private static int prevArg1;
    private static int pendingSelection;
    public static int[] restartTaker;
    public static int difficulty = 2;
    public static int goalFlag;
    public static int linkCount;
    public static int roundCount;
    private static byte currentDigit;
    private static int eventX;
    private static int eventY;
    private static int eventZ;
    private static int eventDa;
    public static int tickCount = 0;
    public static boolean isSoundOn;
    public static PackedString renderer;
    public static boolean quickRestartArmed = false;
    public static boolean quickRestartAsked = false;
    public static int cooldown2;
    public static int pieceTimerLimit;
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
    private static int defaultPieceTimer;
    public static int aiAccuracy;
    public static int aiAggression;
    public static int extraCf;
    public static int aiErrorMargin;
    public static int aiHesitation;
    private static int aiSpread;
    private static int aiRange;
    public static int aiDelay;
    public static int aiShotPower;
    public static int budget;
    public static int levelIndex;
    public static int elapsedMs;
    public static int lastTimeMs;
    public static boolean isBonusRound;
    private static boolean finishPending;
    private static boolean finishRequested;
    public static boolean isHardMode;
    private static int lastVibrateTime;

    /**
     * Advances one frame, in this order. Tuning is refreshed for the speed tier, counters and
     * timers tick, gameMode 5 runs its clock and checks, and the currentState branch does its
     * per-frame work. The shootout and time-out checks may then change state, and only after that
     * do physics, bounds, unit updates, collisions and touches run. State 13 returns from inside
     * its branch and skips all of that.
     */
    public static void tickGame() {
        String stateLabel = "match state : " + currentState + "  sub state : " + phase;
        int tier = Game.speedSetting;
        // A negative speedSetting falls back to tier 2. Any value other than 1, 2 or 3 leaves the
        // tuning from the previous tick in place.
        if (tier < 0) {
            tier = 2;
        }
        // Scale the tuning values to the selected speed tier.
        switch (tier) {
            // Speeds are given per 256 and scaled by ticksPerSecond. At the 12 ticks per second
            // that initScale sets, baseSpeed is 640*12/256 = 30 in tier 1, 48 in tier 2 and 66 in
            // tier 3.
            case 1:
                baseSpeed = (640 * GameEngine.ticksPerSecond) / 256;
                topSpeed = (768 * GameEngine.ticksPerSecond) / 256;
                runSpeed = (GameEngine.ticksPerSecond * 640) / 256;
                chaseSpeed = (GameEngine.ticksPerSecond * 640) / 256;
                markSpeed = (384 * GameEngine.ticksPerSecond) / 256;
                jogSpeed = (307 * GameEngine.ticksPerSecond) / 256;
                turnSpeed = (GameEngine.ticksPerSecond << 8) / 256;
                walkSpeed = (GameEngine.ticksPerSecond << 8) / 256;
                // Going up the tiers raises aiSkill, aiAccuracy, aiAggression, aiShotPower and
                // defaultPieceTimer, and lowers extraCf, aiErrorMargin, aiHesitation, aiSpread,
                // aiRange and aiDelay.
                aiSkill = 8;
                defaultPieceTimer = 48;
                aiAccuracy = 50;
                aiAggression = 80;
                extraCf = 130;
                aiErrorMargin = 20;
                aiHesitation = 50;
                aiSpread = 384;
                aiRange = 1024;
                aiDelay = 268;
                aiShotPower = 512;
                break;
            case 2:
                baseSpeed = (1024 * GameEngine.ticksPerSecond) / 256;
                topSpeed = (1152 * GameEngine.ticksPerSecond) / 256;
                runSpeed = (GameEngine.ticksPerSecond << 10) / 256;
                chaseSpeed = (GameEngine.ticksPerSecond << 10) / 256;
                markSpeed = (GameEngine.ticksPerSecond * 768) / 256;
                jogSpeed = (GameEngine.ticksPerSecond * 640) / 256;
                turnSpeed = (GameEngine.ticksPerSecond << 9) / 256;
                walkSpeed = (GameEngine.ticksPerSecond << 9) / 256;
                aiSkill = 28;
                defaultPieceTimer = 56;
                aiAccuracy = 100;
                aiAggression = 110;
                extraCf = 80;
                aiErrorMargin = 15;
                aiHesitation = 40;
                aiSpread = 256;
                aiRange = 768;
                aiDelay = 217;
                aiShotPower = 768;
                break;
            case 3:
                baseSpeed = (1408 * GameEngine.ticksPerSecond) / 256;
                topSpeed = (1536 * GameEngine.ticksPerSecond) / 256;
                runSpeed = (GameEngine.ticksPerSecond * 1408) / 256;
                chaseSpeed = (GameEngine.ticksPerSecond * 1408) / 256;
                markSpeed = (1024 * GameEngine.ticksPerSecond) / 256;
                jogSpeed = (GameEngine.ticksPerSecond * 896) / 256;
                turnSpeed = (GameEngine.ticksPerSecond * 768) / 256;
                walkSpeed = (GameEngine.ticksPerSecond * 768) / 256;
                aiSkill = 36;
                defaultPieceTimer = 64;
                aiAccuracy = 120;
                aiAggression = 150;
                extraCf = 50;
                aiErrorMargin = 10;
                aiHesitation = 30;
                aiSpread = 128;
                aiRange = 512;
                aiDelay = 153;
                aiShotPower = 1280;
                break;
        }
        ++tickCount;
        // pieceTimerLimit counts down on every tick with no floor, and quick restarts reload it
        // from defaultPieceTimer. cooldown2 stops at 0.
        --pieceTimerLimit;
        if (cooldown2 > 0) {
            --cooldown2;
        }
        // isSoundOn acts as a one-shot request. The first tick that sees it outside gameType 4
        // rebases the clock with resumeTimer and clears it.
        if (isSoundOn && Game.gameType != 4) {
            resumeTimer();
            isSoundOn = false;
        }
        Pitch.updateTimers();
        // Entry 1 of the active side counts ticks; the loop below compares it with each side's
        // entry 2.
        Pitch.sideSettings[activeSide][1]++;
        // Entry 20 restarts from 0 whenever the ball is dead or canMove() fails; canMove can
        // itself release a ball held by a unit in action 71. After more than 72 ticks of running
        // play the entry jumps to 150, crediting the controlled unit once (slot 79 and event 6),
        // as advanceFrame also does.
        if (Pitch.isBallDead() || !canMove()) {
            Pitch.sideSettings[activeSide][20] = 0;
        }
        if (Pitch.sideSettings[activeSide][20] < 150) {
            Pitch.sideSettings[activeSide][20]++;
        }
        if (Pitch.sideSettings[activeSide][20] > 72 && Pitch.sideSettings[activeSide][20] < 150) {
            Pitch.sideSettings[activeSide][20] = 150;
            if (controllers[activeSide].controlledUnit != null) {
                controllers[activeSide].controlledUnit[79]++;
                onEvent(6, controllers[activeSide].controlledUnit, null);
            }
        }
        if (gameMode == 2) {
            // In command mode, a command is taken from Game unless mode 6 suppresses the
            // overlay/pending path and inputMode is 1. Otherwise commandIndex is cleared to -1 so
            // no prompt is shown.
            if (Game.mode != 6 && (Controls.dialogState == 5 || Game.hasPendingCommand()) || Game.inputMode != 1) {
                Controls.commandIndex = Game.nextCommand();
            } else {
                Controls.commandIndex = -1;
            }
            // Input mode 2 shows the command with prompt 9; any other mode uses 8.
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
            // A requested finish waits for fade state 1 before finishRound runs and the fade back
            // in starts.
            if (finishRequested) {
                if (Controls.fadeState == 1) {
                    finishRound();
                    Controls.startFade(true);
                }
            } else {
                // isHardMode is set by advanceStep when the level's last needed kick scores. Once
                // its message closes (dialog state 5), the level index moves on, updateDisplay
                // fills the results and play leaves for screen 55.
                if (isHardMode && Controls.dialogState == 5) {
                    isHardMode = false;
                    levelIndex++;
                    // the passed level's results, shown on the scenario screen
                    updateDisplay();
                    Game.inMatch = false;
                    GameEngine.nextScreen = 55;
                    GameEngine.setState(3);
                    Game.matchActive = false;
                }
            }
            // While the attempt runs, elapsedMs grows by the Clock time between ticks, with
            // lastTimeMs holding the previous reading.
            if (isBonusRound) {
                elapsedMs += timeNow - lastTimeMs;
                lastTimeMs = timeNow;
            } else {
                // The attempt clock starts when the kick is faded in: state 9 phase 27 with the
                // fade finished, or phase 28 with fade state 2.
                if ((currentState == 9 && phase == 27 && Controls.fadeState == 2 && Controls.isFadeDone()) || (Controls.fadeState == 2 && phase == 28)) {
                    isBonusRound = true;
                    Clock.now();
                    lastTimeMs = (int)Clock.now();
                }
            }
            // While the clock runs, a kick also fails if side 1 becomes active. It fails too if
            // the ball has no scripted flight and lies in a penalty area during open play while
            // the shooter is not in action 38. advanceStep(false) then fades to the next kick, and
            // counters[0] counts the failed kick.
            if (isBonusRound && (activeSide == 1 || (!BallTrajectory.hasTrajectoryFlag() && Pitch.isInPenaltyArea(Pitch.motionState) && currentState == 2 && restartTaker[28] != 38)) && Controls.fadeState == 2) {
                advanceStep(false);
                ++counters[0];
            }
            // bufferB[5] is in seconds and elapsedMs is in milliseconds, hence the * 1000. The
            // limit only applies while currentState is 9.
            if (elapsedMs >= bufferB[5] * 1000 && currentState == 9) {
                counters[4] = elapsedMs;
                ++counters[1];
                bufferB[5] = bufferB[5];
                finishPending = true;
                Controls.startFade(false);
                isBonusRound = false;
                // Slot 61 of the shooter counts its attempts. From the second attempt on,
                // elapsedMs is not cleared here.
                if (Pitch.units[0][activeRowIndex][61] < 2) {
                    elapsedMs = 0;
                }
            }
            // a kick judged in a round still running (nextKickPending): its next kick is set up once faded out
            if (Controls.fadeState == 1 && nextKickPending) {
                setupBoard();
            }
            // After the fade out, a finished attempt is counted in counters[5] and the round list
            // opens (state 1 phase 5) with boardA as the shooter. The shooter's slot 61 is raised
            // and phase 5 compares it with 3.
            if (Controls.fadeState == 1 && finishPending) {
                finishPending = false;
                ++counters[5];
                boardA = Pitch.units[0][activeRowIndex];
                changeState(1, 5, -1, -1);
                Game.setScreen(0, 0);
                Pitch.units[0][activeRowIndex][61]++;
                Pitch.orderUnit(Pitch.units[0][activeRowIndex], 0, 0, 0);
            }
        }
        // Bit 4 of each side's entry 0 is brought into line with whether that side is the active
        // one. This only happens once the active side's tick count (entry 1) is past that side's
        // entry 2; a side whose bit already agrees is skipped.
        for (int index = 0; index < 2; index++) {
            if (((Pitch.sideSettings[index][0] & 4) != 4 || activeSide == index) && ((Pitch.sideSettings[index][0] & 4) != 0 || activeSide != index) || Pitch.sideSettings[activeSide][1] <= Pitch.sideSettings[index][2]) {
                continue;
            }
            Pitch.sideSettings[index][0] &= ~4;
            Pitch.sideSettings[index][0] |= (activeSide == index ? 4 : 0);
        }
        stateMachine: {
            if (currentState == 1) {
                runPhaseLogic();
            } else if (currentState == 19) {
                // In state 19 a confirm from the local side leaves the match, saving and building
                // the log first, when isLooping is set. Otherwise the confirm is just cleared.
                if (controllers[activeSide2].confirmed) {
                    if (isLooping) {
                        Game.saveState();
                        buildLog();
                        Game.resumeScreen = -1;
                        Game.inMatch = false;
                        GameEngine.setState(3);
                        Game.matchActive = false;
                    } else {
                        controllers[activeSide2].confirmed = false;
                    }
                }
            } else if (currentState == 2) {
                advanceFrame();
            } else if (currentState == 3) {
                // State 3 is the wait before a restart. cursorX counts down the one or two seconds
                // changeState set, while both timing meters advance and units are reset each tick.
                --cursorX;
                controllers[0].timingMeter.advance();
                controllers[1].timingMeter.advance();
                Pitch.resetUnits();
                // 0x50 is the same inputBits mask used for key presses in state 7. quickRestartAsked is
                // latched here and consumed in phase 45.
                if (quickRestartArmed && (controllers[activeIndex].inputBits & 0x50) != 0) {
                    quickRestartAsked = true;
                }
                if (gameMode != 2 || Game.mode == 6) {
                    if (cursorX <= 0) {
                        // Argument 40 outside command mode is rerouted: through state 13 when
                        // dialogMode is 2, or straight to state 17 otherwise. All other target
                        // pairs go through unchanged unless the shootout rules below apply. A
                        // substitution waiting for the ball to go dead is walked on first.
                        if (Game.hasQueuedEvent()) {
                            queueEvent(currentArg1, currentArg2, -1, -1);
                        } else if (currentArg2 == 16 || currentArg2 == 40) {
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
                            pauseTimer = 1;
                        }
                    }
                }
            } else if (currentState != 19) {
                // State 5 runs the touchline restart that changeState laid out in phase 44. The
                // taker walks to the ball (44), aims for up to one second (45), and phase 47
                // returns to play once the ball lies inside x 1..24620.
                if (currentState == 5) {
                    switch (phase) {
                        case 44:
                            // cursorX is refilled to one second on every tick of phase 44, so
                            // phase 45 starts with the full second.
                            cursorX = GameEngine.ticksPerSecond;
                            if (quickRestartArmed && (controllers[activeIndex].inputBits & 0x50) != 0) {
                                quickRestartAsked = true;
                            }
                            if (restartTaker[28] == 12) {
                                changeState(5, 45, -1, -1);
                            }
                            break;
                        case 45:
                            quickRestartArmed = false;
                            if (!quickRestartAsked) {
                                // The receiver list is rebuilt every two seconds, and links more
                                // than 7680 from the taker are dropped before the aim is read from
                                // the taker's target.
                                tickReplan(activeSide, restartTaker);
                                pruneWaypoints(7680);
                                int[] target = Pitch.getTarget(restartTaker);
                                if (target != null) {
                                    kickAim[0] = target[0];
                                    kickAim[1] = target[1];
                                }
                                controllers[activeSide].advanceAlongLine();
                                // The countdown or a confirm ends the aiming, but only while the
                                // fade state is 2. passRequested then makes the controller take
                                // the restart.
                                if (--cursorX <= 0 || controllers[activeSide].confirmed) {
                                    if (Controls.fadeState == 2) {
                                        changeState(5, 47, -1, -1);
                                        controllers[activeSide].passRequested = true;
                                    }
                                }
                                break;
                            } else {
                                // A quick restart skips aiming: it loads both cooldowns and goes
                                // straight to phase 47.
                                quickRestartAsked = false;
                                cooldown2 = 32;
                                pieceTimerLimit = defaultPieceTimer;
                                changeState(5, 47, -1, -1);
                                controllers[activeSide].passRequested = true;
                                break;
                            }
                        case 46:
                            controllers[activeSide].setControlledUnit(restartTaker);
                            break;
                        case 47:
                            Pitch.resetPositions(true);
                            if (Pitch.motionState[0] > 1 && Pitch.motionState[0] < 24621) {
                                changeState(2, -1, -1, -1);
                            }
                            break;
                    }
                } else if (currentState == 6) {
                    // State 6 is the restart from the pitch corner nearer restartSpot. Phase 16
                    // sets it up once faded out, 17 aims while faded in, and 18 hands the taker to
                    // its controller.
                    switch (phase) {
                        case 16:
                            if (Controls.fadeState == 1) {
                                // awaitingInput is set when changeState enters phase 16, so this
                                // setup runs once per restart even though fade state 1 lasts
                                // several ticks.
                                if (awaitingInput) {
                                    awaitingInput = false;
                                    if (gameMode == 2) {
                                        // gameMode 2 gives the restart to the local side. Other
                                        // modes give it to the side that was not active when state
                                        // 3 was entered.
                                        activeSide = activeSide2;
                                    } else {
                                        activeSide = lastSide ^ 1;
                                    }
                                    awaitingInput = false;
                                    linkCount = 2;
                                    Pitch.resetPositions(true);
                                    Pitch.resetUnits();
                                    Game.setScreen(9, 9);
                                    controllers[0].resetState();
                                    controllers[1].resetState();
                                    controllers[0].setControlledUnit(null);
                                    controllers[1].setControlledUnit(null);
                                    int[] prevUnit = restartTaker;
                                    // A previous taker still in action 11 or 12 is sent back to
                                    // its home spot (slots 25, 26) with action 71.
                                    restartTaker = Pitch.getRestartTaker(1, activeSide);
                                    if (prevUnit != restartTaker && prevUnit != null && (prevUnit[28] == 11 || prevUnit[28] == 12)) {
                                        Pitch.orderUnit(prevUnit, prevUnit[25], prevUnit[26], 71);
                                    }
                                    // The ball x and y are each snapped to one of two fixed values
                                    // according to which side of 12311 and 16007 the restart spot
                                    // point lies.
                                    Pitch.motionState[0] = restartSpot[0] < 12311 ? 150 : 24472;
                                    Pitch.motionState[1] = restartSpot[1] < 16007 ? 150 : 24472 + 7393;
                                    Pitch.motionState[2] = 0;
                                    Pitch.placeBall(Pitch.motionState);
                                    goalFlag = 1;
                                    Controls.updateCamera();
                                    Controls.focusBall();
                                    // The taker walks to a point 1280 outside the ball along x,
                                    // which is beyond the touchline: a ball at x 150 puts that
                                    // point at -1130.
                                    if (restartTaker[28] != 12) {
                                        Pitch.orderUnit(restartTaker, Pitch.motionState[0] + (Pitch.motionState[0] < 12311 ? -1280 : 1280), Pitch.motionState[1], 11);
                                    }
                                    Controls.snapToTarget();
                                    buildWaypoints(restartTaker);
                                    // A tip is shown once; its settings slot records that it
                                    // appeared.
                                    if (Game.settings[106] == 0 && activeSide2 == activeSide && Game.gameType != 4) {
                                        Controls.showTip(941, 0);
                                        Game.settings[106] = 1;
                                    }
                                    Controls.refreshCamera();
                                }
                                // Action 12 on the taker means it has reached the ball, and the
                                // restart fades back in at phase 17.
                                if (restartTaker != null && restartTaker[28] == 12) {
                                    changeState(6, 17, -1, -1);
                                    goalFlag = 1;
                                    Controls.refreshCamera();
                                    Controls.startFade(true);
                                }
                                // restoreRoute(false) brings back the selection saved by saveRoute
                                // but leaves isPaused set, so phase 17's entry can restore it
                                // again.
                                if (isPaused) {
                                    restoreRoute(false);
                                }
                            }
                            break;
                        case 17:
                            if (Controls.fadeState == 2) {
                                tickReplan(activeSide, restartTaker);
                                if (activeSide != activeSide2) {
                                    Game.setScreen(9, 9);
                                }
                                int[] target = Pitch.getTarget(restartTaker);
                                // difficulty 3, which makes getStep 1 instead of 4, applies while
                                // the selected receiver is within 4250 of the ball.
                                if (isNearPlayer(currentWaypoint())) {
                                    difficulty = 3;
                                }
                                kickAim[0] = target[0];
                                kickAim[1] = target[1];
                                controllers[activeSide].advanceAlongLine();
                            }
                            break;
                        case 18:
                            controllers[activeSide].setControlledUnit(restartTaker);
                            break;
                    }
                } else if (currentState == 9) {
                    // State 9 is a set piece at posX, posY. Phase 25 sets it up, 26 lets the taker
                    // choose a receiver, 27 aims at goal and 28 hands over control.
                    switch (phase) {
                        case 25:
                            controllers[activeSide].clearFlagsA();
                            // Setup waits for the fade out, except in gameModes 2 and 5, which run
                            // it at once.
                            if (Controls.fadeState == 1 || gameMode == 2 || gameMode == 5) {
                                if (awaitingInput) {
                                    awaitingInput = false;
                                    awaitingInput = false;
                                    activeSide = newSide;
                                    Pitch.resetPositions(false);
                                    linkCount = 0;
                                    Game.setScreen(9, 9);
                                    controllers[1].inputBits = 0;
                                    controllers[0].inputBits = 0;
                                    clearControlledUnits();
                                    int[] prevUnit = restartTaker;
                                    restartTaker = Pitch.getRestartTaker(1, activeSide);
                                    if (prevUnit != restartTaker && prevUnit != null && (prevUnit[28] == 11 || prevUnit[28] == 12)) {
                                        Pitch.orderUnit(prevUnit, prevUnit[25], prevUnit[26], 71);
                                    }
                                    Pitch.placeBall(Pitch.motionState);
                                    // The ball is placed and then moved to posX, posY, the spot
                                    // saved when the incident was set up.
                                    Pitch.motionState[0] = posX;
                                    Pitch.motionState[1] = posY;
                                    // isNearCenter holds when the spot lies within 10240 of the
                                    // middle of the goal line the active side attacks. That case
                                    // aims straight at goal (goalFlag 0, phase 27); other spots
                                    // pick a receiver (goalFlag 1, phase 26).
                                    boolean ballInHalf = isNearCenter();
                                    Controls.updateCamera();
                                    if (ballInHalf) {
                                        goalFlag = 0;
                                        if (gameMode != 2) {
                                            Controls.resetView();
                                            Controls.focusBall();
                                        }
                                    } else {
                                        goalFlag = 1;
                                        if (gameMode != 2 && isInEndThird(Pitch.motionState, Pitch.getAttackDirection(activeSide))) {
                                            Controls.focusBall();
                                        }
                                    }
                                    // setBounds with the opponent's direction puts targetX,
                                    // targetY on the post of the attacked goal nearer the ball.
                                    // The taker then stands 1280 behind the ball on the line from
                                    // that post.
                                    setBounds(Pitch.getAttackDirection(activeSide ^ 1));
                                    int dirAngle = MathUtil.atan2(targetX - Pitch.motionState[0] >> 8, (targetY - Pitch.motionState[1]) >> 8);
                                    Pitch.orderUnit(restartTaker, Pitch.motionState[0] - ((MathUtil.sin(dirAngle) >> 8) * 1280 >> 8), Pitch.motionState[1] - ((MathUtil.cos(dirAngle) >> 8) * 1280 >> 8), 0);
                                    if (restartTaker[28] != 12) {
                                        Pitch.orderUnit(restartTaker, Pitch.motionState[0] - ((MathUtil.sin(dirAngle) >> 8) * 1280 >> 8), Pitch.motionState[1] - ((MathUtil.cos(dirAngle) >> 8) * 1280 >> 8), 11);
                                    }
                                    if (gameMode != 5) {
                                        buildWaypoints(restartTaker);
                                    }
                                    // gameModes 4 and 5 move the taker straight to its ordered
                                    // spot (slots 15, 16) and use difficulty 3.
                                    if (gameMode == 4 || gameMode == 5) {
                                        difficulty = 3;
                                        restartTaker[0] = restartTaker[15];
                                        restartTaker[1] = restartTaker[16];
                                    }
                                    // gameMode 2 shows this step's command instead of a tip.
                                    if (gameMode == 2) {
                                        Controls.commandIndex = Game.commandBase + Game.commandOffset;
                                        Controls.showCommand(8);
                                    } else if (Game.settings[107] == 0 && activeSide2 == activeSide && Game.gameType != 4) {
                                        Controls.showTip(942, 0);
                                        Game.settings[107] = 1;
                                    }
                                    setMode(0);
                                    Controls.refreshCamera();
                                }
                                // With the taker on the ball, the restart moves to phase 27 or 26
                                // as goalFlag chose, with three seconds on cursorX.
                                if (restartTaker != null && restartTaker[28] == 12) {
                                    if (goalFlag == 0) {
                                        changeState(9, 27, -1, -1);
                                    } else {
                                        changeState(9, 26, -1, -1);
                                    }
                                    Controls.refreshCamera();
                                    cursorX = 3 * GameEngine.ticksPerSecond;
                                    if (gameMode != 2) {
                                        Controls.startFade(true);
                                    }
                                }
                                if (isPaused) {
                                    restoreRoute(false);
                                }
                            }
                            break;
                        // Phase 26 rebuilds the receiver list every two seconds and aims at the
                        // taker's current target.
                        case 26:
                            controllers[activeSide].clearFlagsA();
                            tickReplan(activeSide, restartTaker);
                            if (activeSide != activeSide2) {
                                Game.setScreen(9, 9);
                            }
                            if (isNearPlayer(currentWaypoint())) {
                                difficulty = 3;
                            }
                            int[] target = Pitch.getTarget(restartTaker);
                            kickAim[0] = target[0];
                            kickAim[1] = target[1];
                            controllers[activeSide].advanceAlongLine();
                            break;
                        // Phase 27 keeps the goal aim set on entry, so only the receiver list and
                        // the first-move tip are updated.
                        case 27:
                            controllers[activeSide].clearFlagsA();
                            tickReplan(activeSide, restartTaker);
                            if (gameMode != 2) {
                                checkFirstMove();
                            }
                            controllers[activeSide].advanceAlongLine();
                            break;
                        case 28:
                            controllers[activeSide].setControlledUnit(restartTaker);
                            break;
                    }
                } else if (currentState == 17) {
                    // State 17 phase 40 sets up the restart at the corner of the goal area (the
                    // box isInGoalArea tests) once faded out. Phases 41 and 42 only update the
                    // camera.
                    switch (phase) {
                        case 40:
                            if (Controls.fadeState == 1) {
                                startRound();
                                Controls.updateCamera();
                                Controls.startFade(true);
                                Controls.refreshCamera();
                            }
                            break;
                        case 41:
                            Controls.updateCamera();
                            break;
                        case 42:
                            Controls.updateCamera();
                            break;
                    }
                } else if (currentState == 14) {
                    Controls.updateCamera();
                } else if (currentState == 8) {
                    // State 8 is a kick at goal from a fixed spot, either in open play or in the
                    // shootout. Phase 12 sets it up once faded out, 13 runs while the keeper
                    // waits, and 14 hands the taker to its controller.
                    switch (phase) {
                        case 12:
                            if (Controls.fadeState == 1) {
                                awaitingInput = false;
                                linkCount = 4;
                                cursorX = 22;
                                if (gameMode != 3 && (gameMode != 1 || level != 4)) {
                                    Controls.updateCamera();
                                }
                                Controls.follow(activeSide ^ 1, Pitch.units[activeSide ^ 1][0]);
                                clearControlledUnits();
                                Pitch.motionState[0] = 12311;
                                if (gameMode != 3 && (gameMode != 1 || level != 4)) {
                                    // Outside the shootout the spot is y 3089 when the attack
                                    // direction of the team opposing boardB is 0, and 28926
                                    // otherwise. The shootout always uses 28926, which is 3089 in
                                    // from y 32015.
                                    Pitch.motionState[1] = Pitch.getAttackDirection(boardB[12] ^ 1) == 0 ? 3089 : 28926;
                                } else {
                                    Pitch.motionState[1] = 28926;
                                }
                                Pitch.motionState[6] = 0;
                                Pitch.motionState[2] = 0;
                                Pitch.placeBall(Pitch.motionState);
                                if (gameMode == 3 || (gameMode == 1 && level == 4)) {
                                    // The shootout taker is the one pickTurn chose through
                                    // cycleIndex.
                                    restartTaker = Pitch.units[activeSide][cycleIndex[activeSide]];
                                } else {
                                    restartTaker = Pitch.getRestartTaker(2, activeSide);
                                }
                                if (restartTaker[28] != 12) {
                                    // The taker stands 1280 from the ball toward the halfway line,
                                    // unless it is already on the ball (action 12).
                                    Pitch.orderUnit(restartTaker, Pitch.motionState[0], Pitch.motionState[1] + (Pitch.motionState[1] > 16007 ? -1280 : 1280), 11);
                                }
                                // The aim and the keeper's guess start at goal centre x 12311 and
                                // height 312, on the goal line beyond the ball: y 32015 in the
                                // shootout or when the ball is past 16007, otherwise 0.
                                keeperGuess[0] = kickAim[0] = 12311;
                                keeperGuess[2] = kickAim[2] = 312;
                                if ((gameMode == 3 || (gameMode == 1 && level == 4)) || Pitch.motionState[1] > 16007) {
                                    keeperGuess[1] = kickAim[1] = 32015;
                                } else {
                                    keeperGuess[1] = kickAim[1] = 0;
                                }
                                Controls.refreshCamera();
                                goalFlag = 0;
                                // Once the taker is on the ball, gameMode 3 shows the matchup
                                // panel and the kick moves to phase 13 with arguments 8, 5 and
                                // fades back in.
                                if (restartTaker != null && restartTaker[28] == 12) {
                                    if (isBonusMode()) {
                                        if (!Controls.panelOpen) {
                                            Controls.setPanelOpen(true);
                                        }
                                        Controls.showMatchup(activeSide, restartTaker, Pitch.units[activeSide ^ 1][0]);
                                    }
                                    changeState(8, 13, 8, 5);
                                    Controls.startFade(true);
                                    break;
                                }
                                // Outside the shootout the taker is ordered every tick to a point
                                // 1536 toward the halfway line. In the shootout this only happens
                                // after the 22-tick cursorX runs out. A taker already in action 11
                                // is left alone.
                                if ((gameMode != 3 && (gameMode != 1 || level != 4) || cursorX-- <= 0) && restartTaker[28] != 11) {
                                    Pitch.orderUnit(restartTaker, Pitch.motionState[0], Pitch.motionState[1] + (Pitch.motionState[1] < 16007 ? 1536 : -1536), 11);
                                    Controls.refreshCamera();
                                }
                            }
                            break;
                        case 13:
                            controllers[activeSide].advanceAlongLine();
                            goalFlag = 0;
                            if (gameMode == 3 || (gameMode == 1 && level == 4)) {
                                // Tips 939 and 976 appear once each, with separate settings slots
                                // for the shootout and for open play.
                                if (Game.settings[100] == 0 && activeSide2 == activeSide) {
                                    Controls.showTip(939, 0);
                                    Game.settings[100] = 1;
                                } else if (Game.settings[108] == 0 && activeSide2 != activeSide) {
                                    Controls.showTip(976, 0);
                                    Game.settings[108] = 1;
                                }
                            } else if (Game.settings[102] == 0 && activeSide2 == activeSide) {
                                Controls.showTip(939, 0);
                                Game.settings[102] = 1;
                            } else if (Game.settings[108] == 0 && activeSide2 != activeSide) {
                                Controls.showTip(976, 0);
                                Game.settings[108] = 1;
                            }
                            break;
                        case 14:
                            Game.setScreen(9, 9);
                            controllers[activeSide].setControlledUnit(restartTaker);
                            break;
                    }
                    if (phase != 12) {
                        // the keeper waits for the kick at his guess on the line (the player's
                        // keeper moves it with the arrows), ready to save (63)
                        Pitch.orderUnit(Pitch.units[activeSide ^ 1][0], keeperGuess[0], keeperGuess[1], 63);
                    }
                    // The local player's own kick rumbles at most once per 1000 ms. In the
                    // shootout, and at level 4, it only rumbles when one more goal for either side
                    // would put it out of reach of the other's remaining kicks, or from round 10
                    // on.
                    if (restartTaker != null && restartTaker[12] == activeSide2) {
                        boolean doVibrate = true;
                        if (gameMode == 3 || level == 4) {
                            doVibrate = ((Pitch.sideSettings[0][15] + 1) > (Pitch.sideSettings[1][15] + (5 - (roundCount + 1) / 2)) || (Pitch.sideSettings[1][15] + 1) > (Pitch.sideSettings[0][15] + (5 - (roundCount + 1 + 1) / 2))) ? true : (roundCount >= 10);
                        }
                        if (doVibrate) {
                            long now = Clock.now();
                            if (MathUtil.abs((int)now - lastVibrateTime) > 1000) {
                                GameEngine.vibrate(500);
                                lastVibrateTime = (int)now;
                            }
                        }
                    }
                } else if (currentState == 7) {
                    // State 7 shows the end-of-match screens. holdTimer is set to 8 on entry and
                    // blocks input for those ticks; when it runs out the keys are cleared, so a
                    // press held through the match end does not count.
                    if (holdTimer >= 0) {
                        --holdTimer;
                        if (holdTimer < 0) {
                            GameEngine.clearKeys();
                            GameEngine.keysPressed = 0;
                        } else {
                            break stateMachine;
                        }
                    }
                    cursorX = 100;
                    controllers[0].setControlledUnit(null);
                    controllers[1].setControlledUnit(null);
                    // holdFlag is set once the select keys are released. The reward and exit
                    // actions below need it, so each of them takes a fresh press.
                    if ((controllers[activeSide2].inputBits & 0x50) == 0) {
                        holdFlag = true;
                    }
                    // A press counts only if it is in inputBits and not already marked in
                    // lastInputBits. Setting bit 0x40 in lastInputBits after handling is what marks it
                    // as consumed.
                    if ((controllers[activeSide2].inputBits & 0x50) != 0 && (controllers[activeSide2].lastInputBits & 0x50) == 0) {
                        switch (Game.currentScreen) {
                            default:
                                break;
                            // Screen 24 gives out one reward per press. When none are left, the
                            // log is built, a fixture is advanced for gameType 1 subType 2, and
                            // play goes to the celebration (state 19) or leaves the match.
                            case 24:
                                if (holdFlag) {
                                    int reward = Game.nextReward();
                                    if (reward != -1) {
                                        int item = Game.rewardItem(reward);
                                        if (item != -1) {
                                            Game.inventory[0][0] = Game.addItem(Game.inventory[0][0], item, 0);
                                        }
                                        Game.goTo(24);
                                        if (holdTimer < 0) {
                                            holdTimer = 8;
                                        }
                                    } else {
                                        buildLog();
                                        if (Game.gameType == 1 && Game.subType == 2) {
                                            Game.nextFixture();
                                        }
                                        if (Game.hasCelebration()) {
                                            Controls.menuVisible = false;
                                            changeState(19, -1, -1, -1);
                                            Game.goTo(27);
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
                                if ((controllers[activeSide2].inputBits & 0x50) != 0 && holdFlag) {
                                    if (Game.hasCelebration()) {
                                        Controls.menuVisible = false;
                                        changeState(19, -1, -1, -1);
                                        Game.goTo(27);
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
                                Game.goTo(7);
                                controllers[activeSide2].inputBits = 0;
                                controllers[activeSide2].lastInputBits |= 0x40;
                                GameEngine.keysPressed = 0;
                                break;
                            case 7:
                            case 8:
                            case 9:
                                // gameType 1 subType 1, and gameType 5, go to screen 17 first.
                                // Other game types save, then hand out rewards and finally leave
                                // as screen 24 does.
                                if ((Game.gameType == 1 && Game.subType == 1) || Game.gameType == 5) {
                                    Game.goTo(17);
                                    controllers[activeSide2].inputBits = 0;
                                    controllers[activeSide2].lastInputBits |= 0x40;
                                    holdFlag = false;
                                    break;
                                }
                                Game.saveState();
                                if (Game.gameType == 4) {
                                    Game.goTo(6);
                                    controllers[activeSide2].inputBits = 0;
                                    controllers[activeSide2].lastInputBits |= 0x40;
                                    break;
                                }
                                // A budget at the 1000 cap unlocks entry 4 the first time.
                                if (budget == 1000 && !Game.isUnlocked(4)) {
                                    Game.unlock(4);
                                }
                                int reward = Game.nextReward();
                                if (reward != -1) {
                                    int item = Game.rewardItem(reward);
                                    if (item != -1) {
                                        Game.inventory[0][0] = Game.addItem(Game.inventory[0][0], item, 0);
                                    }
                                    Game.goTo(24);
                                    if (holdTimer < 0) {
                                        holdTimer = 8;
                                    }
                                    holdFlag = false;
                                } else {
                                    if ((controllers[activeSide2].inputBits & 0x50) != 0 && holdFlag) {
                                        buildLog();
                                        if (Game.gameType == 1 && Game.subType == 2) {
                                            Game.nextFixture();
                                        }
                                        if (Game.hasCelebration()) {
                                            Controls.menuVisible = false;
                                            changeState(19, -1, -1, -1);
                                            Game.goTo(27);
                                        } else {
                                            Game.resumeScreen = -1;
                                            Game.inMatch = false;
                                            GameEngine.setState(3);
                                            Game.matchActive = false;
                                        }
                                    }
                                }
                                controllers[activeSide2].inputBits = 0;
                                controllers[activeSide2].lastInputBits |= 0x40;
                                break;
                        }
                    } else {
                        // Bit 0x20 on screen 6 leaves the match for screen 1.
                        if ((controllers[activeSide2].inputBits & 0x20) != 0) {
                            if (Game.currentScreen == 6) {
                                Game.resumeScreen = -1;
                                Game.inMatch = false;
                                GameEngine.nextScreen = 1;
                                GameEngine.setState(3);
                                Game.matchActive = false;
                            }
                            controllers[activeSide2].inputBits = 0;
                            GameEngine.keysPressed = 0;
                        }
                    }
                } else if (currentState == 16) {
                    // State 16 waits with both units released. A silenced controller moves on to
                    // state 7, and a poisoned one starts a fade out.
                    controllers[0].setControlledUnit(null);
                    controllers[1].setControlledUnit(null);
                    if (controllers[0].silenced || controllers[1].silenced) {
                        GameEngine.keysReleased = 0;
                        GameEngine.keysPressed = 0;
                        controllers[activeSide2].inputBits = 0;
                        controllers[activeSide2].lastInputBits |= 0x40;
                        controllers[0].silenced = false;
                        controllers[1].silenced = false;
                        changeState(7, -1, -1, -1);
                    }
                    if (controllers[activeSide2].poisoned) {
                        GameEngine.keysReleased = 0;
                        GameEngine.keysPressed = 0;
                        controllers[activeSide2].inputBits = 0;
                        Controls.startFade(false);
                        controllers[0].poisoned = false;
                        controllers[1].poisoned = false;
                    }
                } else if (currentState == 4) {
                    // State 4 is the 36-tick pause after a level's time runs out. Levels 0 and 2
                    // go to menu 7. Cup-style games and settings[207] == 2 decide below whether to
                    // stop (state 15) or go on; every other case goes to state 15.
                    --cursorX;
                    if (cursorX == 0) {
                        Controls.clearMessages();
                        if (level == 0 || level == 2) {
                            GameEngine.setState(7);
                            Game.settings[1] = 1;
                            Game.goTo(7);
                        } else if ((gameMode == 1 && (Game.gameType == 5 || Game.gameType == 2 || Game.gameType == 4 || Game.isCupMatch())) || Game.settings[207] == 2) {
                            int skipSet = 0;
                            boolean done = false;
                            decide: {
                                // The decision only applies when hintCount is non-zero and the
                                // goal counts are equal; otherwise the match ends. Level 1 with
                                // hintCount 2 moves to level 3 first. Level 3 with hintCount 1
                                // ends the match. The other listed cases continue with both
                                // controllers marked defeated.
                                if (hintCount != 0 && Pitch.sideSettings[0][6] == Pitch.sideSettings[1][6]) {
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
                            if (done) {
                                changeState(15, -1, -1, -1);
                            }
                            if (skipSet != 0) {
                                GameEngine.setState(7);
                                Game.settings[1] = 1;
                                Game.goTo(7);
                                controllers[1].defeated = true;
                                controllers[0].defeated = true;
                            }
                        } else {
                            changeState(15, -1, -1, -1);
                        }
                        controllers[1].inputBits = 0;
                        controllers[0].inputBits = 0;
                    }
                } else {
                    if (currentState == 15) {
                        finishRound();
                    } else if (currentState == 13) {
                        // State 13 is the pause menu. It waits for a resume request; then phase 33
                        // restores the saved state directly, while other phases re-enter the
                        // pending currentArg1, currentArg2 with param1 2.
                        Game.setScreen(613, 9);
                        if (controllers[0].resumeRequested || controllers[1].resumeRequested) {
                            resumeTimer();
                            if (phase == 33) {
                                if (Game.returnMenu >= 0) {
                                    Game.goTo(Game.returnMenu);
                                } else {
                                    Game.goTo(27);
                                }
                            }
                            Controls.configure(false, -1, -1);
                            if (phase == 33) {
                                currentState = fadeAlpha;
                                phase = prevAction;
                                currentArg1 = prevArg1;
                                currentArg2 = pendingSelection;
                            } else {
                                GameEngine.clearKeys();
                                changeState(currentArg1, currentArg2, 2, -1);
                            }
                            controllers[0].resumeRequested = false;
                            controllers[1].resumeRequested = false;
                        }
                        // Returning early here skips the shootout timer, physics, unit updates and
                        // the collision pass for every tick spent in state 13.
                        return;
                    } else if (currentState == 12) {
                        // State 12 counts cursorX down before the restart, except while boardA is
                        // in action 75. On the fade out boardA is moved onto its ordered spot.
                        if (boardA[28] != 75) {
                            --cursorX;
                            if (cursorX <= 0) {
                                selectNextSide(actionState);
                            }
                        }
                        if (Controls.fadeState == 1) {
                            boardA[0] = boardA[15];
                            boardA[1] = boardA[16];
                        }
                    } else if (currentState == 18) {
                        // State 18 plays a substitution. Phase 48 waits for any message and fades
                        // out, 49 fades again, 50 walks the incoming unit on, 51 waits until it
                        // leaves the view, 52 fades out, and 53 swaps the two units in the lineup.
                        if (phase == 48) {
                            if (Controls.dialogState == 5) {
                                Controls.startFade(false);
                            }
                            if (Controls.fadeState == 1) {
                                changeState(18, 49, -1, -1);
                                if (Pitch.markedUnit != null && Pitch.markedUnit[12] == activeSide2 && (Game.gameType != 1 || Game.subType != 2)) {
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
                            Pitch.faceTeam(Pitch.incomingUnit, Pitch.incomingUnit[12]);
                            Pitch.stepUnit(Pitch.incomingUnit);
                            Pitch.animateUnit(Pitch.incomingUnit);
                            Controls.followUnit(Pitch.incomingUnit);
                            if (Pitch.outgoingUnit[0] < 0) {
                                changeState(18, 51, -1, -1);
                            }
                        } else if (phase == 51) {
                            Pitch.faceTeam(Pitch.incomingUnit, Pitch.incomingUnit[12]);
                            Pitch.stepUnit(Pitch.incomingUnit);
                            Pitch.animateUnit(Pitch.incomingUnit);
                            Pitch.walkToBench(Pitch.incomingUnit);
                            Controls.followUnit(Pitch.incomingUnit);
                            Controls.projectPoint(Pitch.incomingUnit[0], Pitch.incomingUnit[1], Pitch.incomingUnit[2]);
                            int screenX = Controls.screenPos[0] - Controls.originX;
                            int screenY = Controls.screenPos[1] - Controls.originY;
                            int halfWidth = Controls.unitWidth;
                            int halfHeight = Controls.unitHeight;
                            --cursorX;
                            // Move on once the incoming unit leaves the visible area.
                            if ((((screenX + halfWidth < 0 || screenX - halfWidth > Controls.viewWidth || screenY + halfHeight < 0 || screenY - halfHeight > Controls.viewHeight) && Game.gameType != 4) || (Game.gameType == 4 && cursorX <= 0) || Pitch.incomingUnit[28] != 123)) {
                                changeState(18, 52, -1, -1);
                            }
                        } else if (phase == 52) {
                            Controls.startFade(false);
                            if (Controls.fadeState == 1) {
                                changeState(18, 53, -1, -1);
                            }
                        } else if (phase == 53) {
                            // cursorX is 3 from updateScreen and the test comes before the
                            // decrement, so the swap happens on the fourth tick of phase 53.
                            if (cursorX-- == 0) {
                                int side = Pitch.outgoingUnit[12];
                                int playerIdx = side == activeSide2 ? 0 : 1;
                                // Bit 21 is cleared on the incoming unit; on the outgoing unit bit
                                // 20 is cleared and bit 22 set.
                                Pitch.incomingUnit[6] &= 0xFFDFFFFF;
                                Pitch.outgoingUnit[6] &= 0xFFEFFFFF;
                                Pitch.outgoingUnit[6] |= 0x400000;
                                // Slots 9, 55 and 52 are swapped, so each unit takes the other's
                                // index. The arrays are then stored under their new indexes, and
                                // the lineup row is updated (row 0 for the local side, 1 for the
                                // other).
                                Game.swapStat(Pitch.incomingUnit, Pitch.outgoingUnit, 9);
                                Game.swapStat(Pitch.incomingUnit, Pitch.outgoingUnit, 55);
                                Game.swapStat(Pitch.incomingUnit, Pitch.outgoingUnit, 52);
                                Pitch.units[side][Pitch.incomingUnit[9]] = Pitch.incomingUnit;
                                Pitch.units[side][Pitch.outgoingUnit[9]] = Pitch.outgoingUnit;
                                Game.lineup[playerIdx][Pitch.incomingUnit[9]] = Pitch.incomingUnit[11];
                                Game.lineup[playerIdx][Pitch.outgoingUnit[9]] = Pitch.outgoingUnit[11];
                                // References to the outgoing unit are moved to the incoming one,
                                // or cleared, before the substitution pointers are dropped.
                                if (restartTaker == Pitch.outgoingUnit) {
                                    restartTaker = Pitch.incomingUnit;
                                }
                                Controls.refreshCamera();
                                if (Pitch.outgoingUnit == Pitch.markedUnit) {
                                    Pitch.markedUnit = null;
                                }
                                Pitch.outgoingUnit = null;
                                Pitch.incomingUnit = null;
                                ++Game.substitutionsUsed[side];
                                // The deferred event saved in eventX to eventDa is either queued
                                // again or entered directly, after the substitution is done.
                                if (Game.hasQueuedEvent()) {
                                    queueEvent(eventX, eventY, eventZ, eventDa);
                                } else {
                                    Game.goTo(27);
                                    Controls.startFade(true);
                                    changeState(eventX, eventY, eventZ, eventDa);
                                }
                            }
                        }
                    }
                }
            }
        }
        // gameMode 4 only counts pauseTimer down here.
        if (gameMode == 4 && pauseTimer > 0) {
            --pauseTimer;
        }
        // Shootout: after each kick, either end the match or set up the next one.
        if (((gameMode == 3 || (gameMode == 1 && level == 4)) && pauseTimer > 0 && --pauseTimer == 0)) {
            Controls.startFade(false);
            if (Controls.fadeState == 1) {
                ++roundCount;
                if (gameMode == 3 || (gameMode == 1 && level == 4)) {
                    Pitch.sideSettings[0][6] = Pitch.sideSettings[0][15];
                    Pitch.sideSettings[1][6] = Pitch.sideSettings[1][15];
                }
                // From round 10 on, a difference after an even round ends the shootout. Before
                // round 10 it ends when one side leads by more than the other's remaining kicks.
                // For example, after round 6 (three kicks each) a score of 3-0 ends it, since 3 >
                // 0 + (5 - 6/2).
                if ((roundCount >= 10 && (roundCount & 0x1) == 0 && Pitch.sideSettings[0][15] != Pitch.sideSettings[1][15]) || (roundCount < 10 && (Pitch.sideSettings[0][15] > Pitch.sideSettings[1][15] + (5 - roundCount / 2) || Pitch.sideSettings[1][15] > Pitch.sideSettings[0][15] + (5 - (roundCount + 1) / 2)))) {
                    Controls.showResult(true, 8);
                    changeState(15, -1, -1, -1);
                    Controls.startFade(true);
                } else {
                    // Otherwise the ball goes back to the spot (12311, 28926) and pickTurn sets up
                    // the next kick.
                    Pitch.motionState[0] = 12311;
                    Pitch.motionState[1] = 28926;
                    Pitch.motionState[6] = 0;
                    Pitch.placeBall(Pitch.motionState);
                    pickTurn();
                }
            } else {
                // While the fade is not finished, pauseTimer is set back to 1 so the check runs
                // again on the next tick.
                pauseTimer = 1;
            }
        }
        boolean charging = false;
        boolean doCharge = false;
        if (gameMode != 4 && gameMode != 2 && gameMode != 5 && gameMode != 3 && (gameMode != 1 || level != 4)) {
            doCharge = currentState == 2;
        }
        // checkTimeout also refreshes the minute and second counters each time it runs.
        if (doCharge && checkTimeout() > 0) {
            boolean validLane = true;
            // A period does not end while the ball is deep in the end the active side attacks:
            // beyond y 24011 with attack direction 0, or below 8003 with direction 1.
            if ((Pitch.getAttackDirection(activeSide) == 0 && Pitch.motionState[1] - 24011 > 0) || (Pitch.getAttackDirection(activeSide) == 1 && Pitch.motionState[1] - 8003 < 0)) {
                validLane = false;
            }
            // gameType 4 ends as soon as no incident is pending. Other game types also wait for
            // open play with no set piece, foul or dead ball, and for at least three seconds in
            // the current state.
            if (Game.gameType == 4) {
                charging = (actionState == 0) ? true : false;
            } else {
                if (Pitch.isSetPiece()) {
                    validLane = false;
                } else if (Pitch.isFoulPending() || Pitch.isBallDead()) {
                    validLane = false;
                } else if (frameCounter < GameEngine.ticksPerSecond * 3) {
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
        // Physics and bounds are skipped on the end screens (states 7 and 16), but units still
        // update and collide.
        if (currentState != 7 && currentState != 16) {
            updatePhysics();
            updateBounds();
        }
        // resolveCollisions works on the cells registered this tick, including the ball's from
        // updatePhysics, and empties them for the next tick.
        Pitch.updateUnits();
        resolveCollisions();
        Pitch.takeTouches();
    }

    public static int[] boardSnapshot;
    private static boolean arrived;
    public static int blinkStep;
    public static int blinkFrame;
    private static int idleTicks;
    protected static int defaultPick;
    private static int[] comboSteps = new int[20];
    private static int baseDelay = 0;

    /**
     * Only the local side's controller receives the engine's held keys; both controllers then
     * update their frame.
     */
    public static final void refreshPlayers() {
        controllers[activeSide2].setInputBits(GameEngine.keysDown);
        for(int idx = 0; idx < 2; ++idx) {
            controllers[idx].updateFrame();
        }

    }

    /**
     * Per-frame work of state 1. Phase 11 waits for the intro, 1 counts down before the lineup, 2
     * runs level 0's blink sequence, 3 places the kickoff takers and 4 waits for the kick. Phase
     * 20 delays a transition, 31 and 32 wait on their message, and 5 handles the scenario round
     * list. Phases 8 and 9 count down after a goal and then kick off.
     */
    private static void runPhaseLogic() {
        if(phase == 11) {
            // The effect starts while cursorX is 1, the value changeState sets on entry.
            if(cursorX == 1) {
                Game.startEffect(23);
            }

            if(gameMode == 1 || gameMode == 6) {
                Game.setScreen(9, 9);
            }

            // A rooted controller, or any tick in gameMode 2, resets the board, and resetBoard
            // enters phase 3 at once.
            if(controllers[0].rooted || controllers[1].rooted || gameMode == 2) {
                resetBoard();
                controllers[1].inputBits = 0;
                controllers[0].inputBits = 0;
                controllers[1].rooted = false;
                controllers[0].rooted = false;
            }

            if(controllers[0].confirmed || controllers[1].confirmed) {
                Pitch.setTeamMode(0, 4);
                Pitch.setTeamMode(1, 4);
                changeState(1, 1, -1, -1);
            }

            // && binds first, so cursorX is only counted down with autoAdvance; either soft key
            // skips straight away.
            if(Controls.autoAdvance && cursorX-- == 0 || Controls.softKey == 1 || Controls.softKey == 2) {
                changeState(1, 1, -1, -1);
            }
        } else {
            if(phase == 1) {
                // cursorX starts at baseDelay (35) on entry, so the sound plays on the first tick
                // of phase 1.
                if(cursorX == baseDelay && (gameMode == 1 || gameMode == 6)) {
                    setSideMode(2);
                }

                if(gameMode == 1 || gameMode == 6) {
                    Game.setScreen(9, 9);
                }

                if(controllers[0].rooted || controllers[1].rooted) {
                    resetBoard();
                    controllers[1].inputBits = 0;
                    controllers[0].inputBits = 0;
                    controllers[1].rooted = false;
                    controllers[0].rooted = false;
                }

                if(controllers[0].confirmed || controllers[1].confirmed) {
                    resetBoard();
                    controllers[1].inputBits = 0;
                    controllers[0].inputBits = 0;
                    controllers[1].confirmed = false;
                    controllers[0].confirmed = false;
                }

                // With no keys held, both keepers are handed to their controllers.
                if(isStopped()) {
                    for(int idx = 0; idx < 2; ++idx) {
                        controllers[idx].setControlledUnit(Pitch.units[idx][0]);
                    }
                }

                if(--cursorX <= 0) {
                    changeState(1, 2, -1, -1);
                }

                // The ball is held on the centre spot (12311, 16007) on every tick of phases 1 and
                // 2.
                Pitch.motionState[0] = 12311;
                Pitch.motionState[1] = 16007;
                Pitch.motionState[2] = 0;
            } else if(phase == 2) {
                if(controllers[0].rooted || controllers[1].rooted || gameMode == 2) {
                    resetBoard();
                    controllers[1].inputBits = 0;
                    controllers[0].inputBits = 0;
                    controllers[1].rooted = false;
                    controllers[0].rooted = false;
                }

                BattleTactics.clampRows();
                // Any non-zero level, or a moment when isStopped() is false, goes straight to
                // phase 3. At level 0 that step waits for at least two blink steps and for either
                // a side confirming or the countdown running out.
                if((controllers[0].confirmed || controllers[1].confirmed) && blinkStep >= 2 && level == 0 || --cursorX <= 0 && blinkStep >= 2 && level == 0 || level != 0 || !isStopped()) {
                    changeState(1, 3, -1, -1);
                }

                Pitch.motionState[0] = 12311;
                Pitch.motionState[1] = 16007;
                Pitch.motionState[2] = 0;
                // While level 0's blink sequence runs, Game.meterValue rises by meterStep on each
                // tick once idleTicks is past half of defaultPick, as long as the result stays
                // below meterMax.
                if(currentState == 1 && phase == 2 && blinkStep < 2 && blinkFrame != 7 && blinkFrame != -1 && level == 0 && idleTicks > defaultPick / 2 && Game.meterValue + Game.meterStep < Game.meterMax) {
                    Game.meterValue += Game.meterStep;
                }

                // A side that confirmed moves the blink forward at once and returns early, so the idle
                // counter below is not advanced on that frame.
                if(level == 0) {
                    if(controllers[0].confirmed || controllers[1].confirmed) {
                        cycleBlink(true);
                        idleTicks = 0;
                        controllers[1].inputBits = 0;
                        controllers[0].inputBits = 0;
                        controllers[1].confirmed = false;
                        controllers[0].confirmed = false;
                        return;
                    }

                    if(++idleTicks > defaultPick) {
                        cycleBlink(false);
                        idleTicks = 0;
                    }
                }
            } else if(phase == 3) {
                // A confirm cuts the 50-tick countdown to one tick.
                if(controllers[0].confirmed || controllers[1].confirmed) {
                    cursorX = 1;
                }

                BattleTactics.clampRows();
                if(--cursorX <= 0) {
                    // The first enabled outfielder, counting down from index 10, is placed at
                    // (11799, 16007) with action 5. The next one is placed at (12823, 16007) and
                    // ordered toward 13335 with action 6.
                    BattleTactics.resetPositions();
                    int idx = 0;
                    int idx2 = 10;

                    while(idx2 > 0) {
                        if(Pitch.units[activeSide][idx2][52] == 2) {
                            --idx2;
                        } else {
                            Pitch.orderUnit(Pitch.units[activeSide][idx2], 11799, 16007, 5);
                            idx = idx2;
                            Pitch.units[activeSide][idx2][0] = 11799;
                            Pitch.units[activeSide][idx2][1] = 16007;
                            break;
                        }
                    }

                    for(int idx3 = 10; idx3 > 0; --idx3) {
                        if(Pitch.units[activeSide][idx3][52] != 2 && idx3 != idx) {
                            Pitch.orderUnit(Pitch.units[activeSide][idx3], 13335, 16007, 6);
                            Pitch.units[activeSide][idx3][0] = 12823;
                            Pitch.units[activeSide][idx3][1] = 16007;
                            break;
                        }
                    }

                    changeState(1, 4, -1, -1);
                }
            } else if(phase == 4) {
                // When both sides have human flag 0, the active side confirms by itself once
                // cursorX goes negative.
                if(Pitch.getHumanFlag(activeSide) == 0 && Pitch.getHumanFlag(activeSide ^ 1) == 0 && cursorX < 0) {
                    controllers[activeSide].confirmed = true;
                }

                BattleTactics.clampRows();
                Controls.updateInput();
                // For flag 0 the countdown by itself advances the phase; for flag 2 the actor of
                // the active side must also have confirmed. && before || means cursorX is decremented
                // at most once per frame.
                if(Pitch.getHumanFlag(activeSide) == 0 && --cursorX <= 0 || Pitch.getHumanFlag(activeSide) == 2 && --cursorX <= 0 && controllers[activeSide].confirmed) {
                    // The kick: the first taker is stopped with action 0, and the ball goes to the
                    // second, which is marked wounded, steered at the ball, given action 10 and,
                    // for flag 2, handed to the controller.
                    changeState(2, -1, -1, -1);
                    Controls.showMessage(5, 0, 0, 0, 0, 0, 0, false);
                    int idx = 0;

                    for(int idx2 = 10; idx2 > 0; --idx2) {
                        if(Pitch.units[activeSide][idx2][52] != 2) {
                            Pitch.orderUnit(Pitch.units[activeSide][idx2], 0, 0, 0);
                            idx = idx2;
                            break;
                        }
                    }

                    for(int idx2 = 10; idx2 > 0; --idx2) {
                        if(Pitch.units[activeSide][idx2][52] != 2 && idx2 != idx) {
                            controllers[activeSide].wounded = true;
                            updateEnabled(true);
                            Pitch.selectUnit(Pitch.units[activeSide][idx2], activeSide);
                            Pitch.steerToward(Pitch.motionState, Pitch.units[activeSide][idx2], 1);
                            Pitch.orderUnit(Pitch.units[activeSide][idx2], 0, 0, 10);
                            if(Pitch.getHumanFlag(activeSide) == 2) {
                                controllers[activeSide].setControlledUnit(Pitch.units[activeSide][idx2]);
                            }
                            break;
                        }
                    }
                }
            } else if(phase != 8 && phase != 9) {
                // Phase 20 waits out cursorX (one second from changeState) and then enters the
                // state saved in currentArg1, currentArg2. changeState ignores a target of state 2
                // while phase 20 is current.
                if(phase == 20) {
                    if(cursorX-- <= 0) {
                        changeState(currentArg1, currentArg2, -1, -1);
                    }
                } else if(phase == 31) {
                    // Mask 80 tests bits 4 and 6 of the move index; either one asks for the quick restart
                    // while quickRestartArmed is set.
                    if(quickRestartArmed && (controllers[activeIndex].inputBits & 80) != 0) {
                        quickRestartAsked = true;
                    }

                    if(Controls.dialogState == 5) {
                        quickRestartArmed = false;
                        if(quickRestartAsked) {
                            cooldown2 = 32;
                            selectNextSide(actionState);
                            return;
                        }

                        // actionState 3 skips the message answer and restarts at once.
                        if(actionState == 3) {
                            selectNextSide(actionState);
                            return;
                        }

                        Controls.setDialogVisible(false);
                        // Dialog result 1 moves boardA 512 toward y 0 and boardB 512 the other
                        // way, and sets their slots 21 and 22 to 224 and 160, before the round
                        // list in phase 5.
                        if(Controls.dialogResult == 1) {
                            boardA[1] = boardA[1] - 512;
                            boardA[22] = 224;
                            boardA[21] = 224;
                            boardB[1] += 512;
                            boardB[22] = 160;
                            boardB[21] = 160;
                            changeState(1, 5, -1, -1);
                        }
                    }
                } else if(phase == 32) {
                    if(quickRestartArmed && (controllers[activeIndex].inputBits & 80) != 0) {
                        quickRestartAsked = true;
                    }

                    // Phase 32 leaves for the state 9 set piece once its message closes.
                    if(Controls.dialogState == 5) {
                        quickRestartArmed = false;
                        changeState(9, 25, -1, -1);
                    }
                } else if(phase == 5 && Controls.dialogDone) {
                    Controls.setDialogVisible(false);
                    if(Controls.dialogResult == 1 || gameMode == 5) {
                        if(gameMode == 5) {
                            boardA[52] = 1;
                            // Once field 61 is 3 or more, or the round-over list was answered with
                            // its second entry (Quit), the match ends and play goes back to state
                            // 3. The count still rises after that check, so the first setup
                            // happens with the value before it was raised.
                            if(boardA[61] >= 3 || Controls.dialogResult != 1) {
                                Game.inMatch = false;
                                menuState = 0;
                                Game.resetProgress();
                                GameEngine.nextScreen = 58;
                                Game.meterMax = 0;
                                GameEngine.setState(3);
                                Game.matchActive = false;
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
                // idx is 0 when the ball lies in the half that side 0 attacks, meaning side 0
                // scored. gameMode 1 then gives the kickoff to the other side, for example side 1
                // after a side 0 goal.
                if(Pitch.motionState[1] < 16007 && Pitch.getAttackDirection(0) == 1 || Pitch.motionState[1] > 16007 && Pitch.getAttackDirection(0) == 0) {
                    idx = 0;
                } else {
                    idx = 1;
                }

                if(gameMode == 1) {
                    activeSide = idx ^ 1;
                } else if(gameMode == 2) {
                    activeSide = 0;
                }

                Pitch.motionState[0] = 12311;
                Pitch.motionState[1] = 16007;
                Pitch.setTeamMode(0, 1);
                Pitch.setTeamMode(1, 1);
                if(gameMode == 2) {
                    changeState(1, 3, 2, -1);
                    return;
                }

                // With replays on, state 13 opens its menu (phase 36 or 37, by the scoring side),
                // and arguments 1, 3 lead back to phase 3 afterwards.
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

    /**
     * Per-frame work of open play (state 2): it counts ticks, credits the controlled unit and
     * updates tactics, then lets tick() act on any pending incident. A ball in the net cuts this
     * short for actionStates 0 to 2 and reports the goal instead.
     */
    private static void advanceFrame() {
        ++frameCounter;
        if(Pitch.isBallInNet()) {
            // While the ball is in the net, actionStates 0-2 choose mode 32 or 16 from the row of the ball
            // compared with 16007 and skip tick().
            if(actionState != 0 && actionState != 1 && actionState != 2) {
                tick();
            } else {
                int idx;
                updateMode(idx = Pitch.motionState[1] < 16007?32:16);
            }
        } else {
            // Entries 7 and 1 of the active side count its ticks in play.
            ++Pitch.sideSettings[activeSide][7];
            ++Pitch.sideSettings[activeSide][1];
            // Counter 20 goes no higher than 150. The first frame it passes 72 it jumps to 150, so
            // the controlled unit's event below fires only once until the counter is reset.
            if(Pitch.sideSettings[activeSide][20] < 150) {
                ++Pitch.sideSettings[activeSide][20];
            }

            if(Pitch.sideSettings[activeSide][20] > 72 && Pitch.sideSettings[activeSide][20] < 150) {
                Pitch.sideSettings[activeSide][20] = 150;
                if(controllers[activeSide].controlledUnit != null) {
                    ++controllers[activeSide].controlledUnit[79];
                    onEvent(6, controllers[activeSide].controlledUnit, null);
                }
            }

            // Slot 76 of the unit the ball belongs to counts its ticks as the current unit.
            ++Pitch.getCurrentUnit()[76];
            // Controllers that finished with their unit pick a new one, except at level 4.
            if(level != 4) {
                for(int idx = 0; idx < 2; ++idx) {
                    if(controllers[idx].isDone()) {
                        controllers[idx].pickUnit(false);
                    }
                }
            }

            // Tactics are laid out only outside the shootout.
            if(gameMode != 3 && (gameMode != 1 || level != 4)) {
                BattleTactics.layoutRows();
                BattleTactics.updateTactics();
            }

            tick();
        }

    }

    /**
     * Runs on each tick of state 15 (cursorX 30 from changeState). When the count and the dialog
     * allow, it closes the match. The shootout leaves at once. Other modes record clean sheets,
     * update season stats and saves, then go to the end screens (gameMode 1) or leave once cursorX
     * falls below -100, since it keeps counting down on each tick.
     */
    private static void finishRound() {
        controllers[0].setControlledUnit(null);
        controllers[1].setControlledUnit(null);
        // Nothing happens until the countdown has run out and the dialog has reached state 5; the
        // controlled units above are cleared every frame before that.
        if(--cursorX <= 0 && Controls.dialogState == 5) {
            if(gameMode == 3) {
                GameEngine.nextScreen = -1;
                Game.inMatch = false;
                Game.clearMatch();
                GameEngine.setState(3);
                Game.matchActive = false;
            } else {
                for(int idx = 0; idx < 2; ++idx) {
                    // A side whose opponent scored nothing gets slot 74 raised on its first 11
                    // units, and the local side earns event 16 (+50).
                    if(Pitch.sideSettings[idx ^ 1][6] == 0) {
                        for(int idx2 = 0; idx2 < 11; ++idx2) {
                            ++Pitch.units[idx][idx2][74];
                        }

                        if(idx == activeSide2) {
                            awardEventPoints(16);
                        }
                    }

                    if(Game.gameType == 1 && Game.subType == 1 || Game.gameType == 5) {
                        Pitch.bestPlayerIndex = Pitch.findBestPlayer(idx);
                    }
                }

                // gameType 1 and 5 choose the next screen and update the season data below; other
                // game types go to screen 1.
                if(Game.gameType == 1 || Game.gameType == 5) {
                    if(Game.gameType == 1) {
                        if(Game.subType == 2) {
                            Game.roundPending = false;
                            GameEngine.nextScreen = 60;
                            int idx = Pitch.units[activeSide2][Game.selectedPlayer][11];
                            // Non-zero bits 3-5 (mask 56) in the selected player's stats word set
                            // suspendedFlag.
                            if((Game.stats[idx] & 56) != 0) {
                                Game.suspendedFlag = true;
                            }
                        } else if(Game.isSeasonOver()) {
                            Game.screenReady = false;
                            GameEngine.nextScreen = 32;
                        } else {
                            Game.screenReady = false;
                            GameEngine.nextScreen = 30;
                        }
                    } else {
                        Game.screenReady = false;
                        GameEngine.nextScreen = 31;
                    }

                    // Two three-bit counters per squad member (bits 3-5 and 6-8) each drop by one
                    // and are cleared at 1 or below. For example, 3 becomes 2 and 1 becomes 0.
                    for(int idx = 0; idx < 18; ++idx) {
                        int idx2 = (Game.stats[idx + 0] & 56) >> 3;
                        Game.stats[idx + 0] &= -57;
                        if(idx2 > 1) {
                            --idx2;
                            Game.stats[idx + 0] |= idx2 << 3;
                        }

                        int idx3 = (Game.stats[idx + 0] & 448) >> 6;
                        Game.stats[idx + 0] &= -449;
                        if(idx3 > 1) {
                            --idx3;
                            Game.stats[idx + 0] |= idx3 << 6;
                        }

                        // Entry idx + 40 of each squad member's stats is cleared.
                        Game.stats[idx + 40] = 0;
                    }

                    // Records: stats[61] holds the most goals conceded and stats[63] the most
                    // scored, each stored with stats[60] alongside.
                    if(Game.stats[61] < Pitch.sideSettings[activeSide2 ^ 1][6]) {
                        Game.stats[61] = Pitch.sideSettings[activeSide2 ^ 1][6];
                        Game.stats[62] = Game.stats[60];
                    }

                    if(Game.stats[63] < Pitch.sideSettings[activeSide2][6]) {
                        Game.stats[63] = Pitch.sideSettings[activeSide2][6];
                        Game.stats[64] = Game.stats[60];
                    }

                    // The widest defeat goes in stats[65] and the widest win in stats[69], each
                    // with its score and stats[60].
                    if(Pitch.sideSettings[activeSide2 ^ 1][6] > Pitch.sideSettings[activeSide2][6] && Game.stats[65] < Pitch.sideSettings[activeSide2 ^ 1][6] - Pitch.sideSettings[activeSide2][6]) {
                        Game.stats[65] = Pitch.sideSettings[activeSide2 ^ 1][6] - Pitch.sideSettings[activeSide2][6];
                        Game.stats[68] = Game.stats[60];
                        Game.stats[66] = Pitch.sideSettings[activeSide2 ^ 1][6];
                        Game.stats[67] = Pitch.sideSettings[activeSide2][6];
                    }

                    if(Pitch.sideSettings[activeSide2][6] > Pitch.sideSettings[activeSide2 ^ 1][6] && Game.stats[69] < Pitch.sideSettings[activeSide2][6] - Pitch.sideSettings[activeSide2 ^ 1][6]) {
                        Game.stats[69] = Pitch.sideSettings[activeSide2][6] - Pitch.sideSettings[activeSide2 ^ 1][6];
                        Game.stats[72] = Game.stats[60];
                        Game.stats[70] = Pitch.sideSettings[activeSide2 ^ 1][6];
                        Game.stats[71] = Pitch.sideSettings[activeSide2][6];
                    }

                    Game.stats[73] = Pitch.bestPlayerIndex;

                    // Slot 82 of every squad unit grows by 6400 (subType 2, and never below 12800)
                    // or by 4800, up to 25600. For example, 20000 becomes 25600.
                    for(int idx = 0; idx < 18; ++idx) {
                        int[] arr = Pitch.units[activeSide2][idx];
                        if(Game.subType == 2) {
                            arr[82] = MathUtil.min(arr[82] + 6400, 25600);
                            arr[82] = MathUtil.max(arr[82], 12800);
                        } else {
                            arr[82] = MathUtil.min(arr[82] + 4800, 25600);
                        }
                    }

                    Game.commitRecords();
                    Game.commitRankings();
                    // Each game type saves into its own storage slots.
                    if(Game.gameType == 1 && Game.subType == 1) {
                        Game.saveArray(Game.stats, 256, 10, false);
                        Game.saveArray(Game.squadData, 18, 11, false);
                        Game.saveArray(Game.squadExtra, 18, 12, false);
                    } else if(Game.gameType == 5) {
                        Game.saveArray(Game.stats, 256, 6, false);
                        Game.saveArray(Game.squadData, 18, 7, false);
                        Game.saveArray(Game.squadExtra, 18, 8, false);
                    } else {
                        // Three clean sheets in a row unlock entry 2, and four results with budget
                        // 850 or more unlock entry 0; any other result resets the streak.
                        if(Pitch.sideSettings[activeSide2 ^ 1][6] == 0) {
                            ++Game.shutoutStreak;
                            if(Game.shutoutStreak >= 3 && !Game.isUnlocked(2)) {
                                Game.unlock(2);
                            }
                        } else {
                            Game.shutoutStreak = 0;
                        }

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
                        // resultType is 1 for a loss, 2 for a draw and 0 for a win. When the
                        // season is over and settings[30] is 2, a loss gives 3 and a win gives 2.
                        int idx = Game.settings[30] == 2?1:0;
                        if(Pitch.sideSettings[activeSide2 ^ 1][6] > Pitch.sideSettings[activeSide2][6]) {
                            if(Game.seasonOver) {
                                if(idx != 0) {
                                    Game.resultType = 3;
                                } else {
                                    Game.resultType = 1;
                                }
                            } else {
                                Game.resultType = 1;
                            }
                        } else if(Pitch.sideSettings[activeSide2 ^ 1][6] == Pitch.sideSettings[activeSide2][6]) {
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
                    GameEngine.nextScreen = 1;
                }

                // gameMode 1 goes to the end screens, through state 16 when a replay is available.
                // Other modes leave once cursorX has fallen below -100.
                if(gameMode == 1) {
                    if(Game.replayMode == 0 || Controls.replayCount <= 0) {
                        changeState(7, -1, -1, -1);
                        return;
                    }

                    changeState(16, -1, -1, -1);
                } else if(cursorX < -100) {
                    Game.inMatch = false;
                    Game.clearMatch();
                    GameEngine.setState(3);
                    Game.matchActive = false;
                }

            }
        }
    }

    public static int[] workBuffer;
    public static int[] pendingRoute;
    public static int selectedIndex;
    public static int cursorIndex;
    public static int[] quickTaker;
    public static int[] quickReceiver;
    private static int roundIndex;
    private static boolean scorePanelPending;

    /**
     * Enters newState with phase nextState and two arguments, then runs that state's entry setup.
     * Some setups call changeState again (state 17's quick restart, state 13's jump for gameType
     * 4, setupBoard). The tick branch for the new state starts with frameCounter 0.
     */
    public static void changeState(int newState, int nextState, int param1, int param2)
    {
        // While the match is in currentState 1 phase 20, a request to switch to currentState 2 is ignored.
        if(currentState == 1 && phase == 20 && newState == 2)
            return;
        // Any action currentState other than 0 or 1 with a positive cooldown blocks every transition, so
        // callers cannot assume the new currentState took effect.
        if(actionState != 1 && actionState != 0 && cooldown > 0)
            return;
        // Remember the currentState being left, except when re-entering currentState 13
        if(currentState != 13 || newState != 13)
        {
            // fadeAlpha, prevAction, prevArg1 and pendingSelection together hold the previous
            // currentState, phase and arguments; several branches below read them after the new values
            // are written.
            fadeAlpha = currentState;
            prevAction = phase;
            prevArg1 = currentArg1;
            pendingSelection = currentArg2;
        }
        // Both controllers are invalidated on every transition, before any branch runs.
        for(int k = 0; k < 2; k++)
            controllers[k].isValid = false;

        currentState = newState;
        phase = nextState;
        currentArg1 = param1;
        currentArg2 = param2;
        // frameCounter restarts at zero for every new currentState and phase.
        frameCounter = 0;
        // Game.sendState is called when an order is active and the new state is 8 or 9. It is also
        // called when a session is active, the new state is neither 18 nor 12, and either the old
        // state was 12 or 13 or the target is 5/44, 9/25, 1/4, any state 6, or state 17 in a phase
        // other than 43.
        if(Pitch.activeOrder != null && (newState == 9 || newState == 8) || Game.isSessionActive() && newState != 18 && newState != 12 && (fadeAlpha == 13 || fadeAlpha == 12 || newState == 5 && nextState == 44 || newState == 9 && nextState == 25 || newState == 1 && nextState == 4 || newState == 6 || newState == 17 && phase != 43))
            broadcastState(newState, nextState, param1, param2);

        // State 1: both controllers' A flags are cleared, then the phase decides the setup; phase 11
        // falls through to the cursor reset below.
        if(newState == 1)
        {
            controllers[0].clearFlagsA();
            controllers[1].clearFlagsA();
            if(phase != 11)
            {
                if(phase == 1)
                {
                    Pitch.setTeamMode(0, 4);
                    Pitch.setTeamMode(1, 4);
                    Game.goTo(27);
                    cursorX = baseDelay;
                    // Each level plays its own start signal; level 3 has none.
                    if(level == 0)
                        Controls.signal(true, 0);
                    else
                    if(level == 1)
                        Controls.signal(true, 2);
                    else
                    if(level == 2)
                        Controls.signal(true, 4);
                    else
                    if(level == 4)
                        Controls.signal(true, 6);
                } else
                if(phase == 2)
                {
                    Controls.updateCamera();
                    // Phase 2 waits 275 ticks when no keys are held; otherwise cursorX keeps its
                    // old value.
                    if(isStopped())
                        cursorX = 275;
                } else
                {
                    if(phase == 3)
                    {
                        // Entering phase 3 orders the same two kickoff takers as runPhaseLogic
                        // without moving them. Outside gameMode 2 it then opens screen 21 or 22.
                        cursorX = 50;
                        int firstSlot = 0;
                        for(int slot = 10; slot > 0; slot--)
                            if(Pitch.units[activeSide][slot][52] != 2)
                            {
                                Pitch.orderUnit(Pitch.units[activeSide][slot], 11799, 16007, 5);
                                firstSlot = slot;
                                break;
                            }

                        for(int slot = 10; slot > 0; slot--)
                            if(Pitch.units[activeSide][slot][52] != 2 && slot != firstSlot)
                            {
                                Pitch.orderUnit(Pitch.units[activeSide][slot], 13335, 16007, 6);
                                break;
                            }

                        if(gameMode != 2)
                        {
                            // A non-zero Controls.lastInput selects message 22 instead of 21.
                            if(Controls.lastInput != 0)
                            {
                                Game.goTo(22);
                                return;
                            }
                            Game.goTo(21);
                        }
                        return;
                    }
                    if(phase == 4)
                    {
                        // Phase 4 clears the whole ball state on the centre spot and gives four
                        // seconds (48 ticks at 12 per second) for the kick.
                        Controls.showMessage(5, 0, 0, 0, 0, 0, 0, false);
                        Game.setScreen(9, 9);
                        Pitch.motionState[0] = 12311;
                        Pitch.motionState[1] = 16007;
                        Pitch.motionState[2] = 0;
                        Pitch.motionState[3] = 0;
                        Pitch.motionState[4] = 0;
                        Pitch.motionState[5] = 0;
                        Pitch.motionState[6] = 0;
                        // nobody holds the ball on the centre spot, not even a keeper in his hands
                        Pitch.releaseBall();
                        setSideMode(1);
                        cursorX = GameEngine.ticksPerSecond << 2;
                        return;
                    }
                    if(phase == 20)
                    {
                        // In gameMode 2, the command step is committed or rolled back according to
                        // Game's flags.
                        if(gameMode == 2 && currentArg1 != 9 && Game.mode != 6)
                        {
                            if(Game.mode != 2 && Game.mode != 4 && Game.mode != 5 || !Game.flagsTable[Game.slotIndex + Game.slotBase])
                            {
                                if(!Game.hasPending())
                                    Game.commitStep();
                                else
                                    cursorX = 1 + cursorX - 1;
                            } else
                            {
                                Game.rollbackStep();
                                Game.cooldownTimer = GameEngine.ticksPerSecond;
                            }
                        }
                        GameEngine.vibrate(1000);
                        cursorX = GameEngine.ticksPerSecond;
                        return;
                    }
                    // Goal scored
                    if(phase == 8 || phase == 9)
                    {
                        // In gameMode 2 with Game mode 1, 4 or 5, the goal is not scored here;
                        // currentState is forced to 3 directly without running the currentState 3 setup.
                        if(gameMode == 2 && (Game.mode == 1 || Game.mode == 4 || Game.mode == 5))
                        {
                            currentState = 3;
                        } else
                        {
                            int concedingSide;
                            // For example, a ball below y 16007 with side 0 attacking direction 0
                            // (toward 32015) lies in side 0's own half, so side 0 conceded and
                            // side 1 scores.
                            if(Pitch.motionState[1] < 16007)
                                concedingSide = Pitch.getAttackDirection(0) == 0 ? 0 : 1;
                            else
                                concedingSide = Pitch.getAttackDirection(0) == 1 ? 0 : 1;
                            int scoringSide = concedingSide ^ 1;
                            cursorX = GameEngine.ticksPerSecond * 5;
                            // Goals are counted outside gameModes 3 and 4, the level-4 shootout,
                            // and gameMode 2 (unless Game.mode is 6); the conceding side's mode
                            // becomes 7.
                            if(gameMode != 4 && gameMode != 3 && (gameMode != 1 || level != 4) && (gameMode != 2 || Game.mode == 6))
                            {
                                Pitch.setTeamMode(concedingSide, 7);
                                // sideSettings entry 6 holds each side's goal count; it is compared
                                // between the sides for the lead below and in currentState 4.
                                Pitch.sideSettings[scoringSide][6]++;
                                Pitch.goalScorer = Pitch.getCurrentUnit();
                                // When the current unit is the keeper (index 0) and pendingRoute
                                // is set, the goal is credited to pendingRoute instead.
                                if(Pitch.getCurrentIndex() == 0 && pendingRoute != null)
                                {
                                    Pitch.goalScorer = pendingRoute;
                                    Pitch.setCurrentUnit(pendingRoute);
                                }
                                if(Pitch.goalScorer[12] == activeSide2 && phase == 8)
                                {
                                    int scorer[] = Pitch.goalScorer;
                                    int unitId = Pitch.goalScorer[11];
                                    // The low byte of tileData counts the unit's goals and wraps
                                    // past 255 to 0 without touching the upper bits.
                                    int goals = Game.tileData[unitId + 20] & 0xff;
                                    goals++;
                                    Game.tileData[unitId + 20] &= ~0xff;
                                    Game.tileData[unitId + 20] |= goals & 0xff;
                                    Pitch.goalScorer[69]++;
                                    onEvent(EVENT_GOAL, scorer, null);
                                    // For the selected player in subMode 2, the streak is raised
                                    // (40 or more unlocks badge 11) and Game.total counted;
                                    // otherwise the scorer's side earns event 17.
                                    if(isActiveBoard(scorer))
                                    {
                                        if(++Game.streak >= 40 && !Game.hasBadge(11))
                                            Game.unlock(11);
                                        Game.total++;
                                    } else
                                    {
                                        awardEventPoints(17);
                                    }
                                } else
                                if(scoringSide == activeSide2)
                                    awardEventPoints(17);
                                else
                                    awardEventPoints(18);
                                // The log entry gets the scorer's team and index, the current
                                // minute and kind 0.
                                addLogEntry(Pitch.goalScorer[12], Pitch.goalScorer[11], cursorIndex, 0);
                                Game.advanceSlot();
                                int side = scoringSide;
                                // When the current team is the scorer's, the scorer is sent to x
                                // 23084 or 1538 on the halfway line, whichever is on its side of
                                // 12311.
                                if(Pitch.getCurrentTeam() == side)
                                {
                                    int roll = (MathUtil.nextRandom() & 0xff) % 5;
                                    int lead = Pitch.sideSettings[side][6] - Pitch.sideSettings[side ^ 1][6];
                                    int targetX;
                                    if(Pitch.goalScorer[0] > 12311)
                                        targetX = 23084;
                                    else
                                        targetX = 1538;
                                    int animation;
                                    // lead is taken after the goal is counted. Any lead except 0
                                    // or -1 plays 127. An equaliser, or a goal that still leaves
                                    // them one behind, picks 101 or 129 from the low bit of the
                                    // roll.
                                    if(lead != 0 && lead != -1)
                                        animation = 127;
                                    else
                                    if((roll & 1) == 0)
                                        animation = 101;
                                    else
                                        animation = 129;
                                    Pitch.orderUnit(Pitch.goalScorer, targetX, 16007, animation);
                                }
                            } else
                            if(gameMode == 2 && Game.mode != 6)
                                Game.cooldownTimer = 0;
                            if(gameMode != 4 && gameMode != 3 && gameMode != 2)
                            {
                                int scorer[] = Pitch.goalScorer;
                                // Checks run in order: a third goal for the unit (slot 69), a
                                // second goal, a goal by the local side, one by the other side,
                                // then slot 56 = 0. Phase 9 skips all of them and gives signal 17.
                                if(Pitch.goalScorer[69] == 3 && phase != 9)
                                {
                                    Controls.signal(true, 16);
                                    if(Pitch.goalScorer[11] == Game.focusUnit)
                                        Game.unlock(3);
                                } else
                                if(Pitch.goalScorer[69] == 2 && phase != 9)
                                    Controls.signal(true, 25);
                                else
                                if(activeSide2 == scorer[12] && phase != 9)
                                    Controls.signal(true, 10);
                                else
                                if(activeSide2 != Pitch.goalScorer[12] && phase != 9)
                                    Controls.signal(true, 11);
                                else
                                if(Pitch.goalScorer[56] == 0 && phase != 9)
                                    Controls.signal(true, 29);
                                else
                                    Controls.signal(true, 17);
                            }
                        }
                        pendingRoute = null;
                        return;
                    }
                    // The round list shows menuA on the first attempt (slot 61 is 1) and menuB
                    // after that.
                    if(phase == 5)
                    {
                        if(boardA[61] == 1)
                            Controls.showList(0, 0, Controls.menuA);
                        else
                            Controls.showList(0, 0, Controls.menuB);
                        Controls.startFade(true);
                        return;
                    }
                    // Phase 31 stops every outfield and keeper unit before showing its message.
                    if(phase == 31)
                    {
                        for(int team = 0; team < 2; team++)
                        {
                            for(int slot = 0; slot < 11; slot++)
                                Pitch.resetVelocity(Pitch.units[team][slot]);

                        }

                        Controls.clearSlots();
                        Controls.showMessage(0, Controls.resultsPanel, 2, 616, 21, 2, 0, false);
                        return;
                    }
                    if(phase == 32)
                    {
                        Controls.clearSlots();
                        Controls.showMessage(0, Controls.resultsPanel, 2, 616, 19, 2, 0, false);
                    }
                }
                return;
            }
            cursorX = 1;
            Controls.navH = false;
        } else
        {
            if(newState == 19)
            {
                int teamSide = activeSide2;
                int otherSide;
                if(teamSide == 0)
                    otherSide = 1;
                else
                    otherSide = 0;
                // Celebration lineup for the local side. Units 0-3 start at (3277, 14007),
                // stepping +300 in x and +400 in y (unit 3 at 4177, 15207). Units 4-6 stand at x
                // 4477 (unit 5 at 4627), y 15607 to 16407. Units 7-8 step back from 4177 in x, and
                // 9-10 start at (2077, 17207). Unit 1 and the keeper are then moved to fixed
                // spots.
                int x = 3277;
                int y = 14007;
                for(int slot = 0; slot < 4; slot++)
                {
                    Pitch.units[teamSide][slot][0] = x;
                    Pitch.units[teamSide][slot][1] = y;
                    Pitch.orderUnit(Pitch.units[teamSide][slot], 0, 0, 86);
                    Pitch.units[teamSide][slot][22] = 96;
                    x += 300;
                    y += 400;
                }

                for(int slot = 4; slot < 7; slot++)
                {
                    Pitch.units[teamSide][slot][0] = x;
                    if(slot == 5)
                        Pitch.units[teamSide][slot][0] += 150;
                    Pitch.units[teamSide][slot][1] = y;
                    Pitch.orderUnit(Pitch.units[teamSide][slot], 0, 0, 86);
                    Pitch.units[teamSide][slot][22] = 64;
                    y += 400;
                }

                x -= 300;
                for(int slot = 7; slot < 9; slot++)
                {
                    Pitch.units[teamSide][slot][0] = x;
                    Pitch.units[teamSide][slot][1] = y;
                    Pitch.orderUnit(Pitch.units[teamSide][slot], 0, 0, 86);
                    Pitch.units[teamSide][slot][22] = 32;
                    x -= 300;
                    y += 400;
                }

                x -= 1500;
                y -= 400;
                for(int slot = 9; slot < 11; slot++)
                {
                    Pitch.units[teamSide][slot][0] = x;
                    Pitch.units[teamSide][slot][1] = y;
                    Pitch.orderUnit(Pitch.units[teamSide][slot], 0, 0, 86);
                    Pitch.units[teamSide][slot][22] = 96;
                    x -= 300;
                    y -= 400;
                }

                Pitch.orderUnit(Pitch.units[teamSide][1], 0, 0, 87);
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
                    Pitch.units[otherSide][slot][52] = 2;
                    Pitch.units[teamSide][slot][52] = 0;
                }

                int slot = 0;
                int offset = 0;
                // Each of Controls.slotCount slots takes one of two table entries for the side at
                // random, in every fourth int from offset 2.
                while(slot < Controls.slotCount)
                {
                    Controls.slotData[offset + 2] = Controls.slotTable[teamSide][1 + (MathUtil.nextRandom() & 1)];
                    slot++;
                    offset += 4;
                }
                // isLooping starts false, so a confirm in state 19 is just cleared until something
                // sets it.
                isLooping = false;
                Controls.phaseIndex = 1;
                Controls.startFade(true);
                Controls.setReady(false);
                return;
            }
            if(newState == 2)
            {
                // Entering play resumes the clock (except in gameType 4) and clears bit 0x40 of
                // the ball flags, the in-net bit set by updatePhysics.
                frameCounter = 0;
                cooldown = 0;
                if(Game.gameType != 4)
                    resumeTimer();
                Pitch.motionState[6] &= ~0x40;
                Game.goTo(27);
                return;
            }
            if(newState == 3)
            {
                // Arguments 17 and 40 mark a restart that resets both slot 0 units' entry 2;
                // controlled units are cleared only when activeSide differs from activeSide2 or the
                // session is of type 4.
                if(gameMode != 2 && param1 == 17 && param2 == 40)
                {
                    if(activeSide != activeSide2 || Game.gameType == 4)
                    {
                        clearControlledUnits();
                        activeIndex = activeSide ^ 1;
                    }
                    Pitch.units[0][0][2] = 0;
                    Pitch.units[1][0][2] = 0;
                }
                // The restart set up by this branch is handled only for arguments 1 with 31 or 32
                // and only when isBallNearby() holds.
                if(gameMode != 2 && isBallNearby() && param1 == 1 && (param2 == 31 || param2 == 32))
                {
                    clearControlledUnits();
                    awaitingInput = false;
                    activeSide = newSide;
                    Pitch.setRunning(false);
                    Game.setScreen(9, 9);
                    controllers[0].inputBits = controllers[1].inputBits = 0;
                    resetSelection();
                    // motionState is temporarily moved to posX, posY so that findNearest searches
                    // from that point, then restored before quickReceiver is looked up.
                    int savedX = Pitch.motionState[0];
                    int savedY = Pitch.motionState[1];
                    Pitch.motionState[0] = posX;
                    Pitch.motionState[1] = posY;
                    quickTaker = findNearest(Pitch.motionState, activeSide, 0);
                    Pitch.motionState[0] = savedX;
                    Pitch.motionState[1] = savedY;
                    quickReceiver = findNearest(quickTaker, activeSide, 0);
                    Pitch.setTeamMode(0, 0);
                    Pitch.setTeamMode(1, 0);
                    Controls.focusOn(posX, posY, 2688);
                    Pitch.orderUnit(quickTaker, posX, posY, 1);
                    int backX;
                    // The receiver stands 2000 along x from the taker, on the side that
                    // keeps x below 24622.
                    if(posX + 2000 >= 24622)
                        backX = posX - 2000;
                    else
                        backX = posX + 2000;
                    Pitch.orderUnit(quickReceiver, backX, posY, 1);
                    for(int slot = 1; slot < 11; slot++)
                    {
                        int unit[] = Pitch.units[activeSide ^ 1][slot];
                        Pitch.orderUnit(unit, unit[25], unit[26], 1);
                    }

                    activeIndex = activeSide;
                }
                int previousState = fadeAlpha;
                // Returning from currentState 13 keeps the match setup untouched; only a fresh entry into
                // currentState 3 runs this block.
                if(previousState != 13)
                {
                    if(gameMode == 2)
                        Game.resetBoard();
                    // setSideMode(1) is skipped for the shootout and for restarts with currentArg1
                    // 9 or 8, or 1 with 31.
                    if((gameMode != 1 || level != 4) && gameMode != 3 && currentArg1 != 9 && currentArg1 != 8 && (currentArg1 != 1 || currentArg2 != 31))
                        setSideMode(1);
                    // restartSpot records where the ball lay at the restart; the later branches and
                    // states 5 and 17 use it to pick the half and corner.
                    restartSpot[0] = Pitch.motionState[0];
                    restartSpot[1] = Pitch.motionState[1];
                    restartSpot[2] = Pitch.motionState[2];
                    lastSide = activeSide;
                    if(currentArg1 != 6 && currentArg1 != 5)
                    {
                        // When neither quickRestartArmed nor quickRestartAsked is set, the normal one-second
                        // wait is used.
                        if(!quickRestartArmed && !quickRestartAsked)
                            cursorX = GameEngine.ticksPerSecond;
                        else
                        if(currentArg1 == 17)
                        {
                            // For restart 17 with a quick restart, the keeper of the other side
                            // becomes quickTaker. The other side's outfielder nearest the
                            // goal-area corner becomes the receiver and is sent 3100 further from
                            // the centre with action 17.
                            Pitch.setRunning(false);
                            quickTaker = Pitch.units[activeSide ^ 1][0];
                            int spot[] = new int[3];
                            // The spot is 3097 along x from the centre on the ball's side, and on
                            // the end line nearer the ball (y 1543 or y 30472), matching the
                            // values used in currentState 17.
                            spot[0] = 12311 + (restartSpot[0] < 12311 ? -3097 : 3097);
                            spot[1] = restartSpot[1] < 16007 ? 1543 : 30472;
                            spot[2] = 0;
                            quickReceiver = findNearest(spot, activeSide ^ 1, 0);
                            Pitch.setTeamMode(0, 0);
                            Pitch.setTeamMode(1, 0);
                            int backX;
                            if(spot[0] > 12311)
                                backX = spot[0] + 3100;
                            else
                                backX = spot[0] - 3100;
                            Pitch.orderUnit(quickReceiver, backX, spot[1], 17);
                            // Keep all other units out of the area in front of the goal
                            for(int team = 0; team < 2; team++)
                            {
                                for(int slot = 1; slot < 11; slot++)
                                {
                                    int unit[] = Pitch.units[team][slot];
                                    if(unit == quickReceiver)
                                        continue;
                                    // Everyone else is pushed out to y 6000 or 26015, away from
                                    // the end that the spot is on.
                                    if(spot[1] == 1543)
                                    {
                                        if(unit[1] < 6000)
                                            Pitch.orderUnit(unit, unit[0], 6000, 1);
                                    } else
                                    if(unit[1] > 26015)
                                        Pitch.orderUnit(unit, unit[0], 26015, 1);
                                }

                            }

                            // The quick restart waits two seconds instead of one.
                            cursorX = GameEngine.ticksPerSecond << 1;
                        } else
                        {
                            cursorX = 0;
                        }
                    } else
                    if(currentArg1 == 6)
                    {
                        if(gameMode != 2)
                        {
                            boolean nearCorner;
                            // Unless the local side is active outside gameType 4, the corner
                            // restart is taken at once when the nearest unit of side activeIndex
                            // is within 4000 of the corner on both axes.
                            if(activeSide != activeSide2 || Game.gameType == 4)
                            {
                                int cornerX = restartSpot[0] < 12311 ? 150 : 24472;
                                int cornerY = restartSpot[1] < 16007 ? 150 : 31865;
                                int nearest[] = findNearest(Pitch.motionState, activeIndex, 0);
                                nearCorner = MathUtil.abs(nearest[0] - cornerX) < 4000 && MathUtil.abs(nearest[1] - cornerY) < 4000;
                            } else
                            {
                                nearCorner = false;
                            }
                            if(nearCorner)
                            {
                                clearControlledUnits();
                                awaitingInput = false;
                                activeSide = activeIndex;
                                Pitch.setRunning(false);
                                Game.setScreen(9, 9);
                                controllers[0].inputBits = controllers[1].inputBits = 0;
                                resetSelection();
                                // The ball is placed at the corner nearer restartSpot, 150 in from
                                // each edge.
                                Pitch.motionState[0] = restartSpot[0] < 12311 ? 150 : 24472;
                                Pitch.motionState[1] = restartSpot[1] < 16007 ? 150 : 31865;
                                Pitch.motionState[2] = 0;
                                Pitch.resetVelocity(Pitch.motionState);
                                quickTaker = findNearest(Pitch.motionState, activeSide, 0);
                                quickReceiver = findNearest(quickTaker, activeSide, 0);
                                Pitch.setTeamMode(0, 0);
                                Pitch.setTeamMode(1, 0);
                                Controls.focusOn(Pitch.motionState[0], Pitch.motionState[1], 2688);
                                Pitch.orderUnit(quickTaker, Pitch.motionState[0], Pitch.motionState[1], 1);
                                // The receiver stands 1280 along x toward the centre from the
                                // taker at the ball.
                                Pitch.orderUnit(quickReceiver, Pitch.motionState[0] + (Pitch.motionState[0] < 12311 ? 1280 : -1280), Pitch.motionState[1], 1);
                                for(int slot = 1; slot < 11; slot++)
                                {
                                    int unit[] = Pitch.units[activeSide ^ 1][slot];
                                    Pitch.orderUnit(unit, unit[25], unit[26], 1);
                                }

                                Controls.snapToTarget();
                                // activeIndex moves to the other side once the quick corner is set
                                // up.
                                activeIndex = activeSide ^ 1;
                                cursorX = GameEngine.ticksPerSecond << 1;
                            } else
                            {
                                cursorX = GameEngine.ticksPerSecond;
                            }
                        } else
                        {
                            cursorX = GameEngine.ticksPerSecond;
                        }
                    } else
                    if(gameMode != 2)
                    {
                        // nearOpponent is true when an opponent stands within 3000 on both axes of
                        // a point 256 outside restartSpot. That shortens nothing here, but it
                        // clears the controlled units and gives two seconds.
                        boolean nearOpponent;
                        if(activeSide == activeSide2 && Game.gameType != 4)
                        {
                            nearOpponent = false;
                        } else
                        {
                            int savedX = Pitch.motionState[0];
                            int savedY = Pitch.motionState[1];
                            Pitch.motionState[0] = restartSpot[0] + (restartSpot[0] < 12311 ? -256 : 256);
                            Pitch.motionState[1] = restartSpot[1];
                            Pitch.motionState[2] = 0;
                            int nearest[] = findNearest(Pitch.motionState, activeSide ^ 1, 0);
                            nearOpponent = MathUtil.abs(Pitch.motionState[0] - nearest[0]) < 3000 && MathUtil.abs(Pitch.motionState[1] - nearest[1]) < 3000;
                            Pitch.motionState[0] = savedX;
                            Pitch.motionState[1] = savedY;
                        }
                        if(nearOpponent)
                        {
                            clearControlledUnits();
                            activeIndex = activeSide ^ 1;
                            cursorX = GameEngine.ticksPerSecond << 1;
                        } else
                        {
                            cursorX = GameEngine.ticksPerSecond;
                        }
                    } else
                    {
                        cursorX = GameEngine.ticksPerSecond;
                    }
                    // Only gameMode 1 alternates activeSide; bit 4 of each sideSettings entry 0 is
                    // set for exactly the new active side.
                    if(gameMode == 1)
                    {
                        activeSide ^= 1;
                        Pitch.sideSettings[0][0] &= ~4;
                        Pitch.sideSettings[1][0] &= ~4;
                        Pitch.sideSettings[0][0] |= (short)(activeSide == 0 ? 4 : 0);
                        Pitch.sideSettings[1][0] |= (short)(activeSide == 1 ? 4 : 0);
                    } else
                    {
                        activeSide = 0;
                    }
                    // pauseTimer is set only when gameMode 4 arrives from currentState 2.
                    if(gameMode == 4 && previousState == 2)
                        pauseTimer = 20;
                    // Enabled flags are cleared for every outfielder (updateEnabled(true)),
                    // together with both controllers' A flags and the units' move flags.
                    updateEnabled(true);
                    controllers[0].clearFlagsA();
                    controllers[1].clearFlagsA();
                    Pitch.clearMoveFlags();
                }
                return;
            }
            if(newState == 7)
            {
                // State 7 opens screen 25 for gameType 1 subType 2 and screen 7 otherwise, and
                // blocks input for 8 ticks unless holdTimer is already running.
                if(Game.gameType == 4)
                    Game.ready = false;
                if(Game.gameType == 1 && Game.subType == 2)
                    Game.goTo(25);
                else
                    Game.goTo(7);
                if(holdTimer < 0L)
                    holdTimer = 8L;
                return;
            }
            if(newState == 16)
            {
                Controls.configure(true, 2, -1);
                Game.setScreen(938, 612);
                return;
            }
            if(newState == 9)
            {
                quickRestartArmed = false;
                // While quickRestartAsked is set, currentState 9 completes the quick restart and returns without running
                // any phase handling.
                if(quickRestartAsked)
                {
                    quickRestartAsked = false;
                    cooldown2 = 32;
                    pieceTimerLimit = defaultPieceTimer;
                    Pitch.resetVelocity(Pitch.motionState);
                    Pitch.motionState[0] = posX;
                    Pitch.motionState[1] = posY;
                    Pitch.releaseUnit(quickTaker);
                    int partner[] = Pitch.partnerOf(quickTaker);
                    // If partnerOf returns null, the previous quickReceiver is kept.
                    if(partner != null)
                        quickReceiver = partner;
                    Pitch.setTarget(quickTaker, quickReceiver);
                    quickTaker[0] = posX;
                    quickTaker[1] = posY;
                    Pitch.selectUnit(quickTaker, newSide);
                    controllers[activeSide].hasSlots = true;
                    Pitch.issueOrder(quickTaker, quickReceiver, 1, 2);
                    Pitch.orderUnit(quickReceiver, 0, 0, 10);
                    Pitch.setRunning(true);
                    return;
                }
                // Phases of state 9 other than a quick restart get three seconds, with bit 0x2000
                // of the ball flags cleared.
                cursorX = GameEngine.ticksPerSecond * 3;
                Pitch.motionState[6] &= ~0x2000;
                switch(phase)
                {
                case 25:
                    // Phase 25 waits for the fade out that tickGame needs, except in gameModes 2
                    // and 5.
                    awaitingInput = true;
                    if(gameMode != 2 && gameMode != 5)
                    {
                        Controls.startFade(false);
                        return;
                    }
                    break;

                case 26:
                    {
                        buildWaypoints(restartTaker);
                        // Slot 33 of the taker is cleared to -1 before the receiver is chosen.
                        restartTaker[33] = -1;
                        if(isNearPlayer(currentWaypoint()))
                            difficulty = 3;
                        else
                            difficulty = 2;
                        if(isPaused)
                            restoreRoute(true);
                        int target[] = Pitch.getTarget(restartTaker);
                        kickAim[0] = target[0];
                        kickAim[1] = target[1];
                        return;
                    }

                case 27:
                    // Phase 27 aims at goal centre x 12311, height 312, on the goal line targetY
                    // that setBounds sets for the attacked goal.
                    controllers[activeSide].hasSlots = false;
                    controllers[activeSide].passRequested = false;
                    Controls.stopTracking();
                    kickAim[0] = 12311;
                    kickAim[2] = 312;
                    setBounds(Pitch.getAttackDirection(activeSide ^ 1));
                    kickAim[1] = targetY;
                    // In scenario mode, when its panel is pending, the labels get the level and
                    // round numbers counted from 1.
                    if(gameMode == 5 && scorePanelPending)
                    {
                        Game.labels[0][0] = Game.joinLabel(Game.labels[0][0], (new StringBuffer()).append("").append(levelIndex + 1).toString());
                        Game.labels[0][1] = Game.joinLabel(Game.labels[0][1], (new StringBuffer()).append("").append(roundIndex + 1).toString());
                        Controls.showMessage(0, 24, 2, 974, 0, 1, 1, true);
                        scorePanelPending = false;
                    }
                    if(isPaused)
                        restoreRoute(true);
                    return;

                case 28:
                    Pitch.setRunning(true);
                    controllers[activeSide].setControlledUnit(restartTaker);
                    return;

                case 29:
                    Game.setScreen(9, 9);
                    return;

                case 30:
                    Game.setScreen(9, 9);
                    // On gameMode 2's first visit the replay stage starts and menu 8 opens with
                    // the current slot selected.
                    if(gameMode == 2 && Game.replayStage == 0)
                    {
                        Game.replayStage = 1;
                        Controls.selectedSlot = Game.slotIndex + Game.slotBase;
                        Game.goTo(8);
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
                quickRestartArmed = false;
                // A quick restart ended in phase 43 does not repeat; otherwise this recursive call
                // re-enters currentState 17 with phase 43 and quickRestartAsked cleared, so the recursion stops there.
                if(quickRestartAsked && prevAction != 43)
                {
                    quickRestartAsked = false;
                    cooldown2 = 32;
                    pieceTimerLimit = defaultPieceTimer;
                    // The ball is placed on the same end-line spot used for the restart in currentState
                    // 3.
                    Pitch.motionState[0] = 12311 + (restartSpot[0] < 12311 ? -3097 : 3097);
                    Pitch.motionState[1] = restartSpot[1] < 16007 ? 1543 : 30472;
                    Pitch.motionState[2] = 0;
                    Pitch.resetVelocity(Pitch.motionState);
                    quickTaker[22] = quickTaker[35];
                    Pitch.setTarget(quickTaker, quickReceiver);
                    controllers[activeSide].hasSlots = true;
                    quickTaker[2] = 0;
                    Pitch.orderUnit(quickTaker, Pitch.motionState[0], Pitch.motionState[1], 15);
                    changeState(17, 43, -1, -1);
                    Pitch.setRunning(true);
                    return;
                }
                Pitch.setRunning(true);
                // handlePhase is passed the previous currentState and phase.
                handlePhase(fadeAlpha, prevAction);
                return;
            }
            if(newState == 5)
            {
                // gameMode 5 skips the phase setup and runs handlePhase with the previous currentState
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
                        // Phase 44 sets up the touchline restart. Both controllers let go, the
                        // ball moves 256 outside restartSpot, and the taker and two helpers are
                        // chosen.
                        linkCount = 3;
                        controllers[0].clearInput();
                        controllers[1].clearInput();
                        controllers[0].setControlledUnit(null);
                        controllers[1].setControlledUnit(null);
                        Controls.resetView();
                        // For example, restartSpot x 100 puts the ball at -156, beyond the left
                        // touchline.
                        Pitch.motionState[0] = restartSpot[0] + (restartSpot[0] < 12311 ? -256 : 256);
                        Pitch.motionState[1] = restartSpot[1];
                        Pitch.motionState[2] = 0;
                        Pitch.resetVelocity(Pitch.motionState);
                        // quickRestartArmed selects the nearest unit with mode 0 rather than mode 1.
                        if(quickRestartArmed)
                            restartTaker = findNearest(Pitch.motionState, activeSide, 0);
                        else
                            restartTaker = findNearest(Pitch.motionState, activeSide, 1);
                        Pitch.endRunsAtBall();
                        Pitch.orderUnit(restartTaker, Pitch.motionState[0], Pitch.motionState[1], 11);
                        // The next two nearest teammates by home spot stand 3840 from the ball:
                        // one toward the goal centre at y 32015 and one toward the centre at y 0.
                        // The first one is the taker's target.
                        int helper[] = findNearestExcluding(Pitch.motionState, activeSide, 1, restartTaker, null);
                        int farAngle = MathUtil.angleBetweenPoints(Pitch.motionState[0], Pitch.motionState[1], 12311, 32015);
                        int nearAngle = MathUtil.angleBetweenPoints(Pitch.motionState[0], Pitch.motionState[1], 12311, 0);
                        Pitch.orderUnit(helper, Pitch.motionState[0] + (MathUtil.sin(farAngle) * 3840 >> 16), Pitch.motionState[1] + (MathUtil.cos(farAngle) * 3840 >> 16), 186);
                        Pitch.setTarget(restartTaker, helper);
                        selectedIndex = helper[9];
                        int second[] = findNearestExcluding(Pitch.motionState, activeSide, 1, restartTaker, helper);
                        Pitch.orderUnit(second, Pitch.motionState[0] + (MathUtil.sin(nearAngle) * 3840 >> 16), Pitch.motionState[1] + (MathUtil.cos(nearAngle) * 3840 >> 16), 186);
                        goalFlag = 1;
                        return;
                    }

                case 45:
                    {
                        // The selection is read before buildWaypoints replaces it and then set
                        // back, so the receiver stays the same.
                        int waypoint[] = currentWaypoint();
                        buildWaypoints(restartTaker);
                        pruneWaypoints(7680);
                        selectedIndex = waypoint[9];
                        restartTaker[32] = waypoint[9];
                        difficulty = 2;
                        int target[] = Pitch.getTarget(restartTaker);
                        kickAim[0] = target[0];
                        kickAim[1] = target[1];
                        return;
                    }

                case 46:
                    return;

                case 47:
                    Game.setScreen(9, 9);
                    // Phase 47 gets five ticks.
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
                Game.setScreen(9, 9);
                switch(phase)
                {
                case 12:
                    awaitingInput = true;
                    Controls.startFade(false);
                    return;

                case 13:
                    Game.setScreen(9, 9);
                    // The cursor that gets jittered depends on team flag 2: random offsets of up
                    // to half the goal width along x and up to 312 along entry 2.
                    if(Pitch.getHumanFlag(activeSide) == 0)
                    {
                        kickAim[0] += MathUtil.nextRandom() % goalWidth / 2;
                        kickAim[2] += MathUtil.nextRandom() % 624 / 2;
                        break;
                    }
                    keeperGuess[0] += MathUtil.nextRandom() % goalWidth / 2;
                    keeperGuess[2] += MathUtil.nextRandom() % 624 / 2;
                    return;

                case 14:
                    // Tips 939 use settings slot 103 in open play and 101 in the shootout, and
                    // only for the local side outside gameType 4.
                    if(gameMode != 3 && (gameMode != 1 || level != 4))
                    {
                        if(Game.settings[103] == 0 && activeSide2 == activeSide && Game.gameType != 4)
                        {
                            Controls.showTip(939, 1);
                            Game.settings[103] = 1;
                        }
                        return;
                    }
                    if(Game.settings[101] == 0 && activeSide2 == activeSide && Game.gameType != 4)
                    {
                        Controls.showTip(939, 1);
                        Game.settings[101] = 1;
                        break;
                    }
                    return;

                case 15:
                    Stats.ticksSinceDrag = 0;
                    Game.setScreen(9, 9);
                    break;

                default:
                    break;
                }
                return;
            }
            if(newState == 6)
            {
                quickRestartArmed = false;
                if(quickRestartAsked)
                {
                    quickRestartAsked = false;
                    cooldown2 = 32;
                    pieceTimerLimit = defaultPieceTimer;
                    // The quick restart is taken from the ball's current spot, with slot 21 of the
                    // taker set to 64, and the ball is passed to quickReceiver at once.
                    Pitch.setTarget(quickTaker, quickReceiver);
                    quickTaker[0] = Pitch.motionState[0];
                    quickTaker[1] = Pitch.motionState[1];
                    quickTaker[21] = 64;
                    Pitch.selectUnit(quickTaker, newSide);
                    controllers[activeSide].hasSlots = true;
                    Pitch.issueOrder(quickTaker, quickReceiver, 1, 2);
                    Pitch.setRunning(true);
                    return;
                }
                int previousState = fadeAlpha;
                int previousPhase = prevAction;
                int stateCopy = previousState;
                // State 6 phases get three seconds unless a phase sets its own count.
                cursorX = GameEngine.ticksPerSecond * 3;
                switch(phase)
                {
                case 16:
                    awaitingInput = true;
                    Controls.startFade(false);
                    return;

                case 17:
                    {
                        buildWaypoints(restartTaker);
                        Pitch.setRunning(true);
                        if(isNearPlayer(currentWaypoint()))
                            difficulty = 3;
                        else
                            difficulty = 2;
                        if(isPaused)
                            restoreRoute(true);
                        int target[] = Pitch.getTarget(restartTaker);
                        kickAim[0] = target[0];
                        kickAim[1] = target[1];
                        return;
                    }

                case 18:
                    controllers[activeSide].setControlledUnit(restartTaker);
                    return;

                case 19:
                    Game.setScreen(9, 9);
                    cursorX = 5;
                    break;

                default:
                    break;
                }
                return;
            }
            if(newState == 14)
            {
                startRound();
                return;
            }
            if(newState == 4)
            {
                // State 4 lasts 36 ticks. Team mode 6 goes to the side ahead and 7 to the side
                // behind; levels 0 and 2, or a draw, give both sides mode 6.
                cursorX = 36;
                if(level != 0 && level != 2 && Pitch.sideSettings[0][6] != Pitch.sideSettings[1][6])
                {
                    if(Pitch.sideSettings[0][6] > Pitch.sideSettings[1][6])
                    {
                        Pitch.setTeamMode(0, 6);
                        Pitch.setTeamMode(1, 7);
                    } else
                    {
                        Pitch.setTeamMode(0, 7);
                        Pitch.setTeamMode(1, 6);
                    }
                } else
                {
                    Pitch.setTeamMode(0, 6);
                    Pitch.setTeamMode(1, 6);
                }
                setSideMode(1);
                if(gameMode != 3 && (gameMode != 1 || level != 4))
                {
                    if(level == 0)
                        Controls.signal(true, 1);
                    else
                    if(level == 1)
                        Controls.signal(true, 3);
                }
                Controls.showResult(true, 0);
                return;
            }
            if(newState == 15)
            {
                // State 15 starts finishRound's 30-tick wait.
                cursorX = 30;
                return;
            }
            if(newState == 13)
            {
                // Without arrival outside sessionType 4, the menu for the phase is opened;
                // sessionType 4 jumps to the currentState in currentArg1, currentArg2, and otherwise the saved snapshot
                // is restored without rerunning its setup.
                if(!arrived && Game.gameType != 4)
                {
                    Pitch.units[0][0][2] = 0;
                    Pitch.units[1][0][2] = 0;
                    switch(phase)
                    {
                    case 33:
                        Game.savedState = Game.defaultState;
                        Game.goTo(27);
                        Controls.configure(true, 0, -1);
                        break;

                    case 34:
                        Controls.configure(true, 2, -1);
                        break;

                    case 35:
                        Controls.configure(true, 1, 5);
                        break;

                    case 36:
                        Controls.configure(true, 1, 0);
                        break;

                    case 37:
                        Controls.configure(true, 1, 1);
                        break;

                    case 38:
                        Controls.configure(true, 1, 3);
                        break;

                    case 39:
                        Controls.configure(true, 1, 4);
                        break;

                    default:
                        break;
                    }
                } else
                if(Game.gameType == 4)
                {
                    changeState(currentArg1, currentArg2, -1, -1);
                } else
                {
                    // Return to the currentState that was active before
                    currentState = fadeAlpha;
                    phase = prevAction;
                    currentArg1 = prevArg1;
                    currentArg2 = pendingSelection;
                }
                arrived = false;
                return;
            }
            if(newState == 12)
            {
                Pitch.setTeamMode(0, 0);
                Pitch.setTeamMode(1, 0);
                // The other side's sideSettings entry 12 is counted, and entry 11 also when the
                // unit's entry 61 equals 2.
                Pitch.sideSettings[newSide ^ 1][12]++;
                addLogEntry(boardA[12], boardA[11], cursorIndex, 1);
                // boardA's slot 52 takes the value of slot 61. Any value other than 2 only orders
                // the unit with action 76.
                boardA[52] = boardA[61];
                if(boardA[52] != 2)
                {
                    Pitch.orderUnit(boardA, 0, 0, 76);
                    return;
                }
                // At value 2 the other side's entry 11 is also counted, the unit is sent to (0,
                // 16007) with action 75, and a second log entry of kind 2 is added.
                Pitch.sideSettings[newSide ^ 1][11]++;
                Pitch.orderUnit(boardA, 0, 16007, 75);
                addLogEntry(boardA[12], boardA[11], cursorIndex, 2);
            } else
            if(newState == 18)
            {
                // updateScreen runs the phase setup for state 18.
                updateScreen();
            }
        }
    }

   // rolling friction in 1/256: initScale sets it 15 below 256, so a rolling ball keeps 241/256 a tick
   public static int rollFriction = 256;
   public static int countdown;
   /**
    * Largest fall speed at which a ball landing on the ground stops instead of bouncing; initScale
    * sets it to 13 + gravity, which is 35 at 12 ticks per second.
    */
   private static int brakeLimit;
   /**
    * Downward speed added each tick to a ball in the air; initScale sets it to 3278 /
    * ticksPerSecond².
    */
   public static int gravity;
   /**
    * Air drag per tick in 1/256; initScale sets it to 254.
    */
   private static int dragFactor;
 
   /**
    * Outside a match (Game.inMatch false) this arms a quick restart and shows message 12. Inside a
    * match it does nothing.
    */
   private static void resetState() {
      if (!Game.inMatch) {
         countdown = 0;
         quickRestartArmed = true;
         quickRestartAsked = false;
         cooldown2 = 0;
         Controls.messageId = 12;
         Controls.messageVisible = true;
      }
 
   }
 
   /**
    * True only for an incident in the local side's favour (or any side in gameType 4) with
    * actionState 3 or 6, and with the ball within 2000 of posX, posY on both axes. For actionState
    * 3 it also needs no unit on the ball and a spot outside the 5670/4633 box in front of the goal
    * newSide attacks, the same box that selectNextSide sends to state 8.
    */
   private static boolean isBallNearby() {
      if ((newSide == activeSide2 || Game.gameType == 4) && (actionState == 3 || actionState == 6)) {
         if (actionState == 3) {
            if (Pitch.currentUnit != null) {
               return false;
            }
 
            int x = posX;
            int y = posY;
            if (Pitch.getAttackDirection(newSide) == 0) {
               y = 32015 - y;
            }
 
            if (y <= 4633 && x >= 6641 && x <= 17981) {
               return false;
            }
         }
 
         if (MathUtil.abs(Pitch.motionState[0] - posX) < 2000 && MathUtil.abs(Pitch.motionState[1] - posY) < 2000) {
            return true;
         }
      }
 
      return false;
   }
 
   /**
    * True when the opponents are active outside gameType 4. Otherwise it finds the outfielder
    * whose index is in restartTaker[32] and returns false when an opponent stands within 3000 on
    * both axes, or when the outfielder is not ahead of its own keeper in y in the attack
    * direction; it returns true otherwise.
    */
   public static boolean isPlayerBlocked() {
      if (activeSide != activeSide2 && Game.gameType != 4) {
         return true;
      } else {
         int[] player = null;
 
         // If no outfield player matches restartTaker[32], player is left as index 10.
         for(int index = 1; index < 11; ++index) {
            player = Pitch.units[activeSide][index];
            if (player[9] == restartTaker[32]) {
               break;
            }
         }
 
         if (player == null) {
            return true;
         } else {
            int[] nearest = findNearest(player, activeSide ^ 1, 0);
            int dy;
            if (MathUtil.abs(player[0] - nearest[0]) < 3000 && MathUtil.abs(player[1] - nearest[1]) < 3000) {
               return false;
            } else {
               int[] keeper = Pitch.units[activeSide][0];
               if (Pitch.getAttackDirection(activeSide) == 0) {
                  dy = player[1] - keeper[1];
                  if (dy <= 0) {
                     return false;
                  }
               } else {
                  dy = player[1] - keeper[1];
                  if (dy >= 0) {
                     return false;
                  }
               }
 
               return true;
            }
         }
      }
   }
 
   /**
    * Phase 40 is the only phase handled, by starting a fade out; other phases do nothing.
    */
   private static void handlePhase(int first, int second) {
      switch(phase) {
      case 40:
         Controls.startFade(false);
         return;
      default:
      }
   }
 
   /**
    * Sets up a restart from the active side's keeper, who becomes restartTaker. The nearest
    * teammate by home spot is paired with it, and a receiver and an opposing challenger are sent
    * to a random point near the halfway line. The setup runs for state 17 phase 40 and state 14.
    */
   private static void startRound() {
      int[] player = Pitch.units[activeSide][0];
      linkCount = 1;
      restartTaker = player;
      clearControlledUnits();
      updateEnabled(true);
      player[33] = -1;
      player[33] = -1;
      cursorX = 20;
      Pitch.endRunsAtBall();
      if (currentState == 17 && phase == 40) {
         // The ball goes 3097 units to the left or right of centre, on restartSpot's side, and to
         // whichever end (1543 or 30472) is on restartSpot's half of the 16007 midline.
         Pitch.motionState[0] = 12311 + (restartSpot[0] < 12311 ? -3097 : 3097);
         Pitch.motionState[1] = restartSpot[1] < 16007 ? 1543 : 30472;
         Pitch.motionState[2] = 0;
         // The keeper stands beside the ball, offset along y by sin of its heading plus 128 times
         // 1280.
         Pitch.orderUnit(player, Pitch.motionState[0], Pitch.motionState[1] + (MathUtil.sin(player[14] + 128) * 1280 >> 16), 11);
      } else if (currentState == 14) {
         Pitch.orderUnit(player, 0, 0, 12);
      }
 
      Pitch.resetBall(Pitch.motionState);
      Pitch.setTeamMode(0, 8);
      Pitch.setTeamMode(1, 8);
      // gameMode 2 uses the local side rather than the active one.
      int side = gameMode != 2 ? activeSide : activeSide2;
      int[] nearest = findNearest(Pitch.motionState, side, 1);
      Pitch.pairWith(player, nearest);
      // The nearest teammate moves from its home spot by 3840 along y against the sine of its
      // heading.
      Pitch.orderUnit(nearest, nearest[25], nearest[26] + (-MathUtil.sin(nearest[14]) * 3840 >> 16), 17);
      // The target is jittered by the result of MathUtil.nextRandom() % 2560 in x, and in y by the result
      // of MathUtil.nextRandom() % 1280 about the halfway line 16007.
      kickAim[0] = Pitch.motionState[0] + MathUtil.nextRandom() % 2560;
      kickAim[1] = 16007 + MathUtil.nextRandom() % 1280;
      // The receiver and the opponent nearest that point by home spot both head for it, with
      // actions 151 and 147; the opponent records the receiver's index in slot 57.
      int[] receiver = findNearest(kickAim, side, 1);
      int[] opponent = findNearest(kickAim, side ^ 1, 1);
      Pitch.setTarget(player, receiver);
      Pitch.orderUnit(receiver, kickAim[0], kickAim[1], 151);
      if (gameMode != 2) {
         Pitch.orderUnit(opponent, kickAim[0], kickAim[1], 147);
         opponent[57] = receiver[9];
      } else if (gameMode == 2 && currentArg1 != 9 && Game.mode != 6) {
         if ((Game.mode == 2 || Game.mode == 4 || Game.mode == 5) && Game.flagsTable[Game.slotBase + Game.slotIndex]) {
            Game.rollbackStep();
         } else {
            Game.commitStep();
         }
      }
 
   }
 
   /**
    * Entry setup for state 18's phases. Phase 50 picks the substitution and places both units; 53
    * waits 3 ticks and 51 waits three seconds. Both controllers' A flags are cleared first.
    */
   private static void updateScreen() {
      controllers[0].clearFlagsA();
      controllers[1].clearFlagsA();
      if (phase == 50) {
         for(int side = 0; side < 2; ++side) {
            // The substituting side is the first whose count of substitutions called differs from the
            // count shown. If both match, substitutingSide keeps its earlier value.
            if (Game.substitutionsCalled[side] != Game.substitutionsShown[side]) {
               Game.substitutingSide = side;
               break;
            }
         }

         Pitch.incomingUnit = Pitch.units[Game.substitutingSide][Game.incomingIndex(Game.substitutingSide, Game.substitutionsCalled[Game.substitutingSide])];
         Pitch.outgoingUnit = Pitch.units[Game.substitutingSide][Game.outgoingIndex(Game.substitutingSide, Game.substitutionsCalled[Game.substitutingSide])];
         Game.setStage(15);
         Game.refresh();
         // The incoming unit enters from x -512 beside the halfway line and is headed for the
         // outgoing unit's spot, taking its slot 29.
         Pitch.incomingUnit[0] = -512;
         Pitch.incomingUnit[1] = 16224;
         Pitch.incomingUnit[21] = 64;
         Pitch.incomingUnit[22] = 64;
         Pitch.incomingUnit[15] = Pitch.outgoingUnit[0];
         Pitch.incomingUnit[16] = Pitch.outgoingUnit[1];
         Pitch.incomingUnit[29] = Pitch.outgoingUnit[29];
         Pitch.orderUnit(Pitch.incomingUnit, 0, 0, 122);
         // An outgoing unit that has the ball is moved to x -512 at once. Any other outgoing unit
         // starts from x 8207, and both walk off to -512 with action 121.
         if (Pitch.outgoingUnit == Pitch.currentUnit) {
            Pitch.outgoingUnit[0] = -512;
            Pitch.outgoingUnit[1] = 15790;
         } else {
            Pitch.outgoingUnit[0] = 8207;
            Pitch.outgoingUnit[1] = 15790;
         }

         Pitch.orderUnit(Pitch.outgoingUnit, -512, 15790, 121);
      } else {
         if (phase == 53) {
            cursorX = 3;
         } else if (phase == 51) {
            cursorX = 3 * GameEngine.ticksPerSecond;
         }

      }
   }
 
   /**
    * Saves a state change to make after the substitution in eventX to eventDa and starts state 18.
    * Phase 48 is used when a unit has the ball, otherwise phase 49.
    */
   private static void queueEvent(int x, int y, int z, int value) {
      eventX = x;
      eventY = y;
      eventZ = z;
      eventDa = value;
      if (Pitch.currentUnit != null) {
         changeState(18, 48, -1, -1);
      } else {
         changeState(18, 49, -1, -1);
      }
 
   }
 
   // Ball step: gravity, bounces, friction, goal frame and pitch edge collisions
   private static void updatePhysics() {
      boolean checkFrame = false;
      boolean hitPost = false;
      boolean inGoal = false;
      int prevX = Pitch.motionState[0];
      int prevY = Pitch.motionState[1];
      int prevZ = Pitch.motionState[2];
      // The previous position is clamped into the pitch (0..24621, 0..32014, height at least 0) so
      // the line-crossing tests below start inside it.
      int nonNegX = MathUtil.max(prevX, 0);
      int nonNegY = MathUtil.max(prevY, 0);
      int clampedZ = MathUtil.max(prevZ, 0);
      int clampedX = MathUtil.min(nonNegX, 24621);
      int clampedY = MathUtil.min(nonNegY, 32014);
      int aimX = Pitch.motionState[0];
      int aimY = Pitch.motionState[1];
      int aimZ = Pitch.motionState[2];
      int aimNonNegX = MathUtil.max(aimX, 0);
      int aimNonNegY = MathUtil.max(aimY, 0);
      int aimClampedZ = MathUtil.max(aimZ, 0);
      int aimClampedX = MathUtil.min(aimNonNegX, 24621);
      int aimClampedY = MathUtil.min(aimNonNegY, 32014);
      // aimDistSq is the squared distance from the clamped ball to Pitch.aimPoint.
      int aimDx = aimClampedX - Pitch.aimPoint[0];
      int aimDy = aimClampedY - Pitch.aimPoint[1];
      int aimDistSq = aimDx * aimDx + aimDy * aimDy;
      // An aimed ball (bit 4) drops its aim when its heading is more than 21 angle units off the
      // aim point while over 512 away (262144 = 512²), or when its speed falls below 80 (6400 =
      // 80²).
      if ((Pitch.motionState[6] & 4) != 0) {
         if (MathUtil.abs(MathUtil.angleDiff(MathUtil.atan2(Pitch.motionState[3], Pitch.motionState[4]), MathUtil.angleBetween(Pitch.motionState, Pitch.aimPoint))) > 21 && aimDistSq > 262144) {
            Pitch.cancelAim();
         }

         if (Pitch.motionState[3] * Pitch.motionState[3] + Pitch.motionState[4] * Pitch.motionState[4] < 6400) {
            Pitch.cancelAim();
         }
      } else if ((Pitch.motionState[6] & 16) != 0 && MathUtil.abs(MathUtil.angleDiff(MathUtil.atan2(Pitch.motionState[3], Pitch.motionState[4]), MathUtil.angleBetween(Pitch.motionState, Pitch.passPoint))) > 10) {
         // A ball flagged for a pass (bit 16) loses the flag once its heading is more than 10
         // angle units off the pass point.
         Pitch.motionState[6] &= -17;
      }

      // A scripted flight moves the ball along its trajectory; otherwise the free step below
      // applies gravity, a ground bounce and friction.
      if (BallTrajectory.hasTrajectoryFlag()) {
         BallTrajectory.stepTrajectory(Pitch.motionState, 0);
      } else {
         // Gravity only acts while the ball is above ground or still moving vertically, so a ball
         // at rest stays at height 0.
         if (Pitch.motionState[2] > 0 || Pitch.motionState[5] != 0) {
            Pitch.motionState[5] -= gravity;
         }

         Pitch.motionState[0] += Pitch.motionState[3];
         Pitch.motionState[1] += Pitch.motionState[4];
         Pitch.motionState[2] += Pitch.motionState[5];
         // A hard landing bounces. Ground speed keeps 192/256 and the rebound is 107/256 of the
         // fall speed. The new height is the rebound scaled by the part of the tick left after the
         // bounce: falling from 40 at speed 100 gives a rebound of 41, a ratio of 256 - 102 = 154
         // and a height of 24.
         if (Pitch.motionState[2] < 0) {
            Pitch.ballInAir = false;
            int fallSpeed = -Pitch.motionState[5];
            if (fallSpeed <= brakeLimit) {
               Pitch.motionState[5] = 0;
               Pitch.motionState[2] = 0;
               if (gameMode == 2 && Game.mode == 2 && !Game.flagsTable[Game.slotBase + Game.slotIndex]) {
                  Game.commitStep();
               }
            } else {
               Pitch.motionState[3] = Pitch.motionState[3] * 192 >> 8;
               Pitch.motionState[4] = Pitch.motionState[4] * 192 >> 8;
               Pitch.motionState[5] = fallSpeed * 107 >> 8;
               int ratio = 256 - (aimClampedZ << 8) / fallSpeed;
               Pitch.motionState[2] = Pitch.motionState[5] * ratio / 256;
               Pitch.motionState[6] &= -9;
               Pitch.motionState[6] &= -4097;
               Pitch.bounceTarget = null;
            }
         }

         // Friction is skipped while bit 1024 is set, and also for a ball left below ground by a
         // bounce this tick.
         if (Pitch.motionState[2] >= 0 && (Pitch.motionState[6] & 1024) == 0) {
            if (Pitch.motionState[2] == 0) {
               // Rolling on the ground uses the rollFriction factor and flight uses dragFactor, both
               // over 256.
               Pitch.motionState[3] = Pitch.motionState[3] * rollFriction / 256;
               Pitch.motionState[4] = Pitch.motionState[4] * rollFriction / 256;
            } else {
               Pitch.motionState[3] = Pitch.motionState[3] * dragFactor / 256;
               Pitch.motionState[4] = Pitch.motionState[4] * dragFactor / 256;
            }

            // At 12 ticks per second a ball slower than 614 / 12 = 51 per tick is stopped.
            int minSpeed = 614 / GameEngine.ticksPerSecond;
            if (MathUtil.sqrt(Pitch.motionState[3] * Pitch.motionState[3] + Pitch.motionState[4] * Pitch.motionState[4]) < minSpeed) {
               Pitch.motionState[3] = 0;
               Pitch.motionState[4] = 0;
            }
         }
      }

      int newX = Pitch.motionState[0];
      int newY = Pitch.motionState[1];
      int newZ = Pitch.motionState[2];
      int outReason = 0;
      int goalY;
      // aheadX/aheadY and nearX/nearY are points 1100 and 639 from the ball toward the centre of
      // the goal the active side attacks.
      if (Pitch.getAttackDirection(activeSide) == 0) {
         goalY = 32015;
      } else {
         goalY = 0;
      }

      int goalAngle = MathUtil.angleBetweenPoints(Pitch.motionState[0], Pitch.motionState[1], 12311, goalY);
      Pitch.aheadX = Pitch.motionState[0] + (MathUtil.cos(goalAngle) * 1100 >> 16);
      Pitch.aheadY = Pitch.motionState[1] + (MathUtil.sin(goalAngle) * 1100 >> 16);
      Pitch.nearX = Pitch.motionState[0] + (MathUtil.cos(goalAngle) * 639 >> 16);
      Pitch.nearY = Pitch.motionState[1] + (MathUtil.sin(goalAngle) * 639 >> 16);
      Pitch.flankX = -1;
      Pitch.flankY = -1;
      Pitch.otherFlankX = -1;
      Pitch.otherFlankY = -1;
      Pitch.sideX = -1;
      Pitch.sideY = -1;
      Pitch.behindX = -1;
      Pitch.behindY = -1;
      int[] marker = null;

      // The first unit of the other side, counting from index 0, that is in action 93 is the
      // marker; without one, the flank points stay at -1.
      for(int index = 0; index < 11; ++index) {
         marker = Pitch.units[activeSide ^ 1][index];
         if (marker[28] == 93) {
            break;
         }

         marker = null;
      }

      if (marker != null) {
         int[] markerTarget = Pitch.getLinkedUnit(marker);
         if (markerTarget != null) {
            // Flank points lie 1536 from the ball at ±35 angle units around the heading of the
            // marker's linked unit. The one nearer the attacked goal becomes flankX/flankY and
            // sets the turn used for the side point.
            int flankAX = Pitch.motionState[0] + (MathUtil.cos(markerTarget[22] + 35) * 1536 >> 16);
            int flankAY = Pitch.motionState[1] + (MathUtil.sin(markerTarget[22] + 35) * 1536 >> 16);
            int flankBX = Pitch.motionState[0] + (MathUtil.cos(markerTarget[22] - 35) * 1536 >> 16);
            int flankBY = Pitch.motionState[1] + (MathUtil.sin(markerTarget[22] - 35) * 1536 >> 16);
            int targetGoalY;
            if (Pitch.getAttackDirection(activeSide) == 0) {
               targetGoalY = 32015;
            } else {
               targetGoalY = 0;
            }

            int turn;
            if (MathUtil.squaredDistanceXY(flankAX, flankAY, 12311, targetGoalY) < MathUtil.squaredDistanceXY(flankBX, flankBY, 12311, targetGoalY)) {
               Pitch.flankX = flankAX;
               Pitch.flankY = flankAY;
               Pitch.otherFlankX = flankBX;
               Pitch.otherFlankY = flankBY;
               turn = 1;
            } else {
               Pitch.flankX = flankBX;
               Pitch.flankY = flankBY;
               Pitch.otherFlankX = flankAX;
               Pitch.otherFlankY = flankAY;
               turn = -1;
            }

            // The side point is 153 from the ball, turned 39 toward the chosen flank. The behind
            // point is the ball plus twice the offset from the linked unit: a unit at (1000, 1000)
            // and the ball at (1100, 1000) give (1300, 1000).
            Pitch.sideX = Pitch.motionState[0] + (MathUtil.cos(markerTarget[22] + turn * 39) * 153 >> 16);
            Pitch.sideY = Pitch.motionState[1] + (MathUtil.sin(markerTarget[22] + turn * 39) * 153 >> 16);
            Pitch.behindX = Pitch.motionState[0] + (Pitch.motionState[0] - markerTarget[0] << 1);
            Pitch.behindY = Pitch.motionState[1] + (Pitch.motionState[1] - markerTarget[1] << 1);
         }
      }

      // Only a loose ball is tested against the goal frame and lines; a held ball is treated as
      // already in goal.
      if (!Pitch.isBallHeld()) {
         checkFrame = true;
         if (currentState == 2 || currentState == 4) {
            // Out reasons are 1 for the left touchline (x below 0), 2 for the right (x from
            // 24622), 8 for the line at y 0 and 4 for the line at y 32015; goals are reported
            // separately, through advanceFrame.
            if (clampedX >= 0 && newX < 0) {
               outReason = 1;
            }

            if (clampedX < 24622 && newX >= 24622) {
               outReason = 2;
            }

            int dy;
            int slopeX;
            int crossX;
            int slopeZ;
            // crossing the near goal line: interpolate where the ball crossed it
            if (clampedY >= 0 && newY < 0) {
               // The crossing point is interpolated in 1/256 steps. For example, from (1000, y
               // 100) to (1150, y -50), slopeX = (150 << 8) / -150 = -256, so crossX = 1000 +
               // (-100 * -256 >> 8) = 1100.
               dy = newY - clampedY;
               slopeX = dy != 0 ? (newX - clampedX << 8) / dy : 0;
               crossX = clampedX + ((0 - clampedY) * slopeX >> 8);
               slopeZ = dy != 0 ? (newZ - clampedZ << 8) / dy : 0;
               int crossZ = clampedZ + ((0 - clampedY) * slopeZ >> 8);
               if (isOnPost(crossX, crossZ)) {
                  // A post hit is ignored while the last unit to touch the ball is in action 29.
                  if (Pitch.lastTouch()[28] != 29) {
                     Pitch.motionState[0] = crossX;
                     Pitch.motionState[2] = crossZ;
                     // The post centre lies 19 outside the goal mouth, in the middle of the
                     // 38-wide band that isOnPost accepts.
                     int postCenterX;
                     if (crossX > 12311) {
                        postCenterX = 12311 + goalWidth / 2 + 19;
                     } else {
                        postCenterX = 12311 - goalWidth / 2 - 19;
                     }

                     Pitch.clearTouch();
                     // placeOnCircle bounces the ball off a post circle of radius 19 and keeps
                     // 165/256 of its speed.
                     placeOnCircle(postCenterX, 0, Pitch.motionState[0], Pitch.motionState[1]);
                     hitPost = true;
                     // In the shootout a shot off the woodwork counts as out (reason 4), which
                     // ends the kick.
                     if (gameMode == 3 || gameMode == 1 && level == 4) {
                        outReason = 4;
                     }
                  }
               } else if (isOnBar(crossX, crossZ)) {
                  if (Pitch.lastTouch()[28] != 29) {
                     Pitch.motionState[0] = crossX;
                     Pitch.motionState[2] = crossZ;
                     Pitch.clearTouch();
                     deflectAroundPost(643, 0, Pitch.motionState[2], Pitch.motionState[1]);
                     hitPost = true;
                     if (gameMode == 3 || gameMode == 1 && level == 4) {
                        outReason = 4;
                     }
                  }
               } else if (isUnderBar(crossX, crossZ)) {
                  // A ball that crosses under the bar is kept between the posts and marked as in
                  // goal, which stops the frame checks below.
                  Pitch.motionState[0] = MathUtil.min(Pitch.motionState[0], 12311 + goalWidth / 2);
                  Pitch.motionState[0] = MathUtil.max(Pitch.motionState[0], 12311 - goalWidth / 2);
                  newX = Pitch.motionState[0];
                  inGoal = true;
                  checkFrame = false;
                  // Bit 64 of ball[6] is set when isInNet accepts the ball's y position here.
                  if (isInNet(newY)) {
                     Pitch.motionState[6] |= 64;
                  }
               } else {
                  // A crossing outside the frame is out over the line at y 0.
                  outReason = 8;
                  checkFrame = true;
               }
            }

            // crossing the far goal line
            if (clampedY < 32015 && newY >= 32015) {
               if (newY - clampedY > 0) {
                  slopeX = (newX - clampedX << 8) / (newY - clampedY);
               } else {
                  slopeX = 0;
               }

               crossX = clampedX + ((32015 - clampedY) * slopeX >> 8);
               if (newY - clampedY > 0) {
                  slopeZ = (newZ - clampedZ << 8) / (newY - clampedY);
               } else {
                  slopeZ = 0;
               }

               int crossZ = clampedZ + ((32015 - clampedY) * slopeZ >> 8);
               if (isOnPost(crossX, crossZ)) {
                  if (Pitch.lastTouch()[28] != 29) {
                     Pitch.motionState[0] = crossX;
                     Pitch.motionState[2] = crossZ;
                     // At the far post the ball is first set just inside the line at y 32010
                     // before the bounce.
                     Pitch.motionState[1] = 32010;
                     hitPost = true;
                     int postCenterX;
                     if (crossX > 12311) {
                        postCenterX = 12311 + goalWidth / 2 + 19;
                     } else {
                        postCenterX = 12311 - goalWidth / 2 - 19;
                     }

                     placeOnCircle(postCenterX, 32015, Pitch.motionState[0], Pitch.motionState[1]);
                     if (gameMode == 3 || gameMode == 1 && level == 4) {
                        outReason = 4;
                     }
                  }
               } else if (isOnBar(crossX, crossZ)) {
                  if (Pitch.lastTouch()[28] != 29) {
                     Pitch.motionState[0] = crossX;
                     Pitch.motionState[2] = crossZ;
                     deflectAroundPost(643, 32015, Pitch.motionState[2], Pitch.motionState[1]);
                     hitPost = true;
                     if (gameMode == 3 || gameMode == 1 && level == 4) {
                        outReason = 4;
                     }
                  }
               } else if (isUnderBar(crossX, crossZ)) {
                  Pitch.motionState[0] = MathUtil.min(Pitch.motionState[0], 12311 + goalWidth / 2);
                  Pitch.motionState[0] = MathUtil.max(Pitch.motionState[0], 12311 - goalWidth / 2);
                  newX = Pitch.motionState[0];
                  inGoal = true;
                  checkFrame = false;
                  if (isInNet(newY)) {
                     Pitch.motionState[6] |= 64;
                  }

                  // In gameMode 4 a goal at this end starts the 20-tick pauseTimer.
                  if (gameMode == 4) {
                     pauseTimer = 20;
                  }
               } else {
                  // A crossing outside the frame is out over the line at y 32015.
                  outReason = 4;
                  checkFrame = true;
               }
            }
         }
      } else {
         inGoal = true;
      }

      // A post or bar hit plays effect 32763 and a 200 ms rumble.
      if (hitPost) {
         Game.startEffect(32763);
         GameEngine.vibrate(200);
      }

      // A ball in the net loses 12/256 of its speed each tick.
      if (inGoal && !hitPost) {
         Pitch.motionState[3] = Pitch.motionState[3] * 244 >> 8;
         Pitch.motionState[4] = Pitch.motionState[4] * 244 >> 8;
         Pitch.motionState[5] = Pitch.motionState[5] * 244 >> 8;
         if (newY <= 0 || newY >= 32015) {
            // The back of the net stands at 32899 and -884. Crossing it sets the ball just inside,
            // keeps 76/256 of its speed and reverses its y.
            if (clampedY <= 32899 && newY > 32899) {
               Game.playPostHit();
               Pitch.motionState[1] = 32898;
               Pitch.motionState[3] = Pitch.motionState[3] * 76 >> 8;
               Pitch.motionState[4] = -(Pitch.motionState[4] * 76) >> 8;
            }

            if (clampedY >= -884 && newY < -884) {
               Game.playPostHit();
               Pitch.motionState[1] = -883;
               Pitch.motionState[3] = Pitch.motionState[3] * 76 >> 8;
               Pitch.motionState[4] = -(Pitch.motionState[4] * 76) >> 8;
            }

            // The side netting at each post reverses x with the same 76/256.
            int prevOffset = clampedX - 12311;
            int newOffset = newX - 12311;
            if (prevOffset >= -goalWidth / 2 && newOffset < -goalWidth / 2) {
               Pitch.motionState[0] = 12311 - goalWidth / 2 + 1;
               Pitch.motionState[3] = -(Pitch.motionState[3] * 76) >> 8;
               Pitch.motionState[4] = Pitch.motionState[4] * 76 >> 8;
            }

            if (prevOffset <= goalWidth / 2 && newOffset > goalWidth / 2) {
               Pitch.motionState[0] = 12311 + goalWidth / 2 - 1;
               Pitch.motionState[3] = -(Pitch.motionState[3] * 76) >> 8;
               Pitch.motionState[4] = Pitch.motionState[4] * 76 >> 8;
            }

            // Inside the net, the ball cannot rise above the bar height of 624.
            if (clampedZ <= 624 && newZ > 624) {
               Pitch.motionState[2] = 624;
            }
         }
      }

      if (checkFrame && !hitPost) {
         int postX = 12311 - goalWidth / 2;
         // This is the outside face of the left post, entered moving right within the goal depth
         // (behind the line) and below the bar. It cancels any out reason and any scripted flight.
         if (prevX <= postX && newX > postX && (newY < 0 && newY > -884 || newY >= 32015 && newY <= 32899) && Pitch.motionState[2] <= 624) {
            if (BallTrajectory.hasTrajectoryFlag()) {
               BallTrajectory.finishTrajectory(Pitch.motionState, 0);
               Pitch.clearTouch();
            }

            Game.playPostHit();
            outReason = 0;
            Pitch.motionState[6] &= -65;
            Pitch.motionState[0] = postX;
            Pitch.motionState[3] >>= 1;
            Pitch.motionState[3] = -Pitch.motionState[3];
            Pitch.motionState[4] >>= 1;
         }

         // This is the outside face of the right post, entered moving left, handled the same way
         // as the left post above.
         postX = 12311 + goalWidth / 2;
         if (prevX >= postX && newX < postX && (newY < 0 && newY > -884 || newY >= 32015 && newY <= 32899) && Pitch.motionState[2] <= 624) {
            if (BallTrajectory.hasTrajectoryFlag()) {
               Pitch.clearTouch();
               BallTrajectory.finishTrajectory(Pitch.motionState, 0);
            }

            Game.playPostHit();
            outReason = 0;
            Pitch.motionState[6] &= -65;
            Pitch.motionState[0] = postX;
            Pitch.motionState[3] >>= 1;
            Pitch.motionState[3] = -Pitch.motionState[3];
            Pitch.motionState[4] >>= 1;
         }

         // A ball coming from behind into the back of the net between the posts is held outside it
         // (32900 or -885), with its speed halved and its y reversed.
         if (newX >= 12311 - goalWidth / 2 && newX < 12311 + goalWidth / 2 && (prevY > 32899 && newY <= 32899 || prevY < -884 && newY >= -884)) {
            if (BallTrajectory.hasTrajectoryFlag()) {
               BallTrajectory.finishTrajectory(Pitch.motionState, 0);
               Pitch.clearTouch();
            }

            Pitch.motionState[6] &= -65;
            if (Pitch.motionState[1] > 32015) {
               Pitch.motionState[1] = 32900;
            } else {
               Pitch.motionState[1] = -885;
            }

            Game.playPostHit();
            Pitch.motionState[3] >>= 1;
            Pitch.motionState[4] >>= 1;
            Pitch.motionState[4] = -Pitch.motionState[4];
         }

         // A ball dropping onto the roof of the net from above stays on it at 624, rebounding at
         // 107/256 of its fall speed.
         if (prevZ >= 624 && newZ < 624 && newX > 12311 - goalWidth / 2 && newX < 12311 + goalWidth / 2 && (newY < 1 && newY >= -884 || newY > 32014 && newY <= 32899)) {
            if (BallTrajectory.hasTrajectoryFlag()) {
               BallTrajectory.finishTrajectory(Pitch.motionState, 0);
               Pitch.clearTouch();
            }

            outReason = 0;
            Pitch.motionState[6] &= -65;
            Pitch.motionState[2] = 624;
            Game.playPostHit();
            if (Pitch.motionState[5] < 0) {
               Pitch.motionState[5] = -(Pitch.motionState[5] * 107) >> 8;
            }
         }

         // Below height 205, a ball about to pass y -1561 or 33576 bounces back at a third of its
         // speed and is lifted by two thirds of that new speed.
         if ((newY + Pitch.motionState[4] < -1561 && newY >= -1561 && Pitch.motionState[4] < 0 || newY + Pitch.motionState[4] > 33576 && newY <= 33576 && Pitch.motionState[4] > 0) && Pitch.motionState[2] < 205) {
            Pitch.motionState[4] = -Pitch.motionState[4] / 3;
            Pitch.motionState[5] += MathUtil.abs(Pitch.motionState[4]) / 3 << 1;
         }

         // The same applies at x -1561 and 25902, except where y lies between 14947 and 15212 or
         // outside -795..32810.
         if ((newX + Pitch.motionState[3] < -1561 && newX >= -1561 && Pitch.motionState[3] < 0 && Pitch.motionState[2] < 205 || newX + Pitch.motionState[3] > 25902 && newX <= 25902 && Pitch.motionState[3] > 0 && Pitch.motionState[2] < 205) && (newY > -795 && newY < 14947 || newY > 15212 && newY < 32810)) {
            Pitch.motionState[3] = -Pitch.motionState[3] / 3;
            Pitch.motionState[5] += MathUtil.abs(Pitch.motionState[3]) / 3 << 1;
         }
      }

      // Only state 2 acts on the out reason. Otherwise, for a loose airborne ball, predictLanding
      // works out where it comes down.
      if (currentState == 2) {
         if (outReason != 0) {
            updateMode(outReason);
         } else if (!Pitch.isBallOwned() && Pitch.motionState[2] > 0) {
            predictLanding();
         }
      }

      // A live ball without bit 128 is entered in the grid as 30, in play and in the listed
      // restart phases, for resolveCollisions.
      if ((Pitch.motionState[6] & 128) == 0 && (currentState == 2 || currentState == 17 && phase == 43 || currentState == 9 && phase == 29 || currentState == 9 && phase == 30 || currentState == 6 && phase == 19 || currentState == 8 && phase == 15)) {
         registerCell(Pitch.motionState, 30);
      }

   }
 
   /**
    * True in a 38-wide band just outside either post and below the bar height of 624.
    */
   private static boolean isOnPost(int x, int z) {
      if ((x > 12311 - goalWidth / 2 - 38 && x < 12311 - goalWidth / 2 || x < 12311 + goalWidth / 2 + 38 && x > 12311 + goalWidth / 2) && z < 624) {
         return true;
      } else {
         return false;
      }
   }
 
   /**
    * True between the posts within the bar's thickness, heights 625 to 661.
    */
   private static boolean isOnBar(int x, int z) {
      if (x > 12311 - goalWidth / 2 && x < 12311 + goalWidth / 2 && z < 662 && z > 624) {
         return true;
      } else {
         return false;
      }
   }

	public static int distance;
	public static int posX2;
	public static int posY2;
	private static boolean atRest;
	public static int moveX;
	public static int moveY;
	private static int minDeflectSpeed;

	private static int replanTimer = 0;

	
	/**
	 * True between the posts and below the bar height of 624.
	 */
	private static boolean isUnderBar(int x, int y) {
		if (x > 12311 - goalWidth / 2 && x < 12311 + goalWidth / 2) {
			if (y < 624)
				return true;

		}
		return false;
	}
	/**
	 * The argument is a y value: true beyond -102 or 32117, a little past either goal line.
	 */
	private static boolean isInNet(int x) {
		if (x < -102 || x > 32117)
			return true;

		return false;
	}
	/**
	 * Bounces the ball off a post circle of radius 19 (361 = 19²). ty is the circle's y offset at
	 * the ball's distance from the post centre, mirrored from 32015 on the far side; isOnPost
	 * keeps that distance under 19, so the root is real. deflectVector then reflects the ball.
	 */
	private static void placeOnCircle(int x, int y, int cx, int side) {
		int dist = 361 - (x - cx) * (x - cx);
		int ty = MathUtil.sqrt(dist);
		if (side > 16007)
			ty = 32015 - ty;

		deflectVector(x, y, cx, ty, 165);
	}
	/**
	 * Works like deflectVector in the (y, height) plane, for the bar, whose centre is at height
	 * 643 and whose radius is 19, keeping 116/256 of the speed. It turns velocity entries 4 and 5
	 * and sets height and y 38 from the centre.
	 */
	private static void deflectAroundPost(int x, int y, int px, int side) {
		int dist = 361 - (643 - px) * (643 - px);
		int tx = px;
		int ty = MathUtil.sqrt(dist);
		if (side > 16007)
			ty = 32015 - ty;

		int scale = 116;
		int a1 = tx, a2 = y, b1 = 643, b2 = ty;
		int angle = MathUtil.atan2(a1 - b1, b2 - a2);
		int cur = MathUtil.atan2(Pitch.motionState[5], Pitch.motionState[4]);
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
		int speed = MathUtil.sqrt(Pitch.motionState[5] * Pitch.motionState[5] + Pitch.motionState[4] * Pitch.motionState[4]);
		speed = (speed * scale) >> 8;
		speed = MathUtil.max(speed, minDeflectSpeed);
		Pitch.motionState[5] = (MathUtil.sin(finalAngle) * speed) >> 16;
		Pitch.motionState[4] = (MathUtil.cos(finalAngle) * speed) >> 16;
		Pitch.motionState[2] = 643 + ((MathUtil.sin(angle) * 38) >> 16);
		Pitch.motionState[1] = y + ((MathUtil.cos(angle) * 38) >> 16);
	}
	/**
	 * Reflects the ball's x-y velocity about the normal from (x, ty) to (tx, y). The turn from the
	 * normal is the gap to the reversed incoming heading, capped at 49 of 256 angle units. The
	 * speed is scaled by scale/256, but not below minDeflectSpeed, and the ball is placed 38 from
	 * (x, y) along the normal. For example, a speed of 400 with scale 165 leaves 257.
	 */
	private static void deflectVector(int x, int y, int tx, int ty, int scale) {
		int a1 = tx, a2 = y, b1 = x, b2 = ty;
		int angle = MathUtil.atan2(a1 - b1, b2 - a2);
		int cur = MathUtil.atan2(Pitch.motionState[3], Pitch.motionState[4]);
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
		int speed = MathUtil.sqrt(Pitch.motionState[3] * Pitch.motionState[3] + Pitch.motionState[4] * Pitch.motionState[4]);

		speed = (speed * scale) >> 8;
		speed = MathUtil.max(speed, minDeflectSpeed);

		Pitch.motionState[3] = (MathUtil.sin(finalAngle) * speed) >> 16;
		Pitch.motionState[4] = (MathUtil.cos(finalAngle) * speed) >> 16;

		Pitch.motionState[0] = x + ((MathUtil.sin(angle) * 38) >> 16);
		Pitch.motionState[1] = y + ((MathUtil.cos(angle) * 38) >> 16);
	}
	private static void updateMode(int flags) {
		if (gameMode == 4) {

		pauseTimer = GameEngine.ticksPerSecond;

		} else {
			if (gameMode != 3 && !(gameMode == 1 && level == 4)) {
				// a scenario's kick is judged once, while the picture is up (Controls.fadeState 2, as
				// for the miss check in tickGame): advanceStep fades out to the next kick
				if (gameMode == 5 && Controls.fadeState == 2 && !isHardMode
						&& GameEngine.state == 6) {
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
		int idx = Pitch.motionState[10];
		if (Pitch.units[idx & 1][idx >> 1][28] == 9) {

		Pitch.orderUnit(Pitch.units[idx & 1][idx >> 1], 0, 0, 0);

		arrived = true;
		}
		if ((flags & 3) != 0) {
			if (Pitch.currentUnit != null) {
				Pitch.orderUnit(Pitch.currentUnit,
						Pitch.currentUnit[25],
						Pitch.currentUnit[26], 1);
				Pitch.currentUnit = null;
				controllers[0].setControlledUnit(null);
				controllers[1].setControlledUnit(null);
			}
			changeState(3, -1, 5, 44);
		}
		if ((flags & 12) != 0) {
			if (Pitch.currentUnit != null) {
				Pitch.orderUnit(Pitch.currentUnit,
						Pitch.currentUnit[25],
						Pitch.currentUnit[26], 1);
				Pitch.currentUnit = null;
			}
			if (gameMode == 1 && level != 4 || gameMode == 4) {
				Game.startEffect(32764);
				if ((Pitch.getAttackDirection(activeSide) != 0 || flags != 8)
						&& (Pitch.getAttackDirection(activeSide) != 1 || flags != 4))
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

			if ((unit = Pitch.getCurrentUnit())[9] == 0) {
				if (unit[28] == 29 || unit[28] == 47 || unit[28] == 40)
					return;

				if (pendingRoute != null)
					Pitch.setCurrentUnit(pendingRoute);
			}
			int[] current = Pitch.getCurrentUnit();
			moveX = Pitch.getCurrentTeam();
			moveY = Pitch.getCurrentIndex();
			if (gameMode == 1 || gameMode == 3)
				setSideMode(2);
			if (gameMode == 3 || gameMode == 1 && level == 4 || gameMode == 5) {
			} else {
				if ((sideOf(Pitch.motionState) != 0 || Pitch
						.getAttackDirection(Pitch.getCurrentTeam()) != 0)
						&& (sideOf(Pitch.motionState) != 1 || Pitch
								.getAttackDirection(Pitch.getCurrentTeam()) != 1)) {

					changeState(1, 20, 1, 8);
				} else {

				changeState(1, 20, 1, 9);
				Pitch.units[moveX][current[11]][73]++;
				onEvent(11, Pitch.units[moveX][current[11]], null);
				}
				if (moveX == 0)
					Game.startEffect(32766);
				else
					Game.startEffect(32765);
			}
			if (gameMode != 5)
				clearControlledUnits();
		}
	}
	// Simulates the ball from its current (or recorded) state until it first touches the ground.
	public static final void predictLanding() {
		if (BallTrajectory.hasTrajectoryFlag()) {
			predictedBall[0] = BallTrajectory.getBallX(0);
			predictedBall[1] = BallTrajectory.getBallY(0);
			predictedBall[2] = BallTrajectory.getBallZ(0);
			if (predictedBall[2] > 0) {
				predictedBall[3] = BallTrajectory.getVelocityX(0);
				predictedBall[4] = BallTrajectory.getVelocityY(0);
				predictedBall[5] = BallTrajectory.getBallHeight(0);
				atRest = false;
				// The loop ends only when stepBall sets atRest. With gravity of 0 or less, a ball
				// in the air would never come down and the loop would not end.
				while (!atRest)
					stepBall();
			}
		} else {
			copyBallState();
			while (!atRest)
				stepBall();
		}
		posX2 = predictedBall[0];
		posY2 = predictedBall[1];
	}
	public static final void advanceSteps(int frames) {
		if (BallTrajectory.hasTrajectoryFlag()) {
			if (BallTrajectory.getRemainingTicks(0) > frames) {
				BallTrajectory.computePosition(Pitch.scratchFrame, 0, BallTrajectory.trajectories[0][7] + frames);
				predictedBall[0] = Pitch.scratchFrame[0];
				predictedBall[1] = Pitch.scratchFrame[1];
				predictedBall[2] = Pitch.scratchFrame[2];
				return;
			}
			int remaining = frames - BallTrajectory.getRemainingTicks(0);
			predictedBall[0] = BallTrajectory.getBallX(0);
			predictedBall[1] = BallTrajectory.getBallY(0);
			predictedBall[2] = BallTrajectory.getBallZ(0);
			predictedBall[3] = BallTrajectory.getVelocityX(0);
			predictedBall[4] = BallTrajectory.getVelocityY(0);
			predictedBall[5] = BallTrajectory.getBallHeight(0);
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
		int floor = MathUtil.max(height = predictedBall[2], 0);
		if (predictedBall[2] > 0 || predictedBall[5] != 0)
			predictedBall[5] -= gravity;

		predictedBall[0] += predictedBall[3];
		predictedBall[1] += predictedBall[4];
		predictedBall[2] += predictedBall[5];
		if (predictedBall[2] < 0) {
			int impact = -predictedBall[5];
			atRest = true;
			if (impact <= brakeLimit) {
				predictedBall[5] = 0;
				predictedBall[2] = 0;
			} else {
				predictedBall[3] = predictedBall[3] * 192 / 256;
				predictedBall[4] = predictedBall[4] * 192 / 256;
				predictedBall[5] = impact * 107 / 256;
				int fraction = 256 - (floor << 8) / impact;
				predictedBall[2] = predictedBall[5] * fraction >> 8;
				predictedBall[6] &= ~0x1008;
			}
		} else if (predictedBall[2] == 0 && predictedBall[5] == 0) {
			atRest = true;
		}
		// Friction is applied only while bit 0x400 of predictedBall[6] is clear. Rolling uses rollFriction/256
		// and airborne motion uses dragFactor/256.
		if (predictedBall[2] >= 0 && (predictedBall[6] & 0x400) == 0) {
			if (predictedBall[2] == 0) {
				predictedBall[3] = predictedBall[3] * rollFriction / 256;
				predictedBall[4] = predictedBall[4] * rollFriction / 256;
			} else {
				predictedBall[3] = predictedBall[3] * dragFactor / 256;
				predictedBall[4] = predictedBall[4] * dragFactor / 256;
			}
			int minSpeed = 614 / GameEngine.ticksPerSecond;
			if (MathUtil.sqrt(predictedBall[3] * predictedBall[3] + predictedBall[4] * predictedBall[4]) < minSpeed) {
				predictedBall[3] = 0;
				predictedBall[4] = 0;
			}
		}
	}
	private static void copyBallState() {
		Pitch.copyRange(Pitch.motionState, predictedBall, 0, 9);
		atRest = false;
	}
	private static byte pickDirection(int dir, int[] from, int[] ex) {
		int bestCost = 1073741824;
		byte best = -1;
		for (int i = 1; i < 11; i++) {
			int[] candidate = Pitch.units[activeSide][i];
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
	public static boolean canMove() {
		int idx = Pitch.motionState[10];
		int[] holder;
		if ((holder = Pitch.units[idx & 1][idx >> 1])[28] == 71
				&& (Pitch.motionState[6] & 0x1c) == 0)
			Pitch.releaseBall();

		if (!Pitch.isBallHeld() && !Pitch.isBallOut()
				&& !Pitch.isRestartPending() && !Pitch.isPlayStopped())
			return true;

		return false;
	}
	public static final void updateBounds() {
		for (int side = 0; side < 2; side++) {
			int dir = Pitch.getAttackDirection(side);
			bounds[side] = Pitch.motionState[1];
			for (int i = 1; i < 11; i++) {
				int[] unit = Pitch.units[side][i];
				if (dir == 1)

					bounds[side] = MathUtil.max(bounds[side], unit[1] + 512);
				else

					bounds[side] = MathUtil.min(bounds[side], unit[1] - 512);
			}
		}
		if (gameMode == 2)

		bounds[1] = MathUtil.max(Pitch.motionState[1], 16007);
	}
	public static final boolean isPastLimit(int[] unit) {
		int y = unit[1];
		int idx = unit[12];
		int limit = bounds[idx ^ 1];
		if (isOnNearSide(idx, unit))
			return false;

		if (Pitch.getAttackDirection(idx) == 1) {
			y = 32015 - y;
			limit = 32015 - limit;
		}
		if (y > limit)
			return true;

		return false;
	}
	public static final boolean isInGoalZone(int side) {
		int x = Pitch.motionState[0];
		int y = Pitch.motionState[1];
		if (side == 0)
			y = 32015 - y;

		if ((x >= 0 && x <= 10240 || x <= 24622 && x >= 14382) && y < 6912)
			return true;

		return false;
	}
	public static final boolean isInEndThird(int[] pos, int side) {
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
		if (Pitch.getAttackDirection(activeSide) == 0)
			posYAdj = 32015 - posYAdj;

		int dx = posX - 12311;
		int dy = posYAdj;
		if (dx * dx + dy * dy < 104857600)
			return true;

		return false;
	}
	public static final boolean isInGoalArea(int[] pos, int side) {
		int dx = pos[0] - 12311;
		int y = pos[1];

		if (dx > -3097 && dx < 3097)
			if ((side == 0 && y > 0 && y < 1543)
					|| (side == 1 && y > 30472 && y < 32015))

				return true;

		return false;
	}
	public static final boolean isInOuterBox(int[] pos, int side) {
		int dx = pos[0] - 12311;
		int y = pos[1];
		if (dx > -5670 && dx < 5670)
			if ((side == 0 && y > 0 && y < 4633)
					|| (side == 1 && y > 27382 && y < 32015))
				return true;
		return false;
	}
	public static final boolean isInInnerBox(int[] pos, int side) {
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
		if (Pitch.getAttackDirection(side) == 1)
			y = 32015 - y;

		if (y <= 16007)
			return true;

		return false;
	}
	public static final boolean isAtEdge(int side) {
		int dx = MathUtil.abs(12311 - Pitch.motionState[0]);
		int dy;
		dy = side == 0 ? 32015 - Pitch.motionState[1] : Pitch.motionState[1];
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

			if (++blinkFrame > 3 || force) {
				blinkFrame = 7;
				blinkStep++;

			Controls.signal(false, -1);
			}
			if (blinkStep < 2 && blinkFrame != 7)
				Controls.showBlinkStep(blinkStep, blinkFrame);

		}
		int state;
		if (((state = (blinkStep << 3) | blinkFrame) & 7) != 7)

		Controls.signal(true, 9);
		else

		Controls.signal(false, 9);
	}
	public static boolean isStopped() {
		if (Controls.heldKeys == 0)
			return true;

		return false;
	}
	// Drops neighbour links to units that are too far from the selected target.
	private static void pruneWaypoints(int step) {
		for (int i = 1; i < 11; i++) {
			// neighbours holds four neighbour slots per unit at index i*4. pruneWaypoints reads
			// them in the order 0,1,3,2, but every slot is handled the same way.
			if (neighbours[i << 2] != -1) {
				int[] unit = Pitch.units[activeSide][neighbours[i << 2]];
				// Links to units more than 7680 units from restartTaker are cut. 7680 squared
				// (58,982,400) still fits in an int.
				if (MathUtil.squaredDistance(restartTaker, unit) > 7680 * 7680)
					neighbours[i << 2] = -1;
			}
			if (neighbours[(i << 2) + 1] != -1) {
				int[] unit = Pitch.units[activeSide][neighbours[(i << 2) + 1]];
				if (MathUtil.squaredDistance(restartTaker, unit) > 7680 * 7680)
					neighbours[(i << 2) + 1] = -1;
			}
			if (neighbours[(i << 2) + 3] != -1) {
				int[] unit = Pitch.units[activeSide][neighbours[(i << 2) + 3]];
				if (MathUtil.squaredDistance(restartTaker, unit) > 7680 * 7680)
					neighbours[(i << 2) + 3] = -1;
			}
			if (neighbours[(i << 2) + 2] != -1) {
				int[] unit = Pitch.units[activeSide][neighbours[(i << 2) + 2]];
				if (MathUtil.squaredDistance(restartTaker, unit) > 7680 * 7680)
					neighbours[(i << 2) + 2] = -1;
			}
		}
	}
	private static void buildWaypoints(int[] pos) {
		for (int i = 1; i < 44; i++)
			neighbours[i] = -1;

		for (int i = 1; i < 11; i++) {
			neighbours[i << 2] = pickDirection(0,
					Pitch.units[activeSide][i], pos);
			neighbours[(i << 2) + 1] = pickDirection(1,
					Pitch.units[activeSide][i], pos);
			neighbours[(i << 2) + 2] = pickDirection(2,
					Pitch.units[activeSide][i], pos);
			neighbours[(i << 2) + 3] = pickDirection(3,
					Pitch.units[activeSide][i], pos);
		}
		int[] route = findNearestExcluding(Pitch.motionState, activeSide, 0, pos, null);

		Pitch.setTarget(restartTaker, route);
		selectedIndex = route[9];
	}
	public static final int[] findNearest(int[] from, int side, int flags) {
		int best = Integer.MAX_VALUE;
		int[] found = null;
		for (int i = 1; i < 11; i++) {
			if (Pitch.units[side][i] != from
					&& Pitch.units[side][i][52] != 2
					&& Pitch.units[side][i][28] != 117) {
				int dx, dy;
				if ((flags & 1) != 0) {
					dx = Pitch.units[side][i][25] - from[0];
					dy = Pitch.units[side][i][26] - from[1];
				} else {
					dx = Pitch.units[side][i][0] - from[0];
					dy = Pitch.units[side][i][1] - from[1];
				}
				if (dx * dx + dy * dy < best)
					if ((flags & 4) == 0
							|| MathUtil.angleDiff(MathUtil.atan2(dx, dy),
									from[22]) < 49) {
						best = dx * dx + dy * dy;
						found = Pitch.units[side][i];
					}
			}
		}
		distance = best >> 8;
		return found;
	}
	public static final int[] findNearestExcluding(int[] from, int side, int flags, int[] ex1,
			int[] ex2) {
		int best = Integer.MAX_VALUE;
		int[] found = null;
		int blocked = 0;
		for (int i = 1; i < 11; i++) {
			if (flags == 2) {
				blocked = 0;
				if (side == 0 && Pitch.units[side][i][1] > 28541
						|| side == 1 && Pitch.units[side][i][1] < 3474)
					blocked = 1;
			}
			if (Pitch.units[side][i] != from
					&& Pitch.units[side][i] != ex1
					&& Pitch.units[side][i] != ex2
					&& blocked == 0
					&& Pitch.units[side][i][52] != 2) {
				int dx, dy;
				if ((flags & 1) != 0) {
					dx = Pitch.units[side][i][25] - from[0];
					dy = Pitch.units[side][i][26] - from[1];
				} else {
					dx = Pitch.units[side][i][0] - from[0];
					dy = Pitch.units[side][i][1] - from[1];
				}
				if ((flags & 4) != 0) {
					if (MathUtil.angleDiff(MathUtil.atan2(dx, dy), from[22]) < 49) {
						best = dx * dx + dy * dy;
						found = Pitch.units[side][i];
					}
				} else if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					found = Pitch.units[side][i];
				}
			}
		}
		distance = best >> 8;
		return found;
	}
	public static void moveWaypoint(int dir) {
		int prevIndex = selectedIndex;
		if (dir == 6) {
			if (neighbours[selectedIndex << 2] != -1)
				selectedIndex = neighbours[selectedIndex << 2];

		} else if (dir == 2) {
			if (neighbours[(selectedIndex << 2) + 1] != -1)
				selectedIndex = neighbours[(selectedIndex << 2) + 1];

		} else if (dir == 0) {
			if (neighbours[(selectedIndex << 2) + 2] != -1)
				selectedIndex = neighbours[(selectedIndex << 2) + 2];

		} else if (dir == 4) {
			if (neighbours[(selectedIndex << 2) + 3] != -1)
				selectedIndex = neighbours[(selectedIndex << 2) + 3];

		}
		restartTaker[32] = selectedIndex;
		int[] next = Pitch.units[activeSide][selectedIndex];
		int[] prev = Pitch.units[activeSide][prevIndex];
		if (isNearPlayer(next)) {
			difficulty = 3;
			return;
		} else if (isNearPlayer(prev))

		difficulty = 2;

	}
	public static int[] currentWaypoint() {
		if (selectedIndex >= 0)
			return Pitch.units[activeSide][selectedIndex];

		return null;
	}
	private static void tickReplan(int dt, int[] pos) {
		int interval = GameEngine.ticksPerSecond << 1;
		if (--replanTimer <= 0) {
			replanTimer = interval;
			int[] wp = currentWaypoint();
			if (gameMode != 5) {
				buildWaypoints(pos);
				selectedIndex = wp[9];
				restartTaker[32] = wp[9];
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
			if (clear)

			isPaused = false;

			difficulty = savedRouteMode;
			goalFlag = savedGoalFlag;
			if (savedWaypoint > 0) {
				selectedIndex = savedWaypoint;
				if (restartTaker != null)
					restartTaker[32] = selectedIndex;
			}
		}
	}
	public static void setSideMode(int mode) {
		if (GameEngine.state == 5)
			return;

		int side = 1;
		if (mode == 0)
			side = 6;

		GameEngine.playSound(mode, side);
	}

	public static int farPostX, farPostY;
	private static int elapsedTicks = 0;
	public static int colCursor;
	private static int clickCount;
	private static int maxTicks;
	private static int speed;
	public static int keyMisses = 0;
	private static int extraAq;
	public static boolean isAnimating;

	public static void initTimer(int spd)
	{
		speed = spd;
		clickCount = (speed << 8) * 1000 / 90 >> 8;
		msPerSecond = (speed * 60 << 8) / 90 * 1000 >> 8;
		colCursor = 0;
		cursorIndex = 0;
		elapsedTicks = 0;
		lastTickMs = (int) System.currentTimeMillis();
		if (Game.gameType != 4)
			resumeTimer();
	}

	public static void resumeTimer()
	{
		lastTickMs = (int) System.currentTimeMillis() - elapsedTicks;
		checkTimeout();
	}

	private static int checkTimeout()
	{
		elapsedTicks = (int) System.currentTimeMillis() - lastTickMs;
		cursorIndex = elapsedTicks / (clickCount + 1) / 60;
		colCursor = elapsedTicks / (clickCount + 1) % 60;
		if (cursorIndex > limitMinutes)
			return 1;
		return 0;
	}
	public static void setLevel(int lv)
	{
		level = lv;
		limitMinutes = levelMinutes[level];
		maxTicks = speed * 60 / (90 / baseOffsets[lv]) * GameEngine.ticksPerSecond / baseOffsets[lv];
		keyMisses = 256 / maxTicks;
		Pitch.resetVelocity(Pitch.motionState);
		cursorIndex = colCursor = 0;
		elapsedTicks = 0;
		activeSide = lv % 2;
		for (int s = 0; s < 2; s++)
		{
			Pitch.sideSettings[s][0] &= ~(1 | 4);
			Pitch.sideSettings[s][0] |= 4 * (activeSide == s ? 1 : 0) | 1 * (activeSide == s ? 0 : 1);
			for (int i = 0; i < 2 * 9; i++)
				Pitch.units[s][i][14] = Pitch.getAttackDirection(s) == 0 ? 0 : 128;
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
						controllers[s].inputBits = 0;
					}
					GameEngine.setState(7);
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
				cycleIndex[0] = cycleIndex[1] = 11;
				roundCount = 0;
				for (int s = 0; s < 2; s++)
				{
					Pitch.sideSettings[s][15] = 0;
					for (int k = 0; k < 5; k++)
						doneFlags[s][k] = false;
				}
				Controls.signal(true, 7);
				pickTurn();
				clearControlledUnits();
				for (int s = 0; s < 2; s++)
				{
					Pitch.units[s][0][22] = 128;
					Pitch.units[s][0][14] = 128;
					for (int i = 1; i < 11; i++)
					{
						Pitch.units[s][i][22] = 0;
						Pitch.units[s][i][14] = 0;
					}
				}
				break;
			case 6:
				activeSide = 0;
				for (int s = 0; s < 2; s++)
				{
					Pitch.sideSettings[s][0] &= ~(1 | 4);
					Pitch.sideSettings[s][0] |= 4 * (activeSide == s ? 1 : 0) | 1 * (activeSide == s ? 1 : 0);
					for (int i = 0; i < 2 * 9; i++)
						Pitch.units[s][i][14] = Pitch.getAttackDirection(s) == 0 ? 0 : 128;
				}
				setupBoard();
				break;
		}
	}

	private static void pickTurn()
	{
		activeSide = roundCount & 1;
		do
		{
			cycleIndex[activeSide]--;
			if (cycleIndex[activeSide] < 1)
				cycleIndex[activeSide] = 10;
		} while (Pitch.units[activeSide][cycleIndex[activeSide]][52] == 2);
		Pitch.orderUnit(Pitch.units[0][0], 0, 0, 0);
		Pitch.orderUnit(Pitch.units[1][0], 0, 0, 0);
		changeState(8, 12, 8, 13);
		BattleTactics.randomizePositions();
		BattleTactics.positionKeeper(activeSide ^ 1, Pitch.units[activeSide ^ 1][0]);
		Pitch.setTeamMode(0, 5);
		Pitch.setTeamMode(1, 5);
		setSideMode(1);
	}

	public static void recordResult(boolean sp)
	{
		doneFlags[roundCount & 1][(roundCount >> 1) % 5] = sp;
		pauseTimer = 20;
		if (sp)
		{
			Pitch.sideSettings[roundCount & 1][15]++;
		}
	}

	private static void clearControlledUnits()
	{
		for (int i = 0; i < 2; i++)
			controllers[i].setControlledUnit(null);
	}

	public static void setBounds(int s)
	{
		// targetX and farPostX sit half a goalWidth on opposite sides of 12311, chosen by which
		// half the motion state is currently in.
		targetX = 12311 + (Pitch.motionState[0] > 12311 ? goalWidth / 2 : -goalWidth / 2);
		farPostX = 12311 + (Pitch.motionState[0] > 12311 ? -goalWidth / 2 : goalWidth / 2);
		targetY = s == 0 ? 0 : 32015;
		farPostY = s == 0 ? 0 : 32015;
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
		if (MathUtil.distance(Pitch.motionState, u) < 4250)
			return true;
		return false;
	}

	// Adds the unit to every grid cell its radius reaches, at most 9 entries per cell.
	public static void registerCell(int u[], int ui)
	{
		byte cell = (byte) ui;
		int t, b, l, r, c, m;
		t = MathUtil.min(MathUtil.max(u[1] + u[7] >> 11, 0), 19);
		b = MathUtil.min(MathUtil.max(u[1] - u[7] >> 11, 0), 19);
		l = MathUtil.min(MathUtil.max(u[0] - u[7] >> 11, 0), 11);
		r = MathUtil.min(MathUtil.max(u[0] + u[7] >> 11, 0), 11);
		c = MathUtil.min(MathUtil.max(u[0] >> 11, 0), 11);
		m = MathUtil.min(MathUtil.max(u[1] >> 11, 0), 19);
		if (m != t)
			if (collisionGrid[c][t][0] < 9)
				collisionGrid[c][t][1 + collisionGrid[c][t][0]++] = cell;
		if (m != b)
			if (collisionGrid[c][b][0] < 9)
				collisionGrid[c][b][1 + collisionGrid[c][b][0]++] = cell;
		if (c != l)
			if (collisionGrid[l][m][0] < 9)
				collisionGrid[l][m][1 + collisionGrid[l][m][0]++] = cell;
		if (c != r)
			if (collisionGrid[r][m][0] < 9)
				collisionGrid[r][m][1 + collisionGrid[r][m][0]++] = cell;
		if (m != t && c != l)
			if (collisionGrid[l][t][0] < 9)
				collisionGrid[l][t][1 + collisionGrid[l][t][0]++] = cell;
		if (m != b && c != l)
			if (collisionGrid[l][b][0] < 9)
				collisionGrid[l][b][1 + collisionGrid[l][b][0]++] = cell;
		if (m != t && c != r)
			if (collisionGrid[r][t][0] < 9)
				collisionGrid[r][t][1 + collisionGrid[r][t][0]++] = cell;
		if (m != b && c != r)
			if (collisionGrid[r][b][0] < 9)
				collisionGrid[r][b][1 + collisionGrid[r][b][0]++] = cell;
		if (collisionGrid[c][m][0] < 9)
			collisionGrid[c][m][1 + collisionGrid[c][m][0]++] = cell;
	}

	// Checks every pair of entries in each grid cell; entry 30 stands for the ball.
	static private void resolveCollisions()
	{
		for (int x = 0; x < 13; x++)
			for (int y = 0; y < 21; y++)
			{
				byte s = collisionGrid[x][y][0];
				collisionGrid[x][y][0] = 0;
				if (s > 1)
					for (int c = 1; c < s; c++)
						for (int d = c + 1; d <= s; d++)
						{
							byte a = collisionGrid[x][y][c];
							byte b = collisionGrid[x][y][d];
							if (a < 30 && b < 30)
							{
								int at[], bt[];
								at = Pitch.units[a & 1][a >> 1];
								bt = Pitch.units[b & 1][b >> 1];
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
								if (!(bt[28] == 91 || bt[28] == 59) || (bt[6] & 1 << 25) != 0 || Pitch.lastTaker == null || at != Pitch.lastTaker)
								{
									if ((at[28] == 91 || at[28] == 59) && (at[6] & 1 << 25) == 0 && Pitch.lastTaker != null && bt == Pitch.lastTaker)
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
										GameEngine.vibrate(200);
									}
								}
								else
									if (bt[28] == 9)
									{
										bt[23] -= 6;
										bt[23] = MathUtil.max(bt[23], 96);
										if (at[28] == 91)
										{
											at[6] |= 1 << 10;
											GameEngine.vibrate(200);
										}
										else
											at[6] |= 1 << 11;
									}
							}
							else if (a == 30 || b == 30)
							{
								int t[];
								t = a == 30 ? Pitch.units[b & 1][b >> 1] : Pitch.units[a & 1][a >> 1];
								if ((t[6] & 1 << 6) != 0)
								{
									if (Pitch.pendingTarget == null || Pitch.pendingTarget != t)
										continue;
									Pitch.pendingTarget = null;
								}
								boolean visible = t[50] == 0 && BallTrajectory.isFlagged(t);
								if (visible || !collides(Pitch.motionState, t))
									continue;
								if ((t[28] == 91 || t[28] == 59))
									if ((t[6] & 1 << 24) == 0 && (t[6] & 1 << 25) == 0)
										t[6] |= 1 << 24;
								if (t != Pitch.currentUnit)
								{
									pushApart(Pitch.motionState, t);
									boolean in = false;
									if (t[9] != 0 && t[28] != 34 && !Pitch.overLine && t != Pitch.getCurrentUnit() && (t != Pitch.lastKicker || Pitch.lastKickTicks == 5))
									{
										int dx = Pitch.motionState[3];
										int dy = Pitch.motionState[4];
										if (dx * dx + dy * dy > extraAq && t[28] != 10)
											in = true;
									}
									if (in)
									{
										Pitch.setCurrentUnit(t);
										Pitch.clearMoveFlags();
										deflectVector(t[0], t[1], Pitch.motionState[0], Pitch.motionState[1], 192);
										if (Pitch.motionState[2] > 243 && Pitch.motionState[2] < 486)
										{
											Pitch.motionState[3] >>= 1;
											Pitch.motionState[4] >>= 1;
											Pitch.motionState[5] = MathUtil.abs(Pitch.motionState[5] >> 1);
										}
										else if (Pitch.motionState[2] < 243)
										{
											Pitch.motionState[3] >>= 2;
											Pitch.motionState[4] >>= 2;
											Pitch.motionState[5] = MathUtil.abs(Pitch.motionState[5] >> 1);
										}
										continue;
									}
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
		int av = at[7] + bt[7] - dv;
		int s, t;
		if ((at[6] & 1 << 0) == 0 && bt != Pitch.motionState)
		{
			if ((bt[6] & 1 << 0) == 0 && at != Pitch.motionState)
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
		// When there is no overlap the objects still move slightly apart, by 2; a fixed one stays.
		if (s == 0 && t == 0)
			if ((at[6] & 1 << 0) == 0)
				s = 2;
			else
				t = 2;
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
		if (l <= dl && l + r >= dl || dl <= l && dl + dr >= l)
			return true;
		return false;
	}

	private static void resetBoard()
	{
		Game.setScreen(9, 9);
		Pitch.setTeamMode(0, 1);
		Pitch.setTeamMode(1, 1);
		BattleTactics.repelFrom(12311, 16007, 3353);
		for (int s = 0; s < 2; s++)
			for (int i = 0; i < 11; i++)
			{
				int tu[];
				(tu = Pitch.units[s][i])[0] = tu[25];
				tu[1] = tu[26];
			}
		BattleTactics.resetPositions();
		changeState(1, 3, -1, -1);
	}

	private static void checkFirstMove()
	{
		if (Game.settings[105] == 0)
			if (activeSide2 == activeSide)
				if (Game.gameType != 4)
				{
					Controls.showTip(939, 1);
					Game.settings[105] = 1;
				}
	}

	public static void updateEnabled(boolean inter)
	{
		int t = Pitch.motionState[10] & 1;
		for (int s = 0; s < 2; s++)
		{
			boolean b = false;
			if (s != t)
				b = true;
			for (int i = 1; i < 11; i++)
				if (!inter && !b)
					if (((Pitch.getAttackDirection(s) == 1 && Pitch.units[s][i][1] < bounds[s ^ 1]) || (Pitch.getAttackDirection(s) == 0 && Pitch.units[s][i][1] > bounds[s ^ 1])) && !isOnNearSide(s, Pitch.units[s][i]))
						Pitch.units[s][i][37] = 1;
					else
						Pitch.units[s][i][37] = 0;
				else
					Pitch.units[s][i][37] = 0;
		}
	}

	public static void checkTarget(int u[])
	{
		if (currentState == 2 && actionState == 0 && gameMode != 2)
			if (Pitch.getCurrentIndex() != 0)
				if (u[9] != Pitch.getCurrentIndex() && u[37] == 1)
				{
					if (Pitch.getAttackDirection(u[12] ^ 1) == 1)
					{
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
		int action = controllers[side].timingMeter.getAction();
		if (currentState != 2)
			return;
		if (actionState == 0)
		{
			if (controllers[side].meterTackle && ((Pitch.getHumanFlag(side) == 2 && (action == 1) && !isAnimating) || (Pitch.getHumanFlag(side) == 0 && ((controllers[side].health == 1) || (controllers[side].health == 1)))))
			{
				posX = u1[0];
				posY = u1[1];
				newSide = side ^ 1;
				boardA = u1;
				boardB = u2;
				if (MathUtil.abs(MathUtil.nextRandom() % 100) < 2 * 10 + (Game.speedSetting - 1) * 10 && !(Game.gameType == 1 && Game.subType == 2 && boardA[11] == Game.focusUnit))
				{
					int count = 0;
					for (int i = 0; i < 11; i++)
						if (Pitch.units[side][i][61] > 0)
							count++;
					if (count <= 3)
						setMode(4);
					else
						setMode(3);
				}
				else
					setMode(3);
			}
			else if (controllers[side].meterTackle && ((Pitch.getHumanFlag(side) != 2 || action != 3) && (Pitch.getHumanFlag(side) != 0 || (controllers[side].health != 1 && controllers[side].health != 3))))
			{
				if ((controllers[side].meterTackle && activeSide2 == side))
					Game.notices[2] = true;
				setMode(1);
			}
			else
			{
				boolean in = false;
				if (controllers[side].meterTackle)
				{
					AiState a = controllers[side].timingMeter;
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
						if (a.level > a.thresholds[1] && a.level < a.thresholds[3])
							min |= 1 << 10;
					}
					if (MathUtil.abs(min) <= 5)
						in = true;
				}
				if (!in && Pitch.isInRange(u1))
					in = true;
				if (in)
				{
					if (!controllers[side].meterTackle && gameMode == 2)
					{
						Game.notices[3] = true;
						Game.noticeTimer = 3 * GameEngine.ticksPerSecond;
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
				int d = MathUtil.atan2(u1[0] + (MathUtil.sin(u1[22]) << 8 >> 16) - u2[0], u1[1] + (MathUtil.cos(u1[22]) << 8 >> 16) - u2[1]);
				int dv = MathUtil.angleDiff(u2[22], d);
				if (Pitch.getHumanFlag(side) == 0)
					if ((u1[6] & 1 << 10) != 0)
						dv += 23;
				if (dv > 71)
				{
					posX = u1[0];
					posY = u1[1];
					boardA = u1;
					boardB = u2;
					newSide = u2[12];
					if (MathUtil.abs(MathUtil.nextRandom() % 100) < 2 * 10 + (Game.speedSetting - 1) * 10 && !(Game.gameType == 1 && Game.subType == 2 && boardA[11] == Game.focusUnit))
					{
						int count = 0;
						for (int i = 0; i < 11; i++)
							if (Pitch.units[side][i][61] > 0)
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
						if (!controllers[side].meterTackle && gameMode == 2)
						{
							Game.notices[3] = true;
							Game.noticeTimer = 3 * GameEngine.ticksPerSecond;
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
			Pitch.sideSettings[side][17]++;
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
		// The meterTackle and animating flags are cleared on every path that gets past the
		// currentState check, so each action is handled only once.
		controllers[side].meterTackle = false;
		isAnimating = false;
	}

    private static int[] workCells;
    public static int[] extraCells;
    private static int extraCs;
    private static boolean flagB;
    private static boolean nextKickPending;
    public static int scenarioTotal;
    private static int kickDistance;
    private static int kickHeading;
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
    public static int extraAs;
    public static int extraAt;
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
    private static int extraCm;
    private static int extraCn;
    public static boolean isTimedOut = false;
    // set by PlayerController when the taker of a state-8 kick is primed and ready
    public static boolean isReady;
    public static boolean kickArmed;
    public static final int EVENT_GOAL = 0;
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
    public static void setMode(int action)
    {
        posX = MathUtil.min(posX, 24366);
        posY = MathUtil.min(posY, 31759);
        posX = MathUtil.max(posX, 256);
        posY = MathUtil.max(posY, 256);
        actionState = action;
        if (action == 6)
        {
            cooldown = MathUtil.max(cooldown = MathUtil.nextRandom()%extraBu, extraBt);
        }
        else
            cooldown = extraBs;
        cooldown = MathUtil.max(cooldown, extraBt);
        if (actionState == 4)
            Game.applyBoard(boardA);
    }
    private static void tick()
    {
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
                    // Outside game mode 2, a nearby ball resets the state. The side that takes over
                    // is the active side for actions 3-5 and the opposite side for action 6.
                    if (gameMode != 2 && isBallNearby())
                    {
                        resetState();
                        activeIndex = activeSide;
                    }
                    changeState(3, -1, 1, 31);
                    setSideMode(1);
                    clearControlledUnits();
                    // The two sides are cleared only when no quick restart is armed, so an armed one
                    // keeps its side data.
                    if (!quickRestartArmed)
                    {
                        Pitch.clearSide(0, 0);
                        Pitch.clearSide(1, 0);
                    }
                    return;

                case 6: // '\006'
                    if (gameMode != 2 && isBallNearby())
                    {
                        resetState();
                        activeIndex = activeSide ^ 1;
                    }
                    changeState(3, -1, 1, 32);
                    setSideMode(1);
                    clearControlledUnits();
                    if (!quickRestartArmed)
                    {
                        Pitch.clearSide(0, 0);
                        Pitch.clearSide(1, 0);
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
        if (Pitch.getAttackDirection(newSide) == 0)
            y = 32015 - y;
        activeSide = newSide ^ 1;
        if (mode == 6)
        {
            Pitch.sideSettings[newSide ^ 1][13]++;
        }
        else
        {
            Pitch.sideSettings[newSide ^ 1][10]++;
        }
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
        // gravity is 3278 / (12*12) = 22 at 12 ticks per second, which gives extraAs = 33, extraAt =
        // 66 and brakeLimit = 35.
        extraAs = (gravity = 3278 / (GameEngine.ticksPerSecond * GameEngine.ticksPerSecond)) * 3 / 2;
        extraAt = gravity * 3;
        brakeLimit = 13 + gravity;
        dragFactor = 254;
        // rolling friction: 15 below 256, however often initScale runs
        rollFriction = 256 - 15;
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
                    Pitch.units[side][unitIdx][49] = Pitch.units[side][unitIdx][49] * 12 / GameEngine.ticksPerSecond;
                    Pitch.units[side][unitIdx][44] = Pitch.units[side][unitIdx][44] * 12 / GameEngine.ticksPerSecond;
                    Pitch.units[side][unitIdx][48] = 255 - Pitch.units[side][unitIdx][49] >> 3;
                    Pitch.units[side][unitIdx][49] = MathUtil.min(Pitch.units[side][unitIdx][49], 280);
                }

            }

        }
    }
    public static void addLogEntry(int side, int unitIndex, int value, int kind)
    {
        int capped = MathUtil.min(angleSteps[level] + value, angleSteps[level] + baseOffsets[level]);
        if (logCount < 19)
        {
            logEntries[logCount] = side | kind << 1 | capped << 3 | unitIndex << 10;
            logCount++;
        }
    }
    private static void buildLog()
    {
        String[] prefixes = {"[", "\\", "]", "^"};
        Game.textBuffer.setLength(0);
        for (int idx = 0; idx < logCount; idx++)
        {
            int side = logEntries[idx] & 1;
            int kind = logEntries[idx] >> 1 & 3;
            int value = logEntries[idx] >> 3 & 0x7f;
            int unitIndex = logEntries[idx] >> 10;
            try
            {
                Game.textBuffer.appendText((new StringBuffer()).append(prefixes[kind]).append(" ").toString());
                Game.textBuffer.appendText(Game.unitNames[side][unitIndex].toString());
                Game.textBuffer.appendText((new StringBuffer()).append(" ").append(value).append(", ").toString());
            }
            catch (Exception ex) {}
        }
        // drop the trailing ", "
        if (Game.textBuffer.length() > 0)
        {
            Game.textBuffer.setLength(Game.textBuffer.length() - 2);
        }
        renderer = Game.textBuffer.copy();
    }
    public static boolean isActiveBoard(int[] cells)
    {
        if (Game.subMode == 2)
        {
            if (Pitch.units[activeSide2][Game.selectedPlayer] == cells)
                return true;
            else
                return false;
        }
        return false;
    }
    private static void awardEventPoints(int event)
    {
        if (Game.subMode == 2)
        {
            addPoints(eventPoints[event]);
        }
    }
    public static void onEvent(int event, int[] unit, int[] other)
    {
        if (Game.subMode != 2 || unit != null && !isActiveBoard(unit))
            return;
        boolean awarded = false;
        switch (event)
        {
            default:
                break;

            case EVENT_GOAL: // '\0'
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
            addPoints(eventPoints[event]);
        }
    }
    private static void addPoints(int pts)
    {
        budget = MathUtil.max(budget = MathUtil.min(budget += pts, 1000), 0);
        Controls.showPoints(pts);
    }
    public static int getLevel()
    {
        int level = budget / 200;
        if (budget % 200 >= 100)
            level++;
        return level;
    }
    public static int[] computeFlags(int[] pos)
    {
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
            scenarioTotal = 0;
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
        return scenarioTotal;
    }
    private static void advanceStep(boolean advanced)
    {
        boolean sendUpdate = true;
        isBonusRound = false;
        counters[4] = elapsedMs;
        if (advanced)
        {
            counters[2] += kickDistance;
            counters[3] += kickHeading;
            if (++extraCs == bufferB[0])
            {
                nextKickPending = false;
                isHardMode = true;
                controllers[activeSide].controlledUnit = null;
                sendUpdate = false;
                Game.resultTexts[0][0] = Game.withValue(Game.resultTexts[0][0], (new StringBuffer()).append("").append(levelIndex + 1).toString());
                Controls.showMessage(0, Controls.messageStyle, 2, 975, 0, 1, 1, true);
                if (bufferB[3] == 1)
                    Pitch.units[1][0][28] = 0;
                Pitch.units[0][activeRowIndex][28] = 193;
            }
            else
            {
                flagB = true;
            }
        }
        if (sendUpdate)
        {
            Controls.advance(false);
            nextKickPending = true;
            // the kick is judged: the picture fades out and tickGame sets up the round's next kick
            Controls.startFade(false);
        }
    }
    private static void setupBoard()
    {
        int radius = 0;
        int angle = 0;
        nextKickPending = false;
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
        kickDistance = radius = MathUtil.randomRange(angle, radius);
        if (bufferB[2] == 0)
        {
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
        kickHeading = angle;
        if (angle > 128)
            kickHeading = 255 - kickHeading;

        kickHeading = 64 - kickHeading;
        int x = 12311 + (MathUtil.sin(angle) * radius >> 16);
        int y = MathUtil.cos(angle) * radius >> 16;
        Pitch.motionState[0] = posX = x;
        Pitch.motionState[1] = posY = y;
        Pitch.motionState[2] = 0;
        Pitch.resetVelocity(Pitch.motionState);
        Pitch.units[1][0][25] = 12311;
        Pitch.units[1][0][26] = 0;
        restartTaker = Pitch.units[0][activeRowIndex];
        Pitch.units[0][activeRowIndex][28] = 0;
        setBounds(Pitch.getAttackDirection(activeSide ^ 1));
        int dirAngle = MathUtil.atan2(targetX - posX >> 8, targetY - posY >> 8);
        // Places restartTaker 1280 units behind posX/posY along the heading toward the target. The early
        // >> 8 keeps the product within int range.
        Pitch.orderUnit(restartTaker, posX - ((MathUtil.sin(dirAngle) >> 8) * 1280 >> 8), posY - ((MathUtil.cos(dirAngle) >> 8) * 1280 >> 8), 0);
        changeState(3, -1, -1, -1);
        changeState(9, 25, -1, -1);
    }
    public static void updateDisplay()
    {
        int dist = counters[2] / bufferB[0];
        int lateral = counters[3] / bufferB[0];
        int timeMs = counters[4];
        int headingDeg = (lateral * 360) / 256;
        if (counters[1] > 0)
            timeMs += bufferB[5] * 1000;

        timeMs += 10;
        int min = (timeMs / 1000) / 60;
        // sec counts total seconds (the time bonus below); the time shows the seconds within the
        // minute, so at 75 s 01:15.
        int sec = timeMs / 1000;
        int hund = (timeMs % 1000) / 10;

        Game.resultTexts[0][0] = Game.withValue(Game.resultTexts[0][0], (new StringBuffer()).append(dist >> 8).append("m").toString());
        Game.resultTexts[0][1] = Game.withValue(Game.resultTexts[0][1], (new StringBuffer()).append("").append(headingDeg).toString());

        if (Game.numberFormat == 3)
        {
            Game.resultTexts[0][2] = Game.withValue(
                                  Game.resultTexts[0][2], (new StringBuffer()).append("").append(min / 10).append(min % 10).append(":")
                                  .append(sec % 60 / 10).append(sec % 10).append(",").append(hund / 10).append(hund % 10).toString());
        }
        else
        {
            Game.resultTexts[0][2] = Game.withValue(
                                  Game.resultTexts[0][2], (new StringBuffer()).append("").append(min / 10).append(min % 10).append("'")
                                  .append(sec % 60 / 10).append(sec % 10).append("''").append(hund / 10).append(hund % 10).toString());
        }
        Game.applyStyle(Game.resultTexts[0][3], 148, bufferB[3] ^ 1);
        Game.resultTexts[0][4] = Game.withValue(Game.resultTexts[0][4], (new StringBuffer()).append("").append(bufferB[4]).toString());
        Game.resultTexts[0][5] = Game.withValue(Game.resultTexts[0][5], (new StringBuffer()).append("").append(counters[5]).toString());
        int part0, part1, part2, total, timeBonus;
        // Score = distance*pointsPerMetre + (90-heading)*pointsPerDegree + bufferB[3]*keeperPoints +
        // bufferB[4]*defenderPoints + max(attemptsBonus - counters[5]*attemptPenalty, 0) +
        // max((bufferB[5]-sec)*100, 0). The penalty term and the time term cannot go below zero.
        int sum = (total = (part2 = (part1 = (part0 = 0 + (Game.scoreParts[0] = (dist >> 8) * pointsPerMetre)) +
                                               (Game.scoreParts[1] = (90 - headingDeg) * pointsPerDegree)) +
                             (Game.scoreParts[3] = bufferB[3] * keeperPoints)) +
                           (Game.scoreParts[4] = bufferB[4] * defenderPoints)) +
                         (Game.scoreParts[5] = MathUtil.max(attemptsBonus - counters[5] * attemptPenalty, 0)) +
                         MathUtil.max(timeBonus = (bufferB[5] - sec) * 100, 0);
        scenarioTotal += sum;
        Game.scoreParts[6] = sum;
        Game.scoreParts[7] = scenarioTotal;
        int whole, frac, whole2, frac2;
        if (Game.numberFormat == 3)
        {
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
        return pointsPerMetre * (cost >> 8) + pointsPerDegree * (90 - crowd) + keeperPoints * bufferB[3] + defenderPoints * bufferB[4] + bufferB[5] * 100;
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
        goalWidth = wantSpeed ? 2329 : 2725;
        return wantSpeed;
    }

    // Hands a match state transition to the running session.
    private static void broadcastState(int newState, int nextState, int param1, int param2)
    {
        Game.sendState(newState, nextState, param1, param2);
    }

    // Both sides let go of the unit they control, so the restart picks its takers afresh.
    private static void resetSelection()
    {
        controllers[0].setControlledUnit(null);
        controllers[1].setControlledUnit(null);
    }

    // The set piece is over: the taker's panel lets go and the camera stops following it.
    private static void endSequence()
    {
        controllers[activeSide].passRequested = false;
        Controls.stopTracking();
    }
}
