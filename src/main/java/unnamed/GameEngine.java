/*
 * Runs the game as a state machine on the field state. keyPressed and keyReleased gather raw key
 * bits; update runs once per tick, turns those bits into action bits through mapKeys, and then
 * does the work of the current state. setState performs the entry actions of each state, and
 * render draws the screen for it. States 0, 3 and 5 are timed: stateTimer counts up to
 * stateDuration + 2 and then switches to nextState. The engine also supplies sound bytes to the
 * shared Session and wraps its playback. init must run first: it builds the lookup tables,
 * allocates ball trajectories and enters state 0.
 */
package unnamed;

/**
 * Main game loop, state machine and input coordinator for the game.
 */
public final class GameEngine implements EngineApi, SoundDataProvider {

    /**
     * BallTrajectory uses this to turn per-second physics into ticks. resume copies it into
     * ticksLeft, so states 4 and 8 act about one second later.
     */
    public static int ticksPerSecond = 12;
    private static final String[] soundExtensions = { ".wav", ".mid" };
    private static Session soundManager;

    /**
     * Loads sound data for a given effect, trying multiple format extensions then falling back to the file archive.
     */
    public final byte[] loadSoundData(int soundIndex) {
        // Names are tried in order, for example "/snd2.wav" and then "/snd2.mid" for index 2.
        byte[] soundData = null;
        for (int formatIndex = 0; formatIndex < 2; formatIndex++) {
            String soundFileName = new StringBuffer().append("/snd").append(soundIndex).append(soundExtensions[formatIndex]).toString();
            soundData = ResourceLoader.loadBytesByName(soundFileName);
            if (soundData != null) {
                soundLoaded[soundIndex] = true;
                return soundData;
            }
        }
        // The archive fallback leaves soundLoaded unset, so playSound will not play a sound
        // that came only from the archive.
        return ResourceStream.loadEntry(soundIndex);
    }

    /**
     * Hands this engine to the shared Session as its loader.
     */
    public GameEngine(Clock clock) {
        platform = clock;
        soundManager = Session.getInstance();
        soundManager.setLoader(this);
    }

    public final void init() {
        platform.reset(0);
        PlayerController playerController = new PlayerController(0);
        playerController.enabled = true;
        Stats stats = new Stats(0);
        stats.enabled = true;

        try {
            ResourceStream hashStream = new ResourceStream(0);
            // The stream length in bytes shifted right by 2 gives a count of 32-bit ints.
            // hashCount is half of that, so the entries come in pairs. Any exception stops the
            // read and leaves the table as far as it got.
            int len = hashStream.getLength() >> 2;
            ResourceLoader.hashCount = len >> 1;
            ResourceLoader.hashTable = new int[len];

            for (int idx = 0; idx < len; idx++) {
                ResourceLoader.hashTable[idx] = hashStream.readInt();
            }
        } catch (Exception e) {
        }

        // Sine table: the file holds a quarter wave, mirrored for the half period and negated for the second half.
        byte[] sinBytes = ResourceLoader.loadBytesByName("/sintab.bin");
        // 256 entries: 128 for the positive half period, then the same 128 negated. If the file is
        // missing, every entry stays zero.
        int[] sinValues = new int[256];

        if (sinBytes != null) {
            int value, sinIndex = 0;
            for (int sign = 0; sign < 2; sign++) {
                int step = 2;
                // Each value is a little-endian 16-bit pair. At i 64 the peak 65536 is stored and
                // the step turns negative, so entry 65 reads the same bytes as entry 63, entry 66
                // the same as entry 62, and so on. Only file bytes 0 to 127 are ever read.
                for (int i = 0, pos = 0; i < 128; i++) {
                    if (i == 64) {
                        step = -step;
                        value = 65536;
                    } else {
                        value = sinBytes[pos] & 255;
                        value = value | ((sinBytes[pos + 1] & 255) << 8);
                    }
                    if (sign == 1) {
                        value = -value;
                    }
                    sinValues[sinIndex++] = value;
                    pos += step;
                }
            }
        }

        MathUtil.sinTable = sinValues;
        // Arctangent table: runs of 64 entries, each a start value plus a step added for every set bit.
        byte atsb[] = ResourceLoader.loadBytesByName("/atan.bin");
        // Eight runs of 64 computed entries fill 0 to 511; the last 8 bytes take file bytes 24 to
        // 31 unchanged.
        byte atx2Lut[] = new byte[520];
        System.arraycopy(atsb, 24, atx2Lut, 512, 8);
        // iat walks the byte pairs 0 to 15, a start value and a step for each run, while itx1 is
        // the base of that run in the table.
        for (int iat = 0, itx1 = 0; iat < 16; iat += 2, itx1 += 64) {
            // The bit flags begin at file offset 16 and are read most significant bit first, one
            // bit per entry. Each run starts again at offset 16, so all eight runs share the flag
            // bytes at offsets 16 to 23.
            for (int bit1 = 16, bit2 = 7, deg1 = atsb[iat], deg2 = atsb[iat + 1], x2 = 0; x2 < 64; x2++) {
                // The value is stored before the step is added, so each run's first entry is its
                // start value; the byte cast keeps only the low 8 bits.
                atx2Lut[x2 + itx1] = (byte) deg1;
                if ((atsb[bit1] & (1 << bit2)) != 0) {
                    deg1 += deg2;
                }
                if (--bit2 < 0) {
                    bit2 = 7;
                    bit1++;
                }
            }
        }
        MathUtil.atanTable = atx2Lut;
        MathUtil.segments = new int[4][2];
        MathUtil.intersectionPoint = new int[9];
        AiDriver.init();
        BattleTactics.allocate();
        BattleTactics.initTables();
        Pitch.loadResources();
        // Two rows of 13 slots, in the layout BallTrajectory reads.
        BallTrajectory.trajectories = new int[2][13];
        Game.setup();
        // Starts the first timed transition, which leads to state 1.
        setState(0);
        preloadSounds();
    }

