package unnamed;

/**
 * The layer between the match and the screen. It sets up the match view while loading, projects
 * pitch coordinates to the screen with a camera that follows the play, draws the pitch, the units,
 * the ball and the HUD (score, clock, messages, on-screen buttons), hit-tests the touch buttons and
 * the direction pad, and holds the control layout.
 *
 * Drawing uses logical coordinates: 240 by 400 in layout 0, 400 by 240 in layouts 1 and 2, turned
 * to the device by Sprite's rotated helpers. The button strip is the bottom 53 logical pixels.
 */
public final class Controls
{
    /** Control layout and screen orientation: 0 portrait, 1 and 2 the two landscape turns. */
    public static int controlMode;

    /** Output of projectPoint, in pitch pixels; subtract originX/originY for the view. */
    public static int[] screenPos = new int[2];
    /** Camera: the pitch pixel shown at the top left of the view. */
    public static int originX;
    public static int originY;
    /** Size of the pitch view (the logical screen above the button strip). */
    public static int viewWidth;
    public static int viewHeight;
    /** Half the drawn size of a unit, for visibility tests. */
    public static int unitWidth;
    public static int unitHeight;
    /**
     * View positions (x,y pairs) of the four touch zones: 0 the ball, 1 the pass target of the
     * controlled unit, 2 the goal it attacks, 3 its own goal.
     */
    public static int[] zoneCoords = new int[8];

    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean holdLeft;
    public static boolean holdRight;
    public static boolean hasTouchInput;
    public static boolean dragStartedA;
    public static boolean dragStartedB;

    /** Five kit values per side, from the team records: [0] shirt colour, [1] shorts colour. */
    public static int[][] recordData = new int[2][5];

    /** Action keys held this tick, and soft key 1 (left) or 2 (right) pressed this tick. */
    public static int heldKeys;
    public static int softKey;
    /** The intro runs down by itself when set; otherwise only a soft key moves it on. */
    public static boolean autoAdvance = true;

    /** 1 faded out (black), 2 faded in or fading in, 3 fading out. */
    public static int fadeState = 2;
    private static int fadeLevel;

    /** Training command shown in the prompt, -1 for none. */
    public static int commandIndex = -1;
    private static int commandStyle;
    private static int commandTimer;

    /** Message panel: 0 none, 1 opening, 2 shown, 3 closing, 5 closed. */
    public static int dialogState = 5;
    /** 1 when the panel was confirmed, 2 when it was declined. */
    public static int dialogResult;
    public static boolean dialogDone;
    private static boolean dialogVisible;
    private static boolean dialogWait;
    private static int dialogTimer;
    private static int dialogText;
    private static int dialogText2;
    private static int dialogButtons;
    /** Panel styles passed to showMessage by the match. */
    public static int messageStyle;
    public static int resultsPanel;
    private static int dialogStyle;

    public static boolean menuVisible;
    /**
     * The two lists AiDriver's phase 5 shows by showList (text ids of their entries; answer n is entry n): when a
     * scenario's first round has run out the next round or quit, after its last round (and after a booking in a
     * match) Continue.
     */
    public static int[] menuA = {974, 12};
    public static int[] menuB = {14};
    private static int[] listItems;
    private static boolean listTouch;
    private static int menuKind;
    private static int menuIndex;

    public static boolean panelOpen;
    private static int matchupSide;
    private static int[] matchupA;
    private static int[] matchupB;

    /** The slot panel of a scenario: slotCount records of 4 ints, the pick per side, its page. */
    public static int slotCount;
    public static int[] slotData = new int[44];
    public static int[][] slotTable = new int[2][3];
    public static int phaseIndex;
    public static int selectedSlot;
    public static boolean ready;

    public static int replayCount;
    public static boolean speedMode;
    public static int pendingMode;
    public static boolean layoutDirty = true;

    /** Durations in ticks: a fade, a short notice, a tip or message. */
    public static int stepShort = 4;
    public static int stepMedium = 24;
    public static int stepLong = 72;
    /** Key repeat in the message panel: first repeat after repeatDelay ticks, then every repeatStep. */
    public static int repeatDelay = 20;
    public static int repeatStep = 3;
    private static int repeatTicks;

    private static int tipText = -1;
    private static int tipStyle;
    private static int tipTimer;
    private static int points;
    private static int pointsTimer;
    private static boolean resultVisible;
    private static int resultStyle;
    private static int signalId = -1;
    private static int blinkStep;
    private static int blinkFrame = 7;

    /** What the camera follows: 0 the ball, 1 a unit, 2 a fixed point, 3 nothing (it stays). */
    private static int cameraMode;
    private static int[] followed;
    private static int[] focusPoint = new int[3];
    private static int lastKeys;
    /** 0 when the last input was a key, 1 when it was a touch. */
    public static int lastInput;
    public static boolean navH;
    /** A standing message (text id) shown at the top of the view while messageVisible. */
    public static int messageId;
    public static boolean messageVisible;

    private static Sprite[] teamSprites;
    private static Sprite ballSprite;
    private static Sprite iconSprite;
    private static Sprite commandSprite;
    private static Sprite signalSprite;
    private static Sprite fontSprite;
    private static Object fontState;
    private static PackedString text = new PackedString(64, 1);
    private static PackedString textRef = new PackedString();
    private static int[] fadeRow;
    private static int[] drawOrder = new int[36];

    private static int screenWidth;
    private static int screenHeight;
    /** Button centres in the strip, A to G, as x values; all share the strip's centre line. */
    private static int[] buttonX = new int[7];
    private static int buttonY;

    /** Pitch units per screen pixel, as a shift. */
    private static final int SCALE = 4;
    private static final int PITCH_W = 24622;
    private static final int PITCH_L = 32015;
    private static final int STRIP = 53;
    private static final int BUTTON = 44;
    private static final int ICON = 40;
    private static final int[] KIT = {0xF0F0F0, 0xD02020};

