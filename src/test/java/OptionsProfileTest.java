/*
 * Drives the emulated game from its title screen through options, profile, guide, quiz and the
 * pause menu, sending keys and taps through the Emulator helper and reading the game's named
 * fields back to check each step. The class setup reaches the main menu (screen 2) once, after
 * patching bytes of the save data. Tests share that one running game and run in name order, a_ to
 * e_; each asserts screen 2 at its start and returns there. d_options deletes the progress,
 * resetting save[327] to 0, so the tests that need the patched progress come before it.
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
 * Options, the profile, the game guide, the quiz and the help pages, reached from the title screen
 * as a player does: keys and taps on the emulated display, through the real loop. Each test starts
 * and ends on the main menu, and makes one harmless mistake that the screen's code checks for.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsProfileTest {

    /**
     * Directions and fire are sent as the number keys 2, 8, 4, 6 and 5; the soft keys use the
     * codes -6 and -7, which the tests use as OK and Back.
     */
    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Emulator.start();
        // Screen ids are plain numbers: 3 is the title, 2 the main menu; reaches waits up to the
        // given milliseconds for that screen.
        assertTrue("the title screen is reached", Emulator.reaches(3, 20000));
        // Fixture: records exist (the quiz and training are open), 2 standard tests are done, and
        // the race (game 2: category 0, row 2) has been met, so its row in the list is unlocked.
        // The options' deletion (d_options) clears them, so the tests that need them come first.
        byte[] save = (byte[]) Emulator.get("saveData");
        // The OR sets bit 0 and keeps the other bits, among them bit 2, which the profile's saved
        // birth date sets later.
        save[394] |= 1;
        save[327] = 2;
        // Four bytes per game from offset 521, the last of them marking it as met: game 2 gives
        // 521 + 8 + 3 = 532.
        save[521 + 4 * 2 + 3] = 1;
        Thread.sleep(600);
        Emulator.key(FIRE);
        assertTrue("a key on the title loads the main menu", Emulator.reaches(2, 20000));
        Thread.sleep(300);
    }

    /**
     * Each reader casts the field to one boxed type, so a field of any other type fails with a
     * ClassCastException.
     */
    static int integer(String name) throws Exception {
        return ((Integer) Emulator.get(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Emulator.get(name)).booleanValue();
    }

    static byte[] save() throws Exception {
        return (byte[]) Emulator.get("saveData");
    }

    static String text(int id) throws Exception {
        return ((String[]) Emulator.get("texts"))[id];
    }

    /** Taps row i of the main menu's side list: 0 quiz, 1 results, 2 game guide, 3 options, 4 exit. */
    static void openFromSideList(int row, int screen) throws Exception {
        assertEquals(2, Emulator.screen());
        // Side-list rows are 27 px tall from y 185 and the tap lands 11 px into the row: row 3
        // gives y 277.
        Emulator.tap(60, 185 + row * 27 + 11);
        assertTrue("side list row " + row + " opens " + screen, Emulator.reaches(screen, 3000));
        Thread.sleep(200);
    }

    static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.key(key);
        }
    }

    /** Options: music and effects off and saved, the deletion (No first), about, the defaults. */
    @Test
    public void d_options() throws Exception {
        openFromSideList(3, 50);
        Emulator.key(FIRE);
        assertFalse("row 0 turns the music off", flag("musicEnabled"));
        assertEquals("the music stops", -1, integer("currentMusic"));
        assertEquals("and is saved off", 0, save()[1] & 1);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertFalse("row 1 turns the effects off", flag("effectsEnabled"));
        assertEquals("and is saved off", 0, save()[1] & 2);
        Emulator.key(DOWN);
        // The cursor moved after the effects were turned off, so no effect sound is playing.
        assertEquals("a moving cursor plays no effect now", -1, integer("currentSound"));

        // The cursor was left on row 2, so one DOWN reaches row 3, the deletion.
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertTrue("row 3 asks before deleting the progress", Emulator.reaches(40, 3000));
        assertEquals(59, integer("dialogMessage"));
        // Yes is the dialog's first choice; one DOWN moves to No.
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertTrue("No goes back to the options", Emulator.reaches(50, 3000));
        assertEquals("nothing was deleted", 2, save()[327]);
        // Back in the options the cursor is on row 0 again, so three DOWNs reach row 3, as the
        // reopened dialog shows.
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertTrue(Emulator.reaches(40, 3000));
        Emulator.key(FIRE);
        assertTrue("Yes deletes and goes back", Emulator.reaches(50, 3000));
        assertEquals("the tests done are gone", 0, save()[327]);

        keys(DOWN, 4);
        Emulator.key(FIRE);
        assertTrue("row 4 shows the about pages", Emulator.reaches(69, 3000));
        // Four RIGHTs from page 0 would reach page 4, but the pages stop at 2, so there are three.
        keys(RIGHT, 4);
        assertEquals("the last page stays the last", 2, integer("tutorialPage"));
        assertEquals(text(438), Emulator.get("text"));
        Emulator.key(LEFT);
        assertEquals(1, integer("tutorialPage"));
        Emulator.key(RIGHT_SOFT);
        assertTrue("Back goes back to the options", Emulator.reaches(50, 3000));

        // Row 5 is below the window of 5 rows: the list scrolls and its touch rows follow.
        keys(DOWN, 5);
        Thread.sleep(200);
        // The window shows 5 rows 40 px tall from y 112; after scrolling by one, its fifth slot at
        // y 272 holds row 5.
        Emulator.tap(60, 112 + 4 * 40);
        assertTrue("the defaults turn the sound on", flag("musicEnabled") && flag("effectsEnabled"));
        // Bit 0 is the music and bit 1 the effects, so both on is 3.
        assertEquals("and are saved", 3, save()[1] & 3);
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
        Thread.sleep(200);
        assertEquals("the main menu's music plays again", 0, integer("currentMusic"));
    }

    /** The profile: name (empty first), picture, a birth date that does not exist, help, sound, language. */
    @Test
    public void e_profile() throws Exception {
        openFromSideList(3, 50);
        keys(DOWN, 2);
        Emulator.key(FIRE);
        assertTrue("row 2 asks for a profile", Emulator.reaches(40, 3000));
        assertEquals(464, integer("dialogMessage"));
        Emulator.key(FIRE);
        assertTrue("Yes opens the name entry", Emulator.reaches(54, 3000));

        // OK with an empty name keeps the name entry open.
        Emulator.key(LEFT_SOFT);
        Thread.sleep(200);
        assertEquals("an empty name is not taken", 54, Emulator.screen());
        Emulator.key(FIRE);
        for (int i = 0; i < 8; i++) {
            Emulator.key(RIGHT);
            Emulator.key(FIRE);
        }
        assertEquals("at most 8 letters: the 9th replaces the last", "ABCDEFGI", Emulator.get("playerName"));
        Emulator.key(RIGHT_SOFT);
        // Back deletes one letter, leaving ABCDEFG; the tap at (27, 111) types J.
        Emulator.tap(20 + 7, 80 + 27 - 1 + 5);
        assertEquals("delete, then a tap types the key it hits", "ABCDEFGJ", Emulator.get("playerName"));
        Emulator.key(LEFT_SOFT);
        assertTrue("OK: the picture", Emulator.reaches(55, 3000));

        Emulator.key(RIGHT);
        assertEquals(1, integer("settingChoice"));
        Emulator.key(FIRE);
        assertTrue("OK: the birth date", Emulator.reaches(56, 3000));
        int[] date = (int[]) Emulator.get("dateValues");
        assertEquals(1, date[0]);
        Emulator.tap(20, 100);
        // Tapping left of the day lowers it from 1 to 0, which wraps to 31.
        assertEquals("day 0 is the last day of January", 31, date[0]);
        Emulator.key(DOWN);
        // Raising the month to February makes day 31 invalid, so the day falls back to 1.
        Emulator.tap(220, 100);
        assertEquals(2, date[1]);
        assertEquals("31 February does not exist: day 1", 1, date[0]);
        Emulator.key(DOWN);
        // Two taps lower the year by one each, ending on 1978.
        Emulator.tap(20, 100);
        Emulator.tap(20, 100);
        assertEquals(1978, date[2]);
        Emulator.key(LEFT_SOFT);
        assertTrue("the menus load again", Emulator.reaches(0, 3000));

        byte[] save = save();
        assertEquals("the birth date is saved", 4, save[394] & 4);
        assertEquals("the picture is saved", 1, save[382]);
        // Ten bytes from 383 hold the date month first: digits as values 0 to 9 and the dots as
        // the character '.'.
        int[] digits = {0, 2, '.', 0, 1, '.', 1, 9, 7, 8};
        for (int i = 0; i < 10; i++) {
            assertEquals("date digit " + i, digits[i], save[383 + i]);
        }
        // 8 matches the eight letters of ABCDEFGJ.
        assertEquals("the name is saved", 8, save[102]);

        assertTrue("a new profile sees the help", Emulator.reaches(68, 20000));
        Thread.sleep(300);
        // Three RIGHTs reach help page 3, where fire goes on to the sound question.
        keys(RIGHT, 3);
        assertEquals(3, integer("tutorialPage"));
        Emulator.key(FIRE);
        assertTrue("then the sound question", Emulator.reaches(70, 3000));
        // Back answers No, so music and effects are both saved off.
        Emulator.key(RIGHT_SOFT);
        assertTrue("then the language", Emulator.reaches(71, 3000));
        assertFalse("No: no music", flag("musicEnabled"));
        assertEquals("saved", 0, save()[1] & 3);
        Emulator.key(FIRE);
        assertTrue("then the main menu", Emulator.reaches(2, 3000));
        Thread.sleep(200);
        assertEquals("no music plays", -1, integer("currentMusic"));

        openFromSideList(3, 50);
        keys(DOWN, 2);
        Emulator.key(FIRE);
        Thread.sleep(300);
        // With bit 2 of save[394] set, fire on row 2 leaves the options open.
        assertEquals("once a date is saved, row 2 is closed", 50, Emulator.screen());
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
    }

    /** The quiz: a key before the question does nothing; then the right answer. */
    @Test
    public void a_quiz() throws Exception {
        openFromSideList(0, 57);
        Emulator.key(DOWN);
        assertEquals("no answer before the question", 0, integer("roundState"));
        Emulator.key(FIRE);
        int question = integer("quizQuestion");
        // Questions use odd ids from 125 to 223, and the text after each id is its answer.
        assertTrue("an odd question id", question % 2 == 1 && question >= 125 && question <= 223);
        assertEquals("the question is asked", text(question), Emulator.get("text"));
        // The table is indexed from id 125, so question 127 reads answers[2].
        int right = ((int[]) Emulator.get("answers"))[question - 125];
        // Fire alone takes the answer the cursor starts on; one DOWN is pressed only when the
        // right answer is 0, and the check on screen 58 confirms the choice.
        if (right == 0) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        assertTrue(Emulator.reaches(58, 3000));
        assertEquals("the right answer was chosen", right, integer("chosenAnswer"));
        Thread.sleep(200);
        Emulator.key(FIRE);
        assertEquals("the answer is shown", text(question + 1), Emulator.get("text"));
        assertEquals(2, integer("roundState"));
        Emulator.key(LEFT_SOFT);
        assertTrue("OK goes back to the main menu", Emulator.reaches(2, 3000));
    }

    /** The game guide from the main menu: every entry, both pages; up on the first page stays. */
    @Test
    public void b_guide() throws Exception {
        openFromSideList(2, 52);
        assertEquals("the guide's menu label is no longer new", 1, save()[690]);
        boolean[] seen = new boolean[30];
        // Entries are numbered tabIndex * 5 + listOffset; there are 35 of them for 30 games, so
        // some games have more than one entry.
        for (int entry = 0; entry < 35; entry++) {
            assertEquals(entry, integer("tabIndex") * 5 + integer("listOffset"));
            seen[integer("guideGame")] = true;
            Emulator.key(UP);
            assertEquals("up on the first page stays there", 0, integer("listScroll"));
            Emulator.key(DOWN);
            assertEquals("down shows the tip", 1, integer("listScroll"));
            Emulator.key(RIGHT);
            assertEquals("the next entry starts on its first page", 0, integer("listScroll"));
        }
        for (int page = 0; page < 30; page++) {
            assertTrue("game " + page + " has an entry", seen[page]);
        }
        assertEquals("after the 35th, the first again", 0, integer("tabIndex") * 5 + integer("listOffset"));
        Emulator.key(LEFT);
        // Left from entry 0 wraps to 34, which shows game 29.
        assertEquals("left from the first: the last", 34, integer("tabIndex") * 5 + integer("listOffset"));
        assertEquals(29, integer("guideGame"));
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
    }

    /** In a game: the pause's guide page of that game and its sound options. */
    @Test
    public void c_pauseGuideAndSound() throws Exception {
        assertEquals(2, Emulator.screen());
        // Training is the main menu's row 1; the race is category 0, row 2, and runs on screen 14.
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertTrue("Training opens the mode menu", Emulator.reaches(41, 3000));
        Emulator.key(FIRE);
        assertTrue(Emulator.reaches(5, 3000));
        Emulator.key(FIRE);
        assertTrue(Emulator.reaches(4, 3000));
        keys(DOWN, 2);
        Emulator.key(FIRE);
        assertTrue("the race's menu", Emulator.reaches(6, 3000));
        Emulator.key(FIRE);
        assertTrue(Emulator.reaches(60, 20000));
        Thread.sleep(300);
        Emulator.key(FIRE);
        assertTrue(Emulator.reaches(10, 3000));
        Emulator.key(FIRE);
        assertTrue("the race runs", Emulator.reaches(14, 3000));
        Thread.sleep(500);

        // A tap near the bottom-left corner of the running race opens the pause.
        Emulator.tap(10, 300);
        assertTrue("pause", Emulator.reaches(13, 3000));
        // The pause's rows, counted from the top: 2 the guide, 3 the sound options, 5 quit.
        keys(DOWN, 2);
        Emulator.key(FIRE);
        assertTrue("the guide from the pause", Emulator.reaches(52, 3000));
        assertEquals("the race's own entry", 2, integer("guideGame"));
        Emulator.key(RIGHT);
        assertEquals("no other entry from the pause", 2, integer("guideGame"));
        Emulator.tap(120, 270);
        assertEquals("a tap on the down arrow shows the tip", 1, integer("listScroll"));
        Emulator.key(RIGHT_SOFT);
        assertTrue("back to the pause", Emulator.reaches(13, 3000));

        keys(DOWN, 3);
        Emulator.key(FIRE);
        assertTrue("the sound options over the game", Emulator.reaches(51, 3000));
        // Fire toggles: music off, then on again, each saved in bit 0 of save[1].
        Emulator.key(FIRE);
        assertFalse("music off", flag("musicEnabled"));
        assertEquals("the game's music stops", -1, integer("currentMusic"));
        assertEquals("saved off", 0, save()[1] & 1);
        Emulator.key(FIRE);
        assertTrue("and on again", flag("musicEnabled"));
        assertEquals("saved on", 1, save()[1] & 1);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertFalse("effects off", flag("effectsEnabled"));
        assertEquals("saved off", 0, save()[1] & 2);
        Emulator.key(FIRE);
        assertTrue("and on again", flag("effectsEnabled"));
        Emulator.key(RIGHT_SOFT);
        assertTrue("back to the pause", Emulator.reaches(13, 3000));
        Emulator.key(RIGHT_SOFT);
        assertTrue("the race goes on", Emulator.reaches(14, 3000));
        assertTrue(flag("gameRunning"));

        // The left soft key pauses again with the cursor on row 0, so five DOWNs reach quit.
        Emulator.key(LEFT_SOFT);
        assertTrue(Emulator.reaches(13, 3000));
        keys(DOWN, 5);
        Emulator.key(FIRE);
        assertTrue("quit goes back to the list", Emulator.reaches(5, 20000));
        // Back twice: the list goes to the mode menu (41), then to the main menu.
        Emulator.key(RIGHT_SOFT);
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
        Thread.sleep(300);
    }
}
