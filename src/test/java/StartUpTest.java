import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Starts the MIDlet headless and follows the real loop from the loader to the main menu. */
public class StartUpTest {

    @Test
    public void titleScreenThenMainMenuAfterAKey() throws Exception {
        Emulator.start();
        assertTrue("the title screen is reached", Emulator.reaches(3, 20000));
        assertTrue("the texts are loaded", ((String[]) Emulator.get("texts")).length > 1502);
        Thread.sleep(600);
        Emulator.key(Canvas.KEY_NUM5);
        // The welcome is waited for only 1.5 s; when it doesn't come, the title led straight on.
        if (Emulator.reaches(53, 1500)) {
            // A first start (no records yet) shows the welcome; a key closes it.
            Thread.sleep(300);
            Emulator.key(Canvas.KEY_NUM5);
        }
        assertTrue("a key on the title loads the main menu", Emulator.reaches(2, 20000));
        // The screen before the main menu must be the loader (0), so a key on the title went
        // through loading the menus rather than straight to the menu.
        assertEquals("the menus were loaded first", 0, ((Integer) Emulator.get("previousScreen")).intValue());
    }
}