    /**
     * Loading step n (0..6) of the match view, one per tick of the loading state.
     */
    public static void stepSetup(int step)
    {
        switch (step)
        {
            case 0:
                // Images are released first, so a second load does not keep the previous ones.
                // Layout comes before anything reads the screen sizes.
                release();
                layoutDirty = true;
                layout();
                hasTouchInput = GameEngine.platform.hasPointerEvents();
                break;
            case 1:
                teamSprites = new Sprite[2];
                teamSprites[0] = Sprite.load("/team0.png");
                break;
            case 2:
                teamSprites[1] = Sprite.load("/team1.png");
                // The half sizes come from frame 0 of side 0's image and serve both sides.
                unitWidth = teamSprites[0].getFrameWidth(0) >> 1;
                unitHeight = teamSprites[0].getFrameHeight(0) >> 1;
                break;
            case 3:
                ballSprite = Sprite.load("/ball.png");
                break;
            case 4:
                iconSprite = Sprite.load("/hudicons.png");
                commandSprite = Sprite.load("/commands.png");
                signalSprite = Sprite.load("/signals.png");
                break;
            case 5:
                fontSprite = Sprite.load("/hudfont.png");
                fontState = fontSprite.getFontState(0);
                break;
            case 6:
                clearMessages();
                fadeState = 2;
                fadeLevel = 0;
                dialogState = 5;
                dialogDone = false;
                menuVisible = false;
                panelOpen = false;
                leftHeld = rightHeld = holdLeft = holdRight = false;
                resetView();
                // The camera is put on the ball at once, so play does not open with the camera
                // gliding there.
                snapToTarget();
                break;
        }
    }

    /**
     * Frees the match view's images.
     */
    public static void release()
    {
        if (teamSprites != null)
        {
            for (int i = 0; i < 2; i++)
            {
                if (teamSprites[i] != null)
                {
                    teamSprites[i].release();
                }
            }
        }
        teamSprites = null;
        if (ballSprite != null)
        {
            ballSprite.release();
        }
        if (iconSprite != null)
        {
            iconSprite.release();
        }
        if (commandSprite != null)
        {
            commandSprite.release();
        }
        if (signalSprite != null)
        {
            signalSprite.release();
        }
        if (fontSprite != null)
        {
            fontSprite.release();
        }
        ballSprite = iconSprite = commandSprite = signalSprite = fontSprite = null;
        fontState = null;
        fadeRow = null;
    }

    /**
     * On pause: held touches and drags are let go.
     */
    public static void suspend()
    {
        leftHeld = rightHeld = false;
        holdLeft = holdRight = false;
        dragStartedA = dragStartedB = false;
        heldKeys = 0;
        // With lastKeys cleared, a key still held after the pause counts as newly pressed on the
        // first tick back.
        lastKeys = 0;
    }

    /**
     * Per-tick update during play: keys, camera, fade, panel, timers and the touch zones.
     */
    public static void updateInput()
    {
        int keys = GameEngine.keysDown;
        // Only keys that went down since the previous tick count as pressed.
        int pressed = keys & ~lastKeys;
        heldKeys = keys;
        // When both soft keys go down on the same tick, the left one (0x40) wins.
        softKey = (pressed & 0x40) != 0 ? 1 : (pressed & 0x20) != 0 ? 2 : 0;

        // The sizes may have changed with controlMode, and the zones below use them.
        if (layoutDirty)
        {
            layout();
        }

        if (GameEngine.pendingTouchDrag)
        {
            lastInput = 1;
        }
        else if (pressed != 0)
        {
            lastInput = 0;
        }

        // The camera moves before the zones below are projected, so zoneCoords match the origin
        // drawn this tick.
        updateCamera();

        if (fadeState == 3)
        {
            // With stepShort 4 the step is 64: 64, 128, 192, then 256 is held at 255, and the
            // screen is black after four ticks. stepShort must stay within 1..256: 0 divides by
            // zero, and above 256 the step is 0, so the fade never ends.
            fadeLevel += 256 / stepShort;
            if (fadeLevel >= 255)
            {
                fadeLevel = 255;
                fadeState = 1;
            }
        }
        else if (fadeState == 2 && fadeLevel > 0)
        {
            // Fading in with stepShort 4 goes 255, 191, 127, 63, then is held at 0.
            fadeLevel = MathUtil.max(fadeLevel - 256 / stepShort, 0);
        }

        updatePanel(keys, pressed);

        // A timer of 0 means nothing is pending and is not counted down. The tip hides on the tick
        // its timer reaches 0.
        if (tipTimer > 0 && --tipTimer == 0)
        {
            tipText = -1;
        }
        if (pointsTimer > 0)
        {
            pointsTimer--;
        }
        if (commandTimer > 0 && --commandTimer == 0)
        {
            commandIndex = -1;
        }
        // The celebration (AiDriver state 19) runs for stepLong ticks, then loops: from then on the
        // press it waits for (the left soft key, shown as Continue) leads on.
        if (AiDriver.currentState == 19 && phaseIndex > 0 && ++phaseIndex > stepLong)
        {
            // Back at 0, the count stops until phaseIndex is made positive again. Starting from 1,
            // it took stepLong (72) increments to get here.
            phaseIndex = 0;
            AiDriver.isLooping = true;
            setReady(true);
            Game.setScreen(613, 9);
        }

        int side = AiDriver.activeSide2;
        int[] unit = AiDriver.controllers[side].controlledUnit;
        setZone(0, Pitch.motionState);
        setZone(1, unit != null ? Pitch.getTarget(unit) : null);
        // A side attacking in direction 1 aims at the goal line at y 0, any other at y PITCH_L.
        // Its own goal lies at the other end.
        int goalY = Pitch.getAttackDirection(side) == 1 ? 0 : PITCH_L;
        // projectPoint writes the shared screenPos, so each result must be read before the next
        // call.
        projectPoint(PITCH_W >> 1, goalY, 0);
        zoneCoords[4] = screenPos[0] - originX;
        zoneCoords[5] = screenPos[1] - originY;
        projectPoint(PITCH_W >> 1, PITCH_L - goalY, 0);
        zoneCoords[6] = screenPos[0] - originX;
        zoneCoords[7] = screenPos[1] - originY;

        // lastKeys is stored last, after every use of pressed this tick.
        lastKeys = keys;
    }

