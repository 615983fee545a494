/*
 * Turns touch input into per-frame control bits for the player's controlled unit. Each updateFrame
 * reads the pending touch from GameEngine and picks a hintState from the match state in AiDriver.
 * It then projects the controlled unit and all 11 team units to screen space. On the first frame
 * of a touch, the button under the finger picks a mode, and each later held frame turns that mode
 * and the finger's position into flag bits or held-button state. On the frame the touch ends,
 * soft-key areas can inject key bits. The static getters let other code read hintState, mode and
 * modeResult between frames.
 */
package unnamed;

public final class Stats extends PlayerController
{
    /**
     * Counts frames since handleTouchFlags last ran. Once it passes 10, dragPower starts to decay.
     */
    static int ticksSinceDrag = 0;
    /**
     * Set when a drag starts inside the dead zone on its first frame. While set, handleTouchFlags
     * raises bit 128 instead of steering, until a fresh touch resets it.
     */
    private static boolean blocked;
    private static boolean wasPressed = false;

    /**
     * 0 means no active touch mode, and 1 to 9 are chosen on the press frame. modeFrames counts
     * frames since the last setMode.
     */
    public static int mode;
    /**
     * In most modes this is 1 while the finger is still on the button that started the mode and 0
     * once it slides off. In mode 6 it holds the direction bits.
     */
    public static int modeResult;
    public static int dragPower;
    private static int modeFrames;
    public static int hintState;
    public static int targetX;
    public static int targetY;
    /**
     * Screen x and y pairs for the current player's 11 units, with slot s at indices 2s and 2s+1.
     */
    public static int[] slotPositions = new int[22];
    public static int lastFlags;

    public Stats(int teamSide)
    {
        super(teamSide);
    }

