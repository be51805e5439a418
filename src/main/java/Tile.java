/**
 * One game object held in a Deck (or alone, like the race player): a still frame or an
 * animation of a GameState.sprites[] painter drawn at (x, y), plus the per-minigame state the
 * screens keep on it. init(type, ...) sets a tile up for its deck's type:
 *   1, 7, 12  plain sprite: the caller sets the position and the frame or animation.
 *   2  colour-board cell (screen 8): drawn only once uncovered (shown), frame = color.
 *   3  sum-game number (screen 9), 10 sort number (screen 19): a numbered key on a grid slot.
 *   4  lane-memory icon (screen 15): waits, then flies from the centre to its lane. 20.12 coords.
 *   6  race runner (screen 14): x in pixels, y in 20.12 fixed point, speeds in fixed units/s.
 *   9  column-memory symbol (screen 21): shows, flies into a column, then is finished.
 *   11 anagram letter (screen 35), 13 marker of the versus block-count round (screen 18).
 * Animations count in GameState.getTick() steps; movement uses GameState.frameDelta (ms).
 */
public final class Tile {

    /** Icons already stacked in each lane by the lane memory game (type 4); reset per round. */
    static int[] laneCounts = new int[4];

    // Start point of the lane memory icons (screen centre between the lanes), in pixels.
    private static final int LANE_START_X = 120;
    private static final int LANE_START_Y = 180;
    // Lane marker positions used when the lane deck has no marker for a lane: left, right, up, down.
    private static final int[] LANE_X = {40, 200, 120, 120};
    /**
     * Both lane tables are indexed with p1 & 3, so any lane number stays in range.
     */
    private static final int[] LANE_Y = {180, 180, 110, 250};
    // Column memory symbols (type 9): ms between symbols, ms shown before flying, px per second.
    private static final int SYMBOL_GAP = 1200;
    private static final int SYMBOL_HOLD = 500;
    private static final int SYMBOL_SPEED = 300;
    // Start line of the race, 20.12 fixed point (8196 px).
    static final int RACE_START = 33570816;

    /** Position: pixels, or 20.12 fixed point for types 4 and 6 (y) and for fixed tiles. */
    int x;
    int y;
    /** Where the tile is moving to (types 4 and 9; moveTo records it). */
    int destX;
    int destY;
    /** x in 20.12 fixed point, set by moveTo; Minigames scrolls the train with it. */
    int fixedX;
    /**
     * Grid coordinates of the 3-D blocks. gx is also the id of the sum and sort numbers
     * (types 3, 10), the ms (type 9) or delay steps (type 4) left before the tile appears.
     */
    int gx;
    int gy;
    int gz;
    /** Lane (type 4), key slot (types 3, 10), column (type 9), letter style (type 11). */
    int kind;
    /** Icon (type 4), number (types 3, 10), symbol (type 9), letter (type 11); race acceleration. */
    int value;
    /** Race speed (type 6) and flying speed in px/s (type 4), fixed units per second for type 6. */
    int speed;
    /** Race target speed (type 6), the number (type 10) or the symbol row (screen 17). */
    int target;
    /** The still frame set by setSprite (the colour of a board cell). */
    int color;
    /** Whether the tile is drawn; board cells (type 2) start hidden until uncovered. */
    boolean shown;
    /** The animation shown, or -1 for the still frame. */
    int animation;
    /** True when x and y are 20.12 fixed point (tiles of a mode-1 deck). */
    boolean fixed;

    int type;
    /** The painter (GameState.sprites index), or -1 for none. */
    int sprite;
    /** Set once the tile is done; Deck.update then removes it. */
    boolean finished;

    private boolean looping;
    private int animStart;
    private int timer;