    private static void setZone(int zone, int[] pos)
    {
        if (pos == null)
        {
            // Far off the screen, so no touch picks it.
            zoneCoords[zone << 1] = -1000;
            zoneCoords[(zone << 1) + 1] = -1000;
            return;
        }
        projectPoint(pos[0], pos[1], pos[2]);
        zoneCoords[zone << 1] = screenPos[0] - originX;
        // Zones sit 12 pixels above the projected ground point.
        zoneCoords[(zone << 1) + 1] = screenPos[1] - originY - 12;
    }

    /**
     * Leaves in screenPos the camera origin that centres what the camera follows in the view,
     * kept within the pitch and a margin around it.
     */
    private static void centreCamera()
    {
        // Modes 0 and 3 both centre on the ball here. updateCamera and refreshCamera honour mode
        // 3, but snapToTarget does not. Mode 1 needs followed to be set.
        int[] target = cameraMode == 1 ? followed : cameraMode == 2 ? focusPoint : Pitch.motionState;
        // Height is passed as 0, so a ball in the air does not lift the camera.
        projectPoint(target[0], target[1], 0);
        int x = screenPos[0] - (viewWidth >> 1);
        int y = screenPos[1] - (viewHeight >> 1);
        // The view shows at most 48 pixels beyond the goal lines and 32 beyond the touchlines.
        // PITCH_L >> 4 is 2000, so with viewWidth 400 x stays in -48..1648. PITCH_W >> 4 is 1538,
        // so with viewHeight 187 y stays in -32..1383. The max is taken first, so if the view were
        // larger than pitch plus margins, the upper bound would decide.
        x = MathUtil.min(MathUtil.max(x, -48), (PITCH_L >> SCALE) + 48 - viewWidth);
        y = MathUtil.min(MathUtil.max(y, -32), (PITCH_W >> SCALE) + 32 - viewHeight);
        screenPos[0] = x;
        screenPos[1] = y;
    }

    /**
     * One camera step: a quarter of the way to what it follows. A stopped camera stays.
     */
    public static void updateCamera()
    {
        if (cameraMode == 3)
        {
            return;
        }
        centreCamera();
        // The shift rounds toward minus infinity. A gap of 1 to 3 pixels toward larger values
        // gives 0 and is never closed, while a gap of -1 to -3 still moves one pixel. So the
        // camera can rest up to 3 pixels short of a target at larger coordinates.
        originX += (screenPos[0] - originX) >> 2;
        originY += (screenPos[1] - originY) >> 2;
    }

    /** The camera jumps to what it follows. */
    public static void snapToTarget()
    {
        centreCamera();
        originX = screenPos[0];
        originY = screenPos[1];
    }

    /** After units were moved: the camera is put straight on what it follows. */
    public static void refreshCamera()
    {
        if (cameraMode != 3)
        {
            snapToTarget();
        }
    }

    /** The camera follows the ball again. */
    public static void resetView()
    {
        cameraMode = 0;
        followed = null;
    }

    public static void focusBall()
    {
        cameraMode = 0;
    }

    /** The camera looks at the pitch point x,y; range is how far round it the view must reach. */
    public static void focusOn(int x, int y, int range)
    {
        cameraMode = 2;
        focusPoint[0] = x;
        focusPoint[1] = y;
    }

    /** The camera stays where it is until it is given something to follow. */
    public static void stopTracking()
    {
        cameraMode = 3;
    }

    /** The camera follows unit (of side). */
    public static void follow(int side, int[] unit)
    {
        followUnit(unit);
    }

    public static void followUnit(int[] unit)
    {
        cameraMode = 1;
        followed = unit;
    }

    /**
     * Projects a pitch point (x across, y along, z height) to pitch pixels in screenPos. The
     * pitch lies along the view's x axis, as the key masks (PlayerController.setKeyLayout) and the
     * drag turn (Stats) read it: y runs to the right, x down, the height up.
     */
    public static void projectPoint(int x, int y, int z)
    {
        // There are 16 pitch units to a pixel: the point (12311, 16007, 0) lands at pitch pixel
        // (1000, 769). Height is taken from x, so a raised point is drawn about z / 16 pixels
        // higher up the view. Negative values round down.
        screenPos[0] = y >> SCALE;
        screenPos[1] = (x - z) >> SCALE;
    }

    /**
     * Screen size and button positions for the current layout.
     */
    private static void layout()
    {
        screenWidth = controlMode == 0 ? 240 : 400;
        screenHeight = controlMode == 0 ? 400 : 240;
        viewWidth = screenWidth;
        viewHeight = screenHeight - STRIP;
        // The buttons' centre line is STRIP >> 1 = 26 above the bottom: y 374 in portrait, 214 in
        // landscape. viewHeight is 347 or 187.
        buttonY = screenHeight - (STRIP >> 1);
        int step = BUTTON + 10;
        // A, B, C from the right edge; D at the left edge; E, F, G share the places of A, D+1, B.
        buttonX[0] = screenWidth - 27;
        // step is 54, a 44-pixel button plus 10 between. Portrait gives A 213, B 159, C 105, D 27,
        // F 81; landscape gives A 373, B 319, C 265. A centre 27 from an edge leaves 5 pixels of
        // margin.
        buttonX[1] = buttonX[0] - step;
        buttonX[2] = buttonX[1] - step;
        buttonX[3] = 27;
        buttonX[4] = buttonX[0];
        buttonX[5] = buttonX[3] + step;
        buttonX[6] = buttonX[1];
        layoutDirty = false;
    }

