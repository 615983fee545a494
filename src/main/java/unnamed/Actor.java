/*
 * Holds control state for one side: a large set of boolean request and status flags, the
 * controlled unit, several unit arrays, input bits and a timing meter. Subclasses supply the
 * decision, frame and key-layout steps. handleCommand turns a command code and a unit's entries
 * into flags. setControlledUnit swaps the controlled unit and clears flags. advanceAlongLine
 * slides a point along a line between AiDriver positions while input is held. updateMeter rebuilds
 * the meter's threshold zones and runs its timer. Most inputs are static fields of AiDriver and
 * Pitch, so results depend on when these run relative to those updates.
 */
package unnamed;

public abstract class Actor {

	abstract boolean isDone();
	abstract void pickUnit( boolean filter );
	abstract void updateFrame();
	abstract void setKeyLayout(int layout);
    
    /**
     * clearFlagsA and clearFlagsB each reset a different subset of these flags. handleCommand and
     * setControlledUnit set or clear them.
     */
    public boolean selected, turning, jumping, falling, shotRequested, stunned, switchRequested, passRequested, doubleTapPass;
    public boolean finishing, cornered, swinging, pauseRequested, blocking, sprinting, crouching, aiming, reloading;
    public boolean dodging, resumeRequested, rooted, silenced, poisoned, wounded, enraged, pressing, meterTackle, marked;
    public boolean dying, recovering, charging, casting;
    public boolean confirmed, hasSlots, defeated, isValid;
    public boolean handling, holdDirection, inReach, outOfReach, phaseAdvanced, releasing, secondaryAction, turnRequested;
    
    public int health, lineDistance;
    /**
     * Frames left before advanceAlongLine starts pulling lineDistance back. It is refilled to
     * AiDriver.extraBb on every held frame.
     */
    private int cooldown;
    public boolean holding;
    public int[]  controlledUnit, targetData, altData, spawnData, lastData;
    public int linePointX, linePointY, steerTimer, teamSide, inputBits, lastInputBits, level;
    public boolean enabled;
    public AiState timingMeter;

    public Actor(final int teamSide) {
        this.teamSide = teamSide;
        this.timingMeter = new AiState();
    }
    
    public void setInputBits( int inputBits ) {
    	this.inputBits = inputBits;
    }

	// moves the actor along the line from the start point towards restartTaker while held, back again after the cooldown
	public final void advanceAlongLine() {
        int x;
        int y;
        
        int[] lineStart = AiDriver.currentWaypoint();
        int[] lineEnd = AiDriver.restartTaker;
        
        // With goalFlag 0, the line starts at kickAim instead of the current waypoint.
        if (AiDriver.goalFlag == 0) {
            lineStart = AiDriver.kickAim;
        }

        int endpointDist = MathUtil.distance(lineStart, lineEnd);
        int angle = MathUtil.angleBetween(lineStart, lineEnd);
        // Holding grows lineDistance by extraBa. After release, it waits out cooldown frames, then
        // shrinks by extraBa per frame.
        if (holding) {
        	lineDistance += AiDriver.extraBa;
            cooldown = AiDriver.extraBb;
        } else if (cooldown <= 0) {
        	lineDistance -= AiDriver.extraBa;
        } else {
            --cooldown;
        }
        
        // Clamped to 0..endpointDist so the point never passes either end. With an end 500 away, a
        // lineDistance of 520 becomes 500.
        lineDistance = MathUtil.min(lineDistance, endpointDist);
        lineDistance = MathUtil.max(lineDistance, 0);
        // The products are shifted right by 16, so table values act as fractions of 65536. x uses
        // sin and y uses cos, matching angleBetween, which passes the x difference first to atan2.
        x = lineStart[0] + (MathUtil.sin(angle) * lineDistance >> 16);
        y = lineStart[1] + (MathUtil.cos(angle) * lineDistance >> 16);
        this.linePointX = x;
        this.linePointY = y;
    }
	
