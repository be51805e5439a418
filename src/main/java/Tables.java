/**
 * Static layout and colour tables for a 240 x 320 screen: positions of cards, choices, cells
 * and iso blocks, the view sizes of the symbol view, and the side-menu and settings defaults
 * (written once when the main menu first shows).
 */
public final class Tables {

    /** Side-menu row count; the main menu sets 5 or 4 when the device check says so. */
    static int sideMenuDefault = 3;
    /** Default of settings row 9, mirrored into mainBigParams[9]. */
    static int settingsDefault = 23;

    /** Fill of the stage message box for each theme or world slot (RGB). */
    static int[] palette = {
        0x1F3F7F, 0x2F6F2F, 0x7F2F2F, 0x5F2F7F, 0x7F5F1F, 0x1F5F6F, 0x3F3F3F, 0x2F2F5F,
        0x1F3F7F, 0x2F6F2F, 0x7F2F2F, 0x5F2F7F, 0x7F5F1F, 0x1F5F6F, 0x3F3F3F, 0x2F2F5F
    };

    /** x centres of the screen-33 row at y 100: cards at even indexes, operators at odd ones. */
    static int[] columnX = {18, 52, 86, 120, 154, 188, 222};

    /** [0][c]: x of the 5 columns, [1][r]: y of the 4 rows of the arrow-frame grid. */
    static int[][] cellPositions = {
        {40, 80, 120, 160, 200},
        {140, 180, 220, 260}
    };

    /**
     * Screen (dx, dy) per block step along i, j and k from the origin (120, 100), which is the
     * nearest corner: every axis recedes, so the far-to-near sort by i*i + j*j + k*k draws the
     * nearer blocks on top. i and k go up and to the sides, j goes down.
     */
    static int[] isoAxes = {14, -7, 0, 14, -14, -7};

    /** Per view type: size of the square view (px), its speed and its range. */
    static int[] viewSizes = {
        160, 0, 0,
        110, 2, 30,
        80, 3, 45,
        60, 4, 55
    };

    /** y of the first word line for 1..5 lines, 27 px apart around y 170. */
    static int[] rowStartY = {170, 157, 143, 130, 116};

    /** (x, y) of the centred choice texts for 2, 3 and 4 choices, below the word panel. */
    static int[][] choicePositions = {
        {65, 255, 175, 255},
        {65, 245, 175, 245, 120, 280},
        {65, 245, 175, 245, 65, 280, 175, 280}
    };

    /** (x, y) of the choice cards for 2, 3 and 4 choices, below the divider at y 220. */
    static int[][] cardChoicePositions = {
        {80, 265, 160, 265},
        {50, 265, 120, 265, 190, 265},
        {36, 265, 92, 265, 148, 265, 204, 265}
    };

    /**
     * Card places for 1..4 cards a side: four left (x, y) pairs, then four right pairs. Unused
     * places repeat the last used one.
     */
    static int[][] cardSlots = {
        {60, 140, 60, 140, 60, 140, 60, 140,
            180, 140, 180, 140, 180, 140, 180, 140},
        {35, 140, 85, 140, 85, 140, 85, 140,
            155, 140, 205, 140, 205, 140, 205, 140},
        {35, 105, 85, 105, 60, 175, 60, 175,
            155, 105, 205, 105, 180, 175, 180, 175},
        {35, 105, 85, 105, 35, 175, 85, 175,
            155, 105, 205, 105, 155, 175, 205, 175}
    };

    /** Row r: the x centres of r + 2 cards spread evenly over the 240 px width (r = 0..9). */
    static int[][] slotX = {
        {60, 180},
        {40, 120, 200},
        {30, 90, 150, 210},
        {24, 72, 120, 168, 216},
        {20, 60, 100, 140, 180, 220},
        {17, 51, 86, 120, 154, 189, 223},
        {15, 45, 75, 105, 135, 165, 195, 225},
        {13, 40, 67, 93, 120, 147, 173, 200, 227},
        {12, 36, 60, 84, 108, 132, 156, 180, 204, 228},
        {11, 33, 55, 76, 98, 120, 142, 164, 185, 207, 229}
    };
}
