package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The other modes (shoot-out, scenario, training, season, career) and the key sequences of AiDriver.handleKey, chosen
 * from the front-end menus and played by keys; then the competition rules Game keeps. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest
{
    /**
     * The return of delete is ignored: a missing file is an empty store all the same.
     */
    @BeforeClass
    public static void newPhone()
    {
        // no saved season or scenario ladder from an earlier run: the record store "sdk" starts empty
        new File(System.getProperty("user.home"), ".microemulator/suite-null/sdk.rs").delete();
    }

    // Play menu rows: Quick match, Season, Career, Cup, Training, Penalties, Scenario.
    static void choose(int playRow) throws Exception
    {
        // From the front-end, at most three keys back to screen 1; the league, cup and final
        // tables are screens 30 to 32.
        Phone.toFrontEnd();
        // the league, cup and final tables go on with Continue, the other screens back with the right soft key
        for (int i = 0; i < 3 && Game.currentScreen != 1; i++)
            Phone.key(Game.currentScreen >= 30 && Game.currentScreen <= 32 ? Phone.FIRE : Phone.SOFT_B);
        Phone.key(Phone.FIRE);
        assertEquals("play menu", 4, Game.currentScreen);
        // playRow presses of DOWN from the first row: 5 reaches Penalties, 6 Scenario.
        for (int i = 0; i < playRow; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    // hidden and shown again: the pause screen; its last item quits to the front-end
    static void quit() throws Exception
    {
        // The 300 ms hidden is enough to pause; showNotify then brings the pause screen.
        Clock.getInstance().hideNotify();
        Thread.sleep(300);
        Clock.getInstance().showNotify();
        assertTrue("pause", Phone.waitState(7, 5000));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("front-end", Phone.waitState(4, 20000));
    }

    static boolean waitFor(java.util.function.BooleanSupplier c, long ms) throws Exception
    {
        // The last check is returned, so a condition met right at the limit still counts.
        for (long t = 0; t < ms && !c.getAsBoolean(); t += 50)
            Thread.sleep(50);
        return c.getAsBoolean();
    }

    static void type(String keys) throws Exception
    {
        // Each char goes as its own code: '*' as 42, '9' as 57.
        for (char c : keys.toCharArray())
            Phone.key(c);
    }

    @Test
    public void a_shootOutTakersKickThroughThePhysicsAndTakeTurnsToAWinner() throws Exception
    {
        // Row 5, Penalties: gameMode 3.
        choose(5);
        assertTrue("play", Phone.waitState(6, 20000));
        assertEquals(3, AiDriver.gameMode);
        assertTrue("first taker at the spot", waitFor(() -> AiDriver.currentState == 8 && AiDriver.phase == 13, 20000));
        assertEquals("the player's side kicks first", 0, AiDriver.activeSide);
        // each of the player's kicks goes at the keeper, who waits at his guess on the line: he holds it, a miss;
        // the CPU's taker shoots once the player's keeper is ready (fire); the sides take turns to a winner
        int[] keeper = Pitch.units[1][0];
        boolean held = false;
        for (int kick = 0; GameEngine.state == 6; kick++)
        {
            int round = AiDriver.roundCount;
            // Even kicks are the player's side (0), odd ones the CPU's (1).
            assertEquals("sides alternate", kick & 1, AiDriver.activeSide);
            if (kick % 2 == 0)
            {
                // Aimed at the keeper's guess so that he holds it.
                aimAt(AiDriver.kickAim, AiDriver.keeperGuess[0]);
                for (int i = 0; i < 10 && AiDriver.phase == 13; i++)
                    Phone.key(Phone.FIRE);
                assertEquals("fire: the taker aims", 14, AiDriver.phase);
                assertTrue("the keeper at his guess", waitFor(() -> keeper[0] == AiDriver.keeperGuess[0] && keeper[1] == 32015, 10000));
                shoot();
                assertTrue("the kick is judged", waitFor(() -> AiDriver.roundCount == round + 1, 10000));
                // Each side's flags hold five kicks: kick 6 is its round 3, kick 10 wraps to slot
                // 0.
                assertFalse("held: a miss", AiDriver.doneFlags[0][kick / 2 % 5]);
            }
            else
            {
                // until he has held one, the player's keeper guesses where the CPU aims (the arrows move his guess):
                // a kick not over his head (460) is held
                boolean dive = !held;
                if (dive)
                {
                    aimAt(AiDriver.keeperGuess, AiDriver.kickAim[0]);
                    assertTrue("the player's keeper at his guess", waitFor(() -> Pitch.units[0][0][0] == AiDriver.keeperGuess[0], 10000));
                }
                Phone.key(Phone.FIRE);
                assertTrue("the CPU's kick is judged", waitFor(() -> AiDriver.roundCount == round + 1, 10000));
                // Only a kick he dived for and that stayed at or under 460 is known to be held.
                if (dive && AiDriver.kickAim[2] <= 460)
                {
                    assertFalse("a kick under his reach is held", AiDriver.doneFlags[1][kick / 2 % 5]);
                    held = true;
                }
            }
            // Up to 20 s for the next taker, or for play to end.
            assertTrue(waitFor(() -> AiDriver.currentState == 8 && AiDriver.phase == 13 || GameEngine.state != 6, 20000));
        }
        assertTrue("the winner: back to the menus", Phone.waitState(4, 20000));
        // Every one of the player's kicks was held, so his side scores 0 and the CPU's side wins.
        assertEquals(0, Pitch.sideSettings[0][15]);
        assertTrue(Pitch.sideSettings[1][15] > 0);
    }

    // The shot button (A) held on touch runs the meter; let go, the taker shoots at the aim.
    static void shoot() throws Exception
    {
        // At most three presses of the shot button (A), 2 s each for the meter to start.
        for (int i = 0; i < 3 && !AiDriver.controllers[0].timingMeter.isPlaying(); i++)
        {
            Clock.getInstance().pointerPressed(213, 374);
            if (!waitFor(() -> AiDriver.controllers[0].timingMeter.isPlaying(), 2000))
            {
                // a button held as the taker got ready: let go, then again
                Clock.getInstance().pointerReleased(213, 374);
                Thread.sleep(300);
            }
        }
        assertTrue("the meter runs", AiDriver.controllers[0].timingMeter.isPlaying());
        // Letting go takes the shot.
        Clock.getInstance().pointerReleased(213, 374);
    }

    // Moves a penalty cursor (the taker's aim, the keeper's guess) with the arrows until it is within 90 of x; an arrow
    // that moves its height is put back.
    static void aimAt(int[] cursor, int x) throws Exception
    {
        // The keys come in pairs, so k ^ 1 is the opposite of keys[k]: UP (2) is put back by DOWN
        // (3).
        int[] keys = {Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN};
        // At most 40 presses; a key that brings the cursor no closer moves on to the next of the
        // four.
        for (int i = 0, k = 0; i < 40 && k < 4 && Math.abs(cursor[0] - x) > 90; i++)
        {
            int d = Math.abs(cursor[0] - x), z = cursor[2];
            Phone.key(keys[k]);
            if (cursor[2] != z)
                Phone.key(keys[k ^ 1]);
            if (Math.abs(cursor[0] - x) >= d)
                k++;
        }
        assertTrue("aimed", Math.abs(cursor[0] - x) <= 90);
    }

    // the goals a scenario has counted (AiDriver's own count)
    static int goals() throws Exception
    {
        // extraCs is private and static: read by reflection, with null for the instance.
        java.lang.reflect.Field f = AiDriver.class.getDeclaredField("extraCs");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void b_scenarioPastTheLastRowStartsAgainAndRunsItsRounds() throws Exception
    {
        // row 0 (3 goals, no keeper, no defenders): a kick straight at the empty net is a goal, counted once, by keys (a
        // tap on fire: the taker is ready; '0' held, the meter, let go: the kick) and by the shot button; the round goes on
        // with the next kick, and the third goal passes the scenario: on to the next level
        choose(6);
        assertTrue("play", Phone.waitState(6, 20000));
        assertEquals(0, AiDriver.levelIndex);
        for (int kick = 0; kick < 3; kick++)
        {
            assertTrue("the taker is ready " + kick, waitFor(() -> AiDriver.currentState == 9 && AiDriver.phase == 27, 20000));
            assertEquals("a goal a kick", kick, goals());
            for (int i = 0; i < 10 && AiDriver.phase != 28; i++)
                Phone.key(Phone.FIRE);
            if (kick < 2)
                MatchTest.hold('0', 800);
            else
                shoot();
            // isBonusRound goes false once the kick is judged.
            assertTrue("judged " + kick, waitFor(() -> !AiDriver.isBonusRound, 10000));
        }
        // The pass shows as isHardMode with the question panel up (dialogState 2).
        assertTrue("passed", waitFor(() -> AiDriver.isHardMode && Controls.dialogState == 2, 10000));
        assertEquals(3, goals());
        Phone.key(Phone.FIRE);
        assertTrue("back to the scenario screen", Phone.waitState(4, 20000));
        assertEquals(58, Game.currentScreen);
        assertEquals("the next level", 1, AiDriver.levelIndex);

        // Seven ints a row: [3] is 1 when there is a keeper, [4] the defenders fielded, [5] the
        // round's seconds.
        int[] table = ResourceLoader.loadInts("/ad24.bin", true);
        int rows = table.length / 7, row = 9;
        // Past the end of the table: with 20 rows, 29 must play row 9.
        AiDriver.levelIndex = rows + row;
        choose(6);
        assertTrue("play, not a loader stuck past the table", Phone.waitState(6, 20000));
        // the CPU side fields the keeper and defenders of the row
        assertEquals(table[row * 7 + 3] == 1 ? 0 : 2, Pitch.units[1][0][52]);
        for (int j = 1; j <= 10; j++)
            assertEquals("defender " + j, j <= table[row * 7 + 4] ? 0 : 2, Pitch.units[1][j][52]);
        assertEquals("only the player's shooter", 0, Pitch.units[0][AiDriver.activeRowIndex][52]);
        assertEquals("a new attempt starts with no goals", 0, goals());
        // a kick (fire held: the taker is ready; the shot button's meter, let go) is judged and the round goes on with the
        // next; each round runs out after the row's seconds and asks: after the first the list waits with the next round
        // chosen (down and up move the choice), fire answers it and the next round runs with no panel over it; after the
        // second Continue ends the scenario
        assertTrue("the taker is ready", waitFor(() -> AiDriver.currentState == 9 && AiDriver.phase == 27, 20000));
        for (int i = 0; i < 10 && AiDriver.phase != 28; i++)
            MatchTest.hold(Phone.FIRE, 700);
        shoot();
        assertTrue("judged", waitFor(() -> !AiDriver.isBonusRound, 10000));
        assertTrue("the next kick", waitFor(() -> AiDriver.currentState == 9 && AiDriver.phase == 27, 10000));
        for (int round = 0; round < 2; round++)
        {
            // The row's seconds plus 30, in ms: a 60 s round allows 90000.
            assertTrue("round over " + round, waitFor(() -> AiDriver.currentState == 1 && AiDriver.phase == 5 && Controls.dialogState == 2,
                    (table[row * 7 + 5] + 30) * 1000L));
            if (round == 0)
            {
                // stepLong ticks in ms plus 500: 45 ticks at 15 a second wait 3500 ms, so the
                // question has had time to answer itself if it were going to.
                Thread.sleep(Controls.stepLong * 1000L / GameEngine.ticksPerSecond + 500);
                assertEquals("the question waits", 2, Controls.dialogState);
                Phone.key(Phone.DOWN);
                // DOWN moves the choice to the second entry; UP puts it back on the first before
                // fire.
                assertEquals("its second entry", 2, Controls.dialogResult);
                Phone.key(Phone.UP);
            }
            Phone.key(Phone.FIRE);
            if (round == 0)
            {
                assertTrue("the next round", waitFor(() -> AiDriver.currentState == 9 && AiDriver.phase == 27, 10000));
                Thread.sleep(2000);
                // dialogState 5: no panel.
                assertEquals("no panel over it", 5, Controls.dialogState);
            }
        }
        assertTrue("back to the scenario screen", Phone.waitState(4, 20000));
        assertEquals(58, Game.currentScreen);
        assertEquals("a failed scenario starts the ladder again", 0, AiDriver.levelIndex);
        // the second round ran out, its time was kept: a new attempt (the screen's first item) starts with its full time;
        // when it runs out, the list's second entry (down, fire) quits the scenario at once
        AiDriver.levelIndex = rows + row;
        Phone.key(Phone.FIRE);
        assertTrue("play", Phone.waitState(6, 20000));
        assertTrue("the taker is ready", waitFor(() -> AiDriver.currentState == 9 && AiDriver.phase == 27, 20000));
        assertTrue("its whole time left " + AiDriver.elapsedMs, AiDriver.elapsedMs < 2000);
        assertTrue("round over", waitFor(() -> AiDriver.currentState == 1 && AiDriver.phase == 5 && Controls.dialogState == 2,
                (table[row * 7 + 5] + 30) * 1000L));
        // DOWN selects the second entry, which quits.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue("quit: back to the scenario screen", Phone.waitState(4, 10000));
        assertEquals(58, Game.currentScreen);
    }

    // Row 0 (an empty net) played by keys to its pass: back on the scenario screen, the time row of its results
    static String passRowZero() throws Exception
    {
        // Row 0 is the empty net, played by keys alone.
        AiDriver.levelIndex = 0;
        choose(6);
        for (int kick = 0; kick < 3; kick++)
        {
            assertTrue("the taker is ready " + kick, waitFor(() -> AiDriver.currentState == 9 && AiDriver.phase == 27, 20000));
            for (int i = 0; i < 10 && AiDriver.phase != 28; i++)
                Phone.key(Phone.FIRE);
            MatchTest.hold('0', 800);
            assertTrue("judged " + kick, waitFor(() -> !AiDriver.isBonusRound, 10000));
        }
        assertTrue("passed", waitFor(() -> AiDriver.isHardMode && Controls.dialogState == 2, 10000));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(4, 20000));
        assertEquals(58, Game.currentScreen);
        assertEquals("Goal: Empty goal", Game.resultTexts[0][3].toString());
        assertEquals("Level 1", Game.resultTexts[0][8].toString());
        return Game.resultTexts[0][2].toString();
    }

    // the time row of the results of a level passed after ms (plus the 10 updateDisplay adds) in its first attempt,
    // the scenario's counters set up for it as a level passes and let go again as it ends; its score left as it was
    static String timeAfter(int ms) throws Exception
    {
        java.lang.reflect.Field counters = AiDriver.class.getDeclaredField("counters"), steps = AiDriver.class.getDeclaredField("bufferB");
        counters.setAccessible(true);
        steps.setAccessible(true);
        // counters[4] holds the ms, bufferB[0] = 1 the first attempt.
        counters.set(null, new int[] {0, 0, 0, 0, ms, 0});
        steps.set(null, new int[] {1, 0, 0, 0, 0, 0, 0});
        int score = AiDriver.scenarioTotal;
        AiDriver.updateDisplay();
        AiDriver.scenarioTotal = score;
        counters.set(null, null);
        steps.set(null, null);
        return Game.resultTexts[0][2].toString();
    }

    @Test
    public void ba_aPassedLevelShowsItsResultsWithTheTimeAsTheOptionsWriteIt() throws Exception
    {
        String time = passRowZero();
        assertTrue(time, time.matches("Time: 00'\\d\\d''\\d\\d"));
        // 67220 + 10 = 67230 ms: 1 minute, 7 seconds, 23 hundredths.
        assertEquals("over a minute: the seconds within it", "Time: 01'07''23", timeAfter(67220));
        // Options (main menu row 1), its fifth row "Times"
        Phone.key(Phone.SOFT_B);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 4; i++)
            Phone.key(Phone.DOWN);
        // Fire on Times switches the format: the same pass now writes 00:ss,cc.
        Phone.key(Phone.FIRE);
        time = passRowZero();
        assertTrue(time, time.matches("Time: 00:\\d\\d,\\d\\d"));
        assertEquals("Time: 01:07,23", timeAfter(67220));
    }

    // Holds fire until the match is in play (the kick-off waits for the player's side).
    static void kickOff() throws Exception
    {
        // At most 40 tries, about a second each.
        for (int i = 0; i < 40 && AiDriver.currentState != 2; i++)
        {
            Clock.getInstance().keyPressed(Phone.FIRE);
            Thread.sleep(700);
            Clock.getInstance().keyReleased(Phone.FIRE);
            Thread.sleep(300);
        }
        assertEquals("in play", 2, AiDriver.currentState);
    }

    /**
     * Each row of a table pairs a key sequence with the check that types it.
     */
    interface Check
    {
        void run(String keys) throws Exception;
    }

    // Plays on to the front-end, or to a shoot-out: in play a draw is kept by its sequence, which runs each period's clock
    // on to its end; an interval goes on with Continue (its level is listed), the menu after a goal with the left soft
    // key, the results with fire, a kick-off that waits for the player with fire held, a celebration once its Continue
    // shows with the left soft key, a restart (a free kick, a throw-in) with fire, as the player takes it.
    static java.util.List<Integer> playOut(boolean draw) throws Exception
    {
        java.util.List<Integer> intervals = new java.util.ArrayList<>();
        // At most 3000 turns of about 100 ms; stops on the front-end (4) or at a shoot-out (state
        // 8 at level 4).
        for (int i = 0, typed = -1; i < 3000 && GameEngine.state != 4 && !(AiDriver.currentState == 8 && AiDriver.level == 4); i++)
        {
            if (GameEngine.state == 7)
            {
                intervals.add(AiDriver.level);
                Phone.key(Phone.FIRE);
            }
            else if (draw && AiDriver.currentState == 2 && (typed != AiDriver.level || Pitch.sideSettings[0][6] + Pitch.sideSettings[1][6] > 0))
            {
                typeAtOnce("*9904");
                typed = AiDriver.level;
            }
            else if (AiDriver.currentState == 13)
                Phone.key(Phone.SOFT_A);
            else if (AiDriver.currentState == 7)
                Phone.key(Phone.FIRE);
            else if (AiDriver.currentState == 1 && AiDriver.phase == 4)
                MatchTest.hold(Phone.FIRE, 700);
            else if (AiDriver.currentState == 19 && Controls.ready)
                Phone.key(Phone.SOFT_A);
            else if (GameEngine.state == 6 && Pitch.isRestartPending())
                Phone.key(Phone.FIRE);
            Thread.sleep(100);
        }
        return intervals;
    }

    @Test
    public void c_seasonMatchKeySequencesAndTheLeagueTable() throws Exception
    {
        // a season saved after its sixth round: its seventh, won, tops the table: the celebration, then the final table;
        // Continue starts a new season
        int[] saved = new int[256];
        saved[60] = 6;
        // stats[60] is the round count: 6 saved, the season plays the seventh.
        Game.saveArray(saved, 256, 10, false);
        choose(1);
        assertTrue("play", Phone.waitState(6, 20000));
        assertEquals("the seventh round", 7, Game.stats[60]);
        kickOff();
        // *9902 gives currentTeam 3-0 and *9903 the other side 3-0: the one chosen puts the
        // player's side ahead.
        typeAtOnce(AiDriver.currentTeam == AiDriver.playerTeam ? "*9902" : "*9903");
        assertEquals(3, Pitch.sideSettings[AiDriver.playerTeam][6]);
        playOut(false);
        assertEquals("the celebration", 19, AiDriver.currentState);
        assertEquals("the final table", 32, Game.currentScreen);
        Phone.key(Phone.FIRE);
        assertEquals(1, Game.currentScreen);
        // Eight zeros.
        assertArrayEquals("a new season's table", new int[8], Game.points);
        choose(1);
        assertTrue("play", Phone.waitState(6, 20000));
        assertEquals(1, Game.gameType);
        assertEquals(1, Game.subType);
        kickOff();
        for (int j = 0; j < 11; j++)
            assertEquals("all eleven on after the scenario", 0, Pitch.units[0][j][52]);
        // Taken before the table, since the lambdas need locals that are effectively final.
        int me = AiDriver.playerTeam, team = AiDriver.currentTeam;
        // goals is the array sideSettings holds now; the checks write and read through it.
        short[][] goals = Pitch.sideSettings;
        // the first by the canvas keys, the others at once, while play is on
        Object[][] table = {
            {"*9901", (Check) k -> { boolean b = GameEngine.soundOn; type(k); assertEquals(!b, GameEngine.soundOn); }},
            {"*9931", (Check) k -> { boolean b = Game.soundFx; typeAtOnce(k); assertEquals(!b, Game.soundFx); }},
            {"*9932", (Check) k -> { boolean b = Game.vibration; typeAtOnce(k); assertEquals(!b, Game.vibration); }},
            {"*9933", (Check) k -> { boolean b = Game.showHints; typeAtOnce(k); assertEquals(!b, Game.showHints); }},
            {"*9910", (Check) k -> { boolean b = Pitch.forceAction; typeAtOnce(k); assertEquals(!b, Pitch.forceAction); }},
            {"*9909", (Check) k -> { int g = goals[me][6]; typeAtOnce(k); assertEquals(g + 1, goals[me][6]); }},
            {"*9900", (Check) k -> { goals[me][6] = 0; typeAtOnce(k); assertEquals("never below 0", 0, goals[me][6]); }},
            {"*9911", (Check) k -> { typeAtOnce(k); assertEquals("no case", 2, AiDriver.currentState); }},
            {"*9916", (Check) k -> { typeAtOnce(k); assertEquals("only the clock", 2, AiDriver.currentState); }},
        };
        for (Object[] row : table)
        {
            // A sequence may stop play; the next one needs play on.
            if (AiDriver.currentState != 2)
                kickOff();
            ((Check) row[1]).run((String) row[0]);
        }
        // the scores, each typed at once in play: each puts the clock at the end of the half, level 0 becomes 1, the match ends
        Object[][] end = {
            {"*9903", (Check) k -> { typeAtOnce(k); assertEquals(0, goals[team][6]); assertEquals(3, goals[team ^ 1][6]); }},
            {"*9904", (Check) k -> { typeAtOnce(k); assertEquals(0, goals[team][6] + goals[team ^ 1][6]); }},
            {"*9915", (Check) k -> { goals[0][6] = 2; typeAtOnce(k); assertEquals(Game.settings[3] - 4, Game.settings[201]); assertEquals(0, goals[0][6]); }},
            {"*9902", (Check) k -> { typeAtOnce(k); assertEquals(3, goals[team][6]); assertEquals(0, goals[team ^ 1][6]); }},
        };
        for (Object[] row : end)
        {
            if (AiDriver.currentState != 2)
                kickOff();
            ((Check) row[1]).run((String) row[0]);
        }
        assertEquals(1, AiDriver.level);
        // the clock stands at the end: full time comes with the next minute while play is on; fire answers what
        // waits for the player meanwhile (the menu after a goal, his kick-off or restart)
        for (int i = 0; i < 60 && AiDriver.currentState != 7; i++)
        {
            if (AiDriver.currentState != 2)
                MatchTest.hold(Phone.FIRE, 700);
            Thread.sleep(1000);
        }
        assertEquals("full time", 7, AiDriver.currentState);
        for (int i = 0; i < 10 && GameEngine.state == 6; i++)
            Phone.key(Phone.FIRE);
        assertTrue("the league table", waitFor(() -> GameEngine.state == 4 && Game.currentScreen == 30, 20000));
        // Continue on the final table starts the new season, and this match was its first round.
        assertEquals("a new season's first round played", 1, Game.stats[60]);
    }

    // After the season's first round: a drawn cup match goes to extra time and the shoot-out, and the cup goes on with its
    // winner; a career match; each keeps its own round, and the season its round and table. A drawn quick match follows
    // the option "Extra time". Then the career's points.
    @Test
    public void cz_competitionsKeepTheirOwnAndDrawsGoToExtraTime() throws Exception
    {
        // Copied before the cup, so the season's table can be compared afterwards.
        int[] table = Game.points.clone();
        choose(3);
        assertTrue("play", Phone.waitState(6, 20000));
        assertEquals("the cup's first round", 1, Game.stats[60]);
        kickOff();
        // Intervals at levels 1, 2, 3: half time, full time, and the interval of extra time.
        assertEquals("full time and extra time's halves", java.util.Arrays.asList(1, 2, 3), playOut(true));
        // the shoot-out: the player's takers aim at the post away from the keeper's guess, his keeper guesses the CPU's aim
        for (int kick = 0; kick < 30 && waitFor(() -> AiDriver.currentState == 8 && AiDriver.phase == 13 || AiDriver.currentState != 8, 20000) && AiDriver.currentState == 8; kick++)
        {
            int round = AiDriver.roundCount;
            // When activeSide equals activeSide2 the player's taker kicks; the keeper facing him
            // is units[activeSide2 ^ 1][0].
            if (AiDriver.activeSide == AiDriver.activeSide2)
            {
                aimAt(AiDriver.kickAim, AiDriver.keeperGuess[0] > 12311 ? 11511 : 13111);
                for (int i = 0; i < 10 && AiDriver.phase == 13; i++)
                    Phone.key(Phone.FIRE);
                assertEquals("fire: the taker aims", 14, AiDriver.phase);
                // Not asserted: he shoots even if the keeper has not reached his guess.
                waitFor(() -> Pitch.units[AiDriver.activeSide2 ^ 1][0][0] == AiDriver.keeperGuess[0], 10000);
                shoot();
            }
            else
            {
                aimAt(AiDriver.keeperGuess, AiDriver.kickAim[0]);
                Phone.key(Phone.FIRE);
            }
            assertTrue("the kick is judged", waitFor(() -> AiDriver.roundCount == round + 1, 10000));
        }
        assertEquals(4, AiDriver.level);
        // Decides the round expected at the next cup match: 2 if won, 1 for a new cup.
        boolean won = Pitch.sideSettings[AiDriver.activeSide2][15] > Pitch.sideSettings[AiDriver.activeSide2 ^ 1][15];
        playOut(false);
        assertEquals("the cup's table", 31, Game.currentScreen);
        assertArrayEquals("the cup leaves the season's table", table, Game.points);
        choose(3);
        assertTrue("play", Phone.waitState(6, 20000));
        assertEquals("the winner plays the cup's next round, the loser a new cup", won ? 2 : 1, Game.stats[60]);
        quit();
        // a cup saved after its second round: its third, won, is celebrated; Continue on the cup's table starts a new cup
        int[] saved = new int[256];
        saved[60] = 2;
        Game.saveArray(saved, 256, 6, false);
        choose(3);
        assertTrue("play", Phone.waitState(6, 20000));
        kickOff();
        typeAtOnce(AiDriver.currentTeam == AiDriver.playerTeam ? "*9902" : "*9903");
        playOut(false);
        assertEquals("the celebration", 19, AiDriver.currentState);
        assertEquals("the cup's table", 31, Game.currentScreen);
        Phone.key(Phone.FIRE);
        assertEquals("a new cup", 0, Game.stats[60]);
        choose(2);
        Phone.key(Phone.FIRE);
        assertTrue("play", Phone.waitState(6, 20000));
        assertEquals("the career's first round", 1, Game.stats[60]);
        kickOff();
        typeAtOnce("*9902");
        playOut(false);
        assertEquals("the career screen", 60, Game.currentScreen);
        assertArrayEquals("the career leaves the season's table", table, Game.points);
        choose(1);
        assertTrue("play", Phone.waitState(6, 20000));
        assertEquals("the season's second round", 2, Game.stats[60]);
        quit();

        // a drawn quick match: with "Extra time: Cups" it ends at full time; with "Extra time: Always" (the sixth row of the
        // options) it goes on to extra time, after which the result stands
        for (int always = 0; always < 2; always++)
        {
            choose(0);
            assertTrue("play", Phone.waitState(6, 20000));
            kickOff();
            // With Cups no interval and level 1; with Always the two of extra time, [1, 2], and
            // level 3.
            assertEquals(always == 0 ? java.util.Collections.emptyList() : java.util.Arrays.asList(1, 2), playOut(true));
            assertEquals(always == 0 ? 1 : 3, AiDriver.level);
            assertEquals(1, Game.currentScreen);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            for (int i = 0; i < 5; i++)
                Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            // The first pass turns settings[207] to 2 (Always) for the second match; the second
            // turns it to 0.
            assertEquals(always == 0 ? 2 : 0, Game.settings[207]);
        }

        assertEquals(4, GameEngine.state);
        Game.subMode = 0;
        AiDriver.onEvent(AiDriver.EVENT_GOAL, null, null);
        Game.subMode = 2;
        // Six goals at 200 are 1200, held at 1000: level 5.
        for (int i = 0; i < 6; i++)
            AiDriver.onEvent(AiDriver.EVENT_GOAL, null, null);
        assertEquals("200 an event, at most 1000", 5, AiDriver.getLevel());
        // Event 10 takes 300: 1000 - 300 = 700, 3.5 levels, shown as 4.
        AiDriver.onEvent(10, null, null);
        assertEquals("700 rounds to 4", 4, AiDriver.getLevel());
        // Three more would go to -200: held at 0.
        for (int i = 0; i < 3; i++)
            AiDriver.onEvent(10, null, null);
        assertEquals("never below 0", 0, AiDriver.getLevel());
        // Put back for the tests after this one.
        Game.subMode = 0;
    }

    // The career: his place chosen on the career screen is the player the career follows; the key sequences of the
    // career's points mode act in his matches; each match starts at 0-0.
    @Test
    public void d0_careerFollowsTheChosenPlayerAndItsSequencesAct() throws Exception
    {
        choose(2);
        assertEquals("the career screen", 61, Game.currentScreen);
        // RIGHT, RIGHT, LEFT, RIGHT is +2 in all, wrapping past 10: 10 becomes 1.
        int place = (Game.selectedPlayer + 2) % 11;
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.RIGHT);
        assertEquals("left and right choose his place", place, Game.selectedPlayer);
        Phone.key(Phone.FIRE);
        assertTrue("play", Phone.waitState(6, 20000));
        // The player's side.
        int[][] side = Pitch.units[AiDriver.activeSide2];
        assertTrue("the career follows him", AiDriver.isActiveBoard(side[place]));
        assertFalse(AiDriver.isActiveBoard(side[(place + 1) % 11]));
        kickOff();
        short[][] goals = Pitch.sideSettings;
        Object[][] table = {
            {"*9912", (Check) k -> { typeAtOnce(k); assertEquals(1, Game.phase); }},
            {"*9913", (Check) k -> { typeAtOnce(k); assertEquals(2, Game.phase); }},
            {"*9914", (Check) k -> { typeAtOnce(k); assertEquals(3, Game.phase); }},
            {"*9942", (Check) k -> { int p = AiDriver.budget; typeAtOnce(k); assertEquals(p + 50, AiDriver.budget); }},
            {"*9941", (Check) k -> { int p = AiDriver.budget; typeAtOnce(k); assertEquals(p - 50, AiDriver.budget); }},
            {"*9909", (Check) k -> { typeAtOnce(k); assertEquals(1, goals[AiDriver.playerTeam][6]); }},
        };
        for (Object[] row : table)
        {
            if (AiDriver.currentState != 2)
                kickOff();
            ((Check) row[1]).run((String) row[0]);
        }
        quit();
        // the next career match starts at 0-0
        choose(2);
        Phone.key(Phone.FIRE);
        assertTrue("play", Phone.waitState(6, 20000));
        // Both sides' goals at 0, though *9909 scored in the last match.
        assertEquals(0, Pitch.sideSettings[0][6]);
        assertEquals(0, Pitch.sideSettings[1][6]);
        quit();
    }

    @Test
    public void d_trainingLessonTeachesItsOwnCommandsAndMovesOnToItsEnd() throws Exception
    {
        // Row 4, Training; DOWN picks the second lesson.
        choose(4);
        assertEquals("lessons", 23, Game.currentScreen);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue("the lesson screen", Phone.waitState(7, 20000));
        assertEquals(2, AiDriver.gameMode);
        assertEquals(2, Game.mode);
        assertEquals(11, Game.currentScreen);
        // lesson 2 prompts its own three commands (3, 4, 5), one a step; a step done, when play stops (the ball out,
        // or after 20 s a foul by its key sequence) the lesson moves on and starts again from its screen (fire: on);
        // after its third step it is over: its results. Fire is tapped every 400 ms, RIGHT held now and then; a step
        // done again (a goal) moves it on to its next prompt, and a step once counted stays counted: the ball going out
        // after its third step ends it.
        java.util.TreeSet<Integer> taught = new java.util.TreeSet<>();
        // At most 4000 turns of 50 ms, or until the results (state 7, screen 6).
        for (int i = 0, played = 0, counted = 0; i < 4000 && !(GameEngine.state == 7 && Game.currentScreen == 6); i++)
        {
            // played counts turns in play without a stop: over 400, about 20 s, brings the foul.
            played = AiDriver.currentState == 2 ? played + 1 : 0;
            if (GameEngine.state == 7)
                Phone.key(Phone.FIRE);
            else if (played > 400)
            {
                typeAtOnce("*9906");
                played = 0;
            }
            else if (AiDriver.currentState == 1 && AiDriver.phase == 4)
                MatchTest.hold(Phone.FIRE, 700);
            else
            {
                // Fire is down for 2 turns of every 8; RIGHT for 30 turns of every 60, about 1.5 s
                // in each 3.
                if (i % 8 == 0)
                    Clock.getInstance().keyPressed(Phone.FIRE);
                else if (i % 8 == 2)
                    Clock.getInstance().keyReleased(Phone.FIRE);
                if (i % 60 == 0)
                    Clock.getInstance().keyPressed(Phone.RIGHT);
                else if (i % 60 == 30)
                    Clock.getInstance().keyReleased(Phone.RIGHT);
            }
            // commandIndex below 0 means no prompt.
            if (Controls.commandIndex >= 0)
                taught.add(Controls.commandIndex);
            assertTrue("a step counted stays counted", Game.commandOffset >= counted);
            counted = Game.commandOffset;
            Thread.sleep(50);
        }
        // Released so that no key stays held into the next test.
        Clock.getInstance().keyReleased(Phone.FIRE);
        Clock.getInstance().keyReleased(Phone.RIGHT);
        assertEquals("the lesson's results " + taught, 6, Game.currentScreen);
        assertTrue("three steps", Game.commandOffset >= 3);
        // (a step may count while its prompt waits out a second's cooldown)
        assertTrue("its own commands, and on to the next " + taught, taught.contains(3) && taught.contains(4) && taught.size() == taught.subSet(3, 6).size());
        Phone.key(Phone.FIRE);
        assertTrue("front-end", Phone.waitState(4, 20000));
    }

    // The last key of a sequence goes in as GameEngine gets it from the canvas, all at once: the foul starts a moment later.
    static void typeAtOnce(String keys)
    {
        for (char c : keys.toCharArray())
        {
            // '*' is 131072 and a digit d is 128 << d: '0' gives 128, '9' gives 65536.
            Clock.getInstance().engine.keyPressed(c == '*' ? 131072 : 128 << (c - '0'), 0);
            Clock.getInstance().engine.keyReleased(c == '*' ? 131072 : 128 << (c - '0'), 0);
        }
    }

    @Test
    public void aa_foulSequencesStopPlayAndAFreeKickRestartsIt() throws Exception
    {
        choose(0);
        assertTrue("play", Phone.waitState(6, 20000));
        kickOff();
        String[] keys = {"*9922", "*9906", "*9907", "*9908"};
        // The actionState each sequence must leave, in order.
        int[] action = {3, 6, 3, 4};
        for (int i = 0; i < keys.length; i++)
        {
            typeAtOnce(keys[i]);
            assertEquals(keys[i], action[i], AiDriver.actionState);
        }
        assertTrue("play stops for the restart", waitFor(() -> AiDriver.currentState != 2, 5000));
        // the referee's word, a fade-out, the player's side's taker walks up to the ball
        for (int i = 0; i < 100 && !(AiDriver.currentState == 9 && AiDriver.phase >= 26); i++)
        {
            if (Controls.dialogState == 2)
                Phone.key(Phone.FIRE);
            Thread.sleep(200);
        }
        assertTrue("the free kick waits for its taker", AiDriver.currentState == 9 && AiDriver.phase >= 26);
        assertEquals(AiDriver.playerTeam, AiDriver.activeSide);
        // fire held: the taker is ready; a tap plays the ball and play goes on
        for (int i = 0; i < 10 && AiDriver.phase != 28; i++)
        {
            Clock.getInstance().keyPressed(Phone.FIRE);
            waitFor(() -> AiDriver.phase == 28, 1000);
            Clock.getInstance().keyReleased(Phone.FIRE);
            Thread.sleep(300);
        }
        assertEquals(28, AiDriver.phase);
        Phone.key(Phone.FIRE);
        assertTrue("play resumes", waitFor(() -> AiDriver.currentState == 2, 3000));
        // A free kick still waiting would leave isSetPiece true.
        assertFalse("the ball was played", Pitch.isSetPiece());
        quit();
    }
}
