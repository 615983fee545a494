package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match rules the match and pause jobs rest on: sides and controllers, ball physics and the whistle for a ball out
 * of play, AiDriver's state changes, the takers of kick-offs and restarts. GameEngine.init has set everything up; the
 * MIDlet waits at its sound prompt meanwhile, running no match.
 */
public class MatchRulesTest
{
    /**
     * This is Pitch.motionState itself, not a copy, so every write here moves the ball the engine
     * sees. It is read again before each test because a match load sets up the pitch afresh.
     */
    static int[] ball;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
        // The whole class fails here if the phone has not reached state 1 within the 10000 limit.
        assertTrue(Phone.waitState(1, 10000));
        AiDriver.gameMode = 1;
        AiDriver.enterState(0);
        ball = Pitch.motionState;
    }

    @Before
    public void inPlay()
    {
        // a match load (Game.runStep) sets the pitch up afresh, the ball too
        ball = Pitch.motionState;
        // Play-on (2) is set before the ball is placed. placeBall then resets the array, so the
        // centre spot and the cleared entries are written after it.
        AiDriver.changeState(2, -1, -1, -1);
        Pitch.placeBall(ball);
        ball[0] = 12311;
        ball[1] = 16007;
        ball[11] = 0;
        // Clears any over-the-line flag a previous test left, which would otherwise call the ball
        // out on the next step.
        Pitch.overLine = false;
    }

    /**
     * Looks up a non-public static method of AiDriver by name. Every argument must be an int,
     * because each parameter type is taken as int. A non-int argument fails the lookup. Errors
     * thrown inside the method come back wrapped in InvocationTargetException.
     */
    static void invoke(String name, Object... args) throws Exception
    {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = int.class;
        Method m = AiDriver.class.getDeclaredMethod(name, types);
        // getDeclaredMethod also finds private methods, but calling one still needs access opened
        // here.
        m.setAccessible(true);
        m.invoke(null, args);
    }

    @Test
    public void thePlayersSideReadsInputTheOtherRunsOnTactics()
    {
        assertEquals(2, Pitch.getHumanFlag(0));
        assertEquals(0, Pitch.getHumanFlag(1));
        assertTrue(AiDriver.controllers[0] instanceof Stats);
        assertTrue(AiDriver.controllers[1] instanceof PlayerController && !(AiDriver.controllers[1] instanceof Stats));
    }

    @Test
    public void aRollingBallSlowsAndOutOfPlayBlowsTheWhistle() throws Exception
    {
        // rolling: the ball goes on the same way, a little slower
        ball[0] = 20000;
        ball[3] = 300;
        invoke("updatePhysics");
        // Friction takes off less than 50 of the 300 in one step.
        assertTrue(ball[3] > 250 && ball[3] < 300);
        assertTrue(ball[0] > 20000);

        // over the touch line: whistle (3), then a throw-in (5, 44)
        ball[0] = 24500;
        ball[3] = 300;
        invoke("updatePhysics");
        assertEquals(3, AiDriver.currentState);
        assertEquals(5, AiDriver.currentArg1);
        assertEquals(44, AiDriver.currentArg2);

        // in the net after side 0's last touch: the goal (1, 20 then 8) is side 0's, its scorer the last to touch
        AiDriver.changeState(2, -1, -1, -1);
        int[] scorer = Pitch.units[0][9];
        Pitch.setCurrentUnit(scorer);
        // The scorer stays the last to touch, but nobody holds the ball as it goes in.
        Pitch.releaseBall();
        // Behind the goal line at y 32015 that side 0 attacks.
        ball[1] = 32500;
        invoke("updateMode", 16);
        assertEquals(1, AiDriver.currentState);
        assertEquals(20, AiDriver.phase);
        assertEquals(8, AiDriver.currentArg2);
        assertSame(scorer, Pitch.getCurrentUnit());
        int goals = Pitch.sideSettings[0][6];
        // The goal is only counted when the pause reaches phase 8, not at the whistle.
        AiDriver.changeState(1, 8, -1, -1);
        assertEquals(goals + 1, Pitch.sideSettings[0][6]);
    }

    @Test
    public void aShotMeetingTheLineJustInsideTheNearPostGoesInAndOneBehindTheLineBouncesOffTheSideNet() throws Exception
    {
        // a shot from the wing whose step ends on the goal line just inside the near post goes on into the net: a goal
        int postX = 12311 - AiDriver.goalWidth / 2;
        inPlay();
        ball[0] = 10808;
        ball[1] = 1033;
        ball[3] = 738;
        ball[4] = -1032;
        // About 738 across and 1032 down per step, from y 1033: the second step carries the ball
        // over the line at y 0.
        invoke("updatePhysics");
        invoke("updatePhysics");
        assertTrue("in the net: " + ball[0] + "," + ball[1], Pitch.isBallInNet() && ball[0] > postX);
        invoke("advanceFrame");
        assertEquals(1, AiDriver.currentState);

        // behind the line, outside the post, a ball that runs into the side net bounces off it
        inPlay();
        // 200 outside the post and 300 behind the line, moving towards the post. The side net
        // clamps x to the post and turns the velocity round.
        ball[0] = postX - 200;
        ball[1] = -300;
        ball[3] = 400;
        invoke("updatePhysics");
        assertEquals(postX, ball[0]);
        assertTrue(ball[3] < 0);
    }

    // one tick of play as tickGame runs it: the ball, the units, the touches
    static void tick() throws Exception
    {
        invoke("updatePhysics");
        Pitch.updateUnits();
        invoke("resolveCollisions");
        Pitch.takeTouches();
    }

    @Test
    public void aThrowInIsInPlayOnceBackOnThePitchABallCarriedOverALineIsCalledAndOneInTheNetStays() throws Exception
    {
        // the throw is taken from outside the touch line: no whistle while the ball comes back in
        ball[0] = 24500;
        ball[3] = 300;
        invoke("updatePhysics");
        // The throw-in is set straight away, with no whistle pause in between.
        AiDriver.changeState(5, 44, -1, -1);
        assertTrue(ball[0] > 24622);
        int[] taker = AiDriver.restartTaker;
        taker[0] = ball[0];
        taker[1] = ball[1];
        Pitch.orderUnit(taker, 0, 0, 12);
        // The taker is placed on the ball and told to wait (12) before the throw is played.
        AiDriver.changeState(5, 47, -1, -1);
        Pitch.playBall(taker, 1);
        // Stops as soon as the ball is back inside 24621, or after 20 steps.
        for (int t = 0; t < 20 && ball[0] >= 24621; t++)
            invoke("updatePhysics");
        assertTrue(ball[0] < 24621);
        assertEquals(5, AiDriver.currentState);

        // the player's man turns with the ball at his feet and runs it over the touch line (away from the thrower): it
        // is called, a throw-in
        inPlay();
        int[] mine = Pitch.units[0][9];
        mine[0] = 24200;
        mine[1] = 20000;
        ball[0] = 24000;
        ball[1] = 20000;
        Pitch.setCurrentUnit(mine);
        for (int t = 0; t < 30 && AiDriver.currentState == 2; t++)
        {
            // Headings run with 0 up the pitch and 128 towards a man's own goal, so 64 turns him
            // across to the touch line. It is set again each tick because the tick may change it.
            Pitch.setDribbleHeading(64);
            tick();
        }
        assertEquals(3, AiDriver.currentState);
        assertEquals(5, AiDriver.currentArg1);

        // after the goal's whistle the net keeps the ball in the goal
        AiDriver.currentState = 1;
        Pitch.placeBall(ball);
        ball[0] = 12311;
        ball[1] = -500;
        ball[4] = -300;
        ball[6] = 0x40;
        for (int t = 0; t < 5; t++)
            invoke("updatePhysics");
        // Moving 300 a step from -500, five free steps would reach -2000. The net keeps it short
        // of -884.
        assertTrue(ball[1] > -884);
    }

    @Test
    public void aShotThatReachesTheKeeperIsHisAndHisHoldEndsWithHisThrowAndWithTheKickOff() throws Exception
    {
        int[] keeper = Pitch.units[1][0], rival = Pitch.units[0][9];
        keeper[0] = 12311;
        keeper[1] = 31000;
        ball[1] = 31100;
        Pitch.setCurrentUnit(keeper);
        assertFalse("in the hands", Pitch.isBallAtFeet());
        // once he has thrown it, a rival who touches the ball takes it
        Pitch.setTarget(keeper, Pitch.units[1][2]);
        Pitch.playBall(keeper, 3);
        rival[0] = ball[0];
        rival[1] = ball[1] - 100;
        // Bit 5 of [6] marks a touch for the engine to take.
        rival[6] |= 1 << 5;
        Pitch.updateUnits();
        assertSame(rival, Pitch.currentUnit);

        // the keeper takes it back in his hands: the rival lets it go; at the kick-off the ball is on the centre spot,
        // nobody holds it
        ball[0] = 12311;
        ball[1] = 31100;
        Pitch.setCurrentUnit(keeper);
        // Taking the keeper as holder makes the rival let go (71).
        assertEquals(71, rival[28]);
        assertFalse(Pitch.isBallAtFeet());
        AiDriver.changeState(1, 4, -1, -1);
        Pitch.updateUnits();
        assertNull(Pitch.currentUnit);
        assertEquals(12311, ball[0]);
        assertEquals(16007, ball[1]);

        // the player's keeper holds it, nothing pressed: a team-mate who runs at the ball (79) pushes neither him nor
        // the ball out of his hands
        inPlay();
        int[] mine = Pitch.units[0][0], mate = Pitch.partnerOf(mine);
        mine[0] = 12311;
        mine[1] = 1000;
        ball[1] = 1100;
        Pitch.setCurrentUnit(mine);
        // steerTimer 0 is the controller's idle state: nothing pressed, no delay.
        AiDriver.controllers[0].steerTimer = 0;
        tick();
        // Positions are pinned again because the settling tick may have moved them.
        mine[0] = ball[0] = 12311;
        mine[1] = ball[1] = 1000;
        mate[0] = 12311;
        mate[1] = 1400;
        Pitch.orderUnit(mate, 0, 0, 79);
        for (int t = 0; t < 12; t++)
            tick();
        // nor does one who comes to stand on the ball itself
        mate[1] = 1050;
        tick();
        assertSame(mine, Pitch.currentUnit);
        assertEquals(12311, mine[0]);
        assertEquals(1000, mine[1]);
        assertEquals(12311, ball[0]);
        assertEquals(1000, ball[1]);

        // the CPU's shot that reaches the player's keeper in his area is his: in his hands where it reached him, it flies
        // no further and is no goal
        inPlay();
        int[] cpu = Pitch.units[1][9];
        int goals = Pitch.sideSettings[1][6];
        cpu[0] = 12311;
        cpu[1] = 4300;
        // 124 in front of the CPU man, who faces his own end (128), towards y 0.
        ball[1] = 4176;
        cpu[22] = 128;
        Pitch.setCurrentUnit(cpu);
        Pitch.playBall(cpu, 2);
        // the player's keeper is his pick, standing (nothing pressed) where the shot is after its first tick
        AiDriver.controllers[0].setControlledUnit(mine);
        AiDriver.controllers[0].steerTimer = 0;
        Pitch.orderUnit(mine, 0, 0, 13);
        Pitch.updateUnits();
        invoke("updatePhysics");
        // The keeper is put where the shot is after its first step, so the next touch falls to
        // him.
        mine[0] = ball[0];
        mine[1] = ball[1];
        Pitch.updateUnits();
        invoke("resolveCollisions");
        Pitch.takeTouches();
        assertSame(mine, Pitch.currentUnit);
        assertFalse(Pitch.isBallAtFeet());
        // 0x2 cleared: the shot's flight is over.
        assertEquals(0, ball[6] & 0x2);
        for (int t = 0; t < 4; t++)
            tick();
        assertEquals(2, AiDriver.currentState);
        assertSame(mine, Pitch.currentUnit);
        assertEquals(mine[1], ball[1]);
        assertEquals(goals, Pitch.sideSettings[1][6]);
        // steered towards his goal, he stands firm with it in his hands
        int y = mine[1];
        Pitch.setDribbleHeading(128);
        tick();
        assertEquals(y, mine[1]);
    }

    @Test
    public void aShotHeldOnTheLineIsNoGoalAndTheKeeperPassesItForwardABallOverALineIsNobodys() throws Exception
    {
        // the player's shot reaches the CPU's keeper just behind his line as it reaches the line: the touch pushes it
        // over, yet it is his, in his hands on the line, and he plays it up the pitch (y 0); no goal
        int[] mine = Pitch.units[0][8], keeper = Pitch.units[1][0];
        mine[0] = 12311;
        mine[1] = 26900;
        mine[22] = 0;
        ball[1] = 27000;
        Pitch.setCurrentUnit(mine);
        Pitch.playBall(mine, 2);
        for (int t = 0; t < 8 && Pitch.currentUnit == null; t++)
        {
            invoke("updatePhysics");
            Pitch.updateUnits();
            // The keeper is pinned again after each unit update so only the touch decides. At
            // 32040 he is 25 behind the line at 32015.
            keeper[0] = 12311;
            keeper[1] = 32040;
            invoke("resolveCollisions");
            Pitch.takeTouches();
        }
        assertSame(keeper, Pitch.currentUnit);
        assertEquals(32015, ball[1]);
        tick();
        assertNull(Pitch.currentUnit);
        // Side 1 plays up the pitch towards y 0, so forward is below 32015.
        assertTrue("forward", Pitch.targetPos[1] < 32015);
        tick();
        assertFalse(Pitch.isBallDead());
        assertEquals(2, AiDriver.currentState);

        // a shot from the wing: the path he reads runs on past the line, yet his run to it ends on the line
        inPlay();
        mine[0] = ball[0] = 17800;
        mine[1] = 28300;
        mine[22] = 0;
        ball[1] = 28400;
        ball[4] = 60; // rolling at his feet
        keeper[0] = 12011;
        keeper[1] = 31750;
        Pitch.setCurrentUnit(mine);
        Pitch.playBall(mine, 2);
        assertEquals(177, keeper[28]);
        // His target y, [16], stops at the line even though the path he reads runs past it.
        assertTrue(keeper[16] <= 32015);

        // knocked on past him into the goal mouth, the ball is over the line where he meets it: it is nobody's, it goes on
        // into the net
        inPlay();
        mine[0] = ball[0] = 12311;
        mine[1] = 31650;
        ball[1] = 31750;
        mine[22] = 0;
        Pitch.setCurrentUnit(mine);
        Pitch.playBall(mine, 0);
        for (int t = 0; t < 3 && !Pitch.isBallInNet(); t++)
        {
            invoke("updatePhysics");
            Pitch.updateUnits();
            // Pinned 15 short of the line. The ball passes him already over it.
            keeper[0] = 12311;
            keeper[1] = 32000;
            invoke("resolveCollisions");
            Pitch.takeTouches();
            assertNull(Pitch.currentUnit);
            assertTrue("it goes on", (ball[6] & (0x2 | 0x40)) != 0);
        }
        assertTrue("in the net", Pitch.isBallInNet());
        // The goal is run through its pause, as above, so none is left pending for the next test.
        AiDriver.changeState(1, 8, -1, -1);
    }

    @Test
    public void theKeeperWithTheBallFacesUpThePitchTurnsWithTheKeysAndPassesForward()
    {
        // the player's keeper takes it facing his own goal, a team-mate on the line behind him: he faces up the pitch
        int[] keeper = Pitch.units[0][0], onLine = Pitch.units[0][2], ahead = Pitch.units[0][5];
        keeper[0] = 12311;
        keeper[1] = 600;
        keeper[22] = 128;
        onLine[0] = 12411;
        onLine[1] = 50;
        ahead[0] = 14311;
        ahead[1] = 4600;
        ball[1] = 650;
        Pitch.setCurrentUnit(keeper);
        AiDriver.controllers[0].steerTimer = 0;
        // Taking the ball turns him to face up the pitch (0) at once.
        assertEquals(0, keeper[22]);

        // a direction held turns him, he stands where he is; turned back up the pitch, fire plays it to the team-mate
        // ahead
        holdDirection(0x8, 8);
        assertEquals(64, keeper[22]);
        holdDirection(0x2, 8);
        assertEquals(0, keeper[22]);
        assertEquals(12311, keeper[0]);
        assertEquals(600, keeper[1]);
        Pitch.updateUnits();
        tapFire();
        assertNull(Pitch.currentUnit);
        assertTrue("forward", Pitch.targetPos[1] > 600);
    }

    // a direction key held for some ticks, as it reaches the player's controller
    static void holdDirection(int key, int ticks)
    {
        // tickCount is advanced so each pass counts as a new tick to the controller. The keys are
        // let go at the end so no later tick sees them held.
        for (int t = 0; t < ticks; t++)
        {
            GameEngine.keysDown = key;
            AiDriver.tickCount++;
            AiDriver.refreshPlayers();
            Pitch.updateUnits();
        }
        GameEngine.keysDown = 0;
    }

    @Test
    public void changeStateKeepsThePreviousStateAndHoldsTheGoalPause()
    {
        AiDriver.changeState(3, -1, 6, 16);
        // changeState sets fadeAlpha to 2 along with the state and both arguments.
        assertEquals(2, AiDriver.fadeAlpha);
        assertEquals(3, AiDriver.currentState);
        assertEquals(6, AiDriver.currentArg1);
        assertEquals(16, AiDriver.currentArg2);
        // during the pause after a goal (1, 20) play cannot restart
        AiDriver.changeState(1, 20, 1, 8);
        // Refused, because the goal pause (1, 20) holds.
        AiDriver.changeState(2, -1, -1, -1);
        assertEquals(1, AiDriver.currentState);
        assertEquals(20, AiDriver.phase);
    }

    @Test
    public void takersAimPlayTheBallAndPlayOn() throws Exception
    {
        // the player's taker beside the ball: a direction aims, he turns that way and plays the ball to the
        // team-mate there, the taker lets the ball go (71)
        int[] taker = Pitch.units[0][9];
        taker[0] = 12823;
        taker[1] = 16007;
        Pitch.orderUnit(taker, 0, 0, 10);
        int[] mate = Pitch.units[0][5];
        mate[0] = 15311;
        mate[1] = 16207;
        Actor player = AiDriver.controllers[0];
        player.setControlledUnit(taker);
        // Cleared first, so the 64 below can only come from applyTransition.
        Pitch.pendingAction = -1;
        ((PlayerController) player).applyTransition(2, 0); // a tap on the direction of slot 2
        assertEquals(64, Pitch.pendingAction);
        Pitch.updateUnits();
        assertEquals(64, taker[22]);
        Pitch.playBall(taker, 3);
        assertEquals(71, taker[28]);
        assertEquals(mate[0], Pitch.targetPos[0]);
        assertEquals(mate[1], Pitch.targetPos[1]);
        assertSame(taker, Pitch.getCurrentUnit());

        // a unit with neither the ball nor a restart to take cannot play it
        inPlay();
        int[] other = Pitch.units[0][5];
        Pitch.orderUnit(other, 0, 0, 0);
        // -1 marks that nothing was played; playBall must leave it as it is.
        Pitch.targetPos[0] = -1;
        Pitch.playBall(other, 2);
        assertEquals(-1, Pitch.targetPos[0]);

        // while the player's taker waits at the ball the CPU's pick (13) keeps to his place: the ball is not loose; a
        // rival who runs onto it (79) neither takes it nor pushes it away
        inPlay();
        Pitch.orderUnit(taker, 0, 0, 10);
        int[] pick = Pitch.units[1][8], runner = Pitch.units[1][9];
        pick[0] = 12311;
        pick[1] = 17007;
        Pitch.orderUnit(pick, 0, 0, 13);
        AiDriver.controllers[1].setControlledUnit(pick);
        Pitch.updateUnits();
        // The pick's target, [15] and [16], stays on his own place, [25] and [26].
        assertEquals(pick[25], pick[15]);
        assertEquals(pick[26], pick[16]);
        runner[0] = 12311;
        runner[1] = 16307;
        Pitch.orderUnit(runner, 0, 0, 79);
        for (int t = 0; t < 4; t++)
            tick();
        assertNull(Pitch.currentUnit);
        assertEquals(12311, ball[0]);
        assertEquals(16007, ball[1]);
        // inPlay does not reset the units' orders. These two are set back to 71 so the taker and
        // the runner do not go on waiting or running into the next case.
        Pitch.orderUnit(taker, 0, 0, 71);
        Pitch.orderUnit(runner, 0, 0, 71);

        // the kick-off pair stands; the CPU's taker passes once play is on (the pick has left): facing up the pitch (y 0),
        // to the team-mate ahead, not to the nearer one behind him
        inPlay();
        // The pick is moved away to the corner: he has left.
        pick[0] = pick[1] = 0;
        int[] cpu = Pitch.units[1][9], behindHim = Pitch.units[1][7];
        mate = Pitch.units[1][10];
        cpu[0] = 11799;
        cpu[1] = 16007;
        cpu[22] = 0;
        mate[0] = 11300;
        mate[1] = 15300;
        behindHim[0] = 11799;
        behindHim[1] = 16507;
        Pitch.orderUnit(cpu, 0, 0, 10);
        Pitch.orderUnit(mate, 14000, 16007, 6);
        Pitch.updateUnits();
        assertEquals(11300, mate[0]);
        assertEquals(71, cpu[28]);
        assertEquals(11300, Pitch.targetPos[0]);
        assertEquals(15300, Pitch.targetPos[1]);
        behindHim[0] = behindHim[1] = 0;

        // the CPU's corner taker waits out the restart's countdown, then plays it on to the team-mate he faces and play
        // is on
        inPlay();
        AiDriver.currentState = 6;
        // With 2 here, the first update still finds the taker waiting (12) and the second plays
        // the ball.
        AiDriver.cursorX = 2;
        Pitch.orderUnit(cpu, 0, 0, 12);
        Pitch.updateUnits();
        assertEquals(12, cpu[28]);
        Pitch.updateUnits();
        assertEquals(71, cpu[28]);
        assertEquals(mate[0], Pitch.targetPos[0]);
        assertEquals(2, AiDriver.currentState);

        // goal kick: the player's keeper steps up to the ball, a tap on fire plays it to his receiver
        inPlay();
        AiDriver.activeSide = 0;
        AiDriver.aiDelay = 268; // the tuning tickGame sets in a match
        AiDriver.currentState = 17;
        AiDriver.phase = 40;
        invoke("startRound");
        int[] keeper = Pitch.units[0][0];
        // Put on his target spot so he needs no walk before the fire tap.
        keeper[0] = keeper[15];
        keeper[1] = keeper[16];
        Pitch.updateUnits();
        ((PlayerController) player).applyTransition(8, 0);
        Pitch.updateUnits();
        assertEquals(71, keeper[28]);
        assertEquals(2, AiDriver.currentState);
    }

    // fire tapped, as the key reaches the player's controller each tick: down for a tick, then up; it is a tap once
    // no second press has come within 5 ticks (a second one would make it a double tap)
    static void tapFire()
    {
        // One tick down and five up: the 5-tick window closes without a second press.
        for (int t = 0; t < 6; t++)
        {
            GameEngine.keysDown = t == 0 ? 0x10 : 0;
            AiDriver.tickCount++;
            AiDriver.refreshPlayers();
        }
    }

    @Test
    public void thePlayersManOnTheBallPassesToTheMateHeFacesWithFireAndShootsFromTheGoalZone()
    {
        // facing up the pitch (0) at midfield: the team-mate ahead is his target, not the nearer one behind him
        int[] mine = Pitch.units[0][8], ahead = Pitch.units[0][6], behind = Pitch.units[0][7];
        mine[0] = 12311;
        mine[1] = 16007;
        mine[22] = 0;
        mine[36] = 0; // the ball at his feet
        ahead[0] = 12000;
        ahead[1] = 18007;
        behind[0] = 12311;
        behind[1] = 15507;
        Pitch.setCurrentUnit(mine);
        AiDriver.controllers[0].steerTimer = 0;
        Pitch.updateUnits();
        assertSame(ahead, Pitch.getTarget(mine));
        tapFire();
        assertNull(Pitch.currentUnit);
        // Pass flag 0x10 without 0x8: along the ground.
        assertEquals("a pass along the ground", 0x10, ball[6] & (0x8 | 0x10));
        assertEquals(ahead[0], Pitch.targetPos[0]);
        assertEquals(ahead[1], Pitch.targetPos[1]);

        // wide in the area he attacks, at its edge, fire shoots at the goal: aimed on the goal line, the flight ends in
        // the net past it, and the CPU's keeper on his line comes out across its path (177)
        inPlay();
        int[] keeper = Pitch.units[1][0];
        keeper[0] = 12311;
        keeper[1] = 31887;
        mine[0] = 16500;
        mine[1] = 25600;
        ball[0] = 16500;
        ball[1] = 25700;
        mine[36] = 0;
        Pitch.setCurrentUnit(mine);
        Pitch.updateUnits();
        tapFire();
        assertTrue("aimed shot", (ball[6] & 0x4) != 0);
        assertEquals(32015, Pitch.aimPoint[1]);
        // The flight runs more than 512 past the goal line it was aimed on.
        assertTrue(Pitch.targetPos[1] > 32015 + 512);
        assertEquals(177, keeper[28]);
    }

    @Test
    public void thePenaltyKeeperDivesForHisGuessAndHisCatchInTheShootOutIsAMiss()
    {
        int[] taker = Pitch.units[0][9], keeper = Pitch.units[1][0];
        ball[1] = 28926;
        taker[0] = 12311;
        taker[1] = 27646;
        AiDriver.currentState = 8;
        Pitch.orderUnit(taker, 0, 0, 12);
        Pitch.attackMode = 3;
        AiDriver.kickAim[0] = 12500;
        AiDriver.kickAim[1] = 32015;
        AiDriver.keeperGuess[0] = 12600;
        Pitch.playBall(taker, 0);
        assertEquals(63, keeper[28]);
        // The dive's target x is the keeper's guess, not the kick's aim.
        assertEquals(12600, keeper[15]);
        assertEquals(12500, Pitch.aimPoint[0]);

        // in the shoot-out the keeper who holds the ball saved it: a miss, and on to the next kick (3)
        AiDriver.gameMode = 3;
        AiDriver.doneFlags = new boolean[2][5]; // as the shoot-out's setLevel(4) has them
        AiDriver.roundCount = 0;
        AiDriver.pauseTimer = 0;
        ball[1] = 31500;
        Pitch.setCurrentUnit(keeper);
        AiDriver.gameMode = 1;
        assertEquals(3, AiDriver.currentState);
        assertEquals(3, AiDriver.currentArg1);
        // No score is marked for the first kick: it is a miss.
        assertFalse(AiDriver.doneFlags[0][0]);
        assertEquals(0, Pitch.sideSettings[0][15]);
    }

    @Test
    public void aShotsMeterNearTheGoalKeepsItsWeakZoneAtTheLowEnd()
    {
        // a taker 1000 short of the goal he shoots at: the meter's zones keep 15 below the aim zone (2) for the weak
        // kick (3), as they keep 15 above it for a far one
        int[] taker = Pitch.units[0][9];
        // Flipping the attack direction bit gives the goal side 0 shoots at.
        AiDriver.setBounds(Pitch.getAttackDirection(0) ^ 1);
        taker[0] = AiDriver.targetX;
        // 1000 short of the goal either way: 1000 if the goal is at y 0, otherwise its y minus
        // 1000.
        taker[1] = AiDriver.targetY == 0 ? 1000 : AiDriver.targetY - 1000;
        AiState meter = AiDriver.controllers[0].timingMeter;
        meter.schedule(taker, 3, 3000, 1, 0);
        AiDriver.controllers[0].updateMeter();
        assertEquals(15, meter.thresholds[1]);
        assertEquals(3, meter.thresholds[2]);
        // Stopped so the meter does not run on into later tests.
        meter.stop();
    }

    @Test
    public void theCpuHolderShootsInTheBoxPassesUnderPressureAHolderLetsARunawayBallGoAndRunsEndAtTheBoards()
    {
        // a unit with the ball possesses it (0x20): play waits on him; in the box it attacks the CPU's holder shoots
        int[] cpu = Pitch.units[1][9];
        cpu[0] = 12311;
        cpu[1] = 2000;
        ball[1] = 1900;
        Pitch.setCurrentUnit(cpu);
        assertTrue(Pitch.isBallPossessed());
        // Play waits while a unit possesses the ball.
        assertFalse(AiDriver.canMove());
        Pitch.updateUnits();
        assertNull(Pitch.currentUnit);
        assertTrue("aimed shot", (ball[6] & 0x4) != 0);
        // Side 1 attacks the goal at y 0, so the shot is aimed on that line.
        assertEquals(0, Pitch.aimPoint[1]);

        // at midfield with a rival 500 away it passes to a team-mate
        inPlay();
        cpu[1] = 16007;
        // 16007 - 15507 = 500 from the CPU holder.
        Pitch.units[0][5][0] = 12311;
        Pitch.units[0][5][1] = 15507;
        Pitch.setCurrentUnit(cpu);
        Pitch.updateUnits();
        assertNull(Pitch.currentUnit);
        assertTrue("pass", (ball[6] & 0x10) != 0);
        assertNotNull(Pitch.getTarget(cpu));

        // the player's holder stands, his ball rolled 1000 away: he lets it go and it is loose
        inPlay();
        int[] mine = Pitch.units[0][9];
        mine[0] = 12311;
        // The ball is still on the centre spot at 16007, 1000 ahead of him.
        mine[1] = 15007;
        Pitch.setCurrentUnit(mine);
        AiDriver.controllers[0].steerTimer = 0;
        Pitch.updateUnits();
        assertEquals(71, mine[28]);
        assertTrue(AiDriver.canMove());
        assertNull(Pitch.currentUnit);

        // and so does one who runs on away from it
        Pitch.setCurrentUnit(mine);
        Pitch.setDribbleHeading(128);
        Pitch.updateUnits();
        assertEquals(71, mine[28]);
        assertNull(Pitch.currentUnit);

        // the player's pick, a direction held, runs no further than the boards
        int[] pick = Pitch.units[0][5];
        pick[0] = -1400;
        Pitch.orderUnit(pick, 0, 0, 13);
        AiDriver.controllers[0].setControlledUnit(pick);
        AiDriver.controllers[0].steerTimer = 100;
        pick[17] = 0x100;
        pick[21] = 192;
        Pitch.updateUnits();
        Pitch.updateUnits();
        // Two updates from -1400 stop at the boards, x -1561, not beyond.
        assertEquals(-1561, pick[0]);
    }

    /**
     * A full game tick, state machine included, followed by the input update. tick() above runs
     * only the play steps.
     */
    static void tick(int n)
    {
        for (int i = 0; i < n; i++)
        {
            AiDriver.tickGame();
            Controls.updateInput();
        }
    }

    @Test
    public void eachSideLoadsItsOwnRecord() throws Exception
    {
        // the match load gives each side its team's record: formation (and its roles), kit
        Game.runStep(3, 2, -1);
        // The match load is followed by the same state entry the class set-up makes.
        AiDriver.enterState(0);
        assertNotEquals(Pitch.sideSettings[0][4], Pitch.sideSettings[1][4]);
        assertNotEquals(Controls.recordData[0][0], Controls.recordData[1][0]);
        for (int i = 0; i < 11; i++)
            assertEquals(BattleTactics.typeCodes[Pitch.sideSettings[1][4]][i], Pitch.units[1][i][55]);
    }

    @Test
    public void aHardShotIntoTheNetPlaysTheGoalSound() throws Exception
    {
        // the ball hits the back of the net as it goes in: the goal's sound 2 is not refused for one the net started
        GameEngine.soundOn = true;
        GameEngine.setSoundEnabled(true);
        GameEngine.stopSounds();
        // Moving 1200 a step from 31800, 215 short of the line, the ball reaches the back of the
        // net within few steps.
        Pitch.motionState[10] = 0 | 9 << 1;
        ball[1] = 31800;
        ball[4] = 1200;
        for (int t = 0; t < 20 && !Pitch.isBallInNet(); t++)
            invoke("updatePhysics");
        invoke("advanceFrame");
        assertEquals(20, AiDriver.phase);
        assertEquals(2, Session.getInstance().currentIndex);
        // Sound is turned off again and the goal run through, so later tests start silent and with
        // no goal pending.
        GameEngine.soundOn = false;
        AiDriver.changeState(1, 8, -1, -1);
    }

    @Test
    public void theKickOffHintsMeterFillsWhileThePlayerWaits()
    {
        Game.runStep(3, 2, -1);
        AiDriver.changeState(1, 2, -1, -1);
        tick(60);
        assertTrue(Game.meterValue > 0 && Game.meterValue < Game.meterMax);
    }

    @Test
    public void aFreeKickTakerStandsBehindTheBallOnTheLineFromTheTarget() throws Exception
    {
        AiDriver.posX = 6000;
        AiDriver.posY = 24000;
        AiDriver.newSide = 0;
        AiDriver.changeState(3, -1, 9, 25);
        // Waits, up to 100 ticks, until the free kick is set (9) and its taker stands in state 11.
        for (int t = 0; t < 100 && !(AiDriver.currentState == 9 && AiDriver.restartTaker != null && AiDriver.restartTaker[28] == 11); t++)
            tick(1);
        int[] taker = AiDriver.restartTaker;
        int dx = ball[0] - AiDriver.targetX, dy = ball[1] - AiDriver.targetY;
        double along = Math.hypot(dx, dy);
        // 1280 further from the target than the ball, and on the line (a few units off for the rounding)
        assertEquals(along + 1280, Math.hypot(taker[15] - AiDriver.targetX, taker[16] - AiDriver.targetY), 40);
        // Cross product over the length is the taker's distance off the line from the target
        // through the ball. The longs keep the product from overflowing int.
        assertEquals(0, ((long) dx * (taker[16] - ball[1]) - (long) dy * (taker[15] - ball[0])) / along, 40);
        Controls.startFade(true);
    }

    @Test
    public void aFreeKickAtGoalHasItsWallBetweenBallAndGoalAndOnceTakenEveryoneIsBackInOpenPlay() throws Exception
    {
        // side 0's free kicks 7000 before the goal it attacks (y 32015), from either side of it: the rivals build the
        // wall, 2688 from the ball towards the goal and across the line from the ball to the goal's middle, and stand
        // there while the taker waits; their keeper, who was running at the ball, waits in his goal
        int[] keeper = Pitch.units[1][0];
        // Either side of the goal's middle, 12311: 3000 left and 3289 right, both 7000 short of
        // 32015.
        for (int x : new int[] {9311, 15600})
        {
            inPlay();
            keeper[0] = keeper[25] = 12311;
            keeper[1] = 29000;
            // His place is 31759, in his goal. He starts 2759 out, running at the ball (79).
            keeper[26] = 31759;
            Pitch.orderUnit(keeper, x, 25015, 79);
            AiDriver.posX = x;
            AiDriver.posY = 25015;
            AiDriver.newSide = 0;
            AiDriver.changeState(3, -1, 9, 25);
            for (int t = 0; t < 400 && !(AiDriver.currentState == 9 && AiDriver.phase == 27); t++)
                tick(1);
            // Another 200 ticks once phase 27 is reached, so the wall and the keeper have settled.
            tick(200);
            assertTrue("the keeper in his goal: " + keeper[1], keeper[1] == 31759 && keeper[28] != 79);
            int wall = 0, left = 0, right = 0;
            for (int[] unit : Pitch.units[1])
                if (unit[28] == 20)
                {
                    wall++;
                    assertEquals(2688, Math.hypot(unit[0] - ball[0], unit[1] - ball[1]), 400);
                    assertTrue("between ball and goal", unit[1] > ball[1] && unit[1] < 32015 && Math.abs(unit[0] - 12311) < 4000);
                    assertTrue("on its place", unit[0] == unit[15] && unit[1] == unit[16]);
                    // Cross product of ball-to-goal-middle and ball-to-unit. Its sign tells which
                    // side of that line a man stands on. A man exactly on the line counts for both
                    // sides.
                    long side = (long) (12311 - ball[0]) * (unit[1] - ball[1]) - (long) (32015 - ball[1]) * (unit[0] - ball[0]);
                    left += side >= 0 ? 1 : 0;
                    right += side <= 0 ? 1 : 0;
                }
            assertTrue(wall >= 2);
            assertTrue("across the line from " + x + ": " + left + "/" + right, left > 0 && right > 0);
            // Only the first kick's set piece is ended here. The second, from 15600, is left
            // standing so the kick below plays it.
            if (x < 12311)
                Controls.startFade(true);
        }
        // the kick: play is on, and nobody keeps a set piece's place
        Pitch.playBall(AiDriver.restartTaker, 1);
        assertEquals(2, AiDriver.currentState);
        tick(1);
        for (int i = 0; i < 22; i++)
        {
            int state = Pitch.units[i / 11][i % 11][28];
            assertFalse("unit " + i + " in " + state, state == 1 || state == 20 || state == 22 || state == 116 || state >= 143 && state <= 145);
        }
        Controls.startFade(true);
    }

    @Test
    public void aPlacedBallStaysOnItsSpotAndAManTakingItOnHisOwnLineKeepsItInFrontOfIt() throws Exception
    {
        // the rival who held the ball as the restart is set up (his touch from the collision test still set) stands
        // beside it: it stays on its spot for the taker
        int[] rival = Pitch.units[1][4];
        rival[0] = 9000;
        rival[1] = 20100;
        ball[0] = 9000;
        ball[1] = 20000;
        Pitch.setCurrentUnit(rival);
        tick();
        AiDriver.changeState(9, 25, -1, -1);
        Pitch.placeBall(ball);
        ball[0] = 9000;
        ball[1] = 20000;
        Pitch.updateUnits();
        assertNull(Pitch.currentUnit);
        assertEquals(9000, ball[0]);
        assertEquals(20000, ball[1]);

        // in play, a man on his own goal line (y 0) facing his goal takes the ball: he turns up the pitch with it
        inPlay();
        int[] mine = Pitch.units[0][3];
        // His place and his position are the same, 22 short of his own line, with the ball 38
        // further out.
        mine[0] = mine[25] = 12452;
        mine[1] = mine[26] = 22;
        mine[22] = 128;
        mine[28] = 0;
        ball[0] = 12470;
        ball[1] = 60;
        for (int t = 0; t < 4; t++)
            tick();
        assertSame(mine, Pitch.currentUnit);
        assertTrue("in front of the line", ball[1] > 0);
        assertFalse(Pitch.isBallDead());
    }

    @Test
    public void aCaughtBallStaysInTheKeepersHandsAndAFastBallTakenOnTheOwnLineStaysInFrontOfIt() throws Exception
    {
        // the player's keeper catches the ball on his line (the frame's end), a team-mate running at it onto him: the
        // ball stays in his hands, before the line
        int[] keeper = Pitch.units[0][0], mate = Pitch.units[0][3];
        int goals = Pitch.sideSettings[1][6];
        keeper[0] = ball[0] = 12311;
        keeper[1] = 30;
        ball[1] = 100;
        // The touch bit makes takeTouches give the keeper the ball.
        keeper[6] |= 1 << 5;
        Pitch.takeTouches();
        mate[0] = 12330;
        mate[1] = 200;
        Pitch.orderUnit(mate, 0, 0, 79);
        for (int t = 0; t < 3; t++)
        {
            tick();
            assertSame(keeper, Pitch.currentUnit);
            assertTrue("before the line: " + ball[1], ball[1] >= 0);
        }

        // the CPU's shot is taken by the player's man on his own line facing it, his controller still running on
        // another man's steering: next tick the ball is in front of the line, his
        inPlay();
        int[] cpu = Pitch.units[1][9], mine = Pitch.units[0][2];
        keeper[0] = 5000;
        keeper[1] = 5000;
        mate[0] = 20000;
        cpu[0] = 12221;
        cpu[1] = 1300;
        ball[0] = 12221;
        ball[1] = 1176;
        cpu[22] = 128;
        Pitch.setCurrentUnit(cpu);
        Pitch.playBall(cpu, 2);
        Pitch.setDribbleHeading(128);
        for (int t = 0; t < 8 && Pitch.currentUnit != mine; t++)
        {
            invoke("updatePhysics");
            Pitch.updateUnits();
            // Pinned on the line, 1 in front of it. A steerTimer of 10 keeps the controller's
            // running delay on.
            mine[0] = 12221;
            mine[1] = 1;
            mine[22] = 171;
            AiDriver.controllers[0].steerTimer = 10;
            invoke("resolveCollisions");
            Pitch.takeTouches();
        }
        assertSame(mine, Pitch.currentUnit);
        tick();
        assertSame(mine, Pitch.currentUnit);
        assertTrue("in front of the line: " + ball[1], ball[1] > 0);
        assertEquals(goals, Pitch.sideSettings[1][6]);
    }

    @Test
    public void aManWalkingAtHisOwnLineWithNoKeyHeldKeepsTheBallBeforeIt() throws Exception
    {
        // the player's man takes the ball facing his own line, the place ahead of him just short of it, and his
        // controller's delay runs on with no key held: his steps toward the line leave the ball before it, no goal
        inPlay();
        int[] mine = Pitch.units[0][2];
        int goals = Pitch.sideSettings[1][6];
        mine[0] = ball[0] = 12311;
        mine[1] = 150;
        ball[1] = 60;
        mine[22] = 128;
        mine[6] |= 1 << 5;
        Pitch.takeTouches();
        for (int t = 0; t < 4; t++)
        {
            AiDriver.controllers[0].steerTimer = 10;
            tick();
            assertSame(mine, Pitch.currentUnit);
            assertTrue("before the line: " + ball[1], ball[1] >= 0);
        }
        assertEquals(goals, Pitch.sideSettings[1][6]);
    }

    @Test
    public void aHeldArrowSteersTheHolderAtHisOwnLineOnceItHasSteeredHim() throws Exception
    {
        // a man takes the ball close to his own line, facing it. Standing (no controller's delay), the arrow toward
        // the line (0x1) held: once it steers him he keeps its heading on the ticks between its hold events too, not
        // turned up the pitch and back. Running (the delay on), the arrow up the pitch (0x2) held from the take: on
        // the ticks before its first steer the ball is not put over the line
        int[][] cases = {{500, 0, 0x1, 8}, {150, 10, 0x2, 4}};
        for (int[] c : cases)
        {
            inPlay();
            int[] mine = Pitch.units[0][2];
            mine[0] = ball[0] = 12311;
            mine[1] = c[0];
            ball[1] = c[0] - 90;
            mine[22] = 128;
            mine[6] |= 1 << 5;
            Pitch.takeTouches();
            AiDriver.controllers[0].steerTimer = c[1];
            for (int t = 0; t < c[3] && Pitch.currentUnit == mine; t++)
            {
                GameEngine.keysDown = c[2];
                AiDriver.tickCount++;
                AiDriver.refreshPlayers();
                tick();
                if (c[2] == 0x1)
                    assertEquals("tick " + t, 128, mine[22]);
                else
                    assertTrue("before the line: " + ball[1], ball[1] >= 0);
            }
            GameEngine.keysDown = 0;
        }
    }

    @Test
    public void nobodyRunsAtTheBallThroughAKickOffsSetUpAndTheTakerPlaysItFirst() throws Exception
    {
        // the CPU's man presses (93) beside the centre spot as the player's kick-off is set up; the player waits out
        // the set-up and presses fire: play begins with the ball on the spot, nobody's; fire held and let go, his
        // taker kicks it first
        int[] presser = Pitch.units[1][5];
        presser[0] = 12311;
        presser[1] = 16101;
        Pitch.orderUnit(presser, 0, 0, 93);
        AiDriver.activeSide = 0;
        AiDriver.changeState(1, 3, -1, -1);
        for (int t = 0; t < 600 && AiDriver.currentState == 1; t++)
        {
            // Fire is only pressed once phase 4's countdown in cursorX has run out.
            GameEngine.keysDown = AiDriver.phase == 4 && AiDriver.cursorX <= 0 ? 0x10 : 0;
            tick(1);
            AiDriver.refreshPlayers();
        }
        assertNull("play begins with the ball nobody's", Pitch.currentUnit);
        int[] taker = Pitch.lastTouch();
        for (int t = 0; t < 14 && ball[3] == 0 && ball[4] == 0; t++)
        {
            // Fire is down from tick 2 to tick 9, then let go. The loop stops once the ball moves.
            GameEngine.keysDown = t > 1 && t < 10 ? 0x10 : 0;
            AiDriver.refreshPlayers();
            tick(1);
        }
        assertSame("the taker plays it first", taker, Pitch.lastTouch());
        assertTrue("kicked", ball[3] != 0 || ball[4] != 0);
    }

    @Test
    public void aGoalKickOrAThrowInSetUpWhileMenPressTheBallIsTakenByItsTaker() throws Exception
    {
        // men of both sides press (27) at the ball as it goes out for the CPU's goal kick (17, 40) or the player's
        // throw-in (5, 44): the set-up ends their runs, the taker (the keeper for the goal kick) reaches the ball and
        // plays it, play goes on
        int[][] restarts = {{17, 40, 15000, 31000, 15408, 30472, 1}, {5, 44, -263, 10344, -519, 10344, 0}};
        for (int[] r : restarts)
        {
            inPlay();
            ball[0] = r[2];
            ball[1] = r[3];
            for (int i = 1; i < 11; i++)
            {
                for (int side = 0; side < 2; side++)
                {
                    // four of each side about the ball, the others away in midfield
                    int[] unit = Pitch.units[side][i];
                    // Units 1 to 4 of each side are spread round the crowd point, mirrored by
                    // side. Units 5 to 10 stand 300 apart in midfield. The keepers are not moved.
                    unit[0] = i > 4 ? 12311 : r[4] + (side == 0 ? 150 : -150) * (i % 3);
                    unit[1] = i > 4 ? 16007 + 300 * i : r[5] + (side == 0 ? 120 : -120) * (i % 4);
                    Pitch.orderUnit(unit, 0, 0, i > 4 ? 0 : 27);
                }
            }
            // the other side played it out
            AiDriver.activeSide = r[6] ^ 1;
            AiDriver.newSide = r[6];
            AiDriver.changeState(3, -1, r[0], r[1]);
            for (int t = 0; t < 1500 && AiDriver.currentState != 2; t++)
                tick(1);
            assertEquals(r[0] + ": in play", 2, AiDriver.currentState);
            // For the goal kick the taker is the keeper, slot 0. Otherwise it is the unit whose
            // [9], its slot in its side's array, the restart taker holds.
            assertSame(Pitch.units[r[6]][r[0] == 17 ? 0 : AiDriver.restartTaker[9]], Pitch.lastTouch());
            Controls.startFade(true);
        }
    }

    @Test
    public void aThrowInToATeamMateStandingBeyondTheTouchlineComesIntoPlay() throws Exception
    {
        // the player's throw-in from the right touchline, its target team-mate standing beyond the line as fire is
        // tapped: the throw comes into the pitch and play goes on
        inPlay();
        ball[0] = 24700;
        ball[1] = 16000;
        AiDriver.newSide = 0;
        AiDriver.changeState(3, -1, 5, 44);
        for (int t = 0; t < 900 && AiDriver.currentState != 2; t++)
        {
            if (AiDriver.currentState == 5 && AiDriver.phase == 45)
            {
                int[] target = Pitch.getTarget(AiDriver.restartTaker);
                // Beyond the right touch line, as in the first throw-in test.
                target[0] = 25337;
                target[1] = 17700;
                tapFire();
            }
            tick(1);
        }
        assertEquals(2, AiDriver.currentState);
        Controls.startFade(true);
    }

    @Test
    public void aFoulsMessageClosedByDownAndFireGoesOnToTheSetUpAsWhenItTimesOut() throws Exception
    {
        // the CPU's 1:4 fouls the player's 0:4 (as onUnitAction sets it, a booking): phase 31's message, which closes
        // by itself, closed early by DOWN twice (its second button) and fire, the match goes on to the set-up (1, 5)
        inPlay();
        AiDriver.boardA = Pitch.units[1][4];
        AiDriver.boardB = Pitch.units[0][4];
        AiDriver.posX = AiDriver.boardA[0];
        AiDriver.posY = AiDriver.boardA[1];
        AiDriver.newSide = 0;
        AiDriver.setMode(4);
        int keys = 0;
        for (int t = 0; t < 900 && !(AiDriver.currentState == 1 && AiDriver.phase == 5); t++)
        {
            // While phase 31's message shows, keys go DOWN, up, DOWN, up, fire, one per tick. The
            // counter only moves while the message is up, so 5 means fire was the key that closed
            // it.
            GameEngine.keysDown = Controls.dialogState == 2 && AiDriver.phase == 31 ? new int[] {0x8, 0, 0x8, 0, 0x10, 0}[keys++ % 6] : 0;
            tick(1);
        }
        assertEquals("closed by its fifth key, fire", 5, keys);
        assertEquals(5, AiDriver.phase);
        Controls.showMessage(5, 0, 0, 0, 0, 0, 0, false);
        AiDriver.setMode(0);
    }

    @Test
    public void theHelpersOfAGoalKickAndAThrowInRejoinOpenPlayOnceItIsOn() throws Exception
    {
        // a goal kick (17, 40) and a throw-in (5, 44) of side 0: its helpers keep their orders while the taker waits
        int[][] restarts = {{17, 40, 12311, 500}, {5, 44, 24700, 16000}};
        for (int[] restart : restarts)
        {
            inPlay();
            ball[0] = restart[2];
            ball[1] = restart[3];
            AiDriver.newSide = 0;
            AiDriver.changeState(3, -1, restart[0], restart[1]);
            for (int t = 0; t < 600 && !(AiDriver.currentState == restart[0] && AiDriver.restartTaker != null && AiDriver.restartTaker[28] == 12 && Controls.fadeState == 2); t++)
                tick(1);
            int helpers = 0;
            for (int i = 0; i < 22; i++)
            {
                int state = Pitch.units[i / 11][i % 11][28];
                helpers += state == 17 || state == 147 || state == 151 || state == 186 ? 1 : 0;
            }
            assertTrue(restart[0] + ": helpers ordered", helpers > 0);
            // fire tapped, the restart is played: once play is on (the throw back on the pitch), each is back in open play
            for (int t = 0; t < 300 && AiDriver.currentState != 2; t++)
            {
                tick(1);
                // tapFire runs its own six ticks of input without tickGame.
                if (t % 20 == 0)
                    tapFire();
            }
            assertEquals(2, AiDriver.currentState);
            tick(1);
            for (int i = 0; i < 22; i++)
            {
                int state = Pitch.units[i / 11][i % 11][28];
                assertFalse(restart[0] + ": unit " + i + " in " + state, state == 17 || state == 147 || state == 151 || state == 186);
            }
            Controls.startFade(true);
        }
    }

    @Test
    public void aSubstitutionWaitsForTheBallToGoDeadThenTheBenchsManWalksOnToTheOutgoingMansPlace()
    {
        // as the pause menu's Substitution marks it: the side's next one goes off at the next dead ball
        Game.substitutionsCalled[0]++;
        int[] off = Pitch.units[0][Game.outgoingIndex(0, Game.substitutionsCalled[0])], on = Pitch.units[0][Game.incomingIndex(0, Game.substitutionsCalled[0])];
        Pitch.markedUnit = off;
        int slot = off[9];
        // he stands still, clear of the others (the units of this test class have no home spots of their own)
        off[0] = 6000;
        off[1] = 9000;
        off[28] = 0;

        // the ball goes out for a throw-in: the walk comes first, then the throw-in
        AiDriver.changeState(3, -1, 5, 44);
        AiDriver.cursorX = 1;
        boolean reached = false;
        for (int t = 0; t < 600 && AiDriver.currentState != 5; t++)
        {
            tick(1);
            // True only if the incoming man stood exactly on the outgoing man's spot at some tick.
            reached |= on[0] == 6000 && on[1] == 9000;
        }
        assertEquals(5, AiDriver.currentState);
        assertEquals(1, Game.substitutionsUsed[0]);
        assertNull(Pitch.markedUnit);
        assertSame(on, Pitch.units[0][slot]);
        // The outgoing man's [9] now names the slot he moved to.
        assertSame(off, Pitch.units[0][off[9]]);
        assertEquals("on the pitch", 0, on[52]);
        assertEquals("off it", 2, off[52]);
        // Off the pitch, at x below 0.
        assertTrue(off[0] < 0);
        assertTrue("he stood on the outgoing man's place", reached);
        Controls.startFade(true);
    }
}
