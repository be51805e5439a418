import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Minigames IV, screens 9, 24, 36, 37 and 38, each played as a player does: from the main menu
 * through training, its category and its game menu, a right answer and a wrong one (by keys and
 * by taps), then the clock runs out and the result shows. The answers are worked out from the
 * game's state, as the player works them out from the screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigamesFourTest {

    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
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
        // These must be the game numbers passed to startGame below, or those rows stay locked in
        // the list.
        int[] games = {1, 12, 22, 23, 24};
        for (int i = 0; i < games.length; i++) {
            // Each game has a four-byte entry from offset 521, and its last byte marks the game as
            // met; game 12, for example, sets save[572].
            save[521 + 4 * games[i] + 3] = 1;
        }
        Thread.sleep(600);
        // The save bytes are patched before this key, because the key on the title is what loads
        // the main menu.
        Emulator.key(FIRE);
        assertTrue("a key on the title loads the main menu", Emulator.reaches(2, 20000));
    }

    static int getInt(String name) throws Exception {
        return ((Integer) Emulator.get(name)).intValue();
    }

    static boolean waitFor(final String name, final int value, long ms) throws Exception {
        return Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return getInt(name) == value;
            }
        }, ms);
    }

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
        // The categories hold five games each, so game 12 is row 2 of the categories and row 2
        // within its category.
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
        // Reaching the screen number is not enough, because the game's content shows only after
        // its banner. Inputs are sent only once it shows.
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
    }

    /** The clock runs out: time up, the result, and back in the categories, then the main menu. */
    static void timeUpAndResult(int rights, int wrongs) throws Exception {
        // This cuts the clock short instead of waiting out a full game. The field holds a Long, so
        // a boxed Long is set.
        Emulator.set("timeLeft", new Long(1000));
        assertTrue("time up", Emulator.reaches(12, 5000));
        assertTrue("the result", Emulator.reaches(25, 5000));
        assertEquals("right answers in the result", rights, getInt("rightAnswers"));
        assertEquals("wrong answers in the result", wrongs, getInt("wrongAnswers"));
        Thread.sleep(4400);
        Emulator.key(FIRE);
        assertTrue("back in the list of categories", Emulator.reaches(5, 20000));
        // Two right soft keys step back from the categories through the mode menu to the main
        // menu. The next test's startGame asserts the main menu, and the tests share one emulator
        // and run in name order.
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(41, 3000));
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.reaches(2, 3000));
    }

    /** The digit key drawn on the tile of a slot (its key slot). */
    static int keyOf(int slot) throws Exception {
        // The tile at a slot shows roundValues[slotOrder[slot]]. Its key is the first index in
        // keyValues with that value, or -1 if none has it.
        int value = ((int[]) Emulator.get("roundValues"))[((int[]) Emulator.get("slotOrder"))[slot]];
        int[] keys = (int[]) Emulator.get("keyValues");
        for (int k = 0; k < keys.length; k++) {
            if (keys[k] == value) {
                return k;
            }
        }
        return -1;
    }

    /** The slots of a set of tiles that adds up to the target. */
    static int[] solvingSlots() throws Exception {
        int target = getInt("targetSum");
        int[] values = (int[]) Emulator.get("roundValues");
        int[] order = (int[]) Emulator.get("slotOrder");
        Vector slots = new Vector();
        // There are nine slots, and a negative slotOrder entry marks an empty one.
        for (int i = 0; i < 9; i++) {
            if (order[i] >= 0) {
                slots.addElement(new Integer(i));
            }
        }
        // Each bitmask from 1 picks a subset of the filled slots, with bit b standing for
        // slots[b], and the empty set is skipped. With slots {0, 2, 5}, mask 5 (binary 101) picks
        // slots 0 and 5. The first subset that makes the target is returned, and an empty array if
        // none does.
        for (int set = 1; set < 1 << slots.size(); set++) {
            Vector chosen = new Vector();
            int sum = 0;
            for (int b = 0; b < slots.size(); b++) {
                if ((set >> b & 1) != 0) {
                    chosen.addElement(slots.elementAt(b));
                    sum += values[order[((Integer) slots.elementAt(b)).intValue()]];
                }
            }
            if (sum == target) {
                int[] picks = new int[chosen.size()];
                for (int i = 0; i < picks.length; i++) {
                    picks[i] = ((Integer) chosen.elementAt(i)).intValue();
                }
                return picks;
            }
        }
        return new int[0];
    }

    @Test
    public void a_sumGame() throws Exception {
        startGame(1, 9);
        assertTrue("the tiles can be picked", waitFor("phase", 2, 3000));
        // Right: tap the tiles of a set that adds up to the target.
        int[] picks = solvingSlots();
        for (int i = 0; i < picks.length; i++) {
            assertTrue(Emulator.tapButton(picks[i]));
        }
        feedback(9, 1, 0);
        // Wrong: by the keys drawn on the tiles, in an order that misses the sum (a round that
        // every order makes is answered right, and the next one tried).
        int rights = 1;
        // At most five rounds are tried. A round where no order misses is solved instead, which
        // counts one more right answer, so the final tally is rights right and one wrong.
        for (int round = 0; round < 5; round++) {
            assertTrue(waitFor("phase", 2, 3000));
            picks = missingOrder();
            if (picks == null) {
                picks = solvingSlots();
            }
            int[] keys = new int[picks.length];
            for (int i = 0; i < picks.length; i++) {
                keys[i] = keyOf(picks[i]);
            }
            for (int i = 0; i < keys.length; i++) {
                Emulator.key(Canvas.KEY_NUM0 + keys[i]);
            }
            // Phase 3 ends the round, and a roundResult of -1 means the sum was missed.
            assertTrue("the round ends", waitFor("phase", 3, 3000));
            if (getInt("roundResult") == -1) {
                break;
            }
            feedback(9, ++rights, 0);
        }
        assertEquals("the sum was missed", -1, getInt("roundResult"));
        feedback(9, rights, 1);
        timeUpAndResult(rights, 1);
    }

    /**
     * Tiles (slots) to pick, in order, so that the sum is missed as the game judges it: over the
     * target, or out of reach of the tiles left; null when every order makes the sum.
     */
    static int[] missingOrder() throws Exception {
        int[] values = (int[]) Emulator.get("roundValues");
        int[] order = (int[]) Emulator.get("slotOrder");
        Vector slots = new Vector();
        for (int i = 0; i < 9; i++) {
            if (order[i] >= 0) {
                slots.addElement(new Integer(i));
            }
        }
        // A missing order is at most one tile per filled slot long.
        int[] path = new int[slots.size()];
        int length = search(slots, values, order, getInt("targetSum"), 0, path, 0);
        if (length == 0) {
            return null;
        }
        int[] picks = new int[length];
        System.arraycopy(path, 0, picks, 0, length);
        return picks;
    }

    // Depth-first over the orders of the tiles left: the length of a missing order (path holds
    // it), or 0.
    static int search(Vector left, int[] values, int[] order, int target, int sum, int[] path, int depth) {
        for (int k = 0; k < left.size(); k++) {
            int slot = ((Integer) left.elementAt(k)).intValue();
            int s = sum + values[order[slot]];
            // A tile that makes the sum exactly would answer the round right, so it is never
            // picked on the way.
            if (s == target) {
                continue;
            }
            path[depth] = slot;
            Vector rest = new Vector();
            for (int m = 0; m < left.size(); m++) {
                if (m != k) {
                    rest.addElement(left.elementAt(m));
                }
            }
            // The order stops at the first tile that goes over the target, or leaves a remainder
            // no subset of the rest can make. With target 7 and tiles 3, 4, 5, picking 5 first
            // leaves 2, which {3, 4} cannot make, so the order is [5].
            if (s > target || !reachable(rest, values, order, target - s)) {
                return depth + 1;
            }
            int found = search(rest, values, order, target, s, path, depth + 1);
            if (found > 0) {
                return found;
            }
        }
        return 0;
    }

    static boolean reachable(Vector tiles, int[] values, int[] order, int need) {
        // Need is always above 0 here, because s < target. Nine tiles at most means at most 511
        // subsets.
        for (int set = 1; set < 1 << tiles.size(); set++) {
            int sum = 0;
            for (int b = 0; b < tiles.size(); b++) {
                if ((set >> b & 1) != 0) {
                    sum += values[order[((Integer) tiles.elementAt(b)).intValue()]];
                }
            }
            if (sum == need) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void b_chainReaction() throws Exception {
        startGame(12, 24);
        // Right: tap the ball that sets off every target.
        int[] balls = (int[]) Emulator.get("targetOrder");
        int start = getInt("startEntry");
        int right = 0;
        // The right ball's button is its position in targetOrder whose entry equals startEntry.
        while (balls[right] != start) {
            right++;
        }
        assertTrue(Emulator.tapButton(right));
        feedback(24, 1, 0);
        // Wrong: move to another ball with the keys and drop it.
        assertTrue(waitFor("phase", 0, 3000));
        balls = (int[]) Emulator.get("targetOrder");
        start = getInt("startEntry");
        // Right is pressed until the cursor leaves the start ball, so the fire key drops a ball
        // that misses.
        while (balls[getInt("currentTarget")] == start) {
            Emulator.key(RIGHT);
        }
        Emulator.key(FIRE);
        feedback(24, 1, 1);
        timeUpAndResult(1, 1);
    }

    /** The value the expression takes with the player's numbers or signs (two terms: a op b). */
    static int evaluate(int a, int op, int b) {
        // Op 1 to 4 is +, -, *, / and any other op divides. Division truncates, so 7 / 2 gives 3.
        return op == 1 ? a + b : op == 2 ? a - b : op == 3 ? a * b : a / b;
    }

    /** Whether a value answers the puzzle: the solution, or the right side of the comparison. */
    static boolean judge(int value) throws Exception {
        int mode = getInt("compareMode");
        int target = getInt("compareTarget");
        // In mode 0 the value must equal the solution, in mode -1 it must be below compareTarget,
        // and in other modes above it.
        return mode == 0 ? value == getInt("solution") : mode == -1 ? target > value : target < value;
    }

    /** The option cells to pick, in order: the puzzle's own parts, or parts that miss. */
    static int[] equationPicks(boolean right) throws Exception {
        Vector terms = (Vector) Emulator.get("terms");
        boolean numbers = ((Boolean) Emulator.get("pickNumbers")).booleanValue();
        int[] options = (int[]) Emulator.get("optionValues");
        int[] parts = new int[4];
        int count = 0;
        int a = -1;
        int op = 0;
        int b = 0;
        for (int i = 0; i < terms.size(); i++) {
            // Terms are strings. -7 ends the expression, non-negative terms are numbers, and -1 to
            // -4 are signs with op = -v (so "-3" is *). Other negative terms are skipped.
            int v = Integer.parseInt((String) terms.elementAt(i));
            if (v == -7) {
                break;
            }
            if (v >= 0) {
                if (a < 0) {
                    a = v;
                } else {
                    b = v;
                }
                if (numbers) {
                    parts[count++] = v;
                }
            } else if (v >= -4) {
                op = -v;
                if (!numbers) {
                    parts[count++] = op;
                }
            }
        }
        int[] picks = new int[count];
        boolean[] used = new boolean[4];
        for (int j = 0; j < count; j++) {
            for (int i = 0; i < 4; i++) {
                // Number cells hold their number negated, and cell i holds sign i + 1. The used
                // flags keep a repeated number, as in 3 + 3, from taking the same cell twice.
                if (!used[i] && (numbers ? options[i] == -parts[j] : i == parts[j] - 1)) {
                    picks[j] = i;
                    used[i] = true;
                    break;
                }
            }
        }
        // Two terms (the first levels): other numbers, or another sign, that miss.
        for (int i = 0; i < 4 && !right; i++) {
            for (int j = 0; j < 4 && numbers && !right; j++) {
                if (i != j && !judge(evaluate(-options[i], op, -options[j]))) {
                    return new int[] {i, j};
                }
            }
            if (!numbers && !judge(evaluate(a, i + 1, b))) {
                return new int[] {i};
            }
        }
        return picks;
    }

    @Test
    public void c_equations() throws Exception {
        startGame(22, 36);
        // Right: tap the numbers (or signs) of the puzzle in order.
        assertTrue("the options can be picked", waitFor("phase", 1, 3000));
        int[] picks = equationPicks(true);
        for (int i = 0; i < picks.length; i++) {
            assertTrue(Emulator.tapButton(picks[i]));
        }
        feedback(36, 1, 0);
        // Wrong: a part that misses, chosen with the keys.
        assertTrue(waitFor("phase", 1, 3000));
        picks = equationPicks(false);
        for (int i = 0; i < picks.length; i++) {
            // At most four right presses per pick, one per option cell. The assert catches a
            // cursor that never gets there.
            for (int k = 0; k < 4 && getInt("selectedOption") != picks[i]; k++) {
                Emulator.key(RIGHT);
            }
            assertEquals(picks[i], getInt("selectedOption"));
            Emulator.key(FIRE);
        }
        feedback(36, 1, 1);
        timeUpAndResult(1, 1);
    }

    /**
     * Waits until the outline's size fits the target (closing in on it, so that it still fits
     * when the stop arrives a few frames later), or clearly does not, then stops it.
     */
    static void stopShape(final boolean fit, boolean tap) throws Exception {
        assertTrue("the moment comes", Emulator.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                int over = getInt("radius") - ((Byte) Emulator.get("targetRadius")).intValue();
                boolean shrinking = ((Boolean) Emulator.get("shrinking")).booleanValue();
                // Error counts only while the radius moves toward the target: shrinking while over
                // it, or growing while at or under it. Otherwise 99 keeps the moment from being
                // taken. With radius 40, target 36 and shrinking, error is 4, which fits when
                // goalValue is 8 or more.
                int error = shrinking == over > 0 ? Math.abs(over) : 99;
                if (!fit) {
                    error = Math.abs(over);
                }
                // The rotation must lie within half a spinStep of a multiple of 360 / countA. With
                // countA 4 and rotation 95, turn is 5, and min(5, 85) = 5 is compared.
                int corner = 360 / ((Byte) Emulator.get("countA")).intValue();
                int turn = getInt("rotation") % corner;
                boolean turned = Math.min(turn, corner - turn) <= getInt("spinStep") / 2;
                // A miss needs only the size to be off by more than goalValue + 3, in either
                // direction and at any rotation.
                return fit ? error <= getInt("goalValue") / 2 && turned : error > getInt("goalValue") + 3;
            }
        }, 20000));
        if (tap) {
            assertTrue(Emulator.tapButton(0));
        } else {
            Emulator.key(FIRE);
        }
    }

    @Test
    public void d_shapeFit() throws Exception {
        startGame(23, 37);
        // Right: tap when the outline has the target's size.
        stopShape(true, true);
        feedback(37, 1, 0);
        // Wrong: fire while it is far too big or too small.
        stopShape(false, false);
        feedback(37, 1, 1);
        timeUpAndResult(1, 1);
    }

    /** The lane the marker ends in: it goes down its lane and crosses every rung it meets. */
    static int laneReached() throws Exception {
        // Each rung is {height, lane, lane}. One rung is taken per pass, in order of height above
        // the last one, and crossing it swaps the marker to the other lane.
        int[][] rungs = (int[][]) Emulator.get("junctions");
        int lane = getInt("currentLane");
        int y = -1;
        for (int k = 0; k < rungs.length; k++) {
            int next = -1;
            for (int i = 0; i < rungs.length; i++) {
                if (rungs[i][0] > y && (next < 0 || rungs[i][0] < rungs[next][0])) {
                    next = i;
                }
            }
            y = rungs[next][0];
            if (rungs[next][1] == lane || rungs[next][2] == lane) {
                lane = rungs[next][1] == lane ? rungs[next][2] : rungs[next][1];
            }
        }
        return lane;
    }

    @Test
    public void e_ladder() throws Exception {
        startGame(24, 38);
        // Right: tap the lane end the marker will reach.
        assertTrue("the lane ends can be picked", waitFor("phase", 1, 3000));
        assertTrue(Emulator.tapButton(laneReached()));
        feedback(38, 1, 0);
        // Wrong: another lane end, chosen with the keys.
        assertTrue(waitFor("phase", 1, 3000));
        // The next lane wraps round, so lane 3 of 4 gives lane 0.
        int wrong = (laneReached() + 1) % getInt("optionCount");
        for (int k = 0; k < 5 && getInt("selectedOption") != wrong; k++) {
            Emulator.key(RIGHT);
        }
        assertEquals(wrong, getInt("selectedOption"));
        Emulator.key(FIRE);
        feedback(38, 1, 1);
        timeUpAndResult(1, 1);
    }
}
