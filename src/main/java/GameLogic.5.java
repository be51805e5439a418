// Text box display and scrolling, maze level loading and rotation, and the card round logic.
public final class GameLogic extends GameState {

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
        Painter.drawFrame(graphics, outerX, outerY, outerW, outerH);
        Painter.setColor(graphics, palette[paletteBase * 3 + 2]);
        Painter.fillFrame(graphics, outerX + 1, outerY + 1, outerW - 3, outerH - 3);
        if (fadeSteps != 0) {
            return;
        }
        sprites[22].setFrame(paletteBase);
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

    public static void showHint(int time, int turn, int maxTime) {
        openTextBox(time, 0, maxTime, 37, 236, 127, 52, 0x1000, 3);
    }

    public static void openTextBox(int id, int maxTime, int turn, int boxX, int boxY, int boxW, int boxH, int fontIndex, int flags) {
        String rawText = textFor(id);
        String mappedText = normalizeText(rawText);
        // The box is rebuilt only when the mapped text changes, so calling this every frame with
        // the same id keeps the current page and timers.
        if (text == null || !text.equals(mappedText)) {
            lastWordTime = System.currentTimeMillis();
            textProgress = 0;
            loadText(mappedText, 4096, boxW);
            setTextBox(mappedText, boxX, boxY, boxW, boxH, 4096, flags);
            boxCenterX = maxTime;
            boxCenterY = turn;
            fadeSteps = 10;
            boxState = 0;
            refreshView();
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
            Hud.drawPointer(true, boxCenterX, boxCenterY);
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
    public static void setTextBox(String t, int x, int y, int w, int h, int flags, int lines) {
        if (text != null && text.equals(t)) {
            return;
        }
        text = t;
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
        int cellH = charWidths[(flags & 0xF000) >> 12];
        int lineTotal = height / cellH;
        int flag = 320 + boxCenterY - 124;
        // Boxes above the pointer row shrink to the text height when the text is short. Otherwise
        // the box is cut to a whole number of lines and bottom-aligned by moving y down.
        boolean fixedHeight = (y + h / 2) < flag;
        if (fixedHeight) {
            if (height < h) {
                y += h - height;
                h = height;
                linesPerPage = lineTotal;
            } else if (height > h) {
                int hh = linesPerPage * cellH;
                y += h - hh;
                h = hh;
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
        curPage = 0;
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
                if (++curPage >= pageCount) {
                    curPage = pageCount - 1;
                }
            }
        } else {
            // The keys and pendingKey codes 2049 and 516 page forward and back. Hitting either end
            // clears delayEnabled; otherwise, while the delay is still running, the word timer is
            // restarted.
            if (keyDown(2049)) {
                if (delayEnabled) {
                    lastWordTime = System.currentTimeMillis();
                }
                if (++curPage >= pageCount) {
                    delayEnabled = false;
                    curPage = pageCount - 1;
                }
            }
            if (keyDown(516)) {
                if (delayEnabled) {
                    lastWordTime = System.currentTimeMillis();
                }
                if (--curPage < 0) {
                    delayEnabled = false;
                    curPage = 0;
                }
            }
            if (pendingKey != null && pendingKey.code == 2049) {
                if (delayEnabled) {
                    lastWordTime = System.currentTimeMillis();
                }
                if (++curPage >= pageCount) {
                    delayEnabled = false;
                    curPage = pageCount - 1;
                }
                pendingKey = null;
            }
            if (pendingKey != null && pendingKey.code == 516) {
                if (delayEnabled) {
                    lastWordTime = System.currentTimeMillis();
                }
                if (--curPage < 0) {
                    delayEnabled = false;
                    curPage = 0;
                }
                pendingKey = null;
            }
        }
        int kk = (textFlags & 0xF000) >> 12;
        kk = charWidths[kk];
        scrollOffset = kk * linesPerPage * curPage;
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
            clipStart = curPage * linesPerPage;
            clipEnd = clipStart + linesPerPage - 1;
        }
        drawText(text, px, boxY - scrollOffset, textFlags | paletteBase, boxWidth);
        clipStart = 0;
        clipEnd = Integer.MAX_VALUE;
        if (autoScroll) {
            flushClip();
        }
        int k = boxY + boxHeight / 2;
        if (contentHeight > boxHeight && !autoScroll && inputMode != 0) {
            int x1 = boxX - 1;
            int y1 = k;
            int x2 = (boxX + boxWidth) + 1;
            int y2 = k;
            if (curPage > 0) {
                drawEffect(56, 2, (long) frameNumber(), x1, y1);
            }
            if (curPage < pageCount - 1) {
                drawEffect(56, 3, (long) frameNumber(), x2, y2);
            }
        }
    }

    public static int getKeyAction() {
        if (selectorType == 2) {
            return 11;
        }
        if (selectorType == 3) {
            return 12;
        }
        if (selectorType == 0) {
            return 2 + selectorBase;
        }
        if (selectorType == 1) {
            if (selectorSub == 1) {
                return 11;
            }
            if (selectorSub == 2) {
                return 12;
            }
            if (selectorSub == 0) {
                return 2 + selectorBase;
            }
        }
        return -1;
    }

    // Level data: width, height, a grid of '+', '-' and '|' wall cells, then start and end cells.
    public static void loadLevel(int index) {
        int level = index;
        // A new level index is rolled until it differs from the last one played. The roll can give
        // index..index+8, so levelData needs at least index+9 entries.
        while (level == lastLevel) {
            level = MathUtil.randomInt(0, 8) + index;
        }
        if (randomLevelFlag) {
            level = pickLevel();
        }
        byte[] levelData = GameLogic.levelData[level];
        lastLevel = level;
        // Room for 32 segments: the 4 border walls plus at most 28 interior walls. A grid with
        // more '+', '-' or '|' cells than that overflows the array.
        segments = new int[32][4];
        segmentCount = 0;
        int p = 0;
        p++;
        byte width = levelData[0];
        p++;
        byte height = levelData[1];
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
                char cell = (char) levelData[p++];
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
        startX = (levelData[p++] - halfWidth) * 24 + 12;
        startY = (levelData[p++] - halfWidth) * 24 + 12;
        endX = (levelData[p++] - halfWidth) * 24 + 12;
        endY = (levelData[p] - halfWidth) * 24 + 12;
        phase = 0;
        findNextStop();
        // The start drops to the first wall below it, so the piece begins already resting on a
        // surface.
        startY = nextStop;
        int col = MathUtil.randomInt(0, 3);
        if (levelIndex != 37) {
            for (int j = 0; j < col; j++) {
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
        elapsedMs = 0L;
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
        int tmp = startX;
        int tmpEX = endX;
        if (rotateDir == 1) {
            startX = -startY;
            startY = tmp;
            endX = -endY;
            endY = tmpEX;
        }
        if (rotateDir == -1) {
            startX = startY;
            startY = -tmp;
            endX = endY;
            endY = -tmpEX;
        }
        rotationAngle = 0;
    }

    public static void findNextStop() {
        nextStop = Integer.MAX_VALUE;
        for (int i = 0; i < segmentCount; i++) {
            // This finds the nearest horizontal segment strictly below the start point whose x
            // span covers startX. If none exists, nextStop stays Integer.MAX_VALUE and the
            // subtraction of 12 keeps it finite.
            if (segments[i][1] == segments[i][3] && segments[i][1] > startY && segments[i][1] < nextStop && MathUtil.between(startX, segments[i][0], segments[i][2])) {
                nextStop = segments[i][1];
            }
        }
        nextStop -= 12;
        // Rounds the stop down to a multiple of 12 using Java truncation toward zero, so a
        // negative value rounds up instead; for example, a wall at 60 gives 48 and then 48.
        int tmp = nextStop / 12;
        nextStop = tmp * 12;
        stopIndex = 0;
    }

    private static void drawTrack() {
        graphics.setColor(627697);
        int[] rotPt = new int[2];
        for (int i = 0; i < segmentCount; i++) {
            int x1 = segments[i][0];
            int y1 = segments[i][1];
            if (rotationAngle != 0) {
                MathUtil.rotatePoint(x1, y1, rotationAngle, rotPt);
                x1 = rotPt[0];
                y1 = rotPt[1];
            }
            int x2 = segments[i][2];
            int y2 = segments[i][3];
            if (rotationAngle != 0) {
                MathUtil.rotatePoint(x2, y2, rotationAngle, rotPt);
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
            MathUtil.rotatePoint(drawX, drawY, rotationAngle, rotPt);
            drawX = rotPt[0];
            drawY = rotPt[1];
        }
        drawX += 120;
        drawY += 170;
        drawSprite(59, 0, drawX, drawY);
        int px = startX;
        int py = startY;
        if (rotationAngle != 0) {
            MathUtil.rotatePoint(px, py, rotationAngle, rotPt);
            px = rotPt[0];
            py = rotPt[1];
        }
        px += 120;
        py += 170;
        if (phase == 3) {
            int frame = 9 + frameNumber();
            if (frame >= 14) {
                frame = 14;
            }
            drawSprite(59, frame, px, py);
        } else if (flashing) {
            int frame = 2 + frameNumber();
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
        cmap = new int[levelTable[levelIndex][0]][9];
        cardPaths = new int[levelTable[levelIndex][0]][];
        if (levelIndex >= 25) {
            descending = MathUtil.randomRange(0, 1);
        } else {
            descending = 0;
        }
        int depth = levelTable[levelIndex][3];
        int minDepth = levelTable[levelIndex][2];
        int maxX = levelTable[levelIndex][1];
        int speedRange = (levelTable[levelIndex][4] << 1) / 3;
        int cardCount = levelTable[levelIndex][0];
        int maxY = depth;
        // The depth range is widened so there are at least cardCount free slots; without that, the
        // do/while loop below could never end.
        if (depth < cardCount + minDepth + 1) {
            maxY = cardCount + minDepth + 1;
        }
        int[] acceleration = new int[cardCount];
        // depthOwned marks distinct depth slots, so no two ordinary cards share an acceleration.
        // The card chosen by k instead gets maxY + 2, a value just outside every slot, which makes
        // its path unique.
        int[] depthOwned = new int[(maxY + 2) - minDepth];
        int k = MathUtil.randomRange(0, cardCount - 1);
        int i;
        for (i = 0; i < cardCount; i++) {
            if (k == i) {
                if (descending == 0) {
                    acceleration[i] = maxY + 2;
                } else {
                    acceleration[i] = maxY + 2;
                    acceleration[i] = -acceleration[i];
                }
                acceleration[i] = (MathUtil.fixedCos(130 + acceleration[i]) << 1) / 3;
            } else {
                int idx;
                do {
                    idx = MathUtil.randomRange(0, depthOwned.length - 3);
                } while (depthOwned[idx] == 1);
                depthOwned[idx] = 1;
                acceleration[i] = minDepth + idx;
                int random = MathUtil.randomRange(0, 100);
                if (random > 50) {
                    acceleration[i] = -acceleration[i];
                }
                acceleration[i] = (MathUtil.fixedCos(130 + acceleration[i]) << 1) / 3;
            }
        }
        for (i = 0; i < acceleration.length; i++) {
            System.out.print(MathUtil.angleToRatio(acceleration[i]) + ",");
        }
        int[] owned = new int[9];
        for (i = 0; i < cardCount; i++) {
            cmap[i][0] = MathUtil.fixedCos(MathUtil.randomRange(23, 217));
            cmap[i][2] = (MathUtil.randomRange(0, 100) < 50) ? 0 : 1;
            cmap[i][3] = i;
            cmap[i][5] = MathUtil.fixedCos(MathUtil.randomRange(-maxX << 1, maxX + 1)) / 16;
            cmap[i][6] = 0;
            // Each card gets a distinct label from 0 to 8, so cardCount must not exceed 9 or this
            // loop never ends.
            do {
                cmap[i][8] = MathUtil.randomRange(0, 8);
            } while (owned[cmap[i][8]] == 1);
            owned[cmap[i][8]] = 1;
        }
        cardStart = 0;
        int minVal = 500;
        if (descending == 1) {
            minVal = -100;
        }
        for (i = 0; i < cardCount; i++) {
            int[] tops = new int[300];
            int ti = 0;
            int y = 230;
            if (cmap[i][2] == 0) {
                y -= 23;
            } else {
                y -= 19;
            }
            // Each card's path rises until its acceleration falls to 0 or below; the last step is
            // dropped. The tops buffer holds at most 300 steps, and a path needs at least two
            // steps so that ti - 2 is a valid index.
            do {
                tops[ti] = y;
                acceleration[i] -= MathUtil.fixedCos(speedRange) / 16;
                y -= MathUtil.angleToRatio(acceleration[i] / 16);
                ti++;
            } while (acceleration[i] > 0);
            cardPaths[i] = new int[ti - 1];
            System.arraycopy(tops, 0, cardPaths[i], 0, ti - 1);
            int topY = cardPaths[i][ti - 2] - ((cmap[i][2] == 0) ? 23 : 19);
            if (descending == 0) {
                if (topY < minVal) {
                    minVal = topY;
                    cardStart = i;
                }
            } else if (topY > minVal) {
                minVal = topY;
                cardStart = i;
            }
        }
        // cardStart is stored one-based. Code that reads it always uses cardStart - 1.
        cardStart++;
        for (i = 0; i < cardCount; i++) {
            cmap[i][4] = MathUtil.randomInt(0, cardPaths[i].length - 1);
            cmap[i][1] = (MathUtil.randomInt(0, 100) < 50) ? -1 : 1;
        }
        elapsedMs = 0L;
        revealStep = 0;
        chosenCard = -1;
    }

    public static void updateGame() {
        if (pendingRestore) {
            restoreState();
        }
        if (needsInit) {
            Hud.updateLevelValue();
            initRandomLevel();
            restoreState();
            needsInit = false;
        }
        Hud.accumulateTime();
        Hud.tickCountdown();
        int i;
        if (pendingKey != null && pendingKey.code < 201) {
            lastInput = chosenCard = pendingKey.code;
            pendingKey = null;
        }
        if (result == 0 && chosenCard < 0) {
            chosenCard = Hud.pressedDigit();
            // A pressed digit is accepted only if it matches some card's label + 1; otherwise the
            // choice is cleared to -1.
            if (chosenCard > 0) {
                boolean found = false;
                for (i = 0; i < cmap.length; i++) {
                    if (cmap[i][8] + 1 == chosenCard) {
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
        if (chosenCard > 0) {
            revealStep = 100;
            // On a wrong pick the chosen card gets state 3, and the target card always gets state
            // 2.
            if (chosenCard != cmap[cardStart - 1][8] + 1) {
                for (i = 0; i < cmap.length; i++) {
                    if (cmap[i][8] + 1 == chosenCard) {
                        cmap[i][6] = 3;
                        cmap[i][7] = 0;
                        break;
                    }
                }
            }
            cmap[cardStart - 1][6] = 2;
            cmap[cardStart - 1][7] = 0;
        }
        if (revealStep > 0) {
            for (i = 0; i < cmap.length; i++) {
                // Cards already in states 2, 3 or 8, or in a negative state, are skipped. Each
                // call reveals at most one other card, and only when revealStep - 100 is a
                // multiple of 10.
                if (cmap[i][6] == 2 || cmap[i][6] == 3 || cmap[i][6] == 8 || cmap[i][6] < 0) {
                    if (i != cmap.length - 1) {
                        continue;
                    }
                    revealStep = -1;
                    break;
                }
                if ((revealStep - 100) % 10 == 0) {
                    cmap[i][6] = 8;
                    cmap[i][7] = 0;
                }
                if (i == cmap.length - 1) {
                    revealStep = -1;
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
            if (chosenCard == cmap[cardStart - 1][8] + 1) {
                result = 1;
                postEvent(11);
            } else {
                result = -1;
                postEvent(11);
            }
        }
        if (Hud.checkTimeUp()) {
            postEvent(12);
        }
    }
}
