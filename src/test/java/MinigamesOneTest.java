import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Minigames I (screens 8, 14 with the number entry 7, 15, 16, 17, 18, 19), each played as a
 * player does: from the main menu through training, its category and its game menu, a right
 * answer and a wrong one (by keys and by taps), then the clock runs out and the result shows.
 * The right answer is read from the game's state, as the player reads it from the screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigamesOneTest {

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
        // Games 0 to 7 are those of this class. Each uses the same four-byte entry as in the other
        // minigame tests.
        for (int game = 0; game < 8; game++) {
            save[521 + 4 * game + 3] = 1;
        }
        Thread.sleep(600);
        Emulator.key(FIRE);
        assertTrue("a key on the title loads the main menu", Emulator.reaches(2, 20000));
    }

    static int getInt(String name) throws Exception {
        return ((Integer) Emulator.get(name)).intValue();
    }

    /** A field of one of the game's objects (a Tile or a Deck). */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones. setAccessible allows private ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int intField(Object o, String name) throws Exception {
        return ((Integer) field(o, name)).intValue();
    }

    static boolean waitFor(final String name, final int value, long ms) throws Exception {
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
        Emulator.key(FIRE);
        assertTrue("the game is loaded and its card shown", Emulator.reaches(60, 20000));
        Thread.sleep(300);
        Emulator.key(FIRE);
        assertTrue("the instructions", Emulator.reaches(10, 3000));
        Emulator.key(FIRE);
        assertTrue("the game runs", Emulator.reaches(screen, 3000));
        assertTrue("the game shows after its banner", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.get("contentVisible")).booleanValue();
            }
        }, 3000));
    }

    /** A round was answered: the feedback shows with the answer counted, and the game goes on. */
    static void feedback(int screen, int rights, int wrongs) throws Exception {
        assertTrue("the feedback", Emulator.reaches(11, 5000));
        assertEquals("right answers", rights, getInt("rightAnswers"));
        assertEquals("wrong answers", wrongs, getInt("wrongAnswers"));
        assertTrue("the next round", Emulator.reaches(screen, 3000));
        // The state read right after this belongs to the new round only once needsSetup clears.
        assertTrue("the next round is built", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) Emulator.get("needsSetup")).booleanValue();
            }
        }, 3000));
    }

    /** The clock runs out: time up, the result, and back in the categories, then the main menu. */
    static void timeUpAndResult(int rights, int wrongs) throws Exception {
        Emulator.set("timeLeft", new Long(1000));
        assertTrue("time up", Emulator.reaches(12, 5000));
        assertTrue("the result", Emulator.reaches(25, 5000));
        assertEquals("right answers in the result", rights, getInt("rightAnswers"));
        assertEquals("wrong answers in the result", wrongs, getInt("wrongAnswers"));
        Thread.sleep(4400);
        Emulator.key(FIRE);
        assertTrue("back in the list of categories", Emulator.reaches(5, 20000));
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(41, 3000));
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
    }

    /** Types n on the keypad of the number entry (7) or of the block count: by keys or by taps. */
    static void typeNumber(int n, boolean taps) throws Exception {
        // Digits go most significant first. A tap uses the digit itself as the button index.
        String s = "" + n;
        for (int i = 0; i < s.length(); i++) {
            int digit = s.charAt(i) - '0';
            if (taps) {
                assertTrue("the keypad's key " + digit, Emulator.tapButton(digit));
            } else {
                Emulator.key(Canvas.KEY_NUM0 + digit);
            }
        }
    }

    /** A number of the same length as n that is not n. */
    static int wrongNumber(int n) {
        // The digit count is kept so the entry takes as many keys: 5 gives 6, 9 gives 8, 99 gives
        // 98.
        return ("" + (n + 1)).length() == ("" + n).length() ? n + 1 : n - 1;
    }

    /** Moves the answer cursor (selectedIndex) with the right key until it is on cell. */
    static void selectWithKeys(String name, int cell) throws Exception {
        for (int i = 0; i < 12 && getInt(name) != cell; i++) {
            Emulator.key(RIGHT);
        }
        assertEquals(cell, getInt(name));
    }

    @Test
    public void a_colourTiles() throws Exception {
        startGame(0, 8);
        // The board is shown, then hidden: tap the tiles of the target colour.
        assertTrue("the board is hidden", waitFor("phase", 1, 10000));
        Object[][] tiles = (Object[][]) Emulator.get("tiles");
        int cols = getInt("boardCols");
        int rows = getInt("boardRows");
        int goal = getInt("goalCount");
        int found = 0;
        // Buttons are numbered column by column (x * rows + y), so with 4 rows tile (2, 1) is
        // button 9. Tapping stops once goalCount tiles are found.
        for (int x = 0; x < cols && found < goal; x++) {
            for (int y = 0; y < rows && found < goal; y++) {
                if (intField(tiles[x][y], "color") == getInt("targetColor")) {
                    // Each tap is sent only while the board is still hidden.
                    assertTrue(waitFor("phase", 1, 2000));
                    assertTrue(Emulator.tapButton(x * rows + y));
                    found++;
                }
            }
        }
        feedback(8, 1, 0);
        // The next board: the cursor, moved by keys, uncovers a tile of another colour.
        assertTrue(waitFor("phase", 1, 10000));
        tiles = (Object[][]) Emulator.get("tiles");
        rows = getInt("boardRows");
        int wrong = -1;
        for (int x = 0; x < getInt("boardCols") && wrong < 0; x++) {
            for (int y = 0; y < rows && wrong < 0; y++) {
                if (intField(tiles[x][y], "color") != getInt("targetColor")) {
                    wrong = x * rows + y;
                }
            }
        }
        // The cursor goes right to the column and then down to the row, with at most six presses
        // each.
        for (int i = 0; i < 6 && getInt("cursorX") != wrong / rows; i++) {
            Emulator.key(RIGHT);
        }
        for (int i = 0; i < 6 && getInt("cursorY") != wrong % rows; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        feedback(8, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void b_raceWatch() throws Exception {
        startGame(2, 14);
        // The race is run; then the place is typed on the number entry.
        assertTrue("the number entry after the race", Emulator.reaches(7, 30000));
        typeNumber(getInt("targetValue"), false);
        feedback(14, 1, 0);
        assertTrue(Emulator.reaches(7, 30000));
        typeNumber(wrongNumber(getInt("targetValue")), true);
        feedback(14, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void c_whichWay() throws Exception {
        startGame(3, 15);
        // The items fly to their lanes; the marked one's lane is the answer: by keys.
        int[] laneKeys = {LEFT, RIGHT, UP, DOWN};
        int[] laneIds = {516, 2049, 130, 8200};
        assertTrue("the question", waitFor("phase", 3, 15000));
        Vector items = (Vector) field(Emulator.get("mainDeck"), "items");
        int lane = intField(items.elementAt(getInt("answerIndex")), "kind");
        Emulator.key(laneKeys[lane]);
        // This game shows its feedback itself (phase 4), then sends the next items.
        assertTrue("the feedback", waitFor("phase", 4, 3000));
        assertTrue(waitFor("rightAnswers", 1, 3000));
        // The next round: a wrong lane, tapped.
        assertTrue(waitFor("phase", 3, 15000));
        items = (Vector) field(Emulator.get("mainDeck"), "items");
        lane = intField(items.elementAt(getInt("answerIndex")), "kind");
        // Keys and ids pair by index, so lanes 0 and 2 give laneIds[1], and lanes 1 and 3 give
        // laneIds[0]. The tapped lane is therefore never the answer's.
        final int wrongLane = laneIds[1 - lane % 2];
        // tapButton fails while the button is not there yet, so it is retried for up to two
        // seconds.
        assertTrue("the lane's button is there and tapped", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.tapButton(wrongLane);
            }
        }, 2000));
        assertTrue(waitFor("wrongAnswers", 1, 3000));
        assertEquals(1, getInt("rightAnswers"));
        timeUpAndResult(1, 1);
    }

    @Test
    public void d_symbolCount() throws Exception {
        startGame(4, 16);
        // The symbols flash; then how many of the asked one there were is typed.
        assertTrue("the number entry after the symbols", Emulator.reaches(7, 20000));
        assertEquals(getInt("repeatCount"), getInt("targetValue"));
        typeNumber(getInt("targetValue"), true);
        feedback(16, 1, 0);
        assertTrue(Emulator.reaches(7, 20000));
        Thread.sleep(100);
        // The taps of the last entry must leave no key shown as pressed on the new one.
        assertEquals("the new entry shows no key as pressed", 0, getInt("pressedKey"));
        typeNumber(wrongNumber(getInt("targetValue")), false);
        feedback(16, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void e_spotlight() throws Exception {
        startGame(5, 17);
        // The spotlight moves over the board; then the symbol it never showed is chosen by keys.
        assertTrue("the choice row", waitFor("phase", 3, 10000));
        selectWithKeys("selectedIndex", getInt("correctIndex"));
        Emulator.key(FIRE);
        feedback(17, 1, 0);
        // The next board: a wrong symbol, tapped.
        assertTrue(waitFor("phase", 3, 10000));
        // The next symbol wraps round, so it is never the correct one.
        assertTrue(Emulator.tapButton((getInt("correctIndex") + 1) % getInt("choiceCount")));
        feedback(17, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void f_blockCount() throws Exception {
        startGame(6, 18);
        // The stack is built; the blocks are counted and typed on the keypad below it.
        assertTrue("the count is asked", waitFor("phase", 1, 10000));
        typeNumber(getInt("targetValue"), true);
        feedback(18, 1, 0);
        assertTrue(waitFor("phase", 1, 10000));
        typeNumber(wrongNumber(getInt("targetValue")), false);
        feedback(18, 1, 1);
        timeUpAndResult(1, 1);
    }

    @Test
    public void g_numberOrder() throws Exception {
        startGame(7, 19);
        // The numbers are tapped from the smallest up.
        assertTrue(waitFor("result", 0, 3000));
        int[] expected = (int[]) Emulator.get("expectedOrder");
        int[] values = (int[]) Emulator.get("sortValues");
        int[] order = (int[]) Emulator.get("slotOrder");
        for (int k = 0; k < getInt("pickTarget"); k++) {
            for (int i = 0; i < order.length; i++) {
                // Every slot holding the expected value is tapped, so repeated numbers are each
                // picked.
                if (values[order[i]] == expected[k]) {
                    assertTrue(Emulator.tapButton(i));
                }
            }
        }
        feedback(19, 1, 0);
        // The next numbers: the cursor, moved by keys, picks one that is not the smallest.
        expected = (int[]) Emulator.get("expectedOrder");
        values = (int[]) Emulator.get("sortValues");
        order = (int[]) Emulator.get("slotOrder");
        int wrong = 0;
        // The first slot whose value is not the smallest is the wrong pick, and the selection
        // index is that slot.
        while (values[order[wrong]] == expected[0]) {
            wrong++;
        }
        selectWithKeys("selection", wrong);
        Emulator.key(FIRE);
        feedback(19, 1, 1);
        timeUpAndResult(1, 1);
    }
}
