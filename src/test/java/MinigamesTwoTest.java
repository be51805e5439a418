import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Minigames II (screens 20, 21, 22, 23, 26, 27, 28), each played as a player does: from the main
 * menu through training, its category and its game menu, a right answer and a wrong one (by keys
 * and by taps), then the clock runs out and the result shows. The right answer is read from the
 * game's state, as the player reads it from the screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigamesTwoTest {

    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Emulator.start();
        assertTrue("the title screen is reached", Emulator.reaches(3, 20000));
        // Fixture: records exist (training is open) and each game of this class has been met, so
        // its row in the list is unlocked.
        byte[] save = (byte[]) Emulator.get("saveData");
        save[394] |= 1;
        // Game 8 is category 1, row 3. Its met flag is byte 521 + 32 + 3 = 556.
        int[] games = {8, 9, 10, 11, 13, 14, 15};
        for (int i = 0; i < games.length; i++) {
            save[521 + 4 * games[i] + 3] = 1;
        }
        Thread.sleep(600);
        Emulator.key(FIRE);
        assertTrue("a key on the title loads the main menu", Emulator.reaches(2, 20000));
    }

    static int getInt(String name) throws Exception {
        // Casts to Integer, so every field read here must be an int.
        return ((Integer) Emulator.get(name)).intValue();
    }

    static boolean waitFor(final String name, final int value, long ms) throws Exception {
        // Polls the field until it equals value or ms have passed, and returns whether it did.
        return Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return getInt(name) == value;
            }
        }, ms);
    }

    /** Moves the list cursor to row by the up and down keys. */
    static void moveCursorTo(int row) throws Exception {
        for (int i = 0; i < 10 && getInt("cursor") != row; i++) {
            Emulator.key(getInt("cursor") < row ? DOWN : UP);
        }
        assertEquals("the cursor is on row " + row, row, getInt("cursor"));
    }

    /** Main menu -> training -> category -> its games -> the game's menu -> loader -> card -> instructions -> game. */
    static void startGame(int game, int screen) throws Exception {
        // Starts only from the main menu, where the previous test's timeUpAndResult ends.
        assertEquals(2, Emulator.screen());
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertTrue("Training opens the mode menu", Emulator.reaches(41, 3000));
        Emulator.key(FIRE);
        assertTrue("the categories", Emulator.reaches(5, 3000));
        moveCursorTo(game / 5);
        Emulator.key(FIRE);
        assertTrue("the category's games", Emulator.reaches(4, 3000));
        moveCursorTo(game % 5);
        Emulator.key(FIRE);
        assertTrue("the game's menu", Emulator.reaches(6, 3000));
        assertEquals("the game chosen", game, getInt("stage"));
        // FIRE on the game's menu takes its first row.
        Emulator.key(FIRE);
        assertTrue("the game is loaded and its card shown", Emulator.reaches(60, 20000));
        Thread.sleep(300);
        Emulator.key(FIRE);
        assertTrue("the instructions", Emulator.reaches(10, 3000));
        Emulator.key(FIRE);
        assertTrue("the game runs", Emulator.reaches(screen, 3000));
        // The game's screen is reached before its content shows. Taps and keys wait for
        // contentVisible.
        assertTrue("the game shows after its banner", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.get("contentVisible")).booleanValue();
            }
        }, 3000));
    }

    /** A round was answered: the feedback shows with the answer counted, and the game goes on. */
    static void feedback(int screen, int rights, int wrongs) throws Exception {
        assertTrue("the feedback", Emulator.reaches(11, 3000));
        // Running totals over the game: after the second round, 1 right and 1 wrong.
        assertEquals("right answers", rights, getInt("rightAnswers"));
        assertEquals("wrong answers", wrongs, getInt("wrongAnswers"));
        assertTrue("the next round", Emulator.reaches(screen, 3000));
    }

    /** The clock runs out: time up, the result, and back in the categories, then the main menu. */
    static void timeUpAndResult(int rights, int wrongs) throws Exception {
        // With 1 s left, the game ends within the 5 s waits below.
        Emulator.set("timeLeft", new Long(1000));
        assertTrue("time up", Emulator.reaches(12, 5000));
        assertTrue("the result", Emulator.reaches(25, 5000));
        assertEquals("right answers in the result", rights, getInt("rightAnswers"));
        assertEquals("wrong answers in the result", wrongs, getInt("wrongAnswers"));
        Thread.sleep(4400);
        Emulator.key(FIRE);
        assertTrue("back in the list of categories", Emulator.reaches(5, 20000));
        // Two right soft keys: from the categories to the mode menu (41), then to the main menu
        // (2), where the next test starts.
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(41, 3000));
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
    }

    /** Moves the answer cursor (selectedIndex) with the right key until it is on cell. */
    static void selectWithKeys(int cell) throws Exception {
        // At most 10 presses of right. The assert fails if cell was not reached.
        for (int i = 0; i < 10 && getInt("selectedIndex") != cell; i++) {
            Emulator.key(RIGHT);
        }
        assertEquals(cell, getInt("selectedIndex"));
    }

    @Test
    public void a_cargoTrain() throws Exception {
        startGame(8, 20);
        // The train passes, then the wagon row comes up: tap the wagon that carried the cargo.
        assertTrue("the wagons to choose from", waitFor("phase", 3, 20000));
        int n = ((int[]) Emulator.get("symbols")).length;
        // Wagons are 57 wide, centred in 240. With 3 wagons, left is 34 and wagon 1 is tapped at x
        // 34 + 57 + 28 = 119.
        int left = (240 - n * 57) / 2;
        Emulator.tap(left + getInt("correctIndex") * 57 + 28, 270);
        feedback(20, 1, 0);
        // The next train: a wrong wagon, chosen by keys.
        assertTrue(waitFor("phase", 3, 20000));
        // For n of 2 or more, (correct + 1) % n is never the right wagon.
        selectWithKeys((getInt("correctIndex") + 1) % n);
        Emulator.key(FIRE);
        feedback(20, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void b_columnMemory() throws Exception {
        startGame(9, 21);
        // The items drop into the columns: tap the column that holds the target.
        assertTrue("the question", waitFor("phase", 3, 15000));
        // memoryIndex is the column holding the target. tapButton reports whether a button with
        // that index was hit.
        assertTrue(Emulator.tapButton(getInt("memoryIndex")));
        // This game shows its feedback itself (phase 4), then drops the next items.
        assertTrue("the feedback", waitFor("phase", 4, 3000));
        assertEquals(1, getInt("rightAnswers"));
        assertTrue("the next round", waitFor("phase", 2, 3000));
        // A wrong column by keys: left is column 0, right column 1.
        assertTrue(waitFor("phase", 3, 15000));
        Emulator.key(getInt("memoryIndex") == 0 ? RIGHT : LEFT);
        assertTrue(waitFor("phase", 4, 3000));
        assertEquals(1, getInt("wrongAnswers"));
        timeUpAndResult(1, 1);
    }

    @Test
    public void c_padSequence() throws Exception {
        startGame(10, 22);
        // The pads light up in turn; then tap them in the same order.
        assertTrue("the player's turn", waitFor("phase", 3, 15000));
        int[] sequence = (int[]) Emulator.get("sequence");
        for (int i = 0; i < sequence.length; i++) {
            // Each pad is tapped in the order it lit, and the whole sequence makes one answer.
            assertTrue(Emulator.tapButton(sequence[i]));
        }
        feedback(22, 1, 0);
        // The next sequence: a wrong first pad by keys (right, down, left, up are pads 0..3).
        assertTrue(waitFor("phase", 3, 15000));
        int[] keys = {RIGHT, DOWN, LEFT, UP};
        // (first pad + 1) % 4 is another pad, so the first key already counts as wrong.
        Emulator.key(keys[(((int[]) Emulator.get("sequence"))[0] + 1) % 4]);
        feedback(22, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void d_numberSequence() throws Exception {
        startGame(11, 23);
        // Type the missing number on the keypad by taps.
        String answer = "" + getInt("targetValue");
        for (int i = 0; i < answer.length(); i++) {
            // Keypad buttons are indexed by digit: 42 taps button 4, then button 2.
            assertTrue(Emulator.tapButton(answer.charAt(i) - '0'));
        }
        feedback(23, 1, 0);
        // The next sequence: a wrong number with the right digit count, typed with the digit keys.
        int target = getInt("targetValue");
        // Same tens, with the last digit one up and wrapping: 47 gives 48, 39 gives 30, 9 gives 0.
        String wrong = "" + (target / 10 * 10 + (target % 10 + 1) % 10);
        for (int i = 0; i < wrong.length(); i++) {
            Emulator.key(Canvas.KEY_NUM0 + wrong.charAt(i) - '0');
        }
        feedback(23, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void e_pipeMatch() throws Exception {
        startGame(13, 26);
        // The board and the thumbnails come in: tap the thumbnail whose pipes join the ends.
        assertTrue("the thumbnails to choose from", waitFor("phase", 2, 10000));
        int n = ((int[]) Emulator.get("symbols")).length;
        // Thumbnails are 55 wide, centred in 240. With 4 of them, left is 10 and index 2 is tapped
        // at x 10 + 110 + 27 = 147.
        int left = (240 - n * 55) / 2;
        Emulator.tap(left + getInt("correctIndex") * 55 + 27, 266);
        feedback(26, 1, 0);
        // The next board: a wrong thumbnail, chosen by keys.
        assertTrue(waitFor("phase", 2, 10000));
        selectWithKeys((getInt("correctIndex") + 1) % n);
        Emulator.key(FIRE);
        feedback(26, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void f_wordMemory() throws Exception {
        startGame(14, 27);
        // The list is shown, then comes back with a word missing: tap the missing word.
        assertTrue("the choices", waitFor("phase", 1, 15000));
        assertTrue(Emulator.tapButton(getInt("correctChoice")));
        feedback(27, 1, 0);
        // The next list: a wrong word, chosen by keys.
        assertTrue(waitFor("phase", 1, 15000));
        int n = getInt("choiceCount");
        // Right is pressed only while the cursor is on the right word, at most choiceCount times,
        // so FIRE takes another word.
        for (int i = 0; i < n && getInt("choiceSelection") == getInt("correctChoice"); i++) {
            Emulator.key(RIGHT);
        }
        Emulator.key(FIRE);
        feedback(27, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void g_tileMemory() throws Exception {
        startGame(15, 28);
        // The option row comes up under the boards: tap the tile of the marked cell.
        assertTrue("the tiles to choose from", waitFor("phase", 1, 10000));
        // tapButton needs the option row's buttons, which are added after phase 1 begins.
        assertTrue("the row's buttons", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.get("buttonsAdded")).booleanValue();
            }
        }, 3000));
        assertTrue(Emulator.tapButton(getInt("correctIndex")));
        feedback(28, 1, 0);
        // After a right tile the next cell is marked (stackTop 1). The wrong tile is given for
        // that cell.
        assertEquals("the next cell is marked", 1, getInt("stackTop"));
        // A wrong tile for it, chosen by keys.
        assertTrue(waitFor("phase", 1, 10000));
        selectWithKeys((getInt("correctIndex") + 1) % getInt("choiceCount"));
        Emulator.key(FIRE);
        feedback(28, 1, 1);
        timeUpAndResult(1, 1);
    }
}
