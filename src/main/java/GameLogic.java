import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Menu state is static and shared, so only one menu is live at a time. applyParams and reset write
 * the same fields that layoutItems, render and updateMenu read.
 */
public final class GameLogic extends GameState {
    /**
     * Copies the packed params array into named fields, index by index. It keeps a reference to
     * params so updateMenu can write the cursor back into params[9] for a later applyParams call.
     */
    public static void applyParams(int[][] menuData, int[] params) {
        menuRows = menuData;
        GameState.menuParams = params;
        step = params[0];
        span = params[1];
        visibleRows = params[2];
        baseX = params[3];
        baseY = params[4];
        minValue = params[5];
        maxValue = params[6];
        // range is derived once here. For example, minValue 2048 and maxValue 4096 give range
        // 2048, which render uses for scaling.
        range = maxValue - minValue;
        flipped = params[7] == 1;
        fadeOut = params[8] == 1;
        cursor = params[9];
        fadeMin = params[10];
        wrapping = params[11] == 1;
        vertical = params[12] == 1;
        active = true;
    }

    public static void reset() {
        // slots holds pairs of item index and position, so 20 ints hold at most 10 entries.
        // addEntry does no bounds check.
        slots = new int[20];
        slotCount = 0;
        scroll = 0;
        cursor = 0;
        offset = 0;
        scrollDir = 0;
        // offset and scrollDir are zeroed before the layout runs, so the first frame starts with
        // no scroll in progress.
        layoutItems();
    }

    private static void addEntry(int itemIndex, int position) {
        // Entry k is stored at slots[2k] (item) and slots[2k+1] (position).
        slots[slotCount << 1] = itemIndex;
        slots[(slotCount << 1) + 1] = position;
        slotCount++;
    }

    private static boolean isInRange(int x) {
        // A position counts as visible while its magnitude stays within 524288 plus one step. The
        // extra step lets one item just beyond each edge be laid out as it scrolls in.
        return Math.abs(x) <= 524288 + step;
    }

    /**
     * Builds the slots list for the current cursor, offset and mode. Rows whose menuRows[row][1] is 0
     * are skipped by the flat layouts.
     */
    private static void layoutItems() {
        int j;
        if (step == 0) {
            int row;
            if (visibleRows == 2) {
                // With two visible rows, the window starts at the nearest enabled row above the
                // cursor. If none exists above, it starts at the cursor itself.
                if (cursor > 0) {
                    for (row = cursor; --row >= 0 && menuRows[row][1] == 0;) {
                    }
                    if (row < 0) {
                        row = cursor;
                    }
                } else {
                    row = cursor;
                }
                int toDraw = row;
                int placed = 0;
                // Entries are spaced evenly over span. For example, span 120 and count 2 place
                // them at 0 and 60.
                int gap = span / visibleRows;
                slotCount = 0;
                // skip disabled rows until enough entries are placed
                while (placed < visibleRows) {
                    if (menuRows[toDraw][1] != 0) {
                        addEntry(toDraw, gap * placed);
                        placed++;
                    }
                    toDraw++;
                }
                return;
            }
            int enabledCount = 0;
            int placed = 0;
            row = cursor;
            // enabledCount counts enabled rows. row is turned into the cursor's index among enabled rows by
            // subtracting the disabled rows before it.
            for (j = 0; j < menuRows.length; j++) {
                if (menuRows[j][1] != 0) {
                    enabledCount++;
                } else if (cursor > j) {
                    row--;
                }
            }
            // scroll moves at most one row per call, so a larger jump takes several frames to
            // catch up.
            if (row - scroll >= visibleRows) {
                scroll++;
            } else if (row - scroll < 0) {
                scroll--;
            }
            int gap = span / visibleRows;
            slotCount = 0;
            int toPlace = visibleRows;
            row = scroll;
            // This clamps the window to the end of the list. For example, enabledCount 5, count 3 and scroll
            // 3 give a start of 2, so rows 2 to 4 are shown.
            if (scroll + visibleRows >= enabledCount) {
                row = enabledCount - visibleRows;
            }
            while (placed < toPlace) {
                if (menuRows[row][1] != 0) {
                    addEntry(row, gap * placed);
                    placed++;
                }
                row++;
            }
        } else if (vertical) { // full list
            slotCount = 0;
            // Lays out every row from the cursor to the end, one step apart and shifted by the
            // in-progress scroll offset. For example, with step 4096 and offset 0, cursor 2 and
            // row 4 sit at 8192.
            for (j = cursor; j < menuRows.length; j++) {
                addEntry(j, (j - cursor) * step + offset);
            }
        } else { // flow grid
            slotCount = 0;
            addEntry(cursor, offset);
            for (j = 1; isInRange(offset + (step * j)); j++) {
                int x = offset + (step * j);
                int row;
                // When wrapping is set, indices past either end are dropped. When it is clear,
                // they wrap around modulo menuRows.length.
                if (wrapping) {
                    if ((row = cursor + j) < menuRows.length) {
                        addEntry(row, x);
                    }
                } else {
                    row = (cursor + j) % menuRows.length;
                    if (row < menuRows.length) {
                        addEntry(row, x);
                    }
                }
            }
            // This is the same walk as above, toward negative positions, for the rows before the
            // cursor.
            for (j = 1; isInRange(offset + (-j * step)); j++) {
                int x = offset + (-j * step);
                int row;
                if (wrapping) {
                    if ((row = cursor - j) >= 0) {
                        addEntry(row, x);
                    }
                } else {
                    row = ((cursor - j) + menuRows.length) % menuRows.length;
                    if (row >= 0) {
                        addEntry(row, x);
                    }
                }
            }
        }
    }

    /**
     * Each row is five header values: [1] marks the row as selectable for layout, [2] is 0 when
     * the row is drawn as enabled, and [3] and [4] are the x and y offsets. These are followed by
     * 4-int element records whose first value is the element type. The do-while reads element 5
     * even when a row has no records.
     */
    public static void drawItem(int i, int x, int y, boolean activeItem) {
        if (hidden) {
            return;
        }
        // item elements start after the five header values
        int pos = 5;
        int layer = 0;
        // layer is the element's position within the row. It picks the special sprite for the
        // second element of an enabled row.
        do {
            int type = menuRows[i][pos];
            boolean enabled = menuRows[i][2] == 0;
            int xoff = menuRows[i][3];
            int yoff = menuRows[i][4];
            if (type == 2 || type == 3) {
                int spriteId = menuRows[i][pos + 1];
                int frame = menuRows[i][pos + 2];
                int paletteIdx = menuRows[i][pos + 3];
                pos += 4;

                sprites[spriteId].setPalette(paletteIdx);
                if (type == 3) { // animated
                    drawSprite(spriteId, frame, (long) getTick(), x + xoff, y + yoff);
                } else {
                    if (layer == 1 && enabled) {
                        sprites[37].setPalette(paletteIdx);
                        drawSprite(37, 10, x + xoff, y + yoff);
                    } else {
                        if (layer == 0 && enabled && menuRows != defaultBoard) {
                            sprites[spriteId].setPalette(7);
                        }

                        drawSprite(spriteId, frame, x + xoff, y + yoff);
                    }

                    if (37 == spriteId && !enabled) {
                        if (17 == frame) {
                            int totalCash = Minigames.computeTotal();
                            String cashText = getText(1502);
                            cashText = replaceText(cashText, "[V]", "" + totalCash);
                            drawText(cashText, x - 10, y, 20497, 0);
                            int index = markerFrame();
                            if (pressed[0]) {
                                drawSprite(52, index, x - 35, y);
                            }
                        }

                        if (18 == frame) {
                            int latest;
                            // A count of 0 means no test A result is stored and "?" is shown.
                            // Otherwise the count is converted to the zero-based index of the
                            // latest entry of the test A history.
                            if ((latest = saveData[84]) > 0) {
                                latest -= 1;
                            }

                            byte scoreA = saveData[94 + latest];
                            if (saveData[84] == 0) {
                                drawText("?", x - 10, y, 20497, 0);
                            } else {
                                drawText(scoreA + "&", x - 10, y, 20497, 0);
                                // Sprite 52 frame 4, 5 or 6 shows whether the current value
                                // equals, exceeds or is below the value stored in saveData[396].
                                int index = 4;
                                if (scoreA < saveData[396]) {
                                    index = 6;
                                }

                                if (scoreA > saveData[396]) {
                                    index = 5;
                                }

                                if (pressed[1]) {
                                    drawSprite(52, index, x - 35, y);
                                }
                            }
                        }

                        if (19 == frame) {
                            int latest;
                            if ((latest = saveData[85]) > 0) {
                                latest -= 1;
                            }

                            byte scoreB = saveData[86 + latest];
                            if (saveData[85] == 0) {
                                drawText("?", x - 10, y, 20497, 0);
                            } else {
                                int index = 4;
                                if (scoreB < saveData[397]) {
                                    index = 6;
                                }

                                if (scoreB > saveData[397]) {
                                    index = 5;
                                }

                                if (pressed[2]) {
                                    drawSprite(52, index, x - 35, y);
                                }

                                drawText(scoreB + "", x - 10, y, 20497, 0);
                            }
                        }
                    }
                }
            } else if ((type != 4)) {
                if (type == 1) {
                    int imageID = menuRows[i][pos + 2];
                    int frame = menuRows[i][pos + 3];
                    if (enabled) {
                        frame = 7;
                    }

                    // spriteTable holds four ints per image: width, height, box type and a
                    // transparency flag.
                    int btnwidth = spriteTable[imageID << 2];
                    int btnheight = spriteTable[1 + (imageID << 2)];
                    int btntype = spriteTable[2 + (imageID << 2)];
                    int btnanimwidth = 0;
                    int btnanimheight = 0;
                    boolean transparent = spriteTable[3 + (imageID << 2)] == 1;
                    switch (btntype) {
                        case 1:
                            int btnOffsetX = 0;
                            int btnsrcwidth = btnwidth;
                            if (activeItem && active && !noAnim) {
                                // The pulse enlarges the box by 10 by 8 for 2 of every 8 frameTime
                                // ticks. Half the growth is subtracted from x and y so the box
                                // grows about its centre.
                                if (frameTime / 2L % 4L == 0L) {
                                    btnanimwidth = 10;
                                    btnanimheight = 8;
                                } else {
                                    btnanimwidth = 0;
                                    btnanimheight = 0;
                                }
                            }

                            if (imageID == 1) {
                                btnOffsetX -= 39;
                                if (activeItem && active) {
                                    btnOffsetX += 10;
                                }
                            } else if (imageID == 2) {
                                btnOffsetX -= 63;
                                if (activeItem && active) {
                                    btnOffsetX += 5;
                                }
                            } else if (imageID == 0) {
                                btnOffsetX -= 60;
                                if (activeItem) {
                                    btnsrcwidth += 6;
                                    btnOffsetX -= 3;
                                }
                            }

                            drawBevelBox(graphics, frame, palette, x + xoff + btnOffsetX - btnanimwidth / 2, y + yoff - btnheight / 2 - btnanimheight / 2,
                                    btnsrcwidth + btnanimwidth, btnheight + btnanimheight, transparent);
                            break;
                        case 2:
                            int btnPulseWidth = 0;
                            int btnPulseHeight = 0;
                            if (offset == 0 && activeItem) {
                                if (frameTime / 2L % 4L == 0L) {
                                    btnPulseWidth = 10;
                                    btnPulseHeight = 8;
                                } else {
                                    btnPulseWidth = 0;
                                    btnPulseHeight = 0;
                                }
                            }

                            drawBevelBox(graphics, frame, iconTable, x + xoff - btnPulseWidth / 2, y + yoff - btnPulseHeight / 2, btnwidth + btnPulseWidth,
                                    btnheight + btnPulseHeight, transparent);
                            fillGradient(graphics, x + xoff - btnPulseWidth / 2 + 1, y + yoff - btnPulseHeight / 2 + 4,
                                    btnwidth + btnPulseWidth - 1, btnheight + btnPulseHeight - 8, 16, iconTable[frame * 3 + 1], iconTable[frame * 3 + 2], 0);
                            break;
                        default:
                            break;
                    }

                    pos += 4;
                } else {
                    pos += 4;
                }
            } else {
                // Text
                int textId = menuRows[i][pos + 1];
                int labelFlags = menuRows[i][pos + 2];
                int labelDy = menuRows[i][pos + 3];
                pos += 4;

                if (41 == mode) {
                    if (1 == variant) {
                        if (38 == textId) {
                            textId = 1424;
                        } else if (70 == textId) {
                            textId = 1425;
                        } else if (71 == textId) {
                            textId = 1426;
                        }
                    }
                }

                String label;
                // Ids 49 to 51 are drawn only for variants 0, 2 and 3. Otherwise the label stays
                // "-1".
                if (textId < 49 || textId > 51) {
                    label = getText(textId);
                    label = label + " ";

                    if (272 == textId) {
                        label = label + getText(effectsEnabled ? 276 : 277);
                    }

                    if (271 == textId) {
                        label = label + getText(musicEnabled ? 276 : 277);
                    }

                    int labelDx = 2;
                    if (2 == mode) {
                        labelDx -= 9;
                    }

                    if (flagE) {
                        labelDx += 16;
                    }

                    drawText(label, x + labelDx, y + labelDy + yoff, labelFlags, 0);
                } else {
                    label = "-1";
                    if (0 != variant && 3 != variant) {
                        if (2 == variant) {
                            label = getText(textId);
                        }
                    } else {
                        label = getText(textId);
                    }

                    drawText(label, x, y + labelDy + yoff, labelFlags, 0);
                }

                // The marker sprite is drawn only for enabled rows in the flat menu.
                if (menuRows[i][2] == 0 && step == 0) {
                    drawSprite(55, 56, iconOffset + x, y);
                }

                if (textId == 40 && saveData[690] == 0) {
                    int markerX = 156 + textOffset;
                    if (!skipInput) {
                        drawSprite(56, 7, (long) getTick(), markerX, y);
                    }
                }
            }

            layer++;
        } while (pos <= menuRows[i].length - 1);
    }

    public static void render() {
        if (step == 0) { // flat menu
            layoutItems();
            // Slots are drawn in reverse order, so entry 0 is drawn last and ends up on top.
            for (int i = slotCount - 1; i >= 0; i--) {
                int row = slots[i << 1];
                int curY = baseY + slots[(i << 1) + 1];
                int curX = baseX;
                int imgScale = 0x1000;
                boolean selected;
                // The pulse applies only when no scroll is in progress and this row is the cursor
                // row.
                if ((selected = offset == 0 && row == cursor) && active) {
                    imgScale = 0x1100 + Rng.fromFixed((long) (Rng.sine(174762 * getTick()) << 8));
                }
                if (imgScale > 0) {
                    drawItem(row, curX + textOffset, curY, selected);
                }
            }
        } else if (vertical) { // menu slider from side
            layoutItems();
            for (int i = slotCount - 1; i >= 0; i--) {
                int row = slots[i << 1];
                int xpos = slots[(i << 1) + 1];
                // listExtent is the total extent of the list. Positions are scaled by it, so the whole
                // list maps onto span.
                int listExtent = menuRows.length * step;
                int curY = baseY - (xpos * span / listExtent);
                int spreadX = (visibleRows * span) >> 12;
                int curX = baseX + (xpos * spreadX / listExtent);
                int alpha = 0xFF;
                if (fadeOut) {
                    // Fade is linear in distance from the centre. For example, fadeMin 55 and
                    // |xpos| 262144 give 55 + 262144*200/524288 = 155.
                    alpha = fadeMin + (((524288 - Math.abs(xpos)) * (255 - fadeMin)) / 524288);
                }
                int reducer = Rng.divide((listExtent - xpos), listExtent);
                int imgScale = minValue + (reducer * range) / 4096;
                if (flipped) {
                    // The mirror assumes a 240-pixel-wide screen.
                    curX = 240 - curX;
                }
                int btnTremX = 0;
                boolean selected;
                if (selected = offset == 0 && i == 0) {
                    imgScale = 0x1100 + Rng.fromFixed((long) (Rng.sine(174762 * getTick()) << 8));
                    if (fadeOut) {
                        btnTremX = Rng.fromFixed((long) (Rng.cosine(87381 * getTick()) << 3));
                    }
                }
                if (imgScale > 0 && alpha >= 0) {
                    drawItem(row, curX + btnTremX, curY, selected);
                }
            }
        } else { // menu drifting from center
            layoutItems();
            for (int i = slotCount - 1; i >= 0; i--) {
                int row = slots[i << 1];
                int xpos = slots[(i << 1) + 1];

                int pinnedPos = xpos;
                // Positions past the edge but within twice the edge distance are pinned to the
                // edge row, so an item sliding in does not overshoot vertically.
                if (xpos > 524288 && xpos < 1048576) {
                    pinnedPos = 524288;
                }

                if (xpos < -524288 && xpos > -1048576) {
                    pinnedPos = -524288;
                }

                int curY = baseY + (pinnedPos * span / 524288);
                int circ = Rng.sine(xpos);
                int spreadX = (visibleRows * span) >> 12;
                int curX = baseX + ((524288 - Math.abs(xpos)) * spreadX / 524288);
                int alpha = 255;
                if (mode != 5) {
                    alpha = fadeMin + (((524288 - Math.abs(xpos)) * (255 - fadeMin)) / 524288);
                }
                int imgScale = minValue + Rng.fromFixed((long) (circ * range));
                if (flipped) {
                    curX = 240 - curX;
                }
                int btnTremX = 0;
                boolean selected;
                if (selected = offset == 0 && i == 0) {
                    imgScale = 0x1100 + Rng.fromFixed((long) (Rng.sine(174762 * getTick()) << 8));
                    if (fadeOut) {
                        btnTremX = Rng.fromFixed((long) (Rng.cosine(87381 * getTick()) << 3));
                    }
                }
                if (imgScale > 0 && alpha >= 0) {
                    // Flush runs before each item, so the draws are issued one item at a time.
                    resetClip();
                    drawItem(row, curX + textOffset + btnTremX, curY, selected);
                }
            }
        }
    }

    /**
     * Returns 1 when input moves past the last row and -1 when it moves before the first;
     * otherwise it returns 0. Callers can use this to move to a neighbouring menu.
     */
    public static int updateMenu() {
        boolean locked;
        // Input is ignored while the text is still sliding in, that is, while textOffset is
        // negative.
        if (locked = menuRows != null && lockState == 0 && textOffset < 0) {
            return 0;
        }

        int result = 0;
        int dir;
        boolean confirmed;
        if (step == 0) {
            result = 0;
            if (isKeyPressed(8200)) {
                if (cursor >= menuRows.length - 1) {
                    result = 1;
                    cursor = 0;
                    dirty = true;
                    playSound(20);
                } else {
                    // This assumes at least one row has a nonzero menuRows[row][1]. Otherwise the
                    // skip loop never ends.
                    do {
                        cursor = (cursor + 1) % menuRows.length;
                        dirty = true;
                    } while (menuRows[cursor][1] == 0);
                    playSound(20);
                }
                lastDir = 1;
            }
            if (isKeyPressed(130)) {
                if (cursor <= 0) {
                    result = -1;
                    dirty = true;
                    cursor = menuRows.length - 1;
                    playSound(20);
                } else {
                    do {
                        cursor = (cursor - 1 + menuRows.length) % menuRows.length;
                        dirty = true;
                    } while (menuRows[cursor][1] == 0);
                    playSound(20);
                }
                lastDir = 1;
            }

            // The cursor is written back so that re-applying these params restores the selection.
            menuParams[9] = cursor;
            if ((confirmed = ((isKeyPressed(263184) && (menuRows[cursor][2] != 0) && (menuRows != boardA || cursor != 0 || flagB) && (menuRows != boardB || cursor != 0 || flagB)) || ((touchReleased) && (touchedButton != null) && (touchedButton.id < 202) && (touchReleased))))
                    && (confirmed = PuzzleScreens.isUnlocked(cursor))) {
                playSound(23);
            }
            return result;
        } else if (scrollDir == 0) { // inertial scroll
            // Pending codes 204 and 203 act like down and up input.
            if (isKeyPressed(8200) || touchedButton != null && touchedButton.id == 204) {
                touchedButton = null;
                touchReleased = false;
                downHeld = false;
                scrollDir = 1;
                // With wrapping set, no scroll is started at either end of the list.
                if (wrapping && cursor >= menuRows.length - 1) {
                    scrollDir = 0;
                }
            }
            if (isKeyPressed(130) || touchedButton != null && touchedButton.id == 203) {
                touchedButton = null;
                touchReleased = false;
                upHeld = false;
                scrollDir = -1;
                if (wrapping && cursor <= 0) {
                    scrollDir = 0;
                }
            }
        }

        if ((dir = scrollDir) != 0) {
            // offset advances 58254 per call until it reaches one step, and only then does the
            // cursor move. For example, step 262144 takes 5 calls.
            if (Math.abs(offset -= 58254 * dir) >= step) {
                // offset is reset before the cursor moves, so the next layout starts cleanly at
                // the new cursor.
                offset = 0;
                resetTimer();
                if (scrollDir == 1) {
                    if (cursor >= menuRows.length - 1) {
                        result = 1;
                    }

                    if (wrapping) {
                        cursor = Math.min(cursor + 1, menuRows.length - 1);
                    } else {
                        cursor = (cursor + 1) % menuRows.length;
                    }
                } else {
                    if (cursor <= 0) {
                        result = -1;
                    }

                    if (wrapping) {
                        cursor = Math.max(cursor - 1, 0);
                    } else {
                        cursor = (cursor - 1 + menuRows.length) % menuRows.length;
                    }
                }

                menuParams[9] = cursor;
                scrollDir = 0;
                layoutItems();
            }
        }

        // Confirmation needs menuRows[cursor][2] to be nonzero. touchReleased is cleared so that a
        // touchedButton action confirms only once.
        if (confirmed = ((isKeyPressed(263184) && (menuRows[cursor][2] != 0))
                || (touchReleased && (menuRows[cursor][2] != 0) && (touchedButton != null) && (touchedButton.id == 207)))) {
            touchReleased = false;
            playSound(23);
        }

        return result;
    }


    /**
     * Screen entry logic: each screen id gets its one-time setup here, before that screen's first
     * update or draw. Per-frame work lives elsewhere, so anything placed here runs once per transition
     * into the screen.
     */

