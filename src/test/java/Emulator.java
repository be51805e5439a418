import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet headless in MicroEmulator. The emulator loads the game's classes with its own
 * class loader, so the game's state is read through that loader and input goes through the
 * emulated display, as a player's would.
 */
final class Emulator {
    static ClassLoader loader;

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"GloftBRC3"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Object get(String name) throws Exception {
        Field f = loader.loadClass("GameState").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets a field of the game's state: for a test's own fixture only. */
    static void set(String name, Object value) throws Exception {
        Field f = loader.loadClass("GameState").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits until the condition holds, at most ms; true when it does. */
    static boolean until(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static int screen() throws Exception {
        return ((Integer) get("screenId")).intValue();
    }

    /** Waits until the screen is shown, at most ms; true when it is. */
    static boolean reaches(final int screen, long ms) throws Exception {
        return until(new Condition() {
            public boolean holds() throws Exception {
                return screen() == screen;
            }
        }, ms);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) throws Exception {
        key(code, 120);
    }

    /** A key held for ms (a short press gives one step where a held key repeats). */
    static void key(int code, int ms) throws Exception {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(120);
        display().pointerReleased(x, y);
        Thread.sleep(120);
    }
}
