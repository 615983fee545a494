package unnamed;

import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in MicroEmulator's headless host and presses its keys and screen. */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_A = -6, SOFT_B = -7;

    private static boolean started;

    static synchronized void start() throws Exception
    {
        // Synchronized, so the headless host starts only once per JVM and later test classes reuse
        // it.
        if (!started)
        {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "com.ea.sdk.SDKMIDlet"});
        }
        // Waits up to 200 × 50 ms = 10 s for the Clock and its engine, and returns even if they
        // never appear.
        for (int i = 0; i < 200 && (Clock.getInstance() == null || Clock.getInstance().engine == null); i++)
            Thread.sleep(50);
    }

    /** Starts the MIDlet and answers its sound prompt: the front-end (state 4) is up. */
    static void toFrontEnd() throws Exception
    {
        start();
        // The prompt is answered only before state 3; later calls go straight to waiting for state
        // 4.
        if (GameEngine.state < 3)
        {
            org.junit.Assert.assertTrue("sound prompt", waitState(1, 10000));
            key(FIRE);
        }
        org.junit.Assert.assertTrue("front-end", waitState(4, 30000));
    }

    static void waitMs(long ms) throws InterruptedException
    {
        Thread.sleep(ms);
    }

    static void key(int keyCode) throws InterruptedException
    {
        // A key is held for 150 ms and then left for 250 ms, so each press takes 400 ms.
        Clock.getInstance().keyPressed(keyCode);
        Thread.sleep(150);
        Clock.getInstance().keyReleased(keyCode);
        Thread.sleep(250);
    }

    static void tap(int x, int y) throws InterruptedException
    {
        Clock.getInstance().pointerPressed(x, y);
        Thread.sleep(150);
        Clock.getInstance().pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** Waits until GameEngine is in state s, at most ms; true when it got there. */
    static boolean waitState(int s, long ms) throws InterruptedException
    {
        // Checks every 50 ms, so it may return up to 50 ms after the state is reached.
        for (long t = 0; t < ms && GameEngine.state != s; t += 50)
            Thread.sleep(50);
        return GameEngine.state == s;
    }
}
