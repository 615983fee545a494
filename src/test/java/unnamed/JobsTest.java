package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs a player runs, from the MIDlet's start, through keys and the touch screen. */
public class JobsTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void startShowsLogosAndReachesTheFrontEnd() throws Exception
    {
        // Start-up runs before the sound prompt, so up to 10 s; fire answers the prompt.
        assertTrue("sound prompt", Phone.waitState(1, 10000));
        Phone.key(Phone.FIRE);
        assertTrue("logos", Phone.waitState(2, 3000));
        assertTrue("front-end", Phone.waitState(3, 20000));
    }
}
