/*
 * Checks the cup rules through the real MIDlet's static state: a random draw's shuffle, the fixed
 * draw's groups and matchday pairs, the group table's ranking, the saved record's round trip and
 * one team decoded from db.bin. The tests either drive screens with Game's key presses or set
 * MatchCanvas fields and call its methods directly. The two ranking tests put cupRound back after
 * use because it is shared with whatever runs next.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu screens rest on: the cup draw and groups, the group table's order, the saved
 * record and the decoding of db.bin.
 */
public class CupRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void randomDrawIsAPermutation() {
        // Each value must index seen within 0..31 and none may repeat, so the 32 values cover
        // every team exactly once.
        byte[] draw = MatchCanvas.shuffledBytes(32);
        boolean[] seen = new boolean[32];
        for(byte team : draw) {
            assertFalse(seen[team]);
            seen[team] = true;
        }
    }

    @Test
    public void fixedDrawPutsFourTeamsInEachGroupAndPairsThemByMatchday() {
        // The cup with its settings left as they are; three RIGHT and a DOWN choose team 11, which
        // the fixed draw puts in group 2.
        Game.menu(2);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        for(int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(211, MatchCanvas.screen);
        assertEquals(11, MatchCanvas.homeTeam);
        assertEquals(2, MatchCanvas.playerGroup);
        for(int g = 0; g < 8; g++) {
            for(int day = 0; day < 3; day++) {
                for(int k = 0; k < 4; k++) {
                    // Group g holds teams 4g to 4g+3; in groupPairings[day], k = 0 and 1 are the
                    // sides of that day's first match at cupResults[g][day * 2], and k = 2 and 3
                    // those of the second, so day 2 with k = 3 is cupResults[g][5][1].
                    assertEquals(g * 4 + MatchCanvas.groupPairings[day][k], MatchCanvas.cupResults[g][day * 2 + k / 2][k % 2]);
                }
            }
        }
        // the first opponent is the team paired with the player's on matchday 1
        Game.press(Game.FIRE);
        assertEquals(213, MatchCanvas.screen);
        // Team 10 is position 2 of group 2, the one paired with position 3, team 11.
        assertEquals(10, MatchCanvas.awayTeam);
    }

    @Test
    public void groupTableRanksByPointsThenGoalDifferenceThenGoals() {
        short[][] table = new short[4][7];
        int[] order = new int[4];
        int round = MatchCanvas.cupRound;
        MatchCanvas.cupRound = 2;
        // matchday 1: 0-1 2:0, 2-3 1:1; matchday 2: 0-2 0:1, 1-3 3:0
        MatchCanvas.cupResults[7][0] = new byte[] { 28, 29, 2, 0 };
        MatchCanvas.cupResults[7][1] = new byte[] { 30, 31, 1, 1 };
        MatchCanvas.cupResults[7][2] = new byte[] { 28, 30, 0, 1 };
        MatchCanvas.cupResults[7][3] = new byte[] { 29, 31, 3, 0 };
        // Group 7 is teams 28 to 31; position 2 has a win and a draw for 4 points, while positions
        // 0 and 1 have 3 points and +1 each (2 - 1 and 3 - 2), so position 1 goes ahead on 3 goals
        // to 2.
        MatchCanvas.rankGroup(7, table, order);
        MatchCanvas.cupRound = round;
        // positions 2 and 0 have 4 and 3 points; 1 has 3 points too but a better goal difference
        assertArrayEquals(new int[] { 2, 1, 0, 3 }, order);
        // Column 0 holds points, so position 3's single draw gives 1.
        assertEquals(4, table[2][0]);
        assertEquals(1, table[1][4]);
        assertEquals(1, table[3][0]);
    }

    @Test
    public void fullTieGoesToTheLaterPosition() {
        short[][] table = new short[4][7];
        int[] order = new int[4];
        int round = MatchCanvas.cupRound;
        MatchCanvas.cupRound = 1;
        MatchCanvas.cupResults[6][0] = new byte[] { 24, 25, 1, 1 };
        MatchCanvas.cupResults[6][1] = new byte[] { 26, 27, 1, 1 };
        // All four teams draw 1:1, so points, difference and goals tie and the order falls back to
        // position, last first.
        MatchCanvas.rankGroup(6, table, order);
        MatchCanvas.cupRound = round;
        assertArrayEquals(new int[] { 3, 2, 1, 0 }, order);
    }

    @Test
    public void savedCupIsReadBack() {
        MatchCanvas.matchMinutes = 7;
        MatchCanvas.rulesMode = 2;
        MatchCanvas.homeTeam = 21;
        MatchCanvas.cupRound = 4;
        MatchCanvas.cupEliminated = false;
        MatchCanvas.playerGroup = 5;
        MatchCanvas.cupDraw = MatchCanvas.shuffledBytes(32);
        byte[] draw = (byte[]) MatchCanvas.cupDraw.clone();
        MatchCanvas.cupResults[1][3] = new byte[] { 21, 9, 2, 1 };
        // true writes the fields and false loads them; each field is changed in between, so a pass
        // shows the value came from the record, and the draw is checked against a copy.
        MatchCanvas.saveRecord(true);
        MatchCanvas.matchMinutes = 3;
        MatchCanvas.rulesMode = 0;
        MatchCanvas.homeTeam = 0;
        MatchCanvas.cupRound = 0;
        MatchCanvas.playerGroup = 0;
        MatchCanvas.cupDraw = new byte[32];
        MatchCanvas.cupResults[1][3] = new byte[4];
        MatchCanvas.saveRecord(false);
        assertEquals(7, MatchCanvas.matchMinutes);
        assertEquals(2, MatchCanvas.rulesMode);
        assertEquals(21, MatchCanvas.homeTeam);
        assertEquals(4, MatchCanvas.cupRound);
        assertEquals(5, MatchCanvas.playerGroup);
        assertArrayEquals(draw, MatchCanvas.cupDraw);
        assertArrayEquals(new byte[] { 21, 9, 2, 1 }, MatchCanvas.cupResults[1][3]);
    }

    @Test
    public void teamRecordDecodesNamesRatingsPlayersAndFormation() throws Exception {
        byte[] db = new byte[4692];
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/db.bin"));
        in.readFully(db);
        in.close();
        int team = 9;
        // Team records are 16 bytes from offset 32, so team 9 starts at 176.
        int r = 32 + 16 * team;
        MatchCanvas.loadTeamInfo(1, team, 1);
        // Names are big-endian 16-bit offsets into text that starts at 1952, with the length in
        // the next byte.
        int nameOffset = (db[r] & 0xff) << 8 | db[r + 1] & 0xff;
        assertEquals(new String(db, 1952 + nameOffset, db[r + 2]), MatchCanvas.teamFullNames[1]);
        // Ratings are 2-bit fields, the top pair for rating 0 and the lowest for rating 3, each
        // kept as 3 minus the value.
        int ratings = db[r + 15];
        assertEquals(3 - (ratings >> 6 & 3), MatchCanvas.squadRatings[1][0]);
        assertEquals(3 - (ratings & 3), MatchCanvas.squadRatings[1][3]);
        int first = (db[r + 13] & 0xff) << 8 | db[r + 14] & 0xff;
        // The first player number is 1-based and player records are 4 bytes from 544, so this is
        // the team's player index 4.
        int p = 544 + 4 * (first - 1 + 4);
        int playerOffset = (db[p] & 0xff) << 8 | db[p + 1] & 0xff;
        assertEquals(new String(db, 1952 + playerOffset, db[p + 2]), MatchCanvas.playerNames[1][4]);
        assertEquals(3 - (db[p + 3] >> 4 & 3), MatchCanvas.playerStats[55 + 4 * 5 + 2]);
        assertEquals(db[r + 12], MatchCanvas.awayFormation);
        // Byte 12 is the formation index, and the info line is that record's name, read at 45 with
        // its length at 44 as Team.setFormation does.
        int f = db[r + 12] * 67;
        assertEquals(new String(MatchCanvas.formBytes, f + 45, MatchCanvas.formBytes[f + 44]), MatchCanvas.teamInfoLines[1]);
    }
}
