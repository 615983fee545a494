package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parts the jobs rest on: the archive and its packer, the angle tables, texts and CPU tactics, as GameEngine.init
 * sets them up from the shipped resources. The MIDlet waits at its sound prompt meanwhile, loading nothing.
 */
public class PartsTest
{
    static final File DATA = new File("src/main/data"), RES = new File("src/main/resources");

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
        assertTrue(Phone.waitState(1, 10000));
    }

    @Test
    public void archiveReadsEveryNamedFile() throws Exception
    {
        String[] names = DATA.list();
        Arrays.sort(names);
        // in order (the cached stream moves on) and back again (the file is reopened)
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < names.length; i++)
            {
                String n = names[pass == 0 ? i : names.length - 1 - i];
                assertArrayEquals(n, Files.readAllBytes(new File(DATA, n).toPath()), ResourceLoader.loadBytesByName("/" + n));
            }
        Image2 logo = ResourceLoader.loadImageByName("/logo0.png");
        assertEquals(240, logo.getWidth());
        assertEquals(400, logo.getHeight());

        // scenarios: 7 big-endian ints a row
        int[] ad = ResourceLoader.loadInts("/ad24.bin", true);
        DataInputStream in = new DataInputStream(Files.newInputStream(new File(DATA, "ad24.bin").toPath()));
        // Only whole rows of 7.
        assertEquals(0, ad.length % 7);
        for (int i = 0; i < ad.length; i++)
            assertEquals(in.readInt(), ad[i]);
        // A little-endian read gives the same int with its bytes reversed.
        assertEquals("little-endian", Integer.reverseBytes(ad[0]), ResourceLoader.loadInts("/ad24.bin", false)[0]);

        // a name not in the archive
        assertEquals(-1, ResourceLoader.findResourceId("/nothing.png"));
        assertNull(ResourceLoader.loadBytesByName("/nothing.png"));
        assertNull(ResourceLoader.loadImageByName("/nothing.png"));
        assertNull(ResourceLoader.loadInts("/nothing.bin", true));
        assertEquals(-1, ResourceLoader.getResourceLength("/nothing.bin"));
    }

    @Test
    public void streamsAreReadAndSkippedAsFarAsAsked() throws Exception
    {
        // a stream may give or skip fewer bytes than asked at a call, as one joined from two reads at the join and a
        // buffered one skips what it holds (the archive's entries and the text groups are read through these)
        byte[] b = new byte[4];
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3, 4}));
        assertEquals(4, BitmapFont.readBytes(in, b, 0, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, b);
        // -1 once both parts are used up.
        assertEquals(-1, BitmapFont.readBytes(in, b, 0, 4));
        in = new BufferedInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6}), 2);
        in.read();
        // The buffer of 2 holds only byte 2 after the read, so one skip stops short; skipBytes
        // must loop to pass 2 through 5.
        assertEquals(4, BitmapFont.skipBytes(in, 4));
        assertEquals(6, in.read());
    }

    @Test
    public void fontFindsSixteenBitCodesFromU8000() throws Exception
    {
        // a font chunk as Sprite.loadInto reads a .rff: spacing 1, missing glyphs 3 wide; 'A' 5 wide, U+AC00 9 wide
        byte[] rff = {0, 1, 2, 9, 9, 2, 3, 1, 0, 2, 0, 0, 0, 0x41, (byte) 0xAC, 0, 0, 0, 0, 2, 5, 0, 9, 0};
        // The game is paused so its own drawing cannot change the font while the test's font is in
        // place; finally resumes it even if an assertion fails.
        Clock.getInstance().hideNotify(); // the paused game draws no text of its own meanwhile
        Phone.waitMs(200);
        try
        {
            BitmapFont.restoreState(BitmapFont.readFontChunk(null, rff));
            // Each width is the glyph plus the spacing of 1: 'A' is 5 + 1 = 6, U+AC00 is 9 + 1 =
            // 10, and U+AC01, absent, is 3 + 1 = 4.
            assertEquals(6, BitmapFont.measureText(new PackedString(new char[] {'A'}, 0, 1)));
            assertEquals(10, BitmapFont.measureText(new PackedString(new char[] {'\uac00'}, 0, 1)));
            assertEquals(4, BitmapFont.measureText(new PackedString(new char[] {'\uac01'}, 0, 1)));
        }
        finally
        {
            Clock.getInstance().showNotify();
        }
    }

    @Test
    public void packerRebuildsTheSameArchive() throws Exception
    {
        // The packer runs on a temporary copy, so its writes never touch the checked-in tree.
        Path root = Files.createTempDirectory("packres");
        Files.createDirectories(root.resolve("tools"));
        Files.createDirectories(root.resolve("src/main/data"));
        for (String f : new String[] {"packres.py", "texts.txt"})
            Files.copy(new File("tools", f).toPath(), root.resolve("tools/" + f));
        for (String n : DATA.list())
            Files.copy(new File(DATA, n).toPath(), root.resolve("src/main/data/" + n), StandardCopyOption.REPLACE_EXISTING);
        // Output and errors go to one file, so a chatty packer cannot block on a full pipe and
        // stall waitFor.
        Process p = new ProcessBuilder("python3", "tools/packres.py").directory(root.toFile()).redirectErrorStream(true)
                .redirectOutput(root.resolve("log").toFile()).start();
        assertEquals(0, p.waitFor());
        File built = root.resolve("src/main/resources").toFile();
        // Every file it builds must match the shipped resource byte for byte.
        for (String n : built.list())
            assertArrayEquals(n, Files.readAllBytes(new File(RES, n).toPath()), Files.readAllBytes(new File(built, n).toPath()));
        // The inputs must come out unchanged.
        for (String n : DATA.list())
            assertArrayEquals(n, Files.readAllBytes(new File(DATA, n).toPath()), Files.readAllBytes(root.resolve("src/main/data/" + n)));
    }

    @Test
    public void sineAndArctangentTables()
    {
        assertEquals(0, MathUtil.sin(0));
        assertEquals(65536, MathUtil.sin(64));
        // 32 is an eighth turn, and 65536 is 1.0, so 0.7071 × 65536 ≈ 46341, within 1.
        assertEquals(46341, MathUtil.sin(32), 1);
        assertEquals(-65536, MathUtil.sin(192));
        assertEquals(65536, MathUtil.cos(0));
        assertEquals(-65536, MathUtil.cos(128));
        // 256 a turn; sin along x, cos along y: every octant, both sides of each diagonal, and the diagonals
        for (int deg = 0; deg < 360; deg += 15)
        {
            int x = (int) Math.round(1000 * Math.sin(Math.toRadians(deg))), y = (int) Math.round(1000 * Math.cos(Math.toRadians(deg)));
            // 256 steps a turn, so 15° is about 10.67 steps. The tolerance of 1 absorbs the
            // rounding.
            int a = MathUtil.atan2(x, y), want = (int) Math.round(deg * 256 / 360.0) & 255;
            assertTrue(deg + ": " + a, MathUtil.angleDiff(a, want) <= 1);
        }
        assertEquals(32, MathUtil.atan2(5, 5));
        // 225° × 256 / 360 = 160.
        assertEquals(160, MathUtil.atan2(-5, -5));
    }

    @Test
    public void tacticsPushUnitsOutOfTheCircleOnTheirOwnSide()
    {
        int[] unit = Pitch.units[0][3];
        unit[25] = 10300;
        unit[26] = 10100;
        BattleTactics.repelFrom(10000, 10000, 1000);
        // 1000 from the centre, along (300, 100)
        assertEquals(10949, unit[25], 30);
        assertEquals(10316, unit[26], 30);
    }
}
