import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-match extras: the power shot, the pause menu and the cheat menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
        // The same four keys that MenuTest shows setting cheatMode, typed on the main menu.
        for(int key : new int[] { '0', '4', '1', '7' }) {
            Game.press(key);
        }
        Game.menu(0);
        Game.press(Game.FIRE);
        Game.waitMatch(100);
        Game.firstHalf();
    }

    @Test
    public void a_powerShotFollowsAWonTackleThatFillsTheCharge() {
        Game.openPlay(0, 0, 100);
        PlayerSprite away = Match.away.players[7];
        PlayerSprite home = Match.home.players[6];
        away.cooldown = 0;
        away.worldX = 0;
        away.worldY = 0;
        Game.frames(1);
        away.action = 2;
        away.actionTimer = 10;
        Match.home.specialCharge = 100;
        // dirX and dirY are in 1/256 steps, so home stands 2000 units from the ball along away's
        // facing. It then slides the opposite way, four of the eight directions round.
        home.worldX = Entity.ball.worldX + (PlayerSprite.dirX[away.direction] * 2000 >> 8);
        home.worldY = Entity.ball.worldY + (PlayerSprite.dirY[away.direction] * 2000 >> 8);
        home.slide((away.direction + 4) % 8);
        Game.frames(3);
        assertSame(home, PlayerSprite.lastToucher);
        assertTrue(MatchCanvas.powerShotFlash);

        // The shooter stands 500 units behind the ball; cooldown 0 lets only him reach it while
        // the others wait 100 frames.
        Game.openPlay(100000, 0, 100);
        PlayerSprite shooter = Match.home.players[9];
        shooter.worldX = 99500;
        shooter.worldY = 0;
        shooter.cooldown = 0;
        Game.frames(2);
        assertSame(shooter, PlayerSprite.ballOwner);
        Game.hold(Game.FIRE, 4);
        Game.frames(1);
        assertEquals(3, Entity.ballState);
        assertTrue(Entity.trailEnabled);
        int drawn = 0;
        for(int i = 0; i < 6; i++) {
            Game.frames(1);
            // Counts frames where the first trail point differs from one near the end, which shows
            // the trail has spread out.
            drawn += Entity.trailPositions[0] != Entity.trailPositions[Entity.trailPositions.length - 3] ? 1 : 0;
        }
        assertTrue(drawn > 0);
        // the flash ends after 300 ticks and empties the charge
        MatchCanvas.powerShotFlashEnd = MatchCanvas.paintTicks;
        Game.frames(1);
        assertEquals(0, Match.home.specialCharge);
    }

    @Test
    public void b_pauseAndResumeLeaveTheMatchAsItWas() {
        Game.openPlay(0, 0, 0);
        Game.frames(20);
        Game.press(Game.BACK);
        assertEquals(217, MatchCanvas.screen);
        int x = Entity.ball.worldX;
        int y = Entity.ball.worldY;
        int px = Match.away.players[5].worldX;
        long seconds = MatchCanvas.halfElapsedMillis;
        Game.frames(30);
        // Only the press is sent, so the frame after it ends the pause before the ball or any
        // player moves, and positions can be compared exactly.
        Game.canvas.keyPressed(Game.FIRE);
        Game.frames(1);
        assertEquals(4, MatchCanvas.state);
        assertEquals(x, Entity.ball.worldX);
        assertEquals(y, Entity.ball.worldY);
        assertEquals(px, Match.away.players[5].worldX);
        Game.canvas.keyReleased(Game.FIRE);
        Game.frames(1);
        // Thirty paused frames leave the half's clock within 200 ms of where it stopped.
        assertEquals(seconds, MatchCanvas.halfElapsedMillis, 200);
        assertTrue(Match.home.players[3].pausedTicks >= 30);
    }

    @Test
    public void d_cheatKeysScoreForEitherSideAndCutThePower() throws Exception {
        Game.menu(0);
        Game.press(Game.FIRE);
        assertTrue(Game.waitMatch(100));
        // The flag is private, so it is read by reflection.
        Field visible = MatchCanvas.class.getDeclaredField("cheatMenuVisible");
        visible.setAccessible(true);
        Game.openPlay(0, 0, 100);
        int home = Match.home.goals;
        Game.press('*');
        assertTrue((Boolean) visible.get(null));
        Game.press('2');
        assertEquals(home + 1, Match.home.goals);
        assertEquals(1, Match.situation);
        assertTrue(Game.waitSituation(2, 100));
        // After the goal, away, the side that conceded, kicks off.
        assertEquals(1, Match.restartTeam);

        Game.openPlay(0, 0, 100);
        int away = Match.away.goals;
        Game.press('*');
        Game.press('3');
        assertEquals(away + 1, Match.away.goals);
        assertTrue(Game.waitSituation(2, 100));
        assertEquals(0, Match.restartTeam);

        Game.openPlay(0, 0, 100);
        // A home lead is set first, so '1' leads to screen 210 rather than extra time.
        Match.home.goals = Match.away.goals + 1;
        Game.press('*');
        Game.press('1');
        assertTrue(Game.waitScreen(210, 100));
    }

    @Test
    public void c_quitFromThePauseMenuGoesBackToTheMainMenu() {
        Game.press(Game.BACK);
        Game.menu(2);
        assertEquals(216, MatchCanvas.screen);
        Game.press(Game.UP);
        // On screen 216, FIRE alone answers no, as MenuTest's exit question shows; UP first picks
        // the answer that leaves the match.
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(201, 60));
        assertFalse(MatchCanvas.paused);
    }
}
