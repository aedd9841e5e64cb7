/*
 * Plays one quick match, puts the ball and players into each restart case through the Game
 * helpers, runs match frames, and asserts the restart that Match records: situation number,
 * restartTeam, spot and taker. Every test shares the one static match, so each starts from the
 * @Before call to Game.firstHalf rather than from where the last test left off. roll,
 * foulFromBehind and positions set up or snapshot the scene, and waitForTaker brings a restart to
 * the point where its kick can be taken.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each kind of restart, set off through the match frames as the game runs them: the ball and the
 * last toucher, a tackle, or a pass beyond the last defender.
 */
public class RestartTest {

    /**
     * Runs once for the whole class, so the match exists before any test touches Match or Entity.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.quickMatch();
    }

    @Before
    public void firstHalf() {
        Game.firstHalf();
    }

    // the ball rolling from (x, y) by (vx, vy), last touched by p
    private static void roll(int x, int y, int vx, int vy, PlayerSprite p) {
        // The ball is placed first and then given its speed and last toucher. The tests show that
        // an away toucher gives restartTeam 0 and a home toucher gives 1.
        Game.openPlay(x, y, 100);
        Entity.ball.velocityX = vx;
        Entity.ball.velocityY = vy;
        PlayerSprite.lastToucher = p;
    }

    private static int[] positions() {
        // Two slots per player, x then y. Team is k / 11 and shirt is k % 11, so k = 13 is
        // teams[1].players[2], stored at indices 26 and 27.
        int[] at = new int[44];
        for(int k = 0; k < 22; k++) {
            PlayerSprite p = Match.teams[k / 11].players[k % 11];
            at[2 * k] = p.worldX;
            at[2 * k + 1] = p.worldY;
        }
        return at;
    }

    // frames until the restart's taker waits for his kick
    private static void waitForTaker() {
        // The loop is capped at 200 frames, so a restart that never reaches subState 3 fails on
        // the assert instead of hanging.
        for(int i = 0; i < 200 && Match.subState != 3; i++) {
            Game.frames(1);
        }
        assertEquals(3, Match.subState);
    }

    @Test
    public void throwInGoesToTheOtherSideAndTheKeysTakeIt() {
        // The ball starts at y 60000 and moves +2000 per frame past the touchline. The away player
        // touched it last, so home restarts and spotY is HALF_WIDTH.
        roll(20000, 60000, 0, 2000, Match.away.players[4]);
        assertTrue(Game.waitSituation(5, 30));
        assertEquals(0, Match.restartTeam);
        assertEquals(Entity.HALF_WIDTH, Match.spotY);
        assertEquals(1, Match.subState);
        // the players stand while the camera glides to the spot
        int[] at = positions();
        // Positions are taken before and after the subState 1 frames; the arrays must match
        // exactly.
        for(int i = 0; i < 100 && Match.subState == 1; i++) {
            Game.frames(1);
        }
        assertArrayEquals(at, positions());
        // The clock is read in seconds before the wait and again after the kick, so neither may
        // have run it.
        int seconds = MatchCanvas.clockMinutes * 60 + MatchCanvas.clockSeconds;
        waitForTaker();
        PlayerSprite taker = Match.home.players[Match.restartPlayer];
        assertSame(taker, PlayerSprite.selected);
        Game.press(Game.FIRE);
        assertTrue(Game.waitSituation(0, 3));
        assertSame(taker, PlayerSprite.lastToucher);
        assertEquals(seconds, MatchCanvas.clockMinutes * 60 + MatchCanvas.clockSeconds);
    }

    @Test
    public void defenderLastOverHisGoalLineGivesACornerAndAttackerAGoalKick() {
        // The ball is rolled past the goal line at y 30000 with an away defender last, so home
        // restarts at GOAL_X - 512 on the positive side.
        roll(125000, 30000, 2500, 0, Match.away.players[3]);
        assertTrue(Game.waitSituation(4, 30));
        assertEquals(0, Match.restartTeam);
        assertEquals(Entity.GOAL_X - 512, Match.spotX);
        assertTrue(Match.spotY > 0);

        // This is the same roll mirrored to y -30000 with a home attacker last; away restarts with
        // player 0, whom the final assert expects to be away.goalkeeper.
        roll(125000, -30000, 2500, 0, Match.home.players[9]);
        assertTrue(Game.waitSituation(3, 30));
        assertEquals(1, Match.restartTeam);
        assertEquals(0, Match.restartPlayer);
        // the CPU's goalkeeper takes it and play goes on
        waitForTaker();
        assertTrue(Game.waitSituation(0, 60));
        assertSame(Match.away.goalkeeper, PlayerSprite.lastToucher);
    }

    // p slides into the owner from behind
    private static void foulFromBehind(PlayerSprite owner, PlayerSprite p) {
        Game.openPlay(owner.worldX, owner.worldY, 100);
        owner.cooldown = 0;
        owner.direction = 7;
        Game.frames(1);
        assertSame(owner, PlayerSprite.ballOwner);
        // The direction is set again after the frame, so the ball move and the held action below
        // see 7 whatever the frame left.
        owner.direction = 7;
        Entity.ball.move();
        owner.action = 2;
        owner.actionTimer = 20;
        // The >> 8 divides by 256, so a direction entry of 256 places p 1800 units from the owner
        // along direction 3.
        p.worldX = owner.worldX + (PlayerSprite.dirX[3] * 1800 >> 8);
        p.worldY = owner.worldY + (PlayerSprite.dirY[3] * 1800 >> 8);
        p.slide(7);
    }

    @Test
    public void slideIntoTheManIsAFreeKickOrInTheAreaAPenalty() {
        PlayerSprite away = Match.away.players[8];
        away.worldX = -20000;
        away.worldY = 10000;
        foulFromBehind(away, Match.home.players[5]);
        assertTrue(Game.waitSituation(6, 5));
        assertEquals(1, Match.restartTeam);
        // The free kick is expected within 4096 units of where the away player was fouled.
        assertTrue(Math.abs(Match.spotX - away.worldX) < 4096);

        PlayerSprite home = Match.home.players[10];
        home.worldX = 110000;
        home.worldY = 5000;
        foulFromBehind(home, Match.away.players[3]);
        assertTrue(Game.waitSituation(8, 5));
        assertEquals(0, Match.restartTeam);
        // The penalty spot is fixed at 109312 whatever x the foul was at.
        assertEquals(109312, Match.spotX);
        // the keys take it with the aim and power bars
        waitForTaker();
        assertTrue(Match.aimVisible);
        // keyPressed is used without release, so FIRE stays held for three frames and subState
        // must be 8; the release kicks the ball.
        Game.canvas.keyPressed(Game.FIRE);
        Game.frames(3);
        assertEquals(8, Match.subState);
        Game.canvas.keyReleased(Game.FIRE);
        Game.frames(1);
        assertEquals(3, Entity.ballState);
        assertTrue(Game.waitSituation(0, 2));
    }

    @Test
    public void awayPenaltyIsSavedWhenTheChosenDiveMatchesTheShot() {
        int saved = 0;
        int scored = 0;
        // Up to 20 kicks, stopping once there has been at least one save and one goal. UP on even
        // kicks and DOWN on odd ones set penaltyDirection to -1 and 1.
        for(int kick = 0; kick < 20 && (saved == 0 || scored == 0); kick++) {
            Game.openPlay(0, 0, 100);
            Match.setSituation(8, 1, -109312, 0);
            waitForTaker();
            Game.press(kick % 2 == 0 ? Game.UP : Game.DOWN);
            assertEquals(kick % 2 == 0 ? -1 : 1, Match.penaltyDirection);
            for(int i = 0; i < 100 && Match.subState != 9; i++) {
                Game.frames(1);
            }
            assertEquals(9, Match.subState);
            // The shot side comes from targetY with a dead band of ±2560: -3000 gives -1 and 1000
            // gives 0. A dive to the other side must not be marked saved.
            if((Entity.targetY < -2560 ? -1 : Entity.targetY > 2560 ? 1 : 0) != Match.penaltyDirection) {
                assertFalse(Match.penaltySaved);
            }
            boolean touched = false;
            for(int i = 0; i < 20 && Entity.inNet == 0 && !touched; i++) {
                Game.frames(1);
                touched = PlayerSprite.lastToucher == Match.home.goalkeeper;
            }
            if(touched) {
                saved++;
            } else if(Entity.inNet != 0) {
                scored++;
                assertFalse(Match.penaltySaved);
            }
        }
        assertTrue(saved > 0);
        assertTrue(scored > 0);
    }

    @Test
    public void passToAMateBeyondTheLastDefenderIsOffside() {
        Game.openPlay(30000, 0, 100);
        PlayerSprite passer = Match.home.players[6];
        PlayerSprite runner = Match.home.players[10];
        passer.cooldown = 0;
        runner.cooldown = 0;
        // Away players 1 to 10 are lined up at x 60000, y from -42000 to 30000 in steps of 8000,
        // so the runner at 90000 is beyond all of them.
        for(int i = 1; i < 11; i++) {
            Match.away.players[i].worldX = 60000;
            Match.away.players[i].worldY = -50000 + i * 8000;
        }
        passer.worldX = 29700;
        passer.worldY = 0;
        runner.worldX = 90000;
        runner.worldY = 2000;
        Game.frames(1);
        assertSame(passer, PlayerSprite.ballOwner);
        // The runner's x is kept before the pass, because the free kick must be at the spot where
        // he stood when it was played.
        int x = runner.worldX;
        passer.pass(runner, false);
        assertTrue(runner.offside);
        assertTrue(Game.waitSituation(7, 80));
        assertEquals(1, Match.restartTeam);
        assertEquals(x, Match.spotX);
    }
}
