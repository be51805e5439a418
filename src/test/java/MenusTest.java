/*
 * Drives one emulator session, started once in the class setup, through the menus, a race, its
 * pause and the exit, with keys and taps as a player would give them. Tests run in name order and
 * share that session: a and b each start and end on the main menu (screen 2), so the next one can
 * begin there. c_exit must come last, because it ends the MIDlet for the rest of the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The way through the menus into a game and back, the pause, and the exit, as a player goes:
 * keys and taps on the emulated display, through the real loop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static final int FIRE = Canvas.KEY_NUM5;
    static final int DOWN = Canvas.KEY_NUM8;
    /**
     * Raw key codes that the tests press for the left soft key (pause in a game) and the right
     * soft key (Back in the menus).
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Emulator.start();
        assertTrue("the title screen is reached", Emulator.reaches(3, 20000));
        // Fixture: records exist (training is open) and the race (game 2: category 0, row 2) has
        // been met in a test, so its row in the list is unlocked.
        byte[] save = (byte[]) Emulator.get("saveData");
        // Save entries take four bytes each from offset 521, and the flag that unlocks a row is in
        // the last byte. So 521 + 4 * 2 + 3 marks entry 2, the race.
        save[394] |= 1;
        save[521 + 4 * 2 + 3] = 1;
        Thread.sleep(600);
        Emulator.key(FIRE);
        assertTrue("a key on the title loads the main menu", Emulator.reaches(2, 20000));
    }

    /** Main menu -> training -> categories -> a category's games -> the game's menu -> loader -> game. */
    static void startTheRace() throws Exception {
        assertEquals(2, Emulator.screen());
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertTrue("Training opens the mode menu", Emulator.reaches(41, 3000));
        Emulator.key(FIRE);
        assertTrue("the categories", Emulator.reaches(5, 3000));
        // On the 240x320 screen, y 87 is the middle of the first row; rows are 42 apart, as
        // MinigamesFourBTest taps them.
        Emulator.tap(120, 87);
        assertTrue("a tap on the first category opens its games", Emulator.reaches(4, 3000));
        Emulator.key(FIRE);
        // Row 0 is not flagged by the fixture, so FIRE there must leave the list open.
        assertEquals("a locked row stays locked", 4, Emulator.screen());
        // Two steps down reach row 2, the one the fixture unlocked.
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertTrue("the game's menu", Emulator.reaches(6, 3000));
        assertEquals("the race was chosen", 2, ((Integer) Emulator.get("stage")).intValue());
        Emulator.key(FIRE);
        assertTrue("the game is loaded and its card shown", Emulator.reaches(60, 20000));
        Thread.sleep(300);
        Emulator.key(FIRE);
        assertTrue("the instructions", Emulator.reaches(10, 3000));
        Emulator.key(FIRE);
        assertTrue("the race runs", Emulator.reaches(14, 3000));
    }

    @Test
    public void a_intoAGameThroughTheMenusAndBackAfterItsTime() throws Exception {
        startTheRace();
        // Shorten the game's clock; the race then runs to its time-up with no input.
        Emulator.set("timeLeft", new Long(3000));
        assertTrue("time up", Emulator.reaches(12, 10000));
        assertTrue("the result", Emulator.reaches(25, 5000));
        Thread.sleep(4400);
        Emulator.key(FIRE);
        assertTrue("back in the list of categories", Emulator.reaches(5, 20000));
        // A depth of 2 matches the two Back presses below: from categories to the mode menu (41),
        // then to the main menu (2).
        assertEquals("Back walks the menus back", 2, ((Integer) Emulator.get("stateDepth")).intValue());
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(41, 3000));
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
    }

    @Test
    public void b_pauseAndResume() throws Exception {
        startTheRace();
        Thread.sleep(500);
        // Lower-left corner of the screen, where the pause key is expected.
        Emulator.tap(10, 300);
        assertTrue("the 201 key pauses the game", Emulator.reaches(13, 3000));
        long left = ((Long) Emulator.get("timeLeft")).longValue();
        Thread.sleep(1000);
        // An unchanged clock after a second shows the pause stops the game's timer.
        assertEquals("the clock stands still", left, ((Long) Emulator.get("timeLeft")).longValue());
        Emulator.key(FIRE);
        assertTrue("resume", Emulator.reaches(14, 3000));
        assertTrue("the game went on where it was", ((Boolean) Emulator.get("gameRunning")).booleanValue());
        Emulator.key(LEFT_SOFT);
        assertTrue("the left soft key pauses too", Emulator.reaches(13, 3000));
        // Five steps move the pause menu's cursor onto its quit entry; this count depends on the
        // order of that menu's entries.
        for (int i = 0; i < 5; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        assertTrue("quit goes back to the list", Emulator.reaches(5, 20000));
        assertFalse(((Boolean) Emulator.get("gameRunning")).booleanValue());
        Emulator.key(RIGHT_SOFT);
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
    }

    @Test
    public void c_exit() throws Exception {
        // This relies on the earlier tests having returned to the main menu.
        assertEquals(2, Emulator.screen());
        Emulator.key(RIGHT_SOFT);
        assertTrue("the exit screen", Emulator.reaches(72, 3000));
        long end = System.currentTimeMillis() + 5000;
        // The exit screen ends the MIDlet by itself, so the test polls for up to five seconds
        // until running turns false.
        while (((Boolean) Emulator.get("running")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse("the MIDlet has ended", ((Boolean) Emulator.get("running")).booleanValue());
    }
}
