import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * Static helpers shared by every screen: random numbers, 20.12 fixed point (4096 = 1.0) with
 * sine and cosine, the pack reader, a sequential big-endian reader over one byte array, and
 * big-endian int and short access to the save bytes.
 */
public final class Rng {

    /**
     * The seed comes from the clock, so each run draws a different sequence.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /** Entries of the open pack, or null when no pack is open. */
    private static byte[][] packEntries;
    /** Resource name of the open pack, so opening it again does not re-read it. */
    private static String packName;

    /** Buffer read by readByte, readShort and readInt, and the read position in it. */
    private static byte[] data;
    private static int position;

    /** Entries of pack 31, loaded once by loadShared. Null until then. */
    static byte[][] sharedData;

    private Rng() {
    }

    // ---------------------------------------------------------------- random numbers

    /**
     * Returns a uniform int from lo to hi, both included. Negative bounds are allowed, so
     * (-1, 1) gives -1, 0 or 1. When hi is not above lo the result is lo.
     */
    public static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The mask makes the draw non-negative. The long range keeps hi - lo + 1 from overflowing.
        // (-1, 1) gives -1 plus a remainder of 0..2.
        return lo + (int) ((random.nextInt() & 0x7FFFFFFFL) % ((long) hi - lo + 1));
    }

    // ---------------------------------------------------------------- fixed point

    /** Converts an int to 20.12 fixed point: 1 becomes 4096. */
    public static int toFixed(int value) {
        // Exact only for -524288..524287; larger values overflow the int.
        return value << 12;
    }

    /**
     * Converts a 20.12 value to an int by dropping the fraction (an arithmetic shift, so -1
     * becomes -1 and 4095 becomes 0). Takes a long so products of two fixed values can be
     * passed without overflowing; int arguments widen to the same result.
     */
    public static int fromFixed(long value) {
        return (int) (value >> 12);
    }

    /**
     * Sine of an angle where a full turn is 0x200000 (a quarter turn is 0x80000). Any int is
     * accepted; angles wrap. The result is 20.12, -4096..4096.
     */
    public static int sine(int angle) {
        // The mask wraps every angle into one turn. A negative angle works too: -0x80000 becomes
        // 0x180000, three quarter turns.
        double radians = (angle & 0x1FFFFF) * (Math.PI * 2.0 / 0x200000);
        // floor(v + 0.5) rounds to nearest, so a quarter turn gives exactly 4096.
        return (int) Math.floor(Math.sin(radians) * 4096.0 + 0.5);
    }

    /** Cosine in the same units as sine. */
    public static int cosine(int angle) {
        double radians = (angle & 0x1FFFFF) * (Math.PI * 2.0 / 0x200000);
        return (int) Math.floor(Math.cos(radians) * 4096.0 + 0.5);
    }

    /**
     * Rotates the integer point (x, y) about the origin by angle (a full turn is 0x200000) and
     * writes the rounded result to out[0] and out[1]. A quarter turn maps (x, y) to (-y, x), the
     * same direction as a rotateSegments step of +1.
     */
    public static void rotatePoint(int x, int y, int angle, int[] out) {
        // Long products keep x * c from overflowing for large coordinates.
        long c = cosine(angle);
        long s = sine(angle);
        // Adding 2048, half of 4096, rounds to nearest instead of flooring.
        out[0] = (int) ((x * c - y * s + 2048) >> 12);
        out[1] = (int) ((x * s + y * c + 2048) >> 12);
    }

    /** Returns a / b as a 20.12 value: divide(1, 2) is 2048. Division by zero gives 0. */
    public static int divide(int a, int b) {
        if (b == 0) {
            return 0;
        }
        // The shift is done in long so any int a fits. divide(3, 4) is 3072.
        return (int) (((long) a << 12) / b);
    }

    /**
     * Formats a 20.12 value as a decimal with one digit after the point, rounded to the nearest
     * tenth: 75 << 12 gives "75.0" and 6144 gives "1.5".
     */
    public static String formatNumber(int value) {
        boolean negative = value < 0;
        // The negation is in long, so Integer.MIN_VALUE still becomes positive.
        long magnitude = negative ? -(long) value : value;
        // 6144 * 10 + 2048 = 63488, and 63488 >> 12 = 15 tenths, which prints as "1.5".
        long tenths = (magnitude * 10 + 2048) >> 12;
        String text = (tenths / 10) + "." + (tenths % 10);
        // A value that rounds to 0.0 prints without a minus sign.
        return negative && tenths != 0 ? "-" + text : text;
    }

    /**
     * Moves value toward target by step and stops exactly on target, so callers can test for
     * equality. A value already on target stays there.
     */
    public static int approach(int value, int step, int target) {
        if (value < target) {
            value += step;
            return value > target ? target : value;
        }
        if (value > target) {
            value -= step;
            return value < target ? target : value;
        }
        return value;
    }

    /** True when value lies between a and b, ends included. The ends may be in either order. */
    public static boolean between(int value, int a, int b) {
        if (a <= b) {
            return value >= a && value <= b;
        }
        return value >= b && value <= a;
    }

    // ---------------------------------------------------------------- packs

    /**
     * Opens pack resource name ("/" + pack number). The whole pack is read: a u16 big-endian
     * entry count n, then n u32 big-endian entry lengths, then the entries' bytes in order. Any
     * pack that was open is dropped first, except that opening the open pack again keeps it.
     */
    public static void openPack(String name) {
        // Only a pack that was fully read counts as open.
        if (packEntries != null && name.equals(packName)) {
            return;
        }
        // The old pack is dropped before reading, so a failed read leaves no pack open.
        closePack();
        InputStream in = GameState.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing pack " + name);
        }
        DataInputStream stream = new DataInputStream(in);
        try {
            try {
                int count = stream.readUnsignedShort();
                int[] lengths = new int[count];
                for (int i = 0; i < count; i++) {
                    lengths[i] = stream.readInt();
                }
                byte[][] entries = new byte[count][];
                for (int i = 0; i < count; i++) {
                    entries[i] = new byte[lengths[i]];
                    // A pack shorter than its lengths throws EOFException, reported as "bad pack".
                    stream.readFully(entries[i]);
                }
                // These are set only after every entry is read.
                packEntries = entries;
                packName = name;
            } finally {
                // The stream is closed on failure as well.
                stream.close();
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException("bad pack " + name + ": " + e.getMessage());
        }
    }

    /** Returns a new copy of entry index of the open pack. */
    public static byte[] readEntry(int index) {
        // A pack must be open and index must be in range, or this throws.
        byte[] entry = packEntries[index];
        byte[] copy = new byte[entry.length];
        // The copy lets callers change the bytes without changing the pack.
        System.arraycopy(entry, 0, copy, 0, entry.length);
        return copy;
    }

    /** Drops the open pack. Safe to call when none is open. */
    public static void closePack() {
        packEntries = null;
        packName = null;
    }

    /**
     * Fills sharedData from the open pack: count entries starting at entry first, each copied
     * from byte offset skip onward. An entry the pack does not have becomes an empty array, so
     * sharedData is never null afterwards and the load is not retried.
     */
    public static void loadShared(int first, int count, int skip) {
        byte[][] shared = new byte[count][];
        for (int i = 0; i < count; i++) {
            int index = first + i;
            if (packEntries == null || index < 0 || index >= packEntries.length
                    || packEntries[index].length <= skip) {
                shared[i] = new byte[0];
            } else {
                byte[] entry = packEntries[index];
                shared[i] = new byte[entry.length - skip];
                System.arraycopy(entry, skip, shared[i], 0, shared[i].length);
            }
        }
        // Assigned only once it is complete.
        sharedData = shared;
    }

    /** Called when the step-by-step resource loader finishes: releases the last open pack. */
    public static void complete() {
        closePack();
    }

    // ---------------------------------------------------------------- sequential reader

    /** Sets the buffer that readByte, readShort and readInt read, from position 0. Null clears it. */
    public static void setData(byte[] bytes) {
        data = bytes;
        position = 0;
    }

    /** Reads the next byte, unsigned 0..255. */
    public static int readByte() {
        // There is no bounds check; reading past the end throws.
        return data[position++] & 0xFF;
    }

    /** Reads the next big-endian 16-bit value, unsigned 0..65535 (cast to short for a signed one). */
    public static int readShort() {
        // Bytes 0xFF 0xFE give 65534; cast to short, that is -2.
        int value = (data[position] & 0xFF) << 8 | (data[position + 1] & 0xFF);
        position += 2;
        return value;
    }

    /** Reads the next big-endian 32-bit int. */
    public static int readInt() {
        int value = readInt(data, position);
        position += 4;
        return value;
    }

    // ---------------------------------------------------------------- random access (save bytes)

    /** Reads the big-endian 32-bit int at bytes[offset..offset+3]. */
    public static int readInt(byte[] bytes, int offset) {
        // Each & 0xFF stops a signed byte from sign-extending over the higher bytes.
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }

    /** Writes value big-endian to bytes[offset..offset+3], the layout readInt(byte[],int) reads. */
    public static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    /** Reads the big-endian signed 16-bit value at bytes[offset..offset+1]. */
    public static int readShort(byte[] bytes, int offset) {
        // Unlike readShort(), this is signed: 0xFF 0xFF gives -1.
        return (short) ((bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF));
    }
}
