/*
 * Runs the whole game on one full-screen canvas. A thread repaints it about every 90 ms, and paint
 * switches on state: staged asset loading (1, 5, 6), the menu screens (2, chosen by screen), match
 * reset (3) and the match itself (4). Loading is spread over many paints: each loader does one
 * step on set stateFrame values and collects garbage and sleeps on the others, then calls setState
 * to move on. In a match each paint updates the clock, entities and camera, draws the tile map
 * from a wrap-around buffer, sorts and draws the sprites, then the overlays and HUD, and packs
 * every drawn sprite into a ring buffer for the replay screen. State lives in static fields shared
 * with Match, Entity, PlayerSprite and Sprite, and cup progress is kept in one record store
 * record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MatchCanvas extends FullCanvas implements Runnable {
    /**
     * Outputs of isoProject and isoUnproject. Callers here read them right after the call, because
     * the next projection overwrites them.
     */
    public static int projectedX;
    public static int projectedY;
    /**
     * Cleared only by stopGame; run then leaves its loop and destroys the application.
     */
    private static boolean running = true;
    // frames rendered while a match is running
    public static long paintTicks = 0L;
    // iterations of the main loop (~90ms each)
    public static long loopCount = 0L;
    /**
     * Top-level state read by paint: 1 startup loading, 2 menu screens, 3 match reset, 4 match, 5
     * menu loading, 6 match loading. Change it through setState so that stateFrame and stateDelay
     * restart.
     */
    public static int state = 1;
    /**
     * Paints since the last setState. setState sets it to 0 and paint then adds 1, so when
     * setState runs inside paint, the next paint in the new state sees 1. The loaders and overlays
     * count on this.
     */
    public static int stateFrame;
    /**
     * When set, the next setScreen(201) starts sound 11; setScreen then clears it.
     */
    public static boolean menuMusicPending = true;
    /**
     * Set to 1 by setState, setScreen and moveSelection. On screens 219 and 50 a positive value
     * makes paint skip the soft-key labels for one paint and count it down.
     */
    static int stateDelay;
    /**
     * Graphics of the current paint, kept so the static drawing helpers can reach it.
     * loadGameAssets points it at an off-screen image for two calls and then restores it.
     */
    private static Graphics graphics;
    /**
     * True only while paint draws the live match entities. drawEntities steps animations only
     * then, so the frozen frame drawn behind the pause menu stays still.
     */
    public static boolean inMatchDraw;
    /**
     * All UI strings, read in order from o.bin by readStrings. Code everywhere uses fixed indexes
     * into it, and some entries are resource paths for loadPackedImage.
     */
    public static String[] labels;
    /**
     * Scratch pixels for loadPackedImage, which writes width * height colours into it. Callers
     * allocate it big enough for the largest image of a batch and drop it afterwards.
     */
    static int[] pixelBuffer;
    /**
     * Palettes of the image being decoded, indexed [palette][colour]; loadPackedImage decides by
     * state who allocates and clears it.
     */
    static int[][] packedPalettes;
    /**
     * Strip of all 32 team flags, 7 px apart. It is loaded for the menus and released before a
     * match.
     */
    private static Image flagsImage;
    /**
     * 9 x 14 image with only the home and away flags. loadGameAssets builds it so drawFlag still
     * works in a match after flagsImage is gone.
     */
    private static Image matchFlagsImage;
    /**
     * Background image of the menu banner; the extras screen swaps its page images into the same
     * field.
     */
    private static Image menuBg;
    /**
     * HUD sheet holding the bar frames, fills and aim cursor; loaded only for matches.
     */
    private static Image hud;
    private static Image titleImage;
    private static Image logoImage;
    /**
     * Glyph strips. Letters use index font + style and accent marks use font + 7 + style, so slots
     * 0..6 are glyph styles and 7..13 their marks. Slots 0..2 and 7..9 stay loaded; the rest are
     * reloaded or dropped with the menus and matches.
     */
    private static Image[] fontStrips = new Image[14];
    // first visible row of the main menu list
    public static int menuCursor;
    /**
     * Badge drawn on the extras menu entry until that entry has been opened.
     */
    public static Image menuNewImage;
    /**
     * Scroll position used by several screens: the y of the first text line on screens 205 and
     * 215, and the x of the title on screen 207.
     */
    private static int scrollTextY;
    /**
     * Horizontal offset of the banner image, counting 0..152 and then wrapping.
     */
    public static int menuBgOffset;
    /**
     * Corner scratch for drawRatingDiamond, in the order top, right, bottom, left.
     */
    public static int[] polyX = new int[4];
    public static int[] polyY = new int[4];
    /**
     * Top of the first row's text, set by drawMenuBox to its y + 2 for the caller's labels.
     */
    private static int menuTop;
    /**
     * True until the first menu load finishes. While set, drawBar uses the startup style and
     * drawMenuOverlay keeps the logo on screen.
     */
    private static boolean firstLaunch = true;
    /**
     * Three distinct tip numbers 0..7, chosen by setState(6) and shown in turn by
     * drawSetupOverlay.
     */
    private static int[] tipOrder = new int[3];
    /**
     * Gates the target marker that paint draws over Match.cursorTarget.
     */
    public static boolean touchControlsVisible = true;
    /**
     * Position resetMatch gives the home team in gameMode 2.
     */
    private static int trainingStartX = -4;
    private static int trainingStartY = 8;
    /**
     * Period being played: 0 before kickoff, 1 and 2 the halves, 3 and 4 extra time, 99 the
     * shoot-out. nextHalf counts it up; advanceHalf and resetMatch jump it to 99.
     */
    public static int matchPhase;
    /**
     * Real milliseconds played in the current half. updateClock adds time only during open play.
     */
    public static long halfElapsedMillis;
    /**
     * Time of the last clock update. It is reset on every paint where the clock does not count, so
     * pauses and stoppages add nothing.
     */
    private static long lastClockTime;
    /**
     * Displayed minutes including the phase offset (45 in phase 2, 15 in phase 4). updateClock
     * adds the offset after its comparison with halfEndMinute.
     */
    public static int clockMinutes;
    public static int clockSeconds;
    /**
     * Half-relative minute at which the half may end: 45 in phases 1 and 2, 15 in extra time.
     */
    public static int halfEndMinute;
    /**
     * Set when time is up but updateClock cannot yet end the half. The clock then holds and
     * drawHud blinks it.
     */
    private static boolean clockStopped;
    /**
     * Largest cameraX, set by readMapData so that the right edge of the view stays on the last map
     * column.
     */
    private static int maxCameraX;
    /**
     * Largest cameraY; updateCamera lets cameraY run 14 px past either limit.
     */
    private static int maxCameraY;
    /**
     * Top-left of the view in pitch pixels. Map pixel (x, y) appears at screen (x - cameraX, y -
     * cameraY), and the map shows through the window at screen y 14..113.
     */
    protected static int cameraX;
    protected static int cameraY;
    /**
     * Previous damped step of camera modes 0 and 1, used to drop a step that would reverse
     * direction.
     */
    private static int lastStepX;
    private static int lastStepY;
    // 0 = follow ball/owner, 1 = follow given entity, 2 = move to a fixed point
    private static int cameraMode;
    /**
     * Consumed by the next updateCamera, which then jumps to its goal instead of moving toward it.
     */
    private static boolean cameraSnap;
    /**
     * Entity followed in camera modes 0 and 1; mode 0 picks it again on every update.
     */
    private static Entity cameraTarget;
    /**
     * When true the target is cast to PlayerSprite and the goal is pushed ahead in its facing
     * direction.
     */
    private static boolean cameraTargetIsPlayer;
    /**
     * View position the camera moves toward, in the same units as cameraX and cameraY.
     */
    private static int cameraGoalX;
    private static int cameraGoalY;
    /**
     * In mode 2, the signed glide speed in 8-bit fixed-point pixels per frame. In modes 0 and 1,
     * the target's movement since it was last projected, which dampStep takes as its speed.
     */
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    /**
     * Frames since the glide began. The position is computed from cameraStart on each frame, so
     * rounding does not build up.
     */
    private static int cameraStep;
    private static int cameraStartX;
    private static int cameraStartY;
    /**
     * Set by a mode 2 update that finds the camera already at its goal, one update after it got
     * there.
     */
    public static boolean cameraArrived;
    // pitch line segments followed by arc parameters
    private static short[] pitchLines = new short[86];
    /**
     * Start and extent angle pairs for the small arcs drawn at the first four pitch-line start
     * points.
     */
    private static final short[] arcAngles = {15, 150, 165, 30, 230, 100, -15, 30};
    /**
     * Map and tile sizes, replaced by readMapData. Buffer positions and camera limits assume 8 px
     * per tile whatever tileWidth and tileHeight say.
     */
    private static int mapColumns = 100;
    private static int mapRows = 50;
    private static int tileWidth = 8;
    private static int tileHeight = 8;
    // tile map: bit 7 and bit 6 are flip flags, low 6 bits are the tile id
    private static byte[] tileMap;
    // 136x112 wrap-around buffer holding the visible part of the pitch
    private static Image mapBuffer;
    /**
     * Graphics of mapBuffer, which drawTileBlock draws tiles into.
     */
    private static Graphics mapGraphics;
    private static Image tilesetImage;
    /**
     * Tiles per row of the tileset image, its width / 8.
     */
    private static int tilesetColumns;
    /**
     * Makes the next drawMap render the whole visible tile block. Set when the camera jumps and
     * around a replay, whose frames overwrite the buffer.
     */
    private static boolean mapRedrawAll;
    /**
     * Tile columns and rows, both inclusive, that the buffer holds for the current view. drawMap
     * compares them with the new range to find newly exposed tiles.
     */
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    /**
     * Paints since the ball last stepped its spin animation.
     */
    private static int ballSpinCounter;
    /**
     * Makes drawHud repaint the score area and clock. drawOverlays clears both flags after each
     * match paint.
     */
    public static boolean hudTopDirty;
    public static boolean hudBottomDirty;
    /**
     * Pixels of the 35 px special bar filled by the selected team's charge.
     */
    private static int powerBarFill;
    /**
     * Top-left of the kick power bar; the hud sheet is placed relative to it.
     */
    public static int hudX = 68;
    public static int hudY = 99;
    private static final String appVersion = RealFootball.instance.getAppProperty("MIDlet-Version");
    /**
     * Top y of the band inside which drawWrappedText draws when a visibleLines count is given;
     * screens 205 and 215 set it to 36.
     */
    public static int textClipTop;
    /**
     * Advance widths per font: letters at 0..25, digits from 26 in font 1, then symbols. drawText
     * adds glyphSpacing after letters and digits and 1 after symbols.
     */
    static final byte[][] glyphWidths;
    /**
     * Glyph height per font, which is also the vertical step between glyphs in a font strip.
     */
    static final byte[] fontHeights;
    static final byte[] glyphSpacing;
    /**
     * Advance used for characters a font cannot draw.
     */
    static final byte[] spaceWidths;
    /**
     * Characters each font draws as symbols; font 1 draws those from index 14 on as 7 x 7 icons
     * taken from strip 0.
     */
    static final String[] symbolChars;
    /**
     * Height and width of an accent-mark cell per font; the height is also the step between marks
     * in the accent strip.
     */
    static final byte[] accentHeights;
    static final byte[] accentWidths;
    /**
     * Per accented character, in the order of the lookup string in drawText: the base letter's
     * character code and the row of its mark in the accent strip.
     */
    static final byte[] accentBaseChars;
    static final byte[] accentMarks;
    /**
     * Cursor x on the aim bar, bouncing between 69 and 104 in drawAimBar.
     */
    public static int aimCursorX;
    /**
     * Direction of the cursor's next move.
     */
    public static boolean aimCursorRising;
    /**
     * Whether the aim bar and its goal marker show. drawAimBar sets it after drawEntities has
     * already read it, so the marker follows the previous paint's value.
     */
    public static boolean aimBarVisible;
    /**
     * paintTicks value at which the full-bar flash ends.
     */
    public static long powerShotFlashEnd;
    /**
     * True while the special bar flashes full.
     */
    public static boolean powerShotFlash;
    /**
     * Label shown by drawMessage while messagePending is set; it expires at messageDeadline paint
     * ticks.
     */
    public static int messageIndex;
    public static boolean messagePending;
    private static long messageDeadline;
    // replay ring buffer of length-prefixed frames
    private static short[] replayBuffer;
    /**
     * Start of the oldest frame in replayBuffer. endReplayFrame moves it forward by whole frames
     * to make room.
     */
    public static int replayWritePos;
    /**
     * Where the next frame is written, just past the newest one.
     */
    public static int replayWriteEnd;
    /**
     * Next frame the replay screen draws. It starts at replayWritePos, and playback ends when it
     * reaches replayWriteEnd.
     */
    public static int replayReadPos;
    /**
     * Without this flag, equal start and end count as an empty buffer with 2580 free shorts. With
     * it, start at or past end means the data wraps past the array end. resetMatch clears it.
     */
    public static boolean replayWrapped;
    // draw commands of the current frame: [length, cameraX, cameraY, 4 shorts per sprite..., length]
    private static short[] drawQueue;
    /**
     * Length in shorts of the frame in drawQueue, counting the length words at both ends.
     */
    private static int replayLength;
    public static boolean replayFlag;
    private static int replayCount;
    /**
     * paintTicks of the last press of each key, indexed by the key's bit number.
     */
    private static long[] keyPressTickTime;
    /**
     * paintTicks between the last two presses of each key, read by isKeyTapped.
     */
    private static long[] keyPressInterval;
    /**
     * Mask of the held key. keyPressed takes a new key only when none is held, so it carries one
     * key's bit.
     */
    private static int keyDown;
    /**
     * Keys that went down, or up, between the last two updateKeys calls; each stays set for
     * exactly one paint.
     */
    private static int keyPressedMask;
    private static int keyReleasedMask;
    /**
     * keyDown as seen by the previous updateKeys.
     */
    private static int keyPrevPressed;
    /**
     * Match variant. 1 and 4 skip the home team update; 4 runs only the away goalkeeper's AI; 1
     * and 2 run the home players' AI and the away goalkeeper's and hide the other away players; 2
     * stops the clock; 3 gives the home team controller 1.
     */
    public static int gameMode;
    private static Random random;
    public static int layoutWidth;
    /**
     * Number of 67-byte formation records read from form.bin into formBytes.
     */
    public static int formationCount;
    public static byte[] formBytes;
    /**
     * Scorer line of the score box, filled by setHudInfo: [0] is the player index with the side in
     * bit 7, [1] the minute, or -1 in a shoot-out.
     */
    private static byte[] hudInfo;
    /**
     * Team database read from db.bin: team records from byte 32, player records from 544, name
     * characters from 1952. Freed before each match.
     */
    static byte[] dbBytes;
    /**
     * Three-letter team names for the menus, copied from each team record.
     */
    private static String[] teamNames;
    /**
     * Full names of the home and away teams, set by loadTeamInfo.
     */
    static String[] teamFullNames;
    public static String[][] playerNames;
    /**
     * Four ratings 0..3 per side, unpacked by loadTeamInfo.
     */
    public static byte[][] squadRatings;
    /**
     * Five values per player, 55 per side, stored at side * 55 + index * 5.
     */
    public static byte[] playerStats;
    /**
     * First colour byte of each side's chosen kit. Equal values count as a clash and switch the
     * away side to its second kit.
     */
    private static byte[] kitColors;
    /**
     * Set by the first-launch question and the options screen; playSound does nothing while it is
     * false.
     */
    static boolean soundOn;
    static Sound[] sounds;
    /**
     * Index of the sound started last, the only one stopSound can stop.
     */
    private static int soundIndex;
    /**
     * Rules setting 0..2 from the match settings screen, read through pickByMode.
     */
    public static int rulesMode;
    /**
     * Real milliseconds for the whole 90 displayed minutes, from the chosen minutes * 60000.
     */
    private static int matchDuration;
    /**
     * Whether a level score after phase 2 leads to extra time; group matches turn it off.
     */
    private static boolean extraTimeAllowed;
    /**
     * Whether a level score after extra time leads to a shoot-out.
     */
    private static boolean shootoutAllowed;
    public static final byte[] RAWDATA;
    /**
     * Link targets from four application properties. A null entry hides the link button and its
     * soft key on screen 221.
     */
    public static final String[] URLS;
    /**
     * Set by the quick match entry so the kit screen's back key returns to the main menu.
     */
    private static boolean quickMatch;
    /**
     * Set by the shoot-out menu entry. resetMatch then starts straight in phase 99, and
     * flashBanner is ignored.
     */
    private static boolean penaltyMode;
    /**
     * What screen 216 confirms: 0 leaves the match for the menu, 1 exits the application.
     */
    private static int confirmAction;
    /**
     * True while the pause menu, or a screen opened from it, is shown; paint then counts
     * pausedTicks for all 22 players.
     */
    public static boolean paused;
    protected static int homeFormation;
    protected static int awayFormation;
    public static String[] teamInfoLines;
    /**
     * 32 team ids in draw order; group g holds positions 4g..4g+3.
     */
    static byte[] cupDraw;
    /**
     * For each of three matchdays, the group positions that meet: [0] against [1] and [2] against
     * [3]. Across the three rows each pair of the four positions meets once.
     */
    static final byte[][] groupPairings;
    /**
     * Group of homeTeam, found while the draw is made.
     */
    static int playerGroup;
    /**
     * Whether the extras screen has been opened; saved in byte 6 of the record.
     */
    public static boolean extrasVisited;
    /**
     * Width of the red link button on screen 221: its label's width plus 30.
     */
    public static int urlLabelWidth;
    /**
     * Screen the menu loader opens when it finishes: 210 after a finished match, 201 otherwise.
     */
    public static int menuReturnScreen;
    /**
     * Current menu screen, dispatched by drawState; change it through setScreen.
     */
    public static int screen;
    /**
     * 1 while playing the cup, 0 otherwise.
     */
    static int cupMode;
    /**
     * Highlighted row, flag or entry of the current screen; setScreen resets it.
     */
    static int selection;
    /**
     * Match length choice 0..5, giving 3, 5, 7, 10, 15 or 20 minutes on screen 202.
     */
    static int durationIndex;
    /**
     * 0 while the home team is being picked on screen 206, 1 while the away team is.
     */
    static int pickingSide;
    /**
     * Team that loadTeamInfo loads when team selection opens.
     */
    static int defaultTeam;
    static int homeTeam;
    static int awayTeam;
    /**
     * Kit pair 0..3: kitChoice / 2 is the home kit and kitChoice % 2 the away kit.
     */
    static int kitChoice;
    /**
     * Cup progress: 0..2 are the group matchdays, 3..6 the knockout rounds of 16, 8, 4 and 2
     * teams, and 7 means the final is decided.
     */
    static int cupRound;
    /**
     * Matches in the current round: 16 on a group matchday (two per group), then 8, 4, 2 and 1.
     */
    static int matchesInRound;
    /**
     * Group stage layout is [group][match 0..5][first team, second team, first goals, second
     * goals]. Knockout round cupRound uses row cupRound - 3 with the same four fields, so the
     * knockout rounds reuse the leading group rows.
     */
    static byte[][][] cupResults;
    /**
     * Group shown on the group table screen.
     */
    static int viewedGroup;
    /**
     * True once homeTeam has finished third or fourth in its group or lost a knockout match.
     */
    static boolean cupEliminated;
    /**
     * Paints since the last setScreen, counted at the end of drawState; blinking and scrolling use
     * it.
     */
    private static int screenFrame;
    /**
     * Chosen match length in minutes; it is saved and turned into matchDuration.
     */
    public static int matchMinutes;
    /**
     * Main menu entry restored on returning to screen 201.
     */
    public static int lastMenuSelection;
    /**
     * 0 places the teams in the groups in team order, 1 shuffles them.
     */
    private static int cupDrawMode;
    /**
     * -1 when the pause menu returns to the match, 50 when it returns to the replay.
     */
    private static int pauseReturnScreen;
    /**
     * Link chosen on screen 221, kept while screen 222 asks whether to exit.
     */
    private static int selectedLink;
    /**
     * How many keys of the menu key sequence have been matched so far, 0..4.
     */
    private static int cheatProgress;
    private static boolean cheatMode;
    private static boolean cheatMenuVisible;
    /**
     * Set while the canvas is hidden; run then yields without painting.
     */
    private static boolean suspended;

    static {
        Font.getFont(32, 0, 8);
        textClipTop = 0;
        // Font 0 has 32 widths and font 1 has 52, so the symbol indexes built from symbolChars
        // must stay inside these.
        glyphWidths = new byte[][] { { 7, 8, 7, 8, 6, 6, 7, 8, 4, 7, 7, 6, 9, 8, 8, 7, 8, 8, 8, 8, 8, 6, 9, 9, 8, 9, 8, 8, 8, 9, 9, 1 }, { 4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 2, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4 } };
        fontHeights = new byte[] { 11, 5 };
        glyphSpacing = new byte[] { 1, 1 };
        spaceWidths = new byte[] { 6, 3 };
        symbolChars = new String[] { "026-1.", ":.-',%#?\u00bf/()!\u00a1@\u00a9" };
        accentHeights = new byte[] { 3, 3 };
        accentWidths = new byte[] { 7, 4 };
        accentBaseChars = new byte[] { 65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78 };
        accentMarks = new byte[] { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3 };
        aimCursorRising = true;
        aimBarVisible = true;
        powerShotFlashEnd = 0L;
        powerShotFlash = false;
        messageIndex = -1;
        messagePending = false;
        drawQueue = new short[228];
        replayCount = 0;
        // One slot per key bit 0..13, which covers every mask up to 8192.
        keyPressTickTime = new long[14];
        keyPressInterval = new long[14];
        random = new Random();
        layoutWidth = 268;
        formationCount = 0;
        hudInfo = new byte[2];
        teamNames = new String[32];
        teamFullNames = new String[2];
        playerNames = new String[2][11];
        squadRatings = new byte[2][4];
        playerStats = new byte[110];
        kitColors = new byte[2];
        // Five real minutes for a full match, until the settings or a saved record replace it.
        matchDuration = 300000;
        extraTimeAllowed = true;
        shootoutAllowed = true;
        RAWDATA = new byte[693];
        URLS = new String[] {
            RealFootball.instance.getAppProperty("URL-MDPL"),
            RealFootball.instance.getAppProperty("URL-ASP2"),
            RealFootball.instance.getAppProperty("URL-PPTT"),
            RealFootball.instance.getAppProperty("URL-OPERATOR") };
        quickMatch = false;
        penaltyMode = false;
        paused = false;
        homeFormation = 0;
        awayFormation = 0;
        teamInfoLines = new String[2];
        groupPairings = new byte[][] { { 0, 1, 2, 3 }, { 0, 2, 1, 3 }, { 0, 3, 1, 2 } };
        extrasVisited = false;
        urlLabelWidth = 0;
        menuReturnScreen = 201;
        // First screen once the menu is loaded; the first launch goes to 219 instead.
        screen = menuReturnScreen;
        cupMode = 0;
        selection = 0;
        // Index 1 is 5 minutes.
        durationIndex = 1;
        pickingSide = 0;
        defaultTeam = 0;
        homeTeam = 0;
        awayTeam = 1;
        kitChoice = 0;
        // Eight rows of eight matches of four bytes, the 256 bytes stored in the save record.
        cupResults = new byte[8][8][4];
        matchMinutes = 3;
        lastMenuSelection = 0;
        cupDrawMode = 0;
        pauseReturnScreen = -1;
    }

    /**
     * Maps state and screen to a pair of soft-key labels. Only the menu state and the match state
     * (an arrow only) show any.
     */
    public final void drawSoftKeys() {
        switch(state) {
        case 2:
            switch(screen) {
            case 50:
                drawSoftKeyLabels(-1, 84);
                return;
            case 51:
            case 220:
                drawSoftKeyLabels(-1, -1);
                return;
            case 201:
            case 207:
            case 210:
            case 213:
            case 214:
                drawSoftKeyLabels(-1, 45);
                return;
            case 204:
                // On the options screen the left label appears only when the second row is
                // highlighted.
                if(selection == 0) {
                    drawSoftKeyLabels(44, -1);
                    return;
                }
                drawSoftKeyLabels(44, 45);
                return;
            case 205:
            case 215:
                drawSoftKeyLabels(44, -1);
                return;
            case 211:
            case 212:
                drawSoftKeyLabels(32, 45);
                return;
            case 219:
                drawSoftKeyLabels(-1, 8);
                return;
            case 221:
                // The links screen labels the left key only when the page has a link.
                drawSoftKeyLabels(32, URLS[selection] == null ? -1 : 8);
                return;
            case 222:
                drawSoftKeyLabels(44, 45);
                return;
            default:
                drawSoftKeyLabels(44, 45);
                return;
            }

        case 4:
            drawSoftKeyLabels(-1, 32);
            return;

        default:
            drawSoftKeyLabels(-1, -1);
            return;
        }
    }

    /**
     * rightLabel and leftLabel are label indexes for the right and left soft keys, with -1 for
     * none. 32 draws only a down arrow in the corner and 84 draws plain white text. No bar is drawn
     * when the left label is 8, unless the right one is 32. Nothing is drawn if either label is
     * missing.
     */
    private void drawSoftKeyLabels(int rightLabel, int leftLabel) {
        if(rightLabel != -1 && leftLabel != -1 && (labels[rightLabel] == null || labels[leftLabel] == null)) {
            return;
        }
        if(rightLabel == -1 && leftLabel == -1) {
            return;
        }
        if(leftLabel == 32) {
            graphics.setClip(123, 123, 5, 10);
            drawArrow(graphics, 123, 123, 2);
            return;
        }
        if(leftLabel == 84) {
            graphics.setClip(0, 118, 128, 10);
            graphics.setColor(0xffffff);
            drawText(graphics, labels[leftLabel], 5, 120, 1, 0, 0);
            return;
        }
        if(leftLabel != 8 || rightLabel == 32) {
            graphics.setClip(0, 118, 128, 10);
            graphics.setColor(0x0e4d4d);
            // The three lines get longer row by row, which slants the inner ends of the bar's top
            // edge above the solid 7 px body.
            for(int k = 0; k < 3; k++) {
                graphics.drawLine(0, 118 + k, 35 + k, 118 + k);
                graphics.drawLine(128, 118 + k, 93 - k, 118 + k);
            }

            graphics.fillRect(0, 121, 128, 7);
        }
        if(leftLabel != -1) {
            drawText(graphics, labels[leftLabel], 5, 121, 1, 0, 0);
        }
        if(rightLabel != -1) {
            // The right label is right-aligned to x 123.
            drawText(graphics, labels[rightLabel], 123, 121, 1, 2, 0);
        }
    }

    /**
     * Projects a world point to pitch pixel coordinates. World values are 8-bit fixed point, and
     * height lifts the point up the screen. x = 816 + (238 * worldX + 228 * worldY) / 65536 and
     * y = 271 + (76 * worldY - 79 * worldX - 256 * height) / 65536. Example: worldX = 25600,
     * worldY = 0, height = 0 gives (908, 240); the origin maps to (816, 271).
     */
    public static final void isoProject(int worldX, int worldY, int height) {
        // Each product is shifted before the sum and the sum again after, and >> rounds toward
        // minus infinity: 25600 * -79 >> 8 is -7900, and -7900 >> 8 is -31, not -30.
        projectedX = 816 + ((worldY * 228 >> 8) + (worldX * 238 >> 8) >> 8);
        projectedY = 271 + ((worldY * 76 >> 8) + (worldX * -79 >> 8) - height >> 8);
    }

    /**
     * Inverse of isoProject at height zero: screen (screenX, screenY) gives world X in projectedX
     * and world Y in projectedY. The determinant is 238 * 76 + 228 * 79 = 36100. The result is
     * scaled by 256 rather than 65536, so it is 256 times smaller than isoProject's input. Example:
     * screen (908, 240) gives about (99, 0).
     */
    public static final void isoUnproject(int screenX, int screenY) {
        // These divisions truncate toward zero, unlike the shifts in isoProject.
        projectedX = ((screenY - 271) * 228 - (screenX - 816) * 76 << 8) / -36100;
        projectedY = ((screenX - 816) * -79 - (screenY - 271) * 238 << 8) / -36100;
    }

    public final void run() {
        while(running) {
            // While the canvas is hidden the loop only yields, so no paint runs and loopCount
            // stays put.
            if(suspended) {
                Thread.yield();
                continue;
            }
            // The deadline is taken before painting, so paint time counts toward the 90 ms; a
            // paint longer than that starts the next pass at once.
            long tick = System.currentTimeMillis() + 90L;
            repaint();
            serviceRepaints();
            // Waits for the deadline by yielding in a loop rather than sleeping.
            do {
                Thread.yield();
            } while(System.currentTimeMillis() < tick);
            loopCount++;
        }
        // After stopGame the application is destroyed and its static instance cleared.
        RealFootball.instance.destroyApp(true);
        RealFootball.instance = null;
    }

    private static void stopGame() {
        try {
            // stopSound throws when no sounds were loaded; the exception is ignored so that
            // running is still cleared.
            stopSound();
        } catch(Exception _ex) {
        }
        running = false;
    }

    public static final void setState(int newState) {
        state = newState;
        stateFrame = 0;
        stateDelay = 1;
        if(newState == 6) {
            // pick three different loading tips
            for(int k = 0; k < 3; k++) {
                int tip;
                int j;
                do {
                    tip = randomRange(0, 7);
                    for(j = 0; j < k && tipOrder[j] != tip; j++);
                } while(j != k);
                tipOrder[k] = tip;
            }

        }
        // Entering the match marks both HUD parts dirty, so the first match paint draws them
        // whole.
        if(newState == 4) {
            hudTopDirty = true;
            hudBottomDirty = true;
        }
    }

    private static final void fillBackground(int color) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
    }

    protected final void paint(Graphics g) {
        graphics = g;
        // Key edges are computed once per paint before any handler calls isKeyPressed, so all
        // handlers of this paint see the same presses.
        updateKeys();
        switch(state) {
        case 1:
            fillBackground(0);
            if(logoImage == null) {
                try {
                    logoImage = Image.createImage("/logo.png");
                } catch(Exception _ex) {
                }
            }
            // Anchor 3 centres the logo on (64, 64).
            g.drawImage(logoImage, 64, 64, 3);
            // The startup bar counts to 31 even though this state ends at frame 13. On the first
            // launch drawMenuOverlay continues it from stateFrame + 20.
            drawBar(34, 96, 60, stateFrame, 31);
            loadStageAssets();
            break;

        case 2:
            drawState();
            break;

        case 3:
            // Resets the match once, then switches to the match state for the next paint.
            resetMatch();
            setState(4);
            break;

        case 4:
            // While the cheat menu is open it replaces the match: nothing is updated or drawn this
            // paint.
            if(cheatMode) {
                handleCheatMenu();
                if(cheatMenuVisible) {
                    break;
                }
            }
            // Key code -7 (mask 4096) opens the pause menu, leaving the match frozen behind it.
            if(isKeyPressed(4096)) {
                setState(2);
                setScreen(217);
                paused = true;
            }
            // Order matters: the clock and entities update first, the camera follows their new
            // positions, and the map, sprites and overlays are then drawn for that camera.
            updateClock();
            updateEntities();
            updateCamera(false);
            drawMap(cameraX, cameraY);
            inMatchDraw = true;
            drawEntities();
            inMatchDraw = false;
            drawOverlays();
            // The player and target markers show only in situations 0, 1 and 2, after subState 3,
            // or once situationTimer reaches 10010.
            if(Match.situation == 0 || Match.situation == 1 || Match.situation == 2 || Match.subState > 3 || Match.situationTimer >= 10010) {
                Entity.playerMarker.draw(g, cameraX, cameraY, PlayerSprite.selected);
                if(touchControlsVisible && Match.situation != 8) {
                    Entity.targetMarker.draw(g, cameraX, cameraY, Match.cursorTarget);
                }
            }
            drawAimBar();
            // paintTicks advances only here, so message, flash and double-tap timings count match
            // paints only.
            paintTicks++;
            break;

        case 5:
            loadMenuAssets();
            drawMenuOverlay();
            break;

        case 6:
            loadGameAssets();
            drawSetupOverlay();
            break;

        default:
            break;
        }
        // Counted after the state's work, so a state entered during this paint starts its next
        // paint at frame 1.
        stateFrame++;
        if(paused) {
            // Every paused paint adds one to each player's pausedTicks.
            for(int k = 0; k < 11; k++) {
                Match.home.players[k].pausedTicks++;
                Match.away.players[k].pausedTicks++;
            }

        }
        // On screens 219 and 50 the labels are held back while stateDelay is positive, counting it
        // down; every other screen draws them on each paint.
        if(screen != 219 && screen != 50 || stateDelay <= 0) {
            drawSoftKeys();
            return;
        }
        stateDelay--;
    }

    private static void loadStageAssets() {
        try {
            // Each step runs on one stateFrame value. Every other frame collects garbage and
            // sleeps 200 ms, which spaces the heavy steps over many paints.
            if(stateFrame == 1) {
                DataInputStream stream = new DataInputStream(MatchCanvas.class.getResourceAsStream("/form.bin"));
                // The first byte counts the 67-byte formation records that follow.
                formationCount = stream.readByte();
                formBytes = new byte[formationCount * 67];
                stream.readFully(formBytes);
                stream.close();
                return;
            }
            if(stateFrame == 5) {
                loadDataTables();
                // In state 1 saveRecord only reads the extras flag, or creates an empty record if
                // none exists.
                saveRecord(false);
                return;
            }
            if(stateFrame == 7) {
                loadSounds();
                return;
            }
            if(stateFrame == 9) {
                titleImage = Image.createImage(labels[125]);
                return;
            }
            if(stateFrame == 11) {
                // pixelBuffer must hold the largest strip's width * height, and both scratch
                // tables are dropped as soon as the batch is done.
                pixelBuffer = new int[3771];
                packedPalettes = new int[4][256];
                // Label paths 117..120 are the glyph strips of fonts 0 and 1 and their accent
                // strips; the palette number picks the style. This step loads font 0 style 0, font
                // 1 styles 0 and 1, and the matching accent slots 7, 8 and 9.
                fontStrips[0] = loadPackedImage(labels[117], 0);
                fontStrips[1] = loadPackedImage(labels[118], 0);
                fontStrips[2] = loadPackedImage(labels[118], 1);
                fontStrips[7] = loadPackedImage(labels[119], 0);
                fontStrips[8] = loadPackedImage(labels[120], 0);
                fontStrips[9] = loadPackedImage(labels[120], 1);
                pixelBuffer = null;
                packedPalettes = null;
                return;
            }
            if(stateFrame == 13) {
                // Hands over to the menu loader, whose overlay takes up the bar where this one
                // stops.
                setState(5);
                return;
            } else {
                System.gc();
                Thread.sleep(200L);
                return;
            }
        } catch(Exception _ex) {
            // A failed step is skipped, and later frames go on with the next steps.
            return;
        }
    }

    private static void loadMenuAssets() {
        try {
            if(stateFrame == 1) {
                // Frame 1 releases whatever the previous state left loaded, match assets included.
                unloadAssets();
                return;
            }
            if(stateFrame == 3) {
                menuBg = Image.createImage("/menu_bg.png");
                return;
            }
            if(stateFrame == 7) {
                dbBytes = new byte[4692];
                InputStream stream = MatchCanvas.class.getResourceAsStream("/db.bin");
                // db.bin must hold at least 4692 bytes, or readFully throws and the step ends
                // silently.
                new DataInputStream(stream).readFully(dbBytes);
                stream.close();
                for(int team = 0; team < 32; team++) {
                    // Each team record is 16 bytes from byte 32; its short name starts after the
                    // 2-byte name offset and the length byte.
                    teamNames[team] = new String(dbBytes, 32 + 16 * team + 3, 3);
                }

                return;
            }
            if(stateFrame == 11) {
                pixelBuffer = new int[3771];
                packedPalettes = new int[4][256];
                // The remaining styles: font 0 styles 1 and 2, font 1 styles 2 and 3, and their
                // accent strips. In state 5 they all share the [4][256] palette table allocated
                // just above.
                fontStrips[3] = loadPackedImage(labels[117], 1);
                fontStrips[4] = loadPackedImage(labels[117], 2);
                fontStrips[5] = loadPackedImage(labels[118], 2);
                fontStrips[6] = loadPackedImage(labels[118], 3);
                fontStrips[10] = loadPackedImage(labels[119], 1);
                fontStrips[11] = loadPackedImage(labels[119], 2);
                fontStrips[12] = loadPackedImage(labels[120], 2);
                fontStrips[13] = loadPackedImage(labels[120], 3);
                // The flag strip also uses that shared table, so it is decoded before the table is
                // dropped.
                flagsImage = loadPackedImage(labels[116], 0);
                packedPalettes = null;
                pixelBuffer = null;
                return;
            }
            if(stateFrame == 20) {
                menuNewImage = Image.createImage("/menu_new.png");
                return;
            }
            if(stateFrame == 27) {
                // This last step also clears paused, because a quit from the pause menu arrives
                // here.
                paused = false;
                // The first launch goes on to the sound question and frees the logo; later loads
                // return to menuReturnScreen.
                if(firstLaunch) {
                    setState(2);
                    setScreen(219);
                    firstLaunch = false;
                    logoImage = null;
                    System.gc();
                } else {
                    setState(2);
                    setScreen(menuReturnScreen);
                }
                return;
            } else {
                System.gc();
                Thread.sleep(200L);
                return;
            }
        } catch(Exception _ex) {
            return;
        }
    }

    /**
     * Drops the menu and match images, the team database, the map buffer, the sprite cache and the
     * replay buffer, then collects garbage. The strips loaded at startup, the labels and
     * matchFlagsImage stay.
     */
    private static void unloadAssets() {
        try {
            menuNewImage = null;
            fontStrips[3] = null;
            fontStrips[4] = null;
            fontStrips[5] = null;
            fontStrips[6] = null;
            fontStrips[13] = null;
            fontStrips[10] = null;
            fontStrips[11] = null;
            fontStrips[12] = null;
            menuBg = null;
            Sprite.sheetImages[0] = null;
            Sprite.sheetImages[1] = null;
            hud = null;
            flagsImage = null;
            pixelBuffer = null;
            mapBuffer = null;
            mapGraphics = null;
            tilesetImage = null;
            dbBytes = null;
            if(Sprite.current != null) {
                Sprite.current.clearCache();
            }
            replayBuffer = null;
            System.gc();
            Thread.sleep(200L);
            return;
        } catch(Exception _ex) {
            return;
        }
    }

    private static void loadGameAssets() {
        try {
            if(stateFrame == 1) {
                // gameMode 2 shows no flags, so it skips building the copy.
                if(gameMode != 2) {
                    // keep both team flags before the flag strip is released
                    matchFlagsImage = Image.createImage(9, 14);
                    // drawFlag draws into graphics, so graphics is pointed at the new image for
                    // the two calls and restored afterwards.
                    Graphics savedGraphics = graphics;
                    graphics = matchFlagsImage.getGraphics();
                    // Home flag at y 0 and away flag at y 7. drawFlag relies on this order once
                    // flagsImage is gone.
                    drawFlag(0, 0, homeTeam);
                    drawFlag(0, 7, awayTeam);
                    graphics = savedGraphics;
                }
                // unloadAssets then frees the menu assets, flag strip included.
                unloadAssets();
                return;
            }
            if(stateFrame == 5) {
                // 2580 shorts of replay history. The match reloads only the glyph styles it draws.
                replayBuffer = new short[2580];
                pixelBuffer = new int[3771];
                fontStrips[3] = loadPackedImage(labels[117], 1);
                fontStrips[4] = loadPackedImage(labels[117], 2);
                fontStrips[5] = loadPackedImage(labels[118], 2);
                fontStrips[10] = loadPackedImage(labels[119], 1);
                fontStrips[11] = loadPackedImage(labels[119], 2);
                fontStrips[12] = loadPackedImage(labels[120], 2);
                pixelBuffer = null;
                return;
            }
            if(stateFrame == 7) {
                Sprite.sheetImages[0] = Image.createImage("/arrow.png");
                Sprite.sheetImages[1] = Image.createImage("/goal_new.png");
                return;
            }
            if(stateFrame == 9) {
                // Room for a tileset of up to 896 pixels; tilesetColumns counts its 8 px tile
                // columns.
                pixelBuffer = new int[896];
                tilesetImage = loadPackedImage(labels[122], 0);
                pixelBuffer = null;
                tilesetColumns = tilesetImage.getWidth() >> 3;
                return;
            }
            if(stateFrame == 19) {
                pixelBuffer = new int[1180];
                hud = loadPackedImage(labels[121], 0);
                pixelBuffer = null;
                return;
            }
            if(stateFrame == 22) {
                // Builds the sprite cache now that the sprite sheets are loaded.
                Sprite.current.buildCache();
                return;
            }
            if(stateFrame == 30) {
                // 136 x 112 fits the 17 x 14 tiles that a 128 x 100 view can touch when it is not
                // tile-aligned.
                mapBuffer = Image.createImage(136, 112);
                mapGraphics = mapBuffer.getGraphics();
                return;
            }
            if(stateFrame == 43) {
                // Formations are applied again from the teams' current values before the match
                // starts.
                homeFormation = Match.home.formation;
                awayFormation = Match.away.formation;
                Match.home.setFormation(homeFormation);
                Match.away.setFormation(awayFormation);
                // State 3 resets the match on the next paint.
                setState(3);
                return;
            } else {
                System.gc();
                Thread.sleep(200L);
                return;
            }
        } catch(Exception _ex) {
            return;
        }
    }

    // run-length encoded, palette indexed image
    public static final Image loadPackedImage(String path, int palette) throws Exception {
        // Header: 4 skipped bytes, width and height as unsigned shorts, 1 skipped byte, bits per
        // palette index, 4 skipped bytes, the palette count and the colours per palette.
        DataInputStream stream = new DataInputStream(MatchCanvas.class.getResourceAsStream(path));
        stream.skipBytes(4);
        int width = stream.readUnsignedShort();
        int height = stream.readUnsignedShort();
        stream.skipBytes(1);
        int indexBits = stream.readUnsignedByte();
        // Mask for the low indexBits bits of each data byte; 4 index bits give 15.
        int indexMask = 255 >> 8 - indexBits;
        stream.readInt();
        int paletteCount = stream.readUnsignedByte();
        int colorCount = stream.readUnsignedByte();
        // In state 5 the palettes go into the packedPalettes the caller allocated as [4][256], so
        // that table must be large enough. In other states a table sized from the header is made
        // here.
        if(state != 5) {
            packedPalettes = new int[paletteCount][];
        }
        for(int p = 0; p < paletteCount; p++) {
            if(state != 5) {
                packedPalettes[p] = new int[colorCount];
            }
            for(int c = 0; c < colorCount; c++) {
                int color;
                // Colours whose alpha byte is 0 are stored as 0.
                if(((color = stream.readInt()) & 0xff000000) == 0) {
                    color = 0;
                }
                packedPalettes[p][c] = color;
            }

        }

        int pos = 0;
        int total = width * height;
        while(pos < total) {
            int packed;
            // The high bits hold the run length minus 1. Example with 4 index bits: byte 0x35
            // gives a run of 4 pixels of colour 5.
            int run = ((packed = stream.readUnsignedByte() & 0xff) >> indexBits) + 1;
            int color = packedPalettes[palette][packed & indexMask];
            int end = pos + run;
            while(pos < end) {
                pixelBuffer[pos++] = color;
            }
        }

        // States 5 and 6 keep packedPalettes for the other images of the same batch; the caller
        // clears it.
        if(state != 5 && state != 6) {
            packedPalettes = null;
        }
        stream.close();
        // Alpha is processed, so colours stored as 0 come out transparent.
        return Image.createRGBImage(pixelBuffer, width, height, true);
    }

    /**
     * o.bin sections come in order: a skipped table, labels, the map, another skipped table,
     * Entity data, sprite definitions, then the 86 pitch-line shorts. readSpriteDefs needs
     * Entity.load to have filled Entity.all.
     */
    private static void loadDataTables() {
        try {
            DataInputStream stream = new DataInputStream(MatchCanvas.class.getResourceAsStream("/o.bin"));
            // The first and fourth sections start with a count of 4-byte entries and are skipped
            // whole.
            stream.skipBytes(stream.readUnsignedShort() * 4);
            readStrings(stream);
            readMapData(stream);
            stream.skipBytes(stream.readUnsignedShort() * 4);
            Entity.load(stream);
            readSpriteDefs(stream);
            // 86 shorts: 17 segments of 4, then three arcs of 6.
            for(int i = 0; i < pitchLines.length; i++) {
                pitchLines[i] = stream.readShort();
            }

            stream.close();
            return;
        } catch(Exception _ex) {
            // A read error leaves the tables partly loaded, with no report.
            return;
        }
    }

    private static void readStrings(DataInputStream stream) throws Exception {
        // A count followed by that many strings in the modified UTF-8 form that readUTF reads.
        int count = stream.readUnsignedShort();
        labels = new String[count];
        for(int j = 0; j < count; j++) {
            labels[j] = stream.readUTF();
        }

    }

    private static void readMapData(DataInputStream stream) throws Exception {
        // A table of 4-byte entries; its first big-endian int is the byte size of the map section.
        byte table[] = new byte[stream.readUnsignedShort() * 4];
        stream.readFully(table);
        stream.skip(1L);
        mapColumns = stream.readUnsignedByte();
        mapRows = stream.readUnsignedByte();
        tileWidth = stream.readUnsignedByte();
        tileHeight = stream.readUnsignedByte();
        // That size includes the skipped byte and the four dimension bytes, hence minus 5.
        tileMap = new byte[readIntBE(table, 0) - 5];
        stream.readFully(tileMap);
        // Example: 100 columns give maxCameraX 671, and 50 rows give maxCameraY 271.
        maxCameraX = (mapColumns << 3) - 128 - 1;
        maxCameraY = (mapRows << 3) - 128 - 1;
    }

    private static void readSpriteDefs(DataInputStream stream) throws Exception {
        int count = stream.readUnsignedShort();
        Sprite.sprites = new Sprite[count];
        for(int j = 0; j < count; j++) {
            // Each definition is preceded by 2 bytes that are skipped.
            stream.skipBytes(2);
            Sprite.sprites[j] = new Sprite();
            Sprite.sprites[j].id = j;
            Sprite.sprites[j].load(stream);
        }

        // Gives each entity the sprite of its type and starts its initial animation; Entity.load
        // must already have filled Entity.all.
        for(int k = 0; k < Entity.count; k++) {
            Entity.all[k].sprite = Sprite.sprites[Entity.all[k].type];
            Entity.all[k].setAnimation(Entity.all[k].initialAnimation, true);
        }

    }

    /**
     * Wraps index into 0..count-1 for any index from -count upward: wrapIndex(-1, 8) = 7 and
     * wrapIndex(8, 8) = 0.
     */
    private static int wrapIndex(int index, int count) {
        return (index + count) % count;
    }

    /**
     * Down (16) and up (1) cycle selection through count entries.
     */
    private static void moveSelection(int count) {
        if(isKeyPressed(16)) {
            selection = wrapIndex(++selection, count);
            stateDelay = 1;
            return;
        }
        if(isKeyPressed(1)) {
            selection = wrapIndex(--selection, count);
            stateDelay = 1;
        }
    }

    /**
     * Bracket connector: a 2 px upright from y - halfSpan to y + halfSpan + 2, with arms at both
     * ends and a stem at its middle. With leftSide the arms reach left to x - 6 and the stem right
     * to x + 8; otherwise the shape is mirrored.
     */
    static final void drawBracketJoin(int x, int y, int halfSpan, boolean leftSide) {
        graphics.fillRect(x, y - halfSpan, 2, 2 * halfSpan + 2);
        int armOffset = leftSide ? 6 : -2;
        int stemOffset = !leftSide ? 6 : -2;
        graphics.fillRect(x - armOffset, y - halfSpan, 6, 2);
        graphics.fillRect(x - armOffset, y + halfSpan, 6, 2);
        graphics.fillRect(x - stemOffset, y, 6, 2);
    }

    /**
     * Four-line triangle with its tip 2 px from (x, y): direction 0 points up, 1 right, 2 down, 3
     * left. It is orange on screens 201, 206 and 221 and white elsewhere, and the clip is reset to
     * the whole screen first.
     */
    public static final void drawArrow(Graphics g, int x, int y, int direction) {
        g.setClip(0, 0, 128, 128);
        if(screen != 206 && screen != 201 && screen != 221) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0xee8f00);
        }
        switch(direction) {
        case 0:
            g.drawLine(x, y - 2, x, y - 2);
            g.drawLine(x - 1, y - 1, x + 1, y - 1);
            g.drawLine(x - 2, y, x + 2, y);
            g.drawLine(x - 3, y + 1, x + 3, y + 1);
            return;

        case 1:
            g.drawLine(x - 1, y - 3, x - 1, y + 3);
            g.drawLine(x, y - 2, x, y + 2);
            g.drawLine(x + 1, y - 1, x + 1, y + 1);
            g.drawLine(x + 2, y, x + 2, y);
            return;

        case 2:
            g.drawLine(x, y + 2, x, y + 2);
            g.drawLine(x - 1, y + 1, x + 1, y + 1);
            g.drawLine(x - 2, y, x + 2, y);
            g.drawLine(x - 3, y - 1, x + 3, y - 1);
            return;

        case 3:
            g.drawLine(x + 1, y - 3, x + 1, y + 3);
            g.drawLine(x, y - 2, x, y + 2);
            g.drawLine(x - 1, y - 1, x - 1, y + 1);
            g.drawLine(x - 2, y, x - 2, y);
            break;

        default:
            break;
        }
    }

    /**
     * Left and right arrows halfWidth px either side of x, bouncing 2 px outward on alternate pairs
     * of frames.
     */
    private static void drawSideArrows(int x, int y, int halfWidth) {
        // The bounce changes every two frames: screenFrame & 3 of 0 or 1 gives 2, and 2 or 3 gives
        // 0.
        int bounce = (screenFrame & 3) > 1 ? 0 : 2;
        drawArrow(graphics, (x - halfWidth) - bounce, y + 5, 3);
        drawArrow(graphics, x + halfWidth + bounce, y + 5, 1);
    }

    /**
     * Flags are 9 x 7. In a match, with flagsImage released, only homeTeam gets the top half of
     * matchFlagsImage, so any other team index shows the away flag.
     */
    static final void drawFlag(int x, int y, int team) {
        graphics.setClip(x, y, 9, 7);
        if(flagsImage != null) {
            graphics.drawImage(flagsImage, x, y - team * 7, 0);
            return;
        }
        graphics.drawImage(matchFlagsImage, x, team == homeTeam ? y : y - 7, 0);
    }

    public static final void drawScrollingBanner() {
        fillBackground(0xffffff);
        for(int j = 0; j < 2; j++) {
            // The left copy is skipped once the offset passes 128, when it lies past the right
            // edge.
            if(j == 0 && menuBgOffset > 128) {
                continue;
            }
            // Two copies 152 px apart keep the 128 px width covered while the offset runs 0..152.
            graphics.drawImage(menuBg, menuBgOffset - 152 * j, 19, 0);
        }

        menuBgOffset = menuBgOffset == 152 ? 0 : ++menuBgOffset;
    }

    /**
     * Diamond centred at (x, y) with arms rightArm right, leftArm left, downArm down and upArm up.
     * The team screen passes (5 - rating) * 2, so ratings 0..3 give 10..4 px.
     */
    public static final void drawRatingDiamond(int x, int y, int rightArm, int leftArm, int downArm, int upArm, boolean away) {
        polyX[0] = x;
        polyY[0] = y - upArm;
        polyX[1] = x + rightArm;
        polyY[1] = y;
        polyX[2] = x;
        polyY[2] = y + downArm;
        polyX[3] = x - leftArm;
        polyY[3] = y;
        graphics.setColor(away ? 0xff : 0xff9900);
        for(int i = 0; i < 4; i++) {
            graphics.drawLine(polyX[i], polyY[i], polyX[i >= 3 ? 0 : i + 1], polyY[i >= 3 ? 0 : i + 1]);
        }

    }

    public static final void drawDirectionPad(int x, int y, int radius) {
        // Labels 49, 51, 50 and 48 go above, left, below and right of a white diamond of the given
        // radius; the two black lines shade its right edges.
        drawText(graphics, labels[49], x, y - radius - 6, 1, 1, 1);
        drawText(graphics, labels[51], x - radius - 1, y - 1, 1, 2, 1);
        drawText(graphics, labels[50], x, y + radius + 2, 1, 1, 1);
        drawText(graphics, labels[48], x + radius + 2, y - 1, 1, 0, 1);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillTriangle(x, y - radius, x, y + radius, x - radius, y);
        graphics.fillTriangle(x, y - radius, x, y + radius, x + radius, y);
        graphics.setColor(0);
        graphics.drawLine(x + 1, y - radius, x + radius + 1, y);
        graphics.drawLine(x + 1, y + radius, x + radius + 1, y);
    }

    private static void drawTopBar(int titleLabel) {
        if(paused) {
            // while paused the frozen match (or replay frame) stays behind the menu
            if(pauseReturnScreen != 50) {
                drawMap(cameraX, cameraY);
                drawEntities();
                return;
            }
            // Redraws the replay frame still held in drawQueue, decoded as in playReplayFrame,
            // with no bar or title over it.
            drawMap(drawQueue[1], drawQueue[2]);
            for(int k = 3; k < replayLength - 1; k += 4) {
                int spriteId = drawQueue[k] >> 8;
                int paletteBank = drawQueue[k] & 0xff;
                int x = drawQueue[k + 1] >> 1;
                int y = drawQueue[k + 2] >> 1;
                boolean flipX = (drawQueue[k + 1] & 1) == 1;
                boolean flipY = (drawQueue[k + 2] & 1) == 1;
                short frame = drawQueue[k + 3];
                Sprite.sprites[spriteId].draw(graphics, x, y, flipX, flipY, frame, paletteBank);
            }

        } else {
            // The banner shows once menuBg is loaded; the bar and title are then drawn over its
            // top 24 px.
            if(menuBg != null) {
                drawScrollingBanner();
            }
            graphics.setColor(0x1a352b);
            graphics.fillRect(0, 0, 128, 20);
            graphics.setColor(0xeb5e01);
            graphics.drawLine(0, 20, 128, 20);
            graphics.setColor(0xff9e00);
            graphics.drawLine(0, 21, 128, 21);
            graphics.setColor(0);
            graphics.fillRect(0, 22, 128, 2);
            drawText(graphics, labels[titleLabel], 64, 5, 0, 1, 0);
        }
    }

    private static void drawFrameLines(int x, int y, int width, int height) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + height, x + width, y + height);
    }

    /**
     * Rows are 13 px high, and menuTop is set for the caller's text. When valueBoxes is set each
     * row gets a value box at offset valueBoxX, valueBoxWidth wide; on screen 204 only the first
     * row does.
     */
    private static void drawMenuBox(int x, int y, int width, int rows, int valueBoxX, int valueBoxWidth, boolean valueBoxes, boolean striped) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x909090);
        menuTop = y + 2;
        graphics.setColor(0x555555);
        graphics.fillRect(x + 1, y + 1, width - 1, 13 * rows - 1);
        if(striped) {
            for(int row = 1; row < rows; row += 2) {
                graphics.setColor(0x333333);
                graphics.fillRect(x + 1, y + 1 + 13 * row, width - 1, 13);
            }

        }
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, width, 13 * rows);
        graphics.setColor(0);
        graphics.drawLine(x + 1, y + 13 * rows + 1, x + width, y + 13 * rows + 1);
        graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + 13 * rows + 1);
        graphics.setColor(0xffffff);
        // The highlight sits on row selection, so selection must be below rows to stay inside the
        // box.
        graphics.drawRect(x, y + 13 * selection, width, 13);
        graphics.setColor(0xeb5e01);
        graphics.drawRect(x + 1, y + 13 * selection + 1, width - 2, 11);
        graphics.setColor(0xff9e00);
        graphics.fillRect(x + 2, y + 13 * selection + 2, width - 3, 10);
        if(!valueBoxes) {
            return;
        }
        for(int row = 0; row < rows; row++) {
            if(screen != 204 || row <= 0) {
                graphics.setColor(0);
                graphics.fillRect(x + valueBoxX, y + 2 + 13 * row + 1, valueBoxWidth, 9);
                graphics.setColor(0xffffff);
                graphics.drawLine(x + valueBoxX + valueBoxWidth, y + 2 + 13 * row + 1, x + valueBoxX + valueBoxWidth, (y + 2 + 13 * row + 12) - 3);
                graphics.drawLine(x + valueBoxX, (y + 2 + 13 * row + 12) - 3, x + valueBoxX + valueBoxWidth, (y + 2 + 13 * row + 12) - 3);
            }
        }
    }

    private static void drawMenuOverlay() {
        // Frame 0 here means the loader has just switched state during this paint, so nothing is
        // drawn.
        if(stateFrame == 0) {
            return;
        }
        graphics.setClip(0, 0, 128, 128);
        // On the first launch the logo stays and the bar continues from stateFrame + 20. drawBar's
        // cap holds it full from frame 11 until the load ends.
        if(firstLaunch) {
            fillBackground(0);
            graphics.drawImage(logoImage, 64, 64, 3);
            drawBar(34, 96, 60, stateFrame + 20, 31);
            return;
        }
        fillBackground(0x7236);
        drawBox(16, 53, 96, 22, 0x555555, 1);
        drawPanel(graphics, 16, 53, 97, 11, true);
        drawText(graphics, labels[93], 64, 56, 1, 1, 1);
        if(stateFrame != 0) {
            // 22 steps, full before the step at frame 27 ends the load.
            drawBar(40, 68, 48, stateFrame, 22);
        }
    }

    private static void drawSetupOverlay() {
        // Frame 0 here means the loader has just switched to state 3 during this paint.
        if(stateFrame == 0) {
            return;
        }
        fillBackground(0x1a352b);
        graphics.setColor(0x909090);
        graphics.fillRect(17, 14, 96, 102);
        graphics.setColor(0xffffff);
        graphics.drawRect(16, 13, 95, 101);
        drawPanel(graphics, 16, 13, 96, 15, true);
        drawPanel(graphics, 16, 103, 96, 12, false);
        drawText(graphics, labels[94], 64, 15, 0, 1, 0);
        // A new tip every 15 frames: frames 0..14 show tipOrder[0], 15..29 show [1] and 30..42
        // show [2]. The loader switches state at frame 43, so the index stays within 0..2.
        int tip = tipOrder[stateFrame / 15];
        // Tips are labels 85..92.
        drawWrappedText(labels[85 + tip], 26, 37, 8, 1, 0, 0, -1);
        drawText(graphics, labels[93], 64, 93, 1, 1, 0);
        // 42 steps, matching the length of the match load.
        drawBar(28, 107, 72, stateFrame, 42);
    }

    /**
     * The fill is progress * width / total px with progress capped at total, so a 60 px bar at step
     * 15 of 31 fills 29.
     */
    private static void drawBar(int x, int y, int width, int progress, int total) {
        graphics.setClip(0, 0, 128, 128);
        if(firstLaunch) {
            graphics.setColor(0x7f7f7f);
            graphics.fillRect(x, y + 2, width, 2);
            graphics.setColor(0xff7402);
            if(progress > total) {
                progress = total;
            }
            graphics.fillRect(x, y + 2, (progress * width) / total, 2);
            graphics.setColor(0xcccccc);
            graphics.drawRect(x - 2, y, width + 3, 5);
            return;
        }
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, width, 4);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, 3);
        graphics.setColor(0xff7402);
        if(progress > total) {
            progress = total;
        }
        // Outside the first launch the fill sits inside a 1 px frame and is 2 px shorter: a 48 px
        // bar at step 11 of 22 fills 22 px.
        graphics.fillRect(x + 1, y + 1, ((progress * width) / total) - 2, 2);
    }

    /**
     * shadowSide picks where the shadow goes: 0 draws it left and below, 1 right and below. The
     * clip is reset afterwards.
     */
    public static final void drawBox(int x, int y, int width, int height, int color, int shadowSide) {
        graphics.setClip(x - 1, y - 1, width + 3, height + 5);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0);
        if(shadowSide == 0) {
            graphics.drawLine(x - 1, y + 1, x - 1, y + height);
            graphics.drawLine(x - 1, y + height + 1, (x + width) - 1, y + height + 1);
        }
        if(shadowSide == 1) {
            graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height);
            graphics.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    public static final void drawPanel(Graphics g, int x, int y, int width, int height, boolean highlighted) {
        if(highlighted) {
            g.setColor(0xff9e00);
            g.fillRect(x, y, width, height);
            g.setColor(0xeb5e01);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        } else {
            g.setColor(0x4b4b4b);
            g.fillRect(x, y, width, height);
        }
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, height - 1);
        // Only the main menu gives panels a drop shadow.
        if(screen == 201) {
            g.setColor(0);
            g.drawLine(x + width, y + 1, x + width, y + height);
            g.drawLine(x + 1, y + height, x + width, y + height);
        }
    }

    private static void resetMatch() {
        // Home gets controller 0 and away controller 1; gameMode 3 sets home to 1 as well.
        Match.home.controller = 0;
        Match.away.controller = 1;
        if(gameMode == 3) {
            Match.home.controller = 1;
        } else if(gameMode == 2) {
            Match.home.x = trainingStartX;
            Match.home.y = trainingStartY;
        }
        Match.kickoffSide = 0;
        Match.home.attacksRight = true;
        Match.away.attacksRight = false;
        Match.home.goals = 0;
        Match.away.goals = 0;
        PlayerSprite.highlighted = null;
        PlayerSprite.markedPlayers[0] = null;
        PlayerSprite.markedPlayers[1] = null;
        PlayerSprite.powerShotArmed[0] = false;
        PlayerSprite.powerShotArmed[1] = false;
        Match.restartPlayer = -1;
        // Every player of both sides is reset.
        for(int side = 0; side < 2; side++) {
            for(int i = 0; i < 11; i++) {
                Match.teams[side].players[i].reset();
            }

        }

        for(int side = 0; side < 2; side++) {
            Match.teams[side].specialCharge = 0;
            Match.teams[side].specialTimer = 0;
        }

        // gameMode 4 starts with the ball at a fixed point, the camera snapped to it and situation
        // 0, with no kickoff and no half started.
        if(gameMode == 4) {
            Entity.placeBall(83968, 0);
            updateCamera(true);
            Match.situation = 0;
        } else {
            // Otherwise situation 2 starts for kickoffSide 0, and nextHalf moves matchPhase from 0
            // to 1 and zeroes the clock.
            Match.setSituation(2, Match.kickoffSide, 0, 0);
            matchPhase = 0;
            nextHalf();
        }
        // A shoot-out-only game overrides this with phase 99 and the ball on the penalty spot.
        if(penaltyMode) {
            matchPhase = 99;
            Match.penaltyCount = 0;
            Match.kickoffSide = 0;
            Match.home.attacksRight = true;
            Match.away.attacksRight = false;
            Entity.placeBall(Match.PENALTY_SPOT_X, 256);
            updateCamera(true);
            Match.setSituation(8, Match.kickoffSide, Match.PENALTY_SPOT_X, 0);
            Match.subState = 2;
        }
        // Emptying the replay ring keeps the previous match out of replays.
        replayWritePos = 0;
        replayWriteEnd = 0;
        replayWrapped = false;
    }

    /**
     * After phase 2 the match ends unless the score is level and extraTimeAllowed is set. After
     * phase 4 the same rule uses shootoutAllowed. A shoot-out always ends it, and phases 1 and 3
     * never do.
     */
    public static final boolean isMatchOver() {
        boolean matchOver = false;
        if(matchPhase == 2) {
            matchOver = !extraTimeAllowed || Match.home.goals != Match.away.goals;
        } else if(matchPhase == 4) {
            matchOver = !shootoutAllowed || Match.home.goals != Match.away.goals;
        } else if(matchPhase == 99) {
            matchOver = true;
        }
        return matchOver;
    }

    public static final void advanceHalf() {
        // At the end the menu is reloaded with the final score screen 210 as its target, and the
        // menu sound is queued.
        if(isMatchOver()) {
            Match.situation = -1;
            setState(5);
            menuMusicPending = true;
            menuReturnScreen = 210;
            return;
        }
        // Extra time ended level with a shoot-out allowed, so the shoot-out starts at the penalty
        // spot.
        if(matchPhase == 4) {
            matchPhase = 99;
            Match.penaltyCount = 0;
            Match.kickoffSide = 0;
            Match.home.attacksRight = true;
            Match.away.attacksRight = false;
            Match.setSituation(8, Match.kickoffSide, Match.PENALTY_SPOT_X, 256);
            return;
        }
        // Otherwise the teams change ends and the other side kicks off: phase 1 goes to phase 2
        // with kickoffSide 1.
        Match.kickoffSide = 1 - Match.kickoffSide;
        Match.home.attacksRight = !Match.home.attacksRight;
        Match.away.attacksRight = !Match.away.attacksRight;
        Match.setSituation(2, Match.kickoffSide, 0, 0);
        nextHalf();
    }

    private static void nextHalf() {
        matchPhase++;
        halfElapsedMillis = 0L;
        // The start values equal what updateClock shows at zero elapsed time: 45:00 in phase 2,
        // 15:00 in phase 4, 00:00 in phases 1 and 3.
        clockMinutes = matchPhase == 2 ? 45 : matchPhase == 4 ? 15 : 0;
        clockSeconds = 0;
        clockStopped = false;
        halfEndMinute = matchPhase <= 2 ? 45 : 15;
    }

    private static void updateClock() {
        // The clock counts only in open play (situation 0) and never on the first paint after
        // entering the match state; otherwise the final line resets the reference time.
        if(stateFrame != 1 && Match.situation == 0) {
            // gameMode 2 and the shoot-out have no clock.
            if(gameMode == 2) {
                return;
            }
            if(matchPhase == 99) {
                return;
            }
            if(!clockStopped) {
                long now = System.currentTimeMillis();
                halfElapsedMillis += now - lastClockTime;
                lastClockTime = now;
                // matchDuration is the real time for all 90 displayed minutes (5400 s), so each
                // 45-minute half takes half of it. Example: matchDuration 180000 with 60000 ms
                // elapsed gives 1800 s, shown as 30:00.
                clockSeconds = (int)((5400L * halfElapsedMillis) / matchDuration);
                clockMinutes = clockSeconds / 60;
                clockSeconds %= 60;
            }
            // Time is up. The half ends at once if the ball is within x -67584..67584, or beyond
            // the positive end during a situation 3 restart by a team whose attacksRight is false,
            // or beyond the negative end by one whose attacksRight is true. Otherwise the clock
            // holds until one of these is true.
            if(clockMinutes >= halfEndMinute) {
                boolean mayEnd = false;
                if(Entity.ball.worldX <= 67584 && Entity.ball.worldX >= -67584) {
                    mayEnd = true;
                } else if(Entity.ball.worldX > 67584) {
                    if(Match.situation == 3 && !Match.teams[Match.restartTeam].attacksRight) {
                        mayEnd = true;
                    }
                } else if(Entity.ball.worldX < -67584 && Match.situation == 3 && Match.teams[Match.restartTeam].attacksRight) {
                    mayEnd = true;
                }
                if(mayEnd) {
                    Match.setSituation(9, Match.kickoffSide, Entity.ball.worldX, Entity.ball.worldY);
                    clockStopped = false;
                } else {
                    clockStopped = true;
                }
                // The display is pinned to the end minute whatever the elapsed time.
                clockMinutes = halfEndMinute;
                clockSeconds = 0;
            }
            // The phase offset is added after the comparison. A stopped clock in phase 2 is reset
            // to 45 and gets 45 added again on each paint, so it stays at 90:00.
            if(matchPhase == 2) {
                clockMinutes += 45;
                return;
            }
            if(matchPhase == 4) {
                clockMinutes += 15;
            }
            return;
        }
        // Every paint that does not count moves the reference time up, so pauses and stoppages add
        // nothing.
        lastClockTime = System.currentTimeMillis();
    }

    private static void updateEntities() {
        // Layer 0 entities tick first, from the last to the first.
        for(int i = Entity.count - 1; i >= 0; i--) {
            Entity sprite;
            if((sprite = Entity.all[i]).layer == 0) {
                sprite.tick();
            }
        }

        PlayerSprite.updateAll();
        // While the match is frozen only the ball keeps moving.
        if(Match.isFrozen()) {
            Entity.ball.move();
            return;
        }
        Match.update();
        if(gameMode != 1 && gameMode != 4) {
            Match.home.update();
        }
        Match.away.update();
        // AI runs from player 10 down to 0. gameMode 4 runs only the away keeper; modes 1 and 2
        // run all home players and the away keeper; other modes run all 22.
        if(gameMode == 4) {
            Match.away.goalkeeper.updateAI();
        } else {
            for(int i = 10; i >= 0; i--) {
                Match.home.players[i].updateAI();
                if(gameMode != 2 && gameMode != 1) {
                    Match.away.players[i].updateAI();
                } else if(i == 0) {
                    Match.away.goalkeeper.updateAI();
                }
            }

        }
        // The ball moves last, after every player has acted this frame.
        Entity.ball.move();
    }

    public static final void setCameraModeFree(boolean snap) {
        // Mode 0 picks its target again on every update, from ball possession.
        cameraMode = 0;
        cameraSnap = snap;
    }

    public static final void setCameraTarget(boolean snap, Entity target, boolean isPlayer) {
        cameraMode = 1;
        cameraSnap = snap;
        cameraTarget = target;
        cameraTargetIsPlayer = isPlayer;
    }

    /**
     * Starts a straight glide that ends with (x, y) at the screen centre, pushed 21 or 20 px
     * toward direction (0 is up-left, going clockwise to 7, left). speed is in px per frame along
     * the longer axis; the other axis is scaled to keep the path straight. Calling again with the
     * same goal leaves a running glide undisturbed.
     */
    public static final void setCameraAt(boolean snap, int x, int y, int speed, int direction) {
        switch(direction) {
        case 0:
            x -= 21;
            y -= 20;
            break;

        case 1:
            y -= 20;
            break;

        case 2:
            x += 21;
            y -= 20;
            break;

        case 3:
            x += 21;
            break;

        case 4:
            x += 21;
            y += 20;
            break;

        case 5:
            y += 20;
            break;

        case 6:
            x -= 21;
            y += 20;
            break;

        case 7:
            x -= 21;
            break;

        default:
            break;
        }
        cameraMode = 2;
        cameraSnap = snap;
        if(cameraGoalX != x - 64 || cameraGoalY != y - 64) {
            cameraGoalX = x - 64;
            cameraGoalY = y - 64;
            cameraGoalX = clamp(cameraGoalX, 0, maxCameraX);
            cameraGoalY = clamp(cameraGoalY, -14, maxCameraY + 14);
            // Distances are measured from the current camera position, not from a previous goal.
            int distX = Math.abs(cameraGoalX - cameraX);
            int distY = Math.abs(cameraGoalY - cameraY);
            // When one axis needs no movement each axis is clamped on its own, and the still axis
            // gets speed 0.
            if(distX != 0 && distY != 0) {
                if(distX > distY) {
                    // Example: 100 px across and 50 down at speed = 4 gives cameraSpeedX 1024 and
                    // cameraSpeedY 512, that is 4 and 2 px per frame in 8-bit fixed point.
                    cameraSpeedX = clamp(speed, 0, distX) << 8;
                    cameraSpeedY = (cameraSpeedX * distY) / distX;
                } else {
                    cameraSpeedY = clamp(speed, 0, distY) << 8;
                    cameraSpeedX = (cameraSpeedY * distX) / distY;
                }
            } else {
                cameraSpeedX = clamp(speed, 0, distX) << 8;
                cameraSpeedY = clamp(speed, 0, distY) << 8;
            }
            // Signs are applied last, so each axis moves toward the goal.
            if(cameraGoalX < cameraX) {
                cameraSpeedX = -cameraSpeedX;
            }
            if(cameraGoalY < cameraY) {
                cameraSpeedY = -cameraSpeedY;
            }
            // Step 1 and the saved start point let updateCamera compute each frame's position from
            // the start.
            cameraStep = 1;
            cameraStartX = cameraX;
            cameraStartY = cameraY;
        }
    }

    /**
     * Runs once per match frame. immediate, or a pending snap, jumps straight to the goal and
     * forces a full map redraw. Mode 2 glides along the line set by setCameraAt, and modes 0 and 1
     * chase the target through dampStep. The final clamps keep every tile index inside the map:
     * cameraX = maxCameraX gives a right column of (mapColumns * 8 - 1) >> 3 = mapColumns - 1.
     */
    public static final void updateCamera(boolean immediate) {
        if(cameraSnap) {
            immediate = true;
            cameraSnap = false;
        }
        if(cameraMode == 0) {
            // Mode 0 follows the ball owner once possession has lasted more than 2 ticks or the
            // situation is not 0; otherwise the pass target, if any; otherwise the ball.
            if(PlayerSprite.ballOwner != null && (PlayerSprite.possessionTicks > 2 || Match.situation != 0) || PlayerSprite.passTarget != null) {
                if(PlayerSprite.ballOwner != null) {
                    cameraTarget = PlayerSprite.ballOwner;
                } else {
                    cameraTarget = PlayerSprite.passTarget;
                }
                cameraTargetIsPlayer = true;
            } else {
                cameraTarget = Entity.ball;
                cameraTargetIsPlayer = false;
            }
        }
        if(cameraMode == 0 || cameraMode == 1) {
            isoProject(cameraTarget.worldX, cameraTarget.worldY, 0);
            // The target's current projection minus its stored screen position gives its movement
            // since it was last projected, used as the chase speed.
            cameraSpeedX = projectedX - cameraTarget.screenX;
            cameraSpeedY = projectedY - cameraTarget.screenY;
            // Subtracting 64 centres the target in the 128 px view.
            cameraGoalX = projectedX - 64;
            cameraGoalY = projectedY - 64;
            if(cameraTargetIsPlayer) {
                // look ahead in the player's direction
                switch(((PlayerSprite) cameraTarget).direction) {
                case 0:
                    cameraGoalX -= 21;
                    cameraGoalY -= 20;
                    break;

                case 1:
                    cameraGoalY -= 20;
                    break;

                case 2:
                    cameraGoalX += 21;
                    cameraGoalY -= 20;
                    break;

                case 3:
                    cameraGoalX += 21;
                    break;

                case 4:
                    cameraGoalX += 21;
                    cameraGoalY += 20;
                    break;

                case 5:
                    cameraGoalY += 20;
                    break;

                case 6:
                    cameraGoalX -= 21;
                    cameraGoalY += 20;
                    break;

                case 7:
                    cameraGoalX -= 21;
                    break;

                default:
                    break;
                }
            }
        }
        if(immediate) {
            mapRedrawAll = true;
            cameraX = cameraGoalX;
            cameraY = cameraGoalY;
            lastStepX = 0;
            lastStepY = 0;
        } else if(cameraMode == 2) {
            cameraArrived = false;
            int nextX = cameraStartX + ((cameraSpeedX * cameraStep) >> 8);
            int nextY = cameraStartY + ((cameraSpeedY * cameraStep) >> 8);
            // True when the next step would reach or pass the goal, so the camera snaps onto it
            // instead.
            if(sideOfLine(cameraGoalX, cameraGoalY, cameraX, cameraY, nextX, nextY)) {
                cameraX = cameraGoalX;
                cameraY = cameraGoalY;
            } else if(cameraX == cameraGoalX && cameraY == cameraGoalY) {
                cameraArrived = true;
            } else {
                cameraX = nextX;
                cameraY = nextY;
                cameraStep++;
            }
        } else {
            int dx = cameraGoalX - cameraX;
            int dy = cameraGoalY - cameraY;
            int stepX = dampStep(dx, cameraSpeedX);
            int stepY = dampStep(dy, cameraSpeedY);
            // A step against the previous one is dropped for one frame, so every reversal passes
            // through a still frame.
            if((lastStepX > 0 && stepX < 0) || (lastStepX < 0 && stepX > 0)) {
                stepX = 0;
            }
            if((lastStepY > 0 && stepY < 0) || (lastStepY < 0 && stepY > 0)) {
                stepY = 0;
            }
            cameraX += stepX;
            cameraY += stepY;
            lastStepX = stepX;
            lastStepY = stepY;
        }
        cameraX = clamp(cameraX, 0, maxCameraX);
        cameraY = clamp(cameraY, -14, maxCameraY + 14);
    }

    /**
     * Step toward a goal distance px away when the target moves speed px per frame. If the goal is
     * further than speed, move speed plus 1, or plus 2 when it is 16 px or more away; otherwise
     * cover the rest in one step. Examples: distance = 40, speed = 5 gives 7; distance = -10,
     * speed = 5 gives -6; distance = 3, speed = 5 gives 3.
     */
    private static int dampStep(int distance, int speed) {
        if(Math.abs(distance) > Math.abs(speed)) {
            distance = (distance < 0 ? -1 : 1) * ((Math.abs(distance) < 16 ? 1 : 2) + Math.abs(speed));
        }
        return distance;
    }

    static final void drawPitchLines(int offsetX, int offsetY) {
        graphics.setColor(0xffffff);
        // 17 segments of 4 shorts (x1, y1, x2, y2) in pitch pixels. The first four also get a 20 x
        // 10 arc around their start point with angles from arcAngles. The first three also get an
        // arc read from pitchLines[68 + 6i..73 + 6i] as x, y, width, height, start and extent,
        // which uses the last of the 86 shorts.
        for(int i = 0; i < 17; i++) {
            graphics.drawLine(pitchLines[i * 4] - offsetX, pitchLines[i * 4 + 1] - offsetY, pitchLines[i * 4 + 2] - offsetX, pitchLines[i * 4 + 3] - offsetY);
            if(i < 4) {
                graphics.drawArc((pitchLines[i * 4] - offsetX) - 10, (pitchLines[i * 4 + 1] - offsetY) - 5, 20, 10, arcAngles[i * 2], arcAngles[i * 2 + 1]);
                if(i < 3) {
                    graphics.drawArc(pitchLines[i * 6 + 68] - offsetX, pitchLines[i * 6 + 69] - offsetY, pitchLines[i * 6 + 70], pitchLines[i * 6 + 71], pitchLines[i * 6 + 72], pitchLines[i * 6 + 73]);
                }
            }
        }

        // Two fixed 2 x 2 dots.
        graphics.drawRect(419 - offsetX, 401 - offsetY, 1, 1);
        graphics.drawRect(1212 - offsetX, 138 - offsetY, 1, 1);
    }

    private static void drawMap(int viewX, int viewY) {
        // The map window starts 14 px down the screen, so the buffer and tile ranges use viewY +
        // 14; the pitch lines at the end go back to viewY.
        viewY += 14;
        // Inclusive tile range of at most 17 columns and 14 rows, matching the 136 x 112 buffer.
        // Example: viewX 4 gives columns 0..16.
        int left = viewX >> 3;
        int top = viewY >> 3;
        int right = (viewX + 128) >> 3;
        int bottom = (viewY + 100) >> 3;
        if(mapRedrawAll) {
            mapRedrawAll = false;
            drawTileBlock(left, top, right, bottom);
            drawnLeft = left;
            drawnTop = top;
            drawnRight = right;
            drawnBottom = bottom;
        } else {
            // only redraw the tile columns/rows that scrolled into view
            if(drawnLeft != left || drawnRight != right) {
                int from;
                int to;
                // Draws the columns exposed on the left when the view moved left, otherwise those
                // exposed on the right. New columns are drawn over the new row range and new rows
                // over the new column range, so a diagonal move fills both edges.
                if(drawnLeft >= left && drawnRight >= right) {
                    from = left;
                    to = drawnLeft - 1;
                } else {
                    from = drawnRight + 1;
                    to = right;
                }
                drawTileBlock(from, top, to, bottom);
                drawnLeft = left;
                drawnRight = right;
            }
            if(drawnTop != top || drawnBottom != bottom) {
                int from;
                int to;
                if(drawnTop >= top && drawnBottom >= bottom) {
                    from = top;
                    to = drawnTop - 1;
                } else {
                    from = drawnBottom + 1;
                    to = bottom;
                }
                drawTileBlock(left, from, right, to);
                drawnTop = top;
                drawnBottom = bottom;
            }
        }
        // These are the buffer coordinates of the view's corners. When the far edge wraps below
        // the near one, the view is copied in two or four pieces. Example: viewX = 130 gives
        // bufferLeft = 130 and bufferRight = 258 % 136 = 122, so 6 px come from buffer x 130..135
        // and the next 122 px from x 0.
        int bufferLeft = viewX % 136;
        int bufferTop = viewY % 112;
        int bufferRight = (viewX + 128) % 136;
        int bufferBottom = (viewY + 100) % 112;
        // 128 and 100 are smaller than 136 and 112, so a far edge never lands on its near edge,
        // and only these four cases arise.
        if(bufferRight > bufferLeft) {
            if(bufferBottom > bufferTop) {
                drawBufferPart(bufferLeft, bufferTop, 128, 100, 0, 14);
            } else {
                drawBufferPart(bufferLeft, bufferTop, 128, 100 - bufferBottom, 0, 14);
                drawBufferPart(bufferLeft, 0, 128, bufferBottom, 0, 114 - bufferBottom);
            }
        } else if(bufferBottom > bufferTop) {
            drawBufferPart(bufferLeft, bufferTop, 128 - bufferRight, 100, 0, 14);
            drawBufferPart(0, bufferTop, bufferRight, 100, 128 - bufferRight, 14);
        } else {
            drawBufferPart(bufferLeft, bufferTop, 128 - bufferRight, 100 - bufferBottom, 0, 14);
            drawBufferPart(bufferLeft, 0, 128 - bufferRight, bufferBottom, 0, 114 - bufferBottom);
            drawBufferPart(0, bufferTop, bufferRight, 100 - bufferBottom, 128 - bufferRight, 14);
            drawBufferPart(0, 0, bufferRight, bufferBottom, 128 - bufferRight, 114 - bufferBottom);
        }
        // The pitch lines use the same window.
        graphics.setClip(0, 14, 128, 100);
        viewY -= 14;
        drawPitchLines(viewX, viewY);
    }

    /**
     * Renders tile columns left..right and rows top..bottom (both inclusive) into the buffer at
     * (column * 8) % 136, (row * 8) % 112. Bits 6 and 7 of each cell are flip flags and bits 0..5
     * the tile number. Tile t sits at ((t % tilesetColumns) * 8, (t / tilesetColumns) * 8) in the
     * tileset. There is no bounds check: the camera clamps keep the block inside the map.
     */
    private static void drawTileBlock(int left, int top, int right, int bottom) {
        int cellIndex = top * mapColumns + left;
        // Cells to skip from the end of one block row to the start of the next: mapColumns minus
        // the block width right - left + 1.
        int rowSkip = (mapColumns - 1 - right) + left;
        int bufferY = (top << 3) % 112;
        int startX = (left << 3) % 136;
        for(int row = top; row <= bottom; row++) {
            int bufferX = startX;
            for(int column = left; column <= right; column++) {
                byte cell = tileMap[cellIndex++];
                int transform = Sprite.flipIndex((cell & 0x40) != 0, (cell & 0x80) != 0);
                byte tile = (byte) (cell & 0x3f);
                int srcX = tile % tilesetColumns << 3;
                int srcY = tile / tilesetColumns << 3;
                mapGraphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
                if(transform == 0) {
                    Sprite.drawImage(mapGraphics, tilesetImage, bufferX - srcX, bufferY - srcY, 0);
                } else {
                    Sprite.drawRegion(mapGraphics, tilesetImage, srcX, srcY, tileWidth, tileHeight, transform, bufferX, bufferY, 0);
                }
                if((bufferX += tileWidth) >= 136) {
                    bufferX -= 136;
                }
            }

            cellIndex += rowSkip;
            if((bufferY += tileHeight) >= 112) {
                bufferY -= 112;
            }
        }

    }

    private static void drawBufferPart(int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(0, 14, 128, 100);
        graphics.clipRect(destX, destY, width, height);
        graphics.drawImage(mapBuffer, destX - srcX, destY - srcY, 0);
    }

    private static void drawEntities() {
        startReplayFrame();
        Entity.visibleCount = 0;
        int ballScreenX = 0;
        int ballScreenY = 0;
        for(int i = 0; i < Entity.count; i++) {
            Entity sprite;
            if((sprite = Entity.all[i]).layer != 3) {
                sprite.project(cameraX, cameraY);
                if(sprite.visible || sprite.type == 2) {
                    if(sprite.layer == 2) {
                        sprite.draw(graphics, cameraX, cameraY);
                    } else {
                        if(sprite.type == 2) {
                            // sort the ball by its shadow position
                            ballScreenX = sprite.screenX;
                            ballScreenY = sprite.screenY;
                            sprite.screenX = Entity.shadowX;
                            sprite.screenY = Entity.shadowY;
                            if(PlayerSprite.ballLifted) {
                                sprite.screenY--;
                            }
                        }
                        PlayerSprite player;
                        if(gameMode != 2 && gameMode != 1 || sprite.type != 0 || (player = (PlayerSprite) sprite).team.sideIndex != 1 || player.index == 0) {
                            int pos;
                            for(pos = 0; pos < Entity.visibleCount && Entity.drawOrder[pos].screenY < sprite.screenY; pos++);
                            for(int k = Entity.visibleCount; k > pos; k--) {
                                Entity.drawOrder[k] = Entity.drawOrder[k - 1];
                            }

                            Entity.drawOrder[pos] = sprite;
                            Entity.visibleCount++;
                        }
                    }
                }
            }
        }

        Entity.ball.screenX = ballScreenX;
        Entity.ball.screenY = ballScreenY;
        if(Entity.ball.worldX > Entity.GOAL_X || Entity.ball.worldX < -Entity.GOAL_X) {
            int goalPos = -1;
            int ballPos = -1;
            for(int i = 0; i < Entity.visibleCount; i++) {
                Entity sprite;
                if((sprite = Entity.drawOrder[i]).type == 3) {
                    goalPos = i;
                } else if(sprite.type == 2) {
                    ballPos = i;
                }
            }

            if(goalPos != -1 && ballPos != -1) {
                if(goalPos < ballPos) {
                    if(!Entity.ballInFrontOfGoal()) {
                        for(int i = ballPos; i > goalPos; i--) {
                            Entity.drawOrder[i] = Entity.drawOrder[i - 1];
                        }

                        Entity.drawOrder[goalPos] = Entity.ball;
                    }
                } else if(Entity.ballInFrontOfGoal()) {
                    for(int i = ballPos; i < goalPos; i++) {
                        Entity.drawOrder[i] = Entity.drawOrder[i + 1];
                    }

                    Entity.drawOrder[goalPos] = Entity.ball;
                }
            }
        }
        if(aimBarVisible) {
            int markerX = Match.home.attacksRight ? Entity.GOAL_X : -Entity.GOAL_X;
            int markerY = PlayerSprite.aimMin + ((PlayerSprite.aimMax - PlayerSprite.aimMin) * (aimCursorX - 69)) / 35;
            Entity.marker.setAnimation(Match.home.attacksRight ? 8 : 9, true);
            isoProject(markerX, markerY, 0);
            Entity.marker.screenX = projectedX;
            Entity.marker.screenY = projectedY;
            Entity.marker.draw(graphics, cameraX, cameraY);
        }
        for(int i = 0; i < Entity.visibleCount; i++) {
            if(Entity.drawOrder[i].type == 2 && Entity.trailEnabled && powerShotFlash && PlayerSprite.lastToucher.team.controller == 0) {
                // draw the ball trail from its recorded positions
                Entity.drawingTrail = true;
                Entity ball;
                int savedX = (ball = Entity.drawOrder[i]).worldX;
                int savedY = ball.worldY;
                int savedZ = ball.worldZ;
                int savedAnimation = ball.animationIndex;
                int savedFrame = ball.frame;
                for(int step = 0; step < Entity.trailLength && Entity.ballState != 7; step++) {
                    // Trail position step uses animation trailLength - step.
                    ball.worldX = Entity.trailPositions[step * Entity.trailStride];
                    ball.worldY = Entity.trailPositions[step * Entity.trailStride + 1];
                    ball.worldZ = Entity.trailPositions[step * Entity.trailStride + 2];
                    ball.setAnimation(Entity.trailLength - step, true);
                    ball.project(cameraX, cameraY);
                    ball.draw(graphics, cameraX, cameraY);
                }

                ball.worldX = savedX;
                ball.worldY = savedY;
                ball.worldZ = savedZ;
                ball.setAnimation(0, true);
                ball.animationIndex = savedAnimation;
                ball.frame = savedFrame;
                ball.project(cameraX, cameraY);
                Entity.drawingTrail = false;
            }
            Entity.drawOrder[i].draw(graphics, cameraX, cameraY);
        }

        if(inMatchDraw) {
            for(int i = 0; i < Entity.count; i++) {
                Entity sprite;
                if((sprite = Entity.all[i]).type == 2) {
                    // the ball spins faster the faster it moves
                    int speed;
                    if((speed = Math.abs(sprite.velocityX) + Math.abs(sprite.velocityY) + Math.abs(sprite.velocityZ)) > 1024) {
                        speed = 1024;
                    }
                    // delay is the number of frames between ball animation steps. Speed 512 gives
                    // 2 (every third frame), and 1024 or more animates every frame. Below 192,
                    // delay is 8 or more and the ball does not animate.
                    int delay = 10 - (speed >> 6);
                    if(ballSpinCounter++ >= delay && delay < 8) {
                        ballSpinCounter = 0;
                        sprite.animate();
                    }
                } else if(sprite.layer != 3) {
                    sprite.animate();
                }
            }

        }
        endReplayFrame();
    }

    /**
     * redrawAll forces a full redraw. Otherwise the score part redraws only when hudTopDirty is
     * set, and the clock every fourth paint tick. A stopped clock blinks, staying blank for 5 of
     * every 10 frames.
     */
    private static void drawHud(boolean redrawAll) {
        if(redrawAll || hudTopDirty) {
            graphics.setClip(0, 0, 128, 14);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 88, 14);
            drawFlag(10, 3, homeTeam);
            drawFlag(43, 3, awayTeam);
            drawText(graphics, "" + Match.home.goals + "-" + Match.away.goals, 31, 4, 1, 1, 0);
        }
        if(redrawAll || hudTopDirty || (paintTicks & 3L) == 0L) {
            graphics.setColor(0);
            graphics.fillRect(88, 0, 40, 14);
            graphics.setClip(88, 2, 30, 10);
            graphics.setColor(0x615e61);
            graphics.fillRect(88, 2, 30, 10);
            graphics.setColor(0xffffff);
            graphics.drawRect(88, 2, 29, 9);
            StringBuffer clockText = new StringBuffer();
            if(clockMinutes < 10) {
                clockText.append('0');
            }
            clockText.append(clockMinutes);
            clockText.append(':');
            if(clockSeconds < 10) {
                clockText.append('0');
            }
            clockText.append(clockSeconds);
            if(redrawAll || !clockStopped || stateFrame % 10 >= 5) {
                drawText(graphics, clockText.toString(), 103, 4, 1, 1, 0);
            }
        }
        if(redrawAll || hudBottomDirty) {
            graphics.setColor(0);
            graphics.fillRect(0, 114, 128, 14);
        }
        drawPowerShotBar(redrawAll);
    }

    private static void drawOverlays() {
        drawKickPowerBar();
        if(Match.situation == 1) {
            if(Match.situationTimer <= 62) {
                drawLabel(7);
                drawScoreBox(10);
            }
        } else if(Match.situation == 9) {
            if(Match.situationTimer < 55) {
                if(matchPhase == 99) {
                    drawScoreBox(0);
                } else {
                    drawScoreBox(10);
                }
            }
        } else if(Match.situation == 2) {
            if(Match.subState == 3 && Match.situationTimer < 10030) {
                drawScoreBox(0);
            }
        } else if(Match.situationTimer <= 31) {
            if(Match.situation == 6) {
                drawLabel(5);
            } else if(Match.situation == 7) {
                drawLabel(6);
            } else if(Match.situation == 3) {
                drawLabel(2);
            } else if(Match.situation == 5) {
                drawLabel(4);
            } else if(Match.situation == 4) {
                drawLabel(3);
            } else if(Match.situation == 8) {
                if(matchPhase == 99 && Match.penaltyCount != 0) {
                    // penalty shoot-out scoreboard
                    drawBox(18, 64, 88, 29, 0x666666, 1);
                    drawBox(18, 92, 88, 10, 0, 1);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0x333333);
                    graphics.drawLine(36, 78, 105, 78);
                    for(int i = 0; i < 5; i++) {
                        graphics.drawLine(36 + 14 * i, 65, 36 + 14 * i, 91);
                    }

                    drawFlag(23, 69, homeTeam);
                    drawFlag(23, 82, awayTeam);
                    drawText(graphics, labels[24], 64, 96, 1, 1, 0);
                    for(int kick = 0; kick < (Match.penaltyCount - 1) % 10 + 1; kick++) {
                        int x = 36 + 14 * (kick / 2) + 2;
                        int y = 64 + (kick % 2 == 0 ? 2 : 16);
                        if(Match.penaltyResults[kick]) {
                            graphics.setColor(0xffb526);
                            graphics.drawArc(x, y, 10, 10, 0, 360);
                        } else {
                            graphics.setColor(0xffffff);
                            graphics.drawLine(x, y, x + 10, y + 10);
                            graphics.drawLine(x + 10, y, x, y + 10);
                        }
                    }

                } else if(!penaltyMode) {
                    drawLabel(24);
                }
            }
        } else if(Match.situation == 8 && Match.subState == 3 && Match.restartTeam == 1) {
            PlayerSprite keeper = Match.home.players[0];
            if(Match.penaltyDirection == -1) {
                isoProject(keeper.worldX, keeper.worldY - 7680, 0);
                Entity.marker.screenX = projectedX + 1;
                Entity.marker.screenY = projectedY - 1;
                Entity.marker.flipX = true;
                Entity.marker.setAnimation(8, true);
                Entity.marker.draw(graphics, cameraX, cameraY);
                Entity.marker.flipX = false;
            } else if(Match.penaltyDirection == 1) {
                isoProject(keeper.worldX, keeper.worldY + 7680, 0);
                Entity.marker.screenX = projectedX - 2;
                Entity.marker.screenY = projectedY + 2;
                Entity.marker.flipX = true;
                Entity.marker.setAnimation(9, true);
                Entity.marker.draw(graphics, cameraX, cameraY);
                Entity.marker.flipX = false;
            }
        }
        if(state == 4 && matchPhase != 99 && (Entity.ballState == 1 || Entity.ballState == 10) && !Entity.targetHidden) {
            isoProject(Entity.targetX, Entity.targetY, 0);
            Entity.marker.screenX = projectedX;
            Entity.marker.screenY = projectedY;
            Entity.marker.setAnimation(6, true);
            Entity.marker.draw(graphics, cameraX, cameraY);
        }
        drawHud(false);
        if(messagePending) {
            if(paintTicks < messageDeadline) {
                drawMessage();
            } else {
                messagePending = false;
            }
        }
        hudTopDirty = false;
        hudBottomDirty = false;
    }

    private static void drawLabel(int labelIndex) {
        drawText(graphics, labels[labelIndex], 66, 49, 0, 1, 4);
        drawText(graphics, labels[labelIndex], 64, 48, 0, 1, 3);
    }

    private static void drawScoreBox(int extraHeight) {
        drawBox(3, 64, 120, 28 + extraHeight, 0x7f7f7f, 1);
        drawFlag(23, 69, homeTeam);
        drawFlag(94, 69, awayTeam);
        drawText(graphics, teamFullNames[0], 31, 82, 1, 1, 1);
        drawText(graphics, teamFullNames[1], 96, 82, 1, 1, 1);
        drawText(graphics, "" + Match.home.goals + " - " + Match.away.goals, 63, 72, 1, 1, 1);
        if(extraHeight != 0) {
            graphics.setColor(0x64c4a4c);
            graphics.fillRect(3, 92, 120, extraHeight);
            graphics.setColor(0xffffff);
            graphics.drawRect(3, 92, 120, extraHeight);
            if(Match.situation == 9) {
                drawText(graphics, labels[80] + " " + labels[76 + matchPhase - 1], 64, 95, 1, 1, 0);
                return;
            }
            StringBuffer text;
            (text = new StringBuffer()).append(playerNames[hudInfo[0] >> 7 & 1][hudInfo[0] & 0x7f]);
            text.append("   ");
            if(hudInfo[1] < 10) {
                text.append('0');
            }
            text.append(hudInfo[1]);
            text.append("'");
            drawText(graphics, text.toString(), 64, 95, 1, 1, 0);
        }
    }

    private static void drawPowerShotBar(boolean redrawAll) {
        if(PlayerSprite.selected != null) {
            if(!powerShotFlash && PlayerSprite.selected.team.specialCharge > 107) {
                powerShotFlash = true;
                powerShotFlashEnd = paintTicks + 300L;
            }
            if(powerShotFlash) {
                if(paintTicks < powerShotFlashEnd) {
                    graphics.setClip(68, 119, 35, 4);
                    graphics.setColor((paintTicks & 1L) == 0L ? 0xffffff : 0x1269d);
                    graphics.fillRect(68, 119, 35, 4);
                } else {
                    powerShotFlash = false;
                    PlayerSprite.selected.team.specialCharge = 0;
                }
            } else {
                powerBarFill = (PlayerSprite.selected.team.specialCharge * 35) / 110;
                graphics.setClip(67, 118, 52, 6);
                graphics.drawImage(hud, 66, 105, 0);
                graphics.setColor(0x7f7f7f);
                graphics.fillRect(68 + powerBarFill, 119, 35 - powerBarFill, 4);
            }
            graphics.setClip(67, 118, 52, 6);
            graphics.drawImage(hud, 66, 117, 0);
        }
        if((redrawAll || hudBottomDirty) && PlayerSprite.selected != null) {
            graphics.setClip(3, 116, 60, 10);
            graphics.setColor(0x615e61);
            graphics.fillRect(3, 116, 60, 10);
            graphics.setColor(0);
            graphics.drawRect(3, 116, 59, 9);
            drawText(graphics, playerNames[0][PlayerSprite.selected.index], 32, 118, 1, 1, 0);
        }
    }

    private static void drawKickPowerBar() {
        int previousFill = 0;
        if(PlayerSprite.kickType == 5 && PlayerSprite.kickPower >= 3 || PlayerSprite.kickType == 2 || PlayerSprite.kickType == 3 || PlayerSprite.selected != null && (PlayerSprite.selected.action == 3 || PlayerSprite.selected.action == 4) || paintTicks < PlayerSprite.powerBarUntil) {
            if(PlayerSprite.selected != null && (PlayerSprite.selected.action == 3 || PlayerSprite.selected.action == 4)) {
                if(!PlayerSprite.selected.team.attacksRight) {
                    if(PlayerSprite.selected.worldX >= 58368) {
                        return;
                    }
                } else if(PlayerSprite.selected.worldX <= -58368) {
                    return;
                }
            }
            graphics.setClip(hudX + 37 + 1, hudY, 13, 6);
            graphics.drawImage(hud, hudX + 1, hudY - 8, 0);
            if(PlayerSprite.previousPower != 0) {
                previousFill = (35 * PlayerSprite.previousPower) / 12;
                graphics.setClip(hudX + 1, hudY + 1, previousFill >= 35 ? 35 : previousFill, 4);
                graphics.drawImage(hud, hudX, hudY - 13, 0);
            }
            int fill = (35 * PlayerSprite.kickPower) / 12;
            graphics.setClip(hudX + 1, hudY + 1, fill, 4);
            graphics.drawImage(hud, hudX, hudY - 8, 0);
            int greyStart = previousFill <= fill ? fill : previousFill;
            graphics.setClip(hudX + 1 + greyStart, hudY + 1, 35 - greyStart, 4);
            graphics.setColor(0x7f7f7f);
            graphics.fillRect(hudX + 1 + greyStart, hudY + 1, 35 - greyStart, 4);
            graphics.setClip(hudX, hudY, 37, 6);
            graphics.drawImage(hud, hudX - 1, hudY - 1, 0);
        }
    }

    // draws '^'-separated lines, optionally only those inside the clip window
    private static int drawWrappedText(String text, int x, int y, int lineHeight, int fontSelect, int align, int style, int visibleLines) {
        // Lines outside y 1..127 are skipped but still counted and spaced by lineHeight, so
        // scrolling text keeps its layout. When visibleLines is not -1, only lines from textClipTop
        // down to visibleLines - 1 rows below it are drawn. Returns the number of lines.
        int length = text.length();
        int start = 0;
        int lines = 0;
        while(start < length) {
            int end;
            if((end = text.indexOf('^', start)) == -1) {
                end = length;
            }
            if(y > 0 && y < 128) {
                String line = text.substring(start, end);
                if(screen == 205) {
                    if(lines == 8) {
                        line = line + appVersion;
                    } else if(line.indexOf("2006 ACME STUDIOS") != -1) {
                        line = "\u00a9 " + line;
                    }
                    if(line.length() != 0 && line.charAt(0) == '-') {
                        style = 4;
                        line = line.substring(1, line.length());
                    } else {
                        style = 0;
                    }
                }
                if(visibleLines == -1) {
                    drawText(graphics, line, x, y, fontSelect != -1 ? 1 : 0, align, style);
                } else if(y >= textClipTop && y <= textClipTop + lineHeight * (visibleLines - 1)) {
                    drawText(graphics, line, x, y, fontSelect != -1 ? 1 : 0, align, style);
                }
            }
            y += lineHeight;
            start = end + 1;
            lines++;
        }
        return lines;
    }

    private static int charIndex(char ch) {
        if(ch >= 'A' && ch <= 'Z') {
            return ch - 65;
        }
        if(ch >= '0' && ch <= '9') {
            return 26 + ch - 48;
        } else {
            return -1;
        }
    }

    /**
     * Width in px of text in font. Font 0 has no digit glyphs, so its digits are looked up among
     * its symbols. Symbol n is glyph 36 + 10 * (font - 1) + n, which is 26 + n in font 0 and
     * 36 + n in font 1. A character in neither table counts as a space.
     */
    private static int measureText(String text, int font) {
        int width = 0;
        int length = text.length();
        for(int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int glyph = charIndex(ch);
            if(glyph != -1 && (font != 0 || glyph < 26)) {
                width += glyphWidths[font][glyph] + glyphSpacing[font];
            } else {
                int symbol;
                if((symbol = symbolChars[font].indexOf(ch)) == -1) {
                    width += spaceWidths[font];
                } else {
                    width += glyphWidths[font][36 + 10 * (font - 1) + symbol] + 1;
                }
            }
        }

        return width;
    }

    /**
     * Draws text upper-cased in font with alignment align (0 left, 1 centred, 2 right) and returns
     * its measured width. Each font image is a vertical strip with glyph g at y = g * fontHeight.
     * Drawing the strip shifted up by that amount under a one-glyph clip shows only that glyph. The
     * strip used is fontStrips[font + style], so only loaded indexes work: font 0 uses styles 0, 3
     * and 4, and font 1 uses 0, 1, 4 and 5.
     */
    private static int drawText(Graphics g, String text, int x, int y, int font, int align, int style) {
        if(text == null) {
            return 0;
        }
        int width = measureText(text = text.toUpperCase(), font);
        int penX = x;
        if(align == 1) {
            penX = x - (width >> 1);
        } else if(align == 2) {
            penX = x - width;
        }
        g.setClip(penX, y, width + 20, fontHeights[font]);
        int length = text.length();
        for(int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int glyph = charIndex(ch);
            if(glyph != -1 && (font != 0 || glyph < 26)) {
                g.drawImage(fontStrips[font + style], penX, y - glyph * fontHeights[font], 20);
                penX += glyphWidths[font][glyph] + glyphSpacing[font];
            } else {
                int symbol;
                if((symbol = symbolChars[font].indexOf(ch)) == -1) {
                    // accented letters: base glyph plus an accent mark
                    int accent;
                    if((accent = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) == -1) {
                        accent = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - 32);
                    }
                    if(accent == -1) {
                        penX += spaceWidths[font];
                    } else {
                        int baseGlyph = accentBaseChars[accent] - 65;
                        g.drawImage(fontStrips[font + style], penX, y - baseGlyph * fontHeights[font], 20);
                        int markY = accent != 18 ? y - accentHeights[font] : y + fontHeights[font];
                        g.setClip(penX, markY, accentWidths[font], accentHeights[font]);
                        g.clipRect(penX, markY, accentWidths[font], accentHeights[font]);
                        g.drawImage(fontStrips[font + 7 + style], penX, markY - accentHeights[font] * accentMarks[accent], 20);
                        g.setClip(penX, y, width + 20, fontHeights[font]);
                        g.clipRect(penX, y, width + 20, fontHeights[font]);
                        penX += glyphWidths[font][baseGlyph] + glyphSpacing[font];
                    }
                } else if(symbol >= 14) {
                    g.setClip(penX, y - 1, 7, 7);
                    g.drawImage(fontStrips[0], penX, y - 32 * fontHeights[0] - (symbol - 14) * 7 - 1, 20);
                    penX += 8;
                    g.setClip(penX, y, width + 20, fontHeights[font]);
                } else {
                    g.drawImage(fontStrips[font + style], penX, y - (36 + 10 * (font - 1) + symbol) * fontHeights[font], 20);
                    penX += glyphWidths[font][36 + 10 * (font - 1) + symbol] + 1;
                }
            }
        }

        g.setClip(0, 0, 128, 128);
        return width;
    }

    private static void drawAimBar() {
        aimBarVisible = (Match.situation == 0 && matchPhase != 99 || Match.aimVisible) && (PlayerSprite.ballOwner == null || PlayerSprite.ballOwner.team.controller == 0) && PlayerSprite.selected != null && PlayerSprite.selected.canShoot() && PlayerSprite.aimMin != PlayerSprite.aimMax;
        if(!aimBarVisible) {
            return;
        }
        int fullWidth = 573440 / (PlayerSprite.aimMax - PlayerSprite.aimMin);
        int segmentX;
        int segmentWidth = (segmentX = 69 + ((-Entity.POST_Y - PlayerSprite.aimMin) * 35) / (PlayerSprite.aimMax - PlayerSprite.aimMin)) + fullWidth <= 104 ? fullWidth : 104 - segmentX;
        if(segmentX < 69) {
            segmentWidth = segmentX + segmentWidth - 69;
            segmentX = 69;
        }
        graphics.setClip(68, 106, 50, 7);
        graphics.setColor(0);
        graphics.fillRect(69, 107, 35, 4);
        graphics.setColor(0xffffff);
        graphics.drawRect(68, 106, 36, 5);
        graphics.setClip(106, 106, 13, 6);
        graphics.drawImage(hud, 69, 92, 0);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffa64a);
        graphics.fillRect(segmentX, 107, segmentWidth, 4);
        if(PlayerSprite.kickType != 3 && (PlayerSprite.selected == null || PlayerSprite.selected.action != 4) || Match.situation != 0 && Match.subState != 8) {
            aimCursorX += aimCursorRising ? PlayerSprite.selected.aimSpeed : -PlayerSprite.selected.aimSpeed;
            if(aimCursorX >= 104) {
                aimCursorX = 104;
                aimCursorRising = false;
            } else if(aimCursorX <= 69) {
                aimCursorX = 69;
                aimCursorRising = true;
            }
        }
        graphics.setClip(aimCursorX - 3, 106, 7, 7);
        graphics.drawImage(hud, aimCursorX - 3 - 50, 98, 0);
    }

    /**
     * Queues label labelIndex for 10 paint ticks. Ignored while another message is showing and in
     * penalty mode.
     */
    public static final void flashBanner(int labelIndex) {
        if(!messagePending && !penaltyMode) {
            messageIndex = labelIndex;
            messagePending = true;
            messageDeadline = paintTicks + 10L;
        }
    }

    private static void drawMessage() {
        drawText(graphics, labels[messageIndex], 65, 20, 1, 1, 4);
        drawText(graphics, labels[messageIndex], 64, 21, 1, 1, 4);
        drawText(graphics, labels[messageIndex], 64, 19, 1, 1, 4);
        drawText(graphics, labels[messageIndex], 63, 20, 1, 1, 4);
        drawText(graphics, labels[messageIndex], 64, 20, 1, 1, 0);
    }

    // false while frames should be written to the replay buffer
    public static final boolean isRecordingOff() {
        if(state == 4 && (Match.situation == 0 || Match.subState == 9 || Match.situation == 1 && Match.subState == 1 && Match.situationTimer <= 14)) {
            return false;
        }
        return true;
    }

    public static final void startReplayFrame() {
        if(isRecordingOff()) {
            return;
        }
        replayLength = 3;
        drawQueue[1] = (short) cameraX;
        drawQueue[2] = (short) cameraY;
    }

    /**
     * Packs one sprite into four shorts: (spriteId << 8) + paletteBank, x * 2 + flipX, y * 2 +
     * flipY, then frame. The paletteBank must fit in 8 bits and x and y in -16384..16383, or they
     * spill into the neighbouring field. drawQueue holds 228 shorts, which leaves room for (228 -
     * 4) / 4 = 56 sprites per frame.
     */
    public static final void recordSprite(int spriteId, int x, int y, boolean flipX, boolean flipY, int frame, int paletteBank) {
        if(isRecordingOff()) {
            return;
        }
        drawQueue[replayLength++] = (short) ((spriteId << 8) + paletteBank);
        drawQueue[replayLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
        drawQueue[replayLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
        drawQueue[replayLength++] = (short) frame;
    }

    public static final void endReplayFrame() {
        if(isRecordingOff()) {
            return;
        }
        int free;
        if(replayWritePos >= replayWriteEnd && replayWrapped) {
            free = replayWritePos - replayWriteEnd;
        } else {
            free = 2580 - replayWriteEnd + replayWritePos;
        }
        replayLength++;
        // drop the oldest frames until the new one fits
        while(free <= replayLength) {
            free += replayBuffer[replayWritePos];
            replayWritePos += replayBuffer[replayWritePos];
            if(replayWritePos >= 2580) {
                replayWritePos -= 2580;
            }
        }
        drawQueue[0] = (short) replayLength;
        drawQueue[replayLength - 1] = (short) replayLength;
        if(replayWriteEnd + replayLength < 2580) {
            System.arraycopy(drawQueue, 0, replayBuffer, replayWriteEnd, replayLength);
            replayWriteEnd += replayLength;
        } else {
            int firstPart = 2580 - replayWriteEnd;
            System.arraycopy(drawQueue, 0, replayBuffer, replayWriteEnd, firstPart);
            System.arraycopy(drawQueue, firstPart, replayBuffer, 0, replayLength - firstPart);
            replayWriteEnd = replayLength - firstPart;
        }
        replayWrapped = true;
    }

    public static final boolean playReplayFrame() {
        try {
            long waitUntil = System.currentTimeMillis() + 80L;
            while(System.currentTimeMillis() < waitUntil);
            if(replayReadPos == replayWriteEnd) {
                return true;
            }
            replayLength = replayBuffer[replayReadPos];
            replayCount++;
            if(replayReadPos + replayLength < 2580) {
                System.arraycopy(replayBuffer, replayReadPos, drawQueue, 0, replayLength);
            } else {
                int firstPart = 2580 - replayReadPos;
                System.arraycopy(replayBuffer, replayReadPos, drawQueue, 0, firstPart);
                System.arraycopy(replayBuffer, 0, drawQueue, firstPart, replayLength - firstPart);
            }
            replayReadPos += replayLength;
            if(replayReadPos >= 2580) {
                replayReadPos -= 2580;
            }
            drawMap(drawQueue[1], drawQueue[2]);
            for(int i = 3; i < replayLength - 1; i += 4) {
                int spriteId = drawQueue[i] >> 8;
                int paletteBank = drawQueue[i] & 0xff;
                int x = drawQueue[i + 1] >> 1;
                int y = drawQueue[i + 2] >> 1;
                boolean flipX = (drawQueue[i + 1] & 1) == 1;
                boolean flipY = (drawQueue[i + 2] & 1) == 1;
                short frame = drawQueue[i + 3];
                Sprite.sprites[spriteId].draw(graphics, x, y, flipX, flipY, frame, paletteBank);
            }

        } catch(Exception _ex) {
        }
        return false;
    }

    private void updateKeys() {
        keyPressedMask = ~keyPrevPressed & keyDown;
        keyReleasedMask = keyPrevPressed & ~keyDown;
        keyPrevPressed = keyDown;
    }

    protected final void keyPressed(int keyCode) {
        int key = mapKeyCode(keyCode);
        if(keyDown == 0) {
            keyDown = key;
            int slot = highestBit(key);
            keyPressInterval[slot] = paintTicks - keyPressTickTime[slot];
            keyPressTickTime[slot] = paintTicks;
        }
    }

    protected final void keyReleased(int keyCode) {
        keyDown &= ~mapKeyCode(keyCode);
    }

    public static final boolean isKeyHeld(int keyMask) {
        return (keyDown & keyMask) != 0;
    }

    public static final boolean isKeyPressed(int keyMask) {
        if(state == 2 && (keyPressedMask & keyMask) != 0 && (keyPressedMask & 0x3100) != 0) {
            playSound(7);
        }
        return (keyPressedMask & keyMask) != 0;
    }

    public static final boolean isKeyReleased(int keyMask) {
        return (keyReleasedMask & keyMask) != 0;
    }

    public static final boolean isKeyTapped(int keyMask) {
        if(!isKeyPressed(keyMask)) {
            return false;
        }
        int slot = highestBit(keyMask);
        if(keyMask == 256) {
            return keyPressInterval[slot] < 10L;
        }
        return keyPressInterval[slot] < 5L;
    }

    public static final boolean isAnyKeyPressed() {
        return isKeyPressed(4095);
    }

    private static int mapKeyCode(int keyCode) {
        switch(keyCode) {
        case -7:
            return 4096;

        case -6:
            return 8192;

        case -5:
            return 256;

        case -4:
            return 4;

        case -3:
            return 64;

        case -2:
        case KEY_NUM8:
            return 16;

        case -1:
        case KEY_NUM2:
            return 1;

        case KEY_POUND:
            return 512;

        case KEY_STAR:
            return 2048;

        case KEY_NUM0:
            return 1024;

        case KEY_NUM1:
            return 128;

        case KEY_NUM3:
            return 2;

        case KEY_NUM4:
            return 64;

        case KEY_NUM5:
            return 256;

        case KEY_NUM6:
            return 4;

        case KEY_NUM7:
            return 32;

        case KEY_NUM9:
            return 8;

        default:
            return 0;
        }
    }

    public static final int readIntBE(byte data[], int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static final short readShortBE(byte data[], int offset) {
        return (short)((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static final int readIntLE(byte data[], int offset) {
        return (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
    }

    // expands a 0x0RGB colour to opaque ARGB
    public static final int expandColor(short color) {
        if(color == 0) {
            return 0;
        } else {
            return 0xff000000 + ((color & 0xf00) << 12) + ((color & 0xf00) << 8) + ((color & 0xf0) << 8) + ((color & 0xf0) << 4) + ((color & 0xf) << 4) + (color & 0xf);
        }
    }

    public static final int highestBit(int value) {
        int bit = 0;
        int pivot8 = 256;
        if(value >= 65536) {
            bit += 16;
            pivot8 = 16777216;
        }
        int pivot4;
        if(value >= pivot8) {
            bit += 8;
            pivot4 = pivot8 << 4;
        } else {
            pivot4 = pivot8 >> 4;
        }
        int pivot2;
        if(value >= pivot4) {
            bit += 4;
            pivot2 = pivot4 << 2;
        } else {
            pivot2 = pivot4 >> 2;
        }
        int pivot1;
        if(value >= pivot2) {
            bit += 2;
            pivot1 = pivot2 << 1;
        } else {
            pivot1 = pivot2 >> 1;
        }
        if(value >= pivot1) {
            bit++;
        }
        return bit;
    }

    /**
     * If min > max the result is max.
     */
    public static final int clamp(int value, int min, int max) {
        if(value > max) {
            return max;
        }
        if(value < min) {
            return min;
        } else {
            return value;
        }
    }

    public static final int randomRange(int from, int to) {
        if(to == from) {
            return from;
        }
        if(to < from) {
            int swap = from;
            from = to;
            to = swap;
        }
        return Math.abs(random.nextInt()) % ((to - from) + 1) + from;
    }

    public static final int approxHypot(int dx, int dy) {
        if(dx < 0) {
            dx = -dx;
        }
        if(dy < 0) {
            dy = -dy;
        }
        int shorter = dx <= dy ? dx : dy;
        return dx + dy - ((shorter >> 1) + (shorter >> 2)) + (shorter >> 3);
    }

    public static final int approxDistance(int dx, int dy) {
        if(dx < 0) {
            dx = -dx;
        }
        if(dy < 0) {
            dy = -dy;
        }
        return isqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    public static final int scaledDistance(int dx, int dy) {
        int screenX = dy * 600 / 672 + dx * 984 / 1056;
        int screenY = dy * 200 / 672 + dx * -327 / 1056;
        return approxHypot(screenX, screenY << 1);
    }

    // true if (bx,by) and (ax,ay) lie on different sides of the line through (lineX,lineY)
    // perpendicular to them
    public static final boolean sideOfLine(int lineX, int lineY, int ax, int ay, int bx, int by) {
        int dirX = ax - bx;
        int dirY = ay - by;
        int offset = (bx * lineX) - (ax * lineX) + (by * lineY) - (ay * lineY);
        int sideA = (dirX * ax) + (dirY * ay) + offset;
        int sideB = (dirX * bx) + (dirY * by) + offset;
        return sideA > 0 ^ sideB > 0;
    }

    /**
     * True if (px, py) is an endpoint of segment (ax, ay)-(bx, by), or if it projects onto the
     * segment and lies within about maxDistance of it. The cross product equals the distance times
     * the segment length, which approxHypot estimates.
     */
    public static final boolean isNearLine(int px, int py, int ax, int ay, int bx, int by, int maxDistance) {
        if(px == ax && py == ay || px == bx && py == by) {
            return true;
        }
        int dirX = ax - bx;
        int dirY = ay - by;
        int offset = (bx * px) - (ax * px) + (by * py) - (ay * py);
        if(((dirX * ax) + (dirY * ay) + offset > 0) ^ ((dirX * bx) + (dirY * by) + offset > 0)) {
            return Math.abs(((-dirY * px) + (dirX * py) + (bx * ay)) - ax * by) <= maxDistance * approxHypot(dirX, dirY);
        }
        return false;
    }

    // fixed-point square root (Newton iteration)
    public static final int isqrt(int value) {
        // Returns about sqrt(value * 256), stopping once two estimates differ by less than 256, so
        // 6400 gives about 1280. Zero is returned directly to avoid dividing by it.
        if(value == 0) {
            return 0;
        }
        int estimate = value;
        do {
            int next;
            if(estimate < (next = (estimate + (value / estimate * 256)) >> 1) ? next - estimate < 256 : estimate - next < 256) {
                return estimate;
            }
            estimate = next;
        } while(true);
    }

    public static final void setHudInfo(int side) {
        PlayerSprite player;
        if(matchPhase == 99) {
            player = Match.penaltyTaker;
        } else if(PlayerSprite.ballOwner != null) {
            player = PlayerSprite.ballOwner;
        } else {
            player = PlayerSprite.lastToucher;
        }
        if(matchPhase != 3 && matchPhase != 4) {
            if(matchPhase == 99) {
                hudInfo[1] = -1;
            } else {
                hudInfo[1] = (byte) clockMinutes;
            }
        } else {
            hudInfo[1] = (byte) (clockMinutes + 90);
        }
        hudInfo[0] = (byte) player.index;
        hudInfo[0] |= player.team.sideIndex << 7;
    }

    /**
     * Team record teamIndex sits at 32 + 16 * teamIndex. It holds a name offset (2 bytes), the name
     * length, a 3-letter short name and two kits of 3 colour bytes. Then come the formation, the
     * first player number (2 bytes) and a rating byte of four 2-bit fields stored as 3 - rating.
     * The 32 records end at byte 544, where the player table begins. kit picks the first or second
     * kit, and kitColors keeps that kit's first byte for clash checks.
     */
    static final void loadTeamInfo(int side, int teamIndex, int kit) {
        int pos = 32 + 16 * teamIndex;
        short nameOffset = readShortBE(dbBytes, pos);
        pos += 2;
        byte nameLength = dbBytes[pos++];
        teamFullNames[side] = readString(nameOffset, nameLength);
        pos += 3;
        byte kit1Color1 = dbBytes[pos++];
        byte kit1Color2 = dbBytes[pos++];
        byte kit1Color3 = dbBytes[pos++];
        byte kit2Color1 = dbBytes[pos++];
        byte kit2Color2 = dbBytes[pos++];
        byte kit2Color3 = dbBytes[pos++];
        if(side == 0) {
            homeFormation = dbBytes[pos++];
            Match.home.setFormation(homeFormation);
        } else {
            awayFormation = dbBytes[pos++];
            Match.away.setFormation(awayFormation);
        }
        if(kit == 0) {
            kitColors[side] = kit1Color1;
            Sprite.buildPalette(side, 13, kit1Color1, kit1Color2, kit1Color3);
        } else {
            kitColors[side] = kit2Color1;
            Sprite.buildPalette(side, 13, kit2Color1, kit2Color2, kit2Color3);
        }
        short firstPlayer = readShortBE(dbBytes, pos);
        pos += 2;
        loadPlayerInfo(side, firstPlayer);
        byte ratings = dbBytes[pos];
        squadRatings[side][0] = (byte)(3 - (ratings >> 6 & 3));
        squadRatings[side][1] = (byte)(3 - (ratings >> 4 & 3));
        squadRatings[side][2] = (byte)(3 - (ratings >> 2 & 3));
        squadRatings[side][3] = (byte)(3 - (ratings & 3));
    }

    static final void loadPlayerInfo(int side, int firstPlayer) {
        for(int i = 0; i < 11; i++) {
            int statPos = side * 55 + i * 5;
            int pos = 544 + 4 * (firstPlayer + i - 1);
            short nameOffset = readShortBE(dbBytes, pos);
            pos += 2;
            byte nameLength = dbBytes[pos];
            pos++;
            playerNames[side][i] = readString(nameOffset, nameLength);
            short stats = (short) dbBytes[pos];
            playerStats[statPos + 0] = (byte)(3 - (stats & 3));
            playerStats[statPos + 1] = (byte)(3 - (stats >> 2 & 3));
            playerStats[statPos + 2] = (byte)(3 - (stats >> 4 & 3));
            playerStats[statPos + 3] = (byte)(3 - (stats >> 6 & 3));
            playerStats[statPos + 4] = (byte) randomRange(0, 4);
        }

    }

    /**
     * Names are 1-byte characters in a pool starting at byte 1952 of dbBytes; poolOffset is the
     * offset into that pool.
     */
    static final String readString(int poolOffset, int length) {
        char chars[] = new char[length];
        for(int i = 0; i < length; i++) {
            chars[i] = (char)(dbBytes[poolOffset + 1952 + i] & 0xff);
        }

        return new String(chars);
    }

    static final void loadSounds() {
        try {
            DataInputStream stream = new DataInputStream(MatchCanvas.class.getResourceAsStream("/s.bin"));
            byte header[] = new byte[4];
            stream.readFully(header);
            int offsetCount = readIntLE(header, 0);
            byte offsets[] = new byte[offsetCount * 4];
            stream.readFully(offsets, 0, offsetCount * 4);
            int count = offsetCount - 1;
            sounds = new Sound[count];
            for(int i = 0; i < count; i++) {
                int size = readIntLE(offsets, (i + 1) * 4) - readIntLE(offsets, i * 4);
                byte data[] = new byte[size];
                stream.readFully(data, 0, size);
                sounds[i] = new Sound(data, 1);
            }

            stream.close();
            return;
        } catch(Exception _ex) {
            _ex.printStackTrace();
            return;
        }
    }

    /**
     * Out-of-range indexes are ignored, and so is every call while sound is off. Nothing
     * interrupts sound 11 while it is playing.
     */
    static final void playSound(int index) {
        if(index < 0 || index >= sounds.length || !soundOn || soundIndex == 11 && sounds[soundIndex].getState() == Sound.SOUND_PLAYING) {
            return;
        }
        stopSound();
        soundIndex = index;
        sounds[soundIndex].setGain(255);
        sounds[soundIndex].play(1);
    }

    static final void stopSound() {
        if(sounds[soundIndex] != null && sounds[soundIndex].getState() == Sound.SOUND_PLAYING) {
            sounds[soundIndex].stop();
        }
    }

    /**
     * Returns forMode0, forMode1 or forMode2 for rulesMode 0, 1 or 2; any other mode gets forMode1.
     */
    public static final int pickByMode(int forMode0, int forMode1, int forMode2) {
        if(rulesMode == 0) {
            return forMode0;
        }
        if(rulesMode == 2) {
            return forMode2;
        } else {
            return forMode1;
        }
    }

    // standings columns: points, won, drawn, lost, goal difference, goals scored, already ranked
    static final void updateStats(short table[][], byte firstPos, byte secondPos, byte firstGoals,
            byte secondGoals) {
        // A win is worth 3 points and a draw 1 each. firstPos and secondPos are positions 0..3
        // inside the group.
        if(firstGoals > secondGoals) {
            table[firstPos][0] = (short)(table[firstPos][0] + 3);
            table[firstPos][1]++;
            table[secondPos][3]++;
        } else if(firstGoals == secondGoals) {
            table[firstPos][0]++;
            table[secondPos][0]++;
            table[firstPos][2]++;
            table[secondPos][2]++;
        } else {
            table[secondPos][0] = (short)(table[secondPos][0] + 3);
            table[firstPos][3]++;
            table[secondPos][1]++;
        }
        table[firstPos][4] = (short)(table[firstPos][4] + (firstGoals - secondGoals));
        table[firstPos][5] = (short)(table[firstPos][5] + firstGoals);
        table[secondPos][4] = (short)(table[secondPos][4] + (secondGoals - firstGoals));
        table[secondPos][5] = (short)(table[secondPos][5] + secondGoals);
    }

    /**
     * Random permutation of 0..count-1: values 1..count-1 go into random empty slots, and the one
     * slot left over keeps 0.
     */
    static final byte[] shuffledBytes(int count) {
        byte order[] = new byte[count];
        byte next = 1;
        while(next < count) {
            int slot;
            if(order[slot = randomRange(0, count - 1)] == 0) {
                order[slot] = next++;
            }
        }
        return order;
    }

    /**
     * Rebuilds group's table from the first cupRound matchdays, two matches each. Fills order with
     * group positions, best first: by points, then goal difference, then goals scored. On a full
     * tie the later position wins. Column 6 marks positions already ranked.
     */
    static final void rankGroup(int group, short table[][], int order[]) {
        for(int pos = 0; pos < 4; pos++) {
            for(int column = 0; column < 7; column++) {
                table[pos][column] = 0;
            }

        }

        for(int match = 0; match < cupRound * 2; match++) {
            updateStats(table, groupPairings[match / 2][(match % 2) * 2], groupPairings[match / 2][(match % 2) * 2 + 1], cupResults[group][match][2], cupResults[group][match][3]);
        }

        for(int pos = 0; pos < 4; pos++) {
            table[pos][6] = 0;
        }

        for(int rank = 0; rank < 4; rank++) {
            order[rank] = -1;
            for(int pos = 0; pos < 4; pos++) {
                if(table[pos][6] == 0) {
                    if(order[rank] == -1) {
                        order[rank] = pos;
                    } else if(table[pos][0] > table[order[rank]][0]) {
                        order[rank] = pos;
                    } else if(table[pos][0] >= table[order[rank]][0]) {
                        if(table[pos][4] > table[order[rank]][4]) {
                            order[rank] = pos;
                        } else if(table[pos][4] >= table[order[rank]][4] && table[pos][5] >= table[order[rank]][5]) {
                            order[rank] = pos;
                        }
                    }
                }
            }

            table[order[rank]][6] = 1;
        }

    }

    /**
     * Record 1 of the store, 295 bytes. Byte 0 is minutes, 1 rules mode, 2 team, 3 cup round, 4
     * eliminated, 5 group and 6 extras seen. Bytes 7..38 are the 32-team draw and 39..294 are
     * cupResults as 8 x 8 x 4 bytes. save true writes and false reads; in state 1 the read takes
     * only byte 6. Any exception ends the call silently.
     */
    static final void saveRecord(boolean save) {
        byte data[] = new byte[295];
        try {
            RecordStore store = RecordStore.openRecordStore("intercup.sav", true);
            if(save) {
                if(screen == 221) {
                    if(store.getNumRecords() > 0) {
                        store.getRecord(1, data, 0);
                    }
                    data[6] = (byte)(extrasVisited ? 1 : 0);
                } else {
                    data[0] = (byte) matchMinutes;
                    data[1] = (byte) rulesMode;
                    data[2] = (byte) homeTeam;
                    data[3] = (byte) cupRound;
                    data[4] = (byte)(cupEliminated ? 1 : 0);
                    data[5] = (byte) playerGroup;
                    data[6] = (byte)(extrasVisited ? 1 : 0);
                    System.arraycopy(cupDraw, 0, data, 7, 32);
                    for(int row = 0; row < 8; row++) {
                        for(int i = 0; i < 8; i++) {
                            System.arraycopy(cupResults[row][i], 0, data, 39 + row * 8 * 4 + i * 4, 4);
                        }

                    }

                }
                if(store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if(store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                if(state == 1) {
                    extrasVisited = data[6] == 1;
                } else {
                    matchMinutes = data[0];
                    // Stored minutes rebuild matchDuration, the real time for the whole match.
                    matchDuration = matchMinutes * 60 * 1000;
                    rulesMode = data[1];
                    homeTeam = data[2];
                    cupRound = data[3];
                    cupEliminated = data[4] == 1;
                    playerGroup = data[5];
                    extrasVisited = data[6] == 1;
                    if(cupDraw == null) {
                        cupDraw = new byte[32];
                    }
                    System.arraycopy(data, 7, cupDraw, 0, 32);
                    for(int row = 0; row < 8; row++) {
                        for(int j = 0; j < 8; j++) {
                            System.arraycopy(data, 39 + row * 8 * 4 + j * 4, cupResults[row][j], 0, 4);
                        }

                    }

                }
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        } catch(Exception _ex) {
            return;
        }
    }

    private void drawState() {
        if(paused) {
            drawHud(true);
        }
        switch(screen) {
        case 50:
            // replay
            if(!playReplayFrame() && !isKeyPressed(8192)) {
                if(isKeyPressed(4096)) {
                    setScreen(217);
                    paused = true;
                    break;
                }
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0x1a352b);
                graphics.fillRect(0, 0, 128, 15);
                graphics.setColor(0);
                graphics.fillRect(0, 113, 128, 15);
                if(screenFrame % 10 < 5) {
                    drawText(graphics, "R", 10, 2, 0, 1, 3);
                }
                graphics.setClip(123, 123, 5, 10);
                drawArrow(graphics, 123, 123, 2);
                break;
            }
            mapRedrawAll = true;
            Match.refresh = true;
            setState(4);
            pauseReturnScreen = -1;
            break;

        case 51:
            mapRedrawAll = true;
            replayReadPos = replayWritePos;
            setScreen(50);
            pauseReturnScreen = screen;
            break;

        case 201: {
            // main menu
            drawTopBar(31);
            int y = 30;
            y += 4;
            graphics.setClip(0, 0, 128, 128);
            for(int entry = menuCursor; entry < menuCursor + 4; entry++) {
                if(selection == entry) {
                    drawPanel(graphics, 13, y, 102, 16, true);
                    if(entry != 5) {
                        drawText(graphics, labels[9 + entry], 17, y + 6, 1, 0, 1);
                    }
                } else {
                    drawPanel(graphics, 13, y, 102, 15, false);
                    if(entry != 5) {
                        drawText(graphics, labels[9 + entry], 17, y + 5, 1, 0, 0);
                    }
                }
                if(entry == 5) {
                    // scrolling label of the extras entry
                    int labelLength = labels[14].length();
                    int start;
                    if((start = (screenFrame >> 1) % (labelLength + 2)) >= labelLength) {
                        start = 0;
                    }
                    int end;
                    if((end = start + 13) > labelLength) {
                        end = labelLength;
                    }
                    drawText(graphics, labels[14].substring(start, end), 17, y + 5, 1, 0, 5);
                    if(!extrasVisited) {
                        graphics.drawImage(menuNewImage, 64 + ((screenFrame & 3) > 1 ? 17 : 19), y + 3, 0);
                    }
                }
                y += 4 + (selection == entry ? 16 : 15);
            }

            int arrowOffset = (screenFrame & 3) > 1 ? 0 : 2;
            drawArrow(graphics, 64, 30 - arrowOffset, 0);
            drawArrow(graphics, 64, y + arrowOffset, 2);
            moveSelection(8);
            menuCursor = selection > 3 ? (selection - 4) + 1 : 0;
            if(isKeyPressed(256) || isKeyPressed(8192)) {
                lastMenuSelection = selection;
                quickMatch = false;
                switch(selection) {
                case 0:
                    cupMode = 0;
                    homeTeam = randomRange(0, 31);
                    do {
                        awayTeam = randomRange(0, 31);
                    } while(homeTeam == awayTeam);
                    loadTeamInfo(0, homeTeam, 0);
                    loadTeamInfo(1, awayTeam, 0);
                    kitChoice = 0;
                    if(kitColors[0] == kitColors[1]) {
                        kitChoice = 1;
                        loadTeamInfo(1, awayTeam, 1);
                    }
                    setScreen(208);
                    quickMatch = true;
                    durationIndex = 0;
                    rulesMode = 0;
                    matchDuration = 180000;
                    shootoutAllowed = true;
                    extraTimeAllowed = true;
                    break;

                case 1:
                    cupMode = 0;
                    defaultTeam = 0;
                    homeTeam = 0;
                    awayTeam = 0;
                    setScreen(202);
                    break;

                case 2:
                    cupMode = 1;
                    cupRound = 0;
                    cupEliminated = false;
                    defaultTeam = 0;
                    homeTeam = 0;
                    awayTeam = 0;
                    setScreen(203);
                    saveRecord(false);
                    setScreen(203);
                    break;

                case 3:
                    cupMode = 0;
                    penaltyMode = true;
                    extraTimeAllowed = true;
                    shootoutAllowed = true;
                    homeTeam = 0;
                    awayTeam = 0;
                    pickingSide = 0;
                    setScreen(206);
                    loadTeamInfo(0, defaultTeam, 0);
                    break;

                case 4:
                    setScreen(204);
                    break;

                case 5:
                    try {
                        menuBg = null;
                        System.gc();
                        Thread.sleep(200L);
                        menuBg = Image.createImage("/0.png");
                        setScreen(221);
                        if(!extrasVisited) {
                            extrasVisited = true;
                            saveRecord(true);
                            menuNewImage = null;
                        }
                    } catch(Exception _ex) {
                    }
                    break;

                case 6:
                    scrollTextY = 105 - fontHeights[1] - 1;
                    setScreen(205);
                    break;

                case 7:
                    confirmAction = 1;
                    setScreen(216);
                    break;

                default:
                    break;
                }
            }
            checkCheatCode();
            break;
        }

        case 202: {
            // match settings
            drawTopBar(54);
            matchMinutes = durationIndex < 3 ? 3 + durationIndex * 2 : -5 + durationIndex * 5;
            int rowCount = cupMode == 1 ? 3 : 2;
            drawMenuBox(5, 48, 118, rowCount, 61, 44, true, true);
            for(int i = 0; i < rowCount; i++) {
                drawText(graphics, labels[17 + i], 10, menuTop + i * 13 + 3, 1, 0, selection == i ? 1 : 0);
            }

            drawText(graphics, "" + matchMinutes + " " + labels[115], 88, menuTop + 3, 1, 1, 0);
            drawText(graphics, labels[39 + rulesMode], 88, menuTop + 13 + 3, 1, 1, 0);
            if(cupMode == 1) {
                drawText(graphics, labels[20 + cupDrawMode], 88, menuTop + 26 + 3, 1, 1, 0);
            }
            drawSideArrows(88, 50 + selection * 13, 26);
            moveSelection(rowCount);
            if(!isKeyPressed(64) && !isKeyPressed(4)) {
                if(!isKeyPressed(256) && !isKeyPressed(8192)) {
                    if(isKeyPressed(4096)) {
                        setScreen(cupMode == 1 ? 203 : 201);
                    }
                    break;
                }
                matchDuration = matchMinutes * 60 * 1000;
                pickingSide = 0;
                setScreen(206);
                loadTeamInfo(0, defaultTeam, 0);
                break;
            }
            switch(selection) {
            case 0:
                durationIndex = wrapIndex(durationIndex + (isKeyPressed(64) ? -1 : 1), 6);
                break;

            case 1:
                rulesMode = wrapIndex(rulesMode + (isKeyPressed(64) ? -1 : 1), 3);
                break;

            case 2:
                cupDrawMode = 1 - cupDrawMode;
                break;

            default:
                break;
            }
            break;
        }

        case 203:
            // cup: new or continue
            drawTopBar(11);
            drawMenuBox(16, 40, 96, 2, 10, 76, false, true);
            for(int i = 0; i < 2; i++) {
                drawText(graphics, labels[22 + i], 64, menuTop + i * 12 + 3, 1, 1, selection == i ? 1 : 0);
            }

            drawBox(11, 76, 106, 36, 0x7f7f7f, 1);
            if(selection == 0) {
                drawWrappedText(labels[73], 64, 89, 7, 1, 1, 0, -1);
            } else if(cupRound != 0) {
                drawFlag(51, 81, homeTeam);
                drawText(graphics, teamNames[homeTeam], 64, 83, 1, 0, 0);
                drawText(graphics, labels[75], 64, 91, 1, 1, 0);
                drawText(graphics, "" + cupRound + " " + labels[67] + " 7", 64, 101, 1, 1, 0);
            } else {
                drawWrappedText(labels[74], 64, 92, 7, 1, 1, 0, -1);
            }
            moveSelection(2);
            if(!isKeyPressed(256) && !isKeyPressed(8192)) {
                if(isKeyPressed(4096)) {
                    setScreen(201);
                }
                break;
            }
            if(selection == 0) {
                if(cupRound != 0) {
                    cupRound = 0;
                    saveRecord(true);
                }
                cupEliminated = false;
                setScreen(202);
                break;
            }
            if(cupRound != 0) {
                loadTeamInfo(0, homeTeam, 0);
                viewedGroup = playerGroup;
                if(!cupEliminated && cupRound != 7) {
                    if(cupRound < 4) {
                        setScreen(211);
                        break;
                    }
                    setScreen(212);
                    break;
                }
                setScreen(207);
            }
            break;

        case 204:
            // options
            drawTopBar(13);
            drawMenuBox(14, 48, 100, 2, 49, 40, true, true);
            for(int i = 0; i < 2; i++) {
                drawText(graphics, labels[33 + i], 18, menuTop + i * 13 + 3, 1, 0, selection == i ? 1 : 0);
            }

            drawText(graphics, labels[46 + (soundOn ? 0 : 1)], 83, menuTop + 3, 1, 1, 0);
            if(selection == 0) {
                drawSideArrows(83, 50, 23);
            }
            moveSelection(2);
            if(isKeyPressed(8516)) {
                if(selection == 0 && isKeyPressed(324)) {
                    soundOn = !soundOn;
                    if(!soundOn) {
                        stopSound();
                    }
                    break;
                }
                if(isKeyPressed(8448)) {
                    scrollTextY = 105 - fontHeights[1] - 1;
                    if(selection == 1) {
                        setScreen(215);
                    }
                }
                break;
            }
            if(isKeyPressed(4096)) {
                setScreen(paused ? 217 : 201);
            }
            break;

        case 205:
        case 215: {
            // scrolling text pages
            drawTopBar(screen == 205 ? 15 : 34);
            drawBox(5, 30, 118, 75, 0x7f7f7f, 1);
            scrollTextY--;
            textClipTop = 36;
            int lineCount = drawWrappedText(screen == 205 ? labels[71] : labels[72], 64, scrollTextY, 7, 1, 1, 0, 10);
            if(scrollTextY + lineCount * 7 < 20) {
                scrollTextY = 105 - fontHeights[1] - 1;
            }
            if(!isKeyPressed(256) && !isKeyPressed(4096)) {
                break;
            }
            setScreen(screen == 205 ? 201 : 204);
            break;
        }

        case 206: {
            // team selection
            drawTopBar(58);
            graphics.setClip(0, 0, 128, 128);
            drawBox(7, 79, 114, 26, 0x7f7f7f, 1);
            drawBox(7, 105, 114, 10, 0xee8f00, 1);
            drawText(graphics, labels[penaltyMode ? 12 : cupMode == 0 ? 81 : 61], 64, 108, 1, 1, 1);
            drawSideArrows(64, 88, 60);
            drawBox(4, 25, 54, 25, 0x7f7f7f, 1);
            graphics.setColor(0x4a484a);
            graphics.fillRect(5, 26, 53, 11);
            graphics.setColor(0);
            graphics.drawRect(11, 28, 8, 6);
            drawFlag(10, 27, homeTeam);
            drawText(graphics, teamNames[homeTeam], 25, 29, 1, 0, 0);
            drawText(graphics, labels[82], 10, 38, 1, 0, 0);
            drawText(graphics, teamInfoLines[0], 10, 44, 1, 0, 0);
            drawBox(61, 25, 63, 50, 0x7f7f7f, 1);
            drawDirectionPad(94, 50, 14);
            drawRatingDiamond(92, 50, (5 - squadRatings[0][3]) * 2, (5 - squadRatings[0][2]) * 2, (5 - squadRatings[0][1]) * 2, (5 - squadRatings[0][0]) * 2, false);
            if(pickingSide > 0) {
                drawBox(4, 50, 54, 25, 0x7f7f7f, 1);
                graphics.setColor(0x4a484a);
                graphics.fillRect(5, 51, 53, 11);
                graphics.setColor(0);
                graphics.drawRect(11, 53, 8, 6);
                drawFlag(10, 52, awayTeam);
                drawText(graphics, teamNames[awayTeam], 25, 54, 1, 0, 0);
                drawText(graphics, labels[82], 10, 63, 1, 0, 0);
                drawText(graphics, teamInfoLines[1], 10, 69, 1, 0, 0);
                drawRatingDiamond(92, 50, (5 - squadRatings[1][3]) * 2, (5 - squadRatings[1][2]) * 2, (5 - squadRatings[1][1]) * 2, (5 - squadRatings[1][0]) * 2, true);
            }
            for(int slot = 0; slot < 16; slot++) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                int page = 0;
                graphics.drawRect(10 + slot % 8 * 14 - 1, 84 + slot / 8 * 12 - 1, 10, 8);
                if(selection >= 16) {
                    page = 16;
                }
                drawFlag(10 + slot % 8 * 14, 84 + slot / 8 * 12, slot + page);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0xffffff);
                if(pickingSide > 0 && slot == 15 && (homeTeam < 16 && selection < 16 || homeTeam >= 16 && selection >= 16)) {
                    graphics.drawRect(10 + homeTeam % 8 * 14 - 1, 84 + (homeTeam - page) / 8 * 12 - 1, 10, 8);
                }
                if(pickingSide < 2 && screenFrame % 10 < 5 && slot == 15) {
                    graphics.setColor(0xffff00);
                    graphics.drawRect(10 + selection % 8 * 14 - 1, 84 + (selection - page) / 8 * 12 - 1, 10, 8);
                }
            }

            if(isKeyPressed(85) && pickingSide < 2) {
                if(selection < 16) {
                    if(isKeyPressed(4)) {
                        if(selection % 8 == 7) {
                            selection = 16;
                        } else {
                            selection++;
                        }
                    } else if(isKeyPressed(64)) {
                        if(selection % 8 == 0) {
                            selection = 23;
                        } else {
                            selection--;
                        }
                    } else if(isKeyPressed(1) && selection > 7) {
                        selection -= 8;
                    } else if(isKeyPressed(16) && selection < 8) {
                        selection += 8;
                    }
                } else if(isKeyPressed(4)) {
                    if(selection % 8 == 7) {
                        selection = 0;
                    } else {
                        selection++;
                    }
                } else if(isKeyPressed(64)) {
                    if(selection % 8 == 0) {
                        selection = 7;
                    } else {
                        selection--;
                    }
                } else if(isKeyPressed(1) && selection > 23) {
                    selection -= 8;
                } else if(isKeyPressed(16) && selection < 24) {
                    selection += 8;
                }
                loadTeamInfo(pickingSide, selection, 0);
                if(pickingSide == 0) {
                    homeTeam = selection;
                    break;
                }
                awayTeam = selection;
                break;
            }
            if(isKeyPressed(8448)) {
                if(pickingSide == 0 && cupMode == 1) {
                    homeTeam = selection;
                    setScreen(207);
                    break;
                }
                if(pickingSide == 0) {
                    homeTeam = selection;
                    pickingSide++;
                    if(selection == 0) {
                        selection = 1;
                        awayTeam = 1;
                    } else {
                        selection = 0;
                        awayTeam = 0;
                    }
                    loadTeamInfo(1, selection, 0);
                    break;
                }
                if(pickingSide == 1) {
                    awayTeam = selection;
                    kitChoice = 0;
                    loadTeamInfo(1, awayTeam, 0);
                    if(homeTeam == awayTeam) {
                        kitChoice = 1;
                    }
                    if(kitColors[0] == kitColors[1]) {
                        kitChoice = 1;
                        loadTeamInfo(1, awayTeam, 1);
                    }
                    setScreen(208);
                }
                break;
            }
            if(isKeyPressed(4096)) {
                if(pickingSide > 0) {
                    pickingSide--;
                    if(pickingSide == 1) {
                        selection = awayTeam;
                    } else {
                        selection = homeTeam;
                    }
                    loadTeamInfo(pickingSide, selection, 0);
                    break;
                }
                selection = 0;
                setScreen(penaltyMode ? 201 : 202);
            }
            break;
        }

        case 207: {
            // cup message screen
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 128, 24);
            drawScrollingBanner();
            int subtitle = -1;
            int title;
            if(cupRound == 0) {
                title = 61;
            } else if(cupEliminated) {
                title = 68;
            } else if(cupRound == 7) {
                if(screenFrame == 1) {
                    playSound(11);
                }
                title = 69;
                subtitle = 70;
            } else {
                title = 69;
            }
            int width;
            if(cupRound == 0) {
                width = measureText(labels[title].substring(0, labels[title].indexOf('^')), 0);
                drawWrappedText(labels[title], scrollTextY + width / 2, 64 - fontHeights[0] / 2, fontHeights[0] + 4, -1, 1, 3, -1);
                drawWrappedText(labels[title], scrollTextY + width / 2 - 1, 64 - fontHeights[0] / 2 - 1, fontHeights[0] + 4, -1, 1, 4, -1);
            } else {
                width = drawText(graphics, labels[title], scrollTextY, 64 - fontHeights[0] / 2, 0, 0, 3);
                drawText(graphics, labels[title], scrollTextY - 1, 64 - fontHeights[0] / 2 - 1, 0, 0, 4);
            }
            if(subtitle != -1) {
                drawText(graphics, labels[subtitle], 63, 74, 1, 1, 1);
            }
            if(scrollTextY > (128 - width) / 2 + 2) {
                scrollTextY -= 3;
            }
            if(!isKeyPressed(256) && !isKeyPressed(8192)) {
                break;
            }
            if(!cupEliminated) {
                if(cupRound != 3 && cupRound != 7) {
                    if(cupRound == 0) {
                        // draw the eight groups of four
                        if(cupDrawMode == 0) {
                            cupDraw = new byte[32];
                            for(int i = 0; i < 32; i++) {
                                cupDraw[i] = (byte) i;
                            }

                        } else {
                            cupDraw = shuffledBytes(32);
                        }
                        for(int matchday = 0; matchday < 3; matchday++) {
                            for(int group = 0; group < 8; group++) {
                                for(int slot = 0; slot < 4; slot++) {
                                    if(homeTeam == cupDraw[group * 4 + slot]) {
                                        playerGroup = group;
                                    }
                                    cupResults[group][matchday * 2 + slot / 2][slot % 2] = cupDraw[group * 4 + groupPairings[matchday][slot]];
                                }

                            }

                        }

                        viewedGroup = playerGroup;
                        setScreen(211);
                    }
                    break;
                }
                setScreen(212);
                break;
            }
            setScreen(201);
            break;
        }

        case 208:
            // kit selection
            drawTopBar(57);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(11, 37, 109, 61);
            graphics.setColor(0x7f7f7f);
            graphics.fillRect(10, 36, 108, 49);
            drawFrameLines(10, 36, 108, 60);
            drawPanel(graphics, 10, 85, 109, 12, true);
            drawSideArrows(63, 85, 44);
            drawText(graphics, labels[42 + kitChoice / 2], 23, 88, 1, 0, 1);
            drawText(graphics, labels[42 + kitChoice % 2], 105, 88, 1, 2, 1);
            drawText(graphics, teamNames[homeTeam], 18, 44, 1, 0, 0);
            drawFlag(38, 43, homeTeam);
            drawText(graphics, teamNames[awayTeam], 110, 44, 1, 2, 0);
            drawFlag(79, 43, awayTeam);
            graphics.setClip(0, 0, 128, 128);
            if(screenFrame % 2 == 0) {
                Entity.preview.animate();
            }
            Entity.preview.setAnimation(31, false);
            Entity.preview.sprite.draw(graphics, 40, 78, Entity.preview.flipX, Entity.preview.flipY, Entity.preview.frame, 0);
            Entity.preview.sprite.draw(graphics, 86, 78, Entity.preview.flipX, Entity.preview.flipY, Entity.preview.frame, 1);
            if(!isKeyPressed(64) && !isKeyPressed(4)) {
                if(!isKeyPressed(256) && !isKeyPressed(8192)) {
                    if(isKeyPressed(4096)) {
                        if(cupMode == 1) {
                            setScreen(213);
                            break;
                        }
                        if(quickMatch) {
                            setScreen(201);
                            break;
                        }
                        setScreen(206);
                        pickingSide = 1;
                    }
                    break;
                }
                setState(6);
                setScreen(-1);
                break;
            }
            if(isKeyPressed(64)) {
                kitChoice = wrapIndex(--kitChoice, 4);
            } else if(isKeyPressed(4)) {
                kitChoice = wrapIndex(++kitChoice, 4);
            }
            loadTeamInfo(0, homeTeam, kitChoice / 2);
            loadTeamInfo(1, awayTeam, kitChoice % 2);
            break;

        case 210:
            // final score
            drawTopBar(55);
            drawBox(9, 37, 109, 53, 0x7f7f7f, 1);
            drawFlag(29, 47, homeTeam);
            drawFlag(89, 47, awayTeam);
            drawText(graphics, teamNames[homeTeam], 41, 48, 1, 0, 0);
            drawText(graphics, teamNames[awayTeam], 86, 48, 1, 2, 0);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0xffffff);
            graphics.drawString(Integer.toString(Match.home.goals), 43, 59, 17);
            graphics.drawString(Integer.toString(Match.away.goals), 84, 59, 17);
            graphics.drawString("-", 64, 57, 17);
            if(isKeyPressed(8448)) {
                if(cupMode == 0) {
                    setScreen(201);
                    break;
                }
                if(cupRound < 3) {
                    // group stage: store this result and simulate the others
                    for(int group = 0; group < 8; group++) {
                        for(int slot = 0; slot < 4; slot++) {
                            if(cupResults[group][cupRound * 2 + slot / 2][slot % 2] == homeTeam) {
                                cupResults[group][cupRound * 2 + slot / 2][2 + slot % 2] = (byte) Match.home.goals;
                            } else if(cupResults[group][cupRound * 2 + slot / 2][slot % 2] == awayTeam) {
                                cupResults[group][cupRound * 2 + slot / 2][2 + slot % 2] = (byte) Match.away.goals;
                            } else {
                                cupResults[group][cupRound * 2 + slot / 2][2 + slot % 2] = (byte) randomRange(0, 4);
                            }
                        }

                    }

                    setScreen(214);
                    break;
                }
                for(int match = 0; match < matchesInRound; match++) {
                    if(cupResults[cupRound - 3][match][0] == homeTeam) {
                        cupResults[cupRound - 3][match][2] = (byte) Match.home.goals;
                        cupResults[cupRound - 3][match][3] = (byte) Match.away.goals;
                    } else if(cupResults[cupRound - 3][match][1] == homeTeam) {
                        cupResults[cupRound - 3][match][3] = (byte) Match.home.goals;
                        cupResults[cupRound - 3][match][2] = (byte) Match.away.goals;
                    } else {
                        cupResults[cupRound - 3][match][2] = (byte) randomRange(0, 4);
                        cupResults[cupRound - 3][match][3] = (byte) randomRange(0, 4);
                        if(cupResults[cupRound - 3][match][2] == cupResults[cupRound - 3][match][3]) {
                            cupResults[cupRound - 3][match][2]++;
                        }
                    }
                }

                setScreen(214);
            }
            break;

        case 211: {
            // group table
            drawTopBar(59);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(10, 48, 110, 54);
            graphics.setColor(0x615e61);
            graphics.fillRect(0, 31, 128, 10);
            graphics.setColor(0xffffff);
            graphics.drawLine(0, 41, 128, 41);
            graphics.setColor(0);
            graphics.drawLine(0, 42, 128, 42);
            drawSideArrows(63, 31, 24);
            drawText(graphics, labels[62] + " " + (char)(65 + viewedGroup), 64, 34, 1, 1, 0);
            drawPanel(graphics, 9, 47, 110, 10, true);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0xa7a2a7);
            graphics.fillRect(9, 57, 109, 43);
            graphics.setColor(0x615e61);
            for(int column = 0; column < 3; column++) {
                graphics.fillRect(29 + column * 30, 57, 15, 43);
            }

            for(int column = 0; column < 6; column++) {
                drawText(graphics, labels[25 + column], 29 + column * 15 + 7, 50, 1, 1, 1);
            }

            drawFrameLines(9, 47, 109, 53);
            short table[][] = new short[4][7];
            int order[] = new int[4];
            rankGroup(viewedGroup, table, order);
            for(int rank = 0; rank < 4; rank++) {
                if(homeTeam != cupDraw[viewedGroup * 4 + order[rank]] || screenFrame % 4 >= 0 && screenFrame % 4 < 2) {
                    drawFlag(14, 60 + rank * 10, cupDraw[viewedGroup * 4 + order[rank]]);
                }
                drawText(graphics, "" + (rank + 1), 40, 57 + rank * 10 + 4, 1, 2, 0);
            }

            for(int column = 0; column < 5; column++) {
                for(int rank = 0; rank < 4; rank++) {
                    drawText(graphics, "" + table[order[rank]][column], 44 + column * 15 + 11, 57 + rank * 10 + 4, 1, 2, 0);
                }

            }

            if(isKeyPressed(64)) {
                viewedGroup = wrapIndex(--viewedGroup, 8);
                break;
            }
            if(isKeyPressed(4)) {
                viewedGroup = wrapIndex(++viewedGroup, 8);
                break;
            }
            if(!isKeyPressed(256) && !isKeyPressed(8192)) {
                if(isKeyPressed(4096)) {
                    setScreen(201);
                }
                break;
            }
            if(cupRound < 3) {
                extraTimeAllowed = false;
                shootoutAllowed = false;
                for(int slot = 0; slot < 4; slot++) {
                    if(cupResults[playerGroup][cupRound * 2 + slot / 2][slot % 2] == homeTeam) {
                        awayTeam = cupResults[playerGroup][cupRound * 2 + slot / 2][1 - slot % 2];
                    }
                }

                loadTeamInfo(1, awayTeam, 0);
                setScreen(213);
                matchesInRound = 16;
                break;
            }
            extraTimeAllowed = true;
            shootoutAllowed = true;
            rankGroup(playerGroup, table, order);
            cupEliminated = cupDraw[4 * playerGroup + order[2]] == homeTeam || cupDraw[4 * playerGroup + order[3]] == homeTeam;
            // group winners and runners-up make the round of sixteen
            for(int group = 0; group < 8; group++) {
                rankGroup(group, table, order);
                cupResults[0][group][0] = cupDraw[group * 4 + order[0]];
                cupResults[0][7 - group][1] = cupDraw[group * 4 + order[1]];
            }

            setScreen(207);
            break;
        }

        case 212: {
            // knockout bracket
            drawTopBar(53);
            drawBox(0, 25, 126, 90, 0xa7a7a7, 1);
            graphics.setColor(0x4b5f68);
            for(int i = 0; i < 4; i++) {
                drawBracketJoin(20, 37 + i * 22, 6, true);
                drawBracketJoin(105, 37 + i * 22, 6, false);
            }

            for(int i = 0; i < 2; i++) {
                drawBracketJoin(34, 48 + i * 44, 11, true);
                drawBracketJoin(91, 48 + i * 44, 11, false);
            }

            drawBracketJoin(48, 70, 22, true);
            drawBracketJoin(79, 70, 22, false);
            int topOffset = 6;
            int rowSpacing = 11;
            // Each round shows 1 << (7 - round) teams: 16 in round 3, down to the single winner in
            // round 7.
            for(int round = 3; round <= cupRound; round++) {
                int teamCount = 1 << 7 - round;
                topOffset += (round - 3) * 6 + (round > 5 ? 3 : 0);
                rowSpacing += (round - 3) * 11;
                for(int slot = 0; slot < teamCount; slot++) {
                    if(round != cupRound || (screenFrame & 7) >= 4 || homeTeam != cupResults[round - 3][slot / 2][slot % 2]) {
                        if(teamCount == 1) {
                            drawFlag(60, 68, cupResults[4][0][0]);
                        } else {
                            drawFlag(3 + (round - 3) * 14 + slot / (teamCount / 2) * (112 - (round - 3) * 27), 23 + topOffset + slot % (teamCount / 2) * rowSpacing, cupResults[round - 3][slot / 2][slot % 2]);
                        }
                    }
                }

            }

            if(!isKeyPressed(256) && !isKeyPressed(8192)) {
                if(isKeyPressed(4096)) {
                    if(cupRound == 7) {
                        cupRound = 0;
                        saveRecord(true);
                    }
                    setScreen(201);
                }
                break;
            }
            if(cupRound == 7) {
                cupRound = 0;
                saveRecord(true);
                setScreen(201);
                break;
            }
            if(cupRound == 3) {
                matchesInRound = 8;
            } else if(cupRound == 4) {
                matchesInRound = 4;
            } else if(cupRound == 5) {
                matchesInRound = 2;
            } else {
                matchesInRound = 1;
            }
            for(int slot = 0; slot < matchesInRound * 2; slot++) {
                if(cupResults[cupRound - 3][slot / 2][slot % 2] == homeTeam) {
                    awayTeam = cupResults[cupRound - 3][slot / 2][1 - slot % 2];
                }
            }

            loadTeamInfo(1, awayTeam, 0);
            setScreen(213);
            break;
        }

        case 213:
            // next opponent
            drawTopBar(60);
            graphics.setColor(0);
            graphics.fillRect(10, 37, 110, 54);
            graphics.setColor(0x7f7f7f);
            graphics.fillRect(9, 36, 109, 42);
            drawFrameLines(9, 36, 109, 53);
            drawPanel(graphics, 9, 78, 110, 12, true);
            drawFlag(19, 46, homeTeam);
            drawFlag(99, 46, awayTeam);
            drawText(graphics, teamNames[homeTeam], 23, 56, 1, 1, 0);
            drawText(graphics, teamNames[awayTeam], 104, 56, 1, 1, 0);
            drawText(graphics, labels[1], 64, 49, 1, 1, 0);
            if(cupMode == 1) {
                drawText(graphics, labels[cupRound < 3 ? 59 : 63 + cupRound - 3], 64, 82, 1, 1, 1);
            }
            if(!isKeyPressed(256) && !isKeyPressed(8192)) {
                break;
            }
            kitChoice = 0;
            loadTeamInfo(1, awayTeam, 0);
            if(kitColors[0] == kitColors[1]) {
                kitChoice = 1;
                loadTeamInfo(1, awayTeam, 1);
            }
            setScreen(208);
            break;

        case 214: {
            // round results
            drawTopBar(56);
            drawBox(9, 37, 109, 63, 0x7f7f7f, 1);
            if(cupRound < 4) {
                int arrowOffset = (screenFrame & 3) > 1 ? 0 : 2;
                if(selection > 0) {
                    drawArrow(graphics, 64, 42 - arrowOffset, 0);
                }
                if(selection < matchesInRound - 4) {
                    drawArrow(graphics, 64, 95 + arrowOffset, 2);
                }
            }
            graphics.setColor(0xffffff);
            for(int row = 0; row < 4; row++) {
                if(row < matchesInRound) {
                    int groupOrRound;
                    int match;
                    if(cupRound < 3) {
                        groupOrRound = (selection + row) / 2;
                        match = cupRound * 2 + (selection + row) % 2;
                    } else {
                        groupOrRound = cupRound - 3;
                        match = selection + row;
                    }
                    drawText(graphics, "" + cupResults[groupOrRound][match][2], 58, 49 + row * 12, 1, 1, 0);
                    drawText(graphics, "-", 64, 49 + row * 12, 1, 1, 0);
                    drawText(graphics, "" + cupResults[groupOrRound][match][3], 70, 49 + row * 12, 1, 1, 0);
                    if(cupResults[groupOrRound][match][0] != homeTeam || screenFrame % 4 >= 0 && screenFrame % 4 < 2) {
                        drawFlag(31, 48 + row * 12, cupResults[groupOrRound][match][0]);
                    }
                    if(cupResults[groupOrRound][match][1] != homeTeam || screenFrame % 4 >= 0 && screenFrame % 4 < 2) {
                        drawFlag(83, 48 + row * 12, cupResults[groupOrRound][match][1]);
                    }
                }
            }

            if(isKeyPressed(1)) {
                selection--;
                if(selection < 0) {
                    selection = 0;
                }
            } else if(isKeyPressed(16)) {
                selection++;
                if(selection > matchesInRound - 4) {
                    selection = matchesInRound - 4;
                }
                if(selection < 0) {
                    selection = 0;
                }
            }
            if(isKeyPressed(8448)) {
                cupRound++;
                viewedGroup = playerGroup;
                if(cupRound > 3) {
                    // winners advance to the next knockout round
                    cupEliminated = true;
                    for(int match = 0; match < matchesInRound; match++) {
                        if(cupResults[cupRound - 4][match][2] >= cupResults[cupRound - 4][match][3]) {
                            cupResults[cupRound - 3][match / 2][match % 2] = cupResults[cupRound - 4][match][0];
                        } else {
                            cupResults[cupRound - 3][match / 2][match % 2] = cupResults[cupRound - 4][match][1];
                        }
                        if(cupResults[cupRound - 3][match / 2][match % 2] == homeTeam) {
                            cupEliminated = false;
                        }
                    }

                    if(!cupEliminated && cupRound != 7) {
                        setScreen(212);
                    } else {
                        setScreen(207);
                    }
                } else {
                    setScreen(211);
                }
                if(cupRound == 3) {
                    short table[][] = new short[4][7];
                    int order[] = new int[4];
                    rankGroup(playerGroup, table, order);
                    cupEliminated = cupDraw[4 * playerGroup + order[2]] == homeTeam || cupDraw[4 * playerGroup + order[3]] == homeTeam;
                }
                if(cupRound < 3) {
                    saveRecord(true);
                    break;
                }
                if(cupRound <= 6 && !cupEliminated) {
                    saveRecord(true);
                }
            }
            break;
        }

        case 216:
            // confirm quit
            drawTopBar(confirmAction == 1 ? 16 : 37);
            drawMenuBox(16, 48, 96, 2, 10, 76, false, true);
            for(int k = 0; k < 2; k++) {
                drawText(graphics, labels[46 + k], 64, menuTop + k * 12 + 3, 1, 1, selection == k ? 1 : 0);
            }

            moveSelection(2);
            if(isKeyPressed(8448)) {
                if(selection == 1) {
                    if(paused) {
                        setScreen(217);
                        break;
                    }
                    setScreen(201);
                    break;
                }
                if(confirmAction == 0) {
                    drawTopBar(37);
                    menuReturnScreen = 201;
                    setState(5);
                    paused = false;
                    menuMusicPending = true;
                    break;
                }
                stopGame();
                break;
            }
            if(isKeyPressed(4096)) {
                setScreen(paused ? 217 : 201);
            }
            break;

        case 217:
            // pause menu
            drawTopBar(52);
            drawMenuBox(16, 35, 96, 4, 10, 76, false, true);
            for(int i = 0; i < 4; i++) {
                drawText(graphics, labels[35 + i], 64, menuTop + i * 13 + 2, 1, 1, selection == i ? 1 : 0);
            }

            moveSelection(4);
            if(isKeyPressed(4096)) {
                if(pauseReturnScreen < 0) {
                    setState(4);
                } else {
                    setScreen(pauseReturnScreen);
                }
                paused = false;
                break;
            }
            if(isKeyPressed(8448)) {
                switch(selection) {
                case 0:
                    if(pauseReturnScreen < 0) {
                        setState(4);
                    } else {
                        setScreen(pauseReturnScreen);
                    }
                    paused = false;
                    break;

                case 1:
                    setScreen(204);
                    break;

                case 2:
                    confirmAction = 0;
                    setScreen(216);
                    break;

                case 3:
                    confirmAction = 1;
                    setScreen(216);
                    break;

                default:
                    break;
                }
            }
            break;

        case 219:
            // enable sound?
            fillBackground(0);
            drawBox(16, 29, 96, 70, 0x555555, 1);
            drawWrappedText(labels[83], 64, 39, 10, 1, 1, 0, -1);
            drawMenuBox(16, 73, 96, 2, 54, 50, false, true);
            for(int i = 0; i < 2; i++) {
                drawText(graphics, labels[46 + i], 64, 73 + 13 * i + 4, 1, 1, selection == i ? 1 : 0);
            }

            if(isKeyPressed(17)) {
                selection = 1 - selection;
            }
            if(isKeyPressed(8448)) {
                soundOn = selection == 0;
                setScreen(220);
                playSound(11);
                menuMusicPending = false;
            }
            break;

        case 220:
            // title screen
            graphics.drawImage(titleImage, 0, 0, 0);
            if(screenFrame == 1 && !soundOn) {
                screenFrame = 80;
            }
            if(soundOn) {
                int boxY = 138;
                if(screenFrame - 1 < 20) {
                    boxY = 128 - (screenFrame - 1);
                } else if(screenFrame - 1 < 60) {
                    boxY = 108;
                } else if(screenFrame - 1 < 80) {
                    boxY = 108 + (screenFrame - 60);
                }
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0x671c);
                graphics.fillRect(21, boxY + 1, 87, 19);
                drawFrameLines(20, boxY, 88, 20);
                drawWrappedText(labels[95], 64, boxY + 4, 7, 1, 1, 0, -1);
            }
            if(screenFrame > 80) {
                if(screenFrame % 10 < 5) {
                    drawText(graphics, labels[0], 64, 115, 1, 1, 0);
                }
                if(isKeyPressed(256)) {
                    setState(2);
                    setScreen(201);
                    titleImage = null;
                    System.gc();
                    try {
                        Thread.sleep(200L);
                    } catch(Exception _ex) {
                    }
                }
            }
            break;

        case 221:
            // extras / links
            if(screenFrame < 2) {
                urlLabelWidth = measureText(labels[113 + (selection < 3 ? 1 : 0)], 1) + 30;
            }
            fillBackground(0xffffff);
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(menuBg, 0, 5, 0);
            if(selection == 3) {
                graphics.setColor(0xcccccc);
                graphics.fillRect(12, 6, 104, 88);
            }
            drawSideArrows(64, 44, 56);
            drawWrappedText(labels[108 + selection], 64, 100 - (selection < 3 ? 0 : 70), 10, 1, 1, 1, -1);
            if(screenFrame >= 2 && screenFrame % 15 < 10 && URLS[selection] != null) {
                graphics.setColor(0xff0000);
                graphics.fillRect(128 - urlLabelWidth >> 1, 80 - (selection < 3 ? 40 : 0), urlLabelWidth, fontHeights[1] + 4);
                drawWrappedText(labels[113 + (selection < 3 ? 1 : 0)], 64, 82 - (selection < 3 ? 40 : 0), 10, 1, 1, 0, -1);
            }
            if(isKeyPressed(64)) {
                screenFrame = 0;
                selection = wrapIndex(--selection, 4);
                if(selection < 3) {
                    try {
                        menuBg = null;
                        System.gc();
                        Thread.sleep(200L);
                        menuBg = Image.createImage("/" + selection + ".png");
                    } catch(Exception _ex) {
                    }
                }
                break;
            }
            if(isKeyPressed(4)) {
                screenFrame = 0;
                selection = wrapIndex(++selection, 4);
                if(selection < 3) {
                    try {
                        menuBg = null;
                        System.gc();
                        Thread.sleep(200L);
                        menuBg = Image.createImage("/" + selection + ".png");
                    } catch(Exception _ex) {
                    }
                }
                break;
            }
            if(URLS[selection] != null && isKeyPressed(8448)) {
                try {
                    if(!RealFootball.instance.platformRequest(URLS[selection])) {
                        menuBg = null;
                        System.gc();
                        Thread.sleep(200L);
                        menuBg = Image.createImage("/menu_bg.png");
                        setScreen(201);
                        break;
                    }
                    selectedLink = selection;
                    setScreen(222);
                    break;
                } catch(Exception _ex) {
                    break;
                }
            }
            if(isKeyPressed(4096)) {
                try {
                    menuBg = null;
                    System.gc();
                    Thread.sleep(200L);
                    menuBg = Image.createImage("/menu_bg.png");
                } catch(Exception _ex) {
                }
                setScreen(201);
            }
            break;

        case 222:
            // the platform needs the game to exit before opening the link
            graphics.drawImage(menuBg, 0, 5, 0);
            if(selectedLink == 3) {
                graphics.setColor(0xcccccc);
                graphics.fillRect(12, 6, 104, 88);
            }
            drawSideArrows(64, 44, 56);
            drawWrappedText(labels[108 + selectedLink], 64, 100 - (selectedLink < 3 ? 0 : 70), 10, 1, 1, 1, -1);
            graphics.setColor(0x1a352b);
            graphics.fillRect(0, 0, 128, 20);
            graphics.setColor(0xeb5e01);
            graphics.drawLine(0, 20, 128, 20);
            graphics.setColor(0xff9e00);
            graphics.drawLine(0, 21, 128, 21);
            graphics.setColor(0);
            graphics.fillRect(0, 22, 128, 2);
            drawText(graphics, labels[16], 64, 5, 0, 1, 0);
            graphics.setColor(0x909090);
            graphics.fillRect(4, 27, 122, 60);
            graphics.setColor(0xffffff);
            graphics.drawRect(3, 26, 121, 59);
            drawWrappedText(labels[112], 64, 31, 8, 1, 1, 0, -1);
            drawMenuBox(3, 85, 121, 2, 10, 101, false, true);
            for(int i = 0; i < 2; i++) {
                drawText(graphics, labels[46 + i], 64, menuTop + i * 12 + 3, 1, 1, selection == i ? 1 : 0);
            }

            moveSelection(2);
            if(isKeyPressed(8448)) {
                if(selection == 1) {
                    setScreen(221);
                    selection = selectedLink;
                    break;
                }
                stopGame();
                break;
            }
            if(isKeyPressed(4096)) {
                setScreen(221);
                selection = selectedLink;
            }
            break;

        default:
            break;
        }
        screenFrame++;
    }

    public static final void setScreen(int newScreen) {
        screen = newScreen;
        screenFrame = 0;
        selection = 0;
        stateDelay = 1;
        if(newScreen == 206) {
            if(pickingSide > 0) {
                selection = awayTeam;
                return;
            }
            selection = 0;
            homeTeam = 0;
            awayTeam = 0;
            return;
        }
        if(newScreen == 216) {
            selection = 1;
            return;
        }
        if(newScreen == 207) {
            scrollTextY = 128;
            return;
        }
        if(newScreen == 203) {
            cupEliminated = false;
            return;
        }
        if(newScreen == 201) {
            selection = lastMenuSelection;
            shootoutAllowed = true;
            cupMode = 0;
            extraTimeAllowed = true;
            if(menuMusicPending) {
                playSound(11);
            }
            menuMusicPending = false;
            penaltyMode = false;
            return;
        }
        if(newScreen == 217) {
            hudTopDirty = true;
            hudBottomDirty = true;
        }
    }

    // key sequence 0, 4, 1, 7 on the main menu
    private static void checkCheatCode() {
        if(!cheatMode) {
            if(screenFrame == 1) {
                cheatProgress = 0;
            }
            if(cheatProgress == 0 && isKeyPressed(1024) || cheatProgress == 1 && isKeyPressed(64) || cheatProgress == 2 && isKeyPressed(128) || cheatProgress == 3 && isKeyPressed(32)) {
                cheatProgress++;
            } else if(isAnyKeyPressed()) {
                cheatProgress = 0;
            }
            if(cheatProgress == 4) {
                cheatMode = true;
            }
        }
        if(cheatMode) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0xffffff);
            graphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    private static void handleCheatMenu() {
        if(Match.situation != 0) {
            return;
        }
        if(gameMode == 2) {
            return;
        }
        if(isKeyPressed(2048)) {
            cheatMenuVisible = !cheatMenuVisible;
        }
        if(cheatMenuVisible) {
            fillBackground(0);
            graphics.setColor(0xffffff);
            graphics.drawString("*: back", 0, 0, 0);
            graphics.drawString("1: power cut", 0, 15, 0);
            graphics.drawString("2: forza milan", 0, 30, 0);
            graphics.drawString("3: qiao inter", 0, 45, 0);
            if(isKeyPressed(128)) {
                matchPhase = 4;
                advanceHalf();
                cheatMenuVisible = false;
                return;
            }
            if(isKeyPressed(1)) {
                Match.setSituation(1, 1, 0, 0);
                Match.teams[0].goals++;
                setHudInfo(0);
                Match.subState = 2;
                Match.refresh = true;
                cheatMenuVisible = false;
                return;
            }
            if(isKeyPressed(2)) {
                Match.setSituation(1, 0, 0, 0);
                Match.teams[1].goals++;
                setHudInfo(1);
                Match.subState = 2;
                Match.refresh = true;
                cheatMenuVisible = false;
            }
        }
    }

    protected final void hideNotify() {
        suspended = true;
        keyDown = 0;
        if(state == 4 || state == 2 && screen == 50) {
            setState(2);
            setScreen(217);
            paused = true;
        }
        try {
            stopSound();
        } catch(Exception _ex) {
        }
    }

    protected final void showNotify() {
        suspended = false;
        if(screen == 216 && selection == 0) {
            selection = 1;
            return;
        }
        if(screen == 217 || screen == 219) {
            selection = 0;
        }
    }

}