    /**
     * Sets the tile up for a deck of the given type; see the class comment for the types.
     * Type 3: (slot 0..8, key slot, number, order). Type 4: (layer 0..3, lane, icon, isAnswer).
     * Type 6: (0 for the player, else a runner). Type 9: (symbol, isTarget, index, -).
     * Type 10: (index, key slot, number, -). Type 11: (letter, style, scrambled place, letters).
     * Type 13: (index, shape width, -, -). Other types ignore the arguments.
     */
    void init(int type, int p0, int p1, int p2, int p3) {
        // Every field is reset, so a reused tile keeps nothing from its previous type.
        this.type = type;
        x = 0;
        y = 0;
        destX = 0;
        destY = 0;
        fixedX = 0;
        gx = 0;
        gy = 0;
        gz = 0;
        kind = 0;
        value = 0;
        speed = 0;
        target = 0;
        color = 0;
        shown = true;
        animation = -1;
        fixed = false;
        sprite = -1;
        finished = false;
        looping = true;
        animStart = GameState.getTick();
        timer = 0;
        switch (type) {
            case 2:
                sprite = 15;
                shown = false;
                break;

            case 3: {
                gx = p0;
                kind = p1;
                value = p2;
                target = p2;
                gy = p3;
                // A 3 x 3 keypad of slots.
                x = 70 + (p0 % 3) * 50;
                // Slot 4 lands at (120, 190) and slot 8 at (170, 230).
                y = 150 + (p0 / 3) * 40;
                break;
            }

            case 4: {
                // gx > 0 means still waiting, so layer 0 waits one delay step and layer 3 waits
                // four.
                gx = p0 + 1;
                kind = p1;
                value = p2;
                target = p3;
                // A memorySpeed of 0 or less falls back to 200 px/s.
                speed = GameState.memorySpeed > 0 ? GameState.memorySpeed : 200;
                setAnimation(46, p2);
                x = LANE_START_X << 12;
                y = LANE_START_Y << 12;
                int laneX = LANE_X[p1 & 3] << 12;
                int laneY = LANE_Y[p1 & 3] << 12;
                Deck lanes = GameState.auxDeck;
                // A marker's coordinates are used as they stand, so they must be 20.12 like the
                // icon's.
                if (lanes != null && p1 < lanes.items.size()) {
                    Tile marker = lanes.get(p1);
                    laneX = marker.x;
                    laneY = marker.y;
                }
                // Icons line up beside their lane marker, 30 px apart, towards the centre: lane 1
                // leftwards, the others rightwards (as drawMemoryGame shows them).
                int n = 0;
                if (laneCounts != null && p1 < laneCounts.length) {
                    // Post-increment: the first icon in a lane gets n = 0, and the third sits 90
                    // px from its marker.
                    n = laneCounts[p1]++;
                }
                int off = 30 * (n + 1);
                destX = laneX + ((p1 == 1 ? -off : off) << 12);
                destY = laneY;
                break;
            }

            case 6:
                x = 120;
                y = RACE_START;
                // The player runs animation 0; every other runner runs animation 3.
                setAnimation(23, p0 == 0 ? 0 : 3);
                break;

            case 9: {
                value = p0;
                target = p1;
                gy = p2;
                setAnimation(46, p0);
                // Symbol 2 waits 2401 ms. The + 1 keeps symbol 0's gx above 0, so it too starts
                // hidden and enters the hold.
                gx = p2 * SYMBOL_GAP + 1;
                // Levels 0..32 use 2 columns, 33..65 use 3, and higher levels 4. aimAtColumn
                // repeats this rule, so keep the two the same.
                int columns = GameState.level < 33 ? 2 : GameState.level < 66 ? 3 : 4;
                Deck slots = GameState.slotDeck;
                // Fewer column tiles than columns lowers the count; an empty deck keeps the
                // level's count.
                if (slots != null && slots.items.size() > 0 && slots.items.size() < columns) {
                    columns = slots.items.size();
                }
                kind = Rng.randomInt(0, columns - 1);
                x = 120;
                y = 120;
                break;
            }

            case 10: {
                gx = p0;
                kind = p1;
                value = p2;
                target = p2;
                // A rowLength of 0 or less falls back to 5.
                int rowLength = GameState.rowLength > 0 ? GameState.rowLength : 5;
                int col = p0 % rowLength;
                // Keys are 44 px apart around x 120: with 5 per row, columns 0 and 4 sit at 32 and
                // 208.
                x = 120 + (2 * col - (rowLength - 1)) * 22;
                y = 150 + (p0 / rowLength) * 50;
                break;
            }

            case 11: {
                value = p0;
                kind = p1;
                gx = p2;
                // At least 1, so the divisions below never divide by zero.
                int count = p3 > 0 ? p3 : 1;
                // Letters are at most 28 px apart, closer when they would not fit in 220 px: 10
                // letters are 22 px apart.
                int w = Math.min(28, 220 / count);
                // With 5 letters, place 0 is at x 64 and place 4 at x 176.
                x = 120 + ((2 * p2 - (count - 1)) * w) / 2;
                y = 140;
                break;
            }

            case 13:
                gx = p0;
                value = p1;
                // Index 0..3 gives x 45, 95, 145 and 195.
                x = 120 + (2 * p0 - 3) * 25;
                y = 290;
                setSprite(30, 0);
                break;

            default:
                break;
        }
    }