    public final void updateFrame()
    {
        // After the first frame has been seen, a pending release ends the drag and replaces the
        // touch position with the release position.
        if (GameEngine.pressSeen && GameEngine.pendingRelease)
        {
            GameEngine.pendingTouchDrag = false;
            GameEngine.pendingTouchX = GameEngine.pendingReleaseX;
            GameEngine.pendingTouchY = GameEngine.pendingReleaseY;
            GameEngine.pendingRelease = false;
        }

        // Hardware key bits start the flags, and touch handling ORs its own bits on top.
        int flags = GameEngine.keysDown;
        int tx = GameEngine.pendingTouchX;
        int ty = GameEngine.pendingTouchY;
        boolean releasedThisFrame = !GameEngine.pendingTouchDrag && modeFrames > 0;

        // A touch is treated as fresh when it is down, pressSeen is still false and no frames have
        // counted, and a fresh touch clears blocked.
        if (GameEngine.pendingTouchDrag && !GameEngine.pressSeen && modeFrames == 0)
        {
            blocked = false;
        }

        // Counted before the press handling below. That handling zeroes it again, so it reads 0 on
        // the press frame and 1 on the next.
        modeFrames++;
        modeResult = 0;

        // dragPower decays by 22 per frame, but only after more than 10 frames without a
        // handleTouchFlags call, which resets ticksSinceDrag.
        if (dragPower > 0)
        {
            ticksSinceDrag++;
            if (ticksSinceDrag > 10)
            {
                dragPower -= 22;
            }
        }

        // Priority chain: a quick restart armed first, then one asked for, then state and phase, then whose turn it is.
        // The result drives the get*Hint methods and the mode chosen on a press.
        if (AiDriver.quickRestartArmed)
        {
            hintState = 7;
        }
        else if (AiDriver.quickRestartAsked)
        {
            if (AiDriver.currentState == 16 || AiDriver.currentState == 7)
            {
                hintState = 5;
            }
            else
            {
                hintState = 4;
            }
        }
        else if (AiDriver.currentState == 1 && (AiDriver.phase == 11 || AiDriver.phase == 1 || AiDriver.phase == 2 || AiDriver.phase == 3 || AiDriver.phase == 4))
        {
            hintState = 2;
        }
        else if (AiDriver.getCurrentPlayer() == AiDriver.activeSide)
        {
            if (AiDriver.currentState != 2)
            {
                // On this side's turn, outside state 2, the stored drag strength is discarded.
                dragPower = 0;

                if (controlledUnit == AiDriver.restartTaker)
                {
                    if ((AiDriver.currentState == 8 && (AiDriver.phase == 13 || AiDriver.phase == 14)) || (AiDriver.currentState == 9 && AiDriver.goalFlag == 0))
                    {
                        hintState = 3;
                    }
                    else if (AiDriver.currentState != 8)
                    {
                        hintState = 2;
                    }
                    else
                    {
                        hintState = 5;
                    }
                }
                else
                {
                    hintState = 0;
                }
            }
            else
            {
                hintState = 0;
            }
        }
        else if (AiDriver.currentState == 8 && AiDriver.phase == 13 && AiDriver.activeSide != AiDriver.getCurrentPlayer())
        {
            hintState = 3;
        }
        else
        {
            hintState = 1;
        }

        // These deltas use targetX/targetY from the previous frame, because the target is
        // recomputed only afterwards. A drag is therefore measured from where the controlled unit
        // was last drawn.
        int dx = tx - targetX;
        int dy = ty - targetY;

        if (canAct() && controlledUnit != null)
        {
            int[] xformed = null;
            // projectPoint leaves its result in Controls.screenPos. The origin is subtracted and
            // the point raised 12 pixels before transformPoint maps it. The controlled unit is
            // projected at height 0, while team slots use their own height.
            Controls.projectPoint(controlledUnit[0], controlledUnit[1], 0);
            targetX = Controls.screenPos[0] - Controls.originX;
            targetY = Controls.screenPos[1] - Controls.originY - 12;
            xformed = Sprite.transformPoint(targetX, targetY);
            targetX = xformed[0];
            targetY = xformed[1];
        }

        for (int slot = 0; slot < 11; slot++)
        {
            int[] world = Pitch.units[AiDriver.getCurrentPlayer()][slot];
            Controls.projectPoint(world[0], world[1], world[2]);
            int[] xformed = Sprite.transformPoint(Controls.screenPos[0] - Controls.originX, Controls.screenPos[1] - Controls.originY - 12);
            int sx = xformed[0];
            int sy = xformed[1];
            slotPositions[slot << 1] = sx;
            slotPositions[(slot << 1) + 1] = sy;
        }

        if (GameEngine.pendingTouchDrag)
        {
            // The mode is chosen only while it is 0. If button A matches neither hint, mode stays
            // 0 and the choice is retried on the next held frame.
            if (mode == 0)
            {
                modeFrames = 0;
                if (Controls.inButtonA(tx, ty))
                {
                    if (getSelectHint() == 3)
                    {
                        setMode(2);
                    }
                    else if (getAttackHint() == 5)
                    {
                        setMode(3);
                    }
                }
                else if (Controls.inButtonB(tx, ty))
                {
                    setMode(2);
                }
                else if (Controls.inButtonC(tx, ty))
                {
                    setMode(4);
                }
                else if (Controls.inButtonD(tx, ty))
                {
                    // Mode 5 also tells GameEngine to ignore the next release.
                    setMode(5);
                    GameEngine.ignoreNextRelease = true;
                }
                else if (Controls.inButtonE(tx, ty))
                {
                    setMode(7);
                }
                else if (Controls.inButtonF(tx, ty))
                {
                    setMode(8);
                }
                else if (Controls.inButtonG(tx, ty))
                {
                    setMode(9);
                }
                else if (hintState == 2 || hintState == 3)
                {
                    setMode(6);
                }
                else
                {
                    setMode(1);
                }
            }

            switch (mode)
            {
                case 1:
                {
                    // A strip that free dragging ignores, which depends on the layout: y above 347
                    // in layout 0, x below 53 in layout 1, x above 187 otherwise.
                    boolean zone = false;
                    if (Controls.controlMode == 0)
                    {
                        zone = GameEngine.pendingTouchY > 347;
                    }
                    else if (Controls.controlMode == 1)
                    {
                        zone = GameEngine.pendingTouchX < 53;
                    }
                    else
                    {
                        zone = GameEngine.pendingTouchX > 187;
                    }

                    if (!zone && AiDriver.currentState == 2)
                    {
                        if (canAct())
                        {
                            // Held frames after the first steer through handleTouchFlags. The
                            // first frame is a tap test against team units and two zone points.
                            if (modeFrames != 0)
                            {
                                flags = handleTouchFlags(dx, dy, flags);
                            }
                            else
                            {
                                // Nearest unit within a 40 pixel radius (1600 = 40 * 40)
                                int nearestSlot = -1;
                                int nearestDist = 160000;
                                int px = GameEngine.pendingTouchX;
                                int py = GameEngine.pendingTouchY;

                                for (int slot = 0; slot < 11; slot++)
                                {
                                    int poolX = slotPositions[slot << 1];
                                    int poolY = slotPositions[(slot << 1) + 1];
                                    int dist = MathUtil.squaredDistanceXY(px, py, poolX, poolY);
                                    if (dist < nearestDist && dist < 1600)
                                    {
                                        nearestDist = dist;
                                        nearestSlot = slot;
                                    }
                                }

                                px = GameEngine.pendingTouchX;
                                py = GameEngine.pendingTouchY;
                                int nearestButton = -1;
                                nearestDist = 160000;

                                // Only zone entries 1 and 2 are tested, with their coordinates
                                // mapped through transformPoint like the unit positions.
                                for (int btn = 0; btn < 4; btn++)
                                {
                                    if (btn == 1 || btn == 2)
                                    {
                                        int bx = Controls.zoneCoords[btn << 1];
                                        int by = Controls.zoneCoords[(btn << 1) + 1];
                                        int[] xform = Sprite.transformPoint(bx, by);
                                        int dist = MathUtil.squaredDistanceXY(px, py, xform[0], xform[1]);
                                        if (dist < nearestDist && dist < 1600)
                                        {
                                            nearestDist = dist;
                                            nearestButton = btn;
                                        }
                                    }
                                }

                                // A zone point within 40 pixels wins over any unit. Point 2
                                // applies transitions (8,2) then (8,3), and point 1 applies (8,0).
                                if (nearestButton != -1)
                                {
                                    if (nearestButton == 2)
                                    {
                                        applyTransition(8, 2);
                                        applyTransition(8, 3);
                                    }
                                    else if (nearestButton == 1)
                                    {
                                        applyTransition(8, 0);
                                        if (AiDriver.gameMode == 2 && Game.mode == 3)
                                        {
                                            Game.hintFlags[7] = true;
                                        }
                                    }
                                }
                                else if (nearestSlot == -1 || Pitch.units[AiDriver.getCurrentPlayer()][nearestSlot] == controlledUnit)
                                {
                                    flags = handleTouchFlags(dx, dy, flags);
                                }
                                else
                                {
                                    // Tapping another teammate makes it the controlled unit's
                                    // target and applies transition (8,0).
                                    Pitch.setTarget(controlledUnit, Pitch.units[AiDriver.getCurrentPlayer()][nearestSlot]);
                                    applyTransition(8, 0);
                                    if (AiDriver.gameMode == 2 && Game.mode == 3)
                                    {
                                        Game.hintFlags[7] = true;
                                    }
                                }
                            }
                        }
                        else if (AiDriver.activeSide != AiDriver.getCurrentPlayer())
                        {
                            flags |= 0x10;
                        }
                    }
                    break;
                }
                case 2:
                    // Modes 2, 3, 4, 5, 7, 8 and 9 follow one pattern: bits or held flags are set
                    // only while the finger stays on the button that started the mode, so sliding
                    // off cancels without changing mode.
                    if (Controls.inButtonA(tx, ty) || Controls.inButtonB(tx, ty))
                    {
                        flags |= 0x10;
                        modeResult = 1;
                    }
                    else
                    {
                        modeResult = 0;
                    }
                    break;
                case 3:
                    if (Controls.inButtonA(tx, ty))
                    {
                        modeResult = 1;
                        if (getAttackHint() == 6)
                        {
                            // With attack hint 6, bit 0x10 fires only after more than 3 held
                            // frames. Otherwise bit 0x80 is set, plus 0x10 in hintState 3.
                            if (modeFrames > 3)
                            {
                                flags |= 0x10;
                            }
                        }
                        else
                        {
                            flags |= 0x80;
                            if (hintState == 3)
                            {
                                flags |= 0x10;
                            }
                        }
                    }
                    else
                    {
                        modeResult = 0;
                    }
                    break;
                case 4:
                    if (Controls.inButtonC(tx, ty))
                    {
                        modeResult = 1;
                        // Button C gives bit 0x40 in hintState 4 and bit 0x20 otherwise.
                        if (hintState == 4)
                        {
                            flags |= 0x40;
                        }
                        else
                        {
                            flags |= 0x20;
                        }
                    }
                    else
                    {
                        modeResult = 0;
                    }
                    break;
                case 5:
                    if (Controls.inButtonD(tx, ty))
                    {
                        modeResult = 1;
                        flags |= 0x40;
                    }
                    else
                    {
                        modeResult = 0;
                    }
                    break;
                case 6:
                {
                    // Direction pad bits depend on the screen layout
                    modeResult = 0;
                    if (Controls.inDirUp(tx, ty))
                    {
                        // Each layout's table is the layout-0 table rotated. Example: up in layout
                        // 1 gives 2, which left gives in layout 0.
                        if (Controls.controlMode == 0)
                        {
                            modeResult = 4;
                        }
                        else if (Controls.controlMode == 1)
                        {
                            modeResult = 2;
                        }
                        else
                        {
                            modeResult = 1;
                        }
                    }
                    else if (Controls.inDirRight(tx, ty))
                    {
                        if (Controls.controlMode == 0)
                        {
                            modeResult = 8;
                        }
                        else if (Controls.controlMode == 1)
                        {
                            modeResult = 1;
                        }
                        else
                        {
                            modeResult = 2;
                        }
                    }
                    else if (Controls.inDirDown(tx, ty))
                    {
                        if (Controls.controlMode == 0)
                        {
                            modeResult = 1;
                        }
                        else if (Controls.controlMode == 1)
                        {
                            modeResult = 4;
                        }
                        else
                        {
                            modeResult = 8;
                        }
                    }
                    else if (Controls.inDirLeft(tx, ty))
                    {
                        if (Controls.controlMode == 0)
                        {
                            modeResult = 2;
                        }
                        else if (Controls.controlMode == 1)
                        {
                            modeResult = 8;
                        }
                        else
                        {
                            modeResult = 4;
                        }
                    }
                    // The chosen direction value (1, 2, 4 or 8, or 0 off the pad) goes straight
                    // into the low flag bits.
                    flags |= modeResult;
                    break;
                }
                case 7:
                    if (Controls.inButtonE(tx, ty))
                    {
                        modeResult = 1;
                        flags |= 0x10;
                    }
                    else
                    {
                        modeResult = 0;
                    }
                    break;
                case 8:
                    if (Controls.inButtonF(tx, ty))
                    {
                        modeResult = 1;
                        // leftHeld and rightHeld stay set after the finger lifts. Only the idle
                        // branch below clears them, in hintState 4 with the last touch position
                        // over F or G.
                        Controls.leftHeld = true;
                    }
                    else
                    {
                        modeResult = 0;
                    }
                    break;
                case 9:
                    if (Controls.inButtonG(tx, ty))
                    {
                        modeResult = 1;
                        Controls.rightHeld = true;
                    }
                    else
                    {
                        modeResult = 0;
                    }
                    break;
            }

            AiDriver.holdFlag = true;
        }
        else if (wasPressed != GameEngine.pendingTouchDrag)
        {
            if (AiDriver.currentState == 13 || AiDriver.currentState == 16 || AiDriver.currentState == 7)
            {
                // In states 13, 16 and 7, lifting over a soft-key area injects bit 32 or 64, the
                // values Clock.keyToMask gives codes -6 and -7, into both GameEngine masks. The
                // left one also clears holdFlag.
                if (Game.inSoftLeft(GameEngine.pendingTouchX, GameEngine.pendingTouchY))
                {
                    GameEngine.keysPressed |= 32;
                    GameEngine.keysCurrent |= 32;
                    AiDriver.holdFlag = false;
                }
                else if (Game.inSoftRight(GameEngine.pendingTouchX, GameEngine.pendingTouchY))
                {
                    GameEngine.keysPressed |= 64;
                    GameEngine.keysCurrent |= 64;
                }
            }
        }
        else
        {
            AiDriver.holdFlag = true;
            if (hintState == 1)
            {
                if (releasedThisFrame)
                {
                    applyTransition(8, 0);
                }
            }
            else if (hintState == 4)
            {
                if (Controls.inButtonF(tx, ty))
                {
                    Controls.leftHeld = false;
                }
                else if (Controls.inButtonG(tx, ty))
                {
                    Controls.rightHeld = false;
                }
            }
        }

        // Every frame without a touch resets the mode, so the next press picks a mode again with
        // modeFrames counting from 0.
        if (!GameEngine.pendingTouchDrag)
        {
            setMode(0);
        }

        // Weak drags are dropped. Example: 182 decaying by 22 goes to 160, 138, 116, 94, 72 and
        // 50, then 28 is cut to 0 here.
        if (dragPower < 47)
        {
            dragPower = 0;
        }

        // lastInputBits receives the previous frame's flags, because lastFlags is updated only on
        // the next line.
        super.setInputBits(flags);
        lastInputBits = lastFlags;
        lastFlags = flags;
        super.updateFrame();

        // Marks that at least one frame has run. The release copy at the top and the fresh-touch
        // check depend on this flag.
        if (!GameEngine.pressSeen)
        {
            GameEngine.pressSeen = true;
        }

        // Saved last so that the next frame can detect the moment the touch ends.
        wasPressed = GameEngine.pendingTouchDrag;
    }

