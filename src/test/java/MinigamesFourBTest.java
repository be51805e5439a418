import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Card order (39), tilt maze (62), high flyer (63), balance (64) and arrow path (65), the games of
 * training set B: each is chosen from the set's list, played through the real loop with a right
 * and a wrong answer, keys and taps, and ends with its time-up and result.
 */
public class MinigamesFourBTest {

    static final int FIRE = Canvas.KEY_NUM5;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Emulator.start();
        assertTrue("the title screen is reached", Emulator.reaches(3, 20000));
        // Fixture: records exist and five standard tests were done (training set B is open), and
        // the five games of set B (entries 30..34) have been played, so their rows are unlocked.
        byte[] save = (byte[]) Emulator.get("saveData");
        save[394] |= 1;
        save[327] = 5;
        for (int entry = 30; entry < 35; entry++) {
            // Flag bytes from 521 + 4*30 + 3 = 644 to 521 + 4*34 + 3 = 660.
            save[521 + 4 * entry + 3] = 1;
        }
        Thread.sleep(600);
        Emulator.key(FIRE);
        assertTrue("a key on the title loads the main menu", Emulator.reaches(2, 20000));
    }

    static int intField(String name) throws Exception {
        return ((Integer) Emulator.get(name)).intValue();
    }

    static int[][] table(String name) throws Exception {
        return (int[][]) Emulator.get(name);
    }

    /** From the main menu or set B's list: the game in that row, through its menu and card. */
    static void startGame(int row, int screen) throws Exception {
        if (Emulator.screen() == 2) {
            Emulator.key(DOWN);
            Emulator.key(FIRE);
            assertTrue("Training opens the mode menu", Emulator.reaches(41, 3000));
            // Two steps down in the mode menu is set B.
            Emulator.key(DOWN);
            Emulator.key(DOWN);
            Emulator.key(FIRE);
        }
        assertTrue("the list of set B", Emulator.reaches(43, 3000));
        Thread.sleep(300);
        // Rows are 42 apart from y 87, so row 4 is tapped at y 255.
        Emulator.tap(120, 87 + 42 * row);
        assertTrue("the game's menu", Emulator.reaches(6, 3000));
        // Row 0 of set B is stage 25.
        assertEquals("the game was chosen", 25 + row, intField("stage"));
        Emulator.key(FIRE);
        assertTrue("the game is loaded and its card shown", Emulator.reaches(60, 20000));
        Thread.sleep(300);
        Emulator.key(FIRE);
        assertTrue("the instructions", Emulator.reaches(10, 3000));
        Emulator.key(FIRE);
        assertTrue("the game runs", Emulator.reaches(screen, 3000));
    }

    /** The answer's feedback, then the next round of the game. */
    static void feedback(int screen, int result) throws Exception {
        assertTrue("the feedback", Emulator.reaches(11, 5000));
        assertEquals(result, intField("result"));
        assertTrue("the next round", Emulator.reaches(screen, 3000));
        assertTrue("the next round is built", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // needsSetup falls back to false once the new round has been built.
                return !((Boolean) Emulator.get("needsSetup")).booleanValue();
            }
        }, 3000));
    }

    /** The clock runs out: time-up, the result with the game's wins, and back to the list. */
    static void timeUpAndResult(int wins) throws Exception {
        // Cuts the game clock to 1.5 seconds so the time-up comes within the wait below.
        Emulator.set("timeLeft", new Long(1500));
        assertTrue("time up", Emulator.reaches(12, 5000));
        assertTrue("the result", Emulator.reaches(25, 5000));
        assertEquals("the rounds won", wins, intField("rightAnswers"));
        Thread.sleep(4400);
        Emulator.key(FIRE);
        assertTrue("back in the list", Emulator.reaches(43, 20000));
    }

    /** Taps the centre of the touch key id that the current screen laid out. */
    static void tapKey(int id) throws Exception {
        Vector buttons = (Vector) Emulator.get("buttons");
        // Searches from the front and takes the first area with the id, unlike Emulator.tapButton,
        // which searches from the back.
        for (int i = 0; i < buttons.size(); i++) {
            Object b = buttons.elementAt(i);
            if (get(b, "id") == id) {
                Emulator.tap(get(b, "x") + get(b, "width") / 2, get(b, "y") + get(b, "height") / 2);
                return;
            }
        }
        // Fails the test rather than going on with no tap made.
        throw new AssertionError("no touch key " + id);
    }

    static int get(Object o, String name) throws Exception {
        // The object's own class is the game's TouchEvent, so there is no need to go through
        // Emulator.loader.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static boolean waitPhase(final int phase) throws Exception {
        return Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return intField("phase") == phase;
            }
        }, 10000);
    }

    @Test
    public void cardOrder39() throws Exception {
        startGame(0, 39);
        // Right: the bottom cards picked in the order the top row showed them, by taps.
        assertTrue("the top row is covered", waitPhase(1));
        int[][] top = table("topCards");
        int[][] bottom = table("bottomCards");
        for (int k = 0; k < top.length; k++) {
            int j = 0;
            // The bottom slot holding the card the top row shows k-th. The tap id is that slot's
            // index. If no slot holds the card, the index runs off the table and the test fails.
            while (bottom[j][0] != top[k][1]) {
                j++;
            }
            tapKey(j);
        }
        feedback(39, 1);
        // Wrong: the cursor moved with 6 onto a card that is not the first one, picked with 5.
        assertTrue(waitPhase(1));
        top = table("topCards");
        bottom = table("bottomCards");
        // Steps right until the selected slot holds some card other than the first shown.
        while (bottom[intField("selectedSlot")][0] == top[0][1]) {
            Emulator.key(RIGHT);
        }
        Emulator.key(FIRE);
        feedback(39, -1);
        timeUpAndResult(1);
    }

    /** Points (x, y pairs) turned a quarter as rotateSegments does: d 1 maps (x, y) to (-y, x). */
    static int[] turn(int[] p, int d) {
        int[] q = new int[p.length];
        for (int k = 0; k < p.length; k += 2) {
            q[k] = d == 1 ? -p[k + 1] : p[k + 1];
            q[k + 1] = d == 1 ? p[k] : -p[k];
        }
        return q;
    }

    /** The turns (-1 left, 1 right) that bring the ball to rest on the goal. */
    static List solveMaze() throws Exception {
        int n = intField("segmentCount");
        int[][] walls = table("segments");
        // The ball's x, y and then the goal's x, y. Both pairs turn together, so the goal moves
        // with the maze.
        int[] start = {intField("startX"), intField("startY"), intField("endX"), intField("endY")};
        LinkedList queue = new LinkedList();
        // This is a breadth-first search, so the first turn list found is a shortest one.
        HashMap seen = new HashMap();
        queue.add(new Object[] {new Integer(0), start, new ArrayList()});
        while (!queue.isEmpty()) {
            Object[] state = (Object[]) queue.removeFirst();
            int quarters = ((Integer) state[0]).intValue();
            int[] ball = (int[]) state[1];
            List turns = (List) state[2];
            if (ball[0] == ball[2] && ball[1] == ball[3]) {
                return turns;
            }
            // The goal's place follows from the quarters alone, so the key leaves it out.
            // Duplicates can sit in the queue and are dropped here.
            if (seen.put(quarters + ":" + ball[0] + "," + ball[1], turns) != null) {
                continue;
            }
            for (int d = -1; d <= 1; d += 2) {
                // Adding 4 keeps the result from going negative: quarters 0 with d -1 gives 3.
                int q2 = (quarters + d + 4) % 4;
                int[] b2 = turn(ball, d);
                // The ball falls to the nearest wall below it, resting 12 above it.
                int stop = Integer.MAX_VALUE;
                for (int k = 0; k < n; k++) {
                    int[] w = walls[k];
                    // Walls are stored unturned. q2 right quarter turns match the sum of all turns
                    // so far, since a left turn equals three right ones.
                    for (int t = 0; t < q2; t++) {
                        w = turn(w, 1);
                    }
                    // Only level walls count, below the ball (larger y) and spanning its x.
                    if (w[1] == w[3] && w[1] > b2[1] && w[1] < stop
                            && b2[0] >= Math.min(w[0], w[2]) && b2[0] <= Math.max(w[0], w[2])) {
                        stop = w[1];
                    }
                }
                // Resting 12 above the wall, snapped to a multiple of 12: a wall at 100 gives 88 /
                // 12 * 12 = 84. Division truncates toward zero, so negative values snap up: -30
                // gives -24.
                b2[1] = (stop - 12) / 12 * 12;
                List t2 = new ArrayList(turns);
                t2.add(new Integer(d));
                queue.add(new Object[] {new Integer(q2), b2, t2});
            }
        }
        return null;
    }

    @Test
    public void tiltMaze62() throws Exception {
        startGame(1, 62);
        List turns = solveMaze();
        assertNotNull("the maze can be solved", turns);
        // Each turn ends with the ball at rest; short of the goal the round goes on.
        for (int k = 0; k < turns.size(); k++) {
            int d = ((Integer) turns.get(k)).intValue();
            // Even turns go by key and odd ones by tap, so both inputs are played. Tap id 0 is
            // left and 1 is right.
            if (k % 2 == 0) {
                Emulator.key(d < 0 ? LEFT : RIGHT);
            } else {
                tapKey(d < 0 ? 0 : 1);
            }
            if (k < turns.size() - 1) {
                assertTrue("the ball rests", waitPhase(0));
                assertEquals("no answer yet", 0, intField("result"));
            }
        }
        feedback(62, 1);
        // The goal is only reached by resting on it: the maze has no wrong answer, only the clock.
        timeUpAndResult(1);
    }

    @Test
    public void highFlyer63() throws Exception {
        startGame(2, 63);
        // The clock ticks once a frame: over a few seconds it falls as fast as the wall clock.
        long clock = ((Long) Emulator.get("timeLeft")).longValue();
        long wall = System.currentTimeMillis();
        Thread.sleep(3000);
        // Game milliseconds per wall-clock millisecond. The wide bounds allow for sleep and
        // polling jitter.
        double rate = (clock - ((Long) Emulator.get("timeLeft")).longValue())
                / (double) (System.currentTimeMillis() - wall);
        assertTrue("the clock runs at the wall clock's pace, not " + rate, rate > 0.5 && rate < 1.3);
        // Right: the digit of the flyer that goes highest (or lowest). The other flyers leave one
        // at a time, half a second apart: a quarter second on, one of the two has gone, and a
        // tap on another flyer then changes nothing.
        int[][] flyers = table("flyers");
        // highestFlyer counts from 1, and [8] is a digit from 0. A flyer whose [8] is 2 is picked
        // with digit 3.
        int target = flyers[intField("highestFlyer") - 1][8] + 1;
        // The first flyer unless it is the target, else the second.
        int other = flyers[0][8] + 1 != target ? flyers[0][8] + 1 : flyers[1][8] + 1;
        assertEquals("three flyers at the first level", 3, flyers.length);
        // KEY_NUM0 is the code of '0', so adding the digit gives that digit's key.
        Emulator.key(Canvas.KEY_NUM0 + target);
        int gone = 0;
        for (int i = 0; i < flyers.length; i++) {
            // A flyer counts as gone when its [6] is 8 or below 0.
            gone += flyers[i][6] == 8 || flyers[i][6] < 0 ? 1 : 0;
        }
        assertEquals("one flyer has left", 1, gone);
        tapKey(other);
        feedback(63, 1);
        // Wrong: a tap on another flyer's digit.
        flyers = table("flyers");
        target = flyers[intField("highestFlyer") - 1][8] + 1;
        other = flyers[0][8] + 1 != target ? flyers[0][8] + 1 : flyers[1][8] + 1;
        tapKey(other);
        feedback(63, -1);
        timeUpAndResult(1);
    }

    @Test
    public void balance64() throws Exception {
        startGame(3, 64);
        // Right: the heavier side by its key.
        Emulator.key(intField("largerSide") == 0 ? LEFT : RIGHT);
        feedback(64, 1);
        // Wrong: a tap on the lighter half.
        tapKey(1 - intField("largerSide"));
        feedback(64, -1);
        timeUpAndResult(1);
    }

    @Test
    public void arrowPath65() throws Exception {
        startGame(4, 65);
        // Indexed by a step's direction: 2 left, 3 up, 4 right, 5 down. Entries 0 and 1 are never
        // used.
        int[] keys = {0, 0, LEFT, Canvas.KEY_NUM2, RIGHT, DOWN};
        // Right: the path tapped in once it has been shown, a tap a step.
        assertTrue("the path has been shown", waitPhase(1));
        int[][] steps = table("pathSteps");
        // Starts from 1, as step 0 is the start of the path. Each tap's id is the step's
        // direction.
        for (int k = 1; k < steps.length; k++) {
            tapKey(steps[k][2]);
            assertEquals("a tap is one step", k, intField("currentStep"));
        }
        feedback(65, 1);
        // Wrong: a direction key the first step does not go.
        assertTrue(waitPhase(1));
        steps = table("pathSteps");
        // Right when the first step goes left, otherwise left, which is never the way the first
        // step goes.
        Emulator.key(keys[steps[1][2] == 2 ? 4 : 2]);
        feedback(65, -1);
        // Fixture: level 30 shows three steps of five; the first two vanish while the path is
        // shown, the second as the last step appears.
        Emulator.set("level", new Integer(30));
        Emulator.set("pendingSelect", new Integer(2));
        // needsSetup goes last, so the rebuild sees the new level and pendingSelect.
        Emulator.set("needsSetup", Boolean.TRUE);
        assertTrue("the second step has vanished", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // A length of 6 is the start and five steps. -1 in [3] marks a step that has
                // vanished.
                return intField("phase") == 0 && table("pathSteps").length == 6 && table("pathSteps")[2][3] == -1;
            }
        }, 5000));
        timeUpAndResult(1);
        // Nine-step paths at level 90: every walk is built, even one that walls itself in.
        Method method = Emulator.loader.loadClass("GameLogic").getDeclaredMethod("buildLayout");
        method.setAccessible(true);
        final MethodHandle build = MethodHandles.lookup().unreflect(method);
        Emulator.set("level", new Integer(90));
        final int[] built = {0};
        // A daemon thread, so a walk that never ends cannot hold up the test run or the JVM. The
        // join waits at most 20 seconds, and the count below then fails.
        Thread walks = new Thread() {
            public void run() {
                try {
                    // The counter is in an array so the inner class can change it. It counts only
                    // builds that finished.
                    for (; built[0] < 2000; built[0]++) {
                        build.invoke();
                    }
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        };
        PrintStream out = System.out;
        // Silences the builds' output, and the next line restores it whether the join ended or
        // timed out.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        walks.setDaemon(true);
        walks.start();
        walks.join(20000);
        System.setOut(out);
        assertEquals("2000 paths built", 2000, built[0]);
    }
}