    /** Advances the tile by one frame. */
    void update() {
        int dt = (int) GameState.frameDelta;
        switch (type) {
            case 4:
                if (gx > 0) {
                    // One layer step per memoryDelay ms, so layer 0 flies first.
                    int delay = GameState.memoryDelay > 0 ? GameState.memoryDelay : 600;
                    timer += dt;
                    if (timer >= delay) {
                        // The timer restarts at 0, so any time past the delay is dropped.
                        timer = 0;
                        gx--;
                    }
                    return;
                }
                // px/s is converted to 20.12 per frame: 200 px/s over 50 ms moves 10 px, which is
                // 40960. The long keeps speed << 12 * dt from overflowing.
                moveToward((int) (((long) speed << 12) * dt / 1000));
                break;

            case 6: {
                // speed moves toward target by value per second, and y by speed per second.
                if (speed != target) {
                    // The sign of value is ignored. At least 1 per frame, so speed still reaches
                    // target on very short frames.
                    int step = (int) ((long) Math.abs(value) * dt / 1000);
                    if (step <= 0) {
                        step = 1;
                    }
                    if (speed < target) {
                        // min and max stop speed exactly on target, which ends the ramp.
                        speed = Math.min(speed + step, target);
                    } else {
                        speed = Math.max(speed - step, target);
                    }
                }
                // Speed 409600 (100 px/s) over 40 ms adds 16384, which is 4 px.
                y += (int) ((long) speed * dt / 1000);
                break;
            }

            case 9:
                if (gx > 0) {
                    // gx counts down in ms. An overshoot clamps to 0, and resetting timer starts
                    // the hold.
                    gx -= dt;
                    if (gx <= 0) {
                        gx = 0;
                        timer = 0;
                    }
                    return;
                }
                if (timer < SYMBOL_HOLD) {
                    timer += dt;
                    if (timer >= SYMBOL_HOLD) {
                        aimAtColumn();
                    }
                    return;
                }
                // 300 px/s over 20 ms is 6 px. Frames under 4 ms give 0, and the symbol stays put.
                moveToward(SYMBOL_SPEED * dt / 1000);
                // moveToward lands exactly on the destination, so this equality test does fire.
                if (x == destX && y == destY) {
                    landInColumn();
                }
                break;

            default:
                break;
        }
    }

    /** Draws the current frame or animation at the tile's screen position. */
    void draw() {
        if (!shown || finished) {
            return;
        }
        // Tiles still waiting to appear are not drawn.
        if ((type == 4 || type == 9) && gx > 0) {
            return;
        }
        int px = x;
        int py = y;
        if (type == 6) {
            // Only the race y is converted; the race x is already in pixels.
            py = GameScreens.toScreenY(y);
        } else if (type == 4 || fixed) {
            px = x >> 12;
            py = y >> 12;
        }
        if (type == 3 || type == 10) {
            drawKey(px, py, "" + value);
            // kind is drawn small at the key's top-left corner.
            GameState.drawText("" + kind, px - 13, py - 15, 5, 0);
            return;
        }
        if (type == 11) {
            // value holds a character code.
            drawKey(px, py, String.valueOf((char) value));
            return;
        }
        if (sprite < 0) {
            return;
        }
        if (animation >= 0) {
            GameState.drawSprite(sprite, animation, (long) animationStep(), px, py);
        } else {
            GameState.drawSprite(sprite, color, px, py);
        }
    }

