import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet in MicroEmulator without a display, then takes over its loop: the test
 * paints the canvas frame by frame and presses keys on it.
 */
final class Game {
    static MatchCanvas canvas;
    private static Graphics graphics;

    static void start() throws Exception {
        if(canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", "football.jad", "RealFootball" });
            for(int i = 0; i < 100 && MatchCanvas.state != 2; i++) {
                Thread.sleep(100);
            }
            canvas = (MatchCanvas) javax.microedition.lcdui.Display.getDisplay(RealFootball.instance).getCurrent();
            canvas.hideNotify();
            Thread.sleep(200);
            graphics = Image.createImage(128, 128).getGraphics();
        }
    }

    static void frames(int n) {
        for(int i = 0; i < n; i++) {
            canvas.paint(graphics);
            MatchCanvas.loopCount++;
        }
    }

    // presses a key for one frame and releases it
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    // frames until the screen (state 2) is shown, at most n
    static boolean waitScreen(int screen, int n) {
        for(int i = 0; i < n; i++) {
            if(MatchCanvas.state == 2 && MatchCanvas.screen == screen) {
                return true;
            }
            frames(1);
        }
        return MatchCanvas.state == 2 && MatchCanvas.screen == screen;
    }
}