	/**
	 * Sets a new controlledUnit if it differs from the current one.
	 * Dropping a controlledUnit whose entry 28 is 13 notifies Pitch first;
	 * the flags are cleared unless the new controlledUnit is Pitch.lastKicker.
	 */
	public final void setControlledUnit(final int[] newUnit) {
        // Compared by reference, so passing the current array again changes nothing, flags
        // included.
        if (controlledUnit != newUnit) {
            if (newUnit == null && controlledUnit != null && controlledUnit[28] == 13) {
                Pitch.orderUnit(controlledUnit, 0, 0, 71);
            }

            // switchRequested is cleared on every change, even when clearFlagsA is skipped for
            // Pitch.lastKicker.
            switchRequested = false;
            if (newUnit != Pitch.lastKicker) {
                clearFlagsA();
            }

            controlledUnit = newUnit;
        }
    }

    /**
     * Turns a command code into request flags for the given unit. It records the unit in
     * AiDriver.boardSnapshot, and also in lastData unless entries 32 and 33 are both -1.
     */
    public final void handleCommand( final int commandCode, final int[] unit ) {

        AiDriver.boardSnapshot = unit;

        // With both entries at -1 the command code is ignored. Facing within 64 steps (a quarter
        // turn) of entry 22 inside the goal zone sets cornered; anything else sets charging.
        if (unit[32] == -1 && unit[33] == -1) {
            if ( MathUtil.angleDiff(unit[14], unit[22]) < 64 && AiDriver.isInGoalZone(Pitch.getAttackDirection(unit[12]))) {
                cornered = true;
            } else {
                charging = true;
            }
            
        } else {
	        // Codes other than 0 to 3 set nothing here. finishing is not reset first, so case 2
	        // and case 3 can leave the value it already held.
	        switch (commandCode) {
	
	            case 0: {
	                if (unit[32] == -1 || targetData == null) {
	                    passRequested = true;
	                    wounded = true;
	                    finishing = false;
	                } else {
	                    wounded = true;
	                    enraged = true;
	                    finishing = false;
	                }
	                break;
	            }
	            case 1: {
	                wounded = true;
	                doubleTapPass = true;
	                finishing = false;
	                break;
	            }
	            case 2: {
	                if (unit[33] != -1) {
	                    finishing = true;
	                    break;
	                }
	                break;
	            }
	            case 3: {
	                passRequested = true;
	                swinging = true;
	                if (altData != null) {
	                    enraged = true;
	                    break;
	                }
	                break;
	            }
	        }
	        
            // A missing entry 32 forces finishing whatever the command was.
            if (unit[32] == -1) {
                finishing = true;
            }
            lastData = unit;
        }

        // finishing picks which entry is cleared: entry 32 when it is set, otherwise entry 33.
        if (finishing) {
            unit[32] = -1;
        } else {
            unit[33] = -1;
        }
        
        // A pass request in the attacking goal zone during state 2 becomes a shot request instead.
        if ( passRequested && AiDriver.isInGoalZone(Pitch.getAttackDirection(AiDriver.activeSide)) 
        		&& AiDriver.currentState == 2 ) {
            shotRequested = true;
            passRequested = false;
        }
    }
    
