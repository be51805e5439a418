/*
 * Stand-in for the device condition check: it is not the game's own code. The game hands it the
 * canvas and the MIDlet once at start-up, and later only asks how many entries the main menu's
 * side list shows (five, four, or three when both answers are false). This stand-in keeps what it
 * is handed and always answers five entries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class ConditionCheck {

    private static Canvas canvas;
    private static MIDlet midlet;
    private static int width;
    private static int height;

    /** Called once with the game canvas, the MIDlet and the screen size (240 x 320). */
    static void configure(Canvas c, MIDlet m, int w, int h) {
        canvas = c;
        midlet = m;
        width = w;
        height = h;
    }

    /** True when the main menu shows five side entries (side-menu count 5). */
    static boolean hasFiveMenuItems() {
        return true;
    }

    /** True when it shows four (id 2 skipped, side-menu count 4); only asked when not five. */
    static boolean hasFourMenuItems() {
        return false;
    }
}
