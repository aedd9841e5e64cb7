import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsAndWalksMenus() throws Exception {
        Game.start();
        System.out.println("state " + MatchCanvas.state + " screen " + MatchCanvas.screen + " labels " + (MatchCanvas.labels == null ? -1 : MatchCanvas.labels.length));
        assertTrue(Game.waitScreen(219, 100));
    }
}
