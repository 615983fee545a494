/*
 * Turns one side's per-frame input bitmask into slot events and applies them to match, menu and
 * pause state. setKeyLayout fills slotMasks for an orientation and allocates pressHistory, so it
 * must run before updateFrame, and setInputBits supplies each frame's bits. updateFrame first
 * handles the special bits 0x10, 0x20, 0x40 and 0x200. It then uses isSlotActive and pressHistory
 * to turn the edges of each of the 11 slots into events 0 (single press timed out), 1 (double
 * tap), 2 (hold) and 3 (release or end), each handed to applyTransition. applyTransition steers
 * through steerPlayer for slots 0-7, reselects through pickUnit, issues commands and drives
 * timingMeter, reading and writing the static state of AiDriver, Pitch, Game and Controls along
 * with inherited fields such as controlledUnit and the request flags; isDone is a separate query
 * over that same state.
 */
package unnamed;

public class PlayerController
    extends Actor
{
	/**
	 * Number of ticks that applyTransition reloads steerTimer with; it stays 0 until some
	 * controller runs setKeyLayout.
	 */
	private static int steerDelay = 0;

    /**
     * Bit mask per slot, indexed by slot number. Slots 0-7 are directions 32 byte-angle units
     * apart, because applyTransition steers with slot << 5 (slot 3 gives 96), and slots 8-10 are
     * single button bits. Every entry is 0 until setKeyLayout runs, and a zero mask makes
     * isSlotActive report the slot active for any bits.
     */
    private int[] slotMasks = new int[11];

    /**
     * Per slot: [0] and [1] hold the ticks of the last two presses, with 0 meaning none, [2]
     * counts consecutive held frames, and [3] is the index, 0 or 1, that the next press tick is
     * written to.
     */
    private int[][] pressHistory;

    /**
     * Loads the 11 input masks for the given orientation. Slots 0-7 are rotated per case and slots
     * 8-10 stay 16, 128 and 256. Values other than 0, 1 or 2 keep the previous masks but still
     * reset the history. This must run before updateFrame, because pressHistory stays null until
     * then.
     */
    public final void setKeyLayout(int orientation)
    {
        // Slots 1, 3, 5 and 7 hold two-bit masks made from their neighbours, for example 10 = 8 |
        // 2 and 9 = 8 | 1. isSlotActive depends on this pairing.
        switch (orientation)
        {
        case 0: // '\0'
            slotMasks[0] = 2;
            slotMasks[1] = 10;
            slotMasks[2] = 8;
            slotMasks[3] = 9;
            slotMasks[4] = 1;
            slotMasks[5] = 5;
            slotMasks[6] = 4;
            slotMasks[7] = 6;
            slotMasks[8] = 16;
            slotMasks[9] = 128;
            slotMasks[10] = 256;
            break;

        // Same masks as case 0 moved by two slots: each slot k here takes the value slot k + 2 had
        // in case 0, so slot 0 becomes 8 and slot 1 becomes 9.
        case 1: // '\001'
            slotMasks[0] = 8;
            slotMasks[1] = 9;
            slotMasks[2] = 1;
            slotMasks[3] = 5;
            slotMasks[4] = 4;
            slotMasks[5] = 6;
            slotMasks[6] = 2;
            slotMasks[7] = 10;
            slotMasks[8] = 16;
            slotMasks[9] = 128;
            slotMasks[10] = 256;
            break;

        // Same masks as case 0 moved the other way: each slot k takes the value slot k - 2 (mod 8)
        // had in case 0, so slot 0 becomes 4 and slot 1 becomes 6.
        case 2: // '\002'
            slotMasks[0] = 4;
            slotMasks[1] = 6;
            slotMasks[2] = 2;
            slotMasks[3] = 10;
            slotMasks[4] = 8;
            slotMasks[5] = 9;
            slotMasks[6] = 1;
            slotMasks[7] = 5;
            slotMasks[8] = 16;
            slotMasks[9] = 128;
            slotMasks[10] = 256;
            break;
        }
        // A fresh array discards any press ticks and hold counts left from the previous layout.
        pressHistory = new int[11][4];
        for(int k = 0; k < 11; k++)
            clearPresses(k);
        // steerDelay is static, so every controller shares it and the last call wins. At 30 ticks
        // per second it becomes 10.
        steerDelay = GameEngine.ticksPerSecond / 3;
        // Ends any pressing mode begun by a slot 8 hold, so the new layout starts outside it.
        pressing = false;
    }

    /**
     * Only hands the side to Actor; slotMasks stay zero and pressHistory null until setKeyLayout
     * is called.
     */
    public PlayerController(int teamSide)
    {
        super(teamSide);
    }

	/**
	 * Stores this frame's raw bits for updateFrame, which may clear them again when it consumes a
	 * 0x20, 0x40 or 0x200 press.
	 */
	public final void setInputBits(int state)
    {
		inputBits = state;
	}

    /**
     * Runs once per frame. It compares inputBits (this frame's bits) with lastInputBits (last frame's
     * bits) to find presses, holds and releases, then updates lastInputBits.
     */
    public void updateFrame()
    {
        // Tick stamp written into pressHistory and compared with the stored press ticks for double
        // taps and timeouts.
        int now = AiDriver.tickCount;
        // selected lasts only while bit 0x10 stays held.
        if(selected && (inputBits & 0x10) == 0)
            selected = false;
        if(AiDriver.gameMode == 5 && timingMeter.isPlaying())
        {
            // Milliseconds left of a limit of getStatFive() seconds, floored at 0. For example, 90
            // seconds with 89950 ms elapsed leaves 50, which is under 100 and stops the meter.
            int timeLeft = MathUtil.max(AiDriver.getStatFive() * 1000 - AiDriver.elapsedMs, 0);
            if(timeLeft < 100)
                timingMeter.stop();
        }
        // Everything below is skipped on a frame where 0x10 is newly pressed while the match state
        // is 13, 7 or 16 or the screen is 25, 7, 9 or 8. lastInputBits is not updated on such a
        // frame, so the skip repeats on each later frame while 0x10 stays held in those states.
        if(AiDriver.currentState != 13 && AiDriver.currentState != 7 && AiDriver.currentState != 16 && Game.currentScreen != 25 && Game.currentScreen != 7 && Game.currentScreen != 9 && Game.currentScreen != 8 || (inputBits & 0x10) == 0 || (lastInputBits & 0x10) != 0)
        {
            // The else chain below runs only on a fresh press, meaning 0x40 or 0x200 is set now
            // and neither was set last frame. A press of either one also keeps the other from
            // triggering until both bits have left lastInputBits.
            if((inputBits & 0x40) == 0 && (inputBits & 0x200) == 0 || (lastInputBits & 0x40) != 0 || (lastInputBits & 0x200) != 0)
            {
                // A rising edge on 0x20 is consumed once. Bit 0x20 is latched in lastInputBits so it
                // cannot fire again until it is released, and this frame's other input is
                // discarded.
                if((inputBits & 0x20) != 0 && (lastInputBits & 0x20) == 0)
                {
                    inputBits = 0;
                    lastInputBits |= 0x20;
                    // In state 1, phases 11, 2 and 1, the 0x20 press sets rooted for this
                    // controller whichever side is active.
                    if(AiDriver.currentState == 1 && (AiDriver.phase == 11 || AiDriver.phase == 2 || AiDriver.phase == 1))
                        rooted = true;
                    // The remaining 0x20 handling applies only to the active side in states 9, 6
                    // and 8; every other case falls through to the return at the end of this
                    // branch.
                    if((AiDriver.currentState == 9 || AiDriver.currentState == 6 || AiDriver.currentState == 8) && AiDriver.activeSide == teamSide)
                    {
                        if(AiDriver.phase == 28)
                        {
                            if(!timingMeter.isPlaying())
                            {
                                AiDriver.saveRoute();
                                // goalFlag 1 moves to phase 26 and any other value to 27. In each
                                // of the three phase cases the route is saved before the state
                                // change, and nothing happens while the meter plays.
                                AiDriver.changeState(9, AiDriver.goalFlag != 1 ? 27 : 26, -1, -1);
                            }
                        } else
                        if(AiDriver.phase == 18)
                        {
                            if(!timingMeter.isPlaying())
                            {
                                AiDriver.saveRoute();
                                AiDriver.changeState(6, 17, -1, -1);
                            }
                        } else
                        if(AiDriver.phase == 14)
                        {
                            if(!timingMeter.isPlaying())
                            {
                                AiDriver.saveRoute();
                                AiDriver.changeState(8, 13, -1, -1);
                            }
                        } else
                        if(AiDriver.phase == 19 || AiDriver.phase == 29 || AiDriver.phase == 30 || AiDriver.phase == 15 || AiDriver.currentState == 8 || AiDriver.gameMode == 3 || AiDriver.gameMode == 1 && AiDriver.level == 4 || AiDriver.gameMode == 5 && (AiDriver.isHardMode || !AiDriver.isBonusRound))
                            return;
                        else
                        {
                            if(AiDriver.gameMode == 5)
                            {
                                // Unlike the check at the top of the method, this difference is
                                // not floored at 0, so an overrun is negative and also counts as
                                // under 100.
                                int timeLeft = AiDriver.getStatFive() * 1000 - AiDriver.elapsedMs;
                                if(timeLeft < 100)
                                    return;
                            }
                            // dodging is set and Game.settings[1] cleared unless goalFlag is
                            // non-zero while isNearPlayer holds for the current waypoint, or
                            // Game.subMode is 4.
                            if(AiDriver.goalFlag != 0 && AiDriver.isNearPlayer(AiDriver.currentWaypoint()) || Game.subMode == 4)
                            {
                                return;
                            } else
                            {
                                Game.settings[1] = 0;
                                dodging = true;
                                return;
                            }
                        }
                    }
                    // Returning here skips the slot loop and the lastInputBits copy, so each slot
                    // keeps last frame's state, and a key let go on this frame is reported as
                    // released on the next frame instead.
                    return;
                }
                // Counts down each frame. applyTransition reloads it from steerDelay when a
                // directional event is applied during state 2.
                steerTimer--;
                // Each of the 11 slots runs through the same press, hold, release and timeout
                // checks, and the events go out in slot order within the frame.
                for(int bitIdx = 0; bitIdx < 11; bitIdx++)
                {
                    boolean isActive = isSlotActive(bitIdx, inputBits);
                    boolean wasActive = isSlotActive(bitIdx, lastInputBits);
                    if(isActive)
                    {
                        if(!wasActive)
                        {
                            // two presses close together count as a double tap
                            pressHistory[bitIdx][pressHistory[bitIdx][3]] = now;
                            // A new press resets the hold counter, and the write index toggles, so
                            // the two newest press ticks alternate between [0] and [1].
                            pressHistory[bitIdx][2] = 0;
                            pressHistory[bitIdx][3] ^= 1;
                            int pressA = pressHistory[bitIdx][0];
                            int pressB = pressHistory[bitIdx][1];
                            // Example: presses at ticks 100 and 103 store 100 and 103, and the gap
                            // of 3 is under 5, so events 1 and 3 fire and the slot is cleared. A
                            // direction slot reaches this only with a second press within 3 ticks,
                            // because its timeout below fires at 3; button slots, with a threshold
                            // of 5, need one within 4.
                            if(pressA != 0 && pressB != 0 && MathUtil.abs(pressA - pressB) < 5)
                            {
                                applyTransition(bitIdx, 1);
                                applyTransition(bitIdx, 3);
                                clearPresses(bitIdx);
                            }
                        } else
                        {
                            // held long enough
                            int threshold = bitIdx >= 8 ? 5 : 3;
                            // Slots 0-7 fire a hold on the 3rd consecutive held frame after the
                            // press frame, slots 8-10 on the 5th.
                            pressHistory[bitIdx][2]++;
                            if(pressHistory[bitIdx][2] == threshold)
                            {
                                applyTransition(bitIdx, 2);
                                clearPresses(bitIdx);
                                // Slots 0-7 and 10 restart the counter, so a long hold repeats
                                // event 2 every 3 or 5 frames. Slots 8 and 9 keep counting past 5
                                // and so fire one hold per press, because clearPresses leaves [2]
                                // alone.
                                if(bitIdx != 8 && bitIdx != 9)
                                    pressHistory[bitIdx][2] = 0;
                            }
                        }
                    } else
                    if(wasActive)
                        applyTransition(bitIdx, 3);
                    int pressA = pressHistory[bitIdx][0];
                    int threshold = bitIdx >= 8 ? 5 : 3;
                    // Timeout for a single press. For a direction pressed at tick 100 and released
                    // at 101, event 3 fires at 101; at tick 103 the gap reaches 3, so events 0 and
                    // 3 fire and the slot is cleared. A hold or double tap clears [0] first, so it
                    // never also gets event 0.
                    if(pressA != 0 && MathUtil.abs(now - pressA) >= threshold)
                    {
                        applyTransition(bitIdx, 0);
                        applyTransition(bitIdx, 3);
                        clearPresses(bitIdx);
                    }
                }

                // While slot 8 or 9 is held by the active side, controlledUnit[34] is restamped
                // with the current tick on every frame.
                if((isSlotActive(8, inputBits) || isSlotActive(9, inputBits)) && teamSide == AiDriver.activeSide && controlledUnit != null)
                    controlledUnit[34] = AiDriver.tickCount;
                // Only this path copies the bits. The early returns and the pause branches leave
                // lastInputBits holding older bits, apart from the bits they latch.
                lastInputBits = inputBits;
                // The else binds to the inner if: a playing meter of any type but 1 stops once
                // slot 8 is not held, and otherwise (type 1, or slot 8 held) it is updated.
                if(timingMeter.isPlaying())
                    if(timingMeter.type != 1 && !isSlotActive(8, inputBits))
                        timingMeter.stop();
                    else
                        updateMeter();
                // level steps 2 → 1 → 0 across two frames. It emits the end event for slot 8 and
                // then a hold event, and the second step waits until a controlledUnit is present.
                if(level == 2)
                {
                    applyTransition(8, 3);
                    level = 1;
                } else
                if(level == 1 && controlledUnit != null)
                {
                    applyTransition(8, 2);
                    level = 0;
                }
                if(AiDriver.currentState == 2)
                {
                    // Runs only while pressing is set and this side is not the active one.
                    if(pressing && controlledUnit != null && AiDriver.activeSide != teamSide)
                    {
                        // motionState[10] packs the side in bit 0 and the unit index in the bits
                        // above it; for example, 7 gives side 1, index 3.
                        int toucherSide = Pitch.motionState[10] & 1;
                        int toucherIndex = Pitch.motionState[10] >> 1;
                        int target[] = Pitch.units[toucherSide][toucherIndex];
                        int distSq = MathUtil.squaredDistance(controlledUnit, target);
                        // 0x640000 is 2560 squared, so pressing ends once the target is closer
                        // than 2560 units.
                        if(distSq < 0x640000)
                        {
                            pressing = false;
                            // Leaving pressing before the meter starts means this distance check
                            // cannot run again until another slot 8 hold sets pressing.
                            timingMeter.schedule(controlledUnit, 5, 3500, 0, controlledUnit[46]);
                            updateMeter();
                        }
                    }
                    // A controlledUnit in state 71 is dropped so it stops being controlled.
                    if(controlledUnit != null && controlledUnit[28] == 71)
                        controlledUnit = null;
                } else
                {
                    // Outside state 2, pressing never survives a frame.
                    pressing = false;
                }
            } else
            if(AiDriver.currentState == 13 && GameEngine.state != 7)
            {
                Game.settings[1] = 0;
                if(Game.swapPending)
                {
                    // A pending swap makes both entries of AiDriver.controllers request a pause,
                    // and swapPending is consumed here.
                    AiDriver.controllers[0].pauseRequested = true;
                    AiDriver.controllers[1].pauseRequested = true;
                    Game.swapPending = false;
                }
                resumeRequested = true;
                inputBits = 0;
                // Latching 0x40 sends the next frame down the normal path, which copies the real
                // bits into lastInputBits, so a key still held then does not trigger this branch
                // again.
                lastInputBits |= 0x40;
            } else
            if(AiDriver.currentState == 19)
            {
                // No bits are cleared or latched here, so confirmed is set again on each frame
                // while the press still counts as fresh.
                confirmed = true;
            } else
            if(AiDriver.currentState != 13 && AiDriver.currentState != 7 && AiDriver.currentState != 16)
            {
                // In mode 5 a pause is refused when hard mode is on, and otherwise outside bonus
                // rounds when the match is not stopped or is in state 1, phase 5.
                if(AiDriver.gameMode == 5 && (AiDriver.isHardMode || !AiDriver.isBonusRound && (!AiDriver.isStopped() || AiDriver.currentState == 1 && AiDriver.phase == 5)))
                    return;
                if(AiDriver.gameMode == 5)
                {
                    int timeLeft = AiDriver.getStatFive() * 1000 - AiDriver.elapsedMs;
                    if(timeLeft < 100)
                        return;
                }
                // Without holdFlag the press does nothing, and because nothing is latched it is
                // checked again on the next frame.
                if(!AiDriver.holdFlag)
                    return;
                Game.settings[1] = 0;
                // The pause request is paired with targetScreen set to the current screen; the
                // input is then cleared and 0x40 latched, as in the resume branch.
                pauseRequested = true;
                Game.targetScreen = Game.currentScreen;
                inputBits = 0;
                lastInputBits |= 0x40;
            }
        }
    }

    /**
     * Forgets both press ticks and resets the write index but keeps the hold counter in [2], so
     * slots 8 and 9 do not fire a second hold while still held.
     */
    private void clearPresses(int slot)
    {
        pressHistory[slot][0] = 0;
        pressHistory[slot][1] = 0;
        pressHistory[slot][3] = 0;
    }

    /**
     * A slot counts as active when every bit of its mask is present. Example with layout 0: bits
     * 10 (8 | 2) make slot 1 active and cancel slots 0 and 2, since each finds the other's bit.
     * Bits 2 | 8 | 1 make slots 1 and 3 active together.
     */
    private boolean isSlotActive(int slot, int bitset)
    {
        int mask = slotMasks[slot];
        boolean active = (bitset & mask) == mask;
        // Slots 8-10 match no case and keep the plain mask result.
        switch (slot)
        {
        // A straight direction counts only when no perpendicular bit is present. Opposite
        // directions, such as bits 2 | 1 in layout 0, can both be active.
        case 0: // '\0'
        case 4: // '\004'
            if((bitset & (slotMasks[6] | slotMasks[2])) != 0)
                active = false;
            break;

        case 2: // '\002'
        case 6: // '\006'
            if((bitset & (slotMasks[4] | slotMasks[0])) != 0)
                active = false;
            break;

        case 1: // '\001'
            if((bitset & slotMasks[2]) != 0 && (bitset & slotMasks[0]) != 0)
                active = true;
            break;

        case 3: // '\003'
            if((bitset & slotMasks[2]) != 0 && (bitset & slotMasks[4]) != 0)
                active = true;
            break;

        case 5: // '\005'
            if((bitset & slotMasks[6]) != 0 && (bitset & slotMasks[4]) != 0)
                active = true;
            break;

        case 7: // '\007'
            if((bitset & slotMasks[6]) != 0 && (bitset & slotMasks[0]) != 0)
                active = true;
            break;
        }
        return active;
    }

    /**
     * Event codes: 0 is a single press timed out, 1 a double tap, 2 a hold, and 3 a release or the
     * end after 0 or 1. Slots 0-7 share one handler keyed by event, and slots 8, 9 and 10 each
     * have their own. canMove is read once, before any of the state changes below.
     */
    protected final void applyTransition(int slot, int event)
    {
        boolean canMove = AiDriver.canMove();
        switch (slot)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            // Skipped for end events, so releasing a direction never touches steerTimer.
            if(controlledUnit != null && event != 3)
                if(AiDriver.currentState == 2)
                {
                    // Hold events always reload the delay. Other events reload it only when
                    // controlledUnit[23] is non-zero.
                    if(controlledUnit[23] != 0 || event == 2)
                        steerTimer = steerDelay;
                }
            switch (event)
            {
            case 2: // '\002'
                // A hold steers at angle slot << 5, for example 96 for slot 3, unless recovering
                // or pressing is set or a type-0 meter is playing.
                if(controlledUnit != null && !recovering && !pressing && (!timingMeter.isPlaying() || timingMeter.type != 0))
                    steerPlayer(slot << 5, event);
                if(AiDriver.currentState == 9 && AiDriver.phase == 27 && AiDriver.activeSide == teamSide || AiDriver.currentState == 8 && AiDriver.phase == 13)
                {
                    // The active side moves kickAim and the other side moves keeperGuess.
                    int cursor[] = AiDriver.activeSide != teamSide ? AiDriver.keeperGuess : AiDriver.kickAim;
                    // The sign of the x step flips depending on whether cursor[1] is below 16007.
                    if(cursor[1] < 16007)
                        cursor[0] -= AiDriver.dxTable[slot];
                    else
                        cursor[0] += AiDriver.dxTable[slot];
                    cursor[2] += AiDriver.dyTable[slot];
                    // Keeps x within goalWidth/2 of 12311 and z within 0..624. Example: with a
                    // width of 2000, x is clamped to 11311..13311.
                    cursor[0] = MathUtil.max(cursor[0], 12311 - AiDriver.goalWidth / 2);
                    cursor[0] = MathUtil.min(cursor[0], 12311 + AiDriver.goalWidth / 2);
                    cursor[2] = MathUtil.max(cursor[2], 0);
                    cursor[2] = MathUtil.min(cursor[2], 624);
                }
                // A hold can move the waypoint in the same call as the cursor, unlike a tap.
                if((AiDriver.currentState == 9 && AiDriver.phase == 26 || AiDriver.currentState == 6 && AiDriver.phase == 17 || AiDriver.currentState == 5 && AiDriver.phase == 45) && AiDriver.activeSide == teamSide)
                    AiDriver.moveWaypoint(slot);
                // Only slots 0 and 4 feed Controls, and leftHeld and rightHeld stay set until the
                // end event clears them.
                switch (slot)
                {
                case 0: // '\0'
                    Controls.leftHeld = true;
                    break;

                case 4: // '\004'
                    Controls.rightHeld = true;
                    break;
                }
                break;

            // A double tap never steers; it moves the waypoint and applies half the cursor step of
            // a hold.
            case 1: // '\001'
                if((AiDriver.currentState == 9 && AiDriver.phase == 26 || AiDriver.currentState == 6 && AiDriver.phase == 17 || AiDriver.currentState == 5 && AiDriver.phase == 45) && AiDriver.activeSide == teamSide)
                    AiDriver.moveWaypoint(slot);
                if(AiDriver.currentState == 9 && AiDriver.phase == 27 && AiDriver.activeSide == teamSide || AiDriver.currentState == 8 && AiDriver.phase == 13)
                {
                    int cursor[] = AiDriver.activeSide != teamSide ? AiDriver.keeperGuess : AiDriver.kickAim;
                    // >> 1 halves the table step, rounding toward negative infinity, so 40 becomes
                    // 20 and -5 becomes -3.
                    if(cursor[1] < 16007)
                        cursor[0] -= AiDriver.dxTable[slot] >> 1;
                    else
                        cursor[0] += AiDriver.dxTable[slot] >> 1;
                    cursor[2] += AiDriver.dyTable[slot] >> 1;
                    cursor[0] = MathUtil.max(cursor[0], 12311 - AiDriver.goalWidth / 2);
                    cursor[0] = MathUtil.min(cursor[0], 12311 + AiDriver.goalWidth / 2);
                    cursor[2] = MathUtil.max(cursor[2], 0);
                    cursor[2] = MathUtil.min(cursor[2], 624);
                }
                // Double taps and taps set holdLeft or holdRight, which the end event below does
                // not clear.
                switch (slot)
                {
                case 0: // '\0'
                    Controls.holdLeft = true;
                    break;

                case 4: // '\004'
                    Controls.holdRight = true;
                    break;
                }
                break;

            case 0: // '\0'
                // Here the waypoint and the cursor are alternatives: the cursor moves only when
                // none of the waypoint states apply.
                if((AiDriver.currentState == 9 && AiDriver.phase == 26 || AiDriver.currentState == 6 && AiDriver.phase == 17 || AiDriver.currentState == 5 && AiDriver.phase == 45) && AiDriver.activeSide == teamSide)
                {
                    AiDriver.moveWaypoint(slot);
                } else
                if(AiDriver.currentState == 9 && AiDriver.phase == 27 && AiDriver.activeSide == teamSide || AiDriver.currentState == 8 && AiDriver.phase == 13)
                {
                    int cursor[] = AiDriver.activeSide != teamSide ? AiDriver.keeperGuess : AiDriver.kickAim;
                    if(cursor[1] < 16007)
                        cursor[0] -= AiDriver.dxTable[slot] >> 1;
                    else
                        cursor[0] += AiDriver.dxTable[slot] >> 1;
                    cursor[2] += AiDriver.dyTable[slot] >> 1;
                    cursor[0] = MathUtil.max(cursor[0], 12311 - AiDriver.goalWidth / 2);
                    cursor[0] = MathUtil.min(cursor[0], 12311 + AiDriver.goalWidth / 2);
                    cursor[2] = MathUtil.max(cursor[2], 0);
                    cursor[2] = MathUtil.min(cursor[2], 624);
                }
                // A tap steers like a hold but does not check recovering.
                if(controlledUnit != null && !pressing && (!timingMeter.isPlaying() || timingMeter.type != 0))
                    steerPlayer(slot << 5, event);
                switch (slot)
                {
                case 0: // '\0'
                    Controls.holdLeft = true;
                    break;

                case 4: // '\004'
                    Controls.holdRight = true;
                    break;
                }
                break;

            case 3: // '\003'
                switch (slot)
                {
                case 0: // '\0'
                    Controls.leftHeld = false;
                    break;

                case 4: // '\004'
                    Controls.rightHeld = false;
                    break;
                }
                // recovering is cleared by the end of any direction slot as well as by the end of
                // slot 10.
                recovering = false;
                break;
            }
            break;

        case 8: // '\b'
            switch (event)
            {
            case 1: // '\001'
                // States 12, 3, 9, 17 and 19 confirm only with Game.inputMode 2, while the listed
                // state 1 phases, state 18, state 6 phase 16 and state 8 phase 12 confirm in any
                // input mode.
                if(Game.inputMode == 2 && (AiDriver.currentState == 12 || AiDriver.currentState == 3 || AiDriver.currentState == 9 || AiDriver.currentState == 17 || AiDriver.currentState == 19) || AiDriver.currentState == 1 && (AiDriver.phase == 11 || AiDriver.phase == 1 || AiDriver.phase == 2 || AiDriver.phase == 3 || AiDriver.phase == 4 || AiDriver.phase == 8 || AiDriver.phase == 9) || AiDriver.currentState == 18 || AiDriver.currentState == 6 && AiDriver.phase == 16 || AiDriver.currentState == 8 && AiDriver.phase == 12)
                {
                    // cursorX is pulled back to 1 when larger, except in state 1, phases 2 and 3,
                    // while blinkStep is under 2.
                    if((AiDriver.currentState != 1 || AiDriver.phase != 2 && AiDriver.phase != 3 || AiDriver.blinkStep >= 2) && AiDriver.cursorX > 1)
                        AiDriver.cursorX = 1;
                    confirmed = true;
                }
                if(controlledUnit != null)
                {
                    // These controlledUnit states route the double tap to the passRequested flag instead of
                    // issuing a command.
                    if(controlledUnit[28] == 153 || controlledUnit[28] == 192 || controlledUnit[28] == 163 || controlledUnit[28] == 164 || controlledUnit[28] == 165)
                    {
                        passRequested = true;
                    } else
                    if(AiDriver.activeSide == teamSide)
                    {
                        if(AiDriver.currentState == 2 && (Pitch.motionState[6] & 0x10) == 0)
                        {
                            // Command 1 is issued only while bit 0x10 of motionState[6] is clear.
                            // doubleTapPass takes precedence over shotRequested for the playBall
                            // argument, 3 against 2.
                            handleCommand(1, controlledUnit);
                            if(doubleTapPass || shotRequested)
                                Pitch.playBall(controlledUnit, doubleTapPass ? 3 : 2);
                        }
                    } else
                    {
                        // On the inactive side a double tap asks for a unit switch, and pickUnit
                        // clears that request again.
                        switchRequested = true;
                    }
                }
                break;

            case 2: // '\002'
                if(Game.inputMode == 2 && (AiDriver.currentState == 12 || AiDriver.currentState == 3 || AiDriver.currentState == 9 || AiDriver.currentState == 17 || AiDriver.currentState == 19) || AiDriver.currentState == 1 && (AiDriver.phase == 11 || AiDriver.phase == 1 || AiDriver.phase == 2 || AiDriver.phase == 3 || AiDriver.phase == 4 || AiDriver.phase == 8 || AiDriver.phase == 9) || AiDriver.currentState == 18 || AiDriver.currentState == 6 && AiDriver.phase == 16 || AiDriver.currentState == 8 && AiDriver.phase == 12)
                {
                    if((AiDriver.currentState != 1 || AiDriver.phase != 2 && AiDriver.phase != 3 || AiDriver.blinkStep >= 2) && AiDriver.cursorX > 1)
                        AiDriver.cursorX = 1;
                    confirmed = true;
                }
                if(controlledUnit != null && (controlledUnit[28] == 153 || controlledUnit[28] == 192 || controlledUnit[28] == 163 || controlledUnit[28] == 164 || controlledUnit[28] == 165))
                {
                    passRequested = true;
                } else
                if(AiDriver.activeSide == teamSide)
                {
                    // In state 8 with a restart taker in state 12, a hold advances only from phase
                    // 13 and does nothing in the other phases.
                    if(AiDriver.currentState == 8 && AiDriver.restartTaker != null && AiDriver.restartTaker[28] == 12)
                    {
                        if(AiDriver.phase == 13)
                            AiDriver.changeState(8, 14, 2, -1);
                    } else
                    if(AiDriver.currentState != 5)
                    {
                        if(AiDriver.currentState == 17 && AiDriver.phase == 40 || AiDriver.currentState == 14)
                        {
                            // A restartTaker[33] of -1 blocks this branch; the tap handler below
                            // writes -1 there when isPlayerBlocked holds or the state is 17.
                            if(AiDriver.restartTaker != null && AiDriver.restartTaker[28] == 12 && AiDriver.restartTaker[33] != -1)
                            {
                                BattleTactics.syncPositions();
                                passRequested = true;
                                handling = true;
                            }
                        } else
                        if(AiDriver.currentState == 6 && AiDriver.phase == 18 || AiDriver.currentState == 9 && AiDriver.phase == 28)
                        {
                            if(AiDriver.goalFlag == 1 && !AiDriver.isNearPlayer(AiDriver.currentWaypoint()) && AiDriver.restartTaker != null)
                            {
                                finishing = false;
                                // The command and the meter are tied to restartTaker here rather
                                // than controlledUnit.
                                handleCommand(2, AiDriver.restartTaker);
                                releasing = true;
                                timingMeter.schedule(AiDriver.restartTaker, 3, 9999999, 2, 0);
                                updateMeter();
                            }
                        } else
                        if(AiDriver.currentState == 6 || AiDriver.currentState == 9)
                        {
                            // Phase 27 counts only while the match is not stopped. Phases 26 and
                            // 27 lead to phase 28 of state 9, and phase 17 leads to phase 18 of
                            // state 6.
                            if(AiDriver.phase == 26 || AiDriver.phase == 27 && !AiDriver.isStopped() || AiDriver.phase == 17)
                            {
                                if(AiDriver.phase == 26 || AiDriver.phase == 27)
                                {
                                    phaseAdvanced = true;
                                    AiDriver.changeState(9, 28, -1, -1);
                                    AiDriver.controllers[teamSide].sprinting = false;
                                } else
                                {
                                    AiDriver.changeState(6, 18, -1, -1);
                                }
                            }
                        } else
                        {
                            if(controlledUnit != null && (!selected || Pitch.forceAction) && (Pitch.motionState[6] & 0x10) == 0)
                            {
                                finishing = false;
                                handleCommand(2, controlledUnit);
                                // The meter starts only if handleCommand leaves charging false and
                                // either finishing set or controlledUnit[32] non-zero; otherwise
                                // boardSnapshot is dropped.
                                if(charging || !finishing && controlledUnit[32] == 0)
                                    AiDriver.boardSnapshot = null;
                                else
                                {
                                    timingMeter.schedule(controlledUnit, 3, 9999999, 2, 0);
                                    updateMeter();
                                }
                            }
                        }
                    }
                }
                // When the other side is active, a hold on slot 8 reselects the controlled unit
                // and starts pressing. The controlledUnit flags are set only while controlledUnit[23] is below
                // 256.
                if(AiDriver.activeSide != teamSide && AiDriver.currentState == 2)
                {
                    pickUnit(true);
                    if(controlledUnit != null)
                    {
                        if(controlledUnit[23] < 256)
                        {
                            controlledUnit[6] |= 0x8000;
                            controlledUnit[17] |= 0x200;
                        }
                        pressing = true;
                    }
                }
                break;

            case 0: // '\0'
                // Unlike the double-tap and hold cases, each listed state here requires
                // Game.inputMode 2, state 6 is included in every phase, and an armed quick restart
                // leaves cursorX alone.
                if(Game.inputMode == 2 && (AiDriver.currentState == 12 || AiDriver.currentState == 3 || AiDriver.currentState == 9 || AiDriver.currentState == 17 || AiDriver.currentState == 6 || AiDriver.currentState == 19 || AiDriver.currentState == 8 && AiDriver.phase == 12 || AiDriver.currentState == 1 && (AiDriver.phase == 11 || AiDriver.phase == 1 || AiDriver.phase == 2 || AiDriver.phase == 3 || AiDriver.phase == 4 || AiDriver.phase == 8 || AiDriver.phase == 9) || AiDriver.currentState == 18))
                {
                    if((AiDriver.currentState != 1 || AiDriver.phase != 2 && AiDriver.phase != 3 || AiDriver.blinkStep >= 2) && !AiDriver.quickRestartArmed && AiDriver.cursorX > 1)
                        AiDriver.cursorX = 1;
                    confirmed = true;
                }
                if(controlledUnit != null && (controlledUnit[28] == 153 || controlledUnit[28] == 192 || controlledUnit[28] == 163 || controlledUnit[28] == 164 || controlledUnit[28] == 165))
                {
                    passRequested = true;
                    // For these unit states the tap only sets passRequested and skips the rest of
                    // the handler.
                    break;
                }
                // A tap means a switch when this side can move in state 2, when the other side is
                // active, or in state 2 with no unit; the state 8, phase 13 case below is the one
                // exception.
                if(AiDriver.canMove() && AiDriver.currentState == 2 || AiDriver.activeSide != teamSide || AiDriver.currentState == 2 && controlledUnit == null)
                {
                    if(AiDriver.currentState == 8 && AiDriver.phase == 13 && AiDriver.activeSide != teamSide && Game.subMode != 4)
                    {
                        AiDriver.kickArmed = true;
                        // teamSide ^ 1 swaps 0 and 1, so this sets the controller of the active
                        // side sprinting.
                        AiDriver.controllers[teamSide ^ 1].sprinting = true;
                        Pitch.attackMode = 3;
                        AiDriver.isReady = true;
                        break;
                    }
                    switchRequested = true;
                    break;
                }
                if(AiDriver.gameMode == 2 && Game.mode == 2)
                    break;
                if(AiDriver.currentState == 2)
                {
                    if(controlledUnit != null && (Pitch.motionState[6] & 0x10) == 0)
                    {
                        // With bit 4 of motionState[6] set, the nearest rival is stored in
                        // controlledUnit[32] before command 0 is issued.
                        if((Pitch.motionState[6] & 4) != 0)
                        {
                            controlledUnit[32] = Pitch.findNearestRival(controlledUnit, teamSide);
                            marked = true;
                        }
                        handleCommand(0, controlledUnit);
                        if(passRequested || shotRequested)
                            Pitch.playBall(controlledUnit, passRequested ? 3 : 2);
                    }
                    break;
                }
                if(AiDriver.currentState == 5 && AiDriver.phase == 45)
                {
                    // A restart taker with no target is given the unit that findNearest returns
                    // for this side, and passRequested follows in either case.
                    if(Pitch.getTarget(AiDriver.restartTaker) == null)
                    {
                        int nearest[] = AiDriver.findNearest(AiDriver.restartTaker, teamSide, 0);
                        Pitch.setTarget(AiDriver.restartTaker, nearest);
                    }
                    passRequested = true;
                    break;
                }
                if(AiDriver.currentState == 17 && AiDriver.phase == 40 || AiDriver.currentState == 14)
                {
                    if(AiDriver.restartTaker != null && AiDriver.restartTaker[28] == 12 && AiDriver.restartTaker[32] != -1)
                    {
                        // In state 14 without a block, the saved [33] is copied into [32];
                        // otherwise [33] becomes -1, which the hold handler checks.
                        if(AiDriver.currentState == 14 && !AiDriver.isPlayerBlocked())
                            AiDriver.restartTaker[32] = AiDriver.restartTaker[33];
                        else
                            AiDriver.restartTaker[33] = -1;
                        passRequested = true;
                    }
                    break;
                }
                if(AiDriver.currentState != 9 && AiDriver.currentState != 6)
                {
                    if(AiDriver.currentState == 8 && AiDriver.restartTaker != null && AiDriver.restartTaker[28] == 12 && AiDriver.phase == 13)
                        AiDriver.changeState(8, 14, 2, -1);
                    break;
                }
                // From here the flow mirrors the hold case without setting phaseAdvanced: phases
                // 26 and 27 (27 only while not stopped) lead to state 9 phase 28, phase 17 to
                // state 6 phase 18, and phases 28 and 18 only request a pass.
                if(AiDriver.phase != 26 && (AiDriver.phase != 27 || AiDriver.isStopped()) && AiDriver.phase != 17)
                {
                    if(AiDriver.phase == 28 || AiDriver.phase == 18)
                        passRequested = true;
                    break;
                }
                if(AiDriver.phase != 26 && AiDriver.phase != 27)
                {
                    AiDriver.changeState(6, 18, -1, -1);
                    break;
                }
                AiDriver.changeState(9, 28, -1, -1);
                break;

            case 3: // '\003'
                // The end of a slot 8 press resolves a playing meter: type 0 acts only for the
                // inactive side, type 2 issues command 3, and other types are only affected by the
                // pressing reset below.
                if(timingMeter.isPlaying())
                    if(controlledUnit != null)
                    {
                        if(timingMeter.type == 0)
                        {
                            if(AiDriver.activeSide != teamSide)
                            {
                                timingMeter.advance();
                                // controlledUnit[36] is the field pickUnit reads as a distance. At
                                // 2 or less the random branch is used; above 2 the order with
                                // argument 91 and meterTackle always follow.
                                if(controlledUnit[36] <= 2)
                                {
                                    // Roughly a 70% chance, taken only in sequence phase 1, of the
                                    // command with argument 60. Otherwise the meter judges the tackle (meterTackle).
                                    if(timingMeter.getPhase() == 1 && MathUtil.nextRandom() % 100 < 70)
                                    {
                                        Pitch.orderUnit(controlledUnit, 0, 0, 60);
                                    } else
                                    {
                                        meterTackle = true;
                                        Pitch.orderUnit(controlledUnit, 0, 0, 59);
                                        controlledUnit[6] |= 0x20;
                                    }
                                } else
                                {
                                    meterTackle = true;
                                    Pitch.orderUnit(controlledUnit, 0, 0, 91);
                                }
                            }
                        } else
                        if(timingMeter.type == 2)
                        {
                            timingMeter.advance();
                            if(AiDriver.currentState == 6 && AiDriver.phase == 18 || AiDriver.currentState == 9 && AiDriver.phase == 28)
                            {
                                // In phases 18 and 28 the command goes to restartTaker, but
                                // playBall below still uses controlledUnit.
                                handleCommand(3, AiDriver.restartTaker);
                            } else
                            {
                                handleCommand(3, controlledUnit);
                            }
                            if(passRequested || shotRequested)
                                Pitch.playBall(controlledUnit, passRequested ? 3 : 2);
                            casting = true;
                        }
                    } else
                    {
                        // A playing sequence with no controlledUnit is stopped, so it cannot advance
                        // without a unit.
                        timingMeter.stop();
                    }
                // Any slot 8 end leaves pressing mode, whether or not a meter was playing.
                if(pressing)
                    pressing = false;
                break;
            }
            break;

        case 9: // '\t'
            switch (event)
            {
            case 1: // '\001'
                // These early returns also skip the Game.notify call at the end of the method.
                if(AiDriver.gameMode == 2 && Game.mode == 2 && Game.roundSub != 2)
                    return;
                if(controlledUnit != null)
                {
                    // The inactive side that cannot move gives its unit the order with argument
                    // 91, guarded so a unit already in state 91 is not ordered again.
                    if(AiDriver.activeSide != teamSide && !canMove)
                    {
                        if(AiDriver.currentState == 2 && controlledUnit != null && controlledUnit[28] != 91)
                            Pitch.orderUnit(controlledUnit, 0, 0, 91);
                    } else
                    if((Pitch.motionState[6] & 8) != 0)
                    {
                        if(!AiDriver.isOnNearSide(teamSide, Pitch.motionState))
                            sprinting = true;
                        else
                            secondaryAction = true;
                    } else
                    if(!AiDriver.isOnNearSide(teamSide, Pitch.motionState))
                    {
                        if(AiDriver.currentState == 2)
                        {
                            sprinting = true;
                            Pitch.attackMode = 1;
                            Pitch.playBall(controlledUnit, 0);
                        }
                    } else
                    {
                        secondaryAction = true;
                    }
                }
                break;

            case 2: // '\002'
                if(AiDriver.gameMode == 2 && Game.mode == 2 && Game.roundSub != 0)
                    return;
                if(AiDriver.activeSide != teamSide && !canMove)
                    break;
                // In game mode 3, and in mode 1 at level 4, the unit is dropped, so in state 2 the
                // hold only leaves controlledUnit null.
                if(AiDriver.gameMode == 3 || AiDriver.gameMode == 1 && AiDriver.level == 4)
                    controlledUnit = null;
                if(AiDriver.currentState == 2)
                {
                    if(controlledUnit != null)
                    {
                        if(Pitch.isBallAtFeet())
                        {
                            sprinting = true;
                        } else
                        {
                            // The near-side test uses the opposite side when getHumanFlag reports
                            // 0 for the active side.
                            int side = AiDriver.activeSide;
                            if(Pitch.getHumanFlag(AiDriver.activeSide) == 0)
                                side = AiDriver.activeSide ^ 1;
                            // Away from the near side in game modes 1 and 2 the hold starts a
                            // meter; otherwise it plays the ball with argument 1 at once.
                            if(!AiDriver.isOnNearSide(side, Pitch.motionState) && (AiDriver.gameMode == 1 || AiDriver.gameMode == 2))
                            {
                                Pitch.attackMode = 0;
                                timingMeter.schedule(controlledUnit, 3, 3000, 1, controlledUnit[38]);
                                updateMeter();
                            } else
                            {
                                secondaryAction = true;
                                Pitch.playBall(controlledUnit, 1);
                            }
                        }
                    } else
                    {
                        controlledUnit = null;
                    }
                } else
                if(AiDriver.restartTaker != null && AiDriver.activeSide == teamSide)
                {
                    // Restart holds need restartTaker in state 12. State 8 phase 14 arms a meter
                    // with isReady set, and state 9 phase 28 arms one with isReady cleared, the
                    // latter only without phaseAdvanced and with goalFlag 0.
                    if(AiDriver.currentState == 8 && AiDriver.restartTaker[28] == 12)
                    {
                        if(AiDriver.phase == 14)
                        {
                            AiDriver.isReady = true;
                            Pitch.attackMode = 3;
                            timingMeter.schedule(AiDriver.restartTaker, 3, 9999999, 1, 0);
                            updateMeter();
                        }
                    } else
                    if(AiDriver.currentState == 9 && AiDriver.phase == 28 && AiDriver.restartTaker[28] == 12 && !phaseAdvanced && AiDriver.goalFlag == 0)
                    {
                        AiDriver.isReady = false;
                        Pitch.attackMode = 3;
                        timingMeter.schedule(AiDriver.restartTaker, 3, 3000, 1, 0);
                        updateMeter();
                    }
                }
                break;

            case 0: // '\0'
                if(AiDriver.gameMode == 2 && Game.mode == 2 && Game.roundSub != 1)
                    return;
                if(AiDriver.currentState == 8 && AiDriver.restartTaker != null && AiDriver.restartTaker[28] == 12 && AiDriver.activeSide == teamSide)
                {
                    if(AiDriver.phase == 13)
                        AiDriver.changeState(8, 14, 2, -1);
                } else
                if(controlledUnit != null && AiDriver.currentState != 13 && AiDriver.currentState != 9)
                {
                    if(AiDriver.activeSide != teamSide && !canMove)
                    {
                        if(AiDriver.currentState == 2 && controlledUnit[28] != 91)
                        {
                            meterTackle = false;
                            Pitch.orderUnit(controlledUnit, 0, 0, 91);
                        }
                    } else
                    if((Pitch.motionState[6] & 8) != 0)
                    {
                        sprinting = true;
                        Pitch.attackMode = 2;
                    } else
                    if(AiDriver.gameMode != 2 || Game.mode != 5)
                    {
                        if(!AiDriver.isOnNearSide(teamSide, Pitch.motionState))
                        {
                            sprinting = true;
                            Pitch.attackMode = 2;
                            Pitch.playBall(controlledUnit, 0);
                        } else
                        {
                            secondaryAction = true;
                            Pitch.playBall(controlledUnit, 1);
                        }
                    }
                }
                break;

            case 3: // '\003'
                // phaseAdvanced, set by a slot 8 hold, is cleared by every slot 9 end, so it
                // blocks the phase 28 meter only until then.
                phaseAdvanced = false;
                if(timingMeter.isPlaying())
                {
                    timingMeter.advance();
                    // For the inactive side, the release plays the ball only when canMove was true
                    // at the start of this call.
                    if(AiDriver.activeSide == teamSide || canMove)
                    {
                        sprinting = true;
                        Pitch.playBall(controlledUnit, 0);
                    }
                }
                break;
            }
            break;

        case 10: // '\n'
            switch (event)
            {
            case 2: // '\002'
                if(AiDriver.currentState == 2)
                {
                    // Only the first hold of a run counts. recovering is then set, so the repeats
                    // that slot 10 sends every 5 frames skip the increment until the end event
                    // clears it.
                    if(!recovering && controlledUnit != null && (controlledUnit[17] & 0x200) == 0)
                    {
                        controlledUnit[78]++;
                        AiDriver.onEvent(7, controlledUnit, null);
                    }
                    recovering = true;
                } else
                {
                    // Outside state 2 a hold sets holding instead, which the same end event
                    // clears.
                    holding = true;
                }
                break;

            case 3: // '\003'
                recovering = false;
                holding = false;
                break;
            }
            break;
        }
        // Game.notify sees every slot event in game mode 2 except those cut short by the slot 9
        // returns.
        if(AiDriver.gameMode == 2)
            Game.notify(slot, event, this);
    }

    /**
     * Picks the unit to control, in priority order: any unit within 5, then zone 1 (distance under
     * 25 and angle difference under 32), then zone 2 (under 12), then zone 3 (under 25), then the
     * nearest overall. Each bucket is {best distance, index}, starting at 1000 and -1. If no
     * candidate qualifies, the controlledUnit is left unchanged.
     */
    public final void pickUnit(boolean filter)
    {
        int zoneOne[] = {
            1000, -1
        };
        int zoneTwo[] = {
            1000, -1
        };
        int zoneThree[] = {
            1000, -1
        };
        int nearestAny[] = {
            1000, -1
        };
        int balldir;
        // With a trajectory flagged, the ball direction comes from motionState[3] and [4];
        // otherwise motionState[11] is used as it is.
        if(BallTrajectory.hasTrajectoryFlag())
            balldir = MathUtil.atan2(Pitch.motionState[3], Pitch.motionState[4]);
        else
            balldir = Pitch.motionState[11];
        // Index 0 of each side is never a candidate.
        for(int ux = 1; ux < 11; ux++)
        {
            int candidate[];
            // Skips units that are out of play, in the listed states, marked 2 in slot 52, or the
            // unit being switched from when filter is false.
            if((candidate = Pitch.units[teamSide][ux])[30] > 0 && candidate[28] != 93 && candidate[28] != 0 && candidate[28] != 71 && candidate[28] != 139 && candidate[28] != 69 || candidate[28] == 38 || candidate[28] == 191 || candidate[28] == 190 || candidate[52] == 2 || switchRequested && controlledUnit != null && ux == controlledUnit[9] && !filter)
            {
                // Reached for an ignored unit. By Java precedence a positive [30] ignores a unit
                // unless its state [28] is 93, 0, 71, 139 or 69, while states 38, 190 and 191, a
                // [52] of 2 and the switch-from unit are ignored regardless.
                new StringBuffer().append("Selection: Player Ignored; Player ID = ").append(ux).append(", State = ")
                        .append(candidate[28]).append(", OOP Timer: ").append(candidate[30]).toString();
            } else
            {
                int dist;
                int dir;
                if(BallTrajectory.hasTrajectoryFlag())
                {
                    int traj[];
                    // Once traj[7] is over 40 percent of traj[8], for example 50 of 100, distance
                    // and angle are measured to the trajectory ball position with offsets shifted
                    // down 8 bits; before that, the unit's stored [36] and [35] are used.
                    if((traj = BallTrajectory.trajectories[0])[7] * 100 / traj[8] > 40)
                    {
                        int dx = BallTrajectory.getBallX(0) - candidate[0] >> 8;
                        int dy = BallTrajectory.getBallY(0) - candidate[1] >> 8;
                        dist = MathUtil.sqrt(dx * dx + dy * dy);
                        dir = MathUtil.atan2(dx, dy);
                    } else
                    {
                        dist = candidate[36];
                        // Adding 128 turns the stored angle half way round and & 0xff wraps it, so
                        // 200 becomes 72.
                        dir = candidate[35] + 128 & 0xff;
                    }
                } else
                {
                    dist = candidate[36];
                    dir = candidate[35] + 128 & 0xff;
                }
                int diff = MathUtil.angleDiff(dir, balldir);
                new StringBuffer().append("Selection: Player: ").append(ux).append(" Dist = ").append(dist)
                        .append(", Angle = ").append(diff).append(", Player Ball DIR = ").append(dir).append(", balldir = ")
                        .append(balldir).toString();
                // The zones are exclusive in this order. A unit at distance 10 with angle
                // difference 40 misses zone 1 on angle and lands in zone 2; at distance 20 with
                // the same angle it lands in zone 3. nearestAny is updated regardless.
                if(dist < zoneOne[0] && dist < 25 && diff < 32)
                {
                    zoneOne[0] = dist;
                    zoneOne[1] = ux;
                } else
                if(dist < 12 && dist < zoneTwo[0])
                {
                    zoneTwo[0] = dist;
                    zoneTwo[1] = ux;
                } else
                if(dist < 25 && dist < zoneThree[0])
                {
                    zoneThree[0] = dist;
                    zoneThree[1] = ux;
                }
                if(dist < nearestAny[0])
                {
                    nearestAny[0] = dist;
                    nearestAny[1] = ux;
                }
            }
        }
        // Indices start at 1, so > 0 means a bucket was filled.
        if(nearestAny[1] > 0 && nearestAny[0] < 5)
        {
            controlledUnit = Pitch.units[teamSide][nearestAny[1]];
            new StringBuffer().append("Selection: Player Switched TO - ").append(controlledUnit[9]).append(", PLAYER WITHIN 5m")
                    .toString();
        } else
        if(zoneOne[1] > 0)
        {
            controlledUnit = Pitch.units[teamSide][zoneOne[1]];
            new StringBuffer().append("Selection: Player Switched TO - ").append(controlledUnit[9]).append(", PLAYER ZONE 1")
                    .toString();
        } else
        if(zoneTwo[1] > 0)
        {
            controlledUnit = Pitch.units[teamSide][zoneTwo[1]];
            new StringBuffer().append("Selection: Player Switched TO - ").append(controlledUnit[9]).append(", PLAYER ZONE 2")
                    .toString();
        } else
        if(zoneThree[1] > 0)
        {
            controlledUnit = Pitch.units[teamSide][zoneThree[1]];
            new StringBuffer().append("Selection: Player Switched TO - ").append(controlledUnit[9]).append(", PLAYER ZONE 3")
                    .toString();
        } else
        if(nearestAny[1] > 0)
        {
            controlledUnit = Pitch.units[teamSide][nearestAny[1]];
            new StringBuffer().append("Selection: Player Switched TO - ").append(controlledUnit[9])
                    .append(", NO PLAYER FOUND IN ZONE").toString();
        }
        // Runs even when no new unit was picked, so a kept unit is also ordered with 13 unless its
        // [28] is already 13, 139 or 10.
        if(controlledUnit != null && controlledUnit[28] != 13 && controlledUnit[28] != 139 && controlledUnit[28] != 10)
            Pitch.orderUnit(controlledUnit, 0, 0, 13);
        // Clears the switch request so the next selection considers every unit.
        switchRequested = false;
    }

    /**
     * Returns true only when no sequence is playing, no blocking match condition holds, and the
     * controlledUnit is absent, is to be switched from, or is out of play outside states 32, 138 and 139.
     */
    public final boolean isDone()
    {
        // Each check before the last can only return false, so a true result needs a stopped meter
        // and none of the listed states.
        if(timingMeter.isPlaying())
            return false;
        if(AiDriver.gameMode == 2 && controlledUnit != null && controlledUnit[28] == 91)
            return false;
        if(controlledUnit != null && (controlledUnit[28] == 9 || controlledUnit[28] == 138 || controlledUnit[28] == 139 || controlledUnit[28] == 32 || controlledUnit[28] == 140))
            return false;
        // While the ball is possessed and Pitch.getCurrentIndex() is 0, the controller never
        // reports done.
        if(Pitch.isBallPossessed() && Pitch.getCurrentIndex() == 0)
            return false;
        if(controlledUnit != null && (controlledUnit[28] == 153 || controlledUnit[28] == 10 || controlledUnit[28] == 163 || controlledUnit[28] == 165 || controlledUnit[28] == 164 || controlledUnit[28] == 70 || controlledUnit[28] == 170 || controlledUnit[28] == 169 || controlledUnit[28] == 192 || controlledUnit[28] == 184))
            return false;
        // A unit with a positive [30] counts as done unless it is in state 32, 138 or 139.
        return switchRequested || controlledUnit == null || controlledUnit[30] > 0 && controlledUnit[28] != 32 && controlledUnit[28] != 138 && controlledUnit[28] != 139;
    }

	/**
	 * dir is a byte angle (0-255). mode is the event index from applyTransition, and 2 means a
	 * hold. Assumes this.controlledUnit is non-null.
	 */
	public final void steerPlayer(int dir, int mode)
    {
        int controlledUnit[];
        // controlledUnit[28] chooses the branch: 9, 138 and 10 steer the heading, 13 sets a run
        // direction in [21], and 139 tests reach toward a target.
        if((controlledUnit = this.controlledUnit)[28] == 9 || controlledUnit[28] == 138 || controlledUnit[28] == 10)
        {
            if(controlledUnit[28] == 138)
            {
                int linked[];
                if((linked = Pitch.getLinkedUnit(controlledUnit)) != null)
                {
                    int blockCentre = MathUtil.angleBetween(controlledUnit, linked);
                    // 0x40000 is 512 squared. Within that distance the arc is centred a quarter
                    // turn (64) from the unit's facing [22], on the side given by the sign of
                    // byteAngleDiff toward the linked unit.
                    if(MathUtil.squaredDistance(controlledUnit, linked) < 0x40000)
                        blockCentre = controlledUnit[22] + ((MathUtil.byteAngleDiff(controlledUnit[22], blockCentre) > 0 ? 1 : -1) << 6);
                    // The arc spans 49 either side of its centre and wraps, so a centre of 10
                    // gives 217 to 59.
                    int lower = blockCentre - 49 & 0xff;
                    int upper = blockCentre + 49 & 0xff;
                    boolean blocked = MathUtil.inRangeWrapped(dir, lower, upper);
                    if(blocked)
                    {
                        // snap to the nearer edge of the blocked arc
                        int heading = Pitch.motionState[11];
                        int lowerDiff = MathUtil.angleDiff(lower, heading);
                        int upperDiff = MathUtil.angleDiff(upper, heading);
                        // When the two edges are equally far from the heading, the upper one is
                        // chosen.
                        dir = lowerDiff >= upperDiff ? upper : lower;
                    }
                }
            }
            // 96 of 256 is 135 degrees, so facing means dir lies within 135 degrees of the current
            // heading.
            boolean facing = MathUtil.abs(MathUtil.byteAngleDiff(Pitch.motionState[11], dir)) < 96;
            if(facing)
                turnRequested = false;
            if(mode == 2)
            {
                // A hold against the heading requests a turn only when [56] is above 5 and [63] is
                // neither 48 nor 75.
                if(!facing && controlledUnit[63] != 48 && controlledUnit[63] != 75 && controlledUnit[56] > 5)
                {
                    Pitch.pendingAction = -1;
                    holdDirection = false;
                    turnRequested = true;
                }
            } else
            if(!facing)
            {
                turnRequested = false;
                holdDirection = false;
                Pitch.pendingAction = -1;
                // For a non-hold press against the heading, a non-zero [23] keeps the current
                // heading and sets holdDirection; otherwise a turn is requested unless [63] is 48
                // or 75.
                if(controlledUnit[23] != 0)
                {
                    holdDirection = true;
                    dir = Pitch.motionState[11];
                } else
                if(controlledUnit[63] != 48 && controlledUnit[63] != 75)
                    turnRequested = true;
            }
            // State 10 only records the angle in Pitch.pendingAction and leaves the heading alone.
            if(facing && controlledUnit[28] == 10)
            {
                Pitch.pendingAction = dir;
                return;
            }
            if(facing && controlledUnit[23] > 0)
            {
                // limit the turn per step
                int turnStep;
                // While [23] is positive, the heading moves at most 19 per call: if byteAngleDiff
                // gives 40, the heading moves 19 toward dir, and if it gives 10, the heading lands
                // on dir.
                if((turnStep = MathUtil.byteAngleDiff(Pitch.motionState[11], dir)) > 19 || turnStep < -19)
                {
                    if(turnStep > 0)
                        Pitch.setDribbleHeading(Pitch.motionState[11] + 19);
                    else
                        Pitch.setDribbleHeading(Pitch.motionState[11] - 19);
                } else
                {
                    Pitch.setDribbleHeading(dir);
                }
            } else
            {
                Pitch.setDribbleHeading(dir);
            }
        } else
        if(controlledUnit[28] == 13)
        {
            int current[] = Pitch.getCurrentUnit();
            int dr = MathUtil.byteAngleDiff(controlledUnit[35], dir);
            int dra = MathUtil.abs(dr);
            // The unit chases only when dir is within 16 of [35] and [36] is under 15; otherwise
            // [17] gets a fixed value and dir is written to [21] unchanged.
            if(dra < 16 && controlledUnit[36] < 15)
            {
                // With bit 0x20 of motionState[6] set and the current unit in state 9 with a
                // smaller [36], the aim becomes a point beside the current unit, along its facing
                // [22] turned by 16 in the direction given by the sign of byteAngleDiff([35],
                // current[22]).
                if((Pitch.motionState[6] & 0x20) != 0 && current[28] == 9 && current[36] < controlledUnit[36])
                {
                    int b1;
                    if((b1 = MathUtil.byteAngleDiff(controlledUnit[35], current[22])) > 0)
                        dir = MathUtil.atan2(current[0] + (MathUtil.sin(current[22] + 16) << 1 >> 8) - controlledUnit[0], current[1] + (MathUtil.cos(current[22] + 16) << 1 >> 8) - controlledUnit[1]);
                    else
                        dir = MathUtil.atan2(current[0] + (MathUtil.sin(current[22] - 16) << 1 >> 8) - controlledUnit[0], current[1] + (MathUtil.cos(current[22] - 16) << 1 >> 8) - controlledUnit[1]);
                } else
                {
                    dir = controlledUnit[35];
                }
                // [17] gets one of two values depending on whether a trajectory is flagged.
                if(BallTrajectory.hasTrajectoryFlag())
                    controlledUnit[17] = 264;
                else
                    controlledUnit[17] = 260;
            } else
            {
                controlledUnit[17] = 4352;
            }
            controlledUnit[21] = dir;
        } else
        if(controlledUnit[28] == 139)
        {
            // State 139 targets the active side's unit at index [57].
            int ix = controlledUnit[57];
            int target[] = Pitch.units[AiDriver.activeSide][ix];
            int bearing = MathUtil.angleBetween(controlledUnit, target);
            int targetDistSq = MathUtil.squaredDistance(controlledUnit, target);
            // Out of reach when 512 or more units away or when dir is outside 49 of the bearing.
            // outOfReach is then set only if dir is more than 71 from the bearing, or from
            // target[22] when targetDistSq is under 188498, and inReach stays unset.
            if(MathUtil.squaredDistance(controlledUnit, target) >= 0x40000 || !MathUtil.inRangeWrapped(dir, bearing - 49 & 0xff, bearing + 49 & 0xff))
            {
                if(targetDistSq < 188498)
                    bearing = target[22];
                int dra3 = MathUtil.angleDiff(dir, bearing);
                if(dra3 > 71)
                    outOfReach = true;
                return;
            }
            // inReach needs both closeness and a dir inside the arc.
            inReach = true;
        } else
        if(controlledUnit[28] != 12 && controlledUnit[28] == 10)
        {
            int dr = MathUtil.byteAngleDiff(controlledUnit[35], dir);
            if(MathUtil.abs(dr) < 64)
                controlledUnit[22] = dir;
            else
                controlledUnit[22] = controlledUnit[35] + (dr > 0 ? 64 : -64);
            controlledUnit[21] = controlledUnit[22];
            Pitch.motionState[11] = dir;
        }
	}
}