    /** Icon shown on button n (A..G), -1 when the button is hidden. */
    private static int buttonIcon(int n)
    {
        switch (n)
        {
            case 0:
                return Stats.getAttackHint();
            case 1:
                return Stats.getSelectHint();
            case 2:
                return Stats.getSkillHint();
            case 3:
                return Stats.getFallbackHint();
            case 4:
                return Stats.getHintOffsetZero();
            case 5:
                return Stats.getHintOffsetOne();
            default:
                return Stats.getHintOffsetTwo();
        }
    }

    /** 0 up, 1 pressed, 2 held by another button. */
    private static int buttonStatus(int n)
    {
        switch (n)
        {
            case 0:
                return Stats.getModeThreeStatus();
            case 1:
                return Stats.getModeTwoStatus();
            case 2:
                return Stats.getModeFourStatus();
            case 3:
                return Stats.getModeFiveStatus();
            case 4:
                return Stats.getModeSevenStatus();
            case 5:
                return Stats.getModeEightStatus();
            default:
                return Stats.getModeNineStatus();
        }
    }

    /** Device point to logical point, the inverse of Sprite.transformPoint. */
    private static int logicalX(int x, int y)
    {
        // Modes 1 and 2 turn the 240 by 400 device a quarter each way. The device point (200, 100)
        // is logical (100, 40) in mode 1 and (300, 200) in mode 2.
        return controlMode == 0 ? x : controlMode == 1 ? y : 400 - y;
    }

    private static int logicalY(int x, int y)
    {
        return controlMode == 0 ? y : controlMode == 1 ? 240 - x : x;
    }

    private static boolean inButton(int n, int x, int y)
    {
        if (buttonIcon(n) < 0)
        {
            return false;
        }
        int lx = logicalX(x, y) - buttonX[n];
        int ly = logicalY(x, y) - buttonY;
        // The hit square is half-open: with BUTTON 44, x runs from centre - 22 to centre + 21. A
        // hidden button (icon -1) is never hit, which matters because E and G share their squares
        // with A and B.
        return lx >= -(BUTTON >> 1) && lx < (BUTTON >> 1) && ly >= -(BUTTON >> 1) && ly < (BUTTON >> 1);
    }

    public static boolean inButtonA(int x, int y)
    {
        return inButton(0, x, y);
    }

    public static boolean inButtonB(int x, int y)
    {
        return inButton(1, x, y);
    }

    public static boolean inButtonC(int x, int y)
    {
        return inButton(2, x, y);
    }

    public static boolean inButtonD(int x, int y)
    {
        return inButton(3, x, y);
    }

    public static boolean inButtonE(int x, int y)
    {
        return inButton(4, x, y);
    }

    public static boolean inButtonF(int x, int y)
    {
        return inButton(5, x, y);
    }

    public static boolean inButtonG(int x, int y)
    {
        return inButton(6, x, y);
    }

    /**
     * Direction pad: the view is split into four wedges around its centre, with a dead centre
     * 16 pixels across. dir 0 up, 1 right, 2 down, 3 left.
     */
    private static boolean inDir(int dir, int x, int y)
    {
        int dx = logicalX(x, y) - (viewWidth >> 1);
        int dy = logicalY(x, y) - (viewHeight >> 1);
        // Points in the button strip never count, and neither do points within 8 pixels of the
        // centre (dx * dx + dy * dy < 64). On an exact diagonal, up and down win, since they test
        // >= where left and right test >.
        if (logicalY(x, y) >= viewHeight || dx * dx + dy * dy < 64)
        {
            return false;
        }
        switch (dir)
        {
            case 0:
                return dy < 0 && -dy >= MathUtil.abs(dx);
            case 1:
                return dx > 0 && dx > MathUtil.abs(dy);
            case 2:
                return dy > 0 && dy >= MathUtil.abs(dx);
            default:
                return dx < 0 && -dx > MathUtil.abs(dy);
        }
    }

    public static boolean inDirUp(int x, int y)
    {
        return inDir(0, x, y);
    }

    public static boolean inDirRight(int x, int y)
    {
        return inDir(1, x, y);
    }

    public static boolean inDirDown(int x, int y)
    {
        return inDir(2, x, y);
    }

    public static boolean inDirLeft(int x, int y)
    {
        return inDir(3, x, y);
    }

    /**
     * Starts a fade to black (in false) or back to the picture (in true). A fade already going
     * the same way is left to run.
     */
    public static void startFade(boolean in)
    {
        if (in)
        {
            // Fading back starts from the current level, so a fade out cut short is undone from
            // where it stood.
            fadeState = 2;
        }
        else if (fadeState == 2)
        {
            fadeState = 3;
        }
    }

    public static boolean isFadeDone()
    {
        // A fade to black counts as done only in state 1; state 3 never counts.
        return fadeState == 2 ? fadeLevel == 0 : fadeState == 1;
    }

    /**
     * The in-match menu: shown or hidden, its kind and its selected entry.
     */
    public static void configure(boolean visible, int kind, int index)
    {
        menuVisible = visible;
        menuKind = kind;
        menuIndex = index;
    }

    /**
     * Shows a list in the message panel, its entries one a row with entry index selected. A list of more than one
     * entry waits for the player's answer (up/down and fire, or a tap on an entry); one of one entry closes by itself
     * as a message does. The answer is the entry's number in dialogResult, with dialogDone.
     */
    public static void showList(int index, int unused, int[] items)
    {
        // items must hold at least one entry. Its length doubles as the button count, so up and
        // down move the choice only when there are two or more entries.
        showMessage(0, dialogStyle, items.length, items[0], items.length > 1 ? items[1] : 0, 0, 0, items.length > 1);
        listItems = items;
        listTouch = false;
        // showMessage clears listItems and sets dialogResult to 0, so both must be set after that
        // call. The selected entry is kept one-based: entry 0 is a result of 1.
        dialogResult = index + 1;
    }

