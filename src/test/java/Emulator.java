import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet headless in MicroEmulator. The emulator loads the game's classes with its own
 * class loader, so the game's state is read through that loader and input goes through the
 * emulated display, as a player's would.
 */
final class Emulator {
    /**
     * The MIDlet's own class loader. The test's copies of GameState and TouchEvent are different
     * classes, so every lookup goes through this.
     */
    static ClassLoader loader;
    /**
     * Kept so that restart() brings the game up with the same options, store included.
     */
    static String[] arguments;

    static void start() throws Exception {
        start(new String[] {"GloftBRC3"});
    }

    /**
     * Starts the MIDlet with its record stores kept as files under dir (MicroEmulator's
     * "--rms file" keeps them in user.home/.microemulator/), so that restart() finds them again.
     */
    static void startWithStore(String dir) throws Exception {
        // This is set before the emulator starts, so the "--rms file" store lands under dir.
        System.setProperty("user.home", new java.io.File(dir).getAbsolutePath());
        start(new String[] {"--rms", "file", "GloftBRC3"});
    }

    /** Ends the MIDlet as the phone does (destroyApp), then starts it again as before. */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        start(arguments);
    }

    static void start(String[] args) throws Exception {
        arguments = args;
        // The instance current before this start. The wait below skips it, so that a restart does
        // not return while the ended MIDlet is still current.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The game's own device: the 240x320 screen of MicroEmulator's large phone.
        String[] withDevice = new String[args.length + 2];
        withDevice[0] = "--device";
        withDevice[1] = "org/microemu/device/large/device.xml";
        System.arraycopy(args, 0, withDevice, 2, args.length);
        org.microemu.app.Headless.main(withDevice);
        // Gives up after 20 seconds. If no MIDlet came up, the loader line below then fails on a
        // null MIDlet.
        long end = System.currentTimeMillis() + 20000;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftBRC3"))
                && System.currentTimeMillis() < end) {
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
        // The pause after the release keeps this key apart from the next one.
        Thread.sleep(120);
    }

    /**
     * Taps the middle of the touch area the screen registered under id (the last one added, the
     * one a tap there reaches first); false when there is none.
     */
    static boolean tapButton(int id) throws Exception {
        java.util.Vector buttons = (java.util.Vector) get("buttons");
        Class c = loader.loadClass("TouchEvent");
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Object b = buttons.elementAt(i);
            if (field(c, b, "id") == id) {
                // The centre of the area: x 20 and width 60 give a tap at x 50.
                tap(field(c, b, "x") + field(c, b, "width") / 2, field(c, b, "y") + field(c, b, "height") / 2);
                return true;
            }
        }
        return false;
    }

    /**
     * Only for int fields; getInt throws on any other type.
     */
    private static int field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(120);
        display().pointerReleased(x, y);
        Thread.sleep(120);
    }
}