    void setSprite(int sprite, int frame) {
        this.sprite = sprite;
        color = frame;
        animation = -1;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Places the tile at (x0, y0), sets fixedX to x0 in 20.12 and records (x1, y1) as the
     * destination. duration 0 (the only value used) means the caller moves the tile itself.
     */
    void moveTo(int x0, int y0, int x1, int y1, int duration) {
        x = x0;
        y = y0;
        // fixedX is always 20.12, whatever units x is kept in.
        fixedX = x0 << 12;
        destX = x1;
        destY = y1;
    }

    /** Shows animation anim of painter sprite, looping. */
    void setAnimation(int sprite, int anim) {
        this.sprite = sprite;
        animation = anim;
        looping = true;
        animStart = GameState.getTick();
    }

    /** Shows animation anim of painter sprite once, holding its last frame. */
    void playAnimation(int sprite, int anim) {
        this.sprite = sprite;
        animation = anim;
        looping = false;
        animStart = GameState.getTick();
    }

    /** True once a one-shot animation has shown its last frame. */
    boolean isAnimationDone() {
        if (looping || animation < 0) {
            return false;
        }
        return elapsedSteps() >= frameCount();
    }

    /** Switches a memory column to state (its animation state on the same sheet), looping. */
    void setState(int state) {
        animation = state;
        looping = true;
        animStart = GameState.getTick();
    }

    // Steps since the animation started; the tick restarts on each screen, so a start in the
    // future is moved to now.
    private int elapsedSteps() {
        int now = GameState.getTick();
        if (now < animStart) {
            animStart = now;
        }
        return now - animStart;
    }

    private int frameCount() {
        // A missing painter counts as one frame, so a one-shot on it ends after one step.
        if (sprite < 0 || GameState.sprites[sprite] == null) {
            return 1;
        }
        return GameState.sprites[sprite].frameCount(animation);
    }

    private int animationStep() {
        int step = elapsedSteps();
        if (!looping) {
            // A one-shot holds its last frame instead of wrapping.
            int last = frameCount() - 1;
            if (step > last) {
                step = last;
            }
        }
        return step;
    }

    // Moves (x, y) toward (destX, destY) by at most step along the straight line, landing exactly.
    private void moveToward(int step) {
        int dx = destX - x;
        int dy = destY - y;
        // The larger axis distance is what step limits: with dx 100, dy 50 and step 10, the tile
        // moves (10, 5).
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        if (dist <= step || dist == 0) {
            x = destX;
            y = destY;
        } else if (step > 0) {
            x += (int) ((long) dx * step / dist);
            y += (int) ((long) dy * step / dist);
        }
    }

    // Type 9: flies to the column tile of its column in GameState.slotDeck, or to a row of
    // columns at y 230 when that deck has no tile for it.
    private void aimAtColumn() {
        int columns = GameState.level < 33 ? 2 : GameState.level < 66 ? 3 : 4;
        // The fallback row is 60 px apart around x 120: with 4 columns, x is 30, 90, 150 and 210.
        destX = 120 + (2 * kind - (columns - 1)) * 30;
        destY = 230;
        Deck slots = GameState.slotDeck;
        if (slots != null && kind < slots.items.size()) {
            Tile column = slots.get(kind);
            // Type 9 moves in pixels, so a fixed column's 20.12 position is converted.
            destX = column.fixed ? column.x >> 12 : column.x;
            destY = column.fixed ? column.y >> 12 : column.y;
        }
    }

    // Type 9: records the symbol's index in its column (memoryGrid, memoryCounts); the target's
    // column becomes memoryIndex, the column opened when the answer is given. Then it is finished.
    private void landInColumn() {
        int[][] grid = GameState.memoryGrid;
        int[] counts = GameState.memoryCounts;
        // If the column is unknown or full, the symbol is not recorded, but the tile still
        // finishes.
        if (grid != null && counts != null && kind < grid.length && kind < counts.length
                && counts[kind] < grid[kind].length) {
            grid[kind][counts[kind]++] = gy;
        }
        if (target == 1) {
            GameState.memoryIndex = kind;
        }
        finished = true;
    }

    // A 31 x 31 key with a centred label (numbers and letters).
    private static void drawKey(int px, int py, String label) {
        javax.microedition.lcdui.Graphics g = GameState.graphics;
        if (g == null) {
            return;
        }
        Painter.setColor(g, 0x203060);
        // A 31 px fill centred on (px, py). The 30 px drawRect also covers 31 px, because drawRect
        // adds one.
        Painter.fillRect(g, px - 15, py - 15, 31, 31);
        Painter.setColor(g, 0xFFFFFF);
        Painter.drawRect(g, px - 15, py - 15, 30, 30);
        // The label is drawn 9 px above the key's centre.
        GameState.drawText(label, px, py - 9, 0x1010, 0);
    }
}