    public static void clearSlots()
    {
        slotCount = 0;
    }

    public static void setReady(boolean isReady)
    {
        ready = isReady;
    }

    /**
     * Message panel. mode 5 closes it; any other mode opens it with text textId (and text2 below
     * it when not 0). With wait it stays until the player answers; otherwise it closes by itself
     * after stepLong ticks.
     */
    public static void showMessage(int mode, int style, int buttons, int textId, int text2, int arg1, int arg2, boolean wait)
    {
        if (mode == 5)
        {
            dialogState = 5;
            // Closed at once, with no closing ticks and without raising dialogDone.
            dialogVisible = false;
            return;
        }
        dialogStyle = style;
        listItems = null;
        dialogButtons = buttons;
        dialogText = textId;
        dialogText2 = text2;
        dialogWait = wait;
        dialogResult = 0;
        dialogDone = false;
        dialogVisible = true;
        dialogState = 1;
        // The panel opens over stepShort ticks. It then stays in state 2, for stepLong ticks
        // unless it waits.
        dialogTimer = stepShort;
        repeatTicks = 0;
    }

    /**
     * Hides the panel, or lets it show again: either way its answer is consumed, and only the next message or list
     * opens it (no panel waits over a scenario's next round).
     */
    public static void setDialogVisible(boolean visible)
    {
        dialogVisible = visible;
        dialogDone = false;
    }

    private static void updatePanel(int keys, int pressed)
    {
        if (dialogState == 1 && --dialogTimer <= 0)
        {
            dialogState = 2;
            dialogTimer = stepLong;
        }
        else if (dialogState == 2)
        {
            // With two buttons (or list entries), up and down move the choice, repeating while held.
            if (dialogButtons > 1 && (keys & 0xC) != 0)
            {
                repeatTicks++;
                // The first press moves the choice at once. Held on, it moves again once
                // repeatTicks passes repeatDelay, then every repeatStep ticks: with 20 and 3, at
                // ticks 23, 26, 29 and so on. Each move swaps between 1 and 2.
                if ((pressed & 0xC) != 0 || repeatTicks > repeatDelay && (repeatTicks - repeatDelay) % repeatStep == 0)
                {
                    dialogResult = dialogResult == 1 ? 2 : 1;
                }
            }
            else
            {
                repeatTicks = 0;
            }
            int answer = 0;
            if ((pressed & 0x10) != 0)
            {
                // Fire answers 2 when choice 2 is marked and 1 otherwise, so a result still at 0
                // answers 1. A soft key answers with its own number, 1 for left or 2 for right.
                answer = dialogResult == 2 ? 2 : 1;
            }
            else if (softKey != 0)
            {
                answer = softKey;
            }
            if (listItems != null)
            {
                // a list's entry: pressed, it is chosen; let go, it is the answer
                int x = logicalX(GameEngine.pendingTouchX, GameEngine.pendingTouchY);
                // Rows are 24 pixels tall, starting 4 below the panel's top, and the panel is
                // centred in the view. In portrait viewHeight is 347, so the top is 133 and a
                // touch at logical y 170 is row 33, entry 2. Touches within 12 pixels of the sides
                // are left out.
                int row = logicalY(GameEngine.pendingTouchX, GameEngine.pendingTouchY) - ((viewHeight - 80) >> 1) - 4;
                // The row >= 0 test is needed because division rounds toward zero: rows -1 to -23
                // would otherwise count as entry 1.
                if (GameEngine.pendingTouchDrag && x >= 12 && x < screenWidth - 12 && row >= 0 && row / 24 < listItems.length)
                {
                    dialogResult = row / 24 + 1;
                    listTouch = true;
                }
                else if (!GameEngine.pendingTouchDrag && listTouch)
                {
                    listTouch = false;
                    answer = dialogResult;
                }
            }
            // A waiting panel closes only on an answer, and its timer is not counted down. Any
            // other panel closes when stepLong ticks have run, or earlier on an answer.
            if (dialogWait ? answer != 0 : --dialogTimer <= 0 || answer != 0)
            {
                // a panel that closes by itself is a message: a key closes it early with the answer it times out with
                dialogResult = dialogWait && answer != 0 ? answer : 1;
                dialogState = 3;
                dialogTimer = stepShort;
            }
        }
        else if (dialogState == 3 && --dialogTimer <= 0)
        {
            dialogState = 5;
            // dialogDone is raised only here, after the closing ticks. A panel shut by showMessage
            // mode 5 never raises it.
            dialogDone = true;
            dialogVisible = false;
        }
    }

    /** A tip (text id) for stepLong ticks; style 0 at the top of the view, 1 in the middle. */
    public static void showTip(int textId, int style)
    {
        tipText = textId;
        tipStyle = style;
        tipTimer = stepLong;
    }

    /** Shows the training prompt for commandIndex: style 8 for keys, 9 for touch. */
    public static void showCommand(int style)
    {
        commandStyle = style;
        commandTimer = stepLong;
    }

    /** Shows a points change for stepMedium ticks. */
    public static void showPoints(int pts)
    {
        points = pts;
        pointsTimer = stepMedium;
    }

    /** Shows or hides the score panel in the middle of the view (the final result). */
    public static void showResult(boolean visible, int style)
    {
        resultVisible = visible;
        resultStyle = style;
    }

    /** The names panel of a one-on-one: the unit of side against the opponent's unit. */
    public static void showMatchup(int side, int[] unit, int[] opponent)
    {
        matchupSide = side;
        matchupA = unit;
        matchupB = opponent;
    }

    public static void setPanelOpen(boolean open)
    {
        panelOpen = open;
    }