    /**
     * Also zeroes modeFrames, so frame-count checks such as modeFrames > 3 start again for each
     * mode.
     */
    private static final void setMode(int v)
    {
        modeFrames = 0;
        mode = v;
    }

    /**
     * Returns -1 in state 1 during phases 8 and 9. Otherwise it returns 3 for hintState 7 or 2, 4
     * for hintState 1, and -1 for anything else. A press on button A with result 3 picks mode 2.
     */
    public static int getSelectHint()
    {
        if (AiDriver.currentState != 1 || (AiDriver.phase != 8 && AiDriver.phase != 9))
        {
            if (hintState == 7 || hintState == 2)
            {
                return 3;
            }
            if (hintState == 1)
            {
                return 4;
            }
        }
        return -1;
    }

    /**
     * Every getMode*Status method returns modeResult while its own mode is active, 2 while another
     * mode is active, and 0 when no mode is active.
     */
    public static int getModeTwoStatus()
    {
        if (mode == 2)
        {
            return modeResult;
        }
        return mode != 0 ? 2 : 0;
    }

    /**
     * Uses the same phase exclusion as getSelectHint: 5 for hintState 0 or 3, 6 for hintState 1,
     * and -1 otherwise.
     */
    public static int getAttackHint()
    {
        if (AiDriver.currentState != 1 || (AiDriver.phase != 8 && AiDriver.phase != 9))
        {
            if (hintState == 0 || hintState == 3)
            {
                return 5;
            }
            if (hintState == 1)
            {
                return 6;
            }
        }
        return -1;
    }

