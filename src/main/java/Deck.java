/**
 * A list of Tile objects of one type, with a pool of spare tiles to reuse. add() initialises a
 * tile for the deck's type and appends it to items; update() and draw() run over items in order,
 * and update() drops the tiles that report they are finished (the memory symbols that reached
 * their column). clear() moves every live tile back to the pool.
 */
import java.util.Vector;

/**
 * A tile that leaves items goes to pile, and add() takes from pile before it allocates, so tiles
 * are recycled rather than dropped.
 */
public final class Deck {

    /** The live tiles in insertion order; draw() follows this order (callers may re-sort it). */
    Vector items;
    /** Spare tiles that add() reuses before it creates new ones. */
    Vector pile;
    /** The tile type add() passes to Tile.init. */
    int type;
    /**
     * 0 or 2: tile coordinates are pixels. 1: tile coordinates are 20.12 fixed point (the lane
     * markers of the lane memory game, read with Rng.fromFixed).
     */
    int mode;

    Deck(int type, int capacity, int mode) {
        this.type = type;
        this.mode = mode;
        items = new Vector(capacity);
        pile = new Vector(capacity);
    }

    /**
     * Takes a tile from the pool (or makes one), sets it up as init(type, p0, p1, p2, p3), appends
     * it and returns it. What p0..p3 mean depends on the type (see Tile.init).
     */
    Tile add(int p0, int p1, int p2, int p3) {
        Tile t;
        int n = pile.size();
        // The pool is used from its end, so taking a tile shifts nothing.
        if (n > 0) {
            t = (Tile) pile.elementAt(n - 1);
            pile.removeElementAt(n - 1);
        } else {
            t = new Tile();
        }
        t.init(type, p0, p1, p2, p3);
        // Set after init, so the deck's mode decides fixed whatever init does.
        t.fixed = mode == 1;
        items.addElement(t);
        return t;
    }

    Tile get(int i) {
        return (Tile) items.elementAt(i);
    }

    /** Moves all live tiles to the pool. */
    void clear() {
        for (int i = 0; i < items.size(); i++) {
            pile.addElement(items.elementAt(i));
        }
        items.removeAllElements();
    }

    /** Updates every tile, then removes the ones that have finished. */
    void update() {
        // Every tile updates before any is removed, so one that finishes this frame still gets its
        // update.
        for (int i = 0; i < items.size(); i++) {
            ((Tile) items.elementAt(i)).update();
        }
        // Removal walks backwards, so removing index i leaves the indices still to visit
        // unchanged.
        for (int i = items.size() - 1; i >= 0; i--) {
            Tile t = (Tile) items.elementAt(i);
            if (t.finished) {
                items.removeElementAt(i);
                pile.addElement(t);
            }
        }
    }

    void draw() {
        for (int i = 0; i < items.size(); i++) {
            ((Tile) items.elementAt(i)).draw();
        }
    }

    /**
     * Plays action i on tile i once: the tile's animation i on its own sheet (the pads of screen
     * 22 light up this way, like Minigames.pressPad). A tile already showing that animation is
     * left alone, so calling this every frame does not restart it.
     */
    void setAction(int i) {
        // An index past the live tiles is ignored.
        if (i < 0 || i >= items.size()) {
            return;
        }
        Tile t = (Tile) items.elementAt(i);
        if (t.animation != i) {
            t.playAnimation(t.sprite, i);
        }
    }
}