    public static void clearMessages()
    {
        tipText = -1;
        tipTimer = 0;
        pointsTimer = 0;
        commandIndex = -1;
        commandTimer = 0;
        resultVisible = false;
        signalId = -1;
        blinkFrame = 7;
        panelOpen = false;
        messageVisible = false;
    }

    /** Shows indicator id, or hides it (with id -1 any indicator). */
    public static void signal(boolean on, int id)
    {
        if (on)
        {
            signalId = id;
        }
        else if (id == -1 || id == signalId)
        {
            signalId = -1;
        }
    }

    /** Frame 0..3 of step 0 or 1 of the blinking indicator; 7 is the idle frame. */
    public static void showBlinkStep(int step, int frame)
    {
        blinkStep = step;
        blinkFrame = frame;
    }

    /**
     * Moves the panel on: an open message is closed, and with reopen a new answer is awaited.
     */
    public static void advance(boolean reopen)
    {
        if (dialogState == 1 || dialogState == 2)
        {
            // Only an opening or shown panel starts closing; one already closing keeps its timer.
            dialogState = 3;
            dialogTimer = stepShort;
        }
        if (reopen)
        {
            setDialogVisible(true);
        }
    }

    public static void setSpeedMode(boolean on)
    {
        speedMode = on;
        pendingMode = 0;
    }

    // ----------------------------------------------------------------------------------------
    // Drawing

    public static void draw(Painter g)
    {
        // Layout runs before anything is drawn, since every size and button place below comes from
        // it.
        if (layoutDirty)
        {
            layout();
        }
        Sprite.setClipRotated(g, 0, 0, screenWidth, screenHeight);
        // Order matters: ground, units, the ball over them, the HUD, then the fade over all of it.
        // Game's overlay comes last, above the fade.
        drawPitch(g);
        drawUnits(g);
        drawBall(g);
        drawHud(g);
        drawFade(g);
        // AiDriver's in-match menus (states 7, 13 and 16), its kick-off message (screens 21
        // and 22) and the celebration once it is ready: Game's panel and the soft keys they wait for
        if (GameEngine.state == 6 && (AiDriver.currentState == 7 || AiDriver.currentState == 13 || AiDriver.currentState == 16 || Game.currentScreen == 21 || Game.currentScreen == 22 || AiDriver.currentState == 19 && ready))
        {
            Game.drawOverlay(g);
        }
    }

    /** A rectangle in pitch units, as a line 2 pixels wide. */
    private static void pitchRect(Painter g, int x0, int y0, int x1, int y1)
    {
        projectPoint(x0, y0, 0);
        int ax = screenPos[0] - originX;
        int ay = screenPos[1] - originY;
        projectPoint(x1, y1, 0);
        int bx = screenPos[0] - originX;
        int by = screenPos[1] - originY;
        Sprite.fillRectRotated(g, ax, ay, bx - ax, 2);
        // All four lines lie inside the rectangle; the far ones start 2 pixels in from the second
        // corner.
        Sprite.fillRectRotated(g, ax, by - 2, bx - ax, 2);
        Sprite.fillRectRotated(g, ax, ay, 2, by - ay);
        Sprite.fillRectRotated(g, bx - 2, ay, 2, by - ay);
    }

    private static void drawPitch(Painter g)
    {
        g.setColor(0x2E8B2E);
        Sprite.fillRectRotated(g, 0, 0, viewWidth, viewHeight);
        // Mowing stripes, 8 along the pitch.
        g.setColor(0x349A34);
        for (int i = 0; i < 8; i += 2)
        {
            // Stripes fall on eighths 0, 2, 4 and 6, each (32015 >> 3) >> 4 = 250 pixels wide,
            // starting at pixels 0, 500, 1000 and 1500.
            projectPoint(0, PITCH_L * i >> 3, 0);
            int x = screenPos[0] - originX;
            Sprite.fillRectRotated(g, x, 0, (PITCH_L >> 3) >> SCALE, viewHeight);
        }
        g.setColor(0xFFFFFF);
        pitchRect(g, 0, 0, PITCH_W, PITCH_L);
        pitchRect(g, 0, 0, PITCH_W, PITCH_L >> 1);
        int cx = PITCH_W >> 1;
        for (int end = 0; end < 2; end++)
        {
            int sign = end == 0 ? 1 : -1;
            int line = end == 0 ? 0 : PITCH_L;
            // penalty area, goal area and the goal behind the line
            pitchRect(g, cx - 5670, MathUtil.min(line, line + sign * 4633), cx + 5670, MathUtil.max(line, line + sign * 4633));
            pitchRect(g, cx - 3097, MathUtil.min(line, line + sign * 1543), cx + 3097, MathUtil.max(line, line + sign * 1543));
            pitchRect(g, cx - 937, MathUtil.min(line, line - sign * 512), cx + 937, MathUtil.max(line, line - sign * 512));
        }
        projectPoint(cx - 2342, (PITCH_L >> 1) - 2342, 0);
        // The circle's box starts 2342 units before the centre on both axes, and its size is 4684
        // >> 4 = 292 pixels.
        int d = (2342 * 2) >> SCALE;
        Sprite.drawArcRotated(g, screenPos[0] - originX, screenPos[1] - originY, d, d, 0, 360);
    }

