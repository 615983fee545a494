package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick match from the front-end to its results, and pause: as a player runs them, by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest
{
    // '*', '9', '9', '1', '6': the code of AiDriver.handleKey that runs the match clock on to the end of the period
    static final int[] CLOCK_TO_END = {'*', '9', '9', '1', '6'};

    /**
     * Runs once for the class: tests run in name order, and each ends on the front-end (state 4)
     * so the next can start from its menus.
     */
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.toFrontEnd();
    }

    /**
     * The 250 ms after the release lets the game read it before the next key comes, so two holds
     * never merge into one press.
     */
    static void hold(int key, int ms) throws InterruptedException
    {
        Clock.getInstance().keyPressed(key);
        Thread.sleep(ms);
        Clock.getInstance().keyReleased(key);
        Thread.sleep(250);
    }

    /**
     * Polls every 50 ms up to ms; a phase below 0 takes any phase. The result checks the state
     * alone, so the phase only decides how long to wait.
     */
    static boolean waitAi(int state, int phase, long ms) throws InterruptedException
    {
        for (long t = 0; t < ms && !(AiDriver.currentState == state && (phase < 0 || AiDriver.phase == phase)); t += 50)
            Thread.sleep(50);
        return AiDriver.currentState == state;
    }

    // plays on until done, at most ms: fire held answers the player's kick-off while it waits for him, a tap on fire
    // his restart (or readies his keeper for a penalty), the left soft key the menu after a goal (Continue)
    static boolean playOn(java.util.function.BooleanSupplier done, long ms) throws InterruptedException
    {
        // Looks once a second and answers at most one thing a second; the last check is returned,
        // so running out of time gives false even mid-play.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 1000)
        {
            // Every branch needs GameEngine.state 6, so nothing is pressed on the interval or
            // results screens that done waits for.
            if (GameEngine.state == 6 && AiDriver.currentState == 13)
                Phone.key(Phone.SOFT_A);
            else if (GameEngine.state == 6 && AiDriver.currentState == 1 && AiDriver.phase == 4)
                hold(Phone.FIRE, 700);
            else if (GameEngine.state == 6 && Pitch.isRestartPending())
                Phone.key(Phone.FIRE);
            Thread.sleep(1000);
        }
        return done.getAsBoolean();
    }

    static void quickMatch() throws InterruptedException
    {
        Phone.key(Phone.FIRE); // Play
        Phone.key(Phone.FIRE); // Quick match
        assertTrue("loading", Phone.waitState(5, 3000));
        assertTrue("play", Phone.waitState(6, 20000));
    }

    @Test
    public void job3_quickMatchKicksOffPlaysBothHalvesAndEndsOnTheFrontEnd() throws Exception
    {
        quickMatch();
        // the player's side (0) reads keys and touch, the CPU's side (1) is driven by tactics
        assertTrue(AiDriver.controllers[0] instanceof Stats);
        assertFalse(AiDriver.controllers[1] instanceof Stats);

        // kick-off: the whistle waits for the player under the message of the keys (screen 21); fire held and let
        // go takes it: the taker passes, along the ground. Read a while first: the kick-off's picks (the keepers) are
        // let go all the same once play is on, and the CPU's pick goes for the ball
        assertTrue("kick-off waits", waitAi(1, 4, 40000));
        // Taken before the kick is played, to compare with the next match's kick-off.
        int[] kickOff = states();
        assertEquals(21, Game.currentScreen);
        Thread.sleep(4000);
        Clock.getInstance().keyPressed(Phone.FIRE);
        Thread.sleep(700);
        Clock.getInstance().keyReleased(Phone.FIRE);
        // motionState[6] is ORed over 200 samples 5 ms apart, about a second: a single sample with
        // 0x8 makes the mask 0x18 and fails the check.
        int flags = 0;
        for (int t = 0; t < 200; t++, Thread.sleep(5))
            flags |= Pitch.motionState[6];
        assertEquals("a pass", 0x10, flags & (0x8 | 0x10));
        assertTrue("in play", waitAi(2, -1, 3000));
        Thread.sleep(300);
        // The ball still at 12311, 16007 in motionState[0] and [1] means it has not been played.
        assertTrue("the kick-off was taken", !Pitch.isRestartPending() && (Pitch.motionState[0] != 12311 || Pitch.motionState[1] != 16007));
        assertNotSame("the CPU's pick is no longer its keeper", Pitch.units[1][0], AiDriver.controllers[1].controlledUnit);
        // colCursor must change within a second of play.
        int clock = AiDriver.colCursor;
        Thread.sleep(1000);
        assertTrue("the clock runs", AiDriver.colCursor != clock);

        // his pick runs the way the key points on the screen (and stops soon after it is let go)
        int[] mine = AiDriver.controllers[0].controlledUnit;
        // projectPoint leaves the unit's screen position in Controls.screenPos.
        Controls.projectPoint(mine[0], mine[1], 0);
        int x = Controls.screenPos[0], y = Controls.screenPos[1];
        hold(Phone.UP, 600);
        Thread.sleep(500);
        Controls.projectPoint(mine[0], mine[1], 0);
        // The rise must beat twice the sideways drift plus 10: a drift of 5 needs more than 20 up.
        assertTrue("up the screen", y - Controls.screenPos[1] > 2 * MathUtil.abs(Controls.screenPos[0] - x) + 10);
        x = Controls.screenPos[0];
        y = Controls.screenPos[1];
        hold('6', 600);
        Controls.projectPoint(mine[0], mine[1], 0);
        assertTrue("6 to the right", Controls.screenPos[0] - x > 2 * MathUtil.abs(Controls.screenPos[1] - y) + 10);

        // the pause key pauses; resumed, the clock goes on from where it stood
        clock = AiDriver.cursorIndex * 60 + AiDriver.colCursor;
        Phone.key(-11);
        assertTrue("paused", Phone.waitState(7, 3000));
        Thread.sleep(6000);
        Phone.key(Phone.FIRE); // Resume
        assertTrue(Phone.waitState(6, 3000));
        Thread.sleep(300);
        assertTrue("the clock kept", AiDriver.cursorIndex * 60 + AiDriver.colCursor - clock < 30);

        // half time: the interval screen, Continue, and the CPU kicks off the second half
        for (int k : CLOCK_TO_END)
            Phone.key(k);
        // Up to 90 s for the interval: the sequence only moves the clock, play has to run on to
        // it.
        assertTrue("half time", playOn(() -> GameEngine.state == 7, 90000));
        assertEquals(7, Game.currentScreen);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(6, 2000));
        // Level 1: the second half.
        assertEquals(1, AiDriver.level);
        assertTrue("second half in play", waitAi(2, -1, 40000));
        Thread.sleep(1000);
        assertFalse("the CPU took its kick-off", Pitch.isRestartPending());

        // full time: the results (screen 7 in play), then back to the front-end
        for (int k : CLOCK_TO_END)
            Phone.key(k);
        assertTrue("results", playOn(() -> AiDriver.currentState == 7, 90000));
        assertEquals(7, Game.currentScreen);
        // At most four fires, stopping once the game leaves play.
        for (int i = 0; i < 4 && GameEngine.state == 6; i++)
            Phone.key(Phone.FIRE);
        assertTrue("front-end", Phone.waitState(4, 20000));
        assertEquals(1, Game.currentScreen);

        // the next match starts afresh: at its kick-off every unit stands as at the first (none still chases
        // the ball from the last match), and its taker takes it
        quickMatch();
        assertTrue("second kick-off waits", waitAi(1, 4, 40000));
        assertArrayEquals("the units as at the first kick-off", kickOff, states());
        // The taker is unit 9 of the player's side; state 6 marks him at the kick-off.
        int[] taker = Pitch.units[0][9];
        assertEquals(6, taker[28]);
        hold(Phone.FIRE, 700);
        assertTrue("in play", waitAi(2, -1, 3000));
        Thread.sleep(300);
        // The same array, not just equal values.
        assertSame("the taker played the ball", taker, Pitch.lastKicker);
        Phone.key(-11);
        assertTrue(Phone.waitState(7, 3000));
        // From the first item, UP moves to the last, Quit match.
        Phone.key(Phone.UP); // Quit match
        Phone.key(Phone.FIRE);
        assertTrue("quit to the menu", Phone.waitState(4, 20000));
    }

    // the states (Pitch.units' [28]) of both sides' eleven
    static int[] states()
    {
        // i / 11 is the side, i % 11 the unit: i = 13 reads unit 2 of side 1.
        int[] states = new int[22];
        for (int i = 0; i < 22; i++)
            states[i] = Pitch.units[i / 11][i % 11][28];
        return states;
    }

    // The pause button, tapped once the replay after a goal is over (there the button skips the replay).
    static void tapPause() throws InterruptedException
    {
        // Waits at most 10 s (200 × 50 ms); after that the tap is sent anyway.
        for (int t = 0; t < 200 && AiDriver.currentState == 13; t++)
            Thread.sleep(50);
        Phone.tap(27, 374);
    }

    @Test
    public void job5_onTouchHidingTheCanvasOrThePauseButtonPausesThenResumeAndQuit() throws Exception
    {
        Phone.tap(120, 145); // Play
        Phone.tap(120, 145); // Quick match
        assertTrue("play", Phone.waitState(6, 20000));
        // a player on touch kicks off with a tap on the fire button
        assertTrue("kick-off waits", waitAi(1, 4, 40000));
        Phone.tap(159, 374); // the fire button (B, second from the right)
        assertTrue("in play", waitAi(2, -1, 3000));
        Phone.tap(213, 374); // the taker plays the ball with the button on the right (A)
        Thread.sleep(300);
        assertTrue("the ball was played", Pitch.motionState[0] != 12311 || Pitch.motionState[1] != 16007);
        Clock clock = Clock.getInstance();
        // Hiding the canvas must pause at once and stop the ticks: tickCount stays the same over
        // 1.2 s.
        clock.hideNotify();
        assertTrue(com.ea.sdk.SDKMIDlet.instance.paused);
        int ticks = AiDriver.tickCount;
        Thread.sleep(1200);
        assertEquals("the match stands still", ticks, AiDriver.tickCount);
        // Shown again, it comes back to the pause screen, not straight to play.
        clock.showNotify();
        assertTrue("pause screen", Phone.waitState(7, 3000));
        Phone.key(Phone.FIRE); // Resume
        assertTrue("back to play", Phone.waitState(6, 3000));
        Thread.sleep(500);
        assertTrue("play goes on", AiDriver.tickCount > ticks);

        // the pause button (bottom left) pauses; resumed, the clock goes on from where it stood
        int time = AiDriver.cursorIndex * 60 + AiDriver.colCursor;
        // No goal has been scored yet, so there is no replay to wait out as in tapPause.
        Phone.tap(27, 374);
        assertTrue(Phone.waitState(7, 3000));
        Thread.sleep(6000);
        Phone.tap(120, 145); // Resume
        assertTrue(Phone.waitState(6, 3000));
        Thread.sleep(300);
        assertTrue("the clock kept", AiDriver.cursorIndex * 60 + AiDriver.colCursor - time < 30);

        // it pauses at each tap, also after a resume by a key, and in the next match after a quit by keys
        for (int i = 0; i < 2; i++)
        {
            tapPause();
            assertTrue("paused " + i, Phone.waitState(7, 3000));
            Phone.key(Phone.FIRE); // Resume
            assertTrue(Phone.waitState(6, 3000));
            Thread.sleep(1000);
        }
        tapPause();
        assertTrue(Phone.waitState(7, 3000));
        Phone.key(Phone.UP); // the last item: Quit match
        Phone.key(Phone.FIRE);
        assertTrue("quit to the menu", Phone.waitState(4, 20000));
        // The quit must clear inMatch, or the next match's pause tap goes unanswered.
        assertFalse(Game.inMatch);
        quickMatch();
        Thread.sleep(1000);
        tapPause();
        assertTrue("paused in the next match", Phone.waitState(7, 3000));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("quit to the menu", Phone.waitState(4, 20000));
    }
}
