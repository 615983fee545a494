package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;
import org.junit.Test;

/** Choosing a game in "more games" hands its address to the platform and leaves (own JVM: it ends the MIDlet). */
public class MoreGamesTest
{
    /**
     * Taps x 120, y 300 (130 + 4 * 40 + 10).
     */
    @Test
    public void choosingAGameLeavesTheProgram() throws Exception
    {
        Phone.toFrontEnd();
        Phone.tap(120, 130 + 4 * 40 + 10);
        assertTrue("more games", Phone.waitState(8, 2000));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Polls for up to 40 × 100 ms = 4 s for the MIDlet to end.
        for (int t = 0; t < 40 && SDKMIDlet.isActive(); t++)
            Phone.waitMs(100);
        assertFalse("the MIDlet has left for the chosen game", SDKMIDlet.isActive());
    }
}
