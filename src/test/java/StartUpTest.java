import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts the MIDlet headless in MicroEmulator and follows the real loop to the main menu. */
public class StartUpTest {

    static boolean reaches(int screen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (GameState.screenId == screen) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void titleScreenThenMainMenuAfterAKey() throws Exception {
        org.microemu.app.Headless.main(new String[] {"GloftBRC3"});
        assertTrue("the title screen is reached", reaches(3, 20000));
        assertTrue(GameState.texts.length > 1502);
        Thread.sleep(500);
        GloftBRC3.gameCanvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        GloftBRC3.gameCanvas.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue("a key on the title loads the main menu", reaches(2, 20000));
        assertEquals(0, GameState.previousScreen);
    }
}
