/*
 * Plays a whole quick match by cycling six key holds every 30 frames, skipping screen 50 with
 * SELECT and speeding the clock. It then checks the final score against goals counted as they
 * happened.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A quick match played through the real MIDlet, keys fed to the canvas, to the final score.
 */
public class FullTimeTest {

    @Test
    public void playsAMatchToTheFinalScoreScreen() throws Exception {
        Game.quickMatch();
        int[] goals = new int[2];
        int previous = Match.situation;
        int lastPhase = 1;
        int[] keys = { Game.RIGHT, Game.FIRE, Game.UP, Game.FIRE, Game.DOWN, Game.FIRE };
        for(int i = 0; i < 30000 && MatchCanvas.screen != 210; i++) {
            if(MatchCanvas.state == 4 && Match.situation == 0) {
                // the clock runs fast: about 450 frames a half
                MatchCanvas.halfElapsedMillis += 200;
            }
            if(MatchCanvas.state == 2 && MatchCanvas.screen == 50) {
                Game.press(Game.SELECT);
            }
            if(i % 30 == 0) {
                Game.hold(keys[i / 30 % keys.length], 6);
            } else {
                Game.frames(1);
            }
            // A goal counts once, on the frame situation turns 1; the side that restarts conceded,
            // so the other side scored.
            if(Match.situation == 1 && previous != 1) {
                goals[1 - Match.restartTeam]++;
            }
            previous = Match.situation;
            lastPhase = Math.max(lastPhase, MatchCanvas.matchPhase);
        }
        assertTrue(Game.waitScreen(210, 100));
        assertTrue(lastPhase >= 2);
        // When phase 99 was reached, Match.scored is added for each side before the comparison.
        if(lastPhase == 99) {
            goals[0] += Match.scored[0];
            goals[1] += Match.scored[1];
        }
        assertEquals(goals[0], Match.home.goals);
        assertEquals(goals[1], Match.away.goals);
        assertTrue(goals[0] + goals[1] > 0);
    }
}