    /**
     * Dispatches on GameState.screenId. Ids with an empty case (1, 31, 47, 61) and ids outside
     * 0..72 fall through with no setup, so the previous screen's buttons and state stay in place.
     */
    public static void enterScreen() {
        switch (GameState.screenId) {
            case 0: {
                GameState.initTitleScreen();
                GameState.titleShown = false;
                GameState.menuActive = false;
                // Every screen parameter is zeroed before launchMode is read, so a value left from
                // an earlier launch never survives into this one.
                for (int slot = 0; slot < GameState.screenParams.length; ++slot) {
                    GameState.screenParams[slot] = 0;
                }
                GameState.setViewport(0, 0, 240, 320, true, false, false);
                if (GameState.introEnabled) {
                    GameLogic.drawItem(0, 0, 0, false);
                }
                int mode = GameState.launchMode;
                GameState.screenParams[1] = mode;
                if (GameState.launchMode == 1) {
                    GameLogic.setFlags(new int[]{0});
                    GameLogic.setFlags(new int[]{1});
                }
                if (GameState.launchMode == 4) {
                    // The selected slot's second pair entry picks a bit. Java's % binds tighter
                    // than <<, so the shift is entry % 32, keeping it within an int's 32 bits; for
                    // example an entry of 35 gives 1 << 3 = 8.
                    int bit = 1 << GameState.slotPairs[(GameState.selectedIndex << 1) + 1] % 32;
                    GameState.screenParams[3] = bit;
                    GameState.resumeFlag = false;
                    GameState.resetTimers();
                    GameState.pendingInput = 0;
                    // The same key value feeds both the script number (key + 93) and the track, so
                    // the script and the music stay paired for that key.
                    int key = GameLogic.getKeyAction();
                    // Any exception from the script is swallowed, so a failing script never stops
                    // playTrack below from running.
                    try {
                        GameLogic.loadResource(key + 95 - 2);
                    }
                    catch (Exception exception) {
                    }
                    GameState.playTrack(key, 1);
                }
                if (GameState.launchMode == 2) {
                    GameLogic.setFlags(new int[]{1});
                    GameState.sprites[10] = null;
                    GameState.sprites[1] = null;
                }
                // fadeLevel starts at 100 and lastKey at -2, so the screen opens at one end of its
                // fade and no earlier key press counts as a repeat.
                GameState.fadeLevel = 100;
                GameState.lastKey = -2;
                GameState.resetAnimation();
                GameState.clearButtons();
                // Two buttons share one row at x 0 and 120 with codes 516 and 2049. The result,
                // summary and tutorial screens reuse those codes for their lower buttons.
                GameState.addButton(0, 80, 50, 220, 516, false);
                GameState.addButton(120, 80, 50, 220, 2049, false);
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                GameLogic.startGame();
                break;
            }
            case 3: {
                GameState.stopSound();
                GameState.playTrack(0, 1);
                GameState.titleShown = true;
                break;
            }
            case 4: {
                // Each level-menu row takes three consecutive layout entries for the current game:
                // row r reads indices 3r, 3r+1 and 3r+2 into columns 10, 11 and 14. Each layout
                // row therefore needs at least 3 * categoryGameItems.length entries.
                for (int row = 0; row < GameState.categoryGameItems.length; ++row) {
                    GameState.categoryGameItems[row][8] = GameState.currentGame;
                    GameState.categoryGameItems[row][10] = GameState.levelLayouts[GameState.currentGame][row * 3];
                    GameState.categoryGameItems[row][11] = GameState.levelLayouts[GameState.currentGame][row * 3 + 1];
                    GameState.categoryGameItems[row][14] = GameState.levelLayouts[GameState.currentGame][row * 3 + 2];
                }
                // applyParams and reset run after the rows are filled, so they see this game's
                // layout. The lock column is then rewritten after them, so reset cannot undo it.
                GameLogic.applyParams(GameState.categoryGameItems, GameState.categoryGameParams);
                GameLogic.reset();
                GameState.selectedIndex = 0;
                GameState.categoryGameParams[9] = 0;
                // Only the first 5 rows get a lock state. Unlock ids run currentGame * 5 + row, so
                // game 2, row 3 checks id 13.
                for (int row = 0; row < 5; ++row) {
                    GameState.categoryGameItems[row][2] = GameState.isLevelCompleted(GameState.currentGame * 5 + row) ? 1 : 0;
                }
                GameState.transitionDone = false;
                break;
            }
            case 5: {
                GameLogic.applyParams(GameState.categoryItems, GameState.categoryParams);
                GameLogic.reset();
                GameState.gameMode = 0;
                GameState.categoryParams[9] = 0;
                GameState.clearButtons();
                GameState.setupModeMenu();
                break;
            }
            case 6: {
                GameState.scrollOffset = 0;
                GameLogic.applyParams(GameState.gameItems, GameState.gameMenuState);
                GameLogic.reset();
                int key = GameState.currentGame;
                // Mode 2 forces key 5 and mode 3 forces key 6 in place of currentGame. Mode 3 is
                // tested last, but the two flags can never both be set.
                int inMode2 = GameState.gameMode == 2 ? 1 : 0;
                int inMode3 = GameState.gameMode == 3 ? 1 : 0;
                if (inMode2 != 0) {
                    key = 5;
                }
                if (inMode3 != 0) {
                    key = 6;
                }
                for (int row = 0; row < GameState.gameItems.length; ++row) {
                    GameState.gameItems[row][8] = key;
                }
                GameState.gameMenuState[9] = 0;
                GameState.setupGameMenu();
                GameState.transitionDone = false;
                break;
            }
            case 7: {
                GameScreens.startNumberEntry();
                // updateInput lays the keypad's buttons on its first frame.
                GameState.layoutChanged = true;
                break;
            }
            case 8: {
                // This screen and the minigame screens after it each build a fresh main Deck sized
                // for that minigame. Each then calls pickStage with the stage count of its own
                // levelData table, so level is chosen before the level is built from it.
                GameState.mainDeck = new Deck(2, 16, 0);
                GameState.auxDeck = new Deck(1, 16, 1);
                GameState.tiles = new Tile[5][6];
                // levelData slot 1 is read here as int[][]. A different element type in that slot
                // throws ClassCastException on entry.
                GameState.pickStage(((int[][]) GameState.levelData[1]).length);
                GameScreens.buildBoard(GameState.level);
                break;
            }
            case 9: {
                GameState.byteGrid = (byte[][]) GameState.levelData[0];
                GameState.mainDeck = new Deck(3, 6, 0);
                GameState.pickStage(GameState.byteGrid.length);
                GameLogic.startRound();
                GameState.prepareStage();
                GameState.scoreMode = 2;
                GameState.bonusDeck = new Deck(1, 8, 2);
                GameState.timeLimit = 30;
                GameState.startTime = 0L;
                GameState.entities = new Vector();
                break;
            }
            case 10: {
                GameState.listPosition = 0;
                GameState.listSelection = -1;
                GameState.listVisible = true;
                GameState.resetAnimation();
                GameState.sprites[6].setPalette(GameState.menuCursor);
                GameState.listSelection = 0;
                GameState.waitForTap();
                GameState.listConfirmed = false;
                break;
            }
            case 11: {
                GameScreens.resolveRound();
                break;
            }
            case 12: {
                GameLogic.unloadResource(26);
                GameLogic.unloadResource(27);
                GameState.resultShown = false;
                GameState.resultAnimated = false;
                // When hits is zero, accuracy is set to 0 directly. This also avoids dividing by
                // zero when hits and misses are both 0; otherwise 30 hits and 10 misses give 75.
                if (GameState.rightAnswers == 0) {
                    GameState.accuracy = 0;
                } else {
                    GameState.accuracy = GameState.rightAnswers * 100 / (GameState.rightAnswers + GameState.wrongAnswers);
                }
                if (GameState.streak > GameState.bestStreak) {
                    GameState.bestStreak = GameState.streak;
                }
                Minigames.computeRating();
                Minigames.computeScores();
                Minigames.computeResult();
                // roundResults is created lazily with 5 entries, so roundIndex must stay within
                // 0..4.
                if (GameState.roundResults == null) {
                    GameState.roundResults = new byte[5];
                }
                GameState.roundResults[GameState.roundIndex] = (byte) GameState.roundRating;
                int time = GameState.roundTime;
                int band = 0;
                // The checks run in order of rising strictness, and each later match overwrites
                // the earlier ones, leaving the tightest band. A roundTime of 350 ends with band = 4
                // and timeGrade 7. Times above 1000 keep band = 0 and timeGrade 13.
                GameState.timeGrade = 13;
                if (time <= 1000) {
                    band = 1;
                    GameState.timeGrade = 13;
                }
                if (time <= 800) {
                    band = 2;
                    GameState.timeGrade = 11;
                }
                if (time <= 600) {
                    band = 3;
                    GameState.timeGrade = 9;
                }
                if (time <= 400) {
                    band = 4;
                    GameState.timeGrade = 7;
                }
                if (time <= 200) {
                    band = 5;
                    GameState.timeGrade = 5;
                }
                if (time <= 100) {
                    band = 6;
                    GameState.timeGrade = 3;
                }
                if (GameState.gameMode == 1 && GameState.subMode == 0) {
                    if (GameState.isFirstStandardTest()) {
                        // Training runs add level * 10 / 3 (stage 4 adds 13). This branch
                        // skips the 0..1000 clamp below.
                        GameState.skillLevels[GameState.currentGame] += GameState.level * 10 / 3;
                    } else {
                        if (time > 1000) {
                            GameState.skillLevels[GameState.currentGame] += 60;
                        } else {
                            // The target time grows with skill, from 200 at skill 0 to 500 at
                            // skill 1000. At skill 500 the target is 350.
                            int target = 200 + GameState.skillLevels[GameState.currentGame] * 300 / 1000;
                            if (time != target) {
                                int skillStep = 0;
                                if (time < target) {
                                    // Beating the target gives a negative step of at most 30; at
                                    // target 350 a time of 175 gives -15. Running over the target
                                    // gives a positive step of up to 60 as the time nears 1000.
                                    // Both divisors stay above zero because the target lies within
                                    // 200..500.
                                    skillStep = (time - target) * 30 / target;
                                }
                                if (time > target) {
                                    skillStep = (time - target) * 60 / (1000 - target);
                                }
                                GameState.skillLevels[GameState.currentGame] += skillStep;
                            }
                        }
                        // Skill is clamped to 0..1000 after each adjustment, which keeps the
                        // target time above within 200..500.
                        if (GameState.skillLevels[GameState.currentGame] > 1000) {
                            GameState.skillLevels[GameState.currentGame] = 1000;
                        }
                        if (GameState.skillLevels[GameState.currentGame] < 0) {
                            GameState.skillLevels[GameState.currentGame] = 0;
                        }
                    }
                }
                // The previous key's resource is unloaded before the result resource 28 is loaded.
                GameLogic.unloadResource(GameLogic.getKeyAction());
                GameLogic.loadResource(28);
                if (GameState.gameMode == 1) {
                    GameState.roundRatings[GameState.roundIndex] = GameState.roundRating;
                    // Best and worst times are tracked only in mode 1. In sub-mode 0 the best time
                    // records the game; otherwise it records the selected index.
                    if (GameState.roundTime < GameState.bestTime) {
                        GameState.bestTime = GameState.roundTime;
                        if (GameState.subMode == 0) {
                            GameState.bestTimeGame = GameState.currentGame;
                        } else {
                            GameState.bestTimeGame = GameState.selectedIndex;
                        }
                    }
                    if (GameState.roundTime > GameState.worstTime) {
                        GameState.worstTime = GameState.roundTime;
                        GameState.worstTimeGame = GameState.currentGame;
                    }
                }
                GameState.resultTimer = 0L;
                break;
            }
            case 13: {
                GameScreens.setupMenu();
                break;
            }
            case 14: {
                GameState.stepCount = 0;
                // The race runs on five lanes (lane = offset + 2); the train game leaves 3 here.
                GameState.laneCount = 5;
                GameState.mainDeck = new Deck(6, 128, 0);
                GameState.pickStage(((int[][]) GameState.levelData[3]).length);
                GameScreens.buildTargetField(GameState.level);
                GameState.startTimer();
                break;
            }
            case 15: {
                GameState.memoryStages = (int[][]) GameState.levelData[2];
                GameState.pickStage(GameState.memoryStages.length);
                GameState.initMemory();
                GameState.mainDeck = new Deck(4, 4, 0);
                GameScreens.setupMemoryRound();
                break;
            }
            case 16: {
                GameState.sequenceStages = (int[][]) GameState.levelData[4];
                GameState.mainDeck = new Deck(7, 20, 0);
                GameState.sequencePosition = -1;
                GameState.pickStage(GameState.sequenceStages.length);
                GameScreens.startSequenceRound();
                GameState.startTimer();
                break;
            }
            case 17: {
                GameState.mainDeck = new Deck(1, 6, 0);
                GameState.pickStage(((byte[][]) GameState.levelData[5]).length);
                GameScreens.buildPathLevel(GameState.level);
                GameState.initSlots();
                break;
            }
            case 18: {
                GameState.mainDeck = new Deck(1, 256, 0);
                if (GameState.gameMode == 2 || GameState.gameMode == 1 && GameState.subMode == 1) {
                    GameState.auxDeck = new Deck(13, 4, 0);
                }
                GameState.pickStage(((byte[][]) GameState.levelData[6]).length);
                GameScreens.buildBlockColumns(GameState.level);
                break;
            }
            case 19: {
                GameState.sortStages = (int[][]) GameState.levelData[7];
                GameState.mainDeck = new Deck(10, 10, 0);
                GameState.pickStage(GameState.sortStages.length);
                GameScreens.setupSortLevel();
                GameState.bonusDeck = new Deck(1, 10, 2);
                break;
            }
            case 20: {
                GameState.pairedOptions = GameState.gameMode == 2 || GameState.gameMode == 1 && GameState.subMode == 1;
                GameState.mainDeck = new Deck(1, 32, 0);
                GameState.pickStage(((int[][]) GameState.levelData[8]).length);
                Minigames.loadStage(GameState.level);
                break;
            }
            case 21: {
                GameState.stepCount = 0;
                GameState.boardStages = (int[][]) GameState.levelData[9];
                GameState.mainDeck = new Deck(9, 5, 0);
                GameState.pickStage(GameState.boardStages.length);
                GameState.initBoard();
                Minigames.resetBoard();
                break;
            }
            case 22: {
                Minigames.init();
                break;
            }
            case 23: {
                GameState.patternStages = (int[][]) GameState.levelData[10];
                GameState.stageSolved = false;
                GameState.pickStage(GameState.patternStages.length);
                Minigames.buildSequence();
                GameState.stepCount = 0;
                GameState.timeLimit = 30;
                GameState.startTimer();
                GameState.layoutSequenceKeypad();
                break;
            }
            case 24: {
                // Levels 0..99: parseLevelEntries draws the chunk from the level's band of ten.
                GameState.pickStage(100);
                GameLogic.loadLevelData();
                break;
            }
            case 25: {
                GameState.resultShown = false;
                GameState.resultAnimated = false;
                Minigames.computeRating();
                Minigames.computeScores();
                // computeResult ran on 12, which comes first: once more would count the play twice.
                if (GameState.roundRating == 0) {
                    GameLogic.showHint(299, 0, 40);
                } else {
                    // Each nonzero rating owns three hint ids starting at 300 + (rating - 1) * 3.
                    // A range of 0..2 then picks one; rating 2 picks among 303..305.
                    GameLogic.showHint(300 + (GameState.roundRating - 1) * 3 + Rng.randomInt(0, 2), 0, 40);
                }
                GameState.resetAnimation();
                GameState.resultTimer = 0L;
                GameState.clearButtons();
                GameState.addButton(125, 230, 100, 70, 2049, false);
                GameState.addButton(0, 230, 100, 70, 516, false);
                break;
            }
            case 26: {
                GameState.pickStage(((int[][]) GameState.levelData[13]).length);
                Minigames.loadPipes(GameState.level);
                break;
            }
            case 27: {
                GameState.puzzleStages = (int[][]) GameState.levelData[12];
                GameState.stageSolved = false;
                GameState.pickStage(GameState.puzzleStages.length);
                Minigames.setupPuzzle();
                GameState.initPuzzle();
                break;
            }
            case 28: {
                GameState.pickStage(((int[][]) GameState.levelData[14]).length);
                Minigames.loadBoard(GameState.level);
                break;
            }
            case 29: {
                Minigames.loadTable();
                break;
            }
            case 30: {
                GameState.cardStages = (int[][]) GameState.levelData[17];
                GameState.stageSolved = false;
                GameState.pickStage(GameState.cardStages.length);
                Minigames.dealCards();
                GameState.initCards();
                break;
            }
            case 31: {
                break;
            }
            case 32: {
                Minigames.startGame();
                break;
            }
            case 33: {
                GameState.pickStage(((int[][]) GameState.levelData[19]).length);
                Minigames.setupShapes(GameState.level);
                GameState.initPattern();
                break;
            }
            case 34: {
                GameState.optionStages = (int[][]) GameState.levelData[28];
                GameState.stageSolved = false;
                GameState.pickStage(GameState.optionStages.length);
                Minigames.setupOddWord();
                break;
            }
            case 35: {
                GameState.wordStages = (int[][]) GameState.levelData[20];
                GameState.stageSolved = false;
                GameState.pickStage(GameState.wordStages.length);
                Minigames.shuffleWord();
                break;
            }
            case 36: {
                GameState.pickStage(((int[][]) GameState.levelData[21]).length);
                PuzzleScreens.newPuzzle(GameState.level);
                GameState.initPuzzleView();
                break;
            }
            case 37: {
                GameState.gridStages = (int[][]) GameState.levelData[23];
                GameState.rotMatrix = new int[2][2];
                GameState.pickStage(GameState.gridStages.length);
                GameLogic.resetLevel();
                break;
            }
            case 38: {
                GameState.pickStage(((int[][]) GameState.levelData[24]).length);
                GameState.initMap();
                GameState.startLaneMap();
                break;
            }
            case 39: {
                GameState.pickStage((GameState.pairStages = (int[][]) GameState.levelData[25]).length);
                PuzzleScreens.initPairs();
                GameState.layoutPairButtons();
                break;
            }
            case 40: {
                GameState.confirmChoice = 1;
                GameState.resetAnimation();
                GameState.clearButtons();
                GameState.addButton(80, 175, 80, 50, 0, false);
                GameState.addButton(80, 235, 80, 50, 1, false);
                GameState.transitionDone = false;
                GameState.menuReady = true;
                break;
            }
            case 41: {
                PuzzleScreens.initModeMenu();
                break;
            }
            case 42: {
                PuzzleScreens.initMenuList();
                break;
            }
            case 43: {
                PuzzleScreens.initMenuGrid();
                break;
            }
            case 44: {
                GameState.summaryStep = 0;
                GameState.resultTimer = 0L;
                GameState.phase = 1;
                GameState.summaryDuration = GameState.summarySpeed * 10;
                GameState.screenStartTime = System.currentTimeMillis();
                GameState.currentGame = 0;
                // The hint id moves up by one for every 20 points of the total, so a total of 65
                // shows hint 296.
                GameLogic.showHint(293 + Minigames.computeTotal() / 20, 0, 0);
                GameState.showScore(Minigames.computeTotal());
                GameState.stopSound();
                GameState.summaryPhase = 0;
                GameState.saveData[400] = (byte) GameState.bestTimeGame;
                GameState.saveProgress();
                GameState.newRecord = false;
                // The stored record is total / 5, kept in a byte. A new record is flagged only
                // when it strictly beats the saved value.
                if (GameState.saveData[403] < Minigames.computeTotal() / 5) {
                    GameState.saveData[403] = (byte) (Minigames.computeTotal() / 5);
                    GameState.newRecord = true;
                }
                GameState.saveData[395] = (byte) GameState.sessionScore;
                // Records are saved only for runs that are not training runs. Progress is saved
                // above in both cases.
                if (!GameState.isFirstStandardTest()) {
                    GameState.saveRecords(true);
                }
                GameState.summaryFrame = 0;
                GameState.clearButtons();
                GameState.addButton(125, 230, 100, 70, 2049, false);
                GameState.addButton(0, 230, 100, 70, 516, false);
                break;
            }
            case 45: {
                GameState.addButton(125, 230, 100, 70, 2049, false);
                GameState.addButton(0, 230, 100, 70, 516, false);
                GameState.resultTimer = 0L;
                GameState.currentGame = 0;
                if (GameState.subMode == 2) {
                    GameState.phase = 0;
                    GameState.finalMax = 70;
                    int ratingSum;
                    int score;
                    // This scale assumes the three ratings sum to at most 18. Zero maps to the
                    // floor of 20 and 18 maps to the cap of 70. Between them the score is linear
                    // with a jitter of ±1, then clamped; a sum of 9 gives about 45.
                    if ((ratingSum = GameState.roundRatings[0] + GameState.roundRatings[1] + GameState.roundRatings[2]) == 0) {
                        score = 20;
                    } else if (ratingSum == 18) {
                        score = 70;
                    } else {
                        score = 20 + ratingSum * 50 / 18 + Rng.randomInt(-1, 1);
                    }
                    if (score < 20) {
                        score = 20;
                    }
                    if (score > 70) {
                        score = 70;
                    }
                    GameState.finalScore = score;
                    PuzzleScreens.pushValue(86, 85, (byte) GameState.finalScore);
                    if (GameState.finalScore == 20) {
                        GameLogic.showHint(318, 0, 40);
                    } else {
                        // Scores of 21..70 map to hints 319..324 in steps of ten: 21..30 gives 319
                        // and 70 gives 323.
                        GameLogic.showHint(319 + (GameState.finalScore - 21) / 10, 0, 40);
                    }
                    GameState.showScore(GameState.finalScore);
                    GameState.saveData[402] = (byte) GameState.bestTimeGame;
                    GameState.saveData[397] = (byte) GameState.sessionScore;
                } else {
                    GameState.phase = 1;
                    GameState.finalMax = 100;
                    int ratingSum;
                    int score;
                    if ((ratingSum = GameState.roundRatings[0] + GameState.roundRatings[1] + GameState.roundRatings[2]) == 0) {
                        score = 0;
                    } else if (ratingSum == 18) {
                        score = 100;
                    } else {
                        // The same ratings sum maps to 0..100, with a jitter of ±2, then clamped;
                        // a sum of 9 gives about 50.
                        score = ratingSum * 100 / 18 + Rng.randomInt(-2, 2);
                    }
                    if (score < 0) {
                        score = 0;
                    }
                    if (score > 100) {
                        score = 100;
                    }
                    GameState.finalScore = score;
                    PuzzleScreens.pushValue(94, 84, (byte) GameState.finalScore);
                    int hintScore;
                    // These bands must stay in rising order, because the first match picks the
                    // hint.
                    if ((hintScore = GameState.finalScore) == 0) {
                        GameLogic.showHint(324, 0, 40);
                    } else if (hintScore < 15) {
                        GameLogic.showHint(325, 0, 40);
                    } else if (hintScore < 30) {
                        GameLogic.showHint(326, 0, 40);
                    } else if (hintScore < 50) {
                        GameLogic.showHint(327, 0, 40);
                    } else if (hintScore < 60) {
                        GameLogic.showHint(328, 0, 40);
                    } else if (hintScore < 70) {
                        GameLogic.showHint(329, 0, 40);
                    } else if (hintScore < 80) {
                        GameLogic.showHint(330, 0, 40);
                    } else if (hintScore < 90) {
                        GameLogic.showHint(331, 0, 40);
                    } else if (hintScore < 100) {
                        GameLogic.showHint(332, 0, 40);
                    } else {
                        GameLogic.showHint(333, 0, 40);
                    }
                    GameState.showScore(GameState.finalScore);
                    GameState.saveData[401] = (byte) GameState.bestTimeGame;
                    GameState.saveData[396] = (byte) GameState.sessionScore;
                }
                GameState.saveRecords(true);
                break;
            }
            case 46: {
                GameState.optionsOpen = true;
                GameLogic.applyParams(GameState.recordsItems, GameState.recordsParams);
                GameLogic.reset();
                GameState.recordsParams[9] = 0;
                break;
            }
            case 47: {
                break;
            }
            case 48: {
                PuzzleScreens.initStats();
                break;
            }
            case 49: {
                GameState.statsPage = 0;
                GameState.loadStats();
                GameLogic.openTextBox(548, 0, 70, 22, 225, 127, 80, 4096, 4);
                GameState.addButton(0, 25, 110, 28, 205, false);
                GameState.addButton(130, 25, 110, 28, 206, false);
                GameState.addButton(125, 230, 100, 70, 2049, false);
                GameState.addButton(0, 230, 100, 70, 516, false);
                GameState.addButton(195, 290, 45, 30, 202, false);
                GameState.transitionDone = false;
                break;
            }
            case 50: {
                PuzzleScreens.initSettings();
                break;
            }
            case 51: {
                GameState.addButton(46, 102, 148, 34, 0, false);
                GameState.addButton(46, 140, 148, 34, 1, false);
                GameState.addButton(195, 290, 45, 30, 202, false);
                GameState.transitionDone = false;
                GameLogic.applyParams(GameState.confirmItems, GameState.confirmMenuState);
                GameLogic.reset();
                GameState.confirmMenuState[9] = 0;
                GameState.menuReady = true;
                GameState.pendingMessage = null;
                break;
            }
            case 52: {
                PuzzleScreens.initModeSelect();
                break;
            }
            case 53: {
                GameState.clearButtons();
                GameState.addButton(18, 85, 150, 40, 203, true);
                break;
            }
            case 54: {
                PuzzleScreens.initNameEntry();
                break;
            }
            case 55: {
                // The saved choice is taken only when bit 2 of flag byte 394 is set. Otherwise
                // settingChoice keeps its current value.
                if ((GameState.saveData[394] & 2) == 2) {
                    GameState.settingChoice = GameState.saveData[382] == 0 ? 0 : 1;
                }
                GameLogic.showHint(120, 0, 40);
                GameState.clearButtons();
                GameState.addButton(30, 60, 80, 80, 0, false);
                GameState.addButton(130, 60, 80, 80, 1, false);
                GameState.addButton(0, 290, 45, 30, 201, false);
                GameState.addButton(195, 290, 45, 30, 202, false);
                GameState.transitionDone = false;
                break;
            }
            case 56: {
                PuzzleScreens.initDateEntry();
                break;
            }
            case 57: {
                PuzzleScreens.initRound();
                break;
            }
            case 58: {
                GameState.tutorialPage = 0;
                GameLogic.openTextBox(124, 0, 0, 25, 60, 130, 140, 4096, 7);
                GameState.clearButtons();
                GameState.addButton(125, 230, 100, 70, 2049, false);
                GameState.addButton(0, 230, 100, 70, 516, false);
                GameState.addButton(0, 290, 45, 30, 201, false);
                break;
            }
            case 59: {
                GameState.resultTimer = 0L;
                // The first ending needs save byte 327 to equal 5 and sub-mode 0. Any other state
                // shows ending 1.
                if (GameState.saveData[327] == 5 && GameState.subMode == 0) {
                    GameState.endingType = 0;
                    GameLogic.showHint(1499, 0, 40);
                } else {
                    GameLogic.showHint(110, 0, 40);
                    GameState.endingType = 1;
                }
                GameState.addButton(125, 230, 100, 70, 2049, false);
                GameState.addButton(0, 230, 100, 70, 516, false);
                break;
            }
            case 60: {
                GameState.resetAnimation();
                GameState.screenStartTime = System.currentTimeMillis();
                GameState.setupGameMenu();
                GameState.resetTimers();
                break;
            }
            case 61: {
                break;
            }
            case 62: {
                GameState.pickStage(GameState.levelStages.length);
                GameLogic.loadLevel(GameState.level);
                GameState.startLevelRound();
                GameState.layoutTiltButtons();
                break;
            }
            case 63: {
                GameState.pickStage((GameState.randomStages = (int[][]) GameState.levelData[26]).length);
                GameLogic.initRandomLevel();
                GameState.layoutDigitButtons();
                break;
            }
            case 64: {
                GameState.pickStage(((int[][]) GameState.levelData[27]).length);
                GameLogic.setupLevel();
                GameState.startBalanceRound();
                break;
            }
            case 65: {
                GameLogic.buildLayout();
                GameState.layoutArrowButtons();
                break;
            }
            case 66: {
                GameState.waitForTap();
                break;
            }
            case 67: {
                GameLogic.applyParams(GameState.afterGameItems, GameState.afterGameParams);
                GameLogic.reset();
                GameState.clearButtons();
                GameState.currentMenuState[9] = 0;
                GameState.menuCursor = 0;
                GameState.setupAfterGameMenu();
                GameState.menuReady = true;
                break;
            }
            case 68: {
                GameState.setupHelp();
                break;
            }
            case 69: {
                GameState.setupAbout();
                break;
            }
            case 70: {
                GameState.setupSoundScreen();
                break;
            }
            case 71: {
                GameState.setupLanguageScreen();
                break;
            }
            case 72: {
                GameState.setupExit();
                break;
            }
        }
    }


    /**
     * Releases the resources of the screen being left (previousScreen) and,
     * for some screens, moves on to the next one.
     */
    public static void updateState() {
        // The cases dispatch on the screen being left, not the one being entered. Several of them
        // also choose the next screen.
        switch (previousScreen) {
          case 0:
            if (needsRepaint)
               needsRepaint = false;
            inputLocked = false;
            if (launchMode == 1) {
               setScreen(66);
               fadeLevel = -10;
               ConditionCheck.configure(GloftBRC3.gameCanvas, GameState.midlet, 240, 320);
               if (sprites[1] != null)
                  sprites[1] = null;
            }
            if (launchMode == 2) {
               scrollOffset = 0;
               selectedItem = 0;
               gameMode = 0;
               pendingDialog = null;
               dialogText = null;
               if (returnFromGame) {
                  // Read before processPendingSave, so the check below reflects the save state
                  // before this visit.
                  boolean hadSave = hasSavedGame();
                  processPendingSave();
                  if (hasNewUnlock()) {
                     setScreen(59);
                  } else if (!hadSave) {
                     openScreen(67);
                  } else {
                     openScreen(2);
                  }
                  returnFromGame = false;
               } else if (returnToModeMenu) {
                  if (lastMode == 5) {
                     openMenuPath(new int[]{
                              2, 41, 42
                     });
                     gameMode = 2;
                  } else if (lastMode == 6) {
                     openMenuPath(new int[]{
                              2, 41, 43
                     });
                     gameMode = 3;
                  } else {
                     openMenuPath(new int[]{
                              2, 41, 5
                     });
                  }
                  returnToModeMenu = false;
               } else if (showResults) {
                  openScreen(54);
                  showResults = false;
                  showUnlock = false;
               } else if (showUnlock) {
                  openScreen(68);
                  showUnlock = false;
               } else if (gameMode == 0 && !hasSavedGame() && !welcomeShown) {
                  // No records yet: the welcome, unless the title has shown it.
                  showTextById(104, 0, 0, false);
               } else {
                  openScreen(2);
               }
               // Setting the fade to -10 restarts the fade-in. isReady accepts input only once
               // fadeLevel reaches 0.
               fadeLevel = -10;
               selectedItem = 0;
            }
            if (launchMode == 4)
               setScreen(60);
            break;
          case 1:
            setScreen(66);
            if (sprites[1] != null)
               sprites[1] = null;
            break;
          case 2:
            resetMessage();
            break;
          case 3:
            if (gameMode == 0 && !hasSavedGame()) {
               showTextById(104, 0, 0,false);
            } else {
               prepareRetry();
               startLevel(currentLevel, false);
               // The attempt is counted only after the level has been restarted. The saved-game
               // branch leaves attemptsLeft unchanged.
               attemptsLeft--;
            }
            fadeLevel = -10;
            selectedItem = 0;
            break;
          case 4:
            switchMode(6);
            break;
          case 5:
            popup = null;
            popupTimer = 0;
            break;
          case 6:
            // Back leaves 6 too: only a chosen game (launchMode 4) goes on to the loader.
            if (launchMode == 4) {
               setScreen(0);
            }
            break;
          case 7:
            transitionTimer = 100;
            beginTransition();
            break;
          case 8:
            mainDeck = null;
            auxDeck = null;
            menuBackground = null;
            break;
          case 9:
            mainDeck = null;
            auxDeck = null;
            bonusDeck = null;
            byteGrid = null;
            roundValues = null;
            slotOrder = null;
            slotFade = null;
            slotFadeTimer = null;
            keyValues = null;
            pickedValues = null;
            pickedSlots = null;
            break;
          case 10:
            break;
          case 11:
            break;
          case 12:
            break;
          case 13:
            clearButtons();
            dialogOpen = false;
            break;
          case 14:
            mainDeck = null;
            screen14Images = null;
            screen14Text = null;
            break;
          case 15:
            screen15Data = null;
            // These screens call clear() without a null check, so the layers must still be set
            // when leaving them. Screen 18 is the one that checks first.
            mainDeck.clear();
            mainDeck = null;
            auxDeck.clear();
            auxDeck = null;
            break;
          case 16:
            mainDeck.clear();
            mainDeck = null;
            screen16Data = null;
            break;
          case 17:
            mainDeck.clear();
            mainDeck = null;
            sharedListData = null;
            break;
          case 18:
            if (mainDeck != null) {
               mainDeck.clear();
               mainDeck = null;
            }
            // Reads as gameMode 2, or gameMode 1 with subMode 1, because && binds tighter
            // than ||.
            if (gameMode == 2 || gameMode == 1 && subMode == 1) {
               if (auxDeck != null) {
                  auxDeck.clear();
                  auxDeck = null;
               }
            }
            screen18Data = null;
            secondaryFade = -10;
            break;
          case 19:
            screen19Images = null;
            screen19Frames = null;
            screen19Text = null;
            screen19Layout = null;
            screen19Values = null;
            mainDeck = null;
            auxDeck = null;
            bonusDeck = null;
            break;
          case 20:
            mainDeck.clear();
            mainDeck = null;
            break;
          case 21:
            mainDeck.clear();
            mainDeck = null;
            slotDeck.clear();
            slotDeck = null;
            screen21Images = null;
            screen21Frames = null;
            screen21Text = null;
            screen21Layout = null;
            break;
          case 22:
            mainDeck.clear();
            mainDeck = null;
            screen22Images = null;
            screen22Layout = null;
            break;
          case 23:
            screen23Images = null;
            screen23Frames = null;
            screen23Layout = null;
            break;
          case 24:
            levelChunk = null;
            levelEntries = null;
            targetOrder = null;
            levelBlob = null;
            chunkTable = null;
            // Detaches the level bytes from Rng once level data is released.
            Rng.setData((byte[]) null);
            break;
          case 25:
            break;
          case 26:
            screen26Data = null;
            break;
          case 27:
            screen27Images = null;
            screen27Frames = null;
            sharedPanelImages = null;
            sharedPanelLayout = null;
            screen27Layout = null;
            break;
          case 28:
            sharedListData = null;
            screen28Data = null;
            break;
          case 29:
            screen29Images = null;
            screen29Frames = null;
            screen29Text = null;
            screen29Layout = null;
            screen29Values = null;
            break;
          case 30:
            screen30Images = null;
            screen30Frames = null;
            screen30Layout = null;
            sharedPanelImages = null;
            sharedPanelLayout = null;
            break;
          case 31:
            break;
          case 32:
            screen32Images = null;
            screen32Frames = null;
            screen32Text = null;
            screen32Layout = null;
            break;
          case 33:
            screen33Images = null;
            screen33Frames = null;
            screen33Layout = null;
            break;
          case 34:
            screen34Images = null;
            screen34Frames = null;
            screen34Text = null;
            screen34Layout = null;
            screen34Values = null;
            break;
          case 35:
            screen35Images = null;
            screen35Layout = null;
            mainDeck.clear();
            mainDeck = null;
            break;
          case 36:
            break;
          case 37:
            screen37Images = null;
            screen37Frames = null;
            screen37Text = null;
            screen37Layout = null;
            break;
          case 38:
            screen38Data = null;
            break;
          case 39:
            screen39Images = null;
            screen39Frames = null;
            screen39Text = null;
            screen39Images = null;
            screen39Layout = null;
            break;
          case 40:
            clearButtons();
            dialogOpen = false;
            break;
          case 41:
            clearButtons();
            dialogOpen = false;
            break;
          case 42:
            break;
          case 43:
            break;
          case 44:
            break;
          case 45:
            break;
          case 46:
            PuzzleScreens.resetInput();
            break;
          case 47:
            PuzzleScreens.resetAndRefresh();
            break;
          case 48:
            clearButtons();
            dialogOpen = false;
            break;
          case 49:
            clearButtons();
            dialogOpen = false;
            break;
          case 50:
            clearButtons();
            dialogOpen = false;
            break;
          case 51:
            clearButtons();
            dialogOpen = false;
            break;
          case 52:
            clearButtons();
            dialogOpen = false;
            break;
          case 53:
            break;
          case 54:
            break;
          case 55:
            break;
          case 56:
            break;
          case 57:
            break;
          case 58:
            break;
          case 59:
            break;
          case 60:
            break;
          case 61:
            break;
          case 62:
            screen62Data = null;
            break;
          case 63:
            screen63Images = null;
            screen63Frames = null;
            screen63Layout = null;
            break;
          case 64:
            screen64Images = null;
            screen64Layout = null;
            break;
          case 65:
            break;
          case 66:
            break;
          case 67:
            break;
          case 68:
            break;
          case 69:
            break;
          case 70:
            break;
          case 71:
            releaseResources();
            break;
        }
    }

