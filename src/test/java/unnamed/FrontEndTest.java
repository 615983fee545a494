/*
 * Drives the running MIDlet from its front-end through Phone's key presses and screen taps, then
 * checks the static state of GameEngine, Game, Controls and AiDriver against what each press
 * should have done. startPhone brings the phone to the front-end once for the whole class, so the
 * tests share one MIDlet. Each screen test begins with mainMenu to undo wherever the previous test
 * left it. NAME_ASCENDING runs the tests in the order of their letter prefixes, which is why the
 * exit test carries "z_".
 */
package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front-end jobs: options, save and load, "more games", texts, name entry, exit (last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest
{
    // Main menu rows (top 130, 40 px each): Play, Options, Help, About, More games, Exit.
    private static int row(int i)
    {
        // The extra 10 puts the tap inside the row's 40 px band rather than on its top edge:
        // row(4) = 130 + 160 + 10 = 300 for More games, row(5) = 340 for Exit.
        return 130 + 40 * i + 10;
    }

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.toFrontEnd();
    }

    private static void mainMenu() throws Exception
    {
        // Up to three presses of SOFT_B back out of nested screens, stopping as soon as screen 1
        // is reached; if three are not enough, the asserts below fail.
        for (int i = 0; i < 3 && Game.currentScreen != 1; i++)
            Phone.key(Phone.SOFT_B);
        assertEquals(4, GameEngine.state);
        assertEquals(1, Game.currentScreen);
    }

    @Test
    public void a_optionsChangeByKeysAndTouch() throws Exception
    {
        mainMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("options", 5, Game.currentScreen);
        boolean sound = GameEngine.soundOn;
        Phone.key(Phone.FIRE);
        assertEquals(!sound, GameEngine.soundOn);
        assertEquals("the player's sound switch", !sound, GameEngine.isSoundEnabled());
        Phone.key(Phone.DOWN);
        int layout = Controls.controlMode;
        Phone.key(Phone.RIGHT);
        // The layouts cycle through three values, so 2 wraps to 0.
        assertEquals((layout + 1) % 3, Controls.controlMode);
        int speed = Game.speedSetting;
        Phone.tap(120, row(2));
        // Speed cycles through 1 to 3: a tap on the speed row advances it once, so 3 becomes 1 and
        // 1 becomes 2.
        assertEquals(speed % 3 + 1, Game.speedSetting);
        Phone.tap(10, 390);
        // The left soft key applies the same row a second time, so a start of 3 goes to 1 and then
        // to 2.
        assertEquals("left soft key chooses the row under the cursor", (speed % 3 + 1) % 3 + 1, Game.speedSetting);
        Phone.tap(230, 390);
        assertEquals("right soft key goes back", 1, Game.currentScreen);
    }

    @Test
    public void b_settingsAndProgressSurviveARestart() throws Exception
    {
        mainMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT_B);
        boolean sound = GameEngine.soundOn;
        int layout = Controls.controlMode, speed = Game.speedSetting;
        AiDriver.levelIndex = 7;
        // The values are saved here and every one is then changed, so the asserts after setup pass
        // only if setup reloads them from the store.
        Game.saveState();
        GameEngine.soundOn = !sound;
        Controls.controlMode = (layout + 1) % 3;
        Game.speedSetting = speed % 3 + 1;
        AiDriver.levelIndex = 0;
        Game.setup(); // what GameEngine.init runs at start
        assertEquals(sound, GameEngine.soundOn);
        assertEquals(layout, Controls.controlMode);
        assertEquals(speed, Game.speedSetting);
        assertEquals(7, AiDriver.levelIndex);
    }

    @Test
    public void c_moreGamesOpensMovesAndClosesByKeysAndTouch() throws Exception
    {
        mainMenu();
        // Four DOWN presses move the cursor from Play to row 4, More games.
        for (int i = 0; i < 4; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue("more games", Phone.waitState(8, 2000));
        assertTrue(GameEngine.menuScreen.isActive());
        // three games from /moregames, then "Back": three steps down reach it, fire closes
        for (int i = 0; i < 3; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue("back to the front-end", Phone.waitState(4, 2000));
        assertEquals(1, Game.currentScreen);

        Phone.tap(120, row(4));
        assertTrue("opened by touch", Phone.waitState(8, 2000));
        Phone.key(Phone.UP); // wraps round to "Back"
        Phone.tap(10, 390);
        assertTrue("left corner chooses", Phone.waitState(4, 2000));

        Phone.tap(120, row(4));
        assertTrue(Phone.waitState(8, 2000));
        // y = 40 + 3 * 32 + 10 = 146 lands 10 px into the fourth 32 px row counted from y 40, the
        // Back entry after the three games.
        Phone.tap(120, 40 + 3 * 32 + 10);
        assertTrue("a tap on Back closes", Phone.waitState(4, 2000));

        Phone.tap(120, row(4));
        assertTrue(Phone.waitState(8, 2000));
        Phone.tap(230, 390);
        assertTrue("right corner leaves", Phone.waitState(4, 2000));
    }

    @Test
    public void d_recordEntriesRoundTrip()
    {
        // ids 9, 19 and 29 share record 10 (tags 0, 1, 2); the game uses none of them
        BitmapFont.saveRecord(9, new byte[] {1, 2, 3, 4, 5});
        BitmapFont.saveRecord(19, new byte[] {9, 8, 7});
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, BitmapFont.loadRecord(9));
        assertArrayEquals(new byte[] {9, 8, 7}, BitmapFont.loadRecord(19));
        assertNull("no entry with tag 2", BitmapFont.loadRecord(29));
        // Shrinking entry 9 and then growing it must leave entry 19, which shares its record,
        // unchanged each time.
        BitmapFont.saveRecord(9, new byte[] {6, 6});
        assertArrayEquals("shrunk", new byte[] {6, 6}, BitmapFont.loadRecord(9));
        assertArrayEquals(new byte[] {9, 8, 7}, BitmapFont.loadRecord(19));
        BitmapFont.saveRecord(9, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        assertArrayEquals("grown", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, BitmapFont.loadRecord(9));
        assertArrayEquals(new byte[] {9, 8, 7}, BitmapFont.loadRecord(19));

        // The values need a sign and more than one byte, so a round trip fails if any byte or the
        // sign is lost.
        int[] ints = {-5, 70000, Integer.MIN_VALUE, 255};
        Game.saveArray(ints, 4, 29, false);
        int[] back = new int[4];
        // The same id with true as the last argument reads the array back into the empty one.
        Game.saveArray(back, 4, 29, true);
        assertArrayEquals(ints, back);
    }

    @Test
    public void e_textsReadFromEveryGroup()
    {
        assertEquals("Back", BitmapFont.getText(3, null).toString());
        assertEquals("Sound: On", BitmapFont.getText(16, null).toString());
        assertEquals("More games", BitmapFont.getText(101, null).toString());
        PackedString t = BitmapFont.getText(150, null);
        assertEquals("Distance: 12", t.format(new PackedString[] {new PackedString("12")}).toString());
        assertEquals("Back", String.valueOf(Game.getMenuItems()[0]));
    }

    @Test
    public void z_exitFromTheFrontEnd() throws Exception
    {
        mainMenu();
        Phone.tap(120, row(5));
        assertEquals("exit?", 16, Game.currentScreen);
        Phone.key(Phone.FIRE);
        assertTrue("exit state", Phone.waitState(11, 2000));
        // Polls for up to 40 × 100 ms = 4 s for the MIDlet to stop.
        for (int t = 0; t < 40 && SDKMIDlet.isActive(); t++)
            Phone.waitMs(100);
        assertFalse("the MIDlet has left", SDKMIDlet.isActive());
    }
}