    /**
     * Handles key release events by accumulating input flags based on current game state.
     */
    public final void keyReleased(int keyCode, long timestamp) {
        // In states 3 and 5, the timed loading transitions, releases are ignored. Otherwise a release
        // marks the key in keysReleased and takes it out of the current set.
        if (state != 3 && state != 5) {
            keysReleased |= keyCode;
            keysCurrent &= ~keyCode;
            return;
        }
    }

    /**
     * Handles key press events by processing key mappings based on current game state.
     */
    public final void keyPressed(int keyCode, long timestamp) {
        if (state == 3 || state == 5) {
            return;
        }
        // keysPressed is cleared after each update, while keysCurrent lasts until clearKeys, so a
        // press is seen both once and as a held state.
        keysPressed |= keyCode;
        keysCurrent |= keyCode;

        // If 0x20 and 0x1000 arrive in the same tick, 0x20 is dropped from both sets, so only the
        // action mapped from 0x1000 (0x10) is seen.
        if ((keysPressed & 0x20) != 0 && (keysPressed & 0x1000) != 0) {
            keysPressed &= ~0x20;
            keysCurrent &= ~0x20;
        }
        // In the menu state the key stops the current sound and goes to the menu instead of
        // AiDriver.
        if (state == 8) {
            soundManager.releaseCurrent();
            menuScreen.handleKey(keyCode);
            return;
        }
        AiDriver.handleKey(keyCode);
    }

