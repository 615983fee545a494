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

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.toFrontEnd();
    }

    static void hold(int key, int ms) throws InterruptedException
    {
        Clock.getInstance().keyPressed(key);
        Thread.sleep(ms);
        Clock.getInstance().keyReleased(key);
        Thread.sleep(250);
    }

    static boolean waitAi(int state, int phase, long ms) throws InterruptedException
    {
        for (long t = 0; t < ms && !(AiDriver.currentState == state && (phase < 0 || AiDriver.phase == phase)); t += 50)
            Thread.sleep(50);
        return AiDriver.currentState == state;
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
        assertTrue(AiDriver.panels[0] instanceof Stats);
        assertFalse(AiDriver.panels[1] instanceof Stats);

        // kick-off: the whistle waits for the player (fire held), who then aims sideways and plays the ball
        assertTrue("kick-off waits", waitAi(1, 4, 40000));
        hold(Phone.FIRE, 700);
        assertTrue("in play", waitAi(2, -1, 3000));
        Phone.key(Phone.DOWN);
        Phone.key('0');
        Thread.sleep(500);
        assertTrue("the ball was played", Pitch.motionState[0] > 14000);
        int clock = AiDriver.colCursor;
        Thread.sleep(1500);
        assertTrue("the clock runs", AiDriver.colCursor != clock);

        // open play: the CPU runs at the loose ball and wins it; the player's man runs on a held direction
        for (int t = 0; t < 150 && (Pitch.currentUnit == null || Pitch.currentUnit[12] != 1); t++)
            Thread.sleep(100);
        assertTrue("the CPU won the ball", Pitch.currentUnit != null && Pitch.currentUnit[12] == 1);
        int[] mine = AiDriver.panels[0].profile;
        int x = mine[0], y = mine[1];
        hold(Phone.UP, 600);
        assertTrue("the player's man runs", mine[0] != x || mine[1] != y);

        // half time: the interval screen, Continue, and the CPU kicks off the second half
        for (int k : CLOCK_TO_END)
            Phone.key(k);
        assertTrue("half time", Phone.waitState(7, 20000));
        assertEquals(7, Game.currentScreen);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(6, 2000));
        assertEquals(1, AiDriver.level);
        assertTrue("second half in play", waitAi(2, -1, 40000));
        Thread.sleep(1000);
        assertFalse("the CPU took its kick-off", Pitch.isRestartPending());

        // full time: the results (screen 7 in play), then back to the front-end
        for (int k : CLOCK_TO_END)
            Phone.key(k);
        assertTrue("results", waitAi(7, -1, 20000));
        assertEquals(7, Game.currentScreen);
        for (int i = 0; i < 4 && GameEngine.state == 6; i++)
            Phone.key(Phone.FIRE);
        assertTrue("front-end", Phone.waitState(4, 20000));
        assertEquals(1, Game.currentScreen);
    }

    @Test
    public void job5_onTouchHidingTheCanvasPausesThenResumeAndQuit() throws Exception
    {
        Phone.tap(120, 145); // Play
        Phone.tap(120, 145); // Quick match
        assertTrue("play", Phone.waitState(6, 20000));
        // a player on touch kicks off with a tap on the fire button
        assertTrue("kick-off waits", waitAi(1, 4, 40000));
        Phone.tap(159, 374); // the fire button (B, second from the right)
        assertTrue("in play", waitAi(2, -1, 3000));
        Clock clock = Clock.getInstance();
        clock.hideNotify();
        assertTrue(com.ea.sdk.SDKMIDlet.instance.paused);
        int ticks = AiDriver.tickCount;
        Thread.sleep(1200);
        assertEquals("the match stands still", ticks, AiDriver.tickCount);
        clock.showNotify();
        assertTrue("pause screen", Phone.waitState(7, 3000));
        Phone.key(Phone.FIRE); // Resume
        assertTrue("back to play", Phone.waitState(6, 3000));
        Thread.sleep(500);
        assertTrue("play goes on", AiDriver.tickCount > ticks);

        clock.hideNotify();
        clock.showNotify();
        assertTrue(Phone.waitState(7, 3000));
        Phone.key(Phone.UP); // the last item: Quit match
        Phone.key(Phone.FIRE);
        assertTrue("quit to the menu", Phone.waitState(4, 20000));
        assertFalse(Game.inMatch);
    }
}
