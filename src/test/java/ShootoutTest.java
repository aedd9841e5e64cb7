/*
 * Tests the shoot-out end rule by writing kick and goal counts straight into Match's arrays, then
 * plays a whole shoot-out from the menu. In that run the test feeds keys on the frame a kick waits
 * for its taker and checks each recorded kick against the side that took it and the team's goals.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The penalty shoot-out: played from the Penalties entry to the final score, and its ending rules.
 */
public class ShootoutTest {

    /**
     * Index 0 is home and index 1 is away.
     */
    private static boolean over(int homeKicks, int homeScored, int awayKicks, int awayScored) {
        Match.kicks[0] = homeKicks;
        Match.scored[0] = homeScored;
        Match.kicks[1] = awayKicks;
        Match.scored[1] = awayScored;
        return Match.shootoutOver();
    }

    @Test
    public void endsOnceOneSideCannotBeCaughtElseSuddenDeath() {
        // At 3-0 after three each, away can reach only 2 and the shoot-out is over; with away one
        // kick short it could reach 3. Level after five each means sudden death, which ends only
        // when both sides have kicked.
        assertTrue(over(3, 3, 3, 0));
        assertFalse(over(3, 3, 2, 0));
        assertTrue(over(5, 4, 4, 2));
        assertFalse(over(5, 4, 5, 4));
        assertFalse(over(6, 5, 5, 4));
        assertTrue(over(6, 5, 6, 4));
        assertFalse(over(7, 6, 7, 6));
    }

    @Test
    public void penaltiesEntryPlaysAShootoutToTheFinalScore() throws Exception {
        Game.toMainMenu();
        Game.menu(3);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(Game.waitMatch(100));
        assertEquals(99, MatchCanvas.matchPhase);
        assertEquals(8, Match.situation);
        assertEquals(0, Match.restartTeam);
        int count = 0;
        int[] goals = new int[2];
        boolean whistle = false;
        for(int i = 0; i < 20000 && MatchCanvas.state == 4; i++) {
            whistle |= Match.situation == 9 && MatchCanvas.matchPhase == 99;
            // Home's shots hold FIRE for between 2 and 10 frames, varying the power; on away kicks
            // the keys choose the dive, alternating UP and DOWN.
            if(Match.subState == 3 && Match.situationTimer == 10005) {
                if(Match.restartTeam == 0) {
                    assertTrue(Match.aimVisible);
                    Game.hold(Game.FIRE, 2 + i % 9);
                } else {
                    Game.press(i % 2 == 0 ? Game.UP : Game.DOWN);
                }
            } else if(Match.subState == 10 && Match.situationTimer == 1 && Match.restartTeam == 0) {
                // fire after the kick takes no second one
                Game.press(Game.FIRE);
            }
            // The side is read before the frame, so it is the side whose kick that frame records.
            int side = Match.restartTeam;
            Game.frames(1);
            if(Match.penaltyCount != count) {
                count = Match.penaltyCount;
                // kicks alternate, home first; the result of kick n is kept at (n - 1) % 10
                assertEquals((count - 1) % 2, side);
                assertEquals(0, MatchCanvas.clockMinutes);
                if(Match.penaltyResults[(count - 1) % 10]) {
                    goals[side]++;
                }
                assertEquals(goals[side], Match.teams[side].goals);
            }
        }
        // the deciding kick ends the shoot-out through the final whistle, as a half ends
        assertTrue(whistle);
        assertTrue(Game.waitScreen(210, 100));
        assertNotEquals(Match.home.goals, Match.away.goals);
        // The shortest finish is 3-0 after six kicks. Past ten kicks it can end only on an even
        // count, once both sides have kicked.
        assertTrue(count >= 6);
        assertTrue(count < 10 || count % 2 == 0);
    }
}