    /**
     * Renders the appropriate screen based on the current game state.
     */
    public final void render(Painter g) {
        // The font painter is set before any state draws text.
        BitmapFont.setPainter(g);
        switch (state) {
            case 0:
            case 3:
                Game.drawScreen(g, stateTimer, stateDuration);
                return;

            case 1:
            case 4:
                break;

            case 2:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 240, 400);

                if (logoImage != null) {
                    g.setClip(0, 0, 240, 400);
                    int y1 = 200;
                    // In logo stage 1, unless Game.y1000 is 1, the logo is moved down by half of
                    // 20.5% of its height and clipped to 79.5% of its height. For a height of 200,
                    // y1 becomes 220 and the clip starts at 120 with height 159.
                    if (logoStage == 1 && Game.y1000 != 1) {
                        y1 += (logoImage.getHeight() * 205 / 1000) / 2;
                        g.setClip(0, y1 - logoImage.getHeight() / 2, 240, logoImage.getHeight() * 795 / 1000);
                    }
                    g.drawImage(logoImage, 120, y1, 3);
                }
                return;

            case 5:
                Game.drawScreen(g, stateTimer, stateDuration);
                if (showingPopup) {
                    Game.popupState = 1;
                    Game.drawOverlay(g);
                }
                return;

            case 6:
                // Drawing errors from Controls are swallowed, so one bad frame does not end
                // rendering.
                try {
                    Controls.draw(g);
                } catch (Exception e) {
                }
                return;

            case 7:
            case 10:
                if (Game.popupState > 0) {
                    try {
                        Controls.draw(g);
                    } catch (Exception e) {
                    }
                }
                break;

            case 8:
                if (menuScreen.isActive()) {
                    menuScreen.draw(g);
                }
                return;

            default:
                return;
        }
        // States 1, 4, 7 and 10 reach this point and get the overlay.
        Game.drawOverlay(g);
    }

    /**
     * In timed states, stateTimer starts at -2 and counts ticks. stateDuration is the number of
     * work steps, nextState is where the state goes when it finishes, and stateParam is passed to
     * Game.runStep.
     */
    private static int stateTimer,
            stateDuration,
            nextState,
            stateParam;
    /**
     * Passed to Game.runStep during timed states and reset to -1 when one finishes.
     */
    public static int nextScreen = -1;
    public static int stateFlag;
    public static boolean soundOn,
            showingPopup = false,
            loadingDone;
    /**
     * Decremented on every update; it reaches 0 ticksPerSecond ticks after resume.
     */
    private static int ticksLeft = -1;
    /**
     * Pending touch position; pendingTouchDrag is true while a finger is down or dragging and
     * false after a release.
     */
    protected static int pendingTouchX;
    protected static int pendingTouchY;
    protected static boolean pendingTouchDrag;
    private static int extraTicks = 0;
    private static int extraFrames = 0;

    /**
     * Transitions the game to a new state and initializes state-specific parameters and screens.
     */
    public static void setState(int newState) {
        // prevState lets entry actions depend on the state being left, as states 4 and 7 do.
        int prevState = state;
        // Mapped keys are cleared so that an action from the old state cannot fire in the new one.
        keysDown = 0x0;
        state = newState;
        switch (newState) {
            case 0:
                // Starting at -2 with duration 16, update frees resources at timer 0, runs steps 0
                // to 15 and switches at 18, twenty updates after this call.
                stateTimer = -2;
                stateParam = 2;
                stateDuration = 16;
                nextState = 1;
                return;

            case 2:
                // logoStage -1 makes the first update load logo0 at once, without waiting for a
                // timeout.
                logoStage = -1;
                logoImage = null;
                Game.setScreen(9, 9);
                return;

            case 3:
                Sprite.rotation = 0;
                Game.reset();
                stateTimer = -2;
                stateParam = 1;
                stateDuration = 16;
                nextState = 4;
                soundManager.releaseCurrent();
                return;

            case 4:
                if (logoImage != null) {
                    logoImage = null;
                }
                Game.transitionIndex = -1;
                if (prevState != 8) {
                    AiDriver.setSideMode(0);
                }
                Game.resetScreen();
                // Screen assets are loaded only once; state 6 sets assetsLoaded.
                if (!Game.assetsLoaded) {
                    Game.loadScreen();
                    return;
                }
                return;

            case 5:
                Sprite.rotation = Controls.controlMode;
                Game.reset();
                stateTimer = -2;
                stateParam = 3;
                stateFlag = 0;
                stateDuration = 16;
                // After loading, the game goes to the interrupted-match screen (7) when save data
                // exists, and otherwise straight into play (6).
                if (Game.hasSaveData) {
                    nextState = 7;
                } else {
                    nextState = 6;
                }
                showingPopup = false;
                loadingDone = false;
                soundManager.releaseCurrent();
                return;

            case 6:
                Game.assetsLoaded = true;
                return;

            case 7:
                // Coming from gameplay, any timing meter still playing is reset and the return
                // screen is cleared, to be set again below.
                if (prevState == 6) {
                    Game.targetScreen = -0x1;
                    for (int i = 0; i < 2; i++) {
                        if (AiDriver.controllers[i].timingMeter.isPlaying()) {
                            AiDriver.controllers[i].timingMeter.reset();
                        }
                    }
                }
                // In modes 2 and 3 the choice depends only on the mode and the replay index. Mode
                // 3 goes to screen 3. In mode 2, a replay index of -1 shows the results and sets
                // exitRequested; otherwise screen 11 is shown.
                if (AiDriver.gameMode == 3 || AiDriver.gameMode == 2) {
                    if (AiDriver.gameMode == 3) {
                        Game.goTo(3);
                        return;
                    }
                    if (Game.replayIndex == -0x1) {
                        exitRequested = true;
                        Game.showResults();
                        return;
                    }
                    if (AiDriver.gameMode == 2) {
                        Game.goTo(11);
                        return;
                    }
                    if (Game.menuCount == 0x0) {
                        Game.goTo(3);
                        return;
                    } else {
                        Game.goTo(10);
                        return;
                    }
                } else {
                    // Here the screen depends on the AI state and the menu count. Modes 3 and 5,
                    // and mode 1 in match phase 2, take the simpler branch further down.
                    if (AiDriver.gameMode != 3 && AiDriver.gameMode != 5 && !(AiDriver.gameMode == 1 && Game.matchPhase == 2)) {
                        // In sub-mode 4 the game always shows screen 2. When leaving screen 2
                        // itself, the return target becomes 27 (0x1b) instead of the current
                        // screen.
                        if (Game.subMode == 0x4) {
                            if (prevState == 6) {
                                if (Game.currentScreen == 0x2) {
                                    Game.targetScreen = 0x1b;
                                } else {
                                    Game.targetScreen = Game.currentScreen;
                                }
                            }
                            Game.goTo(0x2);
                            return;
                        }
                        if (prevState == 6) {
                            Game.targetScreen = Game.currentScreen;
                        }
                        if (AiDriver.currentState == 0x4 || AiDriver.currentState == 0xf) {
                            Game.goTo(3);
                            return;
                        } else if (AiDriver.updateSpeedMode() || (AiDriver.isBonusMode() && AiDriver.level == 0x4)) {
                            Game.goTo(0x2);
                            return;
                        } else if (Pitch.markedUnit != null) {
                            if (Game.menuCount == 0x0) {
                                Game.goTo(3);
                                return;
                            } else {
                                Game.goTo(10);
                                return;
                            }
                        } else if (AiDriver.currentState == 0x1 && AiDriver.angleSteps[AiDriver.level] + AiDriver.cursorIndex == 0x0) {
                            Game.goTo(3);
                        } else if (AiDriver.currentState != 0x3 && AiDriver.currentState != 0x5 && AiDriver.currentState != 0x6 && AiDriver.currentState != 0xa && AiDriver.currentState != 0xb && AiDriver.currentState != 0xe && AiDriver.currentState != 0x11 && Game.menuCount != 0x0) {
                            Game.goTo(0x1);
                            return;
                        } else {
                            Game.goTo(0x2);
                        }
                    } else {
                        if (prevState == 6) {
                            Game.targetScreen = Game.currentScreen;
                        }
                        // Mode 5 shows screen 3 unless hard mode is on; in hard mode no screen is
                        // chosen.
                        if (AiDriver.gameMode == 5) {
                            if (!AiDriver.isHardMode) {
                                Game.goTo(3);
                                return;
                            }
                            return;
                        }
                        if (Game.menuCount == 0x0) {
                            Game.goTo(3);
                            return;
                        } else {
                            Game.goTo(10);
                            return;
                        }
                    }
                }
                return;

            case 8:
                // The menu needs menuScreen to exist already; loadMoreGames creates it.
                Game.setScreen(9, 9);
                BitmapFont.loadTextGroup(5);
                menuScreen.openMenu("mnu");
                return;

            case 10:
                Game.targetScreen = 27;
                Game.goTo(18);
                return;

            case 11:
                // Exit modes 1, 2 and 3 all end on screen 15, and mode 2 sets screen 20 first. Any
                // other mode leaves the screen as it is.
                switch (Game.exitMode) {
                    case 2:
                        Game.setScreen(20, 9);
                    case 1:
                        Game.setScreen(15, 9);
                        break;
                    case 3:
                        break;
                    default:
                        return;
                }
                Game.setScreen(15, 9);
                return;

            default:
                return;
        }
    }

    public final void update(long time) {
        ticksLeft--;

        // During text entry, TextEntry rewrites the held keys. Its result, without 0x1000, becomes
        // this tick's presses.
        if (TextEntry.isActive()) {
            keysCurrent = TextEntry.handleKey(keysCurrent);
            if ((keysCurrent & 0x1000) != 0) {
                keysCurrent &= ~0x1000;
            }
            keysPressed = keysCurrent;
        }

        // Outside gameplay only fresh presses are mapped, so a held key acts once.
        if (state != 6) {
            keysDown = mapKeys(keysPressed);
        } else {
            // Ticks spent in AI state 13 are counted.
            if (AiDriver.currentState == 13) {
                specialModeTicks++;
                specialModeFrames++;
            }

            // Screens 25, 17 and 24 (0x19, 0x11, 0x18) take fresh presses only, as the menus do.
            if (Game.currentScreen != 0x19 && Game.currentScreen != 0x11 && Game.currentScreen != 0x18) {
                // & binds tighter than |, so this is keysCurrent | (keysPressed & keysReleased): keys
                // still down plus keys both pressed and released within the tick.
                keysDown = mapKeys(keysCurrent | keysPressed & keysReleased);
                // Except in AI states 7, 16, 19 and 13, the mapped bits 0x40 and 0x20 are removed
                // during play.
                if (state == 6 && (AiDriver.currentState != 0x7 && AiDriver.currentState != 0x10 && AiDriver.currentState != 0x13 && AiDriver.currentState != 0xd)) {
                    if ((keysDown & 0x40) != 0) {
                        keysDown &= ~0x40;
                    }
                    if ((keysDown & 0x20) != 0) {
                        keysDown &= ~0x20;
                    }
                }

                // While a quick restart is armed, key 0x10 is swallowed for the first three ticks, so
                // a held key cannot trigger it at once.
                if (AiDriver.quickRestartArmed && AiDriver.countdown < 0x3) {
                    if ((keysDown & 0x10) != 0) {
                        keysDown &= ~0x10;
                        keysCurrent &= ~0x10;
                        keysCurrent &= ~0x1000;
                    }
                    AiDriver.countdown++;
                }
            } else {
                keysDown = mapKeys(keysPressed);
            }
        }

        // Raw presses and releases are cleared after mapping, so each press is seen in one tick
        // only.
        keysPressed = 0x0;
        keysReleased = 0x0;
        switch (state) {
            case 0:
            case 3:
            case 5:
                stateTimer++;
                stateFlag = 0;
                // Timer 0 is the first step of a timed state; the previous screen's resources are
                // freed before any loading step runs.
                if (stateTimer == 0) {
                    switch (state) {
                        case 0:
                        case 3:
                        case 5:
                            menuScreen = null;
                            Game.release();
                            Controls.release();
                            AiDriver.releaseCaches();
                            break;
                        default:
                    }
                    // If the release calls set stateFlag, the timer goes back to -1 so this
                    // release step runs again on the next tick.
                    if (stateFlag != 0) {
                        stateTimer = -0x1;
                    }
                }
                // The state finishes two idle ticks after its last step. With duration 16, steps 0
                // to 15 run, 16 and 17 idle, and the switch happens at 18.
                if (isStateFinished()) {
                    nextScreen = -0x1;
                    Game.exitScreen();
                    setState(nextState);
                } else if (stateTimer >= 0x0 && stateTimer < stateDuration) {
                    switch (state) {
                        case 0:
                        case 3:
                            Game.runStep(stateParam, stateTimer, nextScreen);
                            break;
                        case 5:
                            // The 16 loading steps of state 5 are split into three parts. Steps 0
                            // to 5 go to Game.runStep, and step 5 also opens popup screen 12 or 13
                            // according to the control mode. Steps 6 to 12 run Controls.stepSetup
                            // 0 to 6, and steps 13 to 15 run AiDriver.enterState 0 to 2.
                            if (stateTimer < 0x6) {
                                Game.runStep(stateParam, stateTimer, nextScreen);
                                if (stateTimer == 0x5) {
                                    if (Controls.controlMode == 0) {
                                        Game.goTo(0xc);
                                    } else {
                                        Game.goTo(0xd);
                                    }
                                    showingPopup = true;
                                }
                            } else if (stateTimer < 0xd) {
                                Controls.stepSetup(stateTimer - 0x6);
                            } else if (stateTimer < 0x10) {
                                AiDriver.enterState(stateTimer - 0xd);
                            }
                            // Yields after each loading step to let other threads run.
                            Thread.yield();
                            break;
                        default:
                    }
                }
                if (stateFlag != 0) {
                    if (stateTimer > 0x0) {
                        stateTimer = -0x1;
                    }
                }
                break;

            case 7:
            case 10:
                // States 7 and 10 set popupState and then fall through to the common input
                // handling of states 1 and 4.
                Game.popupState = 0x1;
            case 1:
            case 4:
                // One second after resume, state 4 puts AiDriver back into side mode 0.
                if (state == 4 && ticksLeft == 0x0) {
                    AiDriver.setSideMode(0x0);
                }
                Game.handleInput(keysDown);
                clearKeys();
                break;

            case 2:
                int logoStateOutput = -1;
                // Each logo stays for 3000 ms (0xbb8). Stages 0 to 2 load "/logo0.png" to
                // "/logo2.png", and stage 3 ends the sequence by entering state 3.
                int logoElapsedTime = (int) Clock.now() - logoTimestamp;
                if (logoStage < 0) {
                    Game.release();
                }
                if (logoElapsedTime > 0xbb8 || logoStage < 0) {
                    logoStage++;
                    if (logoStage != 0x3) {
                        logoImage = null;
                    }

                    if (logoStage >= 0x3) {
                        logoStateOutput = 3;
                    } else {
                        logoImage = ResourceLoader.loadImageByName(new StringBuffer().append("/logo").append(logoStage).append(".png").toString());
                    }
                    logoTimestamp = (int) Clock.now();
                }
                if (logoStateOutput >= 0) {
                    setState(3);
                }
                break;

            case 6:
                Game.handleInput(keysDown);
                // A pause request on either side means a pause or interrupt, and the game goes to state
                // 7. Dodging is handled once and then cleared on both sides.
                if (AiDriver.controllers[0].pauseRequested || AiDriver.controllers[1].pauseRequested) {
                    setState(7);
                } else if (AiDriver.controllers[0].dodging || AiDriver.controllers[1].dodging) {
                    if (Pitch.getHumanFlag(AiDriver.activeSide) == 0x2) {
                        setState(10);
                    }
                    AiDriver.controllers[0].dodging = false;
                    AiDriver.controllers[1].dodging = false;
                } else {
                    // With no pause or dodge pending, one normal tick runs: game logic, then
                    // controls, then players.
                    AiDriver.tickGame();
                    Controls.updateInput();
                    AiDriver.refreshPlayers();
                }
                break;

            case 8:
                if (ticksLeft == 0x0) {
                    System.out.println("bdfubgusfhusfh");
                    AiDriver.setSideMode(0x0);
                }
                if (menuScreen.isActive()) {
                    menuScreen.update();
                } else {
                    // When the menu closes, the game loads text group 2 and returns to the
                    // front-end on screen 1.
                    BitmapFont.loadTextGroup(2);
                    setState(4);
                    Game.goTo(1);
                }
                break;

            case 11:
                Game.updateScreen();
                break;

            default:
                break;
        }
        // Frames counted within the current one-second window.
        if (fpsTracking) {
            // fpsCounter counts frames in the current one-second window and starts again from zero
            // when the window ends.
            long now = System.currentTimeMillis();
            if (now - fpsWindowStart >= 1000L) {
                fpsCounter = 0;
                fpsWindowStart = System.currentTimeMillis();
            }
            fpsCounter++;
        }
    }

    public static void loadMoreGames() {
        // Builds the 240 by 400 menu used by state 8 from Game's items and the "/moregames"
        // resource; it must run before setState(8).
        menuScreen = new MenuScreen(240, 400);
        menuScreen.setItems(Game.getMenuItems());
        menuScreen.loadData(ResourceStream.loadResource("/moregames", null, 0));
    }

    /**
     * Stops all sound channels and marks an active match as interrupted.
     */
    public final void pause() {
        soundManager.releaseCurrent();
        Controls.suspend();

        soundManager.releaseCurrent();
        // The three cached sounds are dropped and marked unloaded; resume selects them again
        // through preloadSounds.
        for (int i = 0; i < 3; i++) {
            soundManager.removeCached(i);
            soundLoaded[i] = false;
        }

        Game.targetScreen = -0x1;
        // A match in a normal play state is marked interrupted through pauseRequested, which sends
        // update to state 7 on resume. The AI states listed here are exempt.
        if (state == 6 && AiDriver.currentState != 0x7 && AiDriver.currentState != 0x10 && AiDriver.currentState != 0x13 && AiDriver.currentState != 0xd) {
            if (AiDriver.gameMode != 5 || !AiDriver.isHardMode) {
                if (Game.subMode != 0x4) {
                    // Clears settings[1] before the match is flagged as interrupted.
                    Game.settings[1] = 0x0;
                    AiDriver.controllers[1].pauseRequested = true;
                    AiDriver.controllers[0].pauseRequested = true;
                }
                // The screen to return to is recorded; in sub-mode 4 on screen 2 it is 27 instead.
                if (Game.subMode == 0x4 && Game.currentScreen == 0x2) {
                    Game.targetScreen = 0x1b;
                } else {
                    Game.targetScreen = Game.currentScreen;
                }
            }
        }
    }

    /**
     * Unpauses the application and restores necessary states.
     */
    public final void resume() {
        // Keys are cleared so that input made during the pause is dropped. ticksLeft starts the
        // one-second countdown used by states 4 and 8.
        Game.popupState = 0x3;
        clearKeys();
        keysReleased = 0x0;
        ticksLeft = ticksPerSecond;
        preloadSounds();
        Controls.dragStartedA = false;
        Controls.dragStartedB = false;
        if (state == 6) {
            AiDriver.isSoundOn = true;
        }
    }

    public final void shutdown() {
        Game.release();
        Controls.release();
        AiDriver.releaseCaches();
    }

    /**
     * Asks the Session to select each of the three sound slots in turn.
     */
    private static void preloadSounds() {
        for (int i = 0; i < 3; i++) {
            soundManager.selectIndex(i);
        }
    }

    /**
     * Returns whether the current timed state has run past its duration.
     */
    public static boolean isStateFinished() {
        if (stateTimer >= stateDuration + 2) {
            return true;
        }
        return false;
    }

    /**
     * Handles touch screen interactions and stores interaction location.
     */
    public final void onPointerPressed(int x, int y, long time) {
        // During gameplay a press only records the position; a release that comes before a frame
        // has seen the press is kept in pendingRelease.
        if (state == 6) {
            pendingTouchDrag = true;
            pendingTouchX = x;
            pendingTouchY = y;
            pressSeen = false;
            return;
        }
        // Outside gameplay a press goes straight to the game's touch handling.
        Game.handleTouch(x, y);
        if (state == 8) {
            menuScreen.pointerPressed(x, y);
            // The menu takes the whole tap: its release must not reach the front-end it closes into.
            ignoreNextRelease = true;
            // The left corner box, x 1 to 42 and y 386 to 396, stops the current sound.
            if (x >= 1 && x <= 42 && y >= 386 && y <= 396) {
                soundManager.releaseCurrent();
            } else if (x >= 200 && x <= 236 && y >= 386 && y <= 396) {
                // Tapping the right corner acts like pressing key 0x40 and plays sound 0.
                keyPressed(64, 100L);
                System.out.println("sound is enabled");
                soundManager.switchIndex(0);
            }
        }
        // The pending touch is recorded in every state except gameplay, which returned above.
        pendingTouchDrag = true;
        pendingTouchX = x;
        pendingTouchY = y;
    }

    /**
     * Handles pointer release events, processing touch input-based controls.
     */
    public final void onPointerReleased(int x, int y, long time) {
        if (ignoreNextRelease) {
            ignoreNextRelease = false;
            return;
        }
        // pressSeen tells whether a frame has used the press yet. If not, the release is kept
        // apart in pendingRelease, so the press position is not overwritten before it is read.
        if (state == 6) {
            if (pressSeen) {
                pendingTouchDrag = false;
                pendingTouchX = x;
                pendingTouchY = y;
            } else {
                pendingRelease = true;
                pendingReleaseX = x;
                pendingReleaseY = y;
            }
        } else {
            pendingTouchDrag = false;
            pendingTouchX = x;
            pendingTouchY = y;
            // The drag state in Controls is reset on each release outside gameplay.
            Controls.dragStartedA = false;
            Controls.dragStartedB = false;
            Game.handleTouch(x, y);
        }
    }

    /**
     * Handles touch screen drag events whilst temporarily storing the position of dragged location.
     */
    public final void onPointerDragged(int x, int y, long time) {
        pendingTouchDrag = true;
        pendingTouchX = x;
        pendingTouchY = y;
        Game.handleTouch(x, y);
    }
    /**
     * Set by a menu tap so that the matching release is swallowed once.
     */
    public static boolean ignoreNextRelease = false;
    public static MenuScreen menuScreen;

    /**
     * Maps raw key bits to action bits. Two raw bits feed each direction: for example 0x1 and
     * 0x200 both give 0x4, and 0x4 and 0x800 both give 0x1. In gameplay the bits 0x100, 0x400,
     * 0x4000 and 0x10000 give diagonals, so raw 0x100 yields 0x5, the same as pressing raw 0x1 and
     * 0x4 together.
     */
    private static int mapKeys(int bit) {
        int mout = 0x0;
        if ((bit & 0x1) != 0x0) {
            mout = 0x4;
        }
        if ((bit & 0x2) != 0x0) {
            mout |= 0x8;
        }
        if ((bit & 0x4) != 0x0) {
            mout |= 0x1;
        }
        if ((bit & 0x8) != 0x0) {
            mout |= 0x2;
        }
        if ((bit & 0x10) != 0x0) {
            mout |= 0x10;
        }
        if ((bit & 0x20) != 0x0) {
            mout |= 0x40;
        }
        if ((bit & 0x40) != 0x0) {
            mout |= 0x20;
        }
        if ((bit & 0x80) != 0x0) {
            mout |= 0x80;
        }
        if ((bit & 0x20000) != 0x0) {
            mout |= 0x100;
        }
        if ((bit & 0x200) != 0x0) {
            mout |= 0x4;
        }
        if ((bit & 0x8000) != 0x0) {
            mout |= 0x8;
        }
        if ((bit & 0x800) != 0x0) {
            mout |= 0x1;
        }
        if ((bit & 0x2000) != 0x0) {
            mout |= 0x2;
        }
        if ((bit & 0x1000) != 0x0) {
            mout |= 0x10;
        }
        if ((bit & 0x80000) != 0x0) {
            mout |= 0x200;
        }
        if ((bit & 0x00800000) != 0) {
            mout |= 0x400;
        }
        if (state == 6) {
            if ((bit & 0x100) != 0x0) {
                mout |= 0x5;
            }
            if ((bit & 0x400) != 0x0) {
                mout |= 0x6;
            }
            if ((bit & 0x4000) != 0x0) {
                mout |= 0x9;
            }
            if ((bit & 0x10000) != 0x0) {
                mout |= 0xa;
            }
        }
        return mout;
    }

    /**
     * Clears all accumulated key states across multiple input maps.
     */
    public static void clearKeys() {
        // keysPressed and keysReleased are left as they are; callers clear those separately.
        keysDown = (keysCurrent = 0x0);
    }

    public static void playSound(int idx, int pri) {
        // This only plays when the sound was found by file name in loadSoundData. Bit 0x2 of pri
        // lets it cut into a playing sound (mode 1 waits for it) and bit 0x8 sets the loop count.
        if (soundManager.isEnabled() && soundLoaded[idx]) {
            if ((pri & 0x2) == 0x2) {
                soundManager.setMode(-0x1);
            } else {
                soundManager.setMode(0x1);
            }
            if ((pri & 0x8) == 0x8) {
                // Loop count 1 when bit 0x8 of pri is set, and 0 otherwise.
                soundManager.setLoopCount(0x1);
            } else {
                soundManager.setLoopCount(0x0);
            }
            soundManager.switchIndex(idx);
        }
    }

    public static void stopSounds() {
        soundManager.releaseCurrent();
    }

    public static void setSoundEnabled(boolean enabled) {
        soundManager.setEnabled(enabled);
    }

    public static boolean isSoundEnabled() {
        return soundManager.isEnabled();
    }

    public static boolean isSoundLoaded(int idx) {
        return soundLoaded[idx];
    }

    public static void setSoundReady(boolean bit) {
        soundReady = bit;
    }

    public static void vibrate(int duration) {
        // Vibration runs only while the game's vibration setting is on.
        if (Game.vibration) {
            soundManager.vibrate(duration);
        }
    }

    public static Clock platform;
    /**
     * The current state number; only setState changes it.
     */
    public static int state;
    public static int keysPressed;
    public static int keysReleased;
    /**
     * keysCurrent holds the raw bits of keys still held, while keysDown holds the mapped action
     * bits for the current tick.
     */
    public static int keysCurrent,
            keysDown;
    private static int specialModeTicks = 0,
            specialModeFrames = 0;
    private static volatile int syncCounter = 0;
    public static boolean exitRequested = false;
    /**
     * One flag per sound slot. Only loadSoundData sets a flag, when the sound was found by file
     * name; pause clears them all.
     */
    private static boolean[] soundLoaded;
    private static boolean fpsTracking;
    private static boolean soundReady;
    /**
     * Starts true, so a release before any gameplay press is handled at once.
     */
    public static boolean pressSeen = true;
    public static boolean pendingRelease = false;
    public static int pendingReleaseX,
            pendingReleaseY;
    public static Image2 logoImage;
    private static int logoTimestamp;
    /**
     * Runs from -1 to 3 during the logo sequence.
     */
    private static int logoStage;
    private static int fpsCounter;
    private static long fpsWindowStart;

    static {
        String[] alternateExtensions = { ".qcp", ".mid" };
        // Three sound slots, matching the loops in pause and preloadSounds.
        soundLoaded = new boolean[3];
        fpsTracking = true;
    }
}