    public static int getModeThreeStatus()
    {
        if (mode == 3)
        {
            return modeResult;
        }
        return mode != 0 ? 2 : 0;
    }

    public static int getSkillHint()
    {
        if (AiDriver.gameMode == 5)
        {
            // Time left is getStatFive() * 1000 minus elapsedMs, clamped at 0. Example: 3 and 2850
            // leave 150 ms, under 200, so no hint is given.
            int left = MathUtil.max((AiDriver.getStatFive() * 1000) - AiDriver.elapsedMs, 0);
            if (left < 200)
            {
                return -1;
            }
        }

        // Hint 7 requires hintState 2 or 3 plus one of the listed state and phase pairs. Hint 8
        // depends only on state and phase.
        if (hintState == 2 || hintState == 3)
        {
            if ((AiDriver.currentState == 9 && (AiDriver.phase == 26 || AiDriver.phase == 27)) || (AiDriver.currentState == 6 && AiDriver.phase == 17))
            {
                return 7;
            }
        }

        if (AiDriver.currentState == 1 && (AiDriver.phase == 11 || AiDriver.phase == 1 || AiDriver.phase == 2))
        {
            return 8;
        }
        if ((AiDriver.currentState == 9 && AiDriver.phase == 28) || (AiDriver.currentState == 6 && AiDriver.phase == 18) || (AiDriver.currentState == 8 && AiDriver.phase == 14))
        {
            return 8;
        }

        return -1;
    }