    /**
     * Loads the settings, resets the game state and lays out the main menu
     * buttons.
     */
    public static void startGame() {
        clearButtons();
        loadSettings();
        applyParams(mainBigItems, mainBigParams);
        reset();
        settingsChanged = true;
        // Column 2 of the row is set to 1 (usable) once records exist: training and the quiz open
        // after the first test.
        mainBigItems[1][2] = hasSavedGame() ? 1 : 0;
        mainSideItems[0][2] = hasSavedGame() ? 1 : 0;
        if (soundSetting != 0) {
            if (!skipMusicOnce)playTrack(0, 1);
            else skipMusicOnce = false;
        }
        int[] values = mainBigParams;
        pressedKeys = 0;
        values[9] = 0;
        resetTimers();
        enabledModeCount = 0;
        // Counts rows whose column 1 is 1.
        for (int i = 0; i < mainSideItems.length; i++) {
            if (mainSideItems[i][1] == 1) enabledModeCount++;
        }
        // Clears again just before laying out the menu, so buttons added during setup are not
        // doubled.
        clearButtons();
        addMenuButtons();
    }

    /**
     * Clears message state and dismisses the current dialog.
     */
    public static void resetMessage() {
        clearButtons();
        activeMessage = null;
        dialogOpen = false;
    }

    /**
     * Lays out the main menu buttons for the current device layout.
     */
    public static void addMenuButtons() {
        addButton(0, 95, 160, 34, 0, true);
        addButton(0, 140, 160, 34, 1, true);

        // The menu shows five, four or three items. The four-item layout skips id 2, and the
        // three-item layout skips ids 1 and 2.
        if (ConditionCheck.hasFiveMenuItems()) {
            for (int i = 0; i < 5; i++) {
                addButton(0, 185 + i * 27, 130, 23, i, false);
            }
        } else if (ConditionCheck.hasFourMenuItems()) {
            addButton(0, 190, 130, 30, 0, false);
            addButton(0, 222, 130, 30, 1, false);
            addButton(0, 254, 130, 30, 3, false);
            addButton(0, 290, 130, 30, 4, false);
        } else {
            addButton(0, 190, 130, 30, 0, false);
            addButton(0, 225, 130, 30, 3, false);
            addButton(0, 257, 130, 50, 4, false);
        }

        addButton(195, 290, 45, 30, 202, false);
        buttonHeld = false;
        dialogOpen = false;
        menuReady = true;
        activeMessage = null;
    }

    /**
     * Returns true when the fade is done, a key of the mask is pressed and
     * no animation is pending.
     */
    public static boolean isReady() {
        // All three conditions must hold in the same frame.
        return fadeLevel == 0 && isKeyPressed(263184) && animationCount == 0;
    }

    /**
     * Resets selection state for every tile except the one at keepIdx.
     */
    public static void clearSelectionExcept(int[][] grid, int keepIdx, int unused) {
        for (int i = 0; i < grid.length; i++) {
            if (i != keepIdx) grid[i][4] = 0;
        }
    }

    /**
     * Renders the 3D beveled background for a tab or button in the given state,
     * using color data from the provided palette array.
     */
    public static void drawBevelBox(Graphics g, int stateIdx, int[] colors, int x, int y, int w, int h, boolean rounded) {
        if (rounded) {
            // Each state uses three palette ints: border at stateIdx*3, top fill at +1, lower half
            // fill at +2.
            Painter.setColor(g, colors[stateIdx * 3 + 1]);
            Painter.fillRoundRect(g, x, y, w, h, 4, 4);
            Painter.setColor(g, colors[stateIdx * 3 + 2]);
            // Clipping to the lower half repaints only that half, which gives the two-tone face.
            Painter.setClip(g, x, y + (h >> 1), w, h >> 1);
            Painter.fillRoundRect(g, x, y, w, h, 4, 4);
            // Restores the full 240x320 clip for later drawing.
            Painter.setClip(g, 0, 0, 240, 320);
            Painter.setColor(g, colors[stateIdx * 3]);
            Painter.drawRoundRect(g, x, y, w - 1, h - 1, 4, 4);
            if (colors == highlightPalette) {
                Painter.setColor(graphics, 16777215);
                Painter.drawLine(graphics, x + 2, y + 2, x + w - 2, y + 2);
            }
        } else {
            Painter.setColor(g, colors[stateIdx * 3 + 1]);
            Painter.fillRect(g, x, y, w, h);
            Painter.setColor(g, colors[stateIdx * 3 + 2]);
            Painter.fillRect(g, x, y + (h >> 1), w, h >> 1);
            Painter.setColor(g, colors[stateIdx * 3]);
            Painter.drawRect(g, x, y, w - 1, h - 1);
        }
    }

    /**
     * Fills the whole screen with the gradient color pair at the given index.
     */
    public static void drawGradientBackground(int background) {
        // Colors are stored in pairs, so background 2 uses entries 4 and 5.
        fillGradient(graphics, 0, 0, 240, 320, 32, gradientColors[background << 1], gradientColors[(background << 1) + 1], 0);
    }

    /* -- MINIGAME ------------------------------------------------------ */

    /**
     * Returns the slot that holds the promptedIndex-th used slot, or 0 if
     * there is none.
     */
    public static int findActiveSlot() {
        // Starts at -1 so the first used slot counts as 0. For example, slotOrder {-1, 3, -1, 0}
        // with promptedIndex 1 returns 3.
        int count = -1;
        for (int i = 0; i < 9; i++) {
            if (slotOrder[i] >= 0) count++;
            if (count == promptedIndex) return i;
        }
        // Also returned when fewer used slots exist than promptedIndex requires, which is
        // indistinguishable from slot 0 being the answer.
        return 0;
    }

    /**
     * Stores the round result, counts a win when it is 1, and moves to the
     * result phase.
     */
    public static void setResult(int value) {
        roundResult = value;
        if (roundResult == 1) roundsWon++;
        phase = 3;
        phaseTimer = 0;
    }

    /**
     * Returns true if the combined value of elements from start can reach
     * the current target sum (targetSum).
     *
     * Tries every element as a starting point,
     * then calls canReachSum, which checks starting points
     * again at each level of recursion.
     */
    public static boolean canReachSum(int start, int[] values, int sum) {
        // start advances once per pass, trying each element from start onward. Each recursive call
        // removes the element just added, so no element is counted twice in one sum.
        for (int i = 0; i < values.length; i++) {
            if (sum + values[start] == targetSum) return true;
            if (sum + values[start] < targetSum) {
                // A partial sum below target with only one element left cannot be extended.
                if (values.length <= 1) return false;
                int[] rest = new int[values.length - 1];
                int filled = 0;
                for (int j = 0; j < values.length; j++) {
                    if (j != start) rest[filled++] = values[j];
                }
                if (canReachSum(0, rest, sum + values[start])) return true;
            }
            start++;
        }
        return false;
    }

    /**
     * Initializes a new round of the equation minigame: builds the target
     * equation, generates random elements, and shuffles the slot display.
     */
    public static void startRound() {
        elapsed = 0L;
        chosenTiles = null;
        chosenTiles = new Vector();
        currentSum = 0;
        roundValues = new int[6];
        pickedSlots = new int[2][6];
        // Only the first position of row 1 is marked -1. drawRoundScreen stops at the first -1, so
        // at round start the "?" prompt appears at position 0.
        pickedSlots[1][0] = -1;
        pickedValues = new int[6];
        slotFade = new int[9];
        slotFadeTimer = new int[9];
        targetSum = Rng.randomInt(byteGrid[level][0], byteGrid[level][1]);
        valueCount = byteGrid[level][2];
        termCount = byteGrid[level][3];
        // The table value is scaled by 500. A value of 6 gives a limit of 3000.
        timeLimit = byteGrid[level][7] * 500;
        keyValues = new int[10];
        keyCount = 0;
        promptedIndex = GameScreens.initialSlot(valueCount);
        phase = 2;
        solutionText = "";

        /**
         * Works backward from targetSum: each non-last piece gets a random
         * value up to the remaining sum minus the number of pieces left,
         * guaranteeing every piece can hold at least 1. The final piece
         * takes whatever remains.
         */
        int total = targetSum;
        for (int i = 1; i <= termCount; i++) {
            if (i < termCount) {
                // Leaves at least 1 for every piece still to come. With targetSum 10 and termCount
                // 3, the first piece is drawn from 1..8. If it is 8, the second is drawn from 1..1
                // and the last takes 1.
                roundValues[i - 1] = Rng.randomInt(1, total - (termCount - i));
                total = total - roundValues[i - 1];
                solutionText = solutionText + roundValues[i - 1] + "+";
            } else {
                roundValues[i - 1] = total;
                solutionText = solutionText + "" + roundValues[i - 1] + "=" + targetSum;
            }
        }

        /**
         * Fill remaining elements based on difficulty rules:
         * rule 0 = random value below the target sum,
         * rule 1-5 = random value up to a scaled fraction of the target sum,
         * rule 6 = same as the target sum.
         */
        for (int i = termCount; i < valueCount; i++) {
            // Columns 4 onward of the level row hold one rule per extra value, starting at column
            // 4 for the first value after the solution terms.
            byte rule = byteGrid[level][i + 4 - termCount];
            if (rule == 0) {
                roundValues[i] = Rng.randomInt(1, targetSum - 1);
            } else if (rule > 0 && rule < 6) {
                // Integer division. Rule 3 with targetSum 20 gives values in 1..10.
                roundValues[i] = Rng.randomInt(1, rule * targetSum / 6);
            } else if (rule == 6) {
                roundValues[i] = targetSum;
            }
        }

        // shuffleSlots loops until it finds a free slot, so valueCount must be at most 9 or it
        // never ends.
        shuffleSlots(valueCount);

        mainDeck.clear();
        int n = 0;
        for (int i = 0; i < slotOrder.length; i++) {
            if (slotOrder[i] >= 0) {
                // Equal values share one key slot, so two tiles showing the same number get the
                // same frame.
                mainDeck.add(i, findOrAssignSlot(roundValues[slotOrder[i]]), roundValues[slotOrder[i]], n);
                n++;
            }
        }
    }

    /**
     * Randomly assigns elements to slots by picking unused slots one at a time.
     */
    private static void shuffleSlots(int count) {
        slotOrder = new int[9];
        for (int i = 0; i < slotOrder.length; i++) {
            slotOrder[i] = -1;
        }
        for (int i = 0; i < count; i++) {
            int slot = 0;
            do {
                slot = Rng.randomInt(0, 8);
            } while (slotOrder[slot] >= 0);
            slotOrder[slot] = i;
        }
    }

    /**
     * Returns the phone button slot for a value. Reuses existing assignment
     * if this value was already mapped; otherwise assigns an unused button.
     */
    public static int findOrAssignSlot(int value) {
        for (int i = 0; i < keyValues.length; i++) {
            if (keyValues[i] == value) { return i; }
        }
        int slot;
        do {
            slot = Rng.randomInt(0, 9);
        } while (keyValues[slot] > 0);
        keyValues[slot] = value;
        return slot;
    }

    /**
     * Finds the tile of the tile layer with the given id, or null.
     */
    public static Tile findTileById(int id) {
        for (int i = 0; i < mainDeck.items.size(); i++) {
            Tile t = (Tile) mainDeck.items.elementAt(i);
            if (id == t.gx) return t;
        }
        return null;
    }

    /**
     * Renders the current round state: the equation display, draggable
     * elements, phone button prompts, and completion feedback.
     */
    private static void drawRoundScreen() {
        showStageMessage();
        GameScreens.drawTimeLeft(-1, -1);
        GameScreens.drawHeader();

        String sumText = "";
        for (int i = 0; i < pickedSlots[1].length; i++) {
            if (pickedSlots[1][i] == -1) {
                if (phase == 3) {
                    if (roundResult == 1 || roundResult == 0) {
                        sumText = sumText + "= " + targetSum;
                    } else if (currentSum < targetSum) {
                        sumText = sumText + "< " + targetSum;
                    } else {
                        sumText = sumText + "> " + targetSum;
                    }
                } else if (i == 0) {
                    sumText = sumText + "|0?|4 = " + targetSum;
                } else {
                    sumText = sumText + "+ |0?|4 = " + targetSum;
                }
                break;
            }
        }

        if (contentVisible) {
            if (phase == 3 && roundResult == -1) {
                drawText(solutionText, 120, 180, 20496, 0);
            }

            GameScreens.drawCaption(getText(502) + targetSum + "|4.", 220, false);

            for (int i = 0; i < mainDeck.items.size(); i++) {
                Tile t = (Tile) mainDeck.items.elementAt(i);
                int idx = t.gx;
                if (slotOrder[idx] >= 0 && slotFade[idx] < 3) {
                    t.draw();
                }
            }
            bonusDeck.draw();

            int secondRowWidth = 0;

            if (chosenTiles.size() == 0) {
                drawText(sumText, 120, 86, 20496, 0);
            } else {
                // With drawing disabled, drawText only measures the text into textWidth, so
                // the width of sumText is known before laying out the rows.
                textVisible = false;
                drawText(sumText, 0, 0, 20480, 0);
                int sumTextWidth = GameState.textWidth + 4;
                textVisible = true;
                int firstRowWidth;
                if (chosenTiles.size() <= 3) {
                    // Tiles are 31 wide with an 18-wide "+" gap between them. Two tiles give 2*31
                    // + 18 = 80 plus the text width.
                    firstRowWidth = (chosenTiles.size() * 31 + (chosenTiles.size() - 1) * 18) + sumTextWidth;
                } else {
                    // Three tiles fill the first row: 3*31 + 2*18 = 129. The rest and the text go
                    // to a second row.
                    firstRowWidth = 129;
                    secondRowWidth = 18 + (chosenTiles.size() - 3) * 31 + (chosenTiles.size() - 3 - 1) * 18 + sumTextWidth;
                }

                int firstRowCount = chosenTiles.size() <= 3 ? chosenTiles.size() : 3;

                // Centers the first row on the 240-pixel-wide screen.
                int x = (240 - firstRowWidth) / 2;
                for (int i = 0; i < firstRowCount; i++) {
                    Tile t = (Tile)chosenTiles.elementAt(i);
                    t.y = 90;
                    t.x = x + 15 + 1;
                    t.draw();
                    x += 31;
                    if(i < firstRowCount - 1) {
                        drawText("+", x + 9, 86, 20496, 0);
                        x += 18;
                    }
                }

                if (secondRowWidth == 0) {
                    drawText(sumText, x + 4, 86, 20480, 0);
                } else {
                    int rowX = (240 - secondRowWidth) / 2;
                    for(int i = 3; i < chosenTiles.size(); i++) {
                        if(i <= chosenTiles.size() - 1) {
                            drawText("+", rowX, 131, 20480, 0);
                            rowX += 14;
                        }
                        Tile t = (Tile)chosenTiles.elementAt(i);
                        t.y = 135;
                        t.x = rowX + 15 + 1;
                        t.draw();
                        rowX += 31;
                    }
                    drawText(sumText, rowX + 4, 131, 20480, 0);
                }
            }

            /* Key hint for the prompted value */
            if (phase == 2) {
                // Assumes the tile for the active slot exists. A null result would throw here
                // while the round is in phase 2.
                drawSprite(47, 25, keyIcons, findTileById(findActiveSlot()).x, 280);
            }
        }

        graphics.setColor(16711680);

        // A started fade runs for 5 frames and then becomes 3, which hides the tile because only
        // fades below 3 are drawn.
        for (int i = 0; i < slotFade.length; i++) {
            if (slotFade[i] > 0 && slotFade[i] < 3) {
                slotFadeTimer[i]++;
                if (slotFadeTimer[i] >= 5) {
                    slotFade[i] = 3;
                }
            }
        }
    }
    /**
     * Loads the level data resource, reads its chunk table and parses a level.
     */
    private static void loadLevelData() {
        levelBlob = (byte[]) levelData[16];
        Rng.setData(levelBlob);

        /* Read the chunk count */
        chunkCount = Rng.readShort();

        // Each chunk-table entry is one 16-bit end offset read straight after the count, as
        // Minigames.extractChunk expects.
        chunkTable = new int[chunkCount];
        for (int i = 0; i < chunkTable.length; i++) {
            chunkTable[i] = Rng.readShort();
        }

        lastLevelId = -1;
        prepareLevels(chunkCount);
        parseLevelEntries();
    }

    /**
     * Reads a little-endian 16-bit signed short from a byte array.
     */
    private static int readShort(byte[] bytes, int index) {
        // The high byte is sign-extended and the low byte is masked to 0..255, so bytes {0xFE,
        // 0xFF} give -2 and {0x34, 0x12} give 0x1234.
        return (bytes[index + 1] << 8) | (bytes[index] & 0xff);
    }

    /**
     * Parses the chunk of the chosen level into levelEntries and targetOrder,
     * then resets the round counters.
     */
    private static void parseLevelEntries() {
        startEntry = 0;
        // A new board: its balls get their buttons again.
        boardDrawn = false;

        /*
         * Picks a level id from the block of eight that belongs to the
         * current level index, never the same as the last one. Sequential
         * mode takes the next level instead.
         */
        int low = level / 10 << 3;
        int high = low + 8;
        int levelId;
        while ((levelId = Rng.randomInt(low, high)) == lastLevelId);
        // In sequential mode the random draw above still runs, but its result is replaced.
        if (sequentialMode) {
            levelId = nextSequentialLevel();
        }
        lastLevelId = levelId;
        levelChunk = Minigames.extractChunk(chunkTable, levelBlob, levelId);

        /* Each entry takes seven shorts (14 bytes) of the chunk */
        levelEntries = new int[levelChunk.length / 14][10];

        int offset = 0;

        Vector sortedTargets = new Vector();

        targetCount = 0;
        matchedCount = 0;
        currentTarget = 0;
        missCount = 0;
        canvasMinY = 320;

        // Each entry reads seven shorts in this order: field 9, 2, 3, 4, 5, 6, 7. The offset must
        // advance by 2 after each read to stay aligned with the 14-byte record.
        for(int index = 0; index < levelEntries.length; index++) {
            levelEntries[index][9] = readShort(levelChunk, offset);
            offset += 2;
            levelEntries[index][2] = readShort(levelChunk, offset);
            offset += 2;
            // Field 3 is stored with 50 added to the file value, and canvasMinY and canvasMaxY are
            // derived from this shifted value.
            levelEntries[index][3] = readShort(levelChunk, offset) + 50;
            offset += 2;
            levelEntries[index][4] = readShort(levelChunk, offset);

            if(levelEntries[index][4] == 1) {
               // If several entries have field 4 equal to 1, the last one read becomes startEntry.
               startEntry = index;
            }
            offset += 2;
            levelEntries[index][0] = 1;
            levelEntries[index][5] = readShort(levelChunk, offset);

            if(levelEntries[index][5] == 2) {
               levelEntries[index][1] = 4;
               // canvasMaxY comes from the last type-2 entry read. Earlier type-2 entries are
               // overwritten.
               canvasMaxY = levelEntries[index][3] - 35;
            } else {
                levelEntries[index][1] = Rng.randomInt(0, 3);

                if(levelEntries[index][5] == 1) {
                    // canvasMinY keeps the smallest (field 3 - 73) over type-1 entries and starts at
                    // 320. For example, field 3 values 200 and 150 give canvasMinY 77.
                    if(levelEntries[index][3] - 73 < canvasMinY ) {
                         canvasMinY = levelEntries[index][3] - 73;
                    }
                }
            }
            offset += 2;

            /* Entries of type 2 are kept sorted by field 2 */
            if(levelEntries[index][5] == 2) {
                int position = 0;

                // Inserts before the first stored entry with a larger field 2. Equal values
                // therefore keep their file order.
                for(position = 0; position < sortedTargets.size() ; position++) {
                    int[] entry = (int[])sortedTargets.elementAt(position);

                    if(levelEntries[index][2] < entry[1]) {
                        break;
                    }
                }
                sortedTargets.insertElementAt(new int[]{
                                  index, levelEntries[index][2]
                         }, position);
            }
            if(levelEntries[index][5] == 1) {
               targetCount++;
            }
            levelEntries[index][6] = readShort(levelChunk, offset);
            offset += 2;
            levelEntries[index][7] = readShort(levelChunk, offset);
            offset += 2;
            levelEntries[index][8] = 0;
        }

        targetOrder = new int[sortedTargets.size()];
        for(int index = 0; index < targetOrder.length; index++) {
           targetOrder[index] = ((int[])sortedTargets.elementAt(index))[0];
        }

        phase = 0;
        spawnDelay = Rng.randomInt(40, 80);
        // Half the span plus 10. For example, canvasMaxY 280 and canvasMinY 100 give 100.
        midHeight = ((canvasMaxY - canvasMinY) / 2) + 10;
        cursorX = 30;
        cursorY = canvasMinY;
        elapsed = 0L;

        // currentTarget is chosen from the count of type-2 entries, so targetOrder must not be
        // empty for the mapping to refer to an entry.
        currentTarget = GameScreens.initialSlot(targetOrder.length);
    }