    /**
     * Recomputes the threshold zones of the active timingMeter and advances its timer.
     */
    public final void updateMeter() {
        // Nothing happens unless the meter is active. The thresholds are filled as triples of
        // start, end and zone kind, each triple starting where the previous one ended.
        if (timingMeter.isActive()) {
            int[] zones = timingMeter.thresholds;
            if (timingMeter.type == 1) {
                // For type 1, a target on this side's near half releases the meter unless AiDriver
                // is in state 8. The zones are still recomputed below.
                if (AiDriver.isOnNearSide(this.teamSide, timingMeter.target) && AiDriver.currentState != 8) {
                	timingMeter.release();
                }

                AiDriver.setBounds(Pitch.getAttackDirection(teamSide) ^ 1);

                int dist = MathUtil.distanceTo(timingMeter.target, AiDriver.targetX, AiDriver.targetY);
                // Distance becomes a 0..100 centre. Example: a target 9600 away gives relDist 128
                // and center 50. With target[38] at 80 and aiErrorMargin at 100, spread is max(20,
                // 40 * 50 / 100) = 20, so the zones are 0-30 kind 3, 30-70 kind 2 and 70-100 kind
                // 0.
                int relDist = (dist << 8) / 19200;

                int center = relDist * 100 >> 8;
                int distradius = timingMeter.target[38] * 50 / 100;
                int spread = MathUtil.max(20, distradius * (100 - center) / 100 * AiDriver.aiErrorMargin / 100);
                // spread is capped at 70. center is then pushed in by spread plus 15 from
                // whichever edge it crowds; the lower-edge check runs last, so it wins when both
                // apply.
                if (spread + 30 > 100) {
                    spread = 70;
                }
                if (center + spread + 15 > 100) {
                    center = 100 - (spread + 15);
                }
                if (center - (spread + 15) < 0) {
                    center = spread + 15;
                }
                zones[0] = 0;
                zones[1] = center - spread;
                zones[2] = 3;
                zones[3] = center - spread;
                zones[4] = center + spread;
                zones[5] = 2;
                zones[6] = center + spread;
                zones[7] = 100;
                zones[8] = 0;
            }
            else if (timingMeter.type == 0) {
                if (controlledUnit != null) {
                    // Closeness to Pitch.motionState scores 100 at zero distance and 0 at 1024,
                    // then gets half the meter priority added.
                    int dist = 100 - MathUtil.distance(controlledUnit, Pitch.motionState) * 100 / 1024;
                    int priority = dist + (timingMeter.priority >> 1);

                    if (Pitch.currentUnit != null) {
                        final int angle = MathUtil.angleBetween(Pitch.currentUnit, controlledUnit);
                        int angleDiff = MathUtil.angleDiff(Pitch.currentUnit[22], angle);

                        // Scaled by the gap between currentUnit's facing and the direction to
                        // controlledUnit, using 8 fractional bits. A score of 100 with a 90-step
                        // gap gives (25600 / 180) * 90 >> 8 = 49.
                        priority = (priority << 8) / 180 * (180 - angleDiff) >> 8;
                    }

                    int begin = priority * 74 / 100;
                    // begin is the width of the middle zone, clamped to 1..75 after scaling by
                    // aiErrorMargin. At 75, the outer edges 50 - 37 - 13 and 50 + 37 + 13 land
                    // exactly on 0 and 100.
                    begin = MathUtil.min(MathUtil.max(begin * AiDriver.aiErrorMargin / 100, 1), 75);

                    // Five zones symmetric about 50. For example, begin 40 gives 0-17 kind 0,
                    // 17-30 kind 2, 30-70 kind 1, 70-83 kind 2 and 83-100 kind 0.
                    zones[0] = 0;
                    zones[1] = 50 - begin / 2 - 13;
                    zones[2] = 0;
                    zones[3] = 50 - begin / 2 - 13;
                    zones[4] = 50 - begin / 2;
                    zones[5] = 2;
                    zones[6] = 50 - begin / 2;
                    zones[7] = 50 + begin / 2;
                    zones[8] = 1;
                    zones[9] = 50 + begin / 2;
                    zones[10] = 50 + begin / 2 + 13;
                    zones[11] = 2;
                    zones[12] = 50 + begin / 2 + 13;
                    zones[13] = 100;
                    zones[14] = 0;
                }
            }
            else if (timingMeter.type == 2) {
                int[] target;
                // Uses Pitch's second target when there is one, otherwise the first. With neither,
                // the zones keep their earlier values.
                if ((target = Pitch.getSecondTarget(controlledUnit)) != null || (target = Pitch.getTarget(controlledUnit)) != null) {
                    final int distRatio = (target[36] << 8) * 100 / 100;
                    int distRadius = 20 + (distRatio - 20 * 64) * 60 / 19200;
                    distRadius = MathUtil.max(MathUtil.min(distRadius, 80), 20);
                    int weight = 105 - ((this.controlledUnit[45] - 30) >> 1);
                    int ratio = (distRatio - (24 * 64)) * weight / distRatio;
                    final int low = (ratio <= 100) ? ((ratio - 50) * distRadius / 50) : distRadius;
                    final int high = distRadius + 243 * (100 - distRadius) / (((distRatio - 40 * 128) << 1 >> 8) + 372 + 114);
                    final int margin = (low * (100 - AiDriver.aiErrorMargin) / 100);
                    int lower = low + margin;
                    int upper = high - margin;
                    // The window is widened to at least 20 before clamping, so clamping at 0 or
                    // 100 can still narrow it afterwards.
                    if (upper - lower < 20) {
                        upper = lower + 20;
                    }
                    lower = MathUtil.max(lower, 0);
                    upper = MathUtil.min(upper, 100);
                    zones[0] = 0;
                    zones[1] = lower;
                    zones[2] = 3;
                    zones[3] = lower;
                    zones[4] = upper;
                    zones[5] = 2;
                    zones[6] = upper;
                    zones[7] = 100;
                    zones[8] = 0;
                }
            }
            AiState meter = this.timingMeter;

            // In AiDriver state 4, or in game mode 5 outside a bonus round, the meter drops to
            // state 0 and is neither clamped nor timed.
            if (AiDriver.currentState == 4 || (AiDriver.gameMode == 5 && !AiDriver.isBonusRound)) {
                meter.state = 0;
                return;
            }
            if (meter.target != null) {
                new StringBuffer().append("player whom instantiated it:   team ").append(meter.target[12])
                        .append("  playerid :").append(meter.target[9]).toString();
            }
            for (int i = 0; i < meter.zoneCount << 1; ++i) {
                meter.thresholds[i] = MathUtil.max(meter.thresholds[i], 0);
                meter.thresholds[i] = MathUtil.min(meter.thresholds[i], 100);
            }
            // In state 1, lastTick accumulates elapsed ms. That is a fixed 5 per call when
            // Game.mode is 4; otherwise it is real time since startTime, which is then restarted.
            // Reaching timeout releases the meter instead of ticking it.
            if (meter.state == 1) {
            	if(Game.mode == 4) {
            		meter.elapsedTime = 5;
            		meter.lastTick += meter.elapsedTime;
            	} else {
            		meter.elapsedTime =  (System.currentTimeMillis() - meter.startTime);
            		meter.lastTick += meter.elapsedTime;
            		meter.startTime = System.currentTimeMillis();
            	}
                if (meter.lastTick >= meter.timeout) {
                    meter.release();
                    return;
                }
                meter.tick();
            }
            // A meter in state 4 starts timing once Pitch.motionState comes within 256 * 15 of its
            // target. startTime is reset so the first interval starts from that moment.
            if (meter.state == 4 && meter.target != null) {
                final int targetDist = MathUtil.distance(Pitch.motionState, meter.target);
                if (targetDist <= 256 * 15) {
                	meter.startTime = System.currentTimeMillis();
                    meter.state = 1;
                }
            }
        }
    }
    