    public static int getModeFourStatus()
    {
        if (mode == 4)
        {
            return modeResult;
        }
        return mode != 0 ? 2 : 0;
    }

    public static int getFallbackHint()
    {
        // Hint 9 is shown in every state except 13, 7 and 16.
        if (AiDriver.currentState == 13 || AiDriver.currentState == 7 || AiDriver.currentState == 16)
        {
            return -1;
        }
        return 9;
    }

    public static int getModeFiveStatus()
    {
        if (mode == 5)
        {
            return modeResult;
        }
        return mode != 0 ? 2 : 0;
    }

    public static int getHintOffsetZero()
    {
        // The three offset getters return 0, 1 or 2 only in hintState 4, and -1 in any other
        // state.
        return hintState == 4 ? 0 : -1;
    }

    public static int getModeSevenStatus()
    {
        if (mode == 7)
        {
            return modeResult;
        }
        // Without touch input, this status is always 1 unless mode 7 itself is active.
        if (!Controls.hasTouchInput)
        {
            return 1;
        }
        return mode != 0 ? 2 : 0;
    }

    public static int getHintOffsetOne()
    {
        return hintState == 4 ? 1 : -1;
    }

    public static int getModeEightStatus()
    {
        if (mode == 8)
        {
            return modeResult;
        }
        return mode != 0 ? 2 : 0;
    }