    private static void drawUnits(Painter g)
    {
        // Units on the pitch and the one walking on from the bench, drawn from the back (small y)
        // to the front; each entry is side << 5 | index.
        int count = 0;
        for (int side = 0; side < 2; side++)
        {
            for (int i = 0; i < 18; i++)
            {
                if (Pitch.units[side][i][52] == 2 && Pitch.units[side][i] != Pitch.incomingUnit)
                {
                    continue;
                }
                int y = Pitch.units[side][i][1];
                int k = count++;
                while (k > 0 && Pitch.units[drawOrder[k - 1] >> 5][drawOrder[k - 1] & 31][1] > y)
                {
                    drawOrder[k] = drawOrder[k - 1];
                    k--;
                }
                drawOrder[k] = side << 5 | i;
            }
        }
        for (int n = 0; n < count; n++)
        {
            int side = drawOrder[n] >> 5;
            int[] unit = Pitch.units[side][drawOrder[n] & 31];
            projectPoint(unit[0], unit[1], 0);
            int x = screenPos[0] - originX;
            int y = screenPos[1] - originY;
            // Culling allows the half width plus 8 pixels on either side, and the full height
            // (unitHeight << 1) above the ground point, since figures are drawn upwards from it.
            if (x + unitWidth + 8 < 0 || x - unitWidth - 8 > viewWidth || y + 8 < 0 || y - (unitHeight << 1) - 8 > viewHeight)
            {
                continue;
            }
            g.setColor(0x1A5A1A);
            Sprite.fillArcRotated(g, x - 7, y - 3, 14, 6, 0, 360);
            if (unit == AiDriver.controllers[0].controlledUnit || unit == AiDriver.controllers[1].controlledUnit)
            {
                g.setColor(0xFFFF00);
                Sprite.drawArcRotated(g, x - 9, y - 4, 18, 8, 0, 360);
            }
            // A kit colour of 0 counts as unset and falls back to KIT, so 0 itself is never drawn
            // as a shirt colour.
            g.setColor(recordData[side][0] != 0 ? recordData[side][0] : KIT[side]);
            Sprite.fillArcRotated(g, x - 4, y - 12, 8, 8, 0, 360);
            teamSprites[side].draw(g, x - unitWidth, y - (unitHeight << 1), 0, 0, 0, 0);
        }
    }

    /** Index of unit in side's list, or 0 when it is not there. */
    private static int unitIndex(int side, int[] unit)
    {
        for (int i = 0; i < Pitch.units[side].length; i++)
        {
            if (Pitch.units[side][i] == unit)
            {
                return i;
            }
        }
        return 0;
    }

    private static void drawBall(Painter g)
    {
        int[] ball = Pitch.motionState;
        // The shadow uses height 0 and the ball its real height, so the gap between them grows by
        // about one pixel per 16 units of height.
        projectPoint(ball[0], ball[1], 0);
        g.setColor(0x1A5A1A);
        Sprite.fillArcRotated(g, screenPos[0] - originX - 3, screenPos[1] - originY - 2, 6, 4, 0, 360);
        projectPoint(ball[0], ball[1], ball[2]);
        int w = ballSprite.getFrameWidth(0);
        int h = ballSprite.getFrameHeight(0);
        int x = screenPos[0] - originX;
        int y = screenPos[1] - originY;
        g.setColor(0xFFFFFF);
        Sprite.fillArcRotated(g, x - 3, y - 6, 6, 6, 0, 360);
        ballSprite.draw(g, x - (w >> 1), y - h, 0, 0, 0, 0);
    }

    /** Text at a logical point, in the HUD font; flags as BitmapFont.drawText. */
    private static void drawText(PackedString s, int x, int y, int flags)
    {
        BitmapFont.restoreState(fontState);
        int[] p = Sprite.transformPoint(x, y);
        BitmapFont.drawText(s, 0, s.length(), p[0], p[1], flags);
    }

    private static PackedString textOf(int id)
    {
        return BitmapFont.getText(id, textRef);
    }

