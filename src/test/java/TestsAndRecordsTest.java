import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests of the game (the standard test, test A, test B), their scores, the saved progress and
 * what the records, statistics and graphs show of it, as a player goes: keys and taps on the
 * emulated display, through the real loop. The record store is a file under target/, so that the
 * last test finds the runs again after the MIDlet is started anew.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestsAndRecordsTest {

    static final int FIRE = Canvas.KEY_NUM5;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int RIGHT = Canvas.KEY_NUM6;
    /**
     * The right soft key's code as the emulated display reports it; back() sends it as Back.
     */
    static final int RIGHT_SOFT = -7;
    static final String STORE = "target/tests-and-records-store";

    /** A new player: no record store yet. */
    @BeforeClass
    public static void startWithANewProfile() throws Exception {
        deleteAll(new File(STORE));
        Emulator.startWithStore(STORE);
        assertTrue("the title screen is reached", Emulator.reaches(3, 20000));
    }

    static byte[] save() throws Exception {
        return (byte[]) Emulator.get("saveData");
    }

    static int intOf(String name) throws Exception {
        return ((Integer) Emulator.get(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Emulator.get(name)).booleanValue();
    }

    static int[] skills() throws Exception {
        return (int[]) Emulator.get("skillLevels");
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, so the recursion stops there
        // and delete's result is ignored.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteAll(children[i]);
            }
        }
        f.delete();
    }

    /** Main menu -> Test -> the test menu 41 -> row (0 standard, 1 test A, 2 test B). */
    static void chooseTest(int row) throws Exception {
        assertEquals(2, Emulator.screen());
        Emulator.key(FIRE);
        assertTrue("Test opens the test menu", Emulator.reaches(41, 3000));
        assertEquals("in test mode", 1, intOf("gameMode"));
        for (int i = 0; i < row; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
    }

    /** The loader, the game's card, its instructions, then the game; returns its screen. */
    static int startGame(int round) throws Exception {
        assertTrue("game " + round + " is loaded and its card shown", Emulator.reaches(60, 20000));
        assertEquals("round " + round, round, intOf("roundIndex"));
        Thread.sleep(300);
        Emulator.key(FIRE);
        assertTrue("its instructions", Emulator.reaches(10, 3000));
        Emulator.key(FIRE);
        int game = intOf("gameScreen");
        assertTrue("the game runs", Emulator.reaches(game, 3000));
        return game;
    }

    /**
     * One game of a timed test, played to its time-up (fixture: its clock is shortened to 2 s),
     * then 12 until its score shows. The key that goes on is left to the caller.
     */
    static void playToTimeUp(int round) throws Exception {
        startGame(round);
        Emulator.set("timeLeft", new Long(2000));
        assertTrue("time up", Emulator.reaches(12, 15000));
        assertTrue("its score shows", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return flag("resultShown");
            }
        }, 10000));
        int[] ratings = (int[]) Emulator.get("roundRatings");
        // The rating of each round is stored at its round index in roundRatings.
        assertEquals("the rating counts for the run", intOf("roundRating"), ratings[round]);
    }

    /** The mascot's bubble shows text id. */
    static void assertBubble(String what, int id) throws Exception {
        assertEquals(what, ((String[]) Emulator.get("texts"))[id], Emulator.get("text"));
    }

    /** A result page: a key goes back to the menus through the loader. */
    static void leaveResult(final int screen) throws Exception {
        Emulator.key(FIRE);
        assertTrue("back through the loader", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                int s = Emulator.screen();
                // Screen 0 is the loader, so this waits until both the result and the loader are
                // gone.
                return s != screen && s != 0;
            }
        }, 20000));
    }

    /** 44: the total counts up by itself; once the rating text and "press a key" show, a key. */
    static void readTotal() throws Exception {
        assertTrue("the rating text and \"press a key\" show", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Step 3 is the step at which the rating text and "press a key" both show.
                return intOf("introStep") >= 3;
            }
        }, 60000));
        leaveResult(44);
    }

    /** The unlock message 59: its lines appear, then a key goes on to the main menu. */
    static void readUnlockMessage() throws Exception {
        assertEquals("the unlock message", 59, Emulator.screen());
        // The message's lines appear over time; the key comes only after 5 s.
        Thread.sleep(5000);
        Emulator.key(FIRE);
        assertTrue("then the main menu", Emulator.reaches(2, 3000));
        Thread.sleep(300);
    }

    static void back(int to) throws Exception {
        Emulator.key(RIGHT_SOFT);
        assertTrue("Back", Emulator.reaches(to, 3000));
        Thread.sleep(300);
    }

    @Test
    public void a_theFirstStandardTestFindsTheSkillsThenTheMenuAfterItOpensTheGraphs() throws Exception {
        Thread.sleep(600);
        Emulator.key(FIRE);
        assertTrue("a new player is welcomed", Emulator.reaches(53, 20000));
        Thread.sleep(500);
        // The welcome can take more than one key, so keys go every 300 ms until it is left.
        while (Emulator.screen() == 53) {
            Emulator.key(FIRE);
            Thread.sleep(300);
        }
        assertTrue("the main menu", Emulator.reaches(2, 20000));
        Thread.sleep(500);
        chooseTest(0);
        int[][] tests = (int[][]) Emulator.get("modeMenuItems");
        // Column 2 of a test's row is 0 while that test is locked.
        assertEquals("test A is locked before five standard tests", 0, tests[1][2]);
        assertEquals("test B too", 0, tests[2][2]);
        int total = 0;
        for (int round = 0; round < 5; round++) {
            final int game = startGame(round);
            assertEquals("round " + round + " is a game of category " + round, round, intOf("currentGame"));
            // The first test has no clock: a game ends after three answers. The player presses
            // keys (6, 5, 1, 5, ...) until it does.
            int[] keys = {RIGHT, FIRE, Canvas.KEY_NUM1, FIRE};
            long end = System.currentTimeMillis() + 90000;
            // k only advances when a key is actually sent, so the 6, 5, 1, 5 cycle is kept across
            // screens that are only waited out. The 90 s bound keeps a stuck game from hanging the
            // test.
            for (int k = 0; Emulator.screen() != 12 && System.currentTimeMillis() < end; ) {
                int s = Emulator.screen();
                if (s == game || s == 7) {
                    Emulator.key(keys[k++ % keys.length]);
                } else {
                    Thread.sleep(100);
                }
            }
            assertTrue("three answers end the game", Emulator.reaches(12, 1000));
            assertEquals("three answers", 3, intOf("rightAnswers") + intOf("wrongAnswers"));
            Thread.sleep(200);
            // The skill of the category is found from the level the three answers reached.
            assertEquals("the skill of category " + round, intOf("level") * 10 / 3, skills()[round]);
            total += skills()[round];
            Thread.sleep(1000);
            Emulator.key(FIRE);
        }
        assertTrue("the total", Emulator.reaches(44, 20000));
        // For example, skills summing to 230 give a total of 4.
        assertEquals("the total is the sum of the skills / 50", total / 50, intOf("finalScore"));
        readTotal();
        assertEquals("one standard test done", 1, save()[327]);
        assertEquals("the first test finds the skills and keeps no history", 0, save()[83]);
        // Bit 0 of byte 394 marks that records exist.
        assertTrue("records exist now", (save()[394] & 1) != 0);
        assertEquals("the menu after the first test", 67, Emulator.screen());
        Thread.sleep(500);
        Emulator.key(FIRE);
        assertTrue("its first item: the graphs", Emulator.reaches(49, 3000));
        assertEquals("the standard test's graph first", 0, intOf("graphType"));
        back(2);
    }

    @Test
    public void b_theFifthStandardTestScoresFiveGamesThenItsTotal() throws Exception {
        // Fixture: three more standard tests were done, so this one is the fifth.
        save()[327] = 4;
        int[] before = (int[]) skills().clone();
        // This is the total the skills gave before this run; byte 395 must hold it afterwards.
        int lastTotal = (before[0] + before[1] + before[2] + before[3] + before[4]) / 50;
        // Kept in a static field because tests e and f check it later. NAME_ASCENDING keeps a to f
        // in this order, and each test starts where the one before left off.
        record = save()[403];
        chooseTest(0);
        int total = 0;
        for (int round = 0; round < 5; round++) {
            playToTimeUp(round);
            assertEquals("round " + round + " is a game of category " + round, round, intOf("currentGame"));
            // No answer in the game: its points (0) are below the target of the skill, which
            // the time-up screen lowers by 30.
            assertEquals("the category's skill is adjusted", Math.max(0, before[round] - 30), skills()[round]);
            total += skills()[round];
            Emulator.key(FIRE);
        }
        assertTrue("the total", Emulator.reaches(44, 20000));
        assertEquals("the total", total / 50, intOf("finalScore"));
        // The record is kept as total / 50 / 5, in integer steps: skills summing to 300 give 6,
        // then 1. A lower run never replaces it.
        assertEquals("the record (best total / 5)", Math.max(record, total / 50 / 5), save()[403]);
        record = save()[403];
        assertEquals("the last total, to compare with", lastTotal, save()[395]);
        // One hint per 20 points of total: a total of 45 gives text 295.
        assertBubble("the hint of the total", 293 + total / 50 / 20);
        readTotal();
        assertEquals("five standard tests done", 5, save()[327]);
        assertEquals("the run's category scores are kept", 1, save()[83]);
        assertEquals("the special message of the fifth test", 0, intOf("endingType"));
        readUnlockMessage();
    }

    @Test
    public void c_testAScoresThreeGamesAndItsBand() throws Exception {
        chooseTest(1);
        for (int round = 0; round < 3; round++) {
            playToTimeUp(round);
            // All three rounds of test A run game 5.
            assertEquals("a game of set A", 5, intOf("currentGame"));
            Emulator.key(FIRE);
        }
        assertTrue("the result of test A", Emulator.reaches(45, 20000));
        int score = intOf("finalScore");
        assertTrue("a percentage", score >= 0 && score <= 100);
        assertEquals("kept in test A's history", 1, save()[84]);
        assertEquals(score, save()[94]);
        // For example, 55 gives 328, and only a full 100 gives 333.
        int band = score == 0 ? 324 : score < 15 ? 325 : score < 30 ? 326 : score < 50 ? 327 : score < 60 ? 328
                : score < 70 ? 329 : score < 80 ? 330 : score < 90 ? 331 : score < 100 ? 332 : 333;
        assertBubble("the text of its score band", band);
        Thread.sleep(5000);
        leaveResult(45);
        assertEquals("the games played for the first time are announced", 1, intOf("endingType"));
        assertEquals("set A's three games", 3, intOf("unlockCount"));
        readUnlockMessage();
    }

    @Test
    public void d_testBScoresThreeGamesAndItsBand() throws Exception {
        chooseTest(2);
        for (int round = 0; round < 3; round++) {
            playToTimeUp(round);
            assertEquals("a game of set B", 6, intOf("currentGame"));
            Emulator.key(FIRE);
        }
        assertTrue("the result of test B", Emulator.reaches(45, 20000));
        int score = intOf("finalScore");
        assertTrue("a score of 20..70", score >= 20 && score <= 70);
        assertEquals("kept in test B's history", 1, save()[85]);
        assertEquals(score, save()[86]);
        // Score 20 gives 318, 21..30 gives 319, and 70 gives 323.
        assertBubble("the text of its score band", score == 20 ? 318 : 319 + (score - 21) / 10);
        Thread.sleep(5000);
        leaveResult(45);
        readUnlockMessage();
    }

    /** The records menu 46, from the main menu's side list (its second row, Results). */
    static void openRecords() throws Exception {
        assertEquals(2, Emulator.screen());
        // These fixed coordinates on the 240 x 320 display hit Results for the side list with five
        // entries.
        Emulator.tap(65, 222);
        assertTrue("Results opens the records menu", Emulator.reaches(46, 3000));
        Thread.sleep(300);
    }

    /** Row of the records menu: 0 rating 47, 1 statistics 48, 2 graphs 49. */
    static void openRecordsRow(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        // The rows open screens 47, 48 and 49 in row order.
        assertTrue(Emulator.reaches(47 + row, 3000));
        Thread.sleep(500);
    }

    static String[][] statistics;
    static byte[] saved;
    static int record;

    @Test
    public void e_theRecordsStatisticsAndGraphsShowTheRuns() throws Exception {
        openRecords();
        openRecordsRow(0);
        assertEquals("the rating page shows the record", record, save()[403]);
        back(46);
        openRecordsRow(1);
        String[][] lines = (String[][]) Emulator.get("statLines");
        assertEquals("16 games met: five, five, three and three", "16", lines[1][1]);
        assertEquals("the first test's fifteen answers", "15", lines[3][1]);
        assertEquals("page 1 of 2", 0, intOf("statPage"));
        Thread.sleep(500);
        Emulator.key(RIGHT);
        assertTrue("the second page", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Waiting for phase 1 as well as the page index.
                return intOf("statPage") == 1 && intOf("phase") == 1;
            }
        }, 3000));
        statistics = lines;
        back(46);
        openRecordsRow(2);
        // Graph 7 reads test A's count (84), graph 8 test B's (85), and all the others the
        // standard test's (83). Graph 1 is not checked.
        for (int type = 0; type < 9; type++) {
            assertEquals("graph " + type, type, intOf("graphType"));
            if (type != 1) {
                // The standard test (its total, each category), test A, test B: one run each.
                assertEquals("graph " + type + " has a point", 1, save()[type == 7 ? 84 : type == 8 ? 85 : 83]);
            }
            Emulator.key(RIGHT);
            Thread.sleep(200);
        }
        // A ninth RIGHT wraps from graph 8 back to 0.
        assertEquals("round the graphs", 0, intOf("graphType"));
        Emulator.tap(185, 39);
        Thread.sleep(300);
        assertEquals("the right tab", 1, intOf("graphType"));
        back(46);
        back(2);
        // A copy, so test f compares against this state and not the live array.
        saved = (byte[]) save().clone();
    }

    @Test
    public void f_afterARestartTheRecordsShowTheSameRuns() throws Exception {
        // Read before the restart, to compare with what the new start loads.
        int[] skills = (int[]) skills().clone();
        Emulator.restart();
        assertTrue("the title screen is reached", Emulator.reaches(3, 20000));
        Thread.sleep(600);
        Emulator.key(FIRE);
        assertTrue("the main menu", Emulator.reaches(2, 20000));
        byte[] now = save();
        for (int i = 0; i < 661; i++) {
            // Every saved byte but 119..122 must come back the same after the restart.
            if (i < 119 || i > 122) {
                assertEquals("saved byte " + i, saved[i], now[i]);
            }
        }
        for (int i = 0; i < 5; i++) {
            assertEquals("the skill of category " + i, skills[i], skills()[i]);
        }
        openRecords();
        openRecordsRow(0);
        assertEquals("the record", record, save()[403]);
        back(46);
        openRecordsRow(1);
        String[][] lines = (String[][]) Emulator.get("statLines");
        for (int i = 1; i < lines.length; i++) {
            assertEquals("statistics line " + i, statistics[i][1], lines[i][1]);
        }
        back(46);
        openRecordsRow(2);
        assertEquals("the standard test's graph", 0, intOf("graphType"));
        assertEquals("with its run", 1, save()[83]);
        back(46);
        back(2);
    }
}