    /**
     * Unlike clearFlagsA, this also clears doubleTapPass, finishing and wounded, and leaves
     * jumping, switchRequested and casting as they are.
     */
    public final void clearFlagsB() {
        this.stunned = false;
        this.blocking = false;
        this.shotRequested = false;
        this.turning = false;
        this.recovering = false;
        this.charging = false;
        this.falling = false;
        this.swinging = false;
        this.reloading = false;
        this.passRequested = false;
        this.doubleTapPass = false;
        this.finishing = false;
        this.crouching = false;
        this.aiming = false;
        this.sprinting = false;
        this.wounded = false;
        this.enraged = false;
        this.cornered = false;
        this.marked = false;
        this.pressing = false;
    }

    public final void clearFlagsA() {
        this.stunned = false;
        this.blocking = false;
        this.jumping = false;
        this.shotRequested = false;
        this.turning = false;
        this.switchRequested = false;
        this.charging = false;
        this.falling = false;
        this.swinging = false;
        this.reloading = false;
        this.passRequested = false;
        this.crouching = false;
        this.aiming = false;
        this.sprinting = false;
        this.enraged = false;
        this.marked = false;
        this.pressing = false;
        this.cornered = false;
        this.casting = false;
        this.recovering = false;
    }
    
    public final void clearInput() {
        this.inputBits = 0;
        this.lastInputBits = 0;
    }
    
    public final void clearPaths() {
        this.targetData = null;
        this.altData = null;
    }

    /**
     * Clears the clearFlagsB set and both path arrays. Input bits and controlledUnit are left
     * untouched.
     */
    public final void resetState() {
        clearFlagsB();
        clearPaths();
    }
}
