/*
 * Checks open-play rules one scene at a time inside a single quick match. Each test stages the
 * ball and players with Game.openPlay, sets fields directly, runs frames and reads Match, Entity,
 * PlayerSprite and MatchCanvas. The @Before hook puts the home side back attacking right, since
 * the halves test swaps ends. The sprite test instead builds a sprite from bytes and draws it on
 * its own image.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules open play rests on, each run through the match frames of the real MIDlet.
 */
public class MatchTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.quickMatch();
    }

    @Before
    public void firstHalf() {
        Game.firstHalf();
    }

    // a shot by the home side from (x, y) toward the right goal
    private static void shot(int x, int y, int vz) {
        Game.openPlay(x, y, 100);
        // ballState 3, with speed along x and upward only, makes the ball fly as a shot with no
        // kicker, and 100 untouched frames keep players off it.
        Entity.ballState = 3;
        Entity.ball.velocityX = 2400;
        Entity.ball.velocityZ = vz;
    }

    @Test
    public void goalsCountOnlyInsideThePostsAndUnderTheBar() {
        int goals = Match.home.goals;
        shot(118000, 0, 0);
        assertTrue(Game.waitSituation(1, 40));
        assertEquals(goals + 1, Match.home.goals);
        // the ball stops in the net
        Game.frames(20);
        // The net holds the ball within 6144 beyond the goal line at GOAL_X.
        assertTrue(Entity.ball.worldX <= Entity.GOAL_X + 6144);
        assertEquals(0, Entity.ball.velocityX);

        // 20480 wide passes outside the post: situation 3 follows, with away to restart and no
        // goal.
        shot(118000, 20480, 0);
        assertTrue(Game.waitSituation(3, 40));
        assertEquals(1, Match.restartTeam);
        assertEquals(goals + 1, Match.home.goals);

        // velocityZ 1100 lifts the ball over the bar, which also gives situation 3 and no goal.
        shot(118000, 0, 1100);
        assertTrue(Game.waitSituation(3, 40));
        assertEquals(goals + 1, Match.home.goals);

        // off the post the ball comes back into play
        shot(118000, 8192, 0);
        Game.frames(12);
        assertEquals(0, Match.situation);
        assertTrue(Entity.ball.velocityX < 0);
    }

    // the pixel at (x, y) of the image
    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void aPartWithItsOwnFlipStaysInPlaceAndMirrorsWithTheSprite() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // sheet 0, one part of 4 x 2 at (0, 0), one frame with that part flipped at (10, 20)
        out.writeShort(0x81);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(4);
        out.writeByte(2);
        out.writeShort(1);
        out.writeShort(0);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(10);
        out.writeShort(20);
        out.writeShort(0);
        Sprite sprite = new Sprite();
        sprite.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        int colour = rgb(Sprite.sheetImages[0], 0, 0);
        Image image = Image.createImage(128, 128);
        sprite.draw(image.getGraphics(), 50, 40, false, false, 0, 0);
        // Drawn unflipped at (50, 40), the part sits at offset (10, 20), starting at (60, 60), so
        // x 59 lies outside it.
        assertEquals(colour, rgb(image, 60, 60));
        assertNotEquals(colour, rgb(image, 59, 60));
        image = Image.createImage(128, 128);
        sprite.draw(image.getGraphics(), 50, 40, true, false, 0, 0);
        // Mirrored about x = 50, the 4-wide part at offset 10 covers 50 - 10 - 4 = 36 to 39, so 36
        // is inside it and 40 is not.
        assertEquals(colour, rgb(image, 36, 60));
        assertNotEquals(colour, rgb(image, 40, 60));
    }

    @Test
    public void goalShowsTheReplayThenTheSideThatConcededKicksOff() {
        shot(118000, 0, 0);
        assertTrue(Game.waitSituation(1, 40));
        assertTrue(Game.waitScreen(50, 80));
        Game.press(Game.SELECT);
        // SELECT leaves screen 50 straight for the match state 4.
        assertEquals(4, MatchCanvas.state);
        assertTrue(Game.waitSituation(2, 80));
        assertEquals(1, Match.restartTeam);
        assertEquals(0, Entity.ball.worldX);
        for(int i = 0; i < 11; i++) {
            assertTrue(Match.home.players[i].worldX <= 0);
            assertTrue(Match.away.players[i].worldX >= 0);
        }
        // the CPU kicks off after a short wait
        assertTrue(Game.waitSituation(0, 60));
    }

    @Test
    public void looseBallIsTakenAndATackleOnTheBallWinsIt() {
        Game.openPlay(0, 0, 100);
        PlayerSprite home = Match.home.players[6];
        // The only player with cooldown 0, standing 700 units from the ball.
        home.worldX = -700;
        home.worldY = 0;
        home.cooldown = 0;
        Game.frames(1);
        assertSame(home, PlayerSprite.ballOwner);

        Game.openPlay(0, 0, 100);
        PlayerSprite away = Match.away.players[7];
        away.worldX = 0;
        away.worldY = 0;
        away.direction = 3;
        away.cooldown = 0;
        Game.frames(1);
        assertSame(away, PlayerSprite.ballOwner);
        away.action = 2;
        away.actionTimer = 10;
        // Home stands 2500 units along direction 3 and slides in direction 7, back toward the
        // ball, while away is held in action 2.
        home.worldX = Entity.ball.worldX + (PlayerSprite.dirX[3] * 2500 >> 8);
        home.worldY = Entity.ball.worldY + (PlayerSprite.dirY[3] * 2500 >> 8);
        home.slide(7);
        Game.frames(3);
        assertNotSame(away, PlayerSprite.ballOwner);
        assertSame(home, PlayerSprite.lastToucher);
        assertEquals(0, Match.situation);
    }

    @Test
    public void tapPassesToTheMateInLineAndDoubleTapLobs() {
        Game.openPlay(0, 0, 0);
        PlayerSprite sel = Match.home.players[6];
        PlayerSprite mate = Match.home.players[7];
        for(int s = 0; s < 2; s++) {
            for(int i = 0; i < 11; i++) {
                // Everyone moves far off the line, so only mate can be the pass target.
                Match.teams[s].players[i].worldY = -60000;
            }
        }
        sel.worldX = -600;
        sel.worldY = 0;
        sel.direction = 3;
        // 80 times dirX is 20480 units along direction 3, in the 1/256 scale the other tests shift
        // out.
        mate.worldX = PlayerSprite.dirX[3] * 80;
        mate.worldY = PlayerSprite.dirY[3] * 80;
        Game.frames(2);
        assertSame(sel, PlayerSprite.ballOwner);
        assertSame(sel, PlayerSprite.selected);
        assertSame(mate, Match.cursorTarget);
        Game.press(Game.FIRE);
        Game.frames(4);
        assertEquals(1, Entity.ballState);
        assertSame(mate, PlayerSprite.passTarget);
        // With n = 1, this only checks that the pass has not stopped play.
        assertTrue(Game.waitSituation(0, 1));
        for(int i = 0; i < 40 && PlayerSprite.ballOwner != mate; i++) {
            Game.frames(1);
        }
        assertSame(mate, PlayerSprite.ballOwner);

        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(10, Entity.ballState);
        assertEquals(2, PlayerSprite.kickType);
        assertTrue(Entity.ball.velocityZ > 0);
    }

    @Test
    public void shotInRangeGoesWhereTheAimPointsAsHardAsCharged() {
        Game.openPlay(90000, 0, 0);
        PlayerSprite sel = Match.home.players[9];
        sel.worldX = 89000;
        sel.worldY = 0;
        sel.direction = 3;
        Game.frames(2);
        assertSame(sel, PlayerSprite.ballOwner);
        assertTrue(sel.canShoot());
        assertTrue(MatchCanvas.aimBarVisible);
        // While FIRE is held, kickType 3 charges the shot, the aim cursor stays put as power
        // rises, and the ball takes the aim read just before release.
        Game.canvas.keyPressed(Game.FIRE);
        Game.frames(2);
        assertEquals(3, PlayerSprite.kickType);
        int cursor = MatchCanvas.aimCursorX;
        Game.frames(6);
        assertEquals(cursor, MatchCanvas.aimCursorX);
        assertTrue(PlayerSprite.kickPower >= 6);
        int aim = PlayerSprite.aimY();
        Game.canvas.keyReleased(Game.FIRE);
        Game.frames(1);
        assertEquals(3, Entity.ballState);
        assertEquals(aim, Entity.targetY);
        assertTrue(PlayerSprite.previousPower >= 6);
    }

    @Test
    public void halvesSwapEndsAndALevelFriendlyGoesToExtraTime() {
        Game.openPlay(0, 0, 100);
        MatchCanvas.halfElapsedMillis = 1000000;
        // A huge elapsed time ends the half within 5 frames through situation 9, then a kick-off
        // follows with ends swapped and the clock at 45.
        assertTrue(Game.waitSituation(9, 5));
        assertTrue(Game.waitSituation(2, 80));
        assertEquals(2, MatchCanvas.matchPhase);
        assertFalse(Match.home.attacksRight);
        // Both sides subtract from 1, so this reduces to restartTeam equal to kickoffSide.
        assertEquals(1 - Match.restartTeam, 1 - Match.kickoffSide);
        assertEquals(45, MatchCanvas.clockMinutes);

        // A level score when the second half ends sends the match to phase 3 with the clock back
        // at 0.
        Match.home.goals = Match.away.goals;
        Game.openPlay(0, 0, 100);
        MatchCanvas.halfElapsedMillis = 1000000;
        assertTrue(Game.waitSituation(2, 80));
        assertEquals(3, MatchCanvas.matchPhase);
        assertEquals(0, MatchCanvas.clockMinutes);
    }
}
