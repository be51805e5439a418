// A sprite sheet (frames, palettes, animations) held in GameState.sprites[], plus static Graphics drawing helpers.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

    /**
     * Values for the last argument of drawFrame and drawAnimationFrame: 0 top left, 1 top centre,
     * 2 centre. A literal 0 places the frame by its own origin, which the placeholder art puts at
     * the frame's centre.
     */
    public static final int[] anchors = new int[] {
        Graphics.TOP | Graphics.LEFT,
        Graphics.TOP | Graphics.HCENTER,
        Graphics.HCENTER | Graphics.VCENTER
    };

    // Set to true to outline every frame the placeholder art draws.
    private static final boolean OUTLINE = false;

    /**
     * Per-animation frame cache. Unloading sets it to null, and setup nulls single rows to drop
     * one animation. The placeholder art leaves the entries themselves null.
     */
    public Image[][] frameCache;

    /** Setup mode 4 sets this; a hidden sheet draws nothing. */
    public boolean hidden;

    public int animationCount;

    /** Draw alpha, 0 (invisible) to 255 (opaque). Font sheets fade the text drawn with them. */
    public int alpha = 255;

    private int numFrames;
    private int frameWidth;
    private int frameHeight;
    private int paletteCount;
    private int palette;
    // animFrames[anim][step] is the sheet frame shown at that step of the animation.
    private int[][] animFrames = new int[0][];
    private int pos;

    /**
     * slot is not used; load fills the sheet.
     */
    public Painter(int slot) {
    }

    /**
     * Reads a sheet entry: u16 frame count, frame width, frame height, palette count and
     * animation count, then per animation a u16 step count and that many u16 frame indices.
     * A short entry leaves the missing values at 0.
     */
    public void load(byte[] data, int offset, int a, int b) {
        pos = offset;
        numFrames = readShort(data);
        frameWidth = readShort(data);
        frameHeight = readShort(data);
        paletteCount = readShort(data);
        animationCount = readShort(data);
        // A short entry reads animationCount as 0 and leaves animFrames empty. No animation then
        // draws anything.
        animFrames = new int[animationCount][];
        for (int i = 0; i < animationCount; i++) {
            int n = readShort(data);
            animFrames[i] = new int[n];
            for (int j = 0; j < n; j++) {
                animFrames[i][j] = readShort(data);
            }
        }
        // A reused painter must not keep the previous sheet's palette, visibility or alpha.
        palette = 0;
        hidden = false;
        alpha = 255;
        // The cache was sized by the old animation count. prepareAnimation only allocates when it
        // is null, so keeping it could index out of range.
        frameCache = null;
    }

    private int readShort(byte[] data) {
        // Both bytes must exist. Past the end, pos still moves by 2, so every later field also
        // reads 0.
        if (data == null || pos + 1 >= data.length) {
            pos += 2;
            return 0;
        }
        // Big-endian and unsigned: bytes 0x01 0x02 give 258.
        int v = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
        pos += 2;
        return v;
    }

    /**
     * Builds the colour variant of animation anim from palette p and the colours a and b (-1
     * means none). The placeholder art has no colours, so this only drops the animation's cached
     * frames; prepareAnimation rebuilds them.
     */
    public void setColors(int anim, int p, int a, int b) {
        // With no cache yet there is nothing to drop.
        if (frameCache != null && anim >= 0 && anim < frameCache.length) {
            frameCache[anim] = null;
        }
    }

    /** Builds the cached frames of animation anim. */
    public void prepareAnimation(int anim) {
        if (anim < 0 || anim >= animationCount) {
            return;
        }
        // The cache is sized once, by the animation count at the first prepare after load.
        if (frameCache == null) {
            frameCache = new Image[animationCount][];
        }
        // Any row cached before is replaced.
        frameCache[anim] = new Image[animFrames[anim].length];
    }

    /** Ends the sheet's setup. The placeholder art keeps nothing to release. */
    public void finishSetup(boolean b) {
    }

    /** Selects the palette used by later draws. */
    public void setPalette(int p) {
        palette = p;
    }

    /** Sets the draw alpha, clamped to 0..255. */
    public void setAlpha(int a) {
        // For example, 300 becomes 255 and -5 becomes 0.
        alpha = a < 0 ? 0 : (a > 255 ? 255 : a);
    }

    /**
     * Number of steps in animation anim. It is at least 1, because callers use it as a modulus;
     * an unknown animation counts as one step.
     */
    public int frameCount(int anim) {
        // An empty animation also counts as one step, so step % frameCount never divides by zero.
        if (anim < 0 || anim >= animationCount || animFrames[anim].length == 0) {
            return 1;
        }
        return animFrames[anim].length;
    }

    /** The step of animation anim shown at time step: step modulo the step count, 0 if negative. */
    public int frameAt(int anim, int step) {
        // Java's % keeps the dividend's sign, so without this a negative step would give a
        // negative index.
        if (step < 0) {
            return 0;
        }
        return step % frameCount(anim);
    }

    /** Draws the given step of animation anim (step wraps at the step count). */
    public void drawAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        // This guard comes before the array index, so a bad anim or an empty animation draws
        // nothing.
        if (anim < 0 || anim >= animationCount || animFrames[anim].length == 0) {
            return;
        }
        // A step may name a frame outside numFrames; drawFrame ignores it.
        drawFrame(g, animFrames[anim][frameAt(anim, step)], x, y, flags);
    }

    /**
     * Draws one frame of the sheet. The placeholder art is blank, so nothing visible is drawn
     * unless OUTLINE is set.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // While OUTLINE is false this always returns, so every draw is a no-op.
        if (!OUTLINE || hidden || alpha == 0 || g == null || frame < 0 || frame >= numFrames) {
            return;
        }
        int w = frameWidth;
        int h = frameHeight;
        // flags 0 centres on both axes, like the anchor 2 entry. A 31 px frame shifts left by 15.
        if ((flags & Graphics.HCENTER) != 0 || flags == 0) {
            x -= w >> 1;
        } else if ((flags & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((flags & Graphics.VCENTER) != 0 || flags == 0) {
            y -= h >> 1;
        } else if ((flags & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // Green while the palette is in range, red otherwise.
        g.setColor(palette < paletteCount ? 0x00FF00 : 0xFF0000);
        // Graphics.drawRect covers width + 1 pixels, so w - 1 outlines exactly w pixels.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // ---- Static Graphics helpers ----

    /** Sets the colour (0xRRGGBB; any high byte is ignored). */
    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb & 0xFFFFFF);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah) {
        g.fillRoundRect(x, y, w, h, aw, ah);
    }

    public static void drawRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah) {
        g.drawRoundRect(x, y, w, h, aw, ah);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Fills the current clip area (the whole 240x320 screen when no clip is set) with rgb. */
    public static void fillBackground(Graphics g, int rgb) {
        g.setColor(rgb & 0xFFFFFF);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Called for z = 0..2 after the resource loader enables or prunes its entries. The
     * placeholder art keeps no shared image pools, so there is nothing to refresh.
     */
    public static void refresh(int z) {
    }
}
