import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet in MicroEmulator without a display, then takes over its loop: the test
 * paints the canvas frame by frame and presses keys on it.
 */
final class Game {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SELECT = -6;
    static final int BACK = -7;
    static MatchCanvas canvas;
    private static Graphics graphics;

    static void start() throws Exception {
        if(canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", "football.jad", "RealFootball" });
        for(int i = 0; i < 300 && MatchCanvas.screen != 219; i++) {
            Thread.sleep(100);
        }
        canvas = (MatchCanvas) javax.microedition.lcdui.Display.getDisplay(RealFootball.instance).getCurrent();
        // the canvas's own loop stops; from here the test paints every frame
        canvas.hideNotify();
        Thread.sleep(300);
        graphics = Image.createImage(128, 128).getGraphics();
    }

    // from the sound question to the main menu, sound off
    static void toMainMenu() throws Exception {
        start();
        waitScreen(219, 50);
        press(DOWN);
        press(FIRE);
        frames(85);
        press(FIRE);
        waitScreen(201, 10);
    }

    static void frames(int n) {
        for(int i = 0; i < n; i++) {
            canvas.paint(graphics);
            MatchCanvas.loopCount++;
        }
    }

    // presses a key for one frame, then releases it for one
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
    }

    // picks entry i of the main menu
    static void menu(int i) {
        while(MatchCanvas.selection != i) {
            press(DOWN);
        }
        press(FIRE);
    }

    // a quick match up to its kick-off
    static void quickMatch() throws Exception {
        toMainMenu();
        menu(0);
        press(FIRE);
        waitMatch(100);
    }

    // the home side attacks right, as in the first half
    static void firstHalf() {
        MatchCanvas.matchPhase = 1;
        Match.home.attacksRight = true;
        Match.away.attacksRight = false;
    }

    // open play with the ball at rest at (x, y); nobody may touch it for the given frames
    static void openPlay(int x, int y, int untouched) {
        // a replay still running is skipped
        for(int i = 0; i < 100 && MatchCanvas.state != 4; i++) {
            press(SELECT);
        }
        Match.situation = 0;
        Match.subState = 0;
        Match.restartPlayer = -1;
        for(int s = 0; s < 2; s++) {
            for(int i = 0; i < 11; i++) {
                PlayerSprite p = Match.teams[s].players[i];
                p.action = 0;
                p.cooldown = untouched;
            }
        }
        Entity.placeBall(x, y);
        PlayerSprite.lastToucher = Match.home.players[9];
    }

    // frames until the match is in the situation, at most n
    static boolean waitSituation(int situation, int n) {
        for(int i = 0; i < n && Match.situation != situation; i++) {
            frames(1);
        }
        return Match.situation == situation;
    }

    // frames until the screen is shown, at most n
    static boolean waitScreen(int screen, int n) {
        for(int i = 0; i < n && !(MatchCanvas.state == 2 && MatchCanvas.screen == screen); i++) {
            frames(1);
        }
        return MatchCanvas.state == 2 && MatchCanvas.screen == screen;
    }

    // frames until the match screen (state 4) runs, at most n
    static boolean waitMatch(int n) {
        for(int i = 0; i < n && MatchCanvas.state != 4; i++) {
            frames(1);
        }
        return MatchCanvas.state == 4;
    }
}