    private static void drawHud(Painter g)
    {
        // Score and clock along the top.
        g.setColor(0x000000);
        Sprite.fillRectRotated(g, 4, 4, 72, 18);
        Sprite.fillRectRotated(g, screenWidth - 56, 4, 52, 18);
        text.setLength(0);
        text.appendInt(Pitch.sideSettings[0][6]).appendText(" - ").appendInt(Pitch.sideSettings[1][6]);
        drawText(text, 40, 7, BitmapFont.FLAG_HALF_X);
        text.setLength(0);
        // A value under 10 gets a leading 0, so 5 shows as :05.
        text.appendInt(AiDriver.cursorIndex).appendText(AiDriver.colCursor < 10 ? ":0" : ":").appendInt(AiDriver.colCursor);
        drawText(text, screenWidth - 30, 7, BitmapFont.FLAG_HALF_X);

        if (signalId >= 0 && (blinkFrame == 7 || (blinkFrame & 1) == 0))
        {
            // The indicator shows on even blink frames and on the idle frame 7, and hides on odd
            // ones. Each indicator is a 16-pixel row of the image, at signalId << 4.
            Sprite.drawRegionRotated(g, signalSprite.frames[0][0], (screenWidth - 48) >> 1, 26, 48, 16, 0, signalId << 4, 0);
        }
        if (AiDriver.currentState == 1 && AiDriver.phase == 2 && Game.meterMax > 0)
        {
            // under the kick-off hint, the meter of the time it has waited for a key
            g.setColor(0xFFFFFF);
            // The bar is 48 pixels when meterValue reaches meterMax; the meterMax > 0 test keeps
            // the division away from zero.
            Sprite.fillRectRotated(g, (screenWidth - 48) >> 1, 44, 48 * Game.meterValue / Game.meterMax, 2);
        }
        if (commandIndex >= 0 && commandTimer > 0)
        {
            int y = commandStyle == 9 ? viewHeight - ICON - 4 : 48;
            // Icons sit side by side in the image, ICON pixels each, so index n starts at n * 40.
            // Style 9 puts the icon at the bottom of the view, any other style at y 48.
            Sprite.drawRegionRotated(g, commandSprite.frames[0][0], (screenWidth - ICON) >> 1, y, ICON, ICON, commandIndex * ICON, 0, 0);
        }
        if (pointsTimer > 0)
        {
            text.setLength(0);
            text.appendText(points > 0 ? "+" : "").appendInt(points);
            // The number starts lower and rises as its timer runs out: with stepMedium 24 it moves
            // from y 42 up to 30.
            drawText(text, screenWidth >> 1, 30 + (pointsTimer >> 1), BitmapFont.FLAG_HALF_X);
        }
        if (tipText >= 0 || messageVisible)
        {
            // While both are set, the tip takes the place of the standing message.
            int y = tipText >= 0 && tipStyle != 0 ? viewHeight >> 1 : 48;
            g.setColor(0x000000);
            Sprite.fillRectRotated(g, 8, y - 4, screenWidth - 16, 24);
            drawText(textOf(tipText >= 0 ? tipText : messageId), screenWidth >> 1, y, BitmapFont.FLAG_HALF_X);
        }
        if (panelOpen && matchupA != null && matchupB != null)
        {
            g.setColor(0x000000);
            Sprite.fillRectRotated(g, 8, viewHeight - 28, screenWidth - 16, 22);
            // unitIndex gives 0 for a unit not in the list, and then the name of unit 0 is shown.
            drawText(Game.unitNames[matchupSide][unitIndex(matchupSide, matchupA)], 12, viewHeight - 24, 0);
            drawText(Game.unitNames[matchupSide ^ 1][unitIndex(matchupSide ^ 1, matchupB)], screenWidth - 12, viewHeight - 24, BitmapFont.FLAG_RIGHT);
        }
        if (resultVisible)
        {
            g.setColor(0x000000);
            Sprite.fillRectRotated(g, (screenWidth >> 1) - 60, (viewHeight >> 1) - 20, 120, 40);
            text.setLength(0);
            text.appendInt(Pitch.sideSettings[0][6]).appendText(" - ").appendInt(Pitch.sideSettings[1][6]);
            drawText(text, screenWidth >> 1, (viewHeight >> 1) - 8, BitmapFont.FLAG_HALF_X);
        }
        if (dialogVisible && dialogState != 5 && dialogState != 0)
        {
            // The panel grows while opening and shrinks while closing.
            int h = 80;
            if (dialogState != 2)
            {
                // While opening or closing, the height follows the timer. With stepShort 4, a
                // timer of 3 gives 80 * 2 / 5 = 32 pixels opening and 80 - 32 = 48 closing.
                // updatePanel moves on to state 2 or 5 before a timer of 0 is drawn.
                h = h * (stepShort - dialogTimer + 1) / (stepShort + 1);
                if (dialogState == 3)
                {
                    h = 80 - h;
                }
            }
            int y = (viewHeight - h) >> 1;
            g.setColor(0x000000);
            Sprite.fillRectRotated(g, 12, y, screenWidth - 24, h);
            g.setColor(0xFFFFFF);
            Sprite.drawRectRotated(g, 12, y, screenWidth - 25, h - 1);
            if (dialogState == 2)
            {
                drawText(textOf(dialogText), screenWidth >> 1, y + 12, BitmapFont.FLAG_HALF_X);
                if (dialogText2 != 0)
                {
                    drawText(textOf(dialogText2), screenWidth >> 1, y + 36, BitmapFont.FLAG_HALF_X);
                }
                if (listItems != null)
                {
                    // Marks the list's entry the up/down keys or a tap have moved to.
                    Sprite.drawRectRotated(g, 20, y + 8 + (dialogResult - 1) * 24, screenWidth - 40, 20);
                }
                else if (dialogButtons > 1)
                {
                    // Marks the choice the up/down keys have moved to.
                    Sprite.drawRectRotated(g, dialogResult == 2 ? screenWidth - 80 : 24, y + h - 22, 56, 16);
                }
            }
        }

        // The touch buttons of the layout, in the strip under the view.
        g.setColor(0x000000);
        Sprite.fillRectRotated(g, 0, viewHeight, screenWidth, STRIP);
        for (int n = 0; n < 7; n++)
        {
            int icon = buttonIcon(n);
            if (icon < 0)
            {
                continue;
            }
            int status = buttonStatus(n);
            int x = buttonX[n] - (BUTTON >> 1);
            int y = buttonY - (BUTTON >> 1);
            g.setColor(status == 1 ? 0xFFFF00 : status == 2 ? 0x606060 : 0xFFFFFF);
            Sprite.drawRectRotated(g, x, y, BUTTON - 1, BUTTON - 1);
            Sprite.drawRegionRotated(g, iconSprite.frames[0][0], x + 2, y + 2, ICON, ICON, icon * ICON, 0, 0);
        }
        // The direction pad of the set pieces: four arrows round the middle of the view.
        if (Stats.hintState == 2 || Stats.hintState == 3)
        {
            int cx = viewWidth >> 1;
            int cy = viewHeight >> 1;
            g.setColor(0xFFFFFF);
            Sprite.fillRectRotated(g, cx - 3, cy - 40, 6, 24);
            Sprite.fillRectRotated(g, cx - 3, cy + 16, 6, 24);
            Sprite.fillRectRotated(g, cx - 40, cy - 3, 24, 6);
            Sprite.fillRectRotated(g, cx + 16, cy - 3, 24, 6);
        }
    }

    private static void drawFade(Painter g)
    {
        if (fadeLevel <= 0)
        {
            return;
        }
        g.setColor(0x000000);
        if (fadeLevel >= 255)
        {
            Sprite.fillRectRotated(g, 0, 0, screenWidth, screenHeight);
            return;
        }
        if (fadeRow == null)
        {
            // Made once and kept until release clears it.
            fadeRow = new int[screenWidth * 8];
        }
        // Black with fadeLevel as alpha is drawn in bands 8 rows tall, so one buffer of
        // screenWidth * 8 covers the screen: 50 bands in portrait, 30 in landscape. Levels 0 and
        // 255 take the shorter paths above.
        int argb = fadeLevel << 24;
        for (int i = 0; i < fadeRow.length; i++)
        {
            fadeRow[i] = argb;
        }
        for (int y = 0; y < screenHeight; y += 8)
        {
            Sprite.drawRgbRotated(g, fadeRow, 0, y, screenWidth, 8, true);
        }
    }
}