    public static int getHintOffsetTwo()
    {
        return hintState == 4 ? 2 : -1;
    }

    public static int getModeNineStatus()
    {
        if (mode == 9)
        {
            return modeResult;
        }
        return mode != 0 ? 2 : 0;
    }

    /**
     * True when no unit has the ball and it is still, or when a unit has it and the active side is the
     * current player.
     */
    public static boolean canAct()
    {
        if (!Pitch.isBallPossessed() && Pitch.getSpeed() == 0)
        {
            return true;
        }
        if (Pitch.isBallPossessed() && AiDriver.activeSide == AiDriver.getCurrentPlayer())
        {
            return true;
        }
        return false;
    }

    /**
     * Dead zone below 35 pixels: no movement and dragPower 0. From 35 to 69, dragPower is (dist *
     * 256) / 70: for example, 50 gives 12800 / 70 = 182. From 70 up, dragPower is 360 and bit 256
     * is set.
     */
    private int handleTouchFlags(int dx, int dy, int flags)
    {
        // Integer length of the drag vector, measured from the unit's previous screen position.
        int dist = MathUtil.sqrt((dx * dx) + (dy * dy));
        // Any call stops dragPower decay for another 10 frames.
        ticksSinceDrag = 0;

        if (dist < 35)
        {
            dy = 0;
            dx = 0;
            dragPower = 0;
            // A dead-zone touch on a mode's first frame sets blocked, which stays set until a
            // fresh touch clears it.
            if (modeFrames == 0)
            {
                blocked = true;
            }
        }
        else if (dist < 70)
        {
            dragPower = (dist << 8) / 70;
            // In game mode 2, a medium drag also sets hint flag 0.
            if (AiDriver.gameMode == 2)
            {
                Game.hintFlags[0] = true;
            }
        }
        else
        {
            dragPower = 360;
            flags |= 256;
        }

        // Rotate the drag vector to match the screen layout
        if (Controls.controlMode == 1 || Controls.controlMode == 2)
        {
            if (Controls.controlMode == 1)
            {
                // Example: a drag of (10, 0) becomes (0, -10) in layout 1 and (0, 10) in layout 2.
                int tmp = dx;
                dx = dy;
                dy = -tmp;
            }
            else
            {
                int tmp = dy;
                dy = dx;
                dx = -tmp;
            }
        }

        if (controlledUnit != null)
        {
            if (blocked)
            {
                // While blocked, the unit is not steered. Bit 128 is raised instead.
                flags |= 128;
            }
            else
            {
                int angle = MathUtil.atan2(dy, dx);
                // The steering angle comes from atan2 of the rotated vector. The second argument
                // is 0 for the first 3 frames of the mode and 2 after that.
                steerPlayer(angle, modeFrames < 3 ? 0 : 2);
            }
        }

        return flags;
    }
}
