import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one MatchCanvas, shows it and runs its loop on a thread.
 */
public final class RealFootball extends MIDlet {

    public static RealFootball instance;

    private MatchCanvas canvas;

    public RealFootball() {
        instance = this;
    }

    protected void startApp() {
        if(canvas == null) {
            canvas = new MatchCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
