import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Minigames III, each reached through the menus and played as a player would: a right answer and
 * a wrong one (with keys and with taps), then the clock runs out and the result shows.
 */
public class MinigamesThreeTest {

    /**
     * Key codes are sent as the phone's digit keys; FIRE is the 5 key.
     */
    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Emulator.start();
        assertTrue("the title screen is reached", Emulator.reaches(3, 20000));
        // Fixture: records exist (training is open) and games 16..21 have been met in a test, so
        // their rows in the lists are unlocked.
        byte[] save = (byte[]) Emulator.get("saveData");
        save[394] |= 1;
        for (int game = 16; game <= 21; game++) {
            // Each game has 4 bytes from 521, and the fourth is its met flag. For game 16 that is
            // byte 521 + 64 + 3 = 588.
            save[521 + 4 * game + 3] = 1;
        }
        Thread.sleep(600);
        Emulator.key(FIRE);
        assertTrue("the main menu", Emulator.reaches(2, 20000));
    }

    static int value(String name) throws Exception {
        // Reads through Number, so int, long or byte fields all work.
        return ((Number) Emulator.get(name)).intValue();
    }

    /** Moves the list's cursor to row and chooses it. */
    static void choose(int row) throws Exception {
        // At most 10 presses. The assert below fails if the row was not reached.
        for (int i = 0; i < 10 && value("cursor") != row; i++) {
            Emulator.key(value("cursor") < row ? DOWN : UP);
        }
        assertEquals(row, value("cursor"));
        Emulator.key(FIRE);
    }

    /** Main menu (or the list of categories) -> the game's category -> the game -> level 0 -> the game. */
    static void play(int game, int screen) throws Exception {
        // Only a test run straight after the fixture starts on the main menu. endsOnTime leaves
        // the list of categories, so later tests skip this step whatever order JUnit runs them in.
        if (Emulator.screen() == 2) {
            Emulator.key(DOWN);
            Emulator.key(FIRE);
            assertTrue("Training", Emulator.reaches(41, 3000));
            Emulator.key(FIRE);
        }
        assertTrue("the categories", Emulator.reaches(5, 3000));
        // Five games to a category: game 17 is category 3, row 2.
        choose(game / 5);
        assertTrue("the category's games", Emulator.reaches(4, 3000));
        choose(game % 5);
        assertTrue("the game's menu", Emulator.reaches(6, 3000));
        assertEquals("the game was chosen", game, value("stage"));
        // Row 0 of the game's menu is level 0.
        choose(0);
        assertTrue("the game is loaded and its card shown", Emulator.reaches(60, 20000));
        Thread.sleep(300);
        Emulator.key(FIRE);
        assertTrue("the instructions", Emulator.reaches(10, 3000));
        Emulator.key(FIRE);
        assertTrue("the game runs", Emulator.reaches(screen, 3000));
        Thread.sleep(400);
    }

    /** The answer just given is judged on the feedback screen, then the next round is up. */
    static void judged(int expected, int screen) throws Exception {
        assertTrue("the feedback", Emulator.reaches(11, 3000));
        assertEquals("the answer's result", expected, value("result"));
        assertTrue("the next round", Emulator.reaches(screen, 3000));
        Thread.sleep(300);
    }

    /** The clock runs out: time-up, then the result with one right and one wrong answer; back to the list. */
    static void endsOnTime() throws Exception {
        // With 1.5 s left, the game ends well within the 5 s waits below.
        Emulator.set("timeLeft", new Long(1500));
        assertTrue("time up", Emulator.reaches(12, 5000));
        assertTrue("the result", Emulator.reaches(25, 5000));
        // The counts cover the whole game, so they are the two rounds just played.
        assertEquals("one right answer", 1, value("rightAnswers"));
        assertEquals("one wrong answer", 1, value("wrongAnswers"));
        Thread.sleep(4400);
        Emulator.key(FIRE);
        assertTrue("back in the list of categories", Emulator.reaches(5, 20000));
    }

    @Test
    public void trianglesTypedCount() throws Exception {
        play(16, 29);
        int count = value("targetValue");
        assertEquals("the figure's triangles", ((int[][]) Emulator.get("triangles")).length, count);
        // The count is typed digit by digit with the number keys: 12 is KEY_NUM1, then KEY_NUM2.
        String typed = "" + count;
        for (int i = 0; i < typed.length(); i++) {
            Emulator.key(Canvas.KEY_NUM0 + typed.charAt(i) - '0');
        }
        judged(1, 29);
        // A wrong count typed on the screen's keypad: digit d is key (d + 9) % 10, five to a row.
        String wrong = "" + (value("targetValue") + 1);
        // When one more adds a digit (9 to 10), "1" is typed instead.
        wrong = wrong.length() == ("" + value("targetValue")).length() ? wrong : "1";
        for (int i = 0; i < wrong.length(); i++) {
            // Digit 1 is key 0 at (50, 190). Digit 7 is key 6 at (85, 220). Digit 0 is key 9 at
            // (190, 220).
            int k = (wrong.charAt(i) - '0' + 9) % 10;
            Emulator.tap(50 + k % 5 * 35, 190 + k / 5 * 30);
        }
        judged(-1, 29);
        endsOnTime();
    }

    @Test
    public void cardsHiddenCard() throws Exception {
        play(17, 30);
        // The 6 key moves the selection to the right, with at most 4 presses.
        for (int i = 0; i < 4 && value("choiceSelection") != value("correctChoice"); i++) {
            Emulator.key(Canvas.KEY_NUM6);
        }
        Emulator.key(FIRE);
        judged(1, 30);
        int wrong = (value("correctChoice") + 1) % value("choiceCount");
        // Tap points of the two choices as x, y pairs. Only two are listed, hence the check that
        // the level has two choices.
        int[] at = {80, 265, 160, 265};
        assertEquals("two choices at the first level", 2, value("choiceCount"));
        Emulator.tap(at[wrong * 2], at[wrong * 2 + 1]);
        judged(-1, 30);
        endsOnTime();
    }

    @Test
    public void mazeOfSwitchingWalls() throws Exception {
        play(18, 32);
        // The first level's maze has no switches: its solution stays open. One short key press a step.
        int[] path = (int[]) Emulator.get("solutionPath");
        int[] keys = {Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
        // solutionPath is flat x, y pairs, and each step compares a point with the one before.
        // From (3, 4) to (3, 3), dy is -1: side 1, the 2 key.
        for (int i = 2; i < path.length; i += 2) {
            Emulator.key(keys[side(path[i] - path[i - 2], path[i + 1] - path[i - 1])], 30);
            Thread.sleep(60);
        }
        judged(1, 32);
        // Taps on the arrows, back and forth on the first step, until the moves run out.
        path = (int[]) Emulator.get("solutionPath");
        int go = side(path[2] - path[0], path[3] - path[1]);
        // Arrow tap points in side()'s order: left, up, right, down.
        int[][] arrows = {{20, 170}, {120, 75}, {220, 170}, {120, 270}};
        // Going one step and back never reaches the goal. The loop ends when the screen leaves 32,
        // after at most 200 taps.
        for (int i = 0; i < 200 && Emulator.screen() == 32; i++) {
            // (go + 2) % 4 is the opposite side: 0 and 2, 1 and 3.
            int s = i % 2 == 0 ? go : (go + 2) % 4;
            Emulator.tap(arrows[s][0], arrows[s][1]);
            Thread.sleep(100);
        }
        judged(-1, 32);
        endsOnTime();
    }

    /**
     * Maps a step to 0 left, 1 up, 2 right or 3 down. A step of (0, 0) also gives 3.
     */
    static int side(int dx, int dy) {
        return dx < 0 ? 0 : dy < 0 ? 1 : dx > 0 ? 2 : 3;
    }

    @Test
    public void piecesSum() throws Exception {
        play(19, 33);
        // Keys are pressed only once the choices are in, at phase 1.
        assertTrue("the choices slide in", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return value("phase") == 1;
            }
        }, 3000));
        for (int i = 0; i < 3 && value("selectedIndex") != value("correctIndex"); i++) {
            Emulator.key(Canvas.KEY_NUM6);
        }
        Emulator.key(FIRE);
        judged(1, 33);
        Thread.sleep(500);
        int wrong = (value("correctIndex") + 1) % 3;
        // Three choices 55 apart from x 64: index 2 is tapped at (174, 260).
        Emulator.tap(64 + wrong * 55, 260);
        judged(-1, 33);
        endsOnTime();
    }

    @Test
    public void oddWordOut() throws Exception {
        play(20, 34);
        Thread.sleep(500);
        int words = ((String[]) Emulator.get("menuWords")).length;
        // Down moves through the words, with at most one press per word.
        for (int i = 0; i < words && value("choiceSelection") != value("oddWord"); i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        judged(1, 34);
        Thread.sleep(700);
        int wrong = (value("oddWord") + 1) % ((String[]) Emulator.get("menuWords")).length;
        // wordLayout[i][1] is word i's y. The tap lands 10 below it.
        Emulator.tap(120, ((int[][]) Emulator.get("wordLayout"))[wrong][1] + 10);
        judged(-1, 34);
        endsOnTime();
    }

    @Test
    public void anagramWord() throws Exception {
        play(21, 35);
        int options = ((int[]) Emulator.get("anagramOptions")).length;
        for (int i = 0; i < options && value("choiceSelection") != value("anagramAnswer"); i++) {
            Emulator.key(Canvas.KEY_NUM6);
        }
        Emulator.key(FIRE);
        judged(1, 35);
        assertEquals("two choices at the first level", 2, ((int[]) Emulator.get("anagramOptions")).length);
        int wrong = (value("anagramAnswer") + 1) % 2;
        // Two choices 110 apart, at x 65 or x 175.
        Emulator.tap(65 + wrong * 110, 260);
        judged(-1, 35);
        endsOnTime();
    }
}
