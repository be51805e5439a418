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
        board = menuData;
        GameState.params = params;
        step = params[0];
        span = params[1];
        count = params[2];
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
     * Builds the slots list for the current cursor, offset and mode. Rows whose board[row][1] is 0
     * are skipped by the flat layouts.
     */
    private static void layoutItems() {
        int j;
        if (step == 0) {
            int c;
            if (count == 2) {
                // With two visible rows, the window starts at the nearest enabled row above the
                // cursor. If none exists above, it starts at the cursor itself.
                if (cursor > 0) {
                    for (c = cursor; --c >= 0 && board[c][1] == 0;) {
                    }
                    if (c < 0) {
                        c = cursor;
                    }
                } else {
                    c = cursor;
                }
                int toDraw = c;
                int q = 0;
                // Entries are spaced evenly over span. For example, span 120 and count 2 place
                // them at 0 and 60.
                int p = span / count;
                slotCount = 0;
                // skip disabled rows until enough entries are placed
                while (q < count) {
                    if (board[toDraw][1] != 0) {
                        addEntry(toDraw, p * q);
                        q++;
                    }
                    toDraw++;
                }
                return;
            }
            int cs = 0;
            int m = 0;
            c = cursor;
            // cs counts enabled rows. c is turned into the cursor's index among enabled rows by
            // subtracting the disabled rows before it.
            for (j = 0; j < board.length; j++) {
                if (board[j][1] != 0) {
                    cs++;
                } else if (cursor > j) {
                    c--;
                }
            }
            // scroll moves at most one row per call, so a larger jump takes several frames to
            // catch up.
            if (c - scroll >= count) {
                scroll++;
            } else if (c - scroll < 0) {
                scroll--;
            }
            int p = span / count;
            slotCount = 0;
            int mq = count;
            c = scroll;
            // This clamps the window to the end of the list. For example, cs 5, count 3 and scroll
            // 3 give a start of 2, so rows 2 to 4 are shown.
            if (scroll + count >= cs) {
                c = cs - count;
            }
            while (m < mq) {
                if (board[c][1] != 0) {
                    addEntry(c, p * m);
                    m++;
                }
                c++;
            }
        } else if (vertical) { // full list
            slotCount = 0;
            // Lays out every row from the cursor to the end, one step apart and shifted by the
            // in-progress scroll offset. For example, with step 4096 and offset 0, cursor 2 and
            // row 4 sit at 8192.
            for (j = cursor; j < board.length; j++) {
                addEntry(j, (j - cursor) * step + offset);
            }
        } else { // flow grid
            slotCount = 0;
            addEntry(cursor, offset);
            for (j = 1; isInRange(offset + (step * j)); j++) {
                int x = offset + (step * j);
                int n;
                // When wrapping is set, indices past either end are dropped. When it is clear,
                // they wrap around modulo board.length.
                if (wrapping) {
                    if ((n = cursor + j) < board.length) {
                        addEntry(n, x);
                    }
                } else {
                    n = (cursor + j) % board.length;
                    if (n < board.length) {
                        addEntry(n, x);
                    }
                }
            }
            // This is the same walk as above, toward negative positions, for the rows before the
            // cursor.
            for (j = 1; isInRange(offset + (-j * step)); j++) {
                int x = offset + (-j * step);
                int n;
                if (wrapping) {
                    if ((n = cursor - j) >= 0) {
                        addEntry(n, x);
                    }
                } else {
                    n = ((cursor - j) + board.length) % board.length;
                    if (n >= 0) {
                        addEntry(n, x);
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
        int u = 5;
        int layer = 0;
        // layer is the element's position within the row. It picks the special sprite for the
        // second element of an enabled row.
        do {
            int w = board[i][u];
            boolean enabled = board[i][2] == 0;
            int xoff = board[i][3];
            int yoff = board[i][4];
            if (w == 2 || w == 3) {
                int numImages = board[i][u + 1];
                int frame = board[i][u + 2];
                int animIndex = board[i][u + 3];
                u += 4;

                sprites[numImages].setFrame(animIndex);
                if (w == 3) { // animated
                    drawSprite(numImages, frame, (long) getTick(), x + xoff, y + yoff);
                } else {
                    if (layer == 1 && enabled) {
                        sprites[37].setFrame(animIndex);
                        drawSprite(37, 10, x + xoff, y + yoff);
                    } else {
                        if (layer == 0 && enabled && board != defaultBoard) {
                            sprites[numImages].setFrame(7);
                        }

                        drawSprite(numImages, frame, x + xoff, y + yoff);
                    }

                    if (37 == numImages && !enabled) {
                        if (17 == frame) {
                            int totalCash = Minigames.computeTotal();
                            String newFreeMeshOnly_str = getString(1502);
                            newFreeMeshOnly_str = replaceText(newFreeMeshOnly_str, "[V]", "" + totalCash);
                            drawText(newFreeMeshOnly_str, x - 10, y, 20497, 0);
                            int index = pollInput();
                            if (pressed[0]) {
                                drawSprite(52, index, x - 35, y);
                            }
                        }

                        if (18 == frame) {
                            int shipIndex;
                            // A flag value of 0 means nothing is chosen and "?" is shown.
                            // Otherwise the value is one-based and is converted to a zero-based
                            // offset into the per-ship flag block.
                            if ((shipIndex = flags[84]) > 0) {
                                shipIndex -= 1;
                            }

                            byte currentSupply = flags[94 + shipIndex];
                            if (flags[84] == 0) {
                                drawText("?", x - 10, y, 20497, 0);
                            } else {
                                drawText(currentSupply + "&", x - 10, y, 20497, 0);
                                // Sprite 52 frame 4, 5 or 6 shows whether the current value
                                // equals, exceeds or is below the value stored in flags[396].
                                int index = 4;
                                if (currentSupply < flags[396]) {
                                    index = 6;
                                }

                                if (currentSupply > flags[396]) {
                                    index = 5;
                                }

                                if (pressed[1]) {
                                    drawSprite(52, index, x - 35, y);
                                }
                            }
                        }

                        if (19 == frame) {
                            int shipIndex;
                            if ((shipIndex = flags[85]) > 0) {
                                shipIndex -= 1;
                            }

                            byte currentBomb = flags[86 + shipIndex];
                            if (flags[85] == 0) {
                                drawText("?", x - 10, y, 20497, 0);
                            } else {
                                int index = 4;
                                if (currentBomb < flags[397]) {
                                    index = 6;
                                }

                                if (currentBomb > flags[397]) {
                                    index = 5;
                                }

                                if (pressed[2]) {
                                    drawSprite(52, index, x - 35, y);
                                }

                                drawText(currentBomb + "", x - 10, y, 20497, 0);
                            }
                        }
                    }
                }
            } else if ((w != 4)) {
                if (w == 1) {
                    int imageID = board[i][u + 2];
                    int frame = board[i][u + 3];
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
                            int btnNeedWidth = 0;
                            int btnsrcwidth = btnwidth;
                            int btnheight2 = btnheight;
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
                                btnNeedWidth -= 39;
                                if (activeItem && active) {
                                    btnNeedWidth += 10;
                                }
                            } else if (imageID == 2) {
                                btnNeedWidth -= 63;
                                if (activeItem && active) {
                                    btnNeedWidth += 5;
                                }
                            } else if (imageID == 0) {
                                btnNeedWidth -= 60;
                                if (activeItem) {
                                    btnsrcwidth += 6;
                                    btnNeedWidth -= 3;
                                }
                            }

                            drawBevelBox(graphics, frame, palette, x + xoff + btnNeedWidth - btnanimwidth / 2, y + yoff - btnheight2 / 2 - btnanimheight / 2,
                                    btnsrcwidth + btnanimwidth, btnheight2 + btnanimheight, transparent);
                            break;
                        case 2:
                            int btnNeedWidth2 = 0;
                            int btnNeedHeight = 0;
                            if (offset == 0 && activeItem) {
                                if (frameTime / 2L % 4L == 0L) {
                                    btnNeedWidth2 = 10;
                                    btnNeedHeight = 8;
                                } else {
                                    btnNeedWidth2 = 0;
                                    btnNeedHeight = 0;
                                }
                            }

                            drawBevelBox(graphics, frame, iconTable, x + xoff - btnNeedWidth2 / 2, y + yoff - btnNeedHeight / 2, btnwidth + btnNeedWidth2,
                                    btnheight + btnNeedHeight, transparent);
                            drawGradientRect(graphics, x + xoff - btnNeedWidth2 / 2 + 1, y + yoff - btnNeedHeight / 2 + 4,
                                    btnwidth + btnNeedWidth2 - 1, btnheight + btnNeedHeight - 8, 16, iconTable[frame * 3 + 1], iconTable[frame * 3 + 2], 0);
                            break;
                        default:
                            break;
                    }

                    u += 4;
                } else {
                    u += 4;
                }
            } else {
                // Text
                int numImages = board[i][u + 1];
                int width = board[i][u + 2];
                int height = board[i][u + 3];
                u += 4;

                if (41 == mode) {
                    if (1 == variant) {
                        if (38 == numImages) {
                            numImages = 1424;
                        } else if (70 == numImages) {
                            numImages = 1425;
                        } else if (71 == numImages) {
                            numImages = 1426;
                        }
                    }
                }

                String label;
                // Ids 49 to 51 are drawn only for variants 0, 2 and 3. Otherwise the label stays
                // "-1".
                if (numImages < 49 || numImages > 51) {
                    label = getString(numImages);
                    label = label + " ";

                    if (272 == numImages) {
                        label = label + getString(flagA ? 276 : 277);
                    }

                    if (271 == numImages) {
                        label = label + getString(flagB ? 276 : 277);
                    }

                    int cl = 2;
                    if (2 == mode) {
                        cl -= 9;
                    }

                    if (flagE) {
                        cl += 16;
                    }

                    drawText(label, x + cl, y + height + yoff, width, 0);
                } else {
                    label = "-1";
                    if (0 != variant && 3 != variant) {
                        if (2 == variant) {
                            label = getString(numImages);
                        }
                    } else {
                        label = getString(numImages);
                    }

                    drawText(label, x, y + height + yoff, width, 0);
                }

                // The marker sprite is drawn only for enabled rows in the flat menu.
                if (board[i][2] == 0 && step == 0) {
                    drawSprite(55, 56, iconOffset + x, y);
                }

                if (numImages == 40 && flags[690] == 0) {
                    int cl = 156 + textOffset;
                    if (!skipInput) {
                        drawSprite(56, 7, (long) getTick(), cl, y);
                    }
                }
            }

            layer++;
        } while (u <= board[i].length - 1);
    }

    public static void render() {
        if (step == 0) { // flat menu
            layoutItems();
            // Slots are drawn in reverse order, so entry 0 is drawn last and ends up on top.
            for (int i = slotCount - 1; i >= 0; i--) {
                int imgID = slots[i << 1];
                int curY = baseY + slots[(i << 1) + 1];
                int curX = baseX;
                int alpha = 0x1000;
                boolean ok;
                // The pulse applies only when no scroll is in progress and this row is the cursor
                // row.
                if ((ok = offset == 0 && imgID == cursor) && active) {
                    int a1 = 0x1100;
                    alpha = a1 + Rng.toInt((long) (Rng.sine(174762 * getTick()) << 8));
                }
                if (alpha > 0) {
                    drawItem(imgID, curX + textOffset, curY, ok);
                }
            }
        } else if (vertical) { // menu slider from side
            layoutItems();
            for (int i = slotCount - 1; i >= 0; i--) {
                int imgID = slots[i << 1];
                int xpos = slots[(i << 1) + 1];
                // aha is the total extent of the list. Positions are scaled by it, so the whole
                // list maps onto span.
                int aha = board.length * step;
                int curY = baseY - (xpos * span / aha);
                int s = (count * span) >> 12;
                int curX = baseX + (xpos * s / aha);
                int alpha = 0xFF;
                if (fadeOut) {
                    // Fade is linear in distance from the centre. For example, fadeMin 55 and
                    // |xpos| 262144 give 55 + 262144*200/524288 = 155.
                    alpha = fadeMin + (((524288 - Math.abs(xpos)) * (255 - fadeMin)) / 524288);
                }
                int reducer = Rng.divide((aha - xpos), aha);
                int imgScale = minValue + (reducer * range) / 4096;
                if (flipped) {
                    // The mirror assumes a 240-pixel-wide screen.
                    curX = 240 - curX;
                }
                int btnTremX = 0;
                boolean ok;
                if (ok = offset == 0 && i == 0) {
                    int a1 = 0x1100;
                    imgScale = a1 + Rng.toInt((long) (Rng.sine(174762 * getTick()) << 8));
                    if (fadeOut) {
                        int v = 87381 * (getTick());
                        btnTremX = Rng.toInt((long) (Rng.cosine(v) << 3));
                    }
                }
                if (imgScale > 0 && alpha >= 0) {
                    drawItem(imgID, curX + btnTremX, curY, ok);
                }
            }
        } else { // menu drifting from center
            layoutItems();
            for (int i = slotCount - 1; i >= 0; i--) {
                int imgID = slots[i << 1];
                int xpos = slots[(i << 1) + 1];

                int tempPos = xpos;
                // Positions past the edge but within twice the edge distance are pinned to the
                // edge row, so an item sliding in does not overshoot vertically.
                if (xpos > 524288 && xpos < 1048576) {
                    tempPos = 524288;
                }

                if (xpos < -524288 && xpos > -1048576) {
                    tempPos = -524288;
                }

                int curY = baseY + (tempPos * span / 524288);
                int circ = Rng.sine(xpos);
                int s = (count * span) >> 12;
                int curX = baseX + ((524288 - Math.abs(xpos)) * s / 524288);
                int alpha = 255;
                if (mode != 5) {
                    alpha = fadeMin + (((524288 - Math.abs(xpos)) * (255 - fadeMin)) / 524288);
                }
                int imgScale = minValue + Rng.toInt((long) (circ * range));
                if (flipped) {
                    curX = 240 - curX;
                }
                int btnTremX = 0;
                boolean ok;
                if (ok = offset == 0 && i == 0) {
                    int a1 = 0x1100;
                    imgScale = a1 + Rng.toInt((long) (Rng.sine(174762 * getTick()) << 8));
                    if (fadeOut) {
                        int v = 87381 * (getTick());
                        btnTremX = Rng.toInt((long) (Rng.cosine(v) << 3));
                    }
                }
                if (imgScale > 0 && alpha >= 0) {
                    // Flush runs before each item, so the draws are issued one item at a time.
                    flush();
                    drawItem(imgID, curX + textOffset + btnTremX, curY, ok);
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
        if (locked = board != null && lockState == 0 && textOffset < 0) {
            return 0;
        }

        int result = 0;
        int i;
        boolean confirmed;
        if (step == 0) {
            System.out.println("Game1.updateNormalMenu()11111111111+++++++++++++++" + dirty);

            result = 0;
            if (isPressed(8200)) {
                if (cursor >= board.length - 1) {
                    result = 1;
                    cursor = 0;
                    dirty = true;
                    playSound(20);
                } else {
                    // This assumes at least one row has a nonzero board[row][1]. Otherwise the
                    // skip loop never ends.
                    do {
                        cursor = (cursor + 1) % board.length;
                        dirty = true;
                    } while (board[cursor][1] == 0);
                    playSound(20);
                }
                lastDir = 1;
            }
            if (isPressed(130)) {
                if (cursor <= 0) {
                    result = -1;
                    dirty = true;
                    cursor = board.length - 1;
                    playSound(20);
                } else {
                    do {
                        cursor = (cursor - 1 + board.length) % board.length;
                        dirty = true;
                    } while (board[cursor][1] == 0);
                    playSound(20);
                }
                lastDir = 1;
            }

            // The cursor is written back so that re-applying these params restores the selection.
            params[9] = cursor;
            if ((confirmed = ((isHeld(263184) && (board[cursor][2] != 0) && (board != boardA || cursor != 0 || flagB) && (board != boardB || cursor != 0 || flagB)) || ((pendingAction) && (pending != null) && (pending.code < 202) && (pendingConfirm))))
                    && (confirmed = PuzzleScreens.isUnlocked(cursor))) {
                playSound(23);
            }
            return result;
        } else if (scrollDir == 0) { // inertial scroll
            // Pending codes 204 and 203 act like down and up input.
            if (isPressed(8200) || pending != null && pending.code == 204) {
                pending = null;
                pendingConfirm = false;
                downHeld = false;
                scrollDir = 1;
                // With wrapping set, no scroll is started at either end of the list.
                if (wrapping && cursor >= board.length - 1) {
                    scrollDir = 0;
                }
            }
            if (isPressed(130) || pending != null && pending.code == 203) {
                System.out.println("Game.isKeyRepeat(Game.PAD_DEFAULT_DOWN)");

                pending = null;
                pendingConfirm = false;
                upHeld = false;
                scrollDir = -1;
                if (wrapping && cursor <= 0) {
                    scrollDir = 0;
                }
            }
        }

        if ((i = scrollDir) != 0) {
            // offset advances 58254 per call until it reaches one step, and only then does the
            // cursor move. For example, step 262144 takes 5 calls.
            if (Math.abs(offset -= 58254 * i) >= step) {
                // offset is reset before the cursor moves, so the next layout starts cleanly at
                // the new cursor.
                offset = 0;
                resetTimer();
                if (scrollDir == 1) {
                    if (cursor >= board.length - 1) {
                        result = 1;
                    }

                    if (wrapping) {
                        cursor = Math.min(cursor + 1, board.length - 1);
                    } else {
                        cursor = (cursor + 1) % board.length;
                    }
                } else {
                    if (cursor <= 0) {
                        result = -1;
                    }

                    if (wrapping) {
                        cursor = Math.max(cursor - 1, 0);
                    } else {
                        cursor = (cursor - 1 + board.length) % board.length;
                    }
                }

                params[9] = cursor;
                scrollDir = 0;
                refresh();
            }
        }

        // Confirmation needs board[cursor][2] to be nonzero. pendingAction is cleared so that a
        // pending action confirms only once.
        if (confirmed = ((isHeld(263184) && (board[cursor][2] != 0))
                || (pendingAction && (board[cursor][2] != 0) && (pending != null) && (pending.code == 207)))) {
            pendingAction = false;
            playSound(23);
        }

        return result;
    }

}