    //<editor-fold defaultstate="collapsed" desc="method">
    private static int indexOfEntry(int id) {
        // Returns 0 when no slot has the given id, so a missing link falls back to slot 0.
        int index = 0;
        for (int i = 0; i < levelEntries.length; i++) {
            if (levelEntries[i][9] == id) {
                index = i;
                break;
            }
        }

        return index;
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    public static void updateChainReaction() {
        // Timer
        if (GameScreens.tick() == 0) {
            // Screen 12 is shown when the countdown runs out, before any level work.
            setScreen(12);
        }

        // Need to reload
        if (needsSetup) {
            // While paused, a pending rebuild waits; needsSetup stays set so the rebuild runs
            // once play resumes.
            if (paused && isPaused()) {
                return;
            }

            GameScreens.updateLevelValue();
            parseLevelEntries();
            needsSetup = false;
        }

        switch (phase) {
            case 0: // Choose next action
                GameScreens.accumulateTime();
                // Scroll area
                if (keyState == 2 || (keyState == 1 && keyAux == 1)) {
                    // Moves the view window clockwise around the border of the 30..210 by
                    // canvasMinY..canvasMaxY area, 8 pixels per frame, clamping at each corner.
                    if (clipY == canvasMinY && (clipX + clipW < 210)) {
                        clipX += 8;
                        if (clipX + clipW > 210) {
                            clipX = 210 - clipW;
                        }
                    } else if (clipX + clipW == 210 && (clipY + clipH < canvasMaxY)) {
                        clipY += 8;
                        if (clipY + clipH > canvasMaxY) {
                            clipY = canvasMaxY - clipH;
                        }
                    } else if (clipY + clipH == canvasMaxY && clipX > 30) {
                        clipX -= 8;
                        if (clipX < 30) {
                            clipX = 30;
                        }
                    } else if (clipX == 30 && clipY > canvasMinY) {
                        clipY -= 8;
                        if (clipY < canvasMinY) {
                            clipY = canvasMinY;
                        }
                    }
                }

                // Choose ball
                if (isKeyPressed(516)) {
                    // Adding targetOrder.length before subtracting keeps the index non-negative when
                    // wrapping back from 0.
                    currentTarget = (currentTarget + targetOrder.length - 1) % targetOrder.length;
                } else if (isKeyPressed(2049)) {
                    currentTarget = (currentTarget + 1) % targetOrder.length;
                } else if (isKeyPressed(1040)) {
                    // Activate ball
                    frameTimer = 0L;
                    phase = 1;
                    levelEntries[targetOrder[currentTarget]][8] = 1; // Set state
                }

                // The slot selectors are drawn once per board; boardDrawn stops them being redrawn
                // every frame.
                if (!boardDrawn) {
                    for (int i = 0; i < targetOrder.length; i++) {
                        addButton(levelEntries[targetOrder[i]][2] - 10, levelEntries[targetOrder[i]][3] - 35, 23, 35, i, false);
                    }
                    boardDrawn = true;
                }

                // Jump to target
                if ((touchedButton != null) && (touchedButton.id != 201)) {
                    currentTarget = touchedButton.id;
                    frameTimer = 0L;

                    phase = 1;
                    levelEntries[targetOrder[touchedButton.id]][8] = 1; // Set state
                    touchedButton = null;
                    PuzzleScreens.resetInput();
                    addButton(0, 290, 45, 30, 201, false);
                    return;
                }
                break;
            case 1: // Drop ball
                // settleTimer becomes 1 on the first frame so counting can start. Any activity
                // resets it to 0 and stops the count.
                if (settleTimer == 0) {
                    settleTimer = 1;
                }

                for (int i = 0; i < levelEntries.length; i++) {
                    // Advance the state of activated entries
                    if (levelEntries[i][8] > 0 && levelEntries[i][8] < 4) {
                        levelEntries[i][8]++;
                        settleTimer = 0;
                    }

                    if (levelEntries[i][8] == 3) {
                        // Activate the linked entries
                        if (levelEntries[i][6] > 0) {
                            int index = indexOfEntry(levelEntries[i][6]);
                            // Only idle entries are triggered, so each slot is counted toward
                            // matchedCount at most once.
                            if (levelEntries[index][8] == 0) {
                                levelEntries[index][8] = 1;
                                if (levelEntries[index][5] == 1) {
                                    matchedCount++;
                                }
                                settleTimer = 0;
                            }
                        }

                        if (levelEntries[i][7] > 0) {
                            int index = indexOfEntry(levelEntries[i][7]);
                            if (levelEntries[index][8] == 0) {
                                levelEntries[index][8] = 1;
                                if (levelEntries[index][5] == 1) {
                                    matchedCount++;
                                }
                                settleTimer = 0;
                            }
                        }
                    }
                }

                if (settleTimer > 0) {
                    settleTimer++;
                }

                // The result is decided after about four quiet frames with no state changes.
                if (settleTimer == 5) {
                    if (matchedCount == targetCount) {
                        result = 1;
                    } else {
                        result = -1;
                    }
                    setScreen(11);
                }
                break;
        }
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    private static void renderBoard() {
        showStageMessage();

        // Draw Header
        GameScreens.drawHeader();

        if (contentVisible) {
            // Draw Title
            GameScreens.drawCaption(getText(525), 50, false);

            switch (phase) {
                case 0:
                case 1:
                    // During scrolling, the board is first drawn only inside the view window.
                    if ((keyState == 2 || (keyState == 1 && keyAux == 1)) && phase == 0) {
                        graphics.setClip(clipX, clipY, clipW, clipH);
                    }
                    for (int i = 0; i < levelEntries.length; i++) {
                        if (levelEntries[i][0] == 0) {
                            continue;
                        }
                        int sY = levelEntries[i][3];

                        sprites[34].setPalette(levelEntries[i][1]); // Ball type
                        if (levelEntries[i][5] == 2) {
                            drawSprite(34, levelEntries[i][8] + 18, levelEntries[i][2], levelEntries[i][3]);
                        } else {
                            drawSprite(34, levelEntries[i][8], levelEntries[i][2], levelEntries[i][3]);
                        }

                        if (levelEntries[i][5] == 1) {
                            if (levelEntries[i][8] == 0) {
                                drawSprite(34, 2, sheet, levelEntries[i][2], sY);
                            } else {
                                drawSprite(34, 3, sheet, levelEntries[i][2], sY);
                            }
                        }
                    }

                    if ((keyState == 2 || (keyState == 1 && keyAux == 1)) && phase == 0) {
                        // Draws the board again, clipped to the strip below the play area.
                        graphics.setClip(0, canvasMaxY + 15, 240, 320 - canvasMaxY);
                        for (int i = 0; i < levelEntries.length; i++) {
                            if (levelEntries[i][0] == 0) {
                                continue;
                            }
                            int sY = levelEntries[i][3];

                            sprites[34].setPalette(levelEntries[i][1]); // Ball type
                            if (levelEntries[i][5] == 2) {
                                drawSprite(34, levelEntries[i][8] + 18, levelEntries[i][2], levelEntries[i][3]);
                            } else {
                                drawSprite(34, levelEntries[i][8], levelEntries[i][2], levelEntries[i][3]);
                            }

                            if (levelEntries[i][5] == 1) {
                                if (levelEntries[i][8] == 0) {
                                    drawSprite(34, 2, sheet, levelEntries[i][2], sY);
                                } else {
                                    drawSprite(34, 3, sheet, levelEntries[i][2], sY);
                                }
                            }
                        }

                        graphics.setClip(0, 0, 240, 320);
                        // Masks the parts of the play area outside the view window, then draws a
                        // frame 15 pixels wide around it.
                        if (clipY > canvasMinY) {
                            fillBox(graphics, 30, canvasMinY, 180, clipY - canvasMinY, 0x8289F9);
                        }
                        if (clipX > 30) {
                            fillBox(graphics, 30, clipY, clipX - 30, clipH, 0x8289F9);
                        }
                        if (clipX + clipW < 210) {
                            fillBox(graphics, clipX + clipW, clipY, 210 - (clipX + clipW), clipH, 0x8289F9);
                        }
                        if (clipY + clipH < canvasMaxY) {
                            fillBox(graphics, 30, clipY + clipH, 180, canvasMaxY - (clipY + clipH), 0x8289F9);
                        }
                        fillBox(graphics, 15, canvasMinY - 15, 210, 15, 0x8289F9);
                        fillBox(graphics, 15, canvasMaxY, 210, 15, 0x8289F9);
                        fillBox(graphics, 15, canvasMinY, 15, canvasMaxY - canvasMinY, 0x8289F9);
                        fillBox(graphics, 210, canvasMinY, 15, canvasMaxY - canvasMinY, 0x8289F9);
                        graphics.setColor(0);

                        graphics.drawLine(15, canvasMinY - 15, 225, canvasMinY - 15);
                        graphics.drawLine(15, canvasMaxY + 15, 225, canvasMaxY + 15);
                        graphics.drawLine(15, canvasMinY - 15, 15, canvasMaxY + 15);
                        graphics.drawLine(225, canvasMinY - 15, 225, canvasMaxY + 15);
                    }

                    if (result == -1) {
                        drawSprite(47, 28, 0L, levelEntries[startEntry][2], levelEntries[startEntry][3]);
                    }
                    sprites[34].setPalette(0);

                    // frameTimer counts up only until the last frame of sprite 34's animation,
                    // then stops.
                    if (phase != 0 && frameTimer < sprites[34].frameCount(1) - 1) {
                        frameTimer++;
                    }
                    break;
            }
        }

        GameScreens.drawTimeLeft(-1, -1);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    public static void resetLevel() {
        shapeMoving = true;

        startTime = 0L;

        shapeX = 120;
        shapeY = 147;
        // Both velocity components get a random sign, with magnitude set by the level.
        shapeDx = (Rng.randomInt(0, 1) == 0 ? 1 : -1) * gridStages[level][4];
        shapeDy = (Rng.randomInt(0, 1) == 0 ? 1 : -1) * gridStages[level][4];

        // Shape A
        radius = 60;
        spinSpeed = gridStages[level][2];
        polyA = new int[countA = (byte) Rng.randomInt(3, 8)][2];
        spinStep = gridStages[level][3];
        rotation = 0;
        spinStep = gridStages[level][3];
        goalStep = gridStages[level][1];
        goalValue = gridStages[level][0];

        // Shape B
        shapeAngle = 0;
        targetX = shapeX;
        targetY = shapeY;
        targetRadius = (byte) Rng.randomInt(10, 60);
        shapeStroke = 2;
        // Shape B is forced to have the same corner count as shape A.
        polyB = new int[countB = countA][2];
        targetStroke = 2;
        // Outer limit falls 5..10 past radius; inner limit lies between 10 and radius - 10.
        outerLimit = Rng.randomInt(radius + 5, radius + 10);
        innerLimit = Rng.randomInt(10, radius - 10);
        tilt = Rng.randomInt(0, 1) == 0 ? 0 : 45; // Upright or tilted by 45 degrees
        shrinking = Rng.randomInt(0, 1) == 0;

        // Shapes are built first and then transformed; the transforms use shapeAngle with
        // unitScale.
        buildSecondShape(countB, targetRadius, tilt);

        buildFirstShape(countA, radius, tilt);

        transformSecondShape(shapeAngle, unitScale);

        transformFirstShape(shapeAngle, unitScale);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    private static void drawFirstShape(int x, int y, int argb) {
        int i;
        // Draws the closed outline: the edges between consecutive corners, then the edge from the
        // last corner back to the first.
        for (i = 0; i < polyA.length - 1; i++) {
            drawThickLine(toPixel(polyA[i][0]) + x, toPixel(polyA[i][1]) + y,
                    toPixel(polyA[i + 1][0]) + x, toPixel(polyA[i + 1][1]) + y, argb);
        }

        drawThickLine(toPixel(polyA[i][0]) + x, toPixel(polyA[i][1]) + y,
                toPixel(polyA[0][0]) + x, toPixel(polyA[0][1]) + y, argb);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    private static void drawSecondShape(int x, int y, int argb) {
        int i;
        // Same closed outline as drawFirstShape, drawn for polyB.
        for (i = 0; i < polyB.length - 1; i++) {
            drawThickLine(toPixel(polyB[i][0]) + x, toPixel(polyB[i][1]) + y,
                    toPixel(polyB[i + 1][0]) + x, toPixel(polyB[i + 1][1]) + y, argb);
        }

        drawThickLine(toPixel(polyB[i][0]) + x, toPixel(polyB[i][1]) + y,
                toPixel(polyB[0][0]) + x, toPixel(polyB[0][1]) + y, argb);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    static void transformFirstShape(int radians, int scale) {
        setRotation(radians, scale);

        for (int i = 0; i < polyA.length; i++) {
            rotatePoint(polyA[i]);
        }
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    static void transformSecondShape(int radians, int scale) {
        setRotation(radians, scale);

        for (int i = 0; i < polyB.length; i++) {
            rotatePoint(polyB[i]);
        }
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    private static int normalizeFixed(int fixed) {
        // Rounds to the nearest whole unit in 16.16, with halves going away from zero. Negatives
        // are rounded on their magnitude so the shift does not round toward minus infinity.
        // Example: 1.5 (98304) becomes 2.0 (131072), and -1.5 becomes -2.0.
        if (fixed > 0) {
            if ((fixed & 32768) != 0) {
                fixed += 65536;
                fixed >>= 16;
                fixed <<= 16;
            } else {
                fixed >>= 16;
                fixed <<= 16; // Clear sub-pixel
            }
        } else {
            fixed = -fixed;
            if ((fixed & 32768) != 0) {
                fixed += 65536;
                fixed >>= 16;
                fixed <<= 16;
            } else {
                fixed >>= 16;
                fixed <<= 16; // Clear sub-pixel
            }
            fixed = -fixed;
        }

        return fixed;
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    public static int degreesToRadians(int degree) {
        // Degrees in 16.16 to radians in 16.16: degree * PI / 180. Example: toFixed(45) gives
        // about 51471 (PI/4).
        return fixedDiv(fixedMul(degree, 205887), GameState.toFixed(180)); // PI in 16.16 fixed point radians
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    static void buildFirstShape(int count, int radius, int tilt) {
        // Angle between corners: 2 * PI / count
        int step = 411774 / count;
        (polyA = new int[count][2])[0][0] = GameState.toFixed(0);
        polyA[0][1] = GameState.toFixed(0 - radius);
        for (int i = 1; i < polyA.length; i++) {
            setRotation(step, unitScale);
            // Each corner is snapped to whole units before it is rotated into the next one, so
            // rounding drift does not build up around the polygon.
            polyA[i - 1][0] = normalizeFixed(polyA[i - 1][0]);
            polyA[i - 1][1] = normalizeFixed(polyA[i - 1][1]);
            int prevX = polyA[i - 1][0];
            int prevY = polyA[i - 1][1];
            // Rotate the previous corner to get the next one
            rotatePoint(polyA[i - 1]);
            polyA[i][0] = polyA[i - 1][0];
            polyA[i][1] = polyA[i - 1][1];
            polyA[i - 1][0] = prevX;
            polyA[i - 1][1] = prevY;
        }
        polyA[polyA.length - 1][0] = normalizeFixed(polyA[polyA.length - 1][0]);
        polyA[polyA.length - 1][1] = normalizeFixed(polyA[polyA.length - 1][1]);
        // Five-corner shapes get their last two corners nudged by one unit, which changes their
        // outline compared with the computed points.
        if (count == 5) {
            polyA[3][0] -= unitScale;
            polyA[3][1] += unitScale;
            polyA[4][0] += unitScale;
            polyA[4][1] -= unitScale;
        }
        // The tilt turns the finished polygon about its centre; tilt is given in whole degrees.
        if (tilt != 0) {
            setRotation(degreesToRadians(GameState.toFixed(tilt)), unitScale);
            for (int i = 0; i < polyA.length; i++) {
                rotatePoint(polyA[i]);
            }
        }
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    static void buildSecondShape(int count, int radius, int tilt) {
        // Angle between corners: 2 * PI / count
        int step = 411774 / count;
        (polyB = new int[count][2])[0][0] = GameState.toFixed(0);
        polyB[0][1] = GameState.toFixed(0 - radius);
        for (int i = 1; i < polyB.length; i++) {
            setRotation(step, unitScale);
            polyB[i - 1][0] = normalizeFixed(polyB[i - 1][0]);
            polyB[i - 1][1] = normalizeFixed(polyB[i - 1][1]);
            int prevX = polyB[i - 1][0];
            int prevY = polyB[i - 1][1];
            // Rotate the previous corner to get the next one
            rotatePoint(polyB[i - 1]);
            polyB[i][0] = polyB[i - 1][0];
            polyB[i][1] = polyB[i - 1][1];
            polyB[i - 1][0] = prevX;
            polyB[i - 1][1] = prevY;
        }
        polyB[polyB.length - 1][0] = normalizeFixed(polyB[polyB.length - 1][0]);
        polyB[polyB.length - 1][1] = normalizeFixed(polyB[polyB.length - 1][1]);
        if (count == 5) {
            polyB[3][0] -= unitScale;
            polyB[3][1] += unitScale;
            polyB[4][0] += unitScale;
            polyB[4][1] -= unitScale;
        }
        if (tilt != 0) {
            setRotation(degreesToRadians(GameState.toFixed(tilt)), unitScale);
            for (int i = 0; i < polyB.length; i++) {
                rotatePoint(polyB[i]);
            }
        }
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    public static int fixedMul(int a, int b) {
        // 16.16 multiply. The product is taken in 64 bits so values up to 32767.x do not overflow
        // before the shift. Example: 2.0*3.0 is 131072*196608 >> 16 = 393216 (6.0).
        return (int) (((long) a * b) >> 16);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    public static int fixedDiv(int a, int b) {
        // 16.16 divide. The numerator is shifted by 32 and the quotient by 16, giving a net 16-bit
        // shift. Example: 6.0/2.0 gives 131072 (2.0). If b is zero, an ArithmeticException is
        // thrown.
        return (int) (((long) a << 32) / b >> 16);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    public static int fixedSin(int radians) {
        int sign = 1;
        // Folds the angle into the first quadrant so the polynomial only sees 0..PI/2. 205887 is
        // PI and 411774 is 2*PI in 16.16; the second and third quadrants flip the sign because
        // sine is negative there.
        if (radians > 102943 && radians <= 205887) { // since PI = 205887, PI_2 = 102943
            radians = 205887 - radians;
        } else if (radians > 205887 && radians <= 308830) {
            radians -= 205887;
            sign = -1;
        } else if (radians > 308830) { // since PI = 205887, PI_2 = 102943
            radians = 411774 - radians;
            sign = -1;
        }

        int radians2Pow = fixedMul(radians, radians);

        // Odd polynomial in r: r * (1 - c1*r^2 + c2*r^4), with 65536 as 1.0, 10882 near 1/6 and
        // 498 near 1/120 in 16.16. Input must lie in 0..2*PI; values outside that are not folded.
        return sign * fixedMul(fixedMul(fixedMul(498, radians2Pow) - 10882, radians2Pow) + 65536, radians);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    private static void setRotation(int radians, int scale) {
        int iAngleSin;
        int iAngleCos;

        // Exact results for 0, PI/2, PI and 3PI/2, so axis-aligned turns carry no rounding error
        // from the polynomials.
        if (radians == 0) {
            iAngleCos = unitScale;
            iAngleSin = 0;
        } else if (radians == 102943) {
            iAngleCos = 0;
            iAngleSin = unitScale;
        } else if (radians == 205887) {
            iAngleCos = -unitScale;
            iAngleSin = 0;
        } else if (radians == 308829) {
            iAngleCos = 0;
            iAngleSin = -unitScale;
        } else {
            int angle = radians;
            int sign = 1;

            // Folds the angle into 0..PI/2 for the even cosine polynomial. The first branch also
            // catches angles up to PI, so the second branch only sees PI..3PI/2.
            if (angle > 102943 && angle <= 205887) { // since PI = 205887, PI_2 = 102943
                angle = 205887 - angle;
                sign = -1;
            } else if (angle > 102943 && angle <= 308830) {
                angle -= 205887;
                sign = -1;
            } else if (angle > 308830) { // since PI = 205887, PI_2 = 102943
                angle = 411774 - angle;
            }

            int angle2Pow = fixedMul(angle, angle);
            // Even polynomial 1 - r^2/2 + r^4/24 in 16.16: 32551 is near 0.5 and 2328 near 1/24.
            // The result is negated in the second and third quadrants.
            iAngleCos = (fixedMul(fixedMul(2328, angle2Pow) - 32551, angle2Pow) + 65536) * sign;
            iAngleSin = fixedSin(radians);
        }

        // Scale is 16.16, so unitScale leaves the matrix a pure rotation.
        iAngleCos = fixedMul(scale, iAngleCos);
        iAngleSin = fixedMul(scale, iAngleSin);

        // Column layout: x' = cos*x + sin*y and y' = -sin*x + cos*y, matching rotatePoint.
        rotMatrix[0][0] = iAngleCos;
        rotMatrix[1][0] = iAngleSin;
        rotMatrix[0][1] = -iAngleSin;
        rotMatrix[1][1] = iAngleCos;
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    private static void rotatePoint(int[] point) {
        // Both inputs are saved first because point[0] is overwritten before point[1] still needs
        // the old x.
        int iTempX = point[0];
        int iTempY = point[1];

        point[0] = fixedMul(rotMatrix[0][0], iTempX) + fixedMul(rotMatrix[1][0], iTempY);
        point[1] = fixedMul(rotMatrix[0][1], iTempX) + fixedMul(rotMatrix[1][1], iTempY);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    private static void drawThickLine(int x1, int y1, int x2, int y2, int stroke) {
        if (stroke == 1) {
            graphics.drawLine(x1, y1, x2, y2);
        } else {
            // Swap
            if (x1 > x2) {
                int temp = x1;
                x1 = x2;
                x2 = temp;

                temp = y1;
                y1 = y2;
                y2 = temp;
            }
            int dX = x2 - x1;
            int dY = y2 - y1;

            // Check overflow
            while (((dX * dX) + (dY * dY)) > 32767) {
                dX /= 2;
                dY /= 2;
            }

            int iRoot = GameState.toFixed((dX * dX) + (dY * dY));

            // Square root by Newton iterations
            int estimate = (iRoot + 65536) >> 1;
            for (int k = 0; k < 8; k++) {
                estimate = (estimate + fixedDiv(iRoot, estimate)) >> 1;
            }
            iRoot = estimate;
            int hStroke = scaleByIndex(stroke, 2);

            // Normalize
            int dirX = normalizeFixed(fixedDiv(fixedMul(hStroke, GameState.toFixed(dX)), iRoot));
            int dirY = normalizeFixed(fixedDiv(fixedMul(hStroke, GameState.toFixed(dY)), iRoot));

            // Offset perpendicular to the line
            int offsetX = toPixel(dirY);
            int offsetY = -toPixel(dirX);

            // Set points
            int[] y = new int[4];
            int[] x = new int[4];

            x[0] = x1 + offsetX;
            y[0] = y1 + offsetY;

            x[1] = x1 - offsetX;
            y[1] = y1 - offsetY;

            x[2] = x2 + offsetX;
            y[2] = y2 + offsetY;

            x[3] = x2 - offsetX;
            y[3] = y2 - offsetY;

            // Sort by y
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3 - i; j++) {
                    // Swap
                    if (y[j + 1] < y[j]) {
                        int temp = y[j];
                        int temp2 = x[j];
                        y[j] = y[j + 1];
                        y[j + 1] = temp;
                        x[j] = x[j + 1];
                        x[j + 1] = temp2;
                    }
                }
            }

            // Rectangle
            graphics.fillTriangle(x[0], y[0], x[1], y[1], x[2], y[2]);
            // Splits the quadrilateral into two triangles. Which corners share the second triangle
            // depends on whether the two middle corners lie on the same side.
            if ((x[1] <= x[0] && x[3] <= x[2]) || (x[0] <= x[1] && x[2] <= x[3])) {
                graphics.fillTriangle(x[1], y[1], x[2], y[2], x[3], y[3]);
            } else {
                graphics.fillTriangle(x[0], y[0], x[2], y[2], x[3], y[3]);
            }


            // Draw end points
            graphics.fillArc(x1 - (stroke / 2), y1 - (stroke / 2), stroke, stroke, 0, 360);
            graphics.fillArc(x2 - (stroke / 2), y2 - (stroke / 2), stroke, stroke, 0, 360);
        }
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    public static void showTextById(int index, int type, int size, boolean asItem) {
        textId = index;
        showText(getText(index), asItem);
    }
//</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="method">
    public static void showText(String msg, boolean asItem) {
        textCursor = 0;
        textAmount = 10;

        msg = formatText(msg);

        // Lay out again only when the text changed
        if ((textCache == null) || !textCache.equals(msg)) {
            textScroll = 0;
            textCache = msg;
            textPerPage = 5;
            int y = 110;
            int height = 90;

            // The box is as wide as the text, at most 128 px.
            textMargin = Math.min(128, measureText(msg, 4112));

            int x = 154 - textMargin - 4;
            int width = textMargin + 4;

            int amount = measureText(msg, 4112, width);
            int lines = amount / 18;

            // Fit the box to short text
            if (amount + 4 < 90) {
                y = 200 - amount - 4;
                height = amount + 4;
            }

            // Pagination
            pageCount = lines / textPerPage;
            boxX = x;
            boxY = y;
            boxW = width;
            boxH = height;

            // A partial last page counts as a full page.
            if (lines % textPerPage != 0) {
                pageCount++;
            }

            textPage = 0;
        }

        textAsItem = asItem;
        if (asItem) {
            setScreen(53);
        } else {
            clearScreen(53);

            if (sprites[10] != null) {
                sprites[10] = null; // Dispose
            }
        }
    }
//</editor-fold>



    // Text box display and scrolling, maze level loading and rotation, and the card round logic.

    private static void drawPanel(int x, int y, int width, int height) {
        // A zero-sized panel is the fully faded state, so nothing is drawn.
        if (width == 0 || height == 0) {
            return;
        }
        int outerX = x - 5;
        int outerY = y - 7;
        int outerW = width + 10;
        int outerH = height + 14;
        int innerRight = outerX + width;
        int innerBottom = outerY + height;
        Painter.setColor(graphics, palette[paletteBase * 3 + 1]);
        Painter.drawRect(graphics, outerX, outerY, outerW, outerH);
        Painter.setColor(graphics, palette[paletteBase * 3 + 2]);
        Painter.fillRect(graphics, outerX + 1, outerY + 1, outerW - 3, outerH - 3);
        if (fadeSteps != 0) {
            return;
        }
        sprites[22].setPalette(paletteBase);
        int mid = 320 + boxCenterY - 124;
        // The pointer sprite sits on the side of the panel nearest the pointer row, which is mid.
        if (outerY < mid + 14) {
            if (innerBottom - 16 > mid) {
                drawSprite(22, 11, innerRight + 16, innerBottom - 16);
            } else {
                drawSprite(22, 12, innerRight + 16, innerBottom - 16);
            }
        } else {
            drawSprite(22, 10, outerX - 16, y - 16);
        }
    }

    public static void showHint(int id, int unused, int pointerY) {
        openTextBox(id, 0, pointerY, 37, 236, 127, 52, 0x1000, 3);
    }

    public static void openTextBox(int id, int pointerX, int pointerY, int boxX, int boxY, int boxW, int boxH, int fontIndex, int flags) {
        String rawText = getText(id);
        String mappedText = formatText(rawText);
        // The box is rebuilt only when the mapped text changes, so calling this every frame with
        // the same id keeps the current page and timers.
        if (text == null || !text.equals(mappedText)) {
            lastWordTime = System.currentTimeMillis();
            textProgress = 0;
            boxCenterX = pointerX;
            boxCenterY = pointerY;
            loadText(mappedText, 4096, boxW);
            setTextBox(mappedText, boxX, boxY, boxW, boxH, 4096, flags);
            fadeSteps = 10;
            boxState = 0;
            refreshScreen();
        }
    }

    public static void refresh(int time) {
        showPointer = false;
        updateScroll();
        showPointer = true;
    }

    public static void updateScroll() {
        // The panel grows open while boxState is 0 and shrinks while it is 2. fadeSteps is clamped
        // to 0..10, and text is cleared once the panel has fully closed, so the same text can be
        // opened again.
        if (boxState == 0 && (fadeSteps -= 16) <= 0) {
            fadeSteps = 0;
        }
        if (boxState == 2 && (fadeSteps += 16) >= 10) {
            fadeSteps = 10;
            text = null;
        }
        int drawWidth = boxWidth + 18;
        int drawHeight = boxHeight - 2;
        // The panel is scaled by (10 - fadeSteps) / 10; for example, a width of 100 at fadeSteps 4
        // draws 60 wide.
        drawHeight = drawHeight * (10 - fadeSteps) / 10;
        drawWidth = drawWidth * (10 - fadeSteps) / 10;
        int halfHeight = drawHeight >> 1;
        int halfWidth = drawWidth >> 1;
        int centerX = boxWidth / 2 + boxX;
        int centerY = boxHeight / 2 + boxY;
        int x = centerX - halfWidth;
        int y = centerY - halfHeight;
        if (showPointer) {
            GameScreens.drawSpinner(true, boxCenterX, boxCenterY);
        }
        if (System.currentTimeMillis() - lastWordTime >= (long) wordDelay) {
            delayEnabled = false;
        } else {
            delayEnabled = true;
        }
        drawPanel(x, y, drawWidth, drawHeight);
        if (fadeSteps != 0) {
            return;
        }
        computeScrollOffset();
        drawScroll(0, 0);
    }

    // lines == -1 selects continuous scrolling; otherwise the text is shown page by page.
    public static void setTextBox(String newText, int x, int y, int w, int h, int flags, int lines) {
        if (text != null && text.equals(newText)) {
            return;
        }
        text = newText;
        textFlags = flags;
        if (lines == -1) {
            boxX = x;
            boxY = y;
            boxWidth = w;
            boxHeight = h;
            autoScroll = true;
            scrollTimer = 0L;
            scrollOffset = scrollBase = -boxHeight / 2;
            textLen = loadText(text, flags, boxWidth);
            return;
        }
        autoScroll = false;
        int height = loadText(text, flags, w);
        linesPerPage = lines;
        // cellH is the line height of the font selected by the top nibble of flags. It must be
        // nonzero, and lines must be above zero, or the divisions below fail.
        int cellH = lineHeights[(flags & 0xF000) >> 12];
        int lineTotal = height / cellH;
        int pointerRow = 320 + boxCenterY - 124;
        // Boxes above the pointer row shrink to the text height when the text is short. Otherwise
        // the box is cut to a whole number of lines and bottom-aligned by moving y down.
        boolean fixedHeight = (y + h / 2) < pointerRow;
        if (fixedHeight) {
            if (height < h) {
                y += h - height;
                h = height;
                linesPerPage = lineTotal;
            } else if (height > h) {
                int pageHeight = linesPerPage * cellH;
                y += h - pageHeight;
                h = pageHeight;
            }
        } else {
            if (height < h) {
                y += h - height;
                h = height;
            } else {
                y += h - cellH * linesPerPage;
                h = cellH * linesPerPage;
            }
        }
        pageInterval = 0;
        pageCount = lineTotal / linesPerPage;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        textLen = height;
        // The page count rounds up, so a partial last page still counts; for example, 7 lines at 3
        // per page gives 3 pages.
        if (lineTotal % linesPerPage != 0) {
            pageCount++;
        }
        textBoxPage = 0;
    }

    public static void computeScrollOffset() {
        if (textLen <= boxHeight) {
            scrollOffset = 0;
            return;
        }
        if (autoScroll) {
            scrollTimer += frameTime;
            // Auto-scroll advances one pixel per 50 ms of scrollTimer. Once the text has scrolled
            // past, it restarts a full box height below the top.
            scrollOffset = scrollBase + (int) scrollTimer / 50;
            if (scrollOffset < textLen) {
                return;
            } else {
                scrollBase = -boxHeight;
                scrollTimer = 0L;
            }
            return;
        } else if (inputMode == 0) {
            // pageInterval is reset to 0 in setTextBox. If it is still 0 here, the modulo throws
            // ArithmeticException.
            if (frameCount > 0 && frameCount % pageInterval == 0) {
                if (++textBoxPage >= pageCount) {
                    textBoxPage = pageCount - 1;
                }
            }
        } else {
            // The keys and touchedButton codes 2049 and 516 page forward and back. Hitting either end
            // clears delayEnabled; otherwise, while the delay is still running, the word timer is
            // restarted.
            if (isKeyPressed(2049)) {
                if (delayEnabled) {
                    lastWordTime = System.currentTimeMillis();
                }
                if (++textBoxPage >= pageCount) {
                    delayEnabled = false;
                    textBoxPage = pageCount - 1;
                }
            }
            if (isKeyPressed(516)) {
                if (delayEnabled) {
                    lastWordTime = System.currentTimeMillis();
                }
                if (--textBoxPage < 0) {
                    delayEnabled = false;
                    textBoxPage = 0;
                }
            }
            if (touchedButton != null && touchedButton.id == 2049) {
                if (delayEnabled) {
                    lastWordTime = System.currentTimeMillis();
                }
                if (++textBoxPage >= pageCount) {
                    delayEnabled = false;
                    textBoxPage = pageCount - 1;
                }
                touchedButton = null;
            }
            if (touchedButton != null && touchedButton.id == 516) {
                if (delayEnabled) {
                    lastWordTime = System.currentTimeMillis();
                }
                if (--textBoxPage < 0) {
                    delayEnabled = false;
                    textBoxPage = 0;
                }
                touchedButton = null;
            }
        }
        int lineHeight = (textFlags & 0xF000) >> 12;
        lineHeight = lineHeights[lineHeight];
        scrollOffset = lineHeight * linesPerPage * textBoxPage;
    }

    public static void drawScroll(int dx, int dy) {
        if (autoScroll) {
            graphics.setClip(0, boxY, 240, boxHeight);
        }
        int px = boxX;
        if ((textFlags & 0x10) == 16) {
            px = boxX + boxWidth / 2;
        }
        if (!autoScroll) {
            // Only the lines of the current page are drawn. The clip bounds are reset right after
            // drawing so later text is not limited.
            clipStart = textBoxPage * linesPerPage;
            clipEnd = clipStart + linesPerPage - 1;
        }
        drawText(text, px, boxY - scrollOffset, textFlags | paletteBase, boxWidth);
        clipStart = 0;
        clipEnd = Integer.MAX_VALUE;
        if (autoScroll) {
            resetClip();
        }
        int midY = boxY + boxHeight / 2;
        if (contentHeight > boxHeight && !autoScroll && inputMode != 0) {
            int x1 = boxX - 1;
            int y1 = midY;
            int x2 = (boxX + boxWidth) + 1;
            int y2 = midY;
            if (textBoxPage > 0) {
                drawSprite(56, 2, (long) getTick(), x1, y1);
            }
            if (textBoxPage < pageCount - 1) {
                drawSprite(56, 3, (long) getTick(), x2, y2);
            }
        }
    }

    public static int getKeyAction() {
        if (gameMode == 2) {
            return 11;
        }
        if (gameMode == 3) {
            return 12;
        }
        if (gameMode == 0) {
            return 2 + selectorBase;
        }
        if (gameMode == 1) {
            if (subMode == 1) {
                return 11;
            }
            if (subMode == 2) {
                return 12;
            }
            if (subMode == 0) {
                return 2 + selectorBase;
            }
        }
        return -1;
    }

    // Level data: width, height, a grid of '+', '-' and '|' wall cells, then start and end cells.
    public static void loadLevel(int index) {
        int level = index;
        // A new level index is rolled until it differs from the last one played. The roll can give
        // index..index+8, so levelStages needs at least index+9 entries.
        while (level == lastLevel) {
            level = Rng.randomInt(0, 8) + index;
        }
        if (randomLevelFlag) {
            level = pickLevel();
        }
        byte[] levelBytes = GameLogic.levelStages[level];
        lastLevel = level;
        // Room for 32 segments: the 4 border walls plus at most 28 interior walls. A grid with
        // more '+', '-' or '|' cells than that overflows the array.
        segments = new int[32][4];
        segmentCount = 0;
        int pos = 0;
        pos++;
        byte width = levelBytes[0];
        pos++;
        byte height = levelBytes[1];
        int halfWidth = width >> 1;
        int left = -halfWidth * 24;
        int right = halfWidth * 24;
        // Top and bottom use halfWidth as well, so the outer frame is square. Cell rows are placed
        // at (i - halfWidth) * 24, which assumes height is no larger than width.
        int top = -halfWidth * 24;
        int bottom = halfWidth * 24;
        segments[0] = new int[] { left, top, right, top };
        segments[1] = new int[] { left, top, left, bottom };
        segments[2] = new int[] { left, bottom, right, bottom };
        segments[3] = new int[] { right, top, right, bottom };
        segmentCount = 4;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                char cell = (char) levelBytes[pos++];
                boolean vert = false;
                boolean horiz = false;
                if (cell == '+') {
                    vert = true;
                    horiz = true;
                }
                if (cell == '-') {
                    vert = true;
                }
                if (cell == '|') {
                    horiz = true;
                }
                // Walls on the outermost row and column are dropped because the frame segments
                // above already cover those edges.
                if (i == 0 || i == height - 1) {
                    vert = false;
                }
                if (j == 0 || j == width - 1) {
                    horiz = false;
                }
                if (vert) {
                    int x = (j - halfWidth) * 24;
                    int y = (i - halfWidth) * 24;
                    segments[segmentCount++] = new int[] { x, y, x + 24, y };
                }
                if (horiz) {
                    int x = (j - halfWidth) * 24;
                    int y = (i - halfWidth) * 24;
                    segments[segmentCount++] = new int[] { x, y, x, y + 24 };
                }
            }
        }
        // Cells are 24 units wide and the +12 puts a point at the cell centre; for example, column
        // 3 with halfWidth 4 gives (3 - 4) * 24 + 12 = -12.
        startX = (levelBytes[pos++] - halfWidth) * 24 + 12;
        startY = (levelBytes[pos++] - halfWidth) * 24 + 12;
        endX = (levelBytes[pos++] - halfWidth) * 24 + 12;
        endY = (levelBytes[pos] - halfWidth) * 24 + 12;
        phase = 0;
        findNextStop();
        // The start drops to the first wall below it, so the piece begins already resting on a
        // surface.
        startY = nextStop;
        int turns = Rng.randomInt(0, 3);
        if (level != 37) {
            for (int j = 0; j < turns; j++) {
                rotateDir = 1;
                rotateSegments();
                findNextStop();
                startY = nextStop;
            }
            int k = 0;
            // Up to 5 extra quarter turns are made if the piece would start on the goal. It can
            // still coincide after the fifth turn.
            while (startY == endY && startX == endX && k < 5) {
                rotateDir = 1;
                rotateSegments();
                findNextStop();
                startY = nextStop;
                k++;
            }
        }
        rotationAngle = 0;
        rotateDir = 0;
        elapsed = 0L;
    }

    public static void rotateSegments() {
        for (int i = 0; i < segmentCount; i++) {
            // A quarter turn maps (x, y) to (-y, x) when rotateDir is 1 and to (y, -x) when it is
            // -1. Any other value leaves the segments unchanged. Start and end get the same
            // mapping below, so they stay consistent with the walls.
            if (rotateDir == 1) {
                int tmp = segments[i][0];
                segments[i][0] = -segments[i][1];
                segments[i][1] = tmp;
                tmp = segments[i][2];
                segments[i][2] = -segments[i][3];
                segments[i][3] = tmp;
            }
            if (rotateDir == -1) {
                int tmp = segments[i][0];
                segments[i][0] = segments[i][1];
                segments[i][1] = -tmp;
                tmp = segments[i][2];
                segments[i][2] = segments[i][3];
                segments[i][3] = -tmp;
            }
        }
        int oldStartX = startX;
        int oldEndX = endX;
        if (rotateDir == 1) {
            startX = -startY;
            startY = oldStartX;
            endX = -endY;
            endY = oldEndX;
        }
        if (rotateDir == -1) {
            startX = startY;
            startY = -oldStartX;
            endX = endY;
            endY = -oldEndX;
        }
        rotationAngle = 0;
    }

    public static void findNextStop() {
        nextStop = Integer.MAX_VALUE;
        for (int i = 0; i < segmentCount; i++) {
            // This finds the nearest horizontal segment strictly below the start point whose x
            // span covers startX. If none exists, nextStop stays Integer.MAX_VALUE and the
            // subtraction of 12 keeps it finite.
            if (segments[i][1] == segments[i][3] && segments[i][1] > startY && segments[i][1] < nextStop && Rng.between(startX, segments[i][0], segments[i][2])) {
                nextStop = segments[i][1];
            }
        }
        nextStop -= 12;
        // Rounds the stop down to a multiple of 12 using Java truncation toward zero, so a
        // negative value rounds up instead; for example, a wall at 60 gives 48 and then 48.
        nextStop = nextStop / 12 * 12;
        stopIndex = 0;
    }

    private static void drawTrack() {
        graphics.setColor(627697);
        int[] rotPt = new int[2];
        for (int i = 0; i < segmentCount; i++) {
            int x1 = segments[i][0];
            int y1 = segments[i][1];
            if (rotationAngle != 0) {
                Rng.rotatePoint(x1, y1, rotationAngle, rotPt);
                x1 = rotPt[0];
                y1 = rotPt[1];
            }
            int x2 = segments[i][2];
            int y2 = segments[i][3];
            if (rotationAngle != 0) {
                Rng.rotatePoint(x2, y2, rotationAngle, rotPt);
                x2 = rotPt[0];
                y2 = rotPt[1];
            }
            if (segments[i][0] == segments[i][2]) {
                for (int k = -1; k <= 1; k++) {
                    graphics.drawLine(x1 + 120 + k, y1 + 170, x2 + 120 + k, y2 + 170);
                }
            }
            if (segments[i][1] == segments[i][3]) {
                for (int k = -1; k <= 1; k++) {
                    graphics.drawLine(x1 + 120, y1 + 170 + k, x2 + 120, y2 + 170 + k);
                }
            }
        }
        int drawX = endX;
        int drawY = endY;
        if (rotationAngle != 0) {
            Rng.rotatePoint(drawX, drawY, rotationAngle, rotPt);
            drawX = rotPt[0];
            drawY = rotPt[1];
        }
        drawX += 120;
        drawY += 170;
        drawSprite(59, 0, drawX, drawY);
        int px = startX;
        int py = startY;
        if (rotationAngle != 0) {
            Rng.rotatePoint(px, py, rotationAngle, rotPt);
            px = rotPt[0];
            py = rotPt[1];
        }
        px += 120;
        py += 170;
        if (phase == 3) {
            int frame = 9 + getTick();
            if (frame >= 14) {
                frame = 14;
            }
            drawSprite(59, frame, px, py);
        } else if (flashing) {
            int frame = 2 + getTick();
            if (frame >= 6) {
                frame = 6;
                flashing = false;
            }
            drawSprite(59, frame, px, py);
        } else {
            drawSprite(59, 1, px, py);
        }
    }

    private static void initRandomLevel() {
        flyers = new int[randomStages[level][0]][9];
        cardPaths = new int[randomStages[level][0]][];
        if (level >= 25) {
            stageVariant = Rng.randomInt(0, 1);
        } else {
            stageVariant = 0;
        }
        int depth = randomStages[level][3];
        int minDepth = randomStages[level][2];
        int maxX = randomStages[level][1];
        int speedRange = (randomStages[level][4] << 1) / 3;
        int cardCount = randomStages[level][0];
        int maxY = depth;
        // The depth range is widened so there are at least cardCount free slots; without that, the
        // do/while loop below could never end.
        if (depth < cardCount + minDepth + 1) {
            maxY = cardCount + minDepth + 1;
        }
        int[] acceleration = new int[cardCount];
        // depthOwned marks distinct depth slots, so no two ordinary cards share an acceleration.
        // The card at oddCard instead gets maxY + 2, a value just outside every slot, which makes
        // its path unique.
        int[] depthOwned = new int[(maxY + 2) - minDepth];
        int oddCard = Rng.randomInt(0, cardCount - 1);
        int i;
        for (i = 0; i < cardCount; i++) {
            if (oddCard == i) {
                if (stageVariant == 0) {
                    acceleration[i] = maxY + 2;
                } else {
                    acceleration[i] = maxY + 2;
                    acceleration[i] = -acceleration[i];
                }
                acceleration[i] = (Rng.toFixed(130 + acceleration[i]) << 1) / 3;
            } else {
                int idx;
                do {
                    idx = Rng.randomInt(0, depthOwned.length - 3);
                } while (depthOwned[idx] == 1);
                depthOwned[idx] = 1;
                acceleration[i] = minDepth + idx;
                if (Rng.randomInt(0, 100) > 50) {
                    acceleration[i] = -acceleration[i];
                }
                acceleration[i] = (Rng.toFixed(130 + acceleration[i]) << 1) / 3;
            }
        }
        for (i = 0; i < acceleration.length; i++) {
            System.out.print(Rng.fromFixed(acceleration[i]) + ",");
        }
        int[] owned = new int[9];
        for (i = 0; i < cardCount; i++) {
            flyers[i][0] = Rng.toFixed(Rng.randomInt(23, 217));
            flyers[i][2] = (Rng.randomInt(0, 100) < 50) ? 0 : 1;
            flyers[i][3] = i;
            flyers[i][5] = Rng.toFixed(Rng.randomInt(-maxX << 1, maxX + 1)) / 16;
            flyers[i][6] = 0;
            // Each card gets a distinct label from 0 to 8, so cardCount must not exceed 9 or this
            // loop never ends.
            do {
                flyers[i][8] = Rng.randomInt(0, 8);
            } while (owned[flyers[i][8]] == 1);
            owned[flyers[i][8]] = 1;
        }
        highestFlyer = 0;
        int minVal = 500;
        if (stageVariant == 1) {
            minVal = -100;
        }
        for (i = 0; i < cardCount; i++) {
            int[] tops = new int[300];
            int topCount = 0;
            int y = 230;
            if (flyers[i][2] == 0) {
                y -= 23;
            } else {
                y -= 19;
            }
            // Each card's path rises until its acceleration falls to 0 or below; the last step is
            // dropped. The tops buffer holds at most 300 steps, and a path needs at least two
            // steps so that topCount - 2 is a valid index.
            do {
                tops[topCount] = y;
                acceleration[i] -= Rng.toFixed(speedRange) / 16;
                y -= Rng.fromFixed(acceleration[i] / 16);
                topCount++;
            } while (acceleration[i] > 0);
            cardPaths[i] = new int[topCount - 1];
            System.arraycopy(tops, 0, cardPaths[i], 0, topCount - 1);
            int topY = cardPaths[i][topCount - 2] - ((flyers[i][2] == 0) ? 23 : 19);
            if (stageVariant == 0) {
                if (topY < minVal) {
                    minVal = topY;
                    highestFlyer = i;
                }
            } else if (topY > minVal) {
                minVal = topY;
                highestFlyer = i;
            }
        }
        // highestFlyer is stored one-based. Code that reads it always uses highestFlyer - 1.
        highestFlyer++;
        for (i = 0; i < cardCount; i++) {
            flyers[i][4] = Rng.randomInt(0, cardPaths[i].length - 1);
            flyers[i][1] = (Rng.randomInt(0, 100) < 50) ? -1 : 1;
        }
        elapsed = 0L;
        revealStep = 0;
        chosenCard = -1;
    }

    public static void updateHighFlyer() {
        if (layoutChanged) {
            layoutDigitButtons();
        }
        if (needsSetup) {
            GameScreens.updateLevelValue();
            initRandomLevel();
            layoutDigitButtons();
            needsSetup = false;
        }
        GameScreens.accumulateTime();
        GameScreens.tickCountdown();
        int i;
        if (touchedButton != null && touchedButton.id < 201 && chosenCard < 0) {
            lastInput = chosenCard = touchedButton.id;
            touchedButton = null;
        }
        if (result == 0 && chosenCard < 0) {
            chosenCard = GameScreens.pressedDigit();
            // A pressed digit is accepted only if it matches some card's label + 1; otherwise the
            // choice is cleared to -1.
            if (chosenCard > 0) {
                boolean found = false;
                for (i = 0; i < flyers.length; i++) {
                    if (flyers[i][8] + 1 == chosenCard) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    chosenCard = -1;
                }
            } else {
                chosenCard = -1;
            }
        }
        if (chosenCard > 0 && revealStep == 0) {
            revealStep = 100;
            // On a wrong pick the chosen card gets state 3, and the target card always gets state
            // 2.
            if (chosenCard != flyers[highestFlyer - 1][8] + 1) {
                for (i = 0; i < flyers.length; i++) {
                    if (flyers[i][8] + 1 == chosenCard) {
                        flyers[i][6] = 3;
                        flyers[i][7] = 0;
                        break;
                    }
                }
            }
            flyers[highestFlyer - 1][6] = 2;
            flyers[highestFlyer - 1][7] = 0;
        }
        if (revealStep > 0) {
            for (i = 0; i < flyers.length; i++) {
                // Cards already in states 2, 3 or 8, or in a negative state, are skipped. Each
                // call reveals at most one other card, and only when revealStep - 100 is a
                // multiple of 10.
                if (flyers[i][6] == 2 || flyers[i][6] == 3 || flyers[i][6] == 8 || flyers[i][6] < 0) {
                    if (i != flyers.length - 1) {
                        continue;
                    }
                    revealStep = -1;
                    break;
                }
                if ((revealStep - 100) % 10 == 0) {
                    flyers[i][6] = 8;
                    flyers[i][7] = 0;
                    if (i == flyers.length - 1) {
                        revealStep = -1;
                    }
                }
                break;
            }
            if (revealStep > 0) {
                revealStep++;
            }
        }
        // A finished reveal posts event 11 for both outcomes; the result field tells a win (1)
        // from a loss (-1).
        if (revealStep < 0) {
            if (chosenCard == flyers[highestFlyer - 1][8] + 1) {
                result = 1;
                setScreen(11);
            } else {
                result = -1;
                setScreen(11);
            }
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
        }
    }

	private static void drawHighFlyer() {
		showStageMessage();

		if (stageVariant == 0) {
			sprites[39].drawFrame(graphics, 37, 120, 160, Painter.anchors[2]);
		} else {
			sprites[39].drawFrame(graphics, 38, 120, 160, Painter.anchors[2]);
		}


		fillBox(graphics, 0, 230, 240, 2, 0xFFffff);

		if (contentVisible) {
			if (result == -1) {
				drawText(getText(524)
						+ (flyers[highestFlyer - 1][8] + 1), 120, 210, 4112, 0);
			}

				if (stageVariant == 0) {
					GameScreens
							.drawCaption(
									getText(551), 45,
									false);
				} else {
					GameScreens
							.drawCaption(
									getText(552), 45,
									false);
				}
			

			for (int i = 0; i < keypadChars.length; i++) {
				int color = 5;
				if (i == selectedLetter - 1) {
					color = 9;
				}
				// A selection of 100 means no letter is highlighted.
				if (selectedLetter == 100) {
					color = 5;
				}
				char c = keypadChars[i];
				int cx = 45 + i * (keySpacing + 18);
				int cy = 242 + keypadOffsetY;
				// the second row starts after five letters
				if (i > 4) {
					cy += 30;
					cx -= 5 * (keySpacing + 18);
				}

				fillBox(graphics, cx - 15, cy - 8, 28, 28, 0x8FE3F5);
				graphics.setColor(0, 73, 134);
				graphics.drawRect(cx - 15, cy - 8, 28, 28);
				drawText("" + c, cx, cy, 0x1010 | color, 0);
			}
			for (int i = 0; i < flyers.length; i++) {

				if (flyers[i][6] < 0) {
					continue;
				}
				
				flyers[i][0] += flyers[i][5];

				// Fixed-point x is clamped to 23..217 and its speed reversed, so the actor bounces
				// between those screen columns.
				if (flyers[i][0] <= Rng.toFixed(23)) {
					flyers[i][0] = Rng.toFixed(23);
					flyers[i][5] = -flyers[i][5];
				}
				if (flyers[i][0] >= Rng.toFixed(217)) {
					flyers[i][0] = Rng.toFixed(217);
					flyers[i][5] = -flyers[i][5];
				}

				int ax = Rng.fromFixed(flyers[i][0]);

				// The path index is read before it advances, so this frame draws with the old
				// entry; the bounds checks below keep the next read inside cardPaths[i].
				int ay = cardPaths[i][flyers[i][4]];

				flyers[i][4] += flyers[i][1];

				// Stepping past either end reverses direction and reflects the index one step
				// inward (1 or length-2), so a path needs at least two entries.
				if (flyers[i][4] < 0) {
					flyers[i][1] = -flyers[i][1];
					flyers[i][4] = 1;
				}

				if (flyers[i][4] >= cardPaths[i].length) {
					flyers[i][1] = -flyers[i][1];
					flyers[i][4] = cardPaths[i].length - 2;
				}

				int anim = flyers[i][6];
				int labelFrame = 10 + flyers[i][8];
				// Slots 1..3 of column 6 with column 2 equal to 1 shift to frames 4 later and move
				// the overlay to a frame 9 later.
				if ((flyers[i][2] == 1) && flyers[i][6] <= 3) {
					anim += 4;
					labelFrame += 9;
				}

				int frame = sprites[39].frameAt(anim, flyers[i][7]);
				sprites[39].setAlpha(255);
				graphics.setClip(0, 0, 240, 320);
				sprites[39].drawAnimationFrame(graphics, anim, frame, ax, ay, Painter.anchors[0]);
				if (flyers[i][6] != 8) {
					sprites[39].drawFrame(graphics, labelFrame, ax, ay, Painter.anchors[0]);
				}
				graphics.setClip(0, 0, 240, 320);

				// The frame counter wraps at the length of the current animation, so it stays a
				// valid frame for anim.
				flyers[i][7] = (flyers[i][7] + 1) % sprites[39].frameCount(anim);

				// Slots 0 and 1 toggle: reaching path index 1 while moving forward restarts slot
				// 1, and frame 8 of slot 1 drops back to slot 0.
				if (flyers[i][6] <= 1) {
					if (flyers[i][4] == 1 && flyers[i][1] == 1) {
						flyers[i][6] = 1;
						flyers[i][7] = 0;
					}
					if (flyers[i][7] == 8 && flyers[i][6] == 1) {
						flyers[i][7] = 0;
						flyers[i][6] = 0;
					}
				}

				// Slot 8 plays once; after its last frame column 6 becomes -1 and the actor is
				// skipped from then on.
				if (flyers[i][6] == 8
						&& (flyers[i][7]) == (sprites[39].frameCount(8) - 1)) {
					flyers[i][6] = -1;
				}
			}
		}

		GameScreens.drawHeader();
		GameScreens.drawTimeLeft(-1, -1);
	}

	/**
	 * Greedy split: with sizes {1,3,5} and total 9 the parts are 5, 3, 1 and the count 3 is returned.
	 * At least one part is always added, even when total is zero or below.
	 */
	private static int fillParts(int total, int[] parts, boolean right) {
		int i = 0;
		int size;
		
		do {
			int id = 0;
			size = 0;
			// take the largest part size that still fits
			for (int j = 0; j < partSizes.length; j++) {
				// If no size fits, size stays 0 and total never shrinks, so the loop only ends when the
				// smallest size is at most the remainder.
				if (size < partSizes[j] && partSizes[j] <= total) {
					size = partSizes[j];
					id = j;
				}
			}

			addPart(parts, i, id, right);
			i++;
			total -= size;
		} while (total > 0);

		return i;
	}

	public static void setupLevel() {
		int[][] stageInfo = (int[][]) levelData[27];
		int[] stageRow = stageInfo[level];

		int minTotal = stageRow[0];
		int maxTotal = minTotal + stageRow[1];
		
		leftParts = new int[60];
		rightParts = new int[60];

		int leftTotal;
		// Totals are drawn from minTotal..maxTotal until isValidTotal accepts one; a range with no valid total
		// never ends.
		do {
			leftTotal = Rng.randomInt(minTotal, maxTotal);
		} while (!isValidTotal(leftTotal));
		
		int rightTotal;
		// The second total must differ from the first so largerSide always has a strict answer.
		do {
			rightTotal = Rng.randomInt(minTotal, maxTotal);
		} while (rightTotal == leftTotal || !isValidTotal(rightTotal));
		

		leftPartCount = fillParts(leftTotal, leftParts, false);
		rightPartCount = fillParts(rightTotal, rightParts, true);

		if (stageRow[2] > 0) {
			if (Rng.randomInt(0, 100) < 50) {
				leftPartCount = extendParts(leftParts, leftPartCount, false);
			} else {
				rightPartCount = extendParts(rightParts, rightPartCount, true);
			}
		}

		if (stageRow[3] > 0) {
			shuffleParts(leftParts, leftPartCount);
			shuffleParts(rightParts, rightPartCount);
		}

		roundTime = stageRow[4] * 1000;
		extraTime = stageRow[5] * 1000;
		answered = false;
		// 0 means the left side holds the larger total.
		largerSide = leftTotal > rightTotal ? 0 : 1;

		choice = 0;
		phase = 0;
		startBalanceRound();
	}

	public static void updateParticles() {
		// Only the parts of the smaller side move.
		int[] parts = largerSide == 0 ? rightParts : leftParts;
		int partCount = largerSide == 0 ? rightPartCount : leftPartCount;

		// six values per part: position, velocity and gravity step
		for (int i = 0; i < partCount; i++) {
			// Entry offsets: +1 x, +2 y, +3 x speed, +4 y speed.
			int entry = i * 6;
			parts[entry + 1] += parts[entry + 3];
			parts[entry + 2] += parts[entry + 4];
			parts[entry + 4] += 5;

			// At the floor y 270 the vertical speed reverses at two thirds: 30 becomes -20. The
			// horizontal speed becomes 8..32 pointing away from the centre column 120.
			if (parts[entry + 2] > 270) {
				parts[entry + 2] = 270;
				parts[entry + 4] = (-parts[entry + 4] << 1) / 3;

				int speed = Rng.randomInt(8, 32);
				parts[entry + 3] = parts[entry + 1] < 120 ? -speed : speed;
			}
		}
	}

	private static void buildLayout() {
		grid = new int[5][4];
		
		// Path length and hint count fall and the step delay shortens as the level rises; level 5
		// gives 4 steps, 4 visible, 500 ms.
		if (level < 12) {
			pathLength = 4;
			visibleSteps = pathLength - level / 12;
			stepDelay = 600 - 20 * level;
		} else if (level < 37) {
			pathLength = 5;
			
			if (level > 29) {
				visibleSteps = 3;
				stepDelay = 260;
			} else {
				visibleSteps = pathLength - (level - 12) / 9;
				stepDelay = 500 - 15 * (level - 12);	
			}

		} else if (level < 53) {
			pathLength = 6;
			visibleSteps = pathLength - (level - 37) / 6;
			stepDelay = 500 - 10 * (level - 37);
		} else if (level < 69) {
			pathLength = 7;
			visibleSteps = pathLength - (level - 53) / 4;
			stepDelay = 400 - 10 * (level - 53);
		} else if (level < 84) {
			pathLength = 8;
			visibleSteps = pathLength - (level - 69) / 3;
			stepDelay = 300 - 5 * (level - 69);
		} else {
			pathLength = 9;
			visibleSteps = pathLength - (level - 84) / 2;
			stepDelay = 200;
		}

		// Entry 0 is the start cell; entries 1..pathLength are the steps in order.
		pathSteps = new int[pathLength+1][5];
		
		pathBoard = new int[9][7][2]; 
		
		minX = 0;
		minY = 0;
		maxX = 0;
		maxY = 0;
		
		// Starting in the middle of the 9x7 pathBoard lets the walk reach any side of the 5x4 window.
		cursorX = (4);
		maxX = 4;
		minX = 4;

		cursorY = (3);
		maxY = 3;
		minY = 3;
	
		// 100 marks the start cell, which no step number can equal.
		pathBoard[cursorX][cursorY][0] = 100;

		// random walk that stays inside a 5x4 window
		for (int i = 0; i < pathLength; i++) {
			int stepNo = i + 1;

			// Offsets in pairs: left, up, right, down, for directions 0..3.
			int[] dirOffsets = {-1, 0, 0, -1, 1, 0, 0, 1};
			int dir = 0;
			int nextX = 0;
			int nextY = 0;
			int tries = 0;

			do {
				 dir = Rng.randomInt(0, 3);

				nextX = cursorX + dirOffsets[dir << 1];
				nextY = cursorY + dirOffsets[(dir << 1) + 1];
			} while ((nextX >= 9 || nextY >= 7 || nextX < 0 || nextY < 0 ||
							(nextX - minX) > 4 || (nextY - minY) > 3 ||
							(maxX - nextX) > 4 || (maxY - nextY) > 3 || 
							pathBoard[nextX][nextY][0] > 0) && ++tries < 100);

			// A walk that has walled itself in starts again from the middle.
			if (tries == 100) {
				pathBoard = new int[9][7][2];
				cursorX = minX = maxX = 4;
				cursorY = minY = maxY = 3;
				pathBoard[cursorX][cursorY][0] = 100;
				i = -1;
				continue;
			}

			if (minX > nextX) {
				minX = nextX;
			}
			if (minY > nextY) {
				minY = nextY;
			}
	
			if (nextX > maxX) {
				maxX = nextX;
			}
			if (nextY > maxY) {
				maxY = nextY;
			}
			
			// Stored directions are 2..5, matching the key codes read in updateArrowPath.
			dir = dir + 2;
			
			cursorX = nextX;
			cursorY = nextY;
					
			pathBoard[cursorX][cursorY][0] = stepNo;
			pathBoard[cursorX][cursorY][1] = dir;
		}

		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 4; row++) {
				
				// grid is indexed [column][row] over the window from minX, minY.
				grid[col][row] = pathBoard[minX+col][minY+row][0];
				
				if (grid[col][row] > 0) {
					
					if (grid[col][row] == 100) {
						pathSteps[0][0] = col;
						pathSteps[0][1] = row;
						pathSteps[0][2] = 1;
						pathSteps[0][3] = 12;	
					} else {
						int dir = pathBoard[minX+col][minY+row][1];
						
						pathSteps[grid[col][row]][0] = col;
						pathSteps[grid[col][row]][1] = row;
						pathSteps[grid[col][row]][2] = dir;
						// Direction dir uses animation group (dir-2)*3 and starts at its appearing
						// animation, offset 1.
						pathSteps[grid[col][row]][3] = 1 + (dir-2) * 3;
						
					}
				}				
			}
		}
		
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 5; col++) {
				if (grid[col][row] == 100) {
					System.out.print("S");
				} else {
					System.out.print(""+grid[col][row]);
				}
				
			}	
		}
		
		currentStep = 0;
		elapsed = 0;
		phase = 0;
	}

	public static void updateArrowPath() {
		
		if (layoutChanged) {
			layoutArrowButtons();
		}
		
		if (needsSetup) {			
			
			GameScreens.updateLevelValue();
			buildLayout();
			layoutArrowButtons();
			needsSetup = false;
		}
	
		if (GameScreens.checkTimeUp()) {
			setScreen(12);
		}

		switch (phase) {
		case 0:

			elapsed += frameDelta;
			
			if (elapsed > 1000 && currentStep == 0) {
				currentStep = 1;
			}
			
			// A new step is revealed every stepDelay ms after the first second, until the last
			// entry.
			if (currentStep > 0 && elapsed > (1000 + currentStep * stepDelay) && currentStep < pathSteps.length - 1) {
				currentStep++;
			}
			
			// Once more than visibleSteps steps are shown, the oldest still-visible one switches
			// to its vanishing animation (offset 2), once.
			if (currentStep > visibleSteps && pathSteps[currentStep-visibleSteps][3] >= 0 && pathSteps[currentStep-visibleSteps][3] % 3 != 2) {
				int group = pathSteps[currentStep-visibleSteps][3] / 3;
				pathSteps[currentStep-visibleSteps][3] = group * 3 + 2;
				pathSteps[currentStep-visibleSteps][4] = 0;
			}
			
			// The last step is shown and on frame 4, so every entry resets to appearing and input
			// begins.
			if (currentStep == pathSteps.length - 1 && pathSteps[currentStep][3] % 3 == 0 &&  pathSteps[currentStep][4] == 4) {
				
				phase = 1;
				for (int j = 1; j < pathSteps.length; j++) {
					pathSteps[j][3] = 1 + (pathSteps[j][2] - 2) * 3;
					pathSteps[j][4] = 0;	
				}
				currentStep = 0;
				waitTime = 0;
			}

			if (touchedButton != null && touchedButton.id != 201) {
				touchedButton = null;
			}

			break;
		case 1:
			GameScreens.accumulateTime();
			
			int dir = -1;
			
			if (touchReleased && touchedButton != null && touchedButton.id < 201) {
				dir = touchedButton.id;
				touchedButton = null;
			}
			

			
			if (isKeyPressed(8200)) {
				dir = 5;
			}
			
			if (isKeyPressed(516)) {
				dir = 2;
			}
			if (isKeyPressed(130)) {
				dir = 3;
			}
			if (isKeyPressed(2049)) {
				dir = 4;
			}
			
			if (dir > 0) {
					// Any wrong direction ends the round as a loss; a right one on the last step
					// is a win.
					if (pathSteps[currentStep+1][2] != dir) {
						result = -1;
						setScreen(11);
					} else {
				
						if (currentStep == pathSteps.length - 2) {
							result = 1;
							setScreen(11);
						}
					
						currentStep++;
				}
			}
			
			break;
		}
	}

	private static void drawArrowPath() {
		showStageMessage();

		if (contentVisible) {
		
		if (result == 0) {
			sprites[47].drawFrame(graphics, 0, 120, 120, 0);
			sprites[47].drawFrame(graphics, 1, 220, 200, 0);
			sprites[47].drawFrame(graphics, 2, 120, 300, 0);
			sprites[47].drawFrame(graphics, 3, 20, 200, 0);

			for (int col = 0; col < 5; col++) {
				for (int row = 0; row < 4; row++) {
					
					sprites[40].drawFrame(graphics, 0,	Tables.cellPositions[0][col], Tables.cellPositions[1][row], 0);

					
					if (grid[col][row] == 100) {
						
						int fr = sprites[40].frameAt(pathSteps[0][3], pathSteps[0][4]);
						sprites[40].drawAnimationFrame(graphics, pathSteps[0][3], fr, Tables.cellPositions[0][col], Tables.cellPositions[1][row], Painter.anchors[0]);
						pathSteps[0][4] = (pathSteps[0][4] + 1) % sprites[40].frameCount(pathSteps[0][3]);
						
					} else if (grid[col][row] > 0 && grid[col][row] <= currentStep) {
					
						int stepNo = grid[col][row];
						
						if (pathSteps[stepNo][3] < 0) {
							continue;
						}
						
						int fr = sprites[40].frameAt(pathSteps[stepNo][3], pathSteps[stepNo][4]);
						sprites[40].drawAnimationFrame(graphics, pathSteps[stepNo][3], fr, Tables.cellPositions[0][col], Tables.cellPositions[1][row], Painter.anchors[0]);
		
						// animations come in groups of three: shown, appearing, vanishing
						if (pathSteps[stepNo][3] % 3 == 1 && pathSteps[stepNo][4] == sprites[40].frameCount(pathSteps[stepNo][3])-1) {
							pathSteps[stepNo][3]--;
							pathSteps[stepNo][4] = 0;
						} else 
						if (pathSteps[stepNo][3] % 3 == 2 && pathSteps[stepNo][4] == sprites[40].frameCount(pathSteps[stepNo][3])-1) {
							pathSteps[stepNo][3] = -1;
						} else {
							pathSteps[stepNo][4] = (pathSteps[stepNo][4] + 1) % sprites[40].frameCount(pathSteps[stepNo][3]);
						}
					
					}	
				}
			}
		}
		
		switch (phase) {
		case 0:
			GameScreens
			.drawCaption(
					getText(554), 59,
					false);
			break;
		case 1:
			GameScreens
			.drawCaption(
					getText(555), 59,
					false);
			
			break;
		}
		
		
		
		if (result != 0) {
			
			int fr = 0;
			
			for (int col = 0; col < 5; col++) {
				for (int row = 0; row < 4; row++) {
					
					sprites[40].drawFrame(graphics, 0,	Tables.cellPositions[0][col], Tables.cellPositions[1][row], 0);
		
					
					if (grid[col][row] == 100) {
					
						fr = sprites[40].frameAt(pathSteps[0][3], pathSteps[0][4]);
						sprites[40].drawAnimationFrame(graphics, pathSteps[0][3], fr, Tables.cellPositions[0][col], Tables.cellPositions[1][row], Painter.anchors[0]);
						pathSteps[0][4] = (pathSteps[0][4] + 1) % sprites[40].frameCount(pathSteps[0][3]);
						
					} else if (grid[col][row] > 0) {
					
						 // After the round each step is drawn with frame 0 of its shown animation.
						 fr = (pathBoard[minX+col][minY+row][1] - 2) * 3;
						
						sprites[40].drawAnimationFrame(graphics, fr, 0, Tables.cellPositions[0][col], Tables.cellPositions[1][row], Painter.anchors[0]);
						
					}	
				}
			}
		}

		}

		GameScreens.drawHeader();
		GameScreens.drawTimeLeft(-1, -1);

	}

	public static void updateAfterGameMenu() {
		
		if (layoutChanged) {
			prepareMenuScreen();
		}
		
		applyParams(afterGameItems, afterGameParams);

		updateMenu();

		showHint(415 + textBase, 0, 0);

		for (int i = 0; i < afterGameItems.length; i++) {
			
			// Every item is reset first so only the current touch stays highlighted.
			afterGameItems[i][8] = 0;
			afterGameItems[i][11] = 4112;
		}
		
		if (menuReset) {
			menuReset = false;
			afterGameItems[0][8] = 0;
			afterGameItems[0][11] = 4119;
		} else {
			
			if (touchedButton != null) {			
				afterGameItems[touchedButton.id][8] = 9;
				afterGameItems[touchedButton.id][11] = 4119;
			}
		}
		
		
		if (isKeyPressed(263184) || touchReleased && touchedButton != null) {
			
			touchReleased = false;
			
			// A key confirms the item under the cursor, a tap the item tapped.
			int item = touchedButton != null ? touchedButton.id : cursor;
			if (item == 0) {
				touchedButton = null;
				setScreen(49);
				return;
			}
			
			if (item == 1) {
				touchedButton = null;
				openScreen(2);
				return;
			}
		}
	}

	public static void setFlags(int[] ids) {
		// each id sets one bit; the flag words start at index 2
		for (int i = 0; i < ids.length; i++) {
			// Id 37 sets bit 5 of flagWords[3].
			int word = ids[i] / 32;
			int bit = ids[i] % 32;

			flagWords[word + 2] |= (1 << bit);
		}
	}

	private static void configureSprite(int index, int id, int setupBits) {
		Painter[] s = sprites;

		// the low three bits select the setup mode, higher bits carry its options
		int setupMode = setupBits & 0x7;
		// allAnims and defaultColors are true when their bits are clear.
		boolean allAnims = (setupBits & 8) != 8;
		boolean defaultColors = (setupBits & 0x1000) != 0x1000;
		int colorA = 0;
		int colorB = -1;
		int paletteIdx = -1;

		if (setupMode == 6) {
			// Mode 6 takes a palette index from bits 13..20; other modes take two colours from
			// bits 13..20 and 21..28.
			paletteIdx = (setupBits >> 13) & 0xff;
		} else {
			colorA = (setupBits >> 13) & 0xff;
			colorB = (setupBits >> 21) & 0xff;
		}

		s[id].hidden = false;
		s[id].frameCache = null;

		if (setupMode == 4) {
			s[id].hidden = true;
			return;
		}

		if (setupMode == 0) {
			return;
		}

		if (defaultColors) {
			colorA = 0;
			colorB = -1;
		}

		if (setupMode == 1) {
			for (int i = 0; i < s[id].animationCount; i++) {
				// Without the all-animations flag, bit 4+i chooses animation i; skipped animations
				// lose their cached frames.
				if (!(allAnims || (setupBits & (16 << i)) != 0)) {
					if (s[id].frameCache != null) {
						s[id].frameCache[i] = null;
					}
					continue;
				}

				s[id].setColors(i, colorA, colorB, -1);
				s[id].prepareAnimation(i);
			}
		}

		if (setupMode == 6) {
			if (paletteIdx >= 0) {
				s[id].setPalette(paletteIdx);
			}
		}

		boolean deferFinish = (setupBits & 0x400000) == 0x400000;

		// Setup is finished only when bit 22 is clear and no palette was given.
		if (!(deferFinish || paletteIdx != -1)) {
			s[id].finishSetup(setupMode != 1);
		}
	}

    // Resource loading and unloading, data table reading, round and stage setup, and background drawing.

    // A resource table entry is 9 bytes: type at 0, slot at 1, a big-endian parameter at 3..6,
    // pack number at 7 and entry number at 8.
    public static void loadResource(int index) {
        try {
            // Each resource occupies 9 bytes of the table, so entry 3 starts at byte 27.
            final int offset = index * 9;
            final byte type = GameState.resourceTable[offset];
            final int slot = GameState.resourceTable[offset + 1] & 0xFF;
            final int pack = GameState.resourceTable[offset + 7] & 0xFF;
            final int entry = GameState.resourceTable[offset + 8] & 0xFF;
            // The parameter is big-endian: the byte at offset+3 is the most significant. Bytes 01
            // 02 03 04 give 0x01020304.
            final int byte0 = GameState.resourceTable[offset + 3 + 3] & 0xFF;
            final int byte1 = GameState.resourceTable[offset + 3 + 2] & 0xFF;
            final int byte2 = GameState.resourceTable[offset + 3 + 1] & 0xFF;
            final int byte3 = GameState.resourceTable[offset + 3] & 0xFF;
            final int param = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
            switch (type) {
                case 0:
                case 4: {
                    // The painter is loaded once. A slot that already holds one keeps it, and no
                    // pack is opened.
                    if (GameState.sprites[slot] != null) {
                        return;
                    }
                    Rng.openPack("/" + pack);
                    final Painter painter;
                    (painter = (GameState.sprites[slot] = new Painter(slot))).load(Rng.readEntry(entry), 0, 0, -1);
                    // Slot 48 gets a fixed frame setup and skips the parameter-driven
                    // configuration.
                    if (slot == 48) {
                        painter.setColors(0, 0, -1, -1);
                        painter.setColors(1, 0, 0, -1);
                        painter.setColors(1, 1, -1, 0);
                        painter.setColors(2, 0, 0, -1);
                        painter.setColors(2, 1, -1, 0);
                        painter.setColors(3, 0, 0, -1);
                        painter.setColors(3, 1, -1, 0);
                        painter.setColors(4, 0, 0, -1);
                        painter.setColors(4, 1, -1, 0);
                        return;
                    }
                    // A zero parameter means the painter is used as loaded, with no sprite
                    // configuration.
                    if (param != 0) {
                        configureSprite(index, slot, param);
                        return;
                    }
                    break;
                }
                case 10: {
                    Rng.openPack("/" + pack);
                    GameState.levelData[slot] = Rng.readEntry(entry);
                    break;
                }
                // Entries 0 and 10 rows reach the same pack format, but type 1 needs two packs.
                // Pack N holds the text, and pack N+1 entry 0 holds the start offsets.
                case 1: {
                    // Text block in one pack, string start offsets in the next one.
                    Rng.openPack("/" + pack);
                    final byte[] textBytes = Rng.readEntry(entry);
                    Rng.closePack();
                    Rng.openPack("/" + (pack + 1));
                    int pos = 0;
                    final byte[] offsets = Rng.readEntry(0);
                    Rng.closePack();
                    // The count is a little-endian 16-bit value. Low byte 3 and high byte 0 give 3
                    // strings.
                    int count = offsets[pos++] & 0xFF;
                    // There are count+1 starts. starts[0] stays 0 and starts[count] is the text
                    // end, so each string is the run between two neighbours.
                    final short[] starts = new short[(count += ((offsets[pos++] & 0xFF) << 8)) + 1];
                    // Only count-1 offsets are stored, for strings 1 to count-1. With count 3 the
                    // loop reads two pairs into starts[1] and starts[2].
                    for (int i = 0; i < starts.length - 2; ++i) {
                        // Offsets are little-endian. They are masked to 0xFFFF when used, so
                        // values up to 65535 work although they are kept in a short.
                        starts[i + 1] = (short)((offsets[pos++] & 0xFF) + ((offsets[pos++] & 0xFF) << 8));
                    }
                    starts[count] = (short)textBytes.length;
                    GameState.texts = new String[count];
                    for (int i = 0; i < GameState.texts.length; ++i) {
                        // One byte before each next start is dropped, as a separator after every
                        // string. Starts 0, 4 and 9 give strings of length 3 and 4.
                        GameState.texts[i] = new String(textBytes, starts[i] & 0xFFFF, (starts[i + 1] & 0xFFFF) - (starts[i] & 0xFFFF) - 1, "UTF-8").toUpperCase();
                    }
                    break;
                }
                case 7: {
                    // The old value is dropped before the new entry is read. Slot 22 keeps its old
                    // value until the assignment below replaces it.
                    if (GameState.levelData[slot] != null && slot != 22) {
                        GameState.levelData[slot] = null;
                    }
                    Rng.openPack("/" + pack);
                    final byte[] data = Rng.readEntry(entry);
                    // Slot 15 keeps the raw bytes. Every other slot gets the entry decoded by
                    // readValue.
                    if (slot == 15) {
                        GameState.levelData[slot] = data;
                        break;
                    }
                    // readValue reads through Rng's input, so that input must be set to
                    // this data first.
                    Rng.setData(data);
                    GameState.levelData[slot] = readValue(data);
                    break;
                }
                case 8: {
                    // The entry field names another row of the table. The slot comes from that
                    // row, and the parameter comes from this one.
                    configureSprite(entry, GameState.resourceTable[entry * 9 + 1], param);
                    break;
                }
                case 9: {
                    Rng.openPack("/" + pack);
                    GameState.loadCustomResource(slot, Rng.readEntry(entry), param);
                    break;
                }
                case 11: {
                    Rng.openPack("/" + pack);
                    final byte[] tableData = Rng.readEntry(entry);
                    int pos = 0;
                    // Layout: one count byte, then for each table a length byte followed by that
                    // many bytes. Count and lengths are read as signed bytes.
                    final byte tableCount = tableData[pos++];
                    GameState.byteTables = new byte[tableCount][];
                    // byteTables is replaced whole, so tables from an earlier load are no longer
                    // reachable from here.
                    GameState.byteTableCount = tableCount;
                    for (int i = 0; i < tableCount; ++i) {
                        final byte length = tableData[pos++];
                        GameState.byteTables[i] = new byte[length];
                        System.arraycopy(tableData, pos, GameState.byteTables[i], 0, length);
                        pos += length;
                    }
                    break;
                }
                case 2: {
                    // The shared data is loaded once. Later calls return as soon as it exists.
                    if (Rng.sharedData != null) {
                        return;
                    }
                    Rng.openPack("/31");
                    Rng.loadShared(1, 2, 0);
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Only types 0, 7 and 11 release anything. Every other type, including 4, leaves state as it
     * is.
     */
    public static void unloadResource(int index) {
        final int offset = index * 9;
        switch (GameState.resourceTable[offset]) {
            case 0: {
                // The frames are cleared before the slot is emptied, so any other reference to
                // this painter also loses its frames.
                if (GameState.sprites[GameState.resourceTable[offset + 1]] != null) {
                    GameState.sprites[GameState.resourceTable[offset + 1]].frameCache = null;
                }
                GameState.sprites[GameState.resourceTable[offset + 1]] = null;
                return;
            }
            case 7: {
                GameState.levelData[GameState.resourceTable[offset + 1]] = null;
                return;
            }
            case 11: {
                GameState.byteTables = null;
                return;
            }
            default:
                break;
        }
    }
    
    // A header byte gives the element width (high nibble), the kind (low three bits)
    // and whether the length that follows is a short (bit 3); kinds above 2 are nested arrays.
    private static Object readValue(final byte[] data) {
        // Example headers: 0x21 has width 2, kind 1 and a one-byte length, giving a short[] read
        // as shorts. 0x0A has width 0, kind 2 and a short length, giving an int[] read from bytes.
        final int header = Rng.readByte();
        final int width = header >> 4;
        final int kind = header & 0x7;
        final int length;
        if ((header & 0x8) != 0) {
            length = Rng.readShort();
        }
        else {
            length = Rng.readByte();
        }
        switch (kind) {
            case 0: {
                final byte[] values = new byte[length];
                for (int i = 0; i < length; ++i) {
                    values[i] = (byte)Rng.readByte();
                }
                return values;
            }
            case 1: {
                final short[] values = new short[length];
                for (int i = 0; i < length; ++i) {
                    // Width 0 packs each value in one byte. The byte is sign-extended, so 0xFF
                    // becomes -1.
                    if (width == 0) {
                        values[i] = (byte)Rng.readByte();
                    }
                    else {
                        values[i] = (short)Rng.readShort();
                    }
                }
                return values;
            }
            case 2: {
                final int[] values = new int[length];
                for (int i = 0; i < length; ++i) {
                    if (width == 0) {
                        values[i] = (byte)Rng.readByte();
                    }
                    else if (width == 1) {
                        values[i] = (short)Rng.readShort();
                    }
                    else {
                        values[i] = Rng.readInt();
                    }
                }
                return values;
            }
            default: {
                Object[] values = null;
                // For nested kinds the low two bits choose the element type: 0 is byte, 1 is
                // short, and anything else is int. Width 2 makes a 2-D array, and any other width
                // makes a 3-D one.
                switch (kind & 0x3) {
                    case 0: {
                        if (width == 2) {
                            values = new byte[length][];
                            break;
                        }
                        values = new byte[length][][];
                        break;
                    }
                    case 1: {
                        if (width == 2) {
                            values = new short[length][];
                            break;
                        }
                        values = new short[length][][];
                        break;
                    }
                    default: {
                        if (width == 2) {
                            values = new int[length][];
                            break;
                        }
                        values = new int[length][][];
                        break;
                    }
                }
                for (int i = 0; i < length; ++i) {
                    // Each element is a full value with its own header, read recursively from the
                    // same input.
                    values[i] = readValue(data);
                }
                return values;
            }
        }
    }
    
    public static void initRound() {
        GameState.roundScore = 0;
        GameState.bestTime = 100000;
        GameState.roundResult = -1;
        GameState.roundNumber = 1;
        GameState.playerLevel = Progress.getLevel();
        GameState.roundRatings = new int[5];
        if (GameState.subMode == 0) {
            GameState.targetLevel = Progress.getLevel();
        }
        if (GameState.subMode == 1) {
            int latest = 0;
            // The stored progress counts from 1, and 0 is treated like 1. Values 0 and 1 both read
            // index 94 (index 86 in mode 2).
            if ((latest = GameState.saveData[84]) > 0) {
                latest = GameState.saveData[84] - 1;
            }
            GameState.targetLevel = GameState.saveData[latest + 94];
        }
        if (GameState.subMode == 2) {
            int latest = 0;
            if ((latest = GameState.saveData[85]) > 0) {
                latest = GameState.saveData[85] - 1;
            }
            GameState.targetLevel = GameState.saveData[latest + 86];
        }
        int pool = 5;
        if (GameState.subMode == 0) {
            GameState.opponents = new int[5];
            // In mode 0 the first five rounds, numbered by saveData[327], use scripted sets. Round
            // 0 uses the default list.
            if (GameState.saveData[327] < 5) {
                if (GameState.saveData[327] == 0) {
                    for (int i = 0; i < 5; ++i) {
                        GameState.opponents[i] = GameState.defaultOpponents[i];
                        GameState.saveData[i + 312] = (byte)GameState.opponents[i];
                    }
                }
                else {
                    for (int i = 0; i < 5; ++i) {
                        GameState.opponents[i] = GameState.opponentSets[i][GameState.saveData[327]];
                        GameState.saveData[i + 312] = (byte)GameState.opponents[i];
                    }
                }
            }
            else {
                for (int i = 0; i < 5; ++i) {
                    // The column is always odd: 1, 3, 5, 7 or 9, provided random returns 0 to 4
                    // inclusive.
                    GameState.opponents[i] = GameState.opponentPool[i][(Rng.randomInt(0, 4) << 1) + 1];
                    // The chosen opponents are stored at saveData[312] onward, three or five
                    // entries depending on mode.
                    GameState.saveData[i + 312] = (byte)GameState.opponents[i];
                }
            }
            GameState.lastOpponent = -1;
        }
        else {
            if (GameState.subMode == 1) {
                pool = 5;
            }
            else {
                pool = 6;
            }
            GameState.opponents = new int[3];
            final int[] taken = new int[5];
            // In modes 1 and 2 the first two rounds are scripted. The second round fixes two
            // opponents and picks the third from the first three of the set.
            if (pool == 5 && GameState.saveData[328] < 2) {
                if (GameState.saveData[328] == 0) {
                    GameState.opponents[0] = GameState.opponentSets[5][0];
                    GameState.opponents[1] = GameState.opponentSets[5][1];
                    GameState.opponents[2] = GameState.opponentSets[5][2];
                }
                else {
                    GameState.opponents[0] = GameState.opponentSets[5][3];
                    GameState.opponents[1] = GameState.opponentSets[5][4];
                    GameState.opponents[2] = GameState.opponentSets[5][Rng.randomInt(0, 2)];
                }
                for (int i = 0; i < 3; ++i) {
                    GameState.saveData[i + 312] = (byte)GameState.opponents[i];
                }
            }
            else if (pool == 6 && GameState.saveData[329] < 2) {
                if (GameState.saveData[329] == 0) {
                    GameState.opponents[0] = GameState.opponentSets[6][0];
                    GameState.opponents[1] = GameState.opponentSets[6][1];
                    GameState.opponents[2] = GameState.opponentSets[6][2];
                }
                else {
                    GameState.opponents[0] = GameState.opponentSets[6][3];
                    GameState.opponents[1] = GameState.opponentSets[6][4];
                    GameState.opponents[2] = GameState.opponentSets[6][Rng.randomInt(0, 2)];
                }
                for (int i = 0; i < 3; ++i) {
                    GameState.saveData[i + 312] = (byte)GameState.opponents[i];
                }
            }
            else {
                // Avoid picking the previous opponent again
                if (GameState.lastOpponent >= 0) {
                    for (int i = 0; i < 5; ++i) {
                        if (GameState.lastOpponent == GameState.opponentSets[pool][i]) {
                            taken[i] = 1;
                            break;
                        }
                    }
                }
                for (int i = 0; i < 3; ++i) {
                    int pick;
                    do {
                        pick = Rng.randomInt(0, 4);
                    } while (taken[pick] == 1);
                    taken[pick] = 1;
                    // Candidate k maps to pool column 3k+1, which is 1, 4, 7, 10 or 13.
                    GameState.opponents[i] = GameState.opponentPool[pool][pick * 3 + 1];
                    GameState.saveData[i + 312] = (byte)GameState.opponents[i];
                }
            }
            // The third opponent of this round is the one the next round avoids.
            GameState.lastOpponent = GameState.saveData[314];
        }
        GameState.stageIndex = 0;
    }
    
    public static void initStage() {
        GameState.selectedItem = -1;
        PuzzleScreens.resetInput();
        GameState.frameCount = 0;
        if (GameState.gameMode == 1) {
            if (GameState.subMode == 0) {
                // Mode 0 starts five levels below the player, clamped to 0..89. Level 3 gives 0,
                // and level 100 gives 89.
                if ((GameState.level = GameState.playerLevel - 5) < 0) {
                    GameState.level = 0;
                }
                if (GameState.level > 89) {
                    GameState.level = 89;
                }
                GameState.baseLevel = GameState.level;
            }
            else if (GameState.subMode == 1) {
                GameState.baseLevel = 0;
                GameState.level = 0;
            }
            else {
                GameState.baseLevel = 0;
                GameState.level = 0;
            }
        }
        else {
            GameState.level = GameState.firstLevel = GameState.stageLevels[GameState.stageIndex];
        }
        // Quick play in play mode 1 always starts at level 0, whatever the mode chose.
        if (GameState.isFirstStandardTest() && GameState.gameMode == 1) {
            GameState.level = 0;
        }
        GameState.shownLevel = GameState.level;
        // stageIndex+1 must be a valid index into stageLevels. The stage ends one level before the
        // next stage starts.
        GameState.lastLevel = GameState.stageLevels[GameState.stageIndex + 1] - 1;
        GameState.comboCount = 0;
        GameState.bonusCount = 0;
        GameState.matchedCount = 0;
        GameState.missCount = 0;
        GameState.perfectCount = 0;
        GameState.goodCount = 0;
        GameState.points = 0;
        GameState.paused = false;
        GameState.finished = false;
        GameState.failed = false;
        GameState.cleared = false;
        GameState.roundOver = false;
        GameState.energy = 15;
        if (GameState.gameMode == 0 || GameState.gameMode == 2 || GameState.gameMode == 3) {
            GameState.timeLeft = 50000L;
            GameState.timeSeconds = 50;
        }
        else if (GameState.gameMode == 1) {
            GameState.timeLeft = 50000L;
            GameState.timeSeconds = 50;
        }
        GameState.timeUp = false;
        GameState.timeElapsed = 0;
        GameState.extraTime = 0;
        GameState.hitTotal = 0;
        GameState.missTotal = 0;
        GameState.comboTotal = 0;
        GameState.needsRedraw = true;
        // The old deck is emptied and detached before startStage, so a new stage never sees cards
        // from the previous one.
        if (GameState.mainDeck != null) {
            final Deck current;
            (current = GameState.mainDeck).clear();
            current.items.removeAllElements();
            current.pile.removeAllElements();
            current.items = null;
            current.pile = null;
            GameState.mainDeck = null;
        }
        GameState.startStage(GameState.stageLevels[3]);
    }
    
    public static void drawBackground(final Graphics graphics, final int x, final int y, final int index) {
        final int width = 240;
        final int height = 320;
        // The area is always 240x320 from the origin. Each background uses three entries of
        // backgroundColors.
        fillGradient(graphics, 0, 0, width, height, 32, GameState.backgroundColors[index * 3], GameState.backgroundColors[index * 3 + 1], GameState.backgroundColors[index * 3 + 2]);
    }
    
    // Fills the area with a gradient in 20.12 fixed point; directions 0 and 1 run top to bottom, others left to right.
    public static void fillGradient(final Graphics graphics, int x, int y, int width, int height, final int steps, int fromColor, final int toColor, int direction) {
        // A direction outside 0..3 falls back to 0, top to bottom.
        if (direction > 3 || direction < 0) {
            direction = 0;
        }
        final boolean vertical;
        int span;
        if (vertical = (direction == 0 || direction == 1)) {
            span = height << 12;
        }
        else {
            span = width << 12;
        }
        // steps must not be zero. With height 320 and 32 steps, the span is 1310720 and each band
        // is 40960, which is 10 pixels.
        final int stepSize = span / steps;
        final int fromRed = fromColor >> 16 & 0xFF;
        final int fromGreen = fromColor >> 8 & 0xFF;
        final int fromBlue = fromColor & 0xFF;
        final int toRed = toColor >> 16 & 0xFF;
        final int toGreen = toColor >> 8 & 0xFF;
        final int toBlue = toColor & 0xFF;
        // Channel steps are in 1/4096 units. Band i gets from + i/steps of the difference, so the
        // last band stops one step short of toColor.
        final int redStep = (toRed - fromRed << 12) / steps;
        final int greenStep = (toGreen - fromGreen << 12) / steps;
        final int blueStep = (toBlue - fromBlue << 12) / steps;
        int left = x << 12;
        int top = y << 12;
        for (int i = 0; i < steps; ++i) {
            final int red = Rng.fromFixed((fromRed << 12) + redStep * i) & 0xFF;
            final int green = Rng.fromFixed((fromGreen << 12) + greenStep * i) & 0xFF;
            final int blue = Rng.fromFixed((fromBlue << 12) + blueStep * i) & 0xFF;
            graphics.setColor(red << 16 | green << 8 | blue & 0xFF);
            if (vertical) {
                // Each band's end is computed from the origin rather than summed, so rounding
                // never accumulates. The truncated stepSize leaves the last band under one pixel
                // short at most.
                graphics.fillRect(Rng.fromFixed(left), Rng.fromFixed(top), width, Rng.fromFixed((y << 12) + stepSize * (i + 1) - top));
                top = (y << 12) + stepSize * (i + 1);
            }
            else {
                graphics.fillRect(Rng.fromFixed(left), Rng.fromFixed(top), Rng.fromFixed((x << 12) + stepSize * (i + 1) - left), height);
                left = (x << 12) + stepSize * (i + 1);
            }
        }
    }
    
    public static void drawStageBackground() {
        final boolean modeOne = GameState.gameMode == 2 || GameState.subMode == 1;
        boolean modeTwo;
        // Stage 5 in these modes falls through to the theme backgrounds.
        if (modeTwo = (GameState.gameMode == 3 || GameState.subMode == 2)) {
            modeTwo = (GameState.stageId != 5);
        }
        if (modeOne) {
            drawBackground(GameState.graphics, 0, 0, 10);
            return;
        }
        if (modeTwo) {
            drawBackground(GameState.graphics, 0, 0, 11);
            return;
        }
        // Each theme has a normal background and an alternative used by a few listed stages.
        // Themes outside 0..4 draw nothing.
        if (GameState.theme == 0) {
            if (GameState.stageId == 20 || GameState.stageId == 12 || GameState.stageId == 26) {
                drawBackground(GameState.graphics, 0, 0, 7);
                return;
            }
            drawBackground(GameState.graphics, 0, 0, 6);
        }
        else if (GameState.theme == 1) {
            if (GameState.stageId == 10 || GameState.stageId == 17) {
                drawBackground(GameState.graphics, 0, 0, 9);
                return;
            }
            drawBackground(GameState.graphics, 0, 0, 8);
        }
        else if (GameState.theme == 2) {
            if (GameState.stageId == 22 || GameState.stageId == 8) {
                drawBackground(GameState.graphics, 0, 0, 3);
                return;
            }
            drawBackground(GameState.graphics, 0, 0, 2);
        }
        else if (GameState.theme == 3) {
            if (GameState.stageId == 5 || GameState.stageId == 13) {
                drawBackground(GameState.graphics, 0, 0, 5);
                return;
            }
            drawBackground(GameState.graphics, 0, 0, 4);
        }
        else if (GameState.theme == 4) {
            if (GameState.stageId == 23 || GameState.stageId == 18) {
                drawBackground(GameState.graphics, 0, 0, 1);
                return;
            }
            drawBackground(GameState.graphics, 0, 0, 0);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(...) so the
        // compiler sees the method end. The call itself never returns.
        throw (T) thrown;
    }

    /**
     * Renders every screen from the static state in GameState; each switch case draws one value of
     * GameState.screenId, and unknown values draw nothing.
     */

    // Draws the screen that belongs to the current screen state.
    public static void drawScreen() {
        drawScreen(GameState.screenId);
    }

    /** Draws screen id; the feedback screen 11 draws the running game under it. */
    public static void drawScreen(int id) {
        switch (id) {
            case 0:
                {
                    int theme = GameState.textColor;
                    if (GameState.launchMode == 4) {
                        drawGradientBackground(theme);
                        GameState.clearScreen();
                        GameState.fillBox(GameState.graphics, 78, 303, 84, 9, 16777215);
                        GameState.strokeRect(GameState.graphics, 78, 303, 84, 9, 16777215);
                        // The fill spans at most 80 px inside the 84 px outline, inset 2 px. For
                        // example, scriptStep 30 of scriptCount 60 gives 30 * 80 / 60 = 40 px. scriptCount
                        // must be nonzero, and integer division truncates.
                        int barWidth = GameState.scriptStep * 80 / GameState.scriptCount;
                        GameState.fillBox(GameState.graphics, 80, 305, barWidth, 5, GameState.barColors[theme]);
                        break;
                    }
                    if (GameState.launchMode == 2) {
                        drawGradientBackground(theme);
                        GameState.drawSprite(29, 0, GameState.frameCounter, 120, 138);
                        GameState.drawText(GameState.replaceText(GameState.getText(1502), "[V]", new StringBuffer().append("").append(Minigames.computeTotal()).toString()), 120, 63,
                                0x1010 | GameState.textColor, 0);
                        if (GameState.pressed[0]) {
                            // GameState.textWidth still holds the width of the text drawn just above.
                            // The flag sprite therefore lands 1 px left of that centred text's
                            // left edge.
                            GameState.drawSprite(52, GameState.markerFrame(), 120 - GameState.textWidth / 2 - 1, 63);
                        }
                        GameState.menuCursor = 31;
                        GameScreens.drawSpinner(true, 0, 0);
                        GameState.fillBox(GameState.graphics, 78, 183, 84, 9, 16777215);
                        GameState.strokeRect(GameState.graphics, 78, 183, 84, 9, 16777215);
                        // The same 80 px bar as the loading view, only drawn higher. 84x9 outline,
                        // 80x5 fill.
                        int barWidth = GameState.scriptStep * 80 / GameState.scriptCount;
                        GameState.fillBox(GameState.graphics, 80, 185, barWidth, 5, GameState.barColors[theme]);
                        break;
                    }
                    GameState.fillScreen(16777215);
                    GameState.drawSprite(1, 1, (long) GameState.getTick(), 0, 0);
                    GameState.fillBox(GameState.graphics, 78, 283, 84, 9, 16777215);
                    GameState.strokeRect(GameState.graphics, 78, 283, 84, 9, 16777215);
                    // Default loading view, with the bar 20 px higher than in view mode 4.
                    int barWidth = GameState.scriptStep * 80 / GameState.scriptCount;
                    GameState.fillBox(GameState.graphics, 80, 285, barWidth, 5, GameState.barColors[theme]);
                    return;
                }
            case 1:
                GameState.fillScreen(16777215);
                GameState.drawSprite(1, 1, (long) GameState.getTick(), 0, 0);
                return;
            case 2:
                {
                    drawGradientBackground(0);
                    GameScreens.drawSpinner(true, 0, 0);
                    applyParams(GameState.mainBigItems, GameState.mainBigParams);
                    GameState.menuActive = GameState.mainMenuFocused;
                    render();
                    if (GameState.mainMenuFocused) {
                        GameState.drawSoftKeys(-1, 43);
                    }
                    // Screen-size defaults are applied once only. The flag stops them overwriting
                    // a value the player later changes in the side menu or settings.
                    if (!GameState.menuDefaultsApplied) {
                        GameState.menuDefaultsApplied = true;
                        if (ConditionCheck.hasFiveMenuItems()) {
                            Tables.sideMenuDefault = 5;
                            GameState.mainSideParams[2] = 5;
                            Tables.settingsDefault = 23;
                            GameState.sideSettingsValues[9] = 23;
                        } else if (ConditionCheck.hasFourMenuItems()) {
                            Tables.sideMenuDefault = 4;
                            GameState.mainSideParams[2] = 4;
                            Tables.settingsDefault = 23;
                            GameState.sideSettingsValues[9] = 23;
                        }
                    }
                    applyParams(GameState.mainSideItems, GameState.mainSideParams);
                    GameState.menuActive = !GameState.mainMenuFocused;
                    render();
                    if (!GameState.mainMenuFocused) {
                        GameState.drawSoftKeys(-1, 43);
                    }
                    GameScreens.drawCardHeader(true, 35, 0);
                    GameState.drawSprite(21, 0, 120, 23);
                    GameState.drawSprite(55, 22, 147 + GameState.textOffset, 112);
                    int score = Minigames.computeTotal();
                    if (GameState.noTestFinished()) {
                        GameState.drawText("?", 147 + GameState.textOffset, 112, 4112, 0);
                    } else {
                        // The sprite frame grows one step per 10 points and is capped at 10 steps,
                        // so frames 23 to 33 are used. Score 47 gives frame 23 + 4 = 27.
                        GameState.drawSprite(55, 23 + Math.min(score / 10, 10), 147 + GameState.textOffset, 112);
                        GameState.drawText(GameState.replaceText(GameState.getText(1502), "[V]", new StringBuffer().append("").append(score).toString()), 147 + GameState.textOffset, 112,
                                4112, 0);
                    }
                    GameState.drawSoftKeys(-1, 43);
                    return;
                }
            case 3:
                // The title image is placeholder art: the screen is cleared and the name written.
                GameState.fillScreen(0);
                GameState.drawText(GameState.getText(413), 120, 140, 0x5010, 0);
                GameState.sprites[10].drawFrame(GameState.graphics, 0, 120, 160, 0);
                GameState.drawSprite(21, 1, 120, 160);
                // Blink pattern used throughout: the text shows on 5 of every 8 frames (counter
                // values 0 to 4 mod 8).
                if (GameState.frameCounter % 8L < 5L) {
                    GameState.drawText(GameState.getText(406), 120, 290, 4112, 0);
                }
                return;
            case 4:
                drawGradientBackground(GameState.currentGame);
                applyParams(GameState.categoryGameItems, GameState.categoryGameParams);
                render();
                GameScreens.drawCardHeader(true, 63 + GameState.currentGame, GameState.currentGame);
                GameState.sprites[50].setPalette(GameState.currentGame);
                GameState.drawSprite(50, 0, 200, 80);
                GameState.drawSprite(49, 7 + GameState.currentGame, 200, 56);
                drawOverlay();
                GameState.drawSoftKeys(-1, 408);
                return;
            case 5:
                drawGradientBackground(0);
                render();
                GameScreens.drawCardHeader(true, 38, 0);
                drawOverlay();
                GameState.drawSoftKeys(-1, 408);
                return;
            case 6:
                {
                    int world = GameState.currentGame;
                    boolean secondMode = GameState.gameMode == 2;
                    boolean thirdMode = GameState.gameMode == 3;
                    if (secondMode) {
                        world = 5;
                    }
                    if (thirdMode) {
                        world = 6;
                    }
                    drawGradientBackground(world);
                    applyParams(GameState.gameItems, GameState.gameMenuState);
                    render();
                    GameScreens.drawCardHeader(true, 73, world);
                    GameState.drawText(GameState.getText(0 + GameState.stage), 237 - GameState.textOffset, 40, 0x5020 | world, 0);
                    drawOverlay();
                    GameState.drawSoftKeys(-1, 408);
                    return;
                }
            case 7:
                GameScreens.drawCodeEntry();
                return;
            case 8:
                GameScreens.drawBoard();
                return;
            case 9:
                drawRoundScreen();
                return;
            case 10:
                {
                    GameLogic.drawStageBackground();
                    GameState.drawSprite(6, GameState.introAnim, (long) GameState.getTick(), 120, 110);
                    int textId = GameState.stage + 465;
                    boolean altText = GameState.gameMode == 2 || GameState.gameMode == 1 && GameState.subMode == 1;
                    if (altText) {
                        textId = GameState.gameSlotOf(5, GameState.gameType) + 495;
                    }
                    // The text box grows with the wrapped height of the message at 228 px wide,
                    // plus 20 px padding. Two-pixel borders, black outside and white inside, are
                    // drawn at its top and bottom edges.
                    int boxHeight = GameState.measureText(GameState.getText(textId), 4112, 228) + 20;
                    Painter.setColor(GameState.graphics, Tables.palette[GameState.textColor]);
                    Painter.fillRect(GameState.graphics, 0, 180, 240, boxHeight);
                    Painter.setColor(GameState.graphics, 0);
                    Painter.drawLine(GameState.graphics, 0, 178, 240, 178);
                    Painter.drawLine(GameState.graphics, 0, boxHeight + 181, 240, boxHeight + 181);
                    Painter.setColor(GameState.graphics, 16777215);
                    Painter.drawLine(GameState.graphics, 0, 179, 240, 179);
                    Painter.drawLine(GameState.graphics, 0, boxHeight + 180, 240, boxHeight + 180);
                    // The "|" plus slot prefix is passed through with the text to the wrapped-text
                    // drawer.
                    GameState.drawText(new StringBuffer().append("|").append(GameState.textColor).append(GameState.getText(textId)).toString(), 120, 190, 4112, 228);
                    return;
                }
            case 11:
                {
                    drawScreen(GameState.gameScreen);
                    GameScreens.drawAnswerFeedback();
                    return;
                }
            case 12:
                GameState.tickAnim();
                GameState.sprites[5].setPalette(GameState.textColor);
                if (GameState.gameMode == 1 && !GameState.noTestFinished()) {
                    showStageMessage();
                    if (GameState.getTick() < 50) {
                        GameState.drawSprite(5, 1, (long) GameState.getTick(), 120, 160);
                        // screenStartTime keeps being reset while the intro animation runs. The 3800 ms
                        // checks below therefore count from the first frame at or past tick 50,
                        // not from screen entry.
                        GameState.screenStartTime = System.currentTimeMillis();
                        break;
                    }
                    if (GameState.getTick() >= 50) {
                        GameState.drawSprite(5, 1, 55L, 120, 160);
                        // The clip limits the sprite to a 4 px strip at y 100 to 103. The full
                        // 240x320 clip is restored right after, so later draws are not cut off.
                        GameState.graphics.setClip(0, 100, 240, 4);
                        GameState.sprites[7].drawFrame(GameState.graphics, 0, 120, 100, 0);
                        GameState.graphics.setClip(0, 0, 240, 320);
                        GameState.drawPanelText(false, 75, GameState.textColor);
                        // The score sprite appears 3800 ms after the intro ends. resultShown is
                        // raised at that moment, and the block below reacts to it once.
                        if (System.currentTimeMillis() - GameState.screenStartTime >= 3800L) {
                            if (!GameState.resultShown) {
                                GameState.resultShown = true;
                            }
                            GameState.sprites[54].drawFrame(GameState.graphics, GameState.roundRating, 98, 215, 0);
                        }
                        // resultAnimated makes this block run a single time per result: music change,
                        // resultTimer set to 3 and bonusFlag raised.
                        if (GameState.resultShown && !GameState.resultAnimated) {
                            GameState.resultAnimated = true;
                            if (GameState.roundRating > 1 && GameState.roundRating > 3) {
                                GameState.playSound(31);
                            }
                            GameState.resultTimer = 3L;
                            GameState.bonusFlag = true;
                        }
                        if (GameState.frameCounter % 8L < 5L && System.currentTimeMillis() - GameState.screenStartTime >= 3800L) {
                            GameState.drawText(GameState.getText(406), 120, 300, 0x1010 | GameState.textColor, 0);
                            break;
                        }
                    }
                } else {
                    showStageMessage();
                    GameState.drawSprite(5, 0, (long) GameState.getTick(), 120, 160);
                }
                return;
            case 13:
                showStageMessage();
                applyParams(GameState.pauseItems, GameState.pauseParams);
                render();
                return;
            case 14:
                {
                    showStageMessage();
                    GameState.graphics.setClip(0, 0, 240, 320);
                    // The offset scrolls the repeating 32 px background tile with cameraY.
                    // Starting one tile above the screen (offset - 32) leaves no gap at the top.
                    // The do-while always draws at least one tile and stops once a tile starts at
                    // or below y 320.
                    int tileOffset = Rng.fromFixed(Tile.RACE_START - GameState.cameraY) % 32;
                    int tileY = tileOffset - 32;
                    do {
                        GameState.sprites[24].drawFrame(GameState.graphics, 2, 120, tileY, 0);
                        tileY += 32;
                    } while (tileY < 320);
                    int startLineY;
                    // Marker rows are drawn only while their screen y is above 346, which is past
                    // the 320 px screen bottom. This lets a sprite whose anchor is just off screen
                    // still show its upper part.
                    if ((startLineY = GameScreens.toScreenY(Tile.RACE_START)) < 346) {
                        GameState.sprites[24].drawFrame(GameState.graphics, 0, 120, startLineY, 0);
                    }
                    int finishLineY;
                    if ((finishLineY = GameScreens.toScreenY(GameState.stopY) + 46) < 346 && GameState.phase == 5) {
                        GameState.sprites[24].drawFrame(GameState.graphics, 1, 120, finishLineY, 0);
                    }
                    if (GameState.contentVisible) {
                        GameState.player.draw();
                        if (GameState.screenId == 11) {
                            int[] behind = new int[5];
                            int[] ahead = new int[5];
                            int remaining = 3;
                            for (int index = 0; index < GameState.mainDeck.items.size(); index++) {
                                Tile racer;
                                // Lane is the racer's column in 32 px steps from x 56; x 120 gives
                                // lane 2. behind and ahead hold five entries, so x must map to
                                // lanes 0 to 4.
                                int lane = ((racer = (Tile) GameState.mainDeck.items.elementAt(index)).x - 56) / 32;
                                if (racer.y < GameState.player.y) {
                                    // Racers behind the player are stacked 50 px, 82 px, 114 px...
                                    // behind, 32 px apart per lane. The counter for each lane
                                    // keeps two racers in a lane from sharing a spot.
                                    racer.y = GameState.player.y - Rng.toFixed(50 + (behind[lane] << 5));
                                    behind[lane]++;
                                } else {
                                    // Racers ahead are spaced 40, 80, 120 px... in front of the
                                    // player in each lane.
                                    racer.y = GameState.player.y + Rng.toFixed(40 + ahead[lane] * 40);
                                    ahead[lane]++;
                                    // remaining starts at 3 and drops for each racer placed ahead.
                                    // The loop stops after the fourth such racer, and later racers
                                    // in the list keep their y.
                                    if (--remaining < 0) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (GameState.phase != 0 && GameState.screenId != 7) {
                            GameState.mainDeck.draw();
                        } else {
                            for (int row = 0; row <= 3; row++) {
                                for (int column = -2; column <= 2; column++) {
                                    if (row != 0 || column != 0) {
                                        GameState.drawSprite(23, 3, (long) GameState.getTick(), 120 + (column << 5), GameScreens.toScreenY(Tile.RACE_START) + row * 40);
                                    }
                                }
                            }
                        }
                        GameState.graphics.setClip(0, 0, 240, 320);
                    }
                    if (GameState.result == -1) {
                        GameState.drawText(new StringBuffer().append("|9").append(GameState.getText(1416)).append(GameScreens.countTilesAhead() + 1).toString(), 120, 90,
                                4112, 0);
                    }
                    // When the player stops or passes the finish y, the prompt and the number entry
                    // move to y 265 and 268.
                    if (GameState.player.speed == 0 || GameState.player.y <= GameState.stopY) {
                        GameState.promptY = 265;
                        GameState.inputY = 268;
                    }
                    GameScreens.drawTimeLeft(-1, -1);
                    GameScreens.drawHeader();
                    return;
                }
            case 15:
                GameScreens.drawMemoryGame();
                return;
            case 16:
                showStageMessage();
                GameScreens.drawTimeLeft(-1, -1);
                GameScreens.drawHeader();
                if (GameState.contentVisible) {
                    GameState.mainDeck.draw();
                    if (GameState.phase == 2) {
                        GameScreens.drawCaption(GameState.getText(514), 60, false);
                    }
                }
                if (GameState.phase < 0) {
                    GameScreens.drawLabelPair(GameState.getText(512), GameState.getText(513), 0, 60, 46, 0 + GameState.currentSymbol, false, 25, 13, 10, true);
                    GameState.promptY = 200;
                    GameState.inputY = 240;
                    if (GameState.result == -1) {
                        GameState.drawText(new StringBuffer().append(GameState.getText(524)).append(GameState.scoreText).toString(), 120, 280, 4112, 0);
                    }
                }
                return;
            case 17:
                GameScreens.drawScene();
                return;
            case 18:
                showStageMessage();
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                if (GameState.screenId == 11) {
                    GameState.demoTimer = 50;
                }
                if (GameState.mainDeck != null) {
                    GameState.mainDeck.draw();
                }
                if ((GameState.gameMode == 2 || GameState.gameMode == 1 && GameState.subMode == 1) && GameState.auxDeck != null && GameState.contentVisible) {
                    GameState.auxDeck.draw();
                }
                if (GameState.screenId == 11 && GameState.result == -1) {
                    GameState.drawText(new StringBuffer().append(GameState.getText(505)).append(" ").append(GameState.scoreText).toString(), 120, 250, 4112, 0);
                }
                if (GameState.contentVisible && GameState.screenId != 11) {
                    GameState.promptText = "";
                    GameState.sprites[30].setPalette(0);
                    GameScreens.drawLabelPair(GameState.getText(516), GameState.getText(517), GameState.textColor, 232, 30, 0, true, 24, 13, 11, false);
                    GameState.entryDrawn = false;
                    GameState.inputY = 267;
                    GameScreens.drawCodeEntry();
                }
                return;
            case 19:
                GameScreens.drawSortGame();
                return;
            case 20:
                Minigames.render();
                return;
            case 21:
                showStageMessage();
                GameScreens.drawTimeLeft(-1, -1);
                GameScreens.drawHeader();
                if (GameState.contentVisible) {
                    GameState.slotDeck.draw();
                    switch (GameState.phase) {
                        case 2:
                            GameState.mainDeck.draw();
                            GameScreens.drawCaption(GameState.getText(509), 60, false);
                            return;
                        case 3:
                            {
                                GameScreens.drawLabelPair(GameState.getText(519), GameState.getText(520), 0, 60, 48, 12 + (GameState.targetSymbol << 1), false, 10, 5, 10, true);
                                return;
                            }
                        case 4:
                            {
                                GameScreens.drawLabelPair(GameState.getText(519), GameState.getText(520), 0, 60, 48, 12 + (GameState.targetSymbol << 1), false, 10, 5, 10, true);
                                GameScreens.drawAnswerFeedback();
                                break;
                            }
                        default:
                            break;
                    }
                }
                return;
            case 22:
                showStageMessage();
                if (GameState.result == -1) {
                    GameState.mainDeck.setAction(GameState.sequence[GameState.sequencePos]);
                }
                GameScreens.drawTimeLeft(-1, -1);
                GameScreens.drawHeader();
                if (GameState.contentVisible) {
                    GameState.mainDeck.draw();
                    // Maps timer value 0..300 to an x offset of 0..170 px; 150 gives 120 + 85 =
                    // 205. The long arithmetic keeps the product from overflowing int.
                    int labelX = 120 + (int) (GameState.timerValue(1) * 170L / 300L);
                    GameScreens.drawCaption("", 50, false);
                    if (GameState.phase == 0 || GameState.phase == 2) {
                        GameState.drawText(GameState.getText(521), labelX, 59, 4112, 0);
                    }
                    if (GameState.phase == 1 || GameState.phase == 3) {
                        GameState.drawText(GameState.getText(522), labelX, 59, 4112, 0);
                    }
                }
                return;
            case 23:
                Minigames.drawSequence();
                return;
            case 24:
                renderBoard();
                return;
            case 25:
                {
                    drawGradientBackground(GameState.textColor);
                    GameScreens.drawCardHeader(false, 74, GameState.textColor);
                    GameState.drawPanelText(false, 0, GameState.textColor);
                    System.currentTimeMillis();
                    int resultAnim = GameState.resultAnimation;
                    if (System.currentTimeMillis() - GameState.screenStartTime >= 3800L) {
                        // Same capping as above: resultTimer advances each frame once 3800 ms have
                        // passed, but the drawn frame never exceeds the last frame of the result
                        // animation.
                        GameState.drawSprite(51, resultAnim, Math.min(GameState.resultTimer, GameState.sprites[51].frameCount(GameState.resultAnimation) - 1), 240 + GameState.boxCenterX, 320 + GameState.boxCenterY);
                        GameState.resultTimer += 1L;
                    } else {
                        GameState.drawSprite(51, resultAnim, 0L, 240 + GameState.boxCenterX, 320 + GameState.boxCenterY);
                    }
                    if (System.currentTimeMillis() - GameState.screenStartTime >= 4200L) {
                        refresh(0);
                        if (GameState.resultTimer % 8L < 5L) {
                            GameState.drawText(GameState.getText(406), 120, 305, 4112 + GameState.textColor, 0);
                        }
                    }
                    if (System.currentTimeMillis() - GameState.screenStartTime >= 3800L) {
                        if (!GameState.resultShown) {
                            GameState.resultShown = true;
                        }
                        GameState.sprites[54].drawFrame(GameState.graphics, GameState.roundRating, 98, 140, 0);
                    }
                    if (GameState.resultShown && !GameState.resultAnimated) {
                        GameState.resultAnimated = true;
                        if (GameState.roundRating > 1 && GameState.roundRating > 3) {
                            GameState.playSound(31);
                        }
                        GameState.resultTimer = 3L;
                        GameState.bonusFlag = true;
                    }
                    return;
                }
            case 26:
                drawBackground(GameState.graphics, 0, 0, 5);
                if (GameState.contentVisible) {
                    boolean highlight = (GameState.phase == 3 || GameState.result == 1) && GameState.pieceX == 120;
                    int pictureX = GameState.pictureX;
                    Minigames.drawPipes(GameState.pipeBoards[0], pictureX, 118, 96, true, highlight, false);
                    Painter.setColor(GameState.graphics, 16777215);
                    Painter.fillRect(GameState.graphics, pictureX - 48, 70, 96, 96);
                    Painter.setColor(GameState.graphics, 0);
                    Painter.drawRect(GameState.graphics, pictureX - 48, 70, 95, 95);
                    GameScreens.drawCaption(GameState.getText(530), 218, false);
                    int rowY = GameState.panelOffset;
                    int start = GameState.correctIndex;
                    int count = GameState.pipeBoards.length;
                    // Shift binds after subtraction, so this is (240 - count * 55) / 2, which
                    // centres count slots 55 px wide. With 4 pictures, firstX = (240 - 220) >> 1 =
                    // 10, and the first thumbnail centre is 37.
                    int firstX = 240 - count * 55 >> 1;
                    for (int index = 0; index < count; index++) {
                        // Adding start and wrapping mod count rotates the row, so pictures cycle
                        // through the slots as correctIndex changes.
                        int thumbX = firstX + 27 + (index + start) % count * 55;
                        Painter.setColor(GameState.graphics, 16777215);
                        Painter.fillRect(GameState.graphics, thumbX - 24, rowY - 24, 49, 49);
                        Minigames.drawPipes(GameState.pipeBoards[index], thumbX, rowY, 48, false, false, true);
                        Painter.setColor(GameState.graphics, 0);
                        Painter.drawRect(GameState.graphics, thumbX - 24, rowY - 24, 49, 49);
                    }
                    GameState.showAnswer = GameState.screenId == 11 || GameState.phase == 3;
                    GameScreens.drawGridRowAt(46, GameState.correctIndex, GameState.selectedIndex, 55, GameState.panelOffset, 47, 14);
                    GameState.showAnswer = false;
                    if (GameState.phase == 2 || GameState.screenId == 11) {
                        int pieceX = GameState.pieceX;
                        if (GameState.screenId == 11) {
                            pieceX = 120;
                        }
                        // Adding pipeBoards.length before the modulo keeps the index non-negative
                        // when selectedIndex is less than correctIndex.
                        Minigames.drawPipes(GameState.pipeBoards[(GameState.selectedIndex - GameState.correctIndex + GameState.pipeBoards.length) % GameState.pipeBoards.length], pieceX, 118, 96, false, false, false);
                    }
                    if (GameState.phase == 3) {
                        Minigames.drawPipes(GameState.pipeBoards[0], GameState.pieceX, 118, 96, false, false, false);
                    }
                }
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                return;
            case 27:
                Minigames.drawChoices();
                return;
            case 28:
                showStageMessage();
                if (GameState.contentVisible) {
                    // Each stacked item is 26 px tall. The two stacks are pushed apart by half the
                    // total height around the centre at y 125.
                    int stackHeight = GameState.gridRows * 26;
                    Minigames.drawBoard(120, 105 - stackHeight / 2, false, 0);
                    Minigames.drawBoard(120, 145 + stackHeight / 2, true, GameState.stackTop);
                    GameState.drawSprite(47, 1, (long) GameState.getTick(), 120, 125);
                    GameScreens.drawCaption(GameState.getText(532), 230, false);
                    GameScreens.drawGridRow(18, true, 0, GameState.selectedIndex, 40, GameState.panelOffset, -13, -13, 47, 17);
                }
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                return;
            case 29:
                Minigames.drawGraph();
                return;
            case 30:
                Minigames.drawCardLayout();
                return;
            case 31:
                return;
            case 32:
                showStageMessage();
                if (GameState.contentVisible) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 0, 120, 75, 0);
                    GameState.sprites[47].drawFrame(GameState.graphics, 1, 220, 170, 0);
                    GameState.sprites[47].drawFrame(GameState.graphics, 2, 120, 270, 0);
                    GameState.sprites[47].drawFrame(GameState.graphics, 3, 20, 170, 0);
                    Graphics g = GameState.graphics;
                    int boardWidth = GameState.mazeWidth * GameState.cellSize;
                    int boardHeight = GameState.mazeHeight * GameState.cellSize;
                    // Board centred horizontally and 12 px below the vertical centre. The same
                    // formulas are repeated below for the moving piece, so both must change
                    // together.
                    int boardLeft = 240 - boardWidth >> 1;
                    int boardTop = (320 - boardHeight >> 1) + 12;
                    // The frame extends one tenth of a cell beyond the board on each side, so
                    // width and height grow by a fifth of a cell.
                    GameState.fillBox(GameState.graphics, boardLeft - GameState.cellSize / 10, boardTop - GameState.cellSize / 10, boardWidth + GameState.cellSize / 5, boardHeight + GameState.cellSize / 5, 4613040);
                    for (int row = 0; row < GameState.mazeHeight; row++) {
                        for (int column = 0; column < GameState.mazeWidth; column++) {
                            PipeTile cell = GameState.cells[column][row];
                            int cellX = boardLeft + column * GameState.cellSize;
                            int cellY = boardTop + row * GameState.cellSize;
                            int x1 = 0;
                            int y1 = 0;
                            int x2 = 0;
                            int y2 = 0;
                            for (int side = 0; side < 4; side++) {
                                if (cell.sides[side] != 0) {
                                    int thickness;
                                    // Wall half-thickness is a tenth of a cell but never less than
                                    // 1 px. cellSize 20 gives thickness 4 and half 2. cellSize 8
                                    // gives thickness 1, so half is forced to 1.
                                    int half = (thickness = GameState.cellSize / 5) / 2 < 1 ? 1 : thickness / 2;
                                    // Side 0 is the left edge, 1 the top, 2 the right and 3 the
                                    // bottom. Each wall rectangle straddles its edge by half on
                                    // both sides, and walls shared by two cells overlap.
                                    switch (side) {
                                        case 0:
                                            x1 = cellX - half;
                                            y1 = cellY - half;
                                            x2 = cellX + half;
                                            y2 = cellY + GameState.cellSize + half;
                                            break;
                                        case 1:
                                            x1 = cellX - half;
                                            y1 = cellY - half;
                                            x2 = cellX + GameState.cellSize + half;
                                            y2 = cellY + half;
                                            break;
                                        case 2:
                                            x1 = cellX + GameState.cellSize - half;
                                            y1 = cellY - half;
                                            x2 = cellX + GameState.cellSize + half;
                                            y2 = cellY + GameState.cellSize + half;
                                            break;
                                        case 3:
                                            x1 = cellX - half;
                                            y1 = cellY + GameState.cellSize - half;
                                            x2 = cellX + GameState.cellSize + half;
                                            y2 = cellY + GameState.cellSize + half;
                                            break;
                                        default:
                                            break;
                                    }
                                    int color = 7142652;
                                    // Only the walls matching the cell's entry or exit side are
                                    // recoloured, and only for cells on the path.
                                    if (cell.connected && (side == cell.fromSide || side == cell.toSide)) {
                                        color = 16579584;
                                    }
                                    g.setColor(color);
                                    g.fillRect(x1, y1, x2 - x1, y2 - y1);
                                }
                            }
                        }
                    }
                    GameState.drawSprite(11, 11, (long) GameState.getTick(), boardLeft + GameState.startX * GameState.cellSize + GameState.cellSize / 2, boardTop + GameState.startY * GameState.cellSize + GameState.cellSize / 2);
                    for (int marker = 0; marker < GameState.exitCount; marker++) {
                        GameState.drawSprite(11, 11, (long) GameState.getTick(), boardLeft + GameState.exitX[marker] * GameState.cellSize + GameState.cellSize / 2, boardTop + GameState.exitY[marker] * GameState.cellSize + GameState.cellSize / 2);
                    }
                    GameState.drawText(new StringBuffer().append(GameState.getText(1429)).append(" ").append(GameState.movesLeft).toString(), 120, 285, 4114, 0);
                    GameScreens.drawCaption(GameState.getText(535), 30, false);
                    GameState.drawMazeWalls();
                    int gridWidth = GameState.mazeWidth * GameState.cellSize;
                    int gridHeight = GameState.mazeHeight * GameState.cellSize;
                    int gridLeft = 240 - gridWidth >> 1;
                    int gridTop = (320 - gridHeight >> 1) + 12;
                    int toX = GameState.playerX * GameState.cellSize;
                    int toY = GameState.playerY * GameState.cellSize;
                    int fromX = GameState.prevX * GameState.cellSize;
                    int fromY = GameState.prevY * GameState.cellSize;
                    // moveDelay runs in halves: 0 draws the piece at the source cell, 1 halfway and
                    // 2 at the target. From column 0 to column 2 with cellSize 20, step 1 gives x
                    // 20.
                    int moveX = fromX + (toX - fromX) * GameState.moveDelay / 2;
                    int moveY = fromY + (toY - fromY) * GameState.moveDelay / 2;
                    int frame;
                    // The piece frame follows the larger grid dimension, starting at 0 for a
                    // 5-cell grid and capped at 11. An 8x6 grid uses frame 3.
                    if ((frame = 0 + Math.max(GameState.mazeWidth, GameState.mazeHeight) - 5) > 11) {
                        frame = 11;
                    }
                    GameState.drawSprite(11, frame, (long) GameState.getTick(), gridLeft + moveX + GameState.cellSize / 2, gridTop + moveY + GameState.cellSize / 2);
                    if (GameState.moveGlow) {
                        int glowFrame;
                        // The glow frames mirror the piece frames 24 positions higher, capped at
                        // 33.
                        if ((glowFrame = 24 + Math.max(GameState.mazeWidth, GameState.mazeHeight) - 5) > 33) {
                            glowFrame = 33;
                        }
                        GameState.drawSprite(11, glowFrame, (long) GameState.getTick(), gridLeft + moveX + GameState.cellSize / 2, gridTop + moveY + GameState.cellSize / 2);
                    }
                    GameState.drawText(new StringBuffer().append(" ").append(GameState.movesLeft).toString(), gridLeft + moveX + GameState.cellSize / 2, gridTop + moveY - 18,
                            4114, 0);
                    GameState.mainDeck.draw();
                }
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                return;
            case 33:
                showStageMessage();
                if (GameState.contentVisible) {
                    GameScreens.drawCaption(GameState.getText(536), 207, false);
                    int[] sequence = GameState.sequences[GameState.sequenceIndex];
                    for (int index = 0; index < sequence.length; index++) {
                        if (index % 2 == 0) {
                            Minigames.drawShape(Tables.columnX[index], 100, GameState.pieces[sequence[index]], GameState.targetPiece == sequence[index] && GameState.screenId != 11);
                        } else {
                            GameState.drawSprite(12, 12 + sequence[index], Tables.columnX[index], 100);
                        }
                    }
                    int rowY = GameState.panelOffset;
                    int start = GameState.correctIndex;
                    // The three choice cards rotate through slots 55 px apart starting at x 64, by
                    // correctIndex mod 3.
                    for (int card = 0; card < 3; card++) {
                        Minigames.drawShape(64 + (card + start) % 3 * 55, rowY, GameState.variants[card], false);
                    }
                    GameState.showAnswer = GameState.screenId == 11;
                    GameScreens.drawGridRowAt(46, GameState.correctIndex, GameState.selectedIndex, 55, GameState.panelOffset, 12, 0);
                    GameState.showAnswer = false;
                }
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                return;
            case 34:
                Minigames.drawOddWord();
                return;
            case 35:
                Minigames.drawWordGame();
                return;
            case 36:
                showStageMessage();
                if (GameState.contentVisible) {
                    // drawExpression returns whether the comparison is shown. The label shows "="
                    // with the total, or "<" / ">" with the guess when compareMode is -1 or non-zero.
                    if (PuzzleScreens.drawExpression(false)) {
                        String label = new StringBuffer().append("=").append(GameState.solution).toString();
                        if (GameState.compareMode != 0) {
                            label = new StringBuffer().append(GameState.compareMode == -1 ? "<" : ">").append(GameState.compareTarget).toString();
                        }
                        GameState.drawText(label, 120 + GameState.expressionOffsetX, 170, 20499, 0);
                    }
                    if (GameState.phase == 2 && GameState.result == -1) {
                        PuzzleScreens.drawExpression(true);
                    }
                    GameScreens.drawCaption(GameState.getText(539), 50, false);
                    GameScreens.drawGridRow(13, true, GameState.optionOffset, GameState.selectedOption, 50, GameState.slideY, 0, GameState.raised ? -10 : 0, 47, 6);
                }
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                if (GameState.inputIndex > 0 && GameState.phase == 1) {
                    GameState.drawSoftKeys(-1, 549);
                }
                return;
            case 37:
                showStageMessage();
                GameScreens.drawTimeLeft(-1, -1);
                GameScreens.drawHeader();
                if (GameState.contentVisible) {
                    GameScreens.drawCaption(GameState.getText(540), 60, false);
                    Painter.setColor(GameState.graphics, 0);
                    drawFirstShape(GameState.shapeX, GameState.shapeY + 30, GameState.shapeStroke);
                    GameState.graphics.setColor(5727989);
                    drawSecondShape(GameState.targetX, GameState.targetY + 30, GameState.targetStroke);
                }
                return;
            case 38:
                showStageMessage();
                if (GameState.contentVisible) {
                    GameState.drawLaneMap();
                    GameScreens.drawCaption(GameState.getText(541), 216, false);
                    GameState.showAnswer = GameState.screenId == 11;
                    GameScreens.drawGridRow(14, true, GameState.optionOffset, GameState.selectedOption, GameState.scaleSpacing, GameState.slideY, 0, 0, 14, 7);
                    GameState.showAnswer = false;
                    GameState.drawSprite(14, 20 + GameState.scaleTilt, GameState.scaleX, 50 + GameState.scaleY);
                }
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                return;
            case 39:
                PuzzleScreens.drawPairs();
                return;
            case 40:
                {
                    int theme = GameState.textColor;
                    if (!GameState.overlayMode) {
                        theme = 0;
                        drawGradientBackground(0);
                    } else {
                        showStageMessage();
                    }
                    GameState.drawText(GameState.getText(GameState.dialogMessage), 120, 75, 0x5010 | theme, 240);
                    GameState.drawYesNo(120, 200, theme);
                    return;
                }
            case 41:
                drawGradientBackground(0);
                applyParams(GameState.modeMenuItems, GameState.modeMenuParams);
                render();
                if (GameState.gameMode == 1) {
                    GameScreens.drawCardHeader(true, 37, 0);
                } else {
                    GameScreens.drawCardHeader(true, 72, 0);
                }
                GameState.drawMenuFooter();
                drawOverlay();
                GameState.drawSoftKeys(-1, 408);
                return;
            case 42:
                drawGradientBackground(5);
                applyParams(GameState.listMenuItems, GameState.listMenuParams);
                render();
                GameState.sprites[50].setPalette(5);
                GameState.drawSprite(50, 0, 200, 80);
                GameState.drawSprite(49, 12, 200, 56);
                GameScreens.drawCardHeader(true, 70, 5);
                drawOverlay();
                GameState.drawSoftKeys(-1, 408);
                return;
            case 43:
                drawGradientBackground(6);
                applyParams(GameState.gridMenuItems, GameState.gridMenuParams);
                render();
                GameState.sprites[50].setPalette(6);
                GameState.drawSprite(50, 0, 200, 80);
                GameState.drawSprite(49, 13, 200, 56);
                GameScreens.drawCardHeader(true, 71, 6);
                drawOverlay();
                GameState.drawSoftKeys(-1, 408);
                return;
            case 44:
                PuzzleScreens.drawIntro();
                return;
            case 45:
                drawGradientBackground(GameState.textColor);
                GameScreens.drawCardHeader(true, 39, 0);
                if (GameState.phase == 0) {
                    GameState.sprites[25].setAlpha(143);
                    GameState.sprites[28].setAlpha(143);
                    GameState.sprites[28].drawFrame(GameState.graphics, 2, 120, 130, 0);
                    GameState.drawText(GameState.getText(544), 120, 50, 4112, 0);
                    int targetScore = GameState.finalScore;
                    if (GameState.resultTimer <= 40L && GameState.resultTimer > 20L) {
                        // Between resultTimer 21 and 40, displayedScore closes the fraction (t - 20) /
                        // 20 of its remaining gap to targetScore each frame. At t 40 the fraction
                        // is 1, so it lands exactly on the target.
                        GameState.displayedScore = (int) (GameState.displayedScore + (targetScore - GameState.displayedScore) * (GameState.resultTimer - 20L) / 20L);
                        if (GameState.currentSound != 32) {
                            GameState.playSound(32);
                        }
                    }
                    GameState.drawText(new StringBuffer().append("").append(GameState.displayedScore).toString(), 120, 85, 16401, 0);
                    // targetScore 70 uses frame 4. Other values use tens minus 2, so 30 gives
                    // frame 1 and 50 gives frame 3.
                    GameState.sprites[26].setPalette(targetScore == 70 ? 4 : targetScore / 10 - 2);
                    GameState.sprites[26].drawFrame(GameState.graphics, 0, 75, 120, 0);
                } else {
                    GameState.sprites[25].setAlpha(143);
                    GameState.sprites[28].setAlpha(143);
                    GameState.sprites[28].drawFrame(GameState.graphics, 3, 120, 170, 0);
                    GameState.sprites[25].setAlpha(255);
                    GameState.sprites[28].setAlpha(255);
                    GameState.sprites[28].drawFrame(GameState.graphics, 0, 120, 170, 0);
                    int targetScore = GameState.finalScore;
                    if (GameState.resultTimer <= 40L && GameState.resultTimer > 20L) {
                        GameState.displayedScore = (int) (GameState.displayedScore + (targetScore - GameState.displayedScore) * (GameState.resultTimer - 20L) / 20L);
                        if (GameState.currentSound != 32) {
                            GameState.playSound(32);
                        }
                    }
                    if (GameState.displayedScore <= 100) {
                        // The clip top rises 1 px per point from y 170, so the fill sprite below
                        // is revealed bottom-up as displayedScore grows. Above 100 the clip is left
                        // unset and the full sprite shows.
                        GameState.graphics.setClip(0, 170 - GameState.displayedScore * 100 / 100, 240, 320);
                    }
                    GameState.sprites[28].drawFrame(GameState.graphics, 1, 120, 170, 0);
                    GameState.graphics.setClip(0, 0, 240, 320);
                    GameState.drawText(GameState.getText(545), 150, 70, 4112, 0);
                    // Test A scores 0..100: the score is written in the percentage format (text 1502).
                    GameState.drawText(GameState.replaceText(GameState.getText(1502), "[V]", "" + GameState.displayedScore), 150, 100, 16400, 0);
                    GameState.sprites[25].drawFrame(GameState.graphics, 3 + GameState.displayedScore / 20, 215, 45, 0);
                }
                // The elapsed time is capped at the last frame, so the animation holds its final
                // pose instead of running past the end.
                GameState.drawSprite(51, GameState.resultAnimation, (long) Math.min(GameState.getTick(), GameState.sprites[51].frameCount(GameState.resultAnimation) - 1), 240 + GameState.boxCenterX, 320 + GameState.boxCenterY);
                refresh(8);
                if (GameState.frameCounter % 8L < 5L && GameState.resultTimer > 80L) {
                    GameState.drawText(GameState.getText(406), 120, 305, 4112, 0);
                }
                // The alphas of sprites 25 and 28 are set to 0 on exit, so other screens that draw
                // these sprites do not inherit the values set here.
                GameState.sprites[25].setAlpha(0);
                GameState.sprites[28].setAlpha(0);
                return;
            case 46:
                drawGradientBackground(0);
                applyParams(GameState.recordsItems, GameState.recordsParams);
                render();
                GameScreens.drawCardHeader(true, 39, 0);
                drawOverlay();
                GameState.drawSoftKeys(-1, 408);
                return;
            case 47:
                {
                    drawGradientBackground(0);
                    GameScreens.drawCardHeader(true, 82, 0);
                    PuzzleScreens.drawClock();
                    GameState.drawSprite(20, GameState.saveData[403], 120, 160);
                    GameState.drawText(GameState.getText(83), 120, 200, 4112, 0);
                    GameState.drawText(GameState.getText(237 + Minigames.computeTotal() / 5), 120, 220, 4112, 0);
                    GameState.drawSoftKeys(-1, 408);
                    return;
                }
            case 48:
                PuzzleScreens.drawStats();
                return;
            case 49:
                PuzzleScreens.drawGraph();
                return;
            case 50:
                {
                    drawGradientBackground(0);
                    applyParams(GameState.settingsItems, GameState.settingsParams);
                    GameScreens.drawSpinner(true, 0, 0);
                    render();
                    GameScreens.drawCardHeader(true, 32, 0);
                    GameScreens.drawSpinner(true, 0, 0);
                    GameState.drawSoftKeys(-1, 408);
                    return;
                }
            case 51:
                showStageMessage();
                applyParams(GameState.confirmItems, GameState.confirmMenuState);
                GameState.drawSoftKeys(-1, 408);
                render();
                return;
            case 52:
                {
                    if (GameState.tabMode == 0) {
                        drawGradientBackground(0);
                        GameScreens.drawCardHeader(false, 41, 0);
                    } else {
                        showStageMessage();
                    }
                    GameState.highlightText = true;
                    if (GameState.tabMode == 1) {
                        GameState.drawText(GameState.getText(41), 120, 10, 4112 + GameState.savedStyle, 0);
                    }
                    GameState.shadeRect(0, 22, 240, 281, -13859405);
                    GameState.drawText(GameState.getText(63 + GameState.tabIndex), 120, 60, 4112 + GameState.savedStyle, 0);
                    // GameState.textWidth is set by each drawText. The wider of the two titles is kept
                    // so the side arrows clear both.
                    int titleWidth = GameState.textWidth;
                    GameState.drawText(GameState.getText(0 + GameState.guideGame), 120, 35, 20496 + GameState.savedStyle, 0);
                    if (GameState.textWidth > titleWidth) {
                        titleWidth = GameState.textWidth;
                    }
                    if (GameState.tabMode == 0) {
                        GameState.drawSprite(56, 2, GameState.frameCounter, 120 - titleWidth / 2 - 5, 43);
                        GameState.drawSprite(56, 3, GameState.frameCounter, 120 + titleWidth / 2 + 5, 43);
                    }
                    if (GameState.listScroll == 0) {
                        GameState.drawText(GameState.getText(46), 10, 100, 4096 + GameState.savedStyle, 0);
                        GameState.drawText(GameState.getText(334 + GameState.guideGame), 10, 120, 4096 + GameState.savedStyle, 210);
                    } else {
                        GameState.drawText(GameState.getText(47), 10, 100, 4096 + GameState.savedStyle, 0);
                        GameState.drawText(GameState.getText(369 + GameState.guideGame), 10, 120, 4096 + GameState.savedStyle, 210);
                        GameState.highlightText = false;
                    }
                    GameState.drawSprite(56, 0, GameState.frameCounter, 120, 85);
                    GameState.drawSprite(56, 1, GameState.frameCounter, 120, 261);
                    if (GameState.tabMode == 0) {
                        // The page counter assumes five tips per category, out of 35. Category 2,
                        // sub-index 3 shows "14/35".
                        GameState.drawText(new StringBuffer().append(GameState.tabIndex * 5 + GameState.listOffset + 1).append("/").append(35).toString(), 120, 5,
                                4112 + GameState.savedStyle, 0);
                    }
                    GameState.highlightText = false;
                    GameState.drawSoftKeys(-1, 408);
                    return;
                }
            case 53:
                {
                    if (!GameState.dialogOverGame) {
                        drawGradientBackground(0);
                        GameState.drawSprite(21, 0, 120, 23);
                    } else {
                        GameLogic.drawStageBackground();
                    }
                    int dialogWidth = GameState.boxW;
                    int fullHeight;
                    // The dialog scales down linearly as fadeSteps goes from 0 to 10, where 0
                    // is full size and 10 is zero. boxH 100 gives a full height of 114,
                    // and step 5 gives 57. The panel stays centred on the dialog's own centre.
                    int height = (fullHeight = GameState.boxH + 14) * (10 - GameState.fadeSteps) / 10;
                    int width = dialogWidth * (10 - GameState.fadeSteps) / 10;
                    int halfHeight = height >> 1;
                    int halfWidth = width >> 1;
                    int centerX = GameState.boxW / 2 + GameState.boxX;
                    int centerY = GameState.boxH / 2 + GameState.boxY;
                    int panelX = centerX - halfWidth;
                    int panelY = centerY - halfHeight;
                    if (!GameState.dialogOverGame) {
                        GameScreens.drawSpinner(true, GameState.boxCenterX, GameState.boxCenterY);
                    }
                    drawPanel(panelX, panelY, width, height);
                    if (GameState.dialogType == 1) {
                        // The clip shows exactly textPerPage rows of 18 px plus 4 px padding.
                        GameState.graphics.setClip(GameState.boxX, GameState.boxY + 4 - 4, GameState.boxW, GameState.textPerPage * 18 + 4);
                        int scroll = GameState.textPage * GameState.textPerPage * 18;
                        // clipStart and clipEnd limit the wrapped text to the current page. They
                        // must be reset to 0 and Integer.MAX_VALUE right after the call, or every
                        // later wrapped text would be cut to this page.
                        GameState.clipEnd = (GameState.clipStart = GameState.textPage * GameState.textPerPage) + GameState.textPerPage - 1;
                        GameState.drawText(GameState.textCache, GameState.boxX, GameState.boxY - scroll + 4, 0x1000 | GameState.textColor, GameState.boxW);
                        GameState.clipStart = 0;
                        GameState.clipEnd = Integer.MAX_VALUE;
                        GameState.resetClip();
                        int arrowX = GameState.boxX + GameState.boxW / 2;
                        // Arrows show only when there is a previous or next page. Page indices run
                        // from 0 to pageCount - 1.
                        if (GameState.textPage > 0) {
                            GameState.drawSprite(56, 0, (long) GameState.getTick(), arrowX, GameState.boxY);
                        }
                        if (GameState.textPage < GameState.pageCount - 1) {
                            GameState.drawSprite(56, 1, (long) GameState.getTick(), arrowX, GameState.boxY + GameState.boxH);
                        }
                    }
                    if (GameState.frameCounter % 8L < 5L) {
                        GameState.drawText(GameState.getText(406), 120, 290, 4112, 0);
                    }
                    return;
                }
            case 54:
                PuzzleScreens.drawNameEntry();
                return;
            case 55:
                PuzzleScreens.drawOptions();
                return;
            case 56:
                PuzzleScreens.drawDateEntry();
                return;
            case 57:
                {
                    drawGradientBackground(0);
                    GameScreens.drawCardHeader(true, 36, 0);
                    GameScreens.drawSpinner(true, 0, 0);
                    drawOverlay();
                    GameState.drawSprite(43, 2, 210, 52);
                    if (GameState.needsRepaint) {
                        GameState.addButton(195, 290, 45, 30, 202, false);
                        GameState.needsRepaint = false;
                    }
                    if (GameState.roundState == GameState.quizAnswered) {
                        // The answers entry one past the current question decides whether
                        // correctValue or wrongValue is counted up.
                        GameState.counterValue = GameState.answers[GameState.quizQuestion - 125 + 1] == 0 ? GameState.correctValue : GameState.wrongValue;
                        GameState.drawYesNo(60 - (GameState.fadeSteps << 1), 230, 0);
                    }
                    if (GameState.roundState != GameState.quizAnswered && GameState.frameCounter % 8L < 5L) {
                        GameState.drawText(GameState.getText(406), 120, 290, 4112, 0);
                    }
                    GameState.drawSoftKeys(-1, 408);
                    return;
                }
            case 58:
                {
                    drawGradientBackground(0);
                    GameScreens.drawCardHeader(true, 36, 0);
                    GameScreens.drawSpinner(true, 0, 0);
                    drawOverlay();
                    if (GameState.roundState == GameState.quizChecked) {
                        if (GameState.needsRepaint) {
                            GameState.clearButtons();
                            GameState.addButton(140, 20, 60, 250, 2049, false);
                            GameState.addButton(10, 20, 60, 250, 516, false);
                            GameState.addButton(0, 290, 45, 30, 201, false);
                            GameState.needsRepaint = false;
                        }
                        // Question ids start at 125, so quizQuestion - 125 indexes answers.
                        boolean correct = GameState.answers[GameState.quizQuestion - 125] == GameState.chosenAnswer;
                        GameState.drawSprite(4, correct ? 2 : 3, (long) GameState.getTick(), 80, 277);
                        GameState.drawText(GameState.getText(correct ? 410 : 411), 80, 210, 4112, 0);
                        GameState.drawSoftKeys(407, -1);
                        break;
                    }
                    if (GameState.frameCounter % 8L < 5L) {
                        GameState.drawText(GameState.getText(406), 80, 285, 4112, 0);
                    }
                    return;
                }
            case 59:
                drawGradientBackground(0);
                if (GameState.resultTimer == 10L && GameState.currentSound != 30) {
                    GameState.playSound(30);
                }
                if (GameState.endingType == 0) {
                    GameScreens.drawCardHeader(true, 1500, 0);
                    if (GameState.resultTimer >= 50L) {
                        drawOverlay();
                    }
                    if (GameState.resultTimer > 10L) {
                        GameState.drawText(GameState.getText(108), 120, 40, 20496, 0);
                    }
                    if (GameState.resultTimer > 20L) {
                        GameState.drawText(GameState.getText(109), 120, 65, 4112, 0);
                    }
                    if (GameState.resultTimer > 40L) {
                        // The first pass draws with textVisible off, only to measure
                        // contentHeight. The shaded box is sized from those heights, and the text
                        // is drawn again on top. Reordering these steps would paint the box over
                        // the text.
                        GameState.textVisible = false;
                        GameState.drawText(GameState.getText(1425), 120, 120, 4112, 230);
                        int textHeight = 0 + GameState.contentHeight;
                        GameState.drawText(GameState.getText(1426), 120, 140, 4112, 230);
                        textHeight += GameState.contentHeight;
                        GameState.textVisible = true;
                        GameState.shadeRect(0, 115, 240, textHeight + 11, 16777215);
                        GameState.drawText(GameState.getText(1425), 120, 120, 4112, 230);
                        // GameState.contentHeight now holds the first paragraph's height, so the
                        // second paragraph starts 5 px below it.
                        GameState.drawText(GameState.getText(1426), 120, 120 + GameState.contentHeight + 5, 4112, 230);
                    }
                    if (GameState.resultTimer > 70L && GameState.frameCounter % 8L < 5L) {
                        GameState.drawText(GameState.getText(406), 120, 305, 4112, 0);
                        break;
                    }
                } else {
                    GameScreens.drawCardHeader(true, 107, 0);
                    if (GameState.resultTimer >= 50L && GameState.unlockCount == 1 || GameState.resultTimer >= 70L && GameState.unlockCount > 1) {
                        drawOverlay();
                    }
                    if (GameState.resultTimer > 10L) {
                        GameState.drawText(GameState.getText(108), 120, 40, 20496, 0);
                    }
                    if (GameState.resultTimer > 20L) {
                        GameState.drawText(GameState.getText(109), 120, 65, 4112, 0);
                    }
                    if (GameState.resultTimer > 40L) {
                        GameState.textVisible = false;
                        GameState.drawText(new StringBuffer().append(GameState.getText(0 + GameState.unlockedItems[0])).append(" ").append(GameState.getText(111)).append(" ")
                                .append(GameState.getText(63 + GameState.unlockedWorlds[0])).toString(), 120, 120, 4112, 160);
                        int textHeight = 0 + GameState.contentHeight;
                        if (GameState.unlockCount > 1) {
                            GameState.drawText(new StringBuffer().append(GameState.getText(0 + GameState.unlockedItems[1])).append(" ").append(GameState.getText(111)).append(" ")
                                    .append(GameState.getText(63 + GameState.unlockedWorlds[1])).toString(), 120, 140, 4112, 160);
                            textHeight += GameState.contentHeight;
                        }
                        // With one unlock there is no second paragraph or 5 px gap, so the box is
                        // shortened by 5.
                        if (GameState.unlockCount == 1) {
                            textHeight -= 5;
                        }
                        GameState.textVisible = true;
                        GameState.shadeRect(0, 115, 240, textHeight + 11, 16777215);
                        GameState.drawText(new StringBuffer().append(GameState.getText(0 + GameState.unlockedItems[0])).append(" ").append(GameState.getText(111)).append(" ")
                                .append(GameState.getText(63 + GameState.unlockedWorlds[0])).toString(), 120, 120, 4112, 160);
                    }
                    if (GameState.resultTimer > 60L && GameState.unlockCount > 1) {
                        // contentHeight is still the first entry's height from the pass above,
                        // which places the second entry below it. It appears 20 ticks later than
                        // the first.
                        GameState.drawText(new StringBuffer().append(GameState.getText(0 + GameState.unlockedItems[1])).append(" ").append(GameState.getText(111)).append(" ")
                                .append(GameState.getText(63 + GameState.unlockedWorlds[1])).toString(), 120, 120 + GameState.contentHeight + 5, 4112, 160);
                    }
                    if ((GameState.unlockCount == 1 && GameState.resultTimer > 70L || GameState.unlockCount > 1 && GameState.resultTimer > 90L) && GameState.frameCounter % 8L < 5L) {
                        GameState.drawText(GameState.getText(406), 120, 305, 4112, 0);
                    }
                }
                return;
            case 60:
                {
                    drawGradientBackground(GameState.textColor);
                    GameState.clearScreen();
                    String prefix = new StringBuffer().append("|").append(0 + GameState.textColor).toString();
                    // The card's title art is a placeholder: the game's name stands in for it.
                    GameState.drawText(GameState.getText(0 + GameState.stage), 120, 140, 0x5010, 0);
                    if (GameState.frameCounter % 8L < 5L) {
                        GameState.drawText(new StringBuffer().append(prefix).append(GameState.getText(406)).toString(), 120, 305, 4112, 0);
                    }
                    return;
                }
            case 61:
                drawGradientBackground(GameState.currentGame);
                GameState.resetAnimation();
                if (GameState.frameCounter % 8L < 5L) {
                    GameState.drawText(GameState.getText(406), 120, 305, 0x1010 | GameState.currentGame, 0);
                }
                return;
            case 62:
                showStageMessage();
                if (GameState.contentVisible) {
                    drawTrack();
                    GameState.drawSprite(59, 15, 0, 260);
                    GameState.drawSprite(59, 16, 240, 260);
                    GameScreens.drawCaption(GameState.getText(550), 50, false);
                }
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                return;
            case 63:
                drawHighFlyer();
                return;
            case 64:
                showStageMessage();
                if (GameState.contentVisible) {
                    GameState.fillBox(GameState.graphics, 6, 86, 91, 200, 16766693);
                    GameState.fillBox(GameState.graphics, 142, 86, 91, 200, 16766693);
                    GameState.drawSprite(60, 0, 52, 180);
                    GameState.drawSprite(60, 0, 188, 180);
                    GameState.slotsDemo = false;
                    if (GameState.screenId == 11) {
                        GameState.slotsDemo = true;
                        if (GameState.levels[GameState.level] > 5) {
                            int leftFrame;
                            // The frame is 3 on the chosen side and 2 otherwise. The non-chosen
                            // side is drawn only while result is -1.
                            if ((leftFrame = GameState.choice == 0 ? 3 : 2) == 3 || GameState.result == -1) {
                                GameState.drawSprite(60, leftFrame, (long) GameState.getTick(), 52, 180);
                            }
                            int rightFrame;
                            if ((rightFrame = GameState.choice == 1 ? 3 : 2) == 3 || GameState.result == -1) {
                                GameState.drawSprite(60, rightFrame, (long) GameState.getTick(), 188, 180);
                            }
                        } else {
                            int markerX = GameState.largerSide == 0 ? 52 : 188;
                            GameState.drawSprite(60, 1, (long) GameState.getTick(), markerX, 180);
                        }
                    }
                    int sprite;
                    int frame;
                    if (GameState.result == 0) {
                        sprite = 47;
                        frame = 30;
                    } else {
                        sprite = 47;
                        frame = GameState.largerSide == 0 ? 31 : 32;
                    }
                    GameState.drawSprite(sprite, frame, (long) GameState.getTick(), 120, 160);
                    GameState.drawPair(GameState.leftParts, GameState.leftPartCount);
                    GameState.drawPair(GameState.rightParts, GameState.rightPartCount);
                    GameScreens.drawCaption(GameState.getText(553), 45, false);
                }
                GameScreens.drawHeader();
                GameScreens.drawTimeLeft(-1, -1);
                return;
            case 65:
                drawArrowPath();
                return;
            case 66:
                {
                    GameState.fillScreen(0);
                    int tick;
                    if ((tick = GameState.getTick()) <= 30) {
                        // Fade-in reaches full opacity after 2 ticks, since 2 * 255 / 2 = 255.
                        // After tick 30 the second text fades in the same way, counted from tick
                        // 30.
                        GameState.sprites[19].alpha = Math.min(tick * 255 / 2, 255);
                        GameState.drawText(GameState.getText(413), 120, 110, 20496, 190);
                        break;
                    }
                    GameState.sprites[19].alpha = Math.min((tick - 30) * 255 / 2, 255);
                    GameState.drawText(GameState.getText(414), 120, 150, 20496, 0);
                    return;
                }
            case 67:
                {
                    drawGradientBackground(0);
                    applyParams(GameState.afterGameItems, GameState.afterGameParams);
                    GameScreens.drawCardHeader(true, 500, 0);
                    render();
                    GameScreens.drawSpinner(true, 0, 0);
                    drawOverlay();
                    return;
                }
            case 68:
                GameState.drawHelpScreen();
                return;
            case 69:
                GameState.drawAboutScreen();
                return;
            case 70:
                GameState.drawSoundScreen();
                return;
            case 71:
                GameState.drawLanguageScreen();
                return;
            case 72:
                GameState.drawExitScreen();
                break;
            default:
                break;
        }
    }
}
