package unnamed;

/**
 * The timing meter of one actor. A cursor, level, sweeps 0..100 and back while the meter runs;
 * thresholds holds zoneCount triples {from, to, result} on the same 0..100 scale. State 0 is idle,
 * 4 is armed (Actor starts it once the ball comes near target) and 1 is running.
 */
public final class AiState {

    // time of one sweep of the cursor from 0 to 100
    private static final int SWEEP_MS = 1000;

    public int state, type, zoneCount, priority, level, timeout, phase;
    /**
     * Room for five zones of three ints, so zoneCount must stay at 5 or under.
     */
    public int[] thresholds = new int[15];
    public int[] target;
    public long startTime, lastTick, elapsedTime;

    public final boolean isActive() {
        return state != 0;
    }

    public final boolean isPlaying() {
        return state == 1 || state == 4;
    }

    public final void schedule(int[] target, int zoneCount, int timeout, int type, int priority) {
        this.target = target;
        this.zoneCount = zoneCount;
        this.timeout = timeout;
        this.type = type;
        this.priority = priority;
        level = 0;
        phase = 0;
        lastTick = 0;
        elapsedTime = 0;
        startTime = System.currentTimeMillis();
        state = 4;
    }

    // moves the cursor to where lastTick puts it
    public final void tick() {
        // Triangle wave over a 2000 ms period. lastTick 1500 gives t 1500, folded to 500, so level
        // 50; lastTick 2500 gives t 500, also level 50.
        int t = (int) (lastTick % (SWEEP_MS << 1));
        if (t > SWEEP_MS) {
            t = (SWEEP_MS << 1) - t;
        }
        level = t * 100 / SWEEP_MS;
    }

    // the meter ran out (or was let go) without a press
    public final void release() {
        state = 0;
        phase = 0;
    }

    // the press: the meter stops and keeps the result of the zone the cursor is in
    public final void advance() {
        // Only an armed or running meter takes the press; otherwise phase keeps its value.
        if (isPlaying()) {
            phase = getAction();
            state = 0;
        }
    }

    public final int getPhase() {
        return phase;
    }

    // result of the zone that holds the cursor
    public final int getAction() {
        for (int i = 0; i < zoneCount; i++) {
            // Bounds are inclusive, and the first zone that holds the cursor wins where zones
            // overlap. No match yields 0.
            if (level >= thresholds[i * 3] && level <= thresholds[i * 3 + 1]) {
                return thresholds[i * 3 + 2];
            }
        }
        return 0;
    }

    public final void stop() {
        // Unlike release, phase is kept, so getPhase still gives the last result.
        state = 0;
    }

    public final void reset() {
        state = 0;
        level = 0;
        phase = 0;
        lastTick = 0;
        elapsedTime = 0;
    }
}
