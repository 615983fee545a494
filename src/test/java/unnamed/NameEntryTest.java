package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Name entry: a career starts with the player's name typed by multi-tap; it goes to the followed player and the save. */
public class NameEntryTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.toFrontEnd();
    }

    @Test
    public void careerNameIsTypedKeptAndSaved() throws Exception
    {
        assertEquals(1, Game.currentScreen);
        Phone.key(Phone.FIRE); // Play
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // Career
        assertEquals("name entry", 61, Game.currentScreen);
        assertTrue(TextEntry.isActive());
        Phone.key('2');
        Phone.key('2'); // B
        Phone.key('*'); // a hyphen after the B still shown
        Phone.key('3');
        Phone.key('3'); // E, then left alone: it is written after a second
        // 1200 ms is past the one-second commit, so the pending E is written before the next key.
        Phone.waitMs(1200);
        Phone.key('3'); // so this 3 starts a new letter
        Phone.key(Phone.FIRE);
        assertFalse(TextEntry.isActive());
        assertEquals("B-ED", new String(Game.playerName));
        // The name must reach record 2 as well as the in-memory name.
        assertEquals("saved", "B-ED", new String(BitmapFont.loadRecord(2)));
        assertTrue("the career match loads", Phone.waitState(5, 2000));
        // The match fills in its names after the state change, so poll up to 100 × 50 ms = 5 s
        // before the final check.
        for (int i = 0; i < 100 && !"B-ED".equals(String.valueOf(Game.unitNames[AiDriver.activeSide2][Game.selectedPlayer])); i++)
            Phone.waitMs(50);
        assertEquals("the followed player's name", "B-ED", Game.unitNames[AiDriver.activeSide2][Game.selectedPlayer].toString());
    }
}
