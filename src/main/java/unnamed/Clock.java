/*
 * Turns the platform's key and pointer callbacks into a queue of timed events and per-frame key
 * bitmasks for the game engine. Each callback returns at once while inputLock is above zero.
 * Otherwise it stores its event in three parallel 512-slot arrays, stamped with the current time
 * minus the paused total, and key callbacks also set a bit in static press, release or repeat
 * masks. Once per frame, refresh merges those masks into keysDown and drains the queue into the
 * engine in arrival order. Painting and engine creation wait until init has run once, and showing
 * or hiding the canvas resumes or pauses the game.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that queues key and pointer events from system callbacks in a 512-slot ring buffer and
 * replays them through refresh. Timestamps leave out paused time.
 */
public final class Clock extends Canvas
{
    private Painter screen;
    public EngineApi engine;
    /**
     * The three event arrays share one slot index. Type codes used here are 1 key press, 2 key
     * release, 5 pointer press, 6 pointer release and 7 pointer drag.
     */
    private int[] eventTypes = new int[512];
    private int[] eventData = new int[512];
    private long[] eventTimes = new long[512];
    /**
     * writeIndex equal to readIndex means the queue is empty, so at most 511 events wait at once.
     */
    private int writeIndex = 0;
    private int readIndex = 0;
    private static Clock instance = null;
    private static String text = null;
    private static int keysDown;
    private static int keysPressed;
    private static int keysRepeated;
    private static int keysReleased;
    /**
     * While this is above zero, every input callback returns without recording anything. Each
     * refresh call lowers it by one.
     */
    private static int inputLock;
    private long startTime = 0L;
    private boolean initialized = false;
    private int pendingState = 0;
    private int pressThreshold = 5;
    private int dragThreshold = 3;
    private int holdThreshold = 3;
    private int lastKey = -1;
    private static int[] keyCodes = new int[] {
        -6, -1, -7, -3, -5, -4, '*', -2, '#'
    };
    private boolean[] keyHeld;
    public final void refresh()
    {
        if(inputLock > 0)
            inputLock--;
        // Releases are cleared before presses are added, and only release bits that were also
        // pressed this frame survive. Example: a key with mask 4 pressed and released between two
        // refreshes gets bit 4 in keysDown for one frame, and the next refresh then clears it, so
        // a quick tap is never lost.
        keysDown &= ~keysReleased;
        keysDown |= keysPressed;
        keysReleased &= keysPressed;
        keysPressed = 0;
        keysRepeated = 0;
        while(writeIndex != readIndex)
        {
            int type = eventTypes[readIndex];
            // Types 3 and 4 pass their data through unchanged. All other types go through
            // keyToMask, though the pointer handlers below use the raw data instead.
            int key = eventTypes[readIndex] == 3 || eventTypes[readIndex] == 4 ? eventData[readIndex] : keyToMask(eventData[readIndex]);
            int data = eventData[readIndex];
            long time = eventTimes[readIndex];
            if(++readIndex == 512)
                readIndex = 0;
            if(type == 1)
                engine.keyPressed(key, time);
            if(type == 2)
                engine.keyReleased(key, time);
            // Pointer events carry x in the high and y in the low 16 bits
            if(type == 5)
                engine.onPointerPressed(data >> 16, data &= 65535, time);
            if(type == 6)
                engine.onPointerReleased(data >> 16, data & 65535, time);
            if(type == 7)
                engine.onPointerDragged(data >> 16, data & 65535, time);
        }

    }

    /**
     * Maps a key code to a single bit, and to 0 for unknown codes so they leave every mask
     * unchanged. Digits use bits 7 to 16 (for example '3', code 51, gives 128 << 3 = 1024), '*'
     * uses bit 17 and '#' uses bit 18.
     */
    private static int keyToMask(int keyCode)
    {
        if(keyCode == -1024)
            return 67108864;
        if(keyCode == -1024)
            return 134217728;
        if(keyCode == -1024)
            return 268435456;
        if(keyCode == -1024)
            return 536870912;
        if(keyCode == -1024)
            return 1073741824;
        if(keyCode == -1024)
            return Integer.MIN_VALUE;
        if(keyCode == -1)
            return 1;
        if(keyCode == -2)
            return 2;
        if(keyCode == -3)
            return 4;
        if(keyCode == -4)
            return 8;
        if(keyCode == -5)
            return 16;
        if(keyCode == -6)
            return 32;
        if(keyCode == -8)
            return 8388608;
        if(keyCode == -7)
            return 64;
        if(keyCode == -13)
            return 2097152;
        if(keyCode == -14)
            return 4194304;
        if(keyCode == 4098)
            return 1048576;
        if(keyCode == -11)
            return 524288;
        if(keyCode >= 48 && keyCode <= 57)
            return 128 << keyCode - 48;
        if(keyCode == 42)
            return 131072;
        if(keyCode == 35)
            return 262144;
        return 0;
    }

