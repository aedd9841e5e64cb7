/*
 * Walks every screen outside the match in one test, each step starting from the screen the
 * previous one left. It covers loading, title and main menu, options and help, about, and extras
 * with its saved record. It then takes the exit question, a friendly to its kick-off and out
 * through the pause menu, a quick match's kits, penalties, the cheat code, and a new cup up to its
 * first opponent.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Starts the real MIDlet and walks every screen outside the match by key presses.
 */
public class MenuTest {

    private static Object field(String name) throws Exception {
        Field f = MatchCanvas.class.getDeclaredField(name);
        // The fields are private statics of MatchCanvas, so setAccessible is needed before
        // get(null).
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void walksTheMenus() throws Exception {
        Game.start();
        // logo and loading, then the sound question with every resource loaded
        assertTrue(Game.waitScreen(219, 50));
        assertEquals(126, MatchCanvas.labels.length);
        assertTrue(MatchCanvas.formationCount > 0);
        // Formations are 67-byte records, the size Team.setFormation steps by.
        assertEquals(MatchCanvas.formationCount * 67, MatchCanvas.formBytes.length);
        assertTrue(MatchCanvas.sounds.length >= 12);
        assertEquals(4, Sprite.sprites.length);
        assertTrue(Sprite.sprites[0].frames.length >= 32);
        assertNotNull(Entity.ball);
        assertNotNull(Entity.preview);
        assertNotNull(Match.away.players[10]);
        assertNotNull(field("titleImage"));
        assertNotNull(field("flagsImage"));
        assertNotNull(field("menuBg"));
        for(Object image : (Object[]) field("fontStrips")) {
            assertNotNull(image);
        }
        // yes: the title screen, then fire: the main menu
        Game.press(Game.FIRE);
        assertEquals(220, MatchCanvas.screen);
        assertTrue(MatchCanvas.soundOn);
        Game.frames(82);
        Game.press(Game.FIRE);
        assertEquals(201, MatchCanvas.screen);
        for(int i = 1; i < 8; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(7, MatchCanvas.selection);
        // After seven DOWNs, selection is 7 but menuCursor is 4, so the two are kept apart; one
        // more DOWN wraps to entry 0.
        assertEquals(4, MatchCanvas.menuCursor);
        Game.press(Game.DOWN);
        assertEquals(0, MatchCanvas.selection);

        // options: sound toggles, help scrolls, back returns
        Game.menu(4);
        assertEquals(204, MatchCanvas.screen);
        // RIGHT turns sound off and LEFT turns it back on.
        Game.press(Game.RIGHT);
        assertFalse(MatchCanvas.soundOn);
        Game.press(Game.LEFT);
        assertTrue(MatchCanvas.soundOn);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(215, MatchCanvas.screen);
        int y = (Integer) field("scrollTextY");
        Game.frames(5);
        // Five frames are enough for the help text to scroll up.
        assertTrue((Integer) field("scrollTextY") < y);
        Game.press(Game.BACK);
        assertEquals(204, MatchCanvas.screen);
        Game.press(Game.BACK);
        assertEquals(201, MatchCanvas.screen);

        // about: the version from the JAD
        Game.menu(6);
        assertEquals(205, MatchCanvas.screen);
        // The version comes from the JAD named in Game.start.
        assertEquals("1.0.0", field("appVersion"));
        Game.press(Game.BACK);
        assertEquals(201, MatchCanvas.screen);

        // extras: pages 0..3, the link goes to the platform, the "new" badge goes for good and a
        // saved cup stays
        MatchCanvas.cupRound = 2;
        MatchCanvas.cupDraw = MatchCanvas.shuffledBytes(32);
        MatchCanvas.saveRecord(true);
        MatchCanvas.cupRound = 0;
        assertFalse(MatchCanvas.extrasVisited);
        Game.menu(5);
        assertEquals(221, MatchCanvas.screen);
        assertTrue(MatchCanvas.extrasVisited);
        assertNull(MatchCanvas.menuNewImage);
        RecordStore store = RecordStore.openRecordStore("intercup.sav", false);
        assertEquals(1, store.getRecord(1)[6]);
        assertEquals(2, store.getRecord(1)[3]);
        store.closeRecordStore();
        for(int page = 1; page < 4; page++) {
            Game.press(Game.RIGHT);
            assertEquals(page, MatchCanvas.selection);
        }
        // Past page 3, the pages wrap to 0.
        Game.press(Game.RIGHT);
        assertEquals(0, MatchCanvas.selection);
        Game.press(Game.SELECT);
        assertEquals(201, MatchCanvas.screen);
        Game.menu(5);
        Game.press(Game.BACK);
        assertEquals(201, MatchCanvas.screen);

        // exit asked, no returns
        Game.menu(7);
        assertEquals(216, MatchCanvas.screen);
        Game.press(Game.FIRE);
        assertEquals(201, MatchCanvas.screen);

        // friendly: settings, both teams, kits, then the match
        Game.menu(1);
        assertEquals(202, MatchCanvas.screen);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        // Two LEFTs reach 20 minutes, and one RIGHT wraps round to 3.
        assertEquals(20, MatchCanvas.matchMinutes);
        Game.press(Game.RIGHT);
        assertEquals(3, MatchCanvas.matchMinutes);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertEquals(1, MatchCanvas.rulesMode);
        Game.press(Game.FIRE);
        assertEquals(206, MatchCanvas.screen);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        // Two RIGHTs and a DOWN pick team 10, whose info line is loaded at once.
        assertEquals(10, MatchCanvas.homeTeam);
        assertNotNull(MatchCanvas.teamInfoLines[0]);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        assertEquals(23, MatchCanvas.awayTeam);
        Game.press(Game.BACK);
        // BACK from the away choice returns to the home one, with its selection still on team 10.
        assertEquals(10, MatchCanvas.selection);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(208, MatchCanvas.screen);
        for(int i = 0; i < 4; i++) {
            int kit = (Integer) field("kitChoice");
            Game.press(Game.RIGHT);
            // Kits cycle through four choices and wrap to 0.
            assertEquals((kit + 1) % 4, field("kitChoice"));
        }
        Game.press(Game.FIRE);
        // State 6 comes before the match state 4.
        assertEquals(6, MatchCanvas.state);
        assertTrue(Game.waitMatch(100));
        assertEquals(2, Match.situation);
        Game.frames(5);
        Game.press(Game.BACK);
        assertEquals(217, MatchCanvas.screen);
        Game.menu(2);
        // In the pause menu, entry 2 opens screen 216, and UP then FIRE answers yes.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(201, 60));

        // quick match: two random teams in kits that differ
        Game.menu(0);
        assertEquals(208, MatchCanvas.screen);
        assertNotEquals(MatchCanvas.homeTeam, MatchCanvas.awayTeam);
        // The two kits' palettes differ at entry 2.
        assertNotEquals(Sprite.paletteBank[0][2], Sprite.paletteBank[1][2]);
        Game.press(Game.BACK);

        // penalties: both teams picked as in a friendly, then the kits
        Game.menu(3);
        assertEquals(206, MatchCanvas.screen);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(208, MatchCanvas.screen);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        assertEquals(201, MatchCanvas.screen);

        // the cheat code on the main menu
        assertFalse((Boolean) field("cheatMode"));
        Game.frames(2);
        for(int key : new int[] { '0', '4', '1', '7' }) {
            Game.press(key);
        }
        assertTrue((Boolean) field("cheatMode"));

        // cup: new, settings with the draw mode, team, the cup screen, the groups, the opponent
        Game.menu(2);
        assertEquals(203, MatchCanvas.screen);
        Game.press(Game.FIRE);
        assertEquals(202, MatchCanvas.screen);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Two DOWNs and a RIGHT change the third setting, the draw mode; two UPs return to the
        // top.
        Game.press(Game.RIGHT);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(207, MatchCanvas.screen);
        Game.press(Game.FIRE);
        assertEquals(211, MatchCanvas.screen);
        int inGroup = 0;
        for(int i = 0; i < 4; i++) {
            // The player's team must appear exactly once among its group's four slots, playerGroup
            // * 4 to playerGroup * 4 + 3.
            inGroup += MatchCanvas.cupDraw[MatchCanvas.playerGroup * 4 + i] == MatchCanvas.homeTeam ? 1 : 0;
        }
        assertEquals(1, inGroup);
        Game.press(Game.LEFT);
        // LEFT shows the previous group, wrapping from group 0 to 7.
        assertEquals((MatchCanvas.playerGroup + 7) % 8, MatchCanvas.viewedGroup);
        Game.press(Game.FIRE);
        assertEquals(213, MatchCanvas.screen);
        assertNotEquals(MatchCanvas.homeTeam, MatchCanvas.awayTeam);
        Game.press(Game.FIRE);
        assertEquals(208, MatchCanvas.screen);
    }
}