    /**
     * Drops all key state and every queued event by moving writeIndex onto readIndex. A Clock must
     * have been constructed first, because instance is dereferenced.
     */
    public static void reset(int value)
    {
        inputLock = 0;
        keysDown = 0;
        keysPressed = 0;
        keysRepeated = 0;
        keysReleased = 0;
        instance.writeIndex = instance.readIndex;
    }

    protected final void keyPressed(int keyCode)
    {
        if(inputLock > 0)
            return;
        // The timestamp uses the same pause-excluding clock as now(), so event times and game time
        // stay comparable.
        this.enqueueEvent(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
        keysPressed |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        if(inputLock > 0)
            return;
        keysReleased |= keyToMask(keyCode);
        this.enqueueEvent(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
    }

    /**
     * Repeats only set a mask bit and queue no event, and the next refresh clears that bit.
     */
    protected final void keyRepeated(int keyCode)
    {
        if(inputLock > 0)
            return;
        keysRepeated |= keyToMask(keyCode);
    }

    public static Clock getInstance()
    {
        return instance;
    }

    public static long now()
    {
        return System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal;
    }

    public Clock()
    {
        keyHeld = new boolean[9];
        // The most recently constructed Clock becomes the target of getInstance and reset.
        instance = this;
    }

    private void enqueueEvent(int type, int data, long time)
    {
        // The slot is written before the full check, so when the queue is full the newest event
        // overwrites the oldest. Example: with readIndex 0 and writeIndex 511, writing slot 511
        // wraps writeIndex to 0, and readIndex then skips to 1.
        eventTypes[writeIndex] = type;
        eventData[writeIndex] = data;
        eventTimes[writeIndex] = time;
        if(++writeIndex == 512)
            writeIndex = 0;
        // When the ring buffer is full the oldest event is dropped
        if(writeIndex == readIndex)
        {
            readIndex++;
            if(readIndex == 512)
                readIndex = 0;
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (inputLock > 0) return;
        // Packs the coordinates into one int. Example: x 10, y 20 gives 10 * 65536 + 20 = 655380.
        // The arithmetic shift in refresh gives x back with its sign.
        enqueueEvent(6, (x << 16) | (y & 0xFFFF), System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
    }

    protected final void pointerPressed(int x, int y) {
        if (inputLock > 0) return;
        enqueueEvent(5, (x << 16) | (y & 0xFFFF), System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
    }

    protected final void pointerDragged(int x, int y) {
        if (inputLock > 0) return;
        enqueueEvent(7, (x << 16) | (y & 0xFFFF), System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
    }

    protected final void paint(Graphics graphics)
    {
        // Nothing is drawn before init() creates engine and screen, or while paused. An
        // exception from render abandons the frame.
        if(this.engine == null || this.screen == null)
            return;
        if(SDKMIDlet.instance.paused)
            return;
        // The screen is drawn before the engine renders onto it. BitmapFont is pointed at the same
        // painter so text lands on that frame.
        this.screen.draw(graphics);

        try {
            BitmapFont.setPainter(this.screen);
            this.engine.render(this.screen);
        }
        catch(Exception ignored)
        {
            return;
        }
    }

    public final void init()  {
        // Runs only once. The engine is created and initialised before the painter exists, and
        // paint skips frames until both are set.
        if(this.initialized)
            return;
        this.engine = new EngineFacade(this);
        this.engine.init();
        this.setFullScreenMode(true);
        this.screen = BitmapFont.createPainter();

        this.initialized = true;
    }

    protected final void hideNotify()
    {
        // Visibility drives pausing, and the paused time is what the timestamps subtract.
        SDKMIDlet.instance.pauseGame();
    }

    protected final void showNotify()
    {
        SDKMIDlet.instance.resumeGame();
    }

    public final void setPendingState(int pendingState)
    {
        this.pendingState = pendingState;
    }

    public final int getHeight() {
        return super.getHeight();
    }
}
